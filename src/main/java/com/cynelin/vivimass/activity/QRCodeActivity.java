/*
 * Runs a two-tab screen that scans codes from the back camera or a picked image, and builds
 * payment, wallet top-up, identity and barcode codes through server calls. Each camera frame is
 * turned into a JPEG bitmap and given to the ML Kit scanner in scanBarcodes; gallery picks take
 * the same route. The checkTT flag lets only the first decoded value through until initCamera
 * clears it, and that value is sorted by its content into dialogs or other screens. On the
 * creation tab, the shared click handler sets taoQRType and which fields are visible; the create
 * buttons post to the server, check msgCode, and save the image link in linkQR for sharing and
 * download. The camera is opened in onResume only on the scan tab, released in onPause, and the
 * scanner is closed in onDestroy.
 */
package com.cynelin.vivimass.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.cynelin.nxplib.TienIchNXP;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.Common;
import com.cynelin.vivimass.common.Constants;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.PhanTichQRCode;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.DialogCreateQRCCCD;
import com.cynelin.vivimass.dialog.DialogTTCCCD;
import com.cynelin.vivimass.dialog.DialogTTQRNapVi;
import com.cynelin.vivimass.dialog.DialogTTQRVietQR;
import com.cynelin.vivimass.dialog.DialogTTTiemChung;
import com.cynelin.vivimass.dialog.DialogTTToKhaiYte;
import com.cynelin.vivimass.dialog.DialogTaoQRDonHang;
import com.cynelin.vivimass.dialog.DialogTaoQRDonHang2;
import com.cynelin.vivimass.dialog.DialogTraCuuQR;
import com.cynelin.vivimass.model.Bank;
import com.cynelin.vivimass.model.ObjectBankVietQR;
import com.cynelin.vivimass.model.ObjectInputDangKyQRNapVi;
import com.cynelin.vivimass.model.ObjectTaoQR;
import com.cynelin.vivimass.model.ObjectVietQR;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.widget.BottomSheetListener;
import com.cynelin.vivimass.widget.CameraPreview;
import com.cynelin.vivimass.widget.CurrencyEditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Gets every camera preview frame through onPreviewFrame, because CameraPreview is built with this
 * activity as its callback.
 */
public class QRCodeActivity extends BaseActivity implements Camera.PreviewCallback {

