/*
 * Sign-up confirmation screen: the user types a code, and the screen turns it into the OTP the
 * server expects. initView reads an encrypted seed, the PIN, the login password and the account
 * JSON from intent extras. On Done, handlerSms decrypts the seed with the typed code, GenOtp
 * derives an OTP from it, and confirmSignUp posts that OTP. A decoded response with msgCode 1
 * makes PVCOMBANK_handleSignUpPerson rewrite the stored account and password files and lets
 * saveSeedSuccess re-encrypt the seed; a success dialog then closes the screen.
 */
package com.cynelin.vivimass.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.Animation;
import com.cynelin.vivimass.common.CommonToken;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.model.AccountInfor;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectVerifyOTPInput;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.token.Encoding;
import com.cynelin.vivimass.token.GenOtp;
import com.cynelin.vivimass.token.ManageSeed;
import com.cynelin.vivimass.widget.AlertDialog;

import in.aabhasjindal.otptextview.OtpTextView;

/**
 * Màn hình xác nhận OTP sinh ra đăng ký
 */
public class LoginMainConfirmSiginActivity extends BaseActivity {

    public static final String LOGIN_CONFIRM_TAG = "LOGIN_CONFIRM_TAG";

    public static final String LOGIN_CONFIRM_INPUT_TAG = "LOGIN_CONFIRM_INPUT_TAG";

    public static final String SEED_START_TAG = "seedstart";

    public static final String PIN_TOKEN_TAG = "pintoken";

    public static final String PASS_LOGIN_TAG = "passlogin";

    private String TAG ="hungkm";

    /**
     * Static and set from outside this class; an "@" in it switches the hint to the email wording,
     * otherwise the phone wording is shown.
     */
    public static String sPhoneNumber="";

    private Button btnDone;

    private TextView tvErrorMessage;

    private OtpTextView edtOTP;

    private TextView tvMess0, tvMess1, tvMess2;

    /**
     * Account data parsed from LOGIN_CONFIRM_TAG; its JSON is what the countdown timer resends,
     * while confirmSignUp reads DataFinal.accountInfor instead.
     */
    private AccountInfor input ;

    /**
     * Created on the first hienThiToastTraCuu call and reused, so a later call restarts the same
     * 60-second countdown.
     */
    private CountDownTimer time;

    /**
     * Encrypted seed from SEED_START_TAG; handlerSms decrypts it with the typed code.
     */
    private String seedStart = "";

    private String passLogin;

    private TextView tvBack;

