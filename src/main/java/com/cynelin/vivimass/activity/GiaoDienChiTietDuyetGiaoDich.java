/*
 * Shows one company transaction loaded from the server and lets the user approve or cancel it
 * after confirming through an authentication method in LayoutThanhToan. onCreate reads the intent
 * extras and the account's roles JSON, then layChiTietGiaoDich loads the detail into chiTiet.
 * taoThongTinGiaoDich renders that detail as HTML and decides which action buttons appear, except
 * that funcId 430 is handed to GiaoDienDuyetTheoLo. Pressing approve or cancel sets
 * nTrangThaiDuyet; a later authentication callback fills the token fields and calls
 * xuLyDuyetGiaoDich, which posts to duyetGiaoDich or huyGiaoDich. Some funcIds add bank,
 * savings-book or payment details, one of them through a second request in AsyncTaskChiTietSo.
 */
package com.cynelin.vivimass.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.base.DuyetGiaoDichBaseActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.RunnableEx;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.model.Bank;
import com.cynelin.vivimass.model.ChiTietSoTietKiem;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectGuiTienTietKiem;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;

/**
 * Uses inherited members such as mPrefs, the loading screen and the alert helpers. The model types
 * ChiTietGiaoDich, QuyenLapDuyetGiaoDich and the transfer and savings types are referenced
 * unqualified from this package.
 */
public class GiaoDienChiTietDuyetGiaoDich extends DuyetGiaoDichBaseActivity {

    private String TAG = "devlog";
    private TextView btnDuyet, btnHuy;
    private TextView tvContent;
    private EditTextEx edComment;
    private LayoutThanhToan layoutThanhToan;

    private int typeAutho = 0;
    /**
     * Token or biometric result from the latest authentication callback, sent as
     * duyetObject.token; the PKI and SIM CA callbacks clear it and send only the type code.
     */
    private String sTokenInput = "";
    /**
     * Every shown callback resets this to empty before submitting, so otpConfirm goes out empty.
     */
    private String sMaOTPConfirm = "";

    /**
     * Sent as typeAuthenticate: the fingerprint, token and face callbacks set 0, clickPKI sets 3
     * and clickSimCA sets 4.
     */
    private int nIndexButton = 0;
    /**
     * Chosen action: 0 until a button is pressed, 1 after approve and 2 after cancel.
     * xuLyDuyetGiaoDich sends nothing while it is 0.
     */
    private int nTrangThaiDuyet = 0;

    /**
     * Detail from the last successful layChiTietGiaoDich and null until then; xuLyDuyetGiaoDich
     * reads its funcId, companyCode and maGiaoDich.
     */
    private ChiTietGiaoDich chiTiet;
    /**
     * Parsed from the account's roles JSON. When it is null, the permission check in
     * taoThongTinGiaoDich falls back to bQuyenDuyet.
     */
    private QuyenLapDuyetGiaoDich quyenNguoiDung;
    /**
     * Approve permission passed by the caller under devkey_permision; it is consulted only when
     * quyenNguoiDung is null.
     */
    boolean bQuyenDuyet = false;

