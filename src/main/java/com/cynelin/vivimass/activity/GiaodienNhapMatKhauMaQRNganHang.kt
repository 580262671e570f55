package com.cynelin.vivimass.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity

/**
 * Nhập mật khẩu to pay a bank QR: shows the code ("maGiaoDich") and the amount ("soTien"), and hands
 * the password back (extra "matKhau") to GiaodienVNPayQR, which pays with it.
 */
class GiaodienNhapMatKhauMaQRNganHang : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nhap_mat_khau_qr_ngan_hang)
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvMaGiaoDich).text = intent.getStringExtra("maGiaoDich")
        findViewById<TextView>(R.id.tvSoTien).text = intent.getStringExtra("soTien") + " đ"
        findViewById<Button>(R.id.btnXacNhan).setOnClickListener {
            val edMatKhau = findViewById<EditText>(R.id.edMatKhau)
            val matKhau = edMatKhau.text.toString().trim()
            if (matKhau.isEmpty()) {
                edMatKhau.error = getString(R.string.title_nhap_mat_khau_qr)
                return@setOnClickListener
            }
            setResult(Activity.RESULT_OK, Intent().putExtra("matKhau", matKhau))
            finish()
        }
    }
}
