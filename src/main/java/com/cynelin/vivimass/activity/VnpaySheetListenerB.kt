/*
 * Finishes the QR activity once the bottom sheet is dismissed; button clicks and entered text do
 * nothing.
 */
package com.cynelin.vivimass.activity

import com.cynelin.vivimass.widget.BottomSheetListener

class VnpaySheetListenerB(private val qr: GiaodienVNPayQR) : BottomSheetListener {
    override fun onDissmiss() {
        qr.finish()
    }

    override fun onButtonClick() {}
    override fun onEnter(s: String) {}
}
