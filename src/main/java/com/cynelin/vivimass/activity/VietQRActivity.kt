/*
 * Shows a list of ObjectVietQR items in a RecyclerView and opens CreateNewVietQRActivity from the
 * add button. onCreate sets the layout before initUI because initUI looks up its views by id. The
 * list is filled with default-constructed items. The inner adapter inflates item_viet_qr rows that
 * forward taps by position to an OnItemClick whose methods do nothing here.
 */
package com.cynelin.vivimass.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.model.ObjectVietQR
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder

class VietQRActivity : BaseActivity() {
    val listDatas: ArrayList<ObjectVietQR> = arrayListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vietqr)
        initUI()
    }

    private fun initUI() {
        // The action bar area works as a back button.
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener {
            onBackPressed()
        }

        // 0..5 is inclusive, so each initUI call adds six items.
        for (i in 0..5) {
            listDatas.add(ObjectVietQR())
        }
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = VietQRAdapter(listDatas, object :
            OnItemClick {
            override fun onItemClick(position: Int) {

            }

            override fun onDeleteItem(position: Int) {
            }

        })

        findViewById<ImageButton>(R.id.btn_add_donvi).setOnClickListener({
            startActivity(Intent(this, CreateNewVietQRActivity::class.java))
        })


    }

    /**
     * listData is the same ArrayList object as listDatas, so the adapter sees any changes made
     * through that field.
     */
    inner class VietQRAdapter(
        // liên kết danh sách dữ liệu và một giao diện người dùng bằng cách sử dụng RecyclerView Adapter.
        var listData: ArrayList<ObjectVietQR>,
        var onItemClick: OnItemClick?
    ) : RecyclerView.Adapter<CynelinViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
            val afnLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_viet_qr, parent, false)
            return CynelinViewHolder(afnLayout)
        }

        override fun getItemCount(): Int {
            return listData?.size ?: 0
        }

        /**
         * Only a click listener is attached, with position captured at bind time, and no item data
         * is put on the row.
         */
        override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
            holder.itemView.setOnClickListener {
                onItemClick?.onItemClick(position)
            }
        }
    }
}
