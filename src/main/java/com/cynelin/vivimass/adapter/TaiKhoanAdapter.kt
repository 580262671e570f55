/*
 * Shows a list of ItemDanhMuc as row_tai_khoan rows, each with a label taken from a string
 * resource and an icon loaded through Glide. Tapping a row passes its adapter position to
 * onItemClick. A null list gives zero rows.
 */
package com.cynelin.vivimass.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cynelin.vivimass.R
import com.cynelin.vivimass.model.ItemDanhMuc
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder

class TaiKhoanAdapter(
    var context: Context,
    var listData: ArrayList<ItemDanhMuc>?,
    var onItemClick: OnItemClick?
) : RecyclerView.Adapter<CynelinViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_tai_khoan, parent, false)
        return CynelinViewHolder(view)
    }

    override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
        // noiDung is used as a string resource id for getString. When it or the list is null, the
        // text is set to null so that a recycled row drops its previous label.
        holder.itemView.findViewById<TextView>(R.id.tvName).text = if (listData != null && listData!![position] != null && listData!![position].noiDung != null) {
            context.getString(listData!![position].noiDung!!)
        } else null
        Glide.with(context).load(listData?.get(position)?.iconDaiDien).into(holder.itemView.findViewById<ImageView>(R.id.imvIcon))

        holder.itemView.setOnClickListener {
            // The position is captured when the row is bound, so the callback gets the index the
            // row had at its last bind.
            if(null != onItemClick) onItemClick?.onItemClick(position)
        }
    }

    override fun getItemCount(): Int {
        // A null list reports zero rows, so onBindViewHolder is never called while listData is
        // null.
        return listData?.size ?: 0
    }
}
