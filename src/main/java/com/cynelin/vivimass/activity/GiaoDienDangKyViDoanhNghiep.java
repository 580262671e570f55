/*
 * Runs the business wallet sign-up screen: the user fills in company code, company name, legal
 * representative, phone and an optional email, and picks two document images from the gallery or
 * camera, each cropped before use. Pressing the sign-up button validates everything, then chains
 * three network calls: upload the first image, upload the second, then post the registration. Each
 * call starts only from the previous call's success callback, so the second upload receives the
 * first upload's server result and the registration receives both. The imagePaths map is the state
 * shared between cropping, validation and uploads, and idButtonClicked tells the crop callback
 * which of the two image slots it is filling. A successful registration shows a dialog whose
 * dismissal leaves the screen.
 */
package com.cynelin.vivimass.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.UpdateAccountInforBaseActivity;
import com.cynelin.vivimass.common.Common;
import com.cynelin.vivimass.common.ImageUtils;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.common.VVCommon;
import com.cynelin.vivimass.dialog.DialogHuongDanNapTien;
import com.cynelin.vivimass.model.RootMessResult;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.AlertDialog;

import java.util.HashMap;
import java.util.regex.Pattern;

public class GiaoDienDangKyViDoanhNghiep extends UpdateAccountInforBaseActivity {
    private String TAG = "DangKyViDN";

    private TextView tvTitle, tvDKSD;
    private Button btnDone;
    private EditText edtMaDoanhNghiep, edtTenCongTy, edtDaiDienCTy, edtPhone, edtMail;

    public final int REQUEST_CODE_GALLERY = 1,  REQUEST_CODE_CROP = 2, REQUEST_CODE_TAKE_PICTURE = 3, REQUEST_LOCATION = 4;

    private LinearLayout btnGalleryID_Before, btnCapture_Before, btnGalleryID_After, btnCapture_After;
    private ImageView imageViewID_Before, imageViewID_After;

    // folder cha chứa docs vivimass
    private final String FolderCynelin = "CYNELIN";
    /**
     * Keyed by the two image key constants, each value is the local file path of a cropped image;
     * checkInput and both upload methods read it, and only handleCropImage writes it.
     */
    private HashMap<String, String> imagePaths;

    // biến global lưu đường dẫn ảnh được chụp
    public String mCurrentPhotoPath;
    // ảnh mặt sau
    private final String sKey_ID_Mat_Sau_new = "sKey_ID_Mat_Sau_new";
    // ảnh mặt trước
    private final String sKey_ID_Mat_Truoc_new = "sKey_ID_Mat_Truoc_new";

