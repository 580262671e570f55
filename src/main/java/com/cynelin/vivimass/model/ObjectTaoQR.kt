/*
 * Plain holder whose toString emits JSON; user and soThe default to empty strings, unlike the null
 * bank fields.
 */
package com.cynelin.vivimass.model

import com.google.gson.Gson

class ObjectTaoQR
{
    var funcId = 0
    var maNganHang :String ?= null
    var soTaiKhoan :String ?= null
    var user: String = ""
    var soThe: String = ""

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
