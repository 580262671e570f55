/*
 * Shows a payment screen for a scanned QR code in one of three modes chosen from intent extras: a
 * wallet code when isViVi is set, a product code when isSanPham is set, and otherwise a
 * receiving-unit code. onCreate reads the extras, then initView binds views, starts a balance
 * refresh and a GET lookup for the chosen mode, whose callback fills the shared state (dsAnhAll,
 * linkQR, linkAvatar and one of resultDaiLy, resultTheCao or vivi) that later click handlers and
 * payments read. initEvent wires the authentication layout: a non-empty credential is stored in
 * nIndexButton, sTokenInput and sMaOTPConfirm, and muamaTheCao then dispatches on the same mode
 * flags. Each payment method re-runs checkInput, posts a Gson-built JSON body and decodes the
 * reply with TienIch.giaiMaDuLieu. A msgCode of 1 opens a success dialog whose dismissal leaves
 * the screen.
 */
package com.cynelin.vivimass.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.adapter.AdapterImage;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.ImageUtils;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.DiaLogShowDanhSachTaiKhoanThuongDung;
import com.cynelin.vivimass.dialog.DialogGioiThieu;
import com.cynelin.vivimass.dialog.DialogZoomAvatar;
import com.cynelin.vivimass.dialog.DialogZoomQR;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.ExpandableHeightGridView;
import com.cynelin.vivimass.widget.LayoutThanhToan;
import com.cynelin.vivimass.widget.SanPhamImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Extends BaseActivity, which supplies the unqualified showLoadingScreen, hideLoadingScreen,
 * showAlertDialog and showConfirmLoginAlertDialog calls. Every request callback here pairs the
 * loading screen between startRequest and finishRequest.
 */
public class GiaodienThanhToanCynelinQR extends BaseActivity {

    private TextView tvTieuDe, tvMaQR, tvThongTinNguoiDat, tvThongTinNguoiNhan, tvMaSoTT, tvTenDaily, tvAmount, tvPromotionAmount;
    private EditText edHoTen, edMaKH, edNoiDung;
    private EditTextEx edSoTien, edtSoLuong;
    private ImageView imvQrCode, imvUp, imvDown, imvAvatar;
    private EditText edNguoiNhanTen, edNguoiNhanCMND, edNguoiNhanSDT, edNguoiNhanEmail, edNguoiNhanMaKH, edNguoiNhandiachi;
    private EditText edNguoiDatTen, edNguoiDatCMND, edNguoiDatSDT, edNguoiDatEmail, edNguoiDatdiachi, edtTenSanPham, edtTenDonVi, edtDiaChi1, edtDiaChi2;
    private Spinner spin;
    private TextView tvPhi, tvDonGia;
    private LinearLayout layoutImage, lnSoLuong;
    private Switch swHienVi;
    private TextView tvUsername;
    private SanPhamImageView imvZoom;
    private ListView hzlistImage;
    private ExpandableHeightGridView gridSanPham;
    /**
     * Both flags stay false when the intent carries no extras. When both are true, isViVi wins,
     * both in initView and in muamaTheCao.
     */
    private boolean isSanPham, isViVi;
    private AdapterImage adapterSanPham;
    private ScrollView mScrollView;
    private ImageButton btnGioiThieu;
    /**
     * Log tag that VMLog uses in the payment and balance methods; the other log calls use the
     * literal "devlog".
     */
    private String TAG = "GiaodienMuaTheCao";
    /**
     * Fee last shown in tvPhi. Only the edSoTien watcher writes it, with one of 330, 1100 or 2200.
     */
    private int nSoPhi = 0;
    public LinearLayout lnSoTien;

    private LayoutThanhToan layoutThanhToan;

