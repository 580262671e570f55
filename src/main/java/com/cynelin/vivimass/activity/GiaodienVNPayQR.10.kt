package com.cynelin.vivimass.activity

import android.widget.EditText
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
import com.cynelin.vivimass.widget.AlertDialog
import com.cynelin.vivimass.widget.EditTextEx

/**
 * Four payment flows share this screen. Each runs only when checkInput() passes and its own
 * scanned result is set, posts to its own endpoint and handles the reply the same way.
 */
class GiaodienVNPayQR : BaseActivity() {

    private var resultQRNGanHang : ObjectQRNganHang ? = null
    private var resultQRYTeDong : ObjectQRYTeDong ? = null
    private var resultTheCao : GiaodienThanhToanCynelinQR.ObjectResultTheCao ? = null
    private var vivi : QRViVi ? = null
    private var nIndexButton = 0
    private var sTokenInput : String ? = null
    private var sMaOTPConfirm : String ? = null

    fun thanhToanSanPham() {
        // If either check fails, nothing is sent and this method shows nothing.
        if(checkInput() && resultTheCao != null) {
            val thanhToan = GiaodienThanhToanCynelinQR.ObjectThanhToanTuVi()
            //Nhung token
            thanhToan.token = sTokenInput
            thanhToan.otpConfirm = sMaOTPConfirm
            thanhToan.typeAuthenticate = nIndexButton
            thanhToan.appId = GMCUtil.APP_ID
            thanhToan.loaiHinhThanhToan = 0
            // Joins the agent code and the receiving account into one string, e.g. "A1" + "123"
            // gives "A1123".
            thanhToan.maDonViThanhToan = resultTheCao?.result?.maDaiLy + resultTheCao?.result?.tkNhanTien
            thanhToan.soTien = Regex("\\D").replace(findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.text.toString(), "").toDouble()
            thanhToan.maDonHang = resultTheCao?.result?.maGiaoDich
            thanhToan.noiDung = findViewById<EditText>(R.id.tu_thien_edt_noi_dung)?.text.toString().trim()
            thanhToan.idViThanhToan = DataFinal.accountInfor.id
            // The personal wallet id is set first. For non-personal accounts it is then replaced
            // by walletLogin, and the account id moves to companyCode below.
            if(!TienIch.bCaNhan){
                thanhToan.idViThanhToan = DataFinal.accountInfor.walletLogin
            }
            if(!TienIch.bCaNhan){
                thanhToan.companyCode = DataFinal.accountInfor.id
            }
            thanhToan.tenSP = resultTheCao?.result?.ten
            thanhToan.soNgayTamGiu = 0
            thanhToan.keySave = "KEY_SAVE_PLACEHOLDER"
            thanhToan.objectInputCuaDichVuCong = ""
            VMLog.d(TAG, "input thanh toan san pham : $thanhToan")
            NetworkRequest.callPostRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/paymentGateway/paymentCynelinPort", thanhToan.toString(), object : NetworkRequestListener {
                override fun onError(error: String) {
                    showAlertDialog(null, error)
                }
                override fun onSuccess(data: String) {
                    // The reply is decoded with giaiMaDuLieu before Gson parses it. Any parse
                    // failure shows the generic failure message instead of crashing.
                    val dataPost = TienIch.giaiMaDuLieu(data)
                    try {
                        val messResult = Gson().fromJson(dataPost, MessResult::class.java)
                        // msgCode 1 is the only success. Any other code shows the server's
                        // msgContent.
                        if (messResult.msgCode == 1) {
                            alertSuccess(getString(R.string.title_tt_thanh_cong))
                        } else {
                            showAlertDialog(null, messResult.msgContent)
                        }
                    } catch (e: Exception) {
                        showAlertDialog(null, getString(R.string.giao_dich_khong_thanh_cong))
                    }
                }
                // The loading screen stays up from request start until finishRequest hides it, on
                // both success and error.
                override fun startRequest() {
                    showLoadingScreen()
                }
                override fun finishRequest() {
                    hideLoadingScreen()
                }
            })
        }
    }




    fun thanhToanMaQRNganHang(){
        if(checkInput() && resultQRNGanHang != null) {
            val thanhToan = GiaodienThanhToanCynelinQR.ObjectThanhToanQRNganHang()
            //Nhung token
            thanhToan.token = sTokenInput
            thanhToan.otpConfirm = sMaOTPConfirm
            thanhToan.typeAuthenticate = nIndexButton
            thanhToan.appId = GMCUtil.APP_ID
            thanhToan.maNganHang = resultQRNGanHang?.maNganHang
            thanhToan.stk = resultQRNGanHang?.stk
            thanhToan.tenTK = resultQRNGanHang?.tenTK
            thanhToan.dataCheck = resultQRNGanHang?.dataCheck
            thanhToan.user = DataFinal.accountInfor.id
            thanhToan.noiDung = findViewById<EditText>(R.id.tu_thien_edt_noi_dung)?.text.toString().trim()
            // Uses the same digit-only amount parsing as thanhToanSanPham.
            thanhToan.soTienThanhToan = Regex("\\D").replace(findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.text.toString(), "").toDouble()
            VMLog.d(TAG, "input thanhToanMaQRNganHang : $thanhToan")
            NetworkRequest.callPostRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/QRVietNam/thanhToanQRNganHang", thanhToan.toString(), object : NetworkRequestListener {
                override fun onError(error: String) {
                    showAlertDialog(null, error)
                }
                override fun onSuccess(data: String) {
                    val dataPost = TienIch.giaiMaDuLieu(data)
                    try {
                        val messResult = Gson().fromJson(dataPost, MessResult::class.java)
                        if (messResult.msgCode == 1) {
                            alertSuccess(getString(R.string.title_tt_thanh_cong))
                        } else {
                            showAlertDialog(null, messResult.msgContent)
                        }
                    } catch (e: Exception) {
                        showAlertDialog(null, getString(R.string.giao_dich_khong_thanh_cong))
                    }
                }
                override fun startRequest() {
                    showLoadingScreen()
                }
                override fun finishRequest() {
                    hideLoadingScreen()
                }
            })
        }

    }

    fun chuyenTienViVi(){
        if(checkInput() && vivi != null) {
            val thanhToan = ObjectThanhToanQRViVi()
            //Nhung token
            thanhToan.token = sTokenInput
            thanhToan.otpConfirm = sMaOTPConfirm
            thanhToan.typeAuthenticate = nIndexButton
            thanhToan.appId = GMCUtil.APP_ID
            thanhToan.idViThanhToan = DataFinal.accountInfor.id
            // Uses the same wallet rule as thanhToanSanPham: non-personal accounts pay from
            // walletLogin.
            if(!TienIch.bCaNhan){
                thanhToan.idViThanhToan = DataFinal.accountInfor.walletLogin
            }
            thanhToan.maQRViThanhToan = vivi?.maGiaoDich
            thanhToan.noiDung = findViewById<EditText>(R.id.tu_thien_edt_noi_dung)?.text.toString().trim()
            thanhToan.soTien = Regex("\\D").replace(findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.text.toString(), "").toDouble()
            VMLog.d(TAG, "input chuyenTienViVi : $thanhToan")
            NetworkRequest.callPostRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/account/thanhToanQR", thanhToan.toString(), object : NetworkRequestListener {
                override fun onError(error: String) {
                    showAlertDialog(null, error)
                }
                override fun onSuccess(data: String) {
                    val dataPost = TienIch.giaiMaDuLieu(data)
                    try {

                        val messResult = Gson().fromJson(dataPost, MessResult::class.java)
                        if (messResult.msgCode == 1) {
                            alertSuccess(getString(R.string.title_tt_thanh_cong))

                        } else {
                            showAlertDialog(null, messResult.msgContent)
                        }
                    } catch (e: Exception) {
                        showAlertDialog(null, getString(R.string.giao_dich_khong_thanh_cong))
                    }
                }
                override fun startRequest() {
                    showLoadingScreen()
                }
                override fun finishRequest() {
                    hideLoadingScreen()
                }
            })
        }
    }

    fun thanhToanQRDong(){

        if(checkInput() && resultQRYTeDong != null) {
            val thanhToan = ObjectThanhToanQRDong()
            //Nhung token
            thanhToan.token = sTokenInput
            thanhToan.otpConfirm = sMaOTPConfirm
            thanhToan.typeAuthenticate = nIndexButton
            thanhToan.appId = GMCUtil.APP_ID
            thanhToan.soHoaDon = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.maThanhToan
            // This flow sends the authenticated phone as user, while the bank QR flow sends the
            // account id.
            thanhToan.user = DataFinal.accountInfor.phoneAuthenticate
            // The content comes from the scanned QR data, not from the content field the other
            // flows read.
            thanhToan.noiDung = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.noiDung
            thanhToan.soTienThanhToan = Regex("\\D").replace(findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.text.toString(), "").toDouble()
            VMLog.d(TAG, "input thanhToanQRDong : $thanhToan")
            NetworkRequest.callPostRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/QRVietNam/thanhToanQRyTe", thanhToan.toString(), object : NetworkRequestListener {
                override fun onError(error: String) {
                    showAlertDialog(null, error)
                }
                override fun onSuccess(data: String) {
                    val dataPost = TienIch.giaiMaDuLieu(data)
                    try {

                        val messResult = Gson().fromJson(dataPost, MessResult::class.java)
                        if (messResult.msgCode == 1) {
                            alertSuccess(getString(R.string.title_tt_thanh_cong))

                        } else {
                            showAlertDialog(null, messResult.msgContent)
                        }
                    } catch (e: Exception) {
                        showAlertDialog(null, getString(R.string.giao_dich_khong_thanh_cong))
                    }
                }
                override fun startRequest() {
                    showLoadingScreen()
                }
                override fun finishRequest() {
                    hideLoadingScreen()
                }
            })
        }
    }

    /**
     * Closing the success dialog leaves this screen through onBackPressed.
     */
    private fun alertSuccess(sThanhCong : String){
        AlertDialog(sThanhCong) {
            onBackPressed()
        }.show(supportFragmentManager, "alertSuccess")
    }

}
