/*
 * A screen for editing transfer limits, each per transaction and per day, for two authentication
 * levels. The Token fields show the level 1 entry and the mPKI fields show the level 5 entry of
 * the shared DataFinal.accountInfor list. initView fills the fields through setData and stores the
 * list's string form under "hanmuc" as a snapshot. It also wires the clear buttons and one
 * TextWatcher, which call checkVisiable to switch LayoutThanhToanHanMuc between its panels. When
 * an authentication callback supplies a credential, checkInput validates the fields and transfer
 * changes the live entries and posts them. Any outcome other than msgCode 1 puts the snapshot back
 * into the shared account data.
 */
package com.cynelin.vivimass.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.activity.ListHinhNenActivity;
import com.cynelin.vivimass.activity.LoginMainActivity;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.DialogGioiThieu;
import com.cynelin.vivimass.model.AccountInfor;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectEditHanMucXacThuc;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToanHanMuc;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FragmentHanMucGiaoDichXacThuc extends Fragment {

    private String TAG = "GiaoDienHanMucGiaoDich";
    private ViewGroup view;
    private ImageView imvHinhNen;

    private EditTextEx edSMS1Lan;
    private EditTextEx edSMS1Ngay;
    private EditTextEx edPKI1Lan;
    private EditTextEx edPKI1Ngay;
    private ImageView imvClearSMS1Lan, imvClearSMS1Ngay, imvClearPKI1Lan, imvClearPKI1Ngay;
    private LayoutThanhToanHanMuc layoutThanhToan;
    private int typeAutho = 0;
    /**
     * Sent as typeAuthenticate in transfer. It starts at 0, or at 2 for accounts whose id begins
     * with fb_ or gg_. The callbacks then set it to 0 for fingerprint, token and face, 1 for SMS
     * and 4 for SIM CA.
     */
    private int nIndexButton = 0;

    /**
     * Copied into the request as otpConfirm. Every callback that calls transfer resets it to empty
     * first.
     */
    private String sMaOTPConfirm = "";
    /**
     * Holds the credential the layout hands to a callback. transfer sends this field as token, not
     * the string argument it receives.
     */
    private String sTokenInput = "";

    private int nIndexOption = 0;

    String passWord, serialThietBi;

    /**
     * Defaults to 120. initView raises it to 300 for accounts whose id begins with fb_ or gg_.
     */
    public int TIME_CHANGE = 120;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        view = (ViewGroup) inflater.inflate(R.layout.activity_han_muc_giao_dich_xacthuc, container, false);
        initView(view);

        return view;
    }

    /**
     * Asset path handed to DialogGioiThieu when the info icon is tapped.
     */
    private String assetGioiThieu = "gioithieu/huong_dan_thay_doi_han_muc";

    private void initView(ViewGroup view) {

        RelativeLayout rlhead = (RelativeLayout) view.findViewById(R.id.han_muc_rl_actionbar);

        imvHinhNen = (ImageView) view.findViewById(R.id.imvHinhNen);
        // The host activity must be a BaseActivity, or this cast throws. An empty saved path falls
        // back to the bundled bg_home drawable.
        String pathImg = ((BaseActivity) getActivity()).mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), "");
        if (pathImg.isEmpty()) {
            Glide.with(this)
                    .load(R.drawable.bg_home)
                    .into(imvHinhNen);
        } else {
            Glide.with(this)
                    .load(pathImg)
                    .into(imvHinhNen);
        }

        // Tapping the header would close the host activity, but the next statement hides the
        // header, so it never receives taps.
        rlhead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        rlhead.setVisibility(View.GONE);

        ImageView imvGioiThieu = (ImageView) view.findViewById(R.id.imvGioiThieu);
        imvGioiThieu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogGioiThieu gioiThieu = new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                    @Override
                    public void clickOnWebViewListener(int index) {
                    }
                }, assetGioiThieu);
                gioiThieu.show(getChildFragmentManager(), "gt");
            }
        });

        layoutThanhToan = view.findViewById(R.id.layoutThanhToan);

        edSMS1Lan = view.findViewById(R.id.han_muc_ed_sms_1_lan);
        edSMS1Ngay = view.findViewById(R.id.han_muc_ed_sms_1_ngay);
        edPKI1Lan = view.findViewById(R.id.han_muc_ed_mpki_1_lan);
        edPKI1Ngay = view.findViewById(R.id.han_muc_ed_mpki_1_ngay);

        imvClearSMS1Lan = view.findViewById(R.id.imvClearSMS1Lan);
        imvClearSMS1Ngay = view.findViewById(R.id.imvClearSMS1Ngay);
        imvClearPKI1Lan = view.findViewById(R.id.imvClearPKI1Lan);
        imvClearPKI1Ngay = view.findViewById(R.id.imvClearPKI1Ngay);

        // For ids starting with fb_ or gg_, this sets the default auth type to 2 and the time
        // value to 300. Other ids keep 0 and 120.
        if (DataFinal.accountInfor.id.startsWith("fb_") || DataFinal.accountInfor.id.startsWith("gg_")) {
            nIndexButton = 2;
            TIME_CHANGE = 300;
        }

        // Each clear button ignores taps when its field is already blank. Otherwise it empties the
        // field, and setText also fires the shared watcher, so checkVisiable runs twice and the
        // field errors are cleared.
        imvClearSMS1Lan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edSMS1Lan.getText().toString().trim().length() == 0) return;

                edSMS1Lan.setText("");
                checkVisiable();
            }
        });

        imvClearSMS1Ngay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edSMS1Ngay.getText().toString().trim().length() == 0) return;

                edSMS1Ngay.setText("");
                checkVisiable();
            }
        });

        imvClearPKI1Lan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edPKI1Lan.getText().toString().trim().length() == 0) return;

                edPKI1Lan.setText("");
                checkVisiable();
            }
        });

        imvClearPKI1Ngay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edPKI1Ngay.getText().toString().trim().length() == 0) return;

                edPKI1Ngay.setText("");
                checkVisiable();
            }
        });

        // The same watcher serves all four fields, so an edit in any one of them re-evaluates the
        // panel from all four values.
        edSMS1Lan.addTextChangedListener(textWatcher);
        edSMS1Ngay.addTextChangedListener(textWatcher);
        edPKI1Lan.addTextChangedListener(textWatcher);
        edPKI1Ngay.addTextChangedListener(textWatcher);

        // The snapshot must be stored before transfer changes the live entries. transfer parses it
        // back as the copy it restores on failure.
        TienIch.luuDuLieu(getActivity(), "hanmuc", DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc.toString());

        // The watcher is already attached here, so every setText in setData also runs
        // checkVisiable and removeError.
        setData();

        // Every callback runs checkInput first, so invalid fields stop any further step. An empty
        // credential means the layout has none yet, so the matching layout flow is started instead
        // of a request.
        layoutThanhToan.setXacThucListener(new LayoutThanhToanHanMuc.XacThucListener() {
            @Override
            public void clickVanTay(String idToken) {
                VMLog.d("vmdev", "layoutThanhToan clickVanTay");
                if (!checkInput()) return;
                if (idToken.isEmpty()) {
                    layoutThanhToan.clickVanTay();
                } else {
                    // Fingerprint is sent as type 0 with its token, and the OTP is cleared.
                    nIndexButton = 0;
                    sTokenInput = idToken;
                    sMaOTPConfirm = "";
                    transfer("");
                }
            }

            @Override
            public void clickToken(String token) {
                VMLog.d("vmdev", "layoutThanhToan clickToken");
                if (!checkInput()) return;
                if (token.isEmpty()) {
                    layoutThanhToan.clickToken();
                } else {
                    nIndexButton = 0;
                    sTokenInput = token;
                    sMaOTPConfirm = "";
                    transfer("");
                }
            }

            @Override
            public void clickSimCA(String idToken) {
                VMLog.d("vmdev", "layoutThanhToan clickPKI");
                if (!checkInput()) return;
                if (idToken.isEmpty()) {
                    layoutThanhToan.clickSIMCA();
                } else {
                    // SIM CA is sent as type 4. Its idToken is only tested for emptiness and is
                    // never sent, so sTokenInput is cleared.
                    nIndexButton = 4;
                    sMaOTPConfirm = "";
                    sTokenInput = "";
                    transfer("");
                }
            }

            @Override
            public void clickSMS(String mSMS) {
                VMLog.d("vmdev", "layoutThanhToan clickSMS");
                if (!checkInput()) return;
                // Only records type 1. This callback sends no request itself.
                nIndexButton = 1;
            }

            @Override
            public void clickPKI(String mPKI) {
                VMLog.d("vmdev", "layoutThanhToan clickPKI");
                // Only validates the fields. No request is made here.
                if (!checkInput()) return;
            }

            @Override
            public void clickKhuonMat(String idToken) {
                VMLog.d("vmdev", "layoutThanhToan clickKhuonMat");
                if (!checkInput()) return;
                if (idToken.isEmpty()) {
                    layoutThanhToan.clickVanTay();
                } else {
                    // A non-empty face token is sent the same way as a fingerprint token, with
                    // type 0.
                    nIndexButton = 0;
                    sTokenInput = idToken;
                    sMaOTPConfirm = "";
                    transfer("");
                }
            }

            @Override
            public void clickCancelVanTay() {
                // Cancelling brings back the panel that fits the current field values.
                checkVisiable();
            }
        });

        // The no-argument Handler posts to the current thread's looper. After 100 ms it resets the
        // panel to the first-open state, which overrides whatever checkVisiable chose while
        // setData filled the fields.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                layoutThanhToan.visiableFirstOpenScreen();
            }
        }, 100);

    }

    /**
     * The watcher calls this after every edit, so errors set by checkInput vanish as soon as the
     * user types.
     */
    public void removeError() {
        edSMS1Lan.setError(null);
        edSMS1Ngay.setError(null);
        edPKI1Lan.setError(null);
        edPKI1Ngay.setError(null);
    }

    /**
     * Only levels 1 and 5 are shown; other levels are skipped. If two entries share a level, the
     * later one wins. Amounts go to TienIch.fomatAmount as Double strings, for example
     * "5000000.0".
     */
    public void setData() {
        VMLog.d("vmdev", "han muc gd: " + DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc);
        for (int i = 0; i < DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc.size(); i++) {
            if (DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc.get(i).level == 1) {
                edSMS1Lan.setText(TienIch.fomatAmount(DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc.get(i).amountTime + ""));
                edSMS1Ngay.setText(TienIch.fomatAmount(DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc.get(i).amountDay + ""));
            } else if (DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc.get(i).level == 5) {
                // Double.MAX_VALUE marks an mPKI limit that is not set, so it is shown as a blank
                // field.
                if (DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc.get(i).amountTime == Double.MAX_VALUE)
                    edPKI1Lan.setText("");
                else
                    edPKI1Lan.setText(TienIch.fomatAmount(DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc.get(i).amountTime + ""));
                if (DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc.get(i).amountDay == Double.MAX_VALUE)
                    edPKI1Ngay.setText("");
                else
                    edPKI1Ngay.setText(TienIch.fomatAmount(DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc.get(i).amountDay + ""));
            }
        }
    }

    /**
     * Picks the panel by comparing the mPKI fields with the stored level 5 entry. A blank field
     * counts as Double.MAX_VALUE, the same value setData turned into a blank. Example: stored
     * amountTime MAX and a blank field give equal values and the first-open screen. Typing
     * "10.000.000" gives 1.0E7, which differs and shows the mPKI panel.
     */
    public void checkVisiable() {
        double soTienToken1Lan = Double.MAX_VALUE;
        double soTienToken1Ngay = Double.MAX_VALUE;
        double soTienPKI1Lan = Double.MAX_VALUE;
        double soTienPKI1Ngay = Double.MAX_VALUE;

        // Dots and other non-digits are stripped before parsing, so "5.000.000" becomes 5000000. A
        // non-blank field with no digits leaves "" and makes Double.valueOf throw
        // NumberFormatException.
        if (edSMS1Lan.getText().toString().trim().length() > 0)
            soTienToken1Lan = Double.valueOf(edSMS1Lan.getText().toString().replaceAll("\\D", ""));

        if (edSMS1Ngay.getText().toString().trim().length() > 0)
            soTienToken1Ngay = Double.valueOf(edSMS1Ngay.getText().toString().replaceAll("\\D", ""));

        if (edPKI1Lan.getText().toString().trim().length() > 0)
            soTienPKI1Lan = Double.valueOf(edPKI1Lan.getText().toString().replaceAll("\\D", ""));

        if (edPKI1Ngay.getText().toString().trim().length() > 0)
            soTienPKI1Ngay = Double.valueOf(edPKI1Ngay.getText().toString().replaceAll("\\D", ""));

        VMLog.d("vmdev", "getHanMucXacThuc amountDay: " + getHanMucXacThuc(5));
        // With no level 5 entry the first-open screen is always shown.
        if (getHanMucXacThuc(5) != null && (soTienPKI1Lan != getHanMucXacThuc(5).amountTime || soTienPKI1Ngay != getHanMucXacThuc(5).amountDay)) {
            layoutThanhToan.visiableHanMucPKI();
        } else {
            layoutThanhToan.visiableFirstOpenScreen();
        }
    }

    /**
     * Runs every rule without stopping, so several fields can show errors at once. It returns
     * false if any rule fails. Blank Token fields parse as 0 and count as missing. Blank mPKI
     * fields parse as Double.MAX_VALUE and count as no limit. If no level 1 entry exists, the max
     * lookups throw.
     */
    private boolean checkInput() {
        double soTienToken1Lan = 0;
        double soTienToken1Ngay = 0;
        double soTienPKI1Lan = Double.MAX_VALUE;
        double soTienPKI1Ngay = Double.MAX_VALUE;

        if (edSMS1Lan.getText().toString().trim().length() > 0)
            soTienToken1Lan = Double.valueOf(edSMS1Lan.getText().toString().replaceAll("\\D", ""));

        if (edSMS1Ngay.getText().toString().trim().length() > 0)
            soTienToken1Ngay = Double.valueOf(edSMS1Ngay.getText().toString().replaceAll("\\D", ""));

        if (edPKI1Lan.getText().toString().trim().length() > 0)
            soTienPKI1Lan = Double.valueOf(edPKI1Lan.getText().toString().replaceAll("\\D", ""));

        if (edPKI1Ngay.getText().toString().trim().length() > 0)
            soTienPKI1Ngay = Double.valueOf(edPKI1Ngay.getText().toString().replaceAll("\\D", ""));


        boolean onCheckError = true;

        // The Token per-transaction value must be non-zero and at most level 1's maxAmountTime.
        if (soTienToken1Lan == 0) {
            edSMS1Lan.setError(getString(R.string.vui_long_nhap_so_tien));
            onCheckError &= false;

        } else if (soTienToken1Lan > getHanMucXacThuc(1).maxAmountTime) {
            edSMS1Lan.setError("Hạn mức tối đa chuyển tiền xác thực bằng Token là " + TienIch.fomatAmount(String.valueOf(getHanMucXacThuc(1).maxAmountTime)) + " đồng mỗi giao dịch.");
            onCheckError &= false;
        }

        // The per-day value must be non-zero and at most maxAmountDay. Only when both hold is it
        // compared with the per-transaction value.
        if (soTienToken1Ngay == 0) {
            edSMS1Ngay.setError(getString(R.string.vui_long_nhap_so_tien));
            onCheckError &= false;

        } else if (soTienToken1Ngay > getHanMucXacThuc(1).maxAmountDay) {
            edSMS1Ngay.setError("Hạn mức tối đa chuyển tiền xác thực bằng Token là " + TienIch.fomatAmount(String.valueOf(getHanMucXacThuc(1).maxAmountDay)) + " đồng một ngày.");
            onCheckError &= false;
        } else if (soTienToken1Lan > soTienToken1Ngay) {
            edSMS1Lan.setError("Hạn mức Token mỗi giao dịch phải nhỏ hơn hạn mức 1 ngày");
            onCheckError &= false;
        }

        // A blank mPKI per-transaction field is Double.MAX_VALUE, so this rule can only fail when
        // that field has a value.
        if (soTienToken1Lan > soTienPKI1Lan) {
            edPKI1Lan.setError("Hạn mức Token, Vân tay, Nhận diện mặt phải nhỏ hơn hạn mức mPKI");
            onCheckError &= false;
        }

        // This error is shown on the per-transaction mPKI field, not the per-day one.
        if (soTienPKI1Lan > soTienPKI1Ngay) {
            edPKI1Lan.setError("Hạn mức mPKI mỗi giao dịch phải nhỏ hơn hạn mức 1 ngày");
            onCheckError &= false;
        }

        return onCheckError;
    }

    /**
     * Linear search that returns the first entry with that level, or null. The result is the live
     * object in the shared list, so writing to it changes DataFinal.accountInfor directly.
     */
    public AccountInfor.HanMucXacThuc getHanMucXacThuc(int level) {
        for (AccountInfor.HanMucXacThuc item : DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc) {
            if (item.level == level) {
                return item;
            }
        }
        return null;
    }

    private void transfer(String token) {
        // Validates again, because transfer reads the fields once more.
        if (!checkInput()) return;

        try {
            ObjectEditHanMucXacThuc hanMuc = new ObjectEditHanMucXacThuc();
            hanMuc.otpConfirm = sMaOTPConfirm;
            hanMuc.token = sTokenInput;
            hanMuc.appId = GMCUtil.APP_ID;
            hanMuc.typeAuthenticate = nIndexButton;

            hanMuc.idOwner = DataFinal.accountInfor.id;
            // companyCode is set only when TienIch.bCaNhan is false.
            if (!TienIch.bCaNhan)
                hanMuc.companyCode = DataFinal.accountInfor.companyCode;

            double soTienToken1Lan = 0;
            double soTienToken1Ngay = 0;
            double soTienPKI1Lan = Double.MAX_VALUE;
            double soTienPKI1Ngay = Double.MAX_VALUE;

            if (edSMS1Lan.getText().toString().trim().length() > 0)
                soTienToken1Lan = Double.valueOf(edSMS1Lan.getText().toString().replaceAll("\\D", ""));

            if (edSMS1Ngay.getText().toString().trim().length() > 0)
                soTienToken1Ngay = Double.valueOf(edSMS1Ngay.getText().toString().replaceAll("\\D", ""));

            if (!edPKI1Lan.getText().toString().trim().isEmpty())
                soTienPKI1Lan = Double.valueOf(edPKI1Lan.getText().toString().replaceAll("\\D", ""));

            if (!edPKI1Ngay.getText().toString().trim().isEmpty())
                soTienPKI1Ngay = Double.valueOf(edPKI1Ngay.getText().toString().replaceAll("\\D", ""));

            VMLog.d("vmdev", "hanMucXacThuc3 soTienPKI1Lan: " + soTienPKI1Lan);
            VMLog.d("vmdev", "hanMucXacThuc3 soTienPKI1Ngay: " + soTienPKI1Ngay);

            // These objects are the live entries in DataFinal.accountInfor, so they change before
            // the server replies. Every path except msgCode 1 puts the saved list back. If level 1
            // is missing, the null access lands in the outer catch and no request is sent. A
            // missing level 5 entry is left out of the request.
            AccountInfor.HanMucXacThuc hanMucXacThuc = getHanMucXacThuc(1);
            hanMucXacThuc.amountTime = soTienToken1Lan;
            hanMucXacThuc.amountDay = soTienToken1Ngay;
            hanMucXacThuc.timeCreate = System.currentTimeMillis();

            AccountInfor.HanMucXacThuc hanMucXacThuc2 = getHanMucXacThuc(5);
            if (hanMucXacThuc2 != null) {
                hanMucXacThuc2.amountTime = soTienPKI1Lan;
                hanMucXacThuc2.amountDay = soTienPKI1Ngay;
                hanMucXacThuc2.timeCreate = System.currentTimeMillis();
            }

            VMLog.d("vmdev", "hanMucXacThuc3 input: " + hanMucXacThuc2);

            // The request always holds level 1 first, then level 5 if that entry exists.
            ArrayList<AccountInfor.HanMucXacThuc> lsHanMuc = new ArrayList<>();
            lsHanMuc.add(hanMucXacThuc);
            if (hanMucXacThuc2 != null)
                lsHanMuc.add(hanMucXacThuc2);

            hanMuc.dsHanMuc = lsHanMuc;

            VMLog.d("vmdev", "transfer : hanMuc.dsHanMuc : " + lsHanMuc);

            VMLog.d("vmdev", "han muc gd after2: " + DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc);
            VMLog.d("vmdev", "han muc gd after3: " + TienIch.layDuLieuString(getActivity(), "hanmuc"));

            Type type = new TypeToken<List<AccountInfor.HanMucXacThuc>>() {
            }.getType();

            // saved copy of the limits, restored when the update is not accepted
            List<AccountInfor.HanMucXacThuc> dsHanMucTemp = new Gson().fromJson(TienIch.layDuLieuString(getActivity(), "hanmuc"), type);

            // The body is the string form of hanMuc, posted to the finance root URL plus the edit
            // path.
            NetworkRequest.INSTANCE.callPostRequest(
                    getActivity(),
                    NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/hanMucViDienTu/edit",
                    hanMuc.toString(),
                    new NetworkRequestListener() {

                        @Override
                        public void onSuccess(String data) {
                            try {
                                VMLog.e(TAG, "transfer : onComplete : data.toString() : " + data.toString());
                                // The reply is decoded by TienIch.giaiMaDuLieu before Gson parses
                                // it into a MessResult.
                                String ss = TienIch.giaiMaDuLieu(data);

                                MessResult mess = new Gson().fromJson(ss, MessResult.class);

                                // msgCode 1 keeps the changed live entries and shows the success
                                // dialog, which closes the activity.
                                if (mess.msgCode == 1) {
                                    alertSuccess(true);

                                } else if (mess.msgCode == 26) {
                                    // msgCode 26 restores the snapshot and shows a confirmation
                                    // whose positive button opens LoginMainActivity.
                                    DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc = dsHanMucTemp;

                                    ((BaseActivity) getActivity()).showConfirmLoginAlertDialog(
                                            getActivity(),
                                            mess.msgContent,
                                            getString(R.string.ok),
                                            getString(R.string.neutral_button_label),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                                                    startActivity(intent);
                                                }
                                            });
                                } else {
                                    // Any other code restores the snapshot and shows the server's
                                    // msgContent.
                                    DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc = dsHanMucTemp;
                                    ((BaseActivity) getActivity()).showAlertDialog(null, mess.msgContent);
                                }
                            } catch (Exception exx) {
                                // If decoding or parsing fails, the snapshot is restored with no
                                // message.
                                DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc = dsHanMucTemp;
                            }
                        }

                        @Override
                        public void onError(String error) {
                            // A network error also restores the snapshot with no message.
                            DataFinal.accountInfor.hanMucViDienTuCynelin.dsHanMuc = dsHanMucTemp;
                        }

                        @Override
                        public void startRequest() {
                            ((BaseActivity) getActivity()).showLoadingScreen();

                        }

                        @Override
                        public void finishRequest() {
                            ((BaseActivity) getActivity()).hideLoadingScreen();
                        }
                    }
            );


        } catch (Exception e) {
            // Reached before any request is sent, for example when level 1 is missing or the
            // snapshot cannot be parsed. The live entries may already have been changed at that
            // point.
            VMLog.e(TAG, "transfer : e : " + e.getMessage());
        }
    }


    /**
     * Shows the success dialog. When finish is true, dismissing it closes the host activity; this
     * file calls it only with true.
     */
    private void alertSuccess(final boolean finish) {
        AlertDialog alert = new AlertDialog(getString(R.string.title_thay_doi_han_muc_tc), new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean cancel) {
                if (finish == true) {
                    getActivity().finish();
                }
            }
        });
        alert.show(getChildFragmentManager(), "alertSuccess");
    }

    /**
     * Returns the amount with a dot between each group of three digits. null gives "". The ".0"
     * suffix is dropped, and scientific notation such as "5.0E7" is first expanded to "50000000".
     */
    public String fomatAmount(String sAmount) {
        if (sAmount == null)
            return "";

        try {
            VMLog.e(TAG, "fomatAmount : amount:" + sAmount);
            String sRetVal = sAmount.replace(".0", "");
            if (sAmount.contains("E")) {
                try {
                    double dAmount = Double.parseDouble(sAmount);
                    DecimalFormat formatter = new DecimalFormat("#");
                    formatter.setMaximumFractionDigits(8);
                    sRetVal = formatter.format(dAmount) + "";
                    VMLog.e(TAG, "fomatAmount : sAmount:" + sRetVal);
                    sRetVal = sRetVal.replace(".0", "");
                } catch (Exception ex) {
                }
            }
            int j = 1;
            Character m;
            String valueSauKhiFomat = "";
            // Walks from the last character backwards. A dot is inserted after each third
            // character except at the start. Example: "1000000" becomes "1.000.000", and "123"
            // stays "123" because i is 0 at the third character.
            for (int i = sRetVal.length() - 1; i >= 0; i--) {
                m = sRetVal.charAt(i);
                valueSauKhiFomat = Character.toString(m) + valueSauKhiFomat;
                if (j % 3 == 0 && j > 0 && i != 0) {
                    valueSauKhiFomat = "." + valueSauKhiFomat;
                }
                j++;
            }
            return valueSauKhiFomat.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            // If formatting throws, the fallback strips every non-digit and returns the digits
            // through BigDecimal.
            return new BigDecimal(sAmount.toString().replaceAll("\\D", "")).toString();
        }
    }

    /**
     * A field initializer, so it exists before onCreateView attaches it. After any edit it picks
     * the panel and then clears all four errors.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkVisiable();
            removeError();
        }
    };

}
