/*
 * Lists promotion code entries in a RecyclerView, one row per ObjectMaKMVNPay, showing its code,
 * applicable unit, offer and usage count as text. A click on a row reports only its bind-time
 * position to the optional OnItemClick. The list itself is non-null, so the item count is simply
 * its size.
 */
package com.cynelin.vivimass.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.model.ObjectMaKMVNPay
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder

class MaGiamGiaVNPAYAdapter(var context: Context, var listHoaDon : ArrayList<ObjectMaKMVNPay>, var onItemClick: OnItemClick?) : RecyclerView.Adapter<CynelinViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
        val inflate = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_ma_giam_gia_vnpay, parent, false)
        return CynelinViewHolder(inflate)
    }

    override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvMaKM).text = listHoaDon[position].maKM
        holder.itemView.findViewById<TextView>(R.id.tvDonViApDung).text = listHoaDon[position].donviApDung
        holder.itemView.findViewById<TextView>(R.id.tvUuDai).text = listHoaDon[position].uuDai
        holder.itemView.findViewById<TextView>(R.id.tvSoLuot).text = listHoaDon[position].soluot
        // The listener is set anew on each bind, replacing the one from the row's previous item,
        // and does nothing when onItemClick is null.
        holder.itemView.setOnClickListener{
            if (onItemClick != null) {
                onItemClick!!.onItemClick(position)
            }
        }
    }

    override fun getItemCount(): Int {
        return listHoaDon.size
    }
}
