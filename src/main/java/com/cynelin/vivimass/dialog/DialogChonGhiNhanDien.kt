/*
 * Shows a dialog with two square tiles that lets the user choose between two options. Tapping
 * either tile calls the matching listener method, khuonMat or amThanh, and then dismisses the
 * dialog. The listener is set through the setter or by assigning the field directly; newInstance
 * only calls the constructor.
 */
package com.cynelin.vivimass.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.cynelin.vivimass.R
import com.cynelin.vivimass.widget.SquareLayout

class DialogChonGhiNhanDien : DialogFragment() {

    interface DialogChonGhiNhanDienListener {
        fun khuonMat()
        fun amThanh()
    }

    /**
     * Kept only in a field, so after re-creation it is null and a tap only dismisses the dialog.
     */
    var listener: DialogChonGhiNhanDienListener? = null

    fun setThongBaoChuyenTienThanhCongListener(listenter: DialogChonGhiNhanDienListener?) {
        this.listener = listenter
    }

    companion object {
        fun newInstance(): DialogChonGhiNhanDien {
            val dialog = DialogChonGhiNhanDien()
            return dialog
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_chon_ghi_nhan_dien, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI() {
        view?.findViewById<SquareLayout>(R.id.layoutKhuonMat)?.setOnClickListener {
            // The callback runs before dismiss(), while the dialog is still attached.
            listener?.khuonMat()
            dismiss()
        }

        view?.findViewById<SquareLayout>(R.id.layoutAmThanh)?.setOnClickListener {
            listener?.amThanh()
            dismiss()
        }
    }

}
