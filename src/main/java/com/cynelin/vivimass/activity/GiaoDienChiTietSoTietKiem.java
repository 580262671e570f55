/*
 * Shows the full details of one savings book and lets the user withdraw it or email its details
 * and a complaint. The book is fetched from the server using a code passed in the Intent. Bank
 * names come from a bundled JSON asset. taoDuLieu turns the result into HTML and fills the shared
 * fields sSoSoTietKiem, sLaiSuatDayDu, sLaiSuatThucLinh and sContent, which the withdraw notice,
 * the withdrawal request and both emails then read, so the details must load before those actions
 * make sense. Withdrawal is authenticated by token, SMS or email code; nIndexButton, TIME_CHANGE
 * and isRunningTimer together track the chosen channel and its resend countdown.
 */
package com.cynelin.vivimass.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.RunnableEx;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.common.VVCommon;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectGuiTienTietKiem;
import com.cynelin.vivimass.model.SendMailSaoKe;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.TokenPanel;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity holding one savings book's detail screen, a withdrawal overlay (rlDialog) with three
 * authentication panels, and a statement/complaint email section.
 */
public class GiaoDienChiTietSoTietKiem extends BaseActivity {

    public static final int FUNC_RUT_TIEN_TIET_KIEM = 421;

    private static String TAG = GiaoDienChiTietSoTietKiem.class.getSimpleName();

    private LinearLayout llMain;
    private TextView tvChiTiet, tvThongBao, tvTimeCount, tvTimeCountEmail;
    private Button btnRutGoc, btnToken, btnSMS, btnEmail, btnActive, btnActiveEmail;
    private EditText edCode, edCodEmail;
    private ImageView imvHinhNen;

    /**
     * Parsed from the jsonTietKiem.txt asset in onCreate; taoDuLieu scans its danhSach list to
     * turn the book's bank code into a display name.
     */
    private GiaoDienGuiTietKiem.TietKiemObject objTietKiem;

    private RelativeLayout rlDialog;
    private LinearLayout panelActive, panelActiveEmail;
    private Handler handler;

    private RunnableEx runableUpdate;
    private TokenPanel tokenPanel;

    private int typeAutho = 0;
    /**
     * Token entered in the token panel; the SMS and email buttons clear it so only one credential
     * type is filled per attempt.
     */
    private String sTokenInput = "";
    /**
     * Six-character code from the SMS or email field, or from an incoming SMS; sent next to
     * sTokenInput in the withdrawal request.
     */
    private String sMaOTPConfirm = "";
    /**
     * Stays empty until the detail request succeeds; rutSoTietKiem refuses to send anything while
     * it is empty.
     */
    private String sSoSoTietKiem = "";
    /**
     * Full-term interest, already passed through TienIch.fomatAmount by taoDuLieu, so it is
     * inserted into the notice without further formatting.
     */
    private String sLaiSuatDayDu = "";
    /**
     * Integer string of the interest for leftover days from TinhLaiXuatNgayLe; the withdraw button
     * replaces an empty value with "0" before formatting.
     */
    private String sLaiSuatThucLinh = "";
    /**
     * Selected authentication channel: 0 token, 1 SMS, 2 email. It is sent as typeAuthenticate and
     * picks which countdown label initTimer updates.
     */
    private int nIndexButton = 0;
    /**
     * Annual percentage used only by TinhLaiXuatNgayLe; the Intent extra overwrites this default
     * of 1 whenever extras exist.
     */
    private double laiLe = 1;
    /**
     * Holds a format template until the first withdraw click, then the formatted notice text that
     * replaces it.
     */
    private String sThongBao = "";
    /**
     * HTML summary built by taoDuLieu; it is the body of the statement email and is appended to
     * the complaint email, so it is empty if details never loaded.
     */
    private String sContent = "";
    /**
     * Recipient for both emails: the account address when one exists, otherwise whatever the user
     * types when sending.
     */
    private String sEmail = "";

    private LinearLayout llKhieuNai;
    private EditText edtInputEmail, edContent;

