/*
 * Lists transaction points in a RecyclerView, where each row shows a fixed icon, the point's name
 * and address, its distance cut to six characters with a km label, and a background that marks
 * whether the item is selected. Taps report the row's position to the OnItemClick given at
 * construction, and the caller owns listData and its isSelected flags. Two private helpers turn
 * day and month codes into counts.
 */
package com.cynelin.vivimass.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.GiaoDienDiaDiemVNPay
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder
import java.util.ArrayList

/**
 * listData is read directly on every bind, so changes to it appear only after the caller notifies
 * the adapter.
 */
class DiaDiemVNPayAdapter(
    var context: Context, var listData: ArrayList<GiaoDienDiaDiemVNPay.ObjectDiaDiemVNPAY>,
    onItemClick: OnItemClick?
) : RecyclerView.Adapter<CynelinViewHolder>() {

    /**
     * Nullable, and a null listener makes row taps do nothing.
     */
    var onItemClick: OnItemClick? = null

    init {
        this.onItemClick = onItemClick
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_dia_diem_vnpay, parent, false)

        return CynelinViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
        var objectDiaDiemVnpay = listData!![position]
        holder.itemView.findViewById<ImageView>(R.id.result_item_iv).setImageResource(R.drawable.ic_dia_diem_vnpay)
        holder.itemView.findViewById<TextView>(R.id.search_result_title).text = objectDiaDiemVnpay.diemGiaoDich
        // Visibility is set on every bind so a recycled row always shows the icon.
        holder.itemView.findViewById<ImageView>(R.id.result_item_iv).visibility = View.VISIBLE

        holder.itemView.findViewById<TextView>(R.id.search_result_address).text = objectDiaDiemVnpay.diaChi

        // Truncates the distance's string form instead of rounding it, so 1.2345678 becomes
        // "1.2345", while strings of six or fewer characters pass unchanged.
        var sDistance = objectDiaDiemVnpay.distance.toString()
        if (sDistance.length > 6) {
            sDistance = sDistance.substring(0, 6)
        }
        // Value and unit sit on two lines in one TextView.
        holder.itemView.findViewById<TextView>(R.id.search_result_distance).text = sDistance + "\n" + "km"


        // Each branch sets a color on every bind, so a recycled row never keeps the highlight of
        // the item it showed before.
        if (position != -1) {
            if (objectDiaDiemVnpay.isSelected) {
                // Selected items get the highlight color and the others get the plain background.
                holder.itemView.rootView.setBackgroundColor(-0x5e3a2f)
            }
            else {
                holder.itemView.rootView.setBackgroundColor(-0x1)
            }
        }
        else {
            holder.itemView.rootView.setBackgroundColor(-0x1)
        }




        // The listener captures position as it was at bind time and passes that value to
        // onItemClick.
        holder.itemView.setOnClickListener {
            if (onItemClick != null) {
                onItemClick!!.onItemClick(position)
            }
        }
    }

    override fun getItemCount(): Int {
        return listData!!.size
    }

    /**
     * Maps "07D" and "14D", in any letter case, to 7 and 14 days, and any other code gives 0.
     */
    private fun getSoNgay(sMaNgay: String): Int {
        var iResult = 0
        if (sMaNgay.equals("07D", ignoreCase = true)) {
            iResult = 7
        } else if (sMaNgay.equals("14D", ignoreCase = true)) {
            iResult = 14
        }
        return iResult
    }

    /**
     * Maps month codes 01M through 18M, plus 24M, 30M, 36M and 60M, ignoring case, to their month
     * counts, so "06m" gives 6, while any other code such as "19M" gives 0.
     */
    private fun getSoThang(sMaThang: String): Int {
        var iResult = 0
        if (sMaThang.equals("01M", ignoreCase = true)) {
            iResult = 1
        } else if (sMaThang.equals("02M", ignoreCase = true)) {
            iResult = 2
        } else if (sMaThang.equals("03M", ignoreCase = true)) {
            iResult = 3
        } else if (sMaThang.equals("04M", ignoreCase = true)) {
            iResult = 4
        } else if (sMaThang.equals("05M", ignoreCase = true)) {
            iResult = 5
        } else if (sMaThang.equals("06M", ignoreCase = true)) {
            iResult = 6
        } else if (sMaThang.equals("07M", ignoreCase = true)) {
            iResult = 7
        } else if (sMaThang.equals("08M", ignoreCase = true)) {
            iResult = 8
        } else if (sMaThang.equals("09M", ignoreCase = true)) {
            iResult = 9
        } else if (sMaThang.equals("10M", ignoreCase = true)) {
            iResult = 10
        } else if (sMaThang.equals("11M", ignoreCase = true)) {
            iResult = 11
        } else if (sMaThang.equals("12M", ignoreCase = true)) {
            iResult = 12
        } else if (sMaThang.equals("13M", ignoreCase = true)) {
            iResult = 13
        } else if (sMaThang.equals("14M", ignoreCase = true)) {
            iResult = 14
        } else if (sMaThang.equals("15M", ignoreCase = true)) {
            iResult = 15
        } else if (sMaThang.equals("16M", ignoreCase = true)) {
            iResult = 16
        } else if (sMaThang.equals("17M", ignoreCase = true)) {
            iResult = 17
        } else if (sMaThang.equals("18M", ignoreCase = true)) {
            iResult = 18
        } else if (sMaThang.equals("24M", ignoreCase = true)) {
            iResult = 24
        } else if (sMaThang.equals("30M", ignoreCase = true)) {
            iResult = 30
        } else if (sMaThang.equals("36M", ignoreCase = true)) {
            iResult = 36
        } else if (sMaThang.equals("60M", ignoreCase = true)) {
            iResult = 60
        }
        return iResult
    }

}
