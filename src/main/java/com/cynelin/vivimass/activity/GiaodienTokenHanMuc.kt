/*
 * Hosts one of three fragments in a tabbed screen: a token view, a verified-transaction limit view
 * and a VID limit view. initUI wires the action bar to finish and the three tab labels to
 * switchView, colouring the chosen tab white with black text and the others transparent with white
 * text. The intent's "type" extra picks the starting fragment and title. The fragment field holds
 * whatever is currently shown, so tapping the tab already on screen does nothing.
 */
package com.cynelin.vivimass.activity

import android.graphics.Color
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.fragment.FragmentHanMucGiaoDichXacThuc
import com.cynelin.vivimass.fragment.FragmentHanMucVID
import com.cynelin.vivimass.fragment.FragmentToken

class GiaodienTokenHanMuc : BaseActivity() {
    private var fragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.giao_dien_token_hanmuc)
        initUI()
    }

    private fun initUI() {
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvChuyenTienDT).setOnClickListener {
            switchView(0, null)
            findViewById<TextView>(R.id.tvChuyenTienDT).setBackgroundColor(Color.WHITE)
            findViewById<TextView>(R.id.tvChonViAnDanh).setBackgroundColor(Color.TRANSPARENT)
            findViewById<TextView>(R.id.tvHanMucVID).setBackgroundColor(Color.TRANSPARENT)
            findViewById<TextView>(R.id.tvChuyenTienDT).setTextColor(Color.BLACK)
            findViewById<TextView>(R.id.tvChonViAnDanh).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.tvHanMucVID).setTextColor(Color.WHITE)
        }
        findViewById<TextView>(R.id.tvChonViAnDanh).setOnClickListener {
            switchView(1, null)
            findViewById<TextView>(R.id.tvChuyenTienDT).setBackgroundColor(Color.TRANSPARENT)
            findViewById<TextView>(R.id.tvChonViAnDanh).setBackgroundColor(Color.WHITE)
            findViewById<TextView>(R.id.tvHanMucVID).setBackgroundColor(Color.TRANSPARENT)
            findViewById<TextView>(R.id.tvChuyenTienDT).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.tvChonViAnDanh).setTextColor(Color.BLACK)
            findViewById<TextView>(R.id.tvHanMucVID).setTextColor(Color.WHITE)
        }
        findViewById<TextView>(R.id.tvHanMucVID).setOnClickListener {
            switchView(2, null)
            findViewById<TextView>(R.id.tvChuyenTienDT).setBackgroundColor(Color.TRANSPARENT)
            findViewById<TextView>(R.id.tvHanMucVID).setBackgroundColor(Color.WHITE)
            findViewById<TextView>(R.id.tvChonViAnDanh).setBackgroundColor(Color.TRANSPARENT)
            findViewById<TextView>(R.id.tvChuyenTienDT).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.tvHanMucVID).setTextColor(Color.BLACK)
            findViewById<TextView>(R.id.tvChonViAnDanh).setTextColor(Color.WHITE)
        }
        // The extra is compared against a string resource id, so callers must put that id as an
        // Int under TAG_TYPE; with no extras or any other value, the limit title is used and index
        // 1 is shown.
        if (intent?.extras != null && intent?.extras?.getInt(TAG_TYPE) == R.string.token) {
            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.token)
            switchView(0, null)
        } else {
            findViewById<TextView>(R.id.tvTitle).text = getString(R.string.han_muc)
            switchView(1, null)
        }
    }

    /**
     * Swaps the hosted fragment by index and passes mBundle, or an empty Bundle when it is null,
     * as its arguments. For example, switchView(2, null) while FragmentToken is shown creates a
     * FragmentHanMucVID and replaces it into R.id.listFragment.
     */
    fun switchView(index: Int, mBundle: Bundle?) {
        val bundle = mBundle ?: Bundle()
        // An index other than 0, 1 or 2 creates nothing, so the current fragment is replaced with
        // itself; if no fragment exists yet, the !! below throws.
        when (index) {
            0 -> {
                if (fragment is FragmentToken) return
                fragment = FragmentToken().apply { arguments = bundle }
            }
            1 -> {
                if (fragment is FragmentHanMucGiaoDichXacThuc) return
                fragment = FragmentHanMucGiaoDichXacThuc().apply { arguments = bundle }
            }
            2 -> {
                if (fragment is FragmentHanMucVID) return
                fragment = FragmentHanMucVID().apply { arguments = bundle }
            }
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.listFragment, fragment!!)
        // Each switch is pushed onto the back stack, but onBackPressed finishes the activity
        // instead of popping it.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onBackPressed() {
        finish()
    }

    companion object {
        /**
         * Intent extra key that initUI reads to choose the starting fragment.
         */
        val TAG_TYPE = "type"
    }
}
