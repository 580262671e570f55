/*
 * Binds ObjectFomulaMess notifications to row_thong_bao rows. Each row shows the title, content
 * and formatted time from mess.aps, with text colour chosen by aps.status. The type icon comes
 * from the category in BaseActivity.listPhanLoai whose dsTypeShow contains aps.typeShow. The
 * delete flag switches rows into a selection mode that shows a check icon from aps.check and
 * routes taps to onDeleteItem instead of onItemClick. A footer view appears only on the last row.
 */
package com.cynelin.vivimass.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.model.ObjectFomulaMess
import com.cynelin.vivimass.model.PhanLoai
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder
import java.text.SimpleDateFormat
import java.util.Calendar

class ThongBaoAdapter(
    var activity: AppCompatActivity,
    var listData: ArrayList<ObjectFomulaMess>?,
    var onItemClick: OnItemClick?
) : RecyclerView.Adapter<CynelinViewHolder>() {

    /**
     * This flag is read in onBindViewHolder for the icons and again inside the click listener at
     * tap time. Changing it alters tap routing at once, but the icons only change after the rows
     * are bound again.
     */
    var delete = false
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_thong_bao, parent, false)
        return CynelinViewHolder(view)
    }

    override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
        val mess = listData?.get(position)
        holder.itemView.findViewById<TextView>(R.id.tvTieuDe).text = mess?.aps?.alert
        holder.itemView.findViewById<TextView>(R.id.tvNoiDung).text = mess?.aps?.alertContent
        // Find the category whose type list contains this notification's display type
        var PLhienTai: PhanLoai? = null
        // The loop stops at the first category that matches, so if categories overlap, the earlier
        // one in listPhanLoai decides the icon.
        for (item in BaseActivity.listPhanLoai) {
            if(item?.dsTypeShow?.any { it == mess?.aps?.typeShow } == true) {
                PLhienTai = item
                break
            }
        }
        // When no category matches, the type falls back to 0, which lands in the else branch. For
        // example, a category with phanLoai 5 shows ictb_muave, while an unmatched typeShow shows
        // ictb_hethong.
        val type = PLhienTai?.phanLoai ?: 0
        if(!delete) {
            holder.itemView.findViewById<ImageView>(R.id.imvType).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.imvCheck).visibility = View.GONE
            when (type) {
                3 -> holder.itemView.findViewById<ImageView>(R.id.imvType)
                    .setImageResource(R.drawable.ictb_taichinh)
                4 -> holder.itemView.findViewById<ImageView>(R.id.imvType)
                    .setImageResource(R.drawable.ic_bill_tb)
                5 -> holder.itemView.findViewById<ImageView>(R.id.imvType)
                    .setImageResource(R.drawable.ictb_muave)
                6 -> holder.itemView.findViewById<ImageView>(R.id.imvType)
                    .setImageResource(R.drawable.ictb_muasam)
                else -> holder.itemView.findViewById<ImageView>(R.id.imvType)
                    .setImageResource(R.drawable.ictb_hethong)
            }
        } else {
            holder.itemView.findViewById<ImageView>(R.id.imvType).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.imvCheck).visibility = View.VISIBLE
            // In delete mode each message must have aps and aps.check set, because the !! throws
            // otherwise.
            if(mess?.aps?.check!!) {
                holder.itemView.findViewById<ImageView>(R.id.imvCheck).setImageResource(R.drawable.ic_round_checked2)
            } else {
                holder.itemView.findViewById<ImageView>(R.id.imvCheck).setImageResource(R.drawable.ic_round_uncheck)
            }
        }
        // aps.time is treated as epoch milliseconds. A null or non-positive value leaves the time
        // text empty, which also clears text left on a recycled row.
        if(null != mess?.aps?.time && mess.aps?.time!! > 0) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = mess.aps?.time!!
            // The time is formatted as hour:minute followed by day/month/year, in the device's
            // default time zone.
            holder.itemView.findViewById<TextView>(R.id.tvTime).text = SimpleDateFormat("HH:mm dd/MM/yyyy").format(calendar.time)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvTime).text = ""
        }
        // Only a status of 0 gives white text. Any other value, including a missing aps, gives the
        // light grey colour.
        if(mess?.aps?.status == 0) {
            holder.itemView.findViewById<TextView>(R.id.tvTieuDe).setTextColor(Color.parseColor("#FFFFFFFF"))
            holder.itemView.findViewById<TextView>(R.id.tvNoiDung).setTextColor(Color.parseColor("#FFFFFFFF"))
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvTieuDe).setTextColor(Color.parseColor("#ffcfcfcf"))
            holder.itemView.findViewById<TextView>(R.id.tvNoiDung).setTextColor(Color.parseColor("#ffcfcfcf"))
        }

        if (itemCount > 0) {
            // With 5 items, only position 4 shows the footer. Both branches set visibility
            // explicitly because rows are recycled.
            if (position == itemCount - 1) {
                holder.itemView.findViewById<View>(R.id.footer).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<View>(R.id.footer).visibility = View.GONE
            }
        }

        holder.itemView.setOnClickListener {
            if(null != onItemClick) {
                // The tap callback is chosen from the delete value at the moment of the tap, not
                // the value at bind time.
                if(delete) onItemClick?.onDeleteItem(position) else onItemClick?.onItemClick(position)
            }
        }
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows, so position always indexes a non-null list in
        // onBindViewHolder.
        return listData?.size ?: 0
    }
}
