package com.cynelin.vivimass.activity

import android.widget.EditText
import android.widget.Toast
import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.model.MessResult
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.notification.GMCUtil
import com.cynelin.vivimass.widget.EditTextEx

class GiaodienVNPayQR : BaseActivity() {

    /**
     * sTokenInput, sMaOTPConfirm and nIndexButton go into the payment as token, otpConfirm and
     * typeAuthenticate.
     */
    private var sTokenInput: String? = null
    private var resultVnpayQR: ObjectResultVnpayQR? = null
    private var resultQRNGanHang: ObjectQRNganHang? = null
    private var resultQRYTeDong: ObjectQRYTeDong? = null
    private var resultTheCao: GiaodienThanhToanCynelinQR.ObjectResultTheCao? = null
    private var sMaOTPConfirm: String? = null
    private var nIndexButton = 0

    private fun checkInput(): Boolean {
        var check = true
        // Health QR payments skip every amount check and always pass.
        if (resultQRYTeDong != null) {
            return true
        }
        if (resultQRNGanHang != null) {
            if (findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.getText().toString()
                    .trim().isEmpty()
            ) {
                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                    ?.setError(getString(R.string.vui_long_nhap_so_tien))
                Toast.makeText(this, getString(R.string.vui_long_nhap_so_tien), Toast.LENGTH_SHORT)
                    .show()
                check = false
            } else {
                val value = if (findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.getText()
                        .toString().trim().isNotEmpty()
                ) {
                    // Every non-digit is stripped before parsing, so "10.000 đ" reads as 10000,
                    // and a typed decimal part just adds digits ("1,5" reads as 15).
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.getText()
                        .toString()
                        .replace("\\D".toRegex(), "")
                        .toDouble()
                } else
                    0.0
                // The checks form an else-if chain, so only the first failing rule is shown. The
                // amount plus 220 must stay below the balance: with a balance of 10.220 đ, 10.000
                // đ is refused because 10.220 is not below 10.220. Only bank QR payments have the
                // 300.000.000 đ cap.
                if (value <= 0) {
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.setError(getString(R.string.so_tien_thanh_toan_phai_lon_hon) + " 0 đ.")
                    Toast.makeText(
                        this, getString(R.string.so_tien_thanh_toan_phai_lon_hon) + " 0 đ.",
                        Toast.LENGTH_SHORT
                    ).show()
                    check = false
                } else if (value + 220 >= DataFinal.accountInfor.amount) {
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.setError(getString(R.string.so_tien_thanh_toan_phai_nho_hon_so_du))
                    Toast.makeText(
                        this,
                        getString(R.string.so_tien_thanh_toan_phai_nho_hon_so_du),
                        Toast.LENGTH_SHORT
                    ).show()
                    check = false
                } else if (value > 300000000) {
                    //số tiền chuyển đi phải nhỏ hơn 300tr
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.setError(getString(R.string.so_tien_chuyen_di_phai_nho_hon) + " 300.000.000 đ.")
                    Toast.makeText(
                        this,
                        getString(R.string.so_tien_chuyen_di_phai_nho_hon) + " 300.000.000 đ.",
                        Toast.LENGTH_SHORT
                    ).show()
                    check = false
                }
            }
        } else {
            if (findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.getText().toString()
                    .trim().isEmpty()
            ) {
                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                    ?.setError(getString(R.string.vui_long_nhap_so_tien))
                Toast.makeText(this, getString(R.string.vui_long_nhap_so_tien), Toast.LENGTH_SHORT)
                    .show()
                check = false
            } else {
                val value = if (findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.getText()
                        .toString().trim().isNotEmpty()
                ) {
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.getText()
                        .toString()
                        .replace("\\D".toRegex(), "")
                        .toDouble()
                } else
                    0.0
                // These are the same rules as the bank QR branch, but with no 300.000.000 đ cap.
                // The 10.000 đ minimum below can apply as well.
                if (value <= 0) {
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.setError(getString(R.string.so_tien_thanh_toan_phai_lon_hon) + " 0 đ.")
                    Toast.makeText(
                        this, getString(R.string.so_tien_thanh_toan_phai_lon_hon) + " 0 đ.",
                        Toast.LENGTH_SHORT
                    ).show()
                    check = false
                } else if (value + 220 >= DataFinal.accountInfor.amount) {
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.setError(getString(R.string.so_tien_thanh_toan_phai_nho_hon_so_du))
                    Toast.makeText(
                        this,
                        getString(R.string.so_tien_thanh_toan_phai_nho_hon_so_du),
                        Toast.LENGTH_SHORT
                    ).show()
                    check = false
                }
            }
            // This is also true when resultTheCao or its result is null. It runs even after an
            // earlier failure, so one tap can show two toasts.
            if (this.resultTheCao?.result?.idViCynelinNhanThanhToan.isNullOrEmpty()) {
                // without a receiving wallet the amount must be at least 10.000 đ
                var bLonHon10000 = true
                var value = 0.0
                if (findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.getText().toString()
                        .trim().isNotEmpty()
                ) {
                    value = findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.getText()
                        .toString()
                        .replace("\\D".toRegex(), "")
                        .toDouble()
                }
                if (value < 10000) {
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.setError(getString(R.string.so_tien_thanh_toan_phai_lon_hon) + " 10.000 đ.")
                    Toast.makeText(
                        this, getString(R.string.so_tien_thanh_toan_phai_lon_hon) + " 10.000 đ.",
                        Toast.LENGTH_SHORT
                    ).show()
                    bLonHon10000 = false
                }
                // Both rules must hold. Either one failing keeps check false.
                check = check and bLonHon10000
            }
        }
        return check
    }

