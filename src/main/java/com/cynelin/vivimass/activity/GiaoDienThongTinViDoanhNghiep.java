/*
 * Lets a user edit a business wallet's company details and three images, then saves them to the
 * server after a signing step chosen in the payment layout. initViews fills the form from the
 * shared DataFinal.accountInfor and seeds imagePaths and sLinkImage1..3 with the same server image
 * ids, so a slot counts as changed only once a crop puts a local file path into imagePaths. A pick
 * or capture records the tapped button in idButtonClick, which later picks both the crop shape and
 * the slot that the cropped file fills. Saving runs buttonDoneOnClicked, which uploads changed
 * slots one at a time and re-enters itself after each success, then posts the edit. On success the
 * edited values are copied back into DataFinal.accountInfor and the screen closes.
 */
package com.cynelin.vivimass.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.UpdateAccountInforBaseActivity;
import com.cynelin.vivimass.common.Common;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.ImageUtils;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.common.VVCommon;
import com.cynelin.vivimass.model.RootMessResult;
import com.cynelin.vivimass.model.ThongTinViEdit;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.LayoutThanhToan;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Relies on the base activity for the picker and crop callbacks, the alert and loading helpers,
 * mPrefs and the shared fields sTokenInput, typeAutho, bLayMaConfirm and isRunningTimer.
 */
public class GiaoDienThongTinViDoanhNghiep extends UpdateAccountInforBaseActivity {

    private Handler handler;

    private String TAG = "GiaoDienThongTinViDoanhNghiep";

    private int nType;

    private TextView tvMaDoanhNghiep;
    private EditText edTenDoanhNghiep;
    private EditText edNameAlias;
    private EditText edSDT;
    private EditText edEmail;
    private EditText edNguoiDaiDien;
    private EditText edLapGD;
    private EditText edDuyetGD;
    private EditText edMaSoThueDN;
    private EditText edDiaChiDN;
    private EditText edTenDNHoaDon;

    private ImageView imgTruoc;
    private ImageView imgSau;
    private ImageView imgAvatar;

    private LayoutThanhToan layoutThanhToan;

    private ImageView imvHinhNen;

    private int nIndexButton = 0;

