/*
 * Handles a tap on an image in a list by recording the tapped position on the QR activity and
 * showing that entry in its zoom view. The entry decides the loading path: one containing "http"
 * is loaded by Glide as given, one containing "/" is decoded from a local file path, and anything
 * else is formatted into NetworkRequest.LINK_LOAD_IMAGE and then loaded by Glide.
 */
package com.cynelin.vivimass.activity

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.ImageUtils
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.widget.OnItemClick

class AdapterImageClickListener(private val qr: GiaodienVNPayQR) : OnItemClick {
    override fun onItemClick(positon: Int) {
        qr.posChonAnh = positon
        var urlImage: String = qr.dsAnhAll[positon]
        if (qr.dsAnhAll[positon] != null) {
            if (qr.dsAnhAll[positon].contains("http")) {
                urlImage = qr.dsAnhAll[positon].trim().replace("=", "=")
                Glide.with(qr).load(urlImage).into(qr.findViewById<ImageView>(R.id.imvZoom))
            } else {
                if (qr.dsAnhAll[positon].contains("/")) {
                    // A local path is decoded through ImageUtils with 256 by 256 passed as the
                    // requested size.
                    val b = ImageUtils.decodeSampledBitmapFromFile(
                        qr.dsAnhAll[positon],
                        256, 256
                    )
                    qr.findViewById<ImageView>(R.id.imvZoom).setImageBitmap(b)
                } else {
                    urlImage = String.format(NetworkRequest.LINK_LOAD_IMAGE, qr.dsAnhAll[positon])
                    Glide.with(qr).load(urlImage).into(qr.findViewById<ImageView>(R.id.imvZoom))
                }
            }
            VMLog.d("hungkm", "urlImage i : $urlImage")
        }
    }

    /**
     * Deletion requests are ignored; this listener only reacts to selection.
     */
    override fun onDeleteItem(position: Int) {}
}
