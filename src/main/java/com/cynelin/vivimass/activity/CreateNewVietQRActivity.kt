/*
 * Makes a VietQR from a bank and an account number. onCreate loads the bank list and fills the
 * spinner with a prompt entry ahead of "code - name" items. taoQR validates the input and posts
 * the request. On msgCode 1 it builds the image link from the returned id and shows it, with the
 * bank and account, in DialogTTQRVietQR.
 */
package com.cynelin.vivimass.activity

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.dialog.DialogTTQRVietQR
import com.cynelin.vivimass.model.ObjectBankVietQR
import com.cynelin.vivimass.model.ObjectTaoQR
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import org.json.JSONObject

/**
 * Tạo VietQR mới: a bank (asset bank_vietqr) and an account number make a VietQR on the server
 * (qrservices VietQR/taoQR, funcId 2), shown as QRCodeActivity shows it (DialogTTQRVietQR).
 */
class CreateNewVietQRActivity : BaseActivity() {

    /**
     * Empty when the asset cannot be read or parsed, which leaves only the prompt in the spinner.
     */
    private var listBank: List<ObjectBankVietQR> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_new_vietqr)
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        listBank = try {
            Gson().fromJson(TienIch.docFileAssert(this, "bank_vietqr"), object : TypeToken<List<ObjectBankVietQR>>() {}.type)
        } catch (e: Exception) {
            listOf()
        }
        // The prompt at position 0 shifts every bank by one, so spinner position p is listBank[p -
        // 1].
        findViewById<Spinner>(R.id.spnNganHang).adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            listOf(getString(R.string.vui_long_chon_ngan_hang)) + listBank.map { it.code + " - " + it.name })
        findViewById<Button>(R.id.btnTaoQR).setOnClickListener { taoQR() }
    }

    private fun taoQR() {
        val edSoTaiKhoan = findViewById<EditText>(R.id.edSoTaiKhoan)
        val soTK = edSoTaiKhoan.text.toString().trim()
        val pos = findViewById<Spinner>(R.id.spnNganHang).selectedItemPosition
        if (soTK.isEmpty()) {
            edSoTaiKhoan.error = getString(R.string.transfer_bank_account_empty)
            return
        }
        // Position 0 is the prompt and -1 means nothing is selected; both stop here.
        if (pos <= 0) {
            Toast.makeText(this, getString(R.string.vui_long_chon_ngan_hang), Toast.LENGTH_SHORT).show()
            return
        }
        val bank = listBank[pos - 1]
        val input = ObjectTaoQR()
        input.funcId = 2
        input.maNganHang = bank.code
        input.soTaiKhoan = soTK
        NetworkRequest.callPostRequestChuaChuanHoa(this, NetworkRequest.URL_ROOT_TAI_CHINH + "qrservices/services/VietQR/taoQR",
            input.toString(), object : NetworkRequestListener {
                override fun startRequest() = showLoadingScreen()
                override fun finishRequest() = hideLoadingScreen()
                override fun onError(error: String) = showAlertDialog(null, error)
                override fun onSuccess(data: String) {
                    try {
                        val result = JSONObject(TienIch.giaiMaDuLieu(data))
                        if (result.getInt("msgCode") != 1) {
                            showAlertDialog(null, result.getString("msgContent"))
                            return
                        }
                        // The QR id is the part of result before the first colon: "15:abc" gives
                        // "15", and a result without a colon is used whole.
                        val qrId = result.get("result").toString().split(":")[0]
                        // The image link repeats funcId 2 from the request.
                        val linkQR = NetworkRequest.URL_ROOT_TAI_CHINH + "qrservices/services/VietQR/getQRImage?id=" + qrId + "&funcId=" + input.funcId
                        DialogTTQRVietQR(linkQR, bank.code, bank.name, soTK).show(supportFragmentManager, "dd")
                    } catch (e: Exception) {
                        showAlertDialog(null, getString(R.string.loi_lay_thong_tin_qr))
                    }
                }
            })
    }
}
