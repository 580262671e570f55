/*
 * Shows a full-screen dialog that loads the HTML asset named by assetFile into a WebView. When an
 * account exists and the asset name contains hd_quang_cao_vi, it also shows a second tab with the
 * account's avatar and QR code. assetFile is carried in the fragment arguments and restored in
 * onCreate. onViewCreated wires the tabs, the WebView clients and the QR long-press, then calls
 * loadDataWeb and picks the starting tab. The WebView client catches two kinds of link: one
 * replaces this dialog with DialogHuongDanNapTien, the other opens an external page. When
 * onBackPress is set and a blank page finishes loading, the client loads the asset again.
 */
package com.cynelin.vivimass.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.network.NetworkRequest;

import java.io.IOException;
import java.io.InputStream;

public class DialogGioiThieu extends DialogFragment {

    /**
     * A new DialogHuongDanNapTien is created each time a guide link is caught, and this field
     * holds the most recent one.
     */
    DialogHuongDanNapTien dialogHdNapTien;
    View rootView;
    private ProgressBar progress;
    private DialogGioiThieuListener huongDanListener;
    private WebView tvContent;
    private RelativeLayout rlBack;
    /**
     * While this is true, a finished about:blank load makes the asset load again. onPageFinished
     * clears it after every finished load.
     */
    private boolean onBackPress = false;
    /**
     * Asset path without the .html suffix; loadDataWeb adds the suffix.
     */
    private String assetFile;
    private TextView tvUsername;
    private TextView tvMyQR;
    private TextView tvHuongDan;

    private ImageView imvQRCode;
    private ImageView imvAvatar;
    private LinearLayout lnQrCode;


    /**
     * The system re-creates a shown dialog (rotation, process restore) through this constructor;
     * onCreate then takes assetFile back from the arguments.
     */
    public DialogGioiThieu() {
    }

    /**
     * Only assetFile goes into the arguments. huongDanListener stays in its field alone and is
     * null in an instance the system re-creates.
     */
    public DialogGioiThieu(DialogGioiThieuListener huongDanListener, String assetFile) {
        this.huongDanListener = huongDanListener;
        this.assetFile = assetFile;
        Bundle args = new Bundle();
        args.putString("assetFile", assetFile);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when no arguments were set, so the constructor that takes
        // assetFile has to be the one used.
        assetFile = requireArguments().getString("assetFile");
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature is requested before any content reaches the window, which the
        // Dialog API requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog.getWindow().setBackgroundDrawableResource(R.color.action_bar_color);
        dialog.getWindow().setStatusBarColor(getResources().getColor(R.color.action_bar_color));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_gioi_thieu, container, false);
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
        VMLog.d("appdev", "gioi thieu assetFile : " + assetFile);
        tvUsername = (TextView) rootView.findViewById(R.id.tv_username);
        tvMyQR = (TextView) rootView.findViewById(R.id.tv_my_qrcode);
        tvHuongDan = (TextView) rootView.findViewById(R.id.tv_huong_dan);
        lnQrCode = (LinearLayout) rootView.findViewById(R.id.ln_qrcode);

        imvAvatar = (ImageView) rootView.findViewById(R.id.imv_avatar);
        imvQRCode = (ImageView) rootView.findViewById(R.id.imv_qrcode);

        progress = (ProgressBar) rootView.findViewById(R.id.progress);
        // The bar runs from 0 to 100, the same range as the newProgress values the WebChromeClient
        // reports further down.
        progress.setMax(100);
        progress.setProgress(0);

