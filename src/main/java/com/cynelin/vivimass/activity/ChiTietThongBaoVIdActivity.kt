package com.cynelin.vivimass.activity

import com.cynelin.vivimass.base.BaseActivity

class ChiTietThongBaoVIdActivity : BaseActivity() {
    /**
     * Intent extra keys; the sender must use the same strings.
     */
    companion object {
        val DETAIL_TAG = "detail"
        val DETAIL_UID = "uID"
    }
}
