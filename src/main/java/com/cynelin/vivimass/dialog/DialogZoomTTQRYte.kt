/*
 * Shows a caller-supplied Bitmap full screen on a black background in a dialog with no title, and
 * closes through onBackPressed when the back image is tapped.
 */
package com.cynelin.vivimass.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.view.Window
import android.view.WindowManager
import com.cynelin.vivimass.R
import kotlinx.android.synthetic.main.dialog_zoom_tt_qryte.*

class DialogZoomTTQRYte(context: Context, bitmap:Bitmap) : Dialog(context, android.R.style.Theme) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.attributes.windowAnimations = R.style.DialogAnimation
        window!!.setBackgroundDrawableResource(R.color.black)
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // The synthetic view references exist only after this call, so the bitmap and the listener
        // are set afterwards.
        setContentView(R.layout.dialog_zoom_tt_qryte)
        imvTTQRYTe.setImageBitmap(bitmap)
        imvBack.setOnClickListener {
            onBackPressed()
        }
    }
}
