/*
 * Runs a screen for topping up mobile accounts, paying postpaid and fixed-line bills, and buying
 * prepaid cards across carrier codes 1, 2, 3 and 6. The carrier tab buttons and the option spinner
 * set shared fields (nNhaMangHienTai, nOptionThanhToan, nLoaiThueBao, PHAN_TRAM_PHI,
 * nIndexButtonGia) and switch which inputs are visible. When an authentication callback fires,
 * checkInput validates against that state, then napTienDienThoai or thanhToanTienDTCD posts a
 * Gson-built JSON body. Postpaid and fixed-line lookups start with a POST, and their result
 * arrives later through handlePushResponse. A UDP receiver and sender on the local Wi-Fi find a
 * nearby reader device and send it payment requests, and the device's replies drive the next step.
 */
package com.cynelin.vivimass.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.CountDownTienDienDialog;
import com.cynelin.vivimass.dialog.DiaLogShowDanhSachTaiKhoanThuongDung;
import com.cynelin.vivimass.dialog.DialogChonThietBiWifi;
import com.cynelin.vivimass.dialog.DialogGioiThieu;
import com.cynelin.vivimass.dialog.ThongBaoChuyenTienThanhCong;
import com.cynelin.vivimass.model.InternetInfo;
import com.cynelin.vivimass.model.KetQuaTraCuu;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput;
import com.cynelin.vivimass.model.ThanhToanInternetInfo;
import com.cynelin.vivimass.model.ThongTinChitietInternet;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every listener and network callback reads and writes the same fields. The last tab, spinner
 * option and denomination chosen therefore decide what checkInput validates and which endpoint a
 * payment goes to. When changing one path, check every other path that reads the same field.
 */
public class GiaoDienThanhToanDienThoai extends BaseActivity {
    private String TAG = "devlog";
    private TextView tvTitle, tvHuongDanVina,tvPhiTraSau;
    private Spinner spin;
    private ButtonAdapter adapter;
    private EditTextEx edPhone, edAmount;
    private Button btnTraCuu;
    public Button btnLayMaGiaoDich;
    private EditTextEx edtPhoneRecieveMessage;
    private TextView tvPhi, tvKhuyenMai, tvAmount,tvPromotionAmount, tvNgayVangKM;
    private GridView gridButton;
    private ImageView btnGioiThieu;
    /**
     * PHAN_TRAM_PHI is the percentage shown in the promotion label, and it is also the rate for
     * the amount beside it: amount × PHAN_TRAM_PHI / 100. The initial 5.2 is replaced by the
     * spinner listener, by xulyNgayVang (50) and by the carrier-6 tab (6.5). For example, 100,000
     * at 3.5 gives 3,500.
     */
    private float PHAN_TRAM_PHI = 5.2f;
    /**
     * Holds a string resource id rather than a plain number. It is read from the
     * "dev_id_thanhtoan" extra and compared with the R.string.financer_viewer_* ids to pick the
     * carrier. 0 means no carrier was passed in. filterByType updates it and uses it to ignore a
     * tap on the tab that is already active.
     */
    private int nHinhThucThanhToan = 0;
    /**
     * bThanhCong is set after a successful payment. ketNoiLaySoDuTaiKhoan checks it to decide
     * whether to show the card-purchase success dialog once the balance reply arrives.
     */
    private boolean bLayAmount = true, bThanhCong = false;
    private Spinner spinSoLuong;
    private LinearLayout lnLoaiThueBao, panelSoTien,lnSoTay;
    private RelativeLayout layoutSDT;
    /**
     * nNhaMangHienTai is the carrier code 1, 2, 3 or 6. nLoaiThueBao is 2 by default and 1 for
     * postpaid options and carrier 6; it is sent as loaiThueBao and mapped to loai for the reader
     * device. nOptionThanhToan mirrors the spinner position. nIndexButtonGia is the 1-based index
     * of the chosen denomination button, and 0 means none is chosen.
     */
    private int nNhaMangHienTai = 0, nLoaiThueBao = 2, nOptionThanhToan = 0,nIndexButtonGia = 0;
    /**
     * Stores the number sent in the last postpaid lookup. A later tap whose phone text has an
     * unusual length is compared against it to reuse the stored push result.
     */
    private String sPhoneTraCuu = "", amountTB;
    private ImageView btnContact;

    /**
     * Tab order differs from the carrier codes: index 0 is button1 (carrier 1), 1 is button2
     * (carrier 3), 2 is button3 (carrier 2) and 3 is button4 (carrier 6). Callers that pass
     * filterByTypeButtons[i] must use this mapping.
     */
    private Button[] filterByTypeButtons = new Button[4];
    private ArrayAdapter<String> spinnerArrayAdapter = null;
    private DiaLogShowDanhSachTaiKhoanThuongDung diaLogShowDanhSachTaiKhoanThuongDung = null;
    /**
     * soDTSoTay and posSoTay carry a phone number and a spinner position into the next tab or
     * option change. They come from the saved-accounts dialog or from intent extras.
     * changeViewbyFilter and the spinner listener apply them, and the spinner listener then resets
     * them to "" and -1 so they take effect once.
     */
    private String soDTSoTay = "";
    private int posSoTay = -1;
    private ViewFlipper vfSotay;
    /**
     * Kept as a field so the push handler and a new fixed-line lookup can dismiss a countdown that
     * is still showing.
     */
    private CountDownTienDienDialog countDownTienDienDialog;
    /**
     * Raw push payload saved by handlePushResponse. The lookup button parses it again when the
     * same number is entered.
     */
    private String sKetQuaTraCuu;
    /**
     * Asset path given to DialogGioiThieu when the help icon is tapped. Each tab and each
     * carrier-6 option rewrites it, so the dialog follows the current carrier.
     */
    private String assetGioiThieu = "gioithieu/hd_dt_viettel";

    /**
     * Gates the amount, denomination and balance checks in checkInput and checkInputDTCD. While it
     * is true, a payment cannot pass validation without an amount or a chosen denomination.
     */
    private boolean checkSoTien = true;
    /**
     * Filled from the "dev_idshow_tiendienthoai" extra, which is split on "_" with field 1 as the
     * phone number and field 2 as the amount. Once set, the spinner listener puts both back into
     * the fields on every selection, and a non-null idShow changes the layouts for carrier 2 and
     * for postpaid.
     */
    private String sdtTB;
    private String idShow;

    private String oldParam = "";
    private String oldMaGD = "";
    /**
     * nIndexButton is sent as typeAuthenticate: 0 for the token, fingerprint and face callbacks, 3
     * for PKI and 4 for the reader device path. Each callback clears sMaOTPConfirm and sets
     * sTokenInput just before the request is built.
     */
    private int nIndexButton = 0;
    private String sMaOTPConfirm = "";
    private String sTokenInput = "";

    /**
     * onResume shows layoutThanhToan when an account is logged in, and layoutXacThucTheDaNang when
     * only DataFinal.dataTheDaNang is present.
     */
    private LayoutThanhToan layoutThanhToan;
    private LinearLayout layoutXacThucTheDaNang;
    private ImageView imvHinhNen;
    private ImageView imvPassword;
    private ImageView imvFace;
    private ImageView imvVoice;
    private ImageView imvFingerPrint;

