/*
 * Shows one batch of company transactions waiting for approval and lets the user approve or reject
 * it. The details come either from the server, fetched by the id in the "devuser" extra, or from
 * the JSON in the "devkey110" extra, and xuLyDuLieuLenh turns them into three parts: an HTML
 * header, a list of batch items and a footer with totals. The approve control opens a panel in
 * which btnDuyet or btnHuy sets nTrangThaiDuyet. The LayoutThanhToan fingerprint and token
 * callbacks store the token in the shared fields and call duyetGiaoDichLo, which posts to the
 * approve or cancel endpoint. duyetGiaoDichLo reads mess, so the details must have loaded before
 * the user authenticates.
 */
package com.cynelin.vivimass.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.DuyetGiaoDichBaseActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.model.Bank;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.TraCuuHolder;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The banks list, the loading-screen methods, showConfirmLoginAlertDialog and the HTML builders
 * used below are inherited through DuyetGiaoDichBaseActivity.
 */
public class GiaoDienDuyetTheoLo extends DuyetGiaoDichBaseActivity {
    private String TAG = "GiaoDienDuyetTheoLo";
    private TextView tvTongTien,tvTrangThai;
    private ListView lvGiaoDich;
    /**
     * Parsed detail response, set only in xuLyDuLieuLenh and null until then; duyetGiaoDichLo
     * takes funcId, companyCode and maGiaoDich from its result.
     */
    private ChiTietGiaoDichObject mess;
    private LayoutThanhToan layoutThanhToan;
    private ImageView btnActiveMain;
    private RelativeLayout rlActiveMain, rlTop;
    private EditTextEx edComment;
    private Button btnDuyet,btnHuy, btnTaiLink;

    /**
     * Attachment name taken from the batch's linkFile; empty means there is no attachment, and
     * both download triggers then do nothing.
     */
    private String sFileName = "";

    private int typeAutho = 0;
    /**
     * Credentials sent with the next approve or reject request; the authentication callbacks
     * overwrite them just before calling duyetGiaoDichLo, and the OTP is always cleared there.
     */
    private String sTokenInput = "";
    private String sMaOTPConfirm = "";
    /**
     * Sent as typeAuthenticate; both callbacks that submit set it to 0.
     */
    private int nIndexButton = 0;

    private DuyetLoAdapter adapter;
    /**
     * 1 selects approve and 2 selects reject; duyetGiaoDichLo chooses its endpoint from this and
     * sends nothing for any other value. It starts at 1, so approve is the default choice.
     */
    private int nTrangThaiDuyet = 1;