    /**
     * Full-screen background image, filled in initViews from the wallpaper path saved in
     * preferences.
     */
    private ImageView imvHinhNen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dang_ky_account_vi_doanh_nghiep);
        initViews();
    }

    public void initViews() {

        imvHinhNen = findViewById(R.id.imvHinhNen);
        // An empty string here means no wallpaper was chosen, so the built-in bg_home drawable is
        // loaded instead.
        String duongDanHinhNen = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), "");
        if (duongDanHinhNen.isEmpty())
            Glide.with(this).load(R.drawable.bg_home).into(imvHinhNen);
        else
            Glide.with(this).load(duongDanHinhNen).into(imvHinhNen);

        imagePaths = new HashMap<>();

        tvTitle = findViewById(R.id.layout_dang_ky_account_tv_title);
        tvDKSD = findViewById(R.id.reg_vi_doanh_nghiep_tv_dieu_khoan);

        btnDone = findViewById(R.id.reg_vi_doanh_nghiep_btn_signup);
        edtMaDoanhNghiep = findViewById(R.id.reg_vi_doanh_nghiep_edt_ma_so_doanh_nghiep);
        edtTenCongTy = findViewById(R.id.reg_vi_doanh_nghiep_edt_ten_cong_ty);
        edtDaiDienCTy = findViewById(R.id.reg_vi_doanh_nghiep_edt_ho_ten);
        edtPhone = findViewById(R.id.reg_vi_doanh_nghiep_edt_so_dien_thoai);
        edtMail = findViewById(R.id.reg_vi_doanh_nghiep_edt_email);

        imageViewID_Before = findViewById(R.id.thong_tin_vi_doanh_nghiep_imageView1);
        imageViewID_After = findViewById(R.id.thong_tin_vi_doanh_nghiep_imageView2);

        btnGalleryID_Before = findViewById(R.id.thong_tin_vi_doanh_nghiep_btnGallery1);
        btnCapture_Before = findViewById(R.id.thong_tin_vi_doanh_nghiep_btnCapture1);

        btnGalleryID_After = findViewById(R.id.thong_tin_vi_doanh_nghiep_btnGallery2);
        btnCapture_After = findViewById(R.id.thong_tin_vi_doanh_nghiep_btnCapture2);

        // Runs after the two image views are found, since it sets their layout heights directly.
        resizeImageLayout();

        // Html.fromHtml turns the bold parts and the anchor into styled text; tapping the whole
        // TextView opens the dialog set in initEvent, not the anchor target.
        tvDKSD.setText(Html.fromHtml("<b>" + getString(R.string.toi_dong_y_voi) + " </b>"
                + "<a href=\"https://www.google.com\">" + getString(R.string.settings_terms).toLowerCase() + "</a>"
                + " <b> " + getString(R.string.dialog_login_financer_signUp).toLowerCase() + "</b>"));

        initEvent();
    }

    private void initEvent() {
        findViewById(R.id.layoutBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // All four image buttons share one listener, which tells them apart by view id.
        btnGalleryID_Before.setOnClickListener(btnImageClick);
        btnGalleryID_After.setOnClickListener(btnImageClick);
        btnCapture_Before.setOnClickListener(btnImageClick);
        btnCapture_After.setOnClickListener(btnImageClick);

        // button done
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is uploaded unless every check passes, and the upload chain always
                // starts with the image stored under the front key.
                if(checkInput()) {
                    uploadFileMatTruoc();
                }
            }
        });

        tvDKSD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the terms content through DialogHuongDanNapTien with mode 2 and no first
                // argument.
                new DialogHuongDanNapTien(null, 2).show(getSupportFragmentManager(), "nt");
            }
        });

    }

    /**
     * Each check runs even after an earlier one fails, so the user sees every field error at once;
     * isOK &= false has the same effect as setting it to false.
     */
    private boolean checkInput() {
        boolean isOK = true;
        if (edtMaDoanhNghiep.getText().toString().trim().isEmpty()) {
            edtMaDoanhNghiep.setError(getString(R.string.dialog_login_Corp_code_empty));
            isOK &= false;
        }
        if (edtTenCongTy.getText().toString().trim().isEmpty()) {
            edtTenCongTy.setError(getString(R.string.vui_long_nhap_ten_dn));
            isOK &= false;
        }
        if (edtDaiDienCTy.getText().toString().trim().isEmpty()) {
            edtDaiDienCTy.setError(getString(R.string.nhap_dai_dien_phap_luat));
            isOK &= false;
        }

        if (edtPhone.getText().toString().trim().isEmpty()) {
            edtPhone.setError(getString(R.string.nhap_sdt));
            isOK &= false;
        } else if (!isPhone(edtPhone.getText().toString().trim())) {
            edtPhone.setError(getString(R.string.nhap_sdt_again));
            isOK &= false;
        }
        // Email is optional: an empty field passes, and only a non-empty value must satisfy
        // VVCommon.isEmail.
        if (!edtMail.getText().toString().trim().isEmpty() && !VVCommon.isEmail(edtMail.getText().toString().trim())) {
            edtMail.setError(getString(R.string.kiem_tra_email));
            isOK &= false;
        }

        String matTruoc = imagePaths.get(sKey_ID_Mat_Truoc_new);
        String matSau = imagePaths.get(sKey_ID_Mat_Sau_new);
        VMLog.d(TAG, "mat truoc : " + matTruoc);
        VMLog.d(TAG, "mat sau : " + matSau);
        // Both images are required; a key that was never set gives null and an empty path counts
        // as missing, and either case shows one toast for both.
        if (matTruoc == null || matTruoc.isEmpty() || matSau == null || matSau.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.chon_anh_dang_ky_kd), Toast.LENGTH_LONG).show();
            isOK &= false;
        }

        return isOK;
    }

    /**
     * Records which button started the pick so handleCropImage can later choose the image slot,
     * and saves the current scroll offset into nOffSetScrollView.
     */
    View.OnClickListener btnImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            idButtonClicked = v.getId();
            VMLog.e(TAG, "onClick : ==================> idButtonClicked : " + idButtonClicked);
            if (scrollView != null) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read inside post so the offset is taken from the scroll view on the UI
                        // thread's next pass rather than mid-click.
                        nOffSetScrollView = scrollView.getScrollY();
                    }
                });
            }

            // Only the two gallery ids open the gallery; any other id reaching this listener goes
            // to the camera.
            if (v.getId() == R.id.thong_tin_vi_doanh_nghiep_btnGallery1
                    || v.getId() == R.id.thong_tin_vi_doanh_nghiep_btnGallery2) {
                openGallery();
            } else {
                takePicture();
            }
        }
    };

    private boolean isPhone(String s) {
        // The null and length checks come first, so matcher never sees null; an empty string fails
        // without touching the pattern.
        return (s != null && s.length() != 0) && isPhonePattern_VI.matcher(s).matches();
    }

    /**
     * Accepts lengths 6 to 20 that also pass VVCommon.isVVPassword; a 5-character password fails
     * on length before isVVPassword runs.
     */
    private boolean validateViVietPassword(String pass) {
        return (pass.length() != 0
                && pass.length() >= 6
                && pass.length() <= 20
                && VVCommon.isVVPassword(pass));
    }

    /**
     * With matches() the whole input must fit one alternative, so only exactly 10 or 11 digits
     * pass: "0912345678" passes, a 9-digit number or one starting with "+" fails.
     */
    Pattern isPhonePattern_VI = Pattern.compile("^\\d{10}|\\d{11}$");

    // resize lại ô chứa layout cho đúng tỷ lệ của document
    void resizeImageLayout() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        width -= Common.convertDiptoPix(16, getApplicationContext());
        int height = width * ImageUtils.getInfoImageByType(ImageUtils.CropType.crA4)[1] / ImageUtils.getInfoImageByType(ImageUtils.CropType.crA4)[0];
        imageViewID_After.getLayoutParams().height = height;
        imageViewID_Before.getLayoutParams().height = height;
    }

    /**
     * Mở màn hình cắt ảnh với ảnh chụp từ camera
     */
    @Override
    public void handleTakePicture(String photoPath) {
        ImageUtils.CropType type = ImageUtils.CropType.crA4;

        if (photoPath != null && !photoPath.isEmpty()) {
            Intent outImage = new Intent(GiaoDienDangKyViDoanhNghiep.this, CropImageActivity.class);
            outImage.putExtra("data", photoPath);
            outImage.putExtra("data1", type.ordinal());
            startActivityForResult(outImage, REQUEST_CODE_CROP);
        } else {
            showAlertDialog(null, "Không chọn được ảnh");
        }
    }

    @Override
    public void handleOpenGallery(String photoPath) {
        if (photoPath != null && !photoPath.isEmpty()) {
            ImageUtils.CropType type = ImageUtils.CropType.crA4;
            Intent outImage = new Intent(GiaoDienDangKyViDoanhNghiep.this, CropImageActivity.class);
            outImage.putExtra("data", photoPath);
            outImage.putExtra("data1", type.ordinal());
            startActivityForResult(outImage, REQUEST_CODE_CROP);
        } else {
            showAlertDialog(null, "Không chọn được ảnh");
        }
    }

    @Override
    public void handleCropImage(String photoPath) {
        // Called with the cropped file's path; the slot is chosen from idButtonClicked, and if it
        // matches none of the four buttons, nothing is shown or stored.
        VMLog.d(TAG, "photoPath : " + photoPath);

        // ảnh sau
        if (idButtonClicked == btnCapture_After.getId() || idButtonClicked == btnGalleryID_After.getId()) {
            Glide.with(this)
                    .load("file://" + photoPath)
                    .into(imageViewID_After);
            imagePaths.put(sKey_ID_Mat_Truoc_new, photoPath);
        }
        // ảnh trước
        else if (idButtonClicked == btnCapture_Before.getId() ||
                idButtonClicked == btnGalleryID_Before.getId()) {
            Glide.with(this)
                    .load("file://" + photoPath)
                    .into(imageViewID_Before);
            imagePaths.put(sKey_ID_Mat_Sau_new, photoPath);
        }
    }

    private void uploadFileMatTruoc() {
        String token = "0900000000";
        // Upload result callbacks run in order startRequest, then onSuccess or onError, then
        // finishRequest, so the loading screen is shown and hidden once per upload.
        NetworkRequest.INSTANCE.uploadImages(this, token, imagePaths.get(sKey_ID_Mat_Truoc_new), new NetworkRequestListener() {
            @Override
            public void onError(String error) {
                VMLog.e(TAG, "uploadFileMatTruoc error=" + error);
                showAlertDialog(null, getString(R.string.title_cap_nhat_anh_dkkd_fail));
            }

            @Override
            public void onSuccess(String result) {
                VMLog.e(TAG, "uploadFileMatTruoc kq=" + result);
                try {
                    // The response is decoded with TienIch.giaiMaDuLieu before Gson parses it;
                    // msgCode 1 is the only value treated as success.
                    String jsonString = TienIch.giaiMaDuLieu(result);
                    RootMessResult messageResult = new Gson().fromJson(jsonString, RootMessResult.class);
                    if (messageResult.msgCode == 1) {
                        // The server's result for this image is carried forward as a string,
                        // because the final registration needs both upload results together.
                        uploadFileMatSau(messageResult.result.toString());
                    } else {
                        Toast.makeText(getApplicationContext(), messageResult.msgContent, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any failure in decoding or parsing, including a null parse result or a null
                    // result field, ends the chain here with a toast.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.upload_dkkd_loi), Toast.LENGTH_SHORT).show();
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

    /**
     * Takes the first upload's server result and holds it until this second upload succeeds, then
     * passes both to dangKyViDN in that order.
     */
    private void uploadFileMatSau(final String anhUpLoadMatTruoc) {
        String token = "0900000000";
        NetworkRequest.INSTANCE.uploadImages(this, token, imagePaths.get(sKey_ID_Mat_Sau_new), new NetworkRequestListener() {
            @Override
            public void onError(String error) {
                VMLog.e(TAG, "uploadFileMatSau error=" + error);
                showAlertDialog(null, getString(R.string.title_cap_nhat_anh_dkkd_fail));
            }

            @Override
            public void onSuccess(String result) {
                VMLog.e(TAG, "uploadFileMatSau kq=" + result);
                try {
                    String jsonString = TienIch.giaiMaDuLieu(result);
                    RootMessResult messageResult = new Gson().fromJson(jsonString, RootMessResult.class);
                    if (messageResult.msgCode == 1) {
                        dangKyViDN(anhUpLoadMatTruoc, messageResult.result.toString());
                    } else {
                        Toast.makeText(getApplicationContext(), messageResult.msgContent, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.upload_dkkd_loi), Toast.LENGTH_SHORT).show();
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

    /**
     * Gson turns the public fields name and value into a JSON object in toString.
     */
    public static class UploadAnhDN {
        public String name, value;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Gson serializes these fields under their own names, so renaming any of them changes the keys
     * in the registration request body.
     */
    public class RegAccountDN {
        String companyCode, companyName, nameRepresent, walletId, email, imageCompany1, imageCompany2;
        /**
         * Each request also carries the app, function and device ids from GMCUtil, plus VMApp
         * fixed at 1.
         */
        int appId = GMCUtil.APP_ID, funcId = GMCUtil.FUNC_ID, deviceId = GMCUtil.DEVICE_ID, VMApp = 1;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Builds the request from the trimmed field values, using the phone number as walletId;
     * imageCompany1 and imageCompany2 are the two upload results in chain order.
     */
    public void dangKyViDN(String imageCompany1, String imageCompany2) {
        RegAccountDN regAccountDN = new RegAccountDN();
        regAccountDN.companyCode = edtMaDoanhNghiep.getText().toString().trim();
        regAccountDN.companyName = edtTenCongTy.getText().toString().trim();
        regAccountDN.nameRepresent = edtDaiDienCTy.getText().toString().trim();
        regAccountDN.walletId = edtPhone.getText().toString().trim();
        regAccountDN.email = edtMail.getText().toString().trim();
        regAccountDN.imageCompany1 = imageCompany1;
        regAccountDN.imageCompany2 = imageCompany2;

        VMLog.d("DangKyViDN", "dangKyViDN : " + regAccountDN.toString());

        // The endpoint is the root URL from NetworkRequest with the account-creation path
        // appended.
        String link = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/account/createNewCompanyAcc";
        NetworkRequest.INSTANCE.callPostRequestChuaChuanHoa(this, link, regAccountDN.toString(), new NetworkRequestListener() {
            @Override
            public void startRequest() {
                GiaoDienDangKyViDoanhNghiep.this.showLoadingScreen();
            }

            @Override
            public void finishRequest() {
                GiaoDienDangKyViDoanhNghiep.this.hideLoadingScreen();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(getApplicationContext(), getString(R.string.dang_ky_vi_dn_that_bai), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String result) {
                // Unlike the upload callbacks, this one has no try block, so a response that fails
                // to decode or parse is not caught here.
                String jsonString = TienIch.giaiMaDuLieu(result);
                RootMessResult messageResult = new Gson().fromJson(jsonString, RootMessResult.class);
                if (messageResult.msgCode == 1) {
                    alertSuccess(messageResult.msgContent);
                } else {
                    Toast.makeText(getApplicationContext(), messageResult.msgContent, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows the server's success message; when it is dismissed the screen closes whatever isOk is.
     */
    private void alertSuccess(String sMess) {
        new AlertDialog(sMess, new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean isOk) {
                onBackPressed();
            }
        }).show(getSupportFragmentManager(), "alertSuccess");
    }


}
