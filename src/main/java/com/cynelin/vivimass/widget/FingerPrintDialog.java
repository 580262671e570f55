/*
 * Dialog fragment that runs a fingerprint check through FingerprintManager and reports the outcome
 * to a FingerPrintDialogListener. After the view is created, initUI binds the text views. It then
 * either shows a red title when a TienIch check fails, or starts authentication with a
 * CancellationSignal. Callbacks show help or error text, and success calls onSuccess and dismisses
 * the dialog. Tapping the close text calls onCancel, tapping outside the content dismisses without
 * a callback, and onDestroyView cancels any pending authentication.
 */
package com.cynelin.vivimass.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;

public class FingerPrintDialog extends DialogFragment {
    /**
     * Must be set before authentication can succeed or close can be tapped, since both call it
     * without a null check.
     */
    private FingerPrintDialogListener fingerPrintDialogListener;

    View rootView;
    private TextView tvClose;
    private TextView tvMessage;
    private TextView tvTitle;
    /**
     * Held so onDestroyView can stop a running authentication; it is null when none was started.
     */
    private CancellationSignal cancellationSignal;

    public void setFingerPrintDialogListener(FingerPrintDialogListener fingerPrintDialogListener) {
        this.fingerPrintDialogListener = fingerPrintDialogListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_fingerprint, container, false);
        // The root fills the window, so taps around the content land on it and dismiss the dialog;
        // no onCancel is sent in that case.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));//outside view
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FingerPrintDialog.this.dismiss();
            }
        });
        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window title bar, so only the inflated layout shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
    }
    @Override
    public void onDestroyView() {
        // Cancelling stops the sensor from listening once the view is gone; the field is set to
        // null so a second call does nothing.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        super.onDestroyView();
    }
    private void initUI(){
        tvClose = rootView.findViewById(R.id.tvClose);
        tvMessage = rootView.findViewById(R.id.tvMessage);
        tvTitle = rootView.findViewById(R.id.tvTitle);
        // Fetched even when authentication will not start; it is only used in the final branch
        // below.
        FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);

        FingerprintManager.AuthenticationCallback fingeprintCallback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId,
                                              CharSequence errString) {
                VMLog.d("devlog","errMsgId : "+ errMsgId);
                // Error code 5 returns without showing anything.
                if(errMsgId == 5){
                    return;
                }
                // Callbacks can arrive after the fragment has detached. getActivity() is
                // then null and UI updates are skipped.
                if(getActivity() != null){
                    showError(errString + "");
                }

            }

            @Override
            public void onAuthenticationHelp(int helpMsgId,
                                             CharSequence helpString) {
                VMLog.d("devlog","helpMsgId : "+ helpMsgId);

                if(getActivity() != null){
                    showError(helpString + "");
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if(getActivity() != null){
                    // A rejected finger keeps the session open and only shows a message.
                    showError(getString(R.string.loi_xac_thuc_van_tay));
                }
            }

            @Override
            public void onAuthenticationSucceeded(
                FingerprintManager.AuthenticationResult result) {
                // The listener is told first; dismiss is skipped if the fragment has already
                // detached.
                fingerPrintDialogListener.onSuccess();
                if(getActivity() != null){
                    dismiss();
                }
            }
        };
        // If either TienIch check fails, the title shows a red notice and the close label changes.
        // authenticate is never called in that case, so cancellationSignal stays null.
        if(!TienIch.checkHoTroVanTay(requireContext())) {
            tvTitle.setTextColor(Color.RED);
            tvTitle.setText(R.string.title_tb_ko_ho_tro_van_tay);
            tvClose.setText(getString(R.string.neutral_button_label));
        }
        else if(!TienIch.checkDangKyVanTay(requireContext())) {
            tvTitle.setTextColor(Color.RED);
            tvClose.setText(getString(R.string.neutral_button_label));
            tvTitle.setText(R.string.title_tb_chua_dangky_van_tay);
        }
        else{
            cancellationSignal = new CancellationSignal();
            // Starts listening with no crypto object, default flags and the default handler; the
            // signal lets onDestroyView stop it.
            fingerprintManager.authenticate(null, cancellationSignal,
                0, fingeprintCallback, null);
        }
        // The empty click listener consumes taps on the content, so they do not reach rootView and
        // dismiss the dialog.
        rootView.findViewById(R.id.llMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close tells the listener before dismissing.
                fingerPrintDialogListener.onCancel();
                dismiss();
            }
        });
    }
    private void showError(String error){
        // Null or empty text hides the message line; any other text is shown.
        if(error == null || error.isEmpty()) {
            tvMessage.setVisibility(View.GONE);
            tvMessage.setText("");
        }
        else{
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(error);
        }
    }

    /**
     * onSuccess follows a recognised fingerprint; onCancel follows only a tap on the close text.
     */
    public interface FingerPrintDialogListener{
        void onSuccess();

        void onCancel();
    }
}
