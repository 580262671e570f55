/*
 * Runs the screen for buying game card codes with the account balance. A catalog of card providers
 * and their denominations is read from a bundled JSON asset into objGameCard, the provider names
 * fill the spinner, and the grid adapter lists the denominations of the chosen provider. The
 * spinner listener, grid listener, adapter, checkInput and muaTheGame all share the two selection
 * indices nIndexSpinnerOption and nIndexButtonGia. At startup the balance is fetched from the
 * server. When a payment-layout callback delivers a code, the input is validated, the auth type
 * and token are stored, and a purchase request is POSTed whose decoded reply is shown to the user.
 */
package com.cynelin.vivimass.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.DialogGioiThieu;
import com.cynelin.vivimass.model.MessResult;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;

import java.util.ArrayList;

public class GiaoDienMuaMaTheGame extends BaseActivity {

    private String TAG = "GiaoDienMuaMaTheGame";

    // layout
    private GridView gridButton;
    private Spinner spin;
    private LayoutThanhToan layoutThanhToan;
    private LinearLayout layoutXacThucTheDaNang;
    private EditTextEx edtPhoneRecieveMessage;
    private ImageView imvPassword, imvFingerPrint, imvVoice, imvFace, imvHinhNen;
    private ImageView btnGioiThieu, btnGioiThieuChung;
    private TextView tvAmount, tvPromotionAmount, tvKhuyenMai, tvGia;