    /**
     * When true, buttonDoneOnClicked blanks sTokenInput before editInfo. It is reset to false when
     * the request errors, when the server answers with a code other than 1 or 26, when the reply
     * cannot be parsed, or when editInfo throws.
     */
    private boolean bNhanTinNhan = false;
    /**
     * Maps each slot key to that slot's current image: either the server id copied from
     * accountInfor or the local path of a newly cropped file. buttonDoneOnClicked compares these
     * values with sLinkImage1..3 to find the slots that need uploading.
     */
    private HashMap<String, String> imagePaths;
    /**
     * Sent as otpConfirm in editInfo; every signing path in initViews clears it before saving.
     */
    private String sMaOTPConfirm = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews looks up views from this layout, so it must run after setContentView.
        setContentView(R.layout.activity_thong_tin_vi_doanh_nghiep);
        initViews();
    }

    public void initViews() {
        layoutThanhToan = (LayoutThanhToan) findViewById(R.id.activity_update_info_layoutThanhToan);

        imvHinhNen = findViewById(R.id.frmGiaoDienChinh);
        // An empty stored path means no background was chosen, so the bundled drawable is shown
        // instead.
        String duongDanHinhNen = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), "");
        if (duongDanHinhNen.isEmpty()) {
            Glide.with(this).load(R.drawable.bg_home).into(imvHinhNen);
        } else
            Glide.with(this).load(duongDanHinhNen).into(imvHinhNen);

        VMLog.d(TAG, "vi dn info : " + DataFinal.accountInfor.toString());
        // Must exist before the resize runnable below, which writes the slot ids into it.
        imagePaths = new HashMap<>();
        tvMaDoanhNghiep = (TextView) findViewById(R.id.thong_tin_vi_doanh_nghiep_tv_madn);
        // Null account fields are skipped, so the view keeps whatever text the layout gives it.
        if (DataFinal.accountInfor.companyCode != null) {
            tvMaDoanhNghiep.setText(DataFinal.accountInfor.companyCode);
        }
        edTenDoanhNghiep = (EditText) findViewById(R.id.thong_tin_vi_doanh_nghiep_tv_tendn);
        if (DataFinal.accountInfor.companyName != null) {
            edTenDoanhNghiep.setText(DataFinal.accountInfor.companyName);
        }
        edSDT = (EditText) findViewById(R.id.thong_tin_vi_doanh_nghiep_tv_sdt);
        // Unlike the guarded fields, these are set even when the value is null, and TextView shows
        // a null value as empty text.
        edSDT.setText(DataFinal.accountInfor.phoneAuthenticate);

        edEmail = (EditText) findViewById(R.id.thong_tin_vi_doanh_nghiep_tv_email);
        edEmail.setText(DataFinal.accountInfor.email);

        edLapGD = (EditText) findViewById(R.id.thong_tin_vi_doanh_nghiep_tv_lapgd);
        edDuyetGD = (EditText) findViewById(R.id.thong_tin_vi_doanh_nghiep_tv_duyetgd);

        edLapGD.setText(DataFinal.accountInfor.dsLap);
        edDuyetGD.setText(DataFinal.accountInfor.dsDuyet);

        edTenDNHoaDon = (EditText) findViewById(R.id.edit_vi_ed_ten_doanh_nghiep_hoa_don);
        edMaSoThueDN = (EditText) findViewById(R.id.edit_vi_ed_ma_so_thue_doanh_nghiep);
        edDiaChiDN = (EditText) findViewById(R.id.edit_vi_ed_dia_chi_doanh_nghiep);

        if (DataFinal.accountInfor.maSoThue != null) {
            edMaSoThueDN.setText(DataFinal.accountInfor.maSoThue);
        }
        if (DataFinal.accountInfor.diaChiDoanhNghiep != null) {
            edDiaChiDN.setText(DataFinal.accountInfor.diaChiDoanhNghiep);
        }
        if (DataFinal.accountInfor.tenDoanhNghiep != null) {
            edTenDNHoaDon.setText(DataFinal.accountInfor.tenDoanhNghiep);
        }

        imgTruoc = (ImageView) findViewById(R.id.thong_tin_vi_doanh_nghiep_imageView1);
        imgSau = (ImageView) findViewById(R.id.thong_tin_vi_doanh_nghiep_imageView2);
        imgAvatar = (ImageView) findViewById(R.id.thong_tin_vi_doanh_nghiep_imageView3);

        // initViews runs from onCreate on the main thread, so runOnUiThread runs this at once
        // rather than later. Any exception is only logged, so the rest of the form is still wired
        // up.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    resizeImageLayout();
                } catch (Exception e) {
                    VMLog.e(TAG, "run : e : " + e.getMessage());
                }

            }
        });

        edNguoiDaiDien = (EditText) findViewById(R.id.thong_tin_vi_doanh_nghiep_tv_ten_dai_dien);
        edNguoiDaiDien.setText(DataFinal.accountInfor.nameRepresent);

        edNameAlias = (EditText) findViewById(R.id.activity_update_info_tv_namealias);
        if (DataFinal.accountInfor.nameAlias != null) {
            edNameAlias.setText(DataFinal.accountInfor.nameAlias);
        }

        // All six pick and capture buttons share btnImageClick, which tells them apart by view id.
        LinearLayout layoutGallery1 = (LinearLayout) findViewById(R.id.thong_tin_vi_doanh_nghiep_btnGallery1);
        LinearLayout layoutCapture1 = (LinearLayout) findViewById(R.id.thong_tin_vi_doanh_nghiep_btnCapture1);
        LinearLayout layoutGallery2 = (LinearLayout) findViewById(R.id.thong_tin_vi_doanh_nghiep_btnGallery2);
        LinearLayout layoutCapture2 = (LinearLayout) findViewById(R.id.thong_tin_vi_doanh_nghiep_btnCapture2);
        LinearLayout layoutGallery3 = (LinearLayout) findViewById(R.id.thong_tin_vi_doanh_nghiep_btnGallery3);
        LinearLayout layoutCapture3 = (LinearLayout) findViewById(R.id.thong_tin_vi_doanh_nghiep_btnCapture3);

        layoutGallery1.setOnClickListener(btnImageClick);
        layoutGallery2.setOnClickListener(btnImageClick);
        layoutCapture1.setOnClickListener(btnImageClick);
        layoutCapture2.setOnClickListener(btnImageClick);
        layoutCapture3.setOnClickListener(btnImageClick);
        layoutGallery3.setOnClickListener(btnImageClick);

        // The action bar works as a back button.
        findViewById(R.id.update_account_action_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Each signing callback validates the form first. An empty value hands control back to
        // layoutThanhToan so it can collect one. A non-empty value starts a save.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(String mVanTay) {
                VMLog.d("hungkm", "layoutThanhToan clickVanTay : " + mVanTay);

                // When checkInput fails, nothing is saved and the invalid fields show their
                // errors.
                if (checkInput()) {
                    if (mVanTay.isEmpty()) {
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        // The fingerprint value becomes the token that editInfo sends.
                        sTokenInput = mVanTay;
                        sMaOTPConfirm = "";
                        // The first call passes an empty string. Later re-entries from the upload
                        // callbacks pass sTokenInput instead.
                        buttonDoneOnClicked("");
                    }
                }

            }

            @Override
            public void clickToken(String mToken) {
                VMLog.d("hungkm", "layoutThanhToan clickToken : " + mToken);

                if (checkInput()) {
                    if (!mToken.isEmpty()) {
                        nIndexButton = 0;
                        sTokenInput = mToken;
                        sMaOTPConfirm = "";
                        buttonDoneOnClicked("");
                    } else {
                        layoutThanhToan.clickToken();
                    }
                }
            }

            @Override
            public void clickSimCA(String mSimCA) {
                VMLog.d("hungkm", "layoutThanhToan clickPKI : " + mSimCA);

                if (checkInput()) {
                    if (!mSimCA.isEmpty()) {
                        // For SIM CA the callback value is only checked for emptiness, and the
                        // token is cleared rather than set from it.
                        nIndexButton = 4;
                        sMaOTPConfirm = "";
                        sTokenInput = "";
                        buttonDoneOnClicked("");
                    } else {
                        layoutThanhToan.clickSIMCA();
                    }
                }
            }

            @Override
            public void clickSMS(String mSMS) {
                VMLog.d("hungkm", "layoutThanhToan clickSMS : " + mSMS);
                // Only validates the form and shows field errors. This path starts no save.
                checkInput();
            }

            @Override
            public void clickPKI(String mPKI) {
                VMLog.d("hungkm", "layoutThanhToan clickPKI : " + mPKI);
                checkInput();
            }

            @Override
            public void clickKhuonMat(String mVanTay) {
                VMLog.d("hungkm", "layoutThanhToan clickKhuonMat : " + mVanTay);

                if (checkInput()) {
                    if (mVanTay.isEmpty()) {
                        // An empty face value calls clickVanTay, the same hand-back the
                        // fingerprint path uses.
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = mVanTay;
                        sMaOTPConfirm = "";
                        buttonDoneOnClicked("");
                    }
                }
            }
        });
    }

    /**
     * Sizes the three image views to the screen and loads the current server images into them. The
     * same server ids are written into both imagePaths and sLinkImage1..3, so buttonDoneOnClicked
     * sees every slot as unchanged until a crop replaces a path.
     */
    void resizeImageLayout() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Image width is the screen width minus 16dp converted to pixels. For example, with a
        // 1080px screen and a conversion result of 48px, the width is 1032px.
        int cxImage = displayMetrics.widthPixels - Common.convertDiptoPix(16, getApplicationContext());

        // chieu cao anh cmnd
        int cyCmndCMND = cxImage * ImageUtils.getInfoImageByType(ImageUtils.CropType.crCMND)[1] / ImageUtils.getInfoImageByType(ImageUtils.CropType.crCMND)[0];

        // chieu cao anh A4
        int cyCmndA4 = cxImage * ImageUtils.getInfoImageByType(ImageUtils.CropType.crA4)[1] / ImageUtils.getInfoImageByType(ImageUtils.CropType.crA4)[0];

        // Height is width × ratio[1] / ratio[0]. The multiplication comes first, so the integer
        // division loses less precision. Both document slots use the A4 ratio.
        imgTruoc.getLayoutParams().height = cyCmndA4;
        imgSau.getLayoutParams().height = cyCmndA4;
        // The avatar view is given a height equal to its width.
        imgAvatar.getLayoutParams().height = cxImage;

        // A null id stored here also makes the matching sLinkImage null, and buttonDoneOnClicked
        // then reads the slot as null and skips it.
        imagePaths.put(sKey_ID1_new, DataFinal.accountInfor.imageCompany1);
        imagePaths.put(sKey_ID2_new, DataFinal.accountInfor.imageCompany2);
        imagePaths.put(sKey_Avatar_new, DataFinal.accountInfor.avatar);

        sLinkImage1 = DataFinal.accountInfor.imageCompany1;
        sLinkImage2 = DataFinal.accountInfor.imageCompany2;
        sLinkImage3 = DataFinal.accountInfor.avatar;

        String idTruoc = DataFinal.accountInfor.imageCompany1;
        // The server id is put into the LINK_LOAD_IMAGE format template to build the download URL.
        String urlTruoc = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), idTruoc);
        VMLog.e(TAG, "resizeImageLayout : url1 : " + urlTruoc);
        Glide.with(this).load(urlTruoc).into(imgTruoc);

        String idSau = DataFinal.accountInfor.imageCompany2;
        String urlSau = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), idSau);
        VMLog.e(TAG, "resizeImageLayout : url2 : " + urlSau);
        Glide.with(this).load(urlSau).into(imgSau);

        String idAvatar = DataFinal.accountInfor.avatar;
        String urlAvatar = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), idAvatar);
        VMLog.e(TAG, "resizeImageLayout : url3 : " + urlAvatar);
        Glide.with(this).load(urlAvatar).into(imgAvatar);
    }

    /**
     * Starts at -2, which matches no button, so a crop result that arrives before any tap fills no
     * slot.
     */
    private int idButtonClick = -2;
    View.OnClickListener btnImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            idButtonClick = v.getId();
            // The three gallery buttons open the picker, and every other id (the three capture
            // buttons) opens the camera. The saved idButtonClick is read again by the callbacks
            // below.
            if (v.getId() == R.id.thong_tin_vi_doanh_nghiep_btnGallery1 ||
                    v.getId() == R.id.thong_tin_vi_doanh_nghiep_btnGallery2 ||
                    v.getId() == R.id.thong_tin_vi_doanh_nghiep_btnGallery3) {
                openGallery();
            } else {
                takePicture();
            }
        }
    };

    @Override
    public void handleTakePicture(String photoPath) {
        // An empty or null path means no image came back, so an alert is shown and no crop starts.
        if (photoPath == null || photoPath.isEmpty()) {
            showAlertDialog(null, "Không chọn được ảnh");
        } else {
            ImageUtils.CropType crSig = ImageUtils.CropType.crSig;
            // Capture 1 and 2 crop to the A4 shape and capture 3 to the avatar shape. Any other id
            // keeps the crSig default.
            if (idButtonClick == R.id.thong_tin_vi_doanh_nghiep_btnCapture1
                    || idButtonClick == R.id.thong_tin_vi_doanh_nghiep_btnCapture2) {
                crSig = ImageUtils.CropType.crA4;
            } else if (idButtonClick == R.id.thong_tin_vi_doanh_nghiep_btnCapture3) {
                crSig = ImageUtils.CropType.crAvatar;
            }

            Intent intent = new Intent(GiaoDienThongTinViDoanhNghiep.this, CropImageActivity.class);
            intent.putExtra("data", photoPath);
            // The crop type travels as its enum ordinal, so CropImageActivity must decode it
            // against the same CropType order.
            intent.putExtra("data1", crSig.ordinal());

            // Request code 2 routes the result to the crop result handling, which calls
            // handleCropImage.
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public void handleOpenGallery(String photoPath) {
        if (photoPath == null || photoPath.isEmpty()) {
            showAlertDialog(null, "Không chọn được ảnh");
        } else {
            ImageUtils.CropType crSig = ImageUtils.CropType.crSig;
            // Same mapping as handleTakePicture, but keyed on the gallery button ids.
            if (idButtonClick == R.id.thong_tin_vi_doanh_nghiep_btnGallery1
                    || idButtonClick == R.id.thong_tin_vi_doanh_nghiep_btnGallery2) {
                crSig = ImageUtils.CropType.crA4;
            } else if (idButtonClick == R.id.thong_tin_vi_doanh_nghiep_btnGallery3) {
                crSig = ImageUtils.CropType.crAvatar;
            }

            Intent intent = new Intent(GiaoDienThongTinViDoanhNghiep.this, CropImageActivity.class);
            intent.putExtra("data", photoPath);
            intent.putExtra("data1", crSig.ordinal());
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public void handleCropImage(String photoPath) {
        // An id of -1 fills no slot. Otherwise the last tapped button decides which view and
        // imagePaths entry receive the cropped file.
        if (idButtonClick == -1) {
            return;
        }
        if ((idButtonClick == R.id.thong_tin_vi_doanh_nghiep_btnCapture1) || (idButtonClick == R.id.thong_tin_vi_doanh_nghiep_btnGallery1)) {
            // Putting a local path into imagePaths makes it differ from sLinkImage1, which marks
            // slot 1 for upload on the next save.
            Glide.with(this).load("file://" + photoPath).into(imgTruoc);
            imagePaths.put(sKey_ID1_new, photoPath);
        } else if ((idButtonClick == R.id.thong_tin_vi_doanh_nghiep_btnCapture2) || (idButtonClick == R.id.thong_tin_vi_doanh_nghiep_btnGallery2)) {
            Glide.with(this).load("file://" + photoPath).into(imgSau);
            imagePaths.put(sKey_ID2_new, photoPath);

        } else if ((idButtonClick == R.id.thong_tin_vi_doanh_nghiep_btnCapture3) || (idButtonClick == R.id.thong_tin_vi_doanh_nghiep_btnGallery3)) {
            Glide.with(this).load("file://" + photoPath).into(imgAvatar);
            imagePaths.put(sKey_Avatar_new, photoPath);
        }
    }

    /**
     * Checks every field without stopping at the first failure, so all errors appear at once.
     * Company name, legal representative and phone are required, and the phone must be 10 or 11
     * digits.
     */
    public boolean checkInput() {

        boolean id_password = true;
        if (edTenDoanhNghiep.getText().toString().trim().isEmpty()) {
            edTenDoanhNghiep.setError(getString(R.string.vui_long_nhap_ten_dn));
            id_password = false;
        }
        if (edNguoiDaiDien.getText().toString().trim().isEmpty()) {
            edNguoiDaiDien.setError(getString(R.string.nhap_dai_dien_phap_luat));
            id_password = false;
        }
        if (edSDT.getText().toString().trim().isEmpty()) {
            edSDT.setError(getString(R.string.nhap_sdt));
            id_password = false;
        } else {
            if (!isPhone(edSDT.getText().toString().trim())) {
                edSDT.setError(getString(R.string.nhap_sdt_again));
                id_password = false;
            }
        }

        // Email is optional and is only checked for format when something was typed.
        if (!edEmail.getText().toString().trim().isEmpty()) {
            if (!VVCommon.isEmail(edEmail.getText().toString().trim())) {
                edEmail.setError(getString(R.string.kiem_tra_email));
                id_password = false;
            }
        }

        return id_password;
    }

    /**
     * With matches(), each alternative must cover the whole string, so exactly 10 or 11 digits
     * pass. For example, "0912345678" passes and "091234567" fails.
     */
    Pattern isPhonePattern_VI = Pattern.compile("^\\d{10}|\\d{11}$");

    private boolean isPhone(String phone) {
        if (phone == null || phone.length() == 0)
            return false;
        else {
            return isPhonePattern_VI.matcher(phone).matches();
        }
    }

    /**
     * Accepts passwords of 6 to 20 characters that also pass VVCommon.isVVPassword.
     */
    private boolean validateViVietPassword(String password) {
        return (password.length() != 0) && password.length() >= 6 && password.length() <= 20
                && VVCommon.isVVPassword(password);
    }

    /**
     * Uploads the slot 1 image and, on success, re-enters buttonDoneOnClicked so the chain moves
     * on to the next changed slot or to editInfo.
     */
    private void uploadFileMatTruoc(String path, String accInfoId) {
        // A path that is already an http or https URL is not uploaded, and the chain simply
        // continues.
        if (path.startsWith("https://") || path.startsWith("http://")) {
            buttonDoneOnClicked(sTokenInput);
            return;
        }
        NetworkRequest.INSTANCE.uploadImages(GiaoDienThongTinViDoanhNghiep.this,
                accInfoId,
                path,
                new NetworkRequestListener() {
                    @Override
                    public void onError(String error) {
                        // On a network error the chain stops here: an alert is shown and
                        // buttonDoneOnClicked is not re-entered.
                        VMLog.e(TAG, "uploadFileCMNDMatSau error=" + error);
                        showAlertDialog(null, getString(R.string.title_cap_nhat_anh_dkkd_fail));
                    }

                    @Override
                    public void onSuccess(String data) {
                        VMLog.e(TAG, "uploadFileCMNDMatSau kq=" + data);
                        try {
                            Gson gson = new Gson();
                            RootMessResult transactionMoneyInput = gson
                                    .fromJson(data, RootMessResult.class);
                            if (transactionMoneyInput != null) {
                                if (transactionMoneyInput.msgCode == 1) {
                                    // The server's result is the new image id, and editInfo later
                                    // sends it as imageCompany1.
                                    DataFinal.accountInfor.imageCompany1 = transactionMoneyInput.result.toString();
                                } else {
                                    showAlertDialog(null, getString(R.string.title_cap_nhat_anh_dkkd_fail));
                                }
                            }
                        } catch (Exception err) {
                            // A parse failure or a missing result shows an alert and returns,
                            // which ends the chain.
                            err.printStackTrace();
                            showAlertDialog(null, getString(R.string.title_cap_nhat_anh_dkkd_fail));
                            return;
                        }
                        // Storing the same id in both imagePaths and sLinkImage1 makes slot 1 read
                        // as unchanged, so the re-entry below skips it.
                        imagePaths.put(sKey_ID1_new, DataFinal.accountInfor.imageCompany1);
                        sLinkImage1 = DataFinal.accountInfor.imageCompany1;

                        // Passes sTokenInput so the re-entered save keeps the token chosen at
                        // signing.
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

    /**
     * Same flow as uploadFileMatTruoc for slot 2. The returned id goes into imageCompany2 and
     * sLinkImage2.
     */
    private void uploadFileMatSau(String path, String accInfoId) {

        if (path.startsWith("https://") || path.startsWith("http://")) {
            buttonDoneOnClicked(sTokenInput);
            return;
        }

        NetworkRequest.INSTANCE.uploadImages(GiaoDienThongTinViDoanhNghiep.this,
                accInfoId,
                path,
                new NetworkRequestListener() {
                    @Override
                    public void onError(String error) {
                        VMLog.e(TAG, "uploadFileCMNDMatSau error=" + error);
                        showAlertDialog(null, getString(R.string.title_cap_nhat_anh_dkkd_fail));
                    }

                    @Override
                    public void onSuccess(String data) {
                        VMLog.e(TAG, "uploadFileCMNDMatSau kq=" + data);
                        VMLog.e(TAG, "kq=" + data);
                        try {
                            Gson gson = new Gson();
                            RootMessResult transactionMoneyInput = gson
                                    .fromJson(data, RootMessResult.class);
                            if (transactionMoneyInput != null) {
                                if (transactionMoneyInput.msgCode == 1) {
                                    DataFinal.accountInfor.imageCompany2 = transactionMoneyInput.result.toString();
                                } else {
                                    showAlertDialog(null, getString(R.string.title_cap_nhat_anh_dkkd_fail));
                                }
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                            showAlertDialog(null, getString(R.string.title_cap_nhat_anh_dkkd_fail));
                            return;
                        }
                        imagePaths.put(sKey_ID2_new, DataFinal.accountInfor.imageCompany2);
                        sLinkImage2 = DataFinal.accountInfor.imageCompany2;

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

    /**
     * Same flow as uploadFileMatTruoc for the avatar slot. The returned id goes into avatar and
     * sLinkImage3 and is the last upload before editInfo.
     */
    private void uploadFileAvatar(String path, String accInfoId) {

        if (path.startsWith("https://") || path.startsWith("http://")) {
            buttonDoneOnClicked(sTokenInput);
            return;
        }

        NetworkRequest.INSTANCE.uploadImages(GiaoDienThongTinViDoanhNghiep.this,
                accInfoId,
                path,
                new NetworkRequestListener() {
                    @Override
                    public void onError(String error) {
                        // As with the front and back uploads, an avatar upload error shows an
                        // alert. The chain still stops here.
                        VMLog.e(TAG, "uploadFileCMNDMatSau error=" + error);
                        showAlertDialog(null, getString(R.string.title_cap_nhat_anh_dkkd_fail));
                    }

                    @Override
                    public void onSuccess(String data) {
                        VMLog.e(TAG, "uploadFileCMNDMatSau kq=" + data);
                        VMLog.e(TAG, "kq=" + data);
                        try {
                            Gson gson = new Gson();
                            RootMessResult transactionMoneyInput = gson
                                    .fromJson(data, RootMessResult.class);
                            if (transactionMoneyInput != null) {
                                if (transactionMoneyInput.msgCode == 1) {
                                    DataFinal.accountInfor.avatar = transactionMoneyInput.result.toString();
                                } else {
                                    showAlertDialog(null, getString(R.string.title_cap_nhat_anh_dkkd_fail));
                                }
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                            showAlertDialog(null, getString(R.string.title_cap_nhat_anh_dkkd_fail));
                            return;
                        }
                        imagePaths.put(sKey_Avatar_new, DataFinal.accountInfor.avatar);
                        sLinkImage3 = DataFinal.accountInfor.avatar;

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

    /**
     * The last server id known for each slot. A slot is uploaded only while its imagePaths value
     * differs from this.
     */
    String sLinkImage1 = "";
    String sLinkImage2 = "";
    String sLinkImage3 = "";

    /**
     * Keys into imagePaths for the first image, the second image and the avatar slot.
     */
    private final String sKey_ID1_new = "sKey_ID1_new";
    private final String sKey_ID2_new = "sKey_ID2_new";
    private final String sKey_Avatar_new = "sKey_Avatar_new";

    // Uploads each changed image in turn; once all are uploaded, sends the edit request
    @Override
    public void buttonDoneOnClicked(String mToken) {
        super.buttonDoneOnClicked(mToken);

        // The comparison ignores case. For example, with sLinkImage1 and imagePaths both holding
        // id "abc", pathImage1 is null and slot 1 is skipped. After a crop stores a local file
        // path, pathImage1 is that path and it is uploaded.
        String pathImage1 = sLinkImage1 != null && sLinkImage1.equalsIgnoreCase(imagePaths.get(sKey_ID1_new)) ? null : imagePaths.get(sKey_ID1_new);
        if (pathImage1 != null && pathImage1.length() > 0) {
            uploadFileMatTruoc(pathImage1, DataFinal.accountInfor.id);
            // Returns so that only one upload runs at a time. The upload's success callback calls
            // this method again.
            return;
        }
        String pathImage2 = sLinkImage2 != null && sLinkImage2.equalsIgnoreCase(imagePaths.get(sKey_ID2_new)) ? null : imagePaths.get(sKey_ID2_new);
        if (pathImage2 != null && pathImage2.length() > 0) {
            uploadFileMatSau(pathImage2, DataFinal.accountInfor.id);
            return;
        }
        String pathImage3 = sLinkImage3 != null && sLinkImage3.equalsIgnoreCase(imagePaths.get(sKey_Avatar_new)) ? null : imagePaths.get(sKey_Avatar_new);
        if (pathImage3 != null && pathImage3.length() > 0) {
            uploadFileAvatar(pathImage3, DataFinal.accountInfor.id);
            return;
        }
        // Reached only once no slot has a pending upload.
        if (bNhanTinNhan) {
            sTokenInput = "";
        }
        // An exception from editInfo only clears bNhanTinNhan, and no alert is shown.
        try {
            editInfo();
        } catch (Exception e) {
            bNhanTinNhan = false;
        }


    }

    /**
     * Builds the edit payload from the form and accountInfor and posts it to editAcc1. It runs
     * only after every changed image is uploaded, so the image ids read from accountInfor are the
     * new server ids.
     */
    private void editInfo() throws UnsupportedEncodingException {
        ThongTinViEdit info = new ThongTinViEdit();
        info.companyName = edTenDoanhNghiep.getText().toString();
        info.phoneAuthenticate = edSDT.getText().toString();
        info.nameRepresent = edNguoiDaiDien.getText().toString();
        info.email = edEmail.getText().toString();
        info.dsLap = edLapGD.getText().toString();
        info.dsDuyet = edDuyetGD.getText().toString();
        info.nameAlias = edNameAlias.getText().toString();

        info.walletId = DataFinal.accountInfor.walletId;
        info.walletLogin = DataFinal.accountInfor.walletLogin;
        info.companyCode = DataFinal.accountInfor.companyCode;
        info.acc_name = DataFinal.accountInfor.acc_name;
        // These come from accountInfor rather than the form, because the upload callbacks wrote
        // the new ids there.
        info.imageCompany1 = DataFinal.accountInfor.imageCompany1;
        info.imageCompany2 = DataFinal.accountInfor.imageCompany2;
        info.idCard = DataFinal.accountInfor.idCard;
        info.otpConfirm = sMaOTPConfirm;
        // typeAutho and sTokenInput are fields of the base activity and are set by the signing
        // flow before the save.
        info.typeAuthenticate = typeAutho;

        info.token = sTokenInput;

        info.avatar = DataFinal.accountInfor.avatar;

        // thong tin updateCompany
        info.maSoThue = edMaSoThueDN.getText().toString().trim();
        // Only the three invoice fields are trimmed. The other text fields are sent exactly as
        // typed.
        info.diaChiDoanhNghiep = edDiaChiDN.getText().toString().trim();
        info.tenDoanhNghiep = edTenDNHoaDon.getText().toString().trim();

        // The id field carries walletLogin, not accountInfor.id, which is the id used for the
        // image uploads.
        info.id = DataFinal.accountInfor.walletLogin;
        info.appId = GMCUtil.APP_ID;

        VMLog.d(TAG, "editInfo vi dn : " + info.toString());

        // The payload is sent in its toString form.
        NetworkRequest.INSTANCE.callPostRequest(this, NetworkRequest.INSTANCE.getROOT_URL() + "editAcc1", info.toString(), new NetworkRequestListener() {
            @Override
            public void onError(String error) {
                // On a network error the signing state flags are reset so that a new attempt can
                // start.
                bLayMaConfirm = false;
                bNhanTinNhan = false;
                isRunningTimer = false;
            }

            @Override
            public void onSuccess(String data) {
                VMLog.e(TAG, "editInfor : kq=" + data);
                try {
                    // The reply is passed through TienIch.giaiMaDuLieu before it is parsed as
                    // JSON.
                    String duLieuGiaiMa = TienIch.giaiMaDuLieu(data);
                    VMLog.d(TAG, "transactionMoney : " + duLieuGiaiMa);

                    Gson gson = new Gson();
                    RootMessResult editInfo = gson.fromJson(duLieuGiaiMa, RootMessResult.class);
                    if (editInfo != null) {
                        // Code 1 means the save succeeded. Code 26 leads to a login prompt. Any
                        // other code shows the server's message.
                        if (editInfo.msgCode == 1) {

                            showAlertDialog(null, getString(R.string.place_register_thay_doi_duoc_thiet_bi));

                            // The edited values are copied back into the shared account object so
                            // that other screens see them without a reload.
                            DataFinal.accountInfor.companyName = edTenDoanhNghiep.getText().toString();
                            DataFinal.accountInfor.phoneAuthenticate = edSDT.getText().toString();
                            DataFinal.accountInfor.nameRepresent = edNguoiDaiDien.getText().toString();
                            DataFinal.accountInfor.email = edEmail.getText().toString();
                            DataFinal.accountInfor.dsLap = edLapGD.getText().toString();
                            DataFinal.accountInfor.dsDuyet = edDuyetGD.getText().toString();
                            DataFinal.accountInfor.nameAlias = edNameAlias.getText().toString();

                            DataFinal.accountInfor.maSoThue = info.maSoThue;
                            DataFinal.accountInfor.diaChiDoanhNghiep = info.diaChiDoanhNghiep;
                            DataFinal.accountInfor.tenDoanhNghiep = info.tenDoanhNghiep;
                            // Leaves the screen after a successful save. The success alert is
                            // shown just before this.
                            onBackPressed();
                        } else if (editInfo.msgCode == 26) {
                            // Code 26 shows the server message in a confirm dialog, and its
                            // positive button opens LoginMainActivity. The signing flags are left
                            // as they are in this case.
                            showConfirmLoginAlertDialog(GiaoDienThongTinViDoanhNghiep.this, editInfo.msgContent, getString(R.string.ok), getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(GiaoDienThongTinViDoanhNghiep.this, LoginMainActivity.class);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            // Any other code shows the server's message and resets the signing
                            // flags for a retry.
                            showAlertDialog(null, editInfo.msgContent);

                            bLayMaConfirm = false;
                            bNhanTinNhan = false;
                            isRunningTimer = false;
                        }

                    }
                } catch (Exception e) {
                    // A decode or parse failure only logs and resets the flags, and no alert is
                    // shown.
                    e.printStackTrace();
                    bLayMaConfirm = false;
                    bNhanTinNhan = false;
                    isRunningTimer = false;
                }

            }

            @Override
            public void startRequest() {
                // The loading screen is shown for the length of the request and is hidden again in
                // finishRequest.
                showLoadingScreen();
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }
        });
    }
}
