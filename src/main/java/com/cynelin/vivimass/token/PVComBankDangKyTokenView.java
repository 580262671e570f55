/*
 * Inflates a software-token registration form, fills the account and phone fields from
 * DataFinal.accountInfor, and runs a two-step exchange with the token server. Pressing Done checks
 * the form and calls createTokenWithOtherApp. A reply with msgCode 26 stores its result in
 * seedStart and swaps the form for an SMS-code panel. A message reaching handlerSms, either built
 * from the typed six-digit code or passed in from outside, derives SeedGoc and an OTP that is sent
 * to confirmOTPCreateTokenWithOtherApp. On success the token type becomes 3, SeedGoc is saved with
 * the entered password, and the listener is told registration finished.
 */
package com.cynelin.vivimass.token;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.CommonToken;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.model.RootMessResult;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.EditTextEx;

/**
 * One inflated layout holds both the entry form (llMain) and the SMS panel (llActiveSms). The
 * first successful server reply hides the form and shows the panel.
 */
public class PVComBankDangKyTokenView extends RelativeLayout {


    /**
     * Label prefixes that are put in front of the account id before it is written into the visible
     * fields.
     */
    private final String soTaiKhoan = "Tài khoản: ";
    private final String soDienThoai = "Điện thoại: ";

    private LinearLayout llMain;
    private LinearLayout llActiveSms;

    private EditText edSms;
    private EditTextEx edId;
    private EditTextEx edPhone;
    private EditTextEx edPass;
    private EditTextEx edRePass;

    private Button btnActive;
    private Button btnDone;

    private Context context;
    private PVCOMBANKRegisterSoftTokenViewer.PVCOMBANKRegisterSoftTokenViewerListener listener;

    /**
     * Either the result field of the first server reply or the second token of a "vmb009 "
     * message. handlerSms decrypts it with the received code.
     */
    private String seedStart;
    /**
     * Kept after decryption because the seed file is written only once confirmation succeeds, in a
     * later callback or a later "vmb010 1" message.
     */
    private String SeedGoc;
    private String firstPass;
    private String phone;
    /**
     * Set when a confirmation starts and cleared only on failure. Later messages are ignored while
     * it is true, so one registration sends one confirmation.
     */
    private boolean start = false;

    /**
     * Each constructor stores context before calling initView, because initView and the click
     * handlers read the field rather than getContext().
     */
    public PVComBankDangKyTokenView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public PVComBankDangKyTokenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public PVComBankDangKyTokenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public void setListener(PVCOMBANKRegisterSoftTokenViewer.PVCOMBANKRegisterSoftTokenViewerListener listener) {
        this.listener = listener;
    }

