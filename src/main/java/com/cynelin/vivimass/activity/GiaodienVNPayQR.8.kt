package com.cynelin.vivimass.activity

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.DialogHuongDanNapTien
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.LayoutThanhToan

// This file is an excerpt of the activity class. It holds the click-event wiring
// for the payment layout and the language and balance-related dialogs and requests.
// Members used here but declared in other parts of the class:
//   internal fun changeLanguage(lang: Array<String>)
//   var checkLogin: Boolean
//   private fun checkInput(): Boolean
//   fun muamaTheCao()
//   fun chuyenTienViVi()
//   fun thanhToanSanPham()
//   fun thanhToanMaQRNganHang()
//   fun thanhToanQRDong()
//   private fun alertSuccess(sThanhCong: String)
class GiaodienVNPayQR : BaseActivity() {

    /**
     * When true, and no ví-ví or QR result is set, the authentication callbacks pay through
     * thanhToanSanPham instead of muamaTheCao.
     */
    var isCynelinSP = false
    /**
     * Records which authentication path started the payment: 0 for token, fingerprint or face, 1
     * for SMS, 4 for SIM CA.
     */
    private var nIndexButton = 0
    private var resultQRNGanHang: ObjectQRNganHang? = null
    private var resultQRYTeDong: ObjectQRYTeDong? = null
    private var vivi: QRViVi? = null
    /**
     * Cleared on every authenticated attempt so an OTP from an earlier attempt is not sent again.
     */
    private var sMaOTPConfirm = ""
    private var sTokenInput = ""