    /**
     * Wires every view and listener, then reads the launch extras to pick a carrier and option.
     * Order matters: the carrier is chosen before the spinner adapter is set, adapter must exist
     * before grid clicks use it, and the extras that call filterByType need the tab buttons and
     * spinner already in place. The auth listener is attached last, so payments can only start
     * once all of this state exists.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giao_dien_thanh_toan_dien_thoai);

        imvHinhNen = findViewById(R.id.tamnv_main_iv_bg);

        // An empty saved wallpaper value falls back to the bundled bg_home drawable. Any other
        // value is passed as-is to Glide as the image source.
        String megetHinhNenAuto = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), "");
        if(megetHinhNenAuto.isEmpty()){
            Glide.with(this).load(R.drawable.bg_home).into(imvHinhNen);
        }else{
            Glide.with(this).load(megetHinhNenAuto).into(imvHinhNen);
        }

        layoutThanhToan = findViewById(R.id.layoutThanhToan);
        layoutXacThucTheDaNang = findViewById(R.id.layoutXacThucTheDaNang);
        edAmount = findViewById(R.id.thanh_toan_ed_amount);
        btnLayMaGiaoDich = findViewById(R.id.btnLayMaGiaoDich);
        edtPhoneRecieveMessage = findViewById(R.id.ed_phone_recieve_message);
        // checkInput only checks this receive-message field while it is visible. Every spinner
        // branch also sets it to GONE.
        edtPhoneRecieveMessage.setVisibility(View.GONE);
        lnLoaiThueBao = findViewById(R.id.lnLoaiThueBao);
        layoutSDT = findViewById(R.id.layoutSDT);
        panelSoTien = findViewById(R.id.thanh_toan_ll_gia_tien);
        spin = findViewById(R.id.thanh_toan_spin_option);
        spin.setOnItemSelectedListener(itemSelect);
        spinSoLuong = findViewById(R.id.thanh_toan_spin_so_luong);
        // Shows the promotion for several cards at once, since the quantity spinner is used in the
        // card-purchase options.
        spinSoLuong.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int nSoTien = 0;
                // If adapter has not been assigned yet, the exception is caught and nSoTien stays
                // 0, so the label shows 0 đ.
                try {
                    nSoTien = adapter.getSoTien();
                } catch (Exception e) {
                }

                // Quantity is position + 1. For example, a 50,000 card with quantity position 2 at
                // 3.4% gives Math.round(50,000 × 3 × 3.4 / 100) = 5,100.
                int phiTraTruoc = Math.round(nSoTien * (position + 1) * PHAN_TRAM_PHI / 100);
                String strAmount = "<b>" + getString(R.string.khuyen_mai)+ " " + PHAN_TRAM_PHI + "%:</b> " + TienIch.fomatAmount(String.valueOf(phiTraTruoc)) + " đ";
                // For carrier 6 options 0 and 1 the label text is fixed at 6.5%. The amount still
                // comes from PHAN_TRAM_PHI, which the spinner listener sets to 6.5 for those two
                // options.
                if (nNhaMangHienTai == 6) {
                    if (spin != null && spin.getSelectedItemPosition() < 2)
                        strAmount = "<b>" + getString(R.string.khuyen_mai)  + " 6.5%:</b> " + TienIch.fomatAmount(String.valueOf(phiTraTruoc)) + " đ";
                }
                tvKhuyenMai.setText(Html.fromHtml(strAmount));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        RelativeLayout rlHome = (RelativeLayout) findViewById(R.id.home_rl_home);
        // The home area and the back arrow both just call onBackPressed.
        rlHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ImageView btnBack = (ImageView) findViewById(R.id.thanh_toan_dien_thoai_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnGioiThieu = (ImageView) findViewById(R.id.thanh_toan_dien_thoai_btn_gioithieu);
        btnGioiThieu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The asset path is read when the icon is clicked, not when the listener is built,
                // so the dialog shows the guide for the carrier active at that moment.
                DialogGioiThieu dlg = new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                    @Override
                    public void clickOnWebViewListener(int isINTERNAL_STORAGE) {

                    }
                },assetGioiThieu);
                dlg.show(getSupportFragmentManager(), "gt");
            }
        });

        vfSotay = findViewById(R.id.vfSotay);
        lnSoTay = findViewById(R.id.tt_dien_thoai_ln_so_tay);
        // Tapping the saved-accounts row opens the dialog whose selection switches tab and option
        // through soDTSoTay and posSoTay.
        lnSoTay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchAccUsed();
            }
        });

        filterByTypeButtons[0] = findViewById(R.id.button1);
        filterByTypeButtons[1] = findViewById(R.id.button2);
        filterByTypeButtons[2] = findViewById(R.id.button3);
        filterByTypeButtons[3] = findViewById(R.id.button4);
        // Highlights the first tab before the carrier is read from the extras. filterByType later
        // moves the highlight when it switches tabs.
        setSelectedType(R.id.button1);

        tvHuongDanVina = findViewById(R.id.thanh_toan_tv_huong_dan_vina);
        tvNgayVangKM = findViewById(R.id.thanh_toan_tv_ngay_vang_km);
        // Fixed HTML note. The spinner listener makes it visible only for carrier 2 with option 2
        // and hides it for every other selection.
        tvHuongDanVina.setText(Html.fromHtml("<b>Lưu ý:</b> Số điện thoại nhận thanh toán cần đăng ký tài khoản EZPay.<br/>Đăng ký EZPay qua SMS: Soạn <b>EZPAY</b> gửi <b>9888</b>"));
        tvPhiTraSau = findViewById(R.id.thanh_toan_tv_phi_tra_sau);

        tvPhi = (TextView) findViewById(R.id.thanh_toan_tv_phi);
        tvKhuyenMai = (TextView) findViewById(R.id.thanh_toan_tv_khuyen_mai);
        edPhone = findViewById(R.id.thanh_toan_ed_phone);

        // Recomputes the promotion label and the fee label on each edit. Non-digit characters are
        // stripped first, so a formatted "1.000.000" is read as 1000000.
        edAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputString = editable.toString();
                // The promotion block runs only when the field has text. The fee block below
                // always runs, and any parse failure falls back to the 1.100 đ fee.
                if(inputString.length() > 0){
                    double inputAmount = Double.valueOf(inputString.replaceAll("\\D", ""));
                    int phiTraTruoc = (int) Math.round(PHAN_TRAM_PHI * inputAmount / 100);

                    String strAmount = "<b>" + getString(R.string.khuyen_mai)+ " " + PHAN_TRAM_PHI + "%:</b> " + TienIch.fomatAmount(String.valueOf(phiTraTruoc)) + " đ";

                    // Carrier 1 outside option 1 truncates with an int cast instead of rounding.
                    // For example, 12,360 at 3.5 gives 432.6: other carriers show 433, this branch
                    // shows 432.
                    if (nNhaMangHienTai == 1 && spin.getSelectedItemPosition() != 1) {
                        phiTraTruoc = (int) (inputAmount * PHAN_TRAM_PHI / 100);
                        strAmount = "<b>" + getString(R.string.khuyen_mai)+ " " + PHAN_TRAM_PHI + "%:</b> " + TienIch.fomatAmount(String.valueOf(phiTraTruoc)) + " đ";
                    } else if (nNhaMangHienTai == 6) {
                        if (spin != null && spin.getSelectedItemPosition() < 2)
                            strAmount = "<b>" + getString(R.string.khuyen_mai) + " 6.5%:</b> " + TienIch.fomatAmount(String.valueOf(phiTraTruoc)) + " đ";
                    } else {
                        // For carriers 2 and 3, option 1 has PHAN_TRAM_PHI set to 50 by
                        // xulyNgayVang, so the label reads 50% when visible.
                        if (tvKhuyenMai.getVisibility() == View.VISIBLE && spin.getSelectedItemPosition() == 1)
                            strAmount = "<b>" + getString(R.string.khuyen_mai) + " 50%:</b>" + TienIch.fomatAmount(String.valueOf(phiTraTruoc)) + " đ";
                    }
                    tvKhuyenMai.setText(Html.fromHtml(strAmount));
                }

                // Fees are 1,100 for amounts below 20,000,000 and 3,300 from 20,000,000 up; for
                // example, 25,000,000 shows 3,300. checkInput uses the same tiers when comparing
                // against the balance.
                try {
                    double inputAmount = Double.valueOf(editable.toString().replaceAll("\\D", ""));
                    // Rewriting the field runs this watcher again with 100,000,000. That value is
                    // not above the cap, so the rewrite happens only once.
                    if (inputAmount > 100000000)
                        edAmount.setText(TienIch.fomatAmount(String.valueOf(100000000)));

                    if (inputAmount >= 0 && inputAmount < 20000000) {
                        tvPhi.setText(getResources().getString(R.string.fees_transfer_money) + ": " + TienIch.fomatAmount(String.valueOf(1100)) + " đ");
                    }else if (inputAmount >= 20000000){
                        tvPhi.setText(getResources().getString(R.string.fees_transfer_money) + ": " + TienIch.fomatAmount(String.valueOf(3300)) + " đ");
                    }
                } catch (NumberFormatException e) {
                    tvPhi.setText(getResources().getString(R.string.fees_transfer_money) + ": 1.100 đ");
                }
            }
        });

        // Starts a postpaid or fixed-line lookup whose answer arrives later by push. Taps are
        // ignored while isRunningTimer is set, and hienThiToastTraCuu sets that flag for the whole
        // countdown.
        btnTraCuu = (Button) findViewById(R.id.thanh_toan_btn_tra_cuu);
        btnTraCuu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                edPhone.setError(null);
                if (isRunningTimer)
                    return;

                // Carrier 6 option 4 looks up a customer code instead of a phone number, so it
                // skips the length and prefix rules below.
                if (nNhaMangHienTai == 6 && spin.getSelectedItemPosition() == 4) {//dien thoai co dinh
                    traCuuDTCoDinh();
                    return;
                }
                if (edPhone.getText().toString().isEmpty()) {
                    edPhone.setError(getString(R.string.phone_empty));
                } else if (edPhone.getText().toString().length() == 10 || edPhone.getText().toString().length() == 11) {
                    sPhoneTraCuu = edPhone.getText().toString();
                    // Only carriers 1, 2 and 3 send a postpaid lookup. A valid-length number under
                    // carrier 6 (other than option 4) sends nothing.
                    if (nNhaMangHienTai == 1 || nNhaMangHienTai == 3 || nNhaMangHienTai == 2) {
                        if (nNhaMangHienTai == 1) {
                            // Each carrier accepts a fixed list of three-digit prefixes. A
                            // mismatch sets the sai_dau_so error followed by the carrier name and
                            // stops before any request.
                            if (!edPhone.getText().toString().startsWith("032")
                                    && !edPhone.getText().toString().startsWith("033")
                                    && !edPhone.getText().toString().startsWith("034")
                                    && !edPhone.getText().toString().startsWith("035")
                                    && !edPhone.getText().toString().startsWith("036")
                                    && !edPhone.getText().toString().startsWith("037")
                                    && !edPhone.getText().toString().startsWith("038")
                                    && !edPhone.getText().toString().startsWith("039")
                                    && !edPhone.getText().toString().startsWith("096")
                                    && !edPhone.getText().toString().startsWith("086")
                                    && !edPhone.getText().toString().startsWith("098")) {

                                edPhone.setError(getString(R.string.sai_dau_so) + "Viettel");
                                return;
                            }
                        } else if (nNhaMangHienTai == 2) {
                            if (!edPhone.getText().toString().startsWith("091")
                                    && !edPhone.getText().toString().startsWith("094")
                                    && !edPhone.getText().toString().startsWith("088")
                                    && !edPhone.getText().toString().startsWith("081")
                                    && !edPhone.getText().toString().startsWith("082")
                                    && !edPhone.getText().toString().startsWith("083")
                                    && !edPhone.getText().toString().startsWith("084")
                                    && !edPhone.getText().toString().startsWith("085") ) {

                                edPhone.setError(getString(R.string.sai_dau_so) + "Vinaphone");
                                return;
                            }
                        } else if (nNhaMangHienTai == 3) {
                            if (!edPhone.getText().toString().startsWith("090")
                                    && !edPhone.getText().toString().startsWith("093")
                                    && !edPhone.getText().toString().startsWith("089")
                                    && !edPhone.getText().toString().startsWith("070")
                                    && !edPhone.getText().toString().startsWith("076")
                                    && !edPhone.getText().toString().startsWith("077")
                                    && !edPhone.getText().toString().startsWith("078")
                                    && !edPhone.getText().toString().startsWith("079")) {

                                edPhone.setError(getString(R.string.sai_dau_so) + "Mobifone");
                                return;
                            }
                        }

                        // The user field is the account id in personal mode (TienIch.bCaNhan true)
                        // and walletLogin otherwise. It is empty when no account is logged in.
                        String maNguoiDung = "";
                        if (DataFinal.accountInfor != null) {
                            maNguoiDung = DataFinal.accountInfor.id;
                            if (!TienIch.bCaNhan) {
                                maNguoiDung = DataFinal.accountInfor.walletLogin;
                            }
                        }

                        ObjectTraCuuTraSau objectTraCuuTraSau = new ObjectTraCuuTraSau();
                        objectTraCuuTraSau.nhaMang = nNhaMangHienTai;
                        objectTraCuuTraSau.soDienThoai = sPhoneTraCuu;
                        objectTraCuuTraSau.user = maNguoiDung;
                        VMLog.d("devlog","objectTraCuuTraSau : "+ objectTraCuuTraSau.toString());

                        // The POST only registers the lookup. The bill result itself comes back
                        // through handlePushResponse.
                        String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() +"vmbank/services/billing/searchDt";
                        NetworkRequest.INSTANCE.callPostRequest(GiaoDienThanhToanDienThoai.this, url,objectTraCuuTraSau.toString(), new NetworkRequestListener() {
                            @Override
                            public void startRequest() {
                                showLoadingScreen();
                            }

                            @Override
                            public void onSuccess(String result) {
                                try {
                                    final String requestProfileString = TienIch.giaiMaDuLieu(result);
                                    MessResult messResult = new Gson().fromJson(requestProfileString, MessResult.class);

                                    // msgCode 1 means the lookup was accepted, so the countdown
                                    // dialog opens and blocks further taps. Any other code shows
                                    // the server message.
                                    if (messResult.msgCode == 1) {
                                        hienThiToastTraCuu();
                                    } else {
                                        showAlertDialog(null, messResult.msgContent);
                                    }
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onError(String error) {
                            }

                            @Override
                            public void finishRequest() {
                                hideLoadingScreen();
                            }
                        });
                    }
                } else {
                    // Reuses the last push payload instead of asking the server again, provided
                    // the text matches the number looked up earlier.
                    if (edPhone.getText().toString().equalsIgnoreCase(sPhoneTraCuu)){
                        if (isRunningTimer)
                            return;

                        if(sKetQuaTraCuu != null && !sKetQuaTraCuu.isEmpty()){
                            KetQuaTraCuu itemKetQuaTraCuu = new Gson().fromJson(sKetQuaTraCuu,KetQuaTraCuu.class);
                            // The amount is the third "_"-separated field of aps.idShow. For
                            // example, "A_B_150000" gives 150000, which fills the amount field;
                            // zero or less shows aps.alertContent instead.
                            double amount = Double.valueOf(itemKetQuaTraCuu.aps.idShow.trim().split("_")[2]);
                            if (amount > 0) {
                                edAmount.setText(TienIch.fomatAmount(String.valueOf(amount)));
                            } else {
                                showAlertDialog(null, itemKetQuaTraCuu.aps.alertContent);
                            }
                        }

                    }else {
                        edPhone.setError(getString(R.string.phone_empty));
                    }

                }
            }
        });
        btnContact = (ImageView) findViewById(R.id.thanh_toan_btn_contact);
        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });

        tvTitle = (TextView) findViewById(R.id.thanh_toan_dien_thoai_tv_title);

        // The extra holds a R.string.financer_viewer_* resource id. Each match sets the title,
        // carrier code and spinner option array.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.get("dev_id_thanhtoan") != null) {
            nHinhThucThanhToan = extras.getInt("dev_id_thanhtoan", 0);
        }

        // Carrier 1 starts with the price panel and lookup button hidden, because its first option
        // takes a typed amount.
        if (nHinhThucThanhToan != 0) {
            if (nHinhThucThanhToan == R.string.financer_viewer_viettel) {
                tvTitle.setText(getString(R.string.thanh_toan) + " Viettel");
                nNhaMangHienTai = 1;
                panelSoTien.setVisibility(View.GONE);
                btnTraCuu.setVisibility(View.GONE);
                spinnerArrayAdapter = new ArrayAdapter<String>(
                        this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.thanh_toan_viettel_option));

            } else if (nHinhThucThanhToan == R.string.financer_viewer_vinaphone) {
                tvTitle.setText(getString(R.string.thanh_toan) + " Vinaphone");
                nNhaMangHienTai = 2;
                panelSoTien.setVisibility(View.VISIBLE);
                spinnerArrayAdapter = new ArrayAdapter<String>(
                        this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.thanh_toan_mobile_option));
            } else if (nHinhThucThanhToan == R.string.financer_viewer_mobifone) {
                tvTitle.setText(getString(R.string.thanh_toan) + " Mobifone");
                nNhaMangHienTai = 3;
                panelSoTien.setVisibility(View.VISIBLE);
                spinnerArrayAdapter = new ArrayAdapter<String>(
                        this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.thanh_toan_vinaphone_option));
            } else  if (nHinhThucThanhToan == R.string.financer_viewer_mangkhac) {
                // Carrier 6 starts at 6.5% and gets its own option array, whose position 4 is the
                // fixed-line path.
                tvTitle.setText(getString(R.string.thanh_toan) + " Vietnamobile");
                tvKhuyenMai.setText(getString(R.string.khuyen_mai)+ " 6.5%:");
                PHAN_TRAM_PHI = 6.5f;
                nNhaMangHienTai = 6;
                spinnerArrayAdapter = new ArrayAdapter<String>(
                        this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.thanh_toan_thue_bao_khac));
            }

            // Setting the adapter makes the spinner listener run for the first position, and that
            // run resets the visibility set here.
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spin.setAdapter(spinnerArrayAdapter);
        }

        // The amount field stays hidden for carriers other than 1 until the spinner listener shows
        // it for options that take a typed amount.
        if (nNhaMangHienTai != 1) {
            edAmount.setVisibility(View.GONE);
            tvPhi.setVisibility(View.VISIBLE);
        }

        // The UDP receiver for the reader device starts only when TienIch.checkNFCEnable returns
        // false.
        if (!TienIch.checkNFCEnable(GiaoDienThanhToanDienThoai.this)) {
            receiveUDP();
        }

        tvAmount = (TextView) findViewById(R.id.thanh_toan_tv_amount);
        tvPromotionAmount = (TextView) findViewById(R.id.thanh_toan_tv_promotion_amount);

        gridButton = (GridView) findViewById(R.id.thanh_toan_grid_button);
        adapter = new ButtonAdapter();
        gridButton.setAdapter(adapter);
        // Stores the denomination as position + 1 so that 0 can mean none chosen. getSoTien and
        // the highlight in getView both rely on that offset.
        gridButton.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                VMLog.d(TAG,"onItemClick : click click " + position);
                nIndexButtonGia = position + 1;
                int nSoTien = adapter.getSoTien();
                VMLog.d(TAG,"onItemClick : nSoTien " + nSoTien);
                // For example, grid position 3 gives nIndexButtonGia 4, which maps to 50,000 in
                // the eight-item table. At 4.9% that shows Math.round(2,450.0) = 2,450.
                int phiTraTruoc = Math.round(nSoTien * PHAN_TRAM_PHI / 100);
                String strAmount = "";

                if (nNhaMangHienTai == 6 && spin != null
                        && (spin.getSelectedItemPosition() == 0 || spin.getSelectedItemPosition() == 1)) {
                    strAmount = "<b>" + getString(R.string.khuyen_mai) + " 6.5%:</b>" + TienIch.fomatAmount(String.valueOf(phiTraTruoc)) + " đ";
                } else {
                    strAmount = "<b>" + getString(R.string.khuyen_mai) +" "+ PHAN_TRAM_PHI + "%:</b> " + TienIch.fomatAmount(String.valueOf(phiTraTruoc)) + " đ";
                }
                tvKhuyenMai.setText(Html.fromHtml(strAmount));

                adapter.notifyDataSetChanged();

                // Writing the price into the amount field runs its watcher, which recomputes the
                // fee label and may replace the promotion label set above.
                if (edAmount != null)
                    edAmount.setText(TienIch.fomatAmount(String.valueOf(nSoTien)));
            }
        });

        // Refreshes the cached balance that checkInput compares against. bThanhCong is still false
        // here, so no success dialog appears.
        ketNoiLaySoDuTaiKhoan("");

        // Matches keywords in the lower-cased ad tag in order, and the first match picks posSoTay.
        // The carrier-1 branch also calls setSelection with a bounds check. The other tabs rely on
        // changeViewbyFilter to apply posSoTay, and do nothing if that tab is already active.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG") != null) {
            if (getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG").toLowerCase().contains("km 50%")) {
                posSoTay = 1;
            } else if (getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG").toLowerCase().contains("trả sau")) {
                posSoTay = 2;
            } else if (getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG").toLowerCase().contains("vietnamobile")) {
                posSoTay = 1;
            } else if (getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG").toLowerCase().contains("gmobile")) {
                posSoTay = 2;
            } else if (getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG").toLowerCase().contains(getString(R.string.nap_tien_tai_khoan_the_cao).toLowerCase())) {
                posSoTay = 3;
            }

            VMLog.d(TAG,"posSoTay qc : "+posSoTay);
            // Any tag that names none of the first three carriers opens the carrier-6 tab.
            if (getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG").toLowerCase().contains("viettel")) {
                filterByType(filterByTypeButtons[0]);
                if (posSoTay >= 0 && posSoTay < spin.getAdapter().getCount()) {
                    spin.setSelection(posSoTay);
                }
            } else if (getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG").toLowerCase().contains("vinaphone")) {
                filterByType(filterByTypeButtons[2]);
            } else if (getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG").toLowerCase().contains("mobi")) {
                filterByType(filterByTypeButtons[1]);
            } else {
                filterByType(filterByTypeButtons[3]);
            }
        }

        // A notification payload fills the phone number and amount and selects option 2. The tab
        // is chosen from the number's prefix.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("dev_idshow_tiendienthoai") != null) {
            idShow = getIntent().getExtras().getString("dev_idshow_tiendienthoai");
            if (idShow != null) {
                // For example, "X_0912345678_200000" gives phone 0912345678 and amount 200000.
                // Prefix 091 then selects the button3 tab.
                sdtTB = idShow.split("_")[1].trim();
                amountTB = idShow.split("_")[2].trim();

                posSoTay = 2;
                edPhone.setText(sdtTB);
                edAmount.setText(amountTB);

                // For carriers 2 and 3 the price panel and lookup are hidden and the amount field
                // is shown, because the amount already came with the payload.
                if (sdtTB.startsWith("032") || sdtTB.startsWith("033") || sdtTB.startsWith("034") || sdtTB.startsWith("035")
                        || sdtTB.startsWith("036") || sdtTB.startsWith("037") || sdtTB.startsWith("038") || sdtTB.startsWith("039")
                        || sdtTB.startsWith("096") || sdtTB.startsWith("097") || sdtTB.startsWith("098") || sdtTB.startsWith("086")) {

                    filterByType(filterByTypeButtons[0]);
                    if (posSoTay >= 0 && posSoTay < spin.getAdapter().getCount()) {
                        spin.setSelection(posSoTay);
                    }
                } else if (sdtTB.startsWith("091") || sdtTB.startsWith("094") || sdtTB.startsWith("081") || sdtTB.startsWith("082")
                        || sdtTB.startsWith("083") || sdtTB.startsWith("084") || sdtTB.startsWith("085") || sdtTB.startsWith("088")) {
                    filterByType(filterByTypeButtons[2]);
                    if (posSoTay >= 0 && posSoTay < spin.getAdapter().getCount()) {
                        spin.setSelection(posSoTay);
                    }
                    panelSoTien.setVisibility(View.GONE);
                    btnTraCuu.setVisibility(View.GONE);
                    edAmount.setVisibility(View.VISIBLE);
                } else if (sdtTB.startsWith("090") || sdtTB.startsWith("093") || sdtTB.startsWith("070") || sdtTB.startsWith("076")
                        || sdtTB.startsWith("077") || sdtTB.startsWith("078") || sdtTB.startsWith("079") || sdtTB.startsWith("089")) {
                    filterByType(filterByTypeButtons[1]);
                    if (posSoTay >= 0 && posSoTay < spin.getAdapter().getCount()) {
                        spin.setSelection(posSoTay);
                        panelSoTien.setVisibility(View.GONE);
                        btnTraCuu.setVisibility(View.GONE);
                        edAmount.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Each callback validates first. An empty string asks layoutThanhToan to start its own
        // capture flow, and a non-empty one is used as the token for sending.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(String s) {
                VMLog.d("devlog","layoutThanhToan clickVanTay : "+s);
                if (checkInput()) {
                    // With a non-empty value, typeAuthenticate becomes 0 and the value is sent as
                    // the token.
                    if (s.isEmpty()) {
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = s;
                        sMaOTPConfirm = "";
                        // Carrier 6 option 4 pays the looked-up fixed-line bill. Every other
                        // option goes through napTienDienThoai.
                        if (nNhaMangHienTai == 6 && nOptionThanhToan == 4) { //thanh toan dien thoai co dinh
                            thanhToanTienDTCD();
                        } else {
                            napTienDienThoai();
                        }
                    }
                }

            }

            @Override
            public void clickToken(String s) {
                VMLog.d("devlog","layoutThanhToan clickToken : "+s);
                if (checkInput()) {
                    if (!s.isEmpty()) {
                        nIndexButton = 0;
                        sTokenInput = s;
                        sMaOTPConfirm = "";
                        if (nNhaMangHienTai == 6 && nOptionThanhToan == 4) { //thanh toan dien thoai co dinh
                            thanhToanTienDTCD();
                        } else {
                            napTienDienThoai();
                        }
                    } else {
                        layoutThanhToan.clickToken();
                    }
                }
            }

            // The reader device path: after validation it sets typeAuthenticate to 4, clears any
            // earlier device choice, opens the device picker and broadcasts a discovery message.
            // Payment is sent only after the device replies.
            @Override
            public void clickSimCA(String s) {
                VMLog.d("devlog","layoutThanhToan click sim ca : "+s);
                VMLog.d("devlog","nNhaMangHienTai: "+nNhaMangHienTai+" - nLoaiThueBao: "+nLoaiThueBao+" - nOptionThanhToan: "+nOptionThanhToan);
                if (checkInput()) {
                    layoutThanhToan.clickSIMCA();
                    nIndexButton = 4;
                    sMaOTPConfirm = "";
                    sTokenInput = "";
                    // The choice is cleared just before it is tested, so this path always opens
                    // the picker and searches again rather than reusing an earlier device.
                    DialogChonThietBiWifi.Companion.setThietBiChon(null);

                    if (DialogChonThietBiWifi.Companion.getThietBiChon() == null) {
                        if (dialogChonThietBiWifi == null) {
                            dialogChonThietBiWifi = new DialogChonThietBiWifi();
                        }

                        // When a device is picked, it is stored as the current choice and sent a
                        // "103" message framed with the phone's Wi-Fi address on a background
                        // thread, then the picker closes.
                        dialogChonThietBiWifi.setChonThietBiListener(new DialogChonThietBiWifi.ChonThietBiListener() {
                            @Override
                            public void chonThietBi(DialogChonThietBiWifi.ObjectThietBi s) {
                                DialogChonThietBiWifi.Companion.setThietBiChon(s);

                                // The device id is the text before the first "^" in the data the
                                // device sent during discovery.
                                final String[] strIdEsp = {DialogChonThietBiWifi.Companion.getThietBiChon().getData().split("\\^")[0]};
                                String wifiReplace = TienIch.getWifiIpAddress(GiaoDienThanhToanDienThoai.this).replace(".", "");
                                String msgSend = "103" + wifiReplace;
                                final String espSend = strIdEsp[0] + msgSend + TienIch.bcc_check1(msgSend, 6) + "#";
                                VMLog.d("devlog", "espSend: " + espSend);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendBroadcast(espSend, DialogChonThietBiWifi.Companion.getThietBiChon().getIp(), DialogChonThietBiWifi.Companion.getThietBiChon().getPort());
                                    }
                                }).start();

                                dialogChonThietBiWifi.dismiss();
                            }
                        });
                        // The picker opens before discovery starts, so replies can update its list
                        // as they arrive through the receiver thread.
                        dialogChonThietBiWifi.show(getSupportFragmentManager(), "ffwf");

                        String wifiReplace = TienIch.getWifiIpAddress(GiaoDienThanhToanDienThoai.this).replace(".", "");
                        VMLog.d("devlog","wifi replace: " + "101" + wifiReplace);
                        // Discovery uses "00000" as the id, then "^" and "101" with the dotless
                        // address, then the check value and "#".
                        String msgLayMaTB = "00000^" + "101" + wifiReplace;
                        msgLayMaTB += TienIch.bcc_check1("101" + wifiReplace, 6) + "#";
                        VMLog.d("devlog","msgLayMaTB: "+msgLayMaTB);
                        final String finalMsgLayMaTB = msgLayMaTB;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Sends the discovery message to hosts .0 through .254 of the
                                // subnet, one unicast packet each, for 255 sends in total.
                                for (int i = 0; i < 255; i++) {
                                    // The system properties vivimass.wifiSubnet and
                                    // vivimass.wifiReaderPort override the subnet and the port.
                                    // Without them, the subnet comes from TienIch.getSubnetAddress
                                    // and the port is 5000.
                                    String ipSend = System.getProperty("vivimass.wifiSubnet", TienIch.getSubnetAddress(GiaoDienThanhToanDienThoai.this)) + "." + i;
                                    sendBroadcast(finalMsgLayMaTB, ipSend, Integer.getInteger("vivimass.wifiReaderPort", 5000));
                                }
                            }
                        }).start();
                    } else {
                        guiYeuCauThanhToanVID();
                    }
                }
            }

            @Override
            public void clickSMS(String s) {
                VMLog.d("devlog","layoutThanhToan clickSMS : "+s);


            }

            // PKI sends typeAuthenticate 3 with an empty token. The value of s only decides
            // whether to send or to start the PKI flow.
            @Override
            public void clickPKI(String s) {
                VMLog.d("devlog","layoutThanhToan clickPKI : "+s);
                if (checkInput()) {
                    if (!s.isEmpty()) {
                        nIndexButton = 3;
                        sMaOTPConfirm = "";
                        sTokenInput = "";
                        if (nNhaMangHienTai == 6 && nOptionThanhToan == 4) { //thanh toan dien thoai co dinh
                            thanhToanTienDTCD();
                        } else {
                            napTienDienThoai();
                        }
                    } else {
                        layoutThanhToan.clickPKI();
                    }
                }
            }

            // An empty face result starts the fingerprint flow on layoutThanhToan. A non-empty one
            // is sent as a token with typeAuthenticate 0.
            @Override
            public void clickKhuonMat(String s) {
                VMLog.d("devlog","layoutThanhToan clickKhuonMat : "+s);
                if (checkInput()) {
                    if (s.isEmpty()) {
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = s;
                        sMaOTPConfirm = "";
                        if (nNhaMangHienTai == 6 && nOptionThanhToan == 4) { //thanh toan dien thoai co dinh
                            thanhToanTienDTCD();
                        } else {
                            napTienDienThoai();
                        }
                    }
                }
            }
        });

        // Sets the layout's VID mode, then hooks the icons of the card-verification layout.
        layoutThanhToan.visiableVID();
        initEventTheDaNang();
    }

    /**
     * Each of the four verification icons currently only shows the "coming soon" toast.
     */
    void initEventTheDaNang(){
        imvPassword = findViewById(R.id.imvPassword);
        imvFace = findViewById(R.id.imvFace);
        imvVoice = findViewById(R.id.imvVoice);
        imvFingerPrint = findViewById(R.id.imvFingerPrint);

        imvPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(GiaoDienThanhToanDienThoai.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(GiaoDienThanhToanDienThoai.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(GiaoDienThanhToanDienThoai.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvFingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(GiaoDienThanhToanDienThoai.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the payment request to the chosen reader device. It is reached from the receiver
     * thread when a "106" reply arrives, so the layout change is posted to the UI thread. It
     * requires DialogChonThietBiWifi's chosen device to be set, because that device's data, IP and
     * port are read.
     */
    private void guiYeuCauThanhToanVID (){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layoutThanhToan.visiableMatKhauThe();
                    }
                });

                VMLog.d("devlog","gui yeu cau thanh toan");
                // Amount source: the denomination price by default, the looked-up fixed-line bill
                // for carrier 6 option 4, or the typed amount when that field is visible on a
                // top-up option.
                long nGiaThe = adapter.getSoTien();
                int loai = 0;

                if (nNhaMangHienTai == 6 && nOptionThanhToan == 4) {
                    nGiaThe = thongTin.soTien;
                } else {
                    if ((nNhaMangHienTai != 6 && nOptionThanhToan != 3) || (nNhaMangHienTai == 6 && (nOptionThanhToan == 0 || nOptionThanhToan == 2))) {
                        VMLog.d(TAG,"napTienDienThoai : thanh toan tra truoc");
                        if (edAmount.getVisibility() == View.VISIBLE) {
                            double amount = Double.valueOf(edAmount.getText().toString().trim().replaceAll("\\D", ""));
                            nGiaThe = Math.round(amount);
                        }
                    }
                }

                // loai encodes carrier and subscriber type: carrier 1 gives 1 (prepaid) or 2
                // (postpaid), carrier 2 gives 3 or 4, carrier 3 gives 5 or 6, and carrier 6 gives
                // 8 for option 0 and 7 for option 2.
                if (nNhaMangHienTai == 1) {
                    if (nLoaiThueBao == 2) {
                        loai = 1;
                    } else if (nLoaiThueBao == 1) {
                        loai = 2;
                    }
                } else if (nNhaMangHienTai == 2) {
                    if (nLoaiThueBao == 2) {
                        loai = 3;
                    } else if (nLoaiThueBao == 1) {
                        loai = 4;
                    }
                } else if (nNhaMangHienTai == 3) {
                    if (nLoaiThueBao == 2) {
                        loai = 5;
                    } else if (nLoaiThueBao == 1) {
                        loai = 6;
                    }
                } else if (nNhaMangHienTai == 6) {
                    if (nOptionThanhToan == 0) {
                        loai = 8;
                    } else if (nOptionThanhToan == 2) {
                        loai = 7;
                    }
                }

                // Any other combination keeps loai 0, so the unsupported message is shown and
                // nothing is sent.
                if (loai == 0) {
                    showAlertDialog(null, "Thuê bao không được hỗ trợ thanh toán bằng thẻ đa năng");
                    return;
                }

                VMLog.d("devlog","guiYeuCauThanhToan");
                String strIdEsp = DialogChonThietBiWifi.Companion.getThietBiChon().getData().split("\\^")[0];
                String wifiReplace = TienIch.getWifiIpAddress(GiaoDienThanhToanDienThoai.this).replace(".", "");

                String dienThoai = edPhone.getText().toString();
                // For example, price 50000, loai 1 and phone 0321234567 give "NAP DIEN THOAI_SO
                // TIEN 50000_1_SO DT 0321234567_".
                String msgSend = String.format("NAP DIEN THOAI_SO TIEN %d_%d_SO DT %s_",nGiaThe,loai,dienThoai);
                // Framed like the other device messages: device id + "200" + the dotless Wi-Fi
                // address + body, then the check value over everything after the id, then "#".
                final String espSend = strIdEsp + "200" + wifiReplace + msgSend + TienIch.bcc_check1("200" + wifiReplace + msgSend, 6) + "#";
                VMLog.d("devlog","espSend: "+espSend);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(espSend, DialogChonThietBiWifi.Companion.getThietBiChon().getIp(), DialogChonThietBiWifi.Companion.getThietBiChon().getPort());
                    }
                }).start();

    }

    /**
     * Restarts the flipper stopped in onPause and reloads the saved-accounts dialog if it is open,
     * so returning from another screen shows fresh data.
     */
    @Override
    public void onResume () {
        super.onResume();
        if (vfSotay != null)
            vfSotay.startFlipping();
        if (diaLogShowDanhSachTaiKhoanThuongDung != null && diaLogShowDanhSachTaiKhoanThuongDung.isVisible()) {
            diaLogShowDanhSachTaiKhoanThuongDung.loadData();
        }

        // With neither an account nor card data, both layouts keep their current visibility.
        if(DataFinal.accountInfor != null){
            layoutThanhToan.setVisibility(View.VISIBLE);
            layoutXacThucTheDaNang.setVisibility(View.GONE);
        }else if(DataFinal.dataTheDaNang != null){
            layoutThanhToan.setVisibility(View.GONE);
            layoutXacThucTheDaNang.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        if (vfSotay != null)
            vfSotay.stopFlipping();
    }

    @Override
    protected void onStart () {
        super.onStart();
    }

    /**
     * A returned "receiver" extra for GET_TRANSFER_ACCOUNT fills the phone field. With no data and
     * request 12346, a logged-in user gets the saved-accounts dialog again.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            String sMaNguoiDung = data.getStringExtra("receiver");
            if (sMaNguoiDung != null && requestCode == TransferMoneyActivity.GET_TRANSFER_ACCOUNT) {
                edPhone.setText(sMaNguoiDung);
            }
        } else if (requestCode == 12346) {
            if (DataFinal.accountInfor != null) {
                searchAccUsed();
                edtPhoneRecieveMessage.setVisibility(View.GONE);
                // The balance is refreshed only when TienIch.bThayDoi is false.
                if (!TienIch.bThayDoi)
                    ketNoiLaySoDuTaiKhoan("");
            }
        }
    }

    /**
     * Opens the countdown that waits for the lookup push. isRunningTimer blocks the lookup button
     * until the countdown times out, and only onTimeOut clears it.
     */
    private void hienThiToastTraCuu() {
        isRunningTimer = true;
        countDownTienDienDialog = CountDownTienDienDialog.newInstance(getString(R.string.title_tracuu_dien_thoai), "");
        countDownTienDienDialog.setCynelinLoadingDialogListener(new CountDownTienDienDialog.CynelinLoadingDialogListener() {
            @Override
            public void onDimiss() {

            }

            // Runs on the UI thread because it touches the button. It also re-enables the lookup
            // button that traCuuDTCoDinh disables.
            @Override
            public void onTimeOut() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isRunningTimer = false;
                        btnTraCuu.setEnabled(true);
                    }
                });
            }
        });
        countDownTienDienDialog.show(getSupportFragmentManager(), "countdown");
    }

    /**
     * Runs on every spinner change, including the one caused by setAdapter. It first resets the
     * denomination, rate and subscriber type, then sets visibility, hints and rate for the carrier
     * and position. Because these resets happen here, a changed option never keeps an earlier
     * price or rate.
     */
    AdapterView.OnItemSelectedListener itemSelect = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected (AdapterView<?> adapterView, View view, int position, long l) {
            VMLog.d(TAG,"itemSelect : position : "+position);
            hideKeyboard();
            // The denomination must be cleared because getCount and getSoTien switch tables with
            // the spinner position, so an old index could point at a different price.
            nIndexButtonGia = 0;
            PHAN_TRAM_PHI = 5;
            nLoaiThueBao = 2;
            if (adapter != null)
                adapter.notifyDataSetChanged();
            tvHuongDanVina.setVisibility(View.GONE);
            nOptionThanhToan = position;
            // A number chosen from the saved-accounts dialog survives the option change. Otherwise
            // the phone field is cleared.
            if(soDTSoTay.isEmpty()){
                edPhone.setText("");
            }else{
                edPhone.setText(soDTSoTay);
            }

            edAmount.setText("");
            edAmount.setHint(getResources().getString(R.string.amount));
            String strAmount = getString(R.string.khuyen_mai) +" "+PHAN_TRAM_PHI + "%:";

            float phanTram = PHAN_TRAM_PHI;
            edAmount.setEnabled(true);
            // Values from the notification payload are applied again on every selection and
            // override the saved-accounts number.
            if (sdtTB != null && amountTB != null) {
                edPhone.setText(sdtTB);
                edAmount.setText(TienIch.fomatAmount(amountTB));
            }
            // Carrier 1 option table: 0 and 5 are prepaid with a typed amount, 1 is the 50%
            // promotion, 2 is postpaid with lookup, 3 is card purchase with quantity at 3.4%, and
            // 4 and 6 take a customer code with lookup.
            if (nNhaMangHienTai == 1) { //Viettel
                phanTram = 3.5f;
                strAmount = "<b>" + getString(R.string.title_khuyen_mai)  + " "  + 3.5 + "%:</b> ";
                spinSoLuong.setVisibility(View.GONE);
                edPhone.setVisibility(View.VISIBLE);
                layoutSDT.setVisibility(View.VISIBLE);
                lnLoaiThueBao.setVisibility(View.VISIBLE);
                PHAN_TRAM_PHI = 3.5f;
                if (DataFinal.accountInfor == null) {
                    edtPhoneRecieveMessage.setVisibility(View.GONE);
                    btnLayMaGiaoDich.setVisibility(View.GONE);
                } else {
                    edtPhoneRecieveMessage.setVisibility(View.GONE);
                    btnLayMaGiaoDich.setVisibility(View.GONE);
                }

                // Postpaid sets nLoaiThueBao to 1 and shows the lookup button, whose result fills
                // the amount.
                if (position == 2) { //tra sau
                    phanTram = 3.5f;
                    PHAN_TRAM_PHI = 3.5f;
                    strAmount = "<b>" + getString(R.string.title_khuyen_mai) + " " + 3.5 + "%:</b> ";
                    nLoaiThueBao = 1;
                    btnTraCuu.setVisibility(View.VISIBLE);
                    edPhone.setInputType(InputType.TYPE_CLASS_PHONE);
                    edPhone.setHint(R.string.so_dien_thoai);
                    tvNgayVangKM.setVisibility(View.GONE);

                    if (DataFinal.accountInfor != null) {
                        edtPhoneRecieveMessage.setVisibility(View.GONE);
                        btnLayMaGiaoDich.setVisibility(View.GONE);
                    }
                } else if (position == 3) {
                    phanTram = 3.4f;
                    PHAN_TRAM_PHI = 3.4f;
                    strAmount = "<b>" + getString(R.string.title_khuyen_mai)  + " 3.4%:</b> ";
                    edPhone.setVisibility(View.GONE);
                    btnTraCuu.setVisibility(View.GONE);
                    panelSoTien.setVisibility(View.VISIBLE);
                    spinSoLuong.setVisibility(View.VISIBLE);
                    edAmount.setVisibility(View.GONE);
                    tvPhi.setVisibility(View.VISIBLE);
                    btnContact.setVisibility(View.GONE);
                    tvNgayVangKM.setVisibility(View.GONE);
                    layoutSDT.setVisibility(View.GONE);
                    lnLoaiThueBao.setVisibility(View.GONE);
                }  else if (position == 4) {//thanh toan dien thoai co dinh
                    edPhone.setHint(R.string.payment_electricity_customer_code);
                    edPhone.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    tvNgayVangKM.setVisibility(View.GONE);
                    btnTraCuu.setVisibility(View.VISIBLE);
                    edAmount.setVisibility(View.VISIBLE);
                    if (DataFinal.accountInfor != null) {
                        edtPhoneRecieveMessage.setVisibility(View.GONE);
                        btnLayMaGiaoDich.setVisibility(View.GONE);
                    }
                } else if (position == 6) {//thanh toan dien thoai co dinh
                    edPhone.setHint(R.string.payment_electricity_customer_code);
                    edPhone.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    tvNgayVangKM.setVisibility(View.GONE);
                    btnTraCuu.setVisibility(View.VISIBLE);
                    edAmount.setVisibility(View.VISIBLE);
                    if (DataFinal.accountInfor != null) {
                        edtPhoneRecieveMessage.setVisibility(View.GONE);
                        btnLayMaGiaoDich.setVisibility(View.GONE);
                    }
                    nLoaiThueBao =1;
                } else { //tra truoc
                    tvNgayVangKM.setVisibility(View.GONE);

                    edPhone.setInputType(InputType.TYPE_CLASS_PHONE);
                    if (position == 1) {
                        xulyNgayVang();
                        strAmount ="<b>" +  getString(R.string.khuyen_mai) + " " + 50 + "%:</b>";
                        tvNgayVangKM.setVisibility(View.VISIBLE);
                    }
                    edAmount.setVisibility(View.VISIBLE);
                    edPhone.setHint(R.string.so_dien_thoai);
                    btnTraCuu.setVisibility(View.GONE);

                    if (DataFinal.accountInfor == null) {
                        edtPhoneRecieveMessage.setVisibility(View.GONE);
                        btnLayMaGiaoDich.setVisibility(View.GONE);
                    } else {
                        edtPhoneRecieveMessage.setVisibility(View.GONE);
                        btnLayMaGiaoDich.setVisibility(View.GONE);
                    }
                }

            } else if (nNhaMangHienTai == 6) { //Vietnamobile
                nLoaiThueBao = 1;
                tvNgayVangKM.setVisibility(View.GONE);
                panelSoTien.setVisibility(View.VISIBLE);
                btnTraCuu.setVisibility(View.GONE);
                assetGioiThieu = "gioithieu/hd_dt_vietnammobile";
                tvPhi.setText(getResources().getString(R.string.fees_transfer_money)+ ": " + TienIch.fomatAmount(String.valueOf(1100)) + " đ");
                if (DataFinal.accountInfor == null) {
                    edtPhoneRecieveMessage.setVisibility(View.GONE);
                    btnLayMaGiaoDich.setVisibility(View.GONE);
                } else {
                    edtPhoneRecieveMessage.setVisibility(View.GONE);
                    btnLayMaGiaoDich.setVisibility(View.GONE);
                }

                if (position == 0) {//tra truoc
                    strAmount = "<b>" + getString(R.string.khuyen_mai) + " 6.5%:</b>";
                    phanTram = 6.5f;
                    PHAN_TRAM_PHI = 6.5f;
                    btnTraCuu.setVisibility(View.GONE);
                    panelSoTien.setVisibility(View.VISIBLE);
                    spinSoLuong.setVisibility(View.GONE);
                    edPhone.setVisibility(View.VISIBLE);
                    edPhone.setHint(R.string.so_dien_thoai);
                    edPhone.setInputType(InputType.TYPE_CLASS_PHONE);
                    btnContact.setVisibility(View.VISIBLE);
                    edAmount.setVisibility(View.VISIBLE);
                    layoutSDT.setVisibility(View.VISIBLE);
                    lnLoaiThueBao.setVisibility(View.VISIBLE);
                    assetGioiThieu = "gioithieu/hd_dt_vietnammobile";
                } else if (position == 1) {
                    strAmount = "<b>" + getString(R.string.khuyen_mai) + " 6.5%:</b>";
                    phanTram = 6.5f;
                    PHAN_TRAM_PHI = 6.5f;
                    edPhone.setVisibility(View.GONE);
                    btnTraCuu.setVisibility(View.GONE);
                    panelSoTien.setVisibility(View.VISIBLE);
                    spinSoLuong.setVisibility(View.GONE);
                    edAmount.setVisibility(View.GONE);
                    tvPhi.setVisibility(View.VISIBLE);
                    btnContact.setVisibility(View.GONE);
                    layoutSDT.setVisibility(View.VISIBLE);
                    lnLoaiThueBao.setVisibility(View.VISIBLE);
                    assetGioiThieu = "gioithieu/hd_dt_vietnammobile";
                } else if (position == 2) {//tra truoc gmobile
                    strAmount = "<b>" + getString(R.string.khuyen_mai) + " 5%:</b>";
                    phanTram = 5f;
                    PHAN_TRAM_PHI = 5f;

                    btnTraCuu.setVisibility(View.GONE);
                    panelSoTien.setVisibility(View.VISIBLE);
                    spinSoLuong.setVisibility(View.GONE);
                    edPhone.setVisibility(View.VISIBLE);
                    edPhone.setHint(R.string.so_dien_thoai);
                    edPhone.setInputType(InputType.TYPE_CLASS_PHONE);
                    btnContact.setVisibility(View.VISIBLE);
                    edAmount.setVisibility(View.VISIBLE);
                    layoutSDT.setVisibility(View.VISIBLE);
                    lnLoaiThueBao.setVisibility(View.VISIBLE);
                    assetGioiThieu = "gioithieu/hd_dt_vietnammobile";
                } else if (position == 3) {
                    strAmount = "<b>" + getString(R.string.khuyen_mai) + " 5%:</b>";
                    phanTram = 5f;
                    PHAN_TRAM_PHI = 5f;
                    edPhone.setVisibility(View.GONE);
                    btnTraCuu.setVisibility(View.GONE);
                    panelSoTien.setVisibility(View.VISIBLE);
                    spinSoLuong.setVisibility(View.GONE);
                    edAmount.setVisibility(View.GONE);
                    tvPhi.setVisibility(View.VISIBLE);
                    btnContact.setVisibility(View.GONE);
                    layoutSDT.setVisibility(View.VISIBLE);
                    lnLoaiThueBao.setVisibility(View.VISIBLE);
                    assetGioiThieu = "gioithieu/hd_dt_vietnammobile";
                } else {
                    strAmount = "<b>" + getString(R.string.khuyen_mai) + " 0%</b>";
                    phanTram = 0f;
                    PHAN_TRAM_PHI = 0f;
                    btnTraCuu.setVisibility(View.VISIBLE);
                    edPhone.setVisibility(View.VISIBLE);
                    edPhone.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    edPhone.setHint(R.string.payment_electricity_customer_code);
                    tvNgayVangKM.setVisibility(View.GONE);
                    spinSoLuong.setVisibility(View.GONE);
                    panelSoTien.setVisibility(View.GONE);
                    edAmount.setVisibility(View.VISIBLE);
                    edAmount.setEnabled(false);
                    layoutSDT.setVisibility(View.VISIBLE);
                    lnLoaiThueBao.setVisibility(View.VISIBLE);
                    assetGioiThieu = "gioithieu/hd_dt_vietnammobile";
                    // Position 4 overrides the fee label with the 3,300 fee.
                    if(position == 4){
                        tvPhi.setText(getResources().getString(R.string.fees_transfer_money)+ ": " + TienIch.fomatAmount(String.valueOf(3300)) + " đ");
                    }
                    if (DataFinal.accountInfor != null) {
                        edtPhoneRecieveMessage.setVisibility(View.GONE);
                        btnLayMaGiaoDich.setVisibility(View.GONE);
                    }
                }
            } else { // Vinaphone, Mobifone
                if (nNhaMangHienTai == 2) {
                    PHAN_TRAM_PHI = 4.8f;
                    strAmount = "<b>" + getString(R.string.khuyen_mai) + " 4.8%:</b>";
                } else {
                    PHAN_TRAM_PHI = 4.9f;
                    strAmount = "<b>" + getString(R.string.khuyen_mai) + " 4.9%:</b>";
                }
                edAmount.setVisibility(View.VISIBLE);
                if (DataFinal.accountInfor == null) {
                    edtPhoneRecieveMessage.setVisibility(View.GONE);
                    btnLayMaGiaoDich.setVisibility(View.GONE);
                } else {
                    edtPhoneRecieveMessage.setVisibility(View.GONE);
                    btnLayMaGiaoDich.setVisibility(View.GONE);
                }
                // Prepaid shows the price grid. For carrier 2 the grid switches to its seven-item
                // table at this position.
                if (position == 0) {//tra truoc
                    btnTraCuu.setVisibility(View.GONE);
                    panelSoTien.setVisibility(View.VISIBLE);
                    spinSoLuong.setVisibility(View.GONE);
                    edPhone.setVisibility(View.VISIBLE);
                    btnContact.setVisibility(View.VISIBLE);
                    tvNgayVangKM.setVisibility(View.GONE);
                    layoutSDT.setVisibility(View.VISIBLE);
                    lnLoaiThueBao.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    panelSoTien.setVisibility(View.GONE);
                    edPhone.setVisibility(View.VISIBLE);
                    btnTraCuu.setVisibility(View.GONE);
                    spinSoLuong.setVisibility(View.GONE);
                    tvPhi.setVisibility(View.VISIBLE);
                    layoutSDT.setVisibility(View.VISIBLE);
                    lnLoaiThueBao.setVisibility(View.VISIBLE);
                    xulyNgayVang();
                    strAmount ="<b>" +  getString(R.string.khuyen_mai) + " 50%:</b>";
                } else if (position == 2) {//tra sau
                    nLoaiThueBao = 1;
                    if (nNhaMangHienTai == 2)
                        tvHuongDanVina.setVisibility(View.VISIBLE);
                    else
                        tvHuongDanVina.setVisibility(View.GONE);
                    btnTraCuu.setVisibility(View.VISIBLE);
                    spinSoLuong.setVisibility(View.GONE);
                    edPhone.setVisibility(View.VISIBLE);
                    panelSoTien.setVisibility(View.GONE);
                    layoutSDT.setVisibility(View.VISIBLE);
                    lnLoaiThueBao.setVisibility(View.VISIBLE);
                    if(idShow != null && !idShow.isEmpty()){
                        edAmount.setVisibility(View.VISIBLE);
                        btnTraCuu.setVisibility(View.GONE);
                    }
                    btnContact.setVisibility(View.VISIBLE);
                    tvNgayVangKM.setVisibility(View.GONE);
                } else {
                    edPhone.setVisibility(View.GONE);
                    btnTraCuu.setVisibility(View.GONE);
                    panelSoTien.setVisibility(View.VISIBLE);
                    spinSoLuong.setVisibility(View.VISIBLE);
                    edAmount.setVisibility(View.GONE);
                    tvPhi.setVisibility(View.VISIBLE);
                    btnContact.setVisibility(View.GONE);
                    tvNgayVangKM.setVisibility(View.GONE);
                    layoutSDT.setVisibility(View.GONE);
                    lnLoaiThueBao.setVisibility(View.GONE);

                }
            }
            // Applies the label built for the chosen branch, then clears the saved-accounts choice
            // so it is used once only.
            tvKhuyenMai.setText(Html.fromHtml(strAmount));
            soDTSoTay = "";
            posSoTay = -1;
        }

        @Override
        public void onNothingSelected (AdapterView<?> adapterView) {

        }
    };

    /**
     * Switches to the 50% promotion and fetches the promotion days for the current carrier code.
     * The reply is parsed as plain JSON without TienIch.giaiMaDuLieu.
     */
    private void xulyNgayVang () {
        edAmount.setHint(getResources().getString(R.string.amount_max));
        PHAN_TRAM_PHI = 50;
        tvNgayVangKM.setVisibility(View.VISIBLE);
        final String sNgayVang1 = getString(R.string.cynelin_tam_giu);
        String sUrl = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/DatThanhToanDienThoaiService/layTinKhuyenMai?maNhaMang=" + nNhaMangHienTai;
        NetworkRequest.INSTANCE.callGetRequest(GiaoDienThanhToanDienThoai.this, sUrl, new NetworkRequestListener() {
            @Override
            public void startRequest() {
                showLoadingScreen();
            }
            @Override
            public void onSuccess (String result) {
                ObjectNgayVang objectNgayVang = new Gson().fromJson(result.toString(), ObjectNgayVang.class);
                String listNgayKM = objectNgayVang.getListNgayKM();
                // Empty entries leave ", ," in the joined text. For example, "A, , B" becomes "A,
                // B", and the HTML rendering collapses the double space.
                listNgayKM = listNgayKM.replaceAll(", ,", ", ");

                // Only carriers 1, 2 and 3 get text here. For any other code the label keeps what
                // it showed before.
                if (nNhaMangHienTai == 1) {
                    tvNgayVangKM.setText(Html.fromHtml(sNgayVang1 + " Viettel: " + listNgayKM));
                } else if (nNhaMangHienTai == 3) {
                    tvNgayVangKM.setText(Html.fromHtml(sNgayVang1 + " Mobifone: " + listNgayKM));
                } else if (nNhaMangHienTai == 2) {
                    tvNgayVangKM.setText(Html.fromHtml(sNgayVang1 + " Vinaphone: " + listNgayKM));
                }

            }

            @Override
            public void onError(String error) {

            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }
        });
    }

    /**
     * Gson model for the promotion-days reply. Field names must match the server JSON.
     */
    public class ObjectNgayVang {
        public int msgCode;
        public String msgContent;
        public List<Result> result;

        @Override
        public String toString () {
            return new Gson().toJson(this);
        }

        /**
         * Joins each entry's getNgayVang with ", ". A null or empty list gives "".
         */
        public String getListNgayKM () {
            if (result != null && !result.isEmpty()) {
                String strNgayVang = result.get(0).getNgayVang();
                if (result.size() > 1) {
                    for (int i = 1; i < result.size(); i++) {
                        strNgayVang += ", " + result.get(i).getNgayVang();
                    }
                }

                return strNgayVang;
            }
            return "";
        }

        /**
         * One promotion entry. ngayBatDau and ngayKetThuc default to -1, which getNgayVang treats
         * as missing.
         */
        public class Result {
            public String id;
            public int maNhaMang;
            public long ngayBatDau = -1, ngayKetThuc = -1;
            public String noiDung;
            public long ngayKhoiTao;
            public String tieuDe;
            public String urlThamChieu;

            @Override
            public String toString () {
                return new Gson().toJson(this);
            }

            /**
             * Both timestamps must be positive. When both convert to the same date only one date
             * is shown, otherwise "start-end"; for example, a one-day promotion shows a single
             * date.
             */
            public String getNgayVang() {
                if (ngayBatDau > 0 && ngayKetThuc > 0) {
                    if (TienIch.convertDate(ngayBatDau).equals(TienIch.convertDate(ngayKetThuc))) {
                        return TienIch.convertDate(ngayBatDau);
                    } else {
                        return TienIch.convertDate(ngayBatDau) + "-" + TienIch.convertDate(ngayKetThuc);
                    }
                }
                return "";
            }
        }
    }

    /**
     * JSON body for the postpaid lookup. toString serialises it with Gson, and VMApp is always
     * sent as 1.
     */
    public class ObjectTraCuuTraSau {
        public int nhaMang;
        public String soDienThoai;
        public String user;
        public int VMApp = 1;

        @Override
        public String toString () {
            return new Gson().toJson(this);
        }
    }

    /**
     * JSON body for card purchase. soTien is the price of one card, soLuong the number of cards.
     */
    public class ObjectMuaTheCao {
        public Integer appId;
        public int nhaMang;
        public String otpConfirm;
        public int soLuong;
        public double soTien;
        public String token;
        public int typeAuthenticate;
        public String user;
        public String companyCode = "";
        public int VMApp = 1;

        @Override
        public String toString () {
            return new Gson().toJson(this);
        }
    }

    /**
     * JSON body for top-up and postpaid payment. In non-personal mode companyCode carries the
     * account id, and it stays "" otherwise.
     */
    public class ObjectBillingCellphone {
        public int appId;
        public int loaiThueBao;
        public int nhaMang;
        public String otpConfirm;
        public String soDienThoai;
        public double soTien;
        public String token;
        public int typeAuthenticate;
        public String user;
        public String companyCode = "";
        public int VMApp = 1;

        @Override
        public String toString () {
            return new Gson().toJson(this);
        }
    }

    /**
     * Refreshes the cached balance and promotion fields for the logged-in account, and returns at
     * once without an account id. The message passed in is kept for the success dialog, which
     * appears only when bThanhCong is set.
     */
    private void ketNoiLaySoDuTaiKhoan (String result) {
        if (DataFinal.accountInfor == null || DataFinal.accountInfor.id == null)
            return;
        final String sThanhCong = result;
        String sUrl = NetworkRequest.INSTANCE.getROOT_URL() + "getAmount?id=" + DataFinal.accountInfor.id;
        NetworkRequest.INSTANCE.callGetRequest(GiaoDienThanhToanDienThoai.this, sUrl, new NetworkRequestListener() {
            @Override
            public void startRequest() {

            }

            @Override
            public void onSuccess (String result) {
                // The success dialog is shown before the balance reply is parsed, so it appears
                // even if that parse fails.
                if (bThanhCong) {
                    showDialogSuccessMuaTheCao(sThanhCong);
                }
                try {
                    VMLog.d(TAG,"onComplete : ketNoiLaySoDuTaiKhoan : data : " + result.toString());
                    TransferMoneyActivity.AmountResult amountResult = new Gson().fromJson(result.toString(), TransferMoneyActivity.AmountResult.class);
                    // Only msgCode 1 updates the cached amount, promotionTotal and promotionStatus
                    // that checkInput reads.
                    if (amountResult.msgCode == 1) {
                        DataFinal.accountInfor.amount = amountResult.result.amount;
                        DataFinal.accountInfor.promotionTotal = amountResult.result.promotionTotal;
                        if (DataFinal.accountInfor != null)
                            DataFinal.accountInfor.promotionStatus = amountResult.result.promotionStatus;
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onError(String error) {
                VMLog.d("devlog","ketNoiLaySoDuTaiKhoan: onError:"+error);
            }

            @Override
            public void finishRequest() {

            }
        });
    }

    /**
     * Combines the results with &= so several field errors can show in one pass. Prefix checks run
     * only when the field's own validate passed, and any rule that fails clears the result.
     */
    private boolean checkInput () {
        boolean check = true;

        // For carrier 1, option 6 needs a non-empty customer code, option 3 (card purchase) skips
        // the phone check, and other options need a valid number with an accepted prefix.
        if (nNhaMangHienTai == 1) {
            if (nOptionThanhToan == 6) { //thanh toan dien thoai co dinh
                if (edPhone.getText().toString().trim().isEmpty()) {
                    check &= false;
                    edPhone.setError(getString(R.string.payment_electricity_customer_code_empty));
                }
            } else {
                if (nOptionThanhToan != 3) {
                    check &= edPhone.validate();
                    if (check) {
                        if (!edPhone.getText().toString().startsWith("032")
                                && !edPhone.getText().toString().startsWith("033")
                                && !edPhone.getText().toString().startsWith("034")
                                && !edPhone.getText().toString().startsWith("035")
                                && !edPhone.getText().toString().startsWith("036")
                                && !edPhone.getText().toString().startsWith("037")
                                && !edPhone.getText().toString().startsWith("038")
                                && !edPhone.getText().toString().startsWith("039")
                                && !edPhone.getText().toString().startsWith("096")
                                && !edPhone.getText().toString().startsWith("097")
                                && !edPhone.getText().toString().startsWith("098") ) {
                            check &= false;
                            edPhone.setError(getString(R.string.sai_dau_so) + "Viettel");
                        } else {
                            check &= true;
                        }
                    }
                }
            }

            // With the amount field hidden, a denomination must be chosen. With it visible, the
            // typed amount is checked against the minimum and the cached balance, so a logged-in
            // account is assumed.
            if (checkSoTien) { // neu la dien thoai lay ve so tien
                if (edAmount.getVisibility() == View.GONE && nIndexButtonGia == 0) {
                    showAlertDialog(null, getString(R.string.vui_long_chon_menh_gia_the_cao));
                    check &= false;
                } else if (checkSoTien && edAmount.getVisibility() == View.VISIBLE) {
                    try {
                        check &= edAmount.validate();
                        if(edAmount.getText().toString().length() > 0 ){
                            double amount = Double.valueOf(edAmount.getText().toString().replaceAll("\\D", ""));

                            // The amount plus the fee must stay below the balance. For example,
                            // with a balance of 100,000, an amount of 99,000 fails (100,100) while
                            // 98,000 passes (99,100).
                            int phiChuyenTien = 1100;
                            if (amount >= 20000000) {
                                phiChuyenTien = 3300;
                            }

                            if (amount < 10000) {
                                check &= false;
                                edAmount.setError(getString(R.string.so_tien_toi_thieu_la) + " 10.000 đ");
                            } else if ((amount + phiChuyenTien) >= DataFinal.accountInfor.amount) {
                                check &= false;
                                edAmount.setError(getString(R.string.so_tien_chuyen_di_phai_nho_hon_sodu_tk));
                            }
                        }else{
                            edAmount.setError(edAmount.getEmptyMessage());
                            check &= false;
                        }

                    } catch (NumberFormatException e) {
                        edAmount.setError(edAmount.getError());
                        check &= false;
                    }
                }
            }
        } else if (nNhaMangHienTai == 2 || nNhaMangHienTai == 3) {//Vinaphone, Mobifone
            if (nOptionThanhToan == 0 || nOptionThanhToan == 1 || nOptionThanhToan == 2) {
                check &= edPhone.validate();
                if (check) {
                    if (nNhaMangHienTai == 3) {
                        if (!edPhone.getText().toString().startsWith("090")
                                && !edPhone.getText().toString().startsWith("093")
                                && !edPhone.getText().toString().startsWith("089")
                                && !edPhone.getText().toString().startsWith("070")
                                && !edPhone.getText().toString().startsWith("076")
                                && !edPhone.getText().toString().startsWith("077")
                                && !edPhone.getText().toString().startsWith("078")
                                && !edPhone.getText().toString().startsWith("079")) {
                            check &= false;
                            edPhone.setError(getString(R.string.sai_dau_so) + "Mobifone");
                        } else {
                            check &= true;
                        }
                    } else {
                        if (!edPhone.getText().toString().startsWith("091")
                                && !edPhone.getText().toString().startsWith("094")
                                && !edPhone.getText().toString().startsWith("088")
                                && !edPhone.getText().toString().startsWith("081")
                                && !edPhone.getText().toString().startsWith("082")
                                && !edPhone.getText().toString().startsWith("083")
                                && !edPhone.getText().toString().startsWith("084")
                                && !edPhone.getText().toString().startsWith("085") ) {
                            check &= false;
                            edPhone.setError(getString(R.string.sai_dau_so) + "Vinaphone");
                        } else {
                            check &= true;
                        }
                    }
                }
            }

            if (nOptionThanhToan == 1 && checkSoTien) {
                try {
                    check &= edAmount.validate();
                    if(edAmount.getText().toString().length() > 0 ){
                        double amount = Double.valueOf(edAmount.getText().toString().replaceAll("\\D", ""));

                        int phiChuyenTien = 1100;
                        if (amount >= 20000000) {
                            phiChuyenTien = 3300;
                        }

                        if (amount < 10000) {
                            check &= false;
                            edAmount.setError(getString(R.string.so_tien_toi_thieu_la) + " 10.000 đ");
                        } else if ((amount + phiChuyenTien) >= DataFinal.accountInfor.amount) {
                            check &= false;
                            edAmount.setError(getString(R.string.so_tien_chuyen_di_phai_nho_hon_sodu_tk));
                        }
                    }else{
                        edAmount.setError(edAmount.getEmptyMessage());
                        check &= false;
                    }

                } catch (NumberFormatException e) {
                    edAmount.setError(edAmount.getError());
                    check &= false;
                }
            }

            // Shows the denomination alert only when checkSoTien is set, the amount field is
            // hidden and no price is chosen.
            if (!checkSoTien || edAmount.getVisibility() != View.GONE || nIndexButtonGia != 0) {
            } else {
                showAlertDialog(null, getString(R.string.vui_long_chon_menh_gia_the_cao));
                check &= false;
            }
        } else { //Vietnamobile
            if (nOptionThanhToan == 0) {
                check &= edPhone.validate();
                if (check) {
                    if (!edPhone.getText().toString().startsWith("092")
                            && !edPhone.getText().toString().startsWith("056")
                            && !edPhone.getText().toString().startsWith("058")) {
                        check &= false;
                        edPhone.setError(getString(R.string.sai_dau_so) + "Vietnamobile");
                    } else {
                        check &= true;
                    }
                }
            } else if (nOptionThanhToan == 2) {
                check &= edPhone.validate();
                if (check) {
                    if (!edPhone.getText().toString().startsWith("099")
                            && !edPhone.getText().toString().startsWith("059")) {
                        check &= false;
                        edPhone.setError(getString(R.string.sai_dau_so) + "Gmobile");
                    } else {
                        check &= true;
                    }
                }
            }
            if (checkSoTien && nIndexButtonGia == 0) {
                showAlertDialog(null, getString(R.string.vui_long_chon_menh_gia_the_cao));
                check &= false;
            }
        }
        VMLog.d(TAG,"check so tien : "+checkSoTien);
        VMLog.d(TAG,"edtPhoneRecieveMessage.getVisibility() : "+ (edtPhoneRecieveMessage.getVisibility() == View.VISIBLE));
        // When visible, the receive-message field needs at least 10 characters after trimming.
        if (edtPhoneRecieveMessage.getVisibility() == View.VISIBLE && edtPhoneRecieveMessage.getText().toString().trim().length() < 10) {
            check &= false;
            edtPhoneRecieveMessage.setError(getString(R.string.vui_long_nhap_sdt_nhan_thong_bao));
        }

        return check;
    }

    /**
     * Builds and sends a top-up, postpaid payment or card purchase from the current state. It
     * validates again with checkInput even though the auth callbacks already did. Errors while
     * building the request are caught and only logged.
     */
    private void napTienDienThoai () {

        VMLog.d(TAG,"napTienDienThoai : ===============> START");
        hideKeyboard();
        if (checkInput()) {
            VMLog.d(TAG,"napTienDienThoai : nNhaMangHienTai : "+nNhaMangHienTai + " : nOptionThanhToan :"+nOptionThanhToan);
            // Top-up applies to carriers 1, 2 and 3 outside option 3, and to carrier 6 options 0
            // and 2. Everything else reaching this method is a card purchase.
            if ((nNhaMangHienTai != 6 && nOptionThanhToan != 3) || (nNhaMangHienTai == 6 && (nOptionThanhToan == 0 || nOptionThanhToan == 2))) {
                VMLog.d(TAG,"napTienDienThoai : thanh toan tra truoc");
                try {
                    ObjectBillingCellphone objectBillingCellphone = new ObjectBillingCellphone();
                    // Price of the chosen denomination, or 0 if none is selected.
                    int phiTraTruoc = adapter.getSoTien();

                    objectBillingCellphone.user = DataFinal.accountInfor.id;
                    if(!TienIch.bCaNhan){
                        objectBillingCellphone.user = DataFinal.accountInfor.walletLogin;
                        objectBillingCellphone.companyCode = DataFinal.accountInfor.id;
                    }
                    objectBillingCellphone.token = sTokenInput;
                    objectBillingCellphone.otpConfirm = sMaOTPConfirm;
                    objectBillingCellphone.appId = GMCUtil.APP_ID;
                    objectBillingCellphone.soDienThoai = edPhone.getText().toString();
                    objectBillingCellphone.typeAuthenticate = nIndexButton;

                    // The typed amount takes priority. The grid price is used only when the amount
                    // field is hidden and the grid is visible; otherwise soTien stays 0.
                    if (edAmount.getVisibility() == View.VISIBLE) {
                        objectBillingCellphone.soTien = Double.valueOf(edAmount.getText().toString().trim().replaceAll("\\D", ""));
                    } else if (gridButton.getVisibility() == View.VISIBLE) {
                        objectBillingCellphone.soTien = phiTraTruoc;
                    }

                    // Carrier 6 is sent as code 5 for options 0 and 1 and code 4 for options 2 and
                    // 3. searchAccUsed maps saved items with these same two codes back to the
                    // carrier-6 tab.
                    if (nNhaMangHienTai == 6) {
                        if (nOptionThanhToan == 0 || nOptionThanhToan == 1) {
                            objectBillingCellphone.nhaMang = 5;
                        } else if (nOptionThanhToan == 2 || nOptionThanhToan == 3) {
                            objectBillingCellphone.nhaMang = 4;
                        }
                    } else {
                        objectBillingCellphone.nhaMang = nNhaMangHienTai;
                    }

                    objectBillingCellphone.loaiThueBao = nLoaiThueBao;

                    VMLog.d(TAG,"napTienDienThoai : input1 : "+objectBillingCellphone.toString());

                    // Option 1 on carriers 1 to 3 goes to datGiaoDich. All other top-ups go to
                    // billing/cellphone.
                    if (nNhaMangHienTai != 6 && nOptionThanhToan == 1) {
                        String sUrl = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() +"vmbank/services/DatThanhToanDienThoaiService/datGiaoDich";
                        NetworkRequest.INSTANCE.callPostRequest(GiaoDienThanhToanDienThoai.this, sUrl, objectBillingCellphone.toString(), new NetworkRequestListener() {
                            @Override
                            public void startRequest() {
                                showLoadingScreen();
                            }

                            @Override
                            public void onSuccess (String result) {
                                VMLog.d(TAG,"onComplete : data : " + result.toString());
                                final String requestProfileString = TienIch.giaiMaDuLieu(result);
                                final MessResult messResult = new Gson().fromJson(requestProfileString, MessResult.class);

                                if (messResult != null) {
                                    // After 1.5 s the balance is refreshed, and with bThanhCong
                                    // set that refresh shows the success dialog with the server
                                    // message.
                                    if (messResult.msgCode == 1) {
                                        bThanhCong = true;
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ketNoiLaySoDuTaiKhoan(messResult.msgContent);
                                            }
                                        }, 1500);
                                    } else if (messResult.msgCode == 26) {
                                        showConfirmLoginAlertDialog(GiaoDienThanhToanDienThoai.this, messResult.msgContent, getString(R.string.ok), getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick (DialogInterface dialogInterface, int i) {
                                                Intent i1 = new Intent(GiaoDienThanhToanDienThoai.this, LoginMainActivity.class);
                                                startActivity(i1);
                                            }
                                        });
                                    } else {
                                        showAlertDialog(null, messResult.msgContent);
                                    }
                                }
                            }

                            @Override
                            public void onError(String error) {
                                showAlertDialog(null, getString(R.string.nap_tien_dien_thoai_loi));
                            }

                            @Override
                            public void finishRequest() {
                                hideLoadingScreen();
                            }
                        });



                    } else {
                        String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/billing/cellphone";
                        NetworkRequest.INSTANCE.callPostRequest(GiaoDienThanhToanDienThoai.this, url, objectBillingCellphone.toString(), new NetworkRequestListener() {
                            @Override
                            public void startRequest() {
                                showLoadingScreen();
                            }

                            @Override
                            public void onSuccess (String result) {
                                VMLog.d(TAG,"onComplete : data : " + result.toString());
                                final String requestProfileString = TienIch.giaiMaDuLieu(result);
                                final MessResult messResult = new Gson().fromJson(requestProfileString, MessResult.class);

                                if (messResult != null) {
                                    // billing/cellphone success shows the amount and phone number
                                    // directly, without refreshing the balance first.
                                    if (messResult.msgCode == 1) {
                                        bThanhCong = true;
                                        showDialogSuccess(objectBillingCellphone.soTien, objectBillingCellphone.soDienThoai);
                                    } else {
                                        showAlertDialog(null, messResult.msgContent);
                                    }
                                }
                            }

                            @Override
                            public void onError(String error) {
                                showAlertDialog(null, getString(R.string.nap_tien_dien_thoai_loi));
                            }

                            @Override
                            public void finishRequest() {
                                hideLoadingScreen();
                            }
                        });

                    }
                } catch (Exception e) {
                    VMLog.d(TAG,"napTienDienThoai : e1 : " + e.getMessage());
                }

            } else {
                // Card purchase sends the card price, the carrier code (remapped to 4 or 5 for
                // carrier 6) and a quantity.
                try {
                    VMLog.d(TAG,"Mua the cao viettel");
                    int phiTraTruoc = adapter.getSoTien();
                    ObjectMuaTheCao objectMuaTheCao = new ObjectMuaTheCao();
                    objectMuaTheCao.user = DataFinal.accountInfor.id;
                    if(!TienIch.bCaNhan){
                        objectMuaTheCao.user = DataFinal.accountInfor.walletLogin;
                        objectMuaTheCao.companyCode = DataFinal.accountInfor.id;
                    }

                    objectMuaTheCao.nhaMang = nNhaMangHienTai;
                    if (nNhaMangHienTai == 6) {
                        if (nOptionThanhToan == 0 || nOptionThanhToan == 1) {
                            objectMuaTheCao.nhaMang = 5;
                        } else if (nOptionThanhToan == 2 || nOptionThanhToan == 3) {
                            objectMuaTheCao.nhaMang = 4;
                        }
                    } else {
                        objectMuaTheCao.nhaMang = nNhaMangHienTai;
                    }
                    // Quantity is the spinner position + 1 when the spinner is visible, else 1.
                    // For example, a 100,000 card at position 2 sends soTien 100000 and soLuong 3.
                    objectMuaTheCao.soTien = phiTraTruoc;
                    if (spinSoLuong.getVisibility() == View.VISIBLE) {
                        objectMuaTheCao.soLuong = spinSoLuong.getSelectedItemPosition() + 1;
                    } else {
                        objectMuaTheCao.soLuong = 1;
                    }
                    objectMuaTheCao.typeAuthenticate = nIndexButton;
                    objectMuaTheCao.otpConfirm = sMaOTPConfirm;
                    objectMuaTheCao.token = sTokenInput;
                    objectMuaTheCao.appId = GMCUtil.APP_ID;

                    VMLog.d(TAG,"mau the cao: "+objectMuaTheCao.toString());

                    String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/billing/buyCard";
                    NetworkRequest.INSTANCE.callPostRequest(GiaoDienThanhToanDienThoai.this, url, objectMuaTheCao.toString(), new NetworkRequestListener() {
                        @Override
                        public void startRequest() {
                            showLoadingScreen();
                        }

                        @Override
                        public void onSuccess (String result) {
                            VMLog.d(TAG,"onComplete : data : " + result.toString());
                            final String requestProfileString = TienIch.giaiMaDuLieu(result);
                            final MessResult messResult = new Gson().fromJson(requestProfileString, MessResult.class);

                            if (messResult != null) {
                                if (messResult.msgCode == 1) {
                                    bThanhCong = true;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ketNoiLaySoDuTaiKhoan(messResult.msgContent);
                                        }
                                    }, 1500);
                                } else {
                                    showAlertDialog(null, messResult.msgContent);
                                }
                            }
                        }

                        @Override
                        public void onError(String error) {
                            showAlertDialog(null, getString(R.string.nap_tien_dien_thoai_loi));
                        }

                        @Override
                        public void finishRequest() {
                            hideLoadingScreen();
                        }
                    });

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Closes the soft keyboard using the focused view's window token. Nothing happens when no view
     * has focus.
     */
    private void hideKeyboard () {
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Supplies the denomination grid. Labels in getView and prices in getSoTien must stay in step:
     * grid position p maps to nIndexButtonGia p + 1.
     */
    public class ButtonAdapter extends BaseAdapter {

        @Override
        public int getCount () {
            // Carrier 2 option 0 uses a seven-item table that starts at 20,000. Every other case
            // uses eight items from 10,000.
            if(nNhaMangHienTai == 2 && spin != null && spin.getSelectedItemPosition() == 0){
                return 7;
            }else{
                return 8;
            }
        }

        @Override
        public Object getItem (int arg0) {
            return null;
        }

        @Override
        public long getItemId (int arg0) {
            return 0;
        }

        public class ButtonViewHolder {
            public TextView btnItem;
        }

        /**
         * Reuses a recycled row through its tag holder and only inflates when none is given.
         */
        @Override
        public View getView (int arg0, View arg1, ViewGroup arg2) {
            View v = arg1;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_button_thanh_toan_mobile, null);
                ButtonViewHolder holder = new ButtonViewHolder();
                holder.btnItem = (TextView) v.findViewById(R.id.item_button_thanh_toan_mobile);
                v.setTag(holder);
            }

            ButtonViewHolder holder = (ButtonViewHolder) v.getTag();

            if(nNhaMangHienTai == 2 && spin != null && spin.getSelectedItemPosition() == 0){
                //vinaphone the cao truoc
                if (arg0 == 0) {
                    holder.btnItem.setText("20.000");
                } else if (arg0 == 1) {
                    holder.btnItem.setText("30.000");
                } else if (arg0 == 2) {
                    holder.btnItem.setText("50.000");
                } else if (arg0 == 3) {
                    holder.btnItem.setText("100.000");
                }else if (arg0 == 4) {
                    holder.btnItem.setText("200.000");
                }else if (arg0 == 5) {
                    holder.btnItem.setText("300.000");
                }else if (arg0 == 6) {
                    holder.btnItem.setText("500.000");
                }
            }else{
                if (arg0 == 0) {
                    holder.btnItem.setText("10.000");
                } else if (arg0 == 1) {
                    holder.btnItem.setText("20.000");
                } else if (arg0 == 2) {
                    holder.btnItem.setText("30.000");
                } else if (arg0 == 3) {
                    holder.btnItem.setText("50.000");
                }else if (arg0 == 4) {
                    holder.btnItem.setText("100.000");
                }else if (arg0 == 5) {
                    holder.btnItem.setText("200.000");
                }else if (arg0 == 6) {
                    holder.btnItem.setText("300.000");
                } else if (arg0 == 7) {
                    holder.btnItem.setText("500.000");
                }
            }

            // Highlights the row whose position + 1 equals nIndexButtonGia. notifyDataSetChanged
            // after a click repaints the old and new choice.
            if (nIndexButtonGia == arg0 + 1) {
                holder.btnItem.setBackgroundResource(R.drawable.pvcom_bank_bg_button_vitoken);
                holder.btnItem.setTextColor(Color.WHITE);
            }else{
                holder.btnItem.setBackgroundResource(R.drawable.bg_napas_input);
                holder.btnItem.setTextColor(Color.BLACK);
            }

            return v;
        }

        /**
         * Maps nIndexButtonGia to a price with the same table switch as getCount. For example,
         * index 1 gives 20,000 for carrier 2 option 0 and 10,000 elsewhere; index 0 gives 0.
         */
        public int getSoTien () {
            int nSoTien = 0;
            if(nNhaMangHienTai == 2 && spin != null && spin.getSelectedItemPosition() == 0){
                //vinaphone the cao truoc
                if (nIndexButtonGia == 1) {
                    nSoTien = 20000;
                } else if (nIndexButtonGia == 2) {
                    nSoTien = 30000;
                } else if (nIndexButtonGia == 3) {
                    nSoTien = 50000;
                } else if (nIndexButtonGia == 4) {
                    nSoTien = 100000;
                } else if (nIndexButtonGia == 5) {
                    nSoTien = 200000;
                } else if (nIndexButtonGia == 6) {
                    nSoTien = 300000;
                } else if (nIndexButtonGia == 7) {
                    nSoTien = 500000;
                }
            }else{
                if (nIndexButtonGia == 1) {
                    nSoTien = 10000;
                } else if (nIndexButtonGia == 2) {
                    nSoTien = 20000;
                } else if (nIndexButtonGia == 3) {
                    nSoTien = 30000;
                } else if (nIndexButtonGia == 4) {
                    nSoTien = 50000;
                } else if (nIndexButtonGia == 5) {
                    nSoTien = 100000;
                } else if (nIndexButtonGia == 6) {
                    nSoTien = 200000;
                } else if (nIndexButtonGia == 7) {
                    nSoTien = 300000;
                } else if (nIndexButtonGia == 8) {
                    nSoTien = 500000;
                }
            }

            return nSoTien;
        }
    }

    /**
     * Applies a quick amount. For carriers other than 1 on option 2 it only recomputes the label,
     * otherwise it writes the field.
     */
    private void xuLyChonGiaTienNhanh (String oldAmount) {
        if (nNhaMangHienTai == 1) { //Viettel
            edAmount.setText(oldAmount);
        } else {
            if (spin.getSelectedItemPosition() == 2) {
                double amoutTraSau = Double.valueOf(oldAmount.trim().replaceAll("\\D", ""));
                // For example, "200.000" with quantity position 0 at 4.9% gives Math.round(200,000
                // × 1 × 4.9 / 100) = 9,800.
                long phiTraSau = Math.round(amoutTraSau * (spinSoLuong.getSelectedItemPosition() + 1) * PHAN_TRAM_PHI / 100);
                String strAmount = "<b>" + getString(R.string.khuyen_mai) + " " + PHAN_TRAM_PHI + "%:</b> " + TienIch.fomatAmount(String.valueOf(phiTraSau)) + " đ";
                if (nNhaMangHienTai == 6) {
                    if (spin != null && spin.getSelectedItemPosition() < 2)
                        strAmount = "<b>" + getString(R.string.khuyen_mai) + " 6.5%:</b>" + TienIch.fomatAmount(String.valueOf(phiTraSau)) + " đ";
                }
                tvKhuyenMai.setText(Html.fromHtml(strAmount));
            } else {
                edAmount.setText(oldAmount);
            }
        }
    }

    /**
     * Receives a lookup result by push. It saves the raw payload for the lookup button, closes the
     * countdown and hides the lookup button. Parsing errors are caught, and the screen is left as
     * it was at that point.
     */
    @Override
    public void handlePushResponse(final String from) {
        super.handlePushResponse(from);

        sKetQuaTraCuu = from;
        VMLog.d(TAG,"handlePushResponse : id : "+ from);
        if(countDownTienDienDialog != null){
            countDownTienDienDialog.dismiss();
        }

        try {
            KetQuaTraCuu itemKetQuaTraCuu = new Gson().fromJson(from,KetQuaTraCuu.class);
            String idShow = itemKetQuaTraCuu.aps.idShow;

            btnTraCuu.setVisibility(View.GONE);
            // For a fixed-line result, idShow is an order id for layThongTinHoaDon. An empty id or
            // "-1" shows aps.alertContent.
            if (nNhaMangHienTai == 6 && spin.getSelectedItemPosition() == 4) { //thanh toan dien thoai co dinh
                edAmount.setVisibility(View.VISIBLE);
                btnTraCuu.setVisibility(View.GONE);
                if(idShow != null && !idShow.isEmpty() && !idShow.equals("-1")){
                    layThongTinHoaDon(idShow);
                }else{
                    showAlertDialog(null, itemKetQuaTraCuu.aps.alertContent);
                }
            } else {
                // For a phone result the amount is the third "_"-separated field of idShow. Zero
                // or less shows the alert text instead.
                double amount = Double.valueOf(idShow.trim().split("_")[2]);
                edAmount.setVisibility(View.VISIBLE);
                btnTraCuu.setVisibility(View.GONE);
                if (amount > 0) {
                    edAmount.setText(TienIch.fomatAmount(String.valueOf(amount)));
                } else {
                    showAlertDialog(null, itemKetQuaTraCuu.aps.alertContent);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Gives the tab with the matching id the white-bordered background and white text. All other
     * tabs become transparent with black text.
     */
    void setSelectedType(int ID){
        VMLog.d(TAG,"sodienthoai3 ST : "+ soDTSoTay);
        for (int i = 0; i < 4; i++) {
            if (filterByTypeButtons[i].getId() != ID) {
                filterByTypeButtons[i].setBackgroundResource(android.R.color.transparent);
                filterByTypeButtons[i].setTextColor(Color.BLACK);
            }else{
                filterByTypeButtons[i].setBackgroundResource(R.drawable.bound_filter_all_activity_white);
                filterByTypeButtons[i].setTextColor(Color.WHITE);
            }
        }
    }
    /**
     * Switches carrier tab. The new carrier code, subscriber type, title and option array are set
     * before changeViewbyFilter installs the array. A tap on the tab already active does nothing,
     * so state is not reset.
     */
    public void filterByType(View v) {
        int id = v.getId();
        edPhone.setError(null);
        edAmount.setError(null);
        if (id == R.id.button1 && nHinhThucThanhToan != R.string.financer_viewer_viettel) {
            nLoaiThueBao = 2;
            nHinhThucThanhToan = R.string.financer_viewer_viettel;
            tvTitle.setText(getString(R.string.thanh_toan) + " " +"Viettel");
            nNhaMangHienTai = 1;
            panelSoTien.setVisibility(View.GONE);
            btnTraCuu.setVisibility(View.GONE);
            edPhone.setVisibility(View.VISIBLE);
            edPhone.setInputType(InputType.TYPE_CLASS_PHONE);

            spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.thanh_toan_viettel_option));
            VMLog.d(TAG,"sodienthoai ST : "+ soDTSoTay);
            changeViewbyFilter(id);
            assetGioiThieu = "gioithieu/hd_dt_viettel";
            btnTraCuu.setEnabled(true);
        } else if (id == R.id.button2 && nHinhThucThanhToan != R.string.financer_viewer_mobifone) {
            edPhone.setInputType(InputType.TYPE_CLASS_PHONE);
            nLoaiThueBao = 2;
            nHinhThucThanhToan = R.string.financer_viewer_mobifone;
            tvTitle.setText(getString(R.string.thanh_toan) + " Mobifone");
            nNhaMangHienTai = 3;
            panelSoTien.setVisibility(View.VISIBLE);

            spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.thanh_toan_mobile_option));
            VMLog.d(TAG,"sodienthoai ST : "+ soDTSoTay);
            changeViewbyFilter(id);
            assetGioiThieu = "gioithieu/hd_dt_mobiphone";
            btnTraCuu.setEnabled(true);
        } else if (id == R.id.button3 && nHinhThucThanhToan != R.string.financer_viewer_vinaphone) {
            edPhone.setInputType(InputType.TYPE_CLASS_PHONE);
            nLoaiThueBao = 2;
            nHinhThucThanhToan = R.string.financer_viewer_vinaphone;
            tvTitle.setText(getString(R.string.thanh_toan) + " Vinaphone");
            nNhaMangHienTai = 2;
            panelSoTien.setVisibility(View.VISIBLE);

            spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.thanh_toan_vinaphone_option));
            changeViewbyFilter(id);
            assetGioiThieu = "gioithieu/hd_dt_vinaphone";
            btnTraCuu.setEnabled(true);
            // With a notification payload, carrier 2 shows the amount field instead of the price
            // panel.
            if(idShow != null){
                panelSoTien.setVisibility(View.GONE);
                edAmount.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.button4 && nHinhThucThanhToan != R.string.financer_viewer_mangkhac) {
            // The carrier-6 tab clears the phone field. changeViewbyFilter then fills it from
            // soDTSoTay, so a saved-account number still comes through.
            edPhone.setInputType(InputType.TYPE_CLASS_PHONE);
            edPhone.setText("");
            nLoaiThueBao = 1;
            nHinhThucThanhToan = R.string.financer_viewer_mangkhac;
            tvTitle.setText(getString(R.string.thanh_toan) + " Vietnamobile");

            tvKhuyenMai.setText(getString(R.string.khuyen_mai) + " 6.5%:");
            PHAN_TRAM_PHI = 6.5f;
            nNhaMangHienTai = 6;
            spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.thanh_toan_thue_bao_khac));
            VMLog.d(TAG,"sodienthoai ST : "+ soDTSoTay);
            changeViewbyFilter(id);
            assetGioiThieu = "gioithieu/hd_dt_vietnammobile";
            btnTraCuu.setEnabled(true);
        }
    }

    /**
     * Resets the shared layout, installs the new option array and applies any pending posSoTay and
     * soDTSoTay. The spinner listener then runs for the resulting position and sets the
     * option-specific visibility.
     */
    public void changeViewbyFilter(int ID) {
        setSelectedType(ID);
        spinSoLuong.setVisibility(View.GONE);
        layoutSDT.setVisibility(View.VISIBLE);
        lnLoaiThueBao.setVisibility(View.VISIBLE);
        btnContact.setVisibility(View.VISIBLE);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(spinnerArrayAdapter);

        // An out-of-range posSoTay is caught and the spinner stays at the adapter's default
        // position.
        if (posSoTay >= 0) {
            try {
                spin.setSelection(posSoTay);
            } catch (Exception e) {

            }
        }

        edPhone.setText(soDTSoTay);
        VMLog.d(TAG,"sodienthoai2 ST : "+ soDTSoTay);

        // Only carrier 1 shows the amount field here. Other carriers wait for the spinner listener
        // to show it for options that take a typed amount.
        if (nNhaMangHienTai != 1) {
            edAmount.setVisibility(View.GONE);
            tvPhi.setVisibility(View.VISIBLE);
        } else {
            edAmount.setVisibility(View.VISIBLE);
            tvPhi.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
        if (edAmount.getVisibility() == View.VISIBLE) {
            edAmount.setHint(getResources().getString(R.string.amount));
        }
        tvNgayVangKM.setVisibility(View.GONE);
        if (edPhone.getVisibility() == View.VISIBLE) {
            edPhone.setHint(getResources().getString(R.string.so_dien_thoai));
        }
    }

    //dien thoai co dinh

    public void traCuuDTCoDinh() {
        // Closes any earlier countdown, checks the customer code and posts the fixed-line lookup.
        // The bill itself arrives later through handlePushResponse.
        if(countDownTienDienDialog != null){
            countDownTienDienDialog.dismiss();
        }
        if (edPhone.getText().toString().length() == 0) {
            edPhone.setError(getString(R.string.vui_long_nhap_ma_khach_hang));
            return;
        }
        // The code must be exactly 8 characters after trimming. A 7- or 9-character code stops
        // here with the ma_kh_phai error.
        if (edPhone.getText().toString().trim().length() != 8) {
            edPhone.setError(getString(R.string.ma_kh_phai));
            return;
        }

        String machuthebuoc = edPhone.getText().toString();
        InternetInfo data = new InternetInfo();
        data.maThueBao = machuthebuoc;

        // Provider code 6 is used for carrier 6 option 4. Every other call sends 1.
        if(nNhaMangHienTai == 6 && nOptionThanhToan == 4){
            data.maNhaCungCap = 6;
        }else {
            data.maNhaCungCap = 1;
        }

        data.user = "";
        if(DataFinal.accountInfor != null){
            data.user = DataFinal.accountInfor.id;
            if(!TienIch.bCaNhan){
                data.user = DataFinal.accountInfor.walletLogin;
            }
        }
        VMLog.d(TAG,"tra cuu thong tin tien internet1 :" + data.toString());

        String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() +"vmbank/services/ThanhToanInternetService/traCuuHoaDon";
        NetworkRequest.INSTANCE.callPostRequest(GiaoDienThanhToanDienThoai.this, url, data.toString(), new NetworkRequestListener() {
            @Override
            public void startRequest() {
                showLoadingScreen();
            }

            @Override
            public void onSuccess (String result) {
                VMLog.d(TAG,"onComplete : data : " + result.toString());
                try {
                    final String requestProfileString = TienIch.giaiMaDuLieu(result);
                    MessResult messResult = new Gson().fromJson(requestProfileString, MessResult.class);

                    // Disables the lookup button until the countdown's onTimeOut re-enables it.
                    if (messResult.msgCode == 1) {
                        btnTraCuu.setEnabled(false);
                        hienThiToastTraCuu();
                    } else {
                        showAlertDialog(null, messResult.msgContent);
                    }
                } catch (Exception e) {
                    showAlertDialog(null, getString(R.string.loi_tt_dtcd));
                }
            }

            @Override
            public void onError(String error) {
                showAlertDialog(null, getString(R.string.loi_tt_dtcd));
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }
        });
    }

    /**
     * Bill found by the last fixed-line lookup. checkInputDTCD, thanhToanTienDTCD and
     * guiYeuCauThanhToanVID read it, so it must be set before paying.
     */
    private ThongTinChitietInternet thongTin;
    /**
     * Fetches the bill detail by order id and parses the reply as plain JSON without
     * TienIch.giaiMaDuLieu. On msgCode 1 it stores the bill and shows its amount.
     */
    private void layThongTinHoaDon(String sMaDonHang ) {
        String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/ThanhToanInternetService/layChiTietGiaoDichThanhToanInternet?id=" + sMaDonHang;
        NetworkRequest.INSTANCE.callGetRequest(GiaoDienThanhToanDienThoai.this, url, new NetworkRequestListener() {
            @Override
            public void startRequest() {
                showLoadingScreen();
            }

            @Override
            public void onSuccess (String result) {
                try {
                    VMLog.d(TAG,"layThongTinHoaDonDTCoDinh : onComplete : data.toString() : " + result.toString());
                    MessResult messResult = new Gson().fromJson(result.toString(), MessResult.class);

                    if (messResult.msgCode == 1) {
                        // messResult.result is turned back into a string and parsed again into
                        // ThongTinChitietInternet.
                        thongTin = new Gson().fromJson(messResult.result.toString(), ThongTinChitietInternet.class);
                        edAmount.setText(TienIch.fomatAmount(String.valueOf(thongTin.soTien)));
                    } else {
                        showAlertDialog(null, messResult.msgContent);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(String error) {

            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }
        });
    }

    /**
     * Requires a looked-up bill with a shown amount. While checkSoTien is set, the bill amount
     * must also be below the cached balance.
     */
    public boolean checkInputDTCD() {
        boolean check = true;
        if (thongTin != null && !edAmount.getText().toString().trim().isEmpty()) {
        } else {
            Toast.makeText(this, getString(R.string.vui_long_tra_cuu_dtcd), Toast.LENGTH_LONG).show();
            check &= false;
        }

        if (checkSoTien) {
            if (thongTin != null) {
                // For example, a 500,000 bill against a 500,000 balance fails, because the check
                // uses >=.
                if (thongTin.soTien >= DataFinal.accountInfor.amount) {
                    Toast.makeText(this, getString(R.string.so_tien_thanh_toan_nho_hon_sodu), Toast.LENGTH_LONG).show();
                    check &= false;
                }
            } else {
                try {
                    int phiTraSau = 0;
                    if (phiTraSau != 0) {
                        int phiChuyenTien = 1100;
                        if (thongTin.soTien >= 20000000){
                            phiChuyenTien = 3300;
                        }
                        if ((thongTin.soTien + phiChuyenTien) >= DataFinal.accountInfor.amount) {
                            Toast.makeText(this, getString(R.string.so_tien_thanh_toan_nho_hon_sodu), Toast.LENGTH_LONG).show();
                            check &= false;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return check;
    }

    /**
     * Pays the looked-up fixed-line bill with the token and typeAuthenticate from the auth
     * callback. It returns without sending when checkInputDTCD fails.
     */
    public void thanhToanTienDTCD() {
        VMLog.d(TAG,"thanhToanTienInternet : ===============> START");
        if (checkInputDTCD()) {
            ThanhToanInternetInfo data = new ThanhToanInternetInfo();
            data.user = DataFinal.accountInfor.id;
            if(!TienIch.bCaNhan){
                data.user = DataFinal.accountInfor.walletLogin;
                data.companyCode = DataFinal.accountInfor.id;
            }
            // Subscriber, provider and amount come from thongTin, not from the edit fields, so
            // editing the amount field does not change the payment.
            data.maThueBao = thongTin.maThueBao;
            data.maNhaCungCap = thongTin.maNhaCungCap;
            data.soTien = thongTin.soTien;
            data.appId = GMCUtil.APP_ID;
            data.token = sTokenInput;
            data.otpConfirm = sMaOTPConfirm;
            data.typeAuthenticate = nIndexButton;

            VMLog.d(TAG,"input dtcodinh : "+data.toString());

            String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() +"vmbank/services/ThanhToanInternetService/thanhToanHoaDon";
            NetworkRequest.INSTANCE.callPostRequest(GiaoDienThanhToanDienThoai.this, url, data.toString(), new NetworkRequestListener() {
                @Override
                public void startRequest() {
                    showLoadingScreen();
                }

                @Override
                public void onSuccess (String result) {
                    final String requestProfileString = TienIch.giaiMaDuLieu(result);
                    final MessResult messResult = new Gson().fromJson(requestProfileString, MessResult.class);

                    if (messResult != null) {
                        // After 500 ms the balance is refreshed, and with bThanhCong set that
                        // refresh shows the success dialog with the server message.
                        if (messResult.msgCode == 1) {
                            bThanhCong = true;
                            final String sContent = messResult.msgContent;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ketNoiLaySoDuTaiKhoan(sContent);
                                }
                            },500);
                        } else if (messResult.msgCode == 26) {
                            showConfirmLoginAlertDialog(GiaoDienThanhToanDienThoai.this, messResult.msgContent, getString(R.string.ok), getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick (DialogInterface dialogInterface, int i) {
                                    Intent i1 = new Intent(GiaoDienThanhToanDienThoai.this, LoginMainActivity.class);
                                    startActivity(i1);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(String error) {

                }

                @Override
                public void finishRequest() {
                    hideLoadingScreen();
                }
            });
        }
    }

    /**
     * Opens the saved-accounts dialog. It is created once and reused, and onResume reloads it
     * while visible.
     */
    public void searchAccUsed() {
        if (diaLogShowDanhSachTaiKhoanThuongDung == null) {
            diaLogShowDanhSachTaiKhoanThuongDung = new DiaLogShowDanhSachTaiKhoanThuongDung(this,
                    new DiaLogShowDanhSachTaiKhoanThuongDung.DiaLogShowDanhSachTaiKhoanThuongDungListener() {
                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onSelectItem(
                        ObjectAddNewAccUsedInput item) {
                    VMLog.d(TAG,"ObjectAddNewAccUsedInput : " + item.toString());
                    soDTSoTay = item.soDienThoai;

                    // The saved item's subscriber type picks the option: loaiThueBao 1 gives
                    // position 2, a ngayVang item gives 1, and anything else gives 0.
                    if (item.nhaMang == 1) { //viettel
                        if (item.loaiThueBao == 1) {
                            posSoTay = 2;
                        } else if (item.ngayVang) {
                            posSoTay = 1;
                        } else {
                            posSoTay = 0;
                        }

                        // On the tab already active, the number and option are applied directly.
                        // Otherwise filterByType switches tabs and changeViewbyFilter applies
                        // soDTSoTay and posSoTay.
                        if (nHinhThucThanhToan == R.string.financer_viewer_viettel) {
                            edPhone.setText(item.soDienThoai);
                            edPhone.setError(null);
                            try {
                                spin.setSelection(posSoTay);
                            } catch (Exception e) {
                            }
                        } else {
                            filterByType(filterByTypeButtons[0]);
                        }
                    } else if (item.nhaMang == 2) { //vinaphone
                        if (item.loaiThueBao == 1) {
                            posSoTay = 2;
                        } else if (item.ngayVang) {
                            posSoTay = 1;
                        } else {
                            posSoTay = 0;
                        }

                        if (nHinhThucThanhToan == R.string.financer_viewer_vinaphone) {
                            edPhone.setText(item.soDienThoai);
                            edPhone.setError(null);
                            try {
                                spin.setSelection(posSoTay);
                            } catch (Exception e) {
                            }
                        } else {
                            filterByType(filterByTypeButtons[2]);
                        }
                    } else if (item.nhaMang == 3) { //mobifone
                        if (item.loaiThueBao == 1) {
                            posSoTay = 2;
                        } else if (item.ngayVang) {
                            posSoTay = 1;
                        } else {
                            posSoTay = 0;
                        }

                        if (nHinhThucThanhToan == R.string.financer_viewer_mobifone) {
                            edPhone.setText(item.soDienThoai);
                            edPhone.setError(null);
                            try {
                                spin.setSelection(posSoTay);
                            } catch (Exception e) {

                            }
                        } else {
                            filterByType(filterByTypeButtons[1]);
                        }
                    } else {
                        // Saved items with code 5 open carrier-6 option 0, and code 4 opens option
                        // 2. These match the codes napTienDienThoai sends for those options.
                        if(item.nhaMang == 5){
                            posSoTay = 0;
                        }else if(item.nhaMang == 4){
                            posSoTay = 2;
                        }

                        if (nHinhThucThanhToan == R.string.financer_viewer_mangkhac) {
                            edPhone.setText(item.soDienThoai);
                            edPhone.setError(null);
                            try {
                                spin.setSelection(posSoTay);
                            } catch (Exception e) {

                            }
                        } else {
                            filterByType(filterByTypeButtons[3]);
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
            }, getString(R.string.so_tay_thuong_dung), 12);
        }
        // Clears any earlier pick before showing the dialog, so an old number or option is not
        // applied again.
        soDTSoTay = "";
        posSoTay = -1;
        diaLogShowDanhSachTaiKhoanThuongDung.show(getSupportFragmentManager(), "td");
    }

    /**
     * Shows the widget alert. When finish is true, dismissing it calls onBackPressed.
     */
    private void alertSuccess (String mess, final boolean finish) {
        com.cynelin.vivimass.widget.AlertDialog dialog = new com.cynelin.vivimass.widget.AlertDialog(mess, new com.cynelin.vivimass.widget.AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean b) {
                if (finish) {
                    onBackPressed();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "alertSuccess");
    }

    /**
     * Builds a three-line message (title, formatted amount in đồng, phone number). Dismissing or
     * going to the main screen finishes the activity, while giaoDichKhac only closes the dialog.
     */
    void showDialogSuccess (double number, String account) {
        String smessagre = "";
        smessagre += getString(R.string.title_nap_dt_thanh_cong) + "\n";
        smessagre += getString(R.string.payment_electricity_amount) + " " + TienIch.fomatAmount(number + "") + " đồng";
        smessagre += "\n";
        smessagre += getString(R.string.title_for_mobile) + " " + account;
        smessagre += "\n";

        ThongBaoChuyenTienThanhCong dialog = ThongBaoChuyenTienThanhCong.Companion.newInstance(smessagre);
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
     * Same dialog as showDialogSuccess, but its body is the server message returned by the
     * purchase or payment.
     */
    void showDialogSuccessMuaTheCao (String msgContent) {
        String smessagre = "";
        smessagre += getString(R.string.title_mua_the_dt_tc) + "\n";
        smessagre += msgContent;
        smessagre += "\n";

        ThongBaoChuyenTienThanhCong dialog = ThongBaoChuyenTienThanhCong.Companion.newInstance(smessagre);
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

///=============UDP=================///

    Thread thdReceive = null;
    /**
     * rSocket is the receiver's socket. listWifiData collects discovered devices on the receiver
     * thread and is shown on the UI thread. sendSocket is created on first send and shared by all
     * sends.
     */
    DatagramSocket rSocket = null;
    DialogChonThietBiWifi dialogChonThietBiWifi = null;
    ArrayList<DialogChonThietBiWifi.ObjectThietBi> listWifiData = new ArrayList<DialogChonThietBiWifi.ObjectThietBi>();
    DatagramSocket sendSocket = null;


    /**
     * Interrupts the receiver and closes both sockets. Closing rSocket also ends a blocked
     * receive. sendSocket is set to null so the next send creates a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        VMLog.d("devlog","onStop nap tien dien thoai");
        if (thdReceive != null && thdReceive.isAlive()) {
            thdReceive.interrupt();
        }

        if (rSocket != null) {
            rSocket.disconnect();
            rSocket.close();
        }

        if (sendSocket != null) {
            sendSocket.disconnect();
            sendSocket.close();
            sendSocket = null;
        }
        if(dialogWifi != null && dialogWifi.isShowing()){
            dialogWifi.dismiss();
        }
    }

    /**
     * Starts one background receiver for device replies. If thdReceive already exists, only a log
     * line is written.
     */
    private void receiveUDP() {
        if(thdReceive != null){
            showMsgLine("UDP receiver is running");
        }else{
            thdReceive = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Listens on the port from system property vivimass.wifiPhonePort, default
                        // 6000. If the bind fails the thread ends and no replies are handled.
                        rSocket = new DatagramSocket(Integer.getInteger("vivimass.wifiPhonePort", 6000));
                        rSocket.setBroadcast(true);
                    } catch (SocketException e) {
                        e.printStackTrace();
                        return;
                    }

                    // stops once onStop interrupts the thread
                    while (!Thread.currentThread().isInterrupted()) {
                        byte[] buf = new byte[512];
                        DatagramPacket receivePkt = new DatagramPacket(buf, buf.length);
                        try {
                            // The 1 s timeout makes receive return regularly so the loop can see
                            // the interrupt from onStop. The timeout exception is an IOException
                            // and is caught below.
                            rSocket.setSoTimeout(1000);
                            rSocket.receive(receivePkt);

                            DialogChonThietBiWifi.ObjectThietBi thietBi = new DialogChonThietBiWifi.ObjectThietBi();
                            thietBi.setIp(receivePkt.getAddress().getCanonicalHostName());
                            thietBi.setPort(receivePkt.getPort());
                            thietBi.setData(new String(receivePkt.getData(), 0, receivePkt.getLength()));
                            VMLog.d("devlog", "data return0: " + thietBi.getData());

                            // The command is the first three characters after the first "^". For
                            // example, "ABC^101xyz" gives "101"; a shorter part such as "10" is
                            // kept whole and matches no command.
                            String[] arrSplit = thietBi.getData().split("\\^");
                            VMLog.d("devlog", "arrSplit lenght: " +arrSplit.length);
                            VMLog.d("devlog", "arrSplit 0: " + arrSplit[0]);
                            if (arrSplit.length > 1) {
                                VMLog.d("devlog", "arrSplit 1: " + arrSplit[1]);
                                String maLenh = arrSplit[1].substring(0, Math.min(3, arrSplit[1].length()));//lay ma lenh
                                VMLog.d("devlog", "data return: " + maLenh);

                                // A "106" reply from the chosen device's IP containing one of the
                                // two listed texts sends the payment request again through
                                // guiYeuCauThanhToanVID. Both IPs come from getCanonicalHostName
                                // on received packets, so they compare as equal strings.
                                if (maLenh.equals("106")) {
                                    DialogChonThietBiWifi.ObjectThietBi thietBiChon = DialogChonThietBiWifi.Companion.getThietBiChon();
                                    boolean tuThietBiDaChon = thietBiChon != null && thietBi.getIp() != null && thietBi.getIp().equals(thietBiChon.getIp());
                                    if (tuThietBiDaChon && (thietBi.getData().split("\\^")[1].contains("Đang là phiên giao dịch của bạn") || thietBi.getData().split("\\^")[1].contains("khong co ai ket noi den thiet bi"))) { //Va lap lai thanh toan

                                        guiYeuCauThanhToanVID();
                                    }

                                } else if (maLenh.equals("101")) {
                                    // A "101" reply adds the device unless checkItemInList already
                                    // finds it, then refreshes the picker on the UI thread if it
                                    // is showing.
                                    if(!new DialogChonThietBiWifi().checkItemInList(listWifiData,thietBi)){
                                        listWifiData.add(thietBi);
                                    }

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d("devlog", "listWifiData: " + listWifiData);
                                            if (dialogChonThietBiWifi != null && dialogChonThietBiWifi.isVisible()) {
                                                dialogChonThietBiWifi.updateList(listWifiData);
                                            }
                                        }
                                    });
                                } else if (maLenh.equals("105")) { //bat dau nhap mat khau the

                                    // On a "105" reply a toast asks the user to enter the card
                                    // password.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(GiaoDienThanhToanDienThoai.this, getString(R.string.title_nhap_mat_khau_the), Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                }
                            }


                            // Every packet, with or without a command, is logged with its sender
                            // address.
                            showMsgLine(receivePkt.getSocketAddress().toString() + "- " + new String(receivePkt.getData(), 0, receivePkt.getLength()));
                        }catch(IOException e){
                        }
                    }
                }
            });
            thdReceive.start();

            showMsgLine("UDP receiver started");
        }
    }

    /**
     * Sends one UDP packet to the given IP and port through the shared socket. The socket is
     * created unbound with address reuse and broadcast enabled. Send and setup errors are only
     * logged.
     */
    void sendBroadcast(final String messageStr, final String ip, final int port) {
        // Allows network calls on whichever thread calls this method. Callers in this activity run
        // it on new threads.
        StrictMode.ThreadPolicy gfgPolicy =  new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(gfgPolicy);
        byte[] sendData;
        sendData = messageStr.getBytes();
        try {
            if(sendSocket == null){
                sendSocket = new DatagramSocket(null);
                sendSocket.setReuseAddress(true);
                sendSocket.setBroadcast(true);
            }

            try {
                DatagramPacket sendPkt = new DatagramPacket(
                        sendData, sendData.length,
                        InetAddress.getByName(ip), port);
                sendSocket.send(sendPkt);
            } catch (Exception e) {
                Log.d("devlog","sendBroadcast ex: "+  e.getMessage());
            }
        } catch (Exception e) {
            Log.d("devlog","IOException: "+  e.getMessage());
        }
    }

    AlertDialog dialogWifi;

    /**
     * Appends " \n" and logs the message through showMsg, which posts the log call to the UI
     * thread.
     */
    private void showMsgLine(String msg) {
        showMsg(msg+" \n");
    }

    private void showMsg(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("devlog", "udp msg: "+msg);
            }
        });
    }

}
