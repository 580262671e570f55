/*
 * Collects feedback text and a reply email and posts them as an email request to the finance API
 * root. onCreate opens the login screen when nobody is logged in, then initView picks the
 * background and the sender email, and initEvent wires the buttons. The email comes from the
 * account info first, then from the multi-card data, and the input field is shown only when
 * neither has one. The send button checks the content and the email, builds a message body with
 * <br/> line breaks and sends it through NetworkRequest, whose listener drives the loading screen
 * and the result dialog.
 */
package com.cynelin.vivimass.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.Constants;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.common.VVCommon;
import com.cynelin.vivimass.model.SendMailSaoKe;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;

public class FeedBackActivity extends BaseActivity {
    // view
    private EditText edtNoiDung;
    private EditText edtInputEmail;
    private Button btnThucHien;
    private ImageView btnBack;
    private ImageView btnBack2;
    private TextView tvTitle;
    private ScrollView scrollFeedBack;
    private ImageView imvHinhNen;
    //data
    private String sEmail;
    private SendMailSaoKe sendMail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Resizing the window for the keyboard triggers new layout passes, and the listener in
        // initView then scrolls the form back to the bottom.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The login screen is started on top, and this activity still builds its views underneath.
        if (!Constants.isLogined) {
            showLogin();
        }

        initView();
        initEvent();
    }

    private void showLogin() {
        //Show login view
        Intent intent = new Intent(this, LoginMainActivity.class);
        startActivity(intent);
    }

    public void initView() {
        imvHinhNen = findViewById(R.id.feedback_imv_hinh_nen);
        // An empty preference value means no background was chosen, so the bundled bg_home
        // drawable is shown instead.
        String pathMuc = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), "");
        if (pathMuc.isEmpty()) {
            Glide.with(this).load(R.drawable.bg_home).into(imvHinhNen);
        } else {
            Glide.with(this).load(pathMuc).into(imvHinhNen);
        }
        edtNoiDung = findViewById(R.id.feedback_ed_noidung);
        edtInputEmail = findViewById(R.id.feedback_ed_input_email);
        btnThucHien = findViewById(R.id.feedback_btn_thuchien);
        btnBack = findViewById(R.id.feedback_btn_back);
        btnBack2 = findViewById(R.id.feedback_btn_back2);
        tvTitle = findViewById(R.id.feedback_tv_amount);

        // When the account has a non-empty email, the input field is hidden and that email is
        // used.
        if (DataFinal.accountInfor != null && DataFinal.accountInfor.email != null && !DataFinal.accountInfor.email.isEmpty()) {
            edtInputEmail.setVisibility(View.GONE);
            sEmail = DataFinal.accountInfor.email;

            // When bCaNhan is false, walletLoginEmail replaces the account email.
            if (TienIch.bCaNhan) {
                //do nothing
            } else {
                //doanh nghiep
                sEmail = DataFinal.accountInfor.walletLoginEmail;
            }

            VMLog.d("devlog", "sEmail1: " + sEmail);
        } else if (DataFinal.dataTheDaNang != null && DataFinal.dataTheDaNang.getEmail() != null
                && !DataFinal.dataTheDaNang.getEmail().isEmpty()) {
            edtInputEmail.setVisibility(View.GONE);
            sEmail = DataFinal.dataTheDaNang.getEmail();
            VMLog.d("devlog", "sEmail2: " + sEmail);
        } else {
            edtInputEmail.setVisibility(View.VISIBLE);
            VMLog.d("devlog", "sEmail3: " + sEmail);
        }

        scrollFeedBack = (ScrollView) findViewById(R.id.scroll_feedback);
        // Runs on every layout pass, including keyboard resizes, and posts the scroll so it runs
        // after layout has finished, keeping the send button in view.
        scrollFeedBack.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
              scrollFeedBack.post(new Runnable() {
                    public void run() {
                        scrollFeedBack.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
    }

    public void initEvent() {
        // The back arrow, the second back icon and the title all act as back navigation.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        btnBack2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        btnThucHien.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Blank or whitespace-only content is rejected before any email check.
                if (edtNoiDung.getText().toString().trim().length() == 0) {
                    edtNoiDung.setError(getString(R.string.title_yc_nhap_nd_gop_y));
                    return;
                }

                String noiDungGop = edtNoiDung.getText().toString().trim();

                // The field is read while sEmail is null or empty, or while the field is shown.
                // Otherwise later clicks reuse the stored email.
                if (sEmail == null || sEmail.isEmpty() || edtInputEmail.getVisibility() == View.VISIBLE) {
                    sEmail = edtInputEmail.getText().toString().trim();
                }
                // The email must be non-empty and pass VVCommon.isEmail; otherwise the error is
                // set on the input field and nothing is sent.
                if (sEmail.isEmpty() || !VVCommon.isEmail(sEmail)) {
                    edtInputEmail.setError(getString(R.string.kiem_tra_email));
                    return;
                }
                // Sender name and phone stay empty strings when neither account info nor
                // multi-card data is present.
                String nguoiGui = "";
                String SDT = "";
                if (DataFinal.accountInfor != null) {
                    nguoiGui = DataFinal.accountInfor.nameAlias;
                    SDT = DataFinal.accountInfor.phone;
                } else if (DataFinal.dataTheDaNang != null && DataFinal.dataTheDaNang.getHoTen() != null) {
                    nguoiGui = DataFinal.dataTheDaNang.getHoTen();
                    SDT = DataFinal.dataTheDaNang.getDienThoai();
                }

                String sendMessage = String.format(getString(R.string.title_nguoi_gui) + ": %s<br/>Email: %s<br/>" +
                        getString(R.string.title_sdt) +": %s<br/>" +
                        getString(R.string.title_noi_dung) + " %s", nguoiGui, sEmail, SDT, noiDungGop);

                // The sendMail object's toString() becomes the POST body sent below.
                sendMail = new SendMailSaoKe();
                sendMail.sendTo = "feedback@mail.example";
                sendMail.noiDung = sendMessage;
                sendMail.tieuDe = getString(R.string.feedback);

                String API;
                API = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/emailPublic/sendEmail";

                // startRequest and finishRequest wrap the call with the loading screen. A success
                // only shows the thank-you dialog, so the activity and its typed text stay as they
                // are.
                NetworkRequestListener listener = new NetworkRequestListener() {
                    @Override
                    public void onSuccess(String data) {

                        showAlertDialog(null, getString(R.string.title_thank_for_feedback));

                    }

                    @Override
                    public void onError(String message) {
                        showAlertDialog(null, message);
                    }

                    @Override
                    public void startRequest() {
                        showLoadingScreen();

                    }

                    @Override
                    public void finishRequest() {
                        hideLoadingScreen();
                    }
                };

                // The request runs against FeedBackActivity, and the listener reports the outcome
                // through dialogs on this screen.
                NetworkRequest.INSTANCE.callPostRequest(FeedBackActivity.this, API, sendMail.toString(), listener);

            }
        });


    }
}
