/*
 * Finishes the QR activity when the bottom sheet is dismissed; button and entry events are
 * ignored.
 */
package com.cynelin.vivimass.activity

import com.cynelin.vivimass.widget.BottomSheetListener

class VnpaySheetListenerA(private val qr: GiaodienVNPayQR) : BottomSheetListener {
    override fun onDissmiss() {
        qr.finish()
    }

    override fun onButtonClick() {}
    override fun onEnter(s: String) {}
}
