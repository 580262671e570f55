/*
 * Shows a full-screen help page loaded from HTML files in the app's assets into a WebView, with
 * the title and starting page chosen by loaiDialog. onCreate sets the translucent style,
 * onCreateDialog adjusts the window, onCreateView inflates the layout and stores it in rootView,
 * and onViewCreated then uses that field to wire the close button, progress bar and WebView
 * clients. Link clicks inside the page are intercepted: some open the top-up screen or report a
 * numeric code to the DialogHuongDanListener and reload a local guide, and the rest fall through
 * to normal WebView navigation.
 */
package com.cynelin.vivimass.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.VMLog;

import java.io.IOException;
import java.io.InputStream;

public class DialogHuongDanNapTien extends DialogFragment {
    /**
     * Set by onCreateView and read by onViewCreated, which the fragment lifecycle runs afterwards,
     * so the field is filled before use.
     */
    View rootView;
    private WebView tvContent;
    private ProgressBar progress;
    /**
     * Checked and then reset to false after each page finishes; when true and the finished page is
     * about:blank, the dialog's starting guide is reloaded.
     */
    private boolean onBackPress = false; // check onBackPress dialog
    /**
     * Values for loaiDialog; any value other than 1 to 4 is handled like HD_NAP_TIEN and shows the
     * top-up guide.
     */
    public static final int HD_NAP_TIEN = 0;
    public static final int VE_PHIM = 1;
    public static final int DK_DKSD = 2;
    public static final int VE_MAY_BAY = 3;
    public static final int HD_LOGIN = 4;
    private DialogHuongDanListener huongDanListener = null;
    int loaiDialog;

    /**
     * Leaves loaiDialog at 0 and the listener null, so a dialog built this way shows the top-up
     * guide and reports no link clicks.
     */
    public DialogHuongDanNapTien() {
    }

    public DialogHuongDanNapTien(DialogHuongDanListener listener, int loaiDialog) {
        this.huongDanListener = listener;
        this.loaiDialog = loaiDialog;
    }

    public interface DialogHuongDanListener{
        /**
         * Receives a code for the link clicked: 1 to 4 in the top-up guide (nap_vi_tu_the,
         * muon-tien, chuyen-tien, tang-qua), and 1 for nap-vi in the login guide.
         */
        void clickOnWebViewListener(int loaiNapTien);
    }
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progress = rootView.findViewById(R.id.dialog_huong_dan_nap_tien_pb_loading);
        // The range of 0 to 100 matches the newProgress values that the WebChromeClient passes in.
        progress.setMax(100);
        progress.setProgress(0);

