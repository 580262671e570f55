/*
 * Binds SaoKeDemo.TransDemo transactions into row_sao_ke statement rows. For each row it shows the
 * transaction time, a cleaned description, a plus or minus icon, an optional fee, the amount, and
 * a footer on the last row. The icon depends on the fee and on whether the logged-in wallet is the
 * sender, which it reads from DataFinal.accountInfor. Taps pass the position to OnItemClick, and a
 * null listData shows no rows.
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
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.model.SaoKeDemo
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder
import java.text.SimpleDateFormat
import java.util.Calendar

class SaoKeDienThoaiAdapter(
    var activity: AppCompatActivity,
    var listData: ArrayList<SaoKeDemo.TransDemo>?,
    var onItemClick: OnItemClick?
) : RecyclerView.Adapter<CynelinViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
        return CynelinViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_sao_ke, parent, false)
        )
    }

    override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
        val item = listData?.get(position)
        // A missing item or transTime becomes 0, and then the time text is cleared on this row.
        val time = item?.transTime?.toLong() ?: 0L
        if (time > 0) {
            val c: Calendar = Calendar.getInstance()
            c.timeInMillis = time
            // The time is treated as epoch milliseconds and formatted as hours:minutes
            // day/month/year, using the device's default locale and time zone.
            val sdf = SimpleDateFormat("HH:mm dd/MM/yyyy")
            val strDate: String = sdf.format(c.time)
            holder.itemView.findViewById<TextView>(R.id.tvTime).text = strDate
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvTime).text = ""
        }
        // Types 3 and 4 get the gift name appended after " : ". In all cases "<SP>" markers become
        // spaces and " - null" is removed, so "Nap<SP>tien - null" shows as "Nap tien".
        if (item?.type == 3 || item?.type == 4) {
            try {
                holder.itemView.findViewById<TextView>(R.id.tvNoiDung).text =
                    "${item!!.transDesc?.replace("<SP>", " ")?.replace(" - null", "")} : ${item.giftName}"
            } catch (e: Exception) {
                holder.itemView.findViewById<TextView>(R.id.tvNoiDung).text =
                    (item!!.transDesc?.replace("<SP>", " ")?.replace(" - null", "") + " : " + item.giftName)
            }
        } else {
            try {
                holder.itemView.findViewById<TextView>(R.id.tvNoiDung).text =
                    "${item?.transDesc?.replace("<SP>", " ")?.replace(" - null", "")}"
            } catch (e: Exception) {
                holder.itemView.findViewById<TextView>(R.id.tvNoiDung).text =
                    (item?.transDesc?.replace("<SP>", " ")?.replace(" - null", ""))
            }
        }
        // Both item and feeAmount must be non-null here, or the !! throws. A positive fee always
        // gets the minus icon.
        if (item?.feeAmount!! > 0) {
            holder.itemView.findViewById<ImageView>(R.id.imvType)
                .setImageResource(R.drawable.ic_tru)
        } else {
            // With no fee, a transaction sent from the logged-in wallet shows minus and any other
            // shows plus.
            if (DataFinal.accountInfor.walletLogin == item.fromAcc) {
                holder.itemView.findViewById<ImageView>(R.id.imvType)
                    .setImageResource(R.drawable.ic_tru)
            } else holder.itemView.findViewById<ImageView>(R.id.imvType)
                .setImageResource(R.drawable.ic_cong)
        }
        // The fee text is shown only for a positive fee. It is hidden otherwise, so a recycled row
        // never keeps an old fee.
        if (item.feeAmount > 0) {
            holder.itemView.findViewById<TextView>(R.id.tvPhi).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tvPhi).text =
                TienIch.fomatAmount(item.feeAmount.toString())
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvPhi).visibility = View.GONE
        }
        // The amount text comes from the item's own fomatAmount, not from TienIch.
        holder.itemView.findViewById<TextView>(R.id.tvSoTien).text = item.fomatAmount()
        // Only the last row shows the footer. Every other row sets it to GONE explicitly, because
        // a recycled view may have been the last row before.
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
