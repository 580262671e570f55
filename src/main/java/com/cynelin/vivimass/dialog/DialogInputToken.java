/*
 * Collects an authentication value for a confirmation step and passes it to a
 * DialogInputTokenListener registered with setListener. The user can type a six-digit PIN that
 * GenOtp turns into an OTP, enter an SMS or email code, or go through the LayoutThanhToan panel,
 * whose callbacks (fingerprint, face, token, SIM CA, PKI) forward their value directly.
 * nIndexButton records the chosen method: the selector buttons set it, xuLyHienThiActive shows the
 * matching input panel, and login reads it to pick the listener callback. The views exist only
 * after onCreate, which Dialog runs on the first show, and dismiss resets the buttons and inputs
 * so the dialog can be shown again.
 */
package com.cynelin.vivimass.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.Animation;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.token.GenOtp;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;

public class DialogInputToken extends Dialog implements View.OnClickListener{
    final String TAG = "DialogInputToken";

    /**
     * Values of nIndexButton for the token, SMS and email panels; the LayoutThanhToan callbacks
     * also store 3 for PKI and 4 for SIM CA.
     */
    public final int INDEX_TOKEN				= 0;
    public final int INDEX_SMS					= 1;
    public final int INDEX_EMAIL				= 2;
    /**
     * Set to 120 when SMS is picked and to 300 when email is picked.
     */
    public	  int TIME_CHANGE				= 120;
    public final int MSG_CODE_SMS 				= 31;
    public final int MSG_CODE_EMAIL 			= 32;

    private int typeAutho = 0;
    private boolean bLayMaConfirm = false;
    private boolean bDangNhapVanTay = false;
    private boolean onReadyIdentify = false;

    int funcId = 400;
    private Button btnOK;
    private Button btnHuy;
    private Button btnToken;
    private Button btnSms;
    private Button btnEmail;
    private Button btnActive;
    private Button btnActiveEmail;
    private EditText edCode;
    private EditText edCodEmail;
    private EditTextEx edt6SoViToken;

    private LinearLayout panelToken;
    private LinearLayout panelActive;
    private LinearLayout panelActiveEmail;

    private ProgressBar progressBar;
    /**
     * Starts at INDEX_TOKEN, so the token panel is shown when the views are first built.
     */
    private int nIndexButton = 0;

    String title = null;
    Activity activity;
    private DialogInputTokenListener listener;
    /**
     * Cleared by every LayoutThanhToan callback that forwards a value.
     */
    private String sMaOTPConfirm = "";
    /**
     * Holds the fingerprint, face or token value last forwarded; the SIM CA and PKI paths clear
     * it.
     */
    private String sTokenInput = "";
    private LayoutThanhToan layoutThanhToan;
    TextView tvTitle;
    private boolean bFeatureEnable;

    boolean isRequest = false;

