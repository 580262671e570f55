/*
 * Shows the top-up screen with two tabs: a form that creates a wallet top-up QR code, and a
 * bundled HTML guide shown in a WebView. The wallet field is prefilled from cached account or card
 * data. Tapping tvTaoMaQR posts a checksummed request. The QR id in the reply is turned into an
 * image link, which opens in DialogTTQRNapVi.
 */
package com.cynelin.vivimass.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Common
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.DialogTTQRNapVi
import com.cynelin.vivimass.model.ObjectInputDangKyQRNapVi
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import org.json.JSONObject

class GiaoDienNapTien : BaseActivity() {
    /**
     * Active tab, where 0 is the QR form and 1 is the guide WebView. Each tab listener returns
     * early when its tab is already active, so the first tap on tvDenVi does nothing because type
     * starts at 0.
     */
    var type = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_huong_dan_nap_tien2)
        initUI()
    }

    private fun initUI() {
        findViewById<View>(R.id.rlBack).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.tvDenVi).setOnClickListener {
            if (type == 0) {
                return@setOnClickListener
            }
            type = 0
            (findViewById<View>(R.id.tvDenVi) as TextView).setBackgroundResource(R.drawable.bound_filter_all_activity_white)
            (findViewById<View>(R.id.tvDenTK) as TextView).setBackgroundResource(android.R.color.transparent)
            (findViewById<View>(R.id.layoutTaoQR) as LinearLayout).visibility = View.VISIBLE
            (findViewById<View>(R.id.webview) as WebView).visibility = View.GONE
        }
        findViewById<View>(R.id.tvDenTK).setOnClickListener {
            if (type == 1) {
                return@setOnClickListener
            }
            type = 1
            (findViewById<View>(R.id.tvDenVi) as TextView).setBackgroundResource(android.R.color.transparent)
            (findViewById<View>(R.id.tvDenTK) as TextView).setBackgroundResource(R.drawable.bound_filter_all_activity_white)
            (findViewById<View>(R.id.layoutTaoQR) as LinearLayout).visibility = View.GONE
            (findViewById<View>(R.id.webview) as WebView).visibility = View.VISIBLE
        }
        // The account id takes priority. The card's idVid is used only when the account, its id or
        // the id text is missing or empty. If both are absent, the field stays empty.
        if (DataFinal.accountInfor == null || DataFinal.accountInfor.id == null || DataFinal.accountInfor.id.isEmpty()) {
            if (DataFinal.dataTheDaNang != null && DataFinal.dataTheDaNang.idVid != null && !DataFinal.dataTheDaNang.idVid!!.isEmpty()) {
                (findViewById<View>(R.id.edSoVi) as EditText).setText(DataFinal.dataTheDaNang.idVid)
            }
        } else {
            (findViewById<View>(R.id.edSoVi) as EditText).setText(DataFinal.accountInfor.id)
        }
        (findViewById<View>(R.id.tvTaoMaQR) as TextView).setOnClickListener {
            VMLog.d("devlog", "tvTaoMaQR inclick")
            // Input that is blank or only whitespace marks the field with an error and sends no
            // request.
            if ((findViewById<View>(R.id.edSoVi) as EditText).text.toString().trim().isEmpty()) {
                (findViewById<View>(R.id.edSoVi) as EditText).error =
                    getString(R.string.login_wallet_is_required)
                return@setOnClickListener
            }
            // Only index 0 of these arrays and of list_ngan_hang_nap_vi is read below, so the bank
            // code, bank name and account passed on always come from the first entries.
            val list_code_nl = arrayOf("NAB", "BID")
            val list_account_code_nl = arrayOf("801014987666666", "26110001036666") // tk nap vi
            val list_ngan_hang_nap_vi = resources.getStringArray(R.array.list_ngan_hang_nap_vi)
            val input = ObjectInputDangKyQRNapVi()
            input.idViNap = (findViewById<View>(R.id.edSoVi) as EditText).text.toString().trim()
            input.maNganHang = list_code_nl[0]
            // The MD5 input is a fixed prefix, then the bank code, then the trimmed wallet id.
            // Reordering or untrimmed text changes the digest.
            input.checkSum = Common.getMD5("CHECKSUM_SALT_PLACEHOLDER" + input.maNganHang + input.idViNap)
            // The body is input.toString(). The listener shows the loading screen at the start,
            // hides it at the end, and shows the raw error text on failure.
            NetworkRequest.callPostRequestChuaChuanHoa(this, NetworkRequest.URL_ROOT_TAI_CHINH + "CynelinQR/services/VMDonHang/requestCommand", input.toString(), object : NetworkRequestListener {
                override fun startRequest() {
                    showLoadingScreen()
                }

                override fun finishRequest() {
                    hideLoadingScreen()
                }

                override fun onError(error: String) {
                    showAlertDialog(null, error)
                }

                override fun onSuccess(data: String) {
                    try {
                        val datares = TienIch.giaiMaDuLieu(data)
                        VMLog.d("devlog", "data result tao qr nap vi: $datares")
                        if (JSONObject(datares).getInt("msgCode") == 1) {
                            // Only the part before the first colon is kept, so "123:abc" becomes
                            // "123". A value with no colon is used whole.
                            var idQR = JSONObject(datares).get("result").toString()
                            if (idQR.contains(":")) {
                                val result = idQR.split(":").toTypedArray()
                                idQR = result[0]
                            }
                            val linkQR = NetworkRequest.URL_ROOT_TAI_CHINH + "CynelinQR/services/VMQR/getImage?id=" + idQR
                            VMLog.d("devlog", "linkQR: $linkQR")
                            // The dialog takes, in order, the image link, bank code, first bank
                            // name, first account and trimmed wallet id.
                            val instance = DialogTTQRNapVi(linkQR, input.maNganHang, list_ngan_hang_nap_vi[0], list_account_code_nl[0], input.idViNap)
                            instance.show(supportFragmentManager, "dd")
                        } else {
                            val msgContent = JSONObject(datares).getString("msgContent")
                            showAlertDialog(null, msgContent)
                        }
                    } catch (e: Exception) {
                        // Any JSON failure, such as a missing msgCode, result or msgContent, ends
                        // here with a generic processing error.
                        VMLog.d("devlog", "tao qr nap vi error: $e")
                        showAlertDialog(null, getString(R.string.loi_trong_qua_trinh_xu_ly))
                    }
                }
            })
        }
        (findViewById<View>(R.id.webview) as WebView).loadUrl("file:///android_asset/hd_nap_tien_tai_khoan.html")
    }
}
