/*
 * A dialog that asks for a password, PIN, token or OTP and hands the entry to a delegate. The type
 * chosen at construction sets the title, whether input is masked, and which empty-entry error
 * appears. onCreate binds the views. show sets the title, forces the keyboard open and wires OK
 * and Cancel. Both buttons hide the keyboard, call the delegate with the parent view string and
 * then dismiss, except that OK with an empty field shows an error and shakes the field instead.
 */
package com.cynelin.vivimass.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cynelin.vivimass.R;

public class DialogEnterPass extends Dialog {

    public enum TypeDialogEnterPass{
        SOFT_TOKEN, TOKEN, OTP, PASSWORD
    }

    Activity activity;
    public Button buttonOk = null;
    Button buttonCancel = null;
    public EditText password;
    public TextView title;
    public TypeDialogEnterPass typeDialog;

    String tag = "DialogEnterPass";

    DialogEnterPassDelegate delegate;

    String parrentView;

    public interface DialogEnterPassDelegate{
        void dialogEnterPass_ButtonOnClicked(DialogEnterPass dialog, String parrentView, Boolean ok, String password);
    }

    /**
     * The activity is cast to the delegate. If it does not implement the interface, the failure is
     * only logged and delegate stays null, so it must be assigned from inside the package before
     * either button is tapped.
     */
    public DialogEnterPass(Activity context, TypeDialogEnterPass typeDialog, String parrentView) {
        super(context);

        activity = context;

        this.typeDialog = typeDialog;
        this.parrentView = parrentView;
        try{
            delegate = (DialogEnterPassDelegate)context;
        }catch (Exception e){
            Log.e("VV", "Developer must set delegate by themself");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this call
        // comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // place all your "UI init" here
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_enter_pass);
        this.title = (TextView) this.findViewById(R.id.dialogenterpass_title);
        this.password = (EditText)this.findViewById(R.id.dialogenterpass_editTextPass);
        this.buttonOk = (Button)this.findViewById(R.id.dialogenterpass_buttonOk);
        this.buttonCancel = (Button)this.findViewById(R.id.dialogenterpass_buttonCancel);

        // A transparent window background leaves only the layout's own background visible.
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        this.password.setText("");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Tell the framework not to close the dialog when touched outside
        return false;
    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first show, so title and password exist only after
        // this call.
        super.show();

        // SOFT_TOKEN and PASSWORD mask the entry, while TOKEN and OTP leave it visible.
        if (this.typeDialog == TypeDialogEnterPass.SOFT_TOKEN) {
            this.title.setText(activity.getString(R.string.title_pin_for_vitoken));
            this.password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        else if (this.typeDialog == TypeDialogEnterPass.TOKEN){
            this.title.setText(activity.getString(R.string.title_EnterToken));
        }
        else if (this.typeDialog == TypeDialogEnterPass.OTP){
            this.title.setText(activity.getString(R.string.title_EnterOTP));
        }
        else{
            this.title.setText(activity.getString(R.string.password));
            this.password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        this.password.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open; Cancel and OK hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // Listeners are attached here rather than in onCreate, so each show replaces them.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String sOTP = password.getText().toString();
                password.setError(null);

                // An empty entry keeps the dialog open. SOFT_TOKEN and PASSWORD both get the
                // password message.
                if (sOTP.length() == 0){
                    Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);


                    if (typeDialog == TypeDialogEnterPass.OTP){
                        password.setError(activity.getString(R.string.empty_otp));
                    }else  if (typeDialog == TypeDialogEnterPass.TOKEN){
                        password.setError(activity.getString(R.string.empty_token));
                    }else{
                        password.setError(activity.getString(R.string.empty_password));
                    }

                    password.startAnimation(shake);
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager) DialogEnterPass.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                    // The delegate is called before dismiss, so it runs while the dialog is still
                    // showing.
                    delegate.dialogEnterPass_ButtonOnClicked(DialogEnterPass.this, parrentView, true, sOTP);

                    DialogEnterPass.this.dismiss();
                }
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) DialogEnterPass.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                // Cancel reports false with an empty string rather than the typed text.
                delegate.dialogEnterPass_ButtonOnClicked(DialogEnterPass.this, parrentView, false, "");
                DialogEnterPass.this.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Tell the framework not to close the dialog
    }
}
