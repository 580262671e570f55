/*
 * Runs one screen of an Android app that looks up and pays an internet bill. The user first picks
 * a provider with one of four type buttons; only the first shows a spinner. The user then types an
 * 8-character code and posts a lookup. The result arrives either from a push (handlePushResponse)
 * or from repeated polling of a detail endpoint (checkTrangThaiCuocTruyenHinh), and either path
 * fills the shared thongTin and shows the info panel. An authentication choice in layoutThanhToan
 * calls checkInput and then thanhToanTienInternet, which posts thongTin with the chosen token, OTP
 * and auth type. The fields isRunningTimer, countDownTienDienDialog, sMaKHSoTay and posSoTay are
 * shared between the lookup, countdown and saved-account flows.
 */
package com.cynelin.vivimass.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.CountDownTienDienDialog;
import com.cynelin.vivimass.dialog.DiaLogShowDanhSachTaiKhoanThuongDung;
import com.cynelin.vivimass.dialog.DialogGioiThieu;
import com.cynelin.vivimass.dialog.ThongBaoChuyenTienThanhCong;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput;
import com.cynelin.vivimass.model.ResutlCheckTrangThai;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;

public class GiaoDienThanhToanInternet extends BaseActivity {
    private String TAG = GiaoDienThanhToanInternet.class.getSimpleName();
    private RelativeLayout btnBack;
    private Button btnTraCuu, btnDenThanhToan;
    private TextView tvTitle, tvAlertTitle, tvAlertContent, tvThoiGian, tvAmount, tvPhi, tvPromotionAmount;
    private EditText edtMaKH, edtMaKH2, edtNhaCungCap, edtSoTienThanhToan;
    private EditTextEx edtPhoneRecieveMessage;
    private Spinner spnChonMang;
    private LinearLayout lnTraCuu, lnInfoTT, lnActiveTT, panelComit;

    /**
     * Null until a lookup result is parsed, either by checkTrangThaiCuocTruyenHinh or by
     * layThongTinHoaDon. The pay button, checkInput, thanhToanTienInternet and showDialogSuccess
     * all read it, so a payment always uses these looked-up values, never the text shown in the
     * edit fields.
     */
    private ThongTinChitietInternet thongTin;
    /**
     * True only while the countdown dialog from hienThiToastTraCuu is up. While it is set, the
     * lookup button ignores taps. It is cleared on countdown timeout, on an accepted push and on
     * back navigation.
     */
    private boolean isRunningTimer = false;
    /**
     * Set to true when any push other than "13" reaches handlePushResponse.
     */
    private boolean bPushInfo = false;
    /**
     * When true, a successful balance fetch in ketNoiLaySoDuTaiKhoan also opens alertSuccess with
     * the message passed to that fetch.
     */
    private boolean bThanhCong = false;
    /**
     * Holds whether the last balance fetch parsed with msgCode 1. It stays false if parsing
     * throws.
     */
    private boolean bLayAmount = false;
    /**
     * Provider code sent with a lookup when the spinner is hidden. filterByType sets it to 4, 5 or
     * 6 for the last three buttons, or to spinner position + 1 for the first.
     */
    private int maNhaCungCap = 1; //Ma nha cung cap mac dinh = 1
    private String assetGioiThieu = "gioithieu/hd_tt_internet";
    private CountDownTienDienDialog countDownTienDienDialog;
    private DiaLogShowDanhSachTaiKhoanThuongDung diaLogShowDanhSachTaiKhoanThuongDung;

    private ImageView btnGioiThieu;
    private ImageView imvHinhNen;
    /**
     * Code chosen in the saved-accounts dialog. filterByType copies it into edtMaKH and then
     * clears it, so it carries over exactly one type switch.
     */
    private String sMaKHSoTay = "";
    /**
     * Spinner index for a saved account with provider 1 to 3. It starts at -1, which filterByType
     * clamps to 0 before calling setSelection.
     */
    private int posSoTay = -1;
    private ViewFlipper vfSotay1, vfSotay2;
    private LinearLayout lnSoTay1, lnSoTay2;

    private LayoutThanhToan layoutThanhToan;
    /**
     * Sent as typeAuthenticate. The token, fingerprint and face paths set it to 0; the SIM CA path
     * sets it to 4.
     */
    private int nIndexButton = 0;
    private String sMaOTPConfirm = "";
    private String sTokenInput = "";