    private void initView() {
        // Inflating with this as the root attaches the layout's children directly to this view, so
        // the returned view is this layout.
        View view = View.inflate(context, R.layout.layout_dang_ky_token, this);
        llMain = (LinearLayout) view.findViewById(R.id.layout_dang_ky_token_ll_main);
        llActiveSms = (LinearLayout) view.findViewById(R.id.layout_dang_ky_token_ll_active_sms);
        edId = (EditTextEx) view.findViewById(R.id.layout_dang_ky_token_edt_id);
        edPhone = (EditTextEx) view.findViewById(R.id.layout_dang_ky_token_edt_phone);
        edPass = (EditTextEx) view.findViewById(R.id.layout_dang_ky_token_edt_token);
        edRePass = (EditTextEx) view.findViewById(R.id.layout_dang_ky_token_edt_ReToken);

        edSms = (EditText) view.findViewById(R.id.layout_dang_ky_token_ed_active_code);
        btnActive = (Button) view.findViewById(R.id.layout_dang_ky_token_btn_active);
        btnActive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a code of exactly six characters is accepted. Five or seven characters put
                // an error on the field instead.
                if(edSms.getText().toString().length() == 6){
                    // The code is wrapped in the same prefix that handlerSms looks for, so a typed
                    // code follows the same path as an incoming SMS.
                    String temp = "Ma OTP dang ki su dung Token "+edSms.getText().toString();
                    handlerSms(temp);
                }else {
                    edSms.setError(context.getString(R.string.title_code_send_to_sms));
                }
            }
        });

        btnDone = (Button) view.findViewById(R.id.layout_dang_ky_token_btnDone);
        btnDone.setOnClickListener(onClick);

        // When account info is not loaded, both fields stay empty and kiemTraDieuKien rejects the
        // empty phone field.
        if(DataFinal.accountInfor != null){
            String AccID = soTaiKhoan + DataFinal.accountInfor.id;
            edId.setText(AccID);
            // The phone field is filled from the account id only when the id has 10 or 11
            // characters. Any other length leaves it for the user to fill in.
            if(DataFinal.accountInfor.id.length() == 10 || DataFinal.accountInfor.id.length() == 11){
                String phone = soDienThoai+DataFinal.accountInfor.id;
                edPhone.setText(phone);
            }
        }
    }


    /**
     * Done handler. The request starts only when the form passes validation, and otherwise a toast
     * asks the user to check the input.
     */
    View.OnClickListener onClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (kiemTraDieuKien()) {
                VMLog.e(TAG,"onClick : DataFinal.accountInfor.id : "+DataFinal.accountInfor.id);
                // The query string is built by concatenating the raw phone-field text and the
                // account id.
                NetworkRequest.INSTANCE.callGetRequest(context, NetworkRequest.INSTANCE.getROOT_URL_TOKEN() + "createTokenWithOtherApp?phone=" + edPhone.getText().toString() + "&id=" + DataFinal.accountInfor.id, new NetworkRequestListener() {
                    @Override
                    public void startRequest() {
                    }

                    @Override
                    public void finishRequest() {
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(context, context.getString(R.string.title_loi_dang_ky_token), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String data) {
                        VMLog.e(TAG, "onClick : data : " + data.toString());
                        try {
                            ObjectMessTokenSocial objectMessTokenSocial = new Gson().fromJson(data, ObjectMessTokenSocial.class);
                            if (objectMessTokenSocial != null) {
                                // Only code 26 moves the view to the SMS step. Any other code
                                // shows the server's msgContent and keeps the form visible.
                                if (objectMessTokenSocial.msgCode == CODE_MESS_SOCIAL) {
                                    llActiveSms.setVisibility(VISIBLE);
                                    llMain.setVisibility(GONE);
                                    // Saved for handlerSms, which needs it together with the code
                                    // that arrives by SMS.
                                    seedStart = objectMessTokenSocial.result;
                                    Toast.makeText(context, context.getString(R.string.title_yc_cho_sms), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, objectMessTokenSocial.msgContent, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, context.getString(R.string.title_loi_dang_ky_token), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                Toast.makeText(context, context.getString(R.string.title_yc_kiem_tra_dl_nhap), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Returns false when the phone or either password field is empty or fails its validator, or
     * when the two passwords differ. The id field is not checked.
     */
    private boolean kiemTraDieuKien() {
        if (edPhone.getText().length() == 0 ||
                !edPhone.validatePhone() ||
                edPass.getText().length() == 0 ||
                edRePass.getText().length() == 0 ||
                !edPass.validateViVietPassword() ||
                !edRePass.validateViVietPassword())
            return false;

        if (!edPass.getText().toString().equals(edRePass.getText().toString())) return false;
        return true;
    }

    /**
     * Second step of registration. It sends the account id, phone and derived OTP, and only a
     * reply with msgCode 1 completes the token setup.
     */
    private void confirmToCreateAcc(String idTK, String phone, final String OTPConfirm){
        NetworkRequest.INSTANCE.callGetRequest(context, NetworkRequest.INSTANCE.getROOT_URL_TOKEN() + "confirmOTPCreateTokenWithOtherApp?phone=" + phone + "&id=" + idTK + "&otp=" + OTPConfirm, new NetworkRequestListener() {
            @Override
            public void startRequest() {

            }

            @Override
            public void finishRequest() {

            }

            @Override
            public void onError(String error) {
                // Clearing start lets a later message retry the confirmation after a network
                // failure.
                start = false;
                Toast.makeText(context, context.getString(R.string.title_yc_kiem_tra_mang), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String data) {
                try{
                    VMLog.e(TAG, "onComplete : data : " + data.toString());
                    RootMessResult result = new Gson().fromJson(data, RootMessResult.class);
                    if (result != null) {
                        if (result.msgCode == 1) {
                            CommonToken.setTokenType(context, 3);
                            // The seed is stored under the password typed in edPass, so that field
                            // must still hold the confirmed password when the reply arrives.
                            ManageSeed.taoFileNhanDangSeed(Encoding.encrypSeedByPin(SeedGoc, edPass.getText().toString()), context);
                            showAlertSuccess(context.getString(R.string.title_thanh_cong), new AlertDialog.AlertDialogListener() {
                                @Override
                                public void onDismiss(boolean isOk) {
                                    if (listener != null)
                                        listener.onSendRequestRegisterFinished(true);
                                }
                            });
                        } else {
                            // A non-1 code also clears start, allowing another attempt.
                            start = false;
                            Toast.makeText(context, context.getString(R.string.title_ko_dk_dc_token), Toast.LENGTH_SHORT).show();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    start = false;
                    Toast.makeText(context, context.getString(R.string.title_ko_dk_dc_token), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Only the positive button calls the listener. Closing the dialog any other way, such as the
     * back key, skips it.
     */
    void showAlertSuccess(String message, final AlertDialog.AlertDialogListener listener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onDismiss(true);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Handles three message forms: the registration-code prefix, "vmb009 " carrying seed and code,
     * and "vmb010 " carrying the final outcome. Null and other messages are ignored.
     */
    public void handlerSms(String msg) {
        if (msg != null) {
            VMLog.e(TAG, "handlerSms : ===================> msg : " + msg);
            VMLog.e(TAG, "handlerSms : ===================> DataFinal.accountInfor.id : " + DataFinal.accountInfor.id);
            if (msg.startsWith("Ma OTP dang ki su dung Token")) {
                // The code is whatever follows the prefix, trimmed. For example, "Ma OTP dang ki
                // su dung Token 123456" gives "123456".
                String passOTP = msg.replace("Ma OTP dang ki su dung Token", "").trim();
                if (!start) {
                    start = true;
                    firstPass = passOTP;
                    SeedGoc = Encoding.decrypSeedByPin(seedStart, passOTP);
                    VMLog.e(TAG, "handlerSms : ===================> PVCOMBANK_TYPE_OTP_REG_SOCIAL : SeedGoc decrypted");
                    // The OTP sent to the server is computed from SeedGoc with an empty first
                    // argument.
                    String OTP = GenOtp.getOTP("", SeedGoc);
                    confirmToCreateAcc(DataFinal.accountInfor.id, edPhone.getText().toString(), OTP);
                }

            } else if (msg.startsWith("vmb009 ")) {
                // Index 7 skips the seven characters of "vmb009 ". For "vmb009 1 S P", temp
                // becomes "1 S P".
                String temp = msg.substring(7);
                if(temp.startsWith("1")){
                    try {
                        // Splitting on single spaces gives ["1", "S", "P"], so S becomes seedStart
                        // and P becomes firstPass. Fewer parts throw an index exception, which the
                        // catch below turns into a failure toast.
                        String temp1[] = temp.split(" ");
                        seedStart = temp1[1];
                        firstPass = temp1[2];
                        if (!start) {
                            start = true;
                            SeedGoc = Encoding.decrypSeedByPin(seedStart, firstPass);
                            VMLog.e(TAG, "handlerSms : ===================> vmb009 : SeedGoc decrypted");
                            String OTP = GenOtp.getOTP("", SeedGoc);
                            confirmToCreateAcc(DataFinal.accountInfor.id, edPhone.getText().toString(), OTP);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(context, context.getString(R.string.title_ko_dk_dc_token), Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(context, context.getString(R.string.title_ko_dk_dc_token), Toast.LENGTH_SHORT).show();
                }
            }else if (msg.startsWith("vmb010 ")){
                // A "vmb010 1" message finishes the same way as a successful confirmation and uses
                // the SeedGoc left by an earlier message. Other vmb010 messages only show a
                // failure dialog.
                if(msg.startsWith("vmb010 1")){
                    CommonToken.setTokenType(context, 3);
                    ManageSeed.taoFileNhanDangSeed(Encoding.encrypSeedByPin(SeedGoc, edPass.getText().toString()), context);
                    showAlertSuccess(context.getString(R.string.title_thanh_cong), new AlertDialog.AlertDialogListener() {
                        @Override
                        public void onDismiss(boolean isOk) {
                            if (listener != null)
                                listener.onSendRequestRegisterFinished(true);
                        }
                    });
                }else {
                    showAlertSuccess(context.getString(R.string.title_ko_thanh_cong), new AlertDialog.AlertDialogListener() {
                        @Override
                        public void onDismiss(boolean isOk) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Gson target for the first reply. The JSON keys msgCode, msgContent and result map to these
     * fields by name.
     */
    public class ObjectMessTokenSocial {
        public int msgCode;
        public String msgContent;
        public String result;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    private String TAG = "PVComBankDangKyTokenView";
    /**
     * The msgCode value that the Done handler treats as "SMS sent, move to the code step".
     */
    public static final int CODE_MESS_SOCIAL = 26;
}
