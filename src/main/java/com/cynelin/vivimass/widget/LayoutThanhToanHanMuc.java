/*
 * A LinearLayout widget that inflates a payment-confirmation panel with seven selectable
 * verification rows (token, SMS, email, VanTay, KhuonMat, PKI, SimCA) and reports the user's
 * choice and entered codes to a host through XacThucListener. Clicking a row only records its id
 * in nIndexButton and notifies the listener with an empty string. The host then calls clickToken,
 * clickSMS, clickPKI, clickSIMCA or clickVanTay to switch the input area. The visiableHanMuc* and
 * visiableFirstOpenScreen methods choose which rows are visible. Codes come back through the token
 * panel callback, the btnActive handler in SMS mode, or the FingerPrintDialog success callback,
 * which builds an OTP from a stored seed.
 */
package com.cynelin.vivimass.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.activity.GiaoDienToken;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.token.GenOtp;

import java.util.ArrayList;

/**
 * Row visibility, the highlight background and the input panels are all set by hand, so each
 * public method sets every view it depends on rather than assuming a previous state.
 */
public class LayoutThanhToanHanMuc extends LinearLayout {

    private View view;
    private Context context;
    private TextView btnActive, tvTimeCount;
    private RelativeLayout layoutMatKhauPKI, layoutLuuYVinaCA;
    /**
     * The seven verification rows, each paired with a spacer in lnPadding* and an icon in imv* of
     * the same position.
     */
    RelativeLayout lnToken, lnSMS, lnEmail, lnVanTay, lnKhuonMat, lnPKI,lnSimCA;
    private LinearLayout layoutMaXacThuc;
    private XacThucListener xacThucListener;
    private ImageView imvSpyMatKhau, imvCheckCA;
    ImageView imvToken,imvSMS,imvEmail,imvVanTay,imvKhuonMat,imvPKI,imvSimCA;
    LoadingScreen loadingScreen;
    public int TIME_CHANGE = 120;
    private TokenPanel tokenPanelThanhToan;
    LinearLayout lnPaddingToken,lnPaddingSMS,lnPaddingEmail,lnPaddingVanTay,lnPaddingKhuonMat,lnPaddingPKI,lnPaddingSimCA;
    /**
     * These three lists are filled in the same order in initUI, so index i names the same row,
     * spacer and icon in each. goneAll and the visiableHanMuc* loops rely on them having equal
     * sizes.
     */
    ArrayList<RelativeLayout> lnXacThucs = new ArrayList<>();
    ArrayList<LinearLayout> lnPaddingXacThucs = new ArrayList<>();
    ArrayList<ImageView> imvXacThucs = new ArrayList<>();
    int[] icons = {R.drawable.ic_token, R.drawable.ic_sms,R.drawable.ic_email,R.drawable.ic_vantay,
            R.drawable.ic_khuomat,R.drawable.ic_xt_ca,R.drawable.ic_simca};
    private EditText edCode,edPKI;
    /**
     * View id of the last clicked row, or lnPKI's id when set by visiableHanMucPKI. The btnActive
     * handler compares against it to decide what to submit.
     */
    private int nIndexButton;
    /**
     * clickVanTay shows the dialog only while this is false. Both dialog callbacks set it back to
     * false.
     */
    private boolean bDangNhapVanTay =false;
    private FingerPrintDialog fingerPrintDialog;
    private boolean onReadyIdentify =false;
    /**
     * Last code forwarded to the listener, either from the token panel or from the OTP built after
     * VanTay success.
     */
    private String sTokenInput ="";
    private String sMaOTPConfirm ="";
    private String maDaily;

    public boolean isRunningTimer = false;

    /**
     * Each method takes a string. Row clicks pass "" to mean the row was only chosen. The token
     * panel, btnActive and the dialog success callback pass the entered or generated value.
     */
    public interface XacThucListener {
        void clickToken(String maXacThuc);

        void clickSMS(String smsCode);

        void clickKhuonMat(String khuonmat);

