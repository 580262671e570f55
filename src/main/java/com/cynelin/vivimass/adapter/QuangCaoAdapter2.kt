/*
 * Shows promotional banner images in a RecyclerView. Each row uses the row_home_quang_cao2 layout
 * and has its image sized to half the screen width minus a margin, in a 3:2 ratio. Glide loads the
 * image from the Vietnamese or English URL, chosen by the stored "language" preference. A tap
 * reports the row position to the OnItemClick callback. A null listData gives an empty list.
 */
package com.cynelin.vivimass.adapter

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.model.DanhMucTrangChu
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder
import kotlin.math.roundToInt

class QuangCaoAdapter2(
    var context: Context,
    var mPrefs: SharedPreferences,
    var listData: ArrayList<DanhMucTrangChu.baivietEntiy>?,
    var onItemClick: OnItemClick?
) : RecyclerView.Adapter<CynelinViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
        return CynelinViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_home_quang_cao2, parent, false)
        )
    }

    override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
        // Half the screen width in pixels, as a float. On a 1080 px wide screen this is 540.
        val w = context.resources.displayMetrics.widthPixels * 1.0f / 2
        //noinspection SuspiciousNameCombination
        val width: Int = (w - TienIch.convertDpToPixel(8f, context) * 1.5).roundToInt()
        // Height is two thirds of the width. At density 3, 8dp is 24 px, so width = 540 - 36 = 504
        // and height = 336.
        val height: Int = (width * 2.0f / 3).roundToInt()
        holder.itemView.findViewById<RoundedImageView>(R.id.imvQuangCao).layoutParams.width = width
        holder.itemView.findViewById<RoundedImageView>(R.id.imvQuangCao).layoutParams.height = height

        // A value of 0 always loads img_vi. Any other value loads img_en, but falls back to img_vi
        // when img_en is null or empty.
        val lang = mPrefs.getInt("language", 0)
        if (lang == 0) {
            Glide.with(context).load(listData?.get(position)?.img_vi)
                .into(holder.itemView.findViewById<RoundedImageView>(R.id.imvQuangCao))
        } else {
            if (listData?.get(position)?.img_en.isNullOrEmpty())
                Glide.with(context).load(listData?.get(position)?.img_vi)
                    .into(holder.itemView.findViewById<RoundedImageView>(R.id.imvQuangCao))
            else Glide.with(context).load(listData?.get(position)?.img_en)
                .into(holder.itemView.findViewById<RoundedImageView>(R.id.imvQuangCao))
        }
        // The lambda captures the position at bind time, so the callback gets the index this row
        // was last bound with.
        holder.itemView.setOnClickListener { onItemClick?.onItemClick(position) }
    }

    override fun getItemCount(): Int {
        return listData?.size ?: 0
    }
}
