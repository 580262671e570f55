/*
 * Runs a payment-confirmation panel where the user picks one verification method from a row of
 * tiles, and the matching input is then shown: a token keypad, an SMS code field with a countdown
 * label, a password field, or a fingerprint dialog. A tile tap stores the tapped view id in
 * nIndexButton and forwards an empty value to XacThucListener, while the public clickX methods,
 * called from outside, switch the panels. The confirm button then reads the SMS or password field
 * for the stored tile. Fingerprint success and the token keypad hand a generated or typed value to
 * the same listener. Panel visibility is state that every method shares, so each public method
 * sets the panels it needs rather than relying on what ran before.
 */
package com.cynelin.vivimass.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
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
import com.cynelin.vivimass.common.RunnableEx;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.token.GenOtp;

import java.util.ArrayList;

public class LayoutThanhToan extends LinearLayout {
    private Context context;
    private View view;

    // giao dich xac thuc luu vina ca
    public final static String LUU_VINA_CA = "luu_vinaca";

    public int TIME_CHANGE = 120;;

    /**
     * Three parallel lists that use the same index: 0 token, 1 SMS, 2 email, 3 fingerprint, 4
     * face, 5 PKI, 6 SimCA. goneAll reads lnPaddingXacThucs with the size of lnXacThucs, so the
     * lists must stay the same length. The VID tile and its padding are not in the lists, so
     * goneAll and the highlight resets leave VID as it is.
     */
    ArrayList<RelativeLayout> lnXacThucs = new ArrayList<>();
    ArrayList<LinearLayout> lnPaddingXacThucs = new ArrayList<>();
    ArrayList<ImageView> imvXacThucs = new ArrayList<>();

    RelativeLayout lnToken,lnSMS,lnEmail,lnVanTay,lnKhuonMat,lnPKI,lnSimCA,lnVID;
    LinearLayout lnPaddingToken,lnPaddingSMS,lnPaddingEmail,lnPaddingVanTay,lnPaddingKhuonMat,lnPaddingPKI, lnPaddingSimCA,lnPaddingVID;
    ImageView imvToken,imvSMS,imvEmail,imvVanTay,imvKhuonMat,imvPKI,imvSimCA, imvVID;
    int [] icons = {R.drawable.ic_token,R.drawable.ic_sms,R.drawable.ic_email,R.drawable.ic_vantay,R.drawable.ic_khuomat,R.drawable.ic_xt_ca,R.drawable.ic_xt_ca};
    private EditText edCode;
    private EditText edPKI;
    private TextView btnActive;

    private String maDaily;
    private TextView tvTimeCount;

    private RelativeLayout  layoutLuuYVinaCA, layoutMatKhauPKI;

    private LinearLayout layoutMaXacThuc;
    private FingerPrintDialog fingerPrintDialog;
    /**
     * Gates clickVanTay: the dialog is shown only while this is false. Every assignment in this
     * class sets it to false.
     */
    private boolean bDangNhapVanTay = false;
    private boolean bFeatureEnable;
    private boolean onReadyIdentify = false;

    private RunnableEx runableUpdate;
    private Handler handler;
    /**
     * Last value handed to the listener: either the token typed on the keypad or the OTP generated
     * after a fingerprint success.
     */
    private String sTokenInput = "";
    private String sMaOTPConfirm="";
    private TokenPanel tokenPanelThanhToan;
    private ImageView imvCheckCA, imvSpyMatKhau;


    /**
     * Created on the first showLoadingScreen call and reused after that.
     */
    LoadingScreen loadingScreen;


    /**
     * One callback for each method. Tile taps pass an empty string. The confirm button, the token
     * keypad and fingerprint success pass the entered code, the token or the generated OTP. The
     * VID tile and the VID path of the confirm button both call clickSimCA, with the same
     * arguments a SimCA tap would use.
     */
    public interface XacThucListener{
        void clickToken(String tokenInput);
        void clickSMS(String ma);
        void clickVanTay(String sKetQuaVanTay);
        void clickKhuonMat(String sKetQuaKhuonMat);
        void clickPKI(String ma);
        void clickSimCA(String ma);
    }

