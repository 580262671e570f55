package com.cynelin.vivimass.activity

import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.model.ObjectAddNewAccUsedInput

class ChiTietChoThanhToanActivity : BaseActivity() {

    companion object {
        val DETAIL_TAG = "detail"
        val ONLY_DETAIL = "onlydetial"
        /**
         * Shared by all instances and held only in process memory.
         */
        var objectAddNewAccUsedInput : ObjectAddNewAccUsedInput? = null
    }
}
