package com.cynelin.vivimass.model

import com.google.gson.Gson

class ItemDanhMuc
{
    var category = 0
    var noiBat: Boolean = false
    var position = 0
    // Nullable, unlike the String names below; plain Gson leaves a null out of the JSON entirely.
    var iconDaiDien  :Int ?= 0
    var noiDung :Int  ?= 0
    var tenMuc :String? = ""
    var noiDungName :String = ""
    var iconDaiDienName: String =""
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
