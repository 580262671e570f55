/*
 * Plain holder serialized to JSON by toString; soTien starts at 0.0 while the other fields start
 * null.
 */
package com.cynelin.vivimass.model

import com.google.gson.Gson

class ObjectVietQR
{
    var bin :String ?= null
    var soTK :String ?= null
    var donViCNTT  :String?= null
    var soTien  = 0.0
    var noiDung :String ?= null
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