    companion object {
        /**
         * Must be assigned before the language button is pressed to hide the panel, or reading it
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var TEXT_LANG_VIE : kotlin.Array<kotlin.String>
    }

    override fun initEvent() {
        findViewById<ImageView>(R.id.btn_gioithieu)?.let {
            it.setOnClickListener {
                // Toggles the language panel. The EUR and USD amount rows appear only when no bank
                // QR result is loaded. Closing the panel always switches back to Vietnamese.
                if (findViewById<LinearLayout>(R.id.layoutLanguage).visibility == View.GONE){
                    findViewById<LinearLayout>(R.id.layoutLanguage).visibility = View.VISIBLE
                    if (resultQRNGanHang == null){
                        findViewById<LinearLayout>(R.id.layoutSoTienEUR).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.layoutSoTienUSD).visibility = View.VISIBLE
                    }
                    findViewById<ImageView>(R.id.btn_gioithieu).setImageResource(R.drawable.ic_lan_vietnam)

                } else {
                    findViewById<LinearLayout>(R.id.layoutLanguage).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.layoutSoTienEUR).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.layoutSoTienUSD).visibility = View.GONE
                    findViewById<ImageView>(R.id.btn_gioithieu).setImageResource(R.drawable.ic_change_language)
                    changeLanguage(TEXT_LANG_VIE)
                }
            }
        }

        findViewById<Button>(R.id.btn_lay_ma_giao_dich)?.let {
            it.setOnClickListener {
                checkInput()
            }
        }

        findViewById<LayoutThanhToan>(R.id.layoutThanhToan)?.let {
            it.setXacThucListener(object : LayoutThanhToan.XacThucListener {
                // An empty token hands control back to the layout to get a fingerprint token. A
                // non-empty one is stored and starts payment.
                override fun clickVanTay(token: String) {
                    VMLog.d("devtag","layoutThanhToan clickVanTay : " + checkInput())
                    if (checkInput()){
                        if (token.isEmpty() == true){
                            findViewById<LayoutThanhToan>(R.id.layoutThanhToan)?.clickVanTay()
                        } else {
                            nIndexButton = 0
                            sTokenInput = token
                            sMaOTPConfirm = ""
                            // Checked in this order: ví-ví transfer, dynamic health QR, bank QR,
                            // product sale, then card-code purchase. If more than one is set, only
                            // the first runs. The other callbacks use the same order.
                            if (vivi != null){
                                chuyenTienViVi()
                            } else if (resultQRYTeDong != null){
                               thanhToanQRDong()
                            } else if (resultQRNGanHang != null){
                                thanhToanMaQRNganHang()
                            } else if (isCynelinSP) {
                                thanhToanSanPham()
                            } else {
                                muamaTheCao()
                            }
                        }
                    }
                }

                override fun clickToken(token: String) {
                    VMLog.d("devtag","layoutThanhToan clickToken : " + token)
                    if (checkInput()){
                        if (token.isEmpty() == false) {
                            nIndexButton = 0
                            sTokenInput = token
                            sMaOTPConfirm = ""
                            if (vivi != null){
                                chuyenTienViVi()
                            } else if (resultQRYTeDong != null){
                                thanhToanQRDong()
                            } else if (resultQRNGanHang != null){
                                thanhToanMaQRNganHang()
                            } else if (isCynelinSP) {
                                thanhToanSanPham()
                            } else {
                                muamaTheCao()
                            }
                        } else {
                            findViewById<LayoutThanhToan>(R.id.layoutThanhToan)?.clickToken()
                        }
                    }
                }

                override fun clickSimCA(token : String) {
                    VMLog.d("devtag","layoutThanhToan clickPKI : " + token)
                    if (checkInput()){
                        if (token.isEmpty() == false) {
                            // SIM CA clears sTokenInput instead of storing its argument; the
                            // argument is used only as an empty or non-empty check.
                            nIndexButton = 4
                            sMaOTPConfirm = ""
                            sTokenInput = ""
                            if (vivi != null){
                                chuyenTienViVi()
                            } else if (resultQRYTeDong != null){
                                thanhToanQRDong()
                            } else if (resultQRNGanHang != null){
                                thanhToanMaQRNganHang()
                            } else if (isCynelinSP) {
                                thanhToanSanPham()
                            } else {
                                muamaTheCao()
                            }
                        } else {
                            findViewById<LayoutThanhToan>(R.id.layoutThanhToan)?.clickSIMCA()
                        }
                    }
                }

                override fun clickSMS(sms : String) {
                    VMLog.d("devtag","layoutThanhToan clickSMS : " + sms)
                    if (checkInput()){
                        // Only records the SMS path; no payment call is made here.
                        nIndexButton = 1
                    }
                }

                override fun clickPKI(mPKI : String) {
                    VMLog.d("devtag","layoutThanhToan clickPKI : " + mPKI)
                    checkInput()
                }

                override fun clickKhuonMat(token : String) {
                    VMLog.d("devtag","layoutThanhToan clickKhuonMat : " + token)
                    if (checkInput()){
                        if (token.isEmpty() == true){
                            findViewById<LayoutThanhToan>(R.id.layoutThanhToan)?.clickVanTay()
                        } else {
                            nIndexButton = 0
                            sTokenInput = token
                            sMaOTPConfirm = ""
                            if (vivi != null){
                                chuyenTienViVi()
                            } else if (resultQRYTeDong != null){
                                thanhToanQRDong()
                            } else if (resultQRNGanHang != null){
                                thanhToanMaQRNganHang()
                            } else if (isCynelinSP) {
                                thanhToanSanPham()
                            } else {
                                muamaTheCao()
                            }
                        }
                    }
                }
            })
        }

        // Called after the listener is registered, so results from the fingerprint setup reach the
        // callbacks above.
        findViewById<LayoutThanhToan>(R.id.layoutThanhToan)?.initVanTay(true)
    }

    private fun ketNoiLaySoDuTaiKhoan(sThanhCong: String) {
        // Without an account id no request is sent, so no loading screen, error or balance update
        // appears.
        if (DataFinal.accountInfor != null
            && DataFinal.accountInfor?.id != null
            && DataFinal.accountInfor?.id != null) {
            NetworkRequest.callGetRequest(this@GiaodienVNPayQR,
                NetworkRequest.ROOT_URL + "getAmount?id=" + DataFinal.accountInfor?.id,
                object : NetworkRequestListener {
                    override fun onError(error: String) {
                        showAlertDialog(null, error)
                    }

                    override fun onSuccess(data: String) {
                        // The success alert is shown before the response is parsed, so it appears
                        // even when msgCode is not 1.
                        if (sThanhCong.isNotEmpty()){
                            alertSuccess(sThanhCong)
                        }
                        // Any parse or missing-view exception is caught and dropped, leaving the
                        // balance text and buttons as they were.
                        try {
                            VMLog.e(TAG, "onComplete : ketNoiLaySoDuTaiKhoan : data : " + data.toString())
                            val result = Gson().fromJson(
                                data.toString(),
                                TransferMoneyActivity.AmountResult::class.java
                            )
                            if (result.msgCode == 1){
                                findViewById<TextView>(R.id.tvSoDuVi).visibility = View.VISIBLE
                                // The stored balance changes only when the response carries an
                                // amount; otherwise the old value is shown again.
                                if (result.result?.amount != null){
                                    DataFinal.accountInfor.amount = result.result?.amount!!
                                    DataFinal.accountInfor.promotionTotal = result.result?.promotionTotal!!
                                    if (DataFinal.accountInfor != null){
                                        DataFinal.accountInfor.promotionStatus = result.result?.promotionStatus!!
                                    }
                                }
                                // The balance is rounded to a whole number before formatting, so
                                // 12345.6 is shown from "12346".
                                findViewById<TextView>(R.id.tvSoDuVi).text = getString(R.string.title_so_du) + ": " + TienIch.fomatAmount(Math.round(DataFinal.accountInfor.amount).toString()) + " đ"
                                // The top-up button replaces the payment layout only when the
                                // health QR amount is strictly greater than the balance. An equal
                                // amount counts as enough.
                                if (resultQRYTeDong != null && resultQRYTeDong?.itemThongTinHienThiQRYTeDong != null
                                        && resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien != null
                                        && resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien!! > DataFinal.accountInfor.amount){
                                    findViewById<Button>(R.id.btnThanhToan).visibility = View.VISIBLE
                                    findViewById<LayoutThanhToan>(R.id.layoutThanhToan).visibility = View.GONE
                                    // checkLogin is cleared after the first prompt, so later
                                    // balance refreshes do not show the top-up dialog again.
                                    if (checkLogin){
                                        showDialogNapTien()
                                        checkLogin = false
                                    }
                                } else {
                                    findViewById<Button>(R.id.btnThanhToan).visibility = View.GONE
                                    findViewById<LayoutThanhToan>(R.id.layoutThanhToan).visibility = View.VISIBLE
                                }
                            }
                        } catch (e: Exception) {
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
     * The positive button opens the top-up guide under the fragment tag "nt". The negative button
     * only closes the dialog.
     */
    internal fun showDialogNapTien(){
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder
            .setCancelable(true)
            .setMessage(getString(R.string.title_vi_ko_du_tien))
            .setPositiveButton(getString(R.string.title_xem_cach_nap_tien)) { _, _ ->
                DialogHuongDanNapTien({ _ -> }, 0).show(supportFragmentManager, "nt")
            }
            .setNegativeButton(getString(R.string.neutral_button_label)) { di, i -> }
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
    }
}
