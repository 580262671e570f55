package com.cynelin.vivimass.activity

import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.DialogDanhSachNganHangNapas
import com.cynelin.vivimass.widget.EditTextEx

/**
 * Chọn bank
 * Active trả về thông tin ngân hàng ứng với item được chọn
 * @param activity truyền activity tại nơi sử dụng
 */
class BankChooserVID(private val activity: GiaodienTruTienTheVidActivity) :
    DialogDanhSachNganHangNapas.DialogDanhSachNganHangVIDListener {
    /**
     * The list position is stored as both bankCode and bankSTT, so bankCode here is the item
     * index. The name is trimmed before display.
     */
    override fun onChoose(name: String, position: Int) {
        activity.findViewById<EditTextEx>(R.id.edTenNganHang).setText(name.trim())
        activity.bankCode = position
        activity.bankSTT = position
        VMLog.d("hungkm", "bank code selectd: " + activity.bankCode)
    }
}
