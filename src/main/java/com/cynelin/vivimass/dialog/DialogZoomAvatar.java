/*
 * Shows one image from a list of avatar entries in a full-screen black dialog, with close and save
 * buttons. The constructor picks the entry at pos and chooses how to load it: an "http" address is
 * downloaded, a path containing "storage" is decoded from disk, and anything else is filled into a
 * server image-link template and downloaded. Downloads run in ShowImage on the thread-pool
 * executor through getBitmapFromURL, and the result is posted back to imvAvatar. The save button
 * asks for confirmation first, then passes the raw entry, not the built URL, to
 * TienIch.taiFileDinhKem.
 */
package com.cynelin.vivimass.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.ImageUtils;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.widget.TouchImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DialogZoomAvatar extends Dialog {

    /**
     * Kept so the download button's handlers can reach the Context the dialog was built with.
     */
    Context context;
    /**
     * Written by ShowImage.onPostExecute on the main thread, or set directly for local files.
     */
    TouchImageView imvAvatar;

    /**
     * pos must be a valid index into lsAvatar, or the first lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    public DialogZoomAvatar(final Context context, final String[] lsAvatar, final int pos) {
        super(context, android.R.style.Theme);
        this.context = context;
        // The title feature must be requested before setContentView, because the platform rejects
        // feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        this.getWindow().setBackgroundDrawableResource(android.R.color.black);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setContentView(R.layout.dialog_avatar_qr);
        // Looked up only after setContentView, since findViewById searches the layout just set.
        imvAvatar = findViewById(R.id.imv_avt_dialog);
        // startsWith("http") also matches "https" addresses, so both go straight to the
        // downloader.
        if(lsAvatar[pos]!=null && lsAvatar[pos].startsWith("http")){
            DialogZoomAvatar.ShowImage task = new DialogZoomAvatar.ShowImage();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,lsAvatar[pos]);
        }else if(lsAvatar[pos]!=null && lsAvatar[pos].contains("storage")){
            // Local file path: decode a downsampled bitmap directly
            Bitmap bm = ImageUtils.decodeSampledBitmapFromFile(lsAvatar[pos],256,256);
            imvAvatar.setImageBitmap(bm);
        }else {
            // A null entry also reaches this branch, because both earlier tests require a non-null
            // value.
            String imageUrl = String.format(NetworkRequest.INSTANCE.getLINK_LOAD_IMAGE(),lsAvatar[pos]);
            DialogZoomAvatar.ShowImage task = new DialogZoomAvatar.ShowImage();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,imageUrl);
            VMLog.d("vmdebug","url load: "+imageUrl );
        }

        ImageView imvClose = findViewById(R.id.imv_close);
        imvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the close button through the normal back handling, which cancels the
                // dialog.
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
                        // Runs only after the user confirms in the alert shown by
                        // showConfirmLoginAlertDialog.
                        TienIch.taiFileDinhKem(lsAvatar[pos], context);
                    }
                });

            }
        });

    }

    /**
     * Blocks on network I/O, so call it only off the main thread, as ShowImage does. It returns
     * null when the connection or read throws IOException, and whatever decodeStream gives
     * otherwise, which may also be null.
     */
    public static Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {

            URL url = new URL(src);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                // The inner finally closes the stream before the outer finally disconnects, so
                // both are released on success and on failure.
                input.close();
            }

        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Declared as an inner class so onPostExecute can write the enclosing dialog's imvAvatar.
     */
    class ShowImage extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            VMLog.d("vmdebug","url load: "+strings[0]);
            // Only the first argument is used; the constructor always passes exactly one URL.
            return DialogZoomAvatar.getBitmapFromURL((String) strings[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            VMLog.d("vmdebug","bitmap load: "+bitmap);
            // On a failed download the view keeps whatever the layout gave it.
            if (bitmap != null) {
                imvAvatar.setImageBitmap(bitmap);
            }
        }
    }
    /**
     * Shows a non-cancelable confirmation alert, so it can be closed only by one of its buttons.
     * posButton labels the confirming button that runs posClickListener, and nevButton labels a
     * button whose empty listener simply lets the alert close.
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
