/*
 * Runs the screen that looks up and pays a water bill. The lookup button POSTs the customer code
 * and the chosen provider. On msgCode 1 a countdown dialog opens. If no account is set,
 * checkTrangThaiTraCuuDien also polls the status endpoint until it reaches a final state;
 * otherwise a push in handlePushResponse ends the wait and loads the bill through
 * layThongTinHoaDon. A found bill is kept in thongTin and shown as an HTML summary, and the pay
 * button copies it into the payment panel. Authentication callbacks from LayoutThanhToan set
 * nIndexButton, sTokenInput and sMaOTPConfirm before thanhToanTienDien validates and POSTs, and a
 * successful payment refreshes the balance before the success alert.
 */
package com.cynelin.vivimass.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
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
import com.cynelin.vivimass.model.KetQuaTraCuu;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput;
import com.cynelin.vivimass.model.ObjectTraCuu;
import com.cynelin.vivimass.model.ObjectTraCuuResutl;
import com.cynelin.vivimass.model.ThongTinChiTietTienDienItem;
import com.cynelin.vivimass.model.ThongTinChiTietTienDienList;
import com.cynelin.vivimass.model.TienDienInfo;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;

/**
 * mPrefs, the loading screen, the alert helpers and handlePushResponse are all inherited, so
 * BaseActivity (or its parents) must provide them.
 */
public class PaymentWaterActivity extends BaseActivity {

    private ImageView btnGioiThieu;
    private TextView   tvHuongDan;
    private LinearLayout llTraCuu, llThanhToan, llInfoHoaDon,lnSoTay;
    private ViewFlipper vfSotay;
    private ImageView imvHinhNen;
    /**
     * tvChiTiet receives the HTML bill summary built by the status poll, the code-61 reply and
     * layThongTinHoaDon.
     */
    private TextView tvDonViThanhToan, tvChiTiet, tvTimeCount, tvTimeCountEmail, tvAmount, tvPromotionAmount, tvPhi;
    /**
     * These payment fields start disabled. Only onTimeOut for a code starting with "PD" enables
     * them, and that is when the user types the bill by hand.
     */
    private EditText  tvMaKH, tvTenKH, tvDiaChi, tvKyThanhToan, tvSoTien, edMa, edPhoneContact;
    private EditTextEx edtPhoneRecieveMessage;
    private Button btnTraCuu;
    private ImageView btnContact;
    private String TAG = "PaymentWaterActivity";
    private CountDownTienDienDialog countDownTienDienDialog;
    /**
     * bThanhCong is set after a successful payment and makes the next balance reply show the
     * success alert. bLayAmount records whether the last balance reply parsed with msgCode 1.
     * bTraCuu is set when the screen opens with a transaction id.
     */
    private boolean bTraCuu = false, bLayAmount = false, bThanhCong = false;
    /**
     * Set by every push except the one whose payload is "13".
     */
    private boolean bPushInfo = false;
    /**
     * The bill being paid. It is null until a status poll, a push or the launch extra fills it.
     * While it is null, checkInput checks the typed amount instead, and thanhToanTienDien may
     * build a bill from the form.
     */
    private ObjectTraCuuResutl thongTin;
    private boolean isRunningTimer = false; // dùng để check xem có đang đếm giờ hay không
    private EditTextEx edComment;
    private Spinner spinNcc;
    /**
     * Sent as typeAuthenticate. The authentication callbacks set it to 0 or 4 just before paying.
     */
    private int nIndexButton = 0;
    /**
     * Sent as otpConfirm and token in the payment request. Each callback resets both before
     * calling thanhToanTienDien.
     */
    private String sMaOTPConfirm = "", sTokenInput = "";

    private ImageView imvPassword, imvFace, imvVoice, imvFingerPrint;
    private LinearLayout layoutXacThucTheDaNang;
    /**
     * Shown by onResume when an account is logged in. Its callbacks drive the payment.
     */
    private LayoutThanhToan layoutThanhToan;

    /**
     * Built on first use in searchAccUsed and reused afterwards, so onResume can reload it while
     * it is visible.
     */
    private DiaLogShowDanhSachTaiKhoanThuongDung diaLogShowDanhSachTaiKhoanThuongDung;
    private LinearLayout panelComit;

