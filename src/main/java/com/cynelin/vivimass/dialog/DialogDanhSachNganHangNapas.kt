/*
 * Shows a full-screen, translucent dialog listing a hard-coded set of bank names in alphabetical
 * order, and reports the tapped name to a listener. initUI copies and sorts listBank, then hands
 * the copy to NganHangAdapter. A row tap flows back through the OnItemClick callback, which calls
 * onChoose with the name and its index in the sorted copy, then dismisses. The back key and the
 * action bar area also close the dialog, without calling the listener.
 */
package com.cynelin.vivimass.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cynelin.vivimass.R
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder

class DialogDanhSachNganHangNapas : DialogFragment() {
    /**
     * Kept in no particular order: initUI shows a sorted copy, so neither the displayed order nor
     * the reported position follows this list.
     */
    var listBank = arrayListOf(
            "AgriBank", "BIDV", "Vietcombank",
            "Vietinbank", "ABBank", "ACB", "BacABank", "BaoVietBank", "DongABank", "Eximbank", "GPBank", "HDBank",
            "KienLongBank", "LienVietPostBank", "Maritime Bank", "MB", "NamABank", "NCB", "OCB", "OceanBank", "PG Bank",
            "Public Bank", "PV Combank", "Sacombank", "SAIGONBANK", "SCB", "Seabank", "SHB", "Techcombank", "TPBank",
            "VIB", "VietABank", "VPBank", "VRB", "UOB", "IndovinaBank", "Woori bank"
    )
    var listener: DialogDanhSachNganHangVIDListener? = null

    /**
     * Set this before a row is tapped; if it is null, a tap only closes the dialog.
     */
    fun setDialogDanhSachNganHangVIDListener(listenter: DialogDanhSachNganHangVIDListener?) {
        this.listener = listenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The translucent no-title theme, together with the MATCH_PARENT params below, lets the
        // inflated layout cover the whole window.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_danh_sach_ngan_hang_vid, container, false)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This stops the dialog's default cancel behaviour, but the key listener in onCreateDialog
        // still dismisses on back.
        this.isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Removing the window background leaves the inflated layout's own background as the only
        // one drawn.
        dialog.window?.setBackgroundDrawable(null)
        // Only the ACTION_UP of back is consumed and dismisses. ACTION_DOWN and all other keys
        // return false, so they go on to normal handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismiss()
                return@setOnKeyListener true
            }
            false
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI() {
        // A no-op listener makes the root clickable, so taps on blank areas are consumed there and
        // do nothing.
        requireView().findViewById<RelativeLayout>(R.id.rootView).setOnClickListener { }
        requireView().findViewById<TextView>(R.id.giaodien_chat_actionbar_tv_tieude).text = getString(R.string.title_ds_banks)
        requireView().findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { dismiss() }
        requireView().findViewById<RecyclerView?>(R.id.mRecyclerView)?.layoutManager = LinearLayoutManager(activity)
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.mRecyclerView), false)
        val list = ArrayList<String>()
        // sorted() uses case-sensitive String order, so "ABBank", "ACB", "AgriBank" come out in
        // that order, because 'B' and 'C' sort before 'g'.
        list.addAll(listBank.sorted())
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = NganHangAdapter(list, object : OnItemClick {
            override fun onItemClick(positionx: Int) {
                // positionx indexes the sorted copy, so a tap on "ACB" reports 1, not its index in
                // listBank.
                listener?.onChoose(list[positionx], positionx)
                dismiss()
            }

            override fun onDeleteItem(position: Int) {

            }
        })
    }

    class NganHangAdapter(var listData: List<String>, var onItemClick: OnItemClick?) : RecyclerView.Adapter<CynelinViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_vid_ngan_hang, parent, false)
            return CynelinViewHolder(view)
        }

        override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.tvName).text = listData[position]
            // The position captured at bind time is passed on. It matches the list because neither
            // list changes after the adapter is set.
            holder.itemView.setOnClickListener { onItemClick?.onItemClick(position) }
        }

        override fun getItemCount(): Int {
            return listData.size
        }
    }

    interface DialogDanhSachNganHangVIDListener {
        fun onChoose(name: String, position: Int)
    }

    companion object {
        fun newInstance(): DialogDanhSachNganHangNapas {
            val bundle = Bundle()
            val dialog = DialogDanhSachNganHangNapas()
            // The arguments bundle is left empty, since the dialog reads nothing from it.
            dialog.arguments = bundle
            return dialog
        }
    }
}
