/*
 * Shows a screen for topping up an account on an e-game or e-learning provider from the user's
 * wallet balance, then sends the order to the server. The provider spinner's position is the key
 * for everything else: the provider code, the help page, the promotion rate, and how many
 * denomination buttons the grid shows with which amounts. A grid tap or manual entry fills
 * edAmount, and checkInput validates that amount against the balance stored in
 * DataFinal.accountInfor. The listeners on layoutThanhToan set the authentication fields and then
 * call napTienDienTu. A successful top-up starts ketNoiLaySoDuTaiKhoan, which refreshes that
 * shared balance and then shows the success alert that closes the screen.
 */
package com.cynelin.vivimass.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.ExpandableHeightGridView;
import com.cynelin.vivimass.widget.LayoutThanhToan;

/**
 * Keeps its state in fields shared between the spinner, grid, text-watcher and payment listeners,
 * so each handler reads what the others last wrote rather than receiving it as an argument.
 */
public class GiaoDienNapTienDienTu extends BaseActivity {
    private String TAG = GiaoDienNapTienDienTu.class.getSimpleName();

    private ExpandableHeightGridView gridButton;
    private Spinner spinNPH;
    private Spinner spinGame;
    private EditText edAccount;
    private EditTextEx edAmount, edtPhoneRecieveMessage;
    private TextView tvKhuyenMai;
    private TextView tvPhi;
    private LayoutThanhToan layoutThanhToan;
    private LinearLayout layoutXacThucTheDaNang;
    private ImageView btnGioiThieu;

    private ImageView imvPassword, imvFace, imvVoice, imvFingerPrint;


    /**
     * Help-page paths indexed by the provider spinner's position; the ten entries line up with the
     * ten codes in arrayMaNccNTDT, so adding or reordering a provider needs the same change here.
     */
    private String[] arrayGioiThieu = new String[] {"gioithieu/naptiendientu_zingxu", "gioithieu/naptiendientu_vtc_vcoin", "gioithieu/naptiendientu_bac_fpt"
            ,"gioithieu/naptiendientu_acong_point", "gioithieu/naptiendientu_mcash", "gioithieu/naptiendientu_oncash","gioithieu/naptiendientu_gg"
        ,"gioithieu/naptiendientu_scoin", "gioithieu/naptiendientu_elearn", "gioithieu/naptiendientu_hocmai"};

    private ButtonNapTienDienTuAdapter adapter;
    /**
     * Index of the chosen denomination button, or -1 when none is chosen; it is reset whenever the
     * provider or game changes because each provider has its own button list.
     */
    private int nIndexButtonGia = -1;

    /**
     * Sent to the server as typeAuthenticate: the fingerprint, token and face paths set 0, the SIM
     * CA path sets 4.
     */
    private int nIndexButton = 0;
    /**
     * Sent as otpConfirm; every listener that starts a top-up resets it to empty first.
     */
    private String sMaOTPConfirm = "";
    /**
     * Holds the value returned by the chosen authentication method (fingerprint, token or face),
     * copied into the request's token field.
     */
    private String sTokenInput = "";


    private DiaLogShowDanhSachTaiKhoanThuongDung diaLogShowDanhSachTaiKhoanThuongDung;
    /**
     * Set only while the account book is filling the form, so the provider spinner's listener can
     * tell a programmatic change from a user change and keep the account text it just wrote.
     */
    private ObjectAddNewAccUsedInput inputSoTayEdit;

    private TextView tvAmount;

    private TextView tvPromotionAmount;

    public static final int FUNC_NAP_TIEN_DIEN_TU = 418;
    public static final int NHA_CUNG_CAP_ZING_NAP_XU = 11;
    public static final int NHA_CUNG_CAP_VTC_NAP_VCOIN = 12;
    public static final int NHA_CUNG_CAP_FPT_NAP_GATE = 13;
    public static final int NHA_CUNG_CAP_ACONG_CASH = 40;
    public static final int NHA_CUNG_CAP_NAP_MCASH = 16;
    public static final int NHA_CUNG_CAP_ONGAME = 39;
    public static final int NHA_CUNG_CAP_NAP_GG = 17;
    public static final int NHA_CUNG_CAP_NAP_SCOIN = 19;
    public static final int NHA_CUNG_CAP_NAP_ELEARN = 20;
    public static final int NHA_CUNG_CAP_NAP_HOC_MAI_VN = 21;

