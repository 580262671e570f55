/*
 * Slider adapter view holder that only wraps its item view and keeps no extra state.
 */
package com.cynelin.vivimass.widget

import android.view.View
import com.smarteist.autoimageslider.SliderViewAdapter

class ImageSliderViewHolder(itemView: View) : SliderViewAdapter.ViewHolder(itemView)
