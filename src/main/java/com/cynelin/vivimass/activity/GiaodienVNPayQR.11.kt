package com.cynelin.vivimass.activity

import android.app.Activity
import android.content.Intent
import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.model.ObjectMaKMVNPay
import com.cynelin.vivimass.widget.EditTextEx
import java.text.SimpleDateFormat
import java.util.Date

class GiaodienVNPayQR : BaseActivity() {

    private var tyGiaUSD = 0.0
    private var tyGiaEUR = 0.0
    private var format = 0
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For this request the balance is reloaded only when account info is loaded and
        // TienIch.bThayDoi is false. The result code is not checked.
        if (requestCode == 12345){
            if (DataFinal.accountInfor != null && !TienIch.bThayDoi) {
                ketNoiLaySoDuTaiKhoan("")
            }
        }else if (requestCode == MA_KM_RESULT_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    var result: String? = null
                    if (data != null) {
                        // The extra under MA_KM_RESULT_DATA is expected to hold ObjectMaKMVNPay as
                        // JSON. Its maKM fills the promo code field.
                        result = data.extras?.getString(MA_KM_RESULT_DATA)
                    }
                    val maKMObj = Gson().fromJson(result, ObjectMaKMVNPay::class.java)
                    findViewById<EditTextEx>(R.id.tu_thien_edt_promocode)?.setText(maKMObj.maKM)
                }
            }
    }

    fun gettypeQRShow(chiTiet: ChiTiet): Int {
        // Picks the QR display type from the expiry date, then from the bill number
        if (chiTiet.expDate != null) {
            // An expiry longer than 5 characters decides the type by itself: "0000..." gives 3 and
            // anything else gives 4. Shorter or null expiries fall through to the bill number
            // check.
            if (chiTiet.expDate?.length!! > 5) {
                return if (chiTiet.expDate?.startsWith("0000")!!) {
                    3
                } else {
                    4
                }
            }
        }
        if (chiTiet.billNumber != null) {
            if (chiTiet.billNumber?.length!! > 2) {
                // The literal text "null" in any case counts as no bill number, so it ends at type
                // 2 like a null or 1–2 character value.
                if (!chiTiet.billNumber?.equals("null", ignoreCase = true)!!) {
                    return 1
                }
            }
        }

        // This is the fallback when neither the expiry nor the bill number qualifies.
        return 2
    }

    inner class ChiTiet {

        var payLoad: String? = null
        var expDate: String? = null
        var billNumber: String? = null
        var referenceID: String? = null
        var addtionalData: String? = null
        var amount: String? = null
        var customerID: String? = null
        var crc16: String? = null
        var tyGiaUSD: Double = 0.toDouble()
        var tyGiaEUR: Double = 0.toDouble()
        var typeQRShow: Int = 0
        var countryCode: String? = null
        var consumerData: String? = null
        var ccy: String? = null
        var merchantCC: String? = null
        var purpose: String? = null
        var merchantCode: String? = null
        var merchantName: String? = null
        var merchantCity: String? = null
        var masterMerchant: String? = null
        var storeID: String? = null
        var terminalID: String? = null
        var pinCode: String? = null
        var pointOIMethod: String? = null

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    internal inner class ObjectResultVnpayQR {

        var maGiaoDich: String? = null
        var maDonViCapQR: Int = 0
        var chiTiet: ChiTiet? = null


        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    internal inner class ObjectTraCuuVNPayQR {
        /**
         * Gson writes this field as the JSON string "1", while ObjectThanhToanVNPayQR writes VMApp
         * as the number 1.
         */
        var VMApp: String = "1"
        var dataQR: String? = null
        var appId: Int = 0
        var user: String? = null

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }
    internal inner class ObjectThanhToanVNPayQR {


        var VMApp: Int = 1
        var user: String? = null
        var token: String? = null
        var maGiaoDich: String? = null
        var noiDung: String? = null
        var soTienThanhToan: Double = 0.toDouble()
        var typeAuthenticate: Int? = null
        var appId: Int? = null
        var otpConfirm: String? = null
        var promotionCode: String? = null

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }

    }

    inner class ObjectQRNganHang {
        var stk: String? = null
        var tenTK: String? = null
        var soTienThanhToan: Double = 0.toDouble()
        var amount: Double = 0.toDouble()
        var timeCreate: Long? = null
        var timeThanhToan: Long? = null
        var trangThai: Int? = null
        var maNganHang: String? = null
        var dataCheck: String? = null
        var kieuXacThuc: Int? = null
        var donViXacThuc: Int? = null
        var VMApp: Int? = null

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }


    companion object {
        val QR_MATHE_TAG = ""
        val QR_FORMAT_TAG = ""
        val MA_KM_RESULT_CODE = 51453
        val MA_KM_RESULT_DATA = "data"
        val TEXT_LANG_VIE = arrayOf("Xác nhận hủy đăng ký tài khoản ngân hàng", "Bạn chắc chắn muốn hủy tài khoản ngân hàng")
        val TEXT_LANG_ENG = arrayOf("Confirm cancellation of bank account registration", "Are you certain that you want to delete this bank account?")
        val TEXT_LANG_CHN = arrayOf("确认取消銀行帳戶登記", "您确定要从您的账户中删除此银行账户吗？")
        val TEXT_LANG_RUS = arrayOf("Подтвердить отмену регистрации банковского счета", "Вы уверены, что хотите удалить этот банковский счет?")
        val TEXT_LANG_KOR = arrayOf("은행 계좌 등록 취소 확인", "계정에서 해당 은행 계좌를 확실히 삭제하시겠습니까?")
        val TEXT_LANG_JAP = arrayOf("銀行口座登録の取り消しを確認する", "この銀行口座を削除してもよろしいですか")
        val TEXT_LANG_GER = arrayOf("Bestätigen Sie die Stornierung der Bankkontenregistrierung", "Möchten Sie das Bankkonto mit Sicherheit löschen?")
        fun convertLongTime2(time: Long): String {
            val date = Date(time)
            val format = SimpleDateFormat("dd/MM/yyyy HH:mm")
            var dateFormatted = ""
            try {
                // Formatting uses the device's default time zone, so the same instant can show a
                // different clock time on another device.
                dateFormatted = format.format(date)
                ///Format AM  sang
                if (dateFormatted.contains("AM")) {
                    dateFormatted = dateFormatted.replace("AM", "Sáng")
                } else if (dateFormatted.contains("PM")) {
                    dateFormatted = dateFormatted.replace("PM", "Chiều")
                }

            } catch (e: Exception) {
                return ""
            }

            return dateFormatted
        }

        fun converStringyyyyMMddToLongTime(fromDate: String?): String {
            val date2: Date
            // The input is read as ten digits yyMMddHHmm and shown again as dd/MM/yyyy HH:mm.
            // SimpleDateFormat puts a two-digit year within 80 years before and 20 after now, and
            // by default it is lenient, so out-of-range fields roll over.
            val format = SimpleDateFormat("yyMMddHHmm")
            try {
                date2 = format.parse(fromDate)
                return convertLongTime2(date2.time)

            } catch (e: Exception) {
                // Null or unparseable input gives "" because parse throws and the exception is
                // caught here.
                return ""
            }
        }
    }
}