    /**
     * Maps provider spinner position to the provider code sent to the server; searchAccUsed also
     * runs the reverse lookup from a saved code back to a spinner position.
     */
    public static final int[] arrayMaNccNTDT = new int[]{
            NHA_CUNG_CAP_ZING_NAP_XU, NHA_CUNG_CAP_VTC_NAP_VCOIN, NHA_CUNG_CAP_FPT_NAP_GATE, NHA_CUNG_CAP_ACONG_CASH, NHA_CUNG_CAP_NAP_MCASH, NHA_CUNG_CAP_ONGAME, NHA_CUNG_CAP_NAP_GG, NHA_CUNG_CAP_NAP_SCOIN, NHA_CUNG_CAP_NAP_ELEARN, NHA_CUNG_CAP_NAP_HOC_MAI_VN
    };

    /**
     * Game codes indexed by the game spinner's position; they are used only when the provider is
     * NHA_CUNG_CAP_ACONG_CASH, which sits at spinner position 3.
     */
    public static String[] arrayLoaiGame = new String[]{"51", "356", "357"};



    private ImageView imvHinhNen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initializeInstance and initEventTheDaNang, because both
        // look up views by id.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nap_tien_dien_tu);
        imvHinhNen = findViewById(R.id.imv_hinh_nen);

