/*
 * Registration panel for a soft token, placed inside a host Activity that must be a BaseActivity.
 * The user enters a wallet number and a six-digit PIN twice. The done button validates these and
 * calls the token server's createUser endpoint, whose result supplies seedStart and switches the
 * panel from the main layout to the SMS layout. An activation code, typed in or parsed from an SMS
 * passed to handlerSms, decrypts seedStart into SeedGoc; an OTP generated from SeedGoc is then
 * sent to postBind. On a confirmed bind, SeedGoc is stored encrypted under the PIN and under
 * sKeyFP, and the listener is told that registration finished.
 */
package com.cynelin.vivimass.token;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.Animation;
import com.cynelin.vivimass.common.CommonToken;
import com.cynelin.vivimass.common.UserInfor;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.model.RootMessResult;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.EditTextEx;

public class PVCOMBANKRegisterSoftTokenViewer extends RelativeLayout {
    private String TAG = PVCOMBANKRegisterSoftTokenViewer.class.getSimpleName();
    private LinearLayout llMain, llSMS;
    private EditTextEx v_pin;
    private EditTextEx v_repin;
    /**
     * Replaced in initViews by the value from ManageSeed.getRandomYes. SeedGoc is encrypted with
     * it, and the value itself is stored by taoFileLuuTruKeyFP once the bind succeeds.
     */
    private String sKeyFP = "1000";
    private Button btnDone, btnActive;
    private EditText edCodeActive;

    /**
     * phone is first taken from walletNo and then overwritten by the createUser response.
     * seedStart comes from that response or from a vmb009 SMS, firstPass is the activation code,
     * and SeedGoc is seedStart decrypted with firstPass.
     */
    private String phone,firstPass,SeedGoc,seedStart;
    /**
     * Blocks a second activation while one is running. It is set when an activation path begins
     * and cleared when postBind calls onError or onSuccess.
     */
    private boolean start = false;
    private EditTextEx walletNo;
    private Activity activity;

    private PVCOMBANKRegisterSoftTokenViewerListener listener;

    /**
     * Keeps the Activity for dialogs, toasts and the loading screen, then builds the views at
     * once, so both fields are set before any button can fire.
     */
    public PVCOMBANKRegisterSoftTokenViewer(Activity context, PVCOMBANKRegisterSoftTokenViewerListener listener) {
        super(context);
        this.activity = context;
        this.listener = listener;
        initViews();
    }

