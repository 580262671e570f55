/*
 * Feeds home-page article entries into an auto image slider, one page per entry. Each bind reads
 * the stored language choice, loads the matching image with Glide, and sets the title by
 * Base64-decoding the short content and keeping the text after the first "___" marker. A click
 * passes only the page position to the optional OnItemClick. The page count follows listData, and
 * a null list gives zero pages.
 */
package com.cynelin.vivimass.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.smarteist.autoimageslider.SliderViewAdapter
import com.cynelin.vivimass.R
import com.cynelin.vivimass.model.DanhMucTrangChu
import com.cynelin.vivimass.widget.ImageSliderViewHolder
import com.cynelin.vivimass.widget.OnItemClick
import java.nio.charset.Charset

class ImageSliderAdapter1(var context: Context, var mPrefs: SharedPreferences,
                          var listData: ArrayList<DanhMucTrangChu.baivietEntiy>?, var onItemClick: OnItemClick?) :
    SliderViewAdapter<ImageSliderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): ImageSliderViewHolder {
        val inflate = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_home_quang_cao1, parent, false)
        return ImageSliderViewHolder(inflate)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ImageSliderViewHolder, position: Int) {
        // The language is read again on every bind, so a changed preference shows on pages bound
        // after it. Any value other than 0 takes the English branch.
        val currentLang = mPrefs.getInt("language", 0) // 0:VI , 1:EN
        if (currentLang == 0) { // vi
            Glide.with(context).load(listData?.get(position)?.img_vi)
                .into(viewHolder.itemView.findViewById<RoundedImageView>(R.id.imvQuangCao))
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).text =
                listData?.get(position)?.shortContent_vi?.let { contentBaiVietVI(it) }
        }else {  //en
            // English pages fall back to the Vietnamese image when img_en is null or empty.
            if (listData?.get(position)?.img_en.isNullOrEmpty()) {
                Glide.with(context).load(listData?.get(position)?.img_vi)
                    .into(viewHolder.itemView.findViewById<RoundedImageView>(R.id.imvQuangCao))
            } else {
                Glide.with(context).load(listData?.get(position)?.img_en)
                    .into(viewHolder.itemView.findViewById<RoundedImageView>(R.id.imvQuangCao))
            }
            viewHolder.itemView.findViewById<TextView>(R.id.tvTitle).text =
                listData?.get(position)?.shortContent_vi?.let { contentBaiVietEN(it) }
        }

        // The listener captures this bind's position and does nothing when no OnItemClick was
        // supplied.
        viewHolder.itemView.setOnClickListener {
            if (onItemClick != null) {
                onItemClick!!.onItemClick(position)
            }
        }
    }

    override fun getCount(): Int {
        return if (listData != null) listData!!.size else 0
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    /**
     * android.util.Base64 throws IllegalArgumentException on bad padding, and nothing in this
     * class catches it.
     */
    fun decode(encoded: String): String {
        val base64data = Base64.decode(encoded, Base64.DEFAULT)
        return String(base64data, Charset.forName("UTF-8"))
    }

    // Returns the part after the first "___" in the Base64-decoded content, or "" if there is none
    fun contentBaiVietVI(shortContent_vi : String) : String{
        var mTieuDeBaiViet = ""
        // Example: text that decodes to "Title___Summary" splits into [Title, Summary] and returns
        // "Summary". "A___B___C" returns "B", and "Title___" returns an empty string.
        if (shortContent_vi.isNotEmpty() && decode(shortContent_vi).contains("___")) {
            val list1 = decode(shortContent_vi)
                .split("___").toTypedArray()
            if (list1.size>1){
                val list = decode(shortContent_vi)
                    .split("___").toTypedArray()
                mTieuDeBaiViet = list[1]

            }
        }
        return mTieuDeBaiViet
    }
    fun contentBaiVietEN(shortContent_en : String) : String{
        var mTieuDeBaiViet = ""
        // There is no empty-input check here, but the split and return rules match the VI version.
        if (decode(shortContent_en).contains("___")) {
            val list1 = decode(shortContent_en)
                .split("___").toTypedArray()
            if (list1.size>1){
                val list = decode(shortContent_en)
                    .split("___").toTypedArray()
                mTieuDeBaiViet = list[1]

            }
        }
        return mTieuDeBaiViet
    }
}
