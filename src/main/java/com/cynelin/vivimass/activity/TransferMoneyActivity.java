/*
 * Chooses between two transfer paths by which login is set. With DataFinal.accountInfor, it shows
 * the authentication layout and fetches the balance; otherwise, with DataFinal.dataTheDaNang, it
 * shows the card section and the card's stored total. On the wallet path, a LayoutThanhToan
 * callback stores the authentication type and token in fields that transfer then copies into the
 * request. On the card path, the password sheet leads to the tap sheet; onNewIntent checks the
 * tapped card's type and password, and truTienThe sends the debit with TruTienTheListener.
 * checkInput guards both paths by comparing the amount with the balance of whichever login is
 * active.
 */
package com.cynelin.vivimass.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynelin.nxplib.NxpCynelinUtil;
import com.cynelin.nxplib.TienIchNXP;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.TransferBaseActivity;
import com.cynelin.vivimass.common.Common;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.dialog.ChamTheBottomSheet;
import com.cynelin.vivimass.dialog.DiaLogShowDanhSachTaiKhoanThuongDung;
import com.cynelin.vivimass.dialog.InputOTPBottomSheet;
import com.cynelin.vivimass.dialog.ThongBaoChuyenTienThanhCong;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput;
import com.cynelin.vivimass.model.ObjectTransactionMoneyInput;
import com.cynelin.vivimass.model.VIDObjectModel;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.BottomSheetListener;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;
import com.google.gson.Gson;

import kotlin.jvm.internal.Ref;

/**
 * Wallet-to-wallet transfer. With a wallet login the money goes from the wallet after the chosen
 * authentication (LayoutThanhToan); with a V-ID card login it is taken from the tapped card
 * (funcId 45, TruTienTheListener) after the card password.
 */
public class TransferMoneyActivity extends TransferBaseActivity {
    /**
     * Request code matched in onActivityResult, where the "receiver" extra fills the receiving
     * wallet field.
     */
    public static final int GET_TRANSFER_ACCOUNT = 100;
    /** Saved-entry type of wallet transfers. */
    public static final int LOAI_SO_TAY_VI = 1;

    public boolean bThanhCong = false;

    private EditTextEx edSoViNhan;
    private TextView tvAmount;
    private LayoutThanhToan layoutThanhToan;
    private LinearLayout layoutXacThucTheDaNang;
    private ChamTheBottomSheet chamTheBottomSheet;
    private DiaLogShowDanhSachTaiKhoanThuongDung diaLogShowDanhSachTaiKhoanThuongDung;