    /**
     * Roles JSON from the account, parsed in onCreate before the details load so that
     * xuLyDuLieuLenh can check the approve permission.
     */
    private QuyenLapDuyetGiaoDich quyenNguoiDung;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_duyet_theo_lo);

        RelativeLayout rlBack;

        rlBack = findViewById(R.id.rl_chi_tiet_tiet_kiem_back);
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        layoutThanhToan = findViewById(R.id.duyet_lo_layout_thanh_toan);

        rlTop = findViewById(R.id.duyet_theo_lo_rl_top);

        rlActiveMain = findViewById(R.id.duyet_theo_lo_rl_active);

        tvTongTien = findViewById(R.id.duyet_theo_lo_tv_so_tien);
        tvTrangThai = findViewById(R.id.duyet_theo_lo_tv_trang_thai);

        btnTaiLink = findViewById(R.id.duyet_theo_lo_btn_link);
        btnTaiLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The download only starts once a batch with a linkFile has been parsed.
                if (!sFileName.isEmpty()) {
                    taiFileDinhKem();
                }
            }
        });

        lvGiaoDich = findViewById(R.id.duyet_theo_lo_listview);

        adapter = new DuyetLoAdapter();

        lvGiaoDich.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click on the header gives index -1 and a click on the footer gives an index
                // equal to the list size; both throw from ArrayList.get, and the empty catch
                // ignores them.
                try {
                    // position 0 is the header view
                    ChiTietDuyetLoItem item = (ChiTietDuyetLoItem) adapter.getItem(position - 1);
                    VMLog.e(TAG, "onItemClick : item : " + item.toString());

                    hienThiDuLieuItem(item);

                } catch (Exception e) {

                }

            }
        });

        btnActiveMain = findViewById(R.id.duyet_theo_lo_btn_duyet);
        btnActiveMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the approve/reject panel; onBackPressed closes it before it leaves the
                // screen.
                rlActiveMain.setVisibility(View.VISIBLE);
            }
        });

        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(final String token) {
                VMLog.d(TAG, "layoutThanhToan clickVanTay : " + token);

                // An empty token means no fingerprint result yet, so the fingerprint flow is
                // started again instead of submitting; a non-empty token is stored and the batch
                // is submitted.
                if (token.isEmpty()) {
                    layoutThanhToan.clickVanTay();
                } else {
                    nIndexButton = 0;
                    sTokenInput = token;
                    sMaOTPConfirm = "";

                    duyetGiaoDichLo();

                }


            }

            @Override
            public void clickToken(String token) {
                VMLog.d(TAG, "layoutThanhToan clickToken : " + token);

                // Mirrors the fingerprint case: a non-empty token submits, and an empty one
                // reopens token entry.
                if (!token.isEmpty()) {

                    nIndexButton = 0;

                    sTokenInput = token;
                    sMaOTPConfirm = "";

                    duyetGiaoDichLo();
                } else {
                    layoutThanhToan.clickToken();
                }

            }

            // The remaining authentication methods only log and never submit the batch.
            @Override
            public void clickSimCA(String token) {
                VMLog.d(TAG, "layoutThanhToan clickPKI : " + token);
            }

            @Override
            public void clickSMS(String sms) {
                VMLog.d(TAG, "layoutThanhToan clickSMS : " + sms);
            }

            @Override
            public void clickPKI(String mPKI) {
                VMLog.d(TAG, "layoutThanhToan clickPKI : " + mPKI);
            }

            @Override
            public void clickKhuonMat(String token) {
                VMLog.d(TAG, "layoutThanhToan clickKhuonMat : " + token);

            }
        });

        edComment = findViewById(R.id.comment);

        btnDuyet = findViewById(R.id.duyet_theo_lo_btn_duyet_2);
        btnHuy = findViewById(R.id.duyet_theo_lo_btn_huy);

        btnDuyet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when the choice changes. It switches the highlighted button to approve
                // and hides the comment box, because the reason is sent only with a rejection.
                if (nTrangThaiDuyet != 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnDuyet.setBackgroundResource(R.drawable.pvcom_bank_bg_button_vitoken);
                            btnDuyet.setTextColor(Color.WHITE);
                            btnHuy.setBackgroundResource(R.drawable.icon_nuttrang);
                            btnHuy.setTextColor(Color.BLACK);
                            edComment.setVisibility(View.GONE);
                            nTrangThaiDuyet = 1;
                        }
                    });
                }
            }
        });

        btnHuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Selects reject and shows the comment box; duyetGiaoDichLo sends its text as
                // lyDoDuyetThatBai.
                if (nTrangThaiDuyet != 2) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnDuyet.setBackgroundResource(R.drawable.icon_nuttrang);
                            btnDuyet.setTextColor(Color.BLACK);
                            btnHuy.setBackgroundResource(R.drawable.pvcom_bank_bg_button_vitoken);
                            btnHuy.setTextColor(Color.WHITE);
                            edComment.setVisibility(View.VISIBLE);
                            nTrangThaiDuyet = 2;
                        }
                    });
                }

            }
        });

        Gson gson = new Gson();
        // Gson returns null for null input, and then quyenNguoiDung stays null and the permission
        // check in xuLyDuLieuLenh is skipped.
        quyenNguoiDung = gson.fromJson(DataFinal.accountInfor.roles, QuyenLapDuyetGiaoDich.class);

        Bundle extras = getIntent().getExtras();
        // An id under "devuser" is fetched from the server. Otherwise the details JSON passed
        // under "devkey110" is processed directly. With neither extra present, nothing is loaded
        // and mess stays null.
        if (extras != null) {
            String idGiaoDich = extras.getString("devuser");
            if (idGiaoDich != null) {
                layChiTietGiaoDich(idGiaoDich);
            } else {
                String jsonEncrypt = extras.getString("devkey110");
                if (jsonEncrypt != null) {
                    xuLyDuLieuLenh(jsonEncrypt);
                    lvGiaoDich.setAdapter(adapter);
                }
            }
        }
    }

    private void hienThiDuLieuItem(final ChiTietDuyetLoItem item) {
        // Only funcIds 403, 414 and 1 produce a detail dialog; any other item click shows nothing.
        // For 403 the first bank whose SMS code matches the item's bankCode, ignoring case,
        // supplies the name; if none matches, no dialog appears.
        if (item.funcId == 403) {
            for (int i = 0; i < banks.size(); i++) {
                Bank temp = banks.get(i);
                VMLog.e(TAG, "onComplete : temp.SMS : " + temp.SMS);
                if (temp.SMS.equalsIgnoreCase(item.giaoDich.bankCode)) {
                    String sHTML = getString(R.string.ngan_hang) + ": <font color=\"#0563B5\">" + temp.NAME_VI + "</font><br/>";
                    try {
                        sHTML += getString(R.string.chu_tai_khoan) + ": <font color=\"#0563B5\">" +
                                item.giaoDich.nameBenefit + "</font><br/>";
                    } catch (Exception e) {
                        sHTML += getString(R.string.chu_tai_khoan) + ": <font color=\"#0563B5\">" +
                                item.giaoDich.nameBenefit + "</font><br/>";
                    }
                    sHTML += getString(R.string.register_account_link_acc_no) + ": <font color=\"#0563B5\">" +
                            item.giaoDich.bankAcc + "</font><br/>";
                    sHTML += getString(R.string.payment_card_info_pay_cash_number_label) + " <font color=\"#0563B5\">" +
                            TienIch.fomatAmount(String.valueOf(item.giaoDich.amount)) + " đ</font><br/>";
                    sHTML += getString(R.string.title_phi) + " <font color=\"#0563B5\">" +
                            TienIch.fomatAmount(String.valueOf(item.giaoDich.feeAmount)) + " đ</font><br/>";
                    sHTML += getString(R.string.title_noi_dung) + " <font color=\"#0563B5\">" +
                            item.giaoDich.content + "</font>";

                    taoDialogNoiDung(sHTML);

                    break;
                }
            }
        } else if (item.funcId == 414) {

            // giaoDich.toString() is its Gson JSON, so re-parsing it maps the shared fields onto
            // the phone-payment type.
            ThongTinTienDienThoai dienThoai = new Gson().fromJson(item.giaoDich.toString(),
                    ThongTinTienDienThoai.class);

            String sHTML = taoDuLieuThanhToanDienThoai("", dienThoai, TienIch.fomatAmount(String.valueOf(item.giaoDich.feeAmount)));
            // The builder's paragraphs become line breaks for the dialog, e.g. "<p>A</p><p>B</p>"
            // becomes "A<br/>B<br/>" and then "A<br/>B" after the trailing break is trimmed.
            sHTML = sHTML.replaceAll("<p>", "").replaceAll("</p>", "<br/>");
            if (sHTML.endsWith("<br/>")) {
                // 5 is the length of "<br/>".
                sHTML = sHTML.substring(0, sHTML.length() - 5);
            }

            taoDialogNoiDung(sHTML);

        } else if (item.funcId == 1) {

            final GiaoDichDuyetChuyenVi chuyenVi = new Gson().fromJson(item.giaoDich.toString(),
                    GiaoDichDuyetChuyenVi.class);

            String sHTML = "";

            // The cast drops the fraction of the fee, e.g. 1500.75 becomes 1500.
            sHTML += taoDuLieuChuyenTienDenVi(chuyenVi, (int) item.giaoDich.feeAmount);

            if (sHTML.endsWith("<br/>")) {
                sHTML = sHTML.substring(0, sHTML.length() - 5);
            }

            taoDialogNoiDung(sHTML);
        }
    }

    /**
     * Renders the HTML (font colors and br tags) through Html.fromHtml in a padded TextView, shown
     * in a dialog that closes on its button or by cancel.
     */
    private void taoDialogNoiDung(String sHTML) {
        TextView tv = new TextView(GiaoDienDuyetTheoLo.this);
        tv.setPadding(10, 10, 10, 10);
        tv.setTextSize(16);
        tv.setText(Html.fromHtml(sHTML));

        AlertDialog.Builder dialog = new AlertDialog.Builder(GiaoDienDuyetTheoLo.this);

        dialog.setView(tv);

        dialog.setNegativeButton(getString(R.string.neutral_button_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dialog.setCancelable(true);
        dialog.show();
    }


    @Override
    public void onBackPressed() {
        // The first back press only closes an open approve/reject panel; the next one leaves the
        // screen.
        if (rlActiveMain != null && rlActiveMain.getVisibility() == View.VISIBLE) {
            rlActiveMain.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the request from the global account, the stored credentials and the loaded mess, with
     * the single maGiaoDich as the list of transactions. The user field is the account id when
     * walletLogin is empty, otherwise walletLogin.
     */
    private void duyetGiaoDichLo() {
        DuyetGiaoDichObject duyetObject = new DuyetGiaoDichObject();

        if (DataFinal.accountInfor.walletLogin.isEmpty()) {
            duyetObject.user = DataFinal.accountInfor.id;
        } else {
            duyetObject.user = DataFinal.accountInfor.walletLogin;
        }
        duyetObject.token = sTokenInput;
        duyetObject.otpConfirm = sMaOTPConfirm;

        duyetObject.appId = GMCUtil.APP_ID;
        duyetObject.typeAuthenticate = nIndexButton;

        duyetObject.funcId = mess.result.funcId;
        duyetObject.companyCode = mess.result.companyCode;
        duyetObject.dsGiaoDich.add(mess.result.maGiaoDich);

        VMLog.e(TAG, "duyetGiaoDichLo : input : " + duyetObject.toString());

        // Approve path. The response is decoded with TienIch.giaiMaDuLieu before parsing. msgCode
        // 1 closes the panel and shows success, 26 offers a dialog whose OK opens the login
        // screen, and any other code toasts the server message.
        if (nTrangThaiDuyet == 1) {
            NetworkRequest.INSTANCE.callPostRequest(GiaoDienDuyetTheoLo.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/company/duyetGiaoDich", duyetObject.toString(), new NetworkRequestListener() {
                @Override
                public void onSuccess(String responseData) {
                    Gson gson = new Gson();

                    String dataJson = TienIch.giaiMaDuLieu(responseData);
                    MessResult messResult = gson.fromJson(dataJson, MessResult.class);

                    if (messResult.msgCode == 1) {
                        rlActiveMain.setVisibility(View.GONE);
                        alertSuccess(true);
                    } else if (messResult.msgCode == 26) {
                        showConfirmLoginAlertDialog(GiaoDienDuyetTheoLo.this, messResult.msgContent,
                                getString(R.string.ok), getString(R.string.neutral_button_label),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(GiaoDienDuyetTheoLo.this,
                                                LoginMainActivity.class);
                                        startActivity(intent);
                                    }
                                });
                    } else {
                        Toast.makeText(getApplicationContext(), messResult.msgContent, Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onError(String error) {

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

        } else if (nTrangThaiDuyet == 2) {
            // The rejection reason is added only on this path; the approve request carries none.
            duyetObject.lyDoDuyetThatBai = edComment.getText().toString();

            NetworkRequest.INSTANCE.callPostRequest(GiaoDienDuyetTheoLo.this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/company/huyGiaoDich", duyetObject.toString(), new NetworkRequestListener() {
                @Override
                public void onSuccess(String responseData) {
                    Gson gson = new Gson();

                    String dataJson = TienIch.giaiMaDuLieu(responseData);
                    MessResult messResult = gson.fromJson(dataJson, MessResult.class);

                    if (messResult.msgCode == 1) {
                        rlActiveMain.setVisibility(View.GONE);
                        // false selects the cancel-success message.
                        alertSuccess(false);
                    } else if (messResult.msgCode == 26) {
                        showConfirmLoginAlertDialog(GiaoDienDuyetTheoLo.this, messResult.msgContent,
                                getString(R.string.ok), getString(R.string.neutral_button_label),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(GiaoDienDuyetTheoLo.this,
                                                LoginMainActivity.class);
                                        startActivity(intent);
                                    }
                                });
                    } else {
                        Toast.makeText(getApplicationContext(), messResult.msgContent, Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onError(String error) {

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
     * Dismissing the success dialog calls onBackPressed. The panel was hidden just before this, so
     * that call leaves the activity.
     */
    private void alertSuccess(boolean bDuyet) {
        String message = getString(R.string.huy_gd_thanh_cong);
        if (bDuyet) {
            message = getString(R.string.duyet_gd_thanh_cong);
        }
        com.cynelin.vivimass.widget.AlertDialog alertDialog = new com.cynelin.vivimass.widget.AlertDialog(message, new com.cynelin.vivimass.widget.AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean isOk) {
                onBackPressed();
            }
        });

        alertDialog.show(getSupportFragmentManager(), "alertSuccess");
    }

    /**
     * Fetches the details by id with a GET request; the response goes to xuLyDuLieuLenh as is,
     * without the decoding used on the approve responses.
     */
    private void layChiTietGiaoDich(String idGD) {

        String user;
        String companyCode = "";

        if (DataFinal.accountInfor.walletLogin.isEmpty()) {
            companyCode = DataFinal.accountInfor.id;
            user = DataFinal.accountInfor.walletLogin;
        } else {
            companyCode = DataFinal.accountInfor.walletLogin;
            user = DataFinal.accountInfor.id;
        }

        String url = String.format(NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/company/chiTietGiaoDich" + "?user=%s&companyCode=%s&maGiaoDich=%s", companyCode, user, idGD);

        NetworkRequest.INSTANCE.callGetRequest(GiaoDienDuyetTheoLo.this, url, new NetworkRequestListener() {
            @Override
            public void onSuccess(String responseData) {
                xuLyDuLieuLenh(responseData.toString());

                // The adapter is attached only after parsing, so the list shows the items set by
                // xuLyDuLieuLenh.
                lvGiaoDich.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String error) {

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
     * Parses the detail response. On msgCode 1 it fills the header, the status line, the
     * attachment name, the footer and the list; any other code toasts msgContent. Any exception,
     * such as bad JSON or missing fields, is only logged, so the screen may be left partly filled.
     */
    private void xuLyDuLieuLenh(String data) {
        try {

            VMLog.d(TAG, "onComplete : data :" + data);
            mess = new Gson().fromJson(data, ChiTietGiaoDichObject.class);

            if (mess.msgCode == 1) {

                String sHTML = "";

                String.format("<p>" + getString(R.string.settings_account) + ": <font color=\"#0074a7\">%s</font></p>", mess.result.companyCode);
                String sNguoiLap = "<p><font color=\"black\">" + getString(R.string.nguoi_lap) + ":</font> <font color=\"#0074a7\">" + mess.result.nameLap + "</font></p>";
                String sThoiGianLap = "<p><font color=\"black\">" + getString(R.string.thoi_gian_lap) + ":</font> <font color=\"#0074a7\">" + TienIch.convertDateWithHours(mess.result.thoiGianLap) + "</font></p>";

                sHTML += sNguoiLap;
                sHTML += sThoiGianLap;

                String sNguoiDuyet = "";
                // While pending, btnDuyet stays visible only if some role has the same funcId and
                // nguoiDuyetGiaoDich 1. Without a matching role it is hidden, leaving only
                // rejection to choose. If the roles are null, its visibility is left unchanged.
                if (mess.result.trangThai == 1) { // Chờ Duyệt

                    boolean bDuyet = false;
                    if (quyenNguoiDung != null) {
                        for (int i = 0; i < quyenNguoiDung.list.size(); i++) {
                            QuyenLapDuyetGiaoDichItem tempQuyen = quyenNguoiDung.list.get(i);
                            if (tempQuyen.funcId == mess.result.funcId && tempQuyen.nguoiDuyetGiaoDich == 1) {
                                bDuyet = true;
                                break;
                            }
                        }

                        if (bDuyet) {
                            btnDuyet.setVisibility(View.VISIBLE);
                        } else {
                            btnDuyet.setVisibility(View.GONE);
                        }
                    }

                    tvTrangThai.setText(Html.fromHtml(getString(R.string.trang_thai) + " <font color=\"#0074a7\">" + getString(R.string.cho_duyet) + "</font>"));
                } else {
                    // A batch that is not pending cannot be acted on, so the panel opener is
                    // hidden and the header shows who ended it and when. Status 2 shows the expiry
                    // time, 3 shows the canceller and the cancel time, and any other value shows
                    // the approver and the approval time.
                    btnActiveMain.setVisibility(View.GONE);
                    if (mess.result.trangThai == 2) { // het thoi gian
                        sNguoiDuyet += "<p><font color=\"black\">" + getString(R.string.title_thoi_gian_het_han) + ":</font> <font color=\"#0074a7\">" + TienIch.convertDateWithHours(mess.result.thoiGianHetHan) + "</font></p>";

                        tvTrangThai.setText(Html.fromHtml(getString(R.string.trang_thai) + " <font color=\"#0074a7\">" + getString(R.string.da_het_han) + "</font>"));
                    } else if (mess.result.trangThai == 3) { // da huy
                        sNguoiDuyet += "<p><font color=\"black\">" + getString(R.string.title_nguoi_huy) + ":</font> <font color=\"#0074a7\">" + mess.result.nameDuyet + "</font></p>";
                        sNguoiDuyet += "<p><font color=\"black\">" + getString(R.string.title_thoi_gian_huy) + ":</font> <font color=\"#0074a7\">" + TienIch.convertDateWithHours(mess.result.thoiGianHuy) + "</font></p>";

                        tvTrangThai.setText(Html.fromHtml(getString(R.string.trang_thai) + " <font color=\"#0074a7\">" + getString(R.string.da_huy) + "</font>"));

                    } else { // Đa duyet
                        sNguoiDuyet += "<p><font color=\"black\">" + getString(R.string.nguoi_duyet) + ":</font> <font color=\"#0074a7\">" + mess.result.nameDuyet + "</font></p>";
                        sNguoiDuyet += "<p><font color=\"black\">" + getString(R.string.thoi_gian_duyet) + ":</font> <font color=\"#0074a7\">" + TienIch.convertDateWithHours(mess.result.thoiGianDuyet) + "</font></p>";

                        tvTrangThai.setText(Html.fromHtml(getString(R.string.trang_thai) + " <font color=\"#0074a7\">" + getString(R.string.da_duyet) + "</font>"));
                    }
                }

                sHTML += sNguoiDuyet;

                // The "download list" line is a link; the header WebView intercepts taps on it.
                sHTML += "<p><font color=\"black\">" + getString(R.string.title_tai_danh_sach) + ":</font> <a href=\"http://haiivl.com\">" + getString(R.string.title_ds_giao_dich) + "</a>";

                tvTongTien.setText(Html.fromHtml(sHTML));

                // The same HTML is shown again as a list header in a WebView, so its link can
                // trigger the attachment download.
                final WebView tvHeader = new WebView(getApplicationContext());
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                tvHeader.setLayoutParams(layoutParams);
                tvHeader.loadDataWithBaseURL(null, sHTML, "text/html", "utf-8", null);
                tvHeader.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        VMLog.e(TAG, "shouldOverrideUrlLoading : url : " + url);
                        // any link in the header downloads the attached file
                        if (!sFileName.isEmpty()) {
                            taiFileDinhKem();
                        }
                        // Returning true keeps the WebView from navigating to the tapped URL.
                        return true;
                    }
                });


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lvGiaoDich.addHeaderView(tvHeader);
                    }
                });


                // fullInput is itself a JSON string holding the batch items, the total and the
                // attachment link.
                final String sFullList = mess.result.fullInput;
                VMLog.e(TAG, "layChiTietGiaoDich : sFullList : " + sFullList);
                final ChiTietDuyetLo chiTietDuyetLo = new Gson().fromJson(sFullList, ChiTietDuyetLo.class);

                // A missing linkFile becomes "", which disables both download triggers.
                sFileName = chiTietDuyetLo.linkFile != null ? chiTietDuyetLo.linkFile : "";

                if (adapter != null) {

                    double dTongPhi = 0;
                    double dSoTien = 0;

                    // Walking backwards lets remove(i) drop funcId 0 items without skipping the
                    // next one. Amount falls back to soTien when amount is 0: items {amount
                    // 100000, fee 2000} and {amount 0, soTien 50000, fee 1000} give dSoTien 150000
                    // and dTongPhi 3000. Items with a null giaoDich stay in the list but add
                    // nothing.
                    for (int i = chiTietDuyetLo.dsGiaoDich.size() - 1; i >= 0; i--) {
                        ChiTietDuyetLoItem temp = chiTietDuyetLo.dsGiaoDich.get(i);

                        if (temp.funcId == 0) {
                            chiTietDuyetLo.dsGiaoDich.remove(i);
                        } else {
                            if (temp.giaoDich != null) {
                                if (temp.giaoDich.amount != 0) {
                                    dSoTien += temp.giaoDich.amount;
                                } else {
                                    dSoTien += temp.giaoDich.soTien;
                                }
                                dTongPhi += temp.giaoDich.feeAmount;
                            }
                        }


                    }

                    // Despite the name, this view is added as the list footer. It shows the two
                    // sums computed above next to the total reported in the batch data, which is
                    // not recomputed.
                    View headerView = View.inflate(getApplicationContext(), R.layout.view_footer_duyet_theo_lo, null);
                    TextView tvTongSoTienMoi = headerView.findViewById(R.id.footer_duyet_theo_lo_tv_tong_so_tien);
                    TextView tvPhi = headerView.findViewById(R.id.footer_duyet_theo_lo_tv_phi);
                    TextView tvSoTienTong = headerView.findViewById(R.id.footer_duyet_theo_lo_tv_tien);

                    tvSoTienTong.setText(Html.fromHtml("<font color=\"black\">" + getString(R.string.tong_tien) + "</font> <font color=\"#0074a7\">" +
                            TienIch.fomatAmount(String.valueOf(dSoTien)) + " đ</font>"));

                    tvPhi.setText(Html.fromHtml("<font color=\"black\">" + getString(R.string.title_tong_phi) + ":</font> <font color=\"#0074a7\">" +
                            TienIch.fomatAmount(String.valueOf(dTongPhi)) + " đ</font>"));

                    tvTongSoTienMoi.setText(Html.fromHtml("<font color=\"black\">" + getString(R.string.title_tong_tien_n_phi) + ":</font> <font color=\"#0074a7\">" +
                            TienIch.fomatAmount(String.valueOf(chiTietDuyetLo.total)) + " đ</font>"));

                    tvTongSoTienMoi.setTypeface(null, Typeface.BOLD);

                    // Final copy for the Runnable; setDanhSachGiaoDich copies it into the
                    // adapter's own list.
                    final ArrayList<ChiTietDuyetLoItem> dsGiaoDich = chiTietDuyetLo.dsGiaoDich;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lvGiaoDich.addFooterView(headerView);

                            adapter.setDanhSachGiaoDich(dsGiaoDich);
                            adapter.notifyDataSetChanged();
                        }
                    });

                }

            } else {
                Toast.makeText(getApplicationContext(), mess.msgContent, Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            VMLog.e(TAG, "onComplete : e : " + e.getMessage());
        }
    }

    private void taiFileDinhKem() {
        // The name must resolve inside the public external storage directory; otherwise nothing is
        // downloaded.
        if (!namTrongThuMuc(Environment.getExternalStoragePublicDirectory(""), sFileName)) {
            VMLog.e(TAG, "taiFileDinhKem : invalid file name : " + sFileName);
            return;
        }
        // The server root comes from the system property "vivimass.server", with a built-in
        // default, and the attachment name is the id query value.
        String url = System.getProperty("vivimass.server", "https://finance.example/") + "vmbank/services/media/getFile?id=" + sFileName;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(getString(R.string.title_tai_tep_dinh_kem));
        request.setTitle(getString(R.string.title_dang_tai_tep_dinh_kem));

        // allowScanningByMediaScanner and setNotificationVisibility exist only from API 11.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        // Saved under the same name in the public external directory checked by namTrongThuMuc
        // above.
        request.setDestinationInExternalPublicDir("", sFileName);
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    /**
     * Canonical paths resolve ".." and symlinks. "a.pdf" becomes base/a.pdf and passes, while
     * "../a.pdf" resolves outside and fails. An empty name resolves to the base itself and fails,
     * because a separator must follow the base path. Appending the separator also rejects a
     * sibling such as a base ending "dir" against "dir2/x". An IOException counts as outside.
     */
    private boolean namTrongThuMuc(File base, String name) {
        try {
            String basePath = base.getCanonicalPath();
            String path = new File(base, name).getCanonicalPath();
            return path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // Label of the transaction type for a funcId
    public String getNoiDung(int fundId) {
        // Unknown ids yield an empty label; the adapter prefixes the row number, e.g. the first
        // row becomes "1. " plus the label.
        String sNoiDung;
        switch (fundId) {
            case 0:
                sNoiDung = getString(R.string.title_loai_gd_sai);
                break;
            case 1:
                sNoiDung = getString(R.string.financer_viewer_wallet_to_wallet2);
                break;
            case 400:
                sNoiDung = getString(R.string.xoa_tai_khoan_thuong_dung);
                break;
            case 401:
                sNoiDung = getString(R.string.thay_doi_tk_thuong_dung);
                break;
            case 402:
                sNoiDung = getString(R.string.thay_doi_han_muc);
                break;
            case 403:
                sNoiDung = getString(R.string.to_bank);
                break;
            case 405:
                sNoiDung = getString(R.string.xac_nhan_dang_ky_dn);
                break;
            case 406:
                sNoiDung = getString(R.string.to_card);
                break;
            case 410:
                sNoiDung = getString(R.string.muon_tien);
                break;
            case 414:
                sNoiDung = getString(R.string.thanh_toan_tien_dt);
                break;
            case 415:
                sNoiDung = getString(R.string.mua_the_cao);
                break;
            case 416:
                sNoiDung = getString(R.string.payment_electricity_title);
                break;
            case 417:
                sNoiDung = getString(R.string.mua_ma_the_dt);
                break;
            case 418:
                sNoiDung = getString(R.string.financer_viewer_nap_game);
                break;
            case 419:
                sNoiDung = getString(R.string.financer_viewer_thanh_toan_ve_may_bay);
                break;
            case 420:
                sNoiDung = getString(R.string.gui_tiet_kiem);
                break;
            case 421:
                sNoiDung = getString(R.string.rut_tiet_kiem);
                break;
            case 430:
                sNoiDung = getString(R.string.lap_lenh_theo_lo);
                break;
            default:
                sNoiDung = "";
                break;
        }
        return sNoiDung;
    }

    /**
     * Request body shape whose toString gives the Gson JSON, including the default appId 5,
     * typeAuthenticate 0 and VMApp 1.
     */
    public class ObjectDoanhNghiepLapLenhTheoLo {
        public String companyCode;
        public String linkFile;
        public String otpConfirm;
        public String token;
        public String user;
        public int appId = 5;
        public int typeAuthenticate = 0;
        public int VMApp = 1;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * One batch entry. giaoDich may be null, and both the adapter and the totals loop handle that;
     * its JSON form is re-parsed into other types in hienThiDuLieuItem.
     */
    public class ChiTietDuyetLoItem {
        public int funcId;
        public int trangThai;
        public ChiTietDuyetLoObject giaoDich;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * One shape for all transaction kinds in a batch, so only some fields are set for a given
     * funcId; amount is preferred, and soTien is used when amount is 0.
     */
    public class ChiTietDuyetLoObject {
        public String id;
        public String fromAcc; // id nguoi gui
        public String toAcc; // id nguoi nhan
        public String bankCode; // ma ngan hang
        public String bankNumber;
        public String bankAcc;
        public String nameBenefit; //tên tài khoản người nhận
        public String nameBenefitSaoKe;
        public String content;
        public double amount = 0;
        public double feeAmount;
        public int type;
        public long transTime;
        public String transDesc;

        public int soTien = 0;
        public String nameUsed;
        public String companyCode;
        public String token;
        public String otpConfirm;
        public int typeAuthenticate;


        public String soDienThoai;
        public int nhaMang;
        public String loaiThueBao;

        public int appId;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Shape of mess.result.fullInput; total is displayed as given, next to the locally summed
     * amounts.
     */
    public class ChiTietDuyetLo {
        public int total;
        public String companyCode;
        public ArrayList<ChiTietDuyetLoItem> dsGiaoDich;
        public String linkFile;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public class DuyetLoAdapter extends BaseAdapter {

        private ArrayList<ChiTietDuyetLoItem> dsGiaoDich;

        /**
         * Copies the items instead of keeping the caller's list, so later changes to that list
         * don't reach the adapter until this is called again.
         */
        public void setDanhSachGiaoDich(ArrayList<ChiTietDuyetLoItem> dsGiaoDich) {

            if (this.dsGiaoDich == null) {
                this.dsGiaoDich = new ArrayList<>();
            }

            this.dsGiaoDich.clear();
            this.dsGiaoDich.addAll(dsGiaoDich);
        }

        @Override
        public int getCount() {
            // Reports an empty list until setDanhSachGiaoDich has been called.
            if (dsGiaoDich != null) {
                return dsGiaoDich.size();
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (dsGiaoDich != null) {
                return dsGiaoDich.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; the adapter has no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern: views are looked up once per inflated row and reused through the
            // tag. The fixed hiding of the unused fields happens only at inflation.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_tra_cuu_tiet_kiem, null);
                TraCuuHolder traCuuHolder = new TraCuuHolder();
                traCuuHolder.tvMaSo = convertView.findViewById(R.id.tn_tv_ma_so);

                traCuuHolder.tvMaSo.setTextColor(Color.BLACK);

                traCuuHolder.tvSoTien = convertView.findViewById(R.id.tn_tv_so_tien);
                traCuuHolder.tvHieuLuc = convertView.findViewById(R.id.tn_tv_hieu_luc);
                traCuuHolder.tvLaiSuat = convertView.findViewById(R.id.tn_tv_lai_suat);
                traCuuHolder.tvLaiSuat.setVisibility(View.GONE);
                traCuuHolder.tvKyHan = convertView.findViewById(R.id.tn_tv_ky_han);
                traCuuHolder.tvKyHan.setVisibility(View.GONE);
                traCuuHolder.tvNgayGui = convertView.findViewById(R.id.tn_tv_ngay_gui);
                traCuuHolder.tvNgayGui.setVisibility(View.GONE);
                traCuuHolder.tvNgayDaoHan = convertView.findViewById(R.id.tn_tv_ngay_dao_han);
                traCuuHolder.tvNgayDaoHan.setVisibility(View.GONE);

                convertView.setTag(traCuuHolder);
            }

            TraCuuHolder traCuuHolder = (TraCuuHolder) convertView.getTag();

            ChiTietDuyetLoItem tracuu = dsGiaoDich.get(position);

            // Rows are recycled, so visibility is reset both ways here; a row that showed an item
            // without details must reappear for the next item. tvLaiSuat, hidden at inflation, is
            // shown again to carry transDesc.
            if (tracuu.giaoDich != null) {
                traCuuHolder.tvSoTien.setVisibility(View.VISIBLE);
                traCuuHolder.tvHieuLuc.setVisibility(View.VISIBLE);
                traCuuHolder.tvLaiSuat.setVisibility(View.VISIBLE);

                // Same amount rule as the totals loop: soTien is shown when amount is 0.
                if (tracuu.giaoDich.amount != 0) {
                    traCuuHolder.tvSoTien.setText(Html.fromHtml("<font color=\"black\">" + getString(R.string.payment_card_info_pay_cash_number_label) + "</font> <font color=\"#0074a7\">" +
                            TienIch.fomatAmount(String.valueOf(tracuu.giaoDich.amount)) + " đ</font>"));
                } else {
                    traCuuHolder.tvSoTien.setText(Html.fromHtml("<font color=\"black\">" + getString(R.string.payment_card_info_pay_cash_number_label) + "</font> <font color=\"#0074a7\">" +
                            TienIch.fomatAmount(String.valueOf(tracuu.giaoDich.soTien)) + " đ</font>"));
                }

                traCuuHolder.tvHieuLuc.setText(Html.fromHtml("<font color=\"black\">" + getString(R.string.title_phi) + "</font> <font color=\"#0074a7\">" +
                        TienIch.fomatAmount(String.valueOf(tracuu.giaoDich.feeAmount)) + " đ</font>"));
                traCuuHolder.tvLaiSuat.setText(tracuu.giaoDich.transDesc);

            } else {
                traCuuHolder.tvSoTien.setVisibility(View.GONE);
                traCuuHolder.tvHieuLuc.setVisibility(View.GONE);
                traCuuHolder.tvLaiSuat.setVisibility(View.GONE);
            }

            String funcId = getNoiDung(tracuu.funcId);
            // Rows are numbered from 1, and the label comes from the item's funcId through
            // getNoiDung.
            traCuuHolder.tvMaSo.setText((position + 1) + ". " + funcId);

            return convertView;
        }
    }

}
