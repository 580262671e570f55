/*
 * Collects a destination card number, amount, comment and receiver name, checks them, computes the
 * transfer fee and posts a transfer-by-card-number request, then shows a success dialog and
 * refreshes the balance. Which verification UI appears depends on the shared
 * DataFinal.accountInfor. With an account, LayoutThanhToan callbacks store the chosen auth value
 * in sTokenInput, sMaOTPConfirm and nIndexButton and then call transfer(). Without one, a password
 * sheet leads to a card-tap sheet driven by the host activity's NFC service, and that activity
 * reports progress back through setPasswordError, showLoading, showChamThe and dismissChamThe. A
 * saved account picked from a dialog travels through the static objectAddNewAccUsedInput into
 * hienThiThongTinMacDinh, which fills the form and then clears it.
 */
package com.cynelin.vivimass.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.activity.GiaodienChuyenTienTheTaiKhoan;
import com.cynelin.vivimass.activity.LoginMainActivity;
import com.cynelin.vivimass.activity.NhanDangKhuonMatTheActivity;
import com.cynelin.vivimass.activity.NhanDangTiengNoiActivity;
import com.cynelin.vivimass.activity.TransferMoneyActivity;
import com.cynelin.vivimass.adapter.CustomerAdapterAccUsed;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.Branch;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.ChamTheBottomSheet;
import com.cynelin.vivimass.dialog.DiaLogShowDanhSachTaiKhoanThuongDung;
import com.cynelin.vivimass.dialog.InputOTPBottomSheet;
import com.cynelin.vivimass.dialog.ThongBaoChuyenTienThanhCong;
import com.cynelin.vivimass.model.Bank;
import com.cynelin.vivimass.model.LoaiThe;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput;
import com.cynelin.vivimass.model.ObjectTransactionViaCardNumberInput;
import com.cynelin.vivimass.model.Province;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.BottomSheetListener;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Casts its activity to BaseActivity for loading screens, alerts and limits, and to
 * GiaodienChuyenTienTheTaiKhoan on the face, voice and card-tap paths, so it must be hosted by an
 * activity of that kind.
 */
public class TransferToCardFragment extends Fragment {

    private String TAG = "TransferToCardActivity";
    private Button btnShowDanhSachTKThuongDung;
    private LinearLayout panelType;
    private LinearLayout panelKhongDangKiCyneLin;
    private LinearLayout panelDangKiCyneLin;
    private LinearLayout panelComit;

    private EditTextEx SoThe;
    public EditTextEx amount;

    public EditTextEx edComment;
    public Button btnLoaiThe;
    private Button ngayDangKy;
    private Button ngayHetHan;
    String passWord;
    String serialThietBi;
    public final String sDanhSachThe = "686868,97043668,97043666,526418,428310,621295,970415,970416,422151,429418,436361,436438,436445,462881,464932,467964,469654,472074,472075,486265,512341,526830,620009,621055,625002,970403,970431,707070,970423,970443,970437,970422,970408,970432,981957,520395,520399,521377,524394,528626,97044168,180906,970414,970427,970407,889988,970448,970419,970442,970449,970420,620160,620162,620163,620164,620165,620166,620168,620169,970425,970401,970409,970438,272727,272728,272729,970405";
    private DiaLogShowDanhSachTaiKhoanThuongDung diaLogShowDanhSachTaiKhoanThuongDung;
    private LoaiThe loaiThe;
    /**
     * These two are set only when hienThiThongTinMacDinh runs in edit mode, from the saved account
     * being edited.
     */
    private String idAccUsed = "";
    private String nameAccUsed = "";
    private String sNgayDangKi = "";
    private String sNgayHetHan = "";

    /**
     * Set to false when the balance refresh in ketNoiLaySoDuTaiKhoan fails, throws or returns a
     * code other than 1.
     */
    private boolean bLayAmount = true;
    /**
     * The fee in đồng for one fee unit. The amount watcher recomputes it, and checkInput adds it
     * to the amount when comparing against the balance.
     */
    private int nSoPhi = 4400;
    /**
     * Sent as typeAuthenticate. The fingerprint, token and face callbacks set it to 0, and the SIM
     * CA callback sets it to 4.
     */
    private int nIndexButton = 0;
    /**
     * Both values are copied into the request body by transfer(). Each auth callback resets both
     * before calling it, so a value from an earlier attempt is not sent again.
     */
    private String sMaOTPConfirm = "";
    private String sTokenInput = "";

    private ViewGroup view;

    public TransferToCardFragment() {
    }

    /**
     * Passes an empty argument bundle; the fragment reads no arguments and builds everything in
     * initView.
     */
    public static TransferToCardFragment newInstance() {
        Bundle args = new Bundle();
        TransferToCardFragment fragment = new TransferToCardFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view itself. initView
        // must run after this, since every lookup goes through this root.
        view = (ViewGroup) inflater.inflate(R.layout.transfer_to_card_fragment, container, false);

        initView();

        return view;
    }

