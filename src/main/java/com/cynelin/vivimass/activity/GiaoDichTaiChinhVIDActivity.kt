/*
 * Two-tab screen for V-ID card transactions: each tab tap calls switchView, which swaps the
 * fragment in listFragment and recolours the tabs, and onCreate opens the first tab.
 */
package com.cynelin.vivimass.activity

import android.graphics.Color
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.fragment.GiaoDichTaiChinhVIDTheLKFragment
import com.cynelin.vivimass.fragment.GiaoDichTaiChinhVIDViVoiTheFragment

/**
 * Giao dịch tài chính thẻ V-ID: host of the linked-card and wallet-with-card transaction lists, one tab each.
 */
class GiaoDichTaiChinhVIDActivity : BaseActivity() {

    /**
     * The fragment now shown; switchView uses its type to tell which tab is active.
     */
    private var fragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab_vid)
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.title_gd_tai_chinh_vid)
        findViewById<TextView>(R.id.tvTab1).text = getString(R.string.title_tab_the_lien_ket)
        findViewById<TextView>(R.id.tvTab2).text = getString(R.string.title_tab_vi_voi_the)
        findViewById<TextView>(R.id.tvTab1).setOnClickListener { switchView(0) }
        findViewById<TextView>(R.id.tvTab2).setOnClickListener { switchView(1) }
        switchView(0)
    }

    /**
     * 0 shows the linked-card list and any other value the wallet-with-card list; tapping the tab
     * already shown returns early, so its fragment and list are not rebuilt.
     */
    fun switchView(index: Int) {
        if (index == 0) {
            if (fragment is GiaoDichTaiChinhVIDTheLKFragment) return
            fragment = GiaoDichTaiChinhVIDTheLKFragment()
        } else {
            if (fragment is GiaoDichTaiChinhVIDViVoiTheFragment) return
            fragment = GiaoDichTaiChinhVIDViVoiTheFragment()
        }
        // The active tab gets a white background with black text, the other a transparent
        // background with white text.
        findViewById<TextView>(R.id.tvTab1).setBackgroundColor(if (index == 0) Color.WHITE else Color.TRANSPARENT)
        findViewById<TextView>(R.id.tvTab2).setBackgroundColor(if (index == 1) Color.WHITE else Color.TRANSPARENT)
        findViewById<TextView>(R.id.tvTab1).setTextColor(if (index == 0) Color.BLACK else Color.WHITE)
        findViewById<TextView>(R.id.tvTab2).setTextColor(if (index == 1) Color.BLACK else Color.WHITE)
        // commit() is asynchronous, so the new fragment is attached after this method returns.
        supportFragmentManager.beginTransaction().replace(R.id.listFragment, fragment!!).commit()
    }
}