    fun muamaTheCao() {
        VMLog.d("hungkm", "layoutThanhToan muamaTheCao :")
        // Nothing is sent unless every input rule passes. By then the field errors and toasts have
        // already been shown.
        if (!checkInput())
            return
        val muamavnpayqr = ObjectThanhToanVNPayQR()
        muamavnpayqr.otpConfirm = this.sMaOTPConfirm
        muamavnpayqr.token = this.sTokenInput
        muamavnpayqr.appId = GMCUtil.APP_ID
        muamavnpayqr.typeAuthenticate = this.nIndexButton
        muamavnpayqr.user = DataFinal.accountInfor.id
        // Non-personal accounts pay as their login wallet instead of the account id.
        if (!TienIch.bCaNhan) {
            muamavnpayqr.user = DataFinal.accountInfor.walletLogin
        }
        muamavnpayqr.maGiaoDich = this.resultVnpayQR?.maGiaoDich
        muamavnpayqr.promotionCode =
            findViewById<EditTextEx>(R.id.tu_thien_edt_promocode)?.getText().toString().trim()
        muamavnpayqr.noiDung =
            findViewById<EditText>(R.id.tu_thien_edt_noi_dung)?.text.toString().trim()
        // This uses the same digits-only parsing as checkInput, so the amount sent equals the
        // amount that was validated.
        muamavnpayqr.soTienThanhToan =
            findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.text.toString().replace("\\D".toRegex(), "")
                .toDouble()
        VMLog.d("hungkm", "thanh toan vnpay qr in put")
        NetworkRequest.callPostRequest(
            this,
            NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/QRVietNam/thanhToanVNPayQR",
            muamavnpayqr.toString(),
            object : NetworkRequestListener {
                override fun onSuccess(data: String) {
                    val strResult = TienIch.giaiMaDuLieu(data)!!
                    VMLog.d("hungkm", "data mua vnpay: $strResult")
                    // A reply that Gson cannot parse shows the generic failure message instead of
                    // crashing.
                    try {
                        val result = Gson().fromJson(strResult, MessResult::class.java)
                        // Language 0 shows msgContent as it is. Any other language prefers
                        // msgContent_en and falls back to fixed English text when that is null or
                        // empty. msgCode 1 means success.
                        if (mPrefs.getInt("language", 0) == 0) {
                            // dung lang Việt
                            if (result.msgCode == 1) {
                                //success
                                alertSuccess(result.msgContent)
                            } else {
                                showAlertDialog(null, result.msgContent)
                            }
                        } else {
                            // dung language Anh
                            if (result.msgCode == 1) {
                                if (result.msgContent_en != null && result.msgContent_en.isNotEmpty()) {
                                    alertSuccess(result.msgContent_en)
                                } else {
                                    alertSuccess("Processing transactions")
                                }
                            } else {
                                // Code 25 means the token check failed, and it gets its own
                                // English fallback text.
                                if (result.msgCode == 25) {
                                    //xac thuc token khong dung
                                    if (result.msgContent_en != null && result.msgContent_en.isNotEmpty()) {
                                        showAlertDialog(null, result.msgContent_en)
                                    } else {
                                        showAlertDialog(null, "Token does not match")
                                    }
                                } else {
                                    if (result.msgContent_en != null && result.msgContent_en.isNotEmpty()) {
                                        showAlertDialog(null, result.msgContent_en)
                                    } else {
                                        showAlertDialog(
                                            null,
                                            getString(R.string.giao_dich_khong_thanh_cong)
                                        )
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        showAlertDialog(null, getString(R.string.giao_dich_khong_thanh_cong))
                    }

                }

                override fun onError(error: String) {
                    showAlertDialog(null, error)
                }

                // The loading screen is shown when the request starts and hidden again in
                // finishRequest.
                override fun startRequest() {
                    showLoadingScreen()
                }

                override fun finishRequest() {
                    hideLoadingScreen()
                }
            })
    }
}