    /**
     * Does all view lookups before any listener or visibility change, because the later blocks
     * touch layoutThanhToan, lnSoTay and the balance labels. The same lookups are why onResume can
     * safely call hienThiThongTinMacDinh afterwards.
     */
    private void initView() {
        layoutXacThucTheDaNang = view.findViewById(R.id.ln_xac_thuc_the_da_nang);
        imvPassword = view.findViewById(R.id.imv_password);
        imvFace = view.findViewById(R.id.imv_face);
        imvVoice = view.findViewById(R.id.imv_voice);
        imvFingerPrint = view.findViewById(R.id.imv_finger_print);
        tvPhi = view.findViewById(R.id.transfer_card_tv_phi);

        amount = view.findViewById(R.id.amount);
        edComment = view.findViewById(R.id.comment);
        layoutThanhToan = view.findViewById(R.id.ln_thanh_toan);
        lnSoTien = view.findViewById(R.id.ln_amount);

        receiverName = view.findViewById(R.id.receiverName);

        btnBankInfo = view.findViewById(R.id.bank);
        btnBranchInfo = view.findViewById(R.id.branch);
        btnProvinceInfo = view.findViewById(R.id.province);
        // Province and branch stay hidden, yet setProvince still writes into them on every resume,
        // so both must be found here.
        btnProvinceInfo.setVisibility(View.GONE);
        btnBranchInfo.setVisibility(View.GONE);
        btnShowDanhSachTKThuongDung = view.findViewById(R.id.btnTKThuongDung);
        btnShowDanhSachTKThuongDung.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAccUsed();
            }
        });

        vfSotay = view.findViewById(R.id.vfSotay);
        lnSoTay = view.findViewById(R.id.lnSoTay);
        lnSoTay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAccUsed();
            }
        });

        SoThe = view.findViewById(R.id.soThe);
        // The first touch on a masked number (one containing '*') clears it so a full number can
        // be typed. Returning false lets normal focus and cursor handling continue.
        SoThe.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (SoThe.getText().toString().contains("*")) {
                    SoThe.setText("");
                }
                return false;
            }
        });
        // All four fields share one editor-action listener that moves focus forward.
        SoThe.setOnEditorActionListener(onEditActionListener);
        amount.setOnEditorActionListener(onEditActionListener);
        edComment.setOnEditorActionListener(onEditActionListener);
        receiverName.setOnEditorActionListener(onEditActionListener);

        panelType = view.findViewById(R.id.panelType);
        panelKhongDangKiCyneLin = view.findViewById(R.id.panelChuyenToiTKKhongDangKiVoiCyneLin);
        panelDangKiCyneLin = view.findViewById(R.id.panelChuyenToiTKDangKiVoiCyneLin);

        if (amount != null) {
            // On every amount change, picks the verification mode from the activity's limits and
            // recomputes the fee label.
            amount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Strips every non-digit, so "1.500.000" becomes 1500000. An empty field
                        // throws NumberFormatException, which the empty catch below absorbs,
                        // leaving mode and fee as they were.
                        double nAmount = Double.valueOf(amount.getText().toString().replaceAll("\\D", ""));
                        // A PKI limit of zero or less counts as unset. Above a set PKI limit every
                        // method is hidden, above the fingerprint limit only PKI is offered, and
                        // otherwise fingerprint is offered.
                        if (((BaseActivity) getActivity()).getHanMucGiaoDichPKI() > 0 && nAmount > ((BaseActivity) getActivity()).getHanMucGiaoDichPKI()) {
                            layoutThanhToan.goneAll();
                        } else if (nAmount > ((BaseActivity) getActivity()).getHanMucGiaoDichVanTay()) {
                            layoutThanhToan.goneAll();
                            layoutThanhToan.visiablePKI();
                        } else {
                            layoutThanhToan.goneAll();
                            layoutThanhToan.initVanTay(true);
                        }
                        // one fee unit for every started block of 300,000,000
                        int nPhi = (int) ((float) nAmount / 300000000f);
                        if (nAmount % 300000000 > 0) {
                            nPhi = nPhi + 1;
                        }
                        VMLog.d(TAG, "phi : " + nPhi);
                        nSoPhi = nPhi * 4400;
                        tvPhi.setText(getResources().getString(R.string.fees_transfer_money)+": " + TienIch.fomatAmount(String.valueOf(nSoPhi)) + " đ");
                    } catch (NumberFormatException e) {
                    }
                }
            });
        }

        // Without a logged-in account, the saved-account strip and the payment layout are hidden
        // and the card verification icons are shown instead.
        if (DataFinal.accountInfor == null) {
            lnSoTay.setVisibility(View.GONE);
            layoutXacThucTheDaNang.setVisibility(View.VISIBLE);
            layoutThanhToan.setVisibility(View.GONE);
        } else {
            lnSoTay.setVisibility(View.VISIBLE);
            layoutXacThucTheDaNang.setVisibility(View.GONE);
            layoutThanhToan.setVisibility(View.VISIBLE);
        }

        // When bThayDoi is set, the amount becomes optional, stretches to full width (-1 is
        // MATCH_PARENT), and the saved-account entry points are hidden. onResume clears the flag,
        // so it only shapes the view built in this pass.
        if (TienIch.bThayDoi) {
            amount.setHint(getString(R.string.amount_option));
            if (amount != null) {
                LinearLayout.LayoutParams params_ma_thanh_toan = (LinearLayout.LayoutParams) amount.getLayoutParams();
                params_ma_thanh_toan.width = -1;
                amount.setLayoutParams(params_ma_thanh_toan);
            }
            lnSoTay.setVisibility(View.GONE);
            btnShowDanhSachTKThuongDung.setVisibility(View.GONE);
        }

        // The balance is fetched only when bThayDoi is off. ketNoiLaySoDuTaiKhoan also returns
        // early with no account.
        if (!TienIch.bThayDoi) {
            ketNoiLaySoDuTaiKhoan();
        }

        // Every callback validates first. An empty value asks the layout to start that method. A
        // non-empty value is stored for the request and transfer("") is called, which validates
        // again before sending.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(String vn_hash) {
                VMLog.d("vmtrace", "layoutThanhToan clickVanTay : " + vn_hash);

                if (checkInput()) {
                    if (vn_hash.isEmpty()) {
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = vn_hash;
                        sMaOTPConfirm = "";
                        transfer("");
                    }
                }
            }

            @Override
            public void clickToken(String vn_token) {
                VMLog.d("vmtrace", "layoutThanhToan clickToken : " + vn_token);
                if (checkInput()) {
                    if (vn_token.isEmpty()) {
                        layoutThanhToan.clickToken();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = vn_token;
                        sMaOTPConfirm = "";
                        transfer("");
                    }
                }
            }

            @Override
            public void clickSimCA(String vn_ca) {
                VMLog.d("vmtrace", "layoutThanhToan clickPKI : " + vn_ca);
                if (checkInput()) {
                    if (vn_ca.isEmpty()) {
                        layoutThanhToan.clickSIMCA();
                    } else {
                        // For SIM CA the value itself is not stored. Only the type 4 is sent, with
                        // empty token and OTP.
                        nIndexButton = 4;
                        sMaOTPConfirm = "";
                        sTokenInput = "";
                        transfer("");
                    }
                }
            }

            @Override
            public void clickSMS(String vn_sms) {
                VMLog.d("vmtrace", "layoutThanhToan clickSMS : " + vn_sms);
                // The SMS and PKI callbacks only run validation so field errors appear; neither
                // sends a transfer.
                checkInput();
            }

            @Override
            public void clickPKI(final String vn_sms) {
                VMLog.d("vmtrace", "layoutThanhToan clickPKI : " + vn_sms);
                checkInput();
            }

            @Override
            public void clickKhuonMat(String vn_hash) {
                VMLog.d("vmtrace", "layoutThanhToan clickKhuonMat : " + vn_hash);

                if (checkInput()) {
                    if (vn_hash.isEmpty()) {
                        // An empty face value starts the same layout action that the fingerprint
                        // path starts.
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = vn_hash;
                        sMaOTPConfirm = "";
                        transfer("");
                    }
                }
            }
        });

        // Starts in fingerprint mode. The amount watcher switches modes once the amount text
        // changes.
        layoutThanhToan.initVanTay(true);

        tvAmount = view.findViewById(R.id.transfer_to_card_tv_amount);
        tvPromotionAmount = view.findViewById(R.id.transfer_to_card_tv_promotion_amount);

        // With an account, balance and promotion are rounded to whole đồng before formatting. With
        // only card data, the card total is shown and the promotion label is hidden. With neither,
        // both labels keep their layout state.
        if (DataFinal.accountInfor != null) {
            tvPromotionAmount.setVisibility(View.VISIBLE);
            tvAmount.setVisibility(View.VISIBLE);
            tvAmount.setText(getString(R.string.title_so_du) + ": " + TienIch.fomatAmount(String.valueOf(Math.round(DataFinal.accountInfor.amount))) + " đ");
            tvPromotionAmount.setText(getString(R.string.title_khuyen_mai) + ": " + TienIch.fomatAmount(String.valueOf(Math.round(DataFinal.accountInfor.promotionTotal))) + " đ");
        } else if (DataFinal.dataTheDaNang != null) {
            tvPromotionAmount.setVisibility(View.GONE);
            tvAmount.setVisibility(View.VISIBLE);
            tvAmount.setText(getString(R.string.title_so_du) + ": " + TienIch.fomatAmount(DataFinal.dataTheDaNang.getTotal() + ""));
        }

        initEventTheDaNang();
    }


    /**
     * Wires the card verification icons shown when no account is logged in. Password, face and
     * voice run checkInput before doing anything.
     */
    void initEventTheDaNang() {
        imvPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password path: OTP sheet, then the entered password is handed to the card-tap
                // sheet and the activity's NFC service.
                if (checkInput())
                    showDialogInputOTP();
            }
        });

        imvFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInput()) {
                    // Face recognition needs the embedder held by LoginMainActivity. When it is
                    // null, an alert is shown and nothing is launched.
                    if (LoginMainActivity.Companion.getEmbedder() == null) {
                        ((BaseActivity) getActivity()).showAlertDialog(null,
                                "Chức năng đang được cài đặt, vui lòng bật internet để hoàn tất cài đặt và sử dụng");
                        return;
                    }
                    ((GiaodienChuyenTienTheTaiKhoan) getActivity()).setVoiceFace(true);
                    Intent intent = new Intent(getActivity(), NhanDangKhuonMatTheActivity.class);
                    intent.putExtra(NhanDangKhuonMatTheActivity.Companion.getFACE_CHUYEN_TIEN_TAG(), true);
                    getActivity().startActivityForResult(intent, NhanDangKhuonMatTheActivity.Companion.getFACE_REQUEST_CODE());
                }
            }
        });

        imvVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInput()) {
                    ((GiaodienChuyenTienTheTaiKhoan) getActivity()).setVoiceFace(true);
                    Intent intent = new Intent(getActivity(), NhanDangTiengNoiActivity.class);
                    // Voice recognition reuses the face extra key and the face request code, so
                    // the host handles both results under one code.
                    intent.putExtra(NhanDangKhuonMatTheActivity.Companion.getFACE_CHUYEN_TIEN_TAG(), true);
                    getActivity().startActivityForResult(intent, NhanDangKhuonMatTheActivity.Companion.getFACE_REQUEST_CODE());
                }
            }
        });

        imvFingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fingerprint icon only shows a coming-soon toast.
                Toast.makeText(getActivity(), getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Enter on the card number moves focus to the amount, and Enter on the amount moves it to the
     * comment. Returning false leaves the default editor action in place.
     */
    TextView.OnEditorActionListener onEditActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            if (textView.getId() == SoThe.getId()) {
                amount.requestFocus();
            } else if (textView.getId() == amount.getId()) {
                edComment.requestFocus();
            }
            return false;
        }
    };

    public EditTextEx receiverName;
    public TextView btnBankInfo;
    public Button btnBranchInfo, btnProvinceInfo;
    ChamTheBottomSheet chamTheBottomSheet;

    /**
     * Runs after onCreateView, so initView has already read bThayDoi before it is reset here. A
     * visible saved-account dialog is reloaded, and any pending saved account is applied to the
     * form.
     */
    @Override
    public void onResume() {
        super.onResume();
        TienIch.bThayDoi = false;
        if (vfSotay != null) {
            vfSotay.startFlipping();
        }

        if (diaLogShowDanhSachTaiKhoanThuongDung != null && diaLogShowDanhSachTaiKhoanThuongDung.isVisible()) {
            diaLogShowDanhSachTaiKhoanThuongDung.loadData();
        }

        hienThiThongTinMacDinh();
    }

    /**
     * Both request codes refresh the balance only when an account exists and bThayDoi is off.
     * 12346 also reopens the saved-account list first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 12345) {
            if (DataFinal.accountInfor != null) {
                if (!TienIch.bThayDoi) {
                    ketNoiLaySoDuTaiKhoan();
                }
            }
        } else if (requestCode == 12346) {
            if (DataFinal.accountInfor != null) {
                searchAccUsed();
                if (!TienIch.bThayDoi) {
                    ketNoiLaySoDuTaiKhoan();
                }
            }
        }

        VMLog.d(TAG, "onActivityResult : " + requestCode);
    }

    /**
     * GETs the balance for the logged-in account id and, on msgCode 1, overwrites amount,
     * promotion total and promotion status on the shared account object. The balance labels filled
     * in initView are not rewritten here.
     */
    private void ketNoiLaySoDuTaiKhoan() {
        if (DataFinal.accountInfor == null || DataFinal.accountInfor.id == null) {
            return;
        }

        String sUrl = NetworkRequest.INSTANCE.getROOT_URL() + "getAmount?id=" + DataFinal.accountInfor.id;

        VMLog.d("vmtrace", "ketNoiLaySoDuTaiKhoan: " + sUrl);

        NetworkRequest.INSTANCE.callGetRequest(getActivity(), sUrl, new NetworkRequestListener() {
            @Override
            public void startRequest() {
                ((BaseActivity) getActivity()).showLoadingScreen();
            }

            @Override
            public void finishRequest() {
                ((BaseActivity) getActivity()).hideLoadingScreen();
            }

            @Override
            public void onSuccess(String response) {
                VMLog.e(TAG, "onComplete : ketNoiLaySoDuTaiKhoan : data : " + response.toString());
                try {
                    // Any parse failure, including a missing result object, lands in the catch
                    // below and clears bLayAmount.
                    TransferMoneyActivity.AmountResult itemResultDataType = new Gson().fromJson(response.toString(), TransferMoneyActivity.AmountResult.class);
                    if (itemResultDataType.msgCode == 1) {
                        DataFinal.accountInfor.promotionStatus = itemResultDataType.result.promotionStatus;
                        DataFinal.accountInfor.amount = itemResultDataType.result.amount;
                        DataFinal.accountInfor.promotionTotal = itemResultDataType.result.promotionTotal;
                    } else {
                        bLayAmount = false;
                    }
                } catch (Exception e) {
                    bLayAmount = false;
                    VMLog.e(TAG, "onComplete : ketNoiLaySoDuTaiKhoan : Exception : " + e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                bLayAmount = false;
                VMLog.d("vmtrace", "ketNoiLaySoDuTaiKhoan: onError:"+message);
            }
        });
    }


    public Province province;
    public Branch branch;
    public Bank bank;
    private LinearLayout lnSoTay;
    private ViewFlipper vfSotay;
    private LinearLayout lnSoTien;
    /**
     * Static, so a selection outlives this fragment instance. It is written by the saved-account
     * dialog here and consumed, then nulled, by hienThiThongTinMacDinh.
     */
    public static ObjectAddNewAccUsedInput objectAddNewAccUsedInput;

    // xác thực thẻ đã nang
    private LinearLayout layoutXacThucTheDaNang;
    private ImageView imvPassword, imvFace, imvVoice, imvFingerPrint;
    private TextView tvAmount, tvPromotionAmount, tvPhi;
    private LayoutThanhToan layoutThanhToan;

    /**
     * Creates the saved-account dialog once and reuses it on later calls. Picking an item stores
     * it, refills the form at once and dismisses the dialog.
     */
    protected void searchAccUsed() {
        if (diaLogShowDanhSachTaiKhoanThuongDung == null) {
            diaLogShowDanhSachTaiKhoanThuongDung = new DiaLogShowDanhSachTaiKhoanThuongDung(getActivity(),
                    new DiaLogShowDanhSachTaiKhoanThuongDung.DiaLogShowDanhSachTaiKhoanThuongDungListener() {
                        @Override
                        public void DiaLogShowDanhSachTaiKhoanThuongDung_onSelectItem(ObjectAddNewAccUsedInput _objectAddNewAccUsedInput) {
                            objectAddNewAccUsedInput = _objectAddNewAccUsedInput;
                            hienThiThongTinMacDinh();
                            diaLogShowDanhSachTaiKhoanThuongDung.dismiss();
                        }

                        @Override
                        public void DiaLogShowDanhSachTaiKhoanThuongDung_onDismiss() {

                        }

                        @Override
                        public void DiaLogShowDanhSachTaiKhoanThuongDung_onNoAcc() {

                        }
                    }, getString(R.string.so_tay_thuong_dung), 3);
        }

        diaLogShowDanhSachTaiKhoanThuongDung.show(getChildFragmentManager(), "td");
    }

    /**
     * Shows the card type's Vietnamese name, or an empty label when no type is selected.
     */
    protected void setLoaiThe() {
        if (loaiThe == null) {
            btnLoaiThe.setText("");
        } else {
            btnLoaiThe.setText(loaiThe.NAME_VI);
        }
    }

    /**
     * Always resets the province first. setProvince also nulls bank and branch, so it must run
     * before setBank, or the bank chosen from the saved account would be wiped.
     */
    private void hienThiThongTinMacDinh() {
        province = new Province(1, 0, "Hà Nội", "", 1);
        setProvince(province);

        if (objectAddNewAccUsedInput != null) {
            try {
                receiverName.setText(objectAddNewAccUsedInput.cardOwnerName);
                SoThe.setText(objectAddNewAccUsedInput.cardNumber);
                // Only a positive saved amount is copied. Its double text drops the ".0", so
                // 150000.0 shows as "150000".
                if (objectAddNewAccUsedInput.amount > 0) {
                    String sAmount = objectAddNewAccUsedInput.amount + "";
                    amount.setText(sAmount.replace(".0", ""));
                    amount.setError(null);
                }
                if (ngayDangKy != null) {
                    ngayDangKy.setText(convertMinisecondToDate(objectAddNewAccUsedInput.dateReg));
                    ngayDangKy.setError(null);
                }
                if (ngayHetHan != null) {
                    ngayHetHan.setText(convertMinisecondToDate(objectAddNewAccUsedInput.dateExp));
                    ngayHetHan.setError(null);
                }
                edComment.setText(objectAddNewAccUsedInput.desc);

                // A bank is built only for a positive bank id, and a card type only for a positive
                // type id under that bank.
                if (objectAddNewAccUsedInput.bankId > 0) {
                    bank = new Bank(objectAddNewAccUsedInput.bankId, objectAddNewAccUsedInput.bankCode, objectAddNewAccUsedInput.bankName, "", 1);
                    setBank(bank);
                    if (objectAddNewAccUsedInput.cardTypeId > 0) {
                        loaiThe = new LoaiThe(objectAddNewAccUsedInput.cardTypeId, objectAddNewAccUsedInput.cardTypeName, bank.ID);
                    }
                }

                if (btnLoaiThe != null) {
                    setLoaiThe();
                }
            } catch (Exception e) {
                // Any failure stops filling midway. Fields already set keep their values, and the
                // edit-mode and clearing steps below still run.
                e.printStackTrace();
            }
        }

        // Edit mode hides the transfer-type panel and the saved-list button and remembers the
        // account's id and display name.
        if (CustomerAdapterAccUsed.edit) {
            VMLog.e(TAG, "hienThiThongTinMacDinh : objectAddNewAccUsedInput.toString() : " + objectAddNewAccUsedInput.toString());
            panelType.setVisibility(View.GONE);
            idAccUsed = objectAddNewAccUsedInput.id;
            nameAccUsed = objectAddNewAccUsedInput.getTenHienThi();
            btnShowDanhSachTKThuongDung.setVisibility(View.GONE);
        }

        // Clearing both makes the selection apply once, so the next onResume does not refill the
        // form.
        objectAddNewAccUsedInput = null;
        CustomerAdapterAccUsed.edit = false;
    }

    /**
     * Null is ignored. The given object is kept and gets its Vietnamese name and SMS field copied
     * from the entry in BaseActivity.banks with the same ID, stopping at the first match.
     */
    public void setBank(Bank bank) {
        if (bank == null) {
            return;
        }
        VMLog.d(TAG, "setBank : idBank : " + bank.ID);
        VMLog.d(TAG, "setBank : bankCode : " + bank.CODE);

        this.bank = bank;

        if (BaseActivity.banks != null) {
            for (int i = 0; i < BaseActivity.banks.size(); i++) {
                Bank _bank = BaseActivity.banks.get(i);
                if (_bank.ID == this.bank.ID) {
                    this.bank.NAME_VI = _bank.NAME_VI;
                    this.bank.SMS = _bank.SMS;

                    VMLog.d(TAG, "setBank : this.bank.SMS : " + this.bank.SMS);
                    VMLog.d(TAG, "setBank : this.bank.NAME_VI : " + this.bank.NAME_VI);

                    break;
                }
            }
        }

        VMLog.d(TAG, "setBank : btnBankInfo : " + btnBankInfo);

        if (btnBankInfo != null) {
            btnBankInfo.setError(null);
            btnBankInfo.setText(this.bank.NAME_VI.trim());
            btnBankInfo.setTextColor(Color.BLACK);
        }
    }

    /**
     * Puts the bank and branch labels back to their placeholders in grey, nulls bank and branch,
     * and shows the province name in black.
     */
    public void setProvince(Province province) {
        VMLog.d(TAG, "setProvince : =============> START : " + province.ID);
        if (btnBankInfo != null) {
            btnBankInfo.setText(R.string.label_BankInfo);
        }
        btnBranchInfo.setText(R.string.label_BranchInfo);

        bank = null;
        branch = null;

        this.province = province;
        btnProvinceInfo.setError(null);
        btnProvinceInfo.setText(this.province.NAME_VI.trim());
        btnProvinceInfo.setTextColor(Color.BLACK);
        btnBranchInfo.setTextColor(Color.parseColor("#919191"));

        if (btnBankInfo != null) {
            btnBankInfo.setTextColor(Color.parseColor("#919191"));
        }
    }

    /**
     * Formats epoch milliseconds as month/day/year in the device's default time zone; for example,
     * 0 gives 01/01/1970 in a UTC zone.
     */
    public String convertMinisecondToDate(long sDate) {
        SimpleDateFormat myFormat = new SimpleDateFormat("MM/dd/yyyy");
        String date = myFormat.format(new Date(sDate));
        return date;
    }

    /**
     * Same digit stripping as checkInput. An empty field throws NumberFormatException to the
     * caller.
     */
    public double getSoTienTT() {
        return Double.parseDouble(amount.getText().toString().replaceAll("\\D", ""));
    }

    public String getSoTheTT() {
        return SoThe.getText().toString().trim();
    }


    /**
     * Validates again, then builds the request. With a personal account, id is the account id.
     * Otherwise id is the wallet id and companyCode is the account id. With no account, neither is
     * set. The body is the input object's toString().
     */
    public void transfer(String s) {
        if (checkInput()) {
            try {
                ObjectTransactionViaCardNumberInput objectTransactionViaCardNumberInput = new ObjectTransactionViaCardNumberInput();
                objectTransactionViaCardNumberInput.amount = Double.parseDouble(amount.getText().toString().replaceAll("\\D", ""));
                objectTransactionViaCardNumberInput.cardNumber = SoThe.getText().toString();
                objectTransactionViaCardNumberInput.content = "";
                if (DataFinal.accountInfor != null) {
                    objectTransactionViaCardNumberInput.id = DataFinal.accountInfor.id;
                    if (!TienIch.bCaNhan) {
                        objectTransactionViaCardNumberInput.id = DataFinal.accountInfor.walletId;
                        objectTransactionViaCardNumberInput.companyCode = DataFinal.accountInfor.id;
                    }
                }
                objectTransactionViaCardNumberInput.token = sTokenInput;
                objectTransactionViaCardNumberInput.otpConfirm = sMaOTPConfirm;
                objectTransactionViaCardNumberInput.typeAuthenticate = nIndexButton;
                objectTransactionViaCardNumberInput.appId = GMCUtil.APP_ID;

                String sUrl = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/autoBank/transactionViaCardNumber";

                NetworkRequest.INSTANCE.callPostRequest(getActivity(), sUrl, objectTransactionViaCardNumberInput.toString(), new NetworkRequestListener() {
                    @Override
                    public void startRequest() {
                        ((BaseActivity) getActivity()).showLoadingScreen();
                    }

                    @Override
                    public void finishRequest() {
                        ((BaseActivity) getActivity()).hideLoadingScreen();
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            // The response is decoded by TienIch.giaiMaDuLieu before it is parsed
                            // as JSON.
                            String sData = TienIch.giaiMaDuLieu(response);
                            VMLog.d(TAG, "transactionMoney : " + sData);

                            MessResult itemResultDataType = new Gson().fromJson(sData, MessResult.class);
                            // Code 1 shows the success dialog and refreshes the balance. Code 26
                            // offers to open the login screen. Any other code shows the server's
                            // message.
                            if (itemResultDataType.msgCode == 1) {
                                showDialogSuccess(objectTransactionViaCardNumberInput.amount, objectTransactionViaCardNumberInput.cardNumber);
                                ketNoiLaySoDuTaiKhoan();
                            } else if (itemResultDataType.msgCode == 26) {
                                ((BaseActivity) getActivity()).showConfirmLoginAlertDialog(getActivity(), itemResultDataType.msgContent,
                                        getString(R.string.ok), getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                            } else {
                                ((BaseActivity) getActivity()).showAlertDialog(null, itemResultDataType.msgContent);
                            }
                        } catch (Exception e) {
                            // A decode or parse failure shows a generic interrupted-transfer
                            // message.
                            e.printStackTrace();
                            ((BaseActivity) getActivity()).showAlertDialog(null, getString(R.string.qua_trinh_chuyen_tien_gian_doan));
                        }
                    }

                    @Override
                    public void onError(String message) {
                        ((BaseActivity) getActivity()).showAlertDialog(null, message);
                    }
                });
            } catch (Exception e) {

            }
        }

    }

    /**
     * Each check runs even after an earlier one fails, so every field shows its own error. A
     * masked number skips the length check. A typed one must have exactly 16 or 19 characters.
     */
    public boolean checkInput() {
        boolean isValid = true;
        String soThe;

        if (!SoThe.getText().toString().contains("*")) {
            soThe = SoThe.getText().toString();
            VMLog.e(TAG, "checkInput : SoThe khong chua * : " + soThe.length());
            if (soThe.length() == 0) {
                isValid = isValid && false;
                SoThe.setError(SoThe.getEmptyMessage());
            } else if (soThe.length() != 16 && soThe.length() != 19) {
                VMLog.e(TAG, "checkInput : sSoThe.length() != 16 && sSoThe.length() != 19");
                isValid = isValid && false;
                SoThe.setError(getString(R.string.title_yc_do_dai_the));
            }
        }

        // The non-short-circuit & makes amount.validate() run, and show its error, even when the
        // card number already failed.
        isValid = isValid & amount.validate();

        try {
            double dAmount = Double.valueOf(amount.getText().toString().replaceAll("\\D", ""));
            // Range is 10,000 to 50,000,000 inclusive: 50,000,000 passes and 50,000,001 fails. The
            // third transaction limit's one-time cap applies only when the list has more than two
            // entries.
            if (dAmount < 10000) {
                isValid = isValid && false;
                amount.setError(getString(R.string.so_tien_chuyen_di_phai_lon_hon) + " 10.000 đ.");
            } else if (dAmount > 50000000) {
                isValid = isValid && false;
                amount.setError(getString(R.string.so_tien_chuyen_di_toi_da_la) + " 50.000.000 đ");
            } else if (DataFinal.accountInfor != null &&
                    DataFinal.accountInfor.hanMucGiaoDich != null &&
                    DataFinal.accountInfor.hanMucGiaoDich.transactionLimits != null &&
                    DataFinal.accountInfor.hanMucGiaoDich.transactionLimits.size() > 2 &&
                    dAmount > DataFinal.accountInfor.hanMucGiaoDich.transactionLimits.get(2).oneTime) {
                isValid = isValid && false;
                amount.setError(getString(R.string.so_tien_chuyen_di_phai_nho_hon_han_muc_gd));
            } else if (DataFinal.accountInfor != null && dAmount + nSoPhi >= DataFinal.accountInfor.amount) {
                isValid = isValid && false;
                amount.setError(getString(R.string.so_tien_chuyen_di_phai_nho_hon_sodu_tk));
            }
        } catch (NumberFormatException e) {
        }

        return isValid;
    }

    /**
     * Stops the flipper started in onResume while the fragment is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (vfSotay != null) {
            vfSotay.stopFlipping();
        }
    }


    /**
     * Builds a multi-line message with the formatted amount and card number. Dismissing the dialog
     * and the home option both finish the host activity. The other-transaction option clears the
     * form the same way resetGiaoDich does and closes the dialog.
     */
    void showDialogSuccess(double soTien, String soTK) {
        String noiDung = "";

        noiDung += getString(R.string.title_tru_tien_thanh_cong) + "\n";
        noiDung += TienIch.fomatAmount(soTien + "") + " đồng";

        noiDung += "\n";
        noiDung += "cho số thẻ: " + soTK;

        noiDung += "\n";

        ThongBaoChuyenTienThanhCong dialog = ThongBaoChuyenTienThanhCong.Companion.newInstance(noiDung);
        dialog.setListener(new ThongBaoChuyenTienThanhCong.ThongBaoChuyenTienThanhCongListener() {
            @Override
            public void onDimiss() {
                getActivity().finish();
            }

            @Override
            public void giaoDichKhac() {
                edComment.setText("");
                receiverName.setText("");
                amount.setText("");
                bank = null;
                btnBankInfo.setText("");
                SoThe.setText("");
                dialog.dismiss();
            }

            @Override
            public void veManHinhChinh() {
                getActivity().finish();
            }
        });
        dialog.show(getChildFragmentManager(), "thanhcong");
    }


    /**
     * Clears the entry fields and the chosen bank so a new transfer starts empty. Province and
     * card type are left as they are.
     */
    public void resetGiaoDich() {
        edComment.setText("");
        receiverName.setText("");
        amount.setText("");
        bank = null;
        btnBankInfo.setText("");
        SoThe.setText("");
    }

    /**
     * Tells the host this is the password path, not face or voice. A new OTP sheet is made on each
     * call, and the entered password goes straight to the card-tap step.
     */
    public void showDialogInputOTP() {
        if (getActivity() != null) {
            ((GiaodienChuyenTienTheTaiKhoan) getActivity()).setVoiceFace(false);
        }
        InputOTPBottomSheet dialog = new InputOTPBottomSheet();
        dialog.setOtpListener(new BottomSheetListener() {
            @Override
            public void onDissmiss() {

            }

            @Override
            public void onButtonClick() {

            }

            @Override
            public void onEnter(String pass) {
                showDialogChamThe(pass);
            }
        });

        dialog.show(getChildFragmentManager(), "input");
    }

    /**
     * Starts the host's NFC service with the password before showing the sheet. The sheet is
     * created once and reused. Closing it stops the NFC service, and its button returns to
     * password entry.
     */
    private void showDialogChamThe(String pass) {
        // dialog cham the
        ((GiaodienChuyenTienTheTaiKhoan) getActivity()).initNFCService(pass);
        if (chamTheBottomSheet == null) {
            chamTheBottomSheet = new ChamTheBottomSheet();
            chamTheBottomSheet.setOtpListener(new BottomSheetListener() {
                @Override
                public void onDissmiss() {
                    VMLog.d("vmtrace", "onDissmiss ChamTheBottomSheet");
                    ((GiaodienChuyenTienTheTaiKhoan) getActivity()).stopNFCService();
                }

                @Override
                public void onButtonClick() {
                    showDialogInputOTP();
                }

                @Override
                public void onEnter(String pass) {

                }
            });
        }
        chamTheBottomSheet.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Called by the host with the card-tap outcome: null closes the sheet, and any other value is
     * shown as an error. It does nothing if the sheet was never created.
     */
    public void setPasswordError(String error) {
        if (chamTheBottomSheet != null) {
            if (error == null) {
                chamTheBottomSheet.dismiss();
            } else {
                chamTheBottomSheet.showError(error);
            }
        }
    }

    /**
     * The card-tap sheet helpers below do nothing until showDialogChamThe has created the sheet.
     */
    public void showLoading() {
        if(chamTheBottomSheet != null){
            chamTheBottomSheet.showLoading();
        }
    }

    public void showChamThe(String password){
        if(chamTheBottomSheet != null)
        chamTheBottomSheet.showChamThe(password);
    }

    public void dismissChamThe(){
        if(chamTheBottomSheet != null)
        chamTheBottomSheet.dismiss();
    }
}
