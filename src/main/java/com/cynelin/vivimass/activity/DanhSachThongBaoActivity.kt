/*
 * Lists the messages of one V-ID card. onCreate takes the card UID from the intent, sets an empty
 * adapter over listThongBao and calls layDanhSach. layDanhSach posts one request and refills the
 * list on msgCode 1. The adapter reads listThongBao directly, so the list is changed in place and
 * the adapter notified. A tapped row opens ChiTietThongBaoVIdActivity with the message's toString
 * and the UID.
 */
package com.cynelin.vivimass.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.CynelinViewHolder
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Danh sách thông báo of a V-ID card (UID_TAG): the card's messages (vIdService funcId 29 with uId),
 * a tap opens ChiTietThongBaoVIdActivity.
 */
class DanhSachThongBaoActivity : BaseActivity() {

    /**
     * Shared with ThongBaoAdapter; only layDanhSach changes it.
     */
    private val listThongBao = ArrayList<VIDObjectModel.DsThongBao>()
    /**
     * null when the intent has no UID_TAG extra; it is then sent as null in the request and passed
     * on to the detail screen.
     */
    private var uId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_danh_sach_thong_bao_vid)
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        uId = intent.getStringExtra(UID_TAG)
        val rcv = findViewById<RecyclerView>(R.id.mRecyclerView)
        rcv.layoutManager = LinearLayoutManager(this)
        rcv.adapter = ThongBaoAdapter()
        layDanhSach()
    }

    private fun layDanhSach() {
        val input = VIDObjectModel.ObjectLayDsTinNhanVID()
        input.uId = uId
        // Only one page is fetched: offset 0 and up to 50 messages, with no further loading.
        input.offset = 0
        input.limit = 50
        NetworkRequest.callPostRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/vIdService/requestComand",
            input.toString(), object : NetworkRequestListener {
                override fun startRequest() = showLoadingScreen()
                override fun finishRequest() = hideLoadingScreen()
                override fun onError(error: String) = showAlertDialog(null, error)
                override fun onSuccess(data: String) {
                    try {
                        val result = JSONObject(TienIch.giaiMaDuLieu(data))
                        if (result.getInt("msgCode") != 1) {
                            showAlertDialog(null, result.getString("msgContent"))
                            return
                        }
                        val list: ArrayList<VIDObjectModel.DsThongBao> = Gson().fromJson(result.getJSONArray("result").toString(),
                            object : TypeToken<ArrayList<VIDObjectModel.DsThongBao>>() {}.type)
                        // Cleared only after the new list has parsed, so a failed parse keeps the
                        // old messages.
                        listThongBao.clear()
                        listThongBao.addAll(list)
                    } catch (e: Exception) {
                        showAlertDialog(null, getString(R.string.title_loi_giao_dich))
                    }
                    // Runs after success and after the parse-error path, but not after a msgCode
                    // other than 1, which returns first.
                    findViewById<TextView>(R.id.tvKhongCoThongBao).visibility =
                        if (listThongBao.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
                    findViewById<RecyclerView>(R.id.mRecyclerView).adapter?.notifyDataSetChanged()
                }
            })
    }

    inner class ThongBaoAdapter : RecyclerView.Adapter<CynelinViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder =
            CynelinViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_vid_ds_thong_bao, parent, false))

        override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
            val tb = listThongBao[position]
            // Numbering starts at 1: position 0 shows "1.".
            holder.itemView.findViewById<TextView>(R.id.tvSTTTB).text = (position + 1).toString() + "."
            holder.itemView.findViewById<TextView>(R.id.tvContentTB).text = tb.content
            holder.itemView.findViewById<TextView>(R.id.tvTimeTB).text =
                SimpleDateFormat("HH:mm dd/MM/yy").format(Date(tb.timeCreate ?: System.currentTimeMillis()))
            // A missing amount shows as 0.
            holder.itemView.findViewById<TextView>(R.id.tvSoTienTB).text = TienIch.fomatAmount("" + (tb.money ?: 0)) + " đ"
            holder.itemView.findViewById<TextView>(R.id.tvTenDonViTB).text = tb.mcName ?: ""
            holder.itemView.setOnClickListener {
                startActivity(Intent(this@DanhSachThongBaoActivity, ChiTietThongBaoVIdActivity::class.java)
                    .putExtra(ChiTietThongBaoVIdActivity.DETAIL_TAG, tb.toString())
                    .putExtra(ChiTietThongBaoVIdActivity.DETAIL_UID, uId))
            }
        }

        override fun getItemCount(): Int = listThongBao.size
    }

    companion object {
        const val UID_TAG = "uid"
    }
}
