package com.cynelin.vivimass.activity

import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.DialogDanhSachNganHangOffline
import com.cynelin.vivimass.widget.EditTextEx

/**
 * Chọn bank
 * Active trả về thông tin ngân hàng ứng với item được chọn
 * @param activity truyền activity tại nơi sử dụng
 */
class BankChooserOffline(private val activity: GiaodienTruTienTheVidActivity) :
    DialogDanhSachNganHangOffline.DialogDanhSachNganHangOfflineListener {
    /**
     * Unlike the VID chooser, this updates only bankSTT, and bankCode keeps its earlier value. The
     * chosen bank's sms string is handed to the activity.
     */
    override fun onChoose(name: String, sms: String, position: Int) {
        activity.findViewById<EditTextEx>(R.id.edTenNganHang).setText(name.trim())
        activity.bankSTT = position
        activity.setBankSMSOffline(sms)
        VMLog.d("hungkm", "bank stt: " + activity.bankSTT)
    }
}
