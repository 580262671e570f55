/*
 * Dialog callback that writes the chosen name into edTenNganHang of the given
 * ChangeVIDInfomationActivity. The name is trimmed first, and the position argument is ignored.
 */
package com.cynelin.vivimass.activity

import android.widget.EditText
import com.cynelin.vivimass.R
import com.cynelin.vivimass.dialog.DialogDanhSachNganHangNapas

class ChangeVIDInfomationActivityNganHangListener constructor(val activity: ChangeVIDInfomationActivity) :
    DialogDanhSachNganHangNapas.DialogDanhSachNganHangVIDListener {
    override fun onChoose(name: String, position: Int) {
        activity.findViewById<EditText>(R.id.edTenNganHang).setText(name.trim())
    }
}
