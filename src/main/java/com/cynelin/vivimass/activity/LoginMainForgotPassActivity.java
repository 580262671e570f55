/*
 * Resets an account password in two network steps: first it posts the phone number and the new
 * password, then it confirms the change with a six-digit code sent by SMS. initView pre-fills the
 * form, starts SMS user consent and registers a broadcast receiver. When an SMS arrives, the
 * receiver launches the consent screen, and onActivityResult copies the code into the OTP field.
 * After the first request succeeds, the form pane is swapped for the OTP pane; the OTP button then
 * calls ConfirmOTP. On a confirmed code, the stored credential files are rewritten and a dialog
 * closes the activity.
 */
package com.cynelin.vivimass.activity;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.common.VVCommon;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectPasswordForgetInput;
import com.cynelin.vivimass.model.ObjectVerifyOTPInput;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.token.ManageSeed;
import com.cynelin.vivimass.widget.AlertDialog;

import in.aabhasjindal.otptextview.OtpTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginMainForgotPassActivity extends BaseActivity {
    private String TAG = "appdev";
    /**
     * Used with matches(), so the whole input must be 10 or 11 digits: "0912345678" passes, while
     * "091234567" (9 digits) and "+84912345678" fail.
     */
    Pattern isPhonePattern_VI = Pattern.compile("^\\d{10}|\\d{11}$");

    private Button btnAction;
    private EditText edtMobileNumber;
    private EditText edtPasswords;
    private TextView tvTitle;
    private ImageView imvHinhNen;
    private OtpTextView otp_view;
    private TextView tvErrorMessage;
    private TextView btnActive;
    private LinearLayout llActiveSms;
    private LinearLayout llMain;


    private BroadcastReceiver smsVerificationReceiver;
    /**
     * Request code passed to startActivityForResult for the SMS consent screen; onActivityResult
     * only handles results that carry this code.
     */
    private static final int SMS_CONSENT_REQUEST = 2;
    private boolean smsIsComming = false;

    /**
     * Set while an OTP confirmation request is in flight so repeated taps send one request. It is
     * cleared in onSuccess and onError of ConfirmOTP.
     */
    private boolean start = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_forgot_pass);
        initView();
    }

    private void initView() {
        this.imvHinhNen = findViewById(R.id.imvHinhNen);
        // An empty preference falls back to the bundled bg_home drawable; otherwise Glide loads
        // the stored URL.
        String url = this.mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), "");
        if (url.isEmpty()) {
            Glide.with(this).load(R.drawable.bg_home).into(imvHinhNen);
        } else {
            Glide.with(this).load(url).into(imvHinhNen);
        }
        VMLog.d(TAG, TAG);
        edtMobileNumber = findViewById(R.id.edtMobileNumber);
        // Pre-fills the phone field only when account info with an id is already held; otherwise
        // the user types it.
        if (DataFinal.accountInfor != null && DataFinal.accountInfor.id != null) {
            edtMobileNumber.setText(DataFinal.accountInfor.id);
        }

        edtPasswords = findViewById(R.id.edtPasswords);

        llMain = findViewById(R.id.forget_pass_ll_main);
        llActiveSms = findViewById(R.id.forget_pass_ll_active_sms);
        btnActive = findViewById(R.id.forget_pass_btn_active);
        otp_view = findViewById(R.id.otp_view);
        tvErrorMessage = findViewById(R.id.tv_error_model);

        // Ask for user consent to read the next incoming verification SMS
        SmsRetriever.getClient(this).startSmsUserConsent(null);

        // smsReceiver must run before registerReceiver, because it creates the receiver object
        // being registered; the SEND_PERMISSION argument limits delivery to senders holding that
        // permission.
        smsReceiver();
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        registerReceiver(smsVerificationReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);

        btnActive.setOnClickListener(view -> {
            VMLog.d(TAG, "ConfirmOTP1");
            // Only exactly six entered characters trigger verification; anything shorter shows the
            // error text and marks the OTP view.
            if (otp_view.getOtp().length() == 6) {
                tvErrorMessage.setVisibility(View.GONE);
                ConfirmOTP(otp_view.getOtp());
            } else {
                tvErrorMessage.setVisibility(View.VISIBLE);
                tvErrorMessage.setText(getString(R.string.title_code_send_to_sms));
                otp_view.showError();
            }
        });

        findViewById(R.id.iv_cancel_to_main).setOnClickListener(view -> {
            onBackPressed();
        });

        tvTitle = (TextView) findViewById(R.id.tv_quen_mat_khau_title);
        btnAction = findViewById(R.id.btnAction);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePassWord();
            }
        });

        // With known account info the phone is already filled, so focus and the keyboard go to the
        // password field; otherwise they go to the phone field.
        if (DataFinal.accountInfor != null) {
            showKeyBoardTOken();
        } else {
            showKeyBoardTOken2();
        }

        edtPasswords.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_DOWN means one Enter press submits once rather than also
                // on key-up. Returning false leaves the event unconsumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            updatePassWord();
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Builds the receiver but does not register it; initView registers it right after this call.
     */
    private void smsReceiver() {
        smsVerificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    final Bundle extras = intent.getExtras();
                    // Only a SUCCESS status is acted on; other status codes fall through the
                    // switch and are ignored.
                    final Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                    switch (smsRetrieverStatus.getStatusCode()) {
                        case CommonStatusCodes.SUCCESS:
                            final Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                            try {
                                // The consent intent opens the system prompt asking the user to
                                // share the SMS; its result arrives in onActivityResult under
                                // SMS_CONSENT_REQUEST.
                                startActivityForResult(consentIntent, SMS_CONSENT_REQUEST);
                            } catch (ActivityNotFoundException e) {
                            }
                            break;
                    }
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SMS_CONSENT_REQUEST:
                if (resultCode == RESULT_OK) {
                    // Get SMS message contents
                    String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    // Extract the one-time code from the message into the OTP field
                    sendParseOneTimeCode(message);
                }
                break;
        }
    }

    /**
     * Scans the SMS text for runs of six digits and keeps the last match; if none is found, the
     * OTP field is left unchanged.
     */
    private void sendParseOneTimeCode(String textContext) {
        Pattern pattern;
        Matcher matcher;
        String value = null;
        pattern = Pattern.compile("([0-9]{6})");
        matcher = pattern.matcher(textContext);
        // Each find() overwrites value, so "Code 123456 ref 987654" yields "987654". In a
        // seven-digit run like "1234567", only "123456" matches, because the remaining "7" is too
        // short.
        while (matcher.find()) {
            value = matcher.group(1);
        }

        if (value != null) {
            otp_view.setOTP(value);
        }
    }

    /**
     * Moves focus to the password field and asks the input method to show the soft keyboard
     * implicitly.
     */
    public void showKeyBoardTOken() {
        edtPasswords.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(edtPasswords, InputMethodManager.SHOW_IMPLICIT);
    }

    public void showKeyBoardTOken2() {
        edtMobileNumber.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(edtMobileNumber, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Sends nothing unless validate() passes. The phone and new password are sent in the first
     * request, and the same field values are read again later by ConfirmOTP.
     */
    private void updatePassWord() {
        if (validate()) {
            ObjectPasswordForgetInput user = new ObjectPasswordForgetInput();
            user.phone = edtMobileNumber.getText().toString();
            user.newPass = edtPasswords.getText().toString();
            // The request body is the input object's toString() output, posted under the root URL
            // returned by getURL_ROOT_TAI_CHINH.
            NetworkRequest.INSTANCE.callPostRequest(LoginMainForgotPassActivity.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/account/forgetPassAcc1", user.toString(), new NetworkRequestListener() {
                @Override
                public void onSuccess(String json) {
                    // The pane switches to OTP entry as soon as any success response arrives,
                    // before its msgCode is checked. A rejection is therefore shown as an error
                    // inside the OTP pane.
                    llMain.setVisibility(View.GONE);
                    llActiveSms.setVisibility(View.VISIBLE);

                    try {
                        // The raw body goes through TienIch.giaiMaDuLieu before Gson parses it
                        // into a MessResult.
                        String response = TienIch.giaiMaDuLieu(json);
                        Gson gson = new Gson();
                        MessResult result = gson.fromJson(response, MessResult.class);
                        VMLog.d(TAG, "updatePassWord result : " + result.toString());
                        if (result == null) {
                            return;
                        }

                        // msgCode 1 means the SMS step can proceed, and a long toast is shown; any
                        // other code puts the server's msgContent into the error text and a short
                        // toast.
                        if (result.msgCode == 1) {
                            Toast.makeText(LoginMainForgotPassActivity.this, getString(R.string.title_yc_cho_tin_nhan_xac_thuc), Toast.LENGTH_LONG).show();
                        } else {
                            otp_view.showError();
                            tvErrorMessage.setVisibility(View.VISIBLE);
                            tvErrorMessage.setText(result.msgContent);
                            Toast.makeText(LoginMainForgotPassActivity.this, result.msgContent, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (Exception ex) {
                        // A failure in decoding or parsing lands here and shows the same generic
                        // toast as a network error.
                        ex.printStackTrace();
                        Toast.makeText(LoginMainForgotPassActivity.this, getString(R.string.title_yc_kiem_tra_du_lieu), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(LoginMainForgotPassActivity.this, getString(R.string.title_yc_kiem_tra_du_lieu), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void startRequest() {
                    // startRequest and finishRequest bracket the call with the shared loading
                    // screen from BaseActivity.
                    showLoadingScreen();
                }

                @Override
                public void finishRequest() {
                    hideLoadingScreen();
                }
            });
        }
    }

    /**
     * KIEM TRA DIEN THOAI VA MAT KHAU
     *
     * @return true or false
     */
    private boolean validate() {
        // The phone is checked first, so a bad phone reports only the phone message even if the
        // password is also invalid.
        if (!isPhone(edtMobileNumber.getText().toString())) {
            Toast.makeText(LoginMainForgotPassActivity.this, getString(R.string.nhap_sdt_again), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!validateViVietPassword(edtPasswords.getText().toString())) {
            Toast.makeText(LoginMainForgotPassActivity.this, getString(R.string.kiem_tra_lai_mat_khau), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Empty or null input returns false before the regex is applied.
     */
    private boolean isPhone(String phone) {
        if (phone == null || phone.length() == 0) {
            return false;
        }
        Matcher mPhone = isPhonePattern_VI.matcher(phone);
        return mPhone.matches();
    }

    /**
     * validate mat khau
     *
     * @param password all
     * @return true or false
     */
    private boolean validateViVietPassword(String password) {
        // Lengths 6 to 20 inclusive pass to the stricter VVCommon.isVVPassword check; for example,
        // a 5-character or 21-character password fails here.
        if (password.length() == 0 || password.length() < 6 || password.length() > 20) {
            return false;
        }
        return VVCommon.isVVPassword(password);
    }

    // xác thực SMS
    private void ConfirmOTP(String msg) {
        // Reads the phone and password fields as they are now, so edits made after the first
        // request change what is verified and stored.
        VMLog.d(TAG, "ConfirmOTP");
        // A second tap while a request is pending is ignored, because start is still true.
        if (!start) {
            start = true;
            ObjectVerifyOTPInput user = new ObjectVerifyOTPInput();
            user.phone = edtMobileNumber.getText().toString();
            user.otp = msg;
            NetworkRequest.INSTANCE.callPostRequest(LoginMainForgotPassActivity.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/account/confirmOTPToForgetPassAcc1", user.toString(), new NetworkRequestListener() {
                @Override
                public void onSuccess(String json) {
                    // The flag is cleared first so that a rejected code can be retried.
                    start = false;
                    try {
                        String response = TienIch.giaiMaDuLieu(json);
                        Gson gson = new Gson();
                        MessResult result = gson.fromJson(response, MessResult.class);
                        if (result == null) {
                            return;
                        }

                        if (result.msgCode == 1) {
                            VMLog.e(TAG, "onComplete : ================> CodeResult.SUCCESS 1");
                            // On success, the two ManageSeed files are deleted and then recreated
                            // from the current phone and new password fields; this order means the
                            // stored values are replaced rather than kept.
                            ManageSeed.deleteFileKeyIdTK(LoginMainForgotPassActivity.this);
                            ManageSeed.deleteFileKeyMKTK(LoginMainForgotPassActivity.this);
                            ManageSeed.taoFileLuuTruIdTaiKhoan(edtMobileNumber.getText().toString(), LoginMainForgotPassActivity.this);
                            ManageSeed.taoFileLuuTruMKNG(edtPasswords.getText().toString(), LoginMainForgotPassActivity.this);
                            alertSuccess();
                        } else {
                            otp_view.showError();
                            tvErrorMessage.setVisibility(View.VISIBLE);
                            tvErrorMessage.setText(result.msgContent);
                            Toast.makeText(getApplicationContext(), result.msgContent, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (Exception ex) {
                        // Parse errors are only printed here, with no toast, unlike
                        // updatePassWord.
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    start = false;
                    Toast.makeText(LoginMainForgotPassActivity.this, getString(R.string.title_yc_kiem_tra_du_lieu), Toast.LENGTH_SHORT).show();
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
    }


    /**
     * Shows the success dialog; dismissing it by either choice finishes the activity.
     */
    void alertSuccess() {
        VMLog.e(TAG, "alertSuccess : show hop thoai");
        AlertDialog alertDialog = new AlertDialog(getString(R.string.title_da_thay_pass), new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean isOk) {
                // Whether isOk is true or false, the activity is closed, returning to the previous
                // screen.
                LoginMainForgotPassActivity.this.finish();
            }
        });

        alertDialog.show(getSupportFragmentManager(), "alertSuccess");
    }


}
