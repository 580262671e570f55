/*
 * Shows a full-screen dialog listing banks taken from the shared BaseActivity.bankOfflineTheDN
 * list, with the window and status bar painted in the action bar colour. initUI passes that same
 * list object to NganHangAdapter, which shows each entry's NAME_VI. A row tap calls back through
 * OnItemClick, which reads NAME_VI, SMS and ORDER for that position from the shared list, sends
 * them to onChoose, then dismisses.
 */
package com.cynelin.vivimass.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.model.Bank
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder

class DialogDanhSachNganHangOffline : DialogFragment() {
    /**
     * If this is still null when a row is tapped, the tap only dismisses the dialog.
     */
    var listener: DialogDanhSachNganHangOfflineListener? = null

    fun setDialogDanhSachNganHangVIDListener(listenter: DialogDanhSachNganHangOfflineListener?) {
        this.listener = listenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_danh_sach_ngan_hang_vid, container, false)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The background and the status bar use the same colour resource, so the top edge blends
        // with the action bar.
        dialog.window?.setBackgroundDrawableResource(R.color.action_bar_color)
        // Without this flag, the window does not draw the system bar backgrounds and
        // statusBarColor has no effect.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog.window?.statusBarColor = resources.getColor(R.color.action_bar_color)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI() {
        // The empty listener makes the root consume taps on blank areas instead of ignoring them.
        requireView().findViewById<RelativeLayout>(R.id.rootView).setOnClickListener { }
        requireView().findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { dismiss() }
        requireView().findViewById<RecyclerView?>(R.id.mRecyclerView)?.layoutManager = LinearLayoutManager(activity)
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.mRecyclerView), false)

        // The adapter gets the shared list itself, not a copy, and the click handler reads it
        // again at tap time, so both see whatever that list holds then.
        requireView().findViewById<RecyclerView>(R.id.mRecyclerView).adapter = NganHangAdapter(BaseActivity.bankOfflineTheDN, object : OnItemClick {
            override fun onItemClick(position: Int) {
                // The bank's SMS field is passed as the code argument and ORDER as stt, so callers
                // receive the stored order value rather than the row index.
                listener?.onChoose(BaseActivity.bankOfflineTheDN[position].NAME_VI, BaseActivity.bankOfflineTheDN[position].SMS, BaseActivity.bankOfflineTheDN[position].ORDER)
                dismiss()
            }

            override fun onDeleteItem(position: Int) {

            }
        })
    }


    class NganHangAdapter(var listData: ArrayList<Bank>, var onItemClick: OnItemClick?) : RecyclerView.Adapter<CynelinViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_vid_ngan_hang, parent, false)
            return CynelinViewHolder(view)
        }

        override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
            // Only the Vietnamese name is shown, with one row per Bank in list order.
            holder.itemView.findViewById<TextView>(R.id.tvName).text = listData[position].NAME_VI
            holder.itemView.setOnClickListener { onItemClick?.onItemClick(position) }
        }

        override fun getItemCount(): Int {
            return listData.size
        }
    }

    interface DialogDanhSachNganHangOfflineListener {
        fun onChoose(name: String, code: String, stt: Int)
    }

    companion object {
        fun newInstance(): DialogDanhSachNganHangOffline {
            val bundle = Bundle()
            val dialog = DialogDanhSachNganHangOffline()
            // The empty arguments bundle carries nothing for this dialog to read.
            dialog.arguments = bundle
            return dialog
        }
    }
}
