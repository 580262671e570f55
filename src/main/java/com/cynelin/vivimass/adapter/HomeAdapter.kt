/*
 * Binds home-screen menu items: each row shows the string resource in noiDung and the icon in
 * iconDaiDien loaded through Glide, and a tap passes the row position to the optional OnItemClick.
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
import java.util.ArrayList

class HomeAdapter(var context: Context, var listData: ArrayList<ItemDanhMuc>?, onItemClick: OnItemClick?) : RecyclerView.Adapter<CynelinViewHolder>() {

    var onItemClick: OnItemClick? = null

    init {
        this.onItemClick = onItemClick
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_home, parent, false)

        return CynelinViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
        // noiDung holds a string resource id, and when it or the item is null the text is set to
        // null, which leaves the row blank.
        holder.itemView.findViewById<TextView>(R.id.tvName).text = listData?.get(position)?.noiDung?.let { context.getString(it) }
        Glide.with(context).load(listData?.get(position)?.iconDaiDien).into(holder.itemView.findViewById<ImageView>(R.id.imvIcon))
        // Position is captured at bind time, and with no listener the tap is ignored.
        holder.itemView.setOnClickListener {
            if (onItemClick != null) {
                onItemClick!!.onItemClick(position)
            }
        }
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows.
        return listData?.size ?: 0
    }

}
