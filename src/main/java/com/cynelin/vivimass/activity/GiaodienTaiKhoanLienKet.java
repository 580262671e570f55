/*
 * Collects either bank-account details (account number plus a login username and password) or card
 * details (card number, month, year and, for VISA, MASTER and JCB, a CVV) for a chosen bank,
 * checks them, and posts them as JSON to a server. initViews wires every listener and prefills the
 * form from the shared DataFinal.accountInfor. Picking a saved record from the list dialog fills
 * the form and sets mTaiKhoanLienKet, which switches the post from the dangKy endpoint to the edit
 * endpoint. The authentication callbacks store the token and then call transfer, which validates
 * the form again and sends the request. State such as bank, banks, branches and amount comes from
 * TransferBaseActivity and is shared with its setBank, setBranchs and checkInput overrides here.
 */
package com.cynelin.vivimass.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.TransferBaseActivity;
import com.cynelin.vivimass.common.AccentRemover;
import com.cynelin.vivimass.common.Branch;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.BanksDialog;
import com.cynelin.vivimass.dialog.DiaLogShowDanhSachTaiKhoanLienKet;
import com.cynelin.vivimass.dialog.DialogGioiThieu;
import com.cynelin.vivimass.model.Bank;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.Province;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GiaodienTaiKhoanLienKet extends TransferBaseActivity {

    /**
     * Log tag used by every VMLog call in this class except the authentication callbacks, which
     * log under "tester".
     */
    private String TAG = "GiaodienTaiKhoanLienKet";
    /**
     * Form mode stored in type: TYPE_TAIKHOAN shows the account-number and login fields, and
     * TYPE_THE shows the card fields; the tab click listeners switch between them.
     */
    private final static int TYPE_TAIKHOAN = 0;
    private final static int TYPE_THE = 1;
    /**
     * Comma-separated list of bank codes, kept as one public constant string.
     */
    public static final String nhlk = "BID,CTG,VCB,ABB,ACB,BAB,BVB,EAB,EIB,GPB,LPB,MB,MSB,NAB,NCB,OCB,OJB,PGB,PVB,SCB,SEAB,SGB,SHB,STB,TCB,TPB,VAB,VB,VCCB,VIB,VPB";
    private final int CODE_VCB = 7;
    private final int CODE_LPB = 17;
    private final int CODE_NAB = 21;
    private final int CODE_NCB = 23;
    private ViewFlipper vfSotay;
    private LinearLayout layoutTaiKhoan, layoutThe, lnSoTay;
    private TextView tvTaiKhoan, tvThe;
    private EditTextEx bankAccount, edAccTkLk, edPassTkLk, edTenDangNhap, edMatKhauDangNhap;
    private EditText edSoTheLK, edSoCvvLK, edNamMoThe, edThangMoThe, edBrachName;
    private TextView btnChonBank;
    private RadioButton cbSMS;
    private RadioButton cbToken;
    private RadioButton cbKhac;
    private CheckBox cbUuTienTaiKhoan;
    private EditTextEx edTenHienThi;
    private LinearLayout rlInfoAmount;
    private TextView tvAmount, tvPromotionAmount, tvUsernameKyTu, tvPassKyTu, tvLuuTaiKhoanThuongDung, tvPhi;
    private ImageView imvHinhNen, btnAddThuongDung, btnBack;
    private LayoutThanhToan layoutThanhToan;
    private EditTextEx aliasName;
    /**
     * Saved record loaded from the list dialog; null means transfer creates a new record through
     * dangKy, and non-null means it edits this record's id through edit.
     */
    private ObjectTaiKhoanLienKet mTaiKhoanLienKet;
    private Button btnShowDanhSachTKThuongDung;
    private String idAccUsed = "", nameAccUsed = "";
    private int nSoPhi = 3300;
    /**
     * Only bChuyenTien is read, in the balance callback, where it decides whether the completion
     * alert is shown.
     */
    private boolean bLayMaConfirm = false, bChuyenTien = false, bAddThuongDung = false;
    private int type = TYPE_TAIKHOAN;
    /**
     * Masked username and password text captured right after a saved record is loaded, so
     * checkInput can tell whether the user retyped them.
     */
    private String fAccTkLk = "", fPassTkLk = "";
    private LinearLayout panelType, panelDangKiCyneLin, panelKhongDangKiCyneLin;
    private int nIndexButton = 0;
    /**
     * OTP text sent as otpConfirm; each authentication callback resets it to an empty string
     * before calling transfer.
     */
    private String sMaOTPConfirm = "";
    /**
     * Token handed over by the payment layout's callback; it must be stored before transfer runs,
     * because transfer copies it into the request body.
     */
    private String sTokenInput = "";
    private LinearLayout lnSoTien;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, so mPrefs and the shared bank list are presumably ready
        // before initViews reads them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.giao_dien_tai_khoan_lien_ket);
        initViews();
    }

    /**
     * Looks up the views and attaches all listeners in one pass; later methods such as setBank and
     * checkInput assume these fields are already assigned.
     */
    public void initViews() {
        imvHinhNen = findViewById(R.id.chuyen_tien_tai_khoan_imv_hinh_nen);
        // An empty stored path falls back to the bundled bg_home drawable; otherwise Glide loads
        // the saved path.
        String duongDanHinhNen = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), "");
        if (duongDanHinhNen.isEmpty()) {
            Glide.with(this).load(R.drawable.bg_home).into(imvHinhNen);
        }
        else {
            Glide.with(this).load(duongDanHinhNen).into(imvHinhNen);
        }

        amount = findViewById(R.id.chuyen_tien_tai_khoan_ed_amount);
        receiverName = findViewById(R.id.receiverName);
        edComment = findViewById(R.id.comment);
        btnBranchInfo = findViewById(R.id.branch);

        // The warning appears when either ID-card image link is null or empty, but setup continues
        // below, so the form still works behind the dialog.
        if (DataFinal.accountInfor.linkBackIdCard == null || DataFinal.accountInfor.linkBackIdCard.isEmpty() || DataFinal.accountInfor.linkFrontIdCard == null || DataFinal.accountInfor.linkFrontIdCard.isEmpty()) {
            showConfirmLoginAlertDialog(this, getString(R.string.nhap_anh_cmnd),
                    getString(R.string.ok),
                    getString(R.string.barcode_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Choosing OK only opens UpdateAccountInfoActivity; this screen stays
                            // on the back stack underneath.
                            startActivity(new Intent(GiaodienTaiKhoanLienKet.this, UpdateAccountInfoActivity.class));
                        }
                    });

        }
        // Each initViews call starts in create mode, so a submit goes to dangKy until a saved
        // record is picked.
        mTaiKhoanLienKet = null;

        edBrachName = findViewById(R.id.chuyen_tien_tai_khoan_ed_branch_name);
        layoutThanhToan = findViewById(R.id.layoutThanhToan);
        lnSoTien = findViewById(R.id.ln_amount);

        btnChonBank = findViewById(R.id.bank_lk);
        btnChonBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last argument passes true while the card tab is active, so the dialog is
                // told which mode the form is in.
                BanksDialog dialog = new BanksDialog(
                        GiaodienTaiKhoanLienKet.this,
                        banks,
                        new BanksDialog.BanksDialogListener() {
                            @Override
                            public void onSelectedItem(int index, Bank question) {
                                // The selected Bank goes through this class's setBank override,
                                // which updates the button text and the card-specific fields.
                                setBank(question);
                            }
                        },
                        type == TYPE_THE);
                dialog.show(getSupportFragmentManager(), "banks");
            }
        });

        edTenDangNhap = findViewById(R.id.ed_lktk_username);
        edMatKhauDangNhap = findViewById(R.id.ed_lktk_password);
        cbSMS = findViewById(R.id.nap_tien_cb_sms);
        cbToken = findViewById(R.id.nap_tien_cb_token);
        cbKhac = findViewById(R.id.nap_tien_cb_khac);

        edSoTheLK = findViewById(R.id.ed_tklk_so_the);
        edSoCvvLK = findViewById(R.id.ed_tklk_so_cvv);
        edNamMoThe = findViewById(R.id.ed_tklk_nam_mo);
        edThangMoThe = findViewById(R.id.ed_tklk_thang_mo);
        tvUsernameKyTu = findViewById(R.id.tv_username_kytu);
        tvPassKyTu = findViewById(R.id.tv_password_kytu);

        cbUuTienTaiKhoan = findViewById(R.id.cb_uu_tien_tk);

        // These two lookups use the same ids as edTenDangNhap and edMatKhauDangNhap, so each pair
        // of fields points at the same view.
        edAccTkLk = findViewById(R.id.ed_lktk_username);
        edPassTkLk = findViewById(R.id.ed_lktk_password);

        // Backspace clears the whole masked field
        edPassTkLk.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                VMLog.d(TAG, "keycode 1: " + keyCode);
                // Returning true consumes the key, so the normal single-character delete never
                // runs; every other key returns false and types as usual.
                if (keyCode == 67) {
                    edPassTkLk.setText("");
                    return true;
                } else
                    return false;
            }
        });
        edAccTkLk.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                VMLog.d(TAG, "keycode 2: " + keyCode);
                if (keyCode == 67) {
                    edAccTkLk.setText("");
                    return true;
                } else
                    return false;
            }
        });
        vfSotay = findViewById(R.id.vfSotay);
        lnSoTay = findViewById(R.id.lnSoTay);
        layoutThe = findViewById(R.id.layoutThe);
        layoutTaiKhoan = findViewById(R.id.layoutTaiKhoan);
        rlInfoAmount = findViewById(R.id.transfer_to_bank_rl_info_amount);
        TextView tvTitle = findViewById(R.id.transfer_to_bank_tv_title);


        // lnSoTay is made visible first so that the bThayDoi branch below can hide it again.
        if (lnSoTay != null) {
            if (lnSoTay.getVisibility() != View.VISIBLE) {
                lnSoTay.setVisibility(View.VISIBLE);
            }
        }
        // TienIch.bThayDoi is a shared static flag; when it is true the screen switches to its
        // update layout, with a new title and without the list entry point.
        if (TienIch.bThayDoi){
            tvTitle.setText(getString(R.string.cap_nhat_so_tay));
            lnSoTay.setVisibility(View.GONE);
        }

        RelativeLayout rlActionBar = findViewById(R.id.tranfer_to_bank_actionbar);
        rlActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the action bar acts like the system back button.
                onBackPressed();
            }
        });

        ImageView btnHternTips = findViewById(R.id.transfer_bank_imgv_help);
        btnHternTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The listener body is empty, so clicks inside the help web view do nothing beyond
                // what the dialog does itself.
                DialogGioiThieu dialogGioiThieu = new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                    @Override
                    public void clickOnWebViewListener(int position) {

                    }
                }, "gioithieu/hd_lien_ket_tai_khoan");
                dialogGioiThieu.show(getSupportFragmentManager(), "gt");
            }
        });

        tvAmount = findViewById(R.id.transfer_to_bank_tv_amount);
        tvPromotionAmount = findViewById(R.id.transfer_to_bank_tv_promotion_amount);

        btnShowDanhSachTKThuongDung = findViewById(R.id.btnTKThuongDung);
        tvTaiKhoan = findViewById(R.id.tv_tk);
        tvThe = findViewById(R.id.tv_the);
        edTenHienThi = findViewById(R.id.transfer_to_bank_ed_name);

        btnShowDanhSachTKThuongDung.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both this button and the lnSoTay panel open the same list dialog, which is
                // created once and then reused.
                layDsTkLk();
            }
        });

        lnSoTay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layDsTkLk();
            }
        });

        aliasName = findViewById(R.id.aliasName);
        tvLuuTaiKhoanThuongDung = findViewById(R.id.btnLuuTkThuongdung);
        tvPhi = findViewById(R.id.transfer_bank_tv_phi);
        // With bThayDoi set, the fee label is hidden and the amount field is stretched to
        // MATCH_PARENT to take its space.
        if (TienIch.bThayDoi){
            tvPhi.setVisibility(View.GONE);
            if (amount != null){
                // The cast assumes amount sits directly inside a LinearLayout; any other parent
                // type would throw ClassCastException here.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) amount.getLayoutParams();
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                amount.setLayoutParams(layoutParams);
            }
        }
        bankAccount = findViewById(R.id.transfer_to_bank_ed_bank_account);
        bankAccount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A number containing '*' is treated as a masked value, so the first touch wipes
                // it and the user has to type a full number.
                if (bankAccount.getText().toString().contains("*")) {
                    bankAccount.setText("");
                }
                // Returning false lets the EditText still handle the touch itself, so the cursor
                // and keyboard behave normally.
                return false;
            }
        });

        // One shared listener moves focus forward through the fields: name, account number,
        // amount, comment.
        bankAccount.setOnEditorActionListener(onEditActionListener);
        amount.setOnEditorActionListener(onEditActionListener);
        edComment.setOnEditorActionListener(onEditActionListener);
        receiverName.setOnEditorActionListener(onEditActionListener);

        panelType = findViewById(R.id.panelType);
        panelKhongDangKiCyneLin = findViewById(R.id.panelChuyenToiTKKhongDangKiVoiCyneLin);
        panelDangKiCyneLin = findViewById(R.id.panelChuyenToiTKDangKiVoiCyneLin);

        btnBack = findViewById(R.id.transfer_to_bank_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnAddThuongDung = findViewById(R.id.transfer_to_bank_btn_add_thuong_dung);
        btnAddThuongDung.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tvLuuTaiKhoanThuongDung.performClick();
            }
        });

        tvTaiKhoan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tab that is already active does nothing, so its styling is not
                // reapplied.
                if (type == TYPE_TAIKHOAN)
                    return;
                type = TYPE_TAIKHOAN;
                receiverName.setHint(getString(R.string.register_account_link_account_holders));
                tvTaiKhoan.setBackgroundResource(android.R.color.transparent);
                tvTaiKhoan.setTextColor(Color.WHITE);
                tvThe.setBackgroundResource(R.drawable.inquiry_btn_filter);
                tvThe.setTextColor(Color.BLACK);

                layoutThe.setVisibility(View.GONE);
                layoutTaiKhoan.setVisibility(View.VISIBLE);

                // VISA, MASTER and JCB are card-only codes, so switching to account mode clears
                // such a bank, and setBank(null) blanks the button text.
                if (bank != null && (bank.SMS.equals("VISA") || bank.SMS.equals("MASTER") || bank.SMS.equals("JCB"))) {
                    bank = null;
                    setBank(bank);
                }
            }
        });

        tvThe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (type == TYPE_THE)
                    return;
                type = TYPE_THE;
                receiverName.setHint(getString(R.string.ten_chu_the));

                tvThe.setBackgroundResource(android.R.color.transparent);
                tvThe.setTextColor(Color.WHITE);

                tvTaiKhoan.setBackgroundResource(R.drawable.inquiry_btn_filter);
                tvTaiKhoan.setTextColor(Color.BLACK);

                layoutThe.setVisibility(View.VISIBLE);
                layoutTaiKhoan.setVisibility(View.GONE);
                // Card mode always unchecks cbUuTienTaiKhoan, so transfer sends danhDauTKMacDinh 0
                // and danhDauTheMacDinh 1 unless the user checks it again.
                cbUuTienTaiKhoan.setChecked(false);
            }
        });
        // Prefills the holder name in the same form checkInput compares against (accents removed,
        // '-' turned into a space), so the default value passes that check.
        String s = AccentRemover.removeAccent(DataFinal.accountInfor.acc_name).replaceAll("-", " ");
        receiverName.setText(s);
        // The balance request is skipped in bThayDoi mode, where the amount is optional.
        if (TienIch.bThayDoi == false){
            ketNoiLaySoDuTaiKhoan();
        }

        if (TienIch.bThayDoi){
            btnAddThuongDung.setVisibility(View.GONE);
            btnShowDanhSachTKThuongDung.setVisibility(View.GONE);
            edTenHienThi.setVisibility(View.VISIBLE);
            amount.setHint(R.string.amount_option);
        }

        if (DataFinal.accountInfor != null && DataFinal.accountInfor.accBank != null && !DataFinal.accountInfor.accBank.isEmpty()) {
            // accBank is expected as "CODE - NUMBER"; for example "ABC - 12345" gives "ABC", which
            // is matched against each bank's SMS code, and "12345", which goes into bankAccount,
            // both trimmed.
            String[] ss = DataFinal.accountInfor.accBank.split("-");
            if (ss.length > 0 && ss[0] != null) {
                // Only the first bank whose SMS equals the code is selected; if none matches, no
                // bank is set and checkInput later asks the user to choose one.
                for (int i = 0; i < banks.size(); i++) {
                    if (ss[0].trim().equals(banks.get(i).SMS)) {
                        setBank(banks.get(i));
                        break;
                    }
                }
            }

            if (ss.length > 1 && ss[1] != null) {
                bankAccount.setText(ss[1].trim());
            }
        }

        // Every callback runs checkInput first; only fingerprint, token and face can go on to
        // submit, and only once a non-empty token has come back.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {

            @Override
            public void clickVanTay(String token) {
                VMLog.d("tester", "layoutThanhToan clickVanTay");
                if (checkInput()) {
                    if (token.isEmpty()) {
                        // An empty token sends control back to the layout's fingerprint flow
                        // instead of submitting.
                        layoutThanhToan.clickVanTay();
                    } else {
                        // The three fields are set before transfer because transfer copies them
                        // into typeAuthenticate, token and otpConfirm.
                        nIndexButton = 0;
                        sTokenInput = token;
                        sMaOTPConfirm = "";
                        transfer("");
                    }
                }
            }

            @Override
            public void clickToken(String token) {
                VMLog.d("tester", "layoutThanhToan clickToken");
                if (checkInput()) {
                    if (!token.isEmpty()) {
                        nIndexButton = 0;
                        sTokenInput = token;
                        sMaOTPConfirm = "";
                        transfer("");
                    } else {
                        layoutThanhToan.clickToken();
                    }
                }
            }

            @Override
            public void clickSimCA(String token) {
                VMLog.d("tester", "layoutThanhToan clickPKI");
                // The SIM CA, SMS and PKI callbacks only show validation errors; none of them
                // calls transfer.
                checkInput();
            }

            @Override
            public void clickSMS(String sms) {
                VMLog.d("tester", "layoutThanhToan clickSMS");
                checkInput();
            }

            @Override
            public void clickPKI(String mPKI) {
                VMLog.d("tester", "layoutThanhToan clickPKI");
                checkInput();
            }

            @Override
            public void clickKhuonMat(String token) {

                VMLog.d("tester", "layoutThanhToan clickKhuonMat");
                if (checkInput()) {

                    if (token.isEmpty()) {
                        // An empty token from the face callback also falls back to the layout's
                        // fingerprint flow, not to a face-specific one.
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = token;
                        sMaOTPConfirm = "";
                        transfer("");
                    }
                }
            }
        });
    }

    /**
     * Fetches the wallet balance by account id and copies it into the shared
     * DataFinal.accountInfor; nothing is sent when there is no account info or no id.
     */
    private void ketNoiLaySoDuTaiKhoan() {
        if (DataFinal.accountInfor != null && DataFinal.accountInfor.id != null) {
            String url = NetworkRequest.INSTANCE.getROOT_URL() +
                    "getAmount?id=" + DataFinal.accountInfor.id;
            NetworkRequest.INSTANCE.callGetRequest(this, url, new NetworkRequestListener() {
                @Override
                public void onSuccess(String dataString) {

                    if (DataFinal.accountInfor != null) {
                        VMLog.e(TAG, "ketNoiLaySoDuTaiKhoan 2 : onComplete : DataFinal.accountInfor.promotionStatus "
                                + DataFinal.accountInfor.promotionStatus);
                    }

                    if (bChuyenTien) {
                        alertSuccess(true);
                    }
                    if (DataFinal.accountInfor != null) {
                        VMLog.e(TAG, "ketNoiLaySoDuTaiKhoan 3 : onComplete : DataFinal.accountInfor.promotionStatus "
                                + DataFinal.accountInfor.promotionStatus);
                    }

                    boolean thanhCong = false;
                    Gson gson = new Gson();
                    // The reply is parsed with TransferMoneyActivity's AmountResult type, so both
                    // screens share that response shape.
                    TransferMoneyActivity.AmountResult result =
                            gson.fromJson(dataString.toString(), TransferMoneyActivity.AmountResult.class);

                    // Only msgCode 1 counts as success and overwrites amount, promotionTotal and
                    // promotionStatus; any other code leaves the old values and shows the failure
                    // alert.
                    if (result.msgCode == 1) {
                        thanhCong = true;
                        DataFinal.accountInfor.amount = result.result.amount;
                        DataFinal.accountInfor.promotionTotal = result.result.promotionTotal;
                        if (DataFinal.accountInfor != null) {
                            DataFinal.accountInfor.promotionStatus = result.result.promotionStatus;
                            VMLog.e(TAG, "ketNoiLaySoDuTaiKhoan : onComplete : DataFinal.accountInfor.promotionStatus "
                                    + DataFinal.accountInfor.promotionStatus);
                        }
                    }

                    if (!thanhCong) {
                        showAlertDialog(null, getString(R.string.lay_tt_sodu_that_bai));
                    }
                }

                // Network errors are ignored here; finishRequest still hides the loading screen,
                // so the user simply sees no update.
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

    /**
     * Returning false from every branch lets the default IME action still run after focus moves;
     * any other view only gets that default.
     */
    TextView.OnEditorActionListener onEditActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (v.getId() == receiverName.getId()) {
                bankAccount.requestFocus();
            }
            else if (v.getId() == bankAccount.getId()) {
                amount.requestFocus();
            }
            else if (v.getId() == amount.getId()) {
                edComment.requestFocus();
            }
            return false;
        }
    };

    /**
     * Created lazily on the first call to layDsTkLk and kept, so later calls reuse the same dialog
     * and listener.
     */
    DiaLogShowDanhSachTaiKhoanLienKet diaLogShowDanhSachTaiKhoanLienKet;

    /**
     * Opens the saved-records dialog; choosing a record fills the whole form through editTkLk and
     * puts the screen into edit mode.
     */
    protected void layDsTkLk() {
        if (diaLogShowDanhSachTaiKhoanLienKet == null) {
            diaLogShowDanhSachTaiKhoanLienKet = new DiaLogShowDanhSachTaiKhoanLienKet(GiaodienTaiKhoanLienKet.this, true, false, new DiaLogShowDanhSachTaiKhoanLienKet.TaiKhoanLienKetListener() {
                @Override
                public void editTkLk(ObjectTaiKhoanLienKet taiKhoanLienKet) {

                    VMLog.d(TAG, "editTkLk dimiss: " + taiKhoanLienKet.id);
                    // A record with an account number goes to account mode with the card number
                    // cleared; otherwise its card number is copied and card mode is chosen.
                    if (taiKhoanLienKet.soTaiKhoan != null && !taiKhoanLienKet.soTaiKhoan.isEmpty()) {
                        edSoTheLK.setText("");
                        // performClick runs the tab listener, which may clear a card-brand bank;
                        // the matching bank is set again further down, after the mode switch.
                        tvTaiKhoan.performClick();
                    } else {
                        edSoTheLK.setText(taiKhoanLienKet.soThe);
                        tvThe.performClick();
                    }

                    mTaiKhoanLienKet = taiKhoanLienKet;
                    // The holder name is normalised the same way checkInput normalises the wallet
                    // name (accents removed, '-' to space), then upper-cased, which still passes
                    // the case-insensitive comparison.
                    receiverName.setText(AccentRemover.removeAccent(taiKhoanLienKet.tenChuTaiKhoan).replaceAll("-", " ").toUpperCase());
                    bankAccount.setText(taiKhoanLienKet.soTaiKhoan);

                    if (taiKhoanLienKet.danhDauTKMacDinh == 0) {
                        cbUuTienTaiKhoan.setChecked(false);
                    } else {
                        cbUuTienTaiKhoan.setChecked(true);
                    }


                    // The real username is not stored in the record; the field gets a placeholder
                    // built by TienIch.generatingPassword from lengthU, and the label shows the
                    // character count.
                    edAccTkLk.setText(TienIch.generatingPassword(taiKhoanLienKet.lengthU, "x"));
                    tvUsernameKyTu.setText(taiKhoanLienKet.lengthU + " " + getString(R.string.ky_tu));

                    // Card brands keep their expiry in cardMonthExp and cardYearExp along with a
                    // CVV, while other banks use cardMonth and cardYear; a value of 0 or less
                    // leaves the field blank.
                    if (taiKhoanLienKet.maNganHang.equals("VISA") || taiKhoanLienKet.maNganHang.equals("MASTER") || taiKhoanLienKet.maNganHang.equals("JCB")) {

                        if (taiKhoanLienKet.cardMonthExp > 0) {
                            edThangMoThe.setText(taiKhoanLienKet.cardMonthExp + "");
                        } else {
                            edThangMoThe.setText("");
                        }

                        if (taiKhoanLienKet.cardYearExp > 0) {
                            edNamMoThe.setText(taiKhoanLienKet.cardYearExp + "");
                        } else {
                            edNamMoThe.setText("");
                        }
                        edSoCvvLK.setText(taiKhoanLienKet.cvv);

                        if (taiKhoanLienKet.maNganHang.equals("VISA")) {
                            // Card brands are not looked up in banks; a Bank object is built on
                            // the spot with the brand code as its SMS code.
                            Bank bank = new Bank(0, 0, "Visa", "VISA", 0);
                            setBank(bank);
                        } else if (taiKhoanLienKet.maNganHang.equals("MASTER")) {
                            Bank bank = new Bank(0, 0, "MasterCard", "MASTER", 0);
                            setBank(bank);
                        } else if (taiKhoanLienKet.maNganHang.equals("JCB")) {
                            Bank bank = new Bank(0, 0, "JCB", "JCB", 0);
                            setBank(bank);
                        }

                    } else {
                        if (taiKhoanLienKet.cardMonth > 0) {
                            edThangMoThe.setText(taiKhoanLienKet.cardMonth + "");
                        } else {
                            edThangMoThe.setText("");
                        }

                        if (taiKhoanLienKet.cardYear > 0) {
                            edNamMoThe.setText(taiKhoanLienKet.cardYear + "");
                        } else {
                            edNamMoThe.setText("");
                        }
                    }

                    edPassTkLk.setText(TienIch.generatingPassword(taiKhoanLienKet.lengthP, "x"));
                    tvPassKyTu.setText(taiKhoanLienKet.lengthP + " " + getString(R.string.ky_tu));

                    // The masked texts are captured only after both fields are filled, so
                    // checkInput compares against exactly what was shown.
                    fAccTkLk = edAccTkLk.getText().toString().trim();
                    fPassTkLk = edPassTkLk.getText().toString().trim();

                    // kieuXacThuc 1 selects token, 0 SMS and 2 the other option; any other value
                    // leaves the radio buttons as they were.
                    if (taiKhoanLienKet.kieuXacThuc == 1) {
                        cbToken.setChecked(true);
                    } else if (taiKhoanLienKet.kieuXacThuc == 0) {
                        cbSMS.setChecked(true);
                    } else if (taiKhoanLienKet.kieuXacThuc == 2) {
                        cbKhac.setChecked(true);
                    }

                    // tkMacDinh is applied after danhDauTKMacDinh, so it decides the final state
                    // of the checkbox.
                    if (taiKhoanLienKet.tkMacDinh == 1) {
                        cbUuTienTaiKhoan.setChecked(true);
                    } else {
                        cbUuTienTaiKhoan.setChecked(false);
                    }

                    // Bank lookup runs only for codes that are not card brands, because those were
                    // already handled above.
                    if (!taiKhoanLienKet.maNganHang.equals("VISA") && !taiKhoanLienKet.maNganHang.equals("MASTER") && !taiKhoanLienKet.maNganHang.equals("JCB")) {
                        for (int i = 0; i < banks.size(); i++) {
                            VMLog.d("tester", "taiKhoanLienKet.maNganHang : " + taiKhoanLienKet.maNganHang + " - " + banks.get(i).SMS);
                            // This matches by equality, so the first bank in list order whose SMS
                            // equals the code is selected.
                            if (banks.get(i).SMS.equals(taiKhoanLienKet.maNganHang)) {
                                bank = banks.get(i);
                                setBank(bank);
                                break;
                            }
                        }
                    }
                }

                // Deletion from the list has no effect on this screen.
                @Override
                public void deleteTkLk(ObjectTaiKhoanLienKet taiKhoanLienKet) {

                }
            });

        }

        diaLogShowDanhSachTaiKhoanLienKet.show();
    }

    @Override
    public void setBank(Bank b) {
        // The base class runs first; the button text below reads the inherited bank field, not the
        // argument b.
        super.setBank(b);

        if (btnChonBank != null) {
            // A null bank clears the button and returns early, so the branch and card-field
            // updates below run only for a real bank.
            if (b == null) {
                btnChonBank.setError(null);
                btnChonBank.setText("");
                return;
            }
            else {
                btnChonBank.setError(null);
                btnChonBank.setText(bank.NAME_VI.trim());
                btnChonBank.setTextColor(Color.BLACK);
            }
        }
        VMLog.e(TAG, "setBank : bank : " + b.ID);
        // Any previous branch choice is dropped when the bank changes: the branch views are hidden
        // and the cached branches list is emptied.
        btnBranchInfo.setVisibility(View.GONE);
        if (edBrachName.getVisibility() != View.GONE)
            edBrachName.setVisibility(View.GONE);

        if (branches != null) {
            branches.clear();
        }

        // Card brands show the CVV field and expiry hints; every other bank hides the CVV and uses
        // start-month and year hints.
        if (b.SMS.equals("VISA") || b.SMS.equals("MASTER") || b.SMS.equals("JCB")) {
            edSoCvvLK.setVisibility(View.VISIBLE);
            edThangMoThe.setHint(getString(R.string.payment_card_add_expire_date_label));
            edNamMoThe.setHint(getString(R.string.nam_het_han));
        } else {
            edSoCvvLK.setVisibility(View.GONE);
            edThangMoThe.setHint(getString(R.string.tu_thang));
            edNamMoThe.setHint(getString(R.string.year));
        }

        if (amount.getText().toString().length() > 0) {
            try {
                if (Double.valueOf(amount.getText().toString().replaceAll("\\D", "")) > 2000000000) {
                    amount.setText(fomatAmount(String.valueOf(2000000000)));
                }
            } catch (NumberFormatException e) {
            }
        }

    }

    @Override
    public void setBranchs(Branch b) {
        super.setBranchs(b);
        // Choosing a branch hides the free-text branch name field and restores the normal black
        // button text.
        edBrachName.setVisibility(View.GONE);
        if (btnChonBank != null) {
            btnChonBank.setTextColor(Color.BLACK);
        }
    }

    @Override
    public void setProvince(Province p) {
        super.setProvince(p);
        if (btnChonBank != null) {
            // A province change resets the button to the label text in grey, so it reads as a
            // prompt until a bank is chosen again.
            btnChonBank.setText(R.string.label_BankInfo);
            btnChonBank.setTextColor(Color.parseColor("#919191"));
        }

    }

    /**
     * Any dismissal, OK or not, goes back, so every server reply shown through this dialog also
     * closes the screen.
     */
    private void alertSuccessAddAccUsed(String noiDung) {
        AlertDialog dialog = new AlertDialog(noiDung, new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean isOk) {
                onBackPressed();
            }
        });
        dialog.show(getSupportFragmentManager(), "alertSuccess");
    }

    @Override
    public void transfer(String id) {
        // checkInput runs again even though the authentication callbacks already checked, so an
        // invalid form never reaches the network.
        super.transfer(id);
        if (checkInput()) {
            ObjectUpdateLKTK objectUpdateLKTK = new ObjectUpdateLKTK();
            if (mTaiKhoanLienKet != null)
                objectUpdateLKTK.id = mTaiKhoanLienKet.id;
            objectUpdateLKTK.idVi = DataFinal.accountInfor.id;
            objectUpdateLKTK.maNganHang = bank.SMS;
            objectUpdateLKTK.tenChuTaiKhoan = receiverName.getText().toString().trim();
            objectUpdateLKTK.tkMacDinh = (cbUuTienTaiKhoan.isChecked() ? 1 : 0);
            // If no radio button is checked, kieuXacThuc keeps its default of 0, the same value
            // sent for SMS.
            if (cbToken.isChecked()) {
                objectUpdateLKTK.kieuXacThuc = 1;
            } else if (cbSMS.isChecked()) {
                objectUpdateLKTK.kieuXacThuc = 0;
            } else if (cbKhac.isChecked()) {
                objectUpdateLKTK.kieuXacThuc = 2;
            }
            // The two default markers are always opposite: exactly one of danhDauTKMacDinh and
            // danhDauTheMacDinh is 1.
            if (cbUuTienTaiKhoan.isChecked()) {
                objectUpdateLKTK.danhDauTKMacDinh = 1;
                objectUpdateLKTK.danhDauTheMacDinh = 0;
            } else {
                objectUpdateLKTK.danhDauTKMacDinh = 0;
                objectUpdateLKTK.danhDauTheMacDinh = 1;
            }
            if (type == TYPE_TAIKHOAN) {
                objectUpdateLKTK.soTaiKhoan = bankAccount.getText().toString().trim();
                // After a saved record is loaded and left untouched, u and p carry the placeholder
                // text, not the real credentials.
                objectUpdateLKTK.u = edAccTkLk.getText().toString().trim();
                objectUpdateLKTK.p = edPassTkLk.getText().toString().trim();
            } else {
                if (objectUpdateLKTK.maNganHang.equals("VISA") || objectUpdateLKTK.maNganHang.equals("MASTER") || objectUpdateLKTK.maNganHang.equals("JCB")) {
                    objectUpdateLKTK.soThe = edSoTheLK.getText().toString().trim();
                    // Month and year are sent only when non-empty; parseInt has no guard, so any
                    // non-digit text here throws NumberFormatException.
                    if (!edThangMoThe.getText().toString().trim().isEmpty())
                        objectUpdateLKTK.cardMonthExp = Integer.parseInt(edThangMoThe.getText().toString().trim());
                    if (!edNamMoThe.getText().toString().trim().isEmpty())
                        objectUpdateLKTK.cardYearExp = Integer.parseInt(edNamMoThe.getText().toString().trim());
                    objectUpdateLKTK.cvv = edSoCvvLK.getText().toString().trim();
                } else {
                    objectUpdateLKTK.soThe = edSoTheLK.getText().toString().trim();
                    if (!edThangMoThe.getText().toString().trim().isEmpty())
                        objectUpdateLKTK.cardMonth = Integer.parseInt(edThangMoThe.getText().toString().trim());
                    if (!edNamMoThe.getText().toString().trim().isEmpty())
                        objectUpdateLKTK.cardYear = Integer.parseInt(edNamMoThe.getText().toString().trim());
                }
            }

            // These values come from the authentication callback that called transfer just before.
            objectUpdateLKTK.token = sTokenInput;
            objectUpdateLKTK.otpConfirm = sMaOTPConfirm;
            objectUpdateLKTK.appId = GMCUtil.APP_ID;
            objectUpdateLKTK.typeAuthenticate = nIndexButton;

            VMLog.d(TAG, "input dk lk : " + objectUpdateLKTK.maNganHang);
            // The choice of endpoint depends only on whether a saved record was loaded into
            // mTaiKhoanLienKet.
            if (mTaiKhoanLienKet == null) {

                NetworkRequest.INSTANCE.callPostRequest(
                        this,
                        NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/lienKetTK/dangKy",
                        objectUpdateLKTK.toString(),
                        new NetworkRequestListener() {
                            @Override
                            public void onSuccess(String dataString) {
                                VMLog.d(TAG, "data: " + dataString);
                                // The raw reply goes through TienIch.giaiMaDuLieu before Gson
                                // parses it; a null parse result shows nothing at all.
                                String data = TienIch.giaiMaDuLieu(dataString);
                                Gson gson = new Gson();
                                MessResult mRsp = gson.fromJson(data, MessResult.class);
                                if (mRsp != null) {
                                    if (mRsp.msgCode == 75) {
                                        // The bank's confirmation page is opened in the browser
                                        Gson mGson = new Gson();
                                        MessResult mRsps = mGson.fromJson(data, MessResult.class);
                                        // For code 75 the result field is cast straight to String;
                                        // anything else in that field would throw
                                        // ClassCastException.
                                        String link = (String) mRsps.result;
                                        Intent intent = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(link)
                                        );
                                        startActivity(intent);

                                    } else if (mRsp.msgCode == 1) {
                                        alertSuccessAddAccUsed(getString(R.string.tao_lk_thanh_cong));
                                    } else if (mRsp.msgCode == 26) {

                                        showConfirmLoginAlertDialog(GiaodienTaiKhoanLienKet.this, mRsp.msgContent,
                                                getString(R.string.ok),
                                                getString(R.string.neutral_button_label),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent(GiaodienTaiKhoanLienKet.this, LoginMainActivity.class);
                                                        startActivity(intent);
                                                    }
                                                });
                                    } else {
                                        // Every other code shows the server's msgContent in the
                                        // same dialog, which also goes back when dismissed.
                                        alertSuccessAddAccUsed(mRsp.msgContent);
                                    }
                                }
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
            } else {

                NetworkRequest.INSTANCE.callPostRequest(
                        this,
                        NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/lienKetTK/edit",
                        objectUpdateLKTK.toString(),
                        new NetworkRequestListener() {
                            @Override
                            public void onSuccess(String dataString) {
                                VMLog.d(TAG, "data: " + dataString);
                                String data = TienIch.giaiMaDuLieu(dataString);
                                Gson gson = new Gson();
                                MessResult mRsp = gson.fromJson(data, MessResult.class);

                                if (mRsp != null) {
                                    // The edit reply has no code-75 branch; a 75 here falls
                                    // through to the generic msgContent dialog.
                                    if (mRsp.msgCode == 1) {
                                        alertSuccessAddAccUsed(getString(R.string.sua_lk_thanh_cong));
                                    } else if (mRsp.msgCode == 26) {

                                        showConfirmLoginAlertDialog(GiaodienTaiKhoanLienKet.this, mRsp.msgContent,
                                                getString(R.string.ok),
                                                getString(R.string.neutral_button_label),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent(GiaodienTaiKhoanLienKet.this, LoginMainActivity.class);
                                                        startActivity(intent);
                                                    }
                                                });
                                    } else {
                                        alertSuccessAddAccUsed(mRsp.msgContent);
                                    }
                                }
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
    }

    /**
     * The completion dialog goes back only when finish is true; otherwise the screen stays open
     * after dismissal.
     */
    private void alertSuccess(final boolean finish) {
        AlertDialog dialog = new AlertDialog(getString(R.string.message_transfer_money_completed), new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean isOk) {
                if (finish)
                    onBackPressed();
            }
        });
        dialog.show(getSupportFragmentManager(), "alertSuccess");
    }

    @Override
    public boolean checkInput() {
        boolean ok = super.checkInput();
        if (bank == null) {
            ok = false;
            showAlertDialog(null, getString(R.string.vui_long_chon_ngan_hang));
        }

        // The &= keeps ok false once any earlier check has failed, while still running validate so
        // its error is shown.
        ok &= receiverName.validate();

        if (receiverName.getVisibility() == View.VISIBLE) {
            if (receiverName.getText().toString().isEmpty()) {
                ok = false;
                if (type == TYPE_TAIKHOAN)
                    receiverName.setError(getString(R.string.transfer_empty_receiver_name));
                else
                    receiverName.setError(getString(R.string.nhap_ten_chu_the));
            } else {
                VMLog.d(TAG, "acc_name1: " + DataFinal.accountInfor.acc_name);
                String s = AccentRemover.removeAccent(DataFinal.accountInfor.acc_name).replaceAll("-", " ");
                VMLog.d(TAG, "acc_name2: " + s);
                // The entered name must match the wallet holder's name after normalisation,
                // ignoring case; for example a stored "ABC-DEF" accepts "abc def".
                if (!receiverName.getText().toString().trim().equalsIgnoreCase(s)) {
                    ok = false;
                    receiverName.setError(getString(R.string.nhap_cmnd));
                }
            }
        }

        // Card brands need both expiry fields; CVV emptiness is not checked here.
        if (bank != null && (bank.SMS.equals("VISA") || bank.SMS.equals("MASTER") || bank.SMS.equals("JCB"))) {
            if (edThangMoThe.getText().toString().trim().isEmpty()) {
                ok = false;
                edThangMoThe.setError(getString(R.string.nhap_thang_het_han));
            }
            if (edNamMoThe.getText().toString().trim().isEmpty()) {
                ok = false;
                edNamMoThe.setError(getString(R.string.nhap_nam_het_han));
            }
        }

        // This check runs only after a saved record has been loaded, because fAccTkLk is empty
        // until then.
        if (type == TYPE_TAIKHOAN && !fAccTkLk.isEmpty() && !edAccTkLk.getText().toString().trim().isEmpty()) {
            if (!fAccTkLk.equalsIgnoreCase(edAccTkLk.getText().toString()) && edAccTkLk.getText().toString().contains("ký")) {
                ok = false;
                edAccTkLk.setError(getString(R.string.nhap_tk_dang_nhap));
            }
        }

        if (type == TYPE_TAIKHOAN && cbUuTienTaiKhoan.isChecked()) {

            // A masked number containing '*' skips format validation, so a prefilled value does
            // not fail.
            if (!bankAccount.getText().toString().contains("*")) {
                ok &= bankAccount.validate();
            }

            // An empty account number only raises an alert here; ok still depends only on the
            // validate result above.
            if (bankAccount.getText().toString().trim().isEmpty()) {
                showAlertDialog(null, getString(R.string.transfer_bank_account_empty));
            }
        }

        return ok;
    }

    /**
     * Returns true when every character of up appears in ch; for example ("AAB","AB") gives true
     * and ("AAC","AB") gives false. ch is placed raw inside a regex character class, so characters
     * such as ']', '^' or '-' change its meaning, and an empty up never matches because of '+'.
     */
    public boolean matcherUP(String up, String ch) {
        Pattern pattern;
        Matcher matcher;
        String _UPPERCASE = "[" + ch + "]+";
        pattern = Pattern.compile(_UPPERCASE);
        matcher = pattern.matcher(up);
        VMLog.d(TAG, "matcher ch : " + matcher.matches());
        return matcher.matches();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (vfSotay != null) {
            // Flipping runs only while the activity is in the foreground; onPause stops it again.
            vfSotay.startFlipping();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (vfSotay != null) {
            vfSotay.stopFlipping();
        }
    }


    /**
     * Inner class holding a branch code and branch name as plain strings.
     */
    public class ThongTinChiNhanh {
        public String sMaChiNhanh;
        public String sTenChiNhanh;
    }

    /**
     * Transfer payload whose toString produces the JSON body; the defaults mean companyCode and
     * the branch fields are sent as empty strings instead of being left out.
     */
    public static class ObjectTransactionToBankInput {
        public String id;
        public String companyCode = "";
        public double amount;
        public String bankNumber;
        public String nameBenefit;
        public String bankCode;
        public String content;
        public String tenChiNhanh = "";
        public String maChiNhanh = "";
        public int VMApp = 1;
        public int appId;
        public String token;
        public String otpConfirm;
        public int typeAuthenticate;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * List response shape: a message code and text, a total count, and the saved records.
     */
    public static class ResultTkLk {
        public int msgCode;
        public String msgContent;
        public int total;
        public ArrayList<ObjectTaiKhoanLienKet> result;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Saved record as returned by the server. lengthU and lengthP give only the lengths of the
     * stored credentials, which editTkLk uses to build the masked placeholders.
     */
    public static class ObjectTaiKhoanLienKet {
        public String id;
        public String idVi;
        public String tenChuTaiKhoan;
        public String maNganHang;
        public String soTaiKhoan;
        public String soThe;
        public long cardMonth;
        public int cardMonthExp;
        public long cardYear;
        public int cardYearExp;
        public String cvv;
        public double soTienNap;
        public int kieuXacThuc;
        public int tkMacDinh;
        public int danhDauTKMacDinh;
        public int danhDauTheMacDinh;
        public int vMApp = 1;
        public int typeAuthenticate;
        public long timeCreate, timeYeuCau;
        public int trangThai;
        public int lengthU, lengthP;
        public String uTemp, pTemp;

        /**
         * Gson needs a no-argument constructor to create instances while parsing.
         */
        public ObjectTaiKhoanLienKet() {

        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Request body for both the dangKy and edit endpoints; toString produces the JSON string that
     * transfer posts.
     */
    public static class ObjectUpdateLKTK {
        public int appId;
        public String id;
        public String idVi;
        public String tenChuTaiKhoan;
        public String maNganHang;
        public String soTaiKhoan;
        public String u;
        public String p;
        public String soThe;
        public long cardMonth;
        public int cardMonthExp;
        public long cardYear;
        public int cardYearExp;
        public String cvv;
        public int kieuXacThuc;
        public int tkMacDinh;
        public int danhDauTKMacDinh;
        public int danhDauTheMacDinh;
        /**
         * Always 1 unless changed; the field name is kept exactly as written because Gson uses it
         * as the JSON key.
         */
        public int VMApp = 1;
        public int typeAuthenticate;

        public String token;
        public String otpConfirm;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

    }
}
