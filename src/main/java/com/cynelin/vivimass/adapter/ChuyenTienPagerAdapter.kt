/*
 * Feeds a transfer pager: position 1 gets a new card-transfer fragment and every other position a
 * bank-transfer fragment, while page count and titles both come from the TITLES array on
 * GiaodienChuyenTienTheTaiKhoan.
 */
package com.cynelin.vivimass.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.cynelin.vivimass.activity.GiaodienChuyenTienTheTaiKhoan
import com.cynelin.vivimass.fragment.TransferToBankFragment
import com.cynelin.vivimass.fragment.TransferToCardFragment

class ChuyenTienPagerAdapter
(fm: FragmentManager): FragmentPagerAdapter(fm) {
    // Keeps the default result, so existing pages stay in place when the data set changes.
    override fun getItemPosition(`object`: Any): Int {
        return super.getItemPosition(`object`)
    }

    override fun getItem(position: Int): Fragment {
        // Return the fragment for the requested tab.
        if (position == 1) {
            return TransferToCardFragment.newInstance()

        } else {
            return TransferToBankFragment.newInstance()
        }
    }

    override fun getCount(): Int {
        // TITLES must be set before the pager reads this, since the !! throws on null.
        return GiaodienChuyenTienTheTaiKhoan.TITLES!!.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return GiaodienChuyenTienTheTaiKhoan.TITLES!![position]
    }

}
