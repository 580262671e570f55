/*
 * Shows one DsThongBao record passed as JSON in the intent. It uses the same layout and field
 * mapping as ChiTietChoThanhToanActivity, but tvMaThe comes from the DETAIL_UID extra.
 */
package com.cynelin.vivimass.activity

import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.model.VIDObjectModel
import java.text.SimpleDateFormat
import java.util.Date

class ChiTietThongBaoVIdActivity : BaseActivity() {
    companion object {
        val DETAIL_TAG = "detail"
        val DETAIL_UID = "uID"
    }

    // Chi tiết một thông báo của thẻ (DETAIL_TAG: DsThongBao JSON)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chi_tiet_vid)
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.title_chi_tiet_thong_bao_vid)
        // A missing or malformed DETAIL_TAG returns early, leaving only the title.
        val tb = try {
            Gson().fromJson(intent.getStringExtra(DETAIL_TAG), VIDObjectModel.DsThongBao::class.java)
        } catch (e: Exception) {
            null
        } ?: return
        findViewById<TextView>(R.id.tvNoiDung).text = tb.content
        findViewById<TextView>(R.id.tvDonVi).text = tb.mcName
        // Null money shows as 0, and null timeCreate shows the epoch.
        findViewById<TextView>(R.id.tvSoTien).text = TienIch.fomatAmount("" + (tb.money ?: 0)) + " đ"
        findViewById<TextView>(R.id.tvThoiGian).text = SimpleDateFormat("HH:mm dd/MM/yyyy").format(Date(tb.timeCreate ?: 0L))
        // When DETAIL_UID is missing, only the "UID: " prefix is shown.
        findViewById<TextView>(R.id.tvMaThe).text = "UID: " + (intent.getStringExtra(DETAIL_UID) ?: "")
    }
}
