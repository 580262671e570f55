/*
 * Shows a nullable list of ItemDanhMuc entries as rows inflated from row_noi_bat, each with a
 * name, an icon and a category label, and lets the user reorder the rows by dragging. Text and
 * icon are resolved by resource name at bind time, and the resource ids stored on the item are
 * used instead when that lookup throws. A tap on a row or on its remove area reports the row's
 * current position to onItemClick, and a press on the handle asks startDragListener to start a
 * drag. onRowMoved reorders listData in place, so the list is state shared with the caller and
 * with later binds.
 */
package com.cynelin.vivimass.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cynelin.vivimass.R
import com.cynelin.vivimass.model.ItemDanhMuc
import com.cynelin.vivimass.widget.ItemMoveCallback
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.StartDragListener
import com.cynelin.vivimass.widget.CynelinViewHolder
import java.util.Collections

class NoiBatAdapter(
    var context: Context,
    var listData: ArrayList<ItemDanhMuc>?,
    var onItemClick: OnItemClick?,
    var startDragListener: StartDragListener
    ) : RecyclerView.Adapter<CynelinViewHolder>(), ItemMoveCallback.ItemTouchHelperContract {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.row_noi_bat, parent, false)
        val holder = CynelinViewHolder(itemView)
        return holder
    }

    override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
        try {
            val resources = context.resources
            // getIdentifier returns 0 when no string has that name, and getString(0) then throws,
            // which sends control to the catch block; line breaks in the text become spaces.
            val resourceId = resources.getIdentifier(
                listData?.get(position)?.noiDungName,
                "string",
                context.packageName
            )
            holder.itemView.findViewById<TextView>(R.id.tvName).text = context.getString(resourceId).replace("\n",  " ")
            val resourcesiCon = context.resources
            val resourceIdiCon = resourcesiCon.getIdentifier(
                listData?.get(position)?.iconDaiDienName,
                "drawable",
                context.packageName
            )
            Glide.with(context).load(resourceIdiCon).into(holder.itemView.findViewById(R.id.imvIcon))
        } catch (e: Exception) {
            // Fall back to the resource ids stored on the item
            holder.itemView.findViewById<TextView>(R.id.tvName).text = listData?.get(position)?.noiDung?.let { context.getString(it).replace("\n",  " ") }
            // Reached when either lookup above throws, so both the name and the icon are set again
            // from noiDung and iconDaiDien; a null noiDung clears the name.
            Glide.with(context).load(listData?.get(position)?.iconDaiDien).into(holder.itemView.findViewById(R.id.imvIcon))
        }
        // Only categories 0 to 3 set a label; any other value, or null, leaves tvCategory as it
        // was.
        when (listData?.get(position)?.category) {
            0 -> {
                holder.itemView.findViewById<TextView>(R.id.tvCategory).text =
                    context.getString(R.string.financer_viewer_transfer_money)
            }
            1 -> {
                holder.itemView.findViewById<TextView>(R.id.tvCategory).text =
                    context.getString(R.string.thanh_toan)
            }
            2 -> {
                holder.itemView.findViewById<TextView>(R.id.tvCategory).text =
                    context.getString(R.string.thu_chi_ho)
            }
            3 -> {
                holder.itemView.findViewById<TextView>(R.id.tvCategory).text =
                    context.getString(R.string.dangki_pki)
            }
        }
        holder.itemView.setOnClickListener {
            // The position is read at tap time, not captured at bind, because drags and removals
            // shift rows without rebinding them; NO_POSITION means the row is being removed or not
            // yet laid out.
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) onItemClick?.onItemClick(pos)
        }

        holder.itemView.findViewById< LinearLayout>(R.id.layoutBoNoiBat).setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) onItemClick?.onDeleteItem(pos)
        }
        holder.itemView.findViewById<ImageView>(R.id.imvTouch).setOnTouchListener(object :
            View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event != null) {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        startDragListener.requestDrag(holder)
                    }
                }
                // Returning false leaves the touch unconsumed; only ACTION_DOWN starts the drag.
                return false
            }

        })
    }

    override fun getItemCount(): Int {
        // A null list counts as empty.
        return listData?.size ?: return 0
    }

    /**
     * Moves the item one neighbour swap at a time, so the rows in between shift by one: 1 to 4
     * swaps (1,2), (2,3), (3,4), and 4 to 1 swaps (4,3), (3,2), (2,1). listData must be non-null
     * here. Equal positions swap nothing, but notifyItemMoved is still sent.
     */
    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (i in fromPosition..toPosition -1){
                Collections.swap(listData!!, i, i+1)
            }
        } else {
            for (i in fromPosition downTo toPosition+1){
                Collections.swap(listData!!, i, i-1)
            }
        }
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Picking up and dropping a row leave its look unchanged.
     */
    override fun onRowSelected(myViewHolder: CynelinViewHolder?) {
    }

    override fun onRowClear(myViewHolder: CynelinViewHolder?) {
    }


}