        // A background chosen by the user is stored in mPrefs; an empty value means none was
        // chosen, so the bundled bg_home drawable is loaded instead of a path.
        String duongDanHinhNen = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(),"");

        if (duongDanHinhNen.isEmpty()) {
            Glide.with(this)
                    .load(R.drawable.bg_home)
                    .into(imvHinhNen);
        } else {
            Glide.with(this)
                    .load(duongDanHinhNen)
                    .into(imvHinhNen);
        }

        initializeInstance();

        initEventTheDaNang();

    }

    /**
     * Wires the four multi-card verification icons, and each one only shows the coming-soon toast;
     * onResume decides whether their layout is visible at all.
     */
    void initEventTheDaNang(){
        imvPassword = findViewById(R.id.img_password);
        imvFace = findViewById(R.id.imv_xuat_trinh_face);
        imvVoice = findViewById(R.id.imv_voice);
        imvFingerPrint = findViewById(R.id.img_vantay);

        imvPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GiaoDienNapTienDienTu.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GiaoDienNapTienDienTu.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GiaoDienNapTienDienTu.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvFingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GiaoDienNapTienDienTu.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Binds views and listeners, asks for the current balance, and connects the payment buttons to
     * napTienDienTu.
     */
    private void initializeInstance() {
        layoutThanhToan = (LayoutThanhToan) findViewById(R.id.thanh_toan_layout_button);
        layoutXacThucTheDaNang = (LinearLayout) findViewById(R.id.layout_xac_thuc_the_da_nang);

        gridButton = (ExpandableHeightGridView) findViewById(R.id.nap_tien_dien_tu_grid_button);
        edAmount = (EditTextEx) findViewById(R.id.nap_tien_dien_tu_ed_amount);
        edtPhoneRecieveMessage = (EditTextEx) findViewById(R.id.ed_phone_recieve_message);
        // Hidden here and again in onActivityResult; checkInput only checks the phone number while
        // this field is visible.
        edtPhoneRecieveMessage.setVisibility(View.GONE);

        RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.dia_diem_action_bar);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        spinNPH = (Spinner) findViewById(R.id.nap_tien_dien_tu_spin_company);
        spinNPH.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing provider changes the grid's button count and amounts, so the old
                // selection is dropped and the grid redrawn using the new getCount.
                nIndexButtonGia = -1;
                if (adapter != null) adapter.notifyDataSetChanged();
                // Position 3 is the provider that needs a game choice (see arrayLoaiGame); every
                // other provider hides the game spinner.
                if (position == 3) {
                    spinGame.setVisibility(View.VISIBLE);
                } else {
                    spinGame.setVisibility(View.GONE);
                }

                // Position 1 has no denomination buttons (getCount returns 0), so the user types
                // the amount; for all other positions edAmount stays hidden but still carries the
                // amount filled in by a grid tap.
                if (position == 1) { //nạp tiền vtc vcoint nhập tay
                    edAmount.setVisibility(View.VISIBLE);
                } else {
                    edAmount.setVisibility(View.GONE);
                }
                // Shows the new provider's rate as a percentage, e.g. position 2 gives "Khuyến
                // mại: 5.5%"; a later amount entry or grid tap replaces this with a money figure.
                tvKhuyenMai.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvKhuyenMai.setText("Khuyến mại: " + String.valueOf(getKhuyenMai()) + "%");
                    }
                }, 50);

                // A change made by the user clears the account field; a change made from the
                // account book (inputSoTayEdit set) keeps the account it just filled in, and the
                // flag is then cleared so the next change is treated as the user's.
                if (inputSoTayEdit == null) {
                    edAccount.setText("");
                    edAccount.setText("");

                }
                inputSoTayEdit = null;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinGame = (Spinner) findViewById(R.id.nap_tien_dien_tu_spin_game);
        spinGame.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selection is also dropped when the game changes, so the user must pick a
                // denomination again.
                nIndexButtonGia = -1;
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        edAmount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Strips every non-digit before parsing, so "1.500.000" becomes 1500000; an
                    // empty field makes Double.valueOf throw, and the catch below leaves the label
                    // unchanged.
                    final double nSoTien = Double.valueOf(edAmount.getText().toString().replaceAll( "\\D", ""));
                    // Only amounts above 1000 update the label; e.g. 1500000 at provider 1's 7%
                    // shows round(7 × 1500000 / 100) = 105000, formatted by TienIch.fomatAmount
                    // with " đ".
                    if (nSoTien > 1000) {
                        final float fKM = getKhuyenMai();
                        tvKhuyenMai.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tvKhuyenMai.setText("Khuyến mại: " + TienIch.fomatAmount(String.valueOf(Math.round(fKM * nSoTien / 100.0))) + " đ");
                            }
                        }, 50);
                    }
                } catch (Exception ex) {

                }
            }
        });

        btnGioiThieu = (ImageView) findViewById(R.id.btn_gioithieu);
        // Opens the help page for the provider currently selected in the spinner.
        btnGioiThieu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogGioiThieu dialogGioiThieu = new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                    @Override
                    public void clickOnWebViewListener(int nButtonPosition) {

                    }
                }, arrayGioiThieu[spinNPH.getSelectedItemPosition()]);
                dialogGioiThieu.show(getSupportFragmentManager(), "gt");
            }
        });

        ImageView btnGioiThieuChung = (ImageView) findViewById(R.id.btn_gioithieu_chung);
        // Does the same as btnGioiThieu: it opens the help page picked by the provider spinner's
        // position.
        btnGioiThieuChung.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogGioiThieu dialogGioiThieu = new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                    @Override
                    public void clickOnWebViewListener(int nButtonPosition) {

                    }
                }, arrayGioiThieu[spinNPH.getSelectedItemPosition()]);
                dialogGioiThieu.show(getSupportFragmentManager(), "gt");
            }
        });

        edAccount = (EditText) findViewById(R.id.nap_tien_dien_tu_ed_account);

        tvKhuyenMai = (TextView) findViewById(R.id.nap_tien_dien_tu_khuyen_mai);
        // Shows the starting rate for the spinner's initial position, using the string resource as
        // the label prefix.
        tvKhuyenMai.setText(getString(R.string.title_khuyen_mai) + ": " + String.valueOf(getKhuyenMai()) + "%");

        tvPhi = (TextView) findViewById(R.id.nap_tien_dien_tu_phi);

        gridButton.setExpanded(true);
        adapter = new ButtonNapTienDienTuAdapter();
        gridButton.setAdapter(adapter);
        gridButton.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                VMLog.e(TAG, "onItemClick : position : " + position);
                // Must be stored before getSoTien, which reads nIndexButtonGia to choose the
                // amount.
                nIndexButtonGia = position;
                if (adapter != null) {
                    final int nSoTien = adapter.getSoTien();
                    // Writes the amount into edAmount even when that field is hidden, because
                    // checkInput and napTienDienTu both read the amount from it; e.g. provider 0
                    // button 2 gives 50000 and, at 6%, a promotion of 3000 đ.
                    edAmount.setText(String.valueOf(nSoTien));
                    final float fKM = getKhuyenMai();
                    tvKhuyenMai.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvKhuyenMai.setText("Khuyến mại: " + TienIch.fomatAmount(String.valueOf(Math.round(fKM * nSoTien / 100.0f))) + " đ");
                        }
                    }, 50);

                    // Redraws the grid so the tapped button gets the highlighted style in getView.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        tvAmount = (TextView) findViewById(R.id.thanh_toan_tv_amount);
        tvPromotionAmount = (TextView) findViewById(R.id.thanh_toan_tv_promotion_amount);

        vfSotay = (ViewFlipper)findViewById(R.id.vfSotay);

        lnSoTay = findViewById(R.id.so_tay_thuong_dung_linear_layout);
        // Tapping the account-book area opens the saved-accounts dialog, which can fill the
        // provider and account fields.
        lnSoTay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAccUsed();
            }
        });

        // An empty argument fetches the balance without a success alert, so checkInput has an
        // up-to-date amount to compare against.
        ketNoiLaySoDuTaiKhoan("");

        // Each payment method below validates first; if the value it received is empty it hands
        // control back to layoutThanhToan to collect it, otherwise it sets the three
        // authentication fields and then calls napTienDienTu, which reads them.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(String mVanTay) {
                VMLog.d("vmdebug", "layoutThanhToan clickVanTay : " + mVanTay);
                if (checkInput()) {
                    if (mVanTay.isEmpty()) {
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = mVanTay;
                        sMaOTPConfirm = "";
                        napTienDienTu();
                    }
                }
            }

            @Override
            public void clickToken(String mToken) {
                VMLog.d("vmdebug", "layoutThanhToan clickToken : " + mToken);
                if (checkInput()) {
                    if (!mToken.isEmpty()) {
                        nIndexButton = 0;
                        sTokenInput = mToken;
                        sMaOTPConfirm = "";
                        napTienDienTu();
                    } else {
                        layoutThanhToan.clickToken();
                    }
                }
            }

            @Override
            public void clickSimCA(String simca) {
                VMLog.d("vmdebug", "layoutThanhToan clickPKI : " + simca);
                if (checkInput()) {
                    if (!simca.isEmpty()) {
                        // SIM CA sends typeAuthenticate 4 with an empty token; the simca value
                        // itself is only logged.
                        nIndexButton = 4;
                        sMaOTPConfirm = "";
                        sTokenInput = "";
                        napTienDienTu();
                    } else {
                        layoutThanhToan.clickSIMCA();
                    }
                }
            }

            @Override
            public void clickSMS(String mSMS) {
                // SMS and PKI only run validation, so that errors show on the form; neither path
                // sends a request.
                VMLog.d("vmdebug", "layoutThanhToan clickSMS : " + mSMS);
                checkInput();

            }

            @Override
            public void clickPKI(String mPKI) {
                VMLog.d("vmdebug", "layoutThanhToan clickPKI : " + mPKI);
                checkInput();
            }

            @Override
            public void clickKhuonMat(String mKhuonMat) {
                VMLog.d("vmdebug", "layoutThanhToan clickKhuonMat : " + mKhuonMat);
                if (checkInput()) {
                    // An empty face value also goes to layoutThanhToan.clickVanTay().
                    if (mKhuonMat.isEmpty()) {
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = mKhuonMat;
                        sMaOTPConfirm = "";
                        napTienDienTu();
                    }
                }
            }
        });
    }

    /**
     * Collects every problem before returning, so all failing fields show their errors at once
     * instead of stopping at the first one.
     */
    private boolean checkInput() {
        boolean isCheckOK = true;
        if (edAccount.getText().toString().trim().isEmpty()) {
            edAccount.setError(getString(R.string.title_yc_nhap_tk_can_nap));
            isCheckOK &= false;
        }

        // For manual entry the fee is 1100, or 3300 once the amount reaches 20,000,000, and amount
        // plus fee must stay strictly below the stored balance; e.g. with a balance of 50,000,
        // 48,000 passes (49,100) while 49,000 fails (50,100).
        if (spinNPH.getSelectedItemPosition() == 1) { //nap tien nhap tay
            if (edAmount.getText().toString().trim().isEmpty()) {
                edAmount.setError("Vui lòng nhập số tiền cần nap");
                isCheckOK = false;
            } else {
                try {
                    int nPhiChuyenTien = 1100;
                    double nSoTien = Double.valueOf(edAmount.getText().toString().replaceAll( "\\D", ""));
                    if (nSoTien >= 20000000) nPhiChuyenTien = 3300;
                    if (nSoTien >= 10000 &&
                            nPhiChuyenTien + nSoTien < DataFinal.accountInfor.amount) {
                        isCheckOK &= true;
                    } else {
                        // Amounts under 10,000 show the minimum-amount error; otherwise the
                        // remaining failure is amount plus fee reaching the balance.
                        if (nSoTien < 10000) {
                            edAmount.setError(getString(R.string.so_tien_toi_thieu_la) + " 10.000 đ");
                            isCheckOK &= false;
                        } else if (nSoTien + nPhiChuyenTien >= DataFinal.accountInfor.amount) {
                            edAmount.setError(getString(R.string.so_tien_chuyen_di_phai_nho_hon_sodu_tk));
                            isCheckOK &= false;
                        }
                    }
                } catch (Exception ex) {
                    edAmount.setError(getString(R.string.title_so_tien_ko_hop_le));
                    isCheckOK &= false;
                }
            }
        } else {
            // For button providers the denomination is the only amount check, and a missing one
            // opens a dialog rather than setting a field error.
            if (nIndexButtonGia != -1) {
                isCheckOK &= true;
            } else {
                showAlertDialog(null, getString(R.string.vui_long_chon_menh_gia_the));
                isCheckOK &= false;
            }
        }

        if (edtPhoneRecieveMessage.getVisibility() == View.VISIBLE && edtPhoneRecieveMessage.getText().toString().trim().length() < 10) {
            edtPhoneRecieveMessage.setError(getString(R.string.vui_long_nhap_sdt_nhan_thong_bao));
            isCheckOK &= false;
        }

        return isCheckOK;
    }

    /**
     * Validates again, builds the request from the current spinner positions and fields, and posts
     * it as JSON; any exception while building it is only logged, and no request is sent.
     */
    private void napTienDienTu() {
        if (checkInput()) {
            try {
                NapTienDienTuInput input = new NapTienDienTuInput();
                // The provider code comes from arrayMaNccNTDT at the spinner's position, so the
                // spinner's items must keep the same order as that array.
                input.nhaCungCap = arrayMaNccNTDT[spinNPH.getSelectedItemPosition()];
                // Outside the NHA_CUNG_CAP_ACONG_CASH provider loaiGame stays null, and Gson's
                // default settings leave null fields out of the JSON.
                if (input.nhaCungCap == NHA_CUNG_CAP_ACONG_CASH) input.loaiGame = arrayLoaiGame[spinGame.getSelectedItemPosition()];
                // The amount always comes from edAmount, filled by a grid tap or by typing; if the
                // field is empty, parsing throws and the catch below only logs it.
                input.soTien = Double.valueOf(edAmount.getText().toString().replaceAll( "\\D", ""));
                input.taiKhoan = edAccount.getText().toString().trim();
                input.user = DataFinal.accountInfor.id;
                input.token = sTokenInput;
                input.otpConfirm = sMaOTPConfirm;
                input.typeAuthenticate = nIndexButton;

                VMLog.e(TAG, "napTienDienTu : input : "  + input.toString());

                NetworkRequest.INSTANCE.callPostRequest(this,
                        NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/napTienDienTu/napTien", input.toString(), new NetworkRequestListener() {
                    @Override
                    public void startRequest() {
                        showLoadingScreen();
                    }

                    @Override
                    public void onSuccess(String data) {
                        try {
                            // The top-up response is passed through TienIch.giaiMaDuLieu before
                            // parsing. The balance response further down is parsed as received.
                            // An answer that can't be read leaves the top-up's state unknown, and
                            // the user is told so.
                            data = TienIch.giaiMaDuLieu(data);
                            MessResult result = new Gson().fromJson(data, MessResult.class);
                            // msgCode 1 means accepted: the balance is refreshed, and the server's
                            // message is passed along to be shown once that refresh succeeds.
                            if (result.msgCode == 1) {
                                ketNoiLaySoDuTaiKhoan(result.msgContent);
                            } else if (result.msgCode == 26) {
                                showConfirmLoginAlertDialog(GiaoDienNapTienDienTu.this, result.msgContent, getString(R.string.ok), getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(GiaoDienNapTienDienTu.this, LoginMainActivity.class);
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                showAlertDialog(null, result.msgContent);
                            }
                        } catch (Exception e) {
                            // A reply that can't be parsed gives the same message as a network
                            // error.
                            showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
                        }
                    }

                    @Override
                    public void onError(String error) {
                        showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
                    }

                    @Override
                    public void finishRequest() {
                        hideLoadingScreen();
                    }
                });
            } catch (Exception ex) {
                VMLog.e(TAG, "napTienDienTu : e : "  + ex.getMessage());
            }
        }
    }

    /**
     * Fetches the balance for the signed-in account and stores it in DataFinal.accountInfor, which
     * checkInput reads; a non-empty sThanhCong is the top-up success message to show when the
     * reply arrives.
     */
    private void ketNoiLaySoDuTaiKhoan(final String sThanhCong) {
        // Without a signed-in account id no request is made, so neither the balance nor the
        // success alert appears.
        if (DataFinal.accountInfor == null || DataFinal.accountInfor.id == null) return;
        String aliasQuery = NetworkRequest.INSTANCE.getROOT_URL() + "getAmount?id=" + DataFinal.accountInfor.id;

        NetworkRequest.INSTANCE.callGetRequest(this, aliasQuery, new NetworkRequestListener() {
            @Override
            public void startRequest() {
                showLoadingScreen();
            }

            @Override
            public void onError(String error) {
                // A failed balance request is only logged, so on this path a pending success
                // message is never shown.
                VMLog.d("vmdebug", "ketNoiLaySoDuTaiKhoan: onError:"+error);
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }

            @Override
            public void onSuccess(String data) {
                // The success alert is shown before the balance reply is parsed, whatever msgCode
                // it holds, so a failed parse still leaves the alert on screen.
                if (!sThanhCong.isEmpty()) {
                    alertSuccess(sThanhCong);
                }
                try {
                    VMLog.e(TAG, "onComplete : ketNoiLaySoDuTaiKhoan : data : " + data.toString());
                    TransferMoneyActivity.AmountResult result = new Gson().fromJson(data.toString(), TransferMoneyActivity.AmountResult.class);
                    // Only msgCode 1 updates the amount and promotion fields; other codes except
                    // 26 keep the old values.
                    if (result.msgCode == 1) {
                        DataFinal.accountInfor.amount = result.result.amount;
                        DataFinal.accountInfor.promotionTotal = result.result.promotionTotal;
                        if(DataFinal.accountInfor!=null)
                            DataFinal.accountInfor.promotionStatus = result.result.promotionStatus;
                    } else if (result.msgCode == 26){
                        showConfirmLoginAlertDialog(GiaoDienNapTienDienTu.this, result.msgContent, getString(R.string.ok), getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(GiaoDienNapTienDienTu.this, LoginMainActivity.class);
                                startActivity(intent);
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Dismissing the alert, accepted or not, leaves the screen through onBackPressed.
     */
    private void alertSuccess(String sMess) {
        AlertDialog alert = new AlertDialog(sMess, new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean isAccept) {
                onBackPressed();
            }
        });
        alert.show(getSupportFragmentManager(), "alertSuccess");
    }

    /**
     * Returns the promotion percentage for the selected provider position, in the same order as
     * arrayMaNccNTDT; any position outside 0 to 9, such as -1 when nothing is selected, gives 0.
     */
    private float getKhuyenMai() {
        float fKM = 0;
        switch (spinNPH.getSelectedItemPosition()) {
            case 0:
                fKM = 6;
                break;
            case 1:
                fKM = 7;
                break;
            case 2:
                fKM = 5.5f;
                break;
            case 3:
                fKM = 9;
                break;
            case 4:
                fKM = 9;
                break;
            case 5:
                fKM = 8;
                break;
            case 6:
                fKM = 8;
                break;
            case 7:
                fKM = 7;
                break;
            case 8:
                fKM = 10;
                break;
            case 9:
                fKM = 10;
                break;
        }
        VMLog.d(TAG, "nap tien dien tu km : " + fKM);
        return fKM;
    }

    @Override
    public void onResume() {
        // Starts the account-book flipper that onPause stops, and reloads the saved-accounts
        // dialog if it is still open.
        super.onResume();

        if (vfSotay != null) {
            vfSotay.startFlipping();
        }

        if (diaLogShowDanhSachTaiKhoanThuongDung != null && diaLogShowDanhSachTaiKhoanThuongDung.isVisible()) {
            diaLogShowDanhSachTaiKhoanThuongDung.loadData();
        }



        // A signed-in account gets the payment buttons; failing that, multi-card data shows the
        // multi-card verification layout. If neither exists, both layouts keep their current
        // visibility.
        if (DataFinal.accountInfor != null) {
            layoutThanhToan.setVisibility(View.VISIBLE);
            layoutXacThucTheDaNang.setVisibility(View.GONE);
        } else if (DataFinal.dataTheDaNang != null) {
            layoutThanhToan.setVisibility(View.GONE);
            layoutXacThucTheDaNang.setVisibility(View.VISIBLE);

        }
    }

    /** Du lieu gui len khi nap tien dien tu */
    public class NapTienDienTuInput {
        public String user;
        public double soTien;
        public String taiKhoan;
        public int nhaCungCap;
        public String loaiGame;
        public int appId;
        public long thoiGian;
        public int trangThaiGuiServer;
        public String token;
        public String otpConfirm;
        public int typeAuthenticate;
        public int VMApp = 1;
        /**
         * Fills the app id from GMCUtil.APP_ID and sets the send status to 0; thoiGian stays 0
         * because napTienDienTu never sets it.
         */
        public NapTienDienTuInput() {
            super();
            appId = GMCUtil.APP_ID;
            trangThaiGuiServer = 0;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }




    @Override
    public void onPause() {
        // Stops the flipper while the screen is hidden; onResume starts it again.
        super.onPause();
        if (vfSotay != null) {
            vfSotay.stopFlipping();
        }
    }

    private ViewFlipper vfSotay;
    private LinearLayout lnSoTay;

    /**
     * Creates the saved-accounts dialog on first use and reuses it afterwards, so the listener
     * below is registered only once.
     */
    protected void searchAccUsed() {
        if (diaLogShowDanhSachTaiKhoanThuongDung == null)
            diaLogShowDanhSachTaiKhoanThuongDung = new DiaLogShowDanhSachTaiKhoanThuongDung(this, new DiaLogShowDanhSachTaiKhoanThuongDung.DiaLogShowDanhSachTaiKhoanThuongDungListener() {

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onSelectItem(ObjectAddNewAccUsedInput input) {
                    // Set before setSelection so the provider spinner's listener keeps the account
                    // written on the next line instead of clearing it.
                    inputSoTayEdit = input;
                    edAccount.setText(input.taiKhoan);
                    edAccount.setError(null);
                    // Looks the saved provider code up in arrayMaNccNTDT to find its spinner
                    // position; an unknown code leaves the spinner where it is.
                    for (int i = 0; i < arrayMaNccNTDT.length; i++) {
                        if (input.nhaCungCap == arrayMaNccNTDT[i]) {
                            spinNPH.setSelection(i);
                            break;
                        }
                    }

                    // For the provider that needs a game, the saved game code is matched against
                    // arrayLoaiGame in the same way.
                    if (input.nhaCungCap == NHA_CUNG_CAP_ACONG_CASH) {
                        for (int i = 0; i < arrayLoaiGame.length; i++) {
                            if (input.loaiGame.equals(arrayLoaiGame[i])) {
                                spinGame.setSelection(i);
                                break;
                            }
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
            }, getString(R.string.so_tay_thuong_dung), 14);

        diaLogShowDanhSachTaiKhoanThuongDung.show(getSupportFragmentManager(),"td");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is handled, and only while signed in; it reopens the account
        // book, hides the phone field, and refreshes the balance unless TienIch.bThayDoi is set.
        if (requestCode == 12346) {
            if (DataFinal.accountInfor != null) {
                searchAccUsed();
                edtPhoneRecieveMessage.setVisibility(View.GONE);
                if (!TienIch.bThayDoi)
                    ketNoiLaySoDuTaiKhoan("");
            }
        }
    }

    /**
     * Supplies the denomination buttons for the selected provider; getCount, getSoTien and getView
     * all branch on the same spinner positions and must stay in step.
     */
    public class ButtonNapTienDienTuAdapter extends BaseAdapter {
        /**
         * The button count for each provider position is 8, 0, 6, 3, 6, 6, 6, 6, 4, 3; position 1
         * has none because its amount is typed.
         */
        public int getCount() {
            int nNpa = 0;
            switch (spinNPH.getSelectedItemPosition()) {
                case 0:
                    nNpa = 8;
                    break;
                case 1:
                    nNpa = 0;
                    break;
                case 2:
                    nNpa = 6;
                    break;
                case 3:
                    nNpa = 3;
                    break;
                case 4:
                    nNpa = 6;
                    break;
                case 5:
                    nNpa = 6;
                    break;
                case 6:
                    nNpa = 6;
                    break;
                case 7:
                    nNpa = 6;
                    break;
                case 8:
                    nNpa = 4;
                    break;
                case 9:
                    nNpa = 3;
                    break;
            }
            return nNpa;
        }

        /**
         * Converts the selected button into an amount for the current provider; e.g. provider 3
         * with button 1 gives 50000. No selection (-1), position 1 or any unmatched index returns
         * 0.
         */
        public int getSoTien() {

            if (spinNPH.getSelectedItemPosition() == 0) {
                if (nIndexButtonGia == 0) {
                    return 10000;
                } else if (nIndexButtonGia == 1) {
                    return 20000;
                } else if (nIndexButtonGia == 2) {
                    return 50000;
                } else if (nIndexButtonGia == 3) {
                    return 60000;
                } else if (nIndexButtonGia == 4) {
                    return 100000;
                } else if (nIndexButtonGia == 5) {
                    return 120000;
                } else if (nIndexButtonGia == 6) {
                    return 200000;
                } else if (nIndexButtonGia == 7) {
                    return 500000;
                }
            } else if (spinNPH.getSelectedItemPosition() == 2 ||
                    spinNPH.getSelectedItemPosition() == 4 ||
                    spinNPH.getSelectedItemPosition() == 5 ||
                    spinNPH.getSelectedItemPosition() == 6 ||
                    spinNPH.getSelectedItemPosition() == 7) {   // mắc định cho bac FPT, oncash, mcash, gg, scoin

                if (nIndexButtonGia == 0) {
                    return 10000;
                } else if (nIndexButtonGia == 1) {
                    return 20000;
                } else if (nIndexButtonGia == 2) {
                    return 50000;
                } else if (nIndexButtonGia == 3) {
                    return 100000;
                } else if (nIndexButtonGia == 4) {
                    return 200000;
                } else if (nIndexButtonGia == 5) {
                    return 500000;
                }
            } else if (spinNPH.getSelectedItemPosition() == 3) { // mặc định cho acong
                if (nIndexButtonGia == 0) {
                    return 20000;
                } else if (nIndexButtonGia == 1) {
                    return 50000;
                } else if (nIndexButtonGia == 2) {
                    return 100000;
                }

            } else if (spinNPH.getSelectedItemPosition() == 8) {  //mặc định elearn
                if (nIndexButtonGia == 0) {
                    return 10000;
                } else if (nIndexButtonGia == 1) {
                    return 20000;
                } else if (nIndexButtonGia == 2) {
                    return 50000;
                } else if (nIndexButtonGia == 3) {
                    return 100000;
                }

            } else if (spinNPH.getSelectedItemPosition() == 9) { //mặc định học mãi
                if (nIndexButtonGia == 0) {
                    return 30000;
                } else if (nIndexButtonGia == 1) {
                    return 50000;
                } else if (nIndexButtonGia == 2) {
                    return 100000;
                }
            }
            return 0;
        }

        public class ButtonViewHolder {
            public TextView btnItem;
        }

        /**
         * Grid clicks use only the position, so no item object or id is ever needed.
         */
        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses the recycled view and its holder when one is given, so a view may still carry an
         * earlier provider's label and colors; every branch below overwrites them.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ButtonViewHolder holder;
            if (convertView == null) {
                vi = ((LayoutInflater) getApplicationContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_button_thanh_toan_mobile, null);
                holder = new ButtonViewHolder();
                holder.btnItem = (TextView) vi.findViewById(R.id.item_button_thanh_toan_mobile);
                vi.setTag(holder);
            } else holder = (ButtonViewHolder) vi.getTag();

            // The labels here must match the amounts returned by getSoTien for the same position,
            // because the label is what the user sees and getSoTien is what gets charged.
            if (spinNPH.getSelectedItemPosition() == 0) {
                if (position == 0) {
                    holder.btnItem.setText("10.000");
                } else if (position == 1) {
                    holder.btnItem.setText("20.000");
                } else if (position == 2) {
                    holder.btnItem.setText("50.000");
                } else if (position == 3) {
                    holder.btnItem.setText("60.000");
                } else if (position == 4) {
                    holder.btnItem.setText("100.000");
                } else if (position == 5) {
                    holder.btnItem.setText("120.000");
                } else if (position == 6) {
                    holder.btnItem.setText("200.000");
                } else if (position == 7) {
                    holder.btnItem.setText("500.000");
                }
            } else if (spinNPH.getSelectedItemPosition() == 2 ||
                    spinNPH.getSelectedItemPosition() == 4 ||
                    spinNPH.getSelectedItemPosition() == 5 ||
                    spinNPH.getSelectedItemPosition() == 6 ||
                    spinNPH.getSelectedItemPosition() == 7) {   // mắc định cho bac FPT, oncash, mcash, gg, scoin
                if (position == 0) {
                    holder.btnItem.setText("10.000");
                } else if (position == 1) {
                    holder.btnItem.setText("20.000");
                } else if (position == 2) {
                    holder.btnItem.setText("50.000");
                } else if (position == 3) {
                    holder.btnItem.setText("100.000");
                } else if (position == 4) {
                    holder.btnItem.setText("200.000");
                } else if (position == 5) {
                    holder.btnItem.setText("500.000");
                }
            } else if (spinNPH.getSelectedItemPosition() == 3) { // mặc định cho acong
                if (position == 0) {
                    holder.btnItem.setText("20.000");
                } else if (position == 1) {
                    holder.btnItem.setText("50.000");
                } else if (position == 2) {
                    holder.btnItem.setText("100.000");
                }

            } else if (spinNPH.getSelectedItemPosition() == 8) {  //mặc định elearn
                if (position == 0) {
                    holder.btnItem.setText("10.000");
                } else if (position == 1) {
                    holder.btnItem.setText("20.000");
                } else if (position == 2) {
                    holder.btnItem.setText("50.000");
                } else if (position == 3) {
                    holder.btnItem.setText("100.000");
                }

            } else if (spinNPH.getSelectedItemPosition() == 9) { //mặc định học mãi
                if (position == 0) {
                    holder.btnItem.setText("30.000");
                } else if (position == 1) {
                    holder.btnItem.setText("50.000");
                } else if (position == 2) {
                    holder.btnItem.setText("100.000");
                }
            }

            // Only the button at nIndexButtonGia gets the highlighted background and white text;
            // with -1 every button is drawn unselected.
            if (nIndexButtonGia == position) {
                holder.btnItem.setBackgroundResource(R.drawable.pvcom_bank_bg_button_vitoken);
                holder.btnItem.setTextColor(Color.WHITE);
            } else {
                holder.btnItem.setBackgroundResource(R.drawable.bg_napas_input);
                holder.btnItem.setTextColor(Color.BLACK);

            }
            return vi;
        }
    }

}
