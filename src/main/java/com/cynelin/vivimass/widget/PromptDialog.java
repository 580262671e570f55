/*
 * A password-entry dialog that makes itself its own delegate, so button clicks on the base dialog
 * are passed to the listener given to prompt.
 */
package com.cynelin.vivimass.widget;

import android.app.Activity;

public class PromptDialog extends DialogEnterPass implements DialogEnterPass.DialogEnterPassDelegate {
    PromptDialogListner mListener;

    public PromptDialog(Activity activity, DialogEnterPass.TypeDialogEnterPass type, String parrentView) {
        super(activity, type, parrentView);
        this.delegate = this;
    }

    /**
     * The listener is stored before show so the button callback has one to notify.
     */
    public void prompt(PromptDialogListner listner) {
        mListener = listner;
        super.show();
    }

    /**
     * Reads the inherited password field, trimmed of surrounding spaces.
     */
    public String getValue() {
        return this.password.getText().toString().trim();
    }

    @Override
    public void dialogEnterPass_ButtonOnClicked(DialogEnterPass dialog, String parrentView, Boolean isSubmit, String password) {
        mListener.onDismiss(this, isSubmit);
    }

    public interface PromptDialogListner {
        void onDismiss(PromptDialog dialog, boolean isSubmit);
    }

}