    @Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_water);

        imvHinhNen = findViewById(R.id.imvHinhNen);
        // An empty stored URL falls back to the bundled background drawable. Any other value is
        // loaded by Glide as a URL.
        String url = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), "");
        if (url.isEmpty()) {
            Glide.with(this).load(R.drawable.bg_home).into(imvHinhNen);
        } else {
            Glide.with(this).load(url).into(imvHinhNen);
        }

        layoutThanhToan = findViewById(R.id.layoutThanhToan);
        layoutXacThucTheDaNang = findViewById(R.id.layoutXacThucTheDaNang);
        edtPhoneRecieveMessage = findViewById(R.id.ed_phone_recieve_message);
        // Hidden at start. checkInput only demands a phone number while this field is visible.
        edtPhoneRecieveMessage.setVisibility(View.GONE);

	    ((RelativeLayout) findViewById(R.id.thanh_toan_dien_rl_actionbar)).setOnClickListener(new View.OnClickListener() {

            // Tapping the action bar behaves like the back key, which also stops a running
            // countdown.
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });

	    ((Button) findViewById(R.id.thanh_toan_dien_btn_thanh_toan)).setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                // Paying needs a bill that has been looked up. Without thongTin the tap does
                // nothing and the lookup panel stays in place.
                if (llTraCuu == null || llThanhToan == null) {
                    return;
                }
                if (thongTin == null) {
                    return;
                }
                llTraCuu.setVisibility(View.GONE);
                llThanhToan.setVisibility(View.VISIBLE);
                // Copies the bill into the now visible payment fields. This relies on
                // thongTin.moTaChiTiet having been parsed by whichever path filled thongTin.
                hienThiThongTin();
            }
        });
        btnGioiThieu = findViewById(R.id.img_save_alert_goto);
        btnGioiThieu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is empty. The dialog only shows the page named by the second
                // argument.
                DialogGioiThieu dialog = new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                    @Override
                    public void clickOnWebViewListener(int position) {

                    }
                },"gioithieu/hd_tt_nuoc");
                dialog.show(getSupportFragmentManager(), "gt");
            }
        });
        spinNcc = findViewById(R.id.chon_ncc_nuoc_spin_option);
        lnSoTay = findViewById(R.id.ln_tai_khoan_hoa_don);
        vfSotay = findViewById(R.id.vfSotay);
        llTraCuu = findViewById(R.id.thanh_toan_dien_ll_tra_cuu);
        llThanhToan = findViewById(R.id.thanh_toan_dien_ll_thanh_toan);
        tvHuongDan = findViewById(R.id.thanh_toan_tv_huong_dan);
        tvDonViThanhToan = findViewById(R.id.thanh_toan_dien_tv_co_quan);
        tvMaKH = findViewById(R.id.thanh_toan_dien_tv_ma_kh);
        tvTenKH = findViewById(R.id.thanh_toan_dien_tv_ten_kh);
        tvDiaChi = findViewById(R.id.thanh_toan_dien_tv_dia_chi);
        tvKyThanhToan = findViewById(R.id.thanh_toan_dien_tv_ky_thanh_toan);
        tvSoTien = findViewById(R.id.thanh_toan_dien_tv_so_tien);
        tvMaKH.setEnabled(false);
        tvTenKH.setEnabled(false);
        tvDiaChi.setEnabled(false);
        tvKyThanhToan.setEnabled(false);
        tvSoTien.setEnabled(false);
        tvPhi = findViewById(R.id.tranfer_money_tv_phi);
        tvTimeCount = findViewById(R.id.cynelin_thanh_toan_tv_count_time);
        tvAmount = findViewById(R.id.transfer_money_tv_amount);
        tvPromotionAmount = findViewById(R.id.transfer_money_tv_promotion_amount);
        edComment = findViewById(R.id.comment);
	    edMa = findViewById(R.id.thanh_toan_dien_ed_phone);
	    btnContact = findViewById(R.id.thanh_toan_dien_btn_contact);
        btnContact.setOnClickListener(new View.OnClickListener() {

            // Does nothing on tap. The button is only hidden or shown by the lookup paths.
            @Override public void onClick(View v) {
            }
        });

        lnSoTay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the saved-accounts book, whose selection fills edMa and the provider
                // spinner.
                searchAccUsed();
            }
        });

        btnTraCuu = findViewById(R.id.thanh_toan_dien_btn_tra_cuu);
        btnTraCuu.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                // Taps are ignored while a countdown is running, so a second lookup cannot start
                // on top of it.
                if (isRunningTimer) {
                    return;
                }
                if (edMa.getText()
                    .toString()
                    .length() == 0) {
                    edMa.setError(getString(R.string.vui_long_nhap_ma_khach_hang));
                    return;
                }
                String sMa = edMa.getText()
                    .toString();
                TienDienInfo input = new TienDienInfo();
                // The provider code comes from TienIch.arrTraCuuNhaCCNuoc at the spinner's index,
                // so that array must list providers in the spinner's order.
                input.kieuThanhToan = TienIch.arrTraCuuNhaCCNuoc[spinNcc.getSelectedItemPosition()];
                input.maKhachHang = edMa.getText()
                    .toString()
                    .trim();
                // User and session default to empty strings, so an anonymous lookup still sends
                // both keys. The request body is input.toString().
                input.user = "";
                input.secsion = "";
                if (DataFinal.accountInfor != null) {
                    input.user = DataFinal.accountInfor.id;
                    input.secsion = DataFinal.accountInfor.secssion;
                }
                VMLog.e(TAG, "onClick : input.maKhachHang : " + input.maKhachHang);
                NetworkRequest.INSTANCE.callPostRequest(PaymentWaterActivity.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/billing/traCuuHoaDon", input.toString(), new NetworkRequestListener() {

                    @Override public void onSuccess(String result) {
                        VMLog.e(TAG, "onComplete : data : " + result.toString());
                        try {
                            // The lookup reply goes through TienIch.giaiMaDuLieu before Gson
                            // parses it into ResultTraCuu.
                            result = TienIch.giaiMaDuLieu(result);
                            Gson gson = new Gson();
                            GiaoDienThanhToanTienDien.ResultTraCuu resultTraCuu = gson.fromJson(result, GiaoDienThanhToanTienDien.ResultTraCuu.class);
                            // On msgCode 1 the result is a transaction code. It is polled here
                            // only when no account is set, but the countdown starts in both cases.
                            if (resultTraCuu.msgCode == 1) {
                                if (DataFinal.accountInfor == null) {
                                    checkTrangThaiTraCuuDien(resultTraCuu.result + "");
                                }
                                hienThiToastTraCuu();
                            } else if (resultTraCuu.msgCode == 61) {
                                btnTraCuu.setVisibility(View.GONE);
                                btnContact.setVisibility(View.GONE);
                                String instrucion = resultTraCuu.msgContent.replaceAll("\n", "<br/><b>")
                                    .replaceAll(":", "</b>:");
                                llInfoHoaDon.setVisibility(View.VISIBLE);
                                tvChiTiet.setText(Html.fromHtml("<b>" + instrucion));
                            } else {
                                showAlertDialog(null, resultTraCuu.msgContent);
                            }
                        } catch (Exception e) {
                            showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
                        }
                    }

                    @Override public void startRequest() {
                        showLoadingScreen();
                    }

                    @Override public void finishRequest() {
                        hideLoadingScreen();
                    }

                    @Override public void onError(String eror) {
                        showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
                    }
                });
            }
        });
        // These views are looked up before the launch extra can call layThongTinHoaDon, whose
        // callback writes to them. The lookup listener above only runs after onCreate returns.
        llInfoHoaDon = findViewById(R.id.thanh_toan_dien_ll_info);
        tvChiTiet = findViewById(R.id.thanh_toan_dien_tv_chi_tiet);
        edPhoneContact = findViewById(R.id.thanh_toan_dien_e_phone_contact);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String idShow = bundle.getString("devuser_idshow_tien_nuoc");
            VMLog.e(TAG, "onCreate : idShow : " + idShow);
            // A non-empty transaction id in the extra skips the manual lookup and loads that bill
            // straight away.
            if (idShow.length() > 0) {
                bTraCuu = true;
                layThongTinHoaDon(idShow);
            }
        }
        // Refreshes the cached balance with an empty message. bThanhCong is still false here, so
        // no alert appears.
        ketNoiLaySoDuTaiKhoan("");

        // Every callback runs checkInput first. An empty token asks the layout to start that
        // method again. A non-empty token sets the authentication fields and pays.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {

            @Override public void clickVanTay(String token) {
                VMLog.d("devlog", "layoutThanhToan clickVanTay");
                if (checkInput()) {
                    if (token.isEmpty()) {
                        layoutThanhToan.clickVanTay();
                    } else {
                        // Fingerprint, token and face all send typeAuthenticate 0 with the
                        // received token.
                        nIndexButton = 0;
                        sTokenInput = token;
                        sMaOTPConfirm = "";
                        thanhToanTienDien();
                    }
                }
            }

            @Override public void clickToken(String token) {
                VMLog.d("devlog", "layoutThanhToan clickToken");
                if (checkInput()) {
                    if (!token.isEmpty()) {
                        nIndexButton = 0;
                        sTokenInput = token;
                        sMaOTPConfirm = "";
                        thanhToanTienDien();
                    } else {
                        layoutThanhToan.clickToken();
                    }
                }
            }

            @Override public void clickSimCA(String token) {
                VMLog.d("devlog", "layoutThanhToan clickPKI");
                if (checkInput()) {
                    if (!token.isEmpty()) {
                        // SIM CA sends typeAuthenticate 4 and clears sTokenInput, so the token it
                        // received is not forwarded.
                        nIndexButton = 4;
                        sMaOTPConfirm = "";
                        sTokenInput = "";
                        thanhToanTienDien();
                    } else {
                        layoutThanhToan.clickSIMCA();
                    }
                }
            }

            @Override public void clickSMS(String sms) {
                VMLog.d("devlog", "layoutThanhToan clickSMS");
                // SMS and PKI only run validation. They start no payment request.
                checkInput();
            }

            @Override public void clickPKI(String mPKI) {
                VMLog.d("devlog", "layoutThanhToan clickPKI");
                checkInput();
            }

            @Override public void clickKhuonMat(String token) {
                VMLog.d("devlog", "layoutThanhToan clickKhuonMat");
                if (checkInput()) {
                    if (token.isEmpty()) {
                        // An empty token from the face callback restarts the fingerprint flow
                        // through clickVanTay.
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = token;
                        sMaOTPConfirm = "";
                        thanhToanTienDien();
                    }
                }
            }
        });

	    // Wires the card-authentication icons shown in place of layoutThanhToan when only card
	    // data is present.
	    initEventTheDaNang();
    }

    /**
     * All four icons only show the same "coming soon" toast. None of them starts a payment.
     */
    void initEventTheDaNang() {
        imvPassword = findViewById(R.id.imvPassword);
        imvFace = findViewById(R.id.imvFace);
        imvVoice = findViewById(R.id.imvVoice);
        imvFingerPrint = findViewById(R.id.imvFingerPrint);

        imvPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(PaymentWaterActivity.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(PaymentWaterActivity.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(PaymentWaterActivity.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvFingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(PaymentWaterActivity.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the saved-accounts dialog once, with a title and the number 29 passed through to it,
     * then shows it on every call.
     */
    protected void searchAccUsed() {
       if( diaLogShowDanhSachTaiKhoanThuongDung == null) {
           diaLogShowDanhSachTaiKhoanThuongDung = new DiaLogShowDanhSachTaiKhoanThuongDung(this, new DiaLogShowDanhSachTaiKhoanThuongDung.DiaLogShowDanhSachTaiKhoanThuongDungListener() {
               @Override
               public void DiaLogShowDanhSachTaiKhoanThuongDung_onSelectItem(ObjectAddNewAccUsedInput objectAddNewAccUsedInput) {
                   VMLog.d(TAG, "objectAddNewAccUsedInput : " + objectAddNewAccUsedInput.toString());
                   // Fills the lookup code and clears any earlier "enter code" error on it.
                   edMa.setText(objectAddNewAccUsedInput.maKhachHang);
                   edMa.setError(null);
                   // Selects the first spinner index whose TienIch.arrTTNuoc entry equals (==) the
                   // saved payment type. If nothing matches, the spinner keeps its current
                   // selection.
                   for (int index = 0; index < TienIch.arrTTNuoc.length; index++) {
                       if (objectAddNewAccUsedInput.kieuThanhToan == TienIch.arrTTNuoc[index]) {
                           spinNcc.setSelection(index);
                           break;
                       }
                   }
                   diaLogShowDanhSachTaiKhoanThuongDung.dismiss();
               }

               @Override
               public void DiaLogShowDanhSachTaiKhoanThuongDung_onDismiss() {

               }

               @Override
               public void DiaLogShowDanhSachTaiKhoanThuongDung_onNoAcc() {

               }
           },getString(R.string.so_tay_thuong_dung),29);
       }
        diaLogShowDanhSachTaiKhoanThuongDung.show(getSupportFragmentManager(), "td");
    }

    /**
     * Polls the lookup status for maGiaoDich with a GET request, parsing the reply without
     * TienIch.giaiMaDuLieu. States 6, 7 and 8 and any msgCode other than 1 end the wait. Every
     * other state issues the same request again as soon as the reply arrives, so polling continues
     * until a final state, a network error or an exception.
     */
    public void checkTrangThaiTraCuuDien(final String maGiaoDich) {
        VMLog.d(TAG, "checkTrangthai maGiaoDich: " + maGiaoDich);
        String mPostURL = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/billing/getChiTietThongTinTraCuuHoaDon?maGiaoDich=" + maGiaoDich;

        NetworkRequest.INSTANCE.callGetRequest(this, mPostURL, new NetworkRequestListener() {

            @Override public void onError(String errorMessage) {
                // Every stop path re-enables the lookup button, clears isRunningTimer and
                // dismisses the countdown, so a new lookup can start.
                btnTraCuu.setEnabled(true);
                isRunningTimer = false;
                if (countDownTienDienDialog != null) {
                    countDownTienDienDialog.dismiss();
                }
                showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
            }

            @Override public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    GiaoDienThanhToanTienDien.ResultCheckTrangThaiDien resultCheckTrangThaiDien = gson.fromJson(result.toString(), GiaoDienThanhToanTienDien.ResultCheckTrangThaiDien.class);
                    if (resultCheckTrangThaiDien.msgCode != 1) {
                        btnTraCuu.setEnabled(true);
                        hideLoadingScreen();
                        if (countDownTienDienDialog != null) {
                            countDownTienDienDialog.dismiss();
                        }
                        isRunningTimer = false;
                        showAlertDialog(null, resultCheckTrangThaiDien.msgContent);
                        return;
                    }
                    // States 6 and 8 each end the wait with their own alert, taken from the
                    // ma_khong_dung or ma_da_thanh_toan resource.
                    if (resultCheckTrangThaiDien.result.trangThai == 6) {
                        btnTraCuu.setEnabled(true);
                        hideLoadingScreen();
                        if (countDownTienDienDialog != null) {
                            countDownTienDienDialog.dismiss();
                        }
                        isRunningTimer = false;
                        showAlertDialog(null, getString(R.string.ma_khong_dung));
                    } else if (resultCheckTrangThaiDien.result.trangThai == 8) {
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
                            ThongTinChiTietTienDienItem thongTinChiTietTienDienItem = new Gson().fromJson(thongTin.moTa, ThongTinChiTietTienDienItem.class);
                            thongTin.moTaChiTiet = thongTinChiTietTienDienItem;
                            VMLog.e(TAG, "layThongTinHoaDon :thongTin : " + thongTin.toString());
                            edMa.setText(thongTin.maKhachHang);
                            // Codes starting with "PD" also show the contact phone field, whose
                            // text is sent as phoneContact when paying.
                            if (thongTin.maKhachHang.startsWith("PD")) {
                                edPhoneContact.setVisibility(View.VISIBLE);
                            }
                            llInfoHoaDon.setVisibility(View.VISIBLE);
                            // The summary lists name and address, then each bill numbered from 1
                            // with its number, period and amount, then the total from
                            // thongTin.amount. With two bills the headings end in "1" and "2".
                            String sHienThi = getString(R.string.ten_kh) + ":&nbsp;" + thongTin.moTaChiTiet.tenKhachHang + "<br/>";
                            sHienThi += getString(R.string.dia_chi) + ":&nbsp;" + thongTin.moTaChiTiet.diaChi + "<br/>";
                            for (int i = 0; i < thongTin.moTaChiTiet.list.size(); i++) {
                                sHienThi += "<br/>";
                                sHienThi += "<b>" + getString(R.string.financer_viewer_wallet_to_qr_hoa_don) + " " + String.valueOf(i + 1) + "</b>:<br/>";
                                ThongTinChiTietTienDienList chiTietTienDienList = thongTin.moTaChiTiet.list.get(i);
                                sHienThi += getString(R.string.so_hoa_don) + ":&nbsp;" + chiTietTienDienList.maHoaDon + "<br/>";
                                sHienThi += "Kỳ thanh toán:&nbsp;" + chiTietTienDienList.kyThanhToan + "<br/>";
                                sHienThi += "Số tiền: " + TienIch.fomatAmount(String.valueOf(chiTietTienDienList.soTien)) + " đ<br/>";
                            }
                            sHienThi += "<br/><b>Tổng số tiền:&nbsp;" + TienIch.fomatAmount(String.valueOf(thongTin.amount)) + " đ";
                            tvChiTiet.setText(Html.fromHtml(sHienThi));
                        }
                    } else {
                        // Any other state means the lookup is still pending, so the same
                        // transaction is asked again right away.
                        checkTrangThaiTraCuuDien(maGiaoDich);
                    }
                } catch (Exception e) {
                    // The loading screen is not hidden here because finishRequest hides it.
                    btnTraCuu.setEnabled(true);
                    showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
                    if (countDownTienDienDialog != null) {
                        countDownTienDienDialog.dismiss();
                    }
                    isRunningTimer = false;
                }
            }

            @Override public void startRequest() {
                showLoadingScreen();
            }

            @Override public void finishRequest() {
                hideLoadingScreen();
            }
        });
    }

    /**
     * Assumes thongTin and thongTin.moTaChiTiet are set. The pay button only reaches this method
     * once thongTin is non-null.
     */
    private void hienThiThongTin() {
        VMLog.e(TAG, "hienThiThongTin : ===================> START");
        tvDonViThanhToan.setText(thongTin.moTaChiTiet.maDienLuc);
        tvMaKH.setText(thongTin.maKhachHang);
        tvTenKH.setText(thongTin.moTaChiTiet.tenKhachHang);
        tvDiaChi.setText(thongTin.moTaChiTiet.diaChi);
        tvKyThanhToan.setText("Kỳ thanh toán: " + thongTin.moTaChiTiet.kyThanhToan);
        tvSoTien.setText(TienIch.fomatAmount(String.valueOf(thongTin.amount)));
    }

    /**
     * Loads a finished transaction by id with a GET request. The body is parsed directly as
     * ObjectTraCuu. Unlike the status poll, it replaces thongTin unconditionally and builds the
     * same HTML summary. onError is empty, so a network failure leaves the screen unchanged.
     */
    private void layThongTinHoaDon(String idShow) {
        String URL = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/ThanhToanInternetService/layChiTietGiaoDichThanhToanInternet?id=" + idShow;
        NetworkRequest.INSTANCE.callGetRequest(this, URL, new NetworkRequestListener() {

            @Override public void onSuccess(String result) {
                try {
                    VMLog.e(TAG, "layThongTinHoaDon : onComplete : data.toString() : " + result.toString());
                    Gson gson = new Gson();
                    ObjectTraCuu tracuuMBInput = gson.fromJson(result.toString(), ObjectTraCuu.class);
                    // Any msgCode other than 1 only shows the server's message, and thongTin keeps
                    // its earlier value.
                    if (tracuuMBInput.msgCode == 1) {
                        tvMaKH.setEnabled(false);
                        tvTenKH.setEnabled(false);
                        tvDiaChi.setEnabled(false);
                        tvKyThanhToan.setEnabled(false);
                        tvSoTien.setEnabled(false);
                        btnTraCuu.setVisibility(View.GONE);
                        btnContact.setVisibility(View.GONE);
                        thongTin = tracuuMBInput.result;
                        ThongTinChiTietTienDienItem thongTinChiTietTienDienItem = new Gson().fromJson(thongTin.moTa, ThongTinChiTietTienDienItem.class);
                        thongTin.moTaChiTiet = thongTinChiTietTienDienItem;
                        edMa.setText(thongTin.maKhachHang);
                        if (thongTin.maKhachHang.startsWith("PD")) {
                            edPhoneContact.setVisibility(View.VISIBLE);
                        }
                        llInfoHoaDon.setVisibility(View.VISIBLE);
                        String sHienThi = getString(R.string.ten_kh) + ":&nbsp;" + thongTin.moTaChiTiet.tenKhachHang + "<br/>";
                        sHienThi += getString(R.string.dia_chi) + ":&nbsp;" + thongTin.moTaChiTiet.diaChi + "<br/>";
                        for (int i = 0; i < thongTin.moTaChiTiet.list.size(); i++) {
                            sHienThi += "<br/>";
                            sHienThi += "<b>" + getString(R.string.financer_viewer_wallet_to_qr_hoa_don) + " " + String.valueOf(i + 1) + "</b>:<br/>";
                            ThongTinChiTietTienDienList chiTietTienDienList = thongTin.moTaChiTiet.list.get(i);
                            sHienThi += getString(R.string.so_hoa_don) + ":&nbsp;" + chiTietTienDienList.maHoaDon + "<br/>";
                            sHienThi += "Kỳ thanh toán:&nbsp;" + chiTietTienDienList.kyThanhToan + "<br/>";
                            sHienThi += "Số tiền: " + TienIch.fomatAmount(String.valueOf(chiTietTienDienList.soTien)) + " đ<br/>";
                        }
                        sHienThi += "<br/><b>Tổng số tiền:&nbsp;" + TienIch.fomatAmount(String.valueOf(thongTin.amount)) + " đ";
                        tvChiTiet.setText(Html.fromHtml(sHienThi));
                    } else {
                        showAlertDialog(null, tracuuMBInput.msgContent);
                    }
                } catch (Exception e) {
                    // On a parse or null failure the info panel is hidden and both lookup buttons
                    // come back, so the user can search by hand.
                    VMLog.e(TAG, "layThongTinHoaDon : onComplete : e : " + e.getMessage());
                    llInfoHoaDon.setVisibility(View.GONE);
                    btnTraCuu.setVisibility(View.VISIBLE);
                    btnContact.setVisibility(View.VISIBLE);
                }
            }

            @Override public void startRequest() {
                showLoadingScreen();
            }

            @Override public void finishRequest() {
                hideLoadingScreen();
            }

            @Override public void onError(String errorMessage) {

            }


        });
    }

    /**
     * Flags every empty field in one pass instead of stopping at the first, because mResult only
     * collects failures. The balance check is the exception: it shows an alert and returns at
     * once.
     */
    private boolean checkInput() {
        boolean mResult = true;
        if (tvMaKH.getText()
            .toString()
            .isEmpty()) {
            tvMaKH.setError(getString(R.string.vui_long_nhap_ma_khach_hang));
            mResult &= false;
        }
        if (tvTenKH.getText()
            .toString()
            .isEmpty()) {
            tvTenKH.setError(getString(R.string.nhap_ho_ten_kh));
            mResult &= false;
        }
        if (tvDiaChi.getText()
            .toString()
            .isEmpty()) {
            tvDiaChi.setError(getString(R.string.nhap_dia_chi));
            mResult &= false;
        }

        if (thongTin != null) {
            // A looked-up amount must be strictly below the cached balance, with no 3300 added.
            // For example 200000 against a balance of 200000 is rejected.
            if (thongTin.amount >= DataFinal.accountInfor.amount) {
                showAlertDialog(null, getString(R.string.so_tien_thanh_toan_nho_hon_sodu));
                return false;
            }
        } else {
            if (tvSoTien.getText()
                .toString()
                .isEmpty()) {
                tvSoTien.setError(getString(R.string.vui_long_nhap_so_tien));
                mResult &= false;
            } else {
                // Without a looked-up bill, the amount is read from tvSoTien with every non-digit
                // stripped, then 3300 is added. For example "150.000" becomes 150000 + 3300 =
                // 153300, which must stay below the balance. If parsing fails, no error is set and
                // the check passes.
                double amount = 0;
                try {
                    amount = Double.valueOf(tvSoTien.getText()
                                                .toString()
                                                .replaceAll("\\D", "")) + 3300;
                    if (amount >= DataFinal.accountInfor.amount) {
                        tvSoTien.setError(getString(R.string.so_tien_chuyen_di_phai_nho_hon_sodu_tk));
                        mResult &= false;
                    }
                } catch (Exception e) { }
            }
        }
        // The phone number is only checked while its field is visible, and needs at least 10
        // characters after trimming.
        if (edtPhoneRecieveMessage.getVisibility() == View.VISIBLE) {
            if (edtPhoneRecieveMessage.getText()
                .toString()
                .trim()
                .length() < 10) {
                edtPhoneRecieveMessage.setError(getString(R.string.vui_long_nhap_sdt_nhan_thong_bao));
                mResult &= false;
            }
        }

        return mResult;
    }

    /**
     * Validates again, because the callbacks have already called checkInput. If no bill is set and
     * the form was opened for manual entry (tvTenKH enabled), it builds thongTin from the typed
     * code and the digits-only amount, without the 3300 that validation adds. kieuThanhToan is not
     * set in that case.
     */
    private void thanhToanTienDien() {
        VMLog.e(TAG, "thanhToanTienDien : ===============> START");

        boolean isVallidate = checkInput();

        if (isVallidate) {
            if (thongTin == null) {
                if (tvTenKH.isEnabled()) {
                    thongTin = new ObjectTraCuuResutl();
                    thongTin.maKhachHang = tvMaKH.getText()
                        .toString()
                        .trim();
                    try {
                        thongTin.amount = Double.valueOf(tvSoTien.getText()
                                                             .toString()
                                                             .replaceAll("\\D", ""));
                    } catch (Exception e) { }
                }
            }
            GiaoDienThanhToanTienDien.ThanhToanTienDienInfo thanhToanTienDienInfo = new GiaoDienThanhToanTienDien.ThanhToanTienDienInfo();
            thanhToanTienDienInfo.user = DataFinal.accountInfor.id;
            // For a non-personal account the wallet login is sent as user and the account id moves
            // to companyCode.
            if (!TienIch.bCaNhan) {
                thanhToanTienDienInfo.user = DataFinal.accountInfor.walletLogin;
                thanhToanTienDienInfo.companyCode = DataFinal.accountInfor.id;
            }
            thanhToanTienDienInfo.maKhachHang = thongTin.maKhachHang;
            thanhToanTienDienInfo.kieuThanhToan = thongTin.kieuThanhToan;
            thanhToanTienDienInfo.amount = thongTin.amount;
            thanhToanTienDienInfo.appId = GMCUtil.APP_ID;
            // Carries whatever the last authentication callback stored.
            thanhToanTienDienInfo.token = sTokenInput;
            thanhToanTienDienInfo.otpConfirm = sMaOTPConfirm;
            thanhToanTienDienInfo.typeAuthenticate = nIndexButton;
            thanhToanTienDienInfo.noiDung = edComment.getText()
                .toString();
            thanhToanTienDienInfo.phoneContact = edPhoneContact.getText()
                .toString();
            NetworkRequest.INSTANCE.callPostRequest(this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/billing/thanhToanHoaDon", thanhToanTienDienInfo.toString(), new NetworkRequestListener() {

                @Override public void onSuccess(String result) {
                    // The payment reply is decoded like the lookup reply. A null result, which
                    // Gson returns for an empty body, falls through to the fixed failure message.
                    result = TienIch.giaiMaDuLieu(result);

                    MessResult object = new Gson().fromJson(result, MessResult.class);
                    if (object != null) {
                        if (object.msgCode == 1) {
                            // On success the balance is refreshed 500 ms later with the server
                            // message. That reply, seeing bThanhCong, shows the success alert,
                            // which then closes the screen.
                            bThanhCong = true;
                            final String sMess = object.msgContent;
                            new Handler().postDelayed(new Runnable() {

                                @Override public void run() {
                                    ketNoiLaySoDuTaiKhoan(sMess);
                                }
                            }, 500);
                        } else if (object.msgCode == 26) {
                            // Code 26 asks for confirmation. Only the positive button opens
                            // LoginMainActivity, and this screen stays on the back stack.
                            showConfirmLoginAlertDialog(PaymentWaterActivity.this, object.msgContent, getString(R.string.ok), getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {

                                @Override public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(PaymentWaterActivity.this, LoginMainActivity.class);
                                    startActivity(intent);

                                }


                            });
                        } else {
                            showAlertDialog(null, object.msgContent);
                        }
                    } else {
                        showAlertDialog(null, "Thanh toán tiền nước không thành công, vui lòng thử lại.");
                    }


                }

                @Override public void startRequest() {
                    showLoadingScreen();
                }

                @Override public void finishRequest() {

                    hideLoadingScreen();
                }



                @Override public void onError(String errorMessage) {
                    showAlertDialog(null, "Thanh toán tiền nước không thành công, vui lòng thử lại.");
                }
            });
        }
    }

    /**
     * Refreshes the shared balance in DataFinal.accountInfor, which checkInput compares against.
     * It does nothing without an account or an account id. The request goes to ROOT_URL, not the
     * billing root.
     */
    private void ketNoiLaySoDuTaiKhoan(final String sMess) {
        if (DataFinal.accountInfor == null) { return;}
        if (DataFinal.accountInfor.id == null) { return;}
        String URL = NetworkRequest.INSTANCE.getROOT_URL() + "getAmount?id=" + DataFinal.accountInfor.id;
        NetworkRequest.INSTANCE.callGetRequest(this, URL, new NetworkRequestListener() {

            @Override public void onSuccess(String data) {
                // The success alert is shown before the reply is parsed, so it appears even if the
                // balance cannot be read.
                if (bThanhCong) {
                    alertSuccess(sMess);
                }
                boolean result = false;
                try {
                    VMLog.e(TAG, "onComplete : ketNoiLaySoDuTaiKhoan : data : " + data.toString());
                    Gson gson = new Gson();
                    TransferMoneyActivity.AmountResult amountResult = gson.fromJson(data.toString(), TransferMoneyActivity.AmountResult.class);
                    if (amountResult.msgCode == 1) {
                        // Only on msgCode 1 are promotion status, balance and promotion total
                        // copied. Otherwise the cached values stay as they were.
                        DataFinal.accountInfor.promotionStatus = amountResult.result.promotionStatus;
                        DataFinal.accountInfor.amount = amountResult.result.amount;
                        DataFinal.accountInfor.promotionTotal = amountResult.result.promotionTotal;
                        result = true;
                    }
                } catch (Exception e) { }
                bLayAmount = result;
            }

            @Override public void startRequest() {
                showLoadingScreen();
            }

            @Override public void finishRequest() {
                hideLoadingScreen();
            }

            @Override public void onError(String errorMessage) {
                // A balance error is only logged, so checkInput keeps using the last cached
                // balance.
                VMLog.d("devlog", "ketNoiLaySoDuTaiKhoan: onError:" + errorMessage);
            }
        });
    }



    /**
     * Marks a lookup as in progress and shows the countdown dialog. If the countdown expires
     * before a poll result or push ends it, onTimeOut decides what happens next.
     */
    private void hienThiToastTraCuu() {
        isRunningTimer = true;
        countDownTienDienDialog = CountDownTienDienDialog.newInstance(getString(R.string.title_tra_cuu_dien), "");
        countDownTienDienDialog.setCynelinLoadingDialogListener(new CountDownTienDienDialog.CynelinLoadingDialogListener() {

            @Override public void onTimeOut() {

                String maKhachHang = edMa.getText()
                    .toString();
                VMLog.d(TAG, "onFinish : maKhachHang : " + maKhachHang);
                // The lookup button takes taps again. Only codes starting with "PD" switch to the
                // manual payment form on timeout; other codes just leave the countdown to end.
                isRunningTimer = false;
                if (maKhachHang.startsWith("PD")) {
                    runOnUiThread(new Runnable() {

                        @Override public void run() {
                            // Enabling the fields makes thanhToanTienDien treat the form as a
                            // manual bill, and checkInput takes the typed-amount branch because
                            // thongTin stays null.
                            tvMaKH.setEnabled(true);
                            tvTenKH.setEnabled(true);
                            tvDiaChi.setEnabled(true);
                            tvKyThanhToan.setEnabled(true);
                            tvSoTien.setEnabled(true);
                            isRunningTimer = false;
                            tvMaKH.setText(maKhachHang);
                            llTraCuu.setVisibility(View.GONE);
                            llThanhToan.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override public void onDimiss() {

            }
        });
        countDownTienDienDialog.show(getSupportFragmentManager(), "countdown");
    }

    /**
     * Any dismissal, OK or not, leaves the screen through onBackPressed.
     */
    private void alertSuccess(String sMessage) {
        AlertDialog alertDialog = new AlertDialog(sMessage, new AlertDialog.AlertDialogListener() {

            @Override public void onDismiss(boolean isOk) {
                onBackPressed();
            }
        });
        alertDialog.show(getSupportFragmentManager(), "alertSuccess");
    }

    /**
     * The countdown is dismissed along with the screen, and the flag is cleared so no later
     * callback treats the lookup as still running.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        if (isRunningTimer) {
            isRunningTimer = false;
            if (countDownTienDienDialog != null) {
                countDownTienDienDialog.dismiss();
            }
        }
    }

    /**
     * The payload "13" is ignored. Any other push stops the countdown and is parsed as
     * KetQuaTraCuu. An empty idShow only shows the alert text, and a non-empty one loads that
     * transaction. Parse errors are only logged.
     */
    @Override public void handlePushResponse(String id) {
        super.handlePushResponse(id);
        VMLog.e(TAG, "handlePushResponse : id : " + id);
        if (id.equalsIgnoreCase("13")) {
            return;
        }
        // This is the path that ends a countdown started for a logged-in user, because the lookup
        // only polls when no account is set.
        bPushInfo = true;
        if (isRunningTimer) {
            isRunningTimer = false;
            if (countDownTienDienDialog != null) {
                countDownTienDienDialog.dismiss();
            }
        }
        try {
            Gson gson = new Gson();
            KetQuaTraCuu info = gson.fromJson(id, KetQuaTraCuu.class);
            VMLog.e(TAG, "handlePushResponse : info.aps.idShow : " + info.aps.idShow);
            if (info.aps.idShow.isEmpty()) {
                showAlertDialog(null, info.aps.alertContent);
            } else {
                layThongTinHoaDon(String.valueOf(info.aps.idShow));
            }
        } catch (Exception e) {
            VMLog.e(TAG, "handlePushResponse : e : " + e.getMessage());
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VMLog.e(TAG, "onActivityResult : resultCode : " + resultCode);

        // A "receiver" extra fills the lookup code only for the GET_TRANSFER_ACCOUNT request code.
        if (data != null) {
            String receiver = data.getStringExtra("receiver");
            if (receiver != null) {
                if (requestCode == TransferMoneyActivity.GET_TRANSFER_ACCOUNT) {
                    edMa.setText(receiver);
                }
            }
        }

        // After request 12346, a logged-in user gets the saved-accounts dialog again and the phone
        // field hidden. The balance is refreshed unless TienIch.bThayDoi is set.
        if (requestCode == 12346) {
            if (DataFinal.accountInfor != null) {
                searchAccUsed();
                edtPhoneRecieveMessage.setVisibility(View.GONE);
                if (!TienIch.bThayDoi) {
                    ketNoiLaySoDuTaiKhoan("");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the flipper, which onPause stops.
        if(vfSotay != null) {
            vfSotay.startFlipping();
        }

        // Reloads the saved-accounts list if the dialog is open while the screen resumes.
        if(diaLogShowDanhSachTaiKhoanThuongDung != null && diaLogShowDanhSachTaiKhoanThuongDung.isVisible()){
            diaLogShowDanhSachTaiKhoanThuongDung.loadData();
        }

        // A logged-in account uses layoutThanhToan. With only card data the card layout is used
        // instead. With neither, both keep their current visibility.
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
       // Stops the flipper started in onResume while the screen is not in front.
       if(vfSotay != null) {
           vfSotay.stopFlipping();
       }
    }
}
