/*
 * Shows the payment code from the "maQR" extra as text and, when it is not empty, as a QR bitmap
 * of size 400 made by DialogTTToKhaiYte.maQR. The bar closes the screen.
 */
package com.cynelin.vivimass.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.dialog.DialogTTToKhaiYte

/**
 * Mã thanh toán: the payment code ("maQR") shown large as a QR code with its text.
 */
class GiaodienQRCodeMaThanhToan6 : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_ma)
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        findViewById<TextView>(R.id.giaodien_chat_actionbar_tv_tieude).text = getString(R.string.title_ma_thanh_toan_qr)
        // A missing extra becomes an empty string, so no image is drawn and the image view keeps
        // what the layout gives it.
        val maQR = intent.getStringExtra("maQR") ?: ""
        findViewById<TextView>(R.id.tvMaQR).text = maQR
        if (maQR.isNotEmpty()) {
            findViewById<ImageView>(R.id.imvQR).setImageBitmap(DialogTTToKhaiYte.maQR(maQR, 400))
        }
    }
}
