/*
 * A clickable text span for GiaoDienThanhToanYteGdDvc. Type 0 creates the Napas bank list dialog,
 * stores it in the owner's dialog field and shows it, and any other type starts
 * GiaodienDangKyDonViCNTT.
 */
package com.cynelin.vivimass.activity

import android.content.Intent
import android.text.style.ClickableSpan
import android.view.View
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.DialogDanhSachNganHangNapas

internal class MakeLinkClickableSpan(private val type: Int, private val owner: GiaoDienThanhToanYteGdDvc?) : ClickableSpan() {
    override fun onClick(widget: View) {
        VMLog.d("devlog", "click link")
        if (type == 0) {
            owner!!.dialog = DialogDanhSachNganHangNapas()
            owner.dialog?.show(owner.supportFragmentManager, "dialog")
        } else {
            val intent = Intent(owner, GiaodienDangKyDonViCNTT::class.java)
            owner!!.startActivity(intent)
        }
    }

}
