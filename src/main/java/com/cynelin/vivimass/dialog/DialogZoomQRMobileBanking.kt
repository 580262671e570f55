/*
 * Shows a full-screen dialog on a black background with a payment QR image, four instruction steps
 * that name nganhang, and a button to save the image. All setup happens in the constructor: it
 * configures the window, inflates the layout, loads the image with Glide and wires the buttons, so
 * the dialog is ready once built. Saving waits for a confirmation alert from
 * showConfirmLoginAlertDialog.
 */
package com.cynelin.vivimass.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.network.NetworkRequest
import kotlinx.android.synthetic.main.dialog_zoom_qr_mobile_banking.*

class DialogZoomQRMobileBanking(context: Context, qrUrl: String?, nganhang: String?) : Dialog(context, android.R.style.Theme) {
    init {
        // Has to come before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.attributes?.windowAnimations = R.style.DialogAnimation
        window?.setBackgroundDrawableResource(android.R.color.black)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContentView(R.layout.dialog_zoom_qr_mobile_banking)
        tvDesc.text = "1. Quét QR bằng ứng dụng $nganhang\n2. Điền số tiền\n3. Ghi mã thanh toán vào nội dung\n4. Xác thực để thanh toán"
        // A null qrUrl throws here. After this check, qrUrl is smart-cast to non-null for the rest
        // of the block.
        VMLog.d("dev01", "qrUrl : " + qrUrl!!)
        // A value starting with http loads as a full URL, and any other value is formatted into
        // NetworkRequest.LINK_LOAD_IMAGE. Both paths skip Glide's disk and memory caches, so each
        // opening fetches the image again.
        if (qrUrl.startsWith("http")) {
            Glide.with(context).load(qrUrl).diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true).into(imv_qr)
        } else {
            Glide.with(context).load(String.format(NetworkRequest.LINK_LOAD_IMAGE,qrUrl)).diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true).into(imv_qr)
        }
        imv_qr.setOnClickListener {

        }
        rl_root.setOnClickListener {
            onBackPressed()
        }
        btn_close_guide.setOnClickListener {
            onBackPressed()
        }
        btn_download.setOnClickListener(View.OnClickListener {
            // TienIch.taiFileDinhKem receives qrUrl exactly as passed, and only after the user
            // confirms.
            showConfirmLoginAlertDialog(
                context, context.getString(R.string.luu_anh_vao_dt),
                context.getString(R.string.luu_thong_tin_nha_tuyen_dung),
                context.getString(R.string.neutral_button_label),
                DialogInterface.OnClickListener { dialog, which ->
                    TienIch.taiFileDinhKem(qrUrl, context)
                })
        })
    }
    // The alert can't be cancelled, so the user must pick a button; the negative button only
    // closes the alert.
    fun showConfirmLoginAlertDialog(
        context: Context, message: String, posButton: String,
        nevButton: String, posClickListener: DialogInterface.OnClickListener
    ) {
        AlertDialog.Builder(context)
            .setCancelable(false)
            .setMessage(message)
            .setPositiveButton(posButton, posClickListener)
            .setNegativeButton(nevButton) { dialog: DialogInterface?, which: Int -> }
            .create().show()
    }
}
