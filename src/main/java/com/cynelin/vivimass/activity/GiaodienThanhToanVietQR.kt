/*
 * Fills a payment form from a scanned QR payload and looks up the account holder's name on the
 * server. initUI first wires the back bar and the two tab labels, then reads the "qr_mathe_tag"
 * extra as JSON into ObjectVietQR. It fills the account number, content and amount fields. It then
 * resolves the bank in two steps: QR bin to an ObjectBankVietQR in QRCodeActivity.listBankVietQRs,
 * then that entry's code to a Bank in banks through its SMS field. Only when both matches succeed
 * does it set the bank name and call traCuuTKNganHang. That method writes the returned name into
 * edTenChuTK.
 */
package com.cynelin.vivimass.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.model.Bank
import com.cynelin.vivimass.model.ObjectBankVietQR
import com.cynelin.vivimass.model.ObjectTraCuuTKNganHang
import com.cynelin.vivimass.model.ObjectVietQR
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import kotlinx.android.synthetic.main.activity_thanh_toan_viet_qr.*
import org.json.JSONObject

class GiaodienThanhToanVietQR : BaseActivity() {
    /**
     * 0 means the tvTheDaNang tab and 1 means the tvViCynelin tab. The tab starts at 0, so tapping
     * tvTheDaNang first changes nothing.
     */
    var type: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thanh_toan_viet_qr)
        initUI()
    }

    private fun initUI() {
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener {
            onBackPressed()
        }

        // Selecting tvTheDaNang hides layoutThanhToan and shows tvChamTheTT, and tvViCynelin does
        // the reverse. The early return skips redrawing when the tab is already active.
        tvTheDaNang.setOnClickListener {
            if(type == 0) return@setOnClickListener
            type = 0
            tvTheDaNang.setBackgroundResource(R.drawable.bound_filter_left_activity_white)
            tvViCynelin.setBackgroundResource(android.R.color.transparent)
            tvTheDaNang.setTextColor(Color.parseColor("#ffffff"))
            tvViCynelin.setTextColor(Color.parseColor("#1d61ae"))
            layoutThanhToan.visibility = View.GONE
            tvChamTheTT.visibility = View.VISIBLE
        }

        tvViCynelin.setOnClickListener {
            if(type == 1) return@setOnClickListener
            type = 1
            tvViCynelin.setBackgroundResource(R.drawable.bound_filter_right_activity_white)
            tvTheDaNang.setBackgroundResource(android.R.color.transparent)
            tvViCynelin.setTextColor(Color.parseColor("#ffffff"))
            tvTheDaNang.setTextColor(Color.parseColor("#1d61ae"))
            layoutThanhToan.visibility = View.VISIBLE
            tvChamTheTT.visibility = View.GONE
        }

        // With no extras the form stays empty and no lookup runs.
        val extras = intent?.extras
        if (extras != null) {
            val gson = Gson()
            val objectVietQR = gson.fromJson(extras.getString("qr_mathe_tag"), ObjectVietQR::class.java)
            if(!objectVietQR.soTK.isNullOrEmpty()) {
                edSoTaiKhoan.setText(objectVietQR.soTK)
            }
            if(!objectVietQR.noiDung.isNullOrEmpty()) {
                edNoiDung.setText(objectVietQR.noiDung)
            }
            // A zero or negative amount leaves edSoTien untouched. A positive value is turned into
            // a string and formatted by TienIch.fomatAmount.
            if(objectVietQR.soTien > 0.0) {
                edSoTien.setText(TienIch.fomatAmount(objectVietQR.soTien.toString()))
            }
            // The first entry whose bin equals the QR's bin wins. With no match, the bank name and
            // the account lookup are both skipped.
            var bankVietQR: ObjectBankVietQR? = null
            for (item in QRCodeActivity.listBankVietQRs) {
                if(item.bin == objectVietQR.bin) {
                    bankVietQR = item
                    break
                }
            }
            if(bankVietQR != null) {
                var bankSMS: Bank? = null
                // The entry from banks is matched by its SMS value, and that same SMS value is
                // sent as the bank code in the lookup.
                for (item in banks) {
                    if(item.SMS == bankVietQR.code) {
                        bankSMS = item
                        break
                    }
                }
                if(bankSMS != null) {
                    edTenNganHang.setText(bankSMS.NAME_VI)
                    traCuuTKNganHang(bankSMS.SMS, objectVietQR.soTK)
                }
            }
        }
    }

    fun traCuuTKNganHang(maNganHang: String?, soTK: String?) {
        val objectTraCuuTKNganHang = ObjectTraCuuTKNganHang()
        objectTraCuuTKNganHang.maNganHang = maNganHang
        objectTraCuuTKNganHang.soTaiKhoan = soTK
        // The request body is ObjectTraCuuTKNganHang.toString. It carries the bank code and the
        // account number as passed in, which may be null.
        val link = NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/autoBank/searchTK"
        val data = objectTraCuuTKNganHang.toString()
        NetworkRequest.callPostRequest(this@GiaodienThanhToanVietQR, link, data, object : NetworkRequestListener {
            override fun onSuccess(response: String) {
                VMLog.d("vmdebug", "traCuuTKNganHang data: $response")
                try {
                    // The response is first decoded with TienIch.giaiMaDuLieu. Only msgCode 1
                    // counts as success, and then "result" is trimmed of leading and trailing
                    // control and space characters. Any decode or JSON error is swallowed, leaving
                    // edTenChuTK as it was.
                    val data = TienIch.giaiMaDuLieu(response)
                    if (JSONObject(data).getInt("msgCode") == 1) {
                        var resultJson = JSONObject(data).get("result").toString()
                        if(resultJson != null) {
                            edTenChuTK.setText(resultJson.trim { it <= ' ' })
                        }
                    }
                } catch (e: Exception) {
                }
            }

            override fun onError(error: String) {

            }

            // startRequest and finishRequest bracket the call, so the loading screen shows only
            // while the request is in flight.
            override fun startRequest() {
                showLoadingScreen()
            }

            override fun finishRequest() {
                hideLoadingScreen()
            }

        })
    }
}
