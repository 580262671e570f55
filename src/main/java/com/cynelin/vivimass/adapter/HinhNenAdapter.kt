/*
 * Shows wallpaper thumbnails from a list of image sources loaded with Glide, falls back to a
 * bundled background for blank entries, and reports tapped positions to an optional OnItemClick.
 */
package com.cynelin.vivimass.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cynelin.vivimass.R
import com.cynelin.vivimass.widget.HinhNenImageView
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder
import java.util.ArrayList

class HinhNenAdapter(var context: Context, var listData: ArrayList<String>?, onItemClick: OnItemClick?) : RecyclerView.Adapter<CynelinViewHolder>() {

    var onItemClick: OnItemClick? = null

    init {
        this.onItemClick = onItemClick
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_hinh_nen, parent, false)

        return CynelinViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
        // A null list or a null or empty entry shows the bundled bg_home image, while a non-empty
        // entry is loaded by Glide with ic_placeholder shown during loading and when loading
        // fails.
        if (listData?.get(position).isNullOrEmpty()) {
            Glide.with(context).load(R.drawable.bg_home).into(holder.itemView.findViewById<HinhNenImageView>(R.id.imvIcon))
        }
        else {
            Glide.with(context).load(listData?.get(position)).placeholder(R.drawable.ic_placeholder).error(R.drawable.ic_placeholder).into(holder.itemView.findViewById<HinhNenImageView>(R.id.imvIcon))
        }
        holder.itemView.setOnClickListener {
            if (onItemClick != null) {
                onItemClick!!.onItemClick(position)
            }
        }
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so the adapter can be created before its data arrives.
        return listData?.size ?: 0
    }

}
