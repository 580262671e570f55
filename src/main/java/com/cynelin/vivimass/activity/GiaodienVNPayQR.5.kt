package com.cynelin.vivimass.activity

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import org.json.JSONObject

// This file shows part 5 of 12 of the class GiaodienVNPayQR. This part holds the
// request that looks up a wallet from a QR code and shows its details on screen.
// Members used here but declared in other parts:
//   fun getLinkQR(): String
//   fun setLinkQR(linkQR: String)
//   class QRViVi
class GiaodienVNPayQR : BaseActivity() {

    private var vivi: QRViVi? = null

    private var format: Int = 0


    /**
     * Looks up the wallet behind the QR code and switches the screen to the wallet layout. Any
     * failure ends in an alert, never in a thrown exception.
     */
    internal fun getThongTinViVi(maQR: String) {
        NetworkRequest.callGetRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/account/traCuuThongTinMaQR?maQR=" + maQR, object : NetworkRequestListener {
            override fun onError(error: String) {
                showAlertDialog(null, error)
            }

            override fun onSuccess(data: String) {

                VMLog.d("qrdebug", "getThongTinViVi : $data")
                // The layout changes come before parsing, so these views stay hidden even when the
                // lookup then fails.
                findViewById<View>(R.id.layoutQRTypeCynelin)?.visibility = View.GONE
                findViewById<View>(R.id.layoutQRTypeViVi).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.layoutLabelTenSPDV5).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layout_dia_chi_type5).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layout_ma_qr_type5).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layout_so_luong_type5).visibility = View.GONE
                findViewById<View>(R.id.dividerTenSPDV5).visibility = View.GONE
                findViewById<View>(R.id.divider_dia_chi_type5).visibility = View.GONE
                findViewById<View>(R.id.divider_so_luong_type5).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ln_promocode).visibility = View.GONE
                findViewById<View>(R.id.dividerExpDate).visibility = View.GONE
                findViewById<View>(R.id.divider_promocode).visibility = View.GONE
                findViewById<View>(R.id.divierUSD).visibility = View.GONE
                findViewById<View>(R.id.divierUSD1).visibility = View.GONE
                findViewById<View>(R.id.divider_tai_khoan_type5).visibility = View.GONE
                try {
                    // JSONObject.get throws when "result" is missing rather than returning null,
                    // so a missing key goes to the catch block.
                    if (JSONObject(data.toString()).get("result") != null && JSONObject(data.toString()).get("result").toString().isNotEmpty()) {
                        // "result" must be a JSON object. A string or array there makes
                        // getJSONObject throw, which leads to the same alert.
                        vivi = Gson().fromJson(JSONObject(data).getJSONObject("result").toString(), QRViVi::class.java)
                        VMLog.d("qrdebug", "getThongTinViVi2 : $vivi")
                        findViewById<TextView>(R.id.tv_ten_ncc_typ7)?.text = vivi?.nameAlias
                        findViewById<TextView>(R.id.tv_ma_qr_type7)?.text = vivi?.maGiaoDich
                        // A null linkQR throws here and is caught below. The name and code set
                        // just above stay on screen.
                        linkQR = vivi?.linkQR!!
                        Glide.with(this@GiaodienVNPayQR).load(String.format(NetworkRequest.LINK_LOAD_IMAGE, vivi?.avatar)).into(findViewById<ImageView>(R.id.imv_avatar7))
                        VMLog.d("qrdebug", "vivi : $vivi")
                    } else {
                        showAlertDialog(null, getString(R.string.title_err_lay_tt_vi))
                    }
                } catch (e: Exception) {
                    showAlertDialog(null, getString(R.string.title_err_lay_tt_vi))
                }
            }

            // The loading screen stays up for the whole request, and finishRequest removes it.
            override fun startRequest() {
                showLoadingScreen()
            }

            override fun finishRequest() {
                hideLoadingScreen()
            }

        })
    }

}
