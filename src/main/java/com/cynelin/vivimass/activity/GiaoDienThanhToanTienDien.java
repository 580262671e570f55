/*
 * Runs an electricity bill lookup-and-payment screen. Tapping the lookup button checks the
 * customer-code prefix, posts a TienDienInfo to traCuuHoaDon and opens a countdown dialog. Without
 * a logged-in account, the returned id is polled through checkTrangThaiTraCuuDien until a final
 * status arrives; a push handled in handlePushResponse can instead fetch the invoice through
 * layThongTinHoaDon. Whichever path finishes stores the bill in thongTin and renders it as HTML.
 * The pay button fills the payment panel, and each LayoutThanhToan credential callback sets the
 * auth fields before thanhToanTienDien posts thanhToanHoaDon. After a successful payment, a
 * balance refresh shows the success dialog. isRunningTimer and countDownTienDienDialog are shared
 * by every path that can end a lookup.
 */
package com.cynelin.vivimass.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class GiaoDienThanhToanTienDien extends BaseActivity {

    /**
     * imvHinhNen shows the chosen wallpaper; btnContact is hidden together with the lookup button
     * once an invoice is shown; btnGioiThieu opens the help dialog.
     */
    private ImageView imvHinhNen, btnContact, btnGioiThieu;

    /**
     * Log tag passed to VMLog by most calls in this activity; the auth callbacks log with the same
     * literal directly.
     */
    private String TAG = "dev_a";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below, since every view lookup reads
        // from it.
        setContentView(R.layout.activity_thanh_toan_dien);

        imvHinhNen = findViewById(R.id.main_activity_bg);
        // The wallpaper preference key comes from ListHinhNenActivity. An empty stored value means
        // nothing was chosen, so the bundled bg_home drawable is loaded; any other value is handed
        // to Glide as the load source.
        final String sHinhnen = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), "");
        if (sHinhnen.isEmpty()) {
            Glide.with(this).load(R.drawable.bg_home).into(imvHinhNen);
        } else {
            Glide.with(this).load(sHinhnen).into(imvHinhNen);
        }

        // Two alternative authentication panels: onResume shows layoutThanhToan when an account is
        // logged in and layoutXacThucTheDaNang when only DataFinal.dataTheDaNang exists.
        layoutThanhToan = findViewById(R.id.main_layout_thanh_toan);
        layoutXacThucTheDaNang = findViewById(R.id.main_layout_xac_thuc_the_da_nang);

        // The notification-phone field starts hidden; checkInput validates it only while it is
        // visible, and onActivityResult hides it again.
        edtPhoneRecieveMessage = (EditTextEx) findViewById(R.id.ed_phone_recieve_message);
        edtPhoneRecieveMessage.setVisibility(View.GONE);


        // Tapping the action bar behaves like Back, so it also closes a running countdown through
        // the onBackPressed override.
        RelativeLayout rlMuaActionBar = (RelativeLayout) findViewById(R.id.thanh_toan_dien_rl_actionbar);
        rlMuaActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button btn_thanh_toan = findViewById(R.id.thanh_toan_dien_btn_thanh_toan);
        btn_thanh_toan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // thongTin is non-null only after an invoice fetch, a polling status of 7, or a
                // manual payment attempt; hienThiThongTin dereferences it, so the panel switch
                // waits until a bill exists.
                if (llTraCuu != null && llThanhToan != null && thongTin != null) {
                    llTraCuu.setVisibility(View.GONE);
                    llThanhToan.setVisibility(View.VISIBLE);

                    hienThiThongTin();
                }
            }
        });

        btnGioiThieu = findViewById(R.id.tranfer_money_btn_gioi_thieu);
        btnGioiThieu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help dialog is given the asset path gioithieu/hd_thanh_toan_dien; its
                // web-view click callback takes no action.
                DialogGioiThieu dialogGioiThieu = new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                    @Override
                    public void clickOnWebViewListener(int pos) {

                    }
                }, "gioithieu/hd_thanh_toan_dien");
                dialogGioiThieu.show(getSupportFragmentManager(), "gt");
            }
        });

        vfSotay = findViewById(R.id.vfSotay);

        lnSoTay = findViewById(R.id.ll_so_tay);

        llTraCuu = findViewById(R.id.thanh_toan_dien_ll_tra_cuu);
        llThanhToan = findViewById(R.id.thanh_toan_dien_ll_thanh_toan);

        WebView tvHuongDan = findViewById(R.id.thanh_toan_tv_huong_dan);

        // The guide page is a local HTML asset loaded from the app package, not fetched over the
        // network.
        tvHuongDan.loadUrl("file:///android_asset/" + "gioithieu/hd_ma_dien_luc.html");

        // tvDonViThanhToan receives the province name that xuLyDonViThanhToan finds in the
        // dienluc.txt table.
        tvDonViThanhToan = findViewById(R.id.thanh_toan_dien_tv_co_quan);
        tvMaKH = findViewById(R.id.thanh_toan_dien_tv_ma_kh);
        tvTenKH = findViewById(R.id.thanh_toan_dien_tv_ten_kh);
        tvDiaChi = findViewById(R.id.thanh_toan_dien_tv_dia_chi);
        tvKyThanhToan = findViewById(R.id.thanh_toan_dien_tv_ky_thanh_toan);
        tvSoTien = findViewById(R.id.thanh_toan_dien_tv_amount);

        // The bill fields start read-only. Only the PD timeout path enables them, and
        // thanhToanTienDien uses tvTenKH.isEnabled() to recognise a manually entered bill.
        tvMaKH.setEnabled(false);
        tvTenKH.setEnabled(false);
        tvDiaChi.setEnabled(false);
        tvKyThanhToan.setEnabled(false);
        tvSoTien.setEnabled(false);

        tvPhi = findViewById(R.id.tranfer_money_tv_phi);
        tvAmount = findViewById(R.id.transfer_money_tv_amount);
        tvPromotionAmount = findViewById(R.id.transfer_money_tv_promotion_amount);

        edComment = findViewById(R.id.comment);
        // edMa holds the customer code. The lookup and the countdown timeout read it; the notebook
        // picker, invoice fetches and onActivityResult write it.
        edMa = findViewById(R.id.thanh_toan_dien_ed_phone);

        btnContact = findViewById(R.id.thanh_toan_dien_btn_contact);
        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The notebook row opens the saved-accounts picker, whose selection is copied into edMa.
        lnSoTay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAccUsed();
            }
        });

        btnTraCuu = findViewById(R.id.thanh_toan_dien_btn_tra_cuu);
        btnTraCuu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a countdown runs, further taps are ignored, so only one lookup is pending
                // at a time.
                if (isRunningTimer) {
                    return;
                }
                if (edMa.getText().toString().length() == 0) {
                    edMa.setError(getString(R.string.vui_long_nhap_ma_khach_hang));
                } else {
                    String maKhachHang = edMa.getText().toString();
                    // Accepted prefixes are PD, PA, PM, PH, PN, PC, PP, PQ, PE, PB and PK,
                    // compared case-sensitively. Any other code shows khong_phai_ma_dien_luc and
                    // sends nothing.
                    if (maKhachHang.startsWith("PD")
                            || maKhachHang.startsWith("PA")
                            || maKhachHang.startsWith("PM")
                            || maKhachHang.startsWith("PH")
                            || maKhachHang.startsWith("PN")
                            || maKhachHang.startsWith("PC") || maKhachHang.startsWith("PP")
                            || maKhachHang.startsWith("PQ") || maKhachHang.startsWith("PE")
                            || maKhachHang.startsWith("PB")
                            || maKhachHang.startsWith("PK")) {

                        final TienDienInfo input = new TienDienInfo();
                        input.kieuThanhToan = -1;

                        input.maKhachHang = edMa.getText().toString();

                        // Prefix to lookup type: PC, PP or PQ give MIEN_TRUNG (1), PE gives HCM
                        // (2), PD gives HN (0), PA25 gives VINH_PHUC (8), and every other accepted
                        // prefix gives TINH_KHAC (3). For example, "PA2500123" maps to 8, while
                        // "PA1200123" and "PM0100" map to 3.
                        if (input.maKhachHang.startsWith("PC") || input.maKhachHang.startsWith("PP")
                                || input.maKhachHang.startsWith("PQ")) {
                            input.kieuThanhToan = THANH_TOAN_TRA_CUU_DIEN_LUC_MIEN_TRUNG;
                        } else if (input.maKhachHang.startsWith("PE")) {
                            input.kieuThanhToan = THANH_TOAN_TRA_CUU_DIEN_LUC_HCM;
                        } else if (input.maKhachHang.startsWith("PD")) {
                            input.kieuThanhToan = THANH_TOAN_TRA_CUU_DIEN_LUC_HN;
                        } else if (input.maKhachHang.startsWith("PA25")) {
                            input.kieuThanhToan = THANH_TOAN_TRA_CUU_DIEN_LUC_VINH_PHUC;
                        } else {
                            input.kieuThanhToan = THANH_TOAN_TRA_CUU_DIEN_LUC_TINH_KHAC;
                        }

                        // user and secsion default to empty strings so a guest request still
                        // carries both fields; a logged-in account fills them with its id and
                        // session.
                        input.user = "";
                        input.secsion = "";
                        if (DataFinal.accountInfor != null) {
                            input.user = DataFinal.accountInfor.id;
                            input.secsion = DataFinal.accountInfor.secssion;
                        }

                        // TINH_KHAC codes never reach the server. The message is formatted with
                        // the code and the province name from getTenTinhThanh, which is empty when
                        // no table prefix matches.
                        if (input.kieuThanhToan == THANH_TOAN_TRA_CUU_DIEN_LUC_TINH_KHAC) {
                            String message = String.format(getString(R.string.he_thong_thanh_toan_hoa_don), input.maKhachHang, getTenTinhThanh(input.maKhachHang));
                            showAlertDialog(null, message);
                            return;
                        }

                        // The body is the Gson JSON of TienDienInfo; Gson leaves out null fields
                        // by default, so phoneContact is not sent here.
                        VMLog.d(TAG, "onClick : input.toString() : " + input.toString());
                        NetworkRequest.INSTANCE.callPostRequest(GiaoDienThanhToanTienDien.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/billing/traCuuHoaDon",
                                input.toString(), new NetworkRequestListener() {
                                    @Override
                                    public void startRequest() {
                                        showLoadingScreen();
                                    }

                                    @Override
                                    public void onSuccess(String data) {
                                        VMLog.d(TAG, "onComplete : data : " + data.toString());
                                        try {
                                            // The response is decoded by TienIch.giaiMaDuLieu
                                            // before parsing. msgCode 53 is checked on the raw
                                            // JSON first, so its msgContent is shown even when the
                                            // rest would not fit ResultTraCuu.
                                            String test = TienIch.giaiMaDuLieu(data);
                                            int msgCode = new JSONObject(test).getInt("msgCode");
                                            String msg = new JSONObject(test).getString("msgContent");
                                            if (msgCode == 53) {
                                                showAlertDialog(null, msg);
                                                return;
                                            }
                                            Gson gson = new Gson();
                                            ResultTraCuu resultTraCuu = gson.fromJson(test, ResultTraCuu.class);
                                            VMLog.d(TAG, "onComplete : data messResult: " + resultTraCuu);
                                            // On msgCode 1, result holds the lookup id. A guest
                                            // starts polling with it; a logged-in account starts
                                            // no polling here. The countdown opens in both cases
                                            // and, since the request is asynchronous, appears
                                            // right away.
                                            if (resultTraCuu.msgCode == 1) {
                                                if (DataFinal.accountInfor == null) {
                                                    String idShow = resultTraCuu.result + "";
                                                    checkTrangThaiTraCuuDien(idShow);
                                                }
                                                hienThiToastTraCuu();
                                            } else if (resultTraCuu.msgCode == 53) {
                                                showAlertDialog(null, resultTraCuu.msgContent);
                                            } else if (resultTraCuu.msgCode == 61) {
                                                btnTraCuu.setVisibility(View.GONE);
                                                btnContact.setVisibility(View.GONE);
                                                String str = resultTraCuu.msgContent;
                                                str = str.replaceAll("\n", "<br/><b>").replaceAll(":", "</b>:");
                                                llInfoHoaDon.setVisibility(View.VISIBLE);
                                                tvChiTiet.setText(Html.fromHtml("<b>" + str));
                                            } else {
                                                showAlertDialog(null, resultTraCuu.msgContent);
                                            }
                                        } catch (Exception e) {
                                            VMLog.d(TAG, "onComplete : traCuuHoaDon : e : " + e.getMessage());
                                            showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
                                        }
                                    }

                                    @Override
                                    public void finishRequest() {
                                        hideLoadingScreen();
                                    }

                                    @Override
                                    public void onError(String error) {
                                        showAlertDialog(null, getString(R.string.khong_lay_duoc_thong_tin_thanh_toan));
                                    }
                                });

                    } else {
                        showAlertDialog(null, getString(R.string.khong_phai_ma_dien_luc));
                    }
                }
            }
        });

        // These views are bound after the lookup listener is registered. The listener touches them
        // only when a response arrives, and by then onCreate has finished.
        llInfoHoaDon = findViewById(R.id.thanh_toan_dien_ll_info);
        tvChiTiet = findViewById(R.id.thanh_toan_dien_tv_chi_tiet);

        // edPhoneContact is shown for PD codes or for table rows with khuVuc 0, and its text
        // becomes phoneContact in the payment request.
        edPhoneContact = findViewById(R.id.thanh_toan_dien_e_phone_contact);

        // When the screen is opened with a non-empty "dev_b_idshow_tiendien" extra, that invoice
        // is fetched straight away and bTraCuu records that this happened.
        Bundle mbundle = getIntent().getExtras();
        if (mbundle != null) {
            String idShow = mbundle.getString("dev_b_idshow_tiendien");
            VMLog.d(TAG, "onCreate : idShow : " + idShow);
            if (idShow.length() > 0) {
                bTraCuu = true;
                layThongTinHoaDon(idShow);
            }
        }

        // initDienLuc loads the prefix table that getTenTinhThanh needs. The balance refresh that
        // follows passes an empty message; with bThanhCong false, no success dialog appears.
        initDienLuc();
        ketNoiLaySoDuTaiKhoan("");

        // Each credential callback treats an empty value as a request to start that method's
        // prompt on layoutThanhToan. A filled value sets the auth fields and pays. clickVanTay,
        // clickToken and clickKhuonMat send typeAuthenticate 0; clickSimCA sends 4.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(String mToken) {
                VMLog.d("dev_a", "layoutThanhToan clickVanTay : " + mToken);
                // checkInput runs before any prompt or payment, and thanhToanTienDien runs it
                // again before building the request.
                if (checkInput()) {
                    if (mToken.isEmpty()) {
                        layoutThanhToan.clickVanTay();
                    } else {
                        // The three auth fields must be set before thanhToanTienDien because it
                        // copies them into the request. Clearing sMaOTPConfirm keeps an earlier
                        // OTP from being sent.
                        nIndexButton = 0;
                        sTokenInput = mToken;
                        sMaOTPConfirm = "";
                        thanhToanTienDien();
                    }
                }
            }

            @Override
            public void clickToken(String mToken) {
                VMLog.d("dev_a", "layoutThanhToan clickToken : " + mToken);
                if (checkInput()) {
                    if (mToken.isEmpty()) {
                        layoutThanhToan.clickToken();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = mToken;
                        sMaOTPConfirm = "";
                        thanhToanTienDien();
                    }
                }
            }

            @Override
            public void clickSimCA(String mSIMCA) {
                VMLog.d("dev_a", "layoutThanhToan clickPKI : " + mSIMCA);
                if (checkInput()) {
                    if (mSIMCA.isEmpty()) {
                        layoutThanhToan.clickSIMCA();
                    } else {
                        //SIMCA
                        nIndexButton = 4;
                        sMaOTPConfirm = "";
                        sTokenInput = "";
                        thanhToanTienDien();
                    }
                }
            }


            @Override
            public void clickSMS(String mSms) {
                VMLog.d("dev_a", "layoutThanhToan clickSMS : " + mSms);
                // The SMS and PKI callbacks only run the validation; neither starts a payment.
                checkInput();
            }

            @Override
            public void clickPKI(String mPKI) {
                VMLog.d("dev_a", "layoutThanhToan clickPKI : " + mPKI);
                checkInput();
            }

            @Override
            public void clickKhuonMat(String mKhuonMat) {
                VMLog.d("dev_a", "layoutThanhToan clickKhuonMat : " + mKhuonMat);
                if (checkInput()) {
                    if (mKhuonMat.isEmpty()) {
                        // An empty face value opens the same prompt as the fingerprint path.
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = mKhuonMat;
                        sMaOTPConfirm = "";
                        thanhToanTienDien();
                    }
                }
            }
        });

        initEventTheDaNang();
    }

    /**
     * Binds the four multi-purpose-card auth icons; each one only shows the coming-soon toast.
     * onResume shows this panel when no account is logged in but card data exists.
     */
    void initEventTheDaNang() {
        imvPassword = findViewById(R.id.imv_the_da_nang_password);
        imvFace = findViewById(R.id.imv_the_da_nang_face);
        imvVoice = findViewById(R.id.imv_the_da_nang_voice);
        imvFingerPrint = findViewById(R.id.imv_the_da_nang_fingerprint);

        imvPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(GiaoDienThanhToanTienDien.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(GiaoDienThanhToanTienDien.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(GiaoDienThanhToanTienDien.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvFingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(GiaoDienThanhToanTienDien.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The picker is built once and reused on later taps, and onResume reloads its data while it is
     * visible.
     */
    private DiaLogShowDanhSachTaiKhoanThuongDung diaLogShowDanhSachTaiKhoanThuongDung;

    protected void searchAccUsed() {

        if (diaLogShowDanhSachTaiKhoanThuongDung == null) {
            // Selecting an entry copies its code into edMa, clears the field error and closes the
            // picker. The dialog receives the so_tay_thuong_dung title and the argument 16.
            diaLogShowDanhSachTaiKhoanThuongDung = new DiaLogShowDanhSachTaiKhoanThuongDung(this, new DiaLogShowDanhSachTaiKhoanThuongDung.DiaLogShowDanhSachTaiKhoanThuongDungListener() {
                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onDismiss() {
                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onNoAcc() {
                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onSelectItem(ObjectAddNewAccUsedInput item) {
                    edMa.setText(item.maKhachHang);
                    edMa.setError(null);
                    diaLogShowDanhSachTaiKhoanThuongDung.dismiss();
                }
            }, getString(R.string.so_tay_thuong_dung), 16);
        }
        diaLogShowDanhSachTaiKhoanThuongDung.show(getSupportFragmentManager(), "td");
    }

    /**
     * Values 0 to 3 and 8 are lookup types sent in TienDienInfo.kieuThanhToan. Values 4 to 6 and 9
     * are the payment types that getKhuVucThanhToan returns, alongside -1.
     */
    public static final int THANH_TOAN_TRA_CUU_DIEN_LUC_HN = 0;
    public static final int THANH_TOAN_TRA_CUU_DIEN_LUC_MIEN_TRUNG = 1;
    public static final int THANH_TOAN_TRA_CUU_DIEN_LUC_HCM = 2;
    public static final int THANH_TOAN_TRA_CUU_DIEN_LUC_TINH_KHAC = 3;
    public static final int THANH_TOAN_DIEN_LUC_HN = 4;
    public static final int THANH_TOAN_DIEN_LUC_MIEN_TRUNG = 5;
    public static final int THANH_TOAN_DIEN_LUC_HCM = 6;
    public static final int THANH_TOAN_DIEN_LUC_TINH_KHACH = 7;
    public static final int THANH_TOAN_TRA_CUU_DIEN_LUC_VINH_PHUC = 8;
    public static final int THANH_TOAN_DIEN_LUC_VINH_PHUC = 9;


    /**
     * Payment request body serialized by Gson. VMApp defaults to 1, and companyCode stays "" for
     * personal users but carries the account id for business users. typeAuthenticate comes from
     * nIndexButton.
     */
    public static class ThanhToanTienDienInfo {
        public String user, maKhachHang, token, otpConfirm, noiDung, companyCode = "",
                phoneContact;
        public double amount;
        public int kieuThanhToan, VMApp = 1, typeAuthenticate;
        public int appId;

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * Lookup request body sent to traCuuHoaDon; VMApp defaults to 1.
     */
    public static class TienDienInfo {
        public String user, secsion, maKhachHang, phoneContact;
        public int kieuThanhToan, VMApp = 1;

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * One invoice line inside ThongTinChiTietTienDienItem.list; each becomes a numbered block in
     * the detail HTML.
     */
    public class ThongTinChiTietTienDienList {
        public String maHoaDon, kyThanhToan, moTa, tienTe;
        public double soTien;

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * Parsed from thongTin.moTa, which is a JSON string nested inside the response. Its name,
     * address and list feed both the detail HTML and the payment fields.
     */
    public class ThongTinChiTietTienDienItem {
        public String tenKhachHang, diaChi, kyThanhToan, maKhachHang, maDienLuc, thongBaoLoi;
        public ArrayList<ThongTinChiTietTienDienList> list;
        public int total, maLoi;

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * Invoice record kept in thongTin. moTaChiTiet is always overwritten locally by parsing moTa
     * rather than taken from the response as is.
     */
    public static class ObjectTraCuuResutl {
        public String maKhachHang, moTa, saoKe, soDienThoaiXuLyThongTin;
        public int kieuThanhToan, maGiaoDich, VMApp, thongQua;
        public double amount, soTien;
        public int trangThai;
        public ThongTinChiTietTienDienItem moTaChiTiet;

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * Response envelope of layChiTietGiaoDichThanhToanInternet; only msgCode 1 carries a usable
     * result.
     */
    public static class ObjectTraCuu {
        public int msgCode;
        public String msgContent;
        public ObjectTraCuuResutl result;

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    private LinearLayout llInfoHoaDon, lnSoTay;
    private TextView tvPhi, tvAmount, tvPromotionAmount, tvChiTiet, tvDonViThanhToan;
    private EditText tvMaKH, tvTenKH, tvDiaChi, tvKyThanhToan, tvSoTien;
    private DienLuc dienLuc;
    private LinearLayout llTraCuu;
    private LinearLayout llThanhToan;
    private EditText edPhoneContact;
    /**
     * thongTin is the current bill. The pay button, hienThiThongTin, checkInput and
     * thanhToanTienDien all read it.
     */
    private ObjectTraCuuResutl thongTin;

    /**
     * One row of the dienluc.txt table: maDienLuc is matched as a prefix of the customer code,
     * tinhThanh is the label shown, and khuVuc 0 reveals the contact-phone field.
     */
    public class Result {
        public String maDienLuc, tinhThanh;
        public int khuVuc;

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    public class DienLuc {
        public ArrayList<Result> arrDienLuc = new ArrayList<>();

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * Polling response; when msgCode is 1, result.trangThai decides whether polling stops.
     */
    public class ResultCheckTrangThaiDien {
        public int msgCode, total;
        public ResultCheckTT result;
        public String msgContent;
        public double totalMoney;

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * Status payload from polling. At status 7 it is copied field by field into
     * ObjectTraCuuResutl, where vMApp lands in VMApp.
     */
    public class ResultCheckTT {
        public String maKhachHang, moTa, saoKe, soDienThoaiXuLyThongTin;
        public int kieuThanhToan, maGiaoDich, vMApp, thongQua, trangThai;
        public double amount, soTien;

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * Lookup response; the integer result is the id passed to checkTrangThaiTraCuuDien.
     */
    public class ResultTraCuu {
        public int msgCode, total, result;
        public String msgContent;
        public double totalMoney;

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /*
       Get tên tỉnh thành thanh toán
     */
    public String getTenTinhThanh(String maKhachHang) {
        // Returns the tinhThanh of the first table row, in file order, whose maDienLuc prefixes
        // the code. It returns "" for an empty table or code, or when nothing matches. If a "PA"
        // row came before a "PA25" row, "PA2501" would match "PA". It expects initDienLuc to have
        // set dienLuc.
        String tinhtp = "";
        if (dienLuc.arrDienLuc == null) {
            return tinhtp;
        }
        if (dienLuc.arrDienLuc.isEmpty()) {
            return tinhtp;
        }
        if (maKhachHang == null) {
            return tinhtp;
        }
        if (maKhachHang.isEmpty()) {
            return tinhtp;
        }
        for (int i = 0; i < dienLuc.arrDienLuc.size(); i++) {
            if (maKhachHang.startsWith(dienLuc.arrDienLuc.get(i).maDienLuc)) {
                tinhtp = dienLuc.arrDienLuc.get(i).tinhThanh;
                break;
            }
        }
        return tinhtp;
    }

    /*
        Khu vực thanh toán
     */
    private int getKhuVucThanhToan(String maKhachHang) {
        // Applies the same prefix order as the lookup but yields payment constants. PE returns 6
        // and PA25 returns 9; every prefix not listed returns -1, which thanhToanTienDien turns
        // into the thanh_toan_dien_can alert.
        if (maKhachHang.startsWith("PC") || maKhachHang.startsWith("PP") || maKhachHang.startsWith("PQ")) {
            return THANH_TOAN_DIEN_LUC_MIEN_TRUNG;
        } else if (maKhachHang.startsWith("PE")) {
            return THANH_TOAN_DIEN_LUC_HCM;
        } else if (maKhachHang.startsWith("PD")) {
            return THANH_TOAN_DIEN_LUC_HN;
        } else if (maKhachHang.startsWith("PA25")) {
            return THANH_TOAN_DIEN_LUC_VINH_PHUC;
        } else {
            return -1;
        }
    }

    /**
     * Rereads the asset on every call and replaces dienLuc. The label is filled from the first
     * prefix match, and a khuVuc of 0 also shows edPhoneContact. Matching runs only when the table
     * has more than 60 rows; otherwise the label is left untouched.
     */
    private void xuLyDonViThanhToan(String maKhachHang) {
        try {
            InputStream is = getAssets().open("dienluc.txt");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            // new String(byte[]) uses the platform default charset, which is UTF-8 on Android.
            final String tContents = new String(buffer);

            VMLog.d(TAG, "hienThiThongTin : tContents : " + tContents);
            Gson gson = new Gson();

            dienLuc = gson.fromJson(tContents, DienLuc.class);

            if (dienLuc != null && dienLuc.arrDienLuc != null && dienLuc.arrDienLuc.size() > 60) {
                VMLog.d(TAG, "hienThiThongTin : ===================> vao day");
                for (int i = 0; i < dienLuc.arrDienLuc.size(); i++) {
                    Result result = (Result) dienLuc.arrDienLuc.get(i);
                    String key = result.maDienLuc;

                    if (maKhachHang.startsWith(key)) {
                        tvDonViThanhToan.setText(result.tinhThanh);

                        if (result.khuVuc == 0) {
                            edPhoneContact.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            VMLog.d(TAG, "hienThiThongTin : e : " + e.getMessage());
            tvDonViThanhToan.setVisibility(View.GONE);
        }
    }

    /**
     * Same asset load as xuLyDonViThanhToan but without matching. Errors are swallowed, so dienLuc
     * keeps its previous value, which is null before the first successful load.
     */
    public void initDienLuc() {
        try {

            InputStream is = getAssets().open("dienluc.txt");

            byte[] buffer = new byte[is.available()];

            is.read(buffer);
            is.close();

            final String tContents = new String(buffer);

            Gson gson = new Gson();
            dienLuc = gson.fromJson(tContents, DienLuc.class);

        } catch (Exception e) {

        }
    }

    /**
     * Fills the payment panel from thongTin. It needs thongTin and thongTin.moTaChiTiet to be set,
     * which a fetched invoice or a status-7 poll provides.
     */
    private void hienThiThongTin() {

        VMLog.d(TAG, "hienThiThongTin : ===================> START");

        xuLyDonViThanhToan(thongTin.maKhachHang);

        tvMaKH.setText(thongTin.maKhachHang);
        tvTenKH.setText(thongTin.moTaChiTiet.tenKhachHang);
        tvDiaChi.setText(thongTin.moTaChiTiet.diaChi);
        tvKyThanhToan.setText(getString(R.string.ky_thanh_toan) + ": " + thongTin.moTaChiTiet.kyThanhToan);
        // The double goes through String.valueOf before formatting, so an amount of 150000 arrives
        // as "150000.0".
        tvSoTien.setText(TienIch.fomatAmount(String.valueOf(thongTin.amount)));

        // At 20,000,000 or more, tvPhi switches to phi_3300: 20,000,000 sets it, while 19,999,999
        // leaves the layout's text unchanged.
        if (thongTin.amount >= 20000000) {
            tvPhi.setText(getString(R.string.phi_3300));
        }
    }

    //Lay chi tiet hoa don theo idShow
    private void layThongTinHoaDon(String idShow) {
        // GETs the stored invoice by idShow. Unlike the billing POSTs, the reply is parsed
        // directly without giaiMaDuLieu.
        String layChiTiet = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/ThanhToanInternetService/layChiTietGiaoDichThanhToanInternet?id=" + idShow;
        NetworkRequest.INSTANCE.callGetRequest(this, layChiTiet, new NetworkRequestListener() {
            @Override
            public void startRequest() {
                showLoadingScreen();
            }

            @Override
            public void onSuccess(String data) {
                try {
                    VMLog.d(TAG, "layThongTinHoaDon : onComplete : data.toString() : " + data.toString());
                    Gson gson = new Gson();
                    ObjectTraCuu mResult = gson.fromJson(data.toString(), ObjectTraCuu.class);
                    VMLog.d(TAG, "layThongTinHoaDon :ObjectTraCuu : " + mResult.toString());
                    // On success the bill fields stay locked, the lookup and contact buttons are
                    // hidden, and moTa is parsed into moTaChiTiet before any text is built from
                    // it.
                    if (mResult.msgCode == 1) {
                        tvMaKH.setEnabled(false);
                        tvTenKH.setEnabled(false);
                        tvDiaChi.setEnabled(false);
                        tvKyThanhToan.setEnabled(false);
                        tvSoTien.setEnabled(false);

                        btnTraCuu.setVisibility(View.GONE);
                        btnContact.setVisibility(View.GONE);

                        thongTin = mResult.result;
                        ThongTinChiTietTienDienItem item = gson.fromJson(thongTin.moTa, ThongTinChiTietTienDienItem.class);
                        thongTin.moTaChiTiet = item;

                        VMLog.d(TAG, "layThongTinHoaDon :thongTin : " + thongTin.toString());

                        edMa.setText(thongTin.maKhachHang);
                        // PD codes reveal the contact-phone field, matching what khuVuc 0 rows do
                        // in xuLyDonViThanhToan.
                        if (thongTin.maKhachHang.startsWith("PD")) {
                            edPhoneContact.setVisibility(View.VISIBLE);
                        }

                        llInfoHoaDon.setVisibility(View.VISIBLE);
                        // "&nbsp;" keeps each label and value together. Invoices are numbered from
                        // 1, and the total shown is thongTin.amount, not a sum of the items.
                        String info = getString(R.string.ten_kh) + ":&nbsp;" + thongTin.moTaChiTiet.tenKhachHang + "<br/>";
                        info += getString(R.string.dia_chi) + ":&nbsp;" + thongTin.moTaChiTiet.diaChi + "<br/>";
                        for (int i = 0; i < thongTin.moTaChiTiet.list.size(); i++) {
                            info += "<br/>";
                            info += ("<b>" + (getString(R.string.financer_viewer_wallet_to_qr_hoa_don) + " " + String.valueOf((i + 1))) + "</b>:<br/>");

                            ThongTinChiTietTienDienList item1 = thongTin.moTaChiTiet.list.get(i);
                            info += (getString(R.string.so_hoa_don) + ":&nbsp;" + item1.maHoaDon + "<br/>");
                            info += getString(R.string.ky_thanh_toan) + ":&nbsp;" + item1.kyThanhToan + "<br/>";
                            info += getString(R.string.so_tien_giao_dich) + ": " + TienIch.fomatAmount(String.valueOf(item1.soTien)) + " đ<br/>";
                        }
                        info += "<br/>" + ("<b>" + getString(R.string.tong_so_tien) + ":&nbsp;" + TienIch.fomatAmount(String.valueOf(thongTin.amount)) + " đ");

                        tvChiTiet.setText(Html.fromHtml(info));
                    } else {
                        showAlertDialog(null, mResult.msgContent);
                    }

                } catch (Exception e) {
                    VMLog.d(TAG, "layThongTinHoaDon : onComplete : e : " + e.getMessage());
                    // On a parsing failure the detail block is hidden and the lookup and contact
                    // buttons return, so the user can search again.
                    llInfoHoaDon.setVisibility(View.GONE);
                    btnTraCuu.setVisibility(View.VISIBLE);
                    btnContact.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }

            // A transport error shows nothing; finishRequest still hides the loader.
            @Override
            public void onError(String error) {

            }
        });

    }

    /**
     * Every check runs, so each empty field gets its error in one pass, and the method returns
     * true only if all pass. The balance checks read DataFinal.accountInfor.amount, so they expect
     * a logged-in account.
     */
    private boolean checkInput() {
        boolean coTheThucHien = true;

        if (tvMaKH.getText().toString().isEmpty()) {
            tvMaKH.setError(getString(R.string.vui_long_nhap_ma_khach_hang));
            coTheThucHien = false;
        }

        if (tvTenKH.getText().toString().isEmpty()) {
            tvTenKH.setError(getString(R.string.nhap_ho_ten_kh));
            // false && anything is false, so once any check fails the result stays false.
            coTheThucHien = false && coTheThucHien;
        }

        if (tvDiaChi.getText().toString().isEmpty()) {
            tvDiaChi.setError(getString(R.string.nhap_dia_chi));
            coTheThucHien = false && coTheThucHien;
        }

        if (thongTin != null) {
            // A fetched bill must be strictly below the balance: an amount of 500,000 against a
            // balance of 500,000 is refused with a dialog and an immediate false.
            if (thongTin.amount >= DataFinal.accountInfor.amount) {
                showAlertDialog(null, getString(R.string.so_tien_thanh_toan_nho_hon_sodu));
                return false;
            }
        } else {
            if (tvSoTien.getText().toString().isEmpty()) {
                tvSoTien.setError(getString(R.string.vui_long_nhap_so_tien));
                coTheThucHien = false && coTheThucHien;
            } else {
                try {

                    // Non-digits are stripped, so "1.500.000 đ" becomes 1500000. Adding 3300 gives
                    // 1503300, so a balance of 1,503,300 fails and 1,503,301 passes. Text with no
                    // digits throws inside the try and skips this check.
                    Double doubleAmount = Double.valueOf(tvSoTien.getText().toString().replaceAll("\\D",""));
                    if ((doubleAmount+3300) >= DataFinal.accountInfor.amount) {
                        tvSoTien.setError(getString(R.string.so_tien_chuyen_di_phai_nho_hon_sodu_tk));
                        coTheThucHien = false && coTheThucHien;
                    }

                } catch (Exception e) {
                }
            }
        }

        if (edtPhoneRecieveMessage.getVisibility() == View.VISIBLE) {
            String phone = edtPhoneRecieveMessage.getText().toString().trim();

            // The trimmed phone must have at least 10 characters; anything shorter marks the field
            // with an error.
            if (phone.length() < 10) {
                edtPhoneRecieveMessage.setError(getString(R.string.vui_long_nhap_sdt_nhan_thong_bao));
                coTheThucHien = false && coTheThucHien;
            }

        }

        return coTheThucHien;
    }

    /**
     * Builds and posts the payment. If no bill was fetched and the fields are editable, as after
     * the PD timeout, thongTin is created from the typed code and amount only.
     */
    private void thanhToanTienDien() {
        VMLog.d(TAG, "thanhToanTienDien : ===============> START");

        if (checkInput()) {
            if (thongTin == null && tvTenKH.isEnabled()) {
                thongTin = new ObjectTraCuuResutl();
                thongTin.maKhachHang = tvMaKH.getText().toString().trim();
                try {

                    thongTin.amount = Double.valueOf(tvSoTien.getText().toString().replaceAll("\\D",""));

                } catch (Exception e) {
                }
            }

            ThanhToanTienDienInfo input = new ThanhToanTienDienInfo();
            input.user = DataFinal.accountInfor.id;
            // When TienIch.bCaNhan is false, user becomes walletLogin and companyCode the account
            // id; otherwise user is the account id and companyCode stays "".
            if (!TienIch.bCaNhan) {
                input.user = DataFinal.accountInfor.walletLogin;
                input.companyCode = DataFinal.accountInfor.id;
            }
            input.maKhachHang = thongTin.maKhachHang;
            input.kieuThanhToan = getKhuVucThanhToan(thongTin.maKhachHang);
            input.amount = thongTin.amount;
            input.appId = GMCUtil.APP_ID;
            input.token = sTokenInput;
            input.otpConfirm = sMaOTPConfirm;
            input.typeAuthenticate = nIndexButton;
            input.noiDung = edComment.getText().toString();
            input.phoneContact = edPhoneContact.getText().toString();

            // An unknown region stops the payment after the request object is built but before
            // anything is sent.
            if (input.kieuThanhToan == -1) {

                showAlertDialog(null, getString(R.string.thanh_toan_dien_can));
                return;
            }
            VMLog.d(TAG, "ThanhToanTienDienInfo : " + input.toString());
            // Nothing shows a loader when the request starts, but finishRequest hides it anyway.
            NetworkRequest.INSTANCE.callPostRequest(this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/billing/thanhToanHoaDon",
                    input.toString(), new NetworkRequestListener() {
                        @Override
                        public void startRequest() {
                        }

                        @Override
                        public void onSuccess(String data) {
                            // The reply is decoded with giaiMaDuLieu. msgCode 1 marks success, 26
                            // offers to open LoginMainActivity, and any other code shows
                            // msgContent.
                            String test = TienIch.giaiMaDuLieu(data);
                            final Gson gson = new Gson();
                            MessResult mResult = gson.fromJson(test, MessResult.class);

                            if (mResult != null) {

                                if (mResult.msgCode == 1) {
                                    bThanhCong = true;

                                    final String content = mResult.msgContent;

                                    // The Handler is bound to the calling thread's looper. After
                                    // 500 ms the balance is refreshed, and that callback shows the
                                    // success dialog with this msgContent.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ketNoiLaySoDuTaiKhoan(content);
                                        }
                                    }, 500);
                                } else if (mResult.msgCode == 26) {
                                    showConfirmLoginAlertDialog(GiaoDienThanhToanTienDien.this, mResult.msgContent, getString(R.string.ok), getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(GiaoDienThanhToanTienDien.this, LoginMainActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                                } else {
                                    showAlertDialog(null, mResult.msgContent);
                                }
                            }
                        }

                        @Override
                        public void finishRequest() {
                            hideLoadingScreen();
                        }

                        @Override
                        public void onError(String error) {
                            showAlertDialog(null, error);
                        }
                    });

        }
    }

    /**
     * Set to true by handlePushResponse whenever a push other than "13" arrives.
     */
    private boolean bPushInfo = false;

    /**
     * Does nothing without a logged-in account id. Otherwise it GETs getAmount and copies
     * promotionStatus, amount and promotionTotal into DataFinal.accountInfor when msgCode is 1.
     */
    private void ketNoiLaySoDuTaiKhoan(final String sMess) {
        if (DataFinal.accountInfor == null || DataFinal.accountInfor.id == null) {
            return;
        }

        String s = NetworkRequest.INSTANCE.getROOT_URL() + "getAmount?id=" + DataFinal.accountInfor.id;
        NetworkRequest.INSTANCE.callGetRequest(this, s, new NetworkRequestListener() {
            @Override
            public void startRequest() {
                showLoadingScreen();
            }

            @Override
            public void onSuccess(String data) {
                // The success dialog is shown before parsing, so it appears even if the balance
                // reply cannot be read; dismissing it runs onBackPressed.
                if (bThanhCong)
                    alertSuccess(sMess);
                boolean bSuccess = false;
                try {
                    VMLog.d(TAG, "onComplete : ketNoiLaySoDuTaiKhoan : data : " + data.toString());

                    Gson gson = new Gson();
                    TransferMoneyActivity.AmountResult amountResult = gson.fromJson(data.toString(), TransferMoneyActivity.AmountResult.class);
                    if (amountResult.msgCode == 1) {
                        bSuccess = true;
                        DataFinal.accountInfor.promotionStatus = amountResult.result.promotionStatus;
                        DataFinal.accountInfor.amount = amountResult.result.amount;
                        DataFinal.accountInfor.promotionTotal = amountResult.result.promotionTotal;
                    }
                } catch (Exception e) {
                    bSuccess = false;
                }
                // bLayAmount records whether the latest balance refresh succeeded.
                bLayAmount = bSuccess;
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * bTraCuu marks a screen opened with an invoice id; bThanhCong becomes true after a paid bill
     * and makes the next balance refresh show the success dialog.
     */
    private boolean bTraCuu = false, bLayAmount = false, bThanhCong = false;
    private ImageView imvPassword, imvFace, imvVoice, imvFingerPrint;
    private LayoutThanhToan layoutThanhToan;
    private LinearLayout layoutXacThucTheDaNang;
    private int nIndexButtonGia = -1;
    /**
     * nIndexButton becomes typeAuthenticate, while sTokenInput and sMaOTPConfirm become token and
     * otpConfirm in the payment request.
     */
    private int nIndexButton = 0;
    private String sMaOTPConfirm = "", sTokenInput = "";
    private EditText edMa;
    private Button btnTraCuu;
    private EditTextEx edComment, edtPhoneRecieveMessage;

    private CountDownTienDienDialog countDownTienDienDialog;
    /**
     * While true, the lookup button ignores taps; every path that closes the countdown resets it.
     */
    private boolean isRunningTimer = false;

    /**
     * Builds a new countdown dialog on each lookup, replacing the previous reference, with the
     * lookup title and an empty message.
     */
    private void hienThiToastTraCuu() {
        String sTile = getString(R.string.title_tra_cuu_dien),
                sMess = "";
        // isRunningTimer stays true until polling, back, a push or the timeout clears it.
        isRunningTimer = true;
        countDownTienDienDialog = CountDownTienDienDialog.newInstance(sTile, sMess);

        countDownTienDienDialog.setCynelinLoadingDialogListener(new CountDownTienDienDialog.CynelinLoadingDialogListener() {
            @Override
            public void onDimiss() {

            }

            @Override
            public void onTimeOut() {
                // The code is read when the timer expires, not when the lookup started, so edits
                // made during the countdown are what get used.
                String maKhachHang = edMa.getText().toString();
                VMLog.d(TAG, "onFinish : maKhachHang : " + maKhachHang);
                // The lookup button takes taps again. Only PD codes get the manual fallback. When
                // the countdown expires, the bill fields become editable and the screen moves to
                // the payment view with the typed code. For other prefixes nothing else changes.
                isRunningTimer = false;
                if (maKhachHang.startsWith("PD")) {
                    // Het thoi gian cho: cho nhap tay thong tin hoa don
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvMaKH.setEnabled(true);
                            tvTenKH.setEnabled(true);
                            tvDiaChi.setEnabled(true);
                            tvKyThanhToan.setEnabled(true);
                            tvSoTien.setEnabled(true);
                            isRunningTimer = false;
                            tvMaKH.setText(maKhachHang);
                            // thongTin stays null on this path, so a later payment rebuilds it
                            // from the typed fields; xuLyDonViThanhToan fills the unit label and
                            // may reveal the contact phone.
                            xuLyDonViThanhToan(maKhachHang);
                            llTraCuu.setVisibility(View.GONE);
                            llThanhToan.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        countDownTienDienDialog.show(this.getSupportFragmentManager(), "countdown");
    }

    /**
     * Shows the payment result; closing the dialog runs onBackPressed and leaves the screen.
     */
    private void alertSuccess(String msg) {
        AlertDialog alertDialog = new AlertDialog(msg, new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean isCallPhone) {
                onBackPressed();
            }
        });
        alertDialog.show(getSupportFragmentManager(), "alertSuccess");
    }

    /**
     * Polls the lookup status by id. Statuses 6 and 8 end polling with an alert, 7 ends it and
     * builds the bill, and any other status sends the next request as soon as the reply arrives.
     * An error reply, a non-1 msgCode or an exception also ends polling.
     */
    public void checkTrangThaiTraCuuDien(final String maGiaoDich) {
        /*
            Check trang thai tra cuu dien
         */
        VMLog.d(TAG, "checkTrangthai maGiaoDich: " + maGiaoDich);
        String layChiTietThanhToanTraCuuHoaDon = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/billing/getChiTietThongTinTraCuuHoaDon?maGiaoDich=" + maGiaoDich;
        NetworkRequest.INSTANCE.callGetRequest(this, layChiTietThanhToanTraCuuHoaDon, new NetworkRequestListener() {
            @Override
            public void startRequest() {
                showLoadingScreen();
            }

            @Override
            public void onSuccess(String data) {
                VMLog.d(TAG, "onComplete : data : " + data.toString());

                try {
                    Gson gson = new Gson();
                    ResultCheckTrangThaiDien resultCheckTrangThaiDien = gson.fromJson(data.toString(), ResultCheckTrangThaiDien.class);
                    if (resultCheckTrangThaiDien.msgCode == 1) {
                        if (resultCheckTrangThaiDien.result.trangThai == 6) {
                            //Ma khong dung
                            btnTraCuu.setEnabled(true);

                            // Each terminal branch closes the loader and countdown and clears
                            // isRunningTimer before alerting, so the lookup button works again.
                            hideLoadingScreen();
                            if (countDownTienDienDialog != null) {
                                countDownTienDienDialog.dismiss();
                            }
                            isRunningTimer = false;
                            showAlertDialog(null, getString(R.string.ma_khong_dung));

                        } else if (resultCheckTrangThaiDien.result.trangThai == 8) {
                            //Da thanh toan
                            btnTraCuu.setEnabled(true);

                            hideLoadingScreen();
                            if (countDownTienDienDialog != null) {
                                countDownTienDienDialog.dismiss();
                            }
                            isRunningTimer = false;
                            showAlertDialog(null, getString(R.string.ma_da_thanh_toan));
                        } else if (resultCheckTrangThaiDien.result.trangThai == 7) {

                            hideLoadingScreen();
                            if (countDownTienDienDialog != null) {
                                countDownTienDienDialog.dismiss();
                            }
                            isRunningTimer = false;
                            // If a bill is already held, for example from a push, status 7 only
                            // closes the countdown and keeps the existing bill.
                            if (thongTin == null) {
                                thongTin = new ObjectTraCuuResutl();
                                thongTin.maGiaoDich = resultCheckTrangThaiDien.result.maGiaoDich;
                                thongTin.kieuThanhToan = resultCheckTrangThaiDien.result.kieuThanhToan;
                                thongTin.maKhachHang = resultCheckTrangThaiDien.result.maKhachHang;
                                thongTin.moTa = resultCheckTrangThaiDien.result.moTa;
                                thongTin.amount = resultCheckTrangThaiDien.result.amount;
                                thongTin.soTien = resultCheckTrangThaiDien.result.soTien;
                                thongTin.trangThai = resultCheckTrangThaiDien.result.trangThai;
                                thongTin.thongQua = resultCheckTrangThaiDien.result.thongQua;
                                thongTin.saoKe = resultCheckTrangThaiDien.result.saoKe;
                                thongTin.soDienThoaiXuLyThongTin = resultCheckTrangThaiDien.result.soDienThoaiXuLyThongTin;
                                thongTin.VMApp = resultCheckTrangThaiDien.result.vMApp;

                                tvMaKH.setEnabled(false);
                                tvTenKH.setEnabled(false);
                                tvDiaChi.setEnabled(false);
                                tvKyThanhToan.setEnabled(false);
                                tvSoTien.setEnabled(false);

                                btnTraCuu.setVisibility(View.GONE);
                                btnContact.setVisibility(View.GONE);

                                Gson gson1 = new Gson();
                                ThongTinChiTietTienDienItem item1 = gson1.fromJson(thongTin.moTa, ThongTinChiTietTienDienItem.class);
                                thongTin.moTaChiTiet = item1;

                                VMLog.d(TAG, "layThongTinHoaDon :thongTin : " + thongTin.toString());

                                edMa.setText(thongTin.maKhachHang);
                                if (thongTin.maKhachHang.startsWith("PD")) {
                                    edPhoneContact.setVisibility(View.VISIBLE);
                                }

                                llInfoHoaDon.setVisibility(View.VISIBLE);
                                // Builds the same HTML as layThongTinHoaDon: name and address
                                // first, then a numbered block per invoice line, then
                                // thongTin.amount as the total.
                                String info = getString(R.string.ten_kh) + ":&nbsp;" + thongTin.moTaChiTiet.tenKhachHang + "<br/>";
                                info += getString(R.string.dia_chi) + ":&nbsp;" + thongTin.moTaChiTiet.diaChi + "<br/>";
                                for (int i = 0; i < thongTin.moTaChiTiet.list.size(); i++) {
                                    info += "<br/>";
                                    info += ("<b>" + (getString(R.string.financer_viewer_wallet_to_qr_hoa_don) + " " + String.valueOf((i + 1))) + "</b>:<br/>");

                                    ThongTinChiTietTienDienList item2 = thongTin.moTaChiTiet.list.get(i);
                                    info += (getString(R.string.so_hoa_don) + ":&nbsp;" + item2.maHoaDon + "<br/>");
                                    info += getString(R.string.ky_thanh_toan) + ":&nbsp;" + item2.kyThanhToan + "<br/>";
                                    info += getString(R.string.so_tien_giao_dich) + ": " + TienIch.fomatAmount(String.valueOf(item2.soTien)) + " đ<br/>";
                                }
                                info += "<br/>" + ("<b>" + getString(R.string.tong_so_tien) + ":&nbsp;" + TienIch.fomatAmount(String.valueOf(thongTin.amount)) + " đ");

                                tvChiTiet.setText(Html.fromHtml(info));
                            }
                        } else {
                            //check lai
                            checkTrangThaiTraCuuDien(maGiaoDich);
                        }
                    } else {
                        // A non-1 msgCode ends polling and shows the server's msgContent.
                        btnTraCuu.setEnabled(true);
                        hideLoadingScreen();
                        if (countDownTienDienDialog != null) {
                            countDownTienDienDialog.dismiss();
                        }
                        isRunningTimer = false;
                        showAlertDialog(null, resultCheckTrangThaiDien.msgContent);
                    }
                } catch (Exception e) {
                    // On a parsing failure the loader is left to finishRequest, which runs after
                    // this callback.
                    btnTraCuu.setEnabled(true);
                    showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
                    if (countDownTienDienDialog != null) {
                        countDownTienDienDialog.dismiss();
                    }
                    isRunningTimer = false;
                }
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }

            // A transport error ends polling with the generic status alert.
            @Override
            public void onError(String error) {
                btnTraCuu.setEnabled(true);
                if (countDownTienDienDialog != null) {
                    countDownTienDienDialog.dismiss();
                }
                isRunningTimer = false;
                showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The parent handling runs first; afterwards a running countdown is dismissed and the flag
        // cleared. The action-bar tap and alertSuccess both come through here.
        super.onBackPressed();
        if (isRunningTimer) {
            if (countDownTienDienDialog != null) {
                countDownTienDienDialog.dismiss();
            }
            isRunningTimer = false;
        }
    }

    /**
     * Push payload shape read by handlePushResponse: a top-level "aps" object holding a
     * NoiDungTraCuu.
     */
    public static class KetQuaTraCuu {
        public NoiDungTraCuu aps = new NoiDungTraCuu();

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    public static class NoiDungTraCuu {
        public String sound = "default";
        public String alertId = "";
        public String alert = "";
        public String alertContent = "";
        public String nameAlias = "";
        public long time = 0;
        public int funcID;
        public int appId;
        /**
         * A non-empty idShow makes handlePushResponse fetch that invoice; an empty one shows
         * alertContent instead.
         */
        public String idShow; //id hoa don
        public int badge, status = 0, statusShow, typeShow, totalFunc;

        @Override
        public String toString() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * A content string equal to "13", ignoring case, is dropped before any state changes. Any
     * other push closes a running countdown, then either fetches the invoice named by aps.idShow
     * or shows aps.alertContent; parsing errors are only logged.
     */
    @Override
    public void handlePushResponse(String content) {
        super.handlePushResponse(content);
        VMLog.d(TAG, "handlePushResponse : id : " + content);

        if (content.equalsIgnoreCase("13")) {
            return;
        }
        bPushInfo = true;
        if (isRunningTimer) {
            if (countDownTienDienDialog != null) {
                countDownTienDienDialog.dismiss();
            }
            isRunningTimer = false;
        }
        try {
            Gson gson = new Gson();
            KetQuaTraCuu ketQuaTraCuu = gson.fromJson(content, KetQuaTraCuu.class);
            VMLog.d(TAG, "handlePushResponse : info.aps.idShow : " + ketQuaTraCuu.aps.idShow);
            if (ketQuaTraCuu.aps.idShow.isEmpty()) {
                showAlertDialog(null, ketQuaTraCuu.aps.alertContent);
            } else {
                layThongTinHoaDon(String.valueOf(ketQuaTraCuu.aps.idShow));
            }
        } catch (Exception e) {
            VMLog.d(TAG, "handlePushResponse : e : " + e.getMessage());

        }
    }

    /**
     * A "receiver" extra returned for GET_TRANSFER_ACCOUNT fills edMa. Request code 12346 with an
     * account present reopens the notebook picker and hides the notification phone field; the
     * balance is refreshed unless TienIch.bThayDoi is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VMLog.d(TAG, "onActivityResult : resultCode : " + resultCode);

        if (data != null) {
            String accountNumber = data.getStringExtra("receiver");
            if (accountNumber != null && requestCode == TransferMoneyActivity.GET_TRANSFER_ACCOUNT) {
                edMa.setText(accountNumber);
            }
        }

        if (requestCode == 12346) {
            if (DataFinal.accountInfor == null) {

            } else {
                //handle so tay
                searchAccUsed();
                edtPhoneRecieveMessage.setVisibility(View.GONE);
                if (!TienIch.bThayDoi) {
                    ketNoiLaySoDuTaiKhoan("");
                }
            }
        }
    }

    /**
     * Restarts the flipper and reloads the picker if it is showing, then picks the auth panel: an
     * account shows layoutThanhToan, card data alone shows the card panel, and with neither both
     * panels keep their current visibility.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (vfSotay != null) {
            vfSotay.startFlipping();
        }

        if (diaLogShowDanhSachTaiKhoanThuongDung != null) {
            if (diaLogShowDanhSachTaiKhoanThuongDung.isVisible()) {
                diaLogShowDanhSachTaiKhoanThuongDung.loadData();
            }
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
     * Stops the flipper started in onResume, so it flips only while the screen is in front.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (vfSotay != null) {
            vfSotay.stopFlipping();
        }
    }

    /**
     * vfSotay is the notebook flipper started and stopped with the screen's resume and pause.
     */
    private ViewFlipper vfSotay;
}
