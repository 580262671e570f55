/*
 * Shows a full-screen dialog that puts a detail string into an HTML asset template, and lets the
 * user send that detail to an email address or file a complaint about it. The detail travels in
 * the fragment arguments, is restored in onCreate and is put into the template at the end of
 * onViewCreated. sEmail is state shared by both click handlers. onViewCreated seeds it from the
 * account when an address is on record, or leaves it empty and shows an input box. Each handler
 * rereads the box while it is visible, checks the address and passes the result to the listener
 * given through setListener.
 */
package com.cynelin.vivimass.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.common.VVCommon;

import java.io.IOException;
import java.io.InputStream;

public class DialogDetailsInquiry extends DialogFragment {
    private WebView wvContent;
    private RelativeLayout rlBack;
    /**
     * The listener is kept only in this field and is not in the arguments, so after the system
     * re-creates the dialog it stays null until setListener is called again. Both handlers check
     * it for null.
     */
    private DialogDetailsInquiry_Listener listener;
    private String TAG = "appdev";
    private EditText edContent, edtInputEmail;
    /**
     * sEmail starts as the empty string, so the isEmpty checks in the handlers never meet null.
     */
    private String sContent, sEmail = "";
    private LinearLayout llKhieuNai;
    View rootView;

    /**
     * The system re-creates a shown dialog (rotation, process restore) through this constructor;
     * onCreate then takes sContent back from the arguments.
     */
    public DialogDetailsInquiry() {
    }

    /**
     * Putting sContent into the arguments as well as the field is what lets a re-created instance
     * get the same detail back.
     */
    public DialogDetailsInquiry(String sContent) {
        this.sContent = sContent;
        Bundle args = new Bundle();
        args.putString("sContent", sContent);
        setArguments(args);
    }

    public DialogDetailsInquiry_Listener getListener() { return listener; }