    public void setXacThucListener(XacThucListener xacThucListener){
        this.xacThucListener = xacThucListener;
    }

    // goi khi huy dialog cam bien van tay
    public interface HuyXacThucVanTayListener{
        /**
         * Called only from the cancel handler that initVanTay installs on the fingerprint dialog.
         */
        void huyVanTay();

    }

    public void setHuyXacThucVanTayListener(HuyXacThucVanTayListener listener){
        this.huyXacThucVanTayListener = listener;
    }

    private HuyXacThucVanTayListener huyXacThucVanTayListener;

    private XacThucListener xacThucListener;

    /**
     * Each constructor keeps the context, which the dialogs, storage calls and fragment lookup use
     * later, and builds the view right away.
     */
    public LayoutThanhToan(Context context) {
        super(context);
        this.context = context;
        initUI();
    }

    public LayoutThanhToan(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initUI();
    }

    public LayoutThanhToan(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initUI();
    }

    /**
     * Inflates the layout into this view, binds the children and registers the handlers, then
     * resets visibility with goneAll followed by initVanTay. On API 23 and above, initVanTay then
     * shows the token tile again, and also the fingerprint tile when fingerprint is supported and
     * enrolled. Below API 23, all seven listed tiles stay hidden. The VID tile is not handled by
     * goneAll and keeps the visibility set in the layout.
     */
    public void initUI(){
        view = inflate(context,R.layout.layout_thanh_toan_cynelin,this);

        btnActive = (TextView)view.findViewById(R.id.cynelin_thanh_toan_btn_active);
        edCode = (EditText)view.findViewById(R.id.cynelin_thanh_toan_ed_code);
        edPKI = (EditText)view.findViewById(R.id.cynelin_thanh_toan_ed_pki);
        layoutMatKhauPKI  = (RelativeLayout) view.findViewById(R.id.layout_thanh_toan_ed_pki);
        tvTimeCount = (TextView)view.findViewById(R.id.cynelin_thanh_toan_tv_count_time);
        layoutMaXacThuc = (LinearLayout)view.findViewById(R.id.layoutMaXacThuc);
        tokenPanelThanhToan = (TokenPanel)view.findViewById(R.id.tokenPanelThanhToan);
        tokenPanelThanhToan.inits(context,false);

        imvSpyMatKhau = (ImageView)view.findViewById(R.id.imvSpyMatKhau);

        // xac thuc luu vina ca
        layoutLuuYVinaCA = (RelativeLayout)view.findViewById(R.id.layoutLuuYVinaCA);
        imvCheckCA = (ImageView)view.findViewById(R.id.imvCheckCA);
        // Stores 0 before reading, so the check below always sees 0. The Vina CA box therefore
        // starts unchecked on every construction, and any choice saved earlier is overwritten.
        TienIch.luuDuLieu(context, LUU_VINA_CA, 0);
        if(TienIch.layDuLieuInt(context, LUU_VINA_CA) == 1){
            imvCheckCA.setImageResource(R.drawable.checkbox_on);
        }else{
            imvCheckCA.setImageResource(R.drawable.checkbox_off);
        }



        lnToken  =(RelativeLayout) view.findViewById(R.id.lnToken);
        lnSMS  =(RelativeLayout) view.findViewById(R.id.lnSMS);
        lnEmail  =(RelativeLayout) view.findViewById(R.id.lnEmail);
        lnVanTay  =(RelativeLayout) view.findViewById(R.id.lnVanTay);
        lnKhuonMat  =(RelativeLayout) view.findViewById(R.id.lnKhuonMat);
        lnPKI  =(RelativeLayout) view.findViewById(R.id.lnPKI);
        lnSimCA  =(RelativeLayout) view.findViewById(R.id.lnSimCA);

        lnVID = view.findViewById(R.id.lnVID);

        imvToken =(ImageView) view.findViewById(R.id.imvToken);
        imvSMS =(ImageView) view.findViewById(R.id.imvSMS);
        imvEmail =(ImageView) view.findViewById(R.id.imvEmail);
        imvVanTay =(ImageView) view.findViewById(R.id.imvVanTay);
        imvKhuonMat =(ImageView) view.findViewById(R.id.imvKhuonMat);
        imvPKI =(ImageView) view.findViewById(R.id.imvPKI);
        imvSimCA =(ImageView) view.findViewById(R.id.imvSimCA);
        imvVID =(ImageView) view.findViewById(R.id.imvVID);



        lnPaddingToken =(LinearLayout) view.findViewById(R.id.lnPaddingToken);
        lnPaddingSMS =(LinearLayout) view.findViewById(R.id.lnPaddingSMS);
        lnPaddingEmail =(LinearLayout) view.findViewById(R.id.lnPaddingEmail);
        lnPaddingVanTay =(LinearLayout) view.findViewById(R.id.lnPaddingVanTay);
        lnPaddingKhuonMat =(LinearLayout) view.findViewById(R.id.lnPaddingKhuonMat);
        lnPaddingPKI =(LinearLayout) view.findViewById(R.id.lnPaddingPKI);
        lnPaddingSimCA =(LinearLayout) view.findViewById(R.id.lnPaddingSimCA);
        lnPaddingVID =(LinearLayout) view.findViewById(R.id.lnPaddingVID);

        // The order here sets the shared index used by all three lists. A new tile has to be added
        // to each list at the same position.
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


        for(int i =0 ; i<lnXacThucs.size(); i++){
            lnXacThucs.get(i).setOnClickListener(clickListener);
        }
        // VID is registered on its own because it is not in lnXacThucs.
        lnVID.setOnClickListener(clickListener);
        goneAll();
        initVanTay(false);

        // Confirm button. It reads the field that belongs to the stored tile. If the trimmed value
        // is empty, it sets an error on that field and does not call the listener.
        btnActive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // nIndexButton holds the view id of the last tapped tile and is 0 before any tap,
                // so the button does nothing until a tile is chosen. Only the SMS, PKI and
                // VID ids lead to a callback; any other value is ignored.
                if(nIndexButton==lnSMS.getId()){
                    String ma = edCode.getText().toString().trim();
                    if(ma.isEmpty()){
                        edCode.setError(context.getString(R.string.vitoken_reg_code_active_empty));
                    }else{
                        if(xacThucListener!=null){
                            xacThucListener.clickSMS(ma);
                        }
                    }
                }else if(nIndexButton==lnPKI.getId() || nIndexButton==lnVID.getId()){
                    String ma = edPKI.getText().toString().trim();
                    if(ma.isEmpty()){
                        edPKI.setError(context.getString(R.string.title_nhap_mat_khau_the));
                    }else{
                        if(xacThucListener!=null && nIndexButton==lnPKI.getId()){
                            xacThucListener.clickPKI(ma);
                        }else if(xacThucListener!=null){
                            xacThucListener.clickSimCA(ma);
                        }
                    }
                }
            }
        });

        // A keypad result is stored and forwarded only when a listener is set. With no listener,
        // sTokenInput keeps its previous value.
        tokenPanelThanhToan.onButtonClicked(new TokenPanel.TokenPanelListener() {
            @Override
            public void onGetToken(String sToken) {
                if(xacThucListener!=null){
                    // xử lý token ở màn xác thực luôn
                    sTokenInput = sToken;
                    xacThucListener.clickToken(sTokenInput);
                }
            }
        });

        imvSpyMatKhau.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the visible and the masked text password type. The check is
                // exact, so any other current type is switched to visible.
                if (edPKI.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    Glide.with(context).load(R.drawable.icon_spy_hide).into(imvSpyMatKhau);
                    edPKI.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    Glide.with(context).load(R.drawable.icon_spy).into(imvSpyMatKhau);
                    edPKI.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // Puts the cursor after the last character once the input type has changed. An
                // empty field is skipped.
                if (edPKI.length() > 0) {
                    edPKI.setSelection(edPKI.length());
                }
            }
        });

        // xac thuc bang luu Vina CA
        imvCheckCA.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored value decides the next state, not the image. A stored 1 means checked
                // and flips to 0. Any other value counts as unchecked and flips to 1.
                if(TienIch.layDuLieuInt(context, LUU_VINA_CA) == 1){
                    imvCheckCA.setImageResource(R.drawable.checkbox_off);
                    TienIch.luuDuLieu(context, LUU_VINA_CA, 0);
                }else{
                    imvCheckCA.setImageResource(R.drawable.checkbox_on);
                    TienIch.luuDuLieu(context, LUU_VINA_CA, 1);
                }
            }
        });
    }

    /**
     * Only fills the field. Nothing reaches the listener until the confirm button is pressed while
     * the SMS tile is the stored tile.
     */
    public void setSMSCode(String sms){
        edCode.setText(sms);
    }

    /**
     * Shows the token keypad and its keyboard, hides the code area, the timer and the Vina CA row,
     * and switches the token icon to its active image. Only clickVanTay sets the token icon back
     * to its plain image.
     */
    public void visiableMatKhauThe(){
        tokenPanelThanhToan.setVisibility(VISIBLE);
        tokenPanelThanhToan.showKeyBoardTOken();

        layoutMaXacThuc.setVisibility(GONE);
        tvTimeCount.setVisibility(GONE);
        layoutLuuYVinaCA.setVisibility(GONE);
        imvToken.setImageResource(R.drawable.ic_token_active);
    }
    
    /**
     * Same steps as visiableMatKhauThe, so a change to one likely belongs in both.
     */
    public void clickToken(){

        tokenPanelThanhToan.setVisibility(VISIBLE);
        tokenPanelThanhToan.showKeyBoardTOken();
        layoutMaXacThuc.setVisibility(GONE);
        tvTimeCount.setVisibility(GONE);
        layoutLuuYVinaCA.setVisibility(GONE);
        imvToken.setImageResource(R.drawable.ic_token_active);
    }

    /**
     * Shows the code area with only the password field inside (the SMS field and the timer are
     * hidden), plus the Vina CA checkbox row below it. The token keypad is hidden but the token
     * icon keeps its current image. Only clickVanTay returns the PKI icon to its plain image.
     */
    public void clickPKI(){
        tokenPanelThanhToan.setVisibility(GONE);

        layoutMaXacThuc.setVisibility(VISIBLE);
        tvTimeCount.setVisibility(GONE);
        edCode.setVisibility(GONE);
        layoutMatKhauPKI.setVisibility(VISIBLE);
        imvPKI.setImageResource(R.drawable.ic_xt_ca_active);
        layoutLuuYVinaCA.setVisibility(VISIBLE);
    }

    public void visiablePKI() {
    }

    /**
     * Removes the PKI tile and its padding and closes the code area and both fields inside it. The
     * goneLuuVinaCA call at the end repeats a step already done above.
     */
    public void gonePKI(){

        lnPKI.setVisibility(GONE);
        lnPaddingPKI.setVisibility(GONE);
        layoutLuuYVinaCA.setVisibility(GONE);
        layoutLuuYVinaCA.setVisibility(GONE);
        layoutMaXacThuc.setVisibility(GONE);
        edCode.setVisibility(GONE);
        layoutMatKhauPKI.setVisibility(GONE);

        goneLuuVinaCA();
    }

    public void goneLuuVinaCA(){
        layoutLuuYVinaCA.setVisibility(GONE);
    }

    /**
     * Net result of the repeated steps: the password field ends up hidden because its last
     * assignment is GONE. The whole code area, the token keypad, the timer and the Vina CA row are
     * hidden as well, and the SimCA tile is highlighted.
     */
    public void clickSIMCA(){
        edCode.setVisibility(GONE);
        layoutMatKhauPKI.setVisibility(VISIBLE);
        tvTimeCount.setVisibility(GONE);
        layoutLuuYVinaCA.setVisibility(GONE);

        edCode.setVisibility(GONE);
        layoutMatKhauPKI.setVisibility(VISIBLE);
        lnSimCA.setBackgroundResource(R.drawable.ic_xacthuc_active);

        tokenPanelThanhToan.setVisibility(GONE);
        layoutMaXacThuc.setVisibility(GONE);
        edCode.setVisibility(GONE);
        layoutMatKhauPKI.setVisibility(GONE);
    }

    /**
     * Shows the fingerprint tile and hides the input panels without checking device support.
     * initVanTay is the method that checks support.
     */
    public void visiableVanTay(){
        lnVanTay.setVisibility(VISIBLE);
        lnPaddingVanTay.setVisibility(VISIBLE);
        tokenPanelThanhToan.setVisibility(GONE);

        layoutMaXacThuc.setVisibility(GONE);
        tvTimeCount.setVisibility(GONE);
        layoutLuuYVinaCA.setVisibility(GONE);
    }

    /**
     * Opens the code area with the SMS field and the countdown label, hides the password field and
     * the token keypad, and highlights the SMS tile. It does not touch the Vina CA row, so a row
     * opened by clickPKI stays visible.
     */
    public void clickSMS(){

        tokenPanelThanhToan.setVisibility(GONE);
        layoutMaXacThuc.setVisibility(VISIBLE);
        tvTimeCount.setVisibility(View.VISIBLE);
        edCode.setVisibility(View.VISIBLE);
        layoutMatKhauPKI.setVisibility(GONE);
        lnSMS.setBackgroundResource(R.drawable.ic_xacthuc_active);

    }

    /**
     * Written only by clickListener. On API levels below 23, initVanTay replaces the fingerprint
     * tile's listener, so taps on that tile do not update this field.
     */
    private int nIndexButton;
    /**
     * Hides the seven listed tiles and their paddings, clears their highlight, and closes the code
     * area and the Vina CA row. The token keypad, the timer and the VID tile keep their current
     * state.
     */
    public void goneAll(){
        for(int i=0; i<lnXacThucs.size(); i++){
            lnXacThucs.get(i).setVisibility(GONE);
            lnPaddingXacThucs.get(i).setVisibility(GONE);

            lnXacThucs.get(i).setBackgroundResource(android.R.color.transparent);
        }
        layoutMaXacThuc.setVisibility(GONE);
        layoutLuuYVinaCA.setVisibility(GONE);
    }

    /**
     * Shared tile handler. It stores the id, clears every highlight, then calls the listener
     * method that matches the tile. A tap on the email tile has no matching branch and only stores
     * the id and clears the highlights.
     */
    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            nIndexButton = v.getId();
            for(int j=0; j<lnXacThucs.size();j++){
                lnXacThucs.get(j).setBackgroundResource(android.R.color.transparent);
            }
            // Kiem tra thong tin dang ky token
            if(xacThucListener != null && v.getId()==lnToken.getId()){
                // The registration prompt appears only when account info is loaded and reports
                // isToken 0. When accountInfor is null, the tap is forwarded to clickToken as it
                // would be for a registered token.
                if (DataFinal.accountInfor != null && DataFinal.accountInfor.isToken == 0) {
                    kiemtraDangKyToken();
                }else{
                    xacThucListener.clickToken("");
                }
            }
            // The panels are hidden after the callback returns, so any panel the callback made
            // visible is hidden again here.
            if(xacThucListener!=null && v.getId()==lnSMS.getId()){
                xacThucListener.clickSMS("");
                tokenPanelThanhToan.setVisibility(GONE);

                layoutMaXacThuc.setVisibility(GONE);
                tvTimeCount.setVisibility(GONE);
                layoutLuuYVinaCA.setVisibility(GONE);
            }
            if(xacThucListener!=null && v.getId()==lnVanTay.getId()){
                xacThucListener.clickVanTay("");
            }
            if(xacThucListener!=null && v.getId()==lnKhuonMat.getId()){
                xacThucListener.clickKhuonMat("");
            }
            if(xacThucListener!=null && v.getId()==lnPKI.getId()){
                xacThucListener.clickPKI("");
            }
            if(xacThucListener!=null && v.getId()==lnSimCA.getId()){
                xacThucListener.clickSimCA("");
            }
            if(xacThucListener!=null && v.getId()==lnVID.getId()){
                xacThucListener.clickSimCA("");
            }

            // Clears errors from an earlier confirm attempt on every tap, even when no listener is
            // set.
            edCode.setError(null);
            edPKI.setError(null);
        }
    };


    /**
     * Sets up the fingerprint option. On API 23 and above, if fingerprint is supported and a
     * finger is enrolled, it shows the tile, creates the dialog if it does not exist, and resets
     * the panels to a neutral state with the token tile visible. Without support it hides the
     * fingerprint tile instead. Below API 23 it only replaces the tile's click handler, so a tap
     * goes straight to clickVanTay with an empty string.
     */
    public void initVanTay(boolean DangXuatMoLai) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(TienIch.checkHoTroVanTay(context)&& TienIch.checkDangKyVanTay(context)){

                lnVanTay.setVisibility(VISIBLE);
                lnPaddingVanTay.setVisibility(VISIBLE);
                tvTimeCount.setVisibility(GONE);
                layoutLuuYVinaCA.setVisibility(GONE);

                // The dialog and its listener are created once per view. Whichever of this method
                // or initVanTayCayXang first runs with no dialog sets the success and cancel
                // handling for the rest of the view's life.
                if (fingerPrintDialog == null) {
                    fingerPrintDialog = new FingerPrintDialog();

                    fingerPrintDialog.setFingerPrintDialogListener(new FingerPrintDialog.FingerPrintDialogListener() {
                        @Override
                        public void onSuccess() {
                            // Success needs a stored fingerprint seed. With a seed, an OTP is
                            // generated from it and passed to clickVanTay. With a null or empty
                            // seed, the token registration dialog is shown and the flags stay as
                            // they were.
                            String seed2 = GenOtp.getSeedFP(context);
                            if (seed2 != null && !seed2.isEmpty()) {
                                sTokenInput = generateNewOtpFingerPrint();
                                if (xacThucListener != null) {
                                    xacThucListener.clickVanTay(sTokenInput);
                                }
                                bDangNhapVanTay = false;
                                onReadyIdentify = false;
                            } else {
                                showDialogAlertToken();
                            }
                        }

                        @Override
                        public void onCancel() {
                            // Cancel shows the token tile again, closes the input panels, clears
                            // the highlights, resets both flags and notifies the cancel listener
                            // if one is set.
                            lnToken.setVisibility(VISIBLE);
                            lnPaddingToken.setVisibility(VISIBLE);
                            tokenPanelThanhToan.setVisibility(GONE);

                            layoutMaXacThuc.setVisibility(GONE);
                            tvTimeCount.setVisibility(GONE);
                            for(int j=0; j<lnXacThucs.size();j++){
                                lnXacThucs.get(j).setBackgroundResource(android.R.color.transparent);
                            }
                            bDangNhapVanTay = false;
                            onReadyIdentify = false;
                            if(huyXacThucVanTayListener != null){
                                huyXacThucVanTayListener.huyVanTay();
                            }

                        }
                    });

                }

                lnToken.setVisibility(VISIBLE);
                lnPaddingToken.setVisibility(VISIBLE);
                tokenPanelThanhToan.setVisibility(GONE);
                layoutMaXacThuc.setVisibility(GONE);
                tvTimeCount.setVisibility(GONE);
                layoutLuuYVinaCA.setVisibility(GONE);
                for(int j=0; j<lnXacThucs.size();j++){
                    lnXacThucs.get(j).setBackgroundResource(android.R.color.transparent);
                }
                bDangNhapVanTay = false;
                onReadyIdentify = false;
            }else {

                lnVanTay.setVisibility(GONE);
                lnPaddingVanTay.setVisibility(GONE);

                lnToken.setVisibility(VISIBLE);
                lnPaddingToken.setVisibility(VISIBLE);
                tokenPanelThanhToan.setVisibility(GONE);
                layoutMaXacThuc.setVisibility(GONE);
                tvTimeCount.setVisibility(GONE);
                layoutLuuYVinaCA.setVisibility(GONE);


            }
        }else {
            // Replaces clickListener on the fingerprint tile for old API levels, so these taps do
            // not update nIndexButton, the highlights or the field errors.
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
     * Clears the highlights, hides every input panel and returns the PKI and token icons to their
     * plain images, then tries to show the fingerprint dialog. The dialog needs API 23 or above, a
     * false bDangNhapVanTay and a passing checkInput. checkInput returns true and the flag is only
     * ever set to false, so in practice only the API level decides.
     */
    public void clickVanTay() {
        VMLog.d("dev_log", "click van tay");
        for(int i=0; i<lnXacThucs.size(); i++){
            lnXacThucs.get(i).setBackgroundResource(android.R.color.transparent);
        }

        tokenPanelThanhToan.setVisibility(GONE);

        layoutMaXacThuc.setVisibility(GONE);
        tvTimeCount.setVisibility(GONE);
        layoutLuuYVinaCA.setVisibility(GONE);
        imvPKI.setImageResource(R.drawable.ic_xt_ca);
        imvToken.setImageResource(R.drawable.ic_token);


        VMLog.d("dev_log", "bDangNhapVanTay : " + bDangNhapVanTay);
        if (!bDangNhapVanTay) {
            if (!checkInput()) {
                return;
            }
            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // First looks for the activity as the base context of a ContextWrapper. If
                    // that cast fails, or anything else throws, the catch below tries again with
                    // the context itself cast to the activity.
                    FragmentManager fm = ((FragmentActivity) ((ContextWrapper) context).getBaseContext()).getSupportFragmentManager();
                    fingerPrintDialog.show(fm, "dialog");
                }

            } catch (Exception e) {
                // A second failure is only logged, so the dialog does not appear and no error
                // reaches the user. If initVanTay found no fingerprint support, fingerPrintDialog
                // was never created, and both attempts end here.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        FragmentManager fm1 = ((FragmentActivity) context).getSupportFragmentManager();
                        fingerPrintDialog.show(fm1, "dialog");
                    }
                } catch (Exception x) {
                    VMLog.d("dev_log", "fingerPrintDialog showException11 : " + x.getMessage());
                }
                VMLog.d("dev_log", "fingerPrintDialog showException : " + e.getMessage());
            }
        }
    }

    /**
     * Gate for the fingerprint dialog. It returns true, so it never blocks the dialog.
     */
    public boolean checkInput(){
        return true;
    }

    public void hideLayoutLuuYVinaCA(){
        layoutLuuYVinaCA.setVisibility(View.GONE);
    }


    /**
     * Reads the fingerprint seed again and generates the OTP from it, passing an empty first
     * argument to GenOtp.getOTP. Both callers check that the seed is non-empty before calling.
     */
    private String generateNewOtpFingerPrint() {
        String seed2 = GenOtp.getSeedFP(context);
        VMLog.d("dev_log", "generateNewOtpFingerPrint");
        return GenOtp.getOTP("", seed2);
    }

    // ham kiem tra dang ky token
    private void kiemtraDangKyToken() {
        // Shown when a tap on the token tile finds no registered token. The dialog is not
        // cancelable, and its only button opens the token screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false)
                .setMessage(context.getString(R.string.chua_dang_ky_token))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        context.startActivity(new Intent(context, GiaoDienToken.class));
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Plain message dialog whose single button only closes it.
     */
    private void showDialogAlert2(String noidung) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false)
                .setMessage(noidung)
                .setPositiveButton(context.getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Like kiemtraDangKyToken but with a Cancel button that only closes the dialog. It is shown
     * when fingerprint succeeds but no seed is stored.
     */
    private void showDialogAlertToken() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false)
                .setMessage(context.getString(R.string.title_chua_dk_token))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        context.startActivity(new Intent(context, GiaoDienToken.class));
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), null);

        AlertDialog alert11 = builder.create();
        alert11.show();
    }


    /**
     * Reuses the single LoadingScreen instance, so repeated calls show the same dialog again.
     */
    public void showLoadingScreen() {
        VMLog.d(getClass().getCanonicalName(), "showLoadingScreen");
        if (loadingScreen == null) {
            loadingScreen = new LoadingScreen(context);
        }
        loadingScreen.show();
    }

    /**
     * Does nothing if the screen was never created or is already hidden.
     */
    public void hideLoadingScreen() {
        VMLog.d(getClass().getCanonicalName(), "showLoadingScreen");
        if(loadingScreen == null) {
            return;
        }
        if (loadingScreen.isShowing()) {
            loadingScreen.dismiss();
        }
    }

    // xac thuc van tay, an token
    public void initVanTayCayXang(boolean DangXuatMoLai) {
        // Variant of initVanTay that keeps the token tile hidden in every branch, so fingerprint
        // is the only option it shows when supported. Its cancel handler also hides the token tile
        // and does not call HuyXacThucVanTayListener. initUI already runs initVanTay, so on a
        // device with support the dialog already exists when this runs. In that case the handlers
        // below are not installed, and initVanTay's handlers stay in effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(TienIch.checkHoTroVanTay(context)&& TienIch.checkDangKyVanTay(context)){

                lnVanTay.setVisibility(VISIBLE);
                lnPaddingVanTay.setVisibility(VISIBLE);
                tvTimeCount.setVisibility(GONE);
                layoutLuuYVinaCA.setVisibility(GONE);

                if (fingerPrintDialog == null) {
                    fingerPrintDialog = new FingerPrintDialog();

                    fingerPrintDialog.setFingerPrintDialogListener(new FingerPrintDialog.FingerPrintDialogListener() {
                        @Override
                        public void onSuccess() {
                            String seed2 = GenOtp.getSeedFP(context);
                            if (seed2 != null && !seed2.isEmpty()) {
                                sTokenInput = generateNewOtpFingerPrint();
                                if (xacThucListener != null) {
                                    xacThucListener.clickVanTay(sTokenInput);
                                }
                                bDangNhapVanTay = false;
                                onReadyIdentify = false;
                            } else {
                                showDialogAlertToken();
                            }
                        }

                        @Override
                        public void onCancel() {
                            lnToken.setVisibility(GONE);
                            lnPaddingToken.setVisibility(GONE);
                            tokenPanelThanhToan.setVisibility(GONE);

                            layoutMaXacThuc.setVisibility(GONE);
                            tvTimeCount.setVisibility(GONE);
                            for(int j=0; j<lnXacThucs.size();j++){
                                lnXacThucs.get(j).setBackgroundResource(android.R.color.transparent);
                            }
                            bDangNhapVanTay = false;
                            onReadyIdentify = false;
                            // an du lieu khong su dung sinh trac hoc
                            lnToken.setVisibility(GONE);
                            lnPaddingToken.setVisibility(GONE);
                            tokenPanelThanhToan.setVisibility(GONE);

                            layoutMaXacThuc.setVisibility(GONE);
                            tvTimeCount.setVisibility(GONE);
                            layoutLuuYVinaCA.setVisibility(GONE);
                        }
                    });

                }

                // Hides the token tile and its keypad along with the other panels. The no-support
                // branch below also hides the fingerprint tile, which leaves neither tile visible.
                lnToken.setVisibility(GONE);
                lnPaddingToken.setVisibility(GONE);
                tokenPanelThanhToan.setVisibility(GONE);
                layoutMaXacThuc.setVisibility(GONE);
                tvTimeCount.setVisibility(GONE);
                layoutLuuYVinaCA.setVisibility(GONE);
                for(int j=0; j<lnXacThucs.size();j++){
                    lnXacThucs.get(j).setBackgroundResource(android.R.color.transparent);
                }
                bDangNhapVanTay = false;
                onReadyIdentify = false;
            }else {

                lnVanTay.setVisibility(GONE);
                lnPaddingVanTay.setVisibility(GONE);

                lnToken.setVisibility(GONE);
                lnPaddingToken.setVisibility(GONE);
                tokenPanelThanhToan.setVisibility(GONE);
                layoutMaXacThuc.setVisibility(GONE);
                tvTimeCount.setVisibility(GONE);
                layoutLuuYVinaCA.setVisibility(GONE);


            }
        }else {
            // Same fallback for old API levels as in initVanTay: it replaces clickListener on the
            // fingerprint tile.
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

    public void goneVID(){

    }

    public void visiableVID(){

    }
}