        rootView.findViewById(R.id.dialog_huong_dan_nap_tien_ib_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        TextView tvTitle = rootView.findViewById(R.id.dialog_huong_dan_nap_tien_tv_title);
        // HD_NAP_TIEN keeps the title from the layout; only the other types replace it.
        if (loaiDialog == VE_PHIM){
            tvTitle.setText("Hướng dẫn đặt chỗ, mua vé phim");
        }else if (loaiDialog == DK_DKSD){
            tvTitle.setText("Điều khoản - Chính sách");
        }else if (loaiDialog == VE_MAY_BAY){
            tvTitle.setText("Hướng dẫn đặt mua vé máy bay");
        }else if (loaiDialog == HD_LOGIN){
            tvTitle.setText("Hướng dẫn  ");
            tvTitle.setGravity(Gravity.CENTER);
        }

        tvContent = rootView.findViewById(R.id.dialog_huong_dan_nap_tien_tv_content);
        tvContent.getSettings().setSupportZoom(true);
        tvContent.getSettings().setBuiltInZoomControls(true);
        tvContent.getSettings().setDisplayZoomControls(false); // false tắt đi 2 nút zoom
        tvContent.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                VMLog.d("DialogHuongDanNapTien", "shouldOverrideUrlLoading url : " + url + ",load dialog: " + loaiDialog);
                // Runs before the listener check, so in the login guide a nap-vi link opens the
                // top-up activity even with no listener; with a listener, the same link also
                // reaches the HD_LOGIN branch below and reports code 1.
                if (loaiDialog == HD_LOGIN && url.contains("nap-vi")){
                    VMLog.d("HD_LOGIN", "HD_LOGIN nap-vi");
                    Intent intent = new Intent();
                    intent.setClassName("com.cynelin.vivimass", "com.cynelin.vivimass.activity.GiaoDienNapTien");
                    startActivity(intent);
                }
                if(huongDanListener != null){
                    VMLog.d("HD_LOGIN", "HD_LOGIN1");
                    // Matching is by substring and the first hit wins, e.g. a URL containing both
                    // "muon-tien" and "chuyen-tien" reports 2.
                    if (loaiDialog == HD_NAP_TIEN){
                        VMLog.d("HD_LOGIN", "HD_LOGIN2");
                        if (url.contains("nap_vi_tu_the")){
                            huongDanListener.clickOnWebViewListener(1);
                            loadDataWeb(tvContent, "hd_nap_tien_tai_khoan.html");
                            return true;
                        }else if (url.contains("muon-tien")){
                            huongDanListener.clickOnWebViewListener(2);
                            loadDataWeb(tvContent, "huongdannhd_nap_tien_tai_khoanaptien.html");
                            return true;
                        }else if (url.contains("chuyen-tien")){
                            huongDanListener.clickOnWebViewListener(3);
                            loadDataWeb(tvContent, "hd_nap_tien_tai_khoan.html");
                            return true;
                        }else if (url.contains("tang-qua")){
                            huongDanListener.clickOnWebViewListener(4);
                            loadDataWeb(tvContent, "hd_nap_tien_tai_khoan.html");
                            return true;
                        }
                    }else if (loaiDialog == HD_LOGIN){
                        VMLog.d("HD_LOGIN", "HD_LOGIN");
                        if (url.contains("nap-vi")){
                            VMLog.d("HD_LOGIN", "HD_LOGIN nap-vi");
                            huongDanListener.clickOnWebViewListener(1);
                            loadDataWeb(tvContent, "hd_nap_tien_tai_khoan.html");
                            return true;
                        }
                    }else if (url.contains("hd_nap_tien_tai_khoan")){
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // With no listener the WebView follows the link itself, apart from the activity
                // launched above.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);

                // The list of guides here mirrors the initial load at the end of onViewCreated, so
                // a change to one needs the same change in the other.
                if (onBackPress && url.contains("about:blank")){
                    if (loaiDialog == VE_PHIM) loadDataWeb(tvContent, "huongdandatvephim.html");
                    else if (loaiDialog == DK_DKSD) loadDataWeb(tvContent, "dieukhoanchinhsach.html");
                    else if (loaiDialog == HD_LOGIN) loadDataWeb(tvContent, "gioithieu/hd_dang_nhap_vi.html");
                    else if (loaiDialog == VE_MAY_BAY) loadDataWeb(tvContent, "huongdandatvemaybay.html");
                    else                                loadDataWeb(tvContent, "hd_nap_tien_tai_khoan.html");
                }
                onBackPress = false;
            }
        });

        tvContent.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progress.setProgress(newProgress);
            }
        });
        // Loads the first page only after both clients are set, so its progress and finish
        // callbacks reach them.
        if (loaiDialog == VE_PHIM) loadDataWeb(tvContent, "huongdandatvephim.html");
        else if (loaiDialog == DK_DKSD) loadDataWeb(tvContent, "dieukhoanchinhsach.html");
        else if (loaiDialog == HD_LOGIN) loadDataWeb(tvContent, "gioithieu/hd_dang_nhap_vi.html");
        else if (loaiDialog == VE_MAY_BAY) loadDataWeb(tvContent, "huongdandatvemaybay.html");
        else                                loadDataWeb(tvContent, "hd_nap_tien_tai_khoan.html");
    }

    /**
     * Treats url as an asset path, e.g. "gioithieu/hd_dang_nhap_vi.html", reads it into a buffer
     * sized by available() with a single read(), decodes it with the platform default charset and
     * shows it with no base URL. On an IOException the stack trace is printed and the WebView
     * keeps whatever it showed before.
     */
    public void loadDataWeb(WebView webview, String url){
        try {
            InputStream is = getContext().getAssets().open(url);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            webview.loadDataWithBaseURL(null, new String(buffer), "text/html", "UTF-8", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateDialog, so the dialog is built with this translucent, title-less
        // theme.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This local Dialog shadows the rootView View field; the field itself is set in
        // onCreateView.
        Dialog rootView = super.onCreateDialog(savedInstanceState);
        rootView.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Needed for setStatusBarColor below to take effect.
        rootView.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        rootView.getWindow().setBackgroundDrawableResource(R.color.action_bar_color);
        rootView.getWindow().setStatusBarColor(getResources().getColor(R.color.action_bar_color));
        return rootView;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_huong_dan_nap_tien, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A tap on the root layout outside its child views closes the dialog.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        this.rootView = rootView;
        return rootView;
    }
}
