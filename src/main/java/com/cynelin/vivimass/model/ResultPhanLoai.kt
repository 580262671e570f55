/*
 * Wraps msgCode, msgContent, counts, totalMoney and a PhanLoai result list that starts empty;
 * toString renders all of it as JSON.
 */
package com.cynelin.vivimass.model

import com.google.gson.Gson
import java.util.ArrayList

class ResultPhanLoai
{
    var msgCode = 0
    var msgContent :String ?= null
    var total = 0
    var total2 = 0
    var totalMoney = 0.0
    var result  = ArrayList<PhanLoai>()

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
