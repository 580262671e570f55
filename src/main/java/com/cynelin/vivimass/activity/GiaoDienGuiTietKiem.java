/*
 * Drives a three-tab screen: placing a deposit, a WebView rate table, and a list of the signed-in
 * user's deposit records. Rates load from the server into the static objTietKiem, else from a
 * cached copy or a bundled asset, and each spinner's listener rebuilds the spinners below it while
 * updating bankHienTai, kyHanHienTai, kyLaiHienTai and fLaiSuatBank. Amount edits choose the
 * authentication controls and refresh the interest estimate. An authentication callback stores its
 * token and method code, then guiTienTietKiem re-validates, builds the request from that shared
 * state and posts it. The records tab downloads once into objTraCuu and afterwards filters that
 * copy locally.
 */
package com.cynelin.vivimass.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.adapter.TraCuuSoTietKiemAdapter;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.UserInfor;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.DiaLogShowDanhSachTaiKhoanThuongDung;
import com.cynelin.vivimass.dialog.DialogGioiThieu;
import com.cynelin.vivimass.model.Bank;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput;
import com.cynelin.vivimass.model.ObjectGuiTienTietKiem;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;
import com.cynelin.vivimass.widget.OnItemClick;
import com.cynelin.vivimass.widget.TextViewAutoshrink;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Members used here but not declared in this class, such as mPrefs, banks, hideKeyBoard,
 * showLoadingScreen, showAlertDialog and the getHanMucGiaoDich limit getters, are inherited, since
 * the file has no static imports that could supply them.
 */
public class GiaoDienGuiTietKiem extends BaseActivity {
    private String TAG  = "GiaoDienGuiTietKiem";
    String passWord;

    /**
     * Holds the authentication controls; its XacThucListener callbacks are the only route in this
     * screen that starts a deposit request. onResume shows it whenever an account is signed in.
     */
    private LayoutThanhToan layoutThanhToan;
    /**
     * Shown instead of layoutThanhToan when no account is signed in but DataFinal.dataTheDaNang is
     * set; the four icons wired in initEventTheDaNang only show a toast.
     */
    private LinearLayout layoutXacThucTheDaNang;

    /**
     * Hidden at creation and again after returning from login; checkInput demands at least 10
     * trimmed characters here only while it is visible.
     */
    private EditTextEx edtPhoneRecieveMessage;
    private ImageView imvFace, imvPassword, imvVoice, imvFingerPrint;

    /**
     * lnSoTay opens the saved-entry dialog that refills the whole form, while lnSoTayTim opens a
     * payee picker that fills only the recipient fields for the receiving option chosen in
     * spinNhanTien.
     */
    private LinearLayout lnSoTay, lnSoTayTim;
    /**
     * Innermost level of the rate tree; the maQuayVong of the entry at spinQuayVong's position is
     * sent as cachThucQuayVong, and noiDungQuayVong becomes the spinner label.
     */
    public class TietKiemQuayVong
    {
        public int maQuayVong;
        public String noiDungQuayVong;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
    /**
     * Middle level of the rate tree; each kyHan entry owns a list of these, and the chosen one's
     * cachQuayVong list fills spinQuayVong.
     */
    public static class TietKiemKyLai
    {
        public int maLai;
        public String noiDungLai;
        public ArrayList<TietKiemQuayVong> cachQuayVong;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
    /**
     * maKyHan is a code read by getSoNgay and getSoThang, and laiSuat is a string parsed to a
     * float, so an unparseable value falls back to 5.0 wherever it is parsed.
     */
    public static class TietKiemKyHan
    {
        public String maKyHan;
        public String noiDung;
        public String laiSuat;
        public ArrayList<TietKiemKyLai> kyLai;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
    /**
     * Top level of the rate tree: bank is the spinBank label, maNganHang is compared with MA_NCB
     * and MA_NAB for limits and the day-based estimate, and laiKhongKyHan is handed to the detail
     * screen.
     */
    public static class TietKiemBank
    {
        public String bank;
        public double laiKhongKyHan;
        public String maNganHang;
        public ArrayList<TietKiemKyHan> kyHan;
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
    /**
     * Root of the rate data; the order of danhSach equals the positions in spinBank, and its JSON
     * from toString is what layLaiSuat caches for the offline fallback.
     */
    public class TietKiemObject
    {
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
        public ArrayList<TietKiemBank> danhSach;
    }


    /**
     * Both flippers run only while the screen is in front: onResume starts them and onPause stops
     * them.
     */
    private ViewFlipper vfSotay, vfSotayTim;
    private ImageView imvHinhNen;

    /**
     * Null until the records download has parsed a response; while null, the records tab and the
     * search button start the download, and afterwards searchSoTietKiem filters this copy without
     * a network call.
     */
    private ObjectTraCuu objTraCuu;
    /**
     * Static, so it outlives this activity and is replaced on every successful load; spinner
     * positions index its danhSach directly, so the adapter built from it must stay in step.
     */
    public static TietKiemObject objTietKiem;
    private Spinner spinBank, spinBankNhanTien, spinKyHan, spinLinhLai, spinQuayVong, spinNhanTien;

    /**
     * Bank code that unlocks the day-count estimate for spinKyHan positions 1 and 2 and a
     * 1,000,000 minimum in checkInput.
     */
    private final String MA_NCB = "NCB";
    /**
     * Bank code whose deposits must lie between 1,000,000 and SO_TIEN_GUI_MAX inclusive in
     * checkInput.
     */
    private final String MA_NAB = "NAB";

    private LinearLayout llTaiKhoanNhanTien;
    private TextView tvActionGuiTK, tvActionLaiSuat, tvActionTraCuu, tvLai, tvLaiSuat, tvPhi;
    private EditText edNameAlias, edCMND, edSoThe,edSoTheBank, edChuTaiKhoan;
    private EditTextEx edComment;
    private EditTextEx edAmount;
    private TextView tvAmount, tvPromotionAmount;

    private LinearLayout llGuiTk, llLaiXuat, llTraCuu;
    private TextViewAutoshrink tvFromDate, tvToDate;
    /**
     * Current bank, kyHan and kyLai choices, kept in step with the spinners by their selection
     * listeners; guiTienTietKiem reads all three, so rates must have loaded and a kyLai selection
     * must have occurred before submitting.
     */
    private TietKiemBank bankHienTai;
    private TietKiemKyHan kyHanHienTai;
    private TietKiemKyLai kyLaiHienTai;
    private Spinner spinHieuLuc;
    private Button btnSearch;
    private TextView tvSoSoTk, tvSoDuTk;
    public LinearLayout lnSoTien;
    private RecyclerView pullList;

    /**
     * The three picker dialogs are built on first use and then reused, so their listeners keep
     * writing into the same fields.
     */
    private DiaLogShowDanhSachTaiKhoanThuongDung diaLogShowDanhSachTaiKhoanThuongDung;
    private DiaLogShowDanhSachTaiKhoanThuongDung diaLogShowDanhSachTaiKhoanThuongDung2;
    private DiaLogShowDanhSachTaiKhoanThuongDung dialogSoTayTK;

    /**
     * Fee shown in tvPhi; the amount watcher assigns 3300 in both amount ranges, and the
     * parse-failure path prints the same figure as fixed text.
     */
    private int nSoPhi = 3300;
    public static final int SO_TIEN_TINH_PHI = 10_000_000;
    /**
     * Upper bound on the amount: the watcher rewrites larger input to this value and checkInput
     * uses it as the NAB maximum; it also keeps the digits within int range for Integer.valueOf in
     * the request builders.
     */
    public static final int SO_TIEN_GUI_MAX = 2_000_000_000;


    /**
     * Receiving-method codes; guiTienTietKiem maps spinNhanTien positions 0, 1 and 2 to codes 0, 1
     * and 3, and a saved entry carrying code 2 leaves spinNhanTien where it was.
     */
    public static final int KIEU_NHAN_TIEN_QUA_VI = 0;
    public static final int KIEU_NHAN_TIEN_QUA_TK = 1;
    public static final int KIEU_NHAN_TIEN_TAI_QUAY = 2;
    public static final int KIEU_NHAN_TIEN_QUA_THE = 3;

    /**
     * Annual rate in percent taken from kyHanHienTai.laiSuat, read by tinhToanLaiSuat; each parse
     * falls back to 5.0 on failure.
     */
    private float fLaiSuatBank = 0; //0 la ko lay lai suat

    /**
     * Date bounds for the records filter; both start at the current instant and are reset by each
     * records download.
     */
    private Calendar cFromDate, cToDate;

    /**
     * The same list instance is handed to the RecyclerView adapter, so it is cleared and refilled
     * in place and then notifyDataSetChanged is called; replacing the reference would leave the
     * adapter showing the old list.
     */
    private ArrayList<ObjectGuiTienTietKiem> listGuiTK = new ArrayList<>();
    /**
     * Last entry picked in the saved-entry dialog; once set, khoiTaoNoiDungNganHang preselects its
     * kyHan, khoiTaoDanhSachBankNhanTien fills the account fields, and choosing the card option
     * fills the card number.
     */
    private ObjectAddNewAccUsedInput objectAddNewAccUsedInput;

    /**
     * Remembers the status filter last applied, so reopening the records tab restores spinHieuLuc
     * to it; the download sets it to 0 or 1 depending on whether active records exist.
     */
    private int loaiTCTemp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tiet_kiem);

        imvHinhNen = findViewById(R.id.imvBg);
        // An empty stored URL means no custom background was chosen, so the bundled drawable is
        // loaded instead.
        String urlHinhNen = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(),"");
        if (urlHinhNen.isEmpty()){
            Glide.with(this).load(R.drawable.bg_home).into(imvHinhNen);
        }else {
            Glide.with(this).load(urlHinhNen).into(imvHinhNen);
        }
        layoutThanhToan = findViewById(R.id.layoutThanhToan);
        layoutXacThucTheDaNang = findViewById(R.id.layoutXacThucTheDaNang);

        lnSoTien = findViewById(R.id.ln_amount);
        edtPhoneRecieveMessage=findViewById(R.id.ed_phone_recieve_message);
        edtPhoneRecieveMessage.setVisibility(View.GONE);

