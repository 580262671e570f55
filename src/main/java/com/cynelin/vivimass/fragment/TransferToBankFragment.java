/*
 * Drives a bank transfer screen: the user picks a recipient bank, branch and province, types an
 * account number, amount and note, and sends a transfer request that is authenticated in one of
 * several ways. Typing in the amount field recomputes the fee and decides which authentication
 * options LayoutThanhToan shows. Those decisions use the host BaseActivity's limits and the shared
 * DataFinal.accountInfor. Leaving the account field, or picking a bank, posts an account lookup
 * that fills the receiver name. checkInput gates every send path, and transfer posts the request,
 * then shows a success dialog and refreshes the balance. When offline, or without a logged-in
 * account, the screen switches to a card flow: OTP entry, then an NFC tap sheet run by the host
 * activity.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.cynelin.vivimass.activity.QRCodeActivity;
import com.cynelin.vivimass.activity.TransferMoneyActivity;
import com.cynelin.vivimass.adapter.CustomerAdapterAccUsed;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.Branch;
import com.cynelin.vivimass.common.Common;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.BanksDialog;
import com.cynelin.vivimass.dialog.BranchesDialog;
import com.cynelin.vivimass.dialog.ChamTheBottomSheet;
import com.cynelin.vivimass.dialog.DiaLogShowDanhSachTaiKhoanThuongDung;
import com.cynelin.vivimass.dialog.DialogDanhSachNganHangOffline;
import com.cynelin.vivimass.dialog.InputOTPBottomSheet;
import com.cynelin.vivimass.dialog.ProvincesDialog;
import com.cynelin.vivimass.dialog.ThongBaoChuyenTienThanhCong;
import com.cynelin.vivimass.model.Bank;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput;
import com.cynelin.vivimass.model.ObjectBankVietQR;
import com.cynelin.vivimass.model.ObjectTraCuuTKNganHang;
import com.cynelin.vivimass.model.ObjectTransactionToBankInput;
import com.cynelin.vivimass.model.ObjectVietQR;
import com.cynelin.vivimass.model.Province;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.BottomSheetListener;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;

import org.json.JSONObject;

public class TransferToBankFragment extends Fragment implements View.OnClickListener {
    /**
     * Static handoff for a saved recipient; the saved-list dialog writes it, and
     * hienThiThongTinMacDinh copies it into the form on the next onResume or selection, then sets
     * it back to null.
     */
    public static ObjectAddNewAccUsedInput objectAddNewAccUsedInput;
    private ImageView imvPassword, imvFingerPrint, imvFace, imvVoice;
    private String TAG = "devlog";
    private final int CODE_VCB = 7, CODE_LPB = 17, CODE_NAB = 21, CODE_NCB = 23;
    public EditTextEx receiverName, edComment, amount;
    private EditTextEx aliasName;
    public TextView btnBranchInfo, btnBankInfo;
    public Button btnProvinceInfo;
    private EditTextEx bankAccount;
    public Bank bank;
    public Branch branch;
    public Province province;
    private LinearLayout lnSoTien;
    private LinearLayout lnSoTay;
    ChamTheBottomSheet chamTheBottomSheet;
    String serialThietBi;
    String passWord;
    private ViewGroup view;
    private RelativeLayout rlBankNhanTien;
    private LinearLayout rlInfoAmount;
    private String nameAccUsed = "";
    private Button btnShowDanhSachTKThuongDung;

    private DiaLogShowDanhSachTaiKhoanThuongDung diaLogShowDanhSachTaiKhoanThuongDung;
    /**
     * Fee last computed from the amount; checkInput adds it to the amount when comparing against
     * the balance. It stays at 4400 until the amount field first parses as a number.
     */
    private int nSoPhi = 4400;

    private EditTextEx edTenDangNhap;

    private ViewFlipper vfSotay;
    private EditTextEx edTenHienThi;
    private TextView tvPromotionAmount, tvAmount;
    private TextView tvTtTkChuyenTien, tvTtTkNhanTien;
    private LinearLayout layoutXacThucTheDaNang;
    private TextView tvXacThuc;
    private EditText edBrachName;
    private TextView tvPhi;
    private ProgressBar pgrLoadName;
    private RelativeLayout rlLoaiXacThuc;
    private LinearLayout panelType,panelKhongDangKiCyneLin,panelDangKiCyneLin;
    /**
     * Set to true whenever a transfer response arrives, whatever its msgCode.
     */
    private boolean bChuyenTien = false;
    /**
     * Order value and bank code picked in offline mode; offline selection sets only these two
     * fields, not the bank field, and the host reads them through the getters.
     */
    int bankSTT;
    String bankSMSOffline;

    private LayoutThanhToan layoutThanhToan;
    /**
     * Sent as typeAuthenticate. The fingerprint, token and face callbacks set it to 0, and the SIM
     * CA callback sets it to 4.
     */
    private int nIndexButton = 0;
    /**
     * Only one of the two is filled before a send: token paths store the callback result in
     * sTokenInput, and every path clears sMaOTPConfirm.
     */
    private String sMaOTPConfirm = "", sTokenInput = "";

    /**
     * Returns a fragment with an empty argument bundle; nothing in this class reads arguments.
     */
    public static TransferToBankFragment newInstance() {
        Bundle args = new Bundle();
        TransferToBankFragment fragment = new TransferToBankFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in the view field because initView looks up every widget
        // through it, so initView must run after this assignment.
        view = (ViewGroup) inflater.inflate(R.layout.transfer_to_bank_fragment, container, false);
        initView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initView runs before this point, so it reads TienIch.bThayDoi as set elsewhere.
        // Resetting the flag here means later recreations of the view start from false unless
        // something sets it again.
        VMLog.d("devlog", "onResume: " + getActivity());

        TienIch.bThayDoi = false;
        if (vfSotay != null)
            vfSotay.startFlipping();

        // A saved-list dialog that is still open reloads its data after returning from another
        // screen.
        if (diaLogShowDanhSachTaiKhoanThuongDung != null && diaLogShowDanhSachTaiKhoanThuongDung.isVisible()) {
            diaLogShowDanhSachTaiKhoanThuongDung.loadData();
        }

        visiableXacThuc();

        // Applies any saved recipient left in the static field, for example after selecting from
        // the saved list on another screen.
        hienThiThongTinMacDinh();
    }

    /**
     * Chooses between three layouts. Offline shows only the card layout. Online with a logged-in
     * account shows the notebook and payment layout and picks the auth mode by amount. Online
     * without an account shows the card layout if card data exists, otherwise the login prompt.
     */
    public void visiableXacThuc() {

        if (!TienIch.isNetworkConnected(getActivity())) {
            layoutXacThucTheDaNang.setVisibility(View.VISIBLE);
            tvXacThuc.setVisibility(View.GONE);

            layoutThanhToan.setVisibility(View.GONE);

            lnSoTay.setVisibility(View.GONE);
        } else {
            if (DataFinal.accountInfor != null) {
                lnSoTay.setVisibility(View.VISIBLE);
                layoutThanhToan.setVisibility(View.VISIBLE);
                layoutXacThucTheDaNang.setVisibility(View.GONE);
                tvXacThuc.setVisibility(View.GONE);

                // An empty field counts as 0, which falls into the fingerprint branch unless the
                // fingerprint limit is negative.
                double nSoTien = 0;
                if (!amount.getText().toString().trim().isEmpty()) {
                    nSoTien = Double.valueOf(amount.getText().toString().replaceAll("\\D", ""));
                }

                // Same thresholds as the amount watcher. With a PKI limit of 50,000,000 and a
                // fingerprint limit of 10,000,000, an amount of 60,000,000 hides every option,
                // 20,000,000 shows only PKI, and 5,000,000 shows fingerprint. A PKI limit of 0 or
                // less turns off the first branch.
                if (((BaseActivity) getActivity()).getHanMucGiaoDichPKI() > 0 && nSoTien > ((BaseActivity) getActivity()).getHanMucGiaoDichPKI()) {
                    layoutThanhToan.goneAll();
                } else if (nSoTien > ((BaseActivity) getActivity()).getHanMucGiaoDichVanTay()) {
                    layoutThanhToan.goneAll();
                    layoutThanhToan.visiablePKI();
                } else {
                    layoutThanhToan.goneAll();
                    layoutThanhToan.initVanTay(true);
                }
            } else {
                lnSoTay.setVisibility(View.GONE);
                layoutThanhToan.setVisibility(View.GONE);

                if (DataFinal.dataTheDaNang != null) {
                    layoutXacThucTheDaNang.setVisibility(View.VISIBLE);
                    tvXacThuc.setVisibility(View.GONE);
                } else {
                    layoutXacThucTheDaNang.setVisibility(View.GONE);
                    tvXacThuc.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Binds every widget, wires listeners and sets the first visibility. TienIch.bThayDoi switches
     * the screen to a variant without the fee, the saved-list button or the balance fetch. It ends
     * by filling the balance labels from whichever account source is loaded.
     */
    private void initView() {
        edBrachName = view.findViewById(R.id.chuyen_tien_tai_khoan_ed_branch_name);
        tvXacThuc = view.findViewById(R.id.tvXacThuc);
        layoutXacThucTheDaNang = view.findViewById(R.id.layout_xac_thuc_the_da_nang);
        imvPassword = view.findViewById(R.id.imvPassword);
        imvFace = view.findViewById(R.id.imvFace);
        imvVoice = view.findViewById(R.id.imvVoice);
        imvFingerPrint = view.findViewById(R.id.imvFingerPrint);
        amount = view.findViewById(R.id.so_tien);
        receiverName = view.findViewById(R.id.receiverName);
        edComment = view.findViewById(R.id.comment);
        btnBankInfo = view.findViewById(R.id.bank);
        btnBranchInfo = view.findViewById(R.id.branch);
        btnProvinceInfo = view.findViewById(R.id.province);
        layoutThanhToan = view.findViewById(R.id.layout_thanh_toan);

        lnSoTien = view.findViewById(R.id.ln_amount);

        vfSotay = view.findViewById(R.id.vfSotay);
        lnSoTay = view.findViewById(R.id.ln_sotay);

        rlInfoAmount = view.findViewById(R.id.transfer_to_bank_rl_info_amount);
        pgrLoadName = view.findViewById(R.id.pgrLoadName);

        // The notebook row is forced visible first, and the next check hides it again when
        // bThayDoi is true. The order matters because the second check must win.
        if (lnSoTay != null && lnSoTay.getVisibility() != View.VISIBLE){
            lnSoTay.setVisibility(View.VISIBLE);
        }
        if (TienIch.bThayDoi == true){
            lnSoTay.setVisibility(View.GONE);
        }
        edTenHienThi = view.findViewById(R.id.transfer_to_bank_ed_name);
        tvAmount = view.findViewById(R.id.transfer_to_bank_tv_amount);
        tvPromotionAmount = view.findViewById(R.id.transfer_to_bank_tv_promotion_amount);

        btnShowDanhSachTKThuongDung = view.findViewById(R.id.btnTKThuongDung);
        btnShowDanhSachTKThuongDung.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                searchAccUsed();
            }
        });
        lnSoTay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAccUsed();
            }
        });
        aliasName = view.findViewById(R.id.aliasName);
        tvPhi = view.findViewById(R.id.transfer_bank_tv_phi);
        // Without the fee label the amount field takes the full row width; the cast assumes its
        // parent is a LinearLayout.
        if (TienIch.bThayDoi == true) {
            tvPhi.setVisibility(View.GONE);
            if (amount != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) amount.getLayoutParams();
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                amount.setLayoutParams(params);
            }
        }

        bankAccount = view.findViewById(R.id.bank_account);
        // Losing focus with a non-empty account number and a selected bank posts a lookup that
        // fills receiverName from the server.
        bankAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                 @Override
                                                 public void onFocusChange(View view, boolean b) {
                                                     if (!b) {
                                                         if (bankAccount.getText().toString().trim().isEmpty() == false
                                                                 && bank != null) {
                                                             traCuuTKNganHang(bank.SMS, bankAccount.getText().toString().trim());
                                                         }
                                                     }
                                                 }
                                             }
        );
        bankAccount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Text containing "*" is treated as a masked number and cleared on touch so the
                // user types a fresh one. Returning false lets the touch still reach the field.
                if (bankAccount.getText().toString().contains("*")){
                    bankAccount.setText("");
                }

                return false;
            }
        });

        bankAccount.setOnEditorActionListener(onEditActionListener);
        amount.setOnEditorActionListener(onEditActionListener);
        edComment.setOnEditorActionListener(onEditActionListener);
        receiverName.setOnEditorActionListener(onEditActionListener);

        if (amount != null) {
            amount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // An amount with no digits makes Double.valueOf("") throw
                    // NumberFormatException, so the layout and fee are left as they were.
                    try {

                        double nSoTien = Double.valueOf(amount.getText().toString().replaceAll("\\D", ""));
                        VMLog.d(TAG, "getHanMucGiaoDichPKI: " + ((BaseActivity) getActivity()).getHanMucGiaoDichPKI());
                        if (((BaseActivity) getActivity()).getHanMucGiaoDichPKI() > 0 && nSoTien > ((BaseActivity) getActivity()).getHanMucGiaoDichPKI()) {
                            VMLog.d(TAG, "getHanMucGiaoDichPKI");
                            layoutThanhToan.goneAll();
                        } else if (nSoTien > ((BaseActivity) getActivity()).getHanMucGiaoDichVanTay()) {
                            VMLog.d(TAG, "getHanMucGiaoDichVanTay");
                            layoutThanhToan.goneAll();
                            layoutThanhToan.visiablePKI();
                        } else {
                            VMLog.d(TAG, "afterTextChanged else");
                            layoutThanhToan.goneAll();
                            layoutThanhToan.initVanTay(true);
                        }

                        // fee of 4400 for each started block of 300,000,000
                        int nSoTienCharge = (int) ((float) nSoTien / 3E08F) + (nSoTien % 3E08 > 0 ? 1 : 0);
                        VMLog.d(TAG, "phi : " + nSoTienCharge);
                        nSoPhi = nSoTienCharge * 4400;

                        tvPhi.setText(getResources().getString(R.string.fees_transfer_money) + ": " + TienIch.fomatAmount(String.valueOf(nSoPhi)) + " đ");
                    } catch (NumberFormatException e) {

                    }
                }
            });
        }

        panelType = view.findViewById(R.id.panelType);
        panelKhongDangKiCyneLin = view.findViewById(R.id.panelChuyenToiTKKhongDangKiVoiCyneLin);
        panelDangKiCyneLin = view.findViewById(R.id.panelChuyenToiTKDangKiVoiCyneLin);
        // The balance fetch runs only in the standard variant, and ketNoiLaySoDuTaiKhoan itself
        // also requires a logged-in account with an id.
        if (TienIch.bThayDoi == false) {
            ketNoiLaySoDuTaiKhoan();
        }

        if (TienIch.bThayDoi == true) {
            btnShowDanhSachTKThuongDung.setVisibility(View.GONE);
            edTenHienThi.setVisibility(View.VISIBLE);
            amount.setHint(R.string.amount_option);
        }

        // Every callback validates the form first. An empty result hands control back to the
        // layout to run its own step, and a non-empty result is stored as the token before
        // transfer is called.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {

            @Override
            public void clickVanTay(String result) {
                VMLog.d(TAG, "layoutThanhToan clickVanTay");
                if (checkInput()) {
                    if (result.isEmpty()) {
                        // Passing an empty result back into the layout's fingerprint flow; a later
                        // callback with a result then reaches the transfer branch.
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = result;
                        sMaOTPConfirm = "";

                        transfer("");
                    }
                }
            }

            @Override
            public void clickToken(String result) {
                VMLog.d(TAG, "layoutThanhToan clickToken");
                if (checkInput()) {
                    if (!result.isEmpty()) {
                        nIndexButton = 0;
                        sTokenInput = result;
                        sMaOTPConfirm = "";

                        transfer("");
                    } else {
                        layoutThanhToan.clickToken();
                    }
                }
            }

            @Override
            public void clickSimCA(String result) {
                VMLog.d(TAG, "layoutThanhToan clickPKI");
                if (checkInput()) {
                    if (!result.isEmpty()) {
                        // The SIM CA path sends type 4 with no token; the result string only
                        // decides whether to send or to start the layout's SIM CA step.
                        nIndexButton = 4;
                        sMaOTPConfirm = "";
                        sTokenInput = "";

                        transfer("");
                    } else {
                        layoutThanhToan.clickSIMCA();
                    }
                }
            }

            @Override
            public void clickSMS(String result) {
                VMLog.d(TAG, "layoutThanhToan clickSMS");
                // The SMS and PKI callbacks only run validation, so errors appear on the fields
                // but no request is sent from here.
                checkInput();
            }

            @Override
            public void clickPKI(String result) {
                VMLog.d(TAG, "layoutThanhToan clickPKI");
                checkInput();
            }

            @Override
            public void clickKhuonMat(String result) {
                VMLog.d(TAG, "layoutThanhToan clickKhuonMat");
                if (checkInput()) {
                    if (result.isEmpty()) {
                        // An empty face result also routes into the layout's fingerprint step
                        // rather than a face-specific one.
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = result;
                        sMaOTPConfirm = "";
                        transfer("");
                    }
                }
            }
        });

        tvXacThuc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The login screen opens only once the form is valid. Its result arrives in this
                // fragment's onActivityResult because the fragment starts it.
                if (!checkInput()) return;

                Intent intent = new Intent(getActivity(), LoginMainActivity.class);
                startActivityForResult(intent, LoginMainActivity.Companion.getREQUEST_CODE());
            }
        });

        // Starts on the fingerprint option; visiableXacThuc in onResume then adjusts it to the
        // current amount and login state.
        layoutThanhToan.initVanTay(true);

        btnBankInfo.setOnClickListener(this);
        btnBranchInfo.setOnClickListener(this);
        btnProvinceInfo.setOnClickListener(this);

        if (DataFinal.accountInfor != null) {
            tvPromotionAmount.setVisibility(View.VISIBLE);
            tvAmount.setVisibility(View.VISIBLE);

            // The balance and promotion values are rounded to whole units before formatting. Later
            // balance refreshes update DataFinal but do not rewrite these labels.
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
     * Card-mode buttons. Each one except fingerprint validates the form first, and each cast
     * assumes the host is GiaodienChuyenTienTheTaiKhoan. setVoiceFace records whether the face or
     * voice path started before control leaves this screen.
     */
    void initEventTheDaNang() {

        imvPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (checkInput()) {
                    ((GiaodienChuyenTienTheTaiKhoan) getActivity()).setVoiceFace(false);
                    showDialogInputOTP();
                }
            }
        });

        // chức năng thứ hai
        imvFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (checkInput()) {

                    // Face recognition needs the embedder held by LoginMainActivity; without it an
                    // alert asks the user to go online to finish setup.
                    if (LoginMainActivity.Companion.getEmbedder() != null) {

                        ((GiaodienChuyenTienTheTaiKhoan) getActivity()).setVoiceFace(true);

                        Intent i = new Intent(getActivity(), NhanDangKhuonMatTheActivity.class);
                        i.putExtra(NhanDangKhuonMatTheActivity.Companion.getFACE_CHUYEN_TIEN_TAG(), true);
                        // Started through the activity, so the result goes to the host activity's
                        // onActivityResult, not this fragment's.
                        getActivity().startActivityForResult(i, NhanDangKhuonMatTheActivity.Companion.getFACE_REQUEST_CODE());
                    } else {
                        ((BaseActivity) getActivity()).showAlertDialog(null, "Chức năng đang được cài đặt, vui lòng bật internet để hoàn tất cài đặt và sử dụng");
                    }
                }
            }
        });

        // chức năng thứ ba
        imvVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (checkInput()) {
                    ((GiaodienChuyenTienTheTaiKhoan) getActivity()).setVoiceFace(true);

                    Intent i = new Intent(getActivity(), NhanDangTiengNoiActivity.class);
                    // The voice screen receives the face screen's extra key and request code, so
                    // the host handles both results under one code.
                    i.putExtra(NhanDangKhuonMatTheActivity.Companion.getFACE_CHUYEN_TIEN_TAG(), true);
                    getActivity().startActivityForResult(i, NhanDangKhuonMatTheActivity.Companion.getFACE_REQUEST_CODE());
                }
            }
        });

        // chức năng thứ tư
        imvFingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Toast.makeText(getActivity(), getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Strips non-digits and truncates to int. A field with no digits throws NumberFormatException,
     * and values above the int range are clamped to Integer.MAX_VALUE.
     */
    public int getSoTienTT() {
        return (int) Double.parseDouble(amount.getText().toString().replaceAll("\\D", ""));
    }

    /**
     * Returns the position of the entry whose text before the first "-" matches bank.SMS
     * case-insensitively, or 0 when none match. Requires bank to be set.
     */
    public int getBankCodeTT() {
        String[] banks = getResources().getStringArray(R.array.list_ten_ngan_hang_vid);
        VMLog.d("devlog", "bank code: " + bank.SMS);
        for (int i = 0; i < banks.length; i++) {
            String b = banks[i].split("-")[0].trim();

            if (b.equalsIgnoreCase(bank.SMS)) {
                VMLog.d("devlog", "bank select: " + b + ", index: " + i);
                return i;
            }
        }

        return 0;
    }

    public String getBankAccName() {
        return receiverName.getText().toString().trim();
    }

    public String getBankName() {
        return btnBankInfo.getText().toString();
    }

    public String getBankAccNumber() {
        return bankAccount.getText().toString().trim();
    }

    /**
     * OTP entry is the first step of the card flow; entering a value hands it to
     * showDialogChamThe, which starts NFC with it.
     */
    public void showDialogInputOTP() {
        InputOTPBottomSheet inputOTPBottomSheet = new InputOTPBottomSheet();
        inputOTPBottomSheet.setOtpListener(new BottomSheetListener() {
            @Override
            public void onButtonClick() {

            }

            @Override
            public void onEnter(String data) {
                showDialogChamThe(data);
            }

            @Override
            public void onDissmiss() {

            }
        });

        inputOTPBottomSheet.show(getChildFragmentManager(), "input");
    }

    /**
     * The tap sheet is created once and reused. Its button goes back to OTP entry, and dismissing
     * it stops the host's NFC service, so every exit path ends the service.
     */
    private void showDialogChamThe(String data) {
        ((GiaodienChuyenTienTheTaiKhoan) getActivity()).initNFCService(data);
        if (chamTheBottomSheet == null) {
            chamTheBottomSheet = new ChamTheBottomSheet();
            chamTheBottomSheet.setOtpListener(new BottomSheetListener() {
                @Override
                public void onButtonClick() {
                    showDialogInputOTP();
                }

                @Override
                public void onEnter(final String password) {
                }

                @Override
                public void onDissmiss() {
                    VMLog.d(TAG, "onDissmiss ChamTheBottomSheet");
                    ((GiaodienChuyenTienTheTaiKhoan) getActivity()).stopNFCService();
                }
            });

        }

        chamTheBottomSheet.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Called by the host with the NFC result: null closes the sheet, and any message is shown on
     * it as an error.
     */
    public void setPasswordError(String message) {
        if (chamTheBottomSheet != null) {
            if (message == null) chamTheBottomSheet.dismiss();
            else chamTheBottomSheet.showError(message);
        }
    }

    public void showLoading() {
        if (chamTheBottomSheet != null) {
            chamTheBottomSheet.showLoading();
        }
    }


    public void showChamThe(String message) {
        // Unlike the neighbouring helpers this one has no null check, so it needs
        // showDialogChamThe to have run at least once.
        chamTheBottomSheet.showChamThe(message);
    }

    public void dismissChamThe() {
        if (chamTheBottomSheet != null)
            chamTheBottomSheet.dismiss();
    }

    public int getBankSTT() {
        return this.bankSTT;
    }

    public String getBankSMSOffline() {
        return this.bankSMSOffline;
    }

    @Override
    public void onClick(View view) {
        // Bank selection depends on connectivity. Offline shows a local list and records only
        // bankSTT and bankSMSOffline. Online shows BanksDialog over BaseActivity.banks, sets the
        // bank and immediately looks up the typed account number.
        Common.hideKeyBoard(getActivity());
        int id = view.getId();
        if (id == R.id.bank) {

            VMLog.d("devlog", "getName1: "+this.getClass().getSimpleName());
            if (!TienIch.isNetworkConnected(getActivity())) {
                DialogDanhSachNganHangOffline danhSachNganHangOffline = new DialogDanhSachNganHangOffline();
                danhSachNganHangOffline.setDialogDanhSachNganHangVIDListener(new DialogDanhSachNganHangOffline.DialogDanhSachNganHangOfflineListener() {
                    @Override
                    public void onChoose(String name, String sms, int order) {

                        bankSTT = order;
                        bankSMSOffline = sms;

                        btnBankInfo.setText(name);

                        VMLog.d("devlog", "bank stt: " + bankSTT);
                        VMLog.d("devlog", "bank sms offline: " + bankSMSOffline);
                    }
                });

                danhSachNganHangOffline.show(getChildFragmentManager(), "dialog");

                // Returning here skips the online dialog; the bank field stays as it was.
                return;
            }

            new BanksDialog(getActivity(), BaseActivity.banks, new BanksDialog.BanksDialogListener() {
                @Override
                public void onSelectedItem(int position, Bank b) {
                    setBank(b);
                    traCuuTKNganHang(b.SMS, bankAccount.getText().toString().trim());
                }
            }, false).show(getChildFragmentManager(), "banks");
        } else if (id == R.id.province) {
            new ProvincesDialog(getActivity(), BaseActivity.provinces, new ProvincesDialog.ProvincesDialogListener() {

                @Override
                public void onSelectedItem(int position, Province p) {
                    setProvince(p);
                }
            }).show();
        } else if (id == R.id.branch) {
            new BranchesDialog(getActivity(), BaseActivity.branches, new BranchesDialog.BranchesDialogListener() {

                @Override
                public void onSelectedItem(int position, Branch b) {
                    setBranchs(b);
                }
            }).show();
        }
    }

    /**
     * Fills the account number, then takes the first bank whose SMS code equals maNH; the name
     * lookup runs only when online. With no match only the number changes.
     */
    public void setTKNH(String maNH, String soTK) {
        bankAccount.setText(soTK);
        for (Bank bank : BaseActivity.banks) {
            if (bank.SMS.equals(maNH)) {
                setBank(bank);
                if (TienIch.isNetworkConnected(getActivity()))
                    traCuuTKNganHang(maNH, soTK);
                break;
            }
        }
    }

    /**
     * Applies a parsed QR payload. The account, note and a positive amount are set first, so they
     * remain even if the bank is not found. The bin is mapped to a bank code through
     * QRCodeActivity.listBankVietQRs, then to a Bank by SMS code.
     */
    public void setDataVietQR(ObjectVietQR objectVietQR) {
        if (objectVietQR.getSoTK() != null) {
            bankAccount.setText(objectVietQR.getSoTK());
        }

        if (objectVietQR.getNoiDung() != null) {
            edComment.setText(objectVietQR.getNoiDung());
        }

        if (objectVietQR.getSoTien() > 0) {
            amount.setText(TienIch.fomatAmount(String.valueOf(objectVietQR.getSoTien())));
        }

        if (objectVietQR.getBin() != null) {
            ObjectBankVietQR bankVietQR = null;
            for (ObjectBankVietQR objectBankVietQR : QRCodeActivity.listBankVietQRs) {
                if (objectBankVietQR.getBin().equals(objectVietQR.getBin())) {
                    bankVietQR = objectBankVietQR;
                    break;
                }
            }
            if (bankVietQR == null) {
                // No bank with this bin: the fields already filled stay and the bank selection is
                // untouched.
                return;
            }

            String bankCode = bankVietQR.getCode();
            VMLog.d("devlog", "bankCode: " + bankCode);

            for (Bank fbank : BaseActivity.banks) {
                if (fbank.SMS.equals(bankCode)) {
                    setBank(fbank);
                    // Offline the bank is also recorded the way the offline picker records it: SMS
                    // code plus the ORDER of the matching entry in the host's bankOfflineTheDN.
                    // bankSTT keeps its old value if no entry matches.
                    if (!TienIch.isNetworkConnected(getActivity())) {
                        btnBankInfo.setText(fbank.NAME_VI);
                        bankSMSOffline = fbank.SMS;
                        for (int i = 0; i < ((BaseActivity) getActivity()).bankOfflineTheDN.size(); i++) {

                            if (((BaseActivity) getActivity()).bankOfflineTheDN.get(i).SMS.equalsIgnoreCase(bankSMSOffline)) {
                                bankSTT = ((BaseActivity) getActivity()).bankOfflineTheDN.get(i).ORDER;
                                break;
                            }
                        }

                        VMLog.d("devlog", "bankSMSOffline: " + bankSMSOffline);
                        VMLog.d("devlog", "bankSTT: " + bankSTT);

                    } else {

                        traCuuTKNganHang(bankCode, objectVietQR.getSoTK());
                    }

                    VMLog.d("devlog", "bank from vietqr: " + fbank);
                    break;
                }
            }

        }
    }

    /**
     * Validates the account (skipped while it shows a masked "*" value), the receiver name and the
     * amount, and writes errors onto the fields. Every check runs, so all errors appear at once.
     * Example: balance 1,000,000 with fee 4400 rejects 996,000 because 1,000,400 is not below the
     * balance, and allows 995,000.
     */
    public boolean checkInput() {

        boolean vResult = true;

        if (!bankAccount.getText().toString().contains("*"))
            vResult &= bankAccount.validate();

        vResult &= receiverName.validate();

        try {
            if (amount.getText().toString().length() > 0) {
                double amountTransation = Double.valueOf(amount.getText().toString().replaceAll("\\D", ""));
                // Branches are checked in order. A logged-in amount above 10,000 whose amount plus
                // fee is below the balance passes here unless it exceeds the transaction limit. With
                // no account loaded, an amount of 10,000 or more sets no error.
                if (DataFinal.accountInfor != null && amountTransation > 10000 && amountTransation + nSoPhi < DataFinal.accountInfor.amount
                        && !vuotHanMucGiaoDich(amountTransation)) {
                    vResult &= true;
                } else if (amountTransation < 10000) {
                    amount.setError(getString(R.string.so_tien_chuyen_di_phai_lon_hon) + " " + "10.000 đ.");
                    vResult = false;
                } else if (vuotHanMucGiaoDich(amountTransation)) {
                    amount.setError(getString(R.string.so_tien_chuyen_di_phai_nho_hon_han_muc_gd));
                    vResult = false;
                } else if (DataFinal.accountInfor != null && amountTransation + nSoPhi >= DataFinal.accountInfor.amount) {
                    amount.setError(getString(R.string.so_tien_chuyen_di_phai_nho_hon_sodu_tk));
                    vResult = false;
                }
            } else {
                amount.setError(amount.getEmptyMessage());
                vResult = false;
            }
        } catch (NumberFormatException e) {
            // A non-numeric amount keeps whatever error the field already had and fails
            // validation.
            amount.setError(amount.getError());
            vResult = false;
        }

        return vResult;
    }

    /**
     * Only the second entry of transactionLimits is used, and its oneTime value is the cap; with
     * fewer than two entries or no account, nothing counts as over the limit.
     */
    private boolean vuotHanMucGiaoDich(double amountTransation) {
        return DataFinal.accountInfor != null && DataFinal.accountInfor.hanMucGiaoDich != null
                && DataFinal.accountInfor.hanMucGiaoDich.transactionLimits != null
                && DataFinal.accountInfor.hanMucGiaoDich.transactionLimits.size() > 1
                && amountTransation > DataFinal.accountInfor.hanMucGiaoDich.transactionLimits.get(1).oneTime;
    }

    /**
     * Fetches the current balance by account id with a GET request and writes amount,
     * promotionTotal and promotionStatus into the shared DataFinal.accountInfor on msgCode 1. Any
     * other code shows an alert, and network errors are only logged.
     */
    private void ketNoiLaySoDuTaiKhoan() {
        if (DataFinal.accountInfor != null && DataFinal.accountInfor.id != null) {

            String sLink = NetworkRequest.INSTANCE.getROOT_URL() + "getAmount?id=" + DataFinal.accountInfor.id;
            VMLog.d("devlog", "ketNoiLaySoDuTaiKhoan: " + sLink);
            NetworkRequest.INSTANCE.callGetRequest(getActivity(), sLink, new NetworkRequestListener() {
                @Override
                public void startRequest() {
                    ((BaseActivity) getActivity()).showLoadingScreen();
                }

                @Override
                public void onSuccess(String data) {
                    if (DataFinal.accountInfor != null) {
                        VMLog.e(TAG, "ketNoiLaySoDuTaiKhoan 2 : onComplete : DataFinal.accountInfor.promotionStatus " + DataFinal.accountInfor.promotionStatus);
                    }

                    if (DataFinal.accountInfor != null) {
                        VMLog.e(TAG, "ketNoiLaySoDuTaiKhoan 3 : onComplete : DataFinal.accountInfor.promotionStatus " + DataFinal.accountInfor.promotionStatus);
                    }
                    boolean bSuccess = false;

                    // The response is parsed directly as JSON here, unlike the POST calls below,
                    // which decode the body with TienIch.giaiMaDuLieu first.
                    TransferMoneyActivity.AmountResult amountResult = new Gson().fromJson(data.toString(), TransferMoneyActivity.AmountResult.class);
                    if (amountResult.msgCode == 1) {
                        DataFinal.accountInfor.amount = amountResult.result.amount;
                        DataFinal.accountInfor.promotionTotal = amountResult.result.promotionTotal;
                        bSuccess = true;
                        if (DataFinal.accountInfor != null) {
                            DataFinal.accountInfor.promotionStatus = amountResult.result.promotionStatus;
                            VMLog.e(TAG, "ketNoiLaySoDuTaiKhoan : onComplete : DataFinal.accountInfor.promotionStatus " + DataFinal.accountInfor.promotionStatus);
                        }
                    }

                    if (!bSuccess) {
                        ((BaseActivity) getActivity()).showAlertDialog(null, getString(R.string.lay_tt_sodu_that_bai));
                    }
                }

                @Override
                public void finishRequest() {
                    ((BaseActivity) getActivity()).hideLoadingScreen();
                }

                @Override
                public void onError(String error) {
                    VMLog.d("devlog", "ketNoiLaySoDuTaiKhoan: onError:" + error);
                }
            });
        }
    }

    /**
     * The saved-list dialog is built once with mode 2 and reused on later taps. Choosing an entry
     * passes it through the static field to hienThiThongTinMacDinh before the dialog closes.
     */
    protected void searchAccUsed() {
        if (diaLogShowDanhSachTaiKhoanThuongDung == null) {
            diaLogShowDanhSachTaiKhoanThuongDung = new DiaLogShowDanhSachTaiKhoanThuongDung(getActivity(), new DiaLogShowDanhSachTaiKhoanThuongDung.DiaLogShowDanhSachTaiKhoanThuongDungListener() {
                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onSelectItem(ObjectAddNewAccUsedInput objectAddNewAccUsedInput) {
                    TransferToBankFragment.objectAddNewAccUsedInput = objectAddNewAccUsedInput;
                    hienThiThongTinMacDinh();
                    diaLogShowDanhSachTaiKhoanThuongDung.dismiss();
                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onDismiss() {

                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onNoAcc() {

                }
            }, getString(R.string.so_tay_thuong_dung), 2);
        }
        diaLogShowDanhSachTaiKhoanThuongDung.show(getChildFragmentManager(), "td");
    }

    /**
     * Stores b, then overwrites its NAME_VI and SMS with those of the entry in BaseActivity.banks
     * that has the same ID, so the passed object itself changes. A null b is ignored. It also
     * hides both branch inputs and caps the amount.
     */
    public void setBank(Bank b) {
        if (b == null) return;

        VMLog.d(TAG, "setBank : idBank : " + b.ID);
        VMLog.d(TAG, "setBank : bankCode : " + b.CODE);
        bank = b;

        if (BaseActivity.banks != null) {
            Bank bank1;
            int i;
            for (i = 0; i < BaseActivity.banks.size(); i++) {
                bank1 = BaseActivity.banks.get(i);
                if (bank1.ID == bank.ID) {
                    bank.NAME_VI = bank1.NAME_VI;
                    bank.SMS = bank1.SMS;

                    VMLog.d(TAG, "setBank : this.bank.SMS : " + bank.SMS);
                    VMLog.d(TAG, "setBank : this.bank.NAME_VI : " + bank.NAME_VI);
                    break;
                }
            }
        }

        VMLog.d(TAG, "setBank : btnBankInfo : " + btnBankInfo);
        if (btnBankInfo != null) {
            btnBankInfo.setError(null);
            btnBankInfo.setText(bank.NAME_VI.trim());
            btnBankInfo.setTextColor(Color.BLACK);
        }
        VMLog.e(TAG, "setBank : bank : " + b.ID);
        btnBranchInfo.setVisibility(View.GONE);
        if (edBrachName.getVisibility() != View.GONE)
            edBrachName.setVisibility(View.GONE);
        if (amount.getText().toString().length() > 0) {
            try {
                // cap the amount at 2,000,000,000
                double amountTransation = Double.valueOf(amount.getText().toString().replaceAll("\\D", ""));
                if (amountTransation > 2E09) {
                    amount.setText(TienIch.fomatAmount(String.valueOf(2000000000)));
                }
            } catch (NumberFormatException e) {

            }
        }
    }

    /**
     * A branch CODE of "11111111" shows the free-text branch field; any other code hides it.
     */
    public void setBranchs(Branch b) {
        branch = b;
        btnBranchInfo.setError(null);
        btnBranchInfo.setText(b.NAME_VI.trim());
        btnProvinceInfo.setTextColor(Color.BLACK);
        btnBranchInfo.setTextColor(Color.BLACK);

        if (btnBankInfo != null)
            btnBankInfo.setTextColor(Color.BLACK);

        if (b.CODE.equalsIgnoreCase("11111111")) {
            edBrachName.setVisibility(View.VISIBLE);
        } else edBrachName.setVisibility(View.GONE);
    }

    /**
     * Choosing a province clears the bank and branch and greys their labels, so any later bank
     * selection has to follow it.
     */
    public void setProvince(Province p) {
        VMLog.d(TAG, "setProvince : =============> START : " + p.ID);

        if (btnBankInfo != null)
            btnBankInfo.setText(R.string.label_BankInfo);
        btnBranchInfo.setText(R.string.label_BranchInfo);
        bank = null;
        branch = null;
        province = p;
        btnProvinceInfo.setError(null);
        btnProvinceInfo.setText(p.NAME_VI.trim());
        btnProvinceInfo.setTextColor(Color.BLACK);
        btnBranchInfo.setTextColor(Color.parseColor("#919191"));
        if (btnBankInfo != null)
            btnBankInfo.setTextColor(Color.parseColor("#919191"));
    }

    /**
     * Loads the saved recipient from the static field into the form. setProvince runs before
     * setBank because setProvince nulls the bank. Any exception is only logged, and the static
     * field and the adapter's edit flag are reset in every case, so a recipient is applied at most
     * once.
     */
    private void hienThiThongTinMacDinh() {
        if (objectAddNewAccUsedInput != null) {
            try {
                VMLog.e(TAG, "hienThiThongTinMacDinh : objectAddNewAccUsedInput : " + objectAddNewAccUsedInput.toString());

                int provinceIS_ACTIVE = 1;
                province = new Province(objectAddNewAccUsedInput.provinceId, objectAddNewAccUsedInput.provinceCode, objectAddNewAccUsedInput.provinceName, "", provinceIS_ACTIVE);
                setProvince(province);

                int bankIS_ACTIVE = 1;
                bank = new Bank(objectAddNewAccUsedInput.bankId, objectAddNewAccUsedInput.bankCode, objectAddNewAccUsedInput.bankName, "", bankIS_ACTIVE);
                setBank(bank);

                btnBranchInfo.setVisibility(View.GONE);
                edBrachName.setVisibility(View.GONE);

                edTenHienThi.setText(objectAddNewAccUsedInput.aliasName);

                receiverName.setText(objectAddNewAccUsedInput.AccOwnerName);
                edTenHienThi.setError(null);
                receiverName.setError(null);

                String bankAccountNumber = objectAddNewAccUsedInput.BankNumber;
                bankAccount.setText(bankAccountNumber);

                // A zero or negative saved amount leaves the amount field as it was.
                if (objectAddNewAccUsedInput.amount > 0) {
                    String sAmount = String.valueOf(objectAddNewAccUsedInput.amount);
                    VMLog.e(TAG, "hienThiThongTinMacDinh : sAmount : " + sAmount);
                    amount.setText(TienIch.fomatAmount(sAmount));
                    amount.setError(null);
                }

                edComment.setText(objectAddNewAccUsedInput.desc);
            } catch (Exception e) {
                VMLog.e(TAG, "hienThiThongTinMacDinh : e : " + e.getMessage());
            }
        }

        VMLog.e(TAG, "hienThiThongTinMacDinh : =================> START");

        objectAddNewAccUsedInput = null;
        CustomerAdapterAccUsed.edit = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning with code 12345 refreshes the balance; 12346 also reopens the saved list. Both
        // need a logged-in account, and the refresh is skipped when bThayDoi is set.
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
     * Sends the transfer only if checkInput passes. The request carries the bank code, account,
     * amount digits, note, the stored token or OTP, and the auth type. msgCode 1 shows the success
     * dialog and refreshes the balance, 26 offers to go to login, and other codes show the server
     * message.
     */
    public void transfer(String password) {
        if (checkInput()) {
            try {

                final ObjectTransactionToBankInput transactionToBankInput = new ObjectTransactionToBankInput();
                // bank must be set here; a null bank throws, and the outer catch reports an
                // interrupted transfer.
                transactionToBankInput.bankCode = bank.SMS;
                transactionToBankInput.bankNumber = bankAccount.getText().toString().trim();
                transactionToBankInput.amount = Double.parseDouble(amount.getText().toString().replaceAll("\\D", ""));
                transactionToBankInput.content = edComment.getText().toString().trim();
                transactionToBankInput.token = sTokenInput;
                transactionToBankInput.otpConfirm = sMaOTPConfirm;
                transactionToBankInput.typeAuthenticate = nIndexButton;
                transactionToBankInput.id = DataFinal.accountInfor.id;
                // For non-personal accounts the id sent is the wallet login, and the company code
                // is added.
                if(!TienIch.bCaNhan){
                    transactionToBankInput.id = DataFinal.accountInfor.walletLogin;
                    transactionToBankInput.companyCode = DataFinal.accountInfor.companyCode;
                }
                transactionToBankInput.appId = GMCUtil.APP_ID;
                transactionToBankInput.nameBenefit = receiverName.getText().toString().trim();
                VMLog.d(TAG, "transfer : typeAuthenticate : " + transactionToBankInput.typeAuthenticate);

                NetworkRequest.INSTANCE.callPostRequest(requireContext(), NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/autoBank/transactionToBank", transactionToBankInput.toString(), new NetworkRequestListener() {
                    @Override
                    public void startRequest() {
                        ((BaseActivity)getActivity()).showLoadingScreen();
                    }

                    @Override
                    public void onSuccess(String data) {
                        bChuyenTien = true;
                        try {
                            // The response body is decoded with TienIch.giaiMaDuLieu before JSON
                            // parsing. A decode or parse failure is printed and reported as an
                            // interrupted transfer.
                            String str = TienIch.giaiMaDuLieu(data);
                            VMLog.d(TAG, "transactionMoney : " + str);

                            MessResult result = new Gson().fromJson(str, MessResult.class);
                            if (result.msgCode == 1) {
                                showDialogSuccess(transactionToBankInput.amount, transactionToBankInput.nameBenefit, transactionToBankInput.bankNumber, btnBankInfo.getText().toString());
                                ketNoiLaySoDuTaiKhoan();

                            } else if (result.msgCode == 26) {
                                ((BaseActivity)getActivity()).showConfirmLoginAlertDialog(getActivity(), result.msgContent, getString(R.string.ok), getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(getActivity(), LoginMainActivity.class);

                                        startActivity(intent);
                                    }
                                });
                            } else {
                                ((BaseActivity)getActivity()).showAlertDialog(null, result.msgContent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ((BaseActivity)getActivity()).showAlertDialog(null, getString(R.string.qua_trinh_chuyen_tien_gian_doan));
                        }
                    }

                    @Override
                    public void onError(String error) {
                        ((BaseActivity)getActivity()).showAlertDialog(null, getString(R.string.qua_trinh_chuyen_tien_gian_doan));
                    }

                    @Override
                    public void finishRequest() {
                        ((BaseActivity) getActivity()).hideLoadingScreen();
                    }
                });


            } catch (Exception e) {
                ((BaseActivity)getActivity()).showAlertDialog(null, getString(R.string.qua_trinh_chuyen_tien_gian_doan));
            }
        } else {
            // Replaces the balance error checkInput set on the amount field with this message.
            if (getString(R.string.so_tien_chuyen_di_phai_nho_hon_sodu_tk).equals(String.valueOf(amount.getError())))
                amount.setError(getString(R.string.so_tien_chuyen_di_phai_lon_hon_so_du));
        }
    }

    void showDialogSuccess(double soTien, String chuTK, String soTaiKhoan, String nganHang) {
        String status = getString(R.string.title_tru_tien_thanh_cong) + "\n";
        status += TienIch.fomatAmount(soTien + "") + " đồng" + "\n";
        status += "cho " + chuTK + "\n";
        status += "số tài khoản: " + soTaiKhoan + "\n";
        status += "ngân hàng " + nganHang + "\n";
        ThongBaoChuyenTienThanhCong dialog = ThongBaoChuyenTienThanhCong.Companion.newInstance(status);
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
                bankAccount.setText("");
                bank = null;
                // Same reset as resetGiaoDich, followed by closing the dialog so a new transfer
                // can start on this screen.
                btnBankInfo.setText(getString(R.string.register_account_link_bank));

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
     * Clears the form and the selected bank. Province, branch and the offline selection are left
     * unchanged.
     */
    public void resetGiaoDich() {
        edComment.setText("");
        receiverName.setText("");
        amount.setText("");
        bankAccount.setText("");
        bank = null;
        btnBankInfo.setText(getString(R.string.register_account_link_bank));
    }

    /**
     * user and session are sent only when logged in. The progress bar is shown here and hidden
     * when a response or an error arrives.
     */
    void traCuuTKNganHang(String maNganHang, String soTK) {
        ObjectTraCuuTKNganHang objectTraCuuTKNganHang = new ObjectTraCuuTKNganHang();
        if (DataFinal.accountInfor != null) {
            objectTraCuuTKNganHang.user = DataFinal.accountInfor.id;
            objectTraCuuTKNganHang.session = DataFinal.accountInfor.secssion;
        }

        objectTraCuuTKNganHang.maNganHang = maNganHang;
        objectTraCuuTKNganHang.soTaiKhoan = soTK;
        pgrLoadName.setVisibility(View.VISIBLE);

        NetworkRequest.INSTANCE.callPostRequest(requireContext(),
                NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/autoBank/searchTK",
                objectTraCuuTKNganHang.toString(), new NetworkRequestListener() {
                    @Override
                    public void startRequest() {
                    }

                    @Override
                    public void onSuccess(String data) {
                        pgrLoadName.setVisibility(View.GONE);
                        try {
                            String jsonString = TienIch.giaiMaDuLieu(data);
                            if (new JSONObject(jsonString).getInt("msgCode") == 1) {
                                String accountName = new JSONObject(jsonString).get("result").toString();
                                if (accountName != null) {
                                    receiverName.setText(accountName.trim());
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(String error) {
                        pgrLoadName.setVisibility(View.GONE);
                    }

                    @Override
                    public void finishRequest() {

                    }
                });
    }

    /**
     * The keyboard action moves focus along receiver name, account, amount, then note. Returning
     * false leaves the event unconsumed, so the field's default action may still run.
     */
    TextView.OnEditorActionListener onEditActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if (v.getId() == receiverName.getId()) {
                bankAccount.requestFocus();
            } else if (v.getId() == bankAccount.getId()) {
                amount.requestFocus();
            } else if (v.getId() == amount.getId()) {
                edComment.requestFocus();
            }
            // Actions from the note field, the last in the chain, change no focus.
            return false;
        }
    };

}
