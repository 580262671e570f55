/*
 * Hosts two tabs, link and unlink, each backed by its own fragment in the listFragment container.
 * switchView builds a new fragment for the chosen tab, restyles both tab labels and replaces the
 * container. Choosing the tab already shown does nothing.
 */
package com.cynelin.vivimass.activity

import android.graphics.Color
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.fragment.LienKetVIDFragment
import com.cynelin.vivimass.fragment.HuyLienKetVIDFragment

/**
 * Liên kết / hủy liên kết thẻ V-ID với ví: host of LienKetVIDFragment and HuyLienKetVIDFragment, one tab each.
 */
class LienKetVIDActivity : BaseActivity() {

    /**
     * The fragment now in the container; its type tells which tab is active. It is null only
     * before the first switchView.
     */
    private var fragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab_vid)
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.title_lien_ket_vid)
        findViewById<TextView>(R.id.tvTab1).text = getString(R.string.title_tab_lien_ket)
        findViewById<TextView>(R.id.tvTab2).text = getString(R.string.title_tab_huy_lien_ket)
        findViewById<TextView>(R.id.tvTab1).setOnClickListener { switchView(0) }
        findViewById<TextView>(R.id.tvTab2).setOnClickListener { switchView(1) }
        // The link tab is shown first on every create.
        switchView(0)
    }

    fun switchView(index: Int) {
        if (index == 0) {
            if (fragment is LienKetVIDFragment) return
            fragment = LienKetVIDFragment()
        } else {
            if (fragment is HuyLienKetVIDFragment) return
            fragment = HuyLienKetVIDFragment()
        }
        // The active tab gets a white background with black text; the other gets a transparent
        // background with white text.
        findViewById<TextView>(R.id.tvTab1).setBackgroundColor(if (index == 0) Color.WHITE else Color.TRANSPARENT)
        findViewById<TextView>(R.id.tvTab2).setBackgroundColor(if (index == 1) Color.WHITE else Color.TRANSPARENT)
        findViewById<TextView>(R.id.tvTab1).setTextColor(if (index == 0) Color.BLACK else Color.WHITE)
        findViewById<TextView>(R.id.tvTab2).setTextColor(if (index == 1) Color.BLACK else Color.WHITE)
        // A new fragment is created on each switch, so input on a tab is not kept when switching
        // away and back.
        supportFragmentManager.beginTransaction().replace(R.id.listFragment, fragment!!).commit()
    }
}