    // data
    private MenhGiaTheGameAdapter adapter;
    /**
     * Index into objGameCard.danhSach of the selected provider. It is written only by the spinner
     * listener and read by the adapter, checkInput and muaTheGame.
     */
    private int nIndexSpinnerOption = 0;
    /**
     * Position of the chosen denomination inside the selected provider's dsMenhGiaThe. -1 means
     * none is chosen, and checkInput rejects that state.
     */
    private int nIndexButtonGia = -1;
    /**
     * Asset paths for the intro dialog, indexed by the spinner position when the intro button is
     * tapped.
     */
    private String[] arrayGioiThieu = new String[]{"gioithieu/muamathe_zingxu", "gioithieu/muamathe_vtc_vcoin", "gioithieu/muamathe_so_garena",
            "gioithieu/muamathe_bac_fpt", "gioithieu/muamathe_softnyx", "gioithieu/muamathe_mobay", "gioithieu/muamathe_likevn",
            "gioithieu/muamathe_bit", "gioithieu/muamathe_bit", "gioithieu/muamathe_bit"};
    /**
     * Parsed catalog. It stays null until khoiTaoDuLieuBanDau succeeds, and while it is null the
     * adapter reports zero items.
     */
    private TheGameObject objGameCard;
    /**
     * Sent as typeAuthenticate. The payment callbacks set it to 0 for the fingerprint, token and
     * face flows and to 4 for the SIM CA flow.
     */
    private int nIndexButton = 0;
    /**
     * Sent as otpConfirm. Every purchasing callback resets it to an empty string before calling
     * muaTheGame.
     */
    private String sMaOTPConfirm = "";
    /**
     * Sent as token. It holds the code from the fingerprint, token or face callback, and it is
     * cleared for SIM CA.
     */
    private String sTokenInput = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mua_ma_the_game);

        imvHinhNen = (ImageView) findViewById(R.id.imv_hinh_nen);

        // Background image path saved in preferences. An empty value falls back to the bundled
        // bg_home drawable.
        String duongDanHinhNen = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), "");
        if (duongDanHinhNen.isEmpty()) {
            Glide.with(this)
                    .load(R.drawable.bg_home)
                    .into(imvHinhNen);
        } else {
            Glide.with(this)
                    .load(duongDanHinhNen)
                    .into(imvHinhNen);
        }

        layoutThanhToan = (LayoutThanhToan) findViewById(R.id.layoutThanhToan);
        layoutXacThucTheDaNang = (LinearLayout) findViewById(R.id.ll_checkout_dangdang);
        edtPhoneRecieveMessage = (EditTextEx) findViewById(R.id.ed_phone_recieve_message);
        // The phone field starts hidden, so the phone-number check in checkInput is skipped unless
        // something later makes it visible.
        edtPhoneRecieveMessage.setVisibility(View.GONE);
        RelativeLayout relBack = (RelativeLayout) findViewById(R.id.header_bank_btnBack);
        relBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvGia = (TextView) findViewById(R.id.thanh_toan_game_card_gia);
        spin = (Spinner) findViewById(R.id.thanh_toan_spin_option);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Switching provider invalidates the old denomination position, because it pointed
                // into the previous provider's list. The reset to -1 makes checkInput demand a new
                // choice, and notifyDataSetChanged redraws the grid with the new provider's
                // denominations and no highlight.
                nIndexSpinnerOption = position;
                nIndexButtonGia = -1;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Shows the provider-level discount text until a denomination is tapped, at which
                // point the grid listener replaces it with a computed amount.
                TheGameItemObject itemTemp = objGameCard.danhSach.get(nIndexSpinnerOption);
                capNhatKhuyenMai(itemTemp.chietKhauThe);
                // The price line tvGia is visible only for the provider at spinner position 4. The
                // grid listener writes the price only while it is visible.
                if (position != 4) {
                    tvGia.setVisibility(View.GONE);
                } else {
                    tvGia.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        btnGioiThieu = (ImageView) findViewById(R.id.btn_gioithieu);
        btnGioiThieu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the current spinner position to pick the matching intro page from
                // arrayGioiThieu.
                int nIndexOpition = spin.getSelectedItemPosition();

                DialogGioiThieu dialogTheNoiDia = new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                    @Override
                    public void clickOnWebViewListener(int position) {

                    }
                }, arrayGioiThieu[nIndexOpition]);
                // Both intro buttons show the dialog under the same fragment tag "gt".
                dialogTheNoiDia.show(getSupportFragmentManager(), "gt");
            }
        });
        btnGioiThieuChung = (ImageView) findViewById(R.id.btn_gioithieu_chung);
        btnGioiThieuChung.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogGioiThieu dialogTheNoiDia = new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                    @Override
                    public void clickOnWebViewListener(int position) {

                    }
                }, "gioithieu/hd_mua_ma_the");
                dialogTheNoiDia.show(getSupportFragmentManager(), "gt");
            }
        });
        tvKhuyenMai = (TextView) findViewById(R.id.thanh_toan_tv_khuyen_mai);

        gridButton = (GridView) findViewById(R.id.thanh_toan_grid_button);
        adapter = new MenhGiaTheGameAdapter();
        gridButton.setAdapter(adapter);
        //create an onitemclicklistener
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Records the tapped denomination. The adapter later reads this index to highlight
                // that cell.
                nIndexButtonGia = position;

                TheGameItem item = (TheGameItem) adapter.getItem(position);

                // Discount amount is face value times rate, truncated to int. For example, giaTien
                // 100000 with chietKhau 0.05 gives 5000, which is formatted with the " đ" suffix
                // and shown as the promotion text.
                int chietKhau = (int) (item.giaTien * item.chietKhau);
                String sChietKhau = TienIch.fomatAmount(String.valueOf(chietKhau)) + " đ";

                capNhatKhuyenMai(sChietKhau);

                VMLog.e(TAG, "onItemClick : giaTien : " + item.giaTien);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // Only the provider at position 4 shows tvGia, so only then is the bold label plus
                // formatted face value written.
                if (tvGia.getVisibility() == View.VISIBLE) {
                    tvGia.setText(Html.fromHtml("<b>" + getString(R.string.payment_electricity_amount) + "</b>" + "&nbsp;" + TienIch.fomatAmount(String.valueOf(item.giaTien)) + " đ"));
                }
            }
        };

        //assign the listener to the grid
        gridButton.setOnItemClickListener(itemClickListener);
        tvAmount = (TextView) findViewById(R.id.thanh_toan_tv_amount);
        tvPromotionAmount = (TextView) findViewById(R.id.thanh_toan_tv_promotion_amount);

        // Balance refresh. It returns early when no logged-in account or id is present, and the
        // success handler stores the result in DataFinal.accountInfor.
        ketNoiLaySoDuTaiKhoan("");

        // Runs after the spinner listener is attached. Setting the spinner adapter inside
        // khoiTaoDuLieuBanDau comes after objGameCard is assigned, which the listener needs when
        // it reads danhSach.
        khoiTaoDuLieuBanDau();

        // Each auth callback first validates the selection. An empty code asks the layout to start
        // its own auth flow. A non-empty code stores the auth type and token, then purchases.
        layoutThanhToan.setXacThucListener(new LayoutThanhToan.XacThucListener() {
            @Override
            public void clickVanTay(String codeVanTay) {
                VMLog.d("debugtag", "layoutThanhToan clickVanTay : " + codeVanTay);
                if (checkInput()) {
                    // An empty fingerprint code triggers the layout's fingerprint prompt. The
                    // result presumably comes back through this same callback with a non-empty
                    // code.
                    if (codeVanTay.isEmpty()) {
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = codeVanTay;
                        sMaOTPConfirm = "";
                        muaTheGame();
                    }
                }
            }

            @Override
            public void clickToken(String maToken) {
                VMLog.d("debugtag", "layoutThanhToan clickToken : " + maToken);
                if (checkInput()) {
                    if (!maToken.isEmpty()) {
                        nIndexButton = 0;
                        sTokenInput = maToken;
                        sMaOTPConfirm = "";
                        muaTheGame();
                    } else {
                        layoutThanhToan.clickToken();
                    }
                }
            }

            @Override
            public void clickSimCA(String maToken) {
                VMLog.d("debugtag", "layoutThanhToan clickPKI : " + maToken);
                if (checkInput()) {
                    if (!maToken.isEmpty()) {
                        // SIM CA purchases use auth type 4 and send an empty token. The maToken
                        // value only gates whether the purchase happens.
                        nIndexButton = 4;
                        sMaOTPConfirm = "";
                        sTokenInput = "";
                        muaTheGame();
                    } else {
                        layoutThanhToan.clickSIMCA();
                    }
                }
            }

            @Override
            public void clickSMS(String mSMS) {
                VMLog.d("debugtag", "layoutThanhToan clickSMS : " + mSMS);
                // SMS and PKI callbacks only validate and show any error. They never start a
                // purchase.
                checkInput();
            }

            @Override
            public void clickPKI(String mPKI) {
                VMLog.d("debugtag", "layoutThanhToan clickPKI : " + mPKI);
                checkInput();
            }

            @Override
            public void clickKhuonMat(String pinCode) {
                VMLog.d("debugtag", "layoutThanhToan clickKhuonMat : " + pinCode);
                if (checkInput()) {
                    if (pinCode.isEmpty()) {
                        // An empty face PIN starts the layout's fingerprint flow, the same call
                        // used by clickVanTay.
                        layoutThanhToan.clickVanTay();
                    } else {
                        nIndexButton = 0;
                        sTokenInput = pinCode;
                        sMaOTPConfirm = "";
                        muaTheGame();
                    }
                }
            }
        });

        // A logged-in account shows the standard payment layout. Without one, the alternate
        // verification panel is shown if card data exists. If both are null, neither visibility is
        // changed here.
        if (DataFinal.accountInfor != null) {
            layoutThanhToan.setVisibility(View.VISIBLE);
            layoutXacThucTheDaNang.setVisibility(View.GONE);
        } else if (DataFinal.dataTheDaNang != null) {
            // show
            layoutThanhToan.setVisibility(View.GONE);
            layoutXacThucTheDaNang.setVisibility(View.VISIBLE);
        }

        initEventTheDaNang();

    }

    /**
     * Binds the four icons of the alternate verification panel. Each one only shows a "coming
     * soon" toast.
     */
    void initEventTheDaNang() {
        imvPassword = findViewById(R.id.imv_password);
        imvFace = findViewById(R.id.imv_face);
        imvVoice = findViewById(R.id.imv_voice);
        imvFingerPrint = findViewById(R.id.imv_fingerprint);

        imvPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GiaoDienMuaMaTheGame.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GiaoDienMuaMaTheGame.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GiaoDienMuaMaTheGame.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });

        imvFingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GiaoDienMuaMaTheGame.this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the current balance with a GET request. The sThanhCong argument is not read in this
     * method.
     */
    private void ketNoiLaySoDuTaiKhoan(final String sThanhCong) {
        if (DataFinal.accountInfor == null || DataFinal.accountInfor.id == null) {
            return;
        }
        // The account id is passed as the id query parameter on the getAmount endpoint of
        // ROOT_URL.
        String sUrlGetAmount = NetworkRequest.INSTANCE.getROOT_URL() + "getAmount?id=" + DataFinal.accountInfor.id;

        NetworkRequest.INSTANCE.callGetRequest(GiaoDienMuaMaTheGame.this, sUrlGetAmount, new NetworkRequestListener() {
            @Override
            public void onError(String error) {
                VMLog.d("debugtag", "ketNoiLaySoDuTaiKhoan: onError:" + error);
            }

            @Override
            public void onSuccess(String data) {
                try {
                    String sData = data.toString();
                    VMLog.e(TAG, "onComplete : ketNoiLaySoDuTaiKhoan : data : " + data.toString());
                    Gson gson = new Gson();
                    // The reply is parsed with the AmountResult model defined in
                    // TransferMoneyActivity.
                    TransferMoneyActivity.AmountResult objTCC = gson.fromJson(sData, TransferMoneyActivity.AmountResult.class);
                    // msgCode 1 copies amount, promotionTotal and promotionStatus into the shared
                    // account object. checkInput's balance check reads the amount value.
                    if (objTCC.msgCode == 1) {
                        DataFinal.accountInfor.amount = objTCC.result.amount;
                        DataFinal.accountInfor.promotionTotal = objTCC.result.promotionTotal;
                        if (DataFinal.accountInfor != null)
                            DataFinal.accountInfor.promotionStatus = objTCC.result.promotionStatus;
                    } else if (objTCC.msgCode == 26) {
                        showConfirmLoginAlertDialog(GiaoDienMuaMaTheGame.this, objTCC.msgContent,
                                getString(R.string.ok), getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(GiaoDienMuaMaTheGame.this, LoginMainActivity.class);
                                        startActivity(intent);
                                    }
                                });
                    }

                } catch (Exception e) {

                }
            }

            @Override
            public void startRequest() {
                // A loading overlay covers the request from start to finish, and this callback
                // pair shows and hides it.
                showLoadingScreen();
            }

            @Override
            public void finishRequest() {
                hideLoadingScreen();
            }
        });
    }

    /**
     * Reads jsonMuaMaThe.txt from assets, parses it into objGameCard, fills the spinner and shows
     * the first provider's discount. If parsing fails, the catalog stays null and the spinner
     * stays empty.
     */
    private void khoiTaoDuLieuBanDau() {
        // file jsonMuaMaThe -
        String sData = TienIch.docFileAssert(GiaoDienMuaMaTheGame.this, "jsonMuaMaThe.txt");
        VMLog.e(TAG, "onCreate : sData : " + sData);
        try {
            Gson gson = new Gson();
            objGameCard = gson.fromJson(sData, TheGameObject.class);


            ArrayList<String> list = new ArrayList<String>();
            // Spinner labels follow danhSach order, so spinner position and danhSach index always
            // match. For example, tenThe "A" with abbreviation "B" becomes "A - B". A null or
            // empty abbreviation leaves the name alone.
            for (int i = 0; i < objGameCard.danhSach.size(); i++) {
                TheGameItemObject item = objGameCard.danhSach.get(i);

                String tenThe = item.tenThe;
                // bổ sung - add tên viết tắt nhà cung cấp
                if (item.tenVietTatNhaCungCap != null && item.tenVietTatNhaCungCap.length() > 0) {
                    tenThe += " - " + item.tenVietTatNhaCungCap;
                }

                list.add(tenThe);
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spin.setAdapter(dataAdapter);

            // cập nhật khuyến mại
            capNhatKhuyenMai(objGameCard.danhSach.get(nIndexSpinnerOption).chietKhauThe);
        } catch (Exception e) {

        }
    }

    /**
     * Renders the bold promotion title, a non-breaking space and the given text through
     * Html.fromHtml, so sKM may contain HTML.
     */
    private void capNhatKhuyenMai(String sKM) {
        tvKhuyenMai.setText(Html.fromHtml("<b>" + getString(R.string.title_khuyen_mai) + "&nbsp;</b>" + sKM));
    }

    /**
     * Validation that also hides the keyboard and shows its own error dialog. It returns true only
     * when a denomination is chosen, the balance covers it, and the phone field, if visible, has
     * at least 10 characters.
     */
    private boolean checkInput() {
        hideKeyBoard();
        boolean bHopLe = true;
        if (nIndexButtonGia == -1) {
            showAlertDialog(null, getString(R.string.vui_long_chon_menh_gia_the));
            bHopLe = false;
        } else {
            // The required amount is the face value plus 1100. For example, a 50000 card needs
            // 51100, and a balance exactly equal to 51100 is still rejected because the test is
            // >=.
            int sSoTien = objGameCard.danhSach.get(nIndexSpinnerOption).dsMenhGiaThe.get(nIndexButtonGia).giaTien + 1100;

            VMLog.e(TAG, "checkInput : sSoTien : " + sSoTien + " - so du : " + DataFinal.accountInfor.amount);

            // kiểm tra số dư
            if (DataFinal.accountInfor != null && sSoTien >= DataFinal.accountInfor.amount) {
                showAlertDialog(null, getString(R.string.so_du_trong_tai_khoan_ko_du));
                bHopLe = false;
            }
        }

        // nếu hiển thị thì check phải nhập số điện thoại mới check tiếp
        if (edtPhoneRecieveMessage.getVisibility() == View.VISIBLE) {
            if (edtPhoneRecieveMessage.getText().toString().trim().length() < 10) {
                edtPhoneRecieveMessage.setError(getString(R.string.vui_long_nhap_sdt_nhan_thong_bao));
                return false;
            }
        }

        return bHopLe;
    }

    /**
     * Validates again, then builds the purchase body from the selected provider and denomination
     * plus the stored auth fields, and POSTs it.
     */
    protected void muaTheGame() {
        if (checkInput()) {
            try {

                MuaTheGameObject obj = new MuaTheGameObject();
                obj.nhaCungCap = objGameCard.danhSach.get(nIndexSpinnerOption).maNhaCungCap;
                // Only the face value is sent. The extra 1100 used in checkInput is not added to
                // the request.
                obj.soTien = objGameCard.danhSach.get(nIndexSpinnerOption).dsMenhGiaThe.get(nIndexButtonGia).giaTien;
                obj.token = sTokenInput;
                obj.otpConfirm = sMaOTPConfirm;
                obj.typeAuthenticate = nIndexButton;
                obj.user = DataFinal.accountInfor.id;

                // When TienIch.bCaNhan is false, the request is for a business account: user
                // becomes walletLogin and companyCode carries the account id. Otherwise user is
                // the id and companyCode stays empty.
                if (!TienIch.bCaNhan) {
                    obj.user = DataFinal.accountInfor.walletLogin;
                    obj.companyCode = DataFinal.accountInfor.id;
                }

                VMLog.e(TAG, "muaTheGame : input : " + obj.toString());

                // The purchase endpoint sits under the financial root URL, not ROOT_URL.
                String sUrl = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/game/buyCard";

                // The request body is the Gson JSON of obj, produced by its toString override.
                NetworkRequest.INSTANCE.callPostRequest(GiaoDienMuaMaTheGame.this, sUrl, obj.toString(), new NetworkRequestListener() {
                    @Override
                    public void onError(String error) {
                        VMLog.d("debugtag", "muaTheGame: onError:" + error);
                        showAlertDialog(null, getString(R.string.loi_trong_qua_trinh_xu_ly));
                    }

                    @Override
                    public void onSuccess(String data) {

                        // The response is passed through TienIch.giaiMaDuLieu before being parsed
                        // as JSON.
                        String sData = TienIch.giaiMaDuLieu(data);
                        Gson gson = new Gson();
                        MessResult objKQ = gson.fromJson(sData, MessResult.class);
                        // Code 26 offers the login redirect. Every other code, success or failure,
                        // just shows msgContent. No balance refresh follows a purchase.
                        if (objKQ.msgCode == 26) {
                            showConfirmLoginAlertDialog(GiaoDienMuaMaTheGame.this, objKQ.msgContent,
                                    getString(R.string.ok),
                                    getString(R.string.neutral_button_label),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(GiaoDienMuaMaTheGame.this, LoginMainActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                        } else {
                            showAlertDialog(null, objKQ.msgContent);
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
                // Catches exceptions raised while building or sending the request, such as an
                // index or null error, and shows the generic processing error.
                showAlertDialog(null, getString(R.string.loi_trong_qua_trinh_xu_ly));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Denomination grid backed directly by objGameCard and the shared indices. Changes to those
     * indices appear only after notifyDataSetChanged.
     */
    public class MenhGiaTheGameAdapter extends BaseAdapter {
        public MenhGiaTheGameAdapter() {

        }

        public int getCount() {
            if (objGameCard != null) {
                // Counts denominations of the provider currently at nIndexSpinnerOption, so the
                // grid shrinks or grows when the spinner changes.
                return objGameCard.danhSach.get(nIndexSpinnerOption).dsMenhGiaThe.size();
            }
            return 0;
        }

        public Object getItem(int position) {
            if (objGameCard != null) {
                return objGameCard.danhSach.get(nIndexSpinnerOption).dsMenhGiaThe.get(position);
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ButtonGameCardViewHolder holder;

            if (convertView == null) {
                // Inflates a new cell only when no recycled view is offered, and stores the holder
                // in the view's tag for reuse.
                LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.item_button_thanh_toan_mobile, null);

                holder = new ButtonGameCardViewHolder();
                holder.btnItem = (TextView) convertView
                        .findViewById(R.id.item_button_thanh_toan_mobile);

                convertView.setTag(holder);
            } else {
                holder = (ButtonGameCardViewHolder) convertView.getTag();
            }

            TheGameItem item = (TheGameItem) getItem(position);
            holder.btnItem.setText(item.loaiThe);

            // The selected denomination gets the highlighted background with white text. Every
            // other cell gets the input background with black text, and because views are
            // recycled, both branches must set both properties.
            if (nIndexButtonGia == position) {
                holder.btnItem.setBackgroundResource(R.drawable.pvcom_bank_bg_button_vitoken);
                holder.btnItem.setTextColor(Color.WHITE);
            } else {
                holder.btnItem.setBackgroundResource(R.drawable.bg_napas_input);
                holder.btnItem.setTextColor(Color.BLACK);
            }

            return convertView;
        }
    }

    /**
     * Holds the cell's TextView so recycled views skip findViewById.
     */
    public class ButtonGameCardViewHolder {
        public TextView btnItem;
    }

    /**
     * Purchase request body. Gson serializes its public fields under their Java names, appId comes
     * from GMCUtil.APP_ID, and VMApp is fixed at 1.
     */
    public class MuaTheGameObject {
        public int nhaCungCap;
        public double soTien;
        public String token;
        public String otpConfirm;
        public int typeAuthenticate;
        public String user;             // có - nếu cá nhân thì là ID tài khoản, doanh nghiệp thì là walletlogin
        public String companyCode = ""; // có - nếu là doanh nghiệp gửi lên ID tài khoản của DN đang login
        public int appId = GMCUtil.APP_ID;
        public int VMApp = 1;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Root of the asset catalog JSON: a version string and the provider list.
     */
    public class TheGameObject {
        public String phienBan;
        public ArrayList<TheGameItemObject> danhSach;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * One provider entry. maNhaCungCap is sent as nhaCungCap, chietKhauThe is the provider-level
     * promotion text, and dsMenhGiaThe lists its denominations.
     */
    public class TheGameItemObject {
        public String tenNhaCungCap;
        public int maNhaCungCap;
        public String tenVietTatNhaCungCap;
        public ArrayList<TheGameItem> dsMenhGiaThe;
        public String chietKhauThe;
        public String gioiThieu;
        public String tenThe;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * One denomination. loaiThe is the grid label, giaTien is the face value, and chietKhau is the
     * rate multiplied by giaTien to get the displayed discount.
     */
    public class TheGameItem {
        public String loaiThe;
        public int giaTien;
        public float chietKhau;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
