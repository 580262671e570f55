/*
 * Runs the screen for sending money to a phone number for pickup at an ATM, with the choice of
 * bank option held in maATM and the fee in nSoPhi. initViews wires the views, shows the cached
 * balance and refreshes it, and selects an option through filterByType. On every edit, the amount
 * watcher chooses which authentication methods LayoutThanhToan offers and checks the amount
 * against the current option's limits. The LayoutThanhToan callbacks store the authentication
 * state in nIndexButton, sTokenInput and sMaOTPConfirm, then call transfer. transfer runs
 * checkInput again, posts ObjectTransferATM as JSON, and on success shows showDialogSuccess and
 * refreshes the balance.
 */
package com.cynelin.vivimass.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.TransferBaseActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.DiaLogShowDanhSachTaiKhoanThuongDung;
import com.cynelin.vivimass.dialog.DialogGioiThieu;
import com.cynelin.vivimass.dialog.ThongBaoChuyenTienThanhCong;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;

/**
 * Extends TransferBaseActivity, which supplies the amount, receiverName, province, bank and branch
 * fields, mPrefs, fomatAmount, the base checkInput and transfer, and the loading and alert helpers
 * used throughout.
 */
public class TransferToATMActivity extends TransferBaseActivity {

    private String TAG = "vmdev";

    public static final String[] listAtmName = {"Sacombank", "Techcombank", "Vietinbank"};
    /**
     * Option codes kept in maATM and sent in the request. Their order matches filterByTypeButtons,
     * so code n corresponds to button index n.
     */
    public static final int CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_STB = 0;
    public static final int CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_TCB = 1;
    public static final int CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_CTG = 2;

    public static final int[] listMaAtm = {
            CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_STB,
            CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_TCB,
            CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_CTG
    };


    private ImageButton btnChonATM;
    private LinearLayout lnChonATM;

    /**
     * Current option code, read by the amount watcher, checkInput, transfer and showDialogSuccess.
     * It starts at 0, and filterByType only ever sets it to 0 or 1.
     */
    public int maATM = 0;

    private ViewFlipper vfSotay;
    private LinearLayout lnSoTay;
    private EditTextEx edSoDienThoai;
    private TextView tvPhi;

    /**
     * Fee added to the amount when it is compared with the balance. filterByType and the amount
     * watcher overwrite this starting value. Example with code 0 and 6,000,000 entered: the fee
     * becomes 13200, so 6,013,200 is compared with the balance.
     */
    private int nSoPhi = 6600;

    private ImageView btnContact;
    private ImageButton btnGioiThieu;
    private LinearLayout lnSoTien;
    private boolean bChuyenTien = false;

    /**
     * Authentication state that transfer copies into the request: nIndexButton becomes
     * typeAuthenticate, sTokenInput becomes token and sMaOTPConfirm becomes otpConfirm. The
     * LayoutThanhToan callbacks set all three immediately before calling transfer.
     */
    private int nIndexButton = 0;
    private String sMaOTPConfirm = "";
    private String sTokenInput = "";

    private ImageView imvPassword;
    private ImageView imvFace;
    private ImageView imvVoice;
    private ImageView imvFingerPrint;
    private LinearLayout layoutXacThucTheDaNang;


    private TextView tvAmount;
    private TextView tvPromotionAmount;
    private LayoutThanhToan layoutThanhToan;

    /**
     * Option buttons, indexed like the option codes 0 to 2. The third is hidden in initViews.
     */
    private Button[] filterByTypeButtons = new Button[3];

    /**
     * Label passed to GiaoDienDiaDiem from btnChonATM. filterByType keeps it matched to the
     * selected option.
     */
    private String searchATM="Sacombank";

    private DiaLogShowDanhSachTaiKhoanThuongDung diaLogShowDanhSachTaiKhoanThuongDung;
    /**
     * Key handed to DialogGioiThieu by the guide button. filterByType changes it with the option,
     * and an empty value makes the button return without opening anything.
     */
    private String gioiThieu="gioithieu/huongdan_chuyentien_atm_sacombank";

