/*
 * A DialogFragment that shows a fixed HTML guide from the app's assets in a WebView, with a title
 * and a close button. newInstance only gives it an empty arguments bundle; nothing else is passed
 * in.
 */
package com.cynelin.vivimass.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.cynelin.vivimass.R

/**
 * Hướng dẫn nạp tiền cho thẻ V-ID: the bundled guide page in the guide dialog's layout.
 */
class DialogHuongDanNapTheVID : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A translucent full-screen theme without a title bar, so the layout draws its own header.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_huong_dan_nap_tien, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The loading spinner is hidden at once, because the page comes from local assets.
        view.findViewById<ProgressBar>(R.id.dialog_huong_dan_nap_tien_pb_loading).visibility = View.GONE
        view.findViewById<View>(R.id.dialog_huong_dan_nap_tien_ib_close).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.dialog_huong_dan_nap_tien_tv_title).text = getString(R.string.vid_dt_nfc_nap_tien_cho_the_tk)
        view.findViewById<WebView>(R.id.dialog_huong_dan_nap_tien_tv_content).loadUrl("file:///android_asset/gioithieu/hd_nap_tien_the_vid.html")
    }

    companion object {
        fun newInstance(): DialogHuongDanNapTheVID = DialogHuongDanNapTheVID().apply { arguments = Bundle() }
    }
}
