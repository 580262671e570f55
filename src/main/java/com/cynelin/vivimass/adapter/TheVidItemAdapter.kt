/*
 * Shows each ItemDanhMuc's tenMuc in an item_home_the_yte row. It resizes every row so that all
 * rows together fill the height of mRecyclerView. Tapping a row's ln_content area passes the bound
 * position to onItemClick.
 */
package com.cynelin.vivimass.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.model.ItemDanhMuc
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder

class TheVidItemAdapter(
    var listData: ArrayList<ItemDanhMuc>?,
    var mRecyclerView: RecyclerView?,
    var onItemClick: OnItemClick?) : RecyclerView.Adapter<CynelinViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_the_yte, parent, false)
        return CynelinViewHolder(view)
    }

    override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.item_menu_left_tv_tieu_de).text = if (listData != null && listData!![position] != null) listData!![position].tenMuc else null

        // The itemCount check guards the division below against zero.
        if (itemCount > 0) {
            val params = holder.itemView.findViewById<LinearLayout>(R.id.ln_content).layoutParams
            // The row height is the RecyclerView's current height split evenly by integer
            // division. For example, 601 px across 4 items gives 150 px each, leaving 1 px unused.
            // mRecyclerView must be non-null, and its height is read at bind time.
            params.height = mRecyclerView!!.height / itemCount
        }

        holder.itemView.findViewById<LinearLayout>(R.id.ln_content).setOnClickListener {
            if(null != onItemClick) onItemClick?.onItemClick(position)
        }
    }

    override fun getItemCount(): Int {
        return listData?.size ?: 0
    }
}
