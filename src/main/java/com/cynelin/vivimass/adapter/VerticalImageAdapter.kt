/*
 * Displays the paths or names in dsImage as a list of item_image_sp_vert rows. Each entry is
 * routed by its text. Entries containing "http" are loaded by Glide as URLs, entries containing
 * "/" are decoded from local files into a sampled bitmap, and any other entry is placed into
 * NetworkRequest.LINK_LOAD_IMAGE and loaded by Glide. A delete icon appears only when showDelete
 * is true. Taps on the row go to onItemClick, and taps on the icon go to onDeleteItem.
 */
package com.cynelin.vivimass.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.ImageUtils
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.QRImageView
import com.cynelin.vivimass.widget.CynelinViewHolder

class VerticalImageAdapter (var context: Context, var showDelete : Boolean,
                            var dsImage : ArrayList<String>, var onItemClick: OnItemClick?) :
    RecyclerView.Adapter<CynelinViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_image_sp_vert, parent, false)
        return CynelinViewHolder(view)
    }

    override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
        if (dsImage[position] != null) {
            var path = dsImage[position]
            // The "http" test runs first because a URL also contains "/" and would otherwise be
            // read as a file path.
            if (path.contains("http")) {
                val urlImage = dsImage[position].trim().replace("=", "=")
                Glide.with(context)
                    .load(urlImage)
                    .into(holder.itemView.findViewById<QRImageView>(R.id.imv_sanpham))
            } else if (path.contains("/")) {
                // The values 256 and 256 are the width and height requested from ImageUtils for
                // the sampled decode.
                val bitmap: Bitmap = ImageUtils.decodeSampledBitmapFromFile(dsImage[position], 256, 256)
                // Clearing any Glide request on this recycled view stops an earlier URL load from
                // finishing later and overwriting the local bitmap.
                Glide.with(context).clear(holder.itemView.findViewById<QRImageView>(R.id.imv_sanpham))
                holder.itemView.findViewById<QRImageView>(R.id.imv_sanpham).setImageBitmap(bitmap)
            } else {
                // A bare name is filled into the LINK_LOAD_IMAGE format string to build the URL
                // that is loaded.
                var urlImage = String.format(NetworkRequest.LINK_LOAD_IMAGE, path)
                VMLog.d("vmdebug", "urlImage : " + urlImage)
                Glide.with(context)
                    .load(urlImage)
                    .into(holder.itemView.findViewById<QRImageView>(R.id.imv_sanpham))
            }
        }

        holder.itemView.setOnClickListener {
            onItemClick?.onItemClick(position)
        }
        // Visibility is set on every bind, in both directions, because a recycled row keeps
        // whatever state it had before.
        holder.itemView.findViewById<ImageView>(R.id.imv_delete).visibility = if (showDelete) View.VISIBLE else View.GONE
        // The delete callback receives the position captured at bind time, the same value the row
        // click uses.
        holder.itemView.findViewById<ImageView>(R.id.imv_delete).setOnClickListener {
            onItemClick?.onDeleteItem(position)
        }
    }

    override fun getItemCount(): Int {
        return dsImage.size
    }
}
