/*
 * Shows a full-screen, translucent notice whose message comes from the "data" argument, so it
 * should be built through newInstance. The host reacts by setting listener. Tapping the root view
 * reports onDimiss and then closes the notice. The two text buttons only forward giaoDichKhac or
 * veManHinhChinh and leave closing to the host. Back presses and outside touches do not close it.
 */
package com.cynelin.vivimass.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.cynelin.vivimass.R

class ThongBaoChuyenTienThanhCong : DialogFragment() {
    /**
     * Held only in this field. When it is null, every tap still runs but no callback fires, and
     * the root tap still dismisses.
     */
    var listener: ThongBaoChuyenTienThanhCongListener? = null

    interface ThongBaoChuyenTienThanhCongListener {
        fun giaoDichKhac()
        fun veManHinhChinh()
        fun onDimiss()
    }

    fun setThongBaoChuyenTienThanhCongListener(listenter: ThongBaoChuyenTienThanhCongListener?) {
        listener = listenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The translucent no-title theme, together with the null window background set in
        // onCreateDialog, lets the screen behind show through.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.dialog_chuyen_tien_thanh_cong, container, false)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This makes the root tap the only way this class itself closes the dialog.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window
        window?.setBackgroundDrawable(null)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI() {
        view!!.findViewById<RelativeLayout>(R.id.rootView)!!.setOnClickListener {
            listener?.onDimiss()
            dismiss()
        }
        // When arguments are missing or lack "data", the text is set to null and the field shows
        // nothing.
        view!!.findViewById<TextView>(R.id.tvThongBao)!!.text = arguments?.getString("data")
        view!!.findViewById<TextView>(R.id.tvGDKhac)!!.setOnClickListener { listener?.giaoDichKhac() }
        view!!.findViewById<TextView>(R.id.tvVeManHinhChinh)!!.setOnClickListener { listener?.veManHinhChinh() }
    }

    companion object {
        fun newInstance(data: String): ThongBaoChuyenTienThanhCong {
            val args = Bundle()
            args.putString("data", data)
            val fragment = ThongBaoChuyenTienThanhCong()
            fragment.arguments = args
            return fragment
        }
    }
}