        ImageView imvBack = (ImageView) rootView.findViewById(R.id.dialog_huong_dan_nap_tien_btn_back);
        imvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rlBack = (RelativeLayout) rootView.findViewById(R.id.rlBack);
        // Switches to the QR tab. The selected tab gets a transparent background and white text,
        // and the other tab gets the filter drawable and black text. Without an account the tap is
        // ignored.
        tvMyQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DataFinal.accountInfor == null)
                    return;
                tvMyQR.setBackgroundResource(android.R.color.transparent);
                tvMyQR.setTextColor(Color.WHITE);
                tvHuongDan.setBackgroundResource(R.drawable.inquiry_btn_filter);
                tvHuongDan.setTextColor(Color.BLACK);
                lnQrCode.setVisibility(View.VISIBLE);
                tvContent.setVisibility(View.GONE);
            }
        });

        tvHuongDan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an account, or for an asset without hd_quang_cao_vi, the tap dismisses
                // the dialog. dismiss does not return early, so the tab styling below runs in both
                // cases.
                if (DataFinal.accountInfor == null || !assetFile.contains("hd_quang_cao_vi")) {
                    dismiss();
                }
                tvHuongDan.setBackgroundResource(android.R.color.transparent);
                tvHuongDan.setTextColor(Color.WHITE);
                tvMyQR.setBackgroundResource(R.drawable.inquiry_btn_filter);
                tvMyQR.setTextColor(Color.BLACK);
                lnQrCode.setVisibility(View.GONE);
                tvContent.setVisibility(View.VISIBLE);
            }
        });

        // Assets whose names contain either of these two markers get a different label on the
        // guide tab.
        if (assetFile.contains("hd_gioi_thieu_qr_yte") || assetFile.contains("gioi_thieu_giao_dich_qr")) {
            tvHuongDan.setText(getString(R.string.place_register_show_mess_title_gioi_thieu));
        }

        // Pinch zoom works, but the on-screen zoom buttons are hidden. JavaScript is enabled for
        // the asset pages.
        tvContent = (WebView) rootView.findViewById(R.id.dialog_huong_dan_nap_tien_tv_content);
        tvContent.getSettings().setSupportZoom(true);
        tvContent.getSettings().setBuiltInZoomControls(true);
        tvContent.getSettings().setDisplayZoomControls(false);
        tvContent.getSettings().setJavaScriptEnabled(true);
        tvContent.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
                // The asset is loaded again only when a blank page finishes while onBackPress is
                // true. Because the flag is cleared after every finished load, this happens once
                // per setting of the flag.
                if (onBackPress && url.contains("about:blank")) {
                    loadDataWeb(tvContent);
                }
                onBackPress = false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are matched by substring. A guide link dismisses this dialog, and any
                // exception from dismiss is swallowed so the next step still runs. It then shows
                // DialogHuongDanNapTien with type 0 and an empty listener through the parent
                // fragment manager.
                if (url.contains("huong-dan-nap-tien")) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                    }
                    dialogHdNapTien = new DialogHuongDanNapTien(new DialogHuongDanNapTien.DialogHuongDanListener() {
                        @Override
                        public void clickOnWebViewListener(int typeHuongDanNapTien) {

                        }
                    }, 0);
                    dialogHdNapTien.show(getParentFragmentManager(), "nt");
                } else if (url.contains("facebook.com/examplepage")) {
                    try {
                        Intent faceIntent = newFacebookIntent(requireContext().getPackageManager(), "https://www.facebook.com/examplepage");
                        startActivity(faceIntent);
                    } catch (Exception e) {
                        Uri toLaunch = Uri.parse("https://www.facebook.com/examplepage/?fref=ts");
                        Intent intent = new Intent(Intent.ACTION_VIEW, toLaunch);
                        startActivity(intent);
                    }
                }
                // The superclass result is returned here even for the links handled above. By
                // default that is false, so the WebView goes on loading the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        tvContent.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progress.setProgress(newProgress);
            }
        });
        // The page is loaded before the starting tab is chosen, so the web content is ready if the
        // user switches to it.
        loadDataWeb(tvContent);

        // This is the same test the guide tab uses. When it holds, the QR tab is hidden, imvRight
        // is shown and only the web page is visible; otherwise the dialog opens on the QR tab.
        if (DataFinal.accountInfor == null || !assetFile.contains("hd_quang_cao_vi")) {
            tvHuongDan.setBackgroundResource(android.R.color.transparent);
            tvHuongDan.setTextColor(Color.WHITE);
            tvMyQR.setVisibility(View.GONE);
            rootView.findViewById(R.id.imvRight).setVisibility(View.VISIBLE);
            lnQrCode.setVisibility(View.GONE);
            tvContent.setVisibility(View.VISIBLE);
        } else {
            lnQrCode.setVisibility(View.VISIBLE);
            tvContent.setVisibility(View.GONE);
            tvUsername.setText(DataFinal.accountInfor.nameAlias);
            String linkAvatar = DataFinal.accountInfor.avatar;
            // For an id that starts with fb_ or gg_, avatar is used as given. For any other id,
            // avatar is formatted into NetworkRequest's image link. For example, id "123" with
            // avatar "a.png" loads getLINK_LOAD_IMAGE formatted with "a.png".
            if (!DataFinal.accountInfor.id.startsWith("fb_") && !DataFinal.accountInfor.id.startsWith("gg_")) {
                linkAvatar = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(), DataFinal.accountInfor.avatar);
            }
            Glide.with(requireContext()).load(linkAvatar).into(imvAvatar);
            Glide.with(requireContext()).load(DataFinal.accountInfor.linkQR).into(imvQRCode);
        }
        // A long press asks for confirmation before TienIch.taiFileDinhKem is called with the QR
        // link. Returning false leaves the long press unconsumed.
        imvQRCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                VMLog.d("appdev", "imvQRCode click qr code");
                showConfirmLoginAlertDialog(getString(R.string.luu_anh_vao_dt),
                        getString(R.string.luu_thong_tin_nha_tuyen_dung),
                        getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TienIch.taiFileDinhKem(DataFinal.accountInfor.linkQR, requireContext());
                            }
                        });
                return false;
            }
        });
    }


    /**
     * The alert cannot be cancelled, so only its two buttons close it, and the negative button
     * does nothing more. title is shown as the message, not as a title bar.
     */
    public void showConfirmLoginAlertDialog(String title, String posLabel, String negLabel, DialogInterface.OnClickListener onPosButtonClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setCancelable(false);
        builder.setMessage(title)
                .setPositiveButton(posLabel, onPosButtonClickListener)
                .setNegativeButton(negLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public static Intent newFacebookIntent(PackageManager pm, String url) {
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Reads assetFile plus .html into memory and loads it into the given WebView with a null base
     * URL. An IOException is only printed, and the WebView keeps whatever it showed before.
     */
    public void loadDataWeb(WebView tvContent) {
        try {
            InputStream is = getContext().getAssets().open(assetFile + ".html");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String sContent = new String(buffer);
            // Placeholders are filled only for the huong_dan_sao_ke asset. change_user becomes the
            // account id, and change_email becomes the account email, or the title_email_cua_ban
            // string when the email is null or empty.
            if (assetFile.equals("gioithieu/huong_dan_sao_ke")) {
                if (DataFinal.accountInfor.id != null) {
                    sContent = sContent.replaceAll("change_user", DataFinal.accountInfor.id);
                }
                if (DataFinal.accountInfor.email != null && !DataFinal.accountInfor.email.isEmpty()) {
                    sContent = sContent.replaceAll("change_email", DataFinal.accountInfor.email);
                } else {
                    sContent = sContent.replaceAll("change_email", getString(R.string.title_email_cua_ban));
                }
            }
            VMLog.d("appdev", "load sContent : " + sContent);
            tvContent.loadDataWithBaseURL(null, sContent, "text/html", "UTF-8", null);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Callback type passed to the constructor together with the asset name.
     */
    public interface DialogGioiThieuListener {
        public void clickOnWebViewListener(int typeDangKy);
    }

    public interface DenSaoKeLinstener {
    }

}