        findViewById(R.id.gui_tiet_kiem_rl_actionbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        ((ImageView) findViewById(R.id.header_imv_home_screen))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogGioiThieu dialogGioiThieu =
                                new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                                    @Override
                                    public void clickOnWebViewListener(int count) {
                                    }
                                }, "gioithieu/gioi_thieu_gui_tiet_kiem");
                        dialogGioiThieu.show(getSupportFragmentManager(), "gt");
                    }
                });

        webLaiSuat = findViewById(R.id.gui_tiet_kiem_web_lai_suat);
        webLaiSuat.getSettings().setDefaultFontSize(18);

        // Forces software rendering for the rate WebView on API 11 and above, where setLayerType
        // exists.
        if (Build.VERSION.SDK_INT >= 11) {
            webLaiSuat.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        vfSotay = findViewById(R.id.vfSotay);
        lnSoTay = findViewById(R.id.vf_ln_so_tay);

        lnSoTayTim = findViewById(R.id.ln_so_tay_tim);
        vfSotayTim = lnSoTayTim.findViewById(R.id.vfSotayTim);

        // ds xo
        tvFromDate = (TextViewAutoshrink) findViewById(R.id.view_display_date_time_search_date_from);
        tvToDate = (TextViewAutoshrink) findViewById(R.id.view_display_date_time_search_date_to);

        spinHieuLuc = (Spinner) findViewById(R.id.spin_hieu_luc_option);
        btnSearch = (Button) findViewById(R.id.view_display_date_time_search_btn_search);

        tvSoSoTk = (TextView) findViewById(R.id.tv_so_so_tk);
        tvSoDuTk = (TextView) findViewById(R.id.tv_so_du_tk);

        // gui tiet kiem
        tvActionGuiTK = (TextView) findViewById(R.id.gui_tiet_kiem_tv_gui_tiet_kiem);
        tvActionTraCuu = (TextView) findViewById(R.id.gui_tiet_kiem_tv_tra_cuu);
        tvActionLaiSuat = (TextView) findViewById(R.id.gui_tiet_kiem_tv_lai_suat);

        tvActionGuiTK.setOnClickListener(actionClick);
        tvActionTraCuu.setOnClickListener(actionClick);
        tvActionLaiSuat.setOnClickListener(actionClick);

        llGuiTk = (LinearLayout) findViewById(R.id.gui_tiet_kiem_ll_gui_tiet_kiem);
        llTraCuu = (LinearLayout) findViewById(R.id.gui_tiet_kiem_ll_tra_cuu);
        llLaiXuat = (LinearLayout) findViewById(R.id.gui_tiet_kiem_ll_lai_suat);


        tvAmount = (TextView) findViewById(R.id.thanh_toan_tv_amount);
        tvPromotionAmount = (TextView) findViewById(R.id.thanh_toan_tv_promotion_amount);
        edAmount = (EditTextEx) findViewById(R.id.nap_tien_amount);
        // Re-evaluates the amount after every edit: authentication controls, the 2,000,000,000
        // cap, the fee line and the interest estimate.
        edAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Strips every non-digit, so text such as "1.500.000 đ" parses as 1500000; an
                    // empty or digit-free field throws NumberFormatException and falls to the
                    // catch below.
                    double check = Double.valueOf(edAmount.getText().toString().replaceAll("\\D", ""));
                    // A limit of 0 or less disables its comparison. With a PKI limit of
                    // 100,000,000 and a fingerprint limit of 20,000,000, an amount of 50,000,000
                    // gets goneAll plus visiablePKI, 150,000,000 gets goneAll only, and 5,000,000
                    // gets initVanTay(true).
                    if ((getHanMucGiaoDichPKI() > 0 && check > getHanMucGiaoDichPKI())) {
                        layoutThanhToan.goneAll();
                    } else {
                        if ((getHanMucGiaoDichVanTay() > 0 && check > getHanMucGiaoDichVanTay())) {
                            layoutThanhToan.goneAll();
                            layoutThanhToan.visiablePKI();
                        } else {
                            layoutThanhToan.goneAll();
                            layoutThanhToan.initVanTay(true);
                        }
                    }

                    // setText here re-enters this watcher with the capped digits, which then pass
                    // the check; the rewritten text carries no currency suffix.
                    if(check> 2000000000){
                        edAmount.setText(TienIch.fomatAmount(String.valueOf(SO_TIEN_GUI_MAX)));
                        check =  SO_TIEN_GUI_MAX;
                    }

                    if(check>= 0 && check< 10000000 ){
                        nSoPhi = 3300;
                        tvPhi.setText(getResources().getString(R.string.fees_transfer_money)+ ": "+ TienIch.fomatAmount(String.valueOf(nSoPhi)) + " đ");
                    }else if (check>=10000000)
                    {
                        nSoPhi = 3300;
                        tvPhi.setText(getResources().getString(R.string.fees_transfer_money)+ ": "+ TienIch.fomatAmount(String.valueOf(nSoPhi)) + " đ");
                    }

                    // Recomputes the estimate with the current fLaiSuatBank and spinKyHan
                    // position, so the interest line follows each keystroke.
                    tinhToanLaiSuat();
                } catch (NumberFormatException ex) {

                    tvPhi.setText(getResources().getString(R.string.fees_transfer_money)+ ": 3.300 đ");
                }

            }
        });

        llTaiKhoanNhanTien = findViewById(R.id.tiet_kiem_ll_tai_khoan);

        tvLai = (TextView) findViewById(R.id.tiet_kiem_tv_lai);
        tvLaiSuat = (TextView) findViewById(R.id.tiet_kiem_tv_lai_suat);
        tvPhi = (TextView) findViewById(R.id.nap_tien_tv_phi);

        edNameAlias = (EditText) findViewById(R.id.tiet_kiem_ed_name);
        edCMND = (EditText) findViewById(R.id.tiet_kiem_ed_cmt);
        edComment = findViewById(R.id.comment);

        edSoThe = (EditText) findViewById(R.id.nap_tien_so_the);
        edSoTheBank = (EditText) findViewById(R.id.nap_tien_so_the_bank);
        edChuTaiKhoan = (EditText) findViewById(R.id.nap_tien_ten_chu_the);

        spinBank = (Spinner) findViewById(R.id.tiet_kiem_spin_bank);
        spinKyHan = (Spinner) findViewById(R.id.tiet_kiem_spin_ky_han);
        spinLinhLai = (Spinner) findViewById(R.id.tiet_kiem_spin_ky_linh_lai);
        spinQuayVong = (Spinner) findViewById(R.id.tiet_kiem_spin_quay_vong);
        spinNhanTien = (Spinner) findViewById(R.id.tiet_kiem_spin_nhan_tien);

        spinBankNhanTien = (Spinner) findViewById(R.id.nap_tien_spin_bank);

        // Three receiving options whose positions 0, 1 and 2 guiTienTietKiem later turns into
        // kieuNhanTien 0, 1 and 3; the first label includes the signed-in user's id, or nothing
        // when signed out.
        ArrayList<String> listStr = new ArrayList<>();

        String user = "";
        if(DataFinal.accountInfor != null){
            user = DataFinal.accountInfor.id;
        }
        listStr.add(getString(R.string.nhan_tien_ve_vi) + " "+user);
        listStr.add(getString(R.string.nhan_tien_ve_tai_khoan));
        listStr.add(getString(R.string.nhan_tien_ve_the));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listStr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinNhanTien.setAdapter(adapter);
        // Positions map straight into objTietKiem.danhSach; a new bank rebuilds the kyHan, kyLai
        // and cachQuayVong spinners through khoiTaoNoiDungNganHang. Nothing happens until rates
        // have loaded.
        spinBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                hideKeyBoard();
                if (objTietKiem != null) {
                    VMLog.e(TAG, "onItemSelected : spinBank");
                    bankHienTai = objTietKiem.danhSach.get(arg2);
                    khoiTaoNoiDungNganHang();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // khoiTaoKyHan sets kyHanHienTai and fLaiSuatBank from the chosen position before
        // tinhToanLaiSuat reads them, so the estimate uses the newly chosen kyHan's rate.
        spinKyHan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                VMLog.e(TAG, "onItemSelected : spinKyHan");
                hideKeyBoard();
                if (bankHienTai != null) {
                    if (kyHanHienTai != null) {
                        fLaiSuatBank = Float.parseFloat(kyHanHienTai.laiSuat);
                    }
                    khoiTaoKyHan(arg2);
                    tinhToanLaiSuat();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // khoiTaoLinhLai sets kyLaiHienTai, the object whose cachQuayVong list guiTienTietKiem
        // reads when building the request.
        spinLinhLai.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                hideKeyBoard();
                if (kyHanHienTai != null) {
                    khoiTaoLinhLai(arg2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Position 1 shows the account fields and rebuilds the receiving-bank list, position 2
        // shows the card field prefilled from a saved entry, and anything else hides all recipient
        // inputs along with the payee picker.
        spinNhanTien.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                hideKeyBoard();
                if (arg2 == 1) {
                    edSoTheBank.setVisibility(View.GONE);
                    llTaiKhoanNhanTien.setVisibility(View.VISIBLE);

                    khoiTaoDanhSachBankNhanTien();

                    lnSoTayTim.setVisibility(View.VISIBLE);
                } else if (arg2 == 2) {
                    if (objectAddNewAccUsedInput != null) {
                        edSoTheBank.setText(objectAddNewAccUsedInput.soTaiKhoan);
                    }

                    edSoTheBank.setVisibility(View.VISIBLE);
                    lnSoTayTim.setVisibility(View.VISIBLE);

                    llTaiKhoanNhanTien.setVisibility(View.GONE);
                } else {
                    llTaiKhoanNhanTien.setVisibility(View.GONE);
                    lnSoTayTim.setVisibility(View.GONE);
                    edSoTheBank.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Opens the account picker or the card picker to match the receiving option; position 0
        // has no picker.
        lnSoTayTim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spinNhanTien != null) {
                    if (spinNhanTien.getSelectedItemPosition() == 1) {
                        searchAccUsedBank();
                    } else if (spinNhanTien.getSelectedItemPosition() == 2) {
                        searchAccUsedCard();
                    }
                }
            }
        });

        pullList = (RecyclerView) findViewById(R.id.gui_tiet_kiem_tra_cuu_listview);

        ViewCompat.setNestedScrollingEnabled(pullList, false);
        pullList.setLayoutManager(new LinearLayoutManager(this));

        // A tapped record opens the detail screen with its maGiaoDich as a string and
        // bankHienTai.laiKhongKyHan, which is set once rates have loaded.
        pullList.setAdapter(new TraCuuSoTietKiemAdapter(this, listGuiTK, new OnItemClick() {
            @Override
            public void onDeleteItem(int nPosition) {

            }

            @Override
            public void onItemClick(int nPosition) {
                Intent itent = new Intent(getApplicationContext(), GiaoDienChiTietSoTietKiem.class);

                ObjectGuiTienTietKiem item = listGuiTK.get(nPosition);
                VMLog.e(TAG, "onItemClick : item.maGiaoDich : "+item.maGiaoDich);
                itent.putExtra("tamnv", String.valueOf(item.maGiaoDich));
                itent.putExtra("tamnv_lai", bankHienTai.laiKhongKyHan);
                startActivity(itent);
            }
        }));

        // Runs 200 ms later, after khoiTaoBanDau has filled the same fields, so personal accounts
        // end with acc_name and idCard and company accounts with nameAlias and companyCode.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (DataFinal.accountInfor == null){
                    return;
                }
                if (TienIch.bCaNhan) {
                    edNameAlias.setText(DataFinal.accountInfor.acc_name);
                }else{
                    edNameAlias.setText(DataFinal.accountInfor.nameAlias);
                }
                VMLog.e(TAG, "onCreate : DataFinal.accountInfor.acc_name : " + DataFinal.accountInfor.toString());

                if (TienIch.bCaNhan) {
                    edCMND.setText(DataFinal.accountInfor.idCard);
                }else{
                    VMLog.e(TAG, "onCreate : DataFinal.accountInfor.companyCode : " + DataFinal.accountInfor.companyCode);
                    edCMND.setText(DataFinal.accountInfor.companyCode);
                }
            }
        }, 200);

        // Fills the sender fields from the account and starts the rate download that populates
        // spinBank.
        khoiTaoBanDau();

        cFromDate = Calendar.getInstance();
        cToDate = Calendar.getInstance();
        // A picked date later than now is rejected: the text is cleared, an error and alert are
        // shown, and cFromDate keeps its previous value.
        tvFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(GiaoDienGuiTietKiem.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The new Calendar keeps the current time of day, so a date picked today
                        // compares as not after now and is accepted.
                        Calendar clicked = Calendar.getInstance();
                        clicked.set(Calendar.YEAR, year);
                        clicked.set(Calendar.MONTH, monthOfYear);
                        clicked.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        if (clicked.after(Calendar.getInstance())) {
                            tvFromDate.setError(getString(R.string.mess_chon_ngay_di));
                            tvFromDate.setText("");
                            showAlertDialog(null, getString(R.string.mess_chon_ngay_di));
                        } else {
                            cFromDate.set(Calendar.YEAR, year);
                            cFromDate.set(Calendar.MONTH, monthOfYear);
                            cFromDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            tvFromDate.setError(null);
                            tvFromDate.setText(TienIch.convertDate(cFromDate.getTimeInMillis()));
                        }
                    }
                },
                        cFromDate.get(Calendar.YEAR), cFromDate.get(Calendar.MONTH), cFromDate.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        // The end date has no range check; its Calendar keeps whatever time of day it already
        // held, which becomes the inclusive upper bound in searchSoTietKiem.
        tvToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(GiaoDienGuiTietKiem.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        cToDate.set(Calendar.YEAR, year);
                        cToDate.set(Calendar.MONTH, monthOfYear);
                        cToDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        tvToDate.setError(null);
                        tvToDate.setText(TienIch.convertDate(cToDate.getTimeInMillis()));
                    }
                },
                        cToDate.get(Calendar.YEAR), cToDate.get(Calendar.MONTH), cToDate.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        // The first press downloads the records; later presses filter the downloaded copy with the
        // chosen status and the two Calendar instants.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VMLog.d(TAG, "btnSearch click");
                if (objTraCuu == null) {
                    layDanhSachSoTietKiem();
                    return;
                }
                searchSoTietKiem(spinHieuLuc.getSelectedItemPosition(), cFromDate.getTimeInMillis(), cToDate.getTimeInMillis());
            }
        });

        lnSoTay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchSoTayTK();
            }
        });

        // Each handler validates first; an empty value asks layoutThanhToan to start that step,
        // and a non-empty one stores the method code and token and submits.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(final String mOtp) {
                VMLog.d("devlog","layoutThanhToan clickVanTay");
                if(checkInput()){
                    if (mOtp.isEmpty()){
                        layoutThanhToan.clickVanTay();
                    }else{
                        // Code 0 with the token sent as is; the OTP field is cleared so a stale
                        // value never travels with a new request.
                        nIndexButton = 0;
                        sTokenInput = mOtp;
                        sMaOTPConfirm="";
                        guiTienTietKiem();
                    }
                }
            }

            @Override
            public void clickToken(final String mToken) {
                VMLog.d("devlog","layoutThanhToan clickToken");
                if(checkInput()){
                    if(mToken.isEmpty()){
                        layoutThanhToan.clickToken();
                    }else{
                        nIndexButton = 0;
                        sTokenInput = mToken;
                        sMaOTPConfirm="";
                        guiTienTietKiem();
                    }
                }
            }

            @Override
            public void clickSimCA(final String mPKI) {
                VMLog.d("devlog","layoutThanhToan clickPKI");
                if(checkInput()) {
                    if(mPKI.isEmpty()){
                        layoutThanhToan.clickSIMCA();
                    }else{
                        // For SIM CA only the emptiness of mPKI matters here: the request goes out
                        // with typeAuthenticate 4 and an empty token.
                        nIndexButton = 4;
                        sMaOTPConfirm="";
                        sTokenInput = "";
                        guiTienTietKiem();
                    }
                }
            }

            // SMS and PKI taps only run validation, which marks invalid fields, and do not submit.
            @Override
            public void clickSMS(String mSms) {
                VMLog.d("devlog","layoutThanhToan clickSMS");
                checkInput();
            }

            @Override
            public void clickPKI(final String mPKI) {
                VMLog.d("devlog","layoutThanhToan clickPKI");
                checkInput();
            }

            // Face confirmation sends its token with method code 0, and an empty token starts the
            // fingerprint prompt.
            @Override
            public void clickKhuonMat(String mToken) {
                VMLog.d("devlog","layoutThanhToan clickKhuonMat");
                if(checkInput()) {
                    if(mToken.isEmpty()){
                        layoutThanhToan.clickVanTay();
                    }else{
                        nIndexButton = 0;
                        sTokenInput = mToken;
                        sMaOTPConfirm = "";
                        guiTienTietKiem();
                    }
                }
            }
        });

        // Starts with the same control set the watcher picks for an amount below both limits.
        layoutThanhToan.initVanTay(true);
        initEventTheDaNang();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12346 returns from the login opened by the payee pickers, which are reopened for the
        // current receiving option; the balance is refreshed unless TienIch.bThayDoi is set.
        if (requestCode == 12346) {
            if (DataFinal.accountInfor != null) {
                if (spinNhanTien != null) {
                    if (spinNhanTien.getSelectedItemPosition() == 1) {
                        searchAccUsedBank();
                    } else if (spinNhanTien.getSelectedItemPosition() == 2) {
                        searchAccUsedCard();
                    }
                }

                edtPhoneRecieveMessage.setVisibility(View.GONE);
                if (!TienIch.bThayDoi) {
                    ketNoiLaySoDuTaiKhoan(false, "");
                }
            }
        } else if(requestCode == 12347){
            if (DataFinal.accountInfor != null) {
                searchSoTayTK();

                edtPhoneRecieveMessage.setVisibility(View.GONE);
                if (!TienIch.bThayDoi) {
                    ketNoiLaySoDuTaiKhoan(false, "");
                }
            }
        }
        VMLog.d(TAG, "onActivityResult : "+requestCode);
    }

    /**
     * Binds the four icons of the alternative verification panel; each only shows a toast.
     */
    void initEventTheDaNang(){
        imvPassword = findViewById(R.id.imv_password_the_da_nang);
        imvFace = findViewById(R.id.imv_face_the_da_nang);
        imvVoice = findViewById(R.id.imv_voice_the_da_nang);
        imvFingerPrint = findViewById(R.id.imv_fingerprint_the_da_nang);
        imvPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(GiaoDienGuiTietKiem.this, getString(R.string.text_functioncommingsoon),Toast.LENGTH_SHORT).show();
            }
        });
        imvFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(GiaoDienGuiTietKiem.this, getString(R.string.text_functioncommingsoon),Toast.LENGTH_SHORT).show();
            }
        });
        imvVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(GiaoDienGuiTietKiem.this, getString(R.string.text_functioncommingsoon),Toast.LENGTH_SHORT).show();
            }
        });
        imvFingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(GiaoDienGuiTietKiem.this, getString(R.string.text_functioncommingsoon),Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Without an account it opens login for result 12347 so onActivityResult can reopen this
     * dialog after sign-in.
     */
    protected void searchSoTayTK() {
        if (DataFinal.accountInfor == null) {
            Intent intent = new Intent(getApplicationContext(), LoginMainActivity.class);
            startActivityForResult(intent, 12347);
            return;
        }
        if (dialogSoTayTK == null) {
            dialogSoTayTK = new DiaLogShowDanhSachTaiKhoanThuongDung(GiaoDienGuiTietKiem.this, new DiaLogShowDanhSachTaiKhoanThuongDung.DiaLogShowDanhSachTaiKhoanThuongDungListener() {
                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onSelectItem(ObjectAddNewAccUsedInput objectAddNewAccUsedInput) {
                    VMLog.d(TAG, "so tay tk : " + objectAddNewAccUsedInput.toString());

                    // ktra ma ngan hang

                    GiaoDienGuiTietKiem.this.objectAddNewAccUsedInput = objectAddNewAccUsedInput;

                    // Selects the rate bank whose maNganHang matches the entry; with no match
                    // spinBank stays where it was.
                    for (int i=0; i<objTietKiem.danhSach.size();i++){
                        VMLog.d(TAG,"objTietKiem.danhSach : "+objTietKiem.danhSach.get(i).toString());
                        if (objTietKiem.danhSach.get(i).maNganHang.equals(objectAddNewAccUsedInput.maNganHang)){
                            spinBank.setSelection(i);
                            break;
                        }
                    }

                    // setSelection on the position already shown does not fire the listener, so
                    // the first bank is rebuilt here directly to apply the entry's kyHan and
                    // recipient data.
                    if (spinBank.getSelectedItemPosition() == 0) {
                        VMLog.d(TAG, "acc pos = 0");
                        bankHienTai = objTietKiem.danhSach.get(0);
                        khoiTaoNoiDungNganHang();
                    }


                    // Maps the entry's receiving code back to a spinner position: 0→0, 1→1, 3→2.
                    if (objectAddNewAccUsedInput.kieuNhanTien == KIEU_NHAN_TIEN_QUA_VI) {
                        spinNhanTien.setSelection(0);
                    } else if (objectAddNewAccUsedInput.kieuNhanTien == KIEU_NHAN_TIEN_QUA_TK) {
                        spinNhanTien.setSelection(1);
                    }
                    else if (objectAddNewAccUsedInput.kieuNhanTien == KIEU_NHAN_TIEN_QUA_THE) {
                        spinNhanTien.setSelection(2);
                    }


                    // The amount is written with a currency suffix; the watcher strips non-digits,
                    // so the value parses unchanged.
                    if (objectAddNewAccUsedInput.soTien>0){
                        edAmount.setText(TienIch.fomatAmount(String.valueOf(objectAddNewAccUsedInput.soTien))+" đ");
                    }

                    dialogSoTayTK.dismiss();
                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onDismiss() {

                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onNoAcc() {

                }
            }, getString(R.string.so_tay_thuong_dung),23);
        }
        dialogSoTayTK.show(getSupportFragmentManager(), "td");

    }

    /**
     * Restarts the flippers, refreshes the balance used by checkInput, reloads an open saved-entry
     * dialog and picks which authentication panel to show; with neither an account nor
     * dataTheDaNang both panels keep their current visibility.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (vfSotay != null) {
            vfSotay.startFlipping();
        }
        if (vfSotayTim != null) {
            vfSotayTim.startFlipping();
        }
        ketNoiLaySoDuTaiKhoan(false, "");
        if (dialogSoTayTK != null && dialogSoTayTK.isVisible()) {
            dialogSoTayTK.loadData();
        }

        if (DataFinal.accountInfor != null){
            layoutThanhToan.setVisibility(View.VISIBLE);
            layoutXacThucTheDaNang.setVisibility(View.GONE);
        }else if (DataFinal.dataTheDaNang != null){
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
        if (vfSotayTim != null) {
            vfSotayTim.stopFlipping();
        }
    }

    /**
     * Position 0 shows one day's interest. For NCB at positions 1 or 2, 10,000,000 at 4% on "07D"
     * gives 10,000,000×0.04×7/360 ≈ 7,778. Otherwise months are used: 10,000,000 at 6% on "06M"
     * gives 10,000,000×0.06/12×6 = 300,000.
     */
    private void tinhToanLaiSuat() {
        if (spinKyHan.getSelectedItemPosition() == 0) //ko ky han
        {
            tvLai.setText(getString(R.string.tien_lai) + ": " + TienIch.fomatAmount(String.valueOf(tinhLaiSuatNgay(1, fLaiSuatBank))) + " " + getString(R.string.label_dong_ngay));
        } else {
            if ((spinKyHan.getSelectedItemPosition() == 1 || spinKyHan.getSelectedItemPosition() == 2) && bankHienTai.maNganHang.equalsIgnoreCase(MA_NCB)) {
                int nSoNgay = getSoNgay(bankHienTai.kyHan.get(spinKyHan.getSelectedItemPosition()).maKyHan);
                tvLai.setText(getString(R.string.tien_lai) + ": " + TienIch.fomatAmount(String.valueOf(tinhLaiSuatNgay(nSoNgay, fLaiSuatBank))) + " đ");
            } else {
                // The monthly path also reassigns kyHanHienTai from spinKyHan, keeping it aligned
                // with the visible choice.
                kyHanHienTai = bankHienTai.kyHan.get(spinKyHan.getSelectedItemPosition());

                int nSoThang = getSoThang(kyHanHienTai.maKyHan);
                VMLog.e(TAG, "tinhToanLaiSuat : nSoThang : " + nSoThang);
                VMLog.e(TAG, "tinhToanLaiSuat : fLaiSuatBank : " + fLaiSuatBank);
                tvLai.setText(getString(R.string.tien_lai) + ": " + TienIch.fomatAmount(String.valueOf(tinhLaiSuatThang(nSoThang, fLaiSuatBank))) + " đ");
            }
        }
    }

    /**
     * The 200 ms runnable in onCreate later overwrites the name and id fields with values chosen
     * by account type.
     */
    private void khoiTaoBanDau() {
        if (DataFinal.accountInfor != null) {
            edNameAlias.setText(DataFinal.accountInfor.acc_name);
            edCMND.setText(DataFinal.accountInfor.idCard);
            edComment.setText(DataFinal.accountInfor.home);
        }
        layLaiSuat();
    }

    /**
     * Fallback when the server gives no usable rates: the cached JSON from the last success is
     * used, or the bundled asset when the cache is empty. Only IOException is caught here.
     */
    private void layLaiSuatMacDinh() {
        try {
            String mData = UserInfor.layDuLieuLaiSuat(getApplicationContext());
            if (mData.isEmpty()) {
                InputStream txtFile = getAssets().open("jsonTietKiem.txt");
                int size = txtFile.available();
                byte[] buffer = new byte[size];
                txtFile.read(buffer);
                txtFile.close();
                mData = new String(buffer);
            }
            // Same spinner setup as the success path: labels in danhSach order, then bank 0 and
            // its first kyHan become current before khoiTaoNoiDungNganHang.
            GiaoDienGuiTietKiem.objTietKiem = new Gson().fromJson(mData, TietKiemObject.class);
            ArrayList<String> listStr = new ArrayList<>();
            for (int i = 0; i < objTietKiem.danhSach.size(); i++) {
                listStr.add(objTietKiem.danhSach.get(i).bank);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listStr);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinBank.setAdapter(adapter);
            bankHienTai = objTietKiem.danhSach.get(0);
            kyHanHienTai = bankHienTai.kyHan.get(0);
            khoiTaoNoiDungNganHang();
        } catch (IOException ex) {

        }
    }

    /**
     * msgCode 1 replaces objTietKiem, caches its JSON for offline use and rebuilds spinBank; any
     * other code, a parse exception or a network error falls back to layLaiSuatMacDinh.
     */
    private void layLaiSuat() {
        String URL = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/tietKiem/getLaiSuatForMobile";
        NetworkRequest.INSTANCE.callGetRequest(this, URL, new NetworkRequestListener() {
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
                try{
                    ObjectLaiSuat result = new Gson().fromJson(data.toString(), ObjectLaiSuat.class);
                    if (result.msgCode == 1) {
                        VMLog.e(TAG, "onComplete : thanh cong");
                        GiaoDienGuiTietKiem.objTietKiem = result.result;

                        UserInfor.luuDuLieuLaiSuat(getApplicationContext(), objTietKiem.toString());
                        ArrayList<String> listStr = new ArrayList<>();
                        for (int i = 0; i < objTietKiem.danhSach.size(); i++) {
                            listStr.add(objTietKiem.danhSach.get(i).bank);
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(GiaoDienGuiTietKiem.this, android.R.layout.simple_spinner_item, listStr);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinBank.setAdapter(adapter);
                        bankHienTai = objTietKiem.danhSach.get(0);
                        kyHanHienTai = bankHienTai.kyHan.get(0);
                        khoiTaoNoiDungNganHang();
                    } else if (result.msgCode == 0) {
                        layLaiSuatMacDinh();
                    } else {
                        layLaiSuatMacDinh();
                    }
                }catch (Exception ex){
                    VMLog.e(TAG, "onComplete : e : " + ex.getMessage());
                    layLaiSuatMacDinh();
                }

            }

            @Override
            public void onError(String error) {
                layLaiSuatMacDinh();
            }
        });
    }

    /**
     * Builds the kyHan labels from every entry of bankHienTai, but the kyLai and cachQuayVong
     * labels only from the first kyHan and its first kyLai, matching the position 0 each new
     * adapter starts at.
     */
    private void khoiTaoNoiDungNganHang() {

        ArrayList<String> listKyHan = new ArrayList<>();
        ArrayList<String> listLai = new ArrayList<>();
        ArrayList<String> listQuayVong = new ArrayList<>();

        for (int j = 0; j < bankHienTai.kyHan.size(); j++) {
            TietKiemKyHan item = bankHienTai.kyHan.get(j);
            // An entry whose text equals the khong_ky_han string is shown as is; every other entry
            // gets the deposit_term prefix.
            if (item.noiDung.equals(getString(R.string.khong_ky_han))) {
                listKyHan.add("" + item.noiDung);
            } else {
                listKyHan.add( getString(R.string.deposit_term)+" "+item.noiDung);
            }
            if (j == 0) {
                kyHanHienTai = item;

                for (int k = 0; k < item.kyLai.size(); k++) {
                    TietKiemKyLai subItem = item.kyLai.get(k);
                    listLai.add(getString(R.string.linh_lai) + ": " + subItem.noiDungLai);

                    if (k == 0) {
                        for (int i = 0; i < subItem.cachQuayVong.size(); i++) {
                            TietKiemQuayVong quayVong = subItem.cachQuayVong.get(i);
                            // Texts already containing "quay" are shown unchanged; the rest get
                            // the quay_vong prefix.
                            if (quayVong.noiDungQuayVong.contains("quay")) {
                                listQuayVong.add(quayVong.noiDungQuayVong);
                            } else {
                                listQuayVong.add(getString(R.string.quay_vong) + ": " + quayVong.noiDungQuayVong);
                            }
                        }
                    }
                }
            }
        }

        try {
            VMLog.e(TAG, "khoiTaoNoiDungNganHang : kyHanHienTai.sLaiSuat : " + kyHanHienTai.laiSuat);
            // A null or non-numeric laiSuat falls to the catch, giving 5.0.
            fLaiSuatBank = Float.parseFloat(kyHanHienTai.laiSuat);
            VMLog.e(TAG, "khoiTaoLinhLai : fLaiSuatBank : " + fLaiSuatBank);
        } catch (Exception ex) {
            fLaiSuatBank = 5.0f;
        }
        TextView sLaiSuat = tvLaiSuat;
        if (sLaiSuat != null) {
            sLaiSuat.setText(getString(R.string.lai_xuat) + ": " + String.valueOf(fLaiSuatBank) + "%");
        }

        // Replacing each adapter makes the spinner report position 0 once laid out, which drives
        // khoiTaoKyHan and khoiTaoLinhLai for the new bank.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(GiaoDienGuiTietKiem.this, android.R.layout.simple_spinner_item, listKyHan);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinKyHan.setAdapter(adapter);

        ArrayAdapter<String> adapterLinhLai = new ArrayAdapter<String>(GiaoDienGuiTietKiem.this, android.R.layout.simple_spinner_item, listLai);
        adapterLinhLai.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinLinhLai.setAdapter(adapterLinhLai);

        ArrayAdapter<String> adapterQuayVong = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, listQuayVong);
        adapterQuayVong.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinQuayVong.setAdapter(adapterQuayVong);


        // For a saved entry, moves spinKyHan to the entry's kyHan code; if no code matches,
        // position 0 stays.
        if (objectAddNewAccUsedInput != null) {
            for (int i = 0; i < bankHienTai.kyHan.size(); i++) {
                TietKiemKyHan item = bankHienTai.kyHan.get(i);
                VMLog.d(TAG, "kyhan : " + item.toString());
                if (item.maKyHan.equals(objectAddNewAccUsedInput.kyHan)) {
                    spinKyHan.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the kyLai and cachQuayVong lists for the kyHan at nPosition and takes its rate;
     * cachQuayVong comes from the first kyLai, matching spinLinhLai's new position 0.
     */
    private void khoiTaoKyHan
            ( int nPosition) {
        kyHanHienTai = bankHienTai.kyHan.get(nPosition);
        VMLog.e(TAG, "khoiTaoKyHan : kyHanHienTai.laiSuat : " + kyHanHienTai.laiSuat);
        try {
            fLaiSuatBank = Float.parseFloat(kyHanHienTai.laiSuat);
            VMLog.e(TAG, "khoiTaoLinhLai : fLaiSuatBank : " + fLaiSuatBank);
        } catch (Exception ex) {
            fLaiSuatBank = 5.0f;
        }

        ArrayList<String> listLai = new ArrayList<>();
        ArrayList<String> listQuayVong = new ArrayList<>();
        for (int i = 0; i < kyHanHienTai.kyLai.size(); i++) {
            TietKiemKyLai subItem = kyHanHienTai.kyLai.get(i);
            listLai.add(getString(R.string.linh_lai) + " " + subItem.noiDungLai);

            if (i == 0) {
                for (int j = 0; j < subItem.cachQuayVong.size(); j++) {
                    TietKiemQuayVong quayVong = subItem.cachQuayVong.get(j);
                    if (quayVong.noiDungQuayVong.contains("quay")) {
                        listQuayVong.add(quayVong.noiDungQuayVong);
                    } else {
                        listQuayVong.add(getString(R.string.quay_vong) + " " + quayVong.noiDungQuayVong);
                    }
                }
            }
        }
        ArrayAdapter<String> adapterLinhLai = new ArrayAdapter<String>(GiaoDienGuiTietKiem.this, android.R.layout.simple_spinner_item, listLai);
        adapterLinhLai.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinLinhLai.setAdapter(adapterLinhLai);

        ArrayAdapter<String> adapterQuayVong = new ArrayAdapter<String>(GiaoDienGuiTietKiem.this, android.R.layout.simple_spinner_item, listQuayVong);
        adapterQuayVong.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinQuayVong.setAdapter(adapterQuayVong);
    }

    /**
     * Sets kyLaiHienTai and rebuilds spinQuayVong from its options; the rate label is refreshed
     * from kyHanHienTai, since kyLai entries carry no rate.
     */
    private void khoiTaoLinhLai(int nPosition) {
        VMLog.e(TAG, "khoiTaoLinhLai : =============> START");
        if (kyHanHienTai == null) {
            return;
        }
        kyLaiHienTai = kyHanHienTai.kyLai.get(nPosition);

        ArrayList<String> listQuayVong = new ArrayList<>();
        for (int i = 0; i < kyLaiHienTai.cachQuayVong.size(); i++) {
            TietKiemQuayVong quayVong = kyLaiHienTai.cachQuayVong.get(i);
            if (quayVong.noiDungQuayVong.contains("quay")) {
                listQuayVong.add(quayVong.noiDungQuayVong);
            } else {
                listQuayVong.add(getString(R.string.quay_vong) + " " + quayVong.noiDungQuayVong);
            }
        }
        try {
            fLaiSuatBank = Float.parseFloat(kyHanHienTai.laiSuat);
            VMLog.e(TAG, "khoiTaoLinhLai : fLaiSuatBank : " + fLaiSuatBank);
        } catch (Exception ex) {
            fLaiSuatBank = 5.0f;
        }
        TextView sLaiSuat = tvLaiSuat;
        if (sLaiSuat != null) {
            sLaiSuat.setText(getString(R.string.lai_xuat) + ": " + String.valueOf(fLaiSuatBank) + "%");
        }
        ArrayAdapter<String> adapterQuayVong = new ArrayAdapter<String>(GiaoDienGuiTietKiem.this, android.R.layout.simple_spinner_item, listQuayVong);
        adapterQuayVong.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinQuayVong.setAdapter(adapterQuayVong);
    }

    /**
     * Position 0 is a placeholder, so bank i of banks sits at position i+1 and guiTienTietKiem
     * subtracts 1 when reading it.
     */
    private void khoiTaoDanhSachBankNhanTien() {
        ArrayList<String> listStr = new ArrayList<>();
        listStr.add(getString(R.string.chon_ngan_hang));
        for (int i = 0; i < banks.size(); i++) {
            Bank it = banks.get(i);
            listStr.add(it.NAME_VI);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listStr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinBankNhanTien.setAdapter(adapter);

        // A saved entry fills the account number and owner and selects its bank by matching the
        // SMS field case-insensitively against maNganHangNhanTien.
        if (objectAddNewAccUsedInput != null) {
            VMLog.d(TAG, "objectAddNewAccUsedInput.maNganHangNhanTien : "+objectAddNewAccUsedInput.maNganHangNhanTien+" , objBank : "+banks.size());

            edSoThe.setText(objectAddNewAccUsedInput.soTaiKhoan);
            edChuTaiKhoan.setText(objectAddNewAccUsedInput.tenChuTaiKhoan);

            for (int i = 0; i < banks.size(); i++) {
                VMLog.d(TAG, "objBank : "+banks.get(i).SMS);
                if (banks.get(i).SMS.equalsIgnoreCase(objectAddNewAccUsedInput.maNganHangNhanTien)) {
                    spinBankNhanTien.setSelection(i + 1);
                    break;
                }
            }
        }

    }

    /**
     * Checks every field instead of stopping at the first failure, so all errors show at once;
     * returns true only when none failed.
     */
    private boolean checkInput() {
        boolean bEnable = true;
        if (edAmount.getText().toString().isEmpty()) {
            edAmount.setError(getString(R.string.mess_nhap_tien_gui));
            bEnable &= false;
        }
        else
        {
            try {
                // An amount equal to the balance also fails. For NCB 500,000 fails the minimum;
                // for NAB 2,500,000,000 fails the maximum. An exception here, such as no account,
                // leaves the amount unmarked.
                double check = Double.valueOf(edAmount.getText().toString().replaceAll("\\D", ""));
                if (check >= DataFinal.accountInfor.amount) {
                    edAmount.setError(getString(R.string.so_du_trong_tai_khoan_ko_du));
                    bEnable = false;
                }
                if (bankHienTai.maNganHang.equalsIgnoreCase(MA_NAB)) {
                    if ((check < 1_000_000) || (check > SO_TIEN_GUI_MAX)) {
                        edAmount.setError(getString(R.string.mess_so_tien_gui_toi_da));
                        bEnable &=false;
                    }
                } else if(bankHienTai.maNganHang.equalsIgnoreCase(MA_NCB)){
                    if(check < 1_000_000){
                        edAmount.setError(getString(R.string.so_tien_gui_toi_thieu));
                        bEnable &=false;
                    }
                }
            }
            catch (Exception e){

            }
        }


        // Account receipt needs both number and owner name, card receipt needs the card number,
        // and receipt to the wallet needs nothing more.
        if (spinNhanTien.getSelectedItemPosition() == 1) {
            if (edSoThe.getText().toString().isEmpty()) {
                edSoThe.setError(getString(R.string.transfer_bank_account_empty));
                bEnable &= false;
            }
            if (edChuTaiKhoan.getText().toString().isEmpty()) {
                edChuTaiKhoan.setError(getString(R.string.nhap_ten_chu_tk));
                bEnable &= false;
            }
        } else if (spinNhanTien.getSelectedItemPosition() == 2) {
            if (edSoTheBank.getText().toString().isEmpty()) {
                edSoTheBank.setError(getString(R.string.transfer_bank_card_empty));
                bEnable &= false;
            }
        }

        if(edtPhoneRecieveMessage.getVisibility() == View.VISIBLE){
            if(edtPhoneRecieveMessage.getText().toString().trim().length()<10){
                edtPhoneRecieveMessage.setError(getString(R.string.vui_long_nhap_sdt_nhan_thong_bao));
                bEnable &= false;
            }
        }

        return bEnable;
    }

    /**
     * Method code sent as typeAuthenticate: 0 for token-based methods, 4 for SIM CA; set by the
     * callbacks right before each submission.
     */
    private int nIndexButton = 0;//0 van tay, 4 dung CA
    private String sMaOTPConfirm = "", sTokenInput = "";
    String serialThietBi;
    /**
     * Validates again, builds ObjectGuiTienTietKiem from the form and the cascaded selection,
     * posts it and handles the decrypted reply; an exception while building the request ends the
     * method without sending.
     */
    private void guiTienTietKiem() {

        if (checkInput()) {
            try {
                ObjectGuiTienTietKiem objGui = new ObjectGuiTienTietKiem();
                // Personal accounts send their id as user; company accounts send walletLogin as
                // user and the id as companyCode.
                if (TienIch.bCaNhan){
                    objGui.user = DataFinal.accountInfor.id;
                }else{
                    objGui.user = DataFinal.accountInfor.walletLogin;
                    objGui.companyCode = DataFinal.accountInfor.id;
                }

                objGui.token = sTokenInput;
                objGui.otpConfirm = sMaOTPConfirm;
                objGui.appId = GMCUtil.APP_ID;

                objGui.typeAuthenticate = nIndexButton;

                // Integer.valueOf on the stripped digits holds because the watcher caps the amount
                // at 2,000,000,000, below the int maximum.
                objGui.soTien = Integer.valueOf(edAmount.getText().toString().trim().replaceAll("\\D", ""));

                objGui.maNganHang = bankHienTai.maNganHang;
                // Reads the cachQuayVong option at spinQuayVong's position from the current kyLai;
                // kyLinhLai is always sent as 0.
                objGui.cachThucQuayVong = kyLaiHienTai.cachQuayVong.get(spinQuayVong.getSelectedItemPosition()).maQuayVong;
                objGui.kyHan = kyHanHienTai.maKyHan;
                objGui.kyLinhLai = 0;

                objGui.tenNguoiGui = edNameAlias.getText().toString();
                objGui.soCmt = edCMND.getText().toString();
                objGui.diaChi = edComment.getText().toString();

                if (spinNhanTien.getSelectedItemPosition() == 0) {
                    objGui.kieuNhanTien = 0;
                } else if (spinNhanTien.getSelectedItemPosition() == 1) {
                    int nSelect = spinBankNhanTien.getSelectedItemPosition();
                    // Position 0 is the placeholder, so the user is asked to choose a bank and
                    // nothing is sent.
                    if (nSelect < 1) {
                        showAlertDialog(null, getString(R.string.chon_ngan_hang));
                        return;
                    }
                    Bank it = banks.get(nSelect - 1);
                    VMLog.e(TAG, "guiTienTietKiem : bankItem.NAME_VI : " + it.NAME_VI);
                    objGui.maNganHangNhanTien = String.valueOf(it.CODE);

                    objGui.soTaiKhoan = edSoThe.getText().toString();
                    objGui.tenChuTaiKhoan = edChuTaiKhoan.getText().toString();

                    objGui.kieuNhanTien = 1;
                } else if (spinNhanTien.getSelectedItemPosition() == 2) {
                    objGui.soTaiKhoan = edSoTheBank.getText().toString();

                    objGui.kieuNhanTien = 3;
                } else {
                    showAlertDialog(null, getString(R.string.nhan_goc_va_lai_tai_quay));
                    return;
                }

                VMLog.e(TAG,"guiTienTietKiem : input");
                String URL = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/tietKiem/guiTietKiem";
                NetworkRequest.INSTANCE.callPostRequest(this, URL, objGui.toString(), new NetworkRequestListener() {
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
                        // Replies are decrypted with TienIch.giaiMaDuLieu before parsing; code 1
                        // shows success and refreshes the balance 200 ms later, 26 offers the
                        // login screen, others show the message.
                        String dataDecrypt = TienIch.giaiMaDuLieu(data);
                        MessResult result = new Gson().fromJson(dataDecrypt, MessResult.class);
                        if (result.msgCode == 1) {
                            alertSuccess(result.msgContent);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ketNoiLaySoDuTaiKhoan(true, result.msgContent);
                                }
                            }, 200);
                        } else if (result.msgCode == 26) {
                            showConfirmLoginAlertDialog(GiaoDienGuiTietKiem.this, result.msgContent, getString(R.string.ok), getString(R.string.neutral_button_label),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(GiaoDienGuiTietKiem.this, LoginMainActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                        } else {
                            showAlertDialog(null, result.msgContent);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        showAlertDialog(null, error);
                    }
                });
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Same request as guiTienTietKiem plus signing fields: the signature with newlines removed,
     * the serial stored in serialThietBi, the public key, the certificate serial and the stored
     * integer under "luu_vinaca".
     */
    private void guiTienTietKiemPKI(String mPKI, String pubKey, String vdaSerial) {

        if (checkInput()) {
            try {
                ObjectGuiTienTietKiem objGui = new ObjectGuiTienTietKiem();
                if (TienIch.bCaNhan){
                    objGui.user = DataFinal.accountInfor.id;
                }else{
                    objGui.user = DataFinal.accountInfor.walletLogin;
                    objGui.companyCode = DataFinal.accountInfor.id;
                }

                objGui.token = sTokenInput;
                objGui.otpConfirm = sMaOTPConfirm;
                objGui.appId = GMCUtil.APP_ID;

                objGui.typeAuthenticate = nIndexButton;

                objGui.soTien = Integer.valueOf(edAmount.getText().toString().trim().replaceAll("\\D", ""));
                objGui.maNganHang = bankHienTai.maNganHang;
                objGui.cachThucQuayVong = kyLaiHienTai.cachQuayVong.get(spinQuayVong.getSelectedItemPosition()).maQuayVong;
                objGui.kyHan = kyHanHienTai.maKyHan;
                objGui.kyLinhLai = 0;

                objGui.tenNguoiGui = edNameAlias.getText().toString();
                objGui.soCmt = edCMND.getText().toString();
                objGui.diaChi = edComment.getText().toString();

                objGui.vaulePKI = mPKI.replace("\n","");
                objGui.serialThietBi = serialThietBi;
                objGui.pubKey = pubKey;
                objGui.cerInfor = vdaSerial;
                objGui.viaCA = TienIch.layDuLieuInt(GiaoDienGuiTietKiem.this,"luu_vinaca");

                if (spinNhanTien.getSelectedItemPosition() == 0) {
                    objGui.kieuNhanTien = 0;
                } else if (spinNhanTien.getSelectedItemPosition() == 1) {
                    int nSelect = spinBankNhanTien.getSelectedItemPosition();
                    Bank it = banks.get(nSelect - 1);
                    VMLog.e(TAG, "guiTienTietKiem : bankItem.NAME_VI : " + it.NAME_VI);
                    objGui.maNganHangNhanTien = String.valueOf(it.CODE);

                    objGui.soTaiKhoan = edSoThe.getText().toString();
                    objGui.tenChuTaiKhoan = edChuTaiKhoan.getText().toString();

                    objGui.kieuNhanTien = 1;
                } else if (spinNhanTien.getSelectedItemPosition() == 2) {
                    objGui.soTaiKhoan = edSoTheBank.getText().toString();

                    objGui.kieuNhanTien = 3;
                } else {
                    showAlertDialog(null, getString(R.string.nhan_goc_va_lai_tai_quay));
                    return;
                }

                VMLog.e(TAG,"guiTienTietKiem : input");
                String URL = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/tietKiem/guiTietKiem";
                NetworkRequest.INSTANCE.callPostRequest(this, URL, objGui.toString(), new NetworkRequestListener() {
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
                        String dataDecrypt = TienIch.giaiMaDuLieu(data);
                        MessResult result = new Gson().fromJson(dataDecrypt, MessResult.class);
                        if (result.msgCode == 1) {
                            alertSuccess(result.msgContent);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ketNoiLaySoDuTaiKhoan(true, result.msgContent);
                                }
                            }, 200);
                        } else if (result.msgCode == 26) {
                            showConfirmLoginAlertDialog(GiaoDienGuiTietKiem.this, result.msgContent, getString(R.string.ok), getString(R.string.neutral_button_label),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(GiaoDienGuiTietKiem.this, LoginMainActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                        } else {
                            showAlertDialog(null, result.msgContent);
                        }
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Closing the success dialog by either button calls onBackPressed, leaving the screen.
     */
    private void alertSuccess(String sConTent) {
        AlertDialog diLogSuccess = new AlertDialog(sConTent, new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean isOk) {
                GiaoDienGuiTietKiem.this.onBackPressed();
            }
        });
        diLogSuccess.show(getSupportFragmentManager(), "alertSuccess");
    }

    /**
     * Requests the balance by account id and, on msgCode 1, writes amount, promotionTotal and
     * promotionStatus into DataFinal.accountInfor, which checkInput compares against; it does
     * nothing without an account id.
     */
    private void ketNoiLaySoDuTaiKhoan(final Boolean bThanhCong, final String sThanhCong) {
        if(DataFinal.accountInfor == null || DataFinal.accountInfor.id == null){
            return;
        }
        String URL = NetworkRequest.INSTANCE.getROOT_URL()+"getAmount?id="+DataFinal.accountInfor.id;
        NetworkRequest.INSTANCE.callGetRequest(this, URL, new NetworkRequestListener() {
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
                try {
                    VMLog.e(TAG, "onComplete : ketNoiLaySoDuTaiKhoan : data : " + data.toString());
                    TransferMoneyActivity.AmountResult result = new Gson().fromJson(data.toString(), TransferMoneyActivity.AmountResult.class);
                    if (result.msgCode == 1) {
                        DataFinal.accountInfor.amount = result.result.amount;
                        DataFinal.accountInfor.promotionTotal = result.result.promotionTotal;
                        if(DataFinal.accountInfor != null){
                            DataFinal.accountInfor.promotionStatus = result.result.promotionStatus;
                        }
                    }
                } catch (Exception ex) {

                }
            }

            @Override
            public void onError(String error) {
                VMLog.d("devlog","ketNoiLaySoDuTaiKhoan: onError:" + error);
            }
        });
    }

    /**
     * A bound of 0 or less is ignored, giving four date cases. Filter 0 keeps only trangThai 1 and
     * totals soTien; other positions keep every record. For example, with bounds 1 and 10 and
     * records sent at 5 (trangThai 1, 2,000,000) and 12, filter 0 lists one record totalling
     * 2,000,000.
     */
    public void searchSoTietKiem(int nPosition, long fromdate, long toDate) {
        loaiTCTemp = nPosition;
        VMLog.d(TAG, "loaiTC : " + nPosition + " , fromdate : " + fromdate+" , toDate: "+toDate);
        listGuiTK.clear();
        double dSumAmount = 0;

        if (fromdate > 0 && toDate >0){
            if (nPosition == 0) {
                for (int i = 0; i < objTraCuu.result.size(); ++i) {
                    if (objTraCuu.result.get(i).trangThai == 1) {
                        if ((objTraCuu.result.get(i).thoiGianGui>=fromdate) && (objTraCuu.result.get(i).thoiGianGui<=toDate)) {
                            listGuiTK.add(objTraCuu.result.get(i));
                            dSumAmount += objTraCuu.result.get(i).soTien;
                        }
                    }
                }
            } else {
                for (int i = 0; i < objTraCuu.result.size(); ++i) {
                    if ((objTraCuu.result.get(i).thoiGianGui>=fromdate) && (objTraCuu.result.get(i).thoiGianGui<=toDate)) {
                        listGuiTK.add(objTraCuu.result.get(i));
                    }
                }
            }
        }
        else if (fromdate > 0 && toDate <=0){
            if (nPosition == 0) {
                for (int i = 0; i < objTraCuu.result.size(); ++i) {
                    if (objTraCuu.result.get(i).trangThai == 1) {
                        if (objTraCuu.result.get(i).thoiGianGui>=fromdate ) {
                            listGuiTK.add(objTraCuu.result.get(i));
                            dSumAmount += objTraCuu.result.get(i).soTien;
                        }
                    }
                }
            } else {
                for (int i = 0; i < objTraCuu.result.size(); ++i) {
                    if ((objTraCuu.result.get(i).thoiGianGui>=fromdate) ) {
                        listGuiTK.add(objTraCuu.result.get(i));
                    }
                }
            }
        }else if (fromdate <=0 && toDate >0){
            if (nPosition == 0) {
                for (int i = 0; i < objTraCuu.result.size(); ++i) {
                    if (objTraCuu.result.get(i).trangThai == 1) {
                        if ((objTraCuu.result.get(i).thoiGianGui<=toDate)) {
                            listGuiTK.add(objTraCuu.result.get(i));
                            dSumAmount += objTraCuu.result.get(i).soTien;
                        }
                    }
                }
            } else {
                for (int i = 0; i < objTraCuu.result.size(); ++i) {
                    if ((objTraCuu.result.get(i).thoiGianGui<=toDate)) {
                        listGuiTK.add(objTraCuu.result.get(i));
                    }
                }
            }
        }else {
            if (nPosition == 0) {
                for (int i = 0; i < objTraCuu.result.size(); ++i) {
                    if (objTraCuu.result.get(i).trangThai == 1) {
                        listGuiTK.add(objTraCuu.result.get(i));
                        dSumAmount += objTraCuu.result.get(i).soTien;
                    }
                }
            } else {
                for (int i = 0; i < objTraCuu.result.size(); ++i) {
                    listGuiTK.add(objTraCuu.result.get(i));
                }
            }
        }

        // Filter 1 hides the count and total lines because no total is summed for it.
        if (nPosition == 1) {
            tvSoSoTk.setVisibility(View.GONE);
            tvSoDuTk.setVisibility(View.GONE);
        } else {
            tvSoSoTk.setVisibility(View.VISIBLE);
            tvSoDuTk.setVisibility(View.VISIBLE);
            tvSoSoTk.setText(getString(R.string.so_xo)+": "+listGuiTK.size());
            tvSoDuTk.setText(getString(R.string.inquiry_balance_value)+": "+TienIch.fomatAmount(String.valueOf(dSumAmount))+" đ");
        }
        VMLog.d(TAG, "listGuiTK search : " + listGuiTK.size());
        if (pullList.getAdapter() != null) {
            pullList.getAdapter().notifyDataSetChanged();
        }
    }


    /**
     * Downloads the user's savings books. The tab handler and the search button call it only
     * while objTraCuu is null.
     */
    private void layDanhSachSoTietKiem() {
        // A null account makes the URL step throw, which the catch below turns into the load-error
        // state.
        VMLog.e(TAG, "layDanhSachSoTietKiem : START");
        if (listGuiTK == null) {
            listGuiTK = new ArrayList<>();
        }
        try{
            String URL = String.format(NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH()+"vmbank/services/tietKiem/danhSachSoTietKiem?user=%s&secssion=%s",
                    DataFinal.accountInfor.id,DataFinal.accountInfor.secssion);

            NetworkRequest.INSTANCE.callGetRequest(this, URL, new NetworkRequestListener() {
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
                    // objTraCuu is set before msgCode is checked, so even a failed reply stops
                    // later searches from downloading again.
                    objTraCuu = new Gson().fromJson(data.toString(), ObjectTraCuu.class);

                    if (objTraCuu.msgCode == 1) {
                        // An empty result switches the filter to all, resets both dates to today
                        // and shows a notice.
                        if (objTraCuu.result.size() == 0) {
                            listGuiTK.clear();
                            tvSoSoTk.setVisibility(View.GONE);
                            tvSoDuTk.setVisibility(View.GONE);
                            if (pullList.getAdapter() != null) {
                                pullList.getAdapter().notifyDataSetChanged();
                            }
                            showAlertDialog(null, getString(R.string.chua_co_so_tk));

                            spinHieuLuc.setSelection(1);
                            tvToDate.setText(TienIch.convertDate(new Date().getTime()));
                            tvFromDate.setText(TienIch.convertDate(new Date().getTime()));
                            cFromDate.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
                            cToDate.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
                            return;
                        }
                        // Entry 0 becomes the end date and the last entry the start date, which
                        // expects the reply ordered newest first.
                        tvToDate.setText(TienIch.convertDate(objTraCuu.result.get(0).thoiGianGui));
                        tvFromDate.setText(TienIch.convertDate(objTraCuu.result.get(objTraCuu.result.size() - 1).thoiGianGui));
                        cFromDate.setTimeInMillis(objTraCuu.result.get(objTraCuu.result.size() - 1).thoiGianGui);
                        cToDate.setTimeInMillis(objTraCuu.result.get(0).thoiGianGui);
                        VMLog.d(TAG, "objTraCuu : " + objTraCuu.toString());
                        double dSumAmount = 0;
                        for (int i = 0; i < objTraCuu.result.size(); ++i) {
                            if (objTraCuu.result.get(i).trangThai == 1) {
                                listGuiTK.add(objTraCuu.result.get(i));
                                dSumAmount += objTraCuu.result.get(i).soTien;
                            }
                        }
                        // With no active records, up to the first 100 of all records are shown and
                        // the filter switches to 1; otherwise only active ones are listed with
                        // their count and total.
                        if (listGuiTK.isEmpty()) {
                            if (objTraCuu.result.size() > 100) {
                                listGuiTK.addAll(objTraCuu.result.subList(0,100));
                            } else {
                                listGuiTK.addAll(objTraCuu.result);
                            }

                            spinHieuLuc.setSelection(1);
                            tvSoSoTk.setVisibility(View.GONE);
                            tvSoDuTk.setVisibility(View.GONE);
                            loaiTCTemp =  1;
                        } else {
                            loaiTCTemp = 0;
                            spinHieuLuc.setSelection(0);
                            tvSoSoTk.setVisibility(View.VISIBLE);
                            tvSoDuTk.setVisibility(View.VISIBLE);
                            tvSoSoTk.setText(getString(R.string.so_xo)+": "+listGuiTK.size());
                            tvSoDuTk.setText(getString(R.string.inquiry_balance_value)+": "+TienIch.fomatAmount(String.valueOf(dSumAmount))+" đ");
                        }
                        if (pullList.getAdapter() != null) {
                            pullList.getAdapter().notifyDataSetChanged();
                        }
                    } else {
                        listGuiTK.clear();

                        spinHieuLuc.setSelection(1);
                        tvSoSoTk.setVisibility(View.GONE);
                        tvSoDuTk.setVisibility(View.GONE);
                        if (pullList.getAdapter() != null) {
                            pullList.getAdapter().notifyDataSetChanged();
                        }
                        showAlertDialog(null, objTraCuu.msgContent);
                    }
                }

                @Override
                public void onError(String error) {
                    showAlertDialog(null, getString(R.string.loi_lay_ds_so_tk));
                }
            });
        }catch (Exception e){
            listGuiTK.clear();

            spinHieuLuc.setSelection(1);
            tvSoSoTk.setVisibility(View.GONE);
            tvSoDuTk.setVisibility(View.GONE);
            if (pullList.getAdapter() != null) {
                pullList.getAdapter().notifyDataSetChanged();
            }
            showAlertDialog(null, getString(R.string.loi_lay_ds_so_tk));
        }

    }

    /**
     * Built once: sLaiSuatHtml non-empty or the flag set skips work. Needs objTietKiem loaded
     * before the rate tab is opened.
     */
    private void khoiTaoBangLaiSuat() {
        if (sLaiSuatHtml.isEmpty() && !bDangTaoBangLaiSuat) {
            bDangTaoBangLaiSuat = true;
            showLoadingScreen();
            Thread t = new Thread() {
                public void run() {
                    VMLog.e(TAG,"run : ============> RUN");
                    hideLoadingScreen();
                    // Per-bank template with two slots, bank name and rows; "%%" yields a literal
                    // percent sign after String.format.
                    String sStruct = "<p style=\"text-align:center\"><strong>"
                            + getString(R.string.deposit_interest_rate)+" %s</strong></p>" +
                            "<table style=\"font-family: arial; font-size: 14px; border: 1px solid #007aba; border-collapse: collapse; text-align: center;\" width=\"98%%\" " +
                            "border=\"1\" bordercolor=\"#007aba\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">" +
                            "<tbody><tr style=\"color: #fff; text-align: center; background-color:#1870AF;\">" +
                            "<th width=\"143\">"+getString(R.string.deposit_term)+"</th>" +
                            "<th width=\"155\">"+getString(R.string.lai_cuoi_ky)+"</th>" +
                            "</tr>" +
                            "%s" +
                            "</tbody></table><br/>";
                    for (int i = 0; i < objTietKiem.danhSach.size(); i++) {
                        TietKiemBank item = objTietKiem.danhSach.get(i);
                        String sLai = "";
                        for (int j = 0; j < item.kyHan.size(); j++) {
                            TietKiemKyHan subItem = item.kyHan.get(j);
                            VMLog.e(TAG,"khoiTaoBangLaiSuat : item.noiDungLai : "+subItem.noiDung);
                            // One table row per kyHan: its text and its raw laiSuat string.
                            sLai+=String.format("<tr><td>%s</td><td>%s</td></tr>",subItem.noiDung, subItem.laiSuat);
                        }
                        sLaiSuatHtml += String.format(sStruct,item.bank, sLai);
                    }
                    VMLog.e(TAG,"khoiTaoBangLaiSuat : sLaiSuatHtml : "+sLaiSuatHtml);

                    sLaiSuatHtml = "<html><header><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></header><body>" + sLaiSuatHtml + "</body></html>";
                    // WebView methods must run on the UI thread, so loading is posted from the
                    // worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webLaiSuat.loadDataWithBaseURL(null, sLaiSuatHtml, "text/html", "utf-8", null);
                        }
                    });
                }
            };
            t.start();
        }
    }

    /**
     * Simple interest on a 360-day year, rounded: 10,000,000 at 0.5% for 1 day gives
     * 10,000,000×0.005/360 ≈ 139. An unparseable amount yields 0.
     */
    private int tinhLaiSuatNgay(int nSoNgay, float fLaiKhongKyHan) {
        int nSoLai = 0;
        try {
            double check = Double.valueOf(edAmount.getText().toString().replaceAll("\\D", ""));
            nSoLai = (int) Math.round(check * (fLaiKhongKyHan / 100) * nSoNgay / 360);
        } catch (Exception ex) {
            nSoLai = 0;
        }
        return nSoLai;
    }

    /**
     * Monthly simple interest, rounded: 5,000,000 at 6% for 3 months gives 5,000,000×0.06/12×3 =
     * 75,000; unparseable input yields 0.
     */
    private int tinhLaiSuatThang(int nSoThang, float fLaiKhongKyHan) {
        int nSoLai = 0;
        try {
            double check = Double.valueOf(edAmount.getText().toString().replaceAll("\\D", ""));
            nSoLai = (int) Math.round(check * (fLaiKhongKyHan / 100) / 12 * nSoThang);
        } catch (Exception ex) {
            nSoLai = 0;
        }
        return nSoLai;
    }

    /**
     * Only "07D" and "14D" map to days; any other code gives 0 days and therefore a zero estimate.
     */
    private int getSoNgay(String maKyHan) {
        int nSo = 0;
        if (maKyHan.equalsIgnoreCase("07D")) {
            nSo = 7;
        } else if (maKyHan.equalsIgnoreCase("14D")) {
            nSo = 14;
        }
        return nSo;
    }

    /**
     * Listed month codes map to their count; an unlisted code such as "19M" returns 0, making the
     * estimate 0.
     */
    private int getSoThang(String maKyHan) {
        int nSo = 0;
        if (maKyHan.equalsIgnoreCase("01M")) {
            nSo = 1;
        } else if (maKyHan.equalsIgnoreCase("02M")) {
            nSo = 2;
        } else if (maKyHan.equalsIgnoreCase("03M")) {
            nSo = 3;
        } else if (maKyHan.equalsIgnoreCase("04M")) {
            nSo = 4;
        } else if (maKyHan.equalsIgnoreCase("05M")) {
            nSo = 5;
        } else if (maKyHan.equalsIgnoreCase("06M")) {
            nSo = 6;
        } else if (maKyHan.equalsIgnoreCase("07M")) {
            nSo = 7;
        } else if (maKyHan.equalsIgnoreCase("08M")) {
            nSo = 8;
        } else if (maKyHan.equalsIgnoreCase("09M")) {
            nSo = 9;
        } else if (maKyHan.equalsIgnoreCase("10M")) {
            nSo = 10;
        } else if (maKyHan.equalsIgnoreCase("11M")) {
            nSo = 11;
        } else if (maKyHan.equalsIgnoreCase("12M")) {
            nSo = 12;
        } else if (maKyHan.equalsIgnoreCase("13M")) {
            nSo = 13;
        } else if (maKyHan.equalsIgnoreCase("14M")) {
            nSo = 14;
        } else if (maKyHan.equalsIgnoreCase("15M")) {
            nSo = 15;
        } else if (maKyHan.equalsIgnoreCase("16M")) {
            nSo = 16;
        } else if (maKyHan.equalsIgnoreCase("17M")) {
            nSo = 17;
        } else if (maKyHan.equalsIgnoreCase("18M")) {
            nSo = 18;
        } else if (maKyHan.equalsIgnoreCase("24M")) {
            nSo = 24;
        } else if (maKyHan.equalsIgnoreCase("30M")) {
            nSo = 30;
        } else if (maKyHan.equalsIgnoreCase("36M")) {
            nSo = 36;
        } else if (maKyHan.equalsIgnoreCase("60M")) {
            nSo = 60;
        }
        return nSo;
    }

    /**
     * Without an account it opens login for result 12346; picking an entry fills account number
     * and owner, clears their errors and selects its bank by CODE, shifted by one for the
     * placeholder.
     */
    protected void searchAccUsedBank() {
        if (DataFinal.accountInfor == null) {
            Intent intent = new Intent(getApplicationContext(), LoginMainActivity.class);
            startActivityForResult(intent, 12346);
            return;
        }
        if (diaLogShowDanhSachTaiKhoanThuongDung == null) {
            diaLogShowDanhSachTaiKhoanThuongDung = new DiaLogShowDanhSachTaiKhoanThuongDung(GiaoDienGuiTietKiem.this, new DiaLogShowDanhSachTaiKhoanThuongDung.DiaLogShowDanhSachTaiKhoanThuongDungListener() {
                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onSelectItem(ObjectAddNewAccUsedInput objectAddNewAccUsedInput) {

                    edSoThe.setText(objectAddNewAccUsedInput.BankNumber);
                    edSoThe.setError(null);
                    edChuTaiKhoan.setText(objectAddNewAccUsedInput.AccOwnerName);
                    edChuTaiKhoan.setError(null);
                    //Bank
                    if (banks != null) {
                        for (int i = 0; i < banks.size(); i++) {
                            if (banks.get(i).CODE == objectAddNewAccUsedInput.bankCode) {
                                spinBankNhanTien.setSelection(i + 1, true);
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
            }, getString(R.string.so_tay_thuong_dung),2);

        }
        diaLogShowDanhSachTaiKhoanThuongDung.show(getSupportFragmentManager(), "td");
    }

    /**
     * Same login redirect as the account picker; picking an entry fills only the card number and
     * clears its error.
     */
    protected void searchAccUsedCard() {
        if (DataFinal.accountInfor == null) {
            Intent intent = new Intent(getApplicationContext(), LoginMainActivity.class);
            startActivityForResult(intent, 12346);
            return;
        }
        if (diaLogShowDanhSachTaiKhoanThuongDung2 == null) {
            diaLogShowDanhSachTaiKhoanThuongDung2 = new DiaLogShowDanhSachTaiKhoanThuongDung(GiaoDienGuiTietKiem.this, new DiaLogShowDanhSachTaiKhoanThuongDung.DiaLogShowDanhSachTaiKhoanThuongDungListener() {
                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onSelectItem(ObjectAddNewAccUsedInput objectAddNewAccUsedInput) {

                    edSoTheBank.setText(objectAddNewAccUsedInput.cardNumber);
                    edSoTheBank.setError(null);

                    diaLogShowDanhSachTaiKhoanThuongDung2.dismiss();
                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onDismiss() {

                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onNoAcc() {

                }
            }, getString(R.string.danh_sach_tai_khoan_thuong_dung_tai_khoan_the),3);
        }
        diaLogShowDanhSachTaiKhoanThuongDung2.show(getSupportFragmentManager(), "td");
    }

    private WebView webLaiSuat;

    /**
     * Reply envelope of the rate request; msgCode 1 means result holds the rate tree.
     */
    public class ObjectLaiSuat {
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

        public int msgCode;
        public String msgContent;
        public TietKiemObject result;
    }

    /**
     * Reply envelope of the records request; result is what searchSoTietKiem filters.
     */
    public class ObjectTraCuu {
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

        public int msgCode;
        public String msgContent;
        public ArrayList<ObjectGuiTienTietKiem> result = new ArrayList<>();

    }

    /**
     * Finished rate-table HTML; once non-empty, khoiTaoBangLaiSuat never rebuilds it, even after
     * rates reload.
     */
    String sLaiSuatHtml = "";
    private boolean bDangTaoBangLaiSuat = false;
    /**
     * Switches tabs by view identity; the rate tab builds the table on first visit, and the
     * records tab restores the last filter and downloads records once.
     */
    View.OnClickListener actionClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            VMLog.e(TAG, "onClick : ===========================> START");
            if (v.equals(tvActionGuiTK)) {
                tvActionGuiTK.setBackgroundResource(R.drawable.bound_filter_all_activity_white);
                tvActionLaiSuat.setBackgroundResource(android.R.color.transparent);
                tvActionTraCuu.setBackgroundResource(android.R.color.transparent);
                llGuiTk.setVisibility(View.VISIBLE);
                llLaiXuat.setVisibility(View.GONE);
                llTraCuu.setVisibility(View.GONE);
            }
            else if (v.equals(tvActionLaiSuat)) {
                tvActionLaiSuat.setBackgroundResource(R.drawable.bound_filter_all_activity_white);
                tvActionGuiTK.setBackgroundResource(android.R.color.transparent);
                tvActionTraCuu.setBackgroundResource(android.R.color.transparent);
                llGuiTk.setVisibility(View.GONE);
                llLaiXuat.setVisibility(View.VISIBLE);
                llTraCuu.setVisibility(View.GONE);
                khoiTaoBangLaiSuat();
            }
            else if (v.equals(tvActionTraCuu)) {
                tvActionTraCuu.setBackgroundResource(R.drawable.bound_filter_all_activity_white);
                tvActionLaiSuat.setBackgroundResource(android.R.color.transparent);
                tvActionGuiTK.setBackgroundResource(android.R.color.transparent);
                llGuiTk.setVisibility(View.GONE);
                llLaiXuat.setVisibility(View.GONE);
                llTraCuu.setVisibility(View.VISIBLE);

                spinHieuLuc.setSelection(loaiTCTemp);
                if (objTraCuu == null) {
                    layDanhSachSoTietKiem();
                }
            }
        }};

    boolean isMess=false;

    @Override
    public void actionTimeoutLoadingScreen() {
        super.actionTimeoutLoadingScreen();
        String contentMess = getString(R.string.title_yc_restart_app);
        showDialogRestart(contentMess);
    }
}