    /**
     * Accepts an insertion only if every inserted character is a letter or digit. Returning ""
     * drops the whole inserted chunk; returning null keeps the source unchanged. For example,
     * pasting "AB-12" inserts nothing, while typing "A" is kept. Spaces are rejected too, so the
     * trim in the length check rarely changes anything.
     */
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (!isCharAllowed(c)) {
                    return "";
                }

            }
            return null;
        }

        private boolean isCharAllowed(char c) {
            return Character.isLetterOrDigit(c);
        }
    };

    private ImageView imvPassword, imvFace, imvVoice, imvFingerPrint;
    private LinearLayout layoutXacThucTheDaNang;

    /**
     * initView must run before initEvent, because initEvent attaches listeners to views that
     * initView looks up and assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giao_dien_thanh_toan_internet);
        this.initView();
        this.initEvent();
    }

    /**
     * Looks up all views and loads the background: a saved image path from preferences, or the
     * bundled drawable when the stored string is empty. It starts a balance fetch and selects the
     * starting provider type. It finishes by wiring the alternative verification icons.
     */
    public void initView() {
        imvHinhNen = findViewById(R.id.imvHinhNen);

        String duongDanHinhNen = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), "");
        if (duongDanHinhNen.isEmpty()) {
            Glide.with(this).load(R.drawable.bg_home).into(imvHinhNen);
        } else {
            Glide.with(this).load(duongDanHinhNen).into(imvHinhNen);
        }

        layoutThanhToan = findViewById(R.id.layoutThanhToan);
        layoutXacThucTheDaNang = findViewById(R.id.layoutXacThucTheDaNang);

        edtPhoneRecieveMessage = findViewById(R.id.ed_phone_recieve_message);
        // Hidden from the start, so checkInput's phone-length check only applies if another step
        // makes this field visible.
        edtPhoneRecieveMessage.setVisibility(View.GONE);
        lnSoTay2 = findViewById(R.id.ln_so_tay2);
        lnSoTay1 = findViewById(R.id.ln_so_tay1);
        // Both containers hold a child with the same flipper id, so each lookup is scoped to its
        // own container to get two distinct flippers.
        vfSotay1 = lnSoTay1.findViewById(R.id.vfSotay);
        vfSotay2 = lnSoTay2.findViewById(R.id.vfSotay);
        btnGioiThieu = findViewById(R.id.btnGioiThieu);
        btnBack = findViewById(R.id.btnBack);
        btnTraCuu = findViewById(R.id.thanh_toan_btn_tra_cuu);
        btnDenThanhToan = findViewById(R.id.thanh_toan_dien_btn_thanh_toan1);
        tvTitle = findViewById(R.id.tvTitle);
        edtMaKH = findViewById(R.id.thanh_toan_edt_ma_khach_hang);
        edtMaKH.setFilters(new InputFilter[]{filter});
        spnChonMang = findViewById(R.id.chon_mang_spin_option);
        tvAmount = findViewById(R.id.thanh_toan_tv_amount);
        tvPromotionAmount = findViewById(R.id.thanh_toan_tv_promotion_amount);

        tvAlertContent = findViewById(R.id.tv_content_alert_thanh_toan_internet);
        tvThoiGian = findViewById(R.id.tv_thoi_gian_thanh_toan_internet);
        tvAlertTitle = findViewById(R.id.tv_title_alert_thanh_toan_internet);
        tvPhi = findViewById(R.id.tranfer_money_tv_phi);

        lnTraCuu = findViewById(R.id.layout_tra_cuu_internet);
        lnInfoTT = findViewById(R.id.thanh_toan_internet_ll_info);
        lnActiveTT = findViewById(R.id.thanh_toan_internet_ll_active);
        edtMaKH2 = findViewById(R.id.thanh_toan_internet_tv_ma_kh);
        edtNhaCungCap = findViewById(R.id.thanh_toan_internet_tv_nha_cung_cap);
        edtSoTienThanhToan = findViewById(R.id.tranfer_money_edt_amount);

        // The array is a field initializer and therefore exists before onCreate; the four slots
        // are filled here in button order.
        filterByTypeButtons[0] = findViewById(R.id.button1);
        filterByTypeButtons[1] = findViewById(R.id.button2);
        filterByTypeButtons[2] = findViewById(R.id.button3);
        filterByTypeButtons[3] = findViewById(R.id.button4);

        filterByTypeButtons[3].setVisibility(View.VISIBLE);
        // Refreshes the account balance with an empty success message; nothing shows unless
        // bThanhCong is already true.
        this.ketNoiLaySoDuTaiKhoan("");
        // When opened with an ad-click tag, this selects the first button whose trimmed,
        // lowercased label occurs inside the trimmed, lowercased tag. For example, a tag "abc xyz"
        // selects a button labelled "XYZ". If no label matches, filterByType is never called and
        // no type is highlighted.
        if(getIntent()!=null&&getIntent().getExtras()!=null&&getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG")!=null){
            VMLog.d(TAG, "tag click quang cao : "+getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG"));
            for(int i = 0; i < filterByTypeButtons.length; i++){
                if(getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG").toLowerCase().trim().contains(filterByTypeButtons[i].getText().toString().trim().toLowerCase())){
                    this.filterByType(filterByTypeButtons[i]);
                    break;
                }
            }
        }else{
            // With no tag, the first type (the spinner-based one) is the default.
            this.filterByType(filterByTypeButtons[0]);
        }
        findViewById(R.id.viewDiv3).setVisibility(View.VISIBLE);
        findViewById(R.id.viewDiv4).setVisibility(View.VISIBLE);

        initEventTheDaNang();
    }

    /**
     * Binds the four icons in the alternative verification layout; each one only shows the same
     * "coming soon" toast.
     */
    void initEventTheDaNang() {
        imvPassword = findViewById(R.id.imvPassword);
        imvFace = findViewById(R.id.imvFace);
        imvVoice = findViewById(R.id.imvVoice);
        imvFingerPrint = findViewById(R.id.imvFingerPrint);

        imvPassword.setOnClickListener(view -> {
            Toast.makeText(GiaoDienThanhToanInternet.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
        });

        imvFace.setOnClickListener(view -> {
            Toast.makeText(GiaoDienThanhToanInternet.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
        });

        imvVoice.setOnClickListener(view -> {
            Toast.makeText(GiaoDienThanhToanInternet.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
        });

        imvFingerPrint.setOnClickListener(view -> {
            Toast.makeText(GiaoDienThanhToanInternet.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Wires back navigation, the intro dialog, the saved-accounts entry points, the pay-panel
     * switch, the lookup request and the authentication callbacks of layoutThanhToan.
     */
    public void initEvent() {
        //click quay tro ve nut back
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //click vao nut hien gioi thieu
        btnGioiThieu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogGioiThieu dialogOnline = new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                    @Override
                    public void clickOnWebViewListener(int pos) {

                    }
                }, assetGioiThieu);

                dialogOnline.show(getSupportFragmentManager(), "gt");
            }
        });

        lnSoTay1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAccUsed();
            }
        });

        lnSoTay2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAccUsed();
            }
        });

        // Shows the active payment panel before checking thongTin, so with no lookup result the
        // panels still switch but the fields stay empty.
        btnDenThanhToan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lnActiveTT.setVisibility(View.VISIBLE);
                lnInfoTT.setVisibility(View.GONE);
                lnTraCuu.setVisibility(View.GONE);
                if (thongTin == null) {
                    return;
                }

                edtMaKH2.setText(thongTin.maThueBao);
                // The provider name comes from TienIch.arrNhaCungCapInternet at index code - 1, so
                // code 1 reads index 0. Codes of 0 or below skip the name, and every positive code
                // must be within that array's length.
                if (thongTin.maNhaCungCap > 0) edtNhaCungCap.setText(TienIch.arrNhaCungCapInternet[thongTin.maNhaCungCap - 1]);
                edtSoTienThanhToan.setText(TienIch.fomatAmount(String.valueOf(thongTin.soTien)));

                // A fee line is written only for provider 1; for other providers tvPhi keeps its
                // previous text.
                if(thongTin.maNhaCungCap == 1){
                    tvPhi.setText(getResources().getString(R.string.fees_transfer_money) + ": " + TienIch.fomatAmount(String.valueOf(3300)) + " đ");
                }
            }
        });

        btnTraCuu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks a second lookup while the countdown from a previous one is still running.
                if (isRunningTimer) {
                    return;
                }

                // The empty check runs on the raw text; the second check requires exactly 8
                // characters after trimming.
                if (edtMaKH.getText().toString().length() == 0) {
                    edtMaKH.setError(getString(R.string.vui_long_nhap_ma_khach_hang));
                    return;
                }

                if (edtMaKH.getText().toString().trim().length() != 8) {
                    edtMaKH.setError(getString(R.string.ma_kh_phai));
                    return;
                }

                String maKhachHang = edtMaKH.getText().toString();
                InternetInfo info = new InternetInfo();
                info.maThueBao = maKhachHang;
                // The spinner's zero-based position becomes the one-based provider code, so
                // position 2 sends maNhaCungCap 3. With the spinner hidden, the code chosen by the
                // last filterByType call is used.
                if (spnChonMang != null && spnChonMang.getVisibility() == View.VISIBLE) {
                    info.maNhaCungCap = spnChonMang.getSelectedItemPosition() + 1;
                } else {
                    info.maNhaCungCap = maNhaCungCap;
                }
                // Personal mode (TienIch.bCaNhan true) sends the account id. Otherwise walletLogin
                // is sent. Both fall back to "" when no account is loaded.
                info.user = DataFinal.accountInfor != null ? DataFinal.accountInfor.id : "";
                if (!TienIch.bCaNhan) {
                    info.user = DataFinal.accountInfor != null ? DataFinal.accountInfor.walletLogin : "";
                }
                VMLog.d(TAG, "tra cuu thong tin tien internet1 :" + info.toString());
                NetworkRequest.INSTANCE.callPostRequest(GiaoDienThanhToanInternet.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/ThanhToanInternetService/traCuuHoaDon", info.toString(), new NetworkRequestListener() {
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
                        VMLog.e(TAG, "onComplete : data : " + data.toString());

                        try {
                            // The lookup reply is passed through TienIch.giaiMaDuLieu before Gson
                            // parses it. Any failure here, including a null messResult, lands in
                            // the catch below.
                            String responseString = TienIch.giaiMaDuLieu(data);
                            MessResult messResult = new Gson().fromJson(responseString, MessResult.class);

                            // msgCode 1 disables the lookup button and starts the countdown.
                            // Status polling with messResult.result as the id starts only when
                            // DataFinal.accountInfor is null.
                            if (messResult.msgCode == 1) {
                                btnTraCuu.setEnabled(false);
                                //neu tra cuu thanh toan moi
                                if(DataFinal.accountInfor == null)
                                    checkTrangThaiCuocTruyenHinh(messResult.result.toString());
                                hienThiToastTraCuu();

                            } else {
                                if (messResult.msgCode == 61) {
                                    VMLog.e(TAG, "onComplete messResult.msgCode == 61 : " + data.toString());
                                    btnTraCuu.setVisibility(View.GONE);

                                    // For msgCode 61, msgContent is shown as HTML bill info and no
                                    // payment is offered. Each newline becomes "<br/><b>" and each
                                    // colon becomes "</b>:". For example, "A: 1\nB: 2" becomes
                                    // "A</b>: 1<br/><b>B</b>: 2", which bolds the label on each
                                    // following line.
                                    String noiDungAlert = messResult.msgContent;

                                    //Thay thế |xuong dong|: thanh: <b> + " : " + </b>:
                                    noiDungAlert = noiDungAlert.replaceAll("\n", "<br/><b>").replaceAll(":", "</b>:");

                                    //hien thi thong tin hoa don
                                    lnTraCuu.setVisibility(View.GONE);
                                    lnInfoTT.setVisibility(View.VISIBLE);
                                    tvAlertTitle.setText(getString(R.string.thong_tin_hoa_don));
                                    tvAlertContent.setText(Html.fromHtml(noiDungAlert));
                                    tvThoiGian.setVisibility(View.GONE);
                                    btnDenThanhToan.setVisibility(View.GONE);

                                } else {
                                    showAlertDialog(null, messResult.msgContent);
                                }
                            }
                        } catch (Exception e) {
                            VMLog.e(TAG, "traCuuHoaDon : e : " + e.getMessage());
                            showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
                        }
                    }

                    @Override
                    public void onError(String error) {
                        showAlertDialog(null, getString(R.string.khong_lay_duoc_thong_tin_thanh_toan));
                    }
                });
            }
        });

        // Every authentication callback runs checkInput first. A non-empty key or token sets the
        // auth fields and pays at once. An empty one hands control back to layoutThanhToan to run
        // its own flow.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(String mPublicKey) {
                VMLog.d("devlog", "layoutThanhToan clickVanTay");

                if (checkInput()) {
                    if (mPublicKey.isEmpty()) {
                        layoutThanhToan.clickVanTay();
                    } else {
                        // A fingerprint payment sends the public key in the token field with auth
                        // type 0 and no OTP.
                        nIndexButton = 0;
                        sTokenInput = mPublicKey;
                        sMaOTPConfirm = "";
                        thanhToanTienInternet();
                    }
                }
            }

            @Override
            public void clickToken(String mToken) {
                VMLog.d("devlog", "layoutThanhToan clickToken");
                if (checkInput()) {
                    if (!mToken.isEmpty()) {
                        nIndexButton = 0;
                        sTokenInput = mToken;
                        sMaOTPConfirm = "";
                        thanhToanTienInternet();
                    } else {
                        layoutThanhToan.clickToken();
                    }
                }
            }

            @Override
            public void clickSimCA(String mPublicKey) {
                VMLog.d("devlog", "layoutThanhToan clickPKI");
                if (checkInput()) {
                    if (!mPublicKey.isEmpty()) {
                        // The SIM CA path sends auth type 4 with an empty token; the key it
                        // receives is only checked for being non-empty and is not forwarded.
                        nIndexButton = 4;
                        sMaOTPConfirm = "";
                        sTokenInput = "";
                        thanhToanTienInternet();
                    } else {
                        layoutThanhToan.clickSIMCA();
                    }
                }
            }

            @Override
            public void clickSMS(String mOTPConfirm) {
                VMLog.d("devlog", "layoutThanhToan clickSMS");
                // The SMS and PKI callbacks only run validation and start no payment request.
                checkInput();
            }

            @Override
            public void clickPKI(String mPKI) {
                VMLog.d("devlog", "layoutThanhToan clickPKI");
                checkInput();
            }

            @Override
            public void clickKhuonMat(String mPublicKey) {
                VMLog.d("devlog", "layoutThanhToan clickKhuonMat");

                // Behaves like the fingerprint path; an empty key falls back to
                // layoutThanhToan.clickVanTay.
                if (checkInput()) {
                    if (mPublicKey.isEmpty()) {
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = mPublicKey;
                        sMaOTPConfirm = "";
                        thanhToanTienInternet();
                    }
                }
            }
        });
    }

    /**
     * Handles a lookup push. The payload "13" is ignored and leaves the countdown running; any
     * other payload stops the countdown and is parsed as KetQuaTracuuInternet. An empty idShow
     * only shows the alert text. "-1" shows the bill but hides the pay button. Any other id
     * fetches details into thongTin through layThongTinHoaDon.
     */
    @Override
    public void handlePushResponse(String data) {
        super.handlePushResponse(data);

        VMLog.d(TAG, "handlePushResponse : " + data);
        if (data.equalsIgnoreCase("13")) {
            return;
        }

        bPushInfo = true;

        if (isRunningTimer) {
            if (countDownTienDienDialog != null) {
                countDownTienDienDialog.dismiss();
            }
            isRunningTimer = false;
        }

        // A malformed payload or a missing aps or idShow throws inside this try and is only
        // logged, so the screen stays on the lookup panel.
        try {
            KetQuaTracuuInternet info = new Gson().fromJson(data, KetQuaTracuuInternet.class);
            VMLog.e(TAG, "handlePushResponse : info.aps.idShow : " + info.aps.idShow);

            if (info.aps.idShow.isEmpty()) {
                showAlertDialog(null, info.aps.alertContent);
            } else {
                lnTraCuu.setVisibility(View.GONE);
                lnInfoTT.setVisibility(View.VISIBLE);
                tvAlertTitle.setText(getString(R.string.thong_tin_hoa_don));
                tvAlertContent.setText(info.aps.alertContent);
                tvThoiGian.setText(getString(R.string.inquiry_detail_time) + TienIch.convertDateWithHours(info.aps.time));

                if (info.aps.idShow.equalsIgnoreCase("-1")) {
                    btnDenThanhToan.setVisibility(View.GONE);
                } else {
                    layThongTinHoaDon(String.valueOf(info.aps.idShow));
                }
            }
        } catch (Exception e) {
            VMLog.e(TAG, "handlePushResponse : e : " + e.getMessage());
        }
    }

    /**
     * Kept in the fixed order button1 to button4; filterByType and the saved-account handler index
     * into it by position.
     */
    private Button[] filterByTypeButtons = new Button[4];

    /**
     * Highlights only the button whose id equals ID and resets the other three. An id that matches
     * none leaves all four unhighlighted.
     */
    void setSelectedType(int ID) {
        for (int count = 0; count < 4; count++) {
            if (filterByTypeButtons[count].getId() != ID) {
                filterByTypeButtons[count].setBackgroundResource(android.R.color.transparent);
                filterByTypeButtons[count].setTextColor(Color.BLACK);
            } else {
                filterByTypeButtons[count].setBackgroundResource(R.drawable.bound_filter_all_activity_white);
                filterByTypeButtons[count].setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Moves any pending saved-account code into edtMaKH; an empty code clears the field. It then
     * sets the provider. The first button shows the spinner at the clamped posSoTay and derives
     * the code from it: posSoTay 2 selects index 2 and gives maNhaCungCap 3. The other buttons
     * hide the spinner and fix the code at 4, 5 or 6.
     */
    public void filterByType(View v) {
        int id = v.getId();
        VMLog.d(TAG, "devlog spnChonMang : " + spnChonMang);
        edtMaKH.setText(sMaKHSoTay);
        edtMaKH.setError(null);
        sMaKHSoTay = "";
        if (id == R.id.button1) {
            lnSoTay1.setVisibility(View.VISIBLE);
            lnSoTay2.setVisibility(View.GONE);
            spnChonMang.setVisibility(View.VISIBLE);
            spnChonMang.setSelection(Math.max(posSoTay, 0));
            // Reset right after use, so a later switch back to the first type starts at spinner
            // index 0.
            posSoTay = 0;
            if (spnChonMang != null) {
                maNhaCungCap = spnChonMang.getSelectedItemPosition() + 1;
            }
        } else {
            lnSoTay1.setVisibility(View.GONE);
            lnSoTay2.setVisibility(View.VISIBLE);
            spnChonMang.setVisibility(View.GONE);

            if (id == R.id.button2) {
                maNhaCungCap = 4;
            } else if (id == R.id.button3) {
                maNhaCungCap = 5;
            } else if (id == R.id.button4) {
                maNhaCungCap = 6;
            }
        }

        setSelectedType(id);
    }

    /**
     * Pays from thongTin, and only when a lookup result exists and checkInput passes; callers have
     * already validated once. The reply is decoded like the lookup reply. msgCode 1 shows the
     * success dialog, 26 offers a jump to the login screen, any other code shows msgContent, and a
     * null parse shows a generic failure.
     */
    public void thanhToanTienInternet() {
        VMLog.e(TAG, "thanhToanTienInternet : ===============> START");
        if (thongTin != null && checkInput()) {
            ThanhToanInternetInfo info = new ThanhToanInternetInfo();
            // Requires DataFinal.accountInfor to be loaded; checkInput dereferences it as well.
            info.user = DataFinal.accountInfor.id;
            if (!TienIch.bCaNhan) {
                info.user = DataFinal.accountInfor.walletLogin;
                info.companyCode = DataFinal.accountInfor.companyCode;
            }

            info.maThueBao = thongTin.maThueBao;
            info.maNhaCungCap = thongTin.maNhaCungCap;
            info.soTien = thongTin.soTien;
            // In personal mode companyCode stays null, and Gson's default settings leave null
            // fields out of the JSON body.
            info.appId = GMCUtil.APP_ID;
            info.token = sTokenInput;
            info.otpConfirm = sMaOTPConfirm;
            info.typeAuthenticate = nIndexButton;

            NetworkRequest.INSTANCE.callPostRequest(GiaoDienThanhToanInternet.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/ThanhToanInternetService/thanhToanHoaDon", info.toString(), new NetworkRequestListener() {
                @Override
                public void startRequest() {
                    showLoadingScreen();
                }

                @Override
                public void finishRequest() {
                    hideLoadingScreen();
                }

                @Override
                public void onError(String error) {
                    showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
                }

                @Override
                public void onSuccess(String data) {
                    String responseString = TienIch.giaiMaDuLieu(data);
                    MessResult messResult = new Gson().fromJson(responseString, MessResult.class);
                    if (messResult != null) {
                        if (messResult.msgCode == 1) {
                            // The success dialog shows the amount sent in this request, which was
                            // copied from thongTin.soTien.
                            showDialogSuccess(info.soTien);

                        } else if (messResult.msgCode == 26) {
                            showConfirmLoginAlertDialog(GiaoDienThanhToanInternet.this, messResult.msgContent, getString(R.string.ok), getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(GiaoDienThanhToanInternet.this, LoginMainActivity.class);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            showAlertDialog(null, messResult.msgContent);
                        }
                    } else {
                        showAlertDialog(null, getString(R.string.thanh_toan_internet_ko_thanh_cong));
                    }
                }
            });
        }
    }

    /**
     * Fetches transaction details by the id from a push and stores them in thongTin without
     * updating any view. Unlike the POST replies, this reply is parsed directly without
     * TienIch.giaiMaDuLieu. Network errors are ignored; other message codes and parse failures
     * show an alert.
     */
    private void layThongTinHoaDon(String idShow) {
        String urlString = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/ThanhToanInternetService/layChiTietGiaoDichThanhToanInternet?id=" + idShow;

        NetworkRequest.INSTANCE.callGetRequest(this, urlString, new NetworkRequestListener() {
            @Override
            public void startRequest() {
                showLoadingScreen();
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }

            @Override
            public void onError(String error) {

            }

            @Override
            public void onSuccess(String data) {
                try {
                    VMLog.e(TAG, "layThongTinHoaDonInternet : onComplete : data.toString() : " + data.toString());
                    MessResult messResult = new Gson().fromJson(data.toString(), MessResult.class);
                    if (messResult.msgCode == 1) {
                        thongTin = new Gson().fromJson(messResult.result.toString(), ThongTinChitietInternet.class);
                    } else {
                        showAlertDialog(null, messResult.msgContent);
                    }
                } catch (Exception ex) {
                    VMLog.e(TAG, "layThongTinHoaDon : e : " + ex.getMessage());
                    showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
                }
            }
        });
    }

    /**
     * Creates the saved-accounts dialog once and reuses it; posSoTay and sMaKHSoTay are reset only
     * when it is first created. Selecting an entry fills the code, switches to the matching
     * provider type and dismisses the dialog.
     */
    protected void searchAccUsed() {
        if (diaLogShowDanhSachTaiKhoanThuongDung == null) {
            diaLogShowDanhSachTaiKhoanThuongDung = new DiaLogShowDanhSachTaiKhoanThuongDung(this, new DiaLogShowDanhSachTaiKhoanThuongDung.DiaLogShowDanhSachTaiKhoanThuongDungListener() {
                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onSelectItem(ObjectAddNewAccUsedInput mSelectedAcc) {
                    sMaKHSoTay = mSelectedAcc.maThueBao;
                    edtMaKH.setText(sMaKHSoTay);
                    edtMaKH.setError(null);
                    // Providers 1 to 3 map to spinner index code - 1. If the spinner is already
                    // visible, only the selection changes; otherwise filterByType on the first
                    // button shows it and applies posSoTay. Providers 4 to 6 switch to buttons 2
                    // to 4. Any other code fills the field but leaves the type unchanged.
                    if (mSelectedAcc.maNhaCungCap == 1 ||
                            mSelectedAcc.maNhaCungCap == 2 ||
                            mSelectedAcc.maNhaCungCap == 3) {
                        if(mSelectedAcc.maNhaCungCap == 1)
                            posSoTay = 0;
                        else if(mSelectedAcc.maNhaCungCap == 2)
                            posSoTay = 1;
                        else
                            posSoTay = 2;
                        if (spnChonMang.getVisibility() == View.VISIBLE) {
                            // Exceptions from setSelection are swallowed, so a failed selection
                            // keeps the current provider.
                            try {
                                spnChonMang.setSelection(posSoTay);
                            } catch (Exception ex) {
                            }
                        } else {
                            filterByType(filterByTypeButtons[0]);
                        }
                    } else if (mSelectedAcc.maNhaCungCap == 4) {
                        posSoTay = 0;
                        filterByType(filterByTypeButtons[1]);
                    } else if (mSelectedAcc.maNhaCungCap == 5) {
                        posSoTay = 0;
                        filterByType(filterByTypeButtons[2]);
                    } else if (mSelectedAcc.maNhaCungCap == 6) {
                        posSoTay = 0;
                        filterByType(filterByTypeButtons[3]);
                    }

                    diaLogShowDanhSachTaiKhoanThuongDung.dismiss();
                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onDismiss() {

                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onNoAcc() {

                }
            }, getString(R.string.so_tay_thuong_dung), 18);
            posSoTay = 0;
            sMaKHSoTay = "";
        }
        diaLogShowDanhSachTaiKhoanThuongDung.show(getSupportFragmentManager(), "td");
    }

    /**
     * Sets isRunningTimer before showing the dialog so the lookup guard takes effect at once. On
     * timeout the flag clears and the dialog closes; the entered code is only logged.
     */
    private void hienThiToastTraCuu() {
        isRunningTimer = true;
        countDownTienDienDialog = CountDownTienDienDialog.newInstance(getString(R.string.title_tracuu_dien_thoai), "");
        countDownTienDienDialog.setCynelinLoadingDialogListener(new CountDownTienDienDialog.CynelinLoadingDialogListener() {
            @Override
            public void onTimeOut() {
                isRunningTimer = false;
                if (countDownTienDienDialog != null) {
                    countDownTienDienDialog.dismiss();
                }

                String maKhachHang = edtMaKH.getText().toString();
                VMLog.e(TAG, "onFinish : maKhachHang : " + maKhachHang);
            }

            @Override
            public void onDimiss() {
            }
        });
        countDownTienDienDialog.show(getSupportFragmentManager(), "countdown");
    }

    //Ket noi len server lay so du tai khoan
    private void ketNoiLaySoDuTaiKhoan(final String sThanhCong) {
        // Fetches the balance only when an account with an id is loaded. On msgCode 1 it copies
        // amount, promotion status and promotion total into DataFinal.accountInfor, which
        // checkInput later compares against. Parse errors are swallowed and leave bLayAmount
        // false. sThanhCong is shown through alertSuccess only when bThanhCong is set.
        if (DataFinal.accountInfor == null || DataFinal.accountInfor.id == null) {
            return;
        }

        String subURL = "getAmount?id=" + DataFinal.accountInfor.id;
        String urlString = NetworkRequest.INSTANCE.getROOT_URL() + subURL;

        NetworkRequest.INSTANCE.callGetRequest(this, urlString, new NetworkRequestListener() {
            @Override
            public void startRequest() {
                showLoadingScreen();
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }

            @Override
            public void onError(String error) {
                VMLog.d("devlog", "ketNoiLaySoDuTaiKhoan: onError:" + error);
            }

            @Override
            public void onSuccess(String data) {
                // Hides the loading screen here as well as in finishRequest, so it is hidden even
                // before the parse below.
                hideLoadingScreen();

                if (bThanhCong) {
                    alertSuccess(sThanhCong);
                }

                boolean laySoDuThanhCong = false;

                try {
                    VMLog.e(TAG, "onComplete : ketNoiLaySoDuTaiKhoan : data : " + data.toString());

                    TransferMoneyActivity.AmountResult result = new Gson().fromJson(data.toString(), TransferMoneyActivity.AmountResult.class);
                    if (result.msgCode == 1) {
                        DataFinal.accountInfor.promotionStatus = result.result.promotionStatus;
                        DataFinal.accountInfor.amount = result.result.amount;
                        DataFinal.accountInfor.promotionTotal = result.result.promotionTotal;

                        if (DataFinal.accountInfor != null) {
                            DataFinal.accountInfor.promotionStatus = result.result.promotionStatus;
                        }

                        laySoDuThanhCong = true;
                    }
                } catch (Exception e) {
                }
                bLayAmount = laySoDuThanhCong;
            }
        });
    }

    /**
     * Closing this alert calls onBackPressed, which leaves the screen.
     */
    private void alertSuccess(String sMess) {
        new AlertDialog(sMess, new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean result) {
                onBackPressed();
            }
        }).show(getSupportFragmentManager(), "alertSuccess");
    }

    /**
     * Restarts the flippers and reloads the saved-accounts dialog if it is showing. A loaded
     * account shows the standard payment layout; otherwise card data shows the alternative
     * verification layout. If both are null, the layouts keep their current visibility.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (vfSotay1 != null) {
            vfSotay1.startFlipping();
        }

        if (vfSotay2 != null) {
            vfSotay2.startFlipping();
        }

        if (diaLogShowDanhSachTaiKhoanThuongDung != null && diaLogShowDanhSachTaiKhoanThuongDung.isVisible()) {
            diaLogShowDanhSachTaiKhoanThuongDung.loadData();
        }

        if (DataFinal.accountInfor != null) {
            layoutThanhToan.setVisibility(View.VISIBLE);
            layoutXacThucTheDaNang.setVisibility(View.GONE);
        } else if (DataFinal.dataTheDaNang != null) {
            layoutThanhToan.setVisibility(View.GONE);
            layoutXacThucTheDaNang.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the flippers so they only animate while the screen is in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (vfSotay1 != null) {
            vfSotay1.stopFlipping();
        }

        if (vfSotay2 != null) {
            vfSotay2.stopFlipping();
        }
    }

    /**
     * With a lookup result, the bill must be strictly below the balance; an equal amount fails and
     * returns at once without the phone check. Without a result, the digits of tvAmount plus 6600
     * are compared instead. For example, "150,000 đ" gives 150000 + 6600 = 156600, which fails
     * against a balance of 156600. Empty text makes Double.valueOf throw, and that case is
     * swallowed and passes.
     */
    private boolean checkInput() {
        boolean result = true;

        if (thongTin != null) {
            if (thongTin.soTien >= DataFinal.accountInfor.amount) {
                showAlertDialog(null, getString(R.string.so_tien_thanh_toan_nho_hon_sodu));
                return false;
            }
        } else {
            try {
                double nMoneyTranfer = Double.valueOf(tvAmount.getText().toString().replaceAll("\\D", "")) + 6600;
                if (nMoneyTranfer >= DataFinal.accountInfor.amount) {
                    edtSoTienThanhToan.setError(getString(R.string.so_tien_chuyen_di_phai_nho_hon_sodu_tk));
                    result = false;
                }
            } catch (Exception e) {
            }
        }

        // The phone check applies only when the field is visible and requires at least 10
        // characters after trimming.
        if (edtPhoneRecieveMessage.getVisibility() == View.VISIBLE) {
            if (edtPhoneRecieveMessage.getText().toString().trim().length() < 10) {
                edtPhoneRecieveMessage.setError(getString(R.string.vui_long_nhap_sdt_nhan_thong_bao));
                result = false;
            }
        }
        return result;
    }

    /**
     * Runs the default back handling first, then clears the countdown flag and closes the
     * countdown dialog.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (isRunningTimer) {
            isRunningTimer = false;
            if (countDownTienDienDialog != null) {
                countDownTienDienDialog.dismiss();
            }
        }
    }

    /**
     * For request 12346, and only with an account loaded, this reopens the saved-accounts dialog
     * and hides the phone field. It also refreshes the balance unless TienIch.bThayDoi is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 12346 && DataFinal.accountInfor != null) {
            searchAccUsed();
            edtPhoneRecieveMessage.setVisibility(View.GONE);
            if(!TienIch.bThayDoi){
                ketNoiLaySoDuTaiKhoan("");
            }
        }
    }

    /**
     * Polls the detail endpoint for the given id. A status of 0 re-requests the same id from
     * inside onSuccess, so polling continues until the status is non-zero or an error ends it. A
     * non-zero status fills thongTin and shows the bill text. A network error, a message code
     * other than 1, or a parse failure re-enables the lookup button, closes the countdown and
     * shows an alert.
     */
    public void checkTrangThaiCuocTruyenHinh(final String id) {
        String urlString = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/ThanhToanInternetService/layChiTietGiaoDichThanhToanInternet?id=" + id;
        NetworkRequest.INSTANCE.callGetRequest(this, urlString, new NetworkRequestListener() {
            @Override
            public void startRequest() {
                showLoadingScreen();
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }

            @Override
            public void onError(String error) {
                btnTraCuu.setEnabled(true);
                hideLoadingScreen();
                if (countDownTienDienDialog != null) {
                    countDownTienDienDialog.dismiss();
                }
                showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
            }

            @Override
            public void onSuccess(String data) {
                try {
                    ResutlCheckTrangThai result = new Gson().fromJson(data.toString(), ResutlCheckTrangThai.class);
                    if (result.msgCode == 1) {
                        if (result.result.trangThai != 0) {
                            hideLoadingScreen();
                            if (countDownTienDienDialog != null) {
                                countDownTienDienDialog.dismiss();
                            }

                            // Reuses an existing thongTin and overwrites every field, so no values
                            // from an earlier lookup are left behind.
                            if (thongTin == null) {
                                thongTin = new ThongTinChitietInternet();
                            }
                            thongTin.maGiaoDich = result.result.maGiaoDich;
                            thongTin.maThueBao = result.result.maThueBao;
                            thongTin.maNhaCungCap = result.result.maNhaCungCap;
                            thongTin.soTien = result.result.soTien;
                            thongTin.thoiGian = result.result.thoiGian;
                            thongTin.trangThai = result.result.trangThai;
                            thongTin.loaiGiaoDich = result.result.loaiGiaoDich;
                            thongTin.user = result.result.user;

                            //hien thi thong tin hoa don
                            lnTraCuu.setVisibility(View.GONE);
                            lnInfoTT.setVisibility(View.VISIBLE);
                            tvAlertTitle.setText(getString(R.string.thong_tin_hoa_don));
                            tvAlertContent.setText(getString(R.string.financer_viewer_Television) + " " +
                                    thongTin.maThueBao + " " +
                                    getString(R.string.con_no_cuoc) + " " + TienIch.fomatAmount(String.valueOf(thongTin.soTien)) + " đ");
                            tvThoiGian.setText(getString(R.string.thoi_diem_tra_cuu) + " " + TienIch.convertDateWithHours(thongTin.thoiGian));
                        } else {
                            checkTrangThaiCuocTruyenHinh(id);
                        }
                    } else {
                        btnTraCuu.setEnabled(true);
                        hideLoadingScreen();
                        if (countDownTienDienDialog != null) {
                            countDownTienDienDialog.dismiss();
                        }
                        showAlertDialog(null, result.msgContent);
                    }
                } catch (Exception ex) {
                    btnTraCuu.setEnabled(true);
                    hideLoadingScreen();
                    showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
                    if (countDownTienDienDialog != null) {
                        countDownTienDienDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Builds a multi-line summary with the provider code and subscriber code from thongTin and the
     * amount from the argument. Dismissing the dialog or choosing the main screen finishes this
     * activity; choosing another transaction only closes the dialog and stays on this screen.
     */
    void showDialogSuccess(double soTienThanhToan) {
        String titleMessageSuccess = getString(R.string.title_tt_internet_tc);
        titleMessageSuccess += "\n";
        titleMessageSuccess += getString(R.string.title_ma_nha_cc) + ": " + thongTin.maNhaCungCap;
        titleMessageSuccess += "\n";
        titleMessageSuccess += getString(R.string.payment_internet_customer_code) + ": " + thongTin.maThueBao;
        titleMessageSuccess += "\n";

        titleMessageSuccess += getString(R.string.payment_card_info_pay_cash_number_label) + " " +
                TienIch.fomatAmount(soTienThanhToan + "") + " đồng";
        titleMessageSuccess += "\n";

        ThongBaoChuyenTienThanhCong dialog = ThongBaoChuyenTienThanhCong.Companion.newInstance(titleMessageSuccess);
        dialog.setListener(new ThongBaoChuyenTienThanhCong.ThongBaoChuyenTienThanhCongListener() {
            @Override
            public void onDimiss() {
                finish();
            }

            @Override
            public void giaoDichKhac() {
                dialog.dismiss();
            }

            @Override
            public void veManHinhChinh() {
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "thanhcong");
    }


    /**
     * Lookup request body; toString gives the JSON that is posted, and VMApp is always serialized
     * as 1.
     */
    public static class InternetInfo {
        public String maThueBao;
        public int maNhaCungCap;
        public String user;
        public int VMApp = 1;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Holds the fields that the status poll copies in, or that the detail fetch parses. soTien is
     * compared with the account balance in checkInput and is sent unchanged when paying.
     */
    public class ThongTinChitietInternet {
        public String maGiaoDich;
        public String maThueBao;
        public int maNhaCungCap;
        public long soTien;
        public long thoiGian;
        public int trangThai;
        public int loaiGiaoDich;
        public String user;
    }

    //Class for tra cuu
    public class KetQuaTracuuInternet {
        public NoiDungTraCuuInternet aps;

        public class NoiDungTraCuuInternet {
            public int status;
            public int appId;
            public int funcID;
            public String nameAlias;
            public String alertContent;
            public String alertId;
            public String alert;
            public String sound;
            public int badge;
            public long time;
            public int statusShow;
            public String idShow;
            public int totalFunc;
            public int typeShow;

            @Override
            public String toString() {
                return new Gson().toJson(this);
            }
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Payment request body; thanhToanTienInternet sets every field except companyCode in personal
     * mode. typeAuthenticate and appId are boxed Integers, so they would be left out of Gson's
     * default output if they stayed null.
     */
    public static class ThanhToanInternetInfo {
        public String user;
        public String companyCode;
        public String maThueBao;
        public int maNhaCungCap;
        public long soTien;
        public Integer typeAuthenticate = null;
        public Integer appId = null;
        public String otpConfirm;
        public String token;
        public int VMApp = 1;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
