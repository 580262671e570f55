/*
 * Runs the pay-TV bill screen: the user looks up a subscriber's bill with a provider, then pays it
 * from the wallet after choosing an authentication method. A lookup POST starts a countdown that
 * blocks repeat lookups, and the bill arrives either through polling the transaction detail (no
 * logged-in account) or through a push message handled in handlePushResponse. Both paths fill the
 * shared thongTin field, which the go-to-payment button and thanhToanCuocTruyenHinh read, so a
 * lookup must finish before a normal payment. The provider coded 4 (K+) switches thanhToanKPlus
 * on; that path skips lookup, takes its amount from a fixed package list and pays through
 * thanhtoanKplus. After a successful payment the balance in DataFinal.accountInfor is refreshed
 * before the success dialog closes the screen.
 */
package com.cynelin.vivimass.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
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
import com.cynelin.vivimass.dialog.DiaLogShowDanhSachTaiKhoanThuongDung;
import com.cynelin.vivimass.dialog.DialogGioiThieu;
import com.cynelin.vivimass.model.InternetInfo;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput;
import com.cynelin.vivimass.model.ThanhToanInternetInfo;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;

import java.util.ArrayList;

/**
 * Holds all view references and the lookup and payment state as fields, because the anonymous
 * listeners and network callbacks below share them across calls.
 */
public class GiaoDienThanhToanCuocTruyenHinh extends BaseActivity {

    /**
     * Log tag shared by the VMLog calls in this class.
     */
    private String TAG = GiaoDienThanhToanCuocTruyenHinh.class.getSimpleName();
    private EditText edtMaKH, edtMaKH2, edtSoTienThanhToan;
    private EditText edtNhaCungCap;
    private EditTextEx edtPhoneRecieveMessage;
    private Button btnTraCuu, btnDenThanhToan;
    private Button btnThanhToan;
    private TextView tvTitle, tvThoiGian, tvAlertContent, tvAlertTitle, tvAmount, tvPromotionAmount;
    private Toast toastTraCuu;
    private ImageView btnGioiThieu;
    private RelativeLayout btnBack;
    private Spinner spnChonMang,spnGoiKPlus;
    /**
     * True only between the countdown's first tick and its onFinish or a cancel; the lookup button
     * returns early while it is set.
     */
    private boolean isRunningTimer = false;
    /**
     * Lookup countdown, built once by hienThiToastTraCuu and reused, so its duration is the one
     * computed on the first lookup.
     */
    private CountDownTimer time;
    /**
     * Bill being paid, filled by polling, by a push-triggered fetch or by the Gson result of
     * layThongTinHoaDon; null means no bill yet, so payment is refused.
     */
    private ThongTinChitietTruyenHinh thongTin;
    /**
     * Provider names read from resources in initView, matched to arrayMaNccTH by index; index 4 is
     * also used directly as the K+ name.
     */
    public static String[] arrayTenNccTH;
    /**
     * Provider codes indexed by spinner position; position 0 maps to -1, which the lookup button
     * rejects, and code 4 turns on K+ mode.
     */
    public static int[] arrayMaNccTH = {-1, 1, 2, 3, 4};
    private TextView tvPhi;
    private LinearLayout lnTraCuu, lnInfoTT, lnActiveTT,lnSoTayKPlus;

    private LinearLayout lnSoTien;
    /**
     * Set once any push that is not "13" arrives in handlePushResponse.
     */
    private boolean bPushInfo = false;

    private LinearLayout panelComit;
    private ViewFlipper vfSotay,vfSotayKPlus;
    private LinearLayout lnSoTay;
    /**
     * Set only when a normal payment returns msgCode 1; ketNoiLaySoDuTaiKhoan shows the success
     * dialog only while it is true.
     */
    private boolean bThanhCong = false;
    private ImageView imvHinhNen,imvVoice,imvFace,imvFingerPrint,imvPassword;
    /**
     * Records whether the last balance refresh parsed a msgCode 1 response.
     */
    private boolean bLayAmount = false;
    private LayoutThanhToan layoutThanhToan;
    private LinearLayout layoutXacThucTheDaNang;

    private DiaLogShowDanhSachTaiKhoanThuongDung diaLogShowDanhSachTaiKhoanThuongDung;
    /**
     * Asset path handed to DialogGioiThieu by the info button.
     */
    private String assetGioiThieu = "gioithieu/huongthanhtoantruyenhinh";
    /**
     * Chooses both the lookup endpoint and the payment method; set by the provider spinner, the K+
     * button and the saved-account dialog.
     */
    private boolean thanhToanKPlus = false;
    /**
     * K+ package amounts indexed by spnGoiKPlus position; for example position 1 pays 375000 and
     * shows that amount formatted in the amount field.
     */
    public static int[] arrGoiKPlus = {125000, 375000, 750000, 1500000};

