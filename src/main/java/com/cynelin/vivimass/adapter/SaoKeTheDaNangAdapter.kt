/*
 * Binds VIDObjectModel.ObjectGiaoDichTaiChinh financial transactions into row_sao_ke statement
 * rows. The sign icon comes from comparing the balance after the transaction with the balance
 * before. The row also shows the creation time, the amount with a " đ" suffix, and a cleaned
 * description, plus a footer on the last row. Taps report the position to OnItemClick, and a null
 * listData yields no rows.
 */
package com.cynelin.vivimass.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder

class SaoKeTheDaNangAdapter(
    var activity: AppCompatActivity,
    var listData: ArrayList<VIDObjectModel.ObjectGiaoDichTaiChinh>?,
    var onItemClick: OnItemClick?
) : RecyclerView.Adapter<CynelinViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
        return CynelinViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_sao_ke, parent, false)
        )
    }

    override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
        // Plus is shown only when totalFi is strictly greater than totalPre. Equal values, for
        // example 100 and 100, show minus. Both fields must be non-null or the !! throws.
        if (listData?.get(position)?.totalFi!! > listData?.get(position)?.totalPre!!) {
            holder.itemView.findViewById<ImageView>(R.id.imvType)
                .setImageResource(R.drawable.ic_cong)
        } else
            holder.itemView.findViewById<ImageView>(R.id.imvType)
                .setImageResource(R.drawable.ic_tru)
        // The time is set only for a positive timeCreate. Otherwise the time shows as blank.
        if (listData?.get(position)?.timeCreate != null && listData?.get(position)?.timeCreate!! > 0)
            holder.itemView.findViewById<TextView>(R.id.tvTime).text =
                TienIch.convertDateWithHours(listData?.get(position)?.timeCreate!!)
        else holder.itemView.findViewById<TextView>(R.id.tvTime).text = ""
        // The number is turned into a string, grouped by TienIch.fomatAmount, and then " đ" is
        // appended.
        holder.itemView.findViewById<TextView>(R.id.tvSoTien).text =
            TienIch.fomatAmount(listData?.get(position)?.number.toString()) + " đ"
        // A null, empty or literal "null" description shows blank. Otherwise every "-null" is
        // removed, so "Thanh toan-null" becomes "Thanh toan".
        if (!listData?.get(position)?.moTaXuLy.isNullOrEmpty()) {
            if (listData?.get(position)?.moTaXuLy != "null")
                holder.itemView.findViewById<TextView>(R.id.tvNoiDung).text =
                    listData?.get(position)?.moTaXuLy?.replace("-null", "").toString()
            else holder.itemView.findViewById<TextView>(R.id.tvNoiDung).text = ""
        } else holder.itemView.findViewById<TextView>(R.id.tvNoiDung).text = ""

        // The footer is visible only on the final row and reset to GONE on the others, so recycled
        // views do not keep it.
        if (itemCount > 0) {
            if (position == itemCount - 1) {
                holder.itemView.findViewById<View>(R.id.footer).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<View>(R.id.footer).visibility = View.GONE
            }
        }
        holder.itemView.setOnClickListener { onItemClick?.onItemClick(position) }
    }

    override fun getItemCount(): Int {
        return listData?.size ?: 0
    }
}
