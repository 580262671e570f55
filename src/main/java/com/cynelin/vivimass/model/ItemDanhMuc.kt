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
    // Setter calls of the Kotlin screens (FragmentHome, FragmentTaiKhoan, FragmentVID); the JVM names keep them apart
    // from the properties' own setters that Java calls.
    @JvmName("setTenMucK") fun setTenMuc(v: String?) { tenMuc = v }
    @JvmName("setCategoryK") fun setCategory(v: Int) { category = v }
    @JvmName("setPositionK") fun setPosition(v: Int) { position = v }
    @JvmName("setNoiDungK") fun setNoiDung(v: Int?) { noiDung = v }
    @JvmName("setIconDaiDienK") fun setIconDaiDien(v: Int?) { iconDaiDien = v }
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
