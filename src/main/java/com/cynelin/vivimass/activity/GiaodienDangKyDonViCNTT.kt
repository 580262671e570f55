/*
 * Shows a page that loads the bundled dangkycntt.html into wvContent with zooming and zoom
 * controls turned off. It reuses the giao_dien_chi_tiet_doi_soat_napas layout and replaces its
 * title, and tapping the action bar closes the activity.
 */
package com.cynelin.vivimass.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity

class GiaodienDangKyDonViCNTT : BaseActivity() {
    var content = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.giao_dien_chi_tiet_doi_soat_napas)
        initUI()
    }

    private fun initUI() {
        (findViewById<View>(R.id.thanh_toan_internet_tv_title) as TextView).text = "Đăng ký DVCNTT"
        // The listener is on the whole action bar layout, not just a back icon.
        findViewById<View>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        (findViewById<View>(R.id.wvContent) as WebView).settings.setSupportZoom(false)
        (findViewById<View>(R.id.wvContent) as WebView).settings.setBuiltInZoomControls(false)
        (findViewById<View>(R.id.wvContent) as WebView).settings.setDisplayZoomControls(false)
        (findViewById<View>(R.id.wvContent) as WebView).loadUrl("file:///android_asset/dangkycntt.html")
    }
}
