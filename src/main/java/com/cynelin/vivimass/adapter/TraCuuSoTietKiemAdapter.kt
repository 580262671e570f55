/*
 * Feeds a RecyclerView with one row per ObjectGuiTienTietKiem in listData, inflating
 * item_tra_cuu_tiet_kiem and filling its text views from the item's fields. onBindViewHolder turns
 * raw fields into display text: the status code picks a string resource, and the term code becomes
 * a two-digit count through getSoNgay or getSoThang. Amounts and dates go through TienIch helpers.
 * Row taps go to the optional onItemClick with the bound position. listData is read by reference,
 * so the caller must notify the adapter after changing it.
 */
package com.cynelin.vivimass.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.model.ObjectGuiTienTietKiem
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder

/**
 * context is used for every string lookup in onBindViewHolder; when onItemClick is null, row taps
 * do nothing.
 */
class TraCuuSoTietKiemAdapter(
    var context: Context,
    var listData: ArrayList<ObjectGuiTienTietKiem>,
    var onItemClick: OnItemClick?
) : RecyclerView.Adapter<CynelinViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tra_cuu_tiet_kiem, parent, false)
        return CynelinViewHolder(view)
    }

    override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
        val item = listData[position]
        var soSoCynelin = item.soSoCynelin
        // An empty soSoCynelin shows gui_khong_thanh, the same text used for status 5.
        if (soSoCynelin.isEmpty())
            holder.itemView.findViewById<TextView>(R.id.item_tra_cuu_tiet_kiem_ma_so).text = context.getString(R.string.gui_khong_thanh)
        else
            holder.itemView.findViewById<TextView>(R.id.item_tra_cuu_tiet_kiem_ma_so).text = item.soSoCynelin
        val ssoTien = item.soTien
        // The amount is passed to fomatAmount as a string, and " đ" is appended to the result.
        holder.itemView.findViewById<TextView>(R.id.item_tra_cuu_tiet_kiem_dong1a).text = TienIch.fomatAmount(ssoTien.toString()) + " đ"
        // This is the default text, kept for any trangThai value not matched on the next line.
        var sTrangThai = context.getString(R.string.dang_xu_ly_gui)
        // Only the values 1, 5, 6, 7 and 11 replace the default, each with its own string.
        if (item.trangThai == 1) sTrangThai = context.getString(R.string.dang_hieu_luc) else if (item.trangThai == 5) sTrangThai = context.getString(R.string.gui_khong_thanh) else if (item.trangThai == 6) sTrangThai = context.getString(R.string.dang_rut_truoc_han) else if (item.trangThai == 7) sTrangThai = context.getString(R.string.da_rut_truoc_han) else if (item.trangThai == 11) sTrangThai = context.getString(R.string.da_dao_han)
        holder.itemView.findViewById<TextView>(R.id.item_tra_cuu_tiet_kiem_dong1b).text = sTrangThai
        // laiSuat is inserted as it stands, followed by "%/" and the title_nam text.
        holder.itemView.findViewById<TextView>(R.id.item_tra_cuu_tiet_kiem_dong2a).text = context.getString(R.string.deposit_interest_rate) + " " + item.laiSuat + "%/" + context.getString(R.string.title_nam)
        // The term label gets a single %s slot, which is filled below with the zero-padded count.
        val sKyDaoHan = context.getString(R.string.deposit_term) + " %s"
        var sKyHan = ""
        // Any code containing "D" is read as a count of days; every other code is read as months.
        if (item.kyHan.contains("D")) {
            val soLuong = getSoNgay(item.kyHan)
            // Counts below 10 get a leading zero. For example, "07D" gives 7, which is shown as
            // "07", while "14D" gives 14, shown as is.
            sKyHan = if (soLuong < 10) {
                String.format(sKyDaoHan, "0$soLuong")
            } else {
                String.format(sKyDaoHan, "" + soLuong)
            }
            sKyHan = sKyHan + " " + context.getString(R.string.title_ngay)
        } else {
            val soLuong = getSoThang(item.kyHan)
            sKyHan = if (soLuong < 10) {
                String.format(sKyDaoHan, "0$soLuong")
            } else {
                String.format(sKyDaoHan, "" + soLuong)
            }
            sKyHan = sKyHan + " " + context.getString(R.string.title_thang)
        }
        holder.itemView.findViewById<TextView>(R.id.item_tra_cuu_tiet_kiem_dong2b).text = sKyHan
        // Both the deposit date and the maturity date are formatted by TienIch.convertDate.
        holder.itemView.findViewById<TextView>(R.id.item_tra_cuu_tiet_kiem_dong3a).text = context.getString(R.string.ngay_gui) + " " + TienIch.convertDate(item.thoiGianGui)
        holder.itemView.findViewById<TextView>(R.id.item_tra_cuu_tiet_kiem_dong3b).text = context.getString(R.string.ngay_dao_han) + " " + TienIch.convertDate(item.thoiGianDaoHan)
        // The listener is replaced on every bind, so a recycled row reports the position it was
        // last bound to.
        holder.itemView.setOnClickListener { onItemClick?.onItemClick(position) }
    }

    override fun getItemCount(): Int {
        return listData.size
    }

    // Converts a day-based term code (e.g. "07D") to its number of days
    private fun getSoNgay(sMaNgay: String): Int {
        // Matching ignores case, so "07d" also gives 7.
        if (sMaNgay.equals("07D", ignoreCase = true))
            return 7
        else if (sMaNgay.equals("14D", ignoreCase = true))
            return 14
        // Any other code, such as "21D", gives 0, which is displayed as "00".
        return 0
    }

    // Converts a month-based term code (e.g. "03M") to its number of months
    private fun getSoThang(sMaThang: String): Int {
        if (sMaThang.equals("01M", ignoreCase = true))
            return 1
        else if (sMaThang.equals("02M", ignoreCase = true))
            return 2
        else if (sMaThang.equals("03M", ignoreCase = true))
            return 3
        else if (sMaThang.equals("04M", ignoreCase = true))
            return 4
        else if (sMaThang.equals("05M", ignoreCase = true))
            return 5
        else if (sMaThang.equals("06M", ignoreCase = true))
            return 6
        else if (sMaThang.equals("07M", ignoreCase = true))
            return 7
        else if (sMaThang.equals("08M", ignoreCase = true))
            return 8
        else if (sMaThang.equals("09M", ignoreCase = true))
            return 9
        else if (sMaThang.equals("10M", ignoreCase = true))
            return 10
        else if (sMaThang.equals("11M", ignoreCase = true))
            return 11
        else if (sMaThang.equals("12M", ignoreCase = true))
            return 12
        else if (sMaThang.equals("13M", ignoreCase = true))
            return 13
        else if (sMaThang.equals("14M", ignoreCase = true))
            return 14
        else if (sMaThang.equals("15M", ignoreCase = true))
            return 15
        else if (sMaThang.equals("16M", ignoreCase = true))
            return 16
        else if (sMaThang.equals("17M", ignoreCase = true))
            return 17
        else if (sMaThang.equals("18M", ignoreCase = true))
            return 18
        else if (sMaThang.equals("24M", ignoreCase = true))
            return 24
        else if (sMaThang.equals("30M", ignoreCase = true))
            return 30
        else if (sMaThang.equals("36M", ignoreCase = true))
            return 36
        else if (sMaThang.equals("60M", ignoreCase = true))
            return 60
        // Codes not listed, such as "19M" or "48M", give 0 and are displayed as "00".
        return 0
    }
}
