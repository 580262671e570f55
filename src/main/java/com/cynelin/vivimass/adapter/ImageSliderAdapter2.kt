/*
 * Shows one slider page per image URL in listData, with the title from the same index in
 * listTitle, and reuses the home advertisement row layout. The page count comes from listData
 * alone, and is zero when it is null. A non-null listTitle therefore must be at least as long as
 * listData, or binding a later page throws.
 */
package com.cynelin.vivimass.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.smarteist.autoimageslider.SliderViewAdapter
import com.cynelin.vivimass.R
import com.cynelin.vivimass.widget.ImageSliderViewHolder
import com.cynelin.vivimass.widget.OnItemClick

class ImageSliderAdapter2(var context: Context, var listData: ArrayList<String>?, var listTitle: ArrayList<String>?, var onItemClick: OnItemClick?) :
    SliderViewAdapter<ImageSliderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): ImageSliderViewHolder {
        val inflate = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_home_quang_cao1, parent, false)
        return ImageSliderViewHolder(inflate)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ImageSliderViewHolder, position: Int) {
        Glide.with(context).load(listData?.get(position)).into(viewHolder.itemView.findViewById<RoundedImageView>(R.id.imvQuangCao))
        viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).text =
            listTitle?.get(position)

        // Only the position is reported on click, so the caller looks the item up in its own
        // lists.
        viewHolder.itemView.setOnClickListener {
            if (onItemClick != null) {
                onItemClick!!.onItemClick(position)
            }
        }
    }

    override fun getCount(): Int {
        return if (listData != null) listData!!.size else 0
    }
}
