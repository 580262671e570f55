/*
 * Binds a nullable list of ItemDanhMuc entries into rows from row_noi_bat_khac, each showing a
 * name, an icon and a category label, and supports drag reordering. Name and icon are found by
 * resource name when a row is bound, and on any exception the ids kept on the item are used
 * instead. A row tap or a tap on its remove area passes the row's present position to onItemClick,
 * and pressing the handle image calls startDragListener to begin a drag. Moves change listData
 * itself, which the caller and later binds both see.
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

class NoiBatKhacAdapter(
    var context: Context,
    var listData: ArrayList<ItemDanhMuc>?,
    var onItemClick: OnItemClick?,
    var startDragListener: StartDragListener
    ) : RecyclerView.Adapter<CynelinViewHolder>(), ItemMoveCallback.ItemTouchHelperContract {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.row_noi_bat_khac, parent, false)
        val holder = CynelinViewHolder(itemView)
        return holder
    }

    override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
        try {
            val resources = context.resources
            // An unknown name gives id 0, and getString(0) throws, so the catch block takes over;
            // newlines in the found text are shown as spaces.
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
            // Runs when either lookup throws, so name and icon are both reset from noiDung and
            // iconDaiDien; a null noiDung leaves the name empty.
            Glide.with(context).load(listData?.get(position)?.iconDaiDien).into(holder.itemView.findViewById(R.id.imvIcon))
        }
        // Values 0 through 3 each pick a label; anything else, including null, does not touch
        // tvCategory.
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
            // Taken when tapped rather than when bound, since dragging or removing rows changes
            // positions without a new bind; NO_POSITION is skipped because the row has no valid
            // place in the list then.
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) onItemClick?.onItemClick(pos)
        }

        holder.itemView.findViewById<LinearLayout>(R.id.layoutBoNoiBat).setOnClickListener {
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
                // The event is not consumed; the drag starts only on ACTION_DOWN.
                return false
            }

        })
    }

    override fun getItemCount(): Int {
        // With no list the adapter shows no rows.
        return listData?.size ?: return 0
    }

    /**
     * Carries the item to its target by swapping adjacent entries, shifting every row in between
     * by one: 2 to 5 swaps (2,3), (3,4), (4,5), and 5 to 2 swaps (5,4), (4,3), (3,2). A null
     * listData throws here. When from equals to no swap runs, yet notifyItemMoved is still called.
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
     * Start and end of a drag change nothing in the row's appearance.
     */
    override fun onRowSelected(myViewHolder: CynelinViewHolder?) {
    }

    override fun onRowClear(myViewHolder: CynelinViewHolder?) {
    }


}
