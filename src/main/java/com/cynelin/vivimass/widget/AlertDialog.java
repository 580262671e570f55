/*
 * A dialog fragment that shows one message with a close button and cannot be cancelled by the back
 * key or an outside touch. The message and an optional listener come in through the constructor.
 * onCreateView inflates the layout, and onViewCreated fills in the text and wires the button,
 * which reports true to the listener and then dismisses the dialog.
 */
package com.cynelin.vivimass.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cynelin.vivimass.R;

public class  AlertDialog extends DialogFragment {

    View rootView;
    TextView tvMess;
    Button btnClose;

    String mess;
    Context activity;

    private final int TIME_VISIBLE = 5000;
    AlertDialogListener listener;


    /**
     * The fragment framework recreates fragments through this no-argument constructor, so a
     * restored instance has a null message and no listener, and its close button only dismisses.
     */
    public AlertDialog() {
        super();
    }

    public AlertDialog(String mess, AlertDialogListener listener) {
        super();
        this.mess = mess;
        this.listener = listener;
    }

    public interface AlertDialogListener {
        void onDismiss(boolean isSuccessful);
    }

    private void autoDismis(int exprireTime) {
        /**
         * Dismisses the dialog after the given delay.
         */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, exprireTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.alert_dialog, container, false);

        // -1 is MATCH_PARENT, so the root fills the dialog window in both directions.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // An empty handler makes the root clickable, so taps on its blank area are consumed with
        // no effect.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        setCancelable(false);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvMess = rootView.findViewById(R.id.mess);
        btnClose = rootView.findViewById(R.id.btnClose);


        tvMess.setText(mess);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional, and a null listener still lets the button dismiss the
                // dialog.
                if(listener != null){
                    listener.onDismiss(true);
                }

                dismiss();
            }
        });
    }
}
