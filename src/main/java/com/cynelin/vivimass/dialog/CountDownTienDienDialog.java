package com.cynelin.vivimass.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cynelin.vivimass.R;

/**
 * Waiting dialog of a bill look-up: a title, a message and a countdown in seconds. It cannot be
 * cancelled by the user; the screen dismisses it when the look-up settles, and onTimeOut is
 * reported when the countdown runs out first.
 */
public class CountDownTienDienDialog extends DialogFragment {
    public static final long THOI_GIAN_CHO = 60000;

    private String title = "", msg = "";
    private CountDownTimer timer;
    private CynelinLoadingDialogListener listener;

    public interface CynelinLoadingDialogListener {
        void onDimiss();

        void onTimeOut();
    }

    public static CountDownTienDienDialog newInstance(String title, String msg) {
        CountDownTienDienDialog dialog = new CountDownTienDienDialog();
        dialog.title = title;
        dialog.msg = msg;
        return dialog;
    }

    public void setCynelinLoadingDialogListener(CynelinLoadingDialogListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setCancelable(false);
        View v = inflater.inflate(R.layout.dialog_count_down_tien_dien, container, false);
        ((TextView) v.findViewById(R.id.tvTitle)).setText(title);
        ((TextView) v.findViewById(R.id.tvMessage)).setText(msg);
        TextView tvCountDown = v.findViewById(R.id.tvCountDown);
        timer = new CountDownTimer(THOI_GIAN_CHO, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvCountDown.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                tvCountDown.setText("0");
                if (listener != null) {
                    listener.onTimeOut();
                }
                dismissAllowingStateLoss();
            }
        }.start();
        return v;
    }

    @Override
    public void dismiss() {
        // The screens call dismiss also when the dialog was never shown or is already gone.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (timer != null) {
            timer.cancel();
        }
        if (listener != null) {
            listener.onDimiss();
        }
    }
}