    /**
     * Authentication type sent as typeAuthenticate: the payment listener sets 0 for fingerprint,
     * token and face, 3 for PKI and 4 for SIM CA.
     */
    private int nIndexButton = 0;
    /**
     * Always cleared to empty before a payment in the shown listeners, then sent as otpConfirm.
     */
    private String sMaOTPConfirm = "";
    /**
     * Token string from fingerprint, token or face authentication; PKI and SIM CA clear it before
     * paying.
     */
    private String sTokenInput = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giao_dien_thanh_toan_truyen_hinh);
        // initView must run before initEvent, because initEvent attaches listeners to the views
        // initView looks up.
        initView();
        initEvent();
    }

    public void initView() {
        imvHinhNen = findViewById(R.id.imvHinhNen);
        // Wallpaper link chosen in the wallpaper list screen; an empty value falls back to the
        // bundled background drawable.
        String link = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(),"");
        if (link.isEmpty()){
            Glide.with(this)
                    .load(R.drawable.bg_home)
                    .into(imvHinhNen);
        }else {
            Glide.with(this)
                    .load(link)
                    .into(imvHinhNen);
        }
        layoutThanhToan = findViewById(R.id.layoutThanhToan);
        layoutXacThucTheDaNang = findViewById(R.id.layout_xac_thuc_the);
        edtPhoneRecieveMessage = findViewById(R.id.ed_phone_recieve_message);
        // The notification phone field starts hidden, which also turns off its length check in
        // checkInput.
        edtPhoneRecieveMessage.setVisibility(View.GONE);
        arrayTenNccTH = getResources().getStringArray(R.array.list_thanh_toan_cuoc_truyen_hinh);
        lnSoTay = findViewById(R.id.ln_so_tay);
        lnSoTayKPlus = findViewById(R.id.ln_so_tay2);
        // Both saved-account panels contain a flipper with the same id, so each is found inside
        // its own parent rather than from the activity root.
        vfSotay = (ViewFlipper) lnSoTay.findViewById(R.id.vfSotay);
        vfSotayKPlus = (ViewFlipper) lnSoTayKPlus.findViewById(R.id.vfSotay);
        btnGioiThieu = findViewById(R.id.btnGioiThieuTruyenHinh);
        btnBack = findViewById(R.id.ln_back);
        btnTraCuu = findViewById(R.id.thanh_toan_btn_tra_cuu);
        btnDenThanhToan = findViewById(R.id.thanh_toan_dien_btn_thanh_toan1);
        btnThanhToan = findViewById(R.id.thanh_toan_btn_thanhtoan);
        tvTitle = findViewById(R.id.tvTitle);
        edtMaKH = findViewById(R.id.thanh_toan_edt_ma_khach_hang);
        spnChonMang = findViewById(R.id.chon_mang_spin_option);
        spnGoiKPlus = findViewById(R.id.spn_chon_goi_kplus);
        tvAmount = findViewById(R.id.thanh_toan_tv_amount);
        tvPromotionAmount = findViewById(R.id.thanh_toan_tv_promotion_amount);
        tvAlertContent = findViewById(R.id.tv_content_alert_thanh_toan_internet);
        tvThoiGian = findViewById(R.id.tv_thoi_gian_thanh_toan_internet);
        tvAlertTitle = findViewById(R.id.tv_title_alert_thanh_toan_internet);
        tvPhi = findViewById(R.id.tranfer_money_tv_phi);
        lnTraCuu = findViewById(R.id.layout_tra_cuu_internet);
        lnSoTien = findViewById(R.id.ln_so_tien);
        lnInfoTT = findViewById(R.id.thanh_toan_internet_ll_info);
        lnActiveTT = findViewById(R.id.thanh_toan_internet_ll_active);
        edtMaKH2 = findViewById(R.id.thanh_toan_internet_tv_ma_kh);
        edtNhaCungCap = findViewById(R.id.thanh_toan_internet_tv_nha_cung_cap);
        edtSoTienThanhToan = findViewById(R.id.thanh_toan_dien_edt_so_tien);
        // Empty message with bThanhCong still false, so this call only refreshes the cached
        // balance and shows no success dialog.
        ketNoiLaySoDuTaiKhoan("");

        // When opened from an advert, the extra's text before the first "-" picks the first
        // provider item containing it; for "ABC - promo" the key is "ABC". No match leaves the
        // spinner at its default.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG") != null) {
            for (int i = 0; i < spnChonMang.getAdapter().getCount(); i++) {
                String itemSpnT = spnChonMang.getAdapter().getItem(i).toString().trim();
                String linkA = getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG").split("-")[0].trim();
                if (itemSpnT.contains(linkA)) {
                    spnChonMang.setSelection(i);
                    break;
                }
            }
        }
        // Sets up the card-verification icons shown by onResume when there is no logged-in account
        // but card data exists.
        initEventTheDaNang();
    }

    /**
     * All four icons only show the same coming-soon toast; none starts a payment.
     */
    void initEventTheDaNang(){
        imvPassword = findViewById(R.id.imv_password);
        imvFace = findViewById(R.id.imv_face);
        imvVoice = findViewById(R.id.imv_voice);
        imvFingerPrint = findViewById(R.id.imv_finger_print);
        imvPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GiaoDienThanhToanCuocTruyenHinh.this, getString(R.string.text_functioncommingsoon),Toast.LENGTH_SHORT).show();
            }
        });
        imvFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GiaoDienThanhToanCuocTruyenHinh.this, getString(R.string.text_functioncommingsoon),Toast.LENGTH_SHORT).show();
            }
        });
        imvVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GiaoDienThanhToanCuocTruyenHinh.this, getString(R.string.text_functioncommingsoon),Toast.LENGTH_SHORT).show();
            }
        });
        imvFingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GiaoDienThanhToanCuocTruyenHinh.this, getString(R.string.text_functioncommingsoon),Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Wires navigation, lookup, payment-panel switching, the two spinners and the authentication
     * callbacks that start payment.
     */
    public void initEvent() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        btnGioiThieu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                    @Override
                    public void clickOnWebViewListener(int iClickBackOrNext) {
                    }
                }, assetGioiThieu).show(getSupportFragmentManager(), "gt");
            }
        });

        // Both saved-account panels open the same dialog; what a selection does depends on
        // thanhToanKPlus at that moment.
        lnSoTay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchAccUsed();
            }
        });
        lnSoTayKPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchAccUsed();
            }
        });

        // Moves from the bill summary to the confirmation panel, filling subscriber, provider name
        // and amount from thongTin; without a bill it only shows an alert.
        btnDenThanhToan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thongTin == null) {
                    showAlertDialog(null, getString(R.string.khong_lay_duoc_thong_tin_thanh_toan));
                } else {
                    VMLog.e(TAG, "layThongTinHoaDonInternet2 : onComplete : thongTin2.toString() : " + thongTin.toString());
                    lnInfoTT.setVisibility(View.GONE);
                    lnTraCuu.setVisibility(View.GONE);
                    lnActiveTT.setVisibility(View.VISIBLE);
                    edtMaKH2.setVisibility(View.VISIBLE);
                    edtNhaCungCap.setVisibility(View.VISIBLE);
                    edtSoTienThanhToan.setVisibility(View.VISIBLE);

                    lnSoTien.setVisibility(View.VISIBLE);

                    // Balance and promotion lines are filled only for a logged-in account, so they
                    // keep their earlier text in card mode.
                    if (DataFinal.accountInfor != null) {
                        tvAmount.setText(getString(R.string.inquiry_balance_value) + ": " + TienIch.fomatAmount(DataFinal.accountInfor.amount + "") + " đ");
                        tvPromotionAmount.setText(getString(R.string.khuyen_mai) + ": " + TienIch.fomatAmount(DataFinal.accountInfor.promotionTotal + "") + " đ");
                    }
                    edtMaKH2.setText(thongTin.maThueBao);
                    // Codes of zero or below are skipped, so the -1 placeholder never becomes a
                    // provider name; a code missing from arrayMaNccTH leaves the field unchanged.
                    if (thongTin.maNhaCungCap > 0) {
                        for (int i = 0; i < arrayMaNccTH.length; i++) {
                            if (arrayMaNccTH[i] == thongTin.maNhaCungCap) {
                                edtNhaCungCap.setText(arrayTenNccTH[i]);
                                break;
                            }
                        }
                    }
                    edtSoTienThanhToan.setText(TienIch.fomatAmount(thongTin.soTien + ""));
                }
            }
        });

        // Starts a bill lookup. The panels are reset before validation, so even a rejected click
        // returns the screen to the lookup view.
        btnTraCuu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lnTraCuu.setVisibility(View.VISIBLE);
                lnInfoTT.setVisibility(View.GONE);
                lnActiveTT.setVisibility(View.GONE);
                edtNhaCungCap.setText("");
                edtNhaCungCap.setEnabled(true);
                edtMaKH2.setEnabled(false);
                edtMaKH2.setFocusable(false);
                edtMaKH2.setHint(getString(R.string.payment_electricity_customer_code));

                edtNhaCungCap.setVisibility(View.GONE);

                lnSoTien.setVisibility(View.VISIBLE);

                // Position 0 is the placeholder whose code is -1.
                if (spnChonMang.getSelectedItemPosition() == 0) {
                    showAlertDialog(null,getString(R.string.chon_nha_mang));
                    return;
                }

                // A lookup already counting down ignores further clicks until the timer finishes
                // or is cancelled.
                if (time != null && isRunningTimer) {
                    return;
                }

                if (edtMaKH.getText().toString().length() == 0) {
                    edtMaKH.setError(getString(R.string.vui_long_nhap_ma_khach_hang));
                } else {
                    String maKhachHang = edtMaKH.getText().toString();
                    InternetInfo param = new InternetInfo();
                    param.maThueBao = maKhachHang;
                    // Spinner position maps straight to the code array; for example position 2
                    // sends code 2.
                    param.maNhaCungCap = arrayMaNccTH[spnChonMang.getSelectedItemPosition()];

                    if(DataFinal.accountInfor != null)
                        param.user = DataFinal.accountInfor.id;
                    else
                        param.user = "";

                    // For non-personal accounts (bCaNhan false) the wallet login replaces the
                    // account id as the user.
                    if(!TienIch.bCaNhan && DataFinal.accountInfor != null){
                        param.user = DataFinal.accountInfor.walletLogin;
                    }
                    VMLog.d(TAG,"tra cuu thong tin tien kplus :"+param.toString());
                    // K+ and other providers use different service paths, but their success and
                    // error handling below is the same.
                    if (thanhToanKPlus){
                        NetworkRequest.INSTANCE.callPostRequest(GiaoDienThanhToanCuocTruyenHinh.this,
                                NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/ThanhToanKPlusService/traCuuHoaDon",
                                param.toString(),
                                new NetworkRequestListener() {
                                    @Override
                                    public void startRequest() {
                                        showLoadingScreen();
                                    }

                                    @Override
                                    public void onError(String error) {
                                        showAlertDialog(null, getString(R.string.khong_lay_duoc_thong_tin_thanh_toan));
                                    }

                                    @Override
                                    public void onSuccess(String data) {
                                        VMLog.e(TAG, "onComplete : data : " + data.toString());
                                        try {
                                            // The response is decoded through TienIch.giaiMaDuLieu
                                            // before Gson parses it; any failure in decoding,
                                            // parsing or a null result lands in the catch.
                                            String lib = TienIch.giaiMaDuLieu(data);
                                            Gson gson = new Gson();
                                            MessResult messResult = gson.fromJson(lib, MessResult.class);
                                            // msgCode 1 means the lookup was accepted: the button
                                            // stays disabled during the countdown, and accounts
                                            // without login poll with the returned result id while
                                            // logged-in accounts wait for the push.
                                            if (messResult.msgCode == 1) {
                                                btnTraCuu.setEnabled(false);
                                                if (DataFinal.accountInfor == null) {
                                                    checkTrangThaiCuocTruyenHinh(messResult.result.toString());
                                                }
                                                hienThiToastTraCuu();
                                            } else {
                                                // msgCode 61 shows the message itself as bill
                                                // details and hides both lookup and pay buttons, so
                                                // no payment can follow from this response.
                                                if (messResult.msgCode == 61) {
                                                    VMLog.e(TAG, "onComplete messResult.msgCode == 61 : " + data.toString());
                                                    btnTraCuu.setVisibility(View.GONE);
                                                    String title = messResult.msgContent;
                                                    // Builds simple HTML: each newline becomes
                                                    // "<br/><b>" and each colon "</b>:", so a label
                                                    // after a line break is bold. For "A: 1\nB: 2" the
                                                    // result is "A</b>: 1<br/><b>B</b>: 2", leaving the
                                                    // first label plain.
                                                    String noiDungDinhDang = title.replaceAll("\n", "<br/><b>");
                                                    noiDungDinhDang = noiDungDinhDang.replaceAll(":", "</b>:");
                                                    lnTraCuu.setVisibility(View.GONE);
                                                    lnInfoTT.setVisibility(View.VISIBLE);
                                                    tvAlertTitle.setText(getString(R.string.thong_tin_hoa_don));
                                                    tvAlertContent.setText(Html.fromHtml(noiDungDinhDang));
                                                    tvThoiGian.setVisibility(View.GONE);
                                                    btnDenThanhToan.setVisibility(View.GONE);
                                                } else {
                                                    showAlertDialog(null, messResult.msgContent);
                                                }
                                            }
                                        } catch(Exception e){
                                            // Re-enabling here lets the user retry after a bad
                                            // response; the msgCode 1 path leaves it disabled for
                                            // the countdown's onFinish.
                                            btnTraCuu.setEnabled(true);
                                            showAlertDialog(null, getString(R.string.khong_lay_duoc_thong_tin_thanh_toan));
                                        }
                                    }

                                    @Override
                                    public void finishRequest() {
                                        hideLoadingScreen();
                                    }
                                });
                    }else{
                        NetworkRequest.INSTANCE.callPostRequest(GiaoDienThanhToanCuocTruyenHinh.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/ThanhToanTruyenHinhCapService/traCuuHoaDon", param.toString(), new NetworkRequestListener() {
                                    @Override
                                    public void startRequest() {
                                        showLoadingScreen();
                                    }

                                    @Override
                                    public void onError(String error) {
                                        showAlertDialog(null, getString(R.string.khong_lay_duoc_thong_tin_thanh_toan));
                                    }

                                    @Override
                                    public void onSuccess(String data) {
                                        VMLog.e(TAG, "onComplete : data : " + data.toString());
                                        try {
                                            // Same flow as the K+ branch above, against the cable
                                            // TV service path.
                                            String lib = TienIch.giaiMaDuLieu(data);
                                            Gson gson = new Gson();
                                            MessResult messResult = gson.fromJson(lib, MessResult.class);
                                            if (messResult.msgCode == 1) {
                                                btnTraCuu.setEnabled(false);
                                                if (DataFinal.accountInfor == null) {
                                                    checkTrangThaiCuocTruyenHinh(messResult.result.toString());
                                                }
                                                hienThiToastTraCuu();
                                            } else {
                                                if (messResult.msgCode == 61) {
                                                    VMLog.e(TAG, "onComplete messResult.msgCode == 61 : " + data.toString());
                                                    btnTraCuu.setVisibility(View.GONE);
                                                    String title = messResult.msgContent;
                                                    String noiDungDinhDang = title.replaceAll("\n", "<br/><b>");
                                                    noiDungDinhDang = noiDungDinhDang.replaceAll(":", "</b>:");
                                                    lnTraCuu.setVisibility(View.GONE);
                                                    lnInfoTT.setVisibility(View.VISIBLE);
                                                    tvAlertTitle.setText(getString(R.string.thong_tin_hoa_don));
                                                    tvAlertContent.setText(Html.fromHtml(noiDungDinhDang));
                                                    tvThoiGian.setVisibility(View.GONE);
                                                    btnDenThanhToan.setVisibility(View.GONE);
                                                } else {
                                                    showAlertDialog(null, messResult.msgContent);
                                                }
                                            }
                                        } catch(Exception e){
                                            btnTraCuu.setEnabled(true);
                                            showAlertDialog(null, getString(R.string.khong_lay_duoc_thong_tin_thanh_toan));
                                        }
                                    }

                                    @Override
                                    public void finishRequest() {
                                        hideLoadingScreen();
                                    }
                                });
                    }
                }
            }
        });

        // Jumps straight to the K+ payment panel with no lookup: the provider name is fixed to the
        // K+ entry, the typed code is copied over and the amount row is hidden because the package
        // spinner sets the amount.
        btnThanhToan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lnTraCuu.setVisibility(View.GONE);
                lnInfoTT.setVisibility(View.GONE);
                edtNhaCungCap.setVisibility(View.GONE);
                lnActiveTT.setVisibility(View.VISIBLE);
                edtNhaCungCap.setText(arrayTenNccTH[4]);
                edtNhaCungCap.setEnabled(false);
                edtMaKH2.setEnabled(true);
                edtMaKH2.setFocusable(true);
                edtMaKH2.setHint(getString(R.string.payment_internet_customer_code)+ " K+");
                edtMaKH2.setText(edtMaKH.getText().toString().trim());
                thanhToanKPlus = true;
                lnSoTien.setVisibility(View.GONE);
            }
        });

        // Only writes the formatted package price into the amount field; thanhtoanKplus reads the
        // spinner position again itself.
        spnGoiKPlus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                edtSoTienThanhToan.setText(TienIch.fomatAmount(arrGoiKPlus[i] + ""));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Shows the K+ button only for code 4; choosing any other provider also turns
        // thanhToanKPlus off, sending later lookups and payments down the normal path.
        spnChonMang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                btnThanhToan.setVisibility(arrayMaNccTH[i]==4?View.VISIBLE:View.GONE);
                thanhToanKPlus = arrayMaNccTH[i]==4;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Each authentication callback validates first, then either asks layoutThanhToan to start
        // that method (empty data) or stores the result in the payment fields and pays through the
        // route chosen by thanhToanKPlus.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(String sDataStr) {
                VMLog.d("vmpay", "layoutThanhToan clickVanTay");

                if (checkInput()) {
                    // Fingerprint returns its proof in sDataStr; empty means it has not run yet.
                    if (sDataStr.isEmpty()) {
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = sDataStr;
                        sMaOTPConfirm = "";

                        if (thanhToanKPlus) {
                            thanhtoanKplus();
                        } else {
                            thanhToanCuocTruyenHinh();
                        }
                    }
                }
            }

            @Override
            public void clickToken(String sDataStr) {
                VMLog.d("vmpay", "layoutThanhToan clickToken");

                if (checkInput()) {
                    if (!sDataStr.isEmpty()) {
                        nIndexButton = 0;
                        sTokenInput = sDataStr;
                        sMaOTPConfirm = "";
                        if (thanhToanKPlus) {
                            thanhtoanKplus();
                        } else {
                            thanhToanCuocTruyenHinh();
                        }
                    } else {
                        layoutThanhToan.clickToken();
                    }
                }
            }

            @Override
            public void clickSimCA(String sDataStr) {
                VMLog.d("vmpay", "layoutThanhToan clickPKI");

                if (checkInput()) {
                    if (!sDataStr.isEmpty()) {
                        // SIM CA and PKI send no token string, only their type number.
                        nIndexButton = 4;
                        sMaOTPConfirm = "";
                        sTokenInput = "";
                        if (thanhToanKPlus) {
                            thanhtoanKplus();
                        } else {
                            thanhToanCuocTruyenHinh();
                        }
                    } else {
                        layoutThanhToan.clickSIMCA();
                    }
                }
            }

            @Override
            public void clickSMS(String sDataStr) {
                VMLog.d("vmpay", "layoutThanhToan clickSMS");
                // SMS only runs validation here and starts no payment.
                checkInput();
            }

            @Override
            public void clickPKI(String sDataStr) {
                VMLog.d("vmpay", "layoutThanhToan clickPKI");

                if (checkInput()) {
                    if (!sDataStr.isEmpty()) {
                        nIndexButton = 3;
                        sMaOTPConfirm = "";
                        sTokenInput = "";
                        if (thanhToanKPlus) {
                            thanhtoanKplus();
                        } else {
                            thanhToanCuocTruyenHinh();
                        }
                    } else {
                        layoutThanhToan.clickPKI();
                    }
                }
            }

            @Override
            public void clickKhuonMat(String sDataStr) {
                VMLog.d("vmpay", "layoutThanhToan clickKhuonMat");

                if (checkInput()) {
                    // An empty face result restarts the fingerprint flow through
                    // layoutThanhToan.clickVanTay.
                    if (sDataStr.isEmpty()) {
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = sDataStr;
                        sMaOTPConfirm = "";

                        if (thanhToanKPlus) {
                            thanhtoanKplus();
                        } else {
                            thanhToanCuocTruyenHinh();
                        }
                    }
                }
            }
        });
    }

    // Polls the transaction detail until its state is no longer 0
    public void checkTrangThaiCuocTruyenHinh(String id) {
        // The response is parsed without TienIch.giaiMaDuLieu, unlike the lookup response.
        String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/ThanhToanTruyenHinhCapService/layChiTietGiaoDichThanhToanTruyenHinhCap?id=" + id;
        NetworkRequest.INSTANCE.callGetRequest(GiaoDienThanhToanCuocTruyenHinh.this, url, new NetworkRequestListener() {
            @Override
            public void onSuccess(String data) {
                VMLog.d(TAG, "check trang thai : " + data);
                try {
                    ResutlCheckTrangThai checkTrangThai = new Gson().fromJson(data.toString(), ResutlCheckTrangThai.class);
                    if (checkTrangThai.msgCode == 1) {
                        // State 0 triggers an immediate new request with the same id and no delay;
                        // any other state stops the countdown and copies the result into thongTin.
                        if (checkTrangThai.result.trangThai != 0) {
                            hideLoadingScreen();
                            time.cancel();
                            if(thongTin == null){
                                // Only creates thongTin when absent, so an existing object is
                                // overwritten field by field.
                                thongTin = new ThongTinChitietTruyenHinh();
                            }
                            thongTin.maGiaoDich = checkTrangThai.result.maGiaoDich;
                            thongTin.maThueBao = checkTrangThai.result.maThueBao;
                            thongTin.maNhaCungCap = checkTrangThai.result.maNhaCungCap;
                            thongTin.soTien = checkTrangThai.result.soTien;
                            thongTin.thoiGian = checkTrangThai.result.thoiGian;
                            thongTin.trangThai = checkTrangThai.result.trangThai;
                            thongTin.loaiGiaoDich = checkTrangThai.result.loaiGiaoDich;
                            thongTin.user = checkTrangThai.result.user;
                            lnTraCuu.setVisibility(View.GONE);
                            lnInfoTT.setVisibility(View.VISIBLE);
                            tvAlertTitle.setText(getString(R.string.thong_tin_hoa_don));
                            // Builds the summary from resource strings with the subscriber code
                            // and amount; for soTien 250000 the amount part reads as
                            // TienIch.fomatAmount gives it plus " đ".
                            tvAlertContent.setText(getString(R.string.financer_viewer_Television) + " " + thongTin.maThueBao + " " + getString(R.string.con_no_cuoc) + " " + TienIch.fomatAmount(thongTin.soTien + "") + " đ");
                            tvThoiGian.setText(getString(R.string.thoi_diem_tra_cuu) + " " + TienIch.convertDateWithHours(thongTin.thoiGian));
                        } else {
                            checkTrangThaiCuocTruyenHinh(id);
                        }
                    } else {
                        // Any msgCode other than 1 ends polling and frees the lookup button for
                        // retry.
                        btnTraCuu.setEnabled(true);
                        hideLoadingScreen();
                        time.cancel();
                        showAlertDialog(null, checkTrangThai.msgContent);
                    }
                } catch (Exception e) {
                    btnTraCuu.setEnabled(true);
                    hideLoadingScreen();
                    showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
                    time.cancel();
                }
            }

            @Override
            public void onError(String error) {
                btnTraCuu.setEnabled(true);
                hideLoadingScreen();
                time.cancel();
                showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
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

    @Override
    public void handlePushResponse(String message) {
        super.handlePushResponse(message);
        VMLog.d(TAG, "handlePushResponse : " + message);
        if (message.equalsIgnoreCase("13")) {
            return;
        }
        bPushInfo = true;
        if (time != null && isRunningTimer) {
            time.cancel();
            isRunningTimer = false;
            // The toast is cancelled only when its view exists and is activated.
            if (toastTraCuu != null && toastTraCuu.getView() != null && toastTraCuu.getView().isActivated()) {
                toastTraCuu.cancel();
            }
        }

        try {
            // Parses the push with the internet screen's result model, so the payload is expected
            // in the same shape.
            GiaoDienThanhToanInternet.KetQuaTracuuInternet info = new Gson().fromJson(message, GiaoDienThanhToanInternet.KetQuaTracuuInternet.class);

            VMLog.e(TAG, "handlePushResponse : info.aps.idShow : " + info.aps.idShow);
            // An empty idShow shows just the alert text; "-1" shows the bill with no pay button;
            // any other id shows the pay button and fetches the full bill into thongTin.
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
                    btnDenThanhToan.setVisibility(View.VISIBLE);
                    layThongTinHoaDon(String.valueOf(info.aps.idShow));
                }
            }
        } catch (Exception ex) {
            // A malformed push is only logged, leaving the panels as they were.
            VMLog.e(TAG, "handlePushResponse : e : " + ex.getMessage());
        }
    }

    /**
     * Pays the looked-up bill. It reads thongTin for subscriber, provider and amount, and takes
     * token, OTP and auth type from the fields set by the authentication callbacks.
     */
    public  void thanhToanCuocTruyenHinh(){
        VMLog.e(TAG, "thanhToanTienInternet : ===============> START");
        if (checkInput()) {
            ThanhToanInternetInfo info = new ThanhToanInternetInfo();
            info.user = DataFinal.accountInfor.id;
            // Non-personal accounts send the wallet login as user and the account id as
            // companyCode.
            if(!TienIch.bCaNhan){
                info.user = DataFinal.accountInfor.walletLogin;
                info.companyCode = DataFinal.accountInfor.id;
            }

            info.maThueBao = thongTin.maThueBao;
            info.maNhaCungCap = thongTin.maNhaCungCap;
            info.soTien = thongTin.soTien;
            info.appId = GMCUtil.APP_ID;
            info.token = sTokenInput;
            info.otpConfirm = sMaOTPConfirm;
            info.typeAuthenticate = nIndexButton;

            VMLog.d(TAG, "thanhToanCuocTruyenHinh : " + info.maThueBao + " - " + info.maNhaCungCap + " - " + info.soTien);
            NetworkRequest.INSTANCE.callPostRequest(GiaoDienThanhToanCuocTruyenHinh.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/ThanhToanTruyenHinhCapService/thanhToanHoaDon", info.toString(), new NetworkRequestListener() {
                @Override
                public void startRequest() {
                    showLoadingScreen();
                }

                @Override
                public void onError(String error) {
                    showAlertDialog(null, getString(R.string.loi_thanh_toan));
                }

                @Override
                public void onSuccess(String data) {
                    String lib = TienIch.giaiMaDuLieu(data);
                    Gson gson = new Gson();
                    MessResult messResult = gson.fromJson(lib,MessResult.class);
                    if(messResult != null) {
                        // On success, waits 500 ms and refreshes the balance, passing the server
                        // message so the refresh can show it as the success dialog.
                        if (messResult.msgCode == 1) {
                            bThanhCong = true;
                            String content = messResult.msgContent;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ketNoiLaySoDuTaiKhoan(content);
                                }
                            }, 500);
                        }else {
                            // msgCode 26 offers to open the login screen; any other failure code
                            // just shows the server message.
                            if(messResult.msgCode == 26) {
                                showConfirmLoginAlertDialog(GiaoDienThanhToanCuocTruyenHinh.this, messResult.msgContent, (getString(R.string.ok)), getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(GiaoDienThanhToanCuocTruyenHinh.this, LoginMainActivity.class);
                                        startActivity(intent);
                                    }
                                });
                            } else
                                showAlertDialog(null, messResult.msgContent);
                        }
                    }else{
                        showAlertDialog(null,getString(R.string.thanh_toan_cuoc_truyen_hinh_tc));
                    }
                }

                @Override
                public void finishRequest() {
                    hideLoadingScreen();
                }
            });
        }
    }

    /**
     * Fetches full bill details for a push id from the same endpoint the polling uses, storing the
     * result in thongTin on msgCode 1. Network errors and parse failures are ignored, leaving
     * thongTin unchanged.
     */
    private void  layThongTinHoaDon(String idShow){
        String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/ThanhToanTruyenHinhCapService/layChiTietGiaoDichThanhToanTruyenHinhCap?id=" + idShow;
        NetworkRequest.INSTANCE.callGetRequest(GiaoDienThanhToanCuocTruyenHinh.this, url, new NetworkRequestListener() {
            @Override
            public void startRequest() {
                showLoadingScreen();
            }

            @Override
            public void onError(String error) {

            }

            @Override
            public void onSuccess(String data) {
                try {
                    MessResultTH messResult = new Gson().fromJson(data.toString(), MessResultTH.class);
                    if (messResult.msgCode == 1) {
                        thongTin = messResult.result;
                        VMLog.e(TAG, "thong tin obj" + thongTin.toString());
                    } else {
                        showAlertDialog(null, messResult.msgContent);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }
        });
    }

    /**
     * Builds the saved-account dialog once and reuses it, so its listener keeps working with this
     * activity's current fields.
     */
    protected void searchAccUsed() {
        if (diaLogShowDanhSachTaiKhoanThuongDung == null) {
            diaLogShowDanhSachTaiKhoanThuongDung = new DiaLogShowDanhSachTaiKhoanThuongDung(GiaoDienThanhToanCuocTruyenHinh.this, new DiaLogShowDanhSachTaiKhoanThuongDung.DiaLogShowDanhSachTaiKhoanThuongDungListener() {
                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onSelectItem(ObjectAddNewAccUsedInput objUsed) {
                    VMLog.d(TAG, "maThueBao : " + objUsed.maThueBao);
                    // Outside K+ mode, a saved K+ entry switches to the K+ payment panel, while
                    // any other entry fills the lookup form; inside K+ mode only the subscriber
                    // code is replaced.
                    if(!thanhToanKPlus){
                        if (objUsed.maNhaCungCap == arrayMaNccTH[4]) {
                            lnTraCuu.setVisibility(View.GONE);
                            lnInfoTT.setVisibility(View.GONE);
                            edtNhaCungCap.setVisibility(View.GONE);
                            lnActiveTT.setVisibility(View.VISIBLE);
                            edtNhaCungCap.setText(arrayTenNccTH[4]);
                            edtNhaCungCap.setEnabled(false);
                            edtMaKH2.setEnabled(true);
                            edtMaKH2.setFocusable(true);
                            edtMaKH2.setHint(getString(R.string.payment_internet_customer_code)+ " K+");
                            // Falls back to the code typed in the lookup field when the saved
                            // entry has none.
                            if(objUsed.maThueBao == null || objUsed.maThueBao.isEmpty()){
                                edtMaKH2.setText(edtMaKH.getText().toString().trim());
                            }else{
                                edtMaKH2.setText(objUsed.maThueBao);
                            }
                            // Selects the package whose price equals the saved amount; with no
                            // match the spinner keeps its current package.
                            for (int i = 0; i < arrGoiKPlus.length; i++) {
                                if (arrGoiKPlus[i] == objUsed.soTien) {
                                    spnGoiKPlus.setSelection(i);
                                    break;
                                }
                            }
                            thanhToanKPlus = true;
                            lnSoTien.setVisibility(View.GONE);
                        }else{
                            edtMaKH.setText(objUsed.maThueBao);
                            edtMaKH.setError(null);
                            // Selecting the spinner also fires its listener, which updates the K+
                            // button and flag for the chosen provider.
                            for (int i = 0; i < arrayMaNccTH.length; i++) {
                                if (objUsed.maNhaCungCap == arrayMaNccTH[i]) {
                                    spnChonMang.setSelection(i);
                                    break;
                                }
                            }
                        }
                    }else {
                        edtMaKH2.setText(objUsed.maThueBao);
                    }

                    diaLogShowDanhSachTaiKhoanThuongDung.dismiss();
                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onDismiss() {
                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onNoAcc() {
                }
            }, getString(R.string.so_tay_thuong_dung), Gravity.CENTER);

        }
        diaLogShowDanhSachTaiKhoanThuongDung.show(getSupportFragmentManager(), "td");
    }

    /**
     * Shows a waiting toast and starts the countdown that blocks new lookups. The wait is 45 s
     * with no logged-in account and 100 s otherwise; the toast and timer are built on the first
     * call only, so later calls reuse their original text and duration.
     */
    private void hienThiToastTraCuu() {
        long thoiGianCho = DataFinal.accountInfor == null? 45*1000: 100*1000;
        VMLog.e(TAG, "hienThiToastTraCuu : ===> START");
        final String sText = getString(R.string.vui_long_cho_trong_x_s);
        if (toastTraCuu == null) {
            // The resource string is a format with one placeholder, filled with the whole seconds,
            // for example "45".
            String sNoiDung = String.format(sText, (thoiGianCho / 1000) + "");

            toastTraCuu = Toast.makeText(getApplicationContext(), sNoiDung, Toast.LENGTH_SHORT);
        }

        toastTraCuu.show();

        if (time == null) {
            time = new CountDownTimer(thoiGianCho, 1000) {
                @Override
                public void onTick(long l) {
                    // Ticks arrive every second; integer division floors, so 99500 ms remaining
                    // shows as 99.
                    long giayConLai = l / 1000;
                    isRunningTimer = true;
                    String sNoiDung = String.format(sText, String.valueOf(giayConLai));
                    toastTraCuu.setText(sNoiDung);
                    toastTraCuu.show();
                }

                @Override
                public void onFinish() {
                    // On timeout the lookup button is enabled again and the toast hidden; the
                    // customer code is only logged.
                    btnTraCuu.setEnabled(true);
                    isRunningTimer = false;
                    toastTraCuu.cancel();

                    String maKhachHang = edtMaKH.getText().toString();

                    VMLog.e(TAG, "onFinish : maKhachHang : " + maKhachHang);

                }
            };
        }
        time.start();
    }

    /**
     * Refreshes the cached balance for the logged-in account, doing nothing without an account or
     * id. A non-empty message is shown as the success dialog only if bThanhCong is set.
     */
    private void ketNoiLaySoDuTaiKhoan(final String sThanhCong) {
        if (DataFinal.accountInfor != null && DataFinal.accountInfor.id != null) {
            String url = NetworkRequest.INSTANCE.getROOT_URL() + "getAmount?id=" + DataFinal.accountInfor.id;
            NetworkRequest.INSTANCE.callGetRequest(this, url, new NetworkRequestListener() {
                @Override
                public void startRequest() {
                    showLoadingScreen();
                }

                @Override
                public void onError(String error) {
                    VMLog.d("vmpay","ketNoiLaySoDuTaiKhoan: onError:"+error);
                }

                @Override
                public void onSuccess(String data) {

                    hideLoadingScreen();

                    // The success dialog is shown before the balance response is parsed, so it
                    // appears even if parsing fails, and closing it leaves the screen.
                    if (bThanhCong) {
                        alertSuccess(sThanhCong);
                    }

                    boolean thanhCong = false;
                    try {
                        VMLog.e(TAG, "onComplete : ketNoiLaySoDuTaiKhoan : data : " + data.toString());
                        TransferMoneyActivity.AmountResult resultLayTien = new Gson().fromJson(data.toString(), TransferMoneyActivity.AmountResult.class);
                        if (resultLayTien.msgCode == 1) {
                            // Writes balance, promotion total and promotion status into the shared
                            // DataFinal.accountInfor so other screens see the new values.
                            DataFinal.accountInfor.promotionStatus = resultLayTien.result.promotionStatus;
                            DataFinal.accountInfor.amount = resultLayTien.result.amount;
                            DataFinal.accountInfor.promotionTotal = resultLayTien.result.promotionTotal;

                            if (DataFinal.accountInfor != null) {
                                DataFinal.accountInfor.promotionStatus = resultLayTien.result.promotionStatus;
                            }
                            thanhCong = true;
                        }
                    } catch (Exception e) {
                    }

                    // Parse failures are swallowed and leave bLayAmount false.
                    bLayAmount = thanhCong;
                }

                @Override
                public void finishRequest() {
                    hideLoadingScreen();
                }
            });
        }
    }

    /**
     * Dismissing this dialog always calls onBackPressed, closing the screen after a successful
     * payment.
     */
    private void alertSuccess(String sMess) {
        new AlertDialog(sMess, new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean result) {
                onBackPressed();
            }
        }).show(getSupportFragmentManager(), "alertSuccess");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Flipping runs only while visible and is stopped again in onPause.
        if (vfSotay != null) {
            vfSotay.startFlipping();
        }
        if (vfSotayKPlus != null) {
            vfSotayKPlus.startFlipping();
        }

        // Reloads the saved-account list when returning with the dialog open, so changes made
        // elsewhere show up.
        if (diaLogShowDanhSachTaiKhoanThuongDung != null && diaLogShowDanhSachTaiKhoanThuongDung.isVisible()) {
            diaLogShowDanhSachTaiKhoanThuongDung.loadData();
        }

        // A logged-in account sees the payment authentication layout; with only card data the card
        // verification layout is shown instead; with neither, visibility is left as it was.
        if (DataFinal.accountInfor != null) {
            layoutThanhToan.setVisibility(View.VISIBLE);
            layoutXacThucTheDaNang.setVisibility(View.GONE);
        } else if (DataFinal.dataTheDaNang != null) {
            layoutThanhToan.setVisibility(View.GONE);
            layoutXacThucTheDaNang.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (vfSotay != null) {
            vfSotay.stopFlipping();
        }
        if (vfSotayKPlus != null) {
            vfSotayKPlus.stopFlipping();
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops further ticks and onFinish from touching this activity's views after it
        // is destroyed.
        if (time != null) {
            time.cancel();
        }
        super.onDestroy();
    }

    /**
     * Checks balance and phone input. Both checks always run, so both errors can show at once, and
     * the result is false if either fails.
     */
    private boolean checkInput() {
        boolean hopLe = true;
        if(thongTin != null){
            // The bill plus 6600 must stay strictly below the balance; for a 125000 bill, a
            // balance of 131600 fails and 131601 passes. With no bill yet this check is skipped.
            if (thongTin.soTien + 6600 >= DataFinal.accountInfor.amount) {
                showAlertDialog(null, getString(R.string.so_tien_thanh_toan_nho_hon_sodu));
                hopLe = false;
            }
        }

        // The phone check only applies while the field is visible, and needs at least 10
        // characters after trimming.
        if (edtPhoneRecieveMessage.getVisibility()==View.VISIBLE && edtPhoneRecieveMessage.getText().toString().trim().length() < 10) {
            edtPhoneRecieveMessage.setError(getString(R.string.vui_long_nhap_sdt_nhan_thong_bao));
            hopLe = false;
        }
        return hopLe;
    }

    @Override
    public void onBackPressed() {
        // Leaves the screen first, then stops a running countdown and its toast.
        super.onBackPressed();
        if (time != null && isRunningTimer) {
            time.cancel();
            isRunningTimer = false;
            if (toastTraCuu != null && toastTraCuu.getView() != null && toastTraCuu.getView().isActivated()) {
                toastTraCuu.cancel();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from request 12346 with a logged-in account, reopens the saved-account dialog,
        // hides the phone field and refreshes the balance unless TienIch.bThayDoi is set.
        if (requestCode == 12346 && DataFinal.accountInfor != null) {
            searchAccUsed();
            edtPhoneRecieveMessage.setVisibility(View.GONE);

            if(!TienIch.bThayDoi)
                ketNoiLaySoDuTaiKhoan("");
        }
    }

    /**
     * Pays a K+ package. It needs a non-empty subscriber code in the confirmation field and a
     * balance above package price plus 6600; for the 125000 package the balance must exceed
     * 131600.
     */
    public void thanhtoanKplus() {
        if(edtMaKH2.getText().toString().trim().isEmpty()){
            showToastAlert(getString(R.string.payment_electricity_customer_code_empty));
            return;
        }
        if(arrGoiKPlus[spnGoiKPlus.getSelectedItemPosition()] + 6600 >= DataFinal.accountInfor.amount){
            showAlertDialog(null, getString(R.string.so_tien_thanh_toan_nho_hon_sodu));
            return;
        }

        ThanhToanKPlus info = new ThanhToanKPlus();
        info.user = DataFinal.accountInfor.id;
        if(!TienIch.bCaNhan){
            info.user = DataFinal.accountInfor.walletLogin;
            info.companyCode = DataFinal.accountInfor.id;
        }
        info.maThueBao = edtMaKH2.getText().toString().trim();
        // The amount always comes from the selected package, not from the amount field.
        info.soTien = arrGoiKPlus[spnGoiKPlus.getSelectedItemPosition()];
        info.appId = GMCUtil.APP_ID;
        info.token = sTokenInput;
        info.otpConfirm = sMaOTPConfirm;
        info.typeAuthenticate = nIndexButton;

        VMLog.d(TAG,"thanhtoanKplus : "+info.maThueBao + " - " + info.soTien);

        NetworkRequest.INSTANCE.callPostRequest(GiaoDienThanhToanCuocTruyenHinh.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/ThanhToanKPlusService/thanhToanHoaDon", info.toString(), new NetworkRequestListener() {
            @Override
            public void startRequest() {
                showLoadingScreen();
            }

            @Override
            public void onError(String error) {
                showAlertDialog(null, getString(R.string.loi_thanh_toan));
            }

            @Override
            public void onSuccess(String data) {
                try {
                    String lib = TienIch.giaiMaDuLieu(data);
                    Gson gson = new Gson();
                    MessResult messResult = gson.fromJson(lib,MessResult.class);
                    // The server message is shown for every parsed response; on msgCode 1 the
                    // balance is refreshed 500 ms later with an empty message, so no extra success
                    // dialog is shown.
                    showAlertDialog(null,messResult.msgContent);
                    if (messResult.msgCode == 1) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ketNoiLaySoDuTaiKhoan("");
                            }
                        }, 500);
                    }
                } catch (Exception e) {
                    showAlertDialog(null, getString(R.string.loi_thanh_toan));
                }
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }
        });
    }

    /**
     * Like the one-argument version, except the screen closes on dismiss only when finish is true.
     */
    private void alertSuccess(String sMess, final boolean finish) {
        new AlertDialog(sMess, new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean result) {
                if (finish) {
                    onBackPressed();

                }
            }
        }).show(getSupportFragmentManager(), "alertSuccess");
    }

    /**
     * Gson model for the bill-detail response used by layThongTinHoaDon; result becomes thongTin
     * directly.
     */
    public class MessResultTH {
        public int msgCode;
        public String msgContent;
        public ThongTinChitietTruyenHinh result;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
    /**
     * Gson request body for the K+ payment; toString gives the JSON posted in thanhtoanKplus, and
     * VMApp is always sent as 1.
     */
    public class ThanhToanKPlus{
        public String user;
        public String maThueBao;
        public double soTien;
        public Integer appId = null;
        public String token;
        public String otpConfirm;
        public String companyCode;
        public Integer typeAuthenticate = null;
        public int VMApp = 1;
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
    /**
     * Gson model for the polled transaction detail; only msgCode, msgContent and result are read.
     */
    public class ResutlCheckTrangThai {
        public int msgCode;
        public String msgContent;
        public int total;
        public double totalMoney;
        public Result result;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Bill fields kept for payment; maNhaCungCap is matched against arrayMaNccTH and soTien is
     * both shown and sent as the amount.
     */
    public class ThongTinChitietTruyenHinh {
        public String maGiaoDich;
        public String maThueBao;
        public long thoiGian;
        public long soTien;
        public String user;
        public int maNhaCungCap;
        public int loaiGiaoDich;
        public int trangThai;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Full transaction record from the detail endpoint; the polling copies only the fields that
     * also exist in ThongTinChitietTruyenHinh.
     */
    public class Result {

        public String maGiaoDich;
        public String maThueBao;
        public String maThoiGianGiaHan;
        public long thoiGian;
        public long soTien;
        public int soTienChietKhau;
        public int maNhaCungCap;
        public int loaiGiaoDich;
        public int trangThai;
        public String user;
        public String saoKe;
        public int thongQua;
        public String soDienThoaiXuLyThongTin;
        public int vMApp;
        public ObjectMoTa objectMoTa;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Nested description within a transaction record; its lists start empty so a missing JSON
     * field still yields an empty list.
     */
    public class ObjectMoTa {
        public ArrayList<Object> thongTinThanhToan = new ArrayList<>();
        public ArrayList<ThongTinGoiKenh> thongTinGoiKenh = new ArrayList<>();
        public ThongTinDauThu thongTinDauThu;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * One channel package entry in the transaction description, with its name, status and expiry
     * as strings.
     */
    public class ThongTinGoiKenh {
        public String tenGoiKenh;
        public String tinhTrang;
        public String ngayHetHan;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Receiver details in the transaction description, held as three strings.
     */
    public class ThongTinDauThu {
        public String loaiDauThu;
        public String maIC;
        public String maDichVu;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Rejects a whole inserted chunk when any of its characters is not a letter or digit;
     * returning null keeps the input unchanged. Pasting "AB-1" therefore inserts nothing, while
     * "AB1" is accepted.
     */
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        }
    };
}