    private ImageView imvHinhNen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up every view by id.
        setContentView(R.layout.transfer_to_atm_activity);
        initViews();
    }
    public void initViews(){
        imvHinhNen = findViewById(R.id.imv_background);

        // The stored background preference defaults to an empty string. Empty loads the bundled
        // drawable; any other value is handed to Glide as the image source.
        String hinhNen = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(),"");
        if(hinhNen.isEmpty()){
            Glide.with(this).load(R.drawable.bg_home).into(imvHinhNen);
        } else {
            Glide.with(this).load(hinhNen).into(imvHinhNen);
        }



        // Fields inherited from the base class. The province and branch buttons are hidden further
        // down because this screen does not use them.
        btnProvinceInfo = (Button) findViewById(R.id.province);
        btnBankInfo = (TextView) findViewById(R.id.bank);
        btnBranchInfo = (Button) findViewById(R.id.branch);
        amount = (EditTextEx) findViewById(R.id.amount);
        receiverName = (EditTextEx) findViewById(R.id.receiverName);
        layoutThanhToan = (LayoutThanhToan) findViewById(R.id.li_button_bottom_amount);
        layoutXacThucTheDaNang = (LinearLayout) findViewById(R.id.ln_xac_thuc_the_da_nang);
        lnSoTien = (LinearLayout) findViewById(R.id.ln_amount);

        RelativeLayout rl_actionbar = (RelativeLayout) findViewById(R.id.transfer_to_card_actionbar);
        // Tapping the action bar goes back through onBackPressed, which also resets
        // TienIch.bThayDoi.
        rl_actionbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        LinearLayout lnAmountInfo = (LinearLayout)findViewById(R.id.transfer_to_card_rl_amount_info);


        // When TienIch.bThayDoi is set, the amount info block is hidden and the balance request
        // further down is skipped.
        if (TienIch.bThayDoi) {
            lnAmountInfo.setVisibility(View.GONE);
        }

        btnContact = (ImageView) findViewById(R.id.contact);
        btnContact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        btnGioiThieu = (ImageButton) findViewById(R.id.btn_gioi_thieu);
        btnGioiThieu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (gioiThieu.isEmpty())
                    return;
                DialogGioiThieu showGioiThieu = new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                    @Override
                    public void clickOnWebViewListener(int orderId) {

                    }
                }, gioiThieu);
                showGioiThieu.show(getSupportFragmentManager(), "gt");
            }
        });

        btnChonATM = findViewById(R.id.btn_chon_atm);


        // Both entries open GiaoDienDiaDiem. The row always passes the fixed tag string, while the
        // icon button passes searchATM, the current option's label.
        lnChonATM = findViewById(R.id.ln_chon_atm);
        lnChonATM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent ii = new Intent(TransferToATMActivity.this, GiaoDienDiaDiem.class);
                ii.putExtra("TRANSFER_MONEY_ATM_TAG","TRANSFER_MONEY_ATM_TAG");
                startActivity(ii);
            }
        });

        btnChonATM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent ii = new Intent(TransferToATMActivity.this, GiaoDienDiaDiem.class);

                ii.putExtra("TRANSFER_MONEY_ATM_TAG",searchATM);
                startActivity(ii);
            }
        });

        tvAmount = (TextView) findViewById(R.id.transfer_to_card_tv_amount);
        tvPromotionAmount = (TextView) findViewById(R.id.transfer_to_card_tv_promotion_amount);
        // An account from DataFinal.accountInfor shows both balance and promotion. Without one, a
        // DataFinal.dataTheDaNang card shows only its total. With neither, the labels keep their
        // layout state.
        if (DataFinal.accountInfor != null) {
            tvAmount.setVisibility(View.VISIBLE);
            tvPromotionAmount.setVisibility(View.VISIBLE);
            tvAmount.setText(getString(R.string.inquiry_balance_value) + ": " + fomatAmount(String.valueOf(DataFinal.accountInfor.amount)) + " đ");
            tvPromotionAmount.setText(getString(R.string.khuyen_mai) + ": " + fomatAmount(String.valueOf(DataFinal.accountInfor.promotionTotal)) + " đ");
        } else if (DataFinal.dataTheDaNang != null) {
            tvAmount.setVisibility(View.VISIBLE);
            tvPromotionAmount.setVisibility(View.GONE);
            tvAmount.setText(getString(R.string.title_so_du) + ": " + TienIch.fomatAmount(DataFinal.dataTheDaNang.getTotal() + ""));
        }


        btnProvinceInfo.setVisibility(View.GONE);
        btnBranchInfo.setVisibility(View.GONE);

        // The flipper animates only between onResume and onPause. Tapping its container opens the
        // saved-accounts dialog.
        vfSotay = (ViewFlipper) findViewById(R.id.vfSotay);
        lnSoTay = (LinearLayout) findViewById(R.id.ln_flipper);
        lnSoTay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchAccUsed();
            }
        });
        tvPhi = (TextView) findViewById(R.id.transfer_card_tv_phi);

        edSoDienThoai = (EditTextEx) findViewById(R.id.so_dien_thoai);

        // One shared editor-action listener moves focus from name to phone to amount.
        edSoDienThoai.setOnEditorActionListener(onEditActionListener);
        amount.setOnEditorActionListener(onEditActionListener);
        receiverName.setOnEditorActionListener(onEditActionListener);

        // Prefills the phone field from the logged-in account: id when TienIch.bCaNhan is set,
        // walletLogin otherwise.
        if (DataFinal.accountInfor != null && DataFinal.accountInfor.id != null) {
            if (TienIch.bCaNhan) {
                edSoDienThoai.setText(DataFinal.accountInfor.id);
            } else {
                edSoDienThoai.setText(DataFinal.accountInfor.walletLogin);
            }
        }

        if (amount != null) {

            amount.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    double soTien = 0;
                    try {
                        // Every non-digit is removed, so "1.500.000" parses as 1500000. An empty
                        // field throws NumberFormatException, and the catch below skips all the
                        // remaining steps.
                        soTien = Double.valueOf(amount.getText().toString().replaceAll("\\D", ""));

                        // Tiers: above a positive getHanMucGiaoDichPKI() nothing is offered; above
                        // getHanMucGiaoDichVanTay() only visiablePKI is shown; otherwise
                        // initVanTay(true). A PKI limit of 0 or less disables the first tier.
                        if(getHanMucGiaoDichPKI()>0 && soTien > getHanMucGiaoDichPKI()){
                            layoutThanhToan.goneAll();
                        }else if (soTien > getHanMucGiaoDichVanTay()) {
                            layoutThanhToan.goneAll();
                            layoutThanhToan.visiablePKI();
                        }
                        else {
                            layoutThanhToan.goneAll();
                            layoutThanhToan.initVanTay(true);
                        }

                        // Code 0 charges 10000 up to 5,000,000 and 13200 above it. The rules are
                        // checked in order: at least 50,000, amount plus fee within the balance,
                        // at most 10,000,000, a multiple of 10,000. Example: 125,000 passes the
                        // first three and fails the multiple check.
                        if (maATM == CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_STB) {
                            //Sacombank
                            if (soTien <= 5000000)
                                nSoPhi = 10000;
                            else
                                nSoPhi = 13200;
                            // Only code 0 redraws the fee label here. For code 1 the label keeps
                            // the fixed fee that filterByType wrote.
                            tvPhi.setText(getString(R.string.phi_chuyen_tien) + ": " + TienIch.fomatAmount(String.valueOf(nSoPhi)) + " đ");

                            // The same order repeats for code 1 (maximum 5,000,000, multiple of
                            // 50,000) and code 2 (maximum 3,000,000, multiple of 10,000). The
                            // balance rule is skipped while DataFinal.accountInfor is null, and
                            // only the first failing rule is reported.
                            if (soTien < 50000)
                                amount.setError(getString(R.string.so_tien_nhan_phai) + " 50.000 đ.");
                            else if (DataFinal.accountInfor != null && soTien + nSoPhi > DataFinal.accountInfor.amount)
                                amount.setError(getString(R.string.so_tien_nhan_phai_nho_hon));
                            else if (soTien > 10000000)
                                amount.setError(getString(R.string.tong_so_tien_nhan_phai_nho_hon) + " 10.000.000 đ.");
                            else if (soTien % 10000 != 0)
                                amount.setError(getString(R.string.so_tien_phai_la_boi_so) + " 10.000 đ.");
                            else
                                amount.setError(null);
                        } else if (maATM == CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_TCB) {
                            //Techcombank
                            if (soTien < 50000)
                                amount.setError(getString(R.string.so_tien_nhan_phai) + " 50.000 đ.");
                            else if (DataFinal.accountInfor != null && soTien + nSoPhi > DataFinal.accountInfor.amount)
                                amount.setError(getString(R.string.so_tien_nhan_phai_nho_hon));
                            else if (soTien > 5000000)
                                amount.setError(getString(R.string.tong_so_tien_nhan_phai_nho_hon) + " 5.000.000 đ.");
                            else if (soTien % 50000 != 0)
                                amount.setError(getString(R.string.so_tien_phai_la_boi_so) + " 50.000 đ.");
                            else
                                amount.setError(null);
                        } else if (maATM == CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_CTG) {
                            //Vietinbank
                            if (soTien < 50000)
                                amount.setError(getString(R.string.so_tien_nhan_phai) + " 50.000 đ.");
                            else if (DataFinal.accountInfor != null && soTien + nSoPhi > DataFinal.accountInfor.amount)
                                amount.setError(getString(R.string.so_tien_nhan_phai_nho_hon));
                            else if (soTien > 3000000)
                                amount.setError(getString(R.string.tong_so_tien_nhan_phai_nho_hon) + " 3.000.000 đ.");
                            else if (soTien % 10000 != 0)
                                amount.setError(getString(R.string.so_tien_phai_la_boi_so) + " 10.000 đ.");
                            else
                                amount.setError(null);
                        }
                    } catch (NumberFormatException e) {

                    }
                }
            });
        }

        lnSoTay.setVisibility(View.VISIBLE);

        // Refreshes the balance from the server unless TienIch.bThayDoi is set.
        if (!TienIch.bThayDoi) {
            ketNoiLaySoDuTaiKhoan("");
        }

        // The labels set below are the text that the CLICK_QUANG_CAO_INTENT_TAG extra is matched
        // against.
        filterByTypeButtons[0] = (Button) findViewById(R.id.button1);
        filterByTypeButtons[1] = (Button) findViewById(R.id.button2);
        filterByTypeButtons[2] = (Button) findViewById(R.id.button3);

        // The third button is hidden; if it is reached through filterByType, it only shows an
        // alert.
        filterByTypeButtons[2].setVisibility(View.GONE);

        filterByTypeButtons[0].setText("Sacombank");
        filterByTypeButtons[1].setText("Techcombank");
        filterByTypeButtons[2].setText("Vietinbank");

        // A CLICK_QUANG_CAO_INTENT_TAG extra selects the first button whose label equals it,
        // ignoring case. If no label matches, filterByType is never called, no button is
        // highlighted, and maATM 0 with the initial fee remains. Without the extra, the first
        // option is applied.
        if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG")!=null){
            VMLog.d("vmdev","rut atm tag: "+getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG"));
            for (int i = 0; i < filterByTypeButtons.length; i++) {
                if(getIntent().getExtras().getString("CLICK_QUANG_CAO_INTENT_TAG").toLowerCase().equalsIgnoreCase(filterByTypeButtons[i].getText().toString().trim())){
                    filterByType(filterByTypeButtons[i]);
                    break;
                }
            }
        } else filterByType(filterByTypeButtons[0]);

        // Every callback validates with checkInput first. The token-based ones then either ask the
        // layout to start its own flow when the token is empty, or store the authentication state
        // and call transfer with an empty argument.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(String mtoken) {

                VMLog.d(TAG,"layoutThanhToan clickVanTay");

                if (checkInput()) {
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

                VMLog.d(TAG,"layoutThanhToan clickToken");

                if (checkInput()) {
                    if (! mtoken.isEmpty()) {
                        nIndexButton = 0;
                        sTokenInput = mtoken;
                        sMaOTPConfirm = "";
                        transfer("");
                    } else {
                        layoutThanhToan.clickToken();
                    }
                }
            }

            // SIM CA sends typeAuthenticate 4 with empty token and OTP. The callback's token only
            // decides whether transfer runs or layoutThanhToan.clickSIMCA starts.
            @Override
            public void clickSimCA(String token) {

                VMLog.d(TAG,"layoutThanhToan clickPKI");

                if (checkInput()) {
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

            // clickSMS and clickPKI only run checkInput to show field errors. Neither one reaches
            // transfer.
            @Override
            public void clickSMS(String token) {
                VMLog.d(TAG,"layoutThanhToan clickSMS");
                checkInput();
            }

            @Override
            public void clickPKI(final String mPKI) {
                VMLog.d(TAG,"layoutThanhToan clickPKI");
                checkInput();
            }

            // Follows the same path as clickVanTay, including falling back to
            // layoutThanhToan.clickVanTay on an empty token and sending type 0.
            @Override
            public void clickKhuonMat(String mtoken) {
                VMLog.d(TAG,"layoutThanhToan clickKhuonMat");
                if (checkInput()) {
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
        });
        // Initial method set before anything is typed. The amount watcher replaces it on each
        // edit.
        layoutThanhToan.initVanTay(true);

        initEventTheDaNang();
    }

    /**
     * Card-mode authentication icons. Each tap only shows the text_functioncommingsoon toast.
     */
    void initEventTheDaNang() {
        imvPassword = (ImageView) findViewById(R.id.imv_password);
        imvFace = (ImageView) findViewById(R.id.imv_face);
        imvVoice = (ImageView) findViewById(R.id.imv_giong_noi);
        imvFingerPrint = (ImageView) findViewById(R.id.imv_van_tay);

        imvPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(TransferToATMActivity.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();

            }
        });

        imvFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(TransferToATMActivity.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });
        imvVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(TransferToATMActivity.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });
        imvFingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(TransferToATMActivity.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the balance with GET getAmount?id=. On msgCode 1 it writes amount, promotionTotal
     * and promotionStatus into DataFinal.accountInfor and redraws both labels. It returns at once
     * when there is no account id, only logs network errors, and ignores parse errors.
     */
    private void ketNoiLaySoDuTaiKhoan(String noiDung) {
        if (DataFinal.accountInfor == null || DataFinal.accountInfor.id == null)
            return;
        String url = NetworkRequest.INSTANCE.getROOT_URL()+ "getAmount?id=" + DataFinal.accountInfor.id;
        NetworkRequest.INSTANCE.callGetRequest(this, url, new NetworkRequestListener() {
            @Override
            public void onError(String error) {
                VMLog.d(TAG,"ketNoiLaySoDuTaiKhoan: onError:"+error);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    // Unlike the transfer response, this body is parsed as JSON directly, without
                    // TienIch.giaiMaDuLieu.
                    TransferMoneyActivity.AmountResult result = gson.fromJson(response.toString(), TransferMoneyActivity.AmountResult.class);

                    if (result.msgCode == 1) {
                        DataFinal.accountInfor.amount = result.result.amount;
                        DataFinal.accountInfor.promotionTotal = result.result.promotionTotal;
                        if (DataFinal.accountInfor != null) {
                            DataFinal.accountInfor.promotionStatus = result.result.promotionStatus;
                            tvAmount.setText(getString(R.string.inquiry_balance_value) + ": " + fomatAmount(String.valueOf(DataFinal.accountInfor.amount)) + " đ");
                            tvPromotionAmount.setText(getString(R.string.khuyen_mai) + ": " + fomatAmount(String.valueOf(DataFinal.accountInfor.promotionTotal)) + " đ");
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void startRequest() {
                // The base loading screen wraps the request, and a timeout reaches
                // actionTimeoutLoadingScreen.
                showLoadingScreen();
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }
        });

    }

    /**
     * The dialog is created on first use and reused, so its listener and arguments are fixed from
     * that first call.
     */
    protected void searchAccUsed() {
        if (diaLogShowDanhSachTaiKhoanThuongDung == null) {
            diaLogShowDanhSachTaiKhoanThuongDung = new DiaLogShowDanhSachTaiKhoanThuongDung(this, new DiaLogShowDanhSachTaiKhoanThuongDung.DiaLogShowDanhSachTaiKhoanThuongDungListener() {
                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onSelectItem(ObjectAddNewAccUsedInput item) {
                    // Applies the saved option code: 0 and 1 select their buttons, and any other
                    // value goes to the third button, which only alerts and leaves the current
                    // option in place.
                    if(item.maATM == 0)
                        filterByType(filterByTypeButtons[0]);
                    else if(item.maATM == 1)
                        filterByType(filterByTypeButtons[1]);
                    else
                        filterByType(filterByTypeButtons[2]);

                    edSoDienThoai.setText(item.soDienThoai);
                    edSoDienThoai.setError(null);

                    // setText fires the amount watcher, which may set an error. The following
                    // setError(null) clears it.
                    amount.setText(TienIch.fomatAmount(String.valueOf(item.amount)));
                    amount.setError(null);

                    diaLogShowDanhSachTaiKhoanThuongDung.dismiss();
                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onDismiss() {
                }

                @Override
                public void DiaLogShowDanhSachTaiKhoanThuongDung_onNoAcc() {
                }
            },getString(R.string.so_tay_thuong_dung),26);

        }
        diaLogShowDanhSachTaiKhoanThuongDung.show(getSupportFragmentManager(), "td");     //  Hien thi so tay thuong dung
    }

    /**
     * Calls the base transfer, then validates again before building the request. The user is the
     * account id, replaced by walletLogin when TienIch.bCaNhan is false. Any exception while
     * building or sending shows the rut_tien_atm_that_bai alert.
     */
    @Override
    public void transfer(String nPinToken) {
        super.transfer(nPinToken);
        if (checkInput()) {

            try {
                ObjectTransferATM input = new ObjectTransferATM();
                // The amount is parsed from digits only, like the watcher, so the formatted text
                // "150.000" is sent as 150000.0.
                input.soTien = Double.parseDouble(amount.getText().toString().replaceAll("\\D", ""));
                input.soDienThoai = edSoDienThoai.getText().toString().trim();
                input.maATM = maATM;
                input.user = DataFinal.accountInfor.id;

                if(!TienIch.bCaNhan)
                    input.user = DataFinal.accountInfor.walletLogin;

                input.token = sTokenInput;
                input.otpConfirm = sMaOTPConfirm;
                input.typeAuthenticate = nIndexButton;
                input.appId = GMCUtil.APP_ID;
                VMLog.d(TAG,"ObjectTransferATM : maATM " + input.maATM);

                // The POST body is ObjectTransferATM.toString(), the Gson JSON of the request
                // object.
                NetworkRequest.INSTANCE.callPostRequest(this,
                        NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/NhanTienBangDiDong/NhanTienBangDiDong",
                        input.toString(),
                        new NetworkRequestListener() {

                    @Override
                    public void onError(String error) {

                        showAlertDialog(null, getString(R.string.rut_tien_atm_that_bai));
                    }

                    @Override
                    public void onSuccess(String response) {

                        try {
                            // The response body is passed through TienIch.giaiMaDuLieu before it
                            // is parsed as JSON. A failure here leaves the transfer's state
                            // unknown, and the user is told so.
                            String jsonResult = TienIch.giaiMaDuLieu(response);
                            Gson gson = new Gson();
                            MessResult result = gson.fromJson(jsonResult, MessResult.class);

                            // msgCode 1 marks success, shows the receipt dialog and refreshes the
                            // balance. msgCode 26 asks whether to open LoginMainActivity. Any
                            // other code shows the server's msgContent.
                            if (result.msgCode == 1) {
                                bChuyenTien = true;

                                // Only code 0 gets the first label; every other code gets the
                                // second.
                                if (maATM == CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_STB) {
                                    //Sacombank
                                    showDialogSuccess(input.soTien, input.soDienThoai, "Sacombank");
                                } else {
                                    //Techcombank
                                    showDialogSuccess(input.soTien, input.soDienThoai, "Techcombank");
                                }
                                ketNoiLaySoDuTaiKhoan(result.msgContent);
                            } else if (result.msgCode == 26) {
                                showConfirmLoginAlertDialog(TransferToATMActivity.this, result.msgContent, getString(R.string.ok), getString(R.string.neutral_button_label),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                Intent ii = new Intent(TransferToATMActivity.this, LoginMainActivity.class);
                                                startActivity(ii);
                                            }
                                        });
                            } else {
                                showAlertDialog(null, result.msgContent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showAlertDialog(null, getString(R.string.khong_check_trang_thai_gd));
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
            } catch (Exception e) {
                showAlertDialog(null, getString(R.string.rut_tien_atm_that_bai));
            }
        }
    }

    @Override
    public boolean checkInput() {
        boolean result = super.checkInput();

        if (edSoDienThoai.getText().toString().trim().isEmpty()) {
            edSoDienThoai.setError(getString(R.string.nhap_sdt));
            result &= false;
        }

        try {
            // validate() contributes before parsing, so an empty amount that throws below still
            // fails through this result.
            result &= amount.validate();
            double soTien = Double.valueOf(amount.getText().toString().replaceAll("\\D", ""));
            if (maATM == CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_STB) {

                if (soTien < 50000) {
                    amount.setError(getString(R.string.so_tien_nhan_phai) + " 50.000 đ.");
                    result &= false;
                } else if (soTien + nSoPhi > DataFinal.accountInfor.amount) {
                    amount.setError(getString(R.string.so_tien_nhan_phai_nho_hon));
                    result &= false;
                } else if (soTien > 10000000) {
                    amount.setError(getString(R.string.tong_so_tien_nhan_phai_nho_hon) + " 10.000.000 đ.");
                    result &= false;
                } else if (soTien % 10000 != 0) {
                    amount.setError(getString(R.string.so_tien_phai_la_boi_so) + " 10.000 đ.");
                    result &= false;
                }

            } else if (maATM == CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_TCB) {
                if (soTien < 50000) {
                    amount.setError(getString(R.string.so_tien_nhan_phai) + " 50.000 đ.");
                    result &= false;
                } else if (soTien + nSoPhi > DataFinal.accountInfor.amount) {
                    amount.setError(getString(R.string.so_tien_nhan_phai_nho_hon));
                    result &= false;
                } else if (soTien > 5000000) {
                    amount.setError(getString(R.string.tong_so_tien_nhan_phai_nho_hon) + " 5.000.000 đ.");
                    result &= false;
                } else if (soTien % 50000 != 0) {
                    amount.setError(getString(R.string.so_tien_phai_la_boi_so) + " 50.000 đ.");
                    result &= false;
                }
            } else if (maATM == CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_CTG) {
                if (soTien < 50000) {
                    amount.setError(getString(R.string.so_tien_nhan_phai) + " 50.000 đ.");
                    result &= false;
                } else if (soTien + nSoPhi > DataFinal.accountInfor.amount) {
                    amount.setError(getString(R.string.so_tien_nhan_phai_nho_hon));
                    result &= false;
                } else if (soTien > 3000000) {
                    amount.setError(getString(R.string.tong_so_tien_nhan_phai_nho_hon) + " 3.000.000 đ.");
                    result &= false;
                } else if (soTien % 10000 != 0) {
                    amount.setError(getString(R.string.so_tien_phai_la_boi_so) + " 10.000 đ.");
                    result &= false;
                }
            }
        } catch (NumberFormatException e) {
        }

        return result;
    }

    /**
     * Returns false, so the keyboard's default action still runs after the focus moves.
     */
    TextView.OnEditorActionListener onEditActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


            if (v.getId() == receiverName.getId()) {
                edSoDienThoai.requestFocus();
            } else if (v.getId() == edSoDienThoai.getId()) {
                amount.requestFocus();
            }
            return false;
        }
    };

    /**
     * Highlights the button whose id equals ID with the white bound drawable and white text; the
     * others become transparent with black text.
     */
    void setSelectedType(int ID) {
        for (int i = 0; i < 3; i++) {
            if (this.filterByTypeButtons[i].getId() != ID) {
                this.filterByTypeButtons[i].setBackgroundResource(android.R.color.transparent);
                this.filterByTypeButtons[i].setTextColor(Color.BLACK);
            } else {
                this.filterByTypeButtons[i].setBackgroundResource(R.drawable.bound_filter_all_activity_white);
                this.filterByTypeButtons[i].setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Applies an option: searchATM, guide key, icon, maATM and fee, then the highlight. Code 0
     * sets the fee from the current amount (10000 up to 5,000,000, else 13200) and leaves fee and
     * label unchanged when the field is empty. Code 1 fixes the fee at 3300. The third button
     * alerts and returns before anything changes.
     */
    public void filterByType(View v) {
        final int ID;
        ID = v.getId();
        if (ID == R.id.button1) {

            searchATM = "Sacombank";
            gioiThieu="gioithieu/huongdan_chuyentien_atm_sacombank";

            btnChonATM.setBackgroundResource(R.drawable.icon_atm_stb);
            maATM = 0;

            if (!amount.getText().toString().trim().isEmpty()) {
                double soTien = Double.valueOf(amount.getText().toString().replaceAll("\\D", ""));
                if (soTien <= 5000000)
                    nSoPhi = 10000;
                else
                    nSoPhi = 13200;
            tvPhi.setText(getString(R.string.phi_chuyen_tien) + ": " + TienIch.fomatAmount(String.valueOf(nSoPhi)) + " đ");
            }
        } else if (ID == R.id.button2) {
            //Techcombank
            searchATM = "Techcombank";
            gioiThieu="gioithieu/huongdan_chuyentien_atm_techcombank";
            btnChonATM.setBackgroundResource(R.drawable.icon_atm_tcb);
            maATM = 1;
            nSoPhi = 3300;
            tvPhi.setText(getString(R.string.phi_chuyen_tien) + ": " + TienIch.fomatAmount(String.valueOf(nSoPhi)) + " đ");
        } else if (ID == R.id.button3) {
            //vietinbank
            showAlertDialog(null, getString(R.string.chon_ngan_hang_khac));
            return ;
        }
        setSelectedType(ID);
    }

    /**
     * A result with data fills the phone field from the receiver extra, but only for
     * TransferMoneyActivity.GET_TRANSFER_ACCOUNT. A result without data for request 12346 reopens
     * saved accounts and refreshes the balance when an account exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            String num = data.getStringExtra("receiver");
            if (num != null && requestCode == TransferMoneyActivity.GET_TRANSFER_ACCOUNT)
                edSoDienThoai.setText(num);
        } else if (requestCode == 12346) {
            if (DataFinal.accountInfor != null) {
                searchAccUsed();
                if (!TienIch.bThayDoi) {
                    ketNoiLaySoDuTaiKhoan("");
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Reloads the saved-accounts list if the dialog is showing. It then chooses the
        // authentication panel: an account shows LayoutThanhToan, while a card alone shows the
        // card icons.
        super.onResume();
        if (vfSotay != null)
            vfSotay.startFlipping();

        if (diaLogShowDanhSachTaiKhoanThuongDung != null && diaLogShowDanhSachTaiKhoanThuongDung.isVisible())
            diaLogShowDanhSachTaiKhoanThuongDung.loadData();
        if(DataFinal.accountInfor!=null){
            layoutThanhToan.setVisibility(View.VISIBLE);
            layoutXacThucTheDaNang.setVisibility(View.GONE);
        } else if(DataFinal.dataTheDaNang!=null){
            layoutThanhToan.setVisibility(View.GONE);
            layoutXacThucTheDaNang.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (vfSotay != null)
            vfSotay.stopFlipping();
    }

    @Override
    public void onBackPressed() {
        // Clearing TienIch.bThayDoi lets the next opening of this screen show the amount info and
        // fetch the balance.
        super.onBackPressed();
        TienIch.bThayDoi = false;
    }

    @Override
    public void actionTimeoutLoadingScreen() {
        super.actionTimeoutLoadingScreen();

        showDialogRestart(getString(R.string.title_yc_restart_app));
    }

    /**
     * Builds the multi-line receipt from the formatted amount, phone and option label. Dismissing
     * the dialog or veManHinhChinh finishes the activity, while giaoDichKhac clears phone and
     * amount and closes only the dialog.
     */
    void showDialogSuccess(double sotien,String sdt,String title){
        String noiDung = getString(R.string.title_tru_tien_thanh_cong)+ "\n";
        noiDung+=TienIch.fomatAmount(sotien+"");

        noiDung+=" đồng";
        noiDung+="\n";
        noiDung+="cho số điện thoại "+sdt;
        noiDung+="\n";
        noiDung+="tại ngân hàng "+title;
        noiDung+="\n";

        ThongBaoChuyenTienThanhCong dialog = ThongBaoChuyenTienThanhCong.Companion.newInstance(noiDung);

        dialog.setListener(new ThongBaoChuyenTienThanhCong.ThongBaoChuyenTienThanhCongListener() {
            @Override
            public void onDimiss() {
                finish();
            }

            @Override
            public void giaoDichKhac() {
                edSoDienThoai.setText("");
                amount.setText("");
                dialog.dismiss();
            }

            @Override
            public void veManHinhChinh() {
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(),"thanhcong");
    }

    /**
     * Request body. toString serializes the fields with Gson, so field names become JSON keys.
     * Fields that transfer leaves alone go out as viaCA 0, vaulePKI empty and VMApp 1; unset
     * strings stay null, and Gson omits null fields by default.
     */
    public class ObjectTransferATM {

        public String soDienThoai, noiDung;
        public int maATM;
        public double soTien;
        public String user, serialThietBi, pubKey, cerInfor;
        public String token;
        public String otpConfirm;
        public int viaCA = 0;
        public String vaulePKI = "";
        public int typeAuthenticate;
        public int appId;
        public int VMApp = 1;

        @Override
        public String toString() {
            Gson ret = new Gson();
            return ret.toJson(this);
        }
    }
}
