/*
 * Shows a QR image full screen on a black background, loaded through Glide from either a full
 * "http" address or a server image-link template. Tapping the background layout or the close icon
 * dismisses the dialog, while taps on the image itself are absorbed. The download icon first asks
 * for confirmation, then hands the original qrUrl string, not the built URL, to
 * TienIch.taiFileDinhKem.
 */
package com.cynelin.vivimass.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.network.NetworkRequest;

public class DialogZoomQR extends Dialog {
    public DialogZoomQR(final Context context, final String qrUrl) {
        super(context, android.R.style.Theme);
        // Must come before setContentView, because feature requests are rejected once content
        // exists.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        this.getWindow().setBackgroundDrawableResource(android.R.color.black);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setContentView(R.layout.dialog_zoom_qr);

        ImageView imgQrCode = findViewById(R.id.imgQr);
        VMLog.d("vmdebug","qrUrl : "+qrUrl);
        if (qrUrl !=null && qrUrl.startsWith("http")){
            // Disk and memory caching are both turned off, so each opening fetches the image again
            // and a changed QR at the same address is never served stale.
            Glide.with(context).load(qrUrl).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache( true ).into(imgQrCode);
        }else {
            // A null qrUrl also lands here, since the "http" test needs a non-null value.
            String imageUrl = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(),qrUrl);
            Glide.with(context).load(imageUrl).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache( true ).into(imgQrCode);
        }

        // Consume clicks on the image so they don't reach the background layout
        imgQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Tapping anywhere on the layout outside the image dismisses the dialog. This works
        // because the image's own listener stops the tap from reaching this layout.
        RelativeLayout rl_dialog_qrcode = findViewById(R.id.rl_dialog_qrcode);
        rl_dialog_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView imvClose = findViewById(R.id.imv_close);
        imvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView imvDownload = findViewById(R.id.imv_download);
        imvDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmLoginAlertDialog(context, context.getString(R.string.luu_anh_vao_dt), context.getString(R.string.luu_thong_tin_nha_tuyen_dung), context.getString(R.string.neutral_button_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the raw qrUrl even when a relative value was expanded into
                        // imageUrl for display.
                        TienIch.taiFileDinhKem(qrUrl, context);
                    }
                });

            }
        });
    }

    /**
     * Builds a non-cancelable confirmation alert: posButton runs posClickListener, and nevButton
     * has an empty listener, so pressing it only closes the alert.
     */
    public void showConfirmLoginAlertDialog(Context context, String message, String posButton, String nevButton, DialogInterface.OnClickListener posClickListener) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setCancelable(false)
                .setMessage(message)
                .setPositiveButton(posButton, posClickListener)
                .setNegativeButton(nevButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog alert = alertDialog.create();
        alert.show();

    }
}
