/*
 * Binds the second home-menu layout by resolving each item's text and icon from resource names at
 * bind time, and falls back to the stored resource ids when that lookup fails. After either path
 * every icon gets the bg_row_home3 background, and taps pass the row position to the optional
 * OnItemClick.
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

class HomeAdapter2(var context: Context, var listData: ArrayList<ItemDanhMuc>?, onItemClick: OnItemClick?) : RecyclerView.Adapter<CynelinViewHolder>() {

    var onItemClick: OnItemClick? = null

    init {
        this.onItemClick = onItemClick
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_home2, parent, false)

        return CynelinViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
        try {
            val resources = context.resources
            // getIdentifier returns 0 when noiDungName is null or names no string, and
            // getString(0) then throws, which sends the whole row to the catch branch.
            val identifier = resources.getIdentifier(
                listData?.get(position)?.noiDungName,
                "string", context.packageName
            )
            holder.itemView.findViewById<TextView>(R.id.tvName).setText(context.getString(identifier))

            val resources2 = context.resources
            // The drawable id goes to Glide unchanged, and a name that does not resolve gives 0
            // here without throwing.
            val identifier2 = resources2.getIdentifier(
                listData?.get(position)?.iconDaiDienName,
                "drawable", context.packageName
            )
            Glide.with(context).load(identifier2)
                .into(holder.itemView.findViewById<ImageView>(R.id.imvIcon))
        }
        catch (ex: Exception) {
            // Fall back to the resource ids when the names cannot be resolved
            holder.itemView.findViewById<TextView>(R.id.tvName).text = listData?.get(position)?.noiDung?.let { context.getString(it) }
            Glide.with(context).load(listData?.get(position)?.iconDaiDien).into(holder.itemView.findViewById<ImageView>(R.id.imvIcon))
        }
        // Set after both branches, so the background is the same whichever path bound the icon.
        holder.itemView.findViewById<ImageView>(R.id.imvIcon).setBackgroundResource(R.drawable.bg_row_home3)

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
