/*
 * RecyclerView view holder that only wraps the given item view and adds no fields.
 */
package com.cynelin.vivimass.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CynelinViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
