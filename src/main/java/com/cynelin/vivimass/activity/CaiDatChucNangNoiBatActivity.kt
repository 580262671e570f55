/*
 * Lets the user move ItemDanhMuc entries between two lists and saves the result. listThuongDung
 * starts from the entries flagged noiBat in the JSON stored under LIST_NOI_BAT, and listKhac
 * starts from the JSON passed in the OTHER_TAG extra. The delete callback of each adapter moves
 * the tapped entry to the other list and refreshes both views. Only rcvThuongDung gets drag
 * reordering. tvCapNhat stores listThuongDung and returns RESULT_OK.
 */
package com.cynelin.vivimass.activity

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cynelin.vivimass.R
import com.cynelin.vivimass.adapter.NoiBatAdapter
import com.cynelin.vivimass.adapter.NoiBatKhacAdapter
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.model.ItemDanhMuc
import com.cynelin.vivimass.widget.ItemMoveCallback
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.StartDragListener
import kotlinx.android.synthetic.main.activity_setting_thuong_dung.*
import java.lang.reflect.Type

class CaiDatChucNangNoiBatActivity : BaseActivity() {
    companion object {
        val LIST_NOI_BAT = "noibat"
        val OTHER_TAG = "other"
        val REQUEST_CODE = 14
    }

    /**
     * It is assigned after both adapters exist, and the adapters only read it when a drag starts,
     * so it is set by then.
     */
    var touchHelper: ItemTouchHelper? = null

    /**
     * The lazy delegate opens the preferences on first use in initUI, after the activity has its
     * context. Mode 0 is private mode.
     */
    val mPrefs: SharedPreferences by lazy {
        getSharedPreferences("viviet share preference", 0)
    }
    val listThuongDung = arrayListOf<ItemDanhMuc>()
    val listKhac = arrayListOf<ItemDanhMuc>()
    /**
     * The TypeToken keeps the generic element type, so Gson builds ItemDanhMuc objects rather than
     * maps.
     */
    val listType: Type = object : TypeToken<List<ItemDanhMuc>>() {}.type
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_thuong_dung)
        initUI()
    }

    private fun initUI() {
        rcvThuongDung.layoutManager = LinearLayoutManager(this)
        ViewCompat.setNestedScrollingEnabled(rcvThuongDung, false)
        rcvKhac.layoutManager = LinearLayoutManager(this)
        ViewCompat.setNestedScrollingEnabled(rcvKhac, false)
        VMLog.d("appdev", "listThuongDung: ${mPrefs.getString(LIST_NOI_BAT, "")}")
        // Parsing is skipped when nothing has been saved yet, because the default is an empty
        // string.
        if (!mPrefs.getString(LIST_NOI_BAT, "").isNullOrEmpty()) {
            val listData: ArrayList<ItemDanhMuc> = Gson().fromJson(mPrefs.getString(LIST_NOI_BAT, ""), listType)
            // Only entries still flagged noiBat are kept from the saved list.
            listThuongDung.addAll(listData.filter { it.noiBat })
        }
        // The caller must pass OTHER_TAG as a JSON array of ItemDanhMuc.
        listKhac.addAll(Gson().fromJson(intent?.extras?.getString(OTHER_TAG), listType))
        VMLog.d("appdev", "listThuongDung: $listThuongDung")
        rcvThuongDung.adapter = NoiBatAdapter(this,
            listThuongDung,
            object : OnItemClick {
                override fun onItemClick(position: Int) {
                    when (listThuongDung[position].noiDung?.toInt()) {
                    }
                }

                override fun onDeleteItem(position: Int) {
                    // A removal is refused while fewer than four entries remain, so the list never
                    // drops below three this way: with 4 entries the removal goes through and
                    // leaves 3, and with 3 the alert is shown.
                    if (listThuongDung.size < 4) {
                        showAlertDialog(null, getString(R.string.title_tcn_it_nhat))
                    } else {
                        listKhac.add(listThuongDung[position])
                        listThuongDung.removeAt(position)
                        // sortBy is stable, so sorting by position and then by category orders by
                        // category with position breaking ties. For example, (cat 2, pos 1), (cat
                        // 1, pos 3), (cat 1, pos 2) ends as (1,2), (1,3), (2,1).
                        if (listKhac.size > 1) {
                            listKhac.sortBy { it.position }
                        }
                        if (listKhac.size > 1) {
                            listKhac.sortBy { it.category }
                        }
                        rcvThuongDung.adapter?.notifyDataSetChanged()
                        rcvKhac.adapter?.notifyDataSetChanged()
                    }
                }
            }, object : StartDragListener {
                override fun requestDrag(viewHolder: RecyclerView.ViewHolder?) {
                    if (viewHolder != null) {
                        touchHelper?.startDrag(viewHolder)
                    }
                }
            })
        rcvKhac.adapter =
            NoiBatKhacAdapter(this, listKhac, object : OnItemClick {
                override fun onItemClick(position: Int) {
                    when (listKhac[position].noiDung?.toInt()) {
                    }
                }

                override fun onDeleteItem(position: Int) {
                    // Adding is refused at eight or more entries. With 7 entries the move is
                    // allowed and leaves 8.
                    if (listThuongDung.size >= 8) {
                        showAlertDialog(null, getString(R.string.title_tcn_nhieu_nhat))
                    } else {
                        // The flag is set so the entry survives the noiBat filter the next time
                        // the saved list is loaded.
                        listKhac[position].noiBat = true
                        // The entry is added before removeAt, so listKhac[position] still refers
                        // to the tapped entry.
                        listThuongDung.add(listKhac[position])
                        listKhac.removeAt(position)
                        rcvThuongDung.adapter?.notifyDataSetChanged()
                        rcvKhac.adapter?.notifyDataSetChanged()
                    }
                }
            }, object : StartDragListener {
                override fun requestDrag(viewHolder: RecyclerView.ViewHolder?) {
                    if (viewHolder != null) {
                        touchHelper?.startDrag(viewHolder)
                    }
                }
            })
        // This cast holds because rcvThuongDung's adapter was assigned a NoiBatAdapter just above.
        val callback =
            ItemMoveCallback(rcvThuongDung.adapter as NoiBatAdapter)
        touchHelper = ItemTouchHelper(callback)
        touchHelper?.attachToRecyclerView(rcvThuongDung)

        layoutTop.setOnClickListener {
            onBackPressed()
        }
        tvCapNhat.setOnClickListener {
            VMLog.d("appdev", "listThuongDung: ${listThuongDung.size}: $listThuongDung")
            for (item in listThuongDung) {
                // Each resource id is turned into its entry name for saving. A null id gives the
                // text "null".
                item.noiDungName = item.noiDung?.let { it1 -> resources.getResourceEntryName(it1) }.toString()
                item.iconDaiDienName = item.iconDaiDien?.let { it1 -> resources.getResourceEntryName(it1) }.toString()
                }
            // apply writes in the background. The caller gets only RESULT_OK with an empty Intent
            // and has to read the list back from these preferences.
            mPrefs.edit().putString(LIST_NOI_BAT, listThuongDung.toString()).apply()
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }

    }
}
