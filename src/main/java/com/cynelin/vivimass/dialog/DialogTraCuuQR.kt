/*
 * Takes a code typed by the user and opens GiaodienVNPayQR with it, marked by "qr_nhap_tay" as
 * entered by hand. An empty code stops at an error on the field. Otherwise the listener gets
 * onEnter with the trimmed code, then the dismiss leads to onDissmiss, in that order.
 */
package com.cynelin.vivimass.dialog

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.GiaodienVNPayQR
import com.cynelin.vivimass.widget.BottomSheetListener

/**
 * Tra cứu QR: a code typed by hand is looked up on the QR payment screen, as a manually entered
 * code ("qr_nhap_tay": wallet "V...", hospital bill "H..." or product code).
 */
class DialogTraCuuQR : DialogFragment() {

    var listener: BottomSheetListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_tra_cuu_qr, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.imvBack).setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.btnTraCuu).setOnClickListener {
            val edMaQR = view.findViewById<EditText>(R.id.edMaQR)
            // Trimming makes a spaces-only entry count as empty, and the code sent carries no
            // surrounding spaces.
            val maQR = edMaQR.text.toString().trim()
            if (maQR.isEmpty()) {
                edMaQR.error = getString(R.string.title_nhap_ma_qr)
                return@setOnClickListener
            }
            // The lookup screen starts before the listener hears of the code and before the dialog
            // closes.
            startActivity(Intent(requireContext(), GiaodienVNPayQR::class.java)
                .putExtra(GiaodienVNPayQR.QR_MATHE_TAG, maQR)
                .putExtra("qr_nhap_tay", true))
            listener?.onEnter(maQR)
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDissmiss()
    }
}