    public void initViews() {
        VMLog.e(TAG, "initViews : ==============> START");

        // Taken before inflation; each call to initViews draws a fresh value, which becomes the
        // second key SeedGoc is stored under.
        sKeyFP = String.valueOf(ManageSeed.getRandomYes());

        View.inflate(activity, R.layout.pvcombank_reg_soft_token_viewer, this);

        llMain = (LinearLayout) findViewById(R.id.layout_dang_ky_token_ll_active_main);
        llSMS = (LinearLayout) findViewById(R.id.layout_dang_ky_token_ll_active_sms);
        walletNo = (EditTextEx) findViewById(R.id.walletNo);
        v_pin = (EditTextEx) findViewById(R.id.pin);
        v_repin = (EditTextEx) findViewById(R.id.repin);
        edCodeActive = (EditText) findViewById(R.id.layout_dang_ky_token_ed_active_code);

        btnDone = (Button) findViewById(R.id.done);

        // Prefills the wallet number with the session user name; checkInput still validates it
        // through walletNo.validate.
        walletNo.setText(UserInfor.getUserNameForSession(activity));
        btnDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed check stops here, and checkInput has already marked the fields at
                // fault.
                if(!checkInput()){
                    return;
                }
                phone = walletNo.getText().toString();

                // Asks the token server to create a user for this phone. startRequest and
                // finishRequest wrap the call in the host's loading screen.
                NetworkRequest.INSTANCE.callGetRequest(activity, NetworkRequest.INSTANCE.getROOT_URL_TOKEN() + "createUser?phone=" + phone, new NetworkRequestListener() {
                    @Override
                    public void onError(String e) {
                        Toast.makeText(activity, activity.getString(R.string.title_yc_kiem_tra_mang), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String data) {
                        try {
                            RootMessResult rootMessResult = new Gson().fromJson(data, RootMessResult.class);
                            if (rootMessResult != null) {
                                // msgCode 1 means success. Any other code shows the server's
                                // msgContent and leaves the main layout visible.
                                if (rootMessResult.msgCode == 1) {
                                    // RootMessResult holds result in generic form, so it is
                                    // serialised back to JSON and parsed again as
                                    // ObjCreateAccResult to read seedStart and phone.
                                    ObjCreateAccResult objCreateAccResult = new Gson().fromJson(new Gson().toJson(rootMessResult.result), ObjCreateAccResult.class);

                                    seedStart = objCreateAccResult.seedStart;
                                    phone = objCreateAccResult.phone;
                                    Toast.makeText(activity, "Vui lòng chờ tin nhắn!", Toast.LENGTH_SHORT).show();
                                    // Switching to the SMS layout exposes the activation code
                                    // field and button.
                                    llMain.setVisibility(View.GONE);
                                    llSMS.setVisibility(View.VISIBLE);
                                } else {
                                    Toast.makeText(activity, rootMessResult.msgContent, Toast.LENGTH_SHORT).show();
                                }
                            }

                        } catch (Exception e) {
                            // A malformed body, or a null result that makes objCreateAccResult
                            // null, ends here with the generic registration-failure toast.
                            e.printStackTrace();
                            Toast.makeText(activity, activity.getString(R.string.title_ko_dk_dc_token), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void startRequest() {
                        showLoadingScreen();
                    }

                    @Override
                    public void finishRequest() {
                        hideLoadingScreen();
                    }
                });
            }
        });

        btnActive = (Button) findViewById(R.id.layout_dang_ky_token_btn_active);
        btnActive.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A bind starts only on an exact six-character code and when none is running. For
                // example, 123456 proceeds, 12345 hits the error branch, and a seven-character
                // code matches neither branch and does nothing.
                if (!start && edCodeActive.getText().toString().length() == 6) {
                    start = true;
                    firstPass = edCodeActive.getText().toString();
                    // seedStart must already hold the value from createUser or from a vmb009 SMS.
                    SeedGoc = Encoding.decrypSeedByPin(seedStart, firstPass);

                    // The OTP is generated from the decrypted seed with an empty first argument
                    // and is sent with the phone to postBind.
                    String otp = GenOtp.getOTP("", SeedGoc);

                    confirmToCreateAcc(phone, otp);
                }else if(edCodeActive.getText().toString().length() < 6){
                    edCodeActive.setError(activity.getString(R.string.title_code_send_to_sms));
                }
            }
        });

    }

    /**
     * Parses an SMS body handed in by the host. Three prefixes are recognised; null or any other
     * text is ignored.
     */
    public void handlerSms(String msg) {
        VMLog.e(TAG, "handlerSms");
        if (msg != null) {
            // For the activation-code SMS, the prefix is removed and the trimmed remainder becomes
            // firstPass, the same path as typing the code.
            if (msg.startsWith("Ma OTP tao tai khoan xac thuc:")) {

                msg = msg.replace("Ma OTP tao tai khoan xac thuc:", "");

                if(!start) {
                    start = true;
                    firstPass = msg.trim();
                    SeedGoc = Encoding.decrypSeedByPin(seedStart, firstPass);

                    String otp = GenOtp.getOTP("", SeedGoc);
                    confirmToCreateAcc(phone, otp);
                }

            } else if (msg.startsWith("vmb009 ")) {
                // Drops the seven-character prefix. The rest is a status followed by
                // space-separated fields; for example, "1 AAA 123456" gives seedStart AAA and
                // firstPass 123456. These two fields are assigned even when start is already set.
                msg = msg.substring(7);
                if (msg.startsWith("1")) {
                    try {

                        // With fewer than three fields, indexing throws
                        // ArrayIndexOutOfBoundsException, which is caught below as a registration
                        // failure.
                        String[] arrMess = msg.split(" ");
                        seedStart = arrMess[1];
                        firstPass = arrMess[2];
                        if(!start) {
                            start = true;
                            SeedGoc = Encoding.decrypSeedByPin(seedStart, firstPass);

                            String otp = GenOtp.getOTP("", SeedGoc);
                            confirmToCreateAcc(phone, otp);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, activity.getString(R.string.title_ko_dk_dc_token), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, activity.getString(R.string.title_ko_dk_dc_token), Toast.LENGTH_SHORT).show();
                }
            } else if (msg.startsWith("vmb010 ")) {
                // A vmb010 message reports the bind result directly. On status 1 it stores the
                // seed the same way as the success branch of confirmToCreateAcc, using the SeedGoc
                // from the earlier activation.
                if (msg.startsWith("vmb010 1")) {

                    // Sets token type 3, then writes three files: SeedGoc encrypted with the
                    // current PIN, SeedGoc encrypted with sKeyFP, and sKeyFP itself.
                    CommonToken.setTokenType(activity, 3);
                    ManageSeed.taoFileNhanDangSeed(Encoding.encrypSeedByPin(SeedGoc, v_pin.getText().toString()), activity);
                    ManageSeed.TaoFileNhanDangPass(Encoding.encrypSeedByPin(SeedGoc, sKeyFP), activity);
                    ManageSeed.taoFileLuuTruKeyFP(sKeyFP, activity);
                    showAlertSuccess(activity.getString(R.string.title_thanh_cong), new AlertDialog.AlertDialogListener() {
                        @Override
                        public void onDismiss(boolean isOk) {
                            if (listener != null) {
                                listener.onSendRequestRegisterFinished(true);
                            }
                        }
                    });
                } else {
                    showAlertSuccess(activity.getString(R.string.title_ko_thanh_cong), new AlertDialog.AlertDialogListener() {
                        @Override
                        public void onDismiss(boolean isOk) {

                        }
                    });
                }
            }

        }
    }

    /**
     * Shows a platform AlertDialog with one button. The listener is called, with true, only from
     * that button, so dismissing the dialog by other means never reaches it.
     */
    void showAlertSuccess(String msg, final AlertDialog.AlertDialogListener listener) {
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(activity);
        dialog.setMessage(msg);
        dialog.setPositiveButton(activity.getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onDismiss(true);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Gson target for the result of createUser; only these two fields are read.
     */
    public class ObjCreateAccResult{
        public String seedStart;
        public String phone;
    }

    /**
     * Binds the account by sending the phone and the generated OTP to postBind.
     */
    private void confirmToCreateAcc(final String phone, final String otp) {

        NetworkRequest.INSTANCE.callGetRequest(activity, NetworkRequest.INSTANCE.getROOT_URL_TOKEN() + "postBind?phone=" + phone + "&otp=" + otp, new NetworkRequestListener() {
            @Override
            public void onError(String e) {
                // On a network failure start is cleared, so another code or SMS can retry.
                start = false;
                Toast.makeText(activity, activity.getString(R.string.title_yc_kiem_tra_mang), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String data) {
                start = false;
                try {
                    RootMessResult rootMessResult = new Gson().fromJson(data, RootMessResult.class);
                    if (rootMessResult != null) {
                        // Only msgCode 1 stores anything. The PIN is read from v_pin at this
                        // point, so that field must still hold the value checked by checkInput.
                        if (rootMessResult.msgCode == 1) {
                            CommonToken.setTokenType(activity, 3);
                            ManageSeed.taoFileNhanDangSeed(Encoding.encrypSeedByPin(SeedGoc, v_pin.getText().toString()), activity);
                            ManageSeed.TaoFileNhanDangPass(Encoding.encrypSeedByPin(SeedGoc, sKeyFP), activity);
                            ManageSeed.taoFileLuuTruKeyFP(sKeyFP, activity);
                            showAlertSuccess(activity.getString(R.string.title_thanh_cong), new AlertDialog.AlertDialogListener() {
                                @Override
                                public void onDismiss(boolean isOk) {
                                    // The listener may be null; the host is told only after the
                                    // user presses the dialog button.
                                    if (listener != null) {
                                        listener.onSendRequestRegisterFinished(true);
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(activity, rootMessResult.msgContent, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, activity.getString(R.string.title_ko_dk_dc_token), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void startRequest() {
                showLoadingScreen();
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }
        });
    }

    /**
     * Runs every check so each bad field gets its own error and shake, except the mismatch check,
     * which returns false at once.
     */
    public boolean checkInput(){
        boolean valid = true;

        valid &= walletNo.validate();

        // An empty PIN also fails the length check below, so the later error message replaces this
        // one.
        if (v_pin.getText().toString().length() == 0) {
            Animation.shake(getContext(), v_pin);
            v_pin.setError(getContext().getString(R.string.vitoken_reg_enter_new_pin));
            valid = false;
        }
        if (v_repin.getText().toString().length() == 0) {
            Animation.shake(getContext(), v_repin);
            v_repin.setError(getContext().getString(R.string.vitoken_reg_enter_new_repin));
            valid = false;
        }
        // Exactly six characters are required; for example, 12345 and 1234567 both fail.
        if (v_pin.getText().toString().length() != 6) {
            Animation.shake(getContext(), v_pin);
            v_pin.setError(getContext().getString(R.string.vitoken_pin_invalid));
            valid = false;
        }
        if (v_repin.length() != 6) {
            Animation.shake(getContext(), v_repin);
            v_repin.setError(getContext().getString(R.string.vitoken_pin_invalid));
            valid = false;
        }
        // Checked last. A mismatch returns false even if everything else passed, and it does not
        // shake the field.
        if (!v_pin.getText().toString().equals(v_repin.getText().toString())) {
            v_repin.setError(activity.getString(R.string.title_sai_mk_nhap_lai));
            return false;
        }
        return valid;
    }

    public void show(){
        setVisibility(VISIBLE);
    }

    public void hide(){
        setVisibility(GONE);
    }

    /**
     * Casts the host to BaseActivity; a host of any other type throws ClassCastException here when
     * a request starts.
     */
    private void showLoadingScreen() {
        ((BaseActivity)activity).showLoadingScreen();
    }

    private void hideLoadingScreen() {
        ((BaseActivity)activity).hideLoadingScreen();
    }

    /**
     * Implemented by the host and called with true once the success dialog is confirmed.
     */
    public interface PVCOMBANKRegisterSoftTokenViewerListener {
        void onSendRequestRegisterFinished(boolean isOk);
    }
}