    public static String THONG_BAO_THANH_CONG = "Đăng ký thành công. Bạn có thể đăng nhập hoặc xác thực giao dịch bằng vây tay trên điện thoại ";


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_confirm_signin);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void initView() {
        // Assumes the launching intent carries an extras bundle; a missing key only yields null
        // for that field.
        seedStart = (String) getIntent().getExtras().getString(LoginMainConfirmSiginActivity.SEED_START_TAG);
        v_pin = (String) getIntent().getExtras().getString(LoginMainConfirmSiginActivity.PIN_TOKEN_TAG);
        passLogin = getIntent().getExtras().getString(LoginMainConfirmSiginActivity.PASS_LOGIN_TAG);
        input = new Gson().fromJson(getIntent().getExtras().getString(LoginMainConfirmSiginActivity.LOGIN_CONFIRM_TAG), AccountInfor.class);
        edtOTP = (OtpTextView) findViewById(R.id.edt_token_active);
        tvErrorMessage = (TextView) findViewById(R.id.tv_error_message);
        btnDone = (Button) findViewById(R.id.done);
        tvBack=(TextView) findViewById(R.id.tv_back);
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginMainConfirmSiginActivity.this.onBackPressed();
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonOnClicked(btnDone);
            }
        });
        tvMess0 = findViewById(R.id.mess0);
        tvMess1 = findViewById(R.id.mess1);
        tvMess2 = findViewById(R.id.mess2);
        String sMess1 = "";
        if(sPhoneNumber.contains("@"))
            sMess1 = getString(R.string.ma_xac_thuc_gui_den_mail);
        else
            sMess1 = getString(R.string.ma_xac_thuc_gui_den_sdt);
        // The resource text is parsed as HTML, so markup in the string resource is rendered.
        tvMess1.setText(Html.fromHtml(sMess1));
    }


    /**
     * Fuc: dem nguoc thoi gian xac thuc con lai
     * Note: den giay thu 30 gui lai yeu cau tao tai khoan
     */
    private void hienThiToastTraCuu() {
        // Counts 60 s down in 1 s ticks, writing the remaining seconds into the format placeholder
        // of thoi_gian_xac_thuc_con_lai.
        VMLog.d(TAG, "hienThiToastTraCuu : ===> START");
        String sText = getString(R.string.thoi_gian_xac_thuc_con_lai);
        String sStart = String.format(sText,"60");
        tvMess2.setText(sStart);
        final String textText = sText;
        if(time == null) {
            time = new CountDownTimer(60000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Integer division floors, e.g. 30999 ms left gives 30, so the resend below
                    // fires on the tick whose remaining time falls in that second.
                    long second = millisUntilFinished / 1000;
                    if(second == 30) {
                        if(input != null) {
                            // The callbacks are empty, so the resend's response and errors are
                            // ignored.
                            NetworkRequest.INSTANCE.callPostRequest(LoginMainConfirmSiginActivity.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/account/createNewAcc1", input.toString(), new NetworkRequestListener() {
                                @Override
                                public void startRequest() {

                                }

                                @Override
                                public void finishRequest() {

                                }

                                @Override
                                public void onSuccess(String data) {

                                }

                                @Override
                                public void onError(String error) {

                                }
                            });
                        }
                    }
                    isRunningTimer = true;
                    String sTime = String.valueOf(second);
                    String sMess = String.format(textText, sTime);
                    tvMess2.setText(sMess);
                }

                // The label is set to 0 here, since the last onTick may report 1 or more.
                public void onFinish() {
                    isRunningTimer = false;
                    String sMess = String.format(textText, String.valueOf(0));
                    tvMess2.setText(sMess);
                    tvMess0.setText(getString(R.string.het_thoi_gian_xac_thuc));
                }
            };
        }
        time.start();
    }

    public void buttonOnClicked(View v) {
        VMLog.d(TAG, "buttonOnClicked : CLick click");
        // An empty code only shakes the field and shows an error; no request is made.
        if (edtOTP.getOtp().length() == 0) {
            Animation.shake(getApplicationContext(), edtOTP);
            tvErrorMessage.setVisibility(View.VISIBLE);
            tvErrorMessage.setText(getString(R.string.title_yc_nhap_otp));
            edtOTP.showError();
        } else {
            tvErrorMessage.setVisibility(View.GONE);
            edtOTP.showSuccess();
            handlerSms(edtOTP.getOtp());
        }
    }


    /**
     * Posts the generated OTP with DataFinal.accountInfor.id as the phone field; the loading
     * screen wraps the request, and an error shows a generic failure alert without retrying.
     */
    private void confirmSignUp(String otpInput) {
        ObjectVerifyOTPInput objectVerifyOTPInput = new ObjectVerifyOTPInput();
        objectVerifyOTPInput.otp = otpInput;
        objectVerifyOTPInput.phone = DataFinal.accountInfor.id;
        NetworkRequest.INSTANCE.callPostRequest(this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/account/confirmOTPToCreateNewAcc2", objectVerifyOTPInput.toString(), new NetworkRequestListener() {
            @Override
            public void startRequest() {
                showLoadingScreen();
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }

            @Override
            public void onSuccess(String data) {
                PVCOMBANK_handleSignUpPerson(data);
            }

            @Override
            public void onError(String error) {
                showAlertDialog(null,getString(R.string.xac_nhan_that_bai));
            }
        });
    }

    /**
     * Fuc: xu ly sau khi dang ky
     * Note:
     */
    protected void PVCOMBANK_handleSignUpPerson(Object object) {
        try {
            // The response body is decoded by TienIch.giaiMaDuLieu before Gson parsing; any
            // exception from decoding or parsing is only printed.
            String sMessErr = TienIch.giaiMaDuLieu((String) object);
            VMLog.d(TAG, "messResult handlesignup1: "+sMessErr);
            MessResult messResult = new Gson().fromJson(sMessErr, MessResult.class);
            VMLog.d(TAG, "messResult handlesignup: "+messResult.toString());
            if (messResult != null) {
                // msgCode 1 is success; any other code shows msgContent both in the error label
                // and in a toast.
                if (messResult.msgCode == 1) {
                    // Dang ky thanh cong
                    try {
                        //Xoa File Chua Mat Khau Va Id du tam tinh cu
                        ManageSeed.deleteFileKeyMKTK(this);
                        // Old password and account-id files are deleted before new ones are
                        // written from passLogin and DataFinal.accountInfor.id.
                        ManageSeed.deleteFileKeyIdTK(this);
                        //Tao File MKTK Chua Pass Truy Cap Vi Va ID Vi
                        ManageSeed.taoFileLuuTruMKNG(passLogin,this);
                        ManageSeed.taoFileLuuTruIdTaiKhoan(DataFinal.accountInfor.id, this);
                        ManageSeed.saveAccount(DataFinal.accountInfor.id, this);
                        ManageSeed.saveFirstPass(passLogin, this);

                        //Sau khi login thi xoa tin hieu nhan dang
                        ManageSeed.deleteFileNhanDangSeed(this);
                        ManageSeed.deleteFileNhanDangPass(this);
                        ManageSeed.deleteFileKeyFP(this);

                        /**
                         * Tao file chua so seed;
                         * Tao file chua pass dang nhap vi.
                         */
                        saveSeedSuccess();
                        // saveSeedSuccess needs SeedGoc, which is set here because this path only
                        // starts from the request that handlerSms sends after decrypting it.
                        alertSuccess2();
                    } catch (Exception e) {
                        VMLog.d("hungkm", "exception: "+e.getMessage());
                        // If any file step throws, msgContent is shown and no success dialog
                        // appears, even though msgCode was 1.
                        tvErrorMessage.setVisibility(View.VISIBLE);
                        tvErrorMessage.setText(messResult.msgContent);
                    }

                } else {
                    tvErrorMessage.setVisibility(View.VISIBLE);
                    tvErrorMessage.setText(messResult.msgContent);
                    Toast.makeText(getApplicationContext(), messResult.msgContent, Toast.LENGTH_SHORT).show();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * toString serialises the four fields to JSON through Gson.
     */
    public class VTMMResult {
        private String passLogin;
        private String seed;
        private String passTK;
        private boolean vanTayMongMat;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Day la ma pin nhap vao
     */
    private String v_pin;

    /**
     * Plain seed produced in handlerSms; saveSeedSuccess re-encrypts it, so it must be set before
     * a success response is handled.
     */
    private String SeedGoc;

    /**
     * Luu lai seed daang token de truy cap vi
     */
    public void saveSeedSuccess() {
        // Clears the identification files, then writes token type 3, the seed encrypted with
        // v_pin, the seed encrypted with "1000", and "1000" as the stored key-file value.
        ManageSeed.deleteFileNhanDangSeed(this);
        ManageSeed.deleteFileNhanDangPass(this);
        ManageSeed.deleteFileKeyFP(this);

        CommonToken.setTokenType( this , 3);
        ManageSeed.taoFileNhanDangSeed(Encoding.encrypSeedByPin(SeedGoc, v_pin),this);
        ManageSeed.TaoFileNhanDangPass(Encoding.encrypSeedByPin(SeedGoc, "1000"),this);
        ManageSeed.taoFileLuuTruKeyFP("1000",this);
    }

    /**
     * fuc : nhan ma xac thuc nguoi dung nhap vao
     * Note: dung ma nay giai ma seed roi sinh OTP de xac nhan dang ky
     */
    public void handlerSms(String spintam) {
        VMLog.d("hungkm", "handlerSms : sms received");
        if(spintam != null) {
            VMLog.d("hungkm", "handlerSms2 : otp received");
            // The typed value is the decryption key for seedStart, so the OTP sent depends on both
            // the typed code and the stored seed.
            SeedGoc = Encoding.decrypSeedByPin(seedStart, spintam);
            String otp = GenOtp.getOTP("", SeedGoc);
            VMLog.d("hungkm", "handlerSms : otp sinh ra de confirm");
            confirmSignUp(otp);
        }
        else{
            VMLog.d("hungkm", "handlerSms : sms == null");
        }
    }

    private void alertSuccess2() {
        // The dismiss callback finishes this screen whatever its boolean argument.
        AlertDialog dialog = new AlertDialog(getString(R.string.reg_success), new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean b) {
                // finish activity
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "alertSuccess");
    }


}