    private RunnableEx runableUpdate;
    private Handler handler;
    private ImageView imvHinhNen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chi_tiet_duyet_giao_dich);

        findViewById(R.id.thanh_toan_dien_rl_actionbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        imvHinhNen = findViewById(R.id.imvHinhNen);
        // Background image URL saved under the key from ListHinhNenActivity. An empty value, which
        // is also the default, falls back to the bundled bg_home drawable.
        String linkHinh = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(),"");
        if (linkHinh.isEmpty()){
            Glide.with(this).load(R.drawable.bg_home).into(imvHinhNen);
        }else {
            Glide.with(this).load(linkHinh).into(imvHinhNen);
        }

        layoutThanhToan = findViewById(R.id.layoutThanhToan);
        tvContent = findViewById(R.id.duyet_giao_dich_tv_chi_tiet);
        edComment = findViewById(R.id.comment);

        btnDuyet = findViewById(R.id.duyet_giao_dich_btn_ok);
        // Swaps the two buttons' styles so the pressed one looks selected, shows the comment box
        // and the authentication layout, and records state 1. No request is sent until
        // authentication finishes.
        btnDuyet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnDuyet.setBackgroundResource(R.drawable.icon_nuttrang);
                btnDuyet.setTextColor(Color.BLACK);
                btnHuy.setBackgroundResource(R.drawable.pvcom_bank_bg_button_vitoken);
                btnHuy.setTextColor(Color.WHITE);
                edComment.setVisibility(View.VISIBLE);
                nTrangThaiDuyet = 1;
                layoutThanhToan.setVisibility(View.VISIBLE);
            }
        });

        btnHuy = findViewById(R.id.duyet_giao_dich_btn_huy);
        // Mirrors the approve handler but records state 2, so xuLyDuyetGiaoDich later calls
        // huyGiaoDich.
        btnHuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnDuyet.setBackgroundResource(R.drawable.pvcom_bank_bg_button_vitoken);
                btnDuyet.setTextColor(Color.WHITE);
                btnHuy.setBackgroundResource(R.drawable.icon_nuttrang);
                btnHuy.setTextColor(Color.BLACK);
                edComment.setVisibility(View.VISIBLE);
                nTrangThaiDuyet = 2;
                layoutThanhToan.setVisibility(View.VISIBLE);
            }
        });

        TextView btnSaoChep = findViewById(R.id.duyet_giao_dich_btn_sao_chep);
        btnSaoChep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog(null, getString(R.string.text_functioncommingsoon));
            }
        });

        Gson gson = new Gson();
        // Gson returns null for a null roles string, and that is the case handled by the
        // bQuyenDuyet fallback.
        quyenNguoiDung = gson.fromJson(DataFinal.accountInfor.roles, QuyenLapDuyetGiaoDich.class);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bQuyenDuyet = extras.getBoolean("devkey_permision", false);
            // The devkey_content text is shown at once as plain text and later replaced by the
            // HTML built from the server detail. The id under devkey starts the detail request.
            String sIDItem = extras.getString("devkey");
            String sNoiDung = extras.getString("devkey_content");
            if (sNoiDung != null) {
                // Every occurrence of dn_ is replaced with D, the same substitution applied later
                // to the rendered HTML.
                tvContent.setText(sNoiDung.replaceAll("dn_", "D"));
            }
            if (sIDItem != null) {
                layChiTietGiaoDich(sIDItem);
            }
        }

        // Each callback receives an authentication result. An empty result re-triggers a prompt on
        // layoutThanhToan, and a non-empty one fills the token fields and submits the chosen
        // action.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(String result) {
                VMLog.d(TAG,"layoutThanhToan clickVanTay : " + result);
                if (!checkInput()) {
                    return;
                }
                // An empty fingerprint result re-runs the fingerprint prompt. Otherwise the result
                // string itself is sent as the token with type 0.
                if (result.isEmpty()) {
                    layoutThanhToan.clickVanTay();
                } else {
                    nIndexButton = 0;
                    sTokenInput = result;
                    sMaOTPConfirm = "";
                    xuLyDuyetGiaoDich();
                }
            }

            @Override
            public void clickToken(String result) {
                VMLog.d(TAG,"layoutThanhToan clickToken : " + result);
                if (!checkInput()) {
                    return;
                }
                if (!result.isEmpty()) {
                    nIndexButton = 0;
                    sTokenInput = result;
                    sMaOTPConfirm = "";
                    xuLyDuyetGiaoDich();
                } else {
                    layoutThanhToan.clickToken();
                }
            }

            @Override
            public void clickSimCA(String result) {
                VMLog.d(TAG,"layoutThanhToan clickPKI : " + result);
                if (!checkInput()) {
                    return;
                }
                // For SIM CA the result is only checked for emptiness; the request carries type 4
                // with an empty token.
                if (!result.isEmpty()) {
                    nIndexButton = 4;
                    sMaOTPConfirm = "";
                    sTokenInput = "";
                    xuLyDuyetGiaoDich();
                } else {
                    layoutThanhToan.clickSIMCA();
                }
            }

            @Override
            public void clickSMS(String result) {
                VMLog.d(TAG,"layoutThanhToan clickSMS : " + result);

                checkInput();
            }

            @Override
            public void clickPKI(String result) {
                VMLog.d(TAG,"layoutThanhToan clickPKI : " + result);
                if (!checkInput()) {
                    return;
                }
                // As with SIM CA, the result only gates the request, which carries type 3 and an
                // empty token.
                if (!result.isEmpty()) {
                    nIndexButton = 3;
                    sMaOTPConfirm = "";
                    sTokenInput = "";
                    xuLyDuyetGiaoDich();
                } else {
                    layoutThanhToan.clickPKI();
                }
            }

            @Override
            public void clickKhuonMat(String result) {
                VMLog.d(TAG,"layoutThanhToan clickKhuonMat : " + result);
                if (!checkInput()) {
                    return;
                }
                // Same flow as the fingerprint callback: an empty result calls
                // layoutThanhToan.clickVanTay, and a non-empty one is sent as the token with type
                // 0.
                if (result.isEmpty()) {
                    layoutThanhToan.clickVanTay();
                } else {
                    nIndexButton = 0;
                    sTokenInput = result;
                    sMaOTPConfirm = "";
                    xuLyDuyetGiaoDich();
                }
            }
        });
    }

    private boolean checkInput() {
        return true;
    }

    /**
     * Builds the request body from the current account, the authentication fields, the loaded
     * detail and the comment text. It then posts the body to duyetGiaoDich for state 1 or
     * huyGiaoDich for state 2, and returns without a request for state 0. It reads chiTiet fields
     * directly, so it relies on the detail request having succeeded first.
     */
    private void xuLyDuyetGiaoDich() {
        if (nTrangThaiDuyet == 1 || nTrangThaiDuyet == 2) {
            DuyetGiaoDichObject duyetObject = new DuyetGiaoDichObject();
            // An account with an empty walletLogin is identified by its id, otherwise by
            // walletLogin; for example, walletLogin "" and id "X" send user "X".
            if (DataFinal.accountInfor.walletLogin.isEmpty()) {
                duyetObject.user = DataFinal.accountInfor.id;
            }else {
                duyetObject.user = DataFinal.accountInfor.walletLogin;
            }
            duyetObject.token = sTokenInput;
            duyetObject.otpConfirm = sMaOTPConfirm;
            duyetObject.appId = GMCUtil.APP_ID;
            duyetObject.typeAuthenticate = nIndexButton;

            duyetObject.funcId = chiTiet.funcId;
            duyetObject.companyCode = chiTiet.companyCode;
            // The body is built fresh on each call, and this transaction's code is the entry added
            // to dsGiaoDich.
            duyetObject.dsGiaoDich.add(chiTiet.maGiaoDich);

            // The comment box text goes out as lyDoDuyetThatBai for both actions, including
            // approval.
            duyetObject.lyDoDuyetThatBai = edComment.getText().toString();

            if (nTrangThaiDuyet == 1) {
                NetworkRequest.INSTANCE.callPostRequest(this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/company/duyetGiaoDich", duyetObject.toString(), new NetworkRequestListener() {
                    @Override
                    public void onSuccess(String output) {
                        // The approve response passes through TienIch.giaiMaDuLieu before parsing,
                        // whereas layChiTietGiaoDich parses its response directly.
                        String ketQua = TienIch.giaiMaDuLieu(output);
                        Gson gson = new Gson();
                        MessResult mess = gson.fromJson(ketQua, MessResult.class);
                        // Code 1 hides both buttons so the action cannot be resent and shows the
                        // success dialog. Code 26 offers to open LoginMainActivity, and any other
                        // code shows the server's message.
                        if (mess.msgCode == 1) {
                            btnDuyet.setVisibility(View.GONE);
                            btnHuy.setVisibility(View.GONE);
                            alertSuccess(true);

                        } else if (mess.msgCode == 26){
                            showConfirmLoginAlertDialog(GiaoDienChiTietDuyetGiaoDich.this, mess.msgContent, getString(R.string.ok), getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(GiaoDienChiTietDuyetGiaoDich.this, LoginMainActivity.class);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            showAlertDialog(null, mess.msgContent);
                        }
                    }

                    @Override
                    public void onError(String output) {

                    }

                    // startRequest and finishRequest bracket the call with the loading screen.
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
                NetworkRequest.INSTANCE.callPostRequest(this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/company/huyGiaoDich", duyetObject.toString(), new NetworkRequestListener() {
                    @Override
                    public void onSuccess(String output) {
                        String ketQua = TienIch.giaiMaDuLieu(output);
                        Gson gson = new Gson();
                        MessResult mess = gson.fromJson(ketQua, MessResult.class);
                        // The cancel response has no login branch; every code other than 1 just
                        // shows the message.
                        if (mess.msgCode == 1) {
                            btnDuyet.setVisibility(View.GONE);
                            btnHuy.setVisibility(View.GONE);
                            alertSuccess(false);
                        } else {
                            showAlertDialog(null, mess.msgContent);
                        }
                    }

                    @Override
                    public void onError(String output) {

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
    }

    /**
     * Picks the approve or cancel success text. Dismissing the dialog, with either answer, leaves
     * the screen through onBackPressed.
     */
    private void alertSuccess(boolean isDuyet) {
        String sMess = getString(R.string.huy_gd_thanh_cong);
        if (isDuyet) {
            sMess = getString(R.string.duyet_gd_thanh_cong);
        }
        AlertDialog alertDialog = new AlertDialog(sMess, new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean isOk) {
                onBackPressed();
            }
        });
        alertDialog.show(getSupportFragmentManager(), "alertSuccess");
    }

    /**
     * Fetches the transaction detail by GET. Wallet logins send walletLogin as user and the
     * account id as companyCode; other accounts send the id as user and an empty companyCode.
     */
    private void layChiTietGiaoDich(String sIDNV) {
        VMLog.d(TAG, "layChiTietGiaoDich: " + sIDNV);
        String user, companyCode;
        if (DataFinal.accountInfor.walletLogin.isEmpty()) {
            user = DataFinal.accountInfor.id;
            companyCode = "";
        } else {
            user = DataFinal.accountInfor.walletLogin;
            companyCode = DataFinal.accountInfor.id;
        }

        // The three %s slots take user, companyCode and the transaction id, in that order.
        String url = String.format(
                NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/company/chiTietGiaoDich?user=%s&companyCode=%s&maGiaoDich=%s",
                user, companyCode, sIDNV
        );
        NetworkRequest.INSTANCE.callGetRequest(this, url, new NetworkRequestListener() {
            @Override
            public void onSuccess(String output) {
                // Any parse or render exception in this block is only logged, so the screen keeps
                // the text from the extras.
                try {
                    Gson gson = new Gson();
                    ChiTietGiaoDichObject mess = gson.fromJson(output.toString(), ChiTietGiaoDichObject.class);
                    if (mess.msgCode == 1) {

                        chiTiet = mess.result;
                        // funcId 430 is shown by GiaoDienDuyetTheoLo instead. The raw response
                        // goes over under devkey110, and this activity finishes so pressing back
                        // does not return here.
                        if (chiTiet.funcId!=430){
                            taoThongTinGiaoDich();
                        }else {
                            Intent intent = new Intent(getApplicationContext(), GiaoDienDuyetTheoLo.class);
                            intent.putExtra("devkey110",output.toString());
                            startActivity(intent);
                            finish();

                        }
                    } else {
                        showAlertDialog(null, mess.msgContent);
                    }
                } catch (Exception e) {
                    VMLog.e(TAG, "onComplete : e : " + e.getMessage());
                }
            }

            @Override
            public void onError(String output) {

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
     * Renders chiTiet into HTML for tvContent and sets button visibility from trangThai. The HTML
     * holds a common header, a status block, funcId-specific details, an optional note, and then
     * the final text. For funcId 421 and 403, the text set here is replaced later with a fuller
     * version.
     */
    private void taoThongTinGiaoDich() {
        if (chiTiet == null) {
            return;
        }

        String sNoiDung;

        // The three %s slots take companyCode, nameLap and the creation time formatted by
        // TienIch.convertDateWithHours.
        final String sTemp = "<p>Ví: <font color=\"#0563B5\">%s</font></p>" +
                "<p>" + getString(R.string.nguoi_lap) + ": <font color=\"#0563B5\">%s</font></p>" +
                "" + getString(R.string.thoi_gian_lap) + ": <font color=\"#0563B5\">%s</font></p>";
        sNoiDung = String.format(
                sTemp,
                chiTiet.companyCode,
                chiTiet.nameLap,
                TienIch.convertDateWithHours(chiTiet.thoiGianLap)
        );

        // A transaction in status 1 always shows cancel and shows approve only when the user is
        // permitted.
        if (chiTiet.trangThai == 1) {//chờ
            if (quyenNguoiDung != null) {
                boolean bTim = false;
                QuyenLapDuyetGiaoDichItem item;
                // Approve is allowed when any role entry has the same funcId and
                // nguoiDuyetGiaoDich 1; the loop stops at the first match. For example, entries
                // (funcId 1, 0) and (funcId 1, 1) with chiTiet.funcId 1 match on the second entry.
                for (int i = 0; i < quyenNguoiDung.list.size(); i++) {
                    item = quyenNguoiDung.list.get(i);
                    if (item.funcId == chiTiet.funcId && item.nguoiDuyetGiaoDich == 1) {
                        bTim = true;
                        break;
                    }
                }
                if (bTim) {
                    btnDuyet.setVisibility(View.VISIBLE);
                } else {
                    btnDuyet.setVisibility(View.GONE);
                }
            } else {
                // Without parsed roles, the caller's flag decides. When the flag is false, the
                // approve button keeps whatever visibility it already had.
                if (bQuyenDuyet) {
                    btnDuyet.setVisibility(View.VISIBLE);
                }
            }

            btnHuy.setVisibility(View.VISIBLE);

            sNoiDung +=
                    "<p>" + getString(R.string.trang_thai) + " <font color=\"#0563B5\">" + getString(R.string.cho_duyet) + "</font></p>";
        } else if (chiTiet.trangThai == 2) {//qua han
            // Statuses 2 and 3 hide both actions and add only their status label.
            btnDuyet.setVisibility(View.GONE);
            btnHuy.setVisibility(View.GONE);

            sNoiDung +=
                    "<p>" + getString(R.string.trang_thai) + " <font color=\"#0563B5\">" + getString(R.string.da_het_han) + "</font></p>";
        } else if (chiTiet.trangThai == 3) {//da huy
            btnDuyet.setVisibility(View.GONE);
            btnHuy.setVisibility(View.GONE);

            sNoiDung +=
                    "<p>" + getString(R.string.trang_thai) + " <font color=\"#0563B5\">" + getString(R.string.da_huy) + "</font></p>";
        } else {//da duyet
            // Any status other than 1, 2 or 3 is rendered as approved, with nameDuyet and the
            // approval time.
            btnDuyet.setVisibility(View.GONE);
            btnHuy.setVisibility(View.GONE);

            sNoiDung +=
                    "<p>" + getString(R.string.nguoi_duyet) + ": <font color=\"#0563B5\">" + chiTiet.nameDuyet + "</font></p>";
            sNoiDung +=
                    "<p>" + getString(R.string.thoi_gian_duyet) + ": <font color=\"#0563B5\">" + TienIch.convertDateWithHours(chiTiet.thoiGianDuyet) + "</font></p>";
            sNoiDung +=
                    "<p>" + getString(R.string.trang_thai) + " <font color=\"#0563B5\">" + getString(R.string.da_duyet) + "</font></p>";
        }

        // fullInput holds the transaction's own JSON, which is parsed below into a type chosen by
        // funcId.
        String sNoiDungHienThi = chiTiet.fullInput;

        VMLog.e(TAG, "taoThongTinGiaoDich : " + "sNoiDung : " + sNoiDungHienThi);
        /*** tiet kiem **/
        if (chiTiet.funcId == 420) {
            VMLog.e(TAG, "taoThongTinGiaoDich : " + "sNoiDung : " + sNoiDungHienThi);
            ObjectGuiTienTietKiem temp = new Gson().fromJson(sNoiDungHienThi, ObjectGuiTienTietKiem.class);
            sNoiDung += taoDuLieuTietKiem(temp);
        }
        /** thanh toan the **/
        else if (chiTiet.funcId == 406) {
            // The card details come from the helper, and the fee line uses chiTiet.fee rather than
            // a value from fullInput.
            GiaoDichDuyetGuiTienThe temp = new Gson().fromJson(sNoiDungHienThi, GiaoDichDuyetGuiTienThe.class);
            sNoiDung += taoDuLieuGuiTienThe(temp);

            sNoiDung +=
                    "<p>" + getString(R.string.fees_transfer_money) + ": <font color=\"#0563B5\">" + TienIch.fomatAmount(String.valueOf(chiTiet.fee)) + " đ</font></p>";
        }
        /** tat toan tiet kiem **/
        else if (chiTiet.funcId == 421) {
            // Only soSoTietKiem is used from the parsed input; the book's details are fetched
            // again through AsyncTaskChiTietSo.
            ThongTinSoTietKiem temp = new Gson().fromJson(sNoiDungHienThi, ThongTinSoTietKiem.class);

            // Copied into an effectively final local so the anonymous task can read the header
            // built so far.
            String finalSNoiDung = sNoiDung;

            new AsyncTaskChiTietSo() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // An empty result leaves tvContent as taoThongTinGiaoDich set it.
                    if (result == null || result.isEmpty()) {
                        return;
                    }
                    VMLog.e(TAG, "onPostExecute : " + "sDuLieu : " + result);

                    if (tvContent != null) {
                        // Reads the task's sDuLieu field rather than result; the two hold the same
                        // string when the response callback makes the call.
                        tvContent.setText(Html.fromHtml(finalSNoiDung + sDuLieu));
                    }
                }
            }.execute(temp.soSoTietKiem);
        }
        /*** chuyen tien **/
        else if (chiTiet.funcId == 1) {
            GiaoDichDuyetChuyenVi temp = new Gson().fromJson(sNoiDungHienThi, GiaoDichDuyetChuyenVi.class);
            // The fee is passed to the helper together with the parsed wallet transfer.
            sNoiDung += taoDuLieuChuyenTienDenVi(temp, chiTiet.fee);
        }
        else if (chiTiet.funcId == 414) {
            ThongTinTienDienThoai temp = new Gson().fromJson(sNoiDungHienThi, ThongTinTienDienThoai.class);
            String phi = TienIch.fomatAmount(String.valueOf(chiTiet.fee));
            // Unlike the other cases, this helper receives the current HTML, and its return value
            // replaces it.
            sNoiDung = taoDuLieuThanhToanDienThoai(sNoiDung, temp, phi);
        }

        // The note is added for statuses other than 1 and 4, and only when lyDoDuyetThatBai is
        // non-empty.
        if (chiTiet.trangThai != 1 && chiTiet.trangThai != 4 && !chiTiet.lyDoDuyetThatBai.isEmpty()) {
            sNoiDung +=
                    "<p>" + getString(R.string.ghi_chu) + ": <font color=\"#0563B5\">" + chiTiet.lyDoDuyetThatBai + "</font></p>";
        }

        sNoiDung += "</p>";
        // This render runs for every funcId that reaches here. For 421 and 403 it may be
        // overwritten afterwards.
        tvContent.setText(Html.fromHtml(sNoiDung.replaceAll("dn_", "D")));
        /** chuyen tien den tai khoan ngan hang khac**/
        if (chiTiet.funcId == 403) {
            // Must follow the setText above, because the helper overwrites tvContent with this
            // text plus the bank details.
            taoDuLieuChuyenTienDenTaiKhoan(sNoiDung, new Gson().fromJson(sNoiDungHienThi, ThongTinChuyenTienDenTaiKhoan.class), TienIch.fomatAmount(String.valueOf(chiTiet.fee)));
        }
    }

    /**
     * Finds the bank in BaseActivity.banks whose SMS code equals input.bankCode, ignoring case. It
     * appends bank name, holder, account, amount, fee and content, then shows the result. If no
     * bank matches, nothing is shown and tvContent keeps its previous text.
     */
    private void taoDuLieuChuyenTienDenTaiKhoan(final String sTemp, final ThongTinChuyenTienDenTaiKhoan input, final String sPhi) {
        String sNoiDung = sTemp;
        for (int i = 0; i < BaseActivity.banks.size(); i++) {
            Bank temp = BaseActivity.banks.get(i);

            VMLog.e(TAG, "onComplete : " + "temp.SMS : " + temp.SMS);

            if (!temp.SMS.equalsIgnoreCase(input.bankCode)) {
                continue;
            }

            sNoiDung +=
                    "<p>" + getString(R.string.label_bank) + ": <font color=\"#0563B5\">" + temp.NAME_VI + "</font></p>";

            try {
                sNoiDung +=
                        "<p>" + getString(R.string.chu_tai_khoan) + ": <font color=\"#0563B5\">" + input.nameBenefit + "</font></p>";
            } catch (Exception e) {
                sNoiDung +=
                        "<p>" + getString(R.string.chu_tai_khoan) + ": <font color=\"#0563B5\">" + input.nameBenefit + "</font></p>";
            }
            sNoiDung +=
                    "<p>" + getString(R.string.id_number) + ": <font color=\"#0563B5\">" + input.bankAcc + "</font></p>";
            sNoiDung +=
                    "<p>" + getString(R.string.payment_electricity_amount) + ": <font color=\"#0563B5\">" + TienIch.fomatAmount(String.valueOf(input.amount)) + " đ</font></p>";
            sNoiDung +=
                    "<p>" + getString(R.string.fees_transfer_money) + ": <font color=\"#0563B5\">" + sPhi + " đ</font></p>";
            sNoiDung +=
                    "<p>" + getString(R.string.qrcode_share_email_content) + ": <font color=\"#0563B5\">" + input.content + "</font></p>";

            if (tvContent != null) {
                tvContent.setText(Html.fromHtml(sNoiDung.replaceAll("dn_", "D")));
            }
            // Stops at the first matching bank, so later entries with the same code are ignored.
            break;
        }
    }

    /**
     * Loads one savings book's details and builds an HTML fragment in sDuLieu. doInBackground
     * issues the GET through NetworkRequest. The response callback appends to sDuLieu and then
     * calls onPostExecute with it, which is where the subclass in taoThongTinGiaoDich displays the
     * text.
     */
    public class AsyncTaskChiTietSo extends AsyncTask<String, Void, String> {
        /**
         * Accumulates the HTML fragment. It starts empty, so a call made before any data arrives
         * is skipped by the subclass's empty check.
         */
        String sDuLieu = "";

        @Override
        protected String doInBackground(String... strings) {
            String urlTemp = strings[0];
            String urlChiTiet = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/tietKiem/chiTietSoTietKiem?secssion=%s&soSoTietKiem=%s&user=%s";
            // The query slots take the session, the book number passed to execute, and
            // walletLogin.
            String sURLHasingChiTiet = String.format(urlChiTiet, DataFinal.accountInfor.secssion, urlTemp, DataFinal.accountInfor.walletLogin);
            NetworkRequest.INSTANCE.callGetRequest(GiaoDienChiTietDuyetGiaoDich.this, sURLHasingChiTiet, new NetworkRequestListener() {
                @Override
                public void onSuccess(String output) {
                    VMLog.e(TAG, "AsyncTaskChiTietSo : onComplete : " + "data : " + output.toString());

                    Gson gson = new Gson();
                    ChiTietSoTietKiem mess = gson.fromJson(output.toString(), ChiTietSoTietKiem.class);
                    if (mess.msgCode == 1) {
                        ObjectGuiTienTietKiem item = mess.result;

                        String nganHang = "";
                        // Only NAB and NCB get a display name; other codes show an empty bank
                        // name.
                        if (item.maNganHang.equalsIgnoreCase("NAB")) {
                            nganHang = "NAB - Nam Á";
                        } else if (item.maNganHang.equalsIgnoreCase("NCB")) {
                            nganHang = "NCB - Quốc Dân";
                        }

                        sDuLieu += "<p><font color=\"black\">" + getString(R.string.gui_tai_ngan_hang) + ":</font>&nbsp;<font color=\"#0563B5\">" + nganHang + "</font></p>";
                        sDuLieu += "<p><font color=\"black\">" + getString(R.string.payment_electricity_amount) + ":</font>&nbsp;<font color=\"#0563B5\">" + TienIch.fomatAmount(String.valueOf(item.soTien)) + " đ</font></p>";
                        // The digits of kyHan give the term length, and a D anywhere in it selects
                        // days over months. For example, "12D" gives 12 days and "6M" gives 6
                        // months. Integer.valueOf needs at least one digit to be present.
                        if (item.kyHan.contains("D")) { // tính theo ngày
                            int nNgay = Integer.valueOf(item.kyHan.replaceAll("\\D",""));
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.deposit_term) + ":</font>&nbsp;<font color=\"#0563B5\">" + nNgay + " " + getString(R.string.label_ngay) + "</font></p>";
                        } else {
                            int nNgay = Integer.valueOf(item.kyHan.replaceAll("\\D",""));
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.deposit_term) + ":</font>&nbsp;<font color=\"#0563B5\">" + nNgay + " " + getString(R.string.label_thang) + "</font></p>";
                        }

                        // The payout line is added only when kyLinhLai is 0.
                        if (item.kyLinhLai == 0) {
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.linh_lai) + ":</font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.cuoi_ky) + "</font></p>";
                        }

                        if (item.kyLinhLai == 0) {
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.cach_thuc_quay_vong) + ":</font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.goc_va_lai) + "</font></p>";
                        } else if (item.kyLinhLai == 1) {
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.cach_thuc_quay_vong) + ":</font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.goc_va_lai) + "</font></p>";
                        } else if (item.kyLinhLai == 2) {
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.cach_thuc_quay_vong) + ":</font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.goc_va_lai) + "</font></p>";
                        }
                        // The rate is printed as stored, followed by %/year.
                        sDuLieu += "<p><font color=\"black\">" + getString(R.string.deposit_interest_rate) + ":</font>&nbsp;<font color=\"#0563B5\">" + String.valueOf(item.laiSuat) + "%/" + getString(R.string.year) + "</font></p>";
                        // Interest uses tinhLaiSuatNgay for day terms and tinhLaiSuatThang
                        // otherwise, with the same digit parsing as the term line.
                        if (item.kyHan.contains("D")) { // tính theo ngày
                            int nNgay = Integer.valueOf(item.kyHan.replaceAll("\\D",""));
                            String tienLai = String.valueOf(tinhLaiSuatNgay(item.soTien, nNgay, item.laiSuat));
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.tien_lai) + ":</font>&nbsp;<font color=\"#0563B5\">" + tienLai + " đ</font></p>";
                        } else {
                            int nNgay = Integer.valueOf(item.kyHan.replaceAll("\\D",""));
                            String tienLai = String.valueOf(tinhLaiSuatThang(item.soTien, nNgay, item.laiSuat));
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.tien_lai) + ":</font>&nbsp;<font color=\"#0563B5\">" + tienLai + " đ</font></p>";
                        }
                        // The send date is printed twice, under ngay_gui and under thoi_diem_gui.
                        sDuLieu += "<p><font color=\"black\">" + getString(R.string.ngay_gui) + ":</font>&nbsp;<font color=\"#0563B5\">" + TienIch.convertDate(item.thoiGianGui) + "</font></p>";
                        sDuLieu += "<p><font color=\"black\">" + getString(R.string.ngay_dao_han) + ":</font>&nbsp;<font color=\"#0563B5\">" + TienIch.convertDate(item.thoiGianDaoHan) + "</font></p>";
                        sDuLieu += "<p><font color=\"black\">" + getString(R.string.thoi_diem_gui) + ":</font>&nbsp;<font color=\"#0563B5\">" + TienIch.convertDate(item.thoiGianGui) + "</font></p>";

                        // Statuses 1, 0 and 6 print a status label; 5, 7 and 11 print the related
                        // date instead; any other status adds no line.
                        if (item.trangThai == 1) {//đang hiệu lực
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.tinh_trang) + ":</font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.dang_hieu_luc) + "</font></p>";
                        } else if (item.trangThai == 5) {//hoàn tiền
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.hoan_tien) + ":</font>&nbsp;<font color=\"#0563B5\">" + TienIch.convertDate(item.thoiGianHoanTien) + "</font></p>";
                        } else if (item.trangThai == 0) {//đang xử lý
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.tinh_trang) + ":</font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.dang_xu_ly) + "</font></p>";
                        } else if (item.trangThai == 6) {//đang đăng ký rút trước hạn
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.tinh_trang) + ":</font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.dang_rut_truoc_han) + "</font></p>";
                        } else if (item.trangThai == 7) {
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.thoi_diem_rut) + ":</font>&nbsp;<font color=\"#0563B5\">" + TienIch.convertDate(item.thoiGianRutSo) + "</font></p>";
                        } else if (item.trangThai == 11) {//đã đáo hạn
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.thoi_diem_dao_han) + ":</font>&nbsp;<font color=\"#0563B5\">" + TienIch.convertDate(item.thoiGianDaoHan) + "</font></p>";
                        }
                        sDuLieu += "<p><font color=\"black\">" + getString(R.string.ten_nguoi_gui) + ":</font>&nbsp;<font color=\"#0563B5\">" + item.tenNguoiGui + "</font></p>";
                        sDuLieu += "<p><font color=\"black\">" + getString(R.string.so_cmnd_hc_madn) + ":</font>&nbsp;<font color=\"#0563B5\">" + item.soCmt + "</font></p>";
                        // The address line is added only when diaChi is non-null and non-empty.
                        if (item.diaChi != null && !item.diaChi.isEmpty()) {
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.dia_chi) + ":</font>&nbsp;<font color=\"#0563B5\">" + item.diaChi + "</font></p>";
                        }

                        // Payout destination: 0 is the user's own account id, 3 is a card number,
                        // 1 is a bank account with holder and number, and any other value is the
                        // counter.
                        if (item.kieuNhanTien == 0) {
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.nhan_goc_va_lai_ve) + ":</font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.settings_account).toLowerCase() + " " + DataFinal.accountInfor.id + "</font></p>";
                        } else if (item.kieuNhanTien == 3) {
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.nhan_goc_va_lai_ve) + ":</font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.register_bank_card_link_card_number) + " " + item.soTaiKhoan + "</font></p>";
                        } else if (item.kieuNhanTien == 1) {
                            String sNganHang = getString(R.string.register_personal_accBank);
                            if (item.maNganHangNhanTien.equalsIgnoreCase("NAB")) {
                                sNganHang += " Nam Á";
                            } else if (item.maNganHangNhanTien.equalsIgnoreCase("NCB")) {
                                sNganHang += " Quốc Dân";
                            }

                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.nhan_goc_va_lai_ve) + ":</font>&nbsp;<font color=\"#0563B5\"> " + sNganHang + "<p></font></p>";
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.chu_tai_khoan) + ":</font>&nbsp;<font color=\"#0563B5\"> " + item.tenChuTaiKhoan + "</font></p>";
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.id_number) + ":</font>&nbsp;<font color=\"#0563B5\"> " + item.soTaiKhoan + "</font></p>";
                        } else {
                            sDuLieu += "<p><font color=\"black\">" + getString(R.string.label_nhan) + " " + getString(R.string.goc_va_lai) + ": </font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.tai_quay_giao_dich) + "</font></p>";
                        }

                        // Hands the finished fragment to onPostExecute directly from the response
                        // callback, which is how the text gets displayed.
                        onPostExecute(sDuLieu);
                    } else {
                        // A code other than 1 shows the server message and adds no details.
                        showAlertDialog(null, mess.msgContent);
                    }
                }

                @Override
                public void onError(String output) {

                }

                @Override
                public void startRequest() {

                }

                @Override
                public void finishRequest() {

                }
            });
            // Returns whatever sDuLieu holds when callGetRequest returns, and the framework passes
            // that to onPostExecute.
            return sDuLieu;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
