package com.cynelin.vivimass.activity

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity

/**
 * Thanh toán y tế, giáo dục, dịch vụ công: the guide with its two links, the NAPAS bank list
 * (MakeLinkClickableSpan type 0) and the IT-unit registration page (type 1).
 */
class GiaoDienThanhToanYteGdDvc : BaseActivity() {

    /** The dialog the bank-list link opened. */
    var dialog: DialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thanh_toan_yte_gd_dvc)
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        val linkNganHang = getString(R.string.title_link_ds_ngan_hang_napas)
        val linkDangKy = getString(R.string.title_link_dang_ky_dvcntt)
        val huongDan = SpannableString(getString(R.string.title_huong_dan_yte_gd_dvc, linkNganHang, linkDangKy))
        val i0 = huongDan.indexOf(linkNganHang)
        huongDan.setSpan(MakeLinkClickableSpan(0, this), i0, i0 + linkNganHang.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val i1 = huongDan.indexOf(linkDangKy)
        huongDan.setSpan(MakeLinkClickableSpan(1, this), i1, i1 + linkDangKy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val tvHuongDan = findViewById<TextView>(R.id.tvHuongDan)
        tvHuongDan.text = huongDan
        tvHuongDan.movementMethod = LinkMovementMethod.getInstance()
    }

    /** One unit (merchant id) that takes these payments. */
    class ObjectResultDsMcId {
        var mcId: String? = null
        var tenDonVi: String? = null

        override fun toString(): String = Gson().toJson(this)
    }
}