    /**
     * Filled from the "bank_vietqr" asset by getBankVietQR. The spinner shows a placeholder at
     * position 0, so spinner position p maps to index p - 1 here. For example, selecting position
     * 3 reads element 2.
     */
    public static ArrayList<ObjectBankVietQR> listBankVietQRs;
    /**
     * Filled from the "banks" asset by getBankNameEns. Being static, it keeps the last parsed list
     * across activity instances until the next successful load replaces it.
     */
    public static ArrayList<Bank> listBankEns;
    /**
     * Request code for the ACTION_PICK gallery intent. onActivityResult matches it to run the
     * picked image through scanBarcodes.
     */
    public final int REQUEST_CODE_GALLERY = 1;
    Spinner spnNganHang, spnNganHangNapVi;
    EditText edSoTaiKhoan, edSoVi, edInputBarCode;
    CurrencyEditText edSoTien;
    ImageView imvBack, imvRefresh, imvQRCreated, imvMore, imvTaoBarcode1, imvTaoBarcode2, imvFlash;
    LinearLayout zbarLayout, layoutTaiQR, layoutChiaSeQR, layoutQRCuaToi, layoutCreate, layoutQuetQR, layoutTaivaChiaSeQR, layoutFlash;
    TextView tvTaoMaQR, tvTaoMaQRNapVi, tvTaoMaBarcode,
            tvMaQRCuaToi, tvTraCuuQR, tvQuetQR, tvQRThanhToan, tvQRNapVi, tvQRDonHang, tvFlash;
    RelativeLayout layoutCCCD, layoutKBYT, layoutQRYte, layoutQRVssID;
    /**
     * Image URL from the last successful create request. The share and download buttons both read
     * it, so it stays empty until a create succeeds.
     */
    String linkQR = "";
    /**
     * Defaults to 2 when the launching intent has no extras. If extras exist without "qr_type",
     * Bundle.getInt gives 0 instead.
     */
    int qrType = 2;
    /**
     * Camera parameters cached by initCamera. The flash toggles return early while this is null,
     * and they re-read fresh parameters before changing the flash mode.
     */
    Camera.Parameters params;
    /**
     * qrTab is 0 for scanning, 1 for the my-code panel and 2 while the lookup sheet is open;
     * onResume reopens the camera only when it is 0. taoQRType is the funcId sent to the create
     * service. tempType remembers which option was tapped before a login redirect, so
     * onActivityResult can resume it.
     */
    public int qrTab = 0, taoQRType = 0, tempType = 0;
    private CameraPreview mPreview;
    /**
     * Gates the autofocus loop. stopCameraPreview and destroyCamera clear it, and initCamera sets
     * it again.
     */
    private boolean mPreviewing = true;
    private Camera mCamera;
    private Handler mAutoFocusHandler;
    /**
     * Requests another focus pass while a camera is open and previewing. Exceptions from
     * autoFocus, such as after the preview has stopped, are swallowed, so the loop just ends
     * quietly.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (mCamera != null && mPreviewing) {
                try {
                    mCamera.autoFocus(autoFocusCB);
                } catch (Exception e) {}
            }
        }
    };
    /**
     * Every completed focus pass, successful or not, schedules doAutoFocus again after 1000 ms.
     * This makes a loop of about one focus attempt per second that runs until doAutoFocus finds
     * the camera gone or previewing off. It also uses mAutoFocusHandler, which onCreate must
     * create before the first focus completes.
     */
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            mAutoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };
    /**
     * Keys for the result intent. cancelRequest writes ERROR_INFO when the device reports no
     * camera.
     */
    public static final String SCAN_MODES = "SCAN_MODES";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
    public static final String ERROR_INFO = "ERROR_INFO";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        if (!isCameraAvailable()) {
            cancelRequest();
            return;
        }
        if(getIntent()!=null && getIntent().getExtras()!=null) {
            // The extra is read only when extras are present. Otherwise qrType keeps its field
            // default of 2.
            qrType = getIntent().getExtras().getInt("qr_type");
        }
        VMLog.d("QRCode", "qrType : "+qrType);

        // Binds views and loads the bank spinners first. The focus handler must exist before
        // CameraPreview starts focusing, because autoFocusCB posts to it.
        initView();
        mAutoFocusHandler = new Handler();
        // Create the camera preview view and add it to the screen
        mPreview = new CameraPreview(this, this, autoFocusCB);
        // The preview fills this container. The camera itself is attached later by initCamera from
        // onResume.
        zbarLayout = findViewById(R.id.zbar_layout_area);
        LayoutParams params =
                new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
        mPreview.setLayoutParams(params);
        zbarLayout.addView(mPreview);
    }

    /**
     * Binds every widget, loads both bank lists from assets, and attaches all click handlers. It
     * then posts a click on the payment option, so the creation panel opens in payment-code mode.
     */
    private void initView() {
        spnNganHang = findViewById(R.id.spnNganHang);
        spnNganHangNapVi = findViewById(R.id.spnNganHangNapVi);
        edSoVi = findViewById(R.id.edSoVi);
        edSoTien = findViewById(R.id.edSoTien);
        // Needs spnNganHang to be bound already, because getBankVietQR sets its adapter directly.
        getBankVietQR();
        getBankNameEns();
        imvRefresh = findViewById(R.id.imvRefresh);
        imvMore = findViewById(R.id.imvMore);
        layoutCreate = findViewById(R.id.layoutCreate);
        layoutTaivaChiaSeQR = findViewById(R.id.layoutTaivaChiaSeQR);
        layoutTaiQR = findViewById(R.id.layoutTaiQR);
        layoutChiaSeQR = findViewById(R.id.layoutChiaSeQR);
        imvQRCreated = findViewById(R.id.imvQRCreated);
        layoutQRCuaToi = findViewById(R.id.layoutQRCuaToi);
        layoutQuetQR = findViewById(R.id.layoutQuetQR);
        edSoTaiKhoan = findViewById(R.id.edSoTaiKhoan);
        edInputBarCode = findViewById(R.id.edInputBarCode);
        tvTaoMaQR = findViewById(R.id.tvTaoMaQR);
        tvTaoMaBarcode = findViewById(R.id.tvTaoMaQR1);
        tvTaoMaQRNapVi = findViewById(R.id.tvTaoMaQRNapVi);

        tvQRThanhToan = findViewById(R.id.tvQRThanhToan);
        tvQRNapVi = findViewById(R.id.tvQRNapVi);
        tvQRDonHang = findViewById(R.id.tvQRDonHang);
        layoutCCCD = findViewById(R.id.layoutCCCD);
        layoutKBYT = findViewById(R.id.layoutKBYT);
        layoutQRYte = findViewById(R.id.layoutQRYte);
        layoutQRVssID = findViewById(R.id.layoutQRVssID);

        imvTaoBarcode1 = findViewById(R.id.imvTaoBarcode1);
        imvTaoBarcode2 = findViewById(R.id.imvTaoBarcode2);
        // The creation options that share cuaToiClick. The handler clears the background of each
        // one before highlighting the tapped view.
        View[] layoutCuaToi = new View[] {tvQRThanhToan, tvQRNapVi, tvQRDonHang, layoutCCCD, layoutKBYT,
                                    layoutQRYte, layoutQRVssID, imvTaoBarcode1, imvTaoBarcode2};

        // First resets the panel to a baseline where only the account field is visible and every
        // option is unhighlighted. Then it shows the fields for the tapped option. Branches that
        // return early skip the shared highlight at the end: the unavailable option, and the two
        // barcode options, which set their own background.
        View.OnClickListener cuaToiClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imvRefresh.setVisibility(View.GONE);
                imvMore.setVisibility(View.GONE);
                layoutCreate.setVisibility(View.VISIBLE);
                imvQRCreated.setVisibility(View.GONE);
                edInputBarCode.setVisibility(View.GONE);
                tvTaoMaBarcode.setVisibility(View.GONE);
                tvTaoMaQRNapVi.setVisibility(View.GONE);
                spnNganHang.setVisibility(View.GONE);
                spnNganHangNapVi.setVisibility(View.GONE);
                edSoVi.setVisibility(View.GONE);
                edSoTien.setVisibility(View.GONE);
                edSoTaiKhoan.setVisibility(View.VISIBLE);

                //reset background qr type
                for (int i=0; i<layoutCuaToi.length; i++) {
                    layoutCuaToi[i].setBackgroundResource(android.R.color.transparent);
                }

                // Payment code: funcId 2, with the bank spinner and account field. tvTaoMaQR sends
                // these inputs.
                if (v.getId() == tvQRThanhToan.getId()) {
                    taoQRType = 2;
                    spnNganHang.setVisibility(View.VISIBLE);
                    edSoTaiKhoan.setVisibility(View.VISIBLE);
                    tvTaoMaQR.setVisibility(View.VISIBLE);
                } else if (v.getId() == tvQRNapVi.getId()) {
                    // Wallet top-up: funcId 1. It swaps the account field for the wallet, amount
                    // and top-up bank inputs, and uses tvTaoMaQRNapVi as the create button.
                    taoQRType = 1;
                    spnNganHangNapVi.setVisibility(View.VISIBLE);
                    edSoVi.setVisibility(View.VISIBLE);
                    edSoTien.setVisibility(View.VISIBLE);
                    tvTaoMaQR.setVisibility(View.GONE);
                    tvTaoMaQRNapVi.setVisibility(View.VISIBLE);
                    edSoTaiKhoan.setVisibility(View.GONE);
                } else if (v.getId() == tvQRDonHang.getId()) {
                    edSoTaiKhoan.setVisibility(View.GONE);
                    tvTaoMaBarcode.setVisibility(View.GONE);
                    tvTaoMaQRNapVi.setVisibility(View.GONE);
                    DialogTaoQRDonHang2 dialogTaoQRDonHang = new DialogTaoQRDonHang2();
                    dialogTaoQRDonHang.setListener(new BottomSheetListener() {
                        @Override
                        public void onEnter(String input) { }

                        @Override
                        public void onDissmiss() { }

                        @Override
                        public void onButtonClick() {
                            dialogTaoQRDonHang.dismiss();
                            new DialogTaoQRDonHang().show(getSupportFragmentManager(), "dialog");
                        }
                    });
                    dialogTaoQRDonHang.show(getSupportFragmentManager(), "dialog");
                } else if (v.getId() == layoutCCCD.getId()) {
                    tempType = 7;
                    if(!Constants.isLogined) {
                        Intent iLogin=new Intent(getApplicationContext(), LoginMainActivity.class);
                        startActivityForResult(iLogin, LoginMainActivity.Companion.getREQUEST_CODE());
                        return;
                    }
                    taoQRType = 7;
                    spnNganHang.setVisibility(View.GONE);
                    edSoTaiKhoan.setVisibility(View.GONE);
                    tvTaoMaQR.setVisibility(View.GONE);
                    taoMaCCCD();
                } else if (v.getId() == layoutKBYT.getId()) {
                    tempType = 8;
                    taoQRType = 8;
                    spnNganHang.setVisibility(View.GONE);
                    edSoTaiKhoan.setVisibility(View.GONE);
                    tvTaoMaQR.setVisibility(View.GONE);
                    taoMaCCCD();
                } else if (v.getId() == layoutQRYte.getId()) {
                    tempType = 9;
                    spnNganHang.setVisibility(View.GONE);
                    edSoTaiKhoan.setVisibility(View.GONE);
                    tvTaoMaQR.setVisibility(View.GONE);
                    DialogTTTiemChung dialog = new DialogTTTiemChung();
                    dialog.show(getSupportFragmentManager(), "ddll");
                } else if (v.getId() == layoutQRVssID.getId()) {
                    // Shows a coming-soon toast and returns before the highlight, so the option
                    // never appears selected.
                    Toast.makeText(QRCodeActivity.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
                    return;
                } else if (v.getId() == imvTaoBarcode1.getId()) {
                    taoQRType = 11;
                    v.setBackgroundResource(R.drawable.ic_tao_barcode_selected);
                    edInputBarCode.setVisibility(View.VISIBLE);
                    edInputBarCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                    edInputBarCode.setText("");
                    tvTaoMaBarcode.setVisibility(View.VISIBLE);
                    spnNganHang.setVisibility(View.GONE);
                    edSoTaiKhoan.setVisibility(View.GONE);
                    tvTaoMaQR.setVisibility(View.GONE);
                    return;
                } else if (v.getId() == imvTaoBarcode2.getId()) {
                    // Text barcode mode, funcId 12. It uses the same input, switched to text with
                    // capital letters.
                    taoQRType = 12;
                    v.setBackgroundResource(R.drawable.ic_tao_barcode_selected);
                    edInputBarCode.setVisibility(View.VISIBLE);
                    edInputBarCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    edInputBarCode.setText("");
                    tvTaoMaBarcode.setVisibility(View.VISIBLE);
                    spnNganHang.setVisibility(View.GONE);
                    edSoTaiKhoan.setVisibility(View.GONE);
                    tvTaoMaQR.setVisibility(View.GONE);
                    return;
                }

                // Reached only by branches that did not return, and highlights the tapped option.
                v.setBackgroundResource(R.drawable.ic_tao_qr_selected);
            }
        };

        for (int i=0; i<layoutCuaToi.length; i++) {
            layoutCuaToi[i].setOnClickListener(cuaToiClick);
        }

        tvQuetQR = findViewById(R.id.tvQuetQR);
        tvMaQRCuaToi = findViewById(R.id.tvMaQRCuaToi);
        tvTraCuuQR = findViewById(R.id.tvTraCuuQR);
        imvFlash = findViewById(R.id.imvFLash);
        tvFlash = findViewById(R.id.tvFlash);
        layoutFlash = findViewById(R.id.layoutFlash);

        imvBack = findViewById(R.id.imvBack);
        imvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Hides the soft keyboard and opens an image picker. The chosen image is scanned in
        // onActivityResult under REQUEST_CODE_GALLERY.
        findViewById(R.id.layoutPickImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_GALLERY);
            }
        });

        // Goes back from a shown code to the input form by reversing the result visibility.
        imvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutCreate.setVisibility(View.VISIBLE);
                imvQRCreated.setVisibility(View.GONE);
                imvRefresh.setVisibility(View.GONE);
                imvMore.setVisibility(View.GONE);
            }
        });
        // isFlashOn decides the direction of the toggle. The label and icon then switch to offer
        // the opposite action.
        layoutFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFlashOn) {
                    turnOffFlash();
                    tvFlash.setText(getString(R.string.title_bat_flash));
                    imvFlash.setImageResource(R.drawable.ic_flash_on);
                } else {
                    turnOnFlash();
                    tvFlash.setText(R.string.title_tat_flash);
                    imvFlash.setImageResource(R.drawable.ic_flash_off);
                }
            }
        });
        // Does nothing if already on the scan tab. Otherwise it fully tears down and reopens the
        // camera, so scanning resumes with checkTT cleared. The my-code panel is hidden only when
        // its slide-out animation ends, so it stays visible while it slides.
        tvQuetQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(qrTab==0) return;
                qrTab = 0;
                imvQRCreated.setVisibility(View.GONE);
                layoutTaivaChiaSeQR.setVisibility(View.GONE);
                stopCameraPreview();
                destroyCamera();

                initCamera();

                tvQuetQR.setBackgroundResource(R.drawable.bg_qr_top_bound_selected);
                tvMaQRCuaToi.setBackgroundResource(android.R.color.transparent);
                tvQuetQR.setTextColor(Color.WHITE);
                tvMaQRCuaToi.setTextColor(Color.parseColor("#b0000000"));

                Animation anim = AnimationUtils.loadAnimation(QRCodeActivity.this, R.anim.out_to_right);
                anim.setDuration(500);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        layoutQRCuaToi.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                layoutQRCuaToi.startAnimation(anim);

                Animation anim1 = AnimationUtils.loadAnimation(QRCodeActivity.this, R.anim.in_from_left);
                anim1.setDuration(500);
                layoutQuetQR.startAnimation(anim1);
            }
        });
        // Ignores repeat taps. It releases the camera so nothing scans behind the panel. The panel
        // is made visible before its slide-in starts, so the animation has something to show.
        tvMaQRCuaToi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(qrTab==1) return;
                qrTab = 1;
                stopCameraPreview();
                destroyCamera();

                tvMaQRCuaToi.setBackgroundResource(R.drawable.bg_qr_top_bound_selected);
                tvQuetQR.setBackgroundResource(android.R.color.transparent);
                tvMaQRCuaToi.setTextColor(Color.WHITE);
                tvQuetQR.setTextColor(Color.parseColor("#b0000000"));

                layoutQRCuaToi.setVisibility(View.VISIBLE);
                Animation anim1 = AnimationUtils.loadAnimation(QRCodeActivity.this, R.anim.in_from_right);
                anim1.setDuration(500);

                Animation anim = AnimationUtils.loadAnimation(QRCodeActivity.this, R.anim.out_to_left);
                anim.setDuration(500);

                layoutQRCuaToi.startAnimation(anim1);
                layoutQuetQR.startAnimation(anim);
            }
        });
        // Has no tab guard and always releases the camera. Dismissing the lookup sheet clicks the
        // scan tab; because qrTab is then 2 rather than 0, that click passes its guard and reopens
        // the camera.
        tvTraCuuQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrTab = 2;
                stopCameraPreview();
                destroyCamera();
                DialogTraCuuQR dialogTraCuuQR = new DialogTraCuuQR();
                dialogTraCuuQR.setListener(new BottomSheetListener() {
                    @Override
                    public void onEnter(String input) { }

                    @Override
                    public void onDissmiss() {
                        tvQuetQR.performClick();
                    }

                    @Override
                    public void onButtonClick() {

                    }
                });
                dialogTraCuuQR.show(getSupportFragmentManager(), "tracuu");
            }
        });
        // Validates in order: an empty account number shows a field error, then spinner position 0
        // (the placeholder) shows a toast. Only then does it send an ObjectTaoQR with bank code,
        // account and taoQRType as the request body.
        tvTaoMaQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edSoTaiKhoan.getText().toString().trim().isEmpty()) {
                    edSoTaiKhoan.setError(getString(R.string.transfer_bank_account_empty));
                } else if (spnNganHang.getSelectedItemPosition() == 0) {
                    edSoTaiKhoan.setError(null);
                    Toast.makeText(QRCodeActivity.this, getString(R.string.vui_long_chon_ngan_hang), Toast.LENGTH_SHORT).show();
                } else {
                    String soTK = edSoTaiKhoan.getText().toString().trim();
                    String nganHang = listBankVietQRs.get(spnNganHang.getSelectedItemPosition() - 1).getCode();
                    ObjectTaoQR input = new ObjectTaoQR();
                    input.setMaNganHang(nganHang);
                    input.setSoTaiKhoan(soTK);
                    input.setFuncId(taoQRType);
                    VMLog.d("QRCode", "data input tao qr: " + input);
                    NetworkRequest.INSTANCE.callPostRequestChuaChuanHoa(QRCodeActivity.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "qrservices/services/VietQR/taoQR", input.toString(), new NetworkRequestListener() {
                        @Override
                        public void onError(String msg) { showAlertDialog(null, msg); }

                        @Override
                        public void onSuccess(String data) {
                            try {
                                String result = TienIch.giaiMaDuLieu(data);
                                VMLog.d("QRCode", "data result tao qr: " + result);
                                // msgCode 1 means success. Only the part of "result" before the
                                // first colon is kept as the id; for example, "abc:xyz" becomes
                                // "abc". The image link is then built from that id and the funcId
                                // that was sent.
                                if (new JSONObject(result).getInt("msgCode") == 1) {
                                    String qrId = new JSONObject(result).get("result").toString();
                                    if (qrId.contains(":")) qrId = qrId.split(":")[0];
                                    linkQR = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "qrservices/services/VietQR/getQRImage?id=" + qrId + "&funcId=" + input.getFuncId();
                                    String maNH = "", nameNH = "";
                                    // For funcId values 3 to 6 the bank code and display name are
                                    // fixed. Any other id reads the spinner selection, again
                                    // shifted by one for the placeholder.
                                    if (taoQRType == 3) { // VCB
                                        maNH = "VCB";
                                        nameNH = "VCB - Ngân hàng TMCP Ngoại thương Việt Nam";
                                    } else if (taoQRType == 4) { // BID
                                        maNH = "BID";
                                        nameNH = "BID - Ngân hàng Đầu tư và Phát triển Việt Nam";
                                    } else if (taoQRType == 5) { // CTG
                                        maNH = "CTG";
                                        nameNH = "CTG - Ngân hàng TMCP Công thương Việt Nam";
                                    } else if (taoQRType == 6) { // AGR
                                        maNH = "AGR";
                                        nameNH = "AGR - Ngân hàng Nông nghiệp và Phát triển Nông thôn Việt Nam";
                                    } else {
                                        maNH = listBankVietQRs.get(spnNganHang.getSelectedItemPosition() - 1).getCode();
                                        nameNH = listBankVietQRs.get(spnNganHang.getSelectedItemPosition() - 1).getName();
                                    }
                                    VMLog.d("QRCode", "maNH: " + maNH);
                                    DialogTTQRVietQR dialog = new DialogTTQRVietQR(linkQR, maNH, nameNH, edSoTaiKhoan.getText().toString().trim());
                                    dialog.show(getSupportFragmentManager(), "dd");
                                } else {
                                    String msg = new JSONObject(result).getString("msgContent");
                                    showAlertDialog(null, msg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(QRCodeActivity.this, getString(R.string.loi_lay_thong_tin_qr), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // The loading overlay is tied to the request lifecycle through
                        // startRequest and finishRequest.
                        @Override
                        public void startRequest() { showLoadingScreen(); }

                        @Override
                        public void finishRequest() { hideLoadingScreen(); }
                    });
                }
            }
        });
        // Requires a wallet id, then an amount, before sending. The bank code, account number and
        // bank name arrays are all indexed by the top-up spinner position with no placeholder
        // offset. They therefore have to stay in the same order and length as the
        // list_ngan_hang_nap_vi resource.
        tvTaoMaQRNapVi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edSoVi.getText().toString().trim().isEmpty()) {
                    edSoVi.setError(getString(R.string.login_wallet_is_required));
                } else if (edSoTien.getText().toString().trim().isEmpty()) {
                    edSoTien.setError(getString(R.string.title_yc_nhap_sotien_can_tru));
                } else {
                    String[] nganHang = new String[]{"NAB", "BID"};
                    String[] soTK = new String[]{"801014987666666", "26110001036666"};
                    String[] tenNH = getResources().getStringArray(R.array.list_ngan_hang_nap_vi);
                    ObjectInputDangKyQRNapVi input = new ObjectInputDangKyQRNapVi();
                    input.idViNap = edSoVi.getText().toString().trim();
                    input.maNganHang = nganHang[spnNganHangNapVi.getSelectedItemPosition()];
                    // The checksum is an MD5 of a fixed prefix, then the bank code, then the
                    // wallet id, joined in that order. Changing the order or any part changes the
                    // hash.
                    input.checkSum = Common.getMD5("YOUR_CHECKSUM_SALT" + input.maNganHang + input.idViNap);
                    VMLog.d("QRCode", "input qr nap vi: " + input.toString());
                    NetworkRequest.INSTANCE.callPostRequestChuaChuanHoa(QRCodeActivity.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "CynelinQR/services/VMDonHang/requestCommand", input.toString(), new NetworkRequestListener() {
                        @Override
                        public void onError(String msg) {
                            showAlertDialog(null, msg);
                        }

                        @Override
                        public void onSuccess(String data) {
                            try {
                                String result = TienIch.giaiMaDuLieu(data);
                                VMLog.d("QRCode", "data result tao qr nap vi: " + result);
                                if (new JSONObject(result).getInt("msgCode") == 1) {
                                    String qrId = new JSONObject(result).get("result").toString();
                                    // Keeps the id before the first colon, as the payment path
                                    // does. The image link uses a different service path and
                                    // carries no funcId.
                                    if (qrId.contains(":")) qrId = qrId.split(":")[0];
                                    linkQR = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "CynelinQR/services/VMQR/getImage?id=" + qrId;
                                    VMLog.d("QRCode", "linkQR: " + linkQR);
                                    // The same spinner position selects the bank name and account
                                    // number shown in the result sheet, matching the code that was
                                    // sent.
                                    DialogTTQRNapVi dialog = new DialogTTQRNapVi(linkQR, input.maNganHang, tenNH[spnNganHangNapVi.getSelectedItemPosition()],
                                            soTK[spnNganHangNapVi.getSelectedItemPosition()], input.idViNap);
                                    dialog.show(getSupportFragmentManager(), "dd");
                                } else {
                                    String msg = new JSONObject(result).getString("msgContent");
                                    showAlertDialog(null, msg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(QRCodeActivity.this, getString(R.string.loi_lay_thong_tin_qr), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void startRequest() { showLoadingScreen(); }

                        @Override
                        public void finishRequest() { hideLoadingScreen(); }
                    });
                }
            }
        });
        // Builds the barcode from the typed text without any server call. The trimmed value and
        // the type 1 are passed to DialogTTCCCD.
        tvTaoMaBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edInputBarCode.getText().toString().trim().isEmpty()) {
                    edInputBarCode.setError("Vui lòng nhập mã barcode");
                } else {
                    edInputBarCode.setError(null);
                    DialogTTCCCD dialog = new DialogTTCCCD(edInputBarCode.getText().toString().trim(), 1);
                    dialog.setListener(new BottomSheetListener() {
                        @Override
                        public void onEnter(String input) {

                        }

                        @Override
                        public void onDissmiss() {

                        }

                        @Override
                        public void onButtonClick() {

                        }
                    });
                    dialog.show(getSupportFragmentManager(), "dialog");
                }
            }
        });
        // Fetches the current linkQR image with the memory and disk caches turned off, so a newly
        // created code is not served from cache. It inserts the bitmap into the MediaStore images
        // collection to get a content URI, then offers it through a share chooser.
        layoutChiaSeQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Glide.with(QRCodeActivity.this)
                        .asBitmap()
                        .load(linkQR)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, "Xem/Lưu ảnh QR");
                                String path =
                                        MediaStore.Images.Media.insertImage(getContentResolver(), resource, "", null);
                                VMLog.d("quoteswahttodo", "is onresoursereddy" + path);
                                Uri screenshotUri = Uri.parse(path);
                                VMLog.d("quoteswahttodo", "is onresoursereddy" + screenshotUri);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                                shareIntent.setType("image/*");
                                startActivity(Intent.createChooser(shareIntent, "Chia sẻ ảnh QR qua..."));
                            }
                        });
            }
        });
        // Downloads whatever linkQR currently holds through TienIch.taiFileDinhKem.
        layoutTaiQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TienIch.taiFileDinhKem(linkQR, QRCodeActivity.this);
            }
        });
        // Posted so the click runs after the view is attached and the listeners above are in
        // place. It selects payment-code mode as the default creation option.
        tvQRThanhToan.post(new Runnable() {
            @Override
            public void run() {
                tvQRThanhToan.performClick();
            }
        });
    }

    /**
     * Called for each delivered preview frame until the callback is cleared. It reads the preview
     * size, wraps the raw bytes in a YuvImage using the camera's preview format, compresses the
     * full frame to JPEG at quality 50, decodes that to a Bitmap, and scans it with rotation 0.
     * For a 1280x720 preview the crop Rect is (0, 0, 1280, 720).
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;

        YuvImage yuv = new YuvImage(data, parameters.getPreviewFormat(), width, height, null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuv.compressToJpeg(new Rect(0, 0, width, height), 50, out);

        byte[] bytes = out.toByteArray();
        InputImage image = InputImage.fromBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), 0);

        scanBarcodes(image);
    }
    /**
     * Stops frame delivery and autofocus but keeps the camera open. Clearing mPreviewing also ends
     * the doAutoFocus loop.
     */
    void stopCameraPreview() {
        if (mCamera != null) {
            mCamera.cancelAutoFocus();   // if in autofocus mode
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
        mPreviewing = false;
    }

    /**
     * Reopens the camera only on the scan tab. The my-code and lookup states stay camera-free
     * after returning from the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (qrTab == 0) {
            initCamera();
        }
    }

    /**
     * The login check and the gallery check are independent, and both are evaluated for every
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful login, resumes the option recorded in tempType by setting taoQRType
        // to match and requesting the code. Only the identity option (7) is re-highlighted here.
        if (requestCode == LoginMainActivity.Companion.getREQUEST_CODE() && resultCode == LoginMainActivity.Companion.getRESULT_CODE_LOGIN_SUCCESS()) {
            if (tempType == 7) {
                layoutCCCD.setBackgroundResource(R.drawable.ic_tao_qr_selected);
                taoQRType = 7;
                spnNganHang.setVisibility(View.GONE);
                edSoTaiKhoan.setVisibility(View.GONE);
                tvTaoMaQR.setVisibility(View.GONE);
                taoMaCCCD();
            } else if (tempType == 8) {
                taoQRType = 8;
                spnNganHang.setVisibility(View.GONE);
                edSoTaiKhoan.setVisibility(View.GONE);
                tvTaoMaQR.setVisibility(View.GONE);
                taoMaCCCD();
            } else if (tempType == 9) {
                taoQRType = 9;
                spnNganHang.setVisibility(View.GONE);
                edSoTaiKhoan.setVisibility(View.GONE);
                tvTaoMaQR.setVisibility(View.GONE);
                taoMaCCCD();
            } else if (tempType == 10) {
                taoQRType = 10;
                spnNganHang.setVisibility(View.GONE);
                edSoTaiKhoan.setVisibility(View.GONE);
                tvTaoMaQR.setVisibility(View.GONE);
                taoMaCCCD();
            }
        }

        // Picker results with no data, such as a cancelled pick, are ignored. The chosen image
        // goes through the same scanBarcodes routing as camera frames, and a read failure shows
        // the generic error toast.
        if (requestCode == REQUEST_CODE_GALLERY && data != null && data.getData() != null) {
            Uri pickedUri = data.getData();
            try {
                InputImage image = InputImage.fromFilePath(QRCodeActivity.this, pickedUri);
                scanBarcodes(image);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(QRCodeActivity.this, getString(R.string.loi_lay_thong_tin_qr), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Queries the MediaStore DATA column for the URI and returns the value from the first row. The
     * cursor is closed in the finally block even when reading throws.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    /**
     * Always releases the camera when leaving the foreground, whatever tab is active. onResume
     * decides whether to reopen it.
     */
    @Override
    public void onPause() {
        super.onPause();
        destroyCamera();
    }

    /**
     * Closes the shared scanner and clears the field, so a later scanBarcodes call would create a
     * new client.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mScanner != null) {
            mScanner.close();
            mScanner = null;
        }
    }

    /**
     * FEATURE_CAMERA reports a back-facing camera, which is the one that Camera.open() with no
     * arguments opens.
     */
    public boolean isCameraAvailable() {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Ends the activity with RESULT_CANCELED and an ERROR_INFO extra that explains why.
     */
    public void cancelRequest() {
        Intent dataIntent = new Intent();
        dataIntent.putExtra(ERROR_INFO, "Camera unavailable");
        setResult(Activity.RESULT_CANCELED, dataIntent);
        finish();
    }

    /**
     * Flash
     */
    boolean isFlashOn = false;
    /**
     * Does nothing if the torch is already on or no camera or parameters are held. It re-reads
     * parameters from the live camera before setting torch mode, then restarts the preview.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {
            if (mCamera == null || params == null) {
                return;
            }

            params = mCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);
            mCamera.startPreview();
            isFlashOn = true;
        }
    }

    /**
     * Turning Off flash
     */
    private void turnOffFlash() {
        // Mirrors turnOnFlash. It does nothing unless the torch is on and a camera is open, and it
        // does not restart the preview.
        if (isFlashOn) {
            if (mCamera == null || params == null) {
                return;
            }

            params = mCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
            isFlashOn = false;
        }
    }
    /**
     * A safe way to get an instance of the Camera object.
     */
    private void initCamera() {
        // Clears checkTT so the next decoded value is accepted again. Any exception from opening
        // the camera, for example when another client holds it, is caught and printed, which
        // leaves the screen without a camera.
        try {
            checkTT = false;
            mCamera = Camera.open();
            params = mCamera.getParameters();

            if (mCamera == null) {
                cancelRequest();
                return;
            }
            // Hands the camera to the preview view and shows its surface. Setting mPreviewing
            // again lets the autofocus loop run.
            mPreview.setCamera(mCamera);
            mPreview.showSurfaceView();
            mPreviewing = true;

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets isFlashOn because releasing the camera drops the torch. Teardown order: detach from
     * the preview, cancel focus, clear the frame callback, stop, release, hide the surface, then
     * null the field. The null guard makes repeated calls harmless.
     */
    private void destroyCamera() {
        isFlashOn = false;
        try {
            if(mCamera != null) {
                mPreview.setCamera(null);
                mCamera.cancelAutoFocus();
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mPreview.hideSurfaceView();
                mPreviewing = false;
                mCamera = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * lay danh sach ngan hang VietQR
     */
    void getBankVietQR() {
        // Parses the asset as a JSON array with Gson and labels each bank "code - name",
        // shortening "Ngân hàng" to "NH". For example, code "ABC" with name "Ngân hàng X" becomes
        // "ABC - NH X". The placeholder inserted at index 0 causes the minus-one offset used
        // elsewhere. If the asset cannot be opened, nothing is changed.
        InputStream stream = openAssetFile("bank_vietqr");
        if (stream != null) {
            String data = stringFromInputStream(stream);
            Type type = new TypeToken<List<ObjectBankVietQR>>(){}.getType();
            listBankVietQRs = new Gson().fromJson(data, type);
            VMLog.d("QRCode", "listBankVietQRs: "+listBankVietQRs);
            List<String> listStringNganHang;
            // The stream pipeline needs API 24. Older devices build the same labels with a plain
            // loop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                listStringNganHang = listBankVietQRs.stream().map(bank -> bank.getCode() + " - " + bank.getName().replace("Ngân hàng", "NH")).collect(Collectors.toList());
            } else {
                listStringNganHang = new ArrayList<>();
                for (ObjectBankVietQR bankVietQR : listBankVietQRs) {
                    listStringNganHang.add(bankVietQR.getCode() + " - " + bankVietQR.getName().replace("Ngân hàng", "NH"));
                }
            }
            listStringNganHang.add(0, getString(R.string.chon_ngan_hang));
            initSpinNganHang(listStringNganHang, spnNganHang);
        }
    }
    /**
     * lay ten ngan hang tra cuu qr
     */
    void getBankNameEns() {
        // The "banks" asset is a JSON object whose "banks" array is read through the BankEn
        // wrapper and stored in the static list.
        InputStream stream = openAssetFile("banks");
        if (stream != null) {
            String data = stringFromInputStream(stream);
            ArrayList<Bank> listBankEn = new Gson().fromJson(data, BankEn.class).banks;
            listBankEns = listBankEn;
            VMLog.d("QRCode", "getBankNameEns: "+listBankEns);
        }
    }

    /**
     * Matches the root object of the "banks" asset so Gson can fill the banks field. toString
     * serialises it back to JSON for logging.
     */
    class BankEn {
        public ArrayList<Bank> banks;

        public BankEn() {
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
    /**
     * Init spinner ngan hang
     */
    void initSpinNganHang(List<String> arrayData, Spinner spinner) {
        // Uses the stock spinner item and dropdown layouts, and shows the label strings in their
        // list order.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(QRCodeActivity.this,
                android.R.layout.simple_spinner_item, arrayData);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }
    /**
     * Returns null if the asset cannot be opened. Both bank loaders check for null before reading.
     */
    public InputStream openAssetFile(String assetName){
        InputStream inputStream = null;
        try {
            inputStream = getAssets().open(assetName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }
    /**
     * The user id comes from account info if present, otherwise from the card data. If both are
     * null, no user is set. funcId is the current taoQRType, so callers must set taoQRType first.
     */
    public void taoMaCCCD() {
        // 1: Tao QR nap vi
        // 2: Tao QR VietQR
        // 7: Tao QR thong tin CCCD
        // 8: Tao QR can bo y te
        // 9: Tao QR Tiem Ngua
        ObjectTaoQR input = new ObjectTaoQR();
        if (DataFinal.accountInfor != null) {
            input.setUser(DataFinal.accountInfor.id);
        } else if (DataFinal.dataTheDaNang != null) {
            input.setUser(DataFinal.dataTheDaNang.getIdVid());
        }
        input.setFuncId(taoQRType);
        VMLog.d("QRCode", "data input tao qr: " + input);
        NetworkRequest.INSTANCE.callPostRequestChuaChuanHoa(QRCodeActivity.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "qrservices/services/VietQR/taoQR", input.toString(), new NetworkRequestListener() {
            @Override
            public void onError(String msg) { showAlertDialog(null, msg); }

            @Override
            public void onSuccess(String data) {
                try {
                    String result = TienIch.giaiMaDuLieu(data);
                    VMLog.d("QRCode", "data result tao qr: " + result);
                    if (new JSONObject(result).getInt("msgCode") == 1) {
                        // On success, funcId 8 passes the raw result to the health declaration
                        // sheet. funcId 9 opens the vaccination sheet. Any other id builds an
                        // image link from the result as returned, with no colon split.
                        if (taoQRType == 8) {
                            //Cán bộ y tế
                            String qrInput = new JSONObject(result).get("result").toString();
                            DialogTTToKhaiYte dialog = new DialogTTToKhaiYte(qrInput);
                            dialog.show(getSupportFragmentManager(), "ddll");
                        } else if (taoQRType == 9) {
                            VMLog.d("QRCode", "taoQRType: " + taoQRType);
                            String qrInput = new JSONObject(result).get("result").toString();
                            DialogTTTiemChung dialogTTTiemChung = new DialogTTTiemChung();
                            dialogTTTiemChung.show(getSupportFragmentManager(), "ddll");
                        } else {
                            String qrInput = new JSONObject(result).get("result").toString();
                            linkQR = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "qrservices/services/VietQR/getQRImage?id=" + qrInput + "&funcId=" + input.getFuncId();
                            DialogCreateQRCCCD qrCCCD = new DialogCreateQRCCCD(linkQR);
                            // Submitting reopens the camera. Dismissing does a full teardown and
                            // reopen, which also clears checkTT, and shows the back button again.
                            qrCCCD.setListener(new BottomSheetListener() {
                                @Override
                                public void onEnter(String input) {
                                    initCamera();
                                }

                                @Override
                                public void onDissmiss() {
                                    stopCameraPreview();
                                    destroyCamera();
                                    initCamera();
                                    imvBack.setVisibility(View.VISIBLE);

                                }

                                @Override
                                public void onButtonClick() {

                                }
                            });
                            qrCCCD.show(getSupportFragmentManager(), "cccd");
                            // Hides the back button while the identity sheet is open. The sheet's
                            // dismiss callback restores it.
                            imvBack.setVisibility(View.GONE);
                        }
                    } else {
                        String msg = new JSONObject(result).getString("msgContent");
                        showAlertDialog(null, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(QRCodeActivity.this, getString(R.string.loi_lay_thong_tin_qr), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void startRequest() { showLoadingScreen(); }

            @Override
            public void finishRequest() { hideLoadingScreen(); }
        });
    }

    /**
     * Sizes the buffer from available(), reads once, closes the stream, and decodes with the
     * platform default charset. Returns null on IOException.
     */
    public String stringFromInputStream(InputStream stream) {
        int size = 0;
        try {
            size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            return new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Barcode
     */
    boolean checkTT = false;
    /**
     * Created on first scan and reused for every frame and gallery image, then closed in
     * onDestroy.
     */
    private BarcodeScanner mScanner;
    /**
     * Processing is asynchronous. Several frames can be in flight at once, so results may arrive
     * after an earlier one has already been accepted.
     */
    private void scanBarcodes(InputImage image) {
        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_AZTEC)
                        .build();
        // The options are built but the default client is used
        if (mScanner == null) {
            mScanner = BarcodeScanning.getClient();
        }
        BarcodeScanner scanner = mScanner;
        // Results arrive on the main thread through the Task listeners, so the UI and camera calls
        // inside them run on that thread.
        Task<List<Barcode>> result = scanner.process(image)
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> barcodes) {
                        // Handle only the first barcode with a value
                        for (Barcode barcode: barcodes) {
                            String rawValue = barcode.getRawValue();
                            VMLog.d("QRCode", "mlkit scan rawValue: "+rawValue);
                            VMLog.d("QRCode", "mlkit type: "+barcode.getValueType());
                            VMLog.d("QRCode", "mlkit format: "+barcode.getFormat());
                            // checkTT makes the first non-empty value win. Once it is set, later
                            // results, including those from frames already queued, are skipped
                            // until initCamera clears it. A barcode with no value does not stop
                            // the loop, so the next barcode in the same result is tried.
                            if (rawValue != null && !rawValue.isEmpty() && !checkTT) {
                                checkTT = true;

                                // stop preview
                                if (mCamera != null) {
                                    mCamera.cancelAutoFocus();   // if in autofocus mode
                                    mCamera.setPreviewCallback(null);
                                    mCamera.stopPreview();
                                }
                                // Clearing mPreviewing here stops the autofocus loop together with
                                // frame delivery.
                                mPreviewing = false;

                                // Get result
                                if (!TextUtils.isEmpty(rawValue)) {
                                    VMLog.d("QRCode", "symData : "+rawValue);
                                    // The raw value is parsed into an ObjectVietQR. Its donViCNTT
                                    // field decides whether the code takes the card-transfer path.
                                    ObjectVietQR vietQR = PhanTichQRCode.INSTANCE.phanTich(rawValue);
                                    VMLog.d("QRCode", "vietQR: " + vietQR);

                                    // For this unit value, the last 4 characters are treated as a
                                    // checksum over everything before them. The camera is released
                                    // before any navigation.
                                    if (vietQR.getDonViCNTT() != null && vietQR.getDonViCNTT().equals("QRIBFTTA")) {
                                        stopCameraPreview();
                                        destroyCamera();

                                        String linkyte = rawValue.substring(0, rawValue.length() - 4);
                                        String crcEnd = rawValue.substring(rawValue.length() - 4);
                                        VMLog.d("QRCode", "linkyte: " + linkyte);
                                        VMLog.d("QRCode", "crc end: " + crcEnd);

                                        // pad the CRC with leading zeros to 4 characters
                                        String crcSys = TienIchNXP.crc(linkyte);
                                        if (crcSys.length() < 4) {
                                            int so0can = 4 - crcSys.length();
                                            String so0 = "";
                                            for (int i = 0; i < so0can; i++) {
                                                so0 = so0+"0";
                                            }
                                            crcSys = so0 + crcSys;
                                        }

                                        VMLog.d("QRCode", "crc linkyte: " + crcSys);

                                        // The comparison ignores case, so "00ab" matches "00AB". A
                                        // match opens the card-transfer screen with the parsed
                                        // object and closes this one. A mismatch shows the raw
                                        // value in DialogTTCCCD instead.
                                        if (crcEnd.equalsIgnoreCase(crcSys)) {
                                            Intent i = new Intent(QRCodeActivity.this, GiaodienChuyenTienTheTaiKhoan.class);
                                            i.putExtra("qr_mathe_tag", vietQR.toString());
                                            startActivity(i);
                                            finish();
                                        } else {
                                            int type = barcode.getFormat();
                                            DialogTTCCCD dialog = new DialogTTCCCD(rawValue, type);
                                            dialog.setListener(new BottomSheetListener() {
                                                @Override
                                                public void onEnter(String input) {

                                                }

                                                @Override
                                                public void onDissmiss() {
                                                    // Dismissing restarts the camera, and initCamera
                                                    // clears checkTT, so scanning resumes.
                                                    stopCameraPreview();
                                                    destroyCamera();
                                                    initCamera();

                                                }

                                                @Override
                                                public void onButtonClick() {

                                                }
                                            });
                                            dialog.show(getSupportFragmentManager(), "dialog");
                                        }
                                    } else {
                                        // Handles non-URL payloads longer than 20 characters that
                                        // lack the qrpay host string. Shorter values, URLs and
                                        // qrpay values fall to the else branch below.
                                        if (!rawValue.contains("http")
                                                && !rawValue.contains("qrpay.example")
                                                && rawValue.length() > 20) {
                                            stopCameraPreview();
                                            destroyCamera();

                                            VMLog.d("QRCode", "symData sub | length: "+rawValue.split("\\|").length);
                                            // A value containing "|" is shown in DialogTTCCCD, and
                                            // the back button is hidden until the sheet is
                                            // dismissed.
                                            if (rawValue.contains("|")) {
                                                int type = barcode.getFormat();
                                                DialogTTCCCD dialog = new DialogTTCCCD(rawValue, type);
                                                dialog.setListener(new BottomSheetListener() {
                                                    @Override
                                                    public void onEnter(String input) {
                                                        // Submitting from the sheet reopens the camera
                                                        // without the full teardown done on dismiss.
                                                        initCamera();
                                                    }

                                                    @Override
                                                    public void onDissmiss() {
                                                        stopCameraPreview();
                                                        destroyCamera();
                                                        initCamera();
                                                        imvBack.setVisibility(View.VISIBLE);
                                                    }

                                                    @Override
                                                    public void onButtonClick() {

                                                    }

                                                });
                                                dialog.show(getSupportFragmentManager(), "dialog");

                                                imvBack.setVisibility(View.GONE);


                                            } else if (!rawValue.endsWith("==") && rawValue.endsWith("=")) {
                                                //qr to khai y te
                                                DialogTTToKhaiYte dialogTTToKhaiYte = new DialogTTToKhaiYte("https://tokhaiyte.vn/");
                                                dialogTTToKhaiYte.setListener(new BottomSheetListener() {
                                                    @Override
                                                    public void onEnter(String input) {

                                                    }

                                                    @Override
                                                    public void onDissmiss() {
                                                        stopCameraPreview();
                                                        destroyCamera();
                                                        initCamera();
                                                    }

                                                    @Override
                                                    public void onButtonClick() {

                                                    }
                                                });
                                                dialogTTToKhaiYte.show(getSupportFragmentManager(), "ddll");
                                            } else {
                                                // Every other long non-URL value is passed with its
                                                // barcode format to GiaodienVNPayQR, and this screen
                                                // finishes.
                                                Intent intent = new Intent(QRCodeActivity.this, GiaodienVNPayQR.class);
                                                intent.putExtra(GiaodienVNPayQR.Companion.getQR_MATHE_TAG(), rawValue);
                                                intent.putExtra(GiaodienVNPayQR.Companion.getQR_FORMAT_TAG(), barcode.getFormat());
                                                startActivity(intent);
                                                finish();
                                            }
                                        } else {
                                            stopCameraPreview();
                                            destroyCamera();
                                            if (rawValue.startsWith("https://tokhaiyte.vn/")) {
                                                DialogTTToKhaiYte dialogTTToKhaiYte = new DialogTTToKhaiYte("https://tokhaiyte.vn/");
                                                dialogTTToKhaiYte.setListener(new BottomSheetListener() {
                                                    @Override
                                                    public void onEnter(String input) {

                                                    }

                                                    @Override
                                                    public void onDissmiss() {
                                                        stopCameraPreview();
                                                        destroyCamera();
                                                        initCamera();
                                                    }

                                                    @Override
                                                    public void onButtonClick() {

                                                    }
                                                });
                                                dialogTTToKhaiYte.show(getSupportFragmentManager(), "ddll");
                                            } else {
                                                // URLs containing "_" are checked the same way: the
                                                // last 4 characters must equal the padded checksum
                                                // of the rest. A match opens the URL with
                                                // ACTION_VIEW and keeps this activity.
                                                if (rawValue.startsWith("http") && rawValue.contains("_")) {
                                                    String linkyte = rawValue.substring(0, rawValue.length() - 4);
                                                    String crcEnd = rawValue.substring(rawValue.length() - 4);
                                                    VMLog.d("QRCode", "linkyte: " + linkyte);
                                                    VMLog.d("QRCode", "crc end: " + crcEnd);
                                                    String crcSys = TienIchNXP.crc(linkyte);
                                                    // Left-pads with zeros to 4 characters, the same as
                                                    // the loop in the card-transfer branch.
                                                    while (crcSys.length() < 4) {
                                                        crcSys = "0" + crcSys;
                                                    }
                                                    VMLog.d("QRCode", "crc linkyte: " + crcSys);
                                                    if (crcEnd.equalsIgnoreCase(crcSys)) {
                                                        Uri uri = Uri.parse(rawValue);
                                                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                                        startActivity(i);
                                                    } else if (rawValue.startsWith("https://qrpay.example")) {
                                                        Uri uri = Uri.parse(rawValue);
                                                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                                        startActivity(i);
                                                    } else {
                                                        int type = barcode.getFormat();
                                                        DialogTTCCCD dialog = new DialogTTCCCD(rawValue, type);
                                                        dialog.setListener(new BottomSheetListener() {
                                                            @Override
                                                            public void onEnter(String input) {

                                                            }

                                                            @Override
                                                            public void onDissmiss() {
                                                                stopCameraPreview();
                                                                destroyCamera();
                                                                initCamera();

                                                            }

                                                            @Override
                                                            public void onButtonClick() {

                                                            }
                                                        });
                                                        dialog.show(getSupportFragmentManager(), "dialog");
                                                    }
                                                } else if (rawValue.startsWith("https://qrpay.example")) {
                                                    Uri uri = Uri.parse(rawValue);
                                                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                                    startActivity(i);

                                                    finish();
                                                } else {
                                                    // Short values, and URLs that match no rule, are
                                                    // shown raw with their barcode format.
                                                    int type = barcode.getFormat();
                                                    DialogTTCCCD dialog = new DialogTTCCCD(rawValue, type);
                                                    dialog.setListener(new BottomSheetListener() {
                                                        @Override
                                                        public void onEnter(String input) {

                                                        }

                                                        @Override
                                                        public void onDissmiss() {
                                                            stopCameraPreview();
                                                            destroyCamera();
                                                            initCamera();

                                                        }

                                                        @Override
                                                        public void onButtonClick() {

                                                        }
                                                    });
                                                    dialog.show(getSupportFragmentManager(), "dialog");
                                                }
                                            }
                                        }
                                    }
                                } else {
                            Toast.makeText(QRCodeActivity.this, getString(R.string.loi_lay_thong_tin_qr), Toast.LENGTH_SHORT).show();
                        }
                                // Stops after the first accepted barcode, so other codes in the
                                // same frame are ignored.
                                break;
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        VMLog.d("QRCode", "mlkit scan errr: "+e.getMessage());
                    }
                });
    }
}