        void clickVanTay(String xacthucVanTay);

        void clickPKI(String result);

        void clickCancelVanTay();

        void clickSimCA(String xacthucSimCA);
    }

    public void setXacThucListener(XacThucListener xacThucListener) {
        this.xacThucListener = xacThucListener;
    }

    /**
     * Every constructor stores context before initUI, because initUI uses it to inflate, read
     * stored preferences and build dialogs.
     */
    public LayoutThanhToanHanMuc(Context context, AttributeSet attrs, int indefStyle) {
        super(context, attrs, indefStyle);
        this.context = context;
        initUI();
    }

    public LayoutThanhToanHanMuc(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initUI();
    }

    public LayoutThanhToanHanMuc(Context context) {
        super(context);
        this.context = context;
        initUI();
    }


    /**
     * Inflating with this as the root attaches the layout's children to this widget, so the later
     * findViewById calls search them. The lists must be filled before the click listeners are
     * attached and before goneAll iterates over them.
     */
    public void initUI() {
        view = View.inflate(context, R.layout.layout_thanh_toan_cynelin, this);
        btnActive = view.findViewById(R.id.cynelin_thanh_toan_btn_active);
        edCode = view.findViewById(R.id.cynelin_thanh_toan_ed_code);
        edPKI = view.findViewById(R.id.cynelin_thanh_toan_ed_pki);
        tvTimeCount = view.findViewById(R.id.cynelin_thanh_toan_tv_count_time);
        layoutMaXacThuc = view.findViewById(R.id.layoutMaXacThuc);
        tokenPanelThanhToan= view.findViewById(R.id.tokenPanelThanhToan);
        // The token panel is set up before its listener is attached further down.
        tokenPanelThanhToan.inits(context,false);

        layoutMatKhauPKI = view.findViewById(R.id.layout_thanh_toan_ed_pki);
        imvSpyMatKhau = view.findViewById(R.id.imvSpyMatKhau);
        layoutLuuYVinaCA = view.findViewById(R.id.layoutLuuYVinaCA);
        imvCheckCA = view.findViewById(R.id.imvCheckCA);
        // The checkbox reflects the stored "luu_vinaca" int: 1 shows it checked, and any other
        // value, including an unset one, shows it unchecked.
        if (TienIch.layDuLieuInt(context, "luu_vinaca") == 1) {
            imvCheckCA.setImageResource(R.drawable.checkbox_on);
        } else {
            imvCheckCA.setImageResource(R.drawable.checkbox_off);
        }

        lnToken = view.findViewById(R.id.lnToken);
        lnSMS = view.findViewById(R.id.lnSMS);
        lnEmail = view.findViewById(R.id.lnEmail);
        lnVanTay = view.findViewById(R.id.lnVanTay);
        lnKhuonMat = view.findViewById(R.id.lnKhuonMat);
        lnPKI = view.findViewById(R.id.lnPKI);
        lnSimCA = view.findViewById(R.id.lnSimCA);

        imvToken = view.findViewById(R.id.imvToken);
        imvSMS = view.findViewById(R.id.imvSMS);
        imvEmail = view.findViewById(R.id.imvEmail);
        imvVanTay = view.findViewById(R.id.imvVanTay);
        imvKhuonMat = view.findViewById(R.id.imvKhuonMat);
        imvPKI = view.findViewById(R.id.imvPKI);
        imvSimCA = view.findViewById(R.id.imvSimCA);

        lnPaddingToken = view.findViewById(R.id.lnPaddingToken);
        lnPaddingSMS = view.findViewById(R.id.lnPaddingSMS);
        lnPaddingEmail = view.findViewById(R.id.lnPaddingEmail);
        lnPaddingVanTay = view.findViewById(R.id.lnPaddingVanTay);
        lnPaddingKhuonMat = view.findViewById(R.id.lnPaddingKhuonMat);
        lnPaddingPKI = view.findViewById(R.id.lnPaddingPKI);
        lnPaddingSimCA = view.findViewById(R.id.lnPaddingSimCA);

        lnXacThucs.add(lnToken);
        lnXacThucs.add(lnSMS);
        lnXacThucs.add(lnEmail);
        lnXacThucs.add(lnVanTay);
        lnXacThucs.add(lnKhuonMat);
        lnXacThucs.add(lnPKI);
        lnXacThucs.add(lnSimCA);

        lnPaddingXacThucs.add(lnPaddingToken);
        lnPaddingXacThucs.add(lnPaddingSMS);
        lnPaddingXacThucs.add(lnPaddingEmail);
        lnPaddingXacThucs.add(lnPaddingVanTay);
        lnPaddingXacThucs.add(lnPaddingKhuonMat);
        lnPaddingXacThucs.add(lnPaddingPKI);
        lnPaddingXacThucs.add(lnPaddingSimCA);

        imvXacThucs.add(imvToken);
        imvXacThucs.add(imvSMS);
        imvXacThucs.add(imvEmail);
        imvXacThucs.add(imvVanTay);
        imvXacThucs.add(imvKhuonMat);
        imvXacThucs.add(imvPKI);
        imvXacThucs.add(imvSimCA);

        // Every row shares one handler, which tells the rows apart by view id.
        for (int i =0; i<lnXacThucs.size(); i++){
            lnXacThucs.get(i).setOnClickListener(clickListener);
        }
        // goneAll hides every row first, then initVanTay shows the VanTay row, or the token row,
        // depending on device support.
        goneAll();
        initVanTay();
        // Acts only when nIndexButton holds lnSMS's id. The code is trimmed, so an input of "  "
        // becomes "" and puts an error on edCode instead of reaching the listener.
        btnActive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(nIndexButton == lnSMS.getId()){
                    String smsCode = edCode.getText().toString().trim();
                    if (smsCode.isEmpty()) {
                        edCode.setError(context.getString(R.string.vitoken_reg_code_active_empty));
                    } else {
                        if (xacThucListener != null) {
                            xacThucListener.clickSMS(smsCode);
                        }
                    }
                }else if(nIndexButton == lnPKI.getId()){

                }


            }
        });

        // The panel's input is stored and forwarded only when a listener is set. With no listener
        // it is dropped.
        tokenPanelThanhToan.onButtonClicked(new TokenPanel.TokenPanelListener() {
            @Override
            public void onGetToken(String input) {

                if(xacThucListener!=null){
                    sTokenInput = input;
                    xacThucListener.clickToken(sTokenInput);
                }

            }
        });

        // Toggles edPKI between a masked password and a visible password.
        imvSpyMatKhau.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The test matches the exact value the else branch sets, so it means "password
                // is shown now".
                if (edPKI.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    Glide.with(context).load(R.drawable.icon_spy_hide).into(imvSpyMatKhau);
                    edPKI.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    Glide.with(context).load(R.drawable.icon_spy).into(imvSpyMatKhau);
                    edPKI.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // Keeps the cursor at the end of the text after the input type changes. The length
                // check skips the call for an empty field.
                if (edPKI.length() > 0) {
                    edPKI.setSelection(edPKI.length());
                }
            }
        });

        imvCheckCA.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored value, not the current image, decides the toggle, so the preference
                // stays the source of truth. It flips between 1 and 0 and the image follows.
                if (TienIch.layDuLieuInt(context, "luu_vinaca") == 1) {
                    imvCheckCA.setImageResource(R.drawable.checkbox_off);
                    TienIch.luuDuLieu(context, "luu_vinaca", 0);
                } else {
                    imvCheckCA.setImageResource(R.drawable.checkbox_on);
                    TienIch.luuDuLieu(context, "luu_vinaca", 1);
                }
            }
        });
    }

    /**
     * Only fills edCode. Nothing is sent until btnActive is pressed while nIndexButton holds
     * lnSMS's id.
     */
    public void setSMSCode(String smsCode) {
        edCode.setText(smsCode);
    }

    /**
     * Shows the token entry panel and switches the token icon to its active drawable. Other rows'
     * highlights are left as they are.
     */
    public void clickToken() {
        tokenPanelThanhToan.setVisibility(VISIBLE);
        layoutMaXacThuc.setVisibility(GONE);
        tvTimeCount.setVisibility(GONE);
        layoutLuuYVinaCA.setVisibility(GONE);
        imvToken.setImageResource(R.drawable.ic_token_active);
    }

    /**
     * Opens the code area in PKI mode: the password container is shown and edCode is hidden.
     * edPKI's own visibility is not touched here, so after clickSMS hides it, it stays hidden
     * until clickSIMCA shows it.
     */
    public void clickPKI(){
        tokenPanelThanhToan.setVisibility(GONE);
        layoutMaXacThuc.setVisibility(VISIBLE);
        tvTimeCount.setVisibility(GONE);
        edCode.setVisibility(GONE);
        layoutMatKhauPKI.setVisibility(VISIBLE);
        imvPKI.setImageResource(R.drawable.ic_xt_ca_active);
    }

    /**
     * Unlike clickPKI, this does not change tokenPanelThanhToan or layoutMaXacThuc visibility. It
     * relies on their current state and only swaps edCode for the PKI field.
     */
    public void clickSIMCA(){
        edCode.setVisibility(GONE);
        layoutMatKhauPKI.setVisibility(VISIBLE);
        edPKI.setVisibility(VISIBLE);
        tvTimeCount.setVisibility(GONE);
        layoutLuuYVinaCA.setVisibility(GONE);
        hideLayoutLuuYVinaCA();
        imvPKI.setImageResource(R.drawable.ic_xt_ca_active);
    }

    /**
     * Shows the SMS code field with the countdown text, hides both PKI views, and highlights the
     * SMS row's background.
     */
    public void clickSMS(){
        tokenPanelThanhToan.setVisibility(GONE);
        layoutMaXacThuc.setVisibility(VISIBLE);
        tvTimeCount.setVisibility(VISIBLE);
        edCode.setVisibility(VISIBLE);
        edPKI.setVisibility(GONE);
        layoutMatKhauPKI.setVisibility(GONE);
        lnSMS.setBackgroundResource(R.drawable.ic_xacthuc_active);
    }

    /**
     * Hides each row and its spacer and clears each highlight. No row stays visible until a caller
     * shows one again.
     */
    public void goneAll(){
        for(int i=0; i<lnXacThucs.size();i++){
            lnXacThucs.get(i).setVisibility(GONE);
            lnPaddingXacThucs.get(i).setVisibility(GONE);
            lnXacThucs.get(i).setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * Leaves the token row and PKI row visible, plus the VanTay row when checkVanTay is true. For
     * example, with no VanTay support, visiableHanMucSMS re-hides every row and shows token only,
     * and then the PKI lines below add PKI, giving token and PKI.
     */
    public void visiableFirstOpenScreen(){
        goneAll();
        lnToken.setVisibility(VISIBLE);
        lnPaddingToken.setVisibility(VISIBLE);
        tokenPanelThanhToan.setVisibility(GONE);
        layoutMaXacThuc.setVisibility(GONE);
        tvTimeCount.setVisibility(GONE);
        layoutLuuYVinaCA.setVisibility(GONE);

        if(checkVanTay()){
            lnVanTay.setVisibility(VISIBLE);
            lnPaddingVanTay.setVisibility(VISIBLE);
        }else{
            // visiableHanMucSMS hides every row again, so the PKI row must be shown after this
            // call, not before.
            visiableHanMucSMS();
        }
        lnPKI.setVisibility(VISIBLE);
        lnPaddingPKI.setVisibility(VISIBLE);

        hideLayoutLuuYVinaCA();
    }

    /* cập nhật view: hiển thị vân tay (nếu hỗ trợ), token
     */
    public void visiableHanMucSMS(){

        // Same reset as goneAll, written inline.
        for(int i=0; i<lnXacThucs.size();i++){
            lnXacThucs.get(i).setVisibility(GONE);
            lnPaddingXacThucs.get(i).setVisibility(GONE);
            lnXacThucs.get(i).setBackgroundResource(android.R.color.transparent);
        }


        // The log line calls checkVanTay itself, so the support checks run twice here.
        VMLog.d("vmdev","checkVanTay : "+checkVanTay());
        if(checkVanTay()){
            lnVanTay.setVisibility(VISIBLE);
            lnPaddingVanTay.setVisibility(VISIBLE);
        }else{
            lnVanTay.setVisibility(GONE);
            lnPaddingVanTay.setVisibility(GONE);
        }

        lnToken.setVisibility(VISIBLE);
        lnPaddingToken.setVisibility(VISIBLE);
    }

    /* cập nhật view: hiển thị vân tay (nếu hỗ trợ), token
     */
    public void visiableHanMucVanTay(){

        for(int i=0; i<lnXacThucs.size();i++){
            lnXacThucs.get(i).setVisibility(GONE);
            lnPaddingXacThucs.get(i).setVisibility(GONE);
            lnXacThucs.get(i).setBackgroundResource(android.R.color.transparent);
        }

        if(checkVanTay()){
            lnVanTay.setVisibility(VISIBLE);
            lnPaddingVanTay.setVisibility(VISIBLE);
        }else{
            lnVanTay.setVisibility(GONE);
            lnPaddingVanTay.setVisibility(GONE);
        }

        lnToken.setVisibility(VISIBLE);
        lnPaddingToken.setVisibility(VISIBLE);

        lnSMS.setVisibility(GONE);
        lnPaddingSMS.setVisibility(GONE);
    }

    /* cập nhật view: chỉ hiển thị PKI
     */
    public void visiableHanMucPKI(){

        for(int i=0; i<lnXacThucs.size();i++){
            lnXacThucs.get(i).setVisibility(GONE);
            lnPaddingXacThucs.get(i).setVisibility(GONE);
            lnXacThucs.get(i).setBackgroundResource(android.R.color.transparent);
        }

        lnVanTay.setVisibility(GONE);
        lnPaddingVanTay.setVisibility(GONE);

        lnToken.setVisibility(GONE);
        lnPaddingToken.setVisibility(GONE);

        lnSMS.setVisibility(GONE);
        lnPaddingSMS.setVisibility(GONE);

        lnPKI.setVisibility(VISIBLE);
        lnPaddingPKI.setVisibility(VISIBLE);


        layoutMaXacThuc.setVisibility(VISIBLE);
        edCode.setVisibility(GONE);
        tokenPanelThanhToan.setVisibility(GONE);
        tvTimeCount.setVisibility(GONE);
        layoutMatKhauPKI.setVisibility(VISIBLE);
        nIndexButton = lnPKI.getId();
        imvPKI.setImageResource(R.drawable.ic_xt_ca_active);
        hideLayoutLuuYVinaCA();
    }

    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The id is recorded before the listener checks, so btnActive sees the new mode even
            // when no listener is set.
            nIndexButton = view.getId();

            for (int i =0; i<lnXacThucs.size(); i++){
                lnXacThucs.get(i).setBackgroundResource(android.R.color.transparent);
            }

            if(xacThucListener!=null&&view.getId() == lnToken.getId()){
                // With isToken equal to 0, the listener is not told about the token choice. A
                // non-cancelable dialog points the user to the token screen instead.
                if(DataFinal.accountInfor.isToken==0){
                    kiemtraDangKyToken();
                }else{
                    xacThucListener.clickToken("");
                }
            }

            // After notifying the listener, every input panel is hidden, so any panel changes the
            // listener makes during clickSMS are overridden here.
            if(xacThucListener!=null&&view.getId() == lnSMS.getId()){
                xacThucListener.clickSMS("");
                tokenPanelThanhToan.setVisibility(GONE);
                layoutMaXacThuc.setVisibility(GONE);
                tvTimeCount.setVisibility(GONE);
                layoutLuuYVinaCA.setVisibility(GONE);
            }

            if(xacThucListener!=null&&view.getId() == lnVanTay.getId()){
                xacThucListener.clickVanTay("");
            }

            // There is no branch for the email row: clicking it only records its id, clears
            // highlights and clears errors.
            if(xacThucListener!=null&&view.getId() == lnKhuonMat.getId()){
                xacThucListener.clickKhuonMat("");
            }

            if(xacThucListener!=null&&view.getId() == lnPKI.getId()){
                xacThucListener.clickPKI("");
            }

            if(xacThucListener!=null&&view.getId() == lnSimCA.getId()){
                xacThucListener.clickSimCA("");
            }

            // Errors on both fields are cleared on every row click, whether or not a listener is
            // set.
            edCode.setError(null);
            edPKI.setError(null);
        }
    };

    /**
     * True only on API 23 or later when both TienIch checks pass. Earlier versions always get
     * false.
     */
    public boolean checkVanTay(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (TienIch.checkHoTroVanTay(context)&&TienIch.checkDangKyVanTay(context)) {
                return true;
            } else {
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * On API 23 and later, the VanTay row keeps the shared click handler and the dialog is built
     * here. Before API 23, the row's click listener is replaced, so a click there forwards ""
     * without updating nIndexButton or clearing errors.
     */
    public void initVanTay(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (TienIch.checkHoTroVanTay(context)&&TienIch.checkDangKyVanTay(context)) {
                lnVanTay.setVisibility(VISIBLE);
                lnPaddingVanTay.setVisibility(VISIBLE);
                tokenPanelThanhToan.setVisibility(GONE);
                layoutMaXacThuc.setVisibility(GONE);
                tvTimeCount.setVisibility(GONE);
                layoutLuuYVinaCA.setVisibility(GONE);
                // The dialog and its callbacks are created once. Later calls reuse the same
                // instance.
                if(fingerPrintDialog==null){
                    fingerPrintDialog = new FingerPrintDialog();
                    fingerPrintDialog.setFingerPrintDialogListener(new FingerPrintDialog.FingerPrintDialogListener() {
                        @Override
                        public void onSuccess() {
                            String seedFP = GenOtp.getSeedFP(context);
                            // With no stored seed, no OTP can be built, so the user is offered the
                            // token screen instead. The listener is not called and the flags are
                            // left unchanged.
                            if(seedFP == null||seedFP.isEmpty()){
                                showDialogAlertToken();
                            }else{
                                // The OTP comes from the stored seed and is passed to the listener
                                // as the VanTay result.
                                sTokenInput = generateNewOtpFingerPrint(context);
                                if(xacThucListener!=null){
                                    xacThucListener.clickVanTay(sTokenInput);
                                }
                                bDangNhapVanTay = false;
                                onReadyIdentify = false;
                            }
                        }

                        @Override
                        public void onCancel() {
                            // On cancel, the token row is restored as a fallback, every input
                            // panel is hidden and every highlight is cleared.
                            lnToken.setVisibility(VISIBLE);
                            lnPaddingToken.setVisibility(VISIBLE);
                            tokenPanelThanhToan.setVisibility(GONE);
                            layoutMaXacThuc.setVisibility(GONE);
                            tvTimeCount.setVisibility(GONE);

                            for (int i =0; i<lnXacThucs.size(); i++){
                                lnXacThucs.get(i).setBackgroundResource(android.R.color.transparent);
                            }
                            bDangNhapVanTay = false;
                            onReadyIdentify = false;
                        }
                    });
                }
            } else {
                // Without support, only the token row is guaranteed visible, and fingerPrintDialog
                // stays null.
                lnVanTay.setVisibility(GONE);
                lnPaddingVanTay.setVisibility(GONE);
                lnToken.setVisibility(VISIBLE);
                lnPaddingToken.setVisibility(VISIBLE);
                tokenPanelThanhToan.setVisibility(GONE);
                layoutMaXacThuc.setVisibility(GONE);
                tvTimeCount.setVisibility(GONE);
            }
        }else{
            lnVanTay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(xacThucListener!=null){
                        xacThucListener.clickVanTay("");
                    }
                }
            });
        }
    }

    /**
     * Resets highlights, panels and the PKI and token icons before showing the dialog. The dialog
     * is shown only on API 23 or later and only while bDangNhapVanTay is false.
     */
    public void clickVanTay(){

        for (int i =0; i<lnXacThucs.size(); i++){
            lnXacThucs.get(i).setBackgroundResource(android.R.color.transparent);
        }

        tokenPanelThanhToan.setVisibility(GONE);
        layoutMaXacThuc.setVisibility(GONE);
        tvTimeCount.setVisibility(GONE);
        layoutLuuYVinaCA.setVisibility(GONE);
        imvPKI.setImageResource(R.drawable.ic_xt_ca);
        imvToken.setImageResource(R.drawable.ic_token);

        if (!bDangNhapVanTay) {
            // checkInput returns true, so execution always continues past this point.
            if (!checkInput()) {
                return;
            }
            //checkout với vân tay
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The first attempt takes the FragmentActivity from the base context of a
                    // ContextWrapper. If that cast or call throws, the second attempt casts
                    // context itself. An exception from either attempt is logged, not rethrown.
                    FragmentManager fragmentManager = ((FragmentActivity)((ContextWrapper)context).getBaseContext()).getSupportFragmentManager();
                    fingerPrintDialog.show(fragmentManager,"dialog");
                }
            } catch (Exception e) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
                        fingerPrintDialog.show(fragmentManager,"dialog");
                    }
                } catch (Exception e2) {
                    VMLog.d("vmdev", "fingerPrintDialog showException11 : "+e2.getMessage());
                }
                VMLog.d("vmdev", "fingerPrintDialog showException : "+e.getMessage());
            }
        }

    }

    /**
     * Hides the layoutLuuYVinaCA note. Several view-switching methods call this, in some cases
     * right after hiding it directly.
     */
    public void hideLayoutLuuYVinaCA() {
        layoutLuuYVinaCA.setVisibility(GONE);
    }

    public boolean checkInput(){
        return true;
    }

    /**
     * Combines the stored seed with an empty first argument to GenOtp.getOTP. Its only shown
     * caller first checks that the seed is neither null nor empty.
     */
    private String generateNewOtpFingerPrint(Context context) {
        return GenOtp.getOTP("", GenOtp.getSeedFP(context));
    }

    /**
     * Non-cancelable with a single OK button, so the only way to close it is OK, which also starts
     * GiaoDienToken.
     */
    private void kiemtraDangKyToken(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false).setMessage(context.getString(R.string.chua_dang_ky_token))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(context, GiaoDienToken.class);
                        context.startActivity(intent);
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Non-cancelable message dialog whose only button just dismisses it.
     */
    private void showDialogAlert2(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false).setMessage(msg)
                .setPositiveButton(context.getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same flow as kiemtraDangKyToken, but with a cancel button that closes the dialog without
     * opening GiaoDienToken.
     */
    private void showDialogAlertToken() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false).setMessage(context.getString(R.string.title_chua_dk_token))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(context, GiaoDienToken.class);
                        context.startActivity(intent);
                    }
                }).setNegativeButton(context.getString(R.string.cancel), null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The loading screen is created on first use and reused afterwards.
     */
    public void showLoadingScreen() {
        VMLog.d(getClass().getCanonicalName(), "showLoadingScreen");

        if (loadingScreen == null)
            loadingScreen = new LoadingScreen(context);

        loadingScreen.show();
    }

    /**
     * Does nothing if the loading screen was never created or is not showing.
     */
    public void hideLoadingScreen() {
        VMLog.d(getClass().getCanonicalName(), "showLoadingScreen");
        if (loadingScreen == null)
            return;

        if (loadingScreen.isShowing())
            loadingScreen.dismiss();
    }

}