    /**
     * The spinner listener in initEvent uses the selected position as an index into this array of
     * 18 codes and passes that entry to layThongTinDaiLy. A spinner with more than 18 items would
     * throw ArrayIndexOutOfBoundsException.
     */
    public static final String[] listMaTheCao = {"15090109619830axej6f", "1509011040659e962u4f",
            "1509028602753ujh9rqf", "1509028703878gcxdx44", "1509028767146sujoony", "1509028902029vq3xkdu",
            "1509029187661f8x0rof", "1509029245414zhx7npu", "1509029597217e38g7lr",
            "1509029634533xju75fv", "15090296756507k6egtl", "1509029725483v5w36ct",
            "150902977369326g7c8s", "1509029962340qq39ini", "1509030015316via7gpo",
            "1509030070503nftwid6", "1509030110433c9x3a36", "1509030160688t0j80io"};
    /**
     * Code taken from the QR_MATHE_TAG extra. It stays empty when the intent has no extras, and it
     * is passed unchanged to whichever lookup initView picks.
     */
    private String maQR = "";
    public static final String QR_MATHE_TAG = "qr_mathe_tag";//tag dữ liệu mã QR
    public static final String QR_NHAP_TAY_TAG = "qr_nhap_tay";//tag dữ liệu mã QR là nhập tay
    public static final String QR_SANPHAM_TAG = "qr_sanpham_tag";//tag dữ liệu mã QR là sản phẩm
    public static final String QR_VIVI_TAG = "qr_vivi_tag";//tag dữ liệu mã QR là ví cynelin
    /**
     * Both start empty and are filled only by the lookup callbacks. linkQR feeds the QR tap, the
     * long-press download and the ln_qr_code tap. The avatar tap does nothing while linkAvatar is
     * empty.
     */
    private String linkQR = "", linkAvatar = "";
    /**
     * Image entries for the gallery. Each is a full URL, a local file path or a bare name, and
     * every place that changes this list then calls adapterSanPham.notifyDataSetChanged.
     */
    private ArrayList<String> dsAnhAll = new ArrayList<>();
    /**
     * Index of the image picked in the list, set by selectImage and used as the start index when
     * DialogZoomAvatar opens.
     */
    private int posChonAnh = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giaodien_thanhtoan_cynelin_qr);
        // Both checks are needed because getExtras can return null. Without extras the flags stay
        // false and maQR stays empty, so the screen falls into unit mode.
        if (getIntent() != null && getIntent().getExtras() != null) {
            maQR = getIntent().getExtras().getString(QR_MATHE_TAG);// lấy dữ liệu mã QR
            // getBoolean with a false default, so a missing key means "not a product".
            isSanPham = getIntent().getExtras().getBoolean(QR_SANPHAM_TAG, false);// lấy dữ liệu mã QR là sản phẩm
            isViVi = getIntent().getExtras().getBoolean(QR_VIVI_TAG, false);// lấy dữ liệu mã QR là Ví Vi
        }
        // initView must run first because initEvent attaches listeners to btnGioiThieu, spin and
        // layoutThanhToan, which only initView assigns. Swapping the two calls would throw
        // NullPointerException.
        initView();
        initEvent();
    }

    /**
     * Binds every view and builds the image adapter. It starts the balance fetch and the lookup
     * for the current mode, then attaches the touch, click and amount-watcher listeners. The
     * lookups are asynchronous, so listeners that read linkQR or dsAnhAll can fire before any data
     * has arrived.
     */
    protected void initView() {
        layoutThanhToan = findViewById(R.id.layout_thanhtoan);
        lnSoTien = findViewById(R.id.ln_amount);
        ((RelativeLayout) findViewById(R.id.navigation_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        imvZoom = findViewById(R.id.imv_card_product);
        hzlistImage = (ListView) findViewById(R.id.hzlistImage);
        spin = (Spinner) findViewById(R.id.thanh_toan_spin_option);
        btnGioiThieu = findViewById(R.id.navigation_information);
        layoutImage = (LinearLayout) findViewById(R.id.layoutImage);
        imvUp = (ImageView) findViewById(R.id.imvUp);
        imvDown = (ImageView) findViewById(R.id.imvDown);
        mScrollView = (ScrollView) findViewById(R.id.mScrollView);

        tvMaQR = findViewById(R.id.tvMaQR);
        tvTieuDe = findViewById(R.id.tvTieuDe);
        edtTenDonVi = findViewById(R.id.chung_khoan_ed_aliasname);
        edtTenSanPham = findViewById(R.id.edt_ten_sanpham);
        edHoTen = findViewById(R.id.tu_thien_edt_ten_nguoi_ung_ho);
        edMaKH = findViewById(R.id.tu_thien_edt_hoan_canh_ung_ho);
        edNoiDung = findViewById(R.id.edNoiDung);
        edSoTien = findViewById(R.id.edSoTien);
        edtSoLuong = findViewById(R.id.edt_soluong_sp);

        tvThongTinNguoiDat = findViewById(R.id.tv_tt_dathang);
        tvThongTinNguoiNhan = findViewById(R.id.tv_tt_nhanhang);
        tvTenDaily = findViewById(R.id.tv_ten_daily);
        tvMaSoTT = findViewById(R.id.tv_maso_thanhtoan);
        //tt nguoi nhan
        edNguoiNhanTen = findViewById(R.id.tv_nguoinhan_name);
        edNguoiNhanCMND = findViewById(R.id.tv_nguoinhan_cmnd);
        edNguoiNhanSDT = findViewById(R.id.tv_nguoinhan_sdt);
        edNguoiNhanEmail = findViewById(R.id.tv_nguoinhan_email);
        edNguoiNhanMaKH = findViewById(R.id.tv_nguoinhan_makh);
        edNguoiNhandiachi = findViewById(R.id.tv_nguoinhan_diachi);

        //tt nguoi dat hang
        edNguoiDatTen = findViewById(R.id.tv_nguoidat_name);
        edNguoiDatCMND = findViewById(R.id.tv_nguoidat_cmnd);
        edNguoiDatSDT = findViewById(R.id.tv_nguoidat_sdt);
        edNguoiDatEmail = findViewById(R.id.tv_nguoidat_email);
        edNguoiDatdiachi = findViewById(R.id.tv_nguoidat_diachi);

        edtDiaChi1 = findViewById(R.id.edt_dia_chi1);
        edtDiaChi2 = findViewById(R.id.edt_dia_chi2);

        tvPhi = findViewById(R.id.tvPhi);
        tvDonGia = findViewById(R.id.tv_don_gia);
        lnSoLuong = findViewById(R.id.ln_soluong);


        imvQrCode = findViewById(R.id.imv_qr_code);
        imvAvatar = findViewById(R.id.imv_avatar);

        tvUsername = findViewById(R.id.tv_username);
        swHienVi = findViewById(R.id.sw_hien_vi);
        tvAmount = findViewById(R.id.thanh_toan_tv_amount);
        tvPromotionAmount = findViewById(R.id.thanh_toan_tv_promotion_amount);

        // Gallery adapter over dsAnhAll. Its listener handles removing an entry and showing the
        // chosen entry in imvZoom.
        adapterSanPham = new AdapterImage(GiaodienThanhToanCynelinQR.this, dsAnhAll, false);
        adapterSanPham.setAdapterImageListener(new AdapterImage.AdapterImageListener() {
            @Override
            public void deleteImage(int positon) {
                // Removes the entry at the adapter's position and refreshes the list. The big
                // preview is hidden once nothing is left, but posChonAnh is left unchanged.
                dsAnhAll.remove(positon);
                adapterSanPham.notifyDataSetChanged();
                if (dsAnhAll.isEmpty()) {
                    imvZoom.setVisibility(View.GONE);
                } else {
                    imvZoom.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void selectImage(int positon) {
                // Marks the chosen row in the adapter, then picks a loader from the entry's text.
                // The "http" test must come before the "/" test because a URL also contains
                // slashes and would otherwise be read as a file path. For example, "a.jpg" falls
                // to the last branch and goes through the LINK_LOAD_IMAGE format, while
                // "/sdcard/a.jpg" is decoded from disk.
                posChonAnh = positon;
                adapterSanPham.setVitriChonVe(positon);
                String urlImage = dsAnhAll.get(positon);
                if (dsAnhAll.get(positon) != null) {
                    if (dsAnhAll.get(positon).contains("http")) {
                        urlImage = dsAnhAll.get(positon).trim().replace("=", "=");
                        Glide.with(GiaodienThanhToanCynelinQR.this).load(urlImage).into(imvZoom);
                    } else if (dsAnhAll.get(positon).contains("/")) {
                        // Decodes a local file through ImageUtils, asking for a 256 by 256 target,
                        // instead of loading it with Glide.
                        Bitmap bitImage = ImageUtils.decodeSampledBitmapFromFile(dsAnhAll.get(positon), 256, 256);
                        imvZoom.setImageBitmap(bitImage);
                    } else {
                        // A bare name is placed into the LINK_LOAD_IMAGE format string from
                        // NetworkRequest to build a loadable address.
                        urlImage = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), dsAnhAll.get(positon));
                        Glide.with(GiaodienThanhToanCynelinQR.this).load(urlImage).into(imvZoom);
                    }
                    VMLog.d("devlog", "urlImage i : " + urlImage);
                }
            }
        });

        gridSanPham = findViewById(R.id.grid_ds_image);

        hzlistImage.setAdapter(adapterSanPham);

        // Refreshes the wallet balance in every mode, so that checkInput compares against a
        // current amount. The empty argument means no success dialog is shown.
        ketNoiLaySoDuTaiKhoan("");
        // Mode choice: isViVi is tested first, then isSanPham. With both flags true the wallet
        // branch runs, and with neither the unit branch runs.
        if (!isViVi) {
            if (!isSanPham) {
                // Unit mode hides the quantity row and the avatar, then loads the unit through
                // layThongTinDaiLy.
                tvTieuDe.setText("QR đơn vị");
                lnSoLuong.setVisibility(View.GONE);
                imvAvatar.setVisibility(View.GONE);
                layThongTinDaiLy(maQR);
            } else {
                // Product mode keeps the amount editable and shows the product name field.
                // getThongTinSanPham may later prefill the price and show the quantity row.
                edSoTien.setFocusable(true);
                edtTenSanPham.setVisibility(View.VISIBLE);
                tvTieuDe.setText("QR sản phẩm");
                imvAvatar.setVisibility(View.GONE);
                getThongTinSanPham(maQR);
            }
        } else {
            // Wallet mode hides the quantity row and the whole image section, because a wallet
            // code has no gallery.
            tvTieuDe.setText(getString(R.string.financer_viewer_wallet_to_wallet));
            lnSoLuong.setVisibility(View.GONE);
            layoutImage.setVisibility(View.GONE);
            getThongTinViVi(maQR);
        }

        // A long press asks for confirmation, then hands linkQR to TienIch.taiFileDinhKem. Nothing
        // is downloaded until the dialog's positive action runs.
        imvQrCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                VMLog.d("devlog", "imvQRCode click qr code : " + linkQR);

                showConfirmLoginAlertDialog(GiaodienThanhToanCynelinQR.this, getString(R.string.luu_anh_vao_dt), getString(R.string.luu_thong_tin_nha_tuyen_dung), getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TienIch.taiFileDinhKem(linkQR, GiaodienThanhToanCynelinQR.this);
                    }
                });
                // Returning true consumes the long press, so lifting the finger does not also
                // fire the click listener below, which opens the zoom dialog.
                return true;
            }
        });
        // A normal tap shows linkQR enlarged in DialogZoomQR.
        imvQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogZoomQR dialogZoomQR = new DialogZoomQR(GiaodienThanhToanCynelinQR.this, linkQR);
                dialogZoomQR.show();
            }
        });
        imvAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zoom opens only when a lookup has set an avatar. In shown code only the
                // product and wallet lookups set it.
                if (linkAvatar != null && !linkAvatar.isEmpty()) {
                    DialogZoomQR dialogZoomQR = new DialogZoomQR(GiaodienThanhToanCynelinQR.this, linkAvatar);
                    dialogZoomQR.show();
                }
            }
        });

        imvZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies dsAnhAll into an array so the zoom dialog gets a snapshot, starting at
                // posChonAnh. With an empty list the array has length 0.
                String[] imageArray = new String[dsAnhAll.size()];
                imageArray = dsAnhAll.toArray(imageArray);
                DialogZoomAvatar dialogZoomQR = new DialogZoomAvatar(GiaodienThanhToanCynelinQR.this, imageArray, posChonAnh);
                dialogZoomQR.show();
            }
        });

        imvUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VMLog.d("devlog", "imv up click : " + hzlistImage.getFirstVisiblePosition() + " - " + hzlistImage.getLastVisiblePosition());
                // Moves the list one row back from the first visible row. At position 0 nothing
                // happens.
                int position = hzlistImage.getFirstVisiblePosition();
                if (position > 0) {
                    hzlistImage.setSelection(position - 1);
                }
            }
        });
        imvDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VMLog.d("devlog", "imv down click : " + hzlistImage.getFirstVisiblePosition() + " - " + hzlistImage.getLastVisiblePosition());
                // Moves one row past the last visible row unless that row is already the final
                // entry. With 5 images and row 2 last visible, row 3 is selected; with row 4 last
                // visible, nothing moves.
                int position = hzlistImage.getLastVisiblePosition();
                if (position < dsAnhAll.size() - 1) {
                    hzlistImage.setSelection(position + 1);
                }
            }
        });

        hzlistImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The image ListView sits inside mScrollView. Blocking interception on both the
                // direct parent and the ScrollView lets a drag scroll the list instead of the
                // page. Returning false still lets the ListView handle the touch itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                mScrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // The whole QR container opens the same zoom as tapping the QR image.
        findViewById(R.id.ln_qr_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogZoomQR dialogZoomQR = new DialogZoomQR(GiaodienThanhToanCynelinQR.this, linkQR);
                dialogZoomQR.show();
            }
        });
        edSoTien.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Strips every non-digit, so a formatted "1.500.000" becomes 1500000, which
                    // lands in the middle tier and sets a fee of 1100. Up to 1,000,000 gives 330.
                    // Exactly 20,000,000 still gives 1100 because the "<= 2E07" test comes first,
                    // so the last branch is reached only above that. An empty field throws
                    // NumberFormatException and the catch shows 330.
                    double nSoTien = Double.valueOf(edSoTien.getText().toString().replaceAll("\\D", ""));
                    if (nSoTien >= 0.0 && nSoTien <= 1E06) {
                        nSoPhi = 330;
                        tvPhi.setText(getResources().getString(R.string.fees_transfer_money) + ": " + TienIch.fomatAmount(String.valueOf(nSoPhi)) + " đ");
                    } else if (nSoTien <= 2E07) {
                        nSoPhi = 1100;
                        tvPhi.setText(getResources().getString(R.string.fees_transfer_money) + ": " + TienIch.fomatAmount(String.valueOf(nSoPhi)) + " đ");
                    } else if (nSoTien >= 2E07) {
                        nSoPhi = 2200;
                        tvPhi.setText(getResources().getString(R.string.fees_transfer_money) + ": " + TienIch.fomatAmount(String.valueOf(nSoPhi)) + " đ");
                    }
                } catch (NumberFormatException e) {
                    tvPhi.setText(getResources().getString(R.string.fees_transfer_money) + ": 330 đ");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
    }

    /**
     * Gson target for the full layThongTinDaiLy reply; the unit's data sits in result.
     */
    public class ObjectResultDaiLy {
        public int msgCode;
        public String msgContent;
        public int total;
        public int total2;
        public double totalMoney;
        public ResultDaiLy result;

        @Override
        public String toString() {
            // Serialises the object back to JSON with a new Gson, here only for log output.
            return new Gson().toJson(this);
        }
    }

    /**
     * The unit record. Shown code reads tenHienThi, avatar through lsImages, linkQR and maDaiLy;
     * maDaiLy is later sent as the payee in thanhToanTienChoDaiLy.
     */
    public class ResultDaiLy {
        public String diaChi1;
        public int typeAuthenticate;
        public String diaChi2;

        public String maSoThanhToan;
        public long thoiGianKichHoat;
        public int discount;
        public int trangThai;
        public String tenHienThi;
        public String avatar;
        public String linkQR;
        public String maDaiLy;
        public long thoiGianOtpCheck;
        public int kieuNhanThanhToan;

        public long thoiGianDangKy;
        public int storeIdCynelin;

        /**
         * Reads avatar as a bracketed, comma-separated list. It removes the brackets and all
         * whitespace, then splits on commas, so "[a.jpg, b.jpg]" gives {"a.jpg","b.jpg"}. A value
         * of two characters or fewer, such as "[]", returns null. "[ ]" passes the length check
         * and yields one empty string. Each call parses again.
         */
        public String[] lsImages() {
            if (avatar != null && !avatar.isEmpty() && avatar.length() > 2) {
                String images = avatar.replaceAll("\\[", "")
                        .replaceAll("\\]", "")
                        .replaceAll("\\s", "");
                String[] listMedia = images.split(",");
                return listMedia;
            }
            return null;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Set only by a successful unit lookup. thanhToanTienChoDaiLy does nothing while it is null.
     */
    ObjectResultDaiLy resultDaiLy;

    /**
     * GET for the unit code with the extra "if=1" parameter. The initial unit mode and every
     * spinner choice call it. Each successful reply appends its images to dsAnhAll without
     * clearing earlier ones.
     */
    void layThongTinDaiLy(String maQR) {
        String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/paymentGateway/layThongTinDaiLy?maDaiLy=" + maQR
                + "&if=1";
        NetworkRequest.INSTANCE.callGetRequest(this, url, new NetworkRequestListener() {
            @Override
            public void startRequest() {
                GiaodienThanhToanCynelinQR.this.showLoadingScreen();
            }

            @Override
            public void finishRequest() {
                GiaodienThanhToanCynelinQR.this.hideLoadingScreen();
            }

            @Override
            public void onError(String error) {
                showAlertDialog(null, "Lỗi lấy thông tin đại lý");
            }

            @Override
            public void onSuccess(String data) {
                VMLog.d("devlog", "layThongTinDaiLy : " + data);
                try {
                    JSONObject jsonObject = new JSONObject(data.toString());
                    // JSONObject.get throws JSONException when "result" is missing, which lands in
                    // the catch below with the same alert. A JSON null converts to the text "null"
                    // and so does not count as empty here.
                    if (jsonObject.get("result") == null || jsonObject.get("result").toString().isEmpty()) {
                        showAlertDialog(null, "Lỗi lấy thông tin đại lý");
                    } else {
                        Gson gson = new Gson();
                        // Parses the whole reply a second time with Gson into the typed envelope.
                        // The JSONObject above is used only for the presence check.
                        resultDaiLy = gson.fromJson(data, ObjectResultDaiLy.class);
                        VMLog.d("devlog", "layThongTinDaiLy resultTheCao: " + resultDaiLy.toString());
                        // Unit payments hide the message field, yet thanhToanTienChoDaiLy still
                        // reads its text.
                        edNoiDung.setVisibility(View.GONE);

                        if (resultDaiLy.result.tenHienThi != null) {
                            tvUsername.setText(resultDaiLy.result.tenHienThi);
                        }
                        // lsImages() is called up to three times here, and each call re-parses
                        // avatar. The result is non-null and non-empty before anything is
                        // appended.
                        if (resultDaiLy.result.lsImages() != null && resultDaiLy.result.lsImages().length > 0) {
                            ArrayList<String> temp = new ArrayList<>(Arrays.asList(resultDaiLy.result.lsImages()));
                            dsAnhAll.addAll(temp);

                            // Uses one grid column per image for 1 or 2 images and caps at 3
                            // otherwise, so 2 images give 2 columns and 5 give 3.
                            if (dsAnhAll.size() > 0 && dsAnhAll.size() < 3) {
                                gridSanPham.setNumColumns(dsAnhAll.size());
                            } else {
                                gridSanPham.setNumColumns(3);
                            }

                            adapterSanPham.notifyDataSetChanged();
                            if (dsAnhAll.isEmpty()) {
                                imvZoom.setVisibility(View.GONE);
                            } else {
                                imvZoom.setVisibility(View.VISIBLE);

                                // Shows the first image in the big preview with the same three-way
                                // loader as selectImage: "http" first, then "/", then a bare name.
                                String urlImage = dsAnhAll.get(0);
                                if (dsAnhAll.get(0) != null) {
                                    if (dsAnhAll.get(0).contains("http")) {
                                        urlImage = dsAnhAll.get(0).trim().replace("=", "=");
                                        Glide.with(GiaodienThanhToanCynelinQR.this).load(urlImage).into(imvZoom);
                                    } else if (dsAnhAll.get(0).contains("/")) {
                                        Bitmap bitImage = ImageUtils.decodeSampledBitmapFromFile(dsAnhAll.get(0), 256, 256);
                                        imvZoom.setImageBitmap(bitImage);
                                    } else {
                                        urlImage = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), dsAnhAll.get(0));
                                        Glide.with(GiaodienThanhToanCynelinQR.this).load(urlImage).into(imvZoom);
                                    }
                                }
                            }
                        } else {
                            // Without images the whole image section is hidden rather than showing
                            // an empty gallery.
                            layoutImage.setVisibility(View.GONE);
                        }

                        // Stores the QR address for the zoom and download handlers. An http
                        // address is loaded as is; anything else is treated as a name and passed
                        // through LINK_LOAD_IMAGE.
                        linkQR = resultDaiLy.result.linkQR;

                        if (resultDaiLy.result.linkQR != null && resultDaiLy.result.linkQR.startsWith("http")) {
                            Glide.with(GiaodienThanhToanCynelinQR.this).load(resultDaiLy.result.linkQR).into(imvQrCode);
                        } else {
                            Glide.with(GiaodienThanhToanCynelinQR.this).load(String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), resultDaiLy.result.linkQR)).into(imvQrCode);
                        }
                    }

                } catch (Exception e) {
                    showAlertDialog(null, "Lỗi lấy thông tin đại lý");
                    VMLog.d("devlog", "getThongTinTheCao Exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Same bracket-stripping split as the nested lsImages methods, but for any given string. It
     * returns null for null input or input of two characters or fewer.
     */
    public String[] lsImages(String image) {
        if (image != null && !image.isEmpty() && image.length() > 2) {
            String images = image.replaceAll("\\[", "")
                    .replaceAll("\\]", "")
                    .replaceAll("\\s", "");
            String[] listMedia = images.split(",");
            return listMedia;
        }
        return null;
    }

    /**
     * The product record inside ObjectResultTheCao. Its fields drive which inputs are shown, the
     * prefilled price and, at payment time, maDaiLy, tkNhanTien, maGiaoDich and ten.
     */
    public class ResultMaTheCao {
        public String soTheNhanThanhToan;
        public long exDate;
        public String chiNhanh;
        public String maGiaoDich;
        public String maNganHang;
        public String thongBaoSauKhiNhanTien;
        public double gia;
        public String kieuNhanThanhToan;
        public String ten;
        public String idViCynelinNhanThanhToan;
        public String soTaiKhoan;
        public String dsThongTinNguoiDatHang;
        public String tenChuTaiKhoan;
        public double tyGiaUSD = 0;
        public double tyGiaEUR = 0;
        public String noiDung;
        public String image;
        public String video;
        public int trangThai, qrYTe = 0;
        public String tkNhanTien, linkQR, maSoThanhToan, maDaiLy;
        /**
         * hienThiSoLuong does two jobs: 0 hides the quantity row, and any other value becomes the
         * starting quantity text. hienThiThongTinNguoiNhan equal to 1 enables the recipient
         * fields.
         */
        public int hienThiThongTinNguoiNhan, pos, hienThiSoLuong;
        public String diaChi1, diaChi2;
        public String dsTKNhanThongBaoBienDongSoDu;
        /**
         * Text checked for substrings ("name", "sdt", "email", "diachi") to decide which recipient
         * inputs appear.
         */
        public String hienThiChiTietThongTinNguoiNhan;
        public ObjectThongTinDonViThanhToan objectThongTinDonViThanhToan;
        public int hienThiLoiNhan;

        /**
         * Same parsing as ResultDaiLy.lsImages but over image, so "[x,y]" gives two entries and
         * "[]" gives null.
         */
        public String[] lsImages() {
            if (image != null && !image.isEmpty() && image.length() > 2) {
                String images = image.replaceAll("\\[", "")
                        .replaceAll("\\]", "")
                        .replaceAll("\\s", "");
                String[] listMedia = images.split(",");
                return listMedia;
            }
            return null;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Set only by a successful product lookup; thanhToanSanPham does nothing while it is null.
     */
    ObjectResultTheCao resultTheCao;

    /**
     * GET for product details, with maQR escaped through Uri.encode as the maSo parameter. Any
     * exception while filling the views, including a null nested object, is caught at the end and
     * shows the product error alert, which skips the remaining steps.
     */
    void getThongTinSanPham(String maQR) {
        String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/paymentGateway/layChiTietThongTinSanPhamDaiLy?maSo=" + Uri.encode(maQR);
        NetworkRequest.INSTANCE.callGetRequest(this, url, new NetworkRequestListener() {
            @Override
            public void startRequest() {
                GiaodienThanhToanCynelinQR.this.showLoadingScreen();
            }

            @Override
            public void finishRequest() {
                GiaodienThanhToanCynelinQR.this.hideLoadingScreen();
            }

            @Override
            public void onError(String error) {
                showAlertDialog(null, getString(R.string.title_loi_lay_tt_sp));
            }

            @Override
            public void onSuccess(String data) {
                VMLog.d("devlog", "getThongTinTheCao : " + data);
                try {
                    JSONObject jsonObject = new JSONObject(data.toString());
                    if (jsonObject.get("result") == null || jsonObject.get("result").toString().isEmpty()) {
                        showAlertDialog(null, getString(R.string.title_loi_lay_tt_sp));
                    } else {
                        Gson gson = new Gson();
                        resultTheCao = gson.fromJson(data, ObjectResultTheCao.class);
                        VMLog.d("devlog", "getThongTinTheCao resultTheCao: " + resultTheCao.toString());
                        if (resultTheCao.result.ten != null) {
                            tvUsername.setText(resultTheCao.result.ten);
                        }

                        // objectThongTinDonViThanhToan is dereferenced without a null check, so a
                        // reply without it goes straight to the catch below.
                        if (resultTheCao.result.objectThongTinDonViThanhToan.tenHienThi != null) {
                            tvTenDaily.setVisibility(View.VISIBLE);
                            tvTenDaily.setText(resultTheCao.result.objectThongTinDonViThanhToan.tenHienThi);
                        }

                        if (resultTheCao.result.maSoThanhToan != null) {
                            tvMaSoTT.setVisibility(View.VISIBLE);
                            tvMaSoTT.setText(resultTheCao.result.maSoThanhToan);
                        }

                        if (resultTheCao.result.diaChi1 != null) {
                            edtDiaChi1.setText(resultTheCao.result.diaChi1);
                        }

                        if (resultTheCao.result.diaChi2 != null) {
                            edtDiaChi2.setText(resultTheCao.result.diaChi2);
                        }

                        if (resultTheCao.result.noiDung != null) {
                            // The literal text "null" from the server is treated as no product
                            // name.
                            if (resultTheCao.result.noiDung.equals("null")) {
                                edtTenSanPham.setText("");
                            } else {
                                edtTenSanPham.setText(resultTheCao.result.noiDung);
                            }
                        }

                        // Appends the product images to the shared list and shows the first one,
                        // with the same column rule and loader order as in the unit lookup.
                        if (resultTheCao.result.lsImages() != null && resultTheCao.result.lsImages().length > 0) {
                            ArrayList<String> temp = new ArrayList<>(Arrays.asList(resultTheCao.result.lsImages()));
                            dsAnhAll.addAll(temp);
                            if (dsAnhAll.size() > 0 && dsAnhAll.size() < 3) {
                                gridSanPham.setNumColumns(dsAnhAll.size());
                            } else {
                                gridSanPham.setNumColumns(3);
                            }

                            adapterSanPham.notifyDataSetChanged();

                            if (dsAnhAll.isEmpty()) {
                                imvZoom.setVisibility(View.GONE);
                            } else {
                                imvZoom.setVisibility(View.VISIBLE);

                                String urlImage = dsAnhAll.get(0);
                                if (dsAnhAll.get(0) != null) {
                                    if (dsAnhAll.get(0).contains("http")) {
                                        urlImage = dsAnhAll.get(0).trim().replace("=", "=");
                                        Glide.with(GiaodienThanhToanCynelinQR.this).load(urlImage).into(imvZoom);
                                    } else if (dsAnhAll.get(0).contains("/")) {
                                        Bitmap bitImage = ImageUtils.decodeSampledBitmapFromFile(dsAnhAll.get(0), 256, 256);
                                        imvZoom.setImageBitmap(bitImage);
                                    } else {
                                        urlImage = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), dsAnhAll.get(0));
                                        Glide.with(GiaodienThanhToanCynelinQR.this).load(urlImage).into(imvZoom);
                                    }
                                }
                            }
                        } else {
                            layoutImage.setVisibility(View.GONE);
                        }

                        // Prefills the amount only for a positive price; otherwise the user types
                        // it. Setting this text also fires the fee watcher.
                        if (resultTheCao.result.gia > 0) {
                            edSoTien.setText(TienIch.fomatAmount(String.valueOf(resultTheCao.result.gia)));
                        }
                        if (resultTheCao.result.hienThiSoLuong == 0) {
                            lnSoLuong.setVisibility(View.GONE);
                        } else {
                            lnSoLuong.setVisibility(View.VISIBLE);
                            // The starting quantity is written before the watcher is attached, so
                            // it does not rewrite edSoTien; the amount stays at the single price
                            // until the user edits the quantity.
                            edtSoLuong.setText(resultTheCao.result.hienThiSoLuong + "");
                            edtSoLuong.addTextChangedListener(new TextWatcher() {

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        // Recomputes amount = price × quantity. With gia 50000 and
                                        // quantity 3 the field becomes the formatted 150000.0.
                                        // Empty or non-numeric input throws and is ignored, which
                                        // leaves the previous amount.
                                        int sl = Integer.parseInt(s.toString().trim());

                                        if (resultTheCao.result.gia > 0) {
                                            edSoTien.setText(TienIch.fomatAmount(String.valueOf(resultTheCao.result.gia * sl)));
                                        }
                                    } catch (Exception e) {
                                    }
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start,
                                                              int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start,
                                                          int before, int count) {
                                }

                            });
                            // The unit price line appears only when the quantity row is shown.
                            tvDonGia.setText("Đơn giá: " + TienIch.fomatAmount(String.valueOf(resultTheCao.result.gia)) + " đ");
                        }

                        linkQR = resultTheCao.result.linkQR;

                        if (resultTheCao.result.linkQR != null && resultTheCao.result.linkQR.startsWith("http")) {
                            Glide.with(GiaodienThanhToanCynelinQR.this).load(resultTheCao.result.linkQR).into(imvQrCode);
                        } else {
                            Glide.with(GiaodienThanhToanCynelinQR.this).load(String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), resultTheCao.result.linkQR)).into(imvQrCode);
                        }

                        // Re-parses the image list to use its first entry as the avatar. A bare
                        // name is formatted through LINK_LOAD_IMAGE both for loading and for
                        // linkAvatar, so the zoom dialog receives the full address.
                        if (resultTheCao.result.lsImages() != null && resultTheCao.result.lsImages().length > 0) {
                            ArrayList<String> temp = new ArrayList<>(Arrays.asList(resultTheCao.result.lsImages()));
                            if (!temp.isEmpty()) {
                                String avatar = temp.get(0);
                                if (avatar != null && !avatar.trim().isEmpty()) {
                                    if (avatar.startsWith("http")) {
                                        Glide.with(GiaodienThanhToanCynelinQR.this).load(avatar).into(imvAvatar);
                                        linkAvatar = avatar;
                                    } else {
                                        Glide.with(GiaodienThanhToanCynelinQR.this).load(String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), avatar)).into(imvAvatar);
                                        linkAvatar = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), avatar);
                                    }
                                }
                            }
                        }

                        // hienThiLoiNhan equal to 0 hides the message field; any other value shows
                        // it.
                        if (resultTheCao.result.hienThiLoiNhan == 0) {
                            edNoiDung.setVisibility(View.GONE);
                        } else {
                            edNoiDung.setVisibility(View.VISIBLE);
                        }

                        //hienThiThongTinNguoiNhan
                        if (resultTheCao.result.hienThiThongTinNguoiNhan == 1) {
                            // Uses substring matching, so a value such as "name,sdt" shows the
                            // name and phone inputs along with the recipient header. The fields
                            // are only ever made visible here, never hidden. A null value with the
                            // flag at 1 throws and ends in the catch.
                            if (resultTheCao.result.hienThiChiTietThongTinNguoiNhan.contains("name")) {
                                edNguoiNhanTen.setVisibility(View.VISIBLE);
                                tvThongTinNguoiNhan.setVisibility(View.VISIBLE);
                            }
                            if (resultTheCao.result.hienThiChiTietThongTinNguoiNhan.contains("sdt")) {
                                edNguoiNhanSDT.setVisibility(View.VISIBLE);
                                tvThongTinNguoiNhan.setVisibility(View.VISIBLE);
                            }
                            if (resultTheCao.result.hienThiChiTietThongTinNguoiNhan.contains("email")) {
                                edNguoiNhanEmail.setVisibility(View.VISIBLE);
                                tvThongTinNguoiNhan.setVisibility(View.VISIBLE);
                            }
                            if (resultTheCao.result.hienThiChiTietThongTinNguoiNhan.contains("diachi")) {
                                edNguoiNhandiachi.setVisibility(View.VISIBLE);
                                tvThongTinNguoiNhan.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    showAlertDialog(null, getString(R.string.title_loi_lay_tt_sp));
                    VMLog.d("devlog", "getThongTinTheCao Exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Gson target for the full product reply; the product sits in result.
     */
    public class ObjectResultTheCao {
        public int msgCode;
        public String msgContent;
        public int total;
        public int total2;
        public double totalMoney;
        public ResultMaTheCao result;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * The wallet record. Unlike the other lookups it is parsed from the "result" object alone, not
     * from a whole envelope.
     */
    public class QRViVi {
        public String nameAlias;
        public int hienThiNoiDungThanhToanQR;
        public long thoiGian;
        public String idVi;
        public String avatar;
        public String linkQR;
        public String maGiaoDich;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Set by a successful wallet lookup; in shown code only this callback reads it.
     */
    QRViVi vivi;

    /**
     * GET for the wallet code, escaped with Uri.encode. maQR is declared final so the anonymous
     * listener can display it in tvMaQR.
     */
    void getThongTinViVi(final String maQR) {
        String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/account/traCuuThongTinMaQR?maQR=" + Uri.encode(maQR);
        NetworkRequest.INSTANCE.callGetRequest(this, url, new NetworkRequestListener() {
            @Override
            public void startRequest() {
                GiaodienThanhToanCynelinQR.this.showLoadingScreen();
            }

            @Override
            public void finishRequest() {
                GiaodienThanhToanCynelinQR.this.hideLoadingScreen();
            }

            @Override
            public void onError(String error) {
                showAlertDialog(null, getString(R.string.title_err_lay_tt_vi));
            }

            @Override
            public void onSuccess(String data) {
                VMLog.d("devlog", "getThongTinViVi : " + data);
                try {
                    JSONObject object = new JSONObject(data.toString());
                    if (object.get("result") == null || object.get("result").toString().isEmpty()) {
                        showAlertDialog(null, getString(R.string.title_err_lay_tt_vi));
                    } else {
                        // getJSONObject throws when result is not a JSON object. That case lands
                        // in the catch and shows the wallet error alert.
                        vivi = new Gson().fromJson(new JSONObject(data.toString()).getJSONObject("result").toString(), QRViVi.class);
                        // Only the value 1 shows the message field; every other value hides it.
                        if (vivi.hienThiNoiDungThanhToanQR == 1) {
                            edNoiDung.setVisibility(View.VISIBLE);
                        } else {
                            edNoiDung.setVisibility(View.GONE);
                        }
                        tvUsername.setText(vivi.nameAlias);
                        tvMaQR.setText(maQR);

                        // A blank avatar leaves imvAvatar and linkAvatar untouched. A bare name is
                        // expanded through LINK_LOAD_IMAGE both for display and for the later
                        // zoom.
                        if (vivi.avatar != null && !vivi.avatar.trim().isEmpty()) {
                            if (vivi.avatar.startsWith("http")) {
                                Glide.with(GiaodienThanhToanCynelinQR.this).load(vivi.avatar).into(imvAvatar);
                                linkAvatar = vivi.avatar;
                            } else {
                                Glide.with(GiaodienThanhToanCynelinQR.this).load(String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), vivi.avatar)).into(imvAvatar);
                                linkAvatar = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), vivi.avatar);
                            }
                        }

                        // Same QR handling as the other lookups: an http address is loaded
                        // directly, anything else is treated as a name for LINK_LOAD_IMAGE.
                        linkQR = vivi.linkQR;

                        if (vivi.linkQR != null&&vivi.linkQR.startsWith("http")) {
                            Glide.with(GiaodienThanhToanCynelinQR.this).load(vivi.linkQR).into(imvQrCode);
                        } else {
                            Glide.with(GiaodienThanhToanCynelinQR.this).load(String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), vivi.linkQR)).into(imvQrCode);
                        }
                        VMLog.d("devlog", "vivi : " + vivi.toString());
                    }

                } catch (Exception e) {
                    showAlertDialog(null, getString(R.string.title_err_lay_tt_vi));
                }
            }
        });
    }

    /**
     * Nested inside the product record. The only field shown code reads is tenHienThi, which
     * labels tvTenDaily.
     */
    public class ObjectThongTinDonViThanhToan {
        public String imageCompany2;
        public int storeIdCynelin;
        public String chiNhanh;
        public int typeAuthenticate;

        public String maDaiLy;
        public int kieuNhanThanhToan;
        public String maNganHang;
        public String maChiNhanh;
        public String thongBaoSauKhiNhanTien;

        public String cmndDaiDien;
        public String maSoThanhToan;

        public String email;
        public long thoiGianKichHoat;
        public long thoiGianDangKy;
        public long thoiGianOtpCheck;

        public String otpCheck;
        public String tenDaiLy;
        public String maSoDoanhNghiep;

        public String maXacThucGiaoDich;
        public String tenSearch;

        public String ipMayChu;
        public String maGiaoDich;

        public int trangThai;
        public String imageCompany1;
        public int discount;

        /**
         * Null until Gson finds the key in the reply.
         */
        public List<DsPhuongThucNhanThanhToan> dsPhuongThucNhanThanhToan = null;

        public String tenNganHang;
        public String tenNguoiThuHuong;
        public String tenHienThi;

        public String soTaiKhoan;

        public String soTaiKhoanThe;

        public String avatar;
        public String dsAnh;
        public String linkQR;
        public String tenDaiDien;

        public String cellphoneNumber;
        public String tenChuDoanhNghiep;
        public String maDaiLyPhu;

        public String cmtHoChieu;
        public String idViGiaoDich;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Element type of dsPhuongThucNhanThanhToan. It carries the parent's fields except
     * thongBaoSauKhiNhanTien and the list itself.
     */
    public class DsPhuongThucNhanThanhToan {
        public String imageCompany2;
        public int storeIdCynelin;
        public String chiNhanh;
        public int typeAuthenticate;
        public String maDaiLy;
        public int kieuNhanThanhToan;
        public String maNganHang;
        public String maChiNhanh;

        public String cmndDaiDien;
        public String maSoThanhToan;

        public String email;
        public long thoiGianKichHoat;
        public long thoiGianDangKy;
        public long thoiGianOtpCheck;
        public String otpCheck;
        public String tenDaiLy;
        public String maSoDoanhNghiep;

        public String maXacThucGiaoDich;
        public String tenSearch;

        public String ipMayChu;
        public String maGiaoDich;

        public int trangThai;
        public String imageCompany1;
        public int discount;

        public String tenNganHang;
        public String tenNguoiThuHuong;
        public String tenHienThi;

        public String soTaiKhoan;

        public String soTaiKhoanThe;

        public String avatar;
        public String dsAnh;
        public String linkQR;
        public String tenDaiDien;

        public String cellphoneNumber;
        public String tenChuDoanhNghiep;
        public String maDaiLyPhu;

        public String cmtHoChieu;
        public String idViGiaoDich;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Attaches the info-button, spinner and authentication listeners. It relies on initView having
     * already assigned these views.
     */
    protected void initEvent() {
        btnGioiThieu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the info dialog with the given page path. Its WebView click callback is
                // left empty, so clicks inside it have no effect here.
                DialogGioiThieu dialogGioiThieu = new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                    @Override
                    public void clickOnWebViewListener(int position) {

                    }
                }, "gioithieu/gioi_thieu_thanhtoan_qr");
                dialogGioiThieu.show(GiaodienThanhToanCynelinQR.this.getSupportFragmentManager(), "gt");
            }
        });
        // Each spinner choice reloads unit details for the matching listMaTheCao entry. Android's
        // Spinner usually reports its first selection once laid out, so this can also fire when
        // the screen opens.
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                layThongTinDaiLy(listMaTheCao[pos]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Each callback checks the amount first. An empty credential asks layoutThanhToan to start
        // that kind of authentication. A non-empty one is stored, and then the payment runs.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(String sVanTay) {
                VMLog.d("devlog", "layoutThanhToan clickVanTay");
                // checkInput runs before any prompt, so an invalid amount stops the flow before
                // the user is asked to authenticate.
                if (checkInput()) {
                    if (sVanTay.isEmpty()) {// xác thực vân tay
                        layoutThanhToan.clickVanTay();
                    } else {// xác thực thành công
                        // These fields must be set before muamaTheCao, because the payment methods
                        // copy them into the request as token, otpConfirm and typeAuthenticate.
                        nIndexButton = 0;
                        sTokenInput = sVanTay;
                        sMaOTPConfirm = "";
                        muamaTheCao();
                    }
                }
            }

            @Override
            public void clickKhuonMat(String sKhuonMat) {
                VMLog.d("devlog", "layoutThanhToan clickKhuonMat");
                if (checkInput()) {
                    if (sKhuonMat.isEmpty()) {
                        layoutThanhToan.clickVanTay();
                    } else {// xác thực thành công
                        nIndexButton = 0;
                        sTokenInput = sKhuonMat;
                        sMaOTPConfirm = "";
                        muamaTheCao();
                    }
                }
            }

            @Override
            public void clickSMS(String sSMS) {
                VMLog.d("devlog", "layoutThanhToan clickSMS");
                checkInput();
            }

            @Override
            public void clickPKI(String mPKI) {
                VMLog.d("devlog", "layoutThanhToan clickPKI");
                if (checkInput()) {
                    if (mPKI.isEmpty()) {
                        layoutThanhToan.clickPKI();
                    } else {
                        // A PKI result is sent as typeAuthenticate 3 and goes to the PKI methods
                        // chosen by isSanPham alone. It does not pass through muamaTheCao.
                        nIndexButton = 3;
                        sMaOTPConfirm = "";
                        sTokenInput = "";
                        if (isSanPham) {
                            thanhToanSanPhamPKI(mPKI);
                        } else {
                            thanhToanTienChoDaiLyPKI(mPKI);
                        }
                    }
                }
            }

            @Override
            public void clickToken(String sVanTay) {
                VMLog.d("devlog", "layoutThanhToan clickToken");
                if (checkInput()) {
                    if (sVanTay.isEmpty()) {// xác thực Token
                        layoutThanhToan.clickToken();
                    } else {// xác thực thành công
                        nIndexButton = 0;
                        sTokenInput = sVanTay;
                        sMaOTPConfirm = "";
                        muamaTheCao();
                    }
                }
            }


            @Override
            public void clickSimCA(String sVanTay) {
                VMLog.d("devlog", "layoutThanhToan clickPKI");
                if (checkInput()) {
                    if (sVanTay.isEmpty()) {// xác thực SIM CA
                        layoutThanhToan.clickSIMCA();
                    } else {// xác thực thành công
                        // SIM CA is sent as typeAuthenticate 4 with empty token and OTP fields.
                        nIndexButton = 4;
                        sMaOTPConfirm = "";
                        sTokenInput = "";
                        muamaTheCao();
                    }
                }
            }

        });

    }


    /********************* thanh toán tiền cho đại lý ************************/
    public class ObjectThanhToanChoDaiLy {
        /**
         * Gson turns these field names into the JSON keys posted to thanhToanTienChoDaiLy, so
         * renaming a field changes the request. VMApp starts at 1, and vaulePKI starts empty.
         */
        public String otpConfirm, token, maDaiLy, noiDung, idViThanhToan;
        public double soTien;
        public int giauViChuyen, typeAuthenticate, VMApp = 1, appId;
        public String vaulePKI = "";

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public void thanhToanTienChoDaiLyPKI(String sPKI) {

    }

    /**
     * Re-validates the amount, needs a loaded unit in resultDaiLy, then posts the body from
     * ObjectThanhToanChoDaiLy.toString(). If either check fails, nothing happens and no message is
     * shown beyond the amount error from checkInput.
     */
    public void thanhToanTienChoDaiLy() {
        if (checkInput()) {
            if (resultDaiLy != null) {
                ObjectThanhToanChoDaiLy objectInput = new ObjectThanhToanChoDaiLy();
                objectInput.token = sTokenInput;
                objectInput.otpConfirm = sMaOTPConfirm;
                objectInput.typeAuthenticate = nIndexButton;
                objectInput.appId = GMCUtil.APP_ID;
                // Pays from the logged-in account's id. Unlike thanhToanSanPham there is no
                // bCaNhan switch here.
                objectInput.idViThanhToan = DataFinal.accountInfor.id;

                // A checked switch sends giauViChuyen 1, otherwise 0.
                if (swHienVi.isChecked()) {
                    objectInput.giauViChuyen = 1;
                } else {
                    objectInput.giauViChuyen = 0;
                }
                objectInput.maDaiLy = resultDaiLy.result.maDaiLy;
                objectInput.noiDung = edNoiDung.getText().toString().trim();
                // Digits only, so "1.500.000" is sent as 1500000.0. checkInput has already ensured
                // the digit string is not empty.
                objectInput.soTien = Double.valueOf(edSoTien.getText().toString().replaceAll("\\D", ""));
                VMLog.d(TAG, "input chuyenTienViVi : " + objectInput.maDaiLy);
                String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/paymentGateway/thanhToanTienChoDaiLy";
                NetworkRequest.INSTANCE.callPostRequest(this, url, objectInput.toString(), new NetworkRequestListener() {
                    @Override
                    public void startRequest() {
                        GiaodienThanhToanCynelinQR.this.showLoadingScreen();
                    }

                    @Override
                    public void finishRequest() {
                        GiaodienThanhToanCynelinQR.this.hideLoadingScreen();
                    }

                    @Override
                    public void onError(String error) {
                        showAlertDialog(null, getString(R.string.giao_dich_khong_thanh_cong));
                    }

                    @Override
                    public void onSuccess(String data) {
                        // The reply is decoded with TienIch.giaiMaDuLieu before Gson reads it. A
                        // reply that does not parse shows the generic failure alert instead of the
                        // server message.
                        String rs = TienIch.giaiMaDuLieu(data);
                        try {
                            MessResult objectResultNdk = new Gson().fromJson(rs, MessResult.class);
                            // msgCode 1 means success, and the success dialog then leaves the
                            // screen. Any other code shows the server's msgContent.
                            if (objectResultNdk.msgCode == 1) {
                                alertSuccess(getString(R.string.title_tt_thanh_cong));
                            } else {
                                showAlertDialog(null, objectResultNdk.msgContent);
                            }
                        } catch (Exception e) {
                            showAlertDialog(null, getString(R.string.giao_dich_khong_thanh_cong));
                        }

                    }
                });
            }
        }
    }
/**************************************************************/

    public static class ObjectThanhToanTuVi {
        /**
         * Field names are the JSON keys sent to paymentCynelinPort, so renaming any of them changes
         * the request.
         */
        public String otpConfirm, token, maDonHang, tenNguoiNhanHang, soDienThoaiNguoiNhan, diaChiNguoiNhan, emailNguoiNhan,
                noiDung, idViThanhToan, cmndNguoiNhan, tenNguoiGui, diaChiNguoiGui, cmndNguoiGui, sdtNguoiGui,
                emailNguoiGui, keySave, maDonViThanhToan, tenSP, companyCode, maKhachHang, objectInputCuaDichVuCong;
        /**
         * soNgayTamGiu and loaiHinhThanhToan are fixed at 0 by thanhToanSanPham. VMApp starts at
         * 1.
         */
        public int soNgayTamGiu, giauViChuyen, loaiHinhThanhToan, typeAuthenticate, VMApp = 1, appId;

        public double soTien;
        public String vaulePKI = "";

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public void thanhToanSanPhamPKI(String sPKI) {

    }

    /**
     * Builds the product payment from resultTheCao, the amount, the switch and the sender and
     * recipient inputs, then posts it to paymentCynelinPort. It does nothing when input fails or
     * no product was loaded.
     */
    public void thanhToanSanPham() {
        if (checkInput()) {
            if (resultTheCao != null) {
                ObjectThanhToanTuVi objectInput = new ObjectThanhToanTuVi();
                objectInput.token = sTokenInput;
                objectInput.otpConfirm = sMaOTPConfirm;
                objectInput.typeAuthenticate = nIndexButton;
                objectInput.appId = GMCUtil.APP_ID;

                if (swHienVi.isChecked()) {
                    objectInput.giauViChuyen = 1;
                } else {
                    objectInput.giauViChuyen = 0;
                }
                objectInput.loaiHinhThanhToan = 0;
                // Joins the unit code and the receiving account into one string, so "A1" and "99"
                // give "A199". Java string concatenation turns a null part into the text "null".
                objectInput.maDonViThanhToan = resultTheCao.result.maDaiLy + resultTheCao.result.tkNhanTien;
                objectInput.soTien = Double.valueOf(edSoTien.getText().toString().replaceAll("\\D", ""));
                objectInput.maDonHang = resultTheCao.result.maGiaoDich;
                objectInput.noiDung = edNoiDung.getText().toString().trim();
                objectInput.idViThanhToan = DataFinal.accountInfor.id;
                // When TienIch.bCaNhan is false, the payer becomes walletLogin and the account id
                // moves to companyCode. When it is true, companyCode stays null.
                if (!TienIch.bCaNhan) {
                    objectInput.idViThanhToan = DataFinal.accountInfor.walletLogin;
                }
                if (!TienIch.bCaNhan) {
                    objectInput.companyCode = DataFinal.accountInfor.id;
                }
                objectInput.tenSP = resultTheCao.result.ten;
                // Recipient inputs are read even when they stayed hidden, so hidden fields send
                // their current text, normally empty.
                objectInput.tenNguoiNhanHang = edNguoiNhanTen.getText().toString().trim();
                objectInput.soDienThoaiNguoiNhan = edNguoiNhanSDT.getText().toString().trim();
                objectInput.emailNguoiNhan = edNguoiNhanEmail.getText().toString().trim();
                objectInput.diaChiNguoiNhan = edNguoiNhandiachi.getText().toString().trim();
                objectInput.cmndNguoiNhan = edNguoiNhanCMND.getText().toString().trim();
                objectInput.soNgayTamGiu = 0;
                objectInput.keySave = "YOUR_KEY_SAVE";
                //Thông tin ng gửi
                objectInput.tenNguoiGui = edNguoiDatTen.getText().toString().trim();
                objectInput.diaChiNguoiGui = edNguoiDatdiachi.getText().toString().trim();
                objectInput.cmndNguoiGui = edNguoiDatCMND.getText().toString().trim();
                objectInput.emailNguoiGui = edNguoiDatEmail.getText().toString().trim();
                objectInput.sdtNguoiGui = edNguoiDatSDT.getText().toString().trim();
                // The customer code comes from the recipient MaKH input.
                objectInput.maKhachHang = edNguoiNhanMaKH.getText().toString().trim();
                objectInput.objectInputCuaDichVuCong = "";

                VMLog.d(TAG, "input thanh toan san pham : " + objectInput.maDonViThanhToan);
                String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/paymentGateway/paymentCynelinPort";
                NetworkRequest.INSTANCE.callPostRequest(this, url, objectInput.toString(), new NetworkRequestListener() {
                    @Override
                    public void startRequest() {
                        GiaodienThanhToanCynelinQR.this.showLoadingScreen();
                    }

                    @Override
                    public void finishRequest() {
                        GiaodienThanhToanCynelinQR.this.hideLoadingScreen();
                    }

                    @Override
                    public void onError(String error) {
                        showAlertDialog(null, getString(R.string.giao_dich_khong_thanh_cong));
                    }

                    @Override
                    public void onSuccess(String data) {
                        // Same decode-then-parse handling as the unit payment: msgCode 1 succeeds,
                        // anything else shows the server message.
                        String rs = TienIch.giaiMaDuLieu(data);
                        try {
                            MessResult objectResultNdk = new Gson().fromJson(rs, MessResult.class);
                            if (objectResultNdk.msgCode == 1) {
                                alertSuccess(getString(R.string.title_tt_thanh_cong));
                            } else {
                                showAlertDialog(null, objectResultNdk.msgContent);
                            }
                        } catch (Exception e) {
                            showAlertDialog(null, getString(R.string.giao_dich_khong_thanh_cong));
                        }

                    }
                });
            }
        }
    }


    /**
     * ví vi
     **/

    public void chuyenTienViVi() {

    }
    /***************************************************/

    private boolean checkInput() {
        // Returns true only when the digits form a positive amount and the amount plus a fee stays
        // below the cached balance. The fee is 2200 above 20,000,000 and 1100 otherwise. With a
        // balance of 1,000,000, an amount of 998,900 gives exactly 1,000,000 and is rejected,
        // while 998,899 passes. Each failure marks edSoTien with an error.
        boolean bResult = false;
        if (edSoTien.getText().toString().replaceAll("\\D", "").isEmpty()) {
            edSoTien.setError(getString(R.string.vui_long_nhap_so_tien));
        } else {
            double nSoTien = Double.valueOf(edSoTien.getText().toString().replaceAll("\\D", ""));
            if (nSoTien <= 0) {
                edSoTien.setError(getString(R.string.so_tien_thanh_toan_phai_lon_hon) + " 0 đ.");
            } else if (nSoTien + (nSoTien > 2E07 ? 2200 : 1100) >= DataFinal.accountInfor.amount) {
                edSoTien.setError(getString(R.string.so_tien_thanh_toan_phai_nho_hon_so_du));
            } else {
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * Authentication state shared by the listener callbacks and the payment methods. nIndexButton
     * is sent as typeAuthenticate.
     */
    private int nIndexButton = 0;
    private String sMaOTPConfirm = "";
    private String sTokenInput = "";


    /**
     * Routes a confirmed payment by mode, with the same priority as initView: wallet, then
     * product, then unit.
     */
    public void muamaTheCao() {
        if (isViVi) {
            chuyenTienViVi();
        } else {
            if (isSanPham) {
                thanhToanSanPham();
            } else {
                thanhToanTienChoDaiLy();
            }
        }
    }


    /*
     * @sThanhCong là chuỗi thông báo khi thành công
     * nếu như sThanhCong rỗng thì không thông báo
     * */
    private String sIdDirect;
    private String sTTResultQT;

    /**
     * Fetches the balance for the logged-in id and stops early when there is no account or id.
     */
    private void ketNoiLaySoDuTaiKhoan(final String sThanhCong) {
        if (DataFinal.accountInfor == null || DataFinal.accountInfor.id == null || DataFinal.accountInfor.id == null) {
            return;
        }
        // Builds the request as getAmount?id= followed by the account id, under the root URL
        // rather than the finance root used by the other requests.
        String url = NetworkRequest.INSTANCE.getROOT_URL() + "getAmount?id=";
        String urlgetCus = url + DataFinal.accountInfor.id;
        NetworkRequest.INSTANCE.callGetRequest(this, urlgetCus, new NetworkRequestListener() {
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
                // The success message is shown before the reply is parsed, whatever msgCode turns
                // out to be.
                if (!sThanhCong.isEmpty()) {
                    alertSuccess(sThanhCong);
                }
                try {
                    VMLog.e(TAG, "onComplete : " + "ketNoiLaySoDuTaiKhoan : data : " + data.toString());
                    TransferMoneyActivity.AmountResult result = new Gson().
                            fromJson(data.toString(), TransferMoneyActivity.AmountResult.class);
                    // Only msgCode 1 updates the cached amount, promotionTotal and
                    // promotionStatus. checkInput reads that amount. Parse failures and network
                    // errors leave the old values and show nothing.
                    if (result.msgCode == 1) {
                        DataFinal.accountInfor.amount = result.result.amount;
                        DataFinal.accountInfor.promotionTotal = result.result.promotionTotal;
                        if (DataFinal.accountInfor != null) {
                            DataFinal.accountInfor.promotionStatus = result.result.promotionStatus;
                        }
                    }
                } catch (Exception e) {

                }

            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * onResume reloads it whenever it is set and visible.
     */
    private DiaLogShowDanhSachTaiKhoanThuongDung diaLogShowDanhSachTaiKhoanThuongDung;

    /**
     * Shows a message whose dismissal calls onBackPressed, so a successful payment closes this
     * screen.
     */
    private void alertSuccess(String sThanhCong) {
        AlertDialog alertDialog = new AlertDialog(sThanhCong,
                new AlertDialog.AlertDialogListener() {
                    @Override
                    public void onDismiss(boolean bFlag) {
                        onBackPressed();
                    }
                });
        alertDialog.show(getSupportFragmentManager(), "alertSuccess");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the dialog's data when returning to the screen while it is still visible.
        if (diaLogShowDanhSachTaiKhoanThuongDung != null && diaLogShowDanhSachTaiKhoanThuongDung.isVisible()) {
            diaLogShowDanhSachTaiKhoanThuongDung.loadData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 12345, the balance is refreshed only when an account exists and
        // TienIch.bThayDoi is false.
        if (requestCode == 12345) {
            if (DataFinal.accountInfor != null && !TienIch.bThayDoi) {
                ketNoiLaySoDuTaiKhoan("");
            }
        }
    }

    /**
     * Gson payload class. The default Gson used by toString leaves null fields out, so
     * typeAuthenticate and appId are omitted from the JSON until they are set.
     */
    public static class ObjectThanhToanQRNganHang {
        public String stk, tenTK, token, user, dataCheck, noiDung, otpConfirm, VMApp, maNganHang, promotionCode;
        public double soTienThanhToan;
        public Integer typeAuthenticate = null;
        public Integer appId = null;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