    public void setListener(DialogDetailsInquiry_Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws IllegalStateException when no arguments were set, so the
        // no-argument constructor alone is not enough to show this dialog.
        sContent = requireArguments().getString("sContent");
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature has to run before content is set on the window, and here that is
        // before the view from onCreateView is attached.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window needs this flag for the setStatusBarColor call below to take effect.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog.getWindow().setBackgroundDrawableResource(R.color.action_bar_color);
        dialog.getWindow().setStatusBarColor(getResources().getColor(R.color.action_bar_color));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_detail_inquiry, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A tap on the root that no child handles closes the dialog.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        edtInputEmail = (EditText) rootView.findViewById(R.id.dialog_sao_ke_ed_input_email);
        llKhieuNai = (LinearLayout) rootView.findViewById(R.id.dialog_sao_ke_ll_khieu_nai_content);
        rlBack = (RelativeLayout) rootView.findViewById(R.id.rlBack);
        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView title = (TextView) rootView.findViewById(R.id.dialog_huong_dan_nap_tien_tv_title);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        wvContent = (WebView) rootView.findViewById(R.id.dialog_huong_dan_nap_tien_tv_content);
        wvContent.getSettings().setSupportZoom(false);
        wvContent.getSettings().setBuiltInZoomControls(false);
        wvContent.getSettings().setDisplayZoomControls(false);

        sEmail = "";
        final TextView tvSendMail = (TextView) rootView.findViewById(R.id.sendmail);
        // TienIch.bCaNhan picks the source: when it is true, accountInfor.email is used, otherwise
        // walletLoginEmail. The box is hidden only when the chosen field is non-null and
        // non-empty. For example, bCaNhan false with walletLoginEmail set and email empty still
        // takes this branch.
        if ((TienIch.bCaNhan && DataFinal.accountInfor != null && DataFinal.accountInfor.email != null && !DataFinal.accountInfor.email.isEmpty())
                || (!TienIch.bCaNhan && DataFinal.accountInfor != null && DataFinal.accountInfor.walletLoginEmail != null && !DataFinal.accountInfor.walletLoginEmail.isEmpty())) {
            edtInputEmail.setVisibility(View.GONE);
            tvSendMail.setVisibility(View.VISIBLE);
            String sEmaiAcc = DataFinal.accountInfor.email;
            if (!TienIch.bCaNhan) {
                sEmaiAcc = DataFinal.accountInfor.walletLoginEmail;
            }
            tvSendMail.setText(getContext().getString(R.string.gui_ve) + " " + sEmaiAcc);
            sEmail = sEmaiAcc;
        } else {
            sEmail = "";
            // With no address on the account, the input box and the send label are both shown, and
            // the label changes to the gui_ve_mail text.
            edtInputEmail.setVisibility(View.VISIBLE);
            tvSendMail.setVisibility(View.VISIBLE);
            tvSendMail.setText(getContext().getString(R.string.gui_ve_mail));
        }
        tvSendMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                VMLog.d(TAG, "tvSendMail.setOnClickListener1");
                // An address taken from the account wins. The box is read on every tap while it
                // is shown.
                if (edtInputEmail.getVisibility() == View.VISIBLE)
                    sEmail = edtInputEmail.getText().toString().trim();
                VMLog.d(TAG, "tvSendMail.setOnClickListener2");
                // isEmpty is checked first, so VVCommon.isEmail is never given an empty address.
                if (!sEmail.isEmpty() && VVCommon.isEmail(sEmail)) {
                    VMLog.d(TAG, "tvSendMail.setOnClickListener3");
                    // When there is no listener, a valid address leads to nothing and no error is
                    // shown.
                    if (listener != null)
                        listener.suKienChonGuiMail(sContent, sEmail);
                } else {
                    edtInputEmail.setError(getContext().getString(R.string.kiem_tra_email));
                }
            }
        });

        edContent = (EditText) rootView.findViewById(R.id.dialog_sao_ke_ed_khieu_nai_content);
        final TextView btnShowKhieuNai = (TextView) rootView.findViewById(R.id.dialog_sao_ke_btn_gui_khieu_nai);
        btnShowKhieuNai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the panel hides this toggle, moves focus into the complaint box and asks
                // for the soft keyboard.
                if (llKhieuNai.getVisibility() == View.GONE) {
                    btnShowKhieuNai.setVisibility(View.GONE);
                    llKhieuNai.setVisibility(View.VISIBLE);
                    llKhieuNai.requestFocus();
                    // The box is made focusable before requestFocus, because requestFocus is
                    // refused by a view that cannot take focus.
                    edContent.setFocusable(true);
                    edContent.setFocusableInTouchMode(true);
                    edContent.requestFocus();
                    InputMethodManager imm = (InputMethodManager) DialogDetailsInquiry.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edContent, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    llKhieuNai.setVisibility(View.GONE);
                }
            }
        });

        ImageView btnSend = (ImageView) rootView.findViewById(R.id.dialog_sao_ke_btn_send_khieu_nai);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The complaint text is checked before the email and is not trimmed, so text made
                // only of spaces passes.
                if (edContent.getText().toString().isEmpty()) {
                    edContent.setError(getContext().getString(R.string.nhap_nd_khieu_nai));
                } else {
                    // When there is no listener, neither the text nor the email is checked past
                    // this point and nothing is sent.
                    if (listener != null) {
                        String sContentKhieuNai = edContent.getText().toString();
                        // This shares sEmail with the send-mail handler; both read the box while it
                        // is shown.
                        if (edtInputEmail.getVisibility() == View.VISIBLE)
                            sEmail = edtInputEmail.getText().toString().trim();
                        if (!sEmail.isEmpty() && VVCommon.isEmail(sEmail)) {
                            String sId = "";
                            String sDienThoai = "";
                            String sMessage = "";
                            // Sender details come from accountInfor when it exists, otherwise from
                            // dataTheDaNang. If neither exists, sMessage stays empty and
                            // String.format returns an empty string, ignoring its arguments.
                            if (DataFinal.accountInfor != null) {
                                sId = DataFinal.accountInfor.nameAlias;
                                sDienThoai = DataFinal.accountInfor.phone;
                                // The template has five %s slots, filled in this order: sender id,
                                // email, phone, complaint text and the original sContent. They are
                                // joined with <br/> so the receiver can show them as HTML.
                                sMessage = getContext().getString(R.string.title_nguoi_gui) + ": %s" +
                                        "<br/>Email: %s" +
                                        "<br/>SDT: %s" +
                                        "<br/>" + getContext().getString(R.string.title_khieu_nai) + ": %s" +
                                        "<br/>%s";
                            } else if (DataFinal.dataTheDaNang != null) {
                                // The phone is copied only when it is non-null, so a missing one
                                // keeps the empty default.
                                sId = DataFinal.dataTheDaNang.getIdVid();
                                if (DataFinal.dataTheDaNang.getDienThoai() != null)
                                    sDienThoai = DataFinal.dataTheDaNang.getDienThoai();
                                sMessage = getContext().getString(R.string.title_nguoi_gui) + ": %s" +
                                        "<br/>Email: %s" +
                                        "<br/>SDT: %s" +
                                        "<br/>" + getContext().getString(R.string.title_khieu_nai) + ": %s" +
                                        "<br/>%s";
                            }
                            sMessage = String.format(sMessage,
                                    sId,
                                    sEmail,
                                    sDienThoai,
                                    sContentKhieuNai,
                                    sContent);
                            listener.suKienChonGuiKhieuNai(sMessage);
                        } else {
                            edtInputEmail.setError(getContext().getString(R.string.kiem_tra_email));
                        }
                    }
                }
            }
        });

        try {
            // The template asset is fixed, and only the detail changes from one showing to the
            // next.
            InputStream is = getContext().getAssets().open("gioithieu/" + "content_chungthu" + ".html");
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String unencodedHtml = new String(buffer);
            // replace works on the literal text detail_content, not on a regex, and substitutes
            // every occurrence.
            unencodedHtml = unencodedHtml.replace("detail_content", sContent);

            wvContent.loadDataWithBaseURL(null, unencodedHtml, "text/html", "UTF-8", null);
        } catch (IOException e) {
            e.printStackTrace();
            // If the asset cannot be opened or read, the raw sContent is loaded as the page
            // without the template.
            wvContent.loadDataWithBaseURL(null, sContent, "text/html", "UTF-8", null);
        }
    }

    /**
     * suKienChonGuiMail receives the raw detail and the checked address. suKienChonGuiKhieuNai
     * receives the formatted complaint message.
     */
    public interface DialogDetailsInquiry_Listener {
        public void suKienChonGuiMail(String sContent, String sEmail);

        public void suKienChonGuiKhieuNai(String data);
    }

    /**
     * Gson serializes the public fields of this object by reflection, so toString yields a JSON
     * object in which VMApp defaults to 1.
     */
    public static class SendMailSaoKe {
        public int  VMApp = 1;
        public String tieuDe;
        public String noiDung;
        public String sendTo;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