    /**
     * Sent as typeAuthenticate; the fingerprint, token and face callbacks set 0, and the SIM CA
     * callback sets 4.
     */
    private int nIndexButton = 0;
    /**
     * These two fields are copied into the request by transfer.
     */
    private String sMaOTPConfirm = "";
    private String sTokenInput = "";
    /**
     * Kept from password entry until the tap sheet is dismissed; it is used in the card password
     * check and in the debit checksum.
     */
    private String passwordThe = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_money_activity);
        initViews();
    }

    void initViews() {
        findViewById(R.id.transfer_money_actionbar).setOnClickListener(v -> finish());
        edSoViNhan = findViewById(R.id.so_vi_nhan);
        amount = findViewById(R.id.amount);
        edComment = findViewById(R.id.noi_dung);
        tvAmount = findViewById(R.id.transfer_to_card_tv_amount);
        layoutThanhToan = findViewById(R.id.li_button_bottom_amount);
        layoutXacThucTheDaNang = findViewById(R.id.ln_xac_thuc_the_da_nang);
        ImageView btnContact = findViewById(R.id.contact);
        btnContact.setOnClickListener(v -> searchAccUsed());

        // The wallet login wins when both logins are set.
        if (DataFinal.accountInfor != null) {
            layoutThanhToan.setVisibility(View.VISIBLE);
            layoutXacThucTheDaNang.setVisibility(View.GONE);
            ketNoiLaySoDuTaiKhoan();
        } else if (DataFinal.dataTheDaNang != null) {
            layoutThanhToan.setVisibility(View.GONE);
            layoutXacThucTheDaNang.setVisibility(View.VISIBLE);
            // The card balance comes from the stored total and is not fetched again here.
            tvAmount.setText(getString(R.string.inquiry_balance_value) + ": " + fomatAmount(String.valueOf(DataFinal.dataTheDaNang.getTotal())) + " đ");
        }
        // The password icon starts the card path, but only after the input passes checkInput.
        findViewById(R.id.imv_password).setOnClickListener(v -> {
            if (checkInput()) {
                showDialogInputOTP();
            }
        });

        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(String mtoken) {
                if (checkInput()) {
                    // When mtoken is empty, the layout's own fingerprint step runs instead of a
                    // transfer.
                    if (mtoken.isEmpty()) {
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = mtoken;
                        sMaOTPConfirm = "";
                        transfer("");
                    }
                }
            }

            @Override
            public void clickToken(String mtoken) {
                if (checkInput()) {
                    if (!mtoken.isEmpty()) {
                        nIndexButton = 0;
                        sTokenInput = mtoken;
                        sMaOTPConfirm = "";
                        transfer("");
                    } else {
                        layoutThanhToan.clickToken();
                    }
                }
            }

            @Override
            public void clickSimCA(String token) {
                if (checkInput()) {
                    // The SIM CA path sends no token and no OTP, only type 4.
                    if (!token.isEmpty()) {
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
            public void clickSMS(String token) {
                checkInput();
            }

            @Override
            public void clickPKI(String mPKI) {
                checkInput();
            }

            @Override
            public void clickKhuonMat(String mtoken) {
                // The face option goes through the same path as fingerprint.
                clickVanTay(mtoken);
            }
        });
        layoutThanhToan.initVanTay(true);
    }

    @Override
    public boolean checkInput() {
        // The parent's result is kept, and each check sets its own error, so all field errors show
        // at once.
        boolean result = super.checkInput();
        if (edSoViNhan.getText().toString().trim().isEmpty()) {
            edSoViNhan.setError(getString(R.string.nhap_so_vi_nhan));
            result = false;
        }
        try {
            // Non-digits are stripped, so "1.000.000" parses as 1000000. A field with no digits
            // parses "" and throws NumberFormatException, which is handled below.
            double soTien = Double.parseDouble(amount.getText().toString().replaceAll("\\D", ""));
            // The balance is the wallet amount, otherwise the card total, otherwise 0; with
            // neither login, any positive amount fails the balance test.
            double soDu = DataFinal.accountInfor != null ? DataFinal.accountInfor.amount
                    : (DataFinal.dataTheDaNang != null && DataFinal.dataTheDaNang.getTotal() != null ? DataFinal.dataTheDaNang.getTotal() : 0);
            if (soTien <= 0) {
                amount.setError(getString(R.string.vui_long_nhap_so_tien));
                result = false;
            } else if (soTien > soDu) {
                amount.setError(getString(R.string.so_tien_chuyen_di_phai_lon_hon_so_du));
                result = false;
            }
        } catch (NumberFormatException e) {
            amount.setError(getString(R.string.vui_long_nhap_so_tien));
            result = false;
        }
        return result;
    }

    /** Wallet-to-wallet transfer of the logged-in wallet. */
    @Override
    public void transfer(String nPinToken) {
        super.transfer(nPinToken);
        // Only the wallet login sends from here; with a card login, accountInfor is null and the
        // method returns.
        if (!checkInput() || DataFinal.accountInfor == null) {
            return;
        }
        ObjectTransactionMoneyInput input = new ObjectTransactionMoneyInput();
        input.fromAcc = DataFinal.accountInfor.id;
        // A non-personal account sends walletLogin as the source and its id as companyCode.
        if (!TienIch.bCaNhan) {
            input.fromAcc = DataFinal.accountInfor.walletLogin;
            input.companyCode = DataFinal.accountInfor.id;
        }
        input.toAcc = edSoViNhan.getText().toString().trim();
        // The amount is parsed the same way checkInput just validated it.
        input.amount = Double.parseDouble(amount.getText().toString().replaceAll("\\D", ""));
        input.transDesc = edComment.getText().toString().trim();
        input.token = sTokenInput;
        input.OtpConfirm = sMaOTPConfirm;
        input.typeAuthenticate = nIndexButton;
        final TransferMoneyListener transferMoneyListener = new TransferMoneyListener(this);
        NetworkRequest.INSTANCE.callPostRequest(this, NetworkRequest.INSTANCE.getROOT_URL() + "transactionMoney", input.toString(), new NetworkRequestListener() {
            @Override
            public void startRequest() {
                showLoadingScreen();
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }

            @Override
            public void onSuccess(String data) {
                try {
                    // The reply is decoded, then read as MessResult. Code 1 passes the raw data to
                    // TransferMoneyListener, code 26 offers to open LoginMainActivity, other codes
                    // show msgContent, and a parse error goes to the listener's onError.
                    MessResult result = new Gson().fromJson(TienIch.giaiMaDuLieu(data), MessResult.class);
                    if (result.msgCode == 1) {
                        transferMoneyListener.onSuccess(data);
                    } else if (result.msgCode == 26) {
                        showConfirmLoginAlertDialog(TransferMoneyActivity.this, result.msgContent, getString(R.string.ok), getString(R.string.neutral_button_label),
                                (dialogInterface, i) -> startActivity(new Intent(TransferMoneyActivity.this, LoginMainActivity.class)));
                    } else {
                        showAlertDialog(null, result.msgContent);
                    }
                } catch (Exception e) {
                    transferMoneyListener.onError(e.toString());
                }
            }

            @Override
            public void onError(String error) {
                transferMoneyListener.onError(error);
            }
        });
    }

    public void alertSuccess(Boolean thanhCong) {
        String msg = getString(thanhCong ? R.string.title_chuyen_tien_thanh_cong : R.string.giao_dich_khong_thanh_cong);
        AlertDialog dialog = new AlertDialog(msg, isOk -> {
            if (thanhCong) {
                edSoViNhan.setText("");
                amount.setText("");
                edComment.setText("");
            }
        });
        dialog.show(getSupportFragmentManager(), "alertSuccess");
    }

    public void ketNoiLaySoDuTaiKhoan() {
        if (DataFinal.accountInfor == null || DataFinal.accountInfor.id == null)
            return;
        // The balance is a GET with the id in the query. Its reply is parsed without giaiMaDuLieu,
        // and failures are silent, leaving the old balance text in place.
        String url = NetworkRequest.INSTANCE.getROOT_URL() + "getAmount?id=" + DataFinal.accountInfor.id;
        NetworkRequest.INSTANCE.callGetRequest(this, url, new NetworkRequestListener() {
            @Override
            public void onError(String error) {
            }

            @Override
            public void onSuccess(String response) {
                try {
                    AmountResult result = new Gson().fromJson(response, AmountResult.class);
                    // accountInfor is checked again because it may change while the request runs.
                    if (result.msgCode == 1 && DataFinal.accountInfor != null) {
                        DataFinal.accountInfor.amount = result.result.amount;
                        DataFinal.accountInfor.promotionTotal = result.result.promotionTotal;
                        DataFinal.accountInfor.promotionStatus = result.result.promotionStatus;
                        tvAmount.setText(getString(R.string.inquiry_balance_value) + ": " + fomatAmount(String.valueOf(DataFinal.accountInfor.amount)) + " đ");
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void startRequest() {
            }

            @Override
            public void finishRequest() {
            }
        });
    }

    protected void searchAccUsed() {
        if (DataFinal.accountInfor == null) {
            return;
        }
        // The dialog is built once and reused on later taps of the contact icon.
        if (diaLogShowDanhSachTaiKhoanThuongDung == null) {
            diaLogShowDanhSachTaiKhoanThuongDung = new DiaLogShowDanhSachTaiKhoanThuongDung(this, new DiaLogShowDanhSachTaiKhoanThuongDung.DiaLogShowDanhSachTaiKhoanThuongDungListener() {
                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onSelectItem(ObjectAddNewAccUsedInput item) {
                    // toAccWallet is preferred over toAcc when the saved entry has one.
                    edSoViNhan.setText(item.toAccWallet != null ? item.toAccWallet : item.toAcc);
                    edSoViNhan.setError(null);
                    // The amount is filled only when the saved entry has a positive amount.
                    if (item.amount > 0) {
                        amount.setText(TienIch.fomatAmount(String.valueOf(item.amount)));
                        amount.setError(null);
                    }
                    diaLogShowDanhSachTaiKhoanThuongDung.dismiss();
                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onDismiss() {
                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onNoAcc() {
                }
            }, getString(R.string.so_tay_thuong_dung), LOAI_SO_TAY_VI);
        }
        diaLogShowDanhSachTaiKhoanThuongDung.show(getSupportFragmentManager(), "td");
    }

    // V-ID card: password, then the card tap
    public void showDialogInputOTP() {
        // A new password sheet is made each time, and its onEnter passes the text on to the tap
        // sheet.
        InputOTPBottomSheet sheet = new InputOTPBottomSheet();
        sheet.setOtpListener(new BottomSheetListener() {
            @Override
            public void onEnter(String input) {
                showDialogChamThe(input);
            }

            @Override
            public void onButtonClick() {
            }

            @Override
            public void onDissmiss() {
            }
        });
        sheet.show(getSupportFragmentManager(), "input");
    }

    void showDialogChamThe(String pass) {
        hideKeyBoard();
        // The library is set up and dispatch is started before the sheet appears, so the tap is
        // delivered to onNewIntent.
        NxpCynelinUtil.getInstance().initializeLibrary(this, "YOUR_NXP_LIBRARY_KEY", "YOUR_NXP_CIPHER_KEY");
        NxpCynelinUtil.getInstance().startForeGroundDispatch();
        passwordThe = pass;
        // The tap sheet and its listener are created once and reused.
        if (chamTheBottomSheet == null) {
            chamTheBottomSheet = new ChamTheBottomSheet();
            chamTheBottomSheet.setOtpListener(new BottomSheetListener() {
                @Override
                public void onEnter(String input) {
                }

                @Override
                public void onButtonClick() {
                    // The sheet's button goes back to password entry.
                    showDialogInputOTP();
                }

                @Override
                public void onDissmiss() {
                    // Dismissing the sheet stops dispatch and forgets the entered password.
                    NxpCynelinUtil.getInstance().stopForeGroundDispatch();
                    passwordThe = "";
                }
            });
        }
        chamTheBottomSheet.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            if (!NxpCynelinUtil.getInstance().checkDesfireEv3Type(intent)) {
                playErrorSound();
                showChamThe(getString(R.string.title_not_vid_from_cynelin));
                return;
            }
            String sUID = NxpCynelinUtil.getInstance().getUid();
            String dataUser = NxpCynelinUtil.getInstance().readBackupData01();
            // The check uses the UID, the first 7 characters of file 1 (trimmed), the entered
            // password and all of file 1. A file 1 shorter than 7 characters makes substring
            // throw, which ends in the tap-error message.
            if (!TienIchNXP.checkPassword(sUID, dataUser.substring(0, 7).trim(), passwordThe, dataUser)) {
                playErrorSound();
                showChamThe(getString(R.string.title_sai_mk_the));
                return;
            }
            truTienThe(sUID);
        } catch (Exception e) {
            playErrorSound();
            showChamThe(getString(R.string.title_loi_cham_the));
        }
    }

    /** Takes the amount from the tapped card for the receiving wallet (funcId 45). */
    void truTienThe(String sUID) {
        VIDObjectModel.ObjectTruTienThe input = new VIDObjectModel.ObjectTruTienThe();
        input.setUID(sUID);
        // The receiving wallet goes in idViCynelin; the card itself is identified by its UID.
        input.setIdViCynelin(edSoViNhan.getText().toString().trim());
        input.setSoTien(Double.parseDouble(amount.getText().toString().replaceAll("\\D", "")));
        input.setNoiDung(edComment.getText().toString().trim());
        // The checksum is MD5 of UID, TBTTId and the card password, concatenated.
        input.setCheckSum(Common.getMD5(sUID + input.getTBTTId() + passwordThe));
        Ref.ObjectRef<VIDObjectModel.ObjectTruTienThe> ref = new Ref.ObjectRef<>();
        // The request object is handed to the listener inside a Ref.ObjectRef holder.
        ref.element = input;
        if (chamTheBottomSheet != null) {
            chamTheBottomSheet.showLoading();
        }
        NetworkRequest.INSTANCE.callPostRequest(this, NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/vIdService/requestComand",
                input.toString(), new TruTienTheListener(input.getSoTien(), this, 1, ref));
    }

    public void showChamThe(String msg) {
        // Null until the first showDialogChamThe, in which case the message is not shown.
        if (chamTheBottomSheet != null) {
            chamTheBottomSheet.showChamThe(msg);
        }
    }

    public void dismissChamThe() {
        // The sheet is dismissed only while it is visible.
        if (chamTheBottomSheet != null && chamTheBottomSheet.isVisible()) {
            chamTheBottomSheet.dismiss();
        }
    }

    public void showDialogSuccess(double soTien, String nguoiNhan) {
        // The message puts the title, the formatted amount followed by "đồng", and the receiver on
        // separate lines.
        String noiDung = getString(R.string.title_tru_tien_thanh_cong) + "\n" + TienIch.fomatAmount(soTien + "") + " đồng\n" + nguoiNhan;
        ThongBaoChuyenTienThanhCong dialog = ThongBaoChuyenTienThanhCong.Companion.newInstance(noiDung);
        dialog.setListener(new ThongBaoChuyenTienThanhCong.ThongBaoChuyenTienThanhCongListener() {
            @Override
            public void giaoDichKhac() {
                // "Another transaction" clears the receiver and the amount but keeps the content,
                // and the screen stays open; the other two choices close the activity.
                edSoViNhan.setText("");
                amount.setText("");
                dialog.dismiss();
            }

            @Override
            public void veManHinhChinh() {
                finish();
            }

            @Override
            public void onDimiss() {
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "thanhcong");
    }

    public void playSuccessSound() {
        if (mpSuccess != null) mpSuccess.start();
    }

    public void playErrorSound() {
        if (mpError != null) mpError.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The field is filled only for this request code and a non-null "receiver" extra.
        if (data != null && requestCode == GET_TRANSFER_ACCOUNT && data.getStringExtra("receiver") != null) {
            edSoViNhan.setText(data.getStringExtra("receiver"));
        }
    }

    /** Reply of account/getAmount. */
    public static class AmountResult {
        public int msgCode;
        public String msgContent;
        public Amount result;

        public static class Amount {
            public double amount;
            public double promotionTotal;
            public boolean promotionStatus;
        }
    }
}
