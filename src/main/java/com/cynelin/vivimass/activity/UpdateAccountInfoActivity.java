/*
 * Lets a signed-in user review and edit the wallet profile held in the shared
 * DataFinal.accountInfor. That profile covers personal and ID-card details, gender and nationality
 * packed into the home field, a withdrawal bank account, insurance and business-invoice data,
 * balance-notification recipients and five photos. onCreate finds the views and loads the country
 * list through initViews, then setData copies the account into them. A photo flows from a button
 * click (recorded in idButtonClicked) through takePicture or openGallery, the
 * handleTakePicture/handleOpenGallery overrides and CropImageActivity, to handleCropImage;
 * imagePaths keeps a stored/new key pair per photo that decides when an upload is due. A
 * layoutThanhToan verification callback or an SMS code sets the authentication fields and calls
 * buttonDoneOnClicked, which validates, uploads a changed signature first, and then has editInfor
 * post everything and, on success, write the values back into DataFinal.accountInfor.
 */
package com.cynelin.vivimass.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.adapter.TKNhanThongBaoSoDuSauQuetAdapter;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.base.UpdateAccountInforBaseActivity;
import com.cynelin.vivimass.common.AccentRemover;
import com.cynelin.vivimass.common.Branch;
import com.cynelin.vivimass.common.Common;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.ImageUtils;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.BanksDialog;
import com.cynelin.vivimass.dialog.BranchesDialog;
import com.cynelin.vivimass.dialog.DialogGioiThieu;
import com.cynelin.vivimass.dialog.DialogZoomQR;
import com.cynelin.vivimass.dialog.IssueDialog;
import com.cynelin.vivimass.model.AccountInfor;
import com.cynelin.vivimass.model.Bank;
import com.cynelin.vivimass.model.IbObject;
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput;
import com.cynelin.vivimass.model.ObjectItemChuyenTienAnDanh;
import com.cynelin.vivimass.model.Province;
import com.cynelin.vivimass.model.RootMessResult;
import com.cynelin.vivimass.model.VIDObjectModel;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.ExpandableHeightGridView;
import com.cynelin.vivimass.widget.LayoutThanhToan;
import com.cynelin.vivimass.widget.TextViewAutoshrink;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class UpdateAccountInfoActivity extends UpdateAccountInforBaseActivity {

    /**
     * Public codes for the back (102) and front (101) ID-card camera targets; the photo flow in
     * this class tells targets apart by idButtonClicked rather than by these values.
     */
    public static final int TYPE_CAMERA_MATSAU = 102;
    public static final int TYPE_CAMERA_MAT_TRUOC = 101;
    /**
     * Tag passed to every VMLog call in this class, so all its log lines can be filtered together.
     */
    private final String TAG = "devtag";
    /**
     * Withdrawal-account payload. setData replaces it with a fresh object, setBank and setBranchs
     * fill the bank and branch fields, and editInfor adds owner, number and authentication data
     * before sending it as tKRutTien. On success it becomes DataFinal.accountInfor.tKRutTien.
     * setBank and setBranchs must not run before setData has created it.
     */
    ObjectAddNewAccUsedInput objRutTien;
    private TextView tvAccount;
    private TextViewAutoshrink tvTkLkMdTitle;
    private TextView tvTitleLoaiLK;
    private TextView tvTitleChuTK;
    private TextView tvTitleSoTK;
    private TextView tvTitleUsername;
    private TextView tvTitlePassword;
    /**
     * Bank picked for withdrawals. It stays null until setBank runs, either from the stored
     * accBank in setData or from the banks dialog. checkInput refuses to submit while it is null,
     * and editInfor reads its SMS field to build accBank.
     */
    private Bank bankLK;
    private TextView tvPhone;
    private EditText edMatKhauTkLk;
    private EditText edTenDangNhapTkLk;
    private TextView birthDay;
    private TextView dateIdCard;
    private EditText placeIdCard;
    private EditTextEx fullName;
    private EditTextEx nickname;
    private EditTextEx idCard;
    private EditTextEx email;
    private EditTextEx address;
    private EditText edTenDNHoaDon;
    private EditText edMaSoThueDN;
    private EditText edDiaChiDN;
    private TextView tvSoThe;
    private TextView tvSoDuThe;
    private TextView tvUsername;
    private EditTextEx nameAlias;
    private EditTextEx edPhone;
    private EditText edBHYT;
    private EditTextEx edBankName;
    private EditText edSoTK;
    private TextView tvChiNhanh;
    private EditTextEx edtAccBank;
    private EditTextEx edChiNhanh;
    private EditText edNganHangTkLk;
    private EditText edTenChuTkLk;
    private EditText edSoTkLk;
    private ImageView imageViewSign;
    private ImageView imageViewID_Before;
    private ProgressBar progressBarId1;
    private ProgressBar progressBarId2;
    private ProgressBar progressBarSign;
    private ProgressBar progressBarBHYT;
    private ImageView imageViewID_After;
    private ImageView imageViewAvatar;
    private ImageView imageViewBHYT;
    private LinearLayout btnCapture_After;
    private LinearLayout btnCapture_Before;
    private LinearLayout btnGalleryID_After;
    private LinearLayout btnGalleryID_Before;
    private LinearLayout btnCapture_Avatar;
    private LinearLayout btnCaptureSign;
    private LinearLayout btnGallerySign;
    private LinearLayout btnCaptureBHYT;
    private LinearLayout btnGalleryBHYT;
    private LinearLayout btnGalleryID_Avatar;
    private ImageView imvAvatar;
    private ImageView imvAvatar2;
    private ImageView btnGioiThieu;
    private ImageView imvQRCode;
    /**
     * For each photo, a base key holds the value editInfor sends (a server name or URL from the
     * account, or an upload result), and the matching "_new" key holds the latest pick. getImage
     * sets both keys to the same stored value, and handleCropImage puts a local crop path in
     * "_new". A difference between the two means an upload is due, and each successful upload sets
     * both back to one value. The map is rebuilt in setData, and deleteTempImage walks its values
     * on destroy.
     */
    private HashMap<String, String> imagePaths;
    private LayoutThanhToan layoutThanhToan;
    private int nType;
    /**
     * Sent as typeAuthenticate in both the profile and the tKRutTien parts of the request. The
     * fingerprint, token and face callbacks set 0, the SIM CA callback sets 4, and it starts at 0
     * when no callback has run.
     */
    private int nIndexButton = 0;
    private Button btnPhatHanhHoaDon;
    private Button btnKoPhatHanhHoaDon;
    private ExpandableHeightGridView gridChinh;
    private TKNhanThongBaoSoDuSauQuetAdapter nguoiNhanAdapter;
    /**
     * OTP taken from an incoming SMS by handleTinNhanResponse and sent as otpConfirm. Each
     * verification callback resets it to empty, so a code from an earlier SMS is not sent along
     * with a fingerprint, token or face credential.
     */
    private String sMaOTPConfirm = "";
    /**
     * Dates as sent to the server: the yyyy-MM-dd form built by fomatTime, or the value as stored
     * on the account. The date TextViews show convertTime's dd/MM/yyyy form instead, and editInfor
     * reads these fields, not the views.
     */
    private String sDateIdCard = "";
    private String sBirthday = "";

    /**
     * Keys into imagePaths. The plain keys hold the submitted value for the front ID, back ID,
     * signature, avatar and insurance card photos, and each "_new" twin holds the latest pick for
     * the same photo.
     */
    private final String sKey_ID1 = "sKey_ID1";
    private final String sKey_ID2 = "sKey_ID2";
    private final String sKey_Sign = "sKey_Sign";
    private final String sKey_Avatar = "sKey_Avatar";
    private final String sKey_BHYT = "sKey_BHYT";
    private final String sKey_ID1_new = "sKey_ID1_new";
    private final String sKey_ID2_new = "sKey_ID2_new";
    private final String sKey_Sign_new = "sKey_Sign_new";
    private final String sKey_Avatar_new = "sKey_Avatar_new";
    private final String sKey_BHYT_new = "sKey_BHYT_new";
    /**
     * Same list instance the recipients adapter is built with in initViews, so changes made here
     * show only after notifyDataSetChanged. editInfor joins it back into the comma-separated
     * recipients field.
     */
    private ArrayList<ObjectItemChuyenTienAnDanh> listNguoiNhan = new ArrayList<>();
    /**
     * Link of the QR image currently shown in imvQRCode. setData and the two invoice buttons keep
     * it in step with what Glide loads, and the QR click opens the zoom dialog only when it is
     * non-empty.
     */
    private String linkQR = "";
    private ImageView imvHinhNen;
    private LinearLayout imvDanhBa;
    /**
     * Shared Glide options: ic_empty shows while an image loads and stays in its place when
     * loading fails.
     */
    private RequestOptions requestOptions = new RequestOptions().
            placeholder(R.drawable.ic_empty).
            error(R.drawable.ic_empty);
    private RadioButton rbFeMale;
    private RadioButton rbMale;
    /**
     * Gender code packed into home after "gt:". When read back, "0" checks rbFeMale and any other
     * value checks rbMale; editInfor writes "1" for male and "0" otherwise.
     */
    String gioiTinh = "0";
    /**
     * Address part of the packed home field, that is the text before the first "___" separator.
     */
    String home = "";
    String imageBHYT;
    String valueBHYT;
    private TextView edQuocTich;
    private CheckBox swHienThiND;
    private String typeImage;
    ArrayList<Province> provinces;
    /**
     * Countries parsed from the bundled JSON asset in initViews. setData looks up the stored
     * nationality code here and showDialogSelectCountry lists the names, so initViews must run
     * first.
     */
    ArrayList<VIDObjectModel.ObjectCountry> listCountry;
    /**
     * Selected nationality. editInfor appends its code to home after "qg:", so it must be set, by
     * setData or by the country dialog, before submitting.
     */
    VIDObjectModel.ObjectCountry quocTich;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_account_info);
        // initViews must run before setData, because setData writes into the views it looks up and
        // searches the listCountry it loads.
        initViews();

        // setData, and with it objRutTien, imagePaths, quocTich and the view contents, runs on
        // every start, also when the activity is recreated with saved state, since the later steps
        // read those fields. The views' own saved state is put back after onCreate.
        setData(DataFinal.accountInfor);
        VMLog.d(TAG, "thay doi thong tin vi ca nhan, DataFinal.accountInfor : " + DataFinal.accountInfor);
    }

    /**
     * Copies an account into the form and resets the per-screen state. objRutTien and imagePaths
     * are recreated, home is unpacked into address, gender and nationality, the photos start
     * loading, accBank selects the bank and account number, and the recipients string fills
     * listNguoiNhan. Avatars and the QR code are loaded last, from DataFinal.accountInfor rather
     * than obj.
     */
    private void setData(final AccountInfor obj) {
        this.objRutTien = new ObjectAddNewAccUsedInput();
        if (obj != null && obj.id != null) {
            VMLog.e(TAG, "handleGetInforPersonal : ===================> START " + obj.toString());
            try {
                // Integer.valueOf serves only as a numeric test. "0912345678" parses (a leading
                // zero is allowed and 912345678 fits an int), so the phone field is filled and
                // locked and email stays editable. A value with letters, an empty or null value,
                // or digits above 2147483647 throws NumberFormatException, and the catch makes
                // phone editable and email locked instead.
                Integer.valueOf(obj.phoneAuthenticate);//sử dụng email
                edPhone.setText(obj.phoneAuthenticate);
                edPhone.setEnabled(false);
                email.setEnabled(true);
            } catch (NumberFormatException e) {
                edPhone.setEnabled(true);//sử dụng mobile
                email.setEnabled(false);
            }
        }
        // Runs after the phone check and overrides it. Ids starting with "fb_" or "gg_" lock the
        // alias, email and both avatar buttons. Any other id unlocks the alias and locks the phone
        // field, whatever the check above decided.
        if (obj.id.startsWith("fb_") || obj.id.startsWith("gg_")) {
            nameAlias.setEnabled(false);
            email.setEnabled(false);
            btnCapture_Avatar.setEnabled(false);
            btnGalleryID_Avatar.setEnabled(false);
        } else {
            nameAlias.setEnabled(true);
            edPhone.setEnabled(false);
        }

        // Must exist before getImage runs, since getImage puts both keys of every photo pair into
        // it.
        imagePaths = new HashMap<>();
        try {
            nameAlias.setText(obj.nameAlias);
            fullName.setText(obj.acc_name);
        } catch (Exception e) {

        }
        // Html.fromHtml renders the label grey and the account id bold and dark within one
        // TextView.
        String content = "<font color=\"#838383\">" + getString(R.string.update_account_info_account)
                + "</font><font color=\"#212121\"><b>" + obj.id + "</b></font>";
        tvAccount.setText(Html.fromHtml(content));

        tvSoThe.setText(obj.id);
        // The balance text comes from DataFinal.accountInfor, not obj, and is followed by the " đ"
        // suffix.
        tvSoDuThe.setText(TienIch.fomatAmount("" + DataFinal.accountInfor.amount) + " đ");

        // The view shows convertTime's dd/MM/yyyy form, while sBirthday keeps the raw stored
        // value. editInfor sends that value back unchanged unless the date picker replaces it.
        birthDay.setText(convertTime(obj.birthday));
        sBirthday = obj.birthday;

        idCard.setText(obj.idCard);

        dateIdCard.setText(convertTime(obj.dateIdCard));
        sDateIdCard = obj.dateIdCard;
        placeIdCard.setText(obj.placeIdCard);

        edBHYT.setText(obj.valueBHYT);
        if (obj.maSoThue != null) {
            edMaSoThueDN.setText(obj.maSoThue);
        }
        if (obj.diaChiDoanhNghiep != null) {
            edDiaChiDN.setText(obj.diaChiDoanhNghiep);
        }
        if (obj.tenDoanhNghiep != null) {
            edTenDNHoaDon.setText(obj.tenDoanhNghiep);
        }

        email.setText(obj.email);

        if (obj.home != null) {
            // home packs three parts as "address___gt:G___qg:CODE". "12 Le Loi___gt:1___qg:VN"
            // splits into address "12 Le Loi", gender "1" (male) and code "VN". One part is a
            // plain address, with female and Việt Nam as defaults; two parts give address and
            // gender, with Việt Nam. With four or more parts no branch runs, and address, gender
            // and nationality keep their earlier values.
            String[] splitHome = obj.home.split("___");
            VMLog.d(TAG, "splitHome: " + splitHome.length);
            if (splitHome.length < 2) {
                home = obj.home;
                address.setText(home);
                gioiTinh = "0";
                // gioiTinh was set to "0" one line earlier, so this check always picks rbFeMale.
                if (gioiTinh.equals("0")) {
                    rbFeMale.setChecked(true);
                } else {
                    rbMale.setChecked(true);
                }
                quocTich = new VIDObjectModel.ObjectCountry();
                quocTich.setCode("VN");
                quocTich.setName("Việt Nam");
                edQuocTich.setText(quocTich.getName());
            } else if (splitHome.length == 2) {
                home = splitHome[0];
                address.setText(home);
                // replace strips every "gt:" occurrence, so "gt:1" becomes "1"; any value other
                // than "0" then selects male.
                gioiTinh = splitHome[1].replace("gt:", "");
                if (gioiTinh.equals("0")) {
                    rbFeMale.setChecked(true);
                } else {
                    rbMale.setChecked(true);
                }
                quocTich = new VIDObjectModel.ObjectCountry();
                quocTich.setCode("VN");
                quocTich.setName("Việt Nam");
                edQuocTich.setText(quocTich.getName());
            } else if (splitHome.length == 3) {
                home = splitHome[0];
                address.setText(home);
                gioiTinh = splitHome[1].replace("gt:", "");
                VMLog.d(TAG, "gioiTinh: " + gioiTinh);
                if (gioiTinh.equals("0")) {
                    rbFeMale.setChecked(true);
                } else {
                    rbMale.setChecked(true);
                }
                String qt = splitHome[2].replace("qg:", "");
                // Finds the country whose code equals the stored one. With no match quocTich keeps
                // its earlier value, which is null on the first run, so the Việt Nam fallback
                // below applies.
                for (VIDObjectModel.ObjectCountry qgItem : listCountry) {
                    if (qgItem.getCode().equals(qt)) {
                        quocTich = qgItem;
                        break;
                    }
                }
                VMLog.d(TAG, "quoc tich: " + quocTich);
                if(quocTich == null) {
                    quocTich = new VIDObjectModel.ObjectCountry();
                    quocTich.setCode("VN");
                    quocTich.setName("Việt Nam");
                }
                edQuocTich.setText(quocTich.getName());
            }
        }

        edtAccBank.setText(obj.accBank);
        // The four photo progress bars are hidden before loading starts; Glide's placeholder shows
        // while each image loads.
        progressBarId1.setVisibility(View.GONE);
        progressBarId2.setVisibility(View.GONE);
        progressBarSign.setVisibility(View.GONE);
        progressBarBHYT.setVisibility(View.GONE);

        // Fills the stored/new pair of every photo in imagePaths and starts each Glide load.
        getImage(obj);

        //tai khoan rut tien
        if (DataFinal.accountInfor.accBank != null && !DataFinal.accountInfor.accBank.isEmpty()) {
            // accBank has the form "SMS-number", and the first part is matched against each bank's
            // SMS code after trimming. For "ABC - 0123456" it selects the bank whose SMS is "ABC"
            // and fills the account number "0123456". Only the first two parts are read, so
            // anything after a second dash is dropped. If no bank matches, bankLK stays null and
            // checkInput blocks submission until one is picked.
            String[] TKRutTien = DataFinal.accountInfor.accBank.split("-");
            if (TKRutTien.length > 0) {
                if (TKRutTien[0] != null) {
                    for (int i = 0; i < banks.size(); i++) {
                        if (TKRutTien[0].trim().equals(banks.get(i).SMS)) {
                            setBank(banks.get(i));
                            break;
                        }
                    }
                }
            }

            if (TKRutTien.length > 1) {
                if (TKRutTien[1] != null) {
                    edSoTK.setText(TKRutTien[1].trim());
                }
            }
        }

        //nguoi nhan thong bao bien dong so du
        if (obj.dsTKNhanThongBaoBienDongSoDu != null && !obj.dsTKNhanThongBaoBienDongSoDu.isEmpty()) {
            // Recipients are stored as "phone#name" items joined by commas. "0901#An,0902" adds
            // two items: ("0901", "An"), and "0902" with no name set, since that item has no "#"
            // part.
            for (int i = 0; i < obj.dsTKNhanThongBaoBienDongSoDu.split(",").length; i++) {
                ObjectItemChuyenTienAnDanh objectItem = new ObjectItemChuyenTienAnDanh();
                objectItem.sdt = obj.dsTKNhanThongBaoBienDongSoDu.split(",")[i].split("#")[0];
                if (obj.dsTKNhanThongBaoBienDongSoDu.split(",")[i].split("#").length > 1) {
                    objectItem.tenHienThi = obj.dsTKNhanThongBaoBienDongSoDu.split(",")[i].split("#")[1];
                }
                listNguoiNhan.add(objectItem);
            }
        }
        // The adapter holds listNguoiNhan itself, so it has to be told the list changed after the
        // in-place additions above.
        nguoiNhanAdapter.notifyDataSetChanged();


        VMLog.d(TAG, "DataFinal.accountInfor.nameAlias : " + DataFinal.accountInfor.nameAlias + " - " + DataFinal.accountInfor.avatar);
        tvUsername.setText(DataFinal.accountInfor.nameAlias);
        String urlImage;
        // Social ids ("fb_"/"gg_") keep a full avatar URL. For other ids the stored name is put
        // into the LINK_LOAD_IMAGE format to build the URL.
        if (DataFinal.accountInfor.id.startsWith("fb_") || DataFinal.accountInfor.id.startsWith("gg_")) {
            urlImage = DataFinal.accountInfor.avatar;
        } else {
            urlImage = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), DataFinal.accountInfor.avatar);
        }
        VMLog.d(TAG, "urlImage qr: " + DataFinal.accountInfor.linkQR);

        // getAvatar, called through getImage above, has already started loads into imvAvatar2. A
        // later Glide request on the same view replaces the earlier one, so these loads decide
        // what finally shows.
        Glide.with(this)
                .setDefaultRequestOptions(requestOptions)
                .load(urlImage)
                .into(imvAvatar);
        // With no stored avatar, the second avatar view shows the bundled ic_user icon instead of
        // the empty placeholder.
        if (DataFinal.accountInfor.avatar == null || DataFinal.accountInfor.avatar.isEmpty()) {
            Glide.with(this)
                    .load(R.drawable.ic_user)
                    .into(imvAvatar2);
        } else {
            Glide.with(this)
                    .setDefaultRequestOptions(requestOptions)
                    .load(urlImage)
                    .into(imvAvatar2);
        }

        // The invoice QR is the one shown at start, the same image the btnPhatHanhHoaDon button
        // loads; linkQR is set to the same link for the zoom dialog.
        Glide.with(this)
                .setDefaultRequestOptions(requestOptions)
                .load(DataFinal.accountInfor.linkQRHoaDon)
                .into(imvQRCode);
        linkQR = DataFinal.accountInfor.linkQRHoaDon;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible again, for example after the crop screen
        // closes, not only when it is created.
        Common.hideKeyBoard(this);
    }

    /**
     * Looks up every view, loads the wallpaper and the country list, wires the click handlers
     * through setUpAction and registers the verification callbacks. It reads
     * DataFinal.accountInfor directly, so the account must be loaded before the activity starts,
     * and it must run before setData.
     */
    public void initViews() {

        imvHinhNen = (ImageView) findViewById(R.id.acc_act_imv_hinh_nen);
        // An empty preference means no wallpaper was chosen, so the bundled bg_home image is used;
        // otherwise the stored link is loaded.
        String linkHinhNen = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), "");
        if (linkHinhNen.isEmpty()) {
            Glide.with(this)
                    .load(R.drawable.bg_home)
                    .into(imvHinhNen);
        } else {
            Glide.with(this)
                    .load(linkHinhNen)
                    .into(imvHinhNen);
        }

        // The TypeToken subclass keeps the generic element type Gson needs to build ObjectCountry
        // items instead of plain maps.
        Type listType = new TypeToken<List<VIDObjectModel.ObjectCountry>>(){}.getType();
        String jsonCountries = TienIch.docFileAssert(this, "jsonCountriesvid.txt");
        listCountry = new Gson().fromJson(jsonCountries, listType);
        VMLog.d(TAG, "listCountry: " + listCountry);

        // Action bar -----------------------------------------------------------------------------
        ImageView imvBack = (ImageView) findViewById(R.id.update_account_action_bar_btn_back);
        imvBack.setOnClickListener(new View.OnClickListener() {
            //actionbar-close button
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.update_account_action_bar);
        layoutThanhToan = (LayoutThanhToan) findViewById(R.id.update_info_button);

        // Thong tin ca nhan -------------------------------------------------------------------------
        edQuocTich = findViewById(R.id.edQuocTich);
        rbFeMale = findViewById(R.id.rbFeMale);
        rbMale = findViewById(R.id.rbMale);
        TextView tvSoCCCDTitle = (TextView) findViewById(R.id.tvSoCCCDTitle);
        // String.replace removes every "(" from the title text, not only the first.
        tvSoCCCDTitle.setText(tvSoCCCDTitle.getText().toString().replace("(", ""));

        //------ Tai khoan lien ket --------------------------
        edNganHangTkLk = (EditText) findViewById(R.id.edit_vi_ed_bank_ten_ngan_hang_lktk);
        edTenChuTkLk = (EditText) findViewById(R.id.edit_vi_ed_bank_ten_chu_tk_lktk);
        edSoTkLk = (EditText) findViewById(R.id.edit_vi_ed_bank_so_tk_lktk);
        edTenDangNhapTkLk = (EditText) findViewById(R.id.edit_vi_ed_bank_ten_dang_nhap_lktk);
        edMatKhauTkLk = (EditText) findViewById(R.id.edit_vi_ed_bank_mat_khau_lktk);
        tvTkLkMdTitle = (TextViewAutoshrink) findViewById(R.id.tv_tklk_md_title);

        edBHYT = (EditText) findViewById(R.id.edSoBHYT);

        //----Doanh nghiep ----------------------------
        edTenDNHoaDon = (EditText) findViewById(R.id.edit_vi_ed_ten_doanh_nghiep_hoa_don);
        edMaSoThueDN = (EditText) findViewById(R.id.edit_vi_ed_ma_so_thue_doanh_nghiep);
        edDiaChiDN = (EditText) findViewById(R.id.edit_vi_ed_dia_chi_doanh_nghiep);

        progressBarId1 = (ProgressBar) findViewById(R.id.pbLoadImage1);
        progressBarId2 = (ProgressBar) findViewById(R.id.pbLoadImage2);
        progressBarSign = (ProgressBar) findViewById(R.id.pbLoadImage3);
        progressBarBHYT = (ProgressBar) findViewById(R.id.pbLoadImage_BHYT);
        tvAccount = (TextView) findViewById(R.id.tvAccount);
        nickname = findViewById(R.id.nickname);
        tvPhone = (TextView) findViewById(R.id.activity_update_info_tv_title_phone);
        edPhone = (EditTextEx) findViewById(R.id.activity_update_info_tv_phone);
        fullName = findViewById(R.id.fullname);
        birthDay = findViewById(R.id.birthday);
        nameAlias = (EditTextEx) findViewById(R.id.activity_update_info_tv_namealias);
        edtAccBank = findViewById(R.id.edtAccBank);
        idCard = (EditTextEx) findViewById(R.id.id);
        btnPhatHanhHoaDon = (Button) findViewById(R.id.btnPhatHanhHoaDon);
        btnKoPhatHanhHoaDon = (Button) findViewById(R.id.btnKoPhatHanhHoaDon);

        dateIdCard = findViewById(R.id.issueDate);
        placeIdCard = findViewById(R.id.issueBy);
        email = (EditTextEx) findViewById(R.id.email);
        address = findViewById(R.id.address);
        edBankName = findViewById(R.id.edit_vi_ed_bank_name);
        edChiNhanh = findViewById(R.id.edit_vi_ed_bank_chi_nhanh);
        edSoTK = (EditText) findViewById(R.id.edit_vi_ed_bank_so_tk);
        tvChiNhanh = (TextView) findViewById(R.id.tv_chi_nhanh);
        imageViewSign = (ImageView) findViewById(R.id.btnImage3);
        imageViewAvatar = (ImageView) findViewById(R.id.btnImage_Avatar);
        imageViewID_Before = (ImageView) findViewById(R.id.btnImage1);
        imageViewID_After = (ImageView) findViewById(R.id.btnImage2);
        imageViewBHYT = (ImageView) findViewById(R.id.btnImage_BHYT);
        btnCapture_After = (LinearLayout) findViewById(R.id.bCapture2);
        btnCapture_Before = (LinearLayout) findViewById(R.id.bCapture_before);
        btnGalleryID_After = (LinearLayout) findViewById(R.id.bLibrary2);
        btnGalleryID_Before = (LinearLayout) findViewById(R.id.bLibrary_before);
        btnGalleryID_Avatar = (LinearLayout) findViewById(R.id.bLibrary_Avatar);
        btnCapture_Avatar = (LinearLayout) findViewById(R.id.bCapture_other);
        btnCaptureSign = (LinearLayout) findViewById(R.id.btnCaptureSign);
        btnGallerySign = (LinearLayout) findViewById(R.id.btnGallerySign);
        btnCaptureBHYT = (LinearLayout) findViewById(R.id.bCapture_BHYT);
        btnGalleryBHYT = (LinearLayout) findViewById(R.id.bLibrary_BHYT);
        swHienThiND = findViewById(R.id.sw_hien_qr);
        // A stored value of 0 leaves the checkbox unchecked; any other value checks it.
        if(DataFinal.accountInfor.hienThiNoiDungThanhToanQR == 0) {
            swHienThiND.setChecked(false);
        } else {
            swHienThiND.setChecked(true);
        }

        if (DataFinal.accountInfor.id.startsWith("fb_") || DataFinal.accountInfor.id.startsWith("gg_")) {
            // TIME_CHANGE is an inherited field. It is set to 300 only for "fb_" and "gg_" ids and
            // keeps its inherited value for all others.
            TIME_CHANGE = 300;
        }

        // Needs the image views found above, since it edits their layout params.
        resizeImageLayout();
        fullName.clearFocus();

        btnGioiThieu = (ImageView) findViewById(R.id.btnInfor);
        btnGioiThieu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The info button opens the guide page at "gioithieu/hd_thay_doi_tt_vi"; its click
                // callback does nothing.
                new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                    @Override
                    public void clickOnWebViewListener(int nIndex) {

                    }
                }, "gioithieu/hd_thay_doi_tt_vi").show(getSupportFragmentManager(), "gt");
            }
        });

        tvUsername = (TextView) findViewById(R.id.tv_username);
        tvSoThe = (TextView) findViewById(R.id.tv_so_the);
        tvSoDuThe = (TextView) findViewById(R.id.tv_so_du_the);

        imvAvatar = (ImageView) findViewById(R.id.imv_avatar);
        imvAvatar2 = (ImageView) findViewById(R.id.imv_avatar_2);
        imvQRCode = (ImageView) findViewById(R.id.imv_qrcode);

        tvTitleLoaiLK = (TextView) findViewById(R.id.tv_md_title_loai_lk);
        tvTitleChuTK = (TextView) findViewById(R.id.tv_md_title_chu_tk);
        tvTitleSoTK = (TextView) findViewById(R.id.tv_md_title_so_tk);
        tvTitleUsername = (TextView) findViewById(R.id.tv_md_title_username);
        tvTitlePassword = (TextView) findViewById(R.id.tv_md_title_password);

        // scrollView is inherited. The photo buttons read its offset, and buttonDoneOnClicked
        // scrolls it back to the top when the checks fail.
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // nguoi nhan thong bao bien dong so du
        imvDanhBa = (LinearLayout) findViewById(R.id.lnDanhBa);
        gridChinh = (ExpandableHeightGridView) findViewById(R.id.gridChinh);

        // The grid and listNguoiNhan share one list instance. setExpanded(true) lets the grid take
        // its full height inside the scroll view.
        nguoiNhanAdapter = new TKNhanThongBaoSoDuSauQuetAdapter(this, listNguoiNhan);
        gridChinh.setAdapter(nguoiNhanAdapter);
        gridChinh.setExpanded(true);

        // action
        setUpAction();
        // Each verification path checks the form first. A non-empty argument means the credential
        // is ready, so the authentication fields are set and the form is submitted; an empty one
        // asks layoutThanhToan to start that verification instead. sMaOTPConfirm is cleared on
        // every submitting path.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(final String sVanTay) {
                VMLog.d(TAG, "layoutThanhToan clickVanTay");
                if (checkInput()) {
                    if (!sVanTay.isEmpty()) {
                        nIndexButton = 0;
                        sTokenInput = sVanTay;
                        sMaOTPConfirm = "";
                        buttonDoneOnClicked("");
                    } else {
                        //Xac nhan van tay
                        layoutThanhToan.clickVanTay();
                    }
                }
            }

            @Override
            public void clickToken(final String sToken) {
                VMLog.d(TAG, "layoutThanhToan clickToken");
                if (checkInput()) {
                    // The scroll to the bottom is posted with a 400 ms delay, and it runs whether
                    // or not a token is given.
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }, 400);

                    if (!sToken.isEmpty()) {
                        //tu token
                        nIndexButton = 0;
                        sTokenInput = sToken;
                        sMaOTPConfirm = "";
                        buttonDoneOnClicked("");
                    } else {
                        //Xac nhan token
                        layoutThanhToan.clickToken();
                    }
                }
            }

            @Override
            public void clickSimCA(final String sPKI) {
                VMLog.d(TAG, "layoutThanhToan clickPKI");

                if (checkInput()) {
                    if (!sPKI.isEmpty()) {
                        //tu SIMCA
                        nIndexButton = 4;
                        sMaOTPConfirm = "";
                        sTokenInput = "";
                        buttonDoneOnClicked("");
                    } else {
                        //Xac nhan SIMCA
                        layoutThanhToan.clickSIMCA();
                    }
                }
            }

            @Override
            public void clickKhuonMat(String sPKI) {
                VMLog.d(TAG, "layoutThanhToan clickKhuonMat");
                if (checkInput()) {
                    if (!sPKI.isEmpty()) {
                        // Face verification submits with type 0, like fingerprint, and with an
                        // empty argument it falls back to layoutThanhToan.clickVanTay.
                        nIndexButton = 0;
                        sTokenInput = sPKI;
                        sMaOTPConfirm = "";
                        buttonDoneOnClicked("");
                    } else {
                        layoutThanhToan.clickVanTay();
                    }
                }
            }

            // The PKI and SMS callbacks take no action. An SMS code reaches submission through
            // handleTinNhanResponse, which stores it and calls buttonDoneOnClicked.
            @Override
            public void clickPKI(String sPKI) {

            }

            @Override
            public void clickSMS(String sOTP) {

            }

        });

        // Nationality can only be chosen from the country dialog; edQuocTich is a TextView, so
        // nothing is typed into it.
        edQuocTich.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogSelectCountry();
            }
        });
    }

    /**
     * cap nhat chieu cao layout theo ti le anh
     */
    void resizeImageLayout() {

        // Each ID view gets height = width × ratio[1] / ratio[0], using ImageUtils' crCMND info,
        // where width is the screen width minus 16dp. Integer division truncates the result. The
        // avatar and signature views are made square (height = width), and the insurance card uses
        // the same ID-card ratio.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int nWidth = metrics.widthPixels - Common.convertDiptoPix(16, getApplicationContext());
        int nHeight = nWidth * ImageUtils.getInfoImageByType(ImageUtils.CropType.crCMND)[1] / ImageUtils.getInfoImageByType(ImageUtils.CropType.crCMND)[0];
        imageViewID_After.getLayoutParams().height = nHeight;
        imageViewID_Before.getLayoutParams().height = nHeight;

        imageViewAvatar.getLayoutParams().height = nWidth;

        nHeight = nWidth * ImageUtils.getInfoImageByType(ImageUtils.CropType.crCMND)[1] / ImageUtils.getInfoImageByType(ImageUtils.CropType.crCMND)[0];
        imageViewBHYT.getLayoutParams().height = nHeight;

        nHeight = nWidth * ImageUtils.getInfoImageByType(ImageUtils.CropType.cr3x4)[1] / ImageUtils.getInfoImageByType(ImageUtils.CropType.cr3x4)[0];
        imageViewSign.getLayoutParams().height = nWidth;
    }

    public void setBranchs(Branch branchs) {
        // objRutTien must already exist, since setData creates it. The untrimmed NAME_VI is stored
        // while the field shows the trimmed name, and clearing the error removes any earlier
        // validation mark.
        objRutTien.branchId = branchs.ID;
        objRutTien.branchCode = branchs.CODE;
        objRutTien.branchName = branchs.NAME_VI;

        edChiNhanh.setError(null);
        edChiNhanh.setText(branchs.NAME_VI.trim());
    }

    public void setBank(Bank bank) {
        // Stores the bank for checkInput and editInfor and copies its ID and CODE into objRutTien.
        // The entry whose name equals the chon_ngan_hang string blanks both the bank name and the
        // account number field.
        bankLK = bank;
        VMLog.e(TAG, "setBank : idBank : " + bank.ID);
        VMLog.e(TAG, "setBank : bankCode : " + bank.CODE);
        objRutTien.bankId = bank.ID;
        objRutTien.bankCode = bank.CODE;
        if (bank.NAME_VI.equals(getString(R.string.chon_ngan_hang))) {
            objRutTien.bankName = "";
            objRutTien.bankName = "";
            edBankName.setText("");
            edSoTK.setText("");
        } else {
            objRutTien.bankName = bank.NAME_VI;
            edBankName.setText(bank.NAME_VI.trim());
        }
        edBankName.setError(null);
        // Names beginning with "AGR" show the branch field and its title; any other bank hides
        // both. The visibility check only skips hiding views that are already gone.
        if (bank.NAME_VI.startsWith("AGR")) {
            edChiNhanh.setVisibility(View.VISIBLE);
            tvChiNhanh.setVisibility(View.VISIBLE);
        } else {
            if (edChiNhanh.getVisibility() != View.GONE) {
                edChiNhanh.setVisibility(View.GONE);
                tvChiNhanh.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One listener serves both date fields, and v.getId() tells them apart. The dialog opens at
     * today's date. DatePicker months are 0-based, hence m + 1: picking 5 March 1990 gives (1990,
     * 2, 5), fomatTime(1990, 3, 5) returns "1990-03-05" for the stored field, and convertTime
     * shows "05/03/1990".
     */
    View.OnClickListener onDateSelect = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            Calendar now1 = Calendar.getInstance();

            int year = now1.get(Calendar.YEAR);
            int month = now1.get(Calendar.MONTH);
            int day = now1.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(UpdateAccountInfoActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                    // Any view other than birthDay is treated as the ID-card issue date.
                    if (v.getId() == birthDay.getId()) {
                        birthDay.setText(convertTime(fomatTime(y, (m + 1), d)));
                        sBirthday = fomatTime(y, (m + 1), d);
                    } else {
                        dateIdCard.setText(convertTime(fomatTime(y, (m + 1), d)));
                        sDateIdCard = fomatTime(y, (m + 1), d);
                    }
                }
            }, year, month, day);
            datePickerDialog.show();
        }
    };

    /**
     * Both branches build the same IssueDialog. The keyboard is hidden first only when provinces
     * is non-null; otherwise the dialog gets a null list. A selection puts the province's NAME_VI
     * into placeIdCard in black and shows the keyboard again.
     */
    View.OnClickListener onIssuePlaceSelect = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            if (provinces != null) {
                Common.hideKeyBoard(UpdateAccountInfoActivity.this);
                IssueDialog issueDialog = new IssueDialog(UpdateAccountInfoActivity.this, provinces, new IssueDialog.IssueDialogListener() {
                    @Override
                    public void onSelectedItem(int position, Province province) {
                        Common.showKeyBoard(getApplicationContext());
                        placeIdCard.setTextColor(Color.BLACK);
                        placeIdCard.setText(province.NAME_VI);
                    }
                });
                issueDialog.show();
            } else {
                IssueDialog issueDialog = new IssueDialog(UpdateAccountInfoActivity.this, provinces, new IssueDialog.IssueDialogListener() {
                    @Override
                    public void onSelectedItem(int position, Province province) {
                        Common.showKeyBoard(getApplicationContext());
                        placeIdCard.setTextColor(Color.BLACK);
                        placeIdCard.setText(province.NAME_VI);
                    }
                });
                issueDialog.show();
            }
        }
    };

    /**
     * Records which of the ten photo buttons was pressed in the inherited idButtonClicked.
     * handleTakePicture, handleOpenGallery and handleCropImage read it later to pick the crop type
     * and the target photo, so it must be set before the picker starts.
     */
    View.OnClickListener buttonPickerImageOnClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            idButtonClicked = v.getId();
            VMLog.e(TAG, "onClick : ==================> idButtonClicked : " + idButtonClicked);
            if (scrollView != null) {
                // The scroll offset is read in a posted runnable, so nOffSetScrollView gets the
                // position after the current frame rather than at click time.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        nOffSetScrollView = scrollView.getScrollY();
                    }
                });
            }
            // nut chup anh thi mo camera, con lai mo thu vien
            if (idButtonClicked == btnCaptureSign.getId() || idButtonClicked == btnCapture_After.getId()
                    || idButtonClicked == btnCapture_Before.getId() || idButtonClicked == btnCapture_Avatar.getId()
                    || idButtonClicked == btnCaptureBHYT.getId()) {
                // The five capture buttons open the camera; the five gallery buttons reach
                // openGallery.
                takePicture();
            } else {
                openGallery();
            }
        }
    };

    /**
     * Wires the date, issue-place and photo listeners, plus the bank, branch, invoice and QR
     * handlers. Every view must already be found, so initViews calls this after its lookups.
     */
    public void setUpAction() {

        birthDay.setOnClickListener(onDateSelect);
        dateIdCard.setOnClickListener(onDateSelect);
        placeIdCard.setOnClickListener(onIssuePlaceSelect);
        btnCapture_After.setOnClickListener(buttonPickerImageOnClicked);
        btnCapture_Before.setOnClickListener(buttonPickerImageOnClicked);
        btnGalleryID_After.setOnClickListener(buttonPickerImageOnClicked);
        btnGalleryID_Before.setOnClickListener(buttonPickerImageOnClicked);
        btnCaptureSign.setOnClickListener(buttonPickerImageOnClicked);
        btnGallerySign.setOnClickListener(buttonPickerImageOnClicked);
        btnCapture_Avatar.setOnClickListener(buttonPickerImageOnClicked);
        btnGalleryID_Avatar.setOnClickListener(buttonPickerImageOnClicked);
        btnCaptureBHYT.setOnClickListener(buttonPickerImageOnClicked);
        btnGalleryBHYT.setOnClickListener(buttonPickerImageOnClicked);

        edBankName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a loaded bank list the click does nothing. A selection clears the branch
                // text before setBank runs, so a branch picked for the previous bank is not kept.
                if (BaseActivity.banks != null) {
                    BanksDialog banksDialog = new BanksDialog(UpdateAccountInfoActivity.this, BaseActivity.banks, new BanksDialog.BanksDialogListener() {
                        @Override
                        public void onSelectedItem(int position, Bank bank) {
                            edChiNhanh.setText("");
                            setBank(bank);
                        }
                    }, false);
                    banksDialog.show(getSupportFragmentManager(), "banks");
                }
            }
        });

        edChiNhanh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the shared BaseActivity.branches list as is; setBranchs then copies the
                // chosen branch into objRutTien.
                BranchesDialog branchesDialog = new BranchesDialog(UpdateAccountInfoActivity.this, BaseActivity.branches, new BranchesDialog.BranchesDialogListener() {
                    @Override
                    public void onSelectedItem(int position, Branch branch) {
                        setBranchs(branch);
                    }
                });

                branchesDialog.show();
            }
        });

        btnPhatHanhHoaDon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two invoice buttons switch both the shown QR and linkQR: this one to
                // linkQRHoaDon, the other to linkQR. The zoom dialog therefore always opens the
                // image that is on screen.
                linkQR = DataFinal.accountInfor.linkQRHoaDon;
                Glide.with(UpdateAccountInfoActivity.this).setDefaultRequestOptions(requestOptions).load(DataFinal.accountInfor.linkQRHoaDon).into(imvQRCode);
            }
        });
        btnKoPhatHanhHoaDon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linkQR = DataFinal.accountInfor.linkQR;
                Glide.with(UpdateAccountInfoActivity.this).setDefaultRequestOptions(requestOptions).load(DataFinal.accountInfor.linkQR).into(imvQRCode);
            }
        });

        imvQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null or empty link, as when the account has no QR link, leaves the click with
                // no effect.
                if (linkQR != null && !linkQR.isEmpty()) {
                    DialogZoomQR dialogZoomQR = new DialogZoomQR(UpdateAccountInfoActivity.this, linkQR);
                    dialogZoomQR.show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Temporary photo files are removed before super.onDestroy, while imagePaths is still
        // filled.
        deleteTempImage();

        super.onDestroy();
    }

    /**
     * Deletes every file named by a value in imagePaths. Values that name no existing file, such
     * as URLs, are skipped by the exists() check. Both keys of a pair can hold the same path; the
     * second delete then finds no file and does nothing.
     */
    private void deleteTempImage() {

        if (imagePaths != null) {
            Object[] keys = imagePaths.values().toArray();

            for (Object key : keys) {

                if (key != null) {
                    String s = (String) key;
                    if (s != null) {
                        if (s.length() > 0) {
                            String path = s;
                            File file = new File(path);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks only the withdrawal data: first a picked bank, then a non-blank account number. The
     * else-if chain marks at most one field per call, and one toast covers any failure. Other form
     * fields are not validated here.
     */
    public boolean checkInput() {
        boolean isOK = true;
        if (bankLK == null) {
            isOK = false;
            edBankName.setError(getString(R.string.title_yc_chon_bank_lk));
        } else if (edSoTK.getText().toString().trim().isEmpty()) {
            isOK = false;
            edSoTK.setError(getString(R.string.title_yc_nhap_tk_lienket));
        } else {
            isOK = true;
        }
        if (!isOK) {
            Toast.makeText(this, getString(R.string.title_yc_kt_truong_du_lieu), Toast.LENGTH_SHORT).show();
        }

        return isOK;
    }

    /**
     * Each getter writes both keys of its pair before loading, so every pair starts equal and no
     * upload happens until a new photo is cropped.
     */
    private void getImage(AccountInfor obj) {
        getID1(obj);
        getID2(obj);
        getSignImage(obj);
        getAvatar(obj);
        getBHYTImage(obj);
    }

    private void getID1(AccountInfor obj) {
        imagePaths.put(sKey_ID1, obj.linkFrontIdCard);
        imagePaths.put(sKey_ID1_new, obj.linkFrontIdCard);
        if (obj.linkFrontIdCard != null && obj.linkFrontIdCard.length() > 0) {

            String url = "";
            if (obj.linkFrontIdCard.startsWith("https://") || obj.linkFrontIdCard.startsWith("http://")) {
                try {
                    url = obj.linkFrontIdCard;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                url = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), obj.linkFrontIdCard);
            }
            VMLog.e(TAG, "getID1 : url : " + url);
            Glide.with(this)
                    .setDefaultRequestOptions(requestOptions)
                    .load(url)
                    .into(imageViewID_Before);
        }
    }

    private void getID2(AccountInfor obj) {
        // Same rules as getID1, for the back of the ID card, loaded into imageViewID_After.
        imagePaths.put(sKey_ID2, obj.linkBackIdCard);
        imagePaths.put(sKey_ID2_new, obj.linkBackIdCard);
        if (obj.linkBackIdCard != null && obj.linkBackIdCard.length() > 0) {
            String urlBackImage = "";
            if (obj.linkBackIdCard.startsWith("https://") || obj.linkBackIdCard.startsWith("http://")) {
                try {
                    urlBackImage = obj.linkBackIdCard;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                urlBackImage = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), obj.linkBackIdCard);
            }
            Glide.with(this)
                    .setDefaultRequestOptions(requestOptions)
                    .load(urlBackImage)
                    .into(imageViewID_After);
        }
    }

    /**
     * Like getID1, but the avatar goes into both imageViewAvatar and imvAvatar2; setData later
     * starts fresh loads into imvAvatar2.
     */
    private void getAvatar(AccountInfor obj) {
        String urlAvatar;
        imagePaths.put(sKey_Avatar, obj.avatar);
        imagePaths.put(sKey_Avatar_new, obj.avatar);
        if (obj.avatar != null && obj.avatar.length() > 0) {
            if (obj.avatar.startsWith("https://") || obj.avatar.startsWith("http://")) {
                try {
                    urlAvatar = obj.avatar;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    urlAvatar = "";
                }
            } else {
                urlAvatar = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), obj.avatar);
            }
            if (urlAvatar.length() > 0) {
                Glide.with(UpdateAccountInfoActivity.this)
                        .setDefaultRequestOptions(requestOptions)
                        .load(urlAvatar)
                        .into(imageViewAvatar);

                Glide.with(UpdateAccountInfoActivity.this)
                        .setDefaultRequestOptions(requestOptions)
                        .load(urlAvatar)
                        .into(imvAvatar2);
            } else {
                Glide.with(UpdateAccountInfoActivity.this)
                        .setDefaultRequestOptions(requestOptions)
                        .load(R.drawable.ic_profile_user)
                        .into(imvAvatar2);
            }
        }
    }

    /**
     * Same URL rules as getID1, for the signature photo.
     */
    private void getSignImage(AccountInfor obj) {
        String urlSign;
        imagePaths.put(sKey_Sign, obj.linkSignature);
        imagePaths.put(sKey_Sign_new, obj.linkSignature);

        if (obj.linkSignature != null && obj.linkSignature.length() > 0) {
            if (obj.linkSignature.startsWith("https://") || obj.linkSignature.startsWith("http://")) {
                urlSign = obj.linkSignature;
            } else {
                urlSign = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), obj.linkSignature);
            }
            Glide.with(UpdateAccountInfoActivity.this)
                    .setDefaultRequestOptions(requestOptions)
                    .load(urlSign)
                    .into(imageViewSign);
        }
    }

    /**
     * Same URL rules as getID1, for the insurance card photo.
     */
    private void getBHYTImage(AccountInfor obj) {
        String urlSign;
        imagePaths.put(sKey_BHYT, obj.imageBHYT);
        imagePaths.put(sKey_BHYT_new, obj.imageBHYT);
        if (obj.imageBHYT != null && obj.imageBHYT.length() > 0) {
            if (obj.imageBHYT.startsWith("https://") || obj.imageBHYT.startsWith("http://")) {
                urlSign = obj.imageBHYT;
            } else {
                urlSign = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), obj.imageBHYT);
            }
            Glide.with(UpdateAccountInfoActivity.this)
                    .setDefaultRequestOptions(requestOptions)
                    .load(urlSign)
                    .into(imageViewBHYT);
        }
    }

    /**
     * Pads month and day to two digits and uses the year as given. (2001, 12, 7) gives
     * "2001-12-07", and (1990, 3, 15) gives "1990-03-15".
     */
    private String fomatTime(int y, int m, int d) {
        if (d < 10) {
            if (m < 10) {
                return "" + y + "-0" + m + "-0" + d;
            } else {
                return "" + y + "-" + m + "-0" + d;
            }
        }

        if (m < 10) {
            return "" + y + "-0" + m + "-" + d;
        } else {
            return "" + y + "-" + m + "-" + d;
        }
    }

    /**
     * Turns "yyyy-MM-dd" into "dd/MM/yyyy" when the first part is longer than the second, so
     * "1990-03-05" becomes "05/03/1990". "05-03-1990" comes back as is, since "05" is not longer
     * than "03". A null value, or text with fewer than two dashes, either throws inside the try or
     * skips the swap, and the input comes back unchanged.
     */
    private String convertTime(String timeInyyyyMMDD) {

        try {
            String[] arrTime = timeInyyyyMMDD.split("-");
            if (arrTime[0].length() > arrTime[1].length()) {
                timeInyyyyMMDD = arrTime[2] + "/" + arrTime[1] + "/" + arrTime[0];
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return timeInyyyyMMDD;
    }

    /**
     * Hides the loader, then treats a non-null object as an IbObject. For code "RE202001", the
     * code's description is used as a format string, filled with the digits left after stripping
     * every non-digit from tvAccount's text. For any other code, the dialog shows the code string
     * itself.
     */
    @Override
    public void handleMessErr(Object object) {
        hideLoadingScreen();
        if (object != null) {
            IbObject msgBase = (IbObject) object;
            String code = msgBase.msg.msgCode;
            String msgCode = getErrorCodeDescription(code);
            if (code.equals("RE202001")) {
                String mobile = tvAccount.getText().toString().replaceAll("\\D", "");
                showAlertDialog(null, String.format(msgCode, mobile));
            } else {
                showAlertDialog(null, code);
            }
        }
    }

    /**
     * Chooses the crop shape from the button that started the camera. ID-card captures use crCMND,
     * signature and avatar captures use crAvatar, and the insurance card keeps the crCMND default.
     * CropImageActivity gets the path as "data" and the crop type's ordinal as "data1", under
     * request code 2. A null or empty path shows an alert instead.
     */
    @Override
    public void handleTakePicture(String sPath) {
        if (sPath != null && !sPath.isEmpty()) {
            VMLog.d(TAG, "handleTakePicture idButtonClicked0 : " + sPath);
            VMLog.d(TAG, "handleTakePicture idButtonClicked : " + idButtonClicked);
            ImageUtils.CropType cropType = ImageUtils.CropType.crCMND;
            VMLog.e(TAG, "onClick : ==================> idButtonClicked2 : " + idButtonClicked);
            if (idButtonClicked == btnCapture_After.getId() || idButtonClicked == btnCapture_Before.getId()) {
                VMLog.e(TAG, "handleTakePicture : ==================> CMND");
                cropType = ImageUtils.CropType.crCMND;
            } else if (idButtonClicked == btnCaptureSign.getId() || idButtonClicked == btnGallerySign.getId() || idButtonClicked == btnCapture_Avatar.getId()) {
                VMLog.e(TAG, "handleTakePicture : ==================> Binh thuong");
                cropType = ImageUtils.CropType.crAvatar;
            }
            Intent intent = new Intent(UpdateAccountInfoActivity.this, CropImageActivity.class);
            intent.putExtra("data", sPath);
            intent.putExtra("data1", cropType.ordinal());
            startActivityForResult(intent, 2);
        } else {
            showAlertDialog(null, "Không chọn được ảnh");
        }
    }

    /**
     * Same hand-off as handleTakePicture, for gallery picks. ID-card gallery buttons use crCMND,
     * avatar and signature buttons use crAvatar, and the insurance card gallery keeps the crCMND
     * default.
     */
    @Override
    public void handleOpenGallery(String sPath) {
        if (sPath != null && !sPath.isEmpty()) {
            VMLog.d(TAG, "handleOpenGallery idButtonClicked0 : " + sPath);
            VMLog.d(TAG, "handleOpenGallery idButtonClicked : " + idButtonClicked);

            ImageUtils.CropType cropType = ImageUtils.CropType.crCMND;
            if (idButtonClicked == btnGalleryID_Before.getId() || idButtonClicked == btnGalleryID_After.getId()) {
                cropType = ImageUtils.CropType.crCMND;
                VMLog.d(TAG, "handleOpenGallery idButtonClicked111111 : " + sPath);
            } else if (idButtonClicked == btnCapture_Avatar.getId() || idButtonClicked == btnCaptureSign.getId() || idButtonClicked == btnGallerySign.getId() || idButtonClicked == btnGalleryID_Avatar.getId()) {
                VMLog.d(TAG, "handleOpenGallery idButtonClicked222222222 : " + sPath);
                cropType = ImageUtils.CropType.crAvatar;
            }

            VMLog.d(TAG, "handleOpenGallery cropType : " + cropType);
            Intent intent = new Intent(UpdateAccountInfoActivity.this, CropImageActivity.class);
            intent.putExtra("data", sPath);
            intent.putExtra("data1", cropType.ordinal());
            startActivityForResult(intent, 2);
        } else {
            showAlertDialog(null, "Không chọn được ảnh");
        }
    }

    @Override
    public void handleCropImage(String sPath) {
        VMLog.d(TAG, "handleCropImage idButtonClicked0 : " + sPath);
        VMLog.d(TAG, "handleCropImage idButtonClicked : " + idButtonClicked);
        if (idButtonClicked == btnGalleryID_After.getId() || idButtonClicked == btnCapture_After.getId()) {
            VMLog.d(TAG, "idButtonClicked1 : " + sPath);
            Glide.with(UpdateAccountInfoActivity.this)
                    .load("file://" + sPath)
                    .into(imageViewID_After);

            imagePaths.put(sKey_ID2_new, sPath);
            if (imagePaths.get(sKey_ID2) != null) {
                String newPath = "";
                if (!imagePaths.get(sKey_ID2).equalsIgnoreCase(imagePaths.get(sKey_ID2_new))) {
                    newPath = imagePaths.get(sKey_ID2_new);
                }

                if (newPath != null) {
                    if (newPath.length() > 0) {
                        VMLog.e(TAG, "buttonDoneOnClicked : add anh sau cmnd:" + newPath);

                        // uploadFileCMNDMatSau replaces both keys with the server name on success.
                        // On failure the pair stays different, and editInfor sends the older
                        // stored value.
                        uploadFileCMNDMatSau(newPath, DataFinal.accountInfor.id);
                    }
                }
            }

        } else if (idButtonClicked == btnGalleryID_Before.getId() || idButtonClicked == btnCapture_Before.getId()) {
            VMLog.d(TAG, "idButtonClicked2 : " + sPath);
            Glide.with(UpdateAccountInfoActivity.this)
                    .load("file://" + sPath)
                    .into(imageViewID_Before);

            imagePaths.put(sKey_ID1_new, sPath);
            if (imagePaths.get(sKey_ID1) != null) {
                String newPath = "";
                if (!imagePaths.get(sKey_ID1).equalsIgnoreCase(imagePaths.get(sKey_ID1_new))) {
                    newPath = imagePaths.get(sKey_ID1_new);
                }
                if (newPath != null) {
                    if (newPath.length() > 0) {
                        VMLog.e(TAG, "buttonDoneOnClicked : add anh truoc cmnd:" + newPath);
                        // Same pattern for the front of the ID card, through
                        // uploadFileCMNDMatTruoc.
                        uploadFileCMNDMatTruoc(newPath, DataFinal.accountInfor.id);
                    }
                }
            }
        } else if (idButtonClicked == btnCaptureSign.getId() || idButtonClicked == btnGallerySign.getId()) {
            VMLog.d(TAG, "idButtonClicked3 : " + sPath);
            Glide.with(UpdateAccountInfoActivity.this)
                    .load("file://" + sPath)
                    .into(imageViewSign);

            // The signature branch only records the new local path. No upload is started from
            // here; buttonDoneOnClicked uploads it before the form is sent.
            imagePaths.put(sKey_Sign_new, sPath);
        } else if (idButtonClicked == btnCaptureBHYT.getId() || idButtonClicked == btnGalleryBHYT.getId()) {
            VMLog.d(TAG, "idButtonClicked31 : " + sPath);
            VMLog.d(TAG, "idButtonClicked32 : " + imagePaths.get(sKey_BHYT));
            Glide.with(UpdateAccountInfoActivity.this)
                    .load("file://" + sPath)
                    .into(imageViewBHYT);

            imagePaths.put(sKey_BHYT_new, sPath);
            if (imagePaths.get(sKey_BHYT) != null) {
                String newPath = "";
                if (!imagePaths.get(sKey_BHYT).equalsIgnoreCase(imagePaths.get(sKey_BHYT_new))) {
                    newPath = imagePaths.get(sKey_BHYT_new);
                }
                if (newPath != null) {
                    if (newPath.length() > 0) {
                        VMLog.e(TAG, "buttonDoneOnClicked : add anh imageBHYT:" + newPath);
                        // uploadFileBHYT also writes the result into
                        // DataFinal.accountInfor.imageBHYT and resets both keys; it does not
                        // submit the form.
                        uploadFileBHYT(newPath, DataFinal.accountInfor.id);
                    }
                }
            }
        } else if (idButtonClicked == btnCapture_Avatar.getId() || idButtonClicked == btnGalleryID_Avatar.getId()) {
            VMLog.d(TAG, "idButtonClicked4 : " + sPath);
            Glide.with(UpdateAccountInfoActivity.this)
                    .load("file://" + sPath)
                    .into(imageViewAvatar);
            Glide.with(UpdateAccountInfoActivity.this)
                    .load("file://" + sPath)
                    .into(imvAvatar2);

            imagePaths.put(sKey_Avatar_new, sPath);
            // The avatar check also passes when the stored value is null, so a first avatar is
            // uploaded too; uploadFileAvatar then sets both keys to the server result.
            if (imagePaths.containsKey(sKey_Avatar) && imagePaths.containsKey(sKey_Avatar_new)) {
                String newPath = "";
                String oldPath = imagePaths.get(sKey_Avatar);
                if (oldPath == null || !oldPath.equalsIgnoreCase(imagePaths.get(sKey_Avatar_new))) {
                    newPath = imagePaths.get(sKey_Avatar_new);
                }
                if (newPath != null) {
                    if (newPath.length() > 0) {
                        VMLog.e(TAG, "buttonDoneOnClicked : add anh avatar:" + newPath);
                        uploadFileAvatar(newPath, DataFinal.accountInfor.id);
                    }
                }
            }
        }
    }


    /**
     * Returns false at the first photo with no stored value, checking front ID, back ID, signature
     * and insurance card in that order, with one alert each time. The avatar is not required.
     */
    public boolean checkImage() {
        if (imagePaths.get(sKey_ID1) == null || imagePaths.get(sKey_ID1).length() == 0) {
            showAlertDialog(null, getString(R.string.reg_image_id1_empty));
            return false;
        }
        if (imagePaths.get(sKey_ID2) == null || imagePaths.get(sKey_ID2).length() == 0) {
            showAlertDialog(null, getString(R.string.reg_image_id2_empty));
            return false;
        }
        if (imagePaths.get(sKey_Sign) == null || imagePaths.get(sKey_Sign).length() == 0) {
            showAlertDialog(null, getString(R.string.reg_image_sign1));
            return false;
        }
        if (imagePaths.get(sKey_BHYT) == null || imagePaths.get(sKey_BHYT).length() == 0) {
            showAlertDialog(null, getString(R.string.reg_image_sign1));
            return false;
        }

        return true;
    }

    /**
     * When the success dialog is dismissed, the local VMImages folder is deleted and the screen
     * closes. Above Android 10 (SDK_INT > Q) the folder sits in the app's external files
     * directory; otherwise it is under the shared external storage root.
     */
    private void alertSuccess(String msg) {
        AlertDialog alertDialog = new AlertDialog(msg, new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean cancelled) {
                String path;
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    path = getApplicationContext().getExternalFilesDir(null) + File.separator
                            + "VMImages";
                } else {
                    path = Environment.getExternalStorageDirectory()
                            + File.separator + "VMImages";
                }

                //delete folder VMImages
                File fileVMImages = new File(path);
                delete(fileVMImages);

                onBackPressed();
            }
        });

        alertDialog.show(getSupportFragmentManager(), "alertSuccess");
    }

    @Override
    public void buttonDoneOnClicked(String sToken) {
        // Every submit ends here: the verification callbacks, handleTinNhanResponse and the
        // signature upload. The base implementation runs first. The sToken argument goes only to
        // the base, and the request uses sTokenInput instead.
        super.buttonDoneOnClicked(sToken);

        VMLog.e(TAG, "buttonDoneOnClicked : ====================> START");
        // Failed checks scroll the form back to the top. The scroll is posted, so it runs after
        // the current frame.
        if (!checkInput()) {
            if (scrollView != null) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.setScrollY(0);
                    }
                });
            }
            return;
        }
        // A newly picked signature is uploaded first; uploadFileChuKiCaNhan then submits again.
        String sSignNew = imagePaths.get(sKey_Sign_new);
        // Example: a stored "sig.png" and a new local crop path differ, so the upload runs and
        // this call returns. The upload's callback sets both keys to one value, so the next pass
        // skips this step. A new value that is equal or null goes straight to editInfor.
        if (sSignNew != null && !sSignNew.equalsIgnoreCase(imagePaths.get(sKey_Sign))) {
            uploadFileChuKiCaNhan(sSignNew, DataFinal.accountInfor.id);
            return;
        }
        VMLog.e(TAG, "buttonDoneOnClicked : editInfor");
        try {
            // The UnsupportedEncodingException declared by editInfor is caught and ignored.
            editInfor();
        } catch (UnsupportedEncodingException e) {

        }
    }

    /**
     * Builds the request from the current view contents and state fields, posts it to the editAcc1
     * endpoint, and on msgCode 1 copies the submitted values into DataFinal.accountInfor before
     * showing the success dialog. Photo fields take the stored base keys of imagePaths, so a local
     * crop path is never sent; only a finished upload changes them.
     */
    private void editInfor() throws UnsupportedEncodingException {
        showLoadingScreen();
        final ThongTinViEdit info = new ThongTinViEdit();
        info.nameAlias = nameAlias.getText().toString().trim();
        info.acc_name = fullName.getText().toString().trim();
        info.dateIdCard = sDateIdCard;
        info.placeIdCard = placeIdCard.getText().toString().trim();
        info.valueBHYT = edBHYT.getText().toString().trim();
        info.birthday = sBirthday;
        info.idCard = idCard.getText().toString();
        // The radio buttons decide gender at submit time, overriding the value parsed in setData.
        if(rbMale.isChecked()) {
            gioiTinh = "1";
        } else {
            gioiTinh = "0";
        }
        // Packs address, gender and nationality in the format setData parses: "12 Le Loi", male
        // and "VN" become "12 Le Loi___gt:1___qg:VN". quocTich must not be null here.
        info.home = address.getText().toString().trim() + "___gt:" + gioiTinh + "___qg:" + quocTich.getCode();
        info.email = email.getText().toString();
        info.phone = edPhone.getText().toString();
        info.phoneAuthenticate = edPhone.getText().toString();
        info.otpConfirm = sMaOTPConfirm;
        info.typeAuthenticate = nIndexButton;
        info.token = sTokenInput;

        info.avatar = imagePaths.get(sKey_Avatar);
        info.linkBackIdCard = imagePaths.get(sKey_ID2);
        info.linkFrontIdCard = imagePaths.get(sKey_ID1);
        info.linkSignature = imagePaths.get(sKey_Sign);
        info.imageBHYT = imagePaths.get(sKey_BHYT);
        info.maSoThue = edMaSoThueDN.getText().toString().trim();
        info.diaChiDoanhNghiep = edDiaChiDN.getText().toString().trim();
        info.tenDoanhNghiep = edTenDNHoaDon.getText().toString().trim();
        info.id = DataFinal.accountInfor.id;
        info.appId = GMCUtil.APP_ID;
        VMLog.d(TAG, "info.acc_name : " + info.acc_name);
        // Reuses the id of an existing withdrawal account so the request refers to the same
        // record; with none, objRutTien.id is left unset.
        if (DataFinal.accountInfor.tKRutTien != null && DataFinal.accountInfor.tKRutTien.id != null) {
            objRutTien.id = DataFinal.accountInfor.tKRutTien.id;
        }
        // The owner name is the full name run through AccentRemover.removeAccent, with hyphens
        // then turned into spaces.
        objRutTien.AccOwnerName = AccentRemover.removeAccent(fullName.getText().toString().trim()).replaceAll("-", " ");
        objRutTien.BankNumber = edSoTK.getText().toString().trim();
        objRutTien.phoneOwner = DataFinal.accountInfor.id;
        objRutTien.token = sTokenInput;
        objRutTien.otpConfirm = sMaOTPConfirm;
        objRutTien.typeAuthenticate = nIndexButton;
        objRutTien.appId = GMCUtil.APP_ID;
        // type is set to 4 on every submit from this screen.
        objRutTien.type = 4;
        info.tKRutTien = objRutTien;
        // Writes accBank in the "SMS-number" form that setData splits, for example "ABC-0123456".
        // bankLK is non-null here because checkInput passed in buttonDoneOnClicked.
        info.accBank = bankLK.SMS + "-" + edSoTK.getText().toString().trim();

        String dsSDT = "";
        // Joins recipients as "phone#name" with commas and drops the last comma. ("0901", "An")
        // and ("0902", "Binh") give "0901#An,0902#Binh"; an empty list sends "".
        if (!listNguoiNhan.isEmpty()) {
            for (int i = 0; i < listNguoiNhan.size(); i++) {
                dsSDT += listNguoiNhan.get(i).sdt + "#" + listNguoiNhan.get(i).tenHienThi + ",";
            }
            if (dsSDT.endsWith(",")) {
                dsSDT = dsSDT.substring(0, dsSDT.length() - 1);
            }
        }
        info.dsTKNhanThongBaoBienDongSoDu = dsSDT;

        VMLog.d(TAG, "input edit info : " + info.id);
        // The body is the Gson JSON of info. The response goes through TienIch.giaiMaDuLieu before
        // it is parsed as RootMessResult.
        NetworkRequest.INSTANCE.callPostRequest(this, NetworkRequest.INSTANCE.getROOT_URL() + "editAcc1", info.toString(), new NetworkRequestListener() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onSuccess(String data) {
                VMLog.d(TAG, "editInfor : kq=" + data);
                try {
                    String descryptResult = TienIch.giaiMaDuLieu(data);
                    VMLog.d(TAG, "transactionMoney : " + descryptResult);
                    Gson gson = new Gson();
                    RootMessResult result = gson.fromJson(descryptResult, RootMessResult.class);
                    VMLog.d(TAG, "RootMessResult : " + result.toString());
                    if (result != null) {
                        // msgCode 1 is success: the shared account object takes the submitted
                        // values, so later reads of DataFinal.accountInfor see the edit. Code 26
                        // offers to open the login screen along with the server message. Any other
                        // code shows msgContent.
                        if (result.msgCode == 1) {
                            DataFinal.accountInfor.nameAlias = nameAlias.getText().toString();
                            DataFinal.accountInfor.acc_name = fullName.getText().toString();
                            DataFinal.accountInfor.dateIdCard = sDateIdCard;
                            DataFinal.accountInfor.placeIdCard = placeIdCard.getText().toString();
                            DataFinal.accountInfor.birthday = sBirthday;
                            DataFinal.accountInfor.accBank = info.accBank;
                            DataFinal.accountInfor.idCard = idCard.getText().toString();
                            DataFinal.accountInfor.home = info.home;
                            DataFinal.accountInfor.email = email.getText().toString();
                            DataFinal.accountInfor.phone = edPhone.getText().toString();
                            DataFinal.accountInfor.phoneAuthenticate = edPhone.getText().toString();
                            DataFinal.accountInfor.tKRutTien = objRutTien;
                            DataFinal.accountInfor.linkBackIdCard = info.linkBackIdCard;
                            DataFinal.accountInfor.linkFrontIdCard = info.linkFrontIdCard;
                            DataFinal.accountInfor.linkSignature = info.linkSignature;
                            DataFinal.accountInfor.avatar = info.avatar;
                            DataFinal.accountInfor.valueBHYT = info.valueBHYT;
                            DataFinal.accountInfor.imageBHYT = info.imageBHYT;
                            DataFinal.accountInfor.maSoThue = info.maSoThue;
                            DataFinal.accountInfor.diaChiDoanhNghiep = info.diaChiDoanhNghiep;
                            DataFinal.accountInfor.tenDoanhNghiep = info.tenDoanhNghiep;
                            DataFinal.accountInfor.dsTKNhanThongBaoBienDongSoDu = info.dsTKNhanThongBaoBienDongSoDu;

                            VMLog.d(TAG, "DataFinal.accountInfor.tKRutTien : " + DataFinal.accountInfor.tKRutTien);
                            alertSuccess(getString(R.string.place_register_thay_doi_duoc_thiet_bi));
                        } else if(result.msgCode == 26) {
                            showConfirmLoginAlertDialog(UpdateAccountInfoActivity.this, result.msgContent,
                                    getString(R.string.ok),
                                    getString(R.string.neutral_button_label),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(UpdateAccountInfoActivity.this, LoginMainActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                        } else {
                            showAlertDialog(null, result.msgContent);
                        }
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                    // Any exception while decoding or parsing resets the inherited bLayMaConfirm
                    // and isRunningTimer flags; no dialog is shown.
                    bLayMaConfirm = false;
                    isRunningTimer = false;
                }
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

    private void uploadFileAvatar(String fileName, String userName) {
        if (fileName.startsWith("https://") || fileName.startsWith("http://")) {
            buttonDoneOnClicked(sTokenInput);
        } else {
            NetworkRequest.INSTANCE.uploadImages(this, userName, fileName, new NetworkRequestListener() {
                @Override
                public void onError(String error) {
                    VMLog.e(TAG, "uploadFileAvatar error=" + error);
                }

                @Override
                public void onSuccess(String data) {
                    VMLog.e(TAG, "avatar kq=" + data);
                    try {
                        Gson gson = new Gson();
                        RootMessResult mRes = gson.fromJson(data, RootMessResult.class);
                        if (mRes != null) {
                            if (mRes.msgCode == 1) {
                                imagePaths.put(sKey_Avatar, mRes.result.toString());
                                imagePaths.put(sKey_Avatar_new, mRes.result.toString());
                            }
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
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
     * Same flow as uploadFileAvatar for the ID front, updating sKey_ID1 and sKey_ID1_new.
     */
    private void uploadFileCMNDMatTruoc(String fileName, String userName) {
        if (fileName.startsWith("https://") || fileName.startsWith("http://")) {
            buttonDoneOnClicked(sTokenInput);
        } else {
            NetworkRequest.INSTANCE.uploadImages(this, userName, fileName, new NetworkRequestListener() {
                @Override
                public void onError(String error) {
                    VMLog.e(TAG, "uploadFileCMNDMatTruoc error=" + error);
                }

                @Override
                public void onSuccess(String data) {
                    VMLog.e(TAG, "uploadFileCMNDMatTruoc kq=" + data);
                    try {

                        Gson gson = new Gson();
                        RootMessResult mRes = gson.fromJson(data, RootMessResult.class);
                        if (mRes != null) {
                            if (mRes.msgCode == 1) {
                                imagePaths.put(sKey_ID1, mRes.result.toString());
                                imagePaths.put(sKey_ID1_new, mRes.result.toString());
                            }
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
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
     * Same flow as uploadFileAvatar for the ID back, updating sKey_ID2 and sKey_ID2_new.
     */
    private void uploadFileCMNDMatSau(String fileName, String userName) {
        if (fileName.startsWith("https://") || fileName.startsWith("http://")) {
            buttonDoneOnClicked(sTokenInput);
        } else {
            NetworkRequest.INSTANCE.uploadImages(this, userName, fileName, new NetworkRequestListener() {
                @Override
                public void onError(String error) {
                    VMLog.e(TAG, "uploadFileCMNDMatSau error=" + error);
                }

                @Override
                public void onSuccess(String data) {
                    VMLog.e(TAG, "uploadFileCMNDMatSau kq=" + data);
                    try {

                        Gson gson = new Gson();
                        RootMessResult mRes = gson.fromJson(data, RootMessResult.class);
                        if (mRes != null) {
                            if (mRes.msgCode == 1) {
                                imagePaths.put(sKey_ID2, mRes.result.toString());
                                imagePaths.put(sKey_ID2_new, mRes.result.toString());
                            }
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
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
     * Part of the submit chain started by buttonDoneOnClicked. On a successful response, the
     * returned name goes into DataFinal.accountInfor.linkSignature. Whatever the parse result,
     * both signature keys are then set to that field and the form is submitted again, so a
     * rejected upload submits with the previously stored signature. onError does not resubmit.
     */
    private void uploadFileChuKiCaNhan(String fileName, String userName) {
        if (fileName.startsWith("https://") || fileName.startsWith("http://")) {
            buttonDoneOnClicked(sTokenInput);
        } else {
            NetworkRequest.INSTANCE.uploadImages(this, userName, fileName, new NetworkRequestListener() {
                @Override
                public void onError(String error) {
                    VMLog.e(TAG, "uploadFileCMNDMatSau error=" + error);
                }

                @Override
                public void onSuccess(String data) {
                    VMLog.e(TAG, "kq=" + data);
                    try {

                        Gson gson = new Gson();
                        RootMessResult mRes = gson.fromJson(data, RootMessResult.class);
                        if (mRes != null) {
                            if (mRes.msgCode == 1) {
                                DataFinal.accountInfor.linkSignature = mRes.result.toString();
                            }
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    imagePaths.put(sKey_Sign, DataFinal.accountInfor.linkSignature);
                    imagePaths.put(sKey_Sign_new, DataFinal.accountInfor.linkSignature);
                    buttonDoneOnClicked(sTokenInput);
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
     * Like the signature upload, the result goes into DataFinal.accountInfor.imageBHYT and both
     * insurance keys are set from it, so a rejected upload reverts the pair to the earlier stored
     * value. Unlike the signature upload, the form is not submitted afterwards.
     */
    private void uploadFileBHYT(String fileName, String userName) {
        if (fileName.startsWith("https://") || fileName.startsWith("http://")) {
            buttonDoneOnClicked(sTokenInput);
        } else {
            NetworkRequest.INSTANCE.uploadImages(this, userName, fileName, new NetworkRequestListener() {
                @Override
                public void onError(String error) {
                    VMLog.e(TAG, "uploadFileCMNDMatSau error=" + error);
                }

                @Override
                public void onSuccess(String data) {
                    VMLog.e(TAG, "kq=" + data);
                    try {

                        Gson gson = new Gson();
                        RootMessResult mRes = gson.fromJson(data, RootMessResult.class);
                        if (mRes != null) {
                            if (mRes.msgCode == 1) {
                                DataFinal.accountInfor.imageBHYT = mRes.result.toString();
                            }
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    imagePaths.put(sKey_BHYT, DataFinal.accountInfor.imageBHYT);
                    imagePaths.put(sKey_BHYT_new, DataFinal.accountInfor.imageBHYT);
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

    @Override
    public void handleTinNhanResponse(String txt) {
        super.handleTinNhanResponse(txt);

        VMLog.d(TAG, "handleTinNhanResponse : msg received");
        // The first six characters, trimmed, are taken as the OTP, so txt must hold at least six
        // characters; "123456 is your code" gives "123456". The code is shown in layoutThanhToan,
        // and the form is submitted with whatever nIndexButton and sTokenInput the last
        // verification callback left.
        sMaOTPConfirm = txt.substring(0, 6).trim();
        layoutThanhToan.setSMSCode(sMaOTPConfirm);
        buttonDoneOnClicked("");
    }

    /**
     * This is the editAcc1 request body, serialized whole by Gson. By default Gson omits null
     * fields, and VMApp and CynelinMH are always sent as 1.
     */
    public static class ThongTinViEdit {
        public String nameAlias;
        public String acc_name;
        public String dateIdCard;
        public String placeIdCard;
        public String birthday;
        public String idCard;
        /**
         * Packed by editInfor as "address___gt:G___qg:CODE".
         */
        public String home;
        public String email;
        public String phone;
        public String phoneAuthenticate;
        public String id;
        public String token;
        public String linkFrontIdCard;
        public String linkBackIdCard;
        public String linkSignature;
        public String otpConfirm;
        public String avatar;
        /**
         * "SMS-number" of the withdrawal bank account, for example "ABC-0123456".
         */
        public String accBank;
        public String valueBHYT;
        public String imageBHYT;
        public String companyCode;
        public String companyName;
        public String maSoThue;
        public String diaChiDoanhNghiep;
        public String tenDoanhNghiep;
        /**
         * Recipients as "phone#name" items joined by commas.
         */
        public String dsTKNhanThongBaoBienDongSoDu;
        /**
         * Serialized as a nested JSON object holding the withdrawal-account fields that editInfor
         * fills.
         */
        public ObjectAddNewAccUsedInput tKRutTien;
        /**
         * Copied from nIndexButton: 0 for fingerprint, token or face, and 4 for SIM CA.
         */
        public int typeAuthenticate;
        public int VMApp = 1;
        public int CynelinMH = 1;
        public String imageCompany1;
        public String imageCompany2;
        public String dsLap;
        public String dsDuyet;
        public String walletId;
        public String walletLogin;
        public String nameRepresent;
        /**
         * As primitives, appId, typeAuthenticate and hienThiNoiDungThanhToanQR are always written,
         * unlike String fields left null. appId comes from GMCUtil.APP_ID.
         */
        public int appId;
        public int hienThiNoiDungThanhToanQR;

        /**
         * The JSON returned here is the editAcc1 request body.
         */
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Holder for a numeric result code and its text, the same pair editInfor reads from
     * RootMessResult.
     */
    public class MessOtp {

        public int msgCode;
        public String msgContent;
    }

    /**
     * Lists names in listCountry order, so the clicked index maps straight back to its country,
     * and -1 starts with nothing checked. The pick becomes quocTich, whose code editInfor packs
     * into home, and the dialog then closes.
     */
    void showDialogSelectCountry() {
        ArrayList<String> listCharSequence = new ArrayList<>();
        for(VIDObjectModel.ObjectCountry qg : listCountry) {
            listCharSequence.add(qg.getName());
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_quoc_tich).replace("(", ""));
        builder.setSingleChoiceItems(listCharSequence.toArray(
                new String[listCharSequence.size()]), -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                quocTich = listCountry.get(which);
                edQuocTich.setText(quocTich.getName());
                dialog.dismiss();
            }
        });

        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }
}
