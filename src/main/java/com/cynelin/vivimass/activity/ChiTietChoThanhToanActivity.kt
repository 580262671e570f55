/*
 * Fills activity_chi_tiet_vid with a single DsChoThanhToan record. The record is either parsed
 * straight from the intent or fetched from the server, and both paths end in hienThi, which is the
 * only place that maps a record onto views. The network path posts an ObjectLayDsChoThanhToan,
 * decodes the reply with TienIch.giaiMaDuLieu and shows the first entry of its result array.
 */
package com.cynelin.vivimass.activity

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput

class ChiTietChoThanhToanActivity : BaseActivity() {

    companion object {
        val DETAIL_TAG = "detail"
        val ONLY_DETAIL = "onlydetial"
        var objectAddNewAccUsedInput : ObjectAddNewAccUsedInput? = null
    }

    // Chi tiết giao dịch chờ thanh toán: with ONLY_DETAIL, DETAIL_TAG is one DsChoThanhToan JSON;
    // otherwise it is a card UID and the first waiting payment of that card is fetched (funcId 31).
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chi_tiet_vid)
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.title_chi_tiet_cho_tt_vid)
        // Without DETAIL_TAG, only the title and the back action are set up.
        val detail = intent.getStringExtra(DETAIL_TAG) ?: return
        // Only the presence of ONLY_DETAIL matters, not its value.
        if (intent.getStringExtra(ONLY_DETAIL) != null) {
            hienThi(detail)
            return
        }
        // This is shown while the request runs. hienThi later overwrites tvMaThe with paymentCode,
        // or hides it.
        findViewById<TextView>(R.id.tvMaThe).text = "UID: $detail"
        val input = VIDObjectModel.ObjectLayDsChoThanhToan()
        input.uId = detail
        // Only the first record is shown, so one is enough.
        input.limit = 1
        NetworkRequest.callPostRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/vIdService/requestComand",
            input.toString(), object : NetworkRequestListener {
                override fun startRequest() = showLoadingScreen()
                override fun finishRequest() = hideLoadingScreen()
                override fun onError(error: String) = showAlertDialog(null, error)
                override fun onSuccess(data: String) {
                    try {
                        // The body is decoded before it is parsed. Malformed JSON or a missing
                        // msgCode throws here and ends in the generic error alert.
                        val result = JSONObject(TienIch.giaiMaDuLieu(data))
                        // A missing result array is treated as empty.
                        val list = result.optJSONArray("result") ?: JSONArray()
                        // Anything other than msgCode 1 with at least one entry shows the
                        // no-record text. That includes msgCode 1 with an empty array.
                        if (result.getInt("msgCode") == 1 && list.length() > 0) hienThi(list.get(0).toString())
                        else findViewById<TextView>(R.id.tvNoiDung).text = getString(R.string.title_khong_co_gd_cho_tt)
                    } catch (e: Exception) {
                        showAlertDialog(null, getString(R.string.title_loi_giao_dich))
                    }
                }
            })
    }

    private fun hienThi(json: String) {
        // Malformed or null JSON returns without touching the views.
        val gd = try {
            Gson().fromJson(json, VIDObjectModel.DsChoThanhToan::class.java)
        } catch (e: Exception) {
            null
        } ?: return
        findViewById<TextView>(R.id.tvNoiDung).text = gd.content
        findViewById<TextView>(R.id.tvDonVi).text = gd.mcName
        // A null money value is shown as 0 and followed by " đ".
        findViewById<TextView>(R.id.tvSoTien).text = TienIch.fomatAmount("" + (gd.money ?: 0)) + " đ"
        // timeCreate is read as milliseconds since the epoch. Null falls back to 0, which is
        // formatted in the device's time zone.
        findViewById<TextView>(R.id.tvThoiGian).text = SimpleDateFormat("HH:mm dd/MM/yyyy").format(Date(gd.timeCreate ?: 0L))
        // tvMaThe is hidden when paymentCode is null or empty.
        findViewById<TextView>(R.id.tvMaThe).visibility = if (gd.paymentCode.isNullOrEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tvMaThe).text = gd.paymentCode
    }
}