    /**
     * The Activity is kept for strings, the keyboard service and GenOtp; mFuncId is stored in
     * funcId.
     */
    public DialogInputToken(Activity activity, String title, int mFuncId) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.funcId = mFuncId;
    }
    /**
     * Relies on setContentView having run, which onCreate does just before calling it. A null or
     * empty title keeps the title text from the layout.
     */
    private void initViews()
    {
        layoutThanhToan = (LayoutThanhToan) findViewById(R.id.dialog_xoa_card_uscContainer);
        tvTitle = (TextView) findViewById(R.id.tv_title_xoa_the);
        if(title != null && !title.isEmpty() ) {
            tvTitle.setText(title);
        }

        btnToken = (Button) findViewById(R.id.dialog_xoa_thuong_dungbtn_token);
        btnSms = (Button) findViewById(R.id.dialog_xoa_thuong_dungbtn_sms);
        btnEmail = (Button) findViewById(R.id.dialog_xoa_thuong_dungbtn_email);
        btnActive = (Button) findViewById(R.id.dialog_xoa_thuong_dung_btn_active);
        btnActiveEmail = (Button) findViewById(R.id.dialog_xoa_thuong_dung_btn_active_email);

        btnToken.setOnClickListener(this);
        btnSms.setOnClickListener(this);
        btnEmail.setOnClickListener(this);
        btnActive.setOnClickListener(this);
        btnActiveEmail.setOnClickListener(this);

        btnOK = (Button) findViewById(R.id.dialog_xoa_thuong_dung_buttonViToken);

        btnOK.setOnClickListener(this);

        edt6SoViToken = (EditTextEx) findViewById(R.id.dialog_xoa_thuong_dung_ed_token);
        edCode = (EditText) findViewById(R.id.dialog_xoa_thuong_dung_ed_active_code);
        edCodEmail = (EditText) findViewById(R.id.dialog_xoa_thuong_dung_ed_active_code_email);

        panelToken = (LinearLayout)findViewById(R.id.dialog_xoa_thuong_dung_ll_token);
        panelActive = (LinearLayout)findViewById(R.id.dialog_xoa_thuong_dung_ll_active);
        panelActiveEmail = (LinearLayout)findViewById(R.id.dialog_xoa_thuong_dung_ll_active_email);

        // Applies the panel visibility for the current nIndexButton before any click.
        xuLyHienThiActive(nIndexButton);

        ImageButton btnVanTay = (ImageButton) findViewById(R.id.dialog_login_dinh_vi_btn_vantay);
        btnVanTay.setVisibility(View.GONE);
        btnVanTay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bDangNhapVanTay)
                {

                }else
                {

                }
            }
        });

        // Each callback runs only when checkInput passes and calls the listener without a null
        // check, so setListener must come before the user acts in this panel.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(String mVanTay) {
                VMLog.d("hungkm","layoutThanhToan clickVanTay : " + mVanTay);
                if (checkInput()){
                    // An empty value returns control to layoutThanhToan.clickVanTay(); a non-empty
                    // one is forwarded as a token-type value.
                    if (mVanTay.isEmpty()){
                        layoutThanhToan.clickVanTay();
                    }else {
                        nIndexButton = 0;
                        sTokenInput = mVanTay;
                        sMaOTPConfirm = "";
                        listener.DialogInputTokenListener_token(mVanTay);
                    }
                }
            }

            @Override
            public void clickToken(String mToken) {
                VMLog.d("hungkm","layoutThanhToan clickToken : " + mToken);
                if (checkInput()){
                    if (!mToken.isEmpty()){
                        nIndexButton = 0;
                        sTokenInput = mToken;
                        sMaOTPConfirm = "";
                        listener.DialogInputTokenListener_token(mToken);
                    }else {
                        layoutThanhToan.clickToken();
                    }
                }
            }

            @Override
            public void clickSimCA(String mMK) {
                VMLog.d("hungkm","layoutThanhToan clickPKI : " + mMK);
                if (checkInput()){
                    if (!mMK.isEmpty()){
                        // Forwarded through the token callback, unlike PKI, which has its own
                        // callback.
                        nIndexButton = 4;
                        sMaOTPConfirm = "";
                        sTokenInput = "";
                        listener.DialogInputTokenListener_token(mMK);
                    }else {
                        layoutThanhToan.clickSIMCA();
                    }
                }
            }

            @Override
            public void clickSMS(String mPin) {
                VMLog.d("hungkm","layoutThanhToan clickSMS : " + mPin);
                // Nothing is forwarded for the SMS choice here.
                if (checkInput()){
                }
            }

            @Override
            public void clickPKI(String mPKI) {
                VMLog.d("hungkm","layoutThanhToan clickPKI : " + mPKI);
                if (checkInput()){
                    if (!mPKI.isEmpty()){
                        nIndexButton = 3;
                        sMaOTPConfirm = "";
                        sTokenInput = "";
                        listener.DialogInputTokenListener_mPKI(mPKI);
                    }else {
                        layoutThanhToan.clickPKI();
                    }
                }
            }

            @Override
            public void clickKhuonMat(String mPin) {
                VMLog.d("hungkm","layoutThanhToan clickKhuonMat : " + mPin);
                if (checkInput()){
                    // An empty face value goes back through clickVanTay, the same call the
                    // fingerprint path uses.
                    if (mPin.isEmpty()){
                        layoutThanhToan.clickVanTay();
                    }else {
                        nIndexButton = 0;
                        sTokenInput = mPin;
                        sMaOTPConfirm = "";
                        listener.DialogInputTokenListener_token(mPin);
                    }
                }
            }
        });
    }

    /**
     * Sets the title, calls layoutThanhToan.clickVanTay() and shows the dialog. Before the first
     * show the views are null, so only show runs and the title comes from the constructor value.
     */
    public void setTenTheLuu(String msg){
        if (tvTitle != null ){
            tvTitle.setText(msg);
        }
        if (layoutThanhToan != null){
            layoutThanhToan.clickVanTay();
        }
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset each time the dialog content is created.
        isRequest = false;

        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_xoa_thuong_dung);

        initViews();
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Always true here; a subclass can override it to block every LayoutThanhToan callback.
     */
    protected boolean checkInput(){
        return true;
    }

    /**
     * Any failure is ignored so the click handling below still runs.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edt6SoViToken.getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        hideKeyboard();

        VMLog.e(TAG, "onClick : click click !!!!");

        // Needs exactly 6 characters after trimming: "123456" passes, while " 12345 " trims to 5
        // and gets a shake and an error.
        if (v.equals(btnOK)) {
            edt6SoViToken.setError(null);
            if (edt6SoViToken.getText().toString().trim().length() != 6) {
                Animation.shake(activity, edt6SoViToken);
                edt6SoViToken.setError(activity.getString(R.string.vitoken_pin_invalid));
                // Early returns skip the panel update at the end, so a rejected entry leaves the
                // current panel in place.
                return;
            } else {
                nIndexButton = INDEX_TOKEN;
                // login already dismisses the dialog, and dismiss also clears this field, so the
                // setText below only repeats that.
                login();
                edt6SoViToken.setText("");
            }
        }else if (v.equals(btnToken)) {
            // Restyles only when the selection changes; a repeated tap leaves the buttons as they
            // are.
            if (nIndexButton != INDEX_TOKEN){
                btnToken.setBackgroundResource(R.drawable.pvcom_bank_bg_button_vitoken);
                btnSms.setBackgroundResource(R.drawable.icon_nuttrang);
                btnEmail.setBackgroundResource(R.drawable.icon_nuttrang);
                btnToken.setTextColor(Color.WHITE);
                btnSms.setTextColor(Color.BLACK);
                btnEmail.setTextColor(Color.BLACK);
                nIndexButton = INDEX_TOKEN;
            }
        }else if (v.equals(btnSms)){
            TIME_CHANGE = 120;
            if (nIndexButton != INDEX_SMS){
                btnToken.setBackgroundResource(R.drawable.icon_nuttrang);
                btnSms.setBackgroundResource(R.drawable.pvcom_bank_bg_button_vitoken);
                btnEmail.setBackgroundResource(R.drawable.icon_nuttrang);
                btnToken.setTextColor(Color.BLACK);
                btnSms.setTextColor(Color.WHITE);
                btnEmail.setTextColor(Color.BLACK);
                // All three selector buttons stay disabled until dismiss enables them again, so
                // after choosing SMS the method cannot be switched while the dialog is open.
                btnSms.setEnabled(false);
                btnToken.setEnabled(false);
                btnEmail.setEnabled(false);
                nIndexButton = INDEX_SMS;
            }
        }else if (v.equals(btnEmail)){
            TIME_CHANGE = 300;
            if (nIndexButton != INDEX_EMAIL){
                btnToken.setBackgroundResource(R.drawable.icon_nuttrang);
                btnSms.setBackgroundResource(R.drawable.icon_nuttrang);
                btnEmail.setBackgroundResource(R.drawable.pvcom_bank_bg_button_vitoken);
                btnToken.setTextColor(Color.BLACK);
                btnSms.setTextColor(Color.BLACK);
                btnEmail.setTextColor(Color.WHITE);
                btnSms.setEnabled(false);
                btnToken.setEnabled(false);
                btnEmail.setEnabled(false);
                nIndexButton = INDEX_EMAIL;
            }
        }else if (v.equals(btnActive)) {
            if (edCode.getText().toString().trim().length() != 6) {
                Animation.shake(activity, edCode);
                edCode.setError("OTP gồm 6 ký tự");
                return;
            }else
                login();
        }else if (v.equals(btnActiveEmail)){
            if (edCodEmail.getText().toString().trim().length() != 6) {
                Animation.shake(activity, edCodEmail);
                edCodEmail.setError("OTP gồm 6 ký tự");
                return;
            }else
                login();
        }


        // Shows the panel for whichever index is now selected.
        xuLyHienThiActive(nIndexButton);
    }

    /**
     * Values other than 0, 1 or 2, such as 3 and 4 from the layout callbacks, leave every panel's
     * visibility unchanged.
     */
    private void xuLyHienThiActive(int nTypeActive){
        if (nTypeActive == INDEX_TOKEN){
            btnToken.setTextColor(Color.WHITE);
            panelToken.setVisibility(View.VISIBLE);
            panelActive.setVisibility(View.GONE);
            panelActiveEmail.setVisibility(View.GONE);
        }else if(nTypeActive == INDEX_SMS){
            panelToken.setVisibility(View.GONE);
            panelActive.setVisibility(View.VISIBLE);
            panelActiveEmail.setVisibility(View.GONE);
        }else if(nTypeActive == INDEX_EMAIL){
            panelToken.setVisibility(View.GONE);
            panelActive.setVisibility(View.GONE);
            panelActiveEmail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the value for the selected method and always dismisses, even with no listener. Index 0
     * derives a seed from the trimmed PIN with GenOtp.getSeed and sends GenOtp.getOTP of that
     * seed; index 1 sends the SMS code; any other index, including 3 and 4, sends the email code.
     */
    private void login() {
        if (listener != null) {
            if (nIndexButton == INDEX_TOKEN) {
                listener.DialogInputTokenListener_token(GenOtp.getOTP("",GenOtp.getSeed(edt6SoViToken.getText().toString().trim(),activity)));
            }else if(nIndexButton == INDEX_SMS){
                listener.DialogInputTokenListener_SMS(edCode.getText().toString().trim());
            }
            else{
                listener.DialogInputTokenListener_Email(edCodEmail.getText().toString().trim());
            }
        }
        dismiss();
    }

    /**
     * Must be set before the user acts, since the LayoutThanhToan callbacks call the listener
     * directly.
     */
    public void setListener(DialogInputTokenListener listener){
        this.listener = listener;
    }

    public interface DialogInputTokenListener {
        public void DialogInputTokenListener_token(String s);
        public void DialogInputTokenListener_LaySMS(String phoneNumber);
        public void DialogInputTokenListener_SMS(String sms);
        public void DialogInputTokenListener_Email(String sMail);
        public void DialogInputTokenListener_mPKI(String mPKI);
    }

    /**
     * Re-enables the selector buttons and clears all three inputs so a later show starts fresh; it
     * dereferences the views, so it needs onCreate to have run.
     */
    @Override
    public void dismiss() {
        btnSms.setEnabled(true);
        btnToken.setEnabled(true);
        btnEmail.setEnabled(true);
        edt6SoViToken.setText("");
        edCode.setText("");
        edCodEmail.setText("");
        super.dismiss();
    }
}
