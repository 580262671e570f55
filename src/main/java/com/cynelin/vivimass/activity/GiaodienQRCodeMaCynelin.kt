package com.cynelin.vivimass.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.dialog.DialogTTToKhaiYte

/**
 * The scanned code ("maQR") shown large as a QR code, to be scanned by another device. "loaiQR" is
 * the code type (Constant.MACODE_TYPE_*), shown under the code.
 */
class GiaodienQRCodeMaCynelin : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_ma)
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        findViewById<TextView>(R.id.giaodien_chat_actionbar_tv_tieude).text = getString(R.string.title_ma_qr)
        val maQR = intent.getStringExtra("maQR") ?: ""
        findViewById<TextView>(R.id.tvMaQR).text = maQR
        findViewById<TextView>(R.id.tvLoaiQR).text = "" + intent.getIntExtra("loaiQR", 0)
        if (maQR.isNotEmpty()) {
            findViewById<ImageView>(R.id.imvQR).setImageBitmap(DialogTTToKhaiYte.maQR(maQR, 400))
        }
    }
}
