/*
 * Shows one string as text and as a QR image, with a button that opens the string in a viewer when
 * it starts with "http". The companion maQR turns the string into a black-and-white bitmap, which
 * onViewCreated puts in the image view. Closing the dialog by any path reaches onDismiss, which
 * tells the listener.
 */
package com.cynelin.vivimass.dialog

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.cynelin.vivimass.R
import com.cynelin.vivimass.widget.BottomSheetListener

/**
 * Tờ khai y tế: shows data (a link such as "https://tokhaiyte.vn/" or the code the server made for
 * a health worker) as text and as a QR code. A link opens in the browser.
 */
class DialogTTToKhaiYte(var data: String) : DialogFragment() {

    /**
     * Told only from onDismiss, and may stay null.
     */
    var listener: BottomSheetListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_tt_to_khai_yte, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.imvBack).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.tvQRContent).text = data
        view.findViewById<ImageView>(R.id.imvQRCreated).setImageBitmap(maQR(data, 250))
        val tvMoLink = view.findViewById<TextView>(R.id.tvMoLink)
        // Links starting with "https" pass too, since they also start with "http". Any other text
        // hides the button.
        tvMoLink.visibility = if (data.startsWith("http")) View.VISIBLE else View.GONE
        tvMoLink.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data))) }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDissmiss()
    }

    companion object {
        // Ảnh QR đen trắng size x size của nội dung
        fun maQR(noiDung: String, size: Int): Bitmap {
            val matrix = QRCodeWriter().encode(noiDung, BarcodeFormat.QR_CODE, size, size)
            // The bitmap takes its size from the matrix, not from size. The writer scales the code
            // up to the requested size, so 250 gives 250 by 250, but content that needs more
            // modules than that gives a larger matrix.
            val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
            // Sets one pixel per point, so 250 by 250 means 62,500 setPixel calls on the calling
            // thread, which is the main thread when onViewCreated calls it.
            for (x in 0 until matrix.width) for (y in 0 until matrix.height)
                bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            return bitmap
        }
    }
}