    /**
     * Switches the withdrawal authentication channel, restyles the three buttons so the selected
     * one is highlighted, and shows its panel. Re-clicking the current channel changes nothing
     * except re-running xuLyHienThiActive.
     */
    View.OnClickListener optionActiveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(btnToken)) {
                // Token can be reselected at any time, even while an SMS or email countdown is
                // running.
                if (nIndexButton != 0) {
                    btnToken.setBackgroundResource(R.drawable.pvcom_bank_bg_button_vitoken);
                    btnSMS.setBackgroundResource(R.drawable.icon_nuttrang);
                    btnEmail.setBackgroundResource(R.drawable.icon_nuttrang);
                    btnToken.setTextColor(Color.WHITE);
                    btnSMS.setTextColor(Color.BLACK);
                    btnEmail.setTextColor(Color.BLACK);
                    nIndexButton = 0;
                    showDialogGetCode(nIndexButton);
                }
            } else if (v.equals(btnSMS)) {
                // SMS and email cannot be switched to while a countdown runs, so a code already
                // requested is not orphaned by a channel change.
                if (nIndexButton != 1 && !isRunningTimer) {
                    // Sets the countdown start for this channel; the active-button handlers
                    // compare against 120 or 0 to tell whether a new OTP may be requested.
                    TIME_CHANGE = 120;
                    btnSMS.setBackgroundResource(R.drawable.pvcom_bank_bg_button_vitoken);
                    btnToken.setBackgroundResource(R.drawable.icon_nuttrang);
                    btnEmail.setBackgroundResource(R.drawable.icon_nuttrang);
                    btnToken.setTextColor(Color.BLACK);
                    btnSMS.setTextColor(Color.WHITE);
                    btnEmail.setTextColor(Color.BLACK);
                    nIndexButton = 1;
                    showDialogGetCode(nIndexButton);
                }
            } else if (v.equals(btnEmail)) {
                if (nIndexButton != 2 && !isRunningTimer) {
                    // Email codes get a longer 300-second window than the 120 seconds used for
                    // SMS.
                    TIME_CHANGE = 300;
                    btnEmail.setBackgroundResource(R.drawable.pvcom_bank_bg_button_vitoken);
                    btnSMS.setBackgroundResource(R.drawable.icon_nuttrang);
                    btnToken.setBackgroundResource(R.drawable.icon_nuttrang);
                    btnToken.setTextColor(Color.BLACK);
                    btnSMS.setTextColor(Color.BLACK);
                    btnEmail.setTextColor(Color.WHITE);
                    nIndexButton = 2;
                    showDialogGetCode(nIndexButton);
                }
            }
            // Runs after every click, so the visible panel always matches nIndexButton even when
            // the click was ignored above.
            xuLyHienThiActive(nIndexButton);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chi_tiet_so_tiet_kiem);

        imvHinhNen = (ImageView) findViewById(R.id.chi_tiet_so_tiet_kiem_imv_hinh_nen);
        // A wallpaper path saved in preferences overrides the default background; an empty string
        // means none was chosen.
        String duongDanHinhNen = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), "");
        if (duongDanHinhNen.isEmpty()) {
            Glide.with(GiaoDienChiTietSoTietKiem.this).load(R.drawable.bg_home).into(imvHinhNen);
        } else {
            Glide.with(GiaoDienChiTietSoTietKiem.this).load(duongDanHinhNen).into(imvHinhNen);
        }
        sThongBao = getString(R.string.thong_bao_rut_tien);
        RelativeLayout rlBack = (RelativeLayout) findViewById(R.id.rl_chi_tiet_tiet_kiem_back);
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        llMain = (LinearLayout) findViewById(R.id.chi_tiet_so_tiet_kiem_ll_main);
        rlDialog = (RelativeLayout) findViewById(R.id.chi_tiet_so_tiet_kiem_rl_rut);
        // Only a tap on the overlay's own background closes it; the id check ignores taps that
        // reach the listener with another view.
        rlDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.chi_tiet_so_tiet_kiem_rl_rut) {
                    rlDialog.setVisibility(View.GONE);
                }
            }
        });

        tvChiTiet = (TextView) findViewById(R.id.chi_tiet_so_tiet_kiem_tv);
        tvThongBao = (TextView) findViewById(R.id.chi_tiet_so_tiet_kiem_tv_thong_bao);

        btnRutGoc = (Button) findViewById(R.id.chi_tiet_so_tiet_kiem_btn_rut);
        btnRutGoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                rlDialog.setVisibility(View.VISIBLE);
                // The notice is built only while the TextView is empty, because sThongBao is
                // overwritten with its formatted result and a second format call would find no
                // placeholders to fill.
                if (tvThongBao.getText().toString().isEmpty()) {
                    if (sLaiSuatThucLinh.isEmpty())
                        sLaiSuatThucLinh = "0";
                    // Inserts the full-term interest and the leftover-day interest; for example
                    // sLaiSuatDayDu "150,000" style text and sLaiSuatThucLinh "4166" give a notice
                    // quoting both amounts.
                    sThongBao = String.format(sThongBao, sLaiSuatDayDu, TienIch.fomatAmount(sLaiSuatThucLinh));
                    tvThongBao.setText(Html.fromHtml(sThongBao));
                }
            }
        });

        tvTimeCount = (TextView) findViewById(R.id.thanh_toan_tv_count_time);
        tvTimeCountEmail = (TextView) findViewById(R.id.thanh_toan_tv_count_time_email);
        edCode = (EditText) findViewById(R.id.thanh_toan_ed_active_code);
        edCodEmail = (EditText) findViewById(R.id.thanh_toan_ed_active_code_email);
        btnToken = (Button) findViewById(R.id.thanh_toan_btn_token);
        btnSMS = (Button) findViewById(R.id.thanh_toan_btn_sms);
        btnEmail = (Button) findViewById(R.id.thanh_toan_btn_email);

        btnToken.setOnClickListener(optionActiveClick);
        btnSMS.setOnClickListener(optionActiveClick);
        btnEmail.setOnClickListener(optionActiveClick);

        btnActive = (Button) findViewById(R.id.thanh_toan_btn_active);
        btnActiveEmail = (Button) findViewById(R.id.thanh_toan_btn_active_email);
        panelActive = (LinearLayout) findViewById(R.id.thanh_toan_ll_active);
        panelActiveEmail = (LinearLayout) findViewById(R.id.thanh_toan_ll_active_email);
        tokenPanel = (TokenPanel) findViewById(R.id.tokenPanel);
        // The token panel reports an entered token; without a registered token the user only gets
        // the not-registered notice, otherwise the token is sent at once.
        tokenPanel.inits(GiaoDienChiTietSoTietKiem.this, false);
        tokenPanel.onButtonClicked(new TokenPanel.TokenPanelListener() {
            @Override
            public void onGetToken(String token) {
                if (DataFinal.accountInfor.isToken == 0)
                    showDialogGetCode(0);
                else {
                    sTokenInput = token;
                    rutSoTietKiem();
                }
            }
        });
        btnActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VMLog.e(TAG, "onClick : TIME_CHANGE : " + TIME_CHANGE);
                sTokenInput = "";
                // Fewer or more than six characters is treated as "no code yet": a new OTP is
                // requested only when the SMS countdown is at its 120 start or has finished at 0,
                // and 0 is reset to 120 first.
                if (edCode == null || edCode.getText().toString().length() != 6) {
                    //chua lay OTP hoac otp ko dung
                    if (TIME_CHANGE == 120 || TIME_CHANGE == 0) {
                        if (TIME_CHANGE == 0)
                            TIME_CHANGE = 120;
                        layMaOTPConfirm();
                    }
                } else {
                    // A six-character code goes straight to the withdrawal with an empty token.
                    sMaOTPConfirm = edCode.getText().toString();
                    rutSoTietKiem();
                }
            }
        });
        btnActiveEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sTokenInput = "";
                // Same rule as the SMS button but keyed to the email countdown start of 300.
                if (edCodEmail == null || edCodEmail.getText().toString().length() != 6) {
                    //chua lay OTP hoac otp ko dung
                    if (TIME_CHANGE == 300 || TIME_CHANGE == 0) {
                        if (TIME_CHANGE == 0)
                            TIME_CHANGE = 300;
                        layMaOTPConfirm();
                    }
                } else {
                    sMaOTPConfirm = edCodEmail.getText().toString();
                    rutSoTietKiem();
                }
            }
        });
        try {
            // Reads the whole asset in one go using available() as the buffer size; any failure is
            // swallowed and leaves objTietKiem null.
            InputStream is = getAssets().open("jsonTietKiem.txt");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer);
            objTietKiem = new Gson().fromJson(json, GiaoDienGuiTietKiem.TietKiemObject.class);
        } catch (Exception e) {
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The transaction code is sent unchanged to layChiTietSoTietKiem; no request is made
            // when the Intent has no extras.
            String maGiaoDich = extras.getString("tamnv");
            // Bundle.getDouble returns 0.0 when the key is absent, which then replaces the default
            // laiLe of 1.
            laiLe = extras.getDouble("tamnv_lai");
            layChiTietSoTietKiem(maGiaoDich);
        }
        llKhieuNai = (LinearLayout) findViewById(R.id.dialog_sao_ke_ll_khieu_nai_content);

        edtInputEmail = (EditText) findViewById(R.id.dialog_sao_ke_ed_input_email);
        edContent = (EditText) findViewById(R.id.dialog_sao_ke_ed_khieu_nai_content);
        sEmail = "";
        TextView txtSendMail = (TextView) findViewById(R.id.sendmail);

        // Individual accounts use email and non-individual accounts use walletLoginEmail; when the
        // relevant address exists the input box is hidden and the label shows where mail will go.
        if (
                (TienIch.bCaNhan && DataFinal.accountInfor != null && DataFinal.accountInfor.email != null && !DataFinal.accountInfor.email.isEmpty())
                        || (!TienIch.bCaNhan && DataFinal.accountInfor != null && DataFinal.accountInfor.walletLoginEmail != null && !DataFinal.accountInfor.walletLoginEmail.isEmpty())
        ) {
            edtInputEmail.setVisibility(View.GONE);
            txtSendMail.setVisibility(View.VISIBLE);
            String mailAddress = DataFinal.accountInfor.email;
            if (!TienIch.bCaNhan) mailAddress = DataFinal.accountInfor.walletLoginEmail;
            txtSendMail.setText(getString(R.string.gui_ve) + " " + mailAddress);
            sEmail = mailAddress;
        } else {
            sEmail = "";
            edtInputEmail.setVisibility(View.VISIBLE);
            txtSendMail.setVisibility(View.VISIBLE);
            txtSendMail.setText(getString(R.string.gui_ve_mail));
        }


        txtSendMail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The typed address is read at click time, only when the input box is shown;
                // otherwise sEmail keeps the account address set above.
                if (edtInputEmail.getVisibility() == View.VISIBLE)
                    sEmail = edtInputEmail.getText().toString().trim();
                // Sends sContent, the savings book's HTML summary, as the statement body; an
                // invalid or empty address only sets an error on the input box.
                if (!sEmail.isEmpty() && VVCommon.isEmail(sEmail)) {

                    SendMailSaoKe infomailinput2 = new SendMailSaoKe();
                    infomailinput2.sendTo = sEmail.trim();
                    infomailinput2.noiDung = sContent;

                    infomailinput2.tieuDe = getString(R.string.saoke_giao_dich);
                    VMLog.d(TAG, "sendMail2 : " + infomailinput2.toString());
                    // Posts the mail object's Gson JSON to the public email service; success shows
                    // a toast, and the loading screen wraps the request.
                    NetworkRequest.INSTANCE.callPostRequest(GiaoDienChiTietSoTietKiem.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/emailPublic/sendEmail", infomailinput2.toString(), new NetworkRequestListener() {
                        @Override
                        public void onSuccess(String data) {
                            Toast.makeText(GiaoDienChiTietSoTietKiem.this, getString(R.string.gui_khieu_nai_thanhcong), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(String error) {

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
                } else
                    edtInputEmail.setError(getString(R.string.kiem_tra_email));
            }
        });

        edContent = (EditText) findViewById(R.id.dialog_sao_ke_ed_khieu_nai_content);
        final Button btnShowKhieuNai = (Button) findViewById(R.id.dialog_sao_ke_btn_gui_khieu_nai);
        btnShowKhieuNai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the complaint panel hides its own trigger button and moves focus to the
                // text box.
                if (llKhieuNai.getVisibility() == View.GONE) {
                    btnShowKhieuNai.setVisibility(View.GONE);
                    llKhieuNai.setVisibility(View.VISIBLE);
                    llKhieuNai.requestFocus();
                    edContent.setFocusable(true);
                    edContent.setFocusableInTouchMode(true);
                    edContent.requestFocus();
                    hideKeyBoard();
                } else llKhieuNai.setVisibility(View.GONE);
            }
        });

        ImageButton imvSend = (ImageButton) findViewById(R.id.dialog_sao_ke_btn_send_khieu_nai);
        imvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Complaint text is required before the email address is checked; a missing or
                // invalid address stops here with an error.
                if (edContent.getText().toString().isEmpty()) {
                    edContent.setError(getString(R.string.nhap_nd_khieu_nai));
                } else {
                    String noiDungKhieuNai = edContent.getText().toString();
                    if (edtInputEmail.getVisibility() == View.VISIBLE)
                        sEmail = edtInputEmail.getText().toString().trim();
                    if (sEmail.isEmpty() || !VVCommon.isEmail(sEmail)) {
                        edtInputEmail.setError(getString(R.string.kiem_tra_email));
                        return;
                    }
                    // Appends an app-name line to the HTML book summary so the support message
                    // carries the book details.
                    String noiDungChiTiet = sContent + "<b>" + getString(R.string.title_ung_dung) + ":</b> V\u00ed Adr<br/>";
                    // Assembles the HTML body: sender alias, email, phone, complaint text, then
                    // the book details, separated by <br/> tags.
                    String noiDungMail = String.format(getString(R.string.title_nguoi_gui) + ": %s<br/>Email: %s<br/>SDT: %s<br/>" + getString(R.string.title_khieu_nai) + ": %s<br/>%s",
                            DataFinal.accountInfor.nameAlias, sEmail, DataFinal.accountInfor.phone, noiDungKhieuNai, noiDungChiTiet);

                    SendMailSaoKe infomailinput1 = new SendMailSaoKe();
                    // Complaints go to a fixed support mailbox rather than to sEmail, which
                    // appears only inside the body.
                    infomailinput1.sendTo = "support@mail.example";
                    infomailinput1.noiDung = noiDungMail;
                    infomailinput1.tieuDe = getString(R.string.khieu_nai_giao_dich);
                    VMLog.d(TAG, "sendMail1 : " + infomailinput1.toString());
                    NetworkRequest.INSTANCE.callPostRequest(GiaoDienChiTietSoTietKiem.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/emailPublic/sendEmail", infomailinput1.toString(), new NetworkRequestListener() {
                        @Override
                        public void onSuccess(String data) {
                            // On success alertSuccess is shown, and dismissing it calls
                            // onBackPressed.
                            alertSuccess(getString(R.string.gui_khieu_nai_thanhcong));
                        }

                        @Override
                        public void onError(String error) {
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
        });
    }

    /**
     * Requests one savings book by transaction code for the logged-in user and, on msgCode 1,
     * fills the shared fields and the detail text. Nothing is requested without account info.
     */
    private void layChiTietSoTietKiem(String maGiaoDich) {
        VMLog.d(TAG, "layChiTietSoTietKiem : " + maGiaoDich);
        if (DataFinal.accountInfor == null) {
            VMLog.e(TAG, "layChiTietSoTietKiem : DataFinal.accountInfor == null");
            return;
        }
        // User id, session and code are placed as query parameters with no URL encoding.
        String _urlGetChiTiet = String.format(NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/tietKiem/chiTietSoTietKiem?user=%s&secssion=%s&maGiaoDich=%s",
                DataFinal.accountInfor.id, DataFinal.accountInfor.secssion, maGiaoDich);
        NetworkRequest.INSTANCE.callGetRequest(GiaoDienChiTietSoTietKiem.this, _urlGetChiTiet, new NetworkRequestListener() {
            @Override
            public void onSuccess(String data) {
                ChiTietSoTietKiem info = new Gson().fromJson(data.toString(), ChiTietSoTietKiem.class);
                // Any msgCode other than 1 keeps the screen but shows a toast; a transport error
                // instead hides the whole main layout.
                if (info.msgCode == 1) {
                    ObjectGuiTienTietKiem objDetail = info.result;
                    // The double result is truncated, not rounded, by the int cast: 4166.67
                    // becomes 4166.
                    int laiSuatThucLinh = (int) TinhLaiXuatNgayLe(objDetail.thoiGianGui, objDetail.maNganHang, objDetail.soTien);
                    VMLog.e(TAG, "onComplete : laiSuatThucLinh : " + laiSuatThucLinh);
                    sLaiSuatThucLinh = String.valueOf(laiSuatThucLinh);
                    sSoSoTietKiem = objDetail.soSoTietKiem;
                    if (tvChiTiet != null) {
                        // taoDuLieu is called for sContent and again for the displayed text; each
                        // call also resets sLaiSuatDayDu and may reveal the withdraw button.
                        sContent = taoDuLieu(objDetail);
                        tvChiTiet.setText(Html.fromHtml(taoDuLieu(objDetail)));
                    }
                } else
                    Toast.makeText(getApplicationContext(), getString(R.string.lay_thong_tin_so_gian_doan), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {
                llMain.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.lay_thong_tin_so_gian_doan), Toast.LENGTH_LONG).show();
            }

            @Override
            public void startRequest() {

            }

            @Override
            public void finishRequest() {

            }
        });
    }

    /**
     * Builds the HTML summary as label/value rows (bold black label, blue value). As side effects
     * it sets sLaiSuatDayDu and makes btnRutGoc visible for status 1.
     */
    private String taoDuLieu(ObjectGuiTienTietKiem objInfo) {
        VMLog.d(TAG, "taoDuLieu id: " + objInfo.toString());
        VMLog.d(TAG, "taoDuLieu id2: " + DataFinal.accountInfor.id);
        String sTenNganHang = "";
        String sSoSo = objInfo.soSoCynelin;
        // An empty soSoCynelin is shown as a placeholder string instead of a blank value.
        if (sSoSo.isEmpty()) sSoSo = getString(R.string.gui_khong_thanh);
        String makeupText = "<font color=\"black\"><b>" + getString(R.string.ma_so_tiet_kiem) + ":</b></font>&nbsp;<font color=\"blue\">" + sSoSo + "</font><br/>";
        // Linear search of the asset's bank list by code, ignoring case; an unmatched code leaves
        // the bank name empty.
        for (int i = 0; i < objTietKiem.danhSach.size(); i++) {
            GiaoDienGuiTietKiem.TietKiemBank objInfoBank = objTietKiem.danhSach.get(i);
            if (objInfoBank.maNganHang.equalsIgnoreCase(objInfo.maNganHang)) {
                sTenNganHang = objInfoBank.bank;
                break;
            }
        }
        makeupText += "<font color=\"black\"><b>" + getString(R.string.gui_tai_ngan_hang) + ":</b></font>&nbsp;<font color=\"blue\">" + sTenNganHang + "</font><br/>";
        makeupText += "<font color=\"black\"><b>" + getString(R.string.payment_electricity_amount) + ":</b></font>&nbsp;<font color=\"blue\">" + TienIch.fomatAmount(String.valueOf(objInfo.soTien)) + " \u0111</font><br/>";
        // kyHan carries a unit marker plus digits: a value containing "D" is in days, anything
        // else in months. Stripping non-digits turns "90D" into 90 and "6M" into 6; a value with
        // no digits makes Integer.valueOf throw.
        if (objInfo.kyHan.contains("D")) {
            int kyHan = Integer.valueOf(objInfo.kyHan.replaceAll("\\D", ""));
            makeupText += "<font color=\"black\"><b>" + getString(R.string.deposit_term) + ":</b></font>&nbsp;<font color=\"blue\">" + kyHan + " " + getString(R.string.title_ngay) + "</font><br/>";
        } else {
            int kyHan = Integer.valueOf(objInfo.kyHan.replaceAll("\\D", ""));
            makeupText += "<font color=\"black\"><b>" + getString(R.string.deposit_term) + ":</b></font>&nbsp;<font color=\"blue\">" + kyHan + " " + getString(R.string.title_thang) + "</font><br/>";
        }
        // Only kyLinhLai 0 adds the payout-time row; the rollover row is added for kyLinhLai 0, 1
        // and 2, and no rollover row appears for other values.
        if (objInfo.kyLinhLai == 0) {
            makeupText += "<font color=\"black\"><b>" + getString(R.string.linh_lai) + ":</b></font>&nbsp;<font color=\"blue\"> " + getString(R.string.cuoi_ky) + "</font><br/>";
        }
        if (objInfo.kyLinhLai == 0) {
            makeupText += "<font color=\"black\"><b>" + getString(R.string.cach_thuc_quay_vong) + ":</b></font>&nbsp;<font color=\"blue\"> " + getString(R.string.goc_va_lai) + "</font><br/>";
        } else if (objInfo.kyLinhLai == 1) {
            makeupText += "<font color=\"black\"><b>" + getString(R.string.cach_thuc_quay_vong) + ":</b></font>&nbsp;<font color=\"blue\"> " + getString(R.string.goc_va_lai) + "</font><br/>";
        } else if (objInfo.kyLinhLai == 2) {
            makeupText += "<font color=\"black\"><b>" + getString(R.string.cach_thuc_quay_vong) + ":</b></font>&nbsp;<font color=\"blue\"> " + getString(R.string.goc_va_lai) + "</font><br/>";
        }
        // laiSuat is an annual percentage printed as given, for example 6.0 followed by "%/" and
        // the year label.
        makeupText += "<font color=\"black\"><b>" + getString(R.string.deposit_interest_rate) + ":</b></font>&nbsp;<font color=\"blue\">" + String.valueOf(objInfo.laiSuat) + "%/" + getString(R.string.title_nam) + "</font><br/>";
        // Full-term interest uses the day formula for day terms and the month formula otherwise,
        // then is formatted for display and stored in sLaiSuatDayDu.
        if (objInfo.kyHan.contains("D")) {
            int kyHan = Integer.valueOf(objInfo.kyHan.replaceAll("\\D", ""));
            sLaiSuatDayDu = String.valueOf(tinhLaiSuatNgay(objInfo.soTien, kyHan, objInfo.laiSuat));
            sLaiSuatDayDu = TienIch.fomatAmount(sLaiSuatDayDu);
            makeupText += "<font color=\"black\"><b>" + getString(R.string.tien_lai) + ":</b></font>&nbsp;<font color=\"blue\">" + sLaiSuatDayDu + " \u0111" + "</font><br/>";
        } else {
            int kyHan = Integer.valueOf(objInfo.kyHan.replaceAll("\\D", ""));
            sLaiSuatDayDu = String.valueOf(tinhLaiSuatThang(objInfo.soTien, kyHan, objInfo.laiSuat));
            sLaiSuatDayDu = TienIch.fomatAmount(sLaiSuatDayDu);
            makeupText += "<font color=\"black\"><b>" + getString(R.string.tien_lai) + ":</b></font>&nbsp;<font color=\"blue\">" + sLaiSuatDayDu + " \u0111" + "</font><br/>";
        }
        // Date rows use TienIch.convertDate; the deposit moment row uses convertDateTime to add
        // hours and minutes.
        makeupText += "<font color=\"black\"><b>" + getString(R.string.ngay_gui) + ":</b></font>&nbsp;<font color=\"blue\">" + TienIch.convertDate(objInfo.thoiGianGui) + "</font><br/>";
        makeupText += "<font color=\"black\"><b>" + getString(R.string.ngay_dao_han) + ":</b></font>&nbsp;<font color=\"blue\">" + TienIch.convertDate(objInfo.thoiGianDaoHan) + "</font><br/>";
        makeupText += "<font color=\"black\"><b>" + getString(R.string.thoi_diem_gui) + ":</b></font>&nbsp;<font color=\"blue\">" + convertDateTime(objInfo.thoiGianGui) + "</font><br/>";
        // Only status 1 allows withdrawal. Statuses 5, 7 and 11 add a row with the refund,
        // withdrawal or maturity time, and other statuses add nothing.
        if (objInfo.trangThai == 1) {
            btnRutGoc.setVisibility(View.VISIBLE);
        } else if (objInfo.trangThai == 5) {
            makeupText += "<font color=\"black\"><b>" + getString(R.string.hoan_tien) + ":</b></font>&nbsp;<font color=\"blue\">" + convertDateTime(objInfo.thoiGianHoanTien) + "</font><br/>";
        } else if (objInfo.trangThai == 7) {
            makeupText += "<font color=\"black\"><b>" + getString(R.string.thoi_diem_rut) + ":</b></font>&nbsp;<font color=\"blue\">" + convertDateTime(objInfo.thoiGianRutSo) + "</font><br/>";
        } else if (objInfo.trangThai == 11) {
            makeupText += "<font color=\"black\"><b>" + getString(R.string.thoi_diem_dao_han) + ":</b></font>&nbsp;<font color=\"blue\">" + convertDateTime(objInfo.thoiGianDaoHan) + "</font><br/>";
        }
        // kieuNhanTien picks where principal and interest are paid: 0 to the wallet user, 3 to a
        // card number, 1 to a bank account with holder and number, and any other value at a
        // counter.
        if (objInfo.kieuNhanTien == 0) {
            makeupText += "<font color=\"black\"><b>" + getString(R.string.nhan_goc_va_lai_ve) + ":</b></font>&nbsp;<font color=\"blue\"> " + getString(R.string.settings_account) + " " + objInfo.user + "</font><br/>";
        } else if (objInfo.kieuNhanTien == 3) {
            makeupText += "<font color=\"black\"><b>" + getString(R.string.nhan_goc_va_lai_ve) + ":</b></font>&nbsp;<font color=\"blue\"> " + getString(R.string.payment_card_add_number_label).toLowerCase() + " " + objInfo.soTaiKhoan + "</font><br/>";
        } else if (objInfo.kieuNhanTien == 1) {
            String tenNganHangNhan = getString(R.string.register_personal_accBank);
            // The receiving bank's suffix is chosen from two known codes; any other code leaves
            // the generic bank label alone.
            if (objInfo.maNganHangNhanTien.equalsIgnoreCase("NAB")) tenNganHangNhan += " Nam \u00c1";
            else if (objInfo.maNganHangNhanTien.equalsIgnoreCase("NCB")) tenNganHangNhan += " Qu\u1ed1c D\u00e2n";
            makeupText += "<font color=\"black\"><b>" + getString(R.string.nhan_goc_va_lai_ve) + ":</b></font>&nbsp;<font color=\"blue\"> " + tenNganHangNhan + "</font><br/>";
            makeupText += "<font color=\"black\"><b>" + getString(R.string.register_account_link_account_holders) + ":</b></font>&nbsp;<font color=\"blue\"> " + objInfo.tenChuTaiKhoan + "</font><br/>";
            makeupText += "<font color=\"black\"><b>" + getString(R.string.id_number) + ":</b></font>&nbsp;<font color=\"blue\"> " + objInfo.soTaiKhoan + "</font><br/>";
        } else {
            // thanh toan tai quay
            makeupText += "<font color=\"black\"><b>" + getString(R.string.nhan_goc_va_lai_ve) + ": </b></font>&nbsp;<font color=\"blue\"> " + getString(R.string.tai_quay_giao_dich) + "</font><br/>";
        }
        return makeupText;
    }

    /**
     * Response envelope for the detail request; msgCode 1 marks success and result holds the book.
     */
    public class ChiTietSoTietKiem {
        public int msgCode;
        public String msgContent;
        public ObjectGuiTienTietKiem result;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    private void layMaOTPConfirm() {
    }

    /**
     * Sends the withdrawal request for the loaded book with the current channel's credential, then
     * handles the server's reply. Any exception while building or sending is swallowed silently.
     */
    private void rutSoTietKiem() {
        // Guards against withdrawing before layChiTietSoTietKiem has succeeded.
        if (sSoSoTietKiem.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.lay_so_xo_that_bai), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            ObjectRutSoTietKiem objRut = new ObjectRutSoTietKiem();
            objRut.user = DataFinal.accountInfor.id;
            // Non-individual accounts send walletLogin as the user plus their company code;
            // individual accounts send the account id and keep the empty companyCode.
            if (!TienIch.bCaNhan) {
                objRut.companyCode = DataFinal.accountInfor.companyCode;
                objRut.user = DataFinal.accountInfor.walletLogin;
            }
            objRut.token = sTokenInput;
            objRut.otpConfirm = sMaOTPConfirm;
            // typeAuthenticate mirrors nIndexButton, so the server is told whether to check the
            // token (0), an SMS code (1) or an email code (2).
            objRut.typeAuthenticate = nIndexButton;
            objRut.appId = GMCUtil.APP_ID;
            objRut.soSoTietKiem = sSoSoTietKiem;
            VMLog.d(TAG, "rutSoTietKiem input : " + objRut.soSoTietKiem);
            NetworkRequest.INSTANCE.callPostRequest(GiaoDienChiTietSoTietKiem.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/tietKiem/rutSoTietKiem", objRut.toString(), new NetworkRequestListener() {
                @Override
                public void onSuccess(String data) {
                    // The reply is passed through TienIch.giaiMaDuLieu before JSON parsing, unlike
                    // the detail request, which is parsed directly.
                    String response = TienIch.giaiMaDuLieu(data);
                    MessResult mr = new Gson().fromJson(response, MessResult.class);
                    // Success hides the overlay first, so the onBackPressed triggered when the
                    // success dialog closes leaves the screen instead of just closing the overlay.
                    if (mr.msgCode == 1) {
                        rlDialog.setVisibility(View.GONE);
                        alertSuccess(getString(R.string.rut_so_tiet_kiem_thanh_cong));
                    } else if (mr.msgCode == 26) {
                        showConfirmLoginAlertDialog(GiaoDienChiTietSoTietKiem.this,
                                mr.msgContent, getString(R.string.ok),
                                getString(R.string.neutral_button_label),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent changePassIntent = new Intent(GiaoDienChiTietSoTietKiem.this, LoginMainActivity.class);
                                        startActivity(changePassIntent);
                                    }
                                });
                    } else
                        Toast.makeText(getApplicationContext(), mr.msgContent, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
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
        } catch (Exception e) {
        }
    }

    /**
     * Withdrawal request body, serialised to JSON by toString via Gson; VMApp is always 1.
     */
    public class ObjectRutSoTietKiem {
        public int VMApp = 1;
        /**
         * Gson by default leaves null fields out of the JSON, so appId is omitted only while it
         * stays null.
         */
        public Integer appId = null;
        public String companyCode = "";
        public String user;
        public String soSoTietKiem;
        public String otpConfirm;
        public String token;
        public int typeAuthenticate;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Shows a one-button result dialog and, when it closes for any reason, runs onBackPressed; if
     * the overlay is still visible that only hides it.
     */
    private void alertSuccess(String message) {
        AlertDialog fragment2 = new AlertDialog(message, new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean isOk) {
                onBackPressed();
            }
        });
        fragment2.show(getSupportFragmentManager(), "alertSuccess");
    }

    /**
     * Back first closes the withdrawal overlay and only leaves the activity when the overlay is
     * not showing.
     */
    @Override
    public void onBackPressed() {
        if (rlDialog != null && rlDialog.getVisibility() == View.VISIBLE)
            rlDialog.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    /**
     * Formats epoch milliseconds with the device's time zone as day/month/year followed by hours
     * and minutes.
     */
    public String convertDateTime(long date) {
        String sZone = DateFormat.format("dd/MM/yyyy kk:mm", date).toString();
        return sZone;
    }

    /**
     * Simple daily interest on a 360-day year, rounded to the nearest unit: 10,000,000 at 6% for
     * 90 days gives 10,000,000 × 0.06 × 90 / 360 = 150,000.
     */
    private int tinhLaiSuatNgay(int nSoTien, int nSoNgay, float laiSuat) {
        try {
            int nLaiSuatNgay = Math.round(((float) nSoTien * (laiSuat / 100)) * (float) nSoNgay / 360);
            return nLaiSuatNgay;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Simple monthly interest as one twelfth of the annual amount per month: 10,000,000 at 6% for
     * 6 months gives 600,000 / 12 × 6 = 300,000.
     */
    private int tinhLaiSuatThang(int nSoTien, int nSoThang, float laiSuat) {
        try {
            int nLaiSuatThang = Math.round((float) nSoTien * (laiSuat / 100) / (float) 12 * (float) nSoThang);
            return nLaiSuatThang;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Shows exactly one of the token panel, SMS panel or email panel for channels 0, 1 and 2; any
     * other value leaves visibility unchanged.
     */
    private void xuLyHienThiActive(int nTypeActive) {
        if (nTypeActive == 0) {
            btnToken.setTextColor(Color.WHITE);
            tokenPanel.setVisibility(View.VISIBLE);
            panelActive.setVisibility(View.GONE);
            panelActiveEmail.setVisibility(View.GONE);
        } else if (nTypeActive == 1) {//sms
            tokenPanel.setVisibility(View.GONE);
            panelActive.setVisibility(View.VISIBLE);
            panelActiveEmail.setVisibility(View.GONE);
        } else if (nTypeActive == 2) {//email
            tokenPanel.setVisibility(View.GONE);
            panelActive.setVisibility(View.GONE);
            panelActiveEmail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks that the account is registered for the channel and, for SMS or email, asks the user
     * to confirm sending a code to the registered destination. Token needs no dialog, so channel 0
     * only gets the check.
     */
    private void showDialogGetCode(final int nTypeGet) {
        final String sTitleNotify = getString(R.string.chua_dang_ky_nhan_ma_xac_thuc);
        boolean isCanGetCode = true;
        String sContentNotify = sTitleNotify;
        // The not-registered template gets the channel name for SMS and email; token has its own
        // message. The account's phoneAuthenticate and email must be non-null for these length
        // checks.
        if (nTypeGet == 1 && DataFinal.accountInfor.phoneAuthenticate.length() == 0) {
            isCanGetCode = false;
            sContentNotify = String.format(sTitleNotify, getString(R.string.phonenumber));
        } else if (nTypeGet == 2 && DataFinal.accountInfor.email.length() == 0) {
            isCanGetCode = false;
            sContentNotify = String.format(sTitleNotify, getString(R.string.reg_email));
        } else if (nTypeGet == 0 && DataFinal.accountInfor.isToken == 0) {
            isCanGetCode = false;
            sContentNotify = getString(R.string.chua_dang_ky_token);
        }
        if (!isCanGetCode) {
            Toast.makeText(getApplicationContext(), sContentNotify, Toast.LENGTH_LONG).show();
            return;
        } else if (nTypeGet == 0)
            return;
        final Dialog dialogGet = new Dialog(GiaoDienChiTietSoTietKiem.this);
        dialogGet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_show_option_active, null);
        dialogGet.setContentView(view);
        TextView tvContent = (TextView) dialogGet.findViewById(R.id.dialog_show_option_active_tv_content);
        // The prompt names the phone number for SMS and the email address for every other channel
        // reaching this point.
        String sContent = nTypeGet == 1 ?
                String.format(getResources().getString(R.string.content_active_sms), DataFinal.accountInfor.phoneAuthenticate)
                :
                String.format(getResources().getString(R.string.content_active_email), DataFinal.accountInfor.email);
        tvContent.setText(sContent);
        final Button btnCancel = (Button) dialogGet.findViewById(R.id.dialog_show_option_active_btn_cancel);
        final Button btnOk = (Button) dialogGet.findViewById(R.id.dialog_show_option_active_btn_ok);
        btnOk.setText(R.string.ok);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogGet.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A code is requested only when that channel's countdown is at its start value or
                // has finished, so confirming during a running countdown just closes the dialog.
                if (nTypeGet == 1) {
                    VMLog.e(TAG, "onClick : TIME_CHANGE : " + TIME_CHANGE);
                    if (TIME_CHANGE == 120 || TIME_CHANGE == 0)
                        layMaOTPConfirm();
                } else if (nTypeGet == 2 && (TIME_CHANGE == 300 || TIME_CHANGE == 0))
                    layMaOTPConfirm();
                dialogGet.dismiss();
            }
        });
        dialogGet.show();
    }

    /**
     * Builds a once-per-second countdown on the main thread, creating the Handler and Runnable
     * only once; it does not start it, so whoever posts runableUpdate starts the count.
     */
    private void initTimer() {
        VMLog.e(TAG, "initTimer : ==============> START : " + TIME_CHANGE);
        VMLog.e(TAG, "initTimer : ==============> nIndexButton : " + nIndexButton);
        if (handler == null) handler = new Handler();
        if (runableUpdate == null) {
            runableUpdate = new RunnableEx() {
                @Override
                public void runonce() {
                    main();
                }

                void main() {
                    // Each tick decrements first: a countdown at 2 becomes 1, fails the >1 test,
                    // and is forced to 0, ending the wait one tick before it would reach 0 on its
                    // own.
                    TIME_CHANGE--;
                    VMLog.e(TAG, "main : TIME_CHANGE : " + TIME_CHANGE);
                    if (TIME_CHANGE > 1) {
                        isRunningTimer = true;
                        // Only the label of the currently selected channel is updated; the other
                        // channel's label keeps its old text.
                        if (nIndexButton == 1) {
                            if (tvTimeCount != null)
                                tvTimeCount.setText(getResources().getString(R.string.time_waitting_code) + TIME_CHANGE + getString(R.string.title_second));
                        } else if (nIndexButton == 2) {
                            if (tvTimeCountEmail != null)
                                tvTimeCountEmail.setText(getResources().getString(R.string.time_waitting_code) + TIME_CHANGE + getString(R.string.title_second));
                        }
                    } else {
                        isRunningTimer = false;
                        TIME_CHANGE = 0;
                        if (nIndexButton == 1) {
                            if (tvTimeCount != null)
                                tvTimeCount.setText(getString(R.string.time_waitting_code_sms));
                        } else if (nIndexButton == 2) {
                            if (tvTimeCountEmail != null)
                                tvTimeCountEmail.setText(getString(R.string.time_waitting_code_email));
                        }
                        // When time runs out, all three channel buttons are re-enabled and any
                        // queued tick is dropped.
                        btnSMS.setEnabled(true);
                        btnToken.setEnabled(true);
                        btnEmail.setEnabled(true);
                        handler.removeCallbacks(runableUpdate);
                    }
                }

                @Override
                public void run() {
                    if (handler != null) {
                        main();
                        // run reschedules itself only while time remains, so after the final reset
                        // to 0 no further ticks are posted.
                        if (TIME_CHANGE > 0)
                            handler.postDelayed(runableUpdate, 1000);
                    }
                }
            };
        }
    }

    /**
     * Computes interest at rate laiLe for the days beyond whole 30-day blocks since the deposit
     * date. Example: 75 days, laiLe 1, amount 10,000,000 gives 15 leftover days and 10,000,000 ×
     * 0.01 / 360 × 15 ≈ 4166.67. Any exception returns 0.
     */
    public double TinhLaiXuatNgayLe(long ngayGui, String bankCode, int soTien) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        double tienLai = 0;
        try {
            // Formatting and re-parsing a date with "dd/MM/yyyy" drops the time of day, so both
            // ends of the span fall at local midnight and the difference counts calendar days.
            Date dateNgayGui = format.parse(format.format(new Date(ngayGui)));
            long nSoNgayGui = (format.parse(format.format(new Date())).getTime() - dateNgayGui.getTime());
            // Milliseconds divided by 86,400,000 give whole days, with any remainder truncated.
            int tongSoNgay = (int) (nSoNgayGui / (1000 * 60 * 60 * 24));
            VMLog.e(TAG, "TinhLaiXuatNgayLe : tong " + tongSoNgay + " ngay");
            // Same as tongSoNgay % 30: 75 days gives 75 − 2 × 30 = 15.
            int soNgayLe = tongSoNgay - (int) (tongSoNgay / 30) * 30;
            VMLog.e(TAG, "TinhLaiXuatNgayLe : " + soNgayLe + " ngay le");
            // For this one bank code the amount is kept unrounded (4166.67 in the example); every
            // other code is rounded to the nearest unit (4167).
            if (bankCode.equals("NCB")) {//quoc dan
                tienLai = laiLe / 100 * soTien / 360 * soNgayLe;
                VMLog.e(TAG, "TinhLaiXuatNgayLe : tien lai " + tongSoNgay + " ngay le " + "NCB :" + tienLai);
            } else {
                tienLai = Double.valueOf(Math.round((laiLe / 100 * soTien / 360 * soNgayLe)));
                VMLog.e(TAG, "TinhLaiXuatNgayLe : tien lai " + tongSoNgay + " ngay le " + "NAB :" + tienLai);
            }
        } catch (Exception e) {
        }
        return tienLai;
    }

    /**
     * Ensures only the first incoming SMS per activity instance is used as the OTP; later messages
     * are ignored.
     */
    boolean bMessage = false;

    /**
     * Uses an incoming SMS as the OTP: it re-enables the channel buttons, stops the countdown,
     * shows the code and immediately submits the withdrawal.
     */
    @Override
    public void handleTinNhanResponse(String msg) {
        super.handleTinNhanResponse(msg);
        if (bMessage == false) {
            sMaOTPConfirm = msg.substring(0, 6).trim();
            bMessage = true;
            btnSMS.setEnabled(true);
            btnToken.setEnabled(true);
            btnEmail.setEnabled(true);
            // The stored code is the whole message with the "Ma OTP xac thuc :" prefix removed and
            // trimmed.
            sMaOTPConfirm = msg.replace("Ma OTP xac thuc :", "").trim();
            VMLog.e(TAG, "handleTinNhanResponse : sMaOTPConfirm received");
            // The callback is removed only if the timer objects exist, so this is a no-op when no
            // countdown was ever set up.
            if (handler != null && runableUpdate != null)
                handler.removeCallbacks(runableUpdate);
            edCode.setText(sMaOTPConfirm);
            // Submits with whatever sTokenInput currently holds; the SMS and email active buttons
            // are the paths that clear it.
            rutSoTietKiem();
        }
    }
}
