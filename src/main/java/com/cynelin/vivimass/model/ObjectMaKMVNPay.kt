/*
 * Four optional string fields mapped by Gson to the keys named in @SerializedName; toString uses a
 * default Gson(), which omits null fields and ignores @Expose.
 */
package com.cynelin.vivimass.model

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ObjectMaKMVNPay
{
    @SerializedName("donviApDung")
    @Expose
    var donviApDung: String? = null

    @SerializedName("maKM")
    @Expose
    var maKM: String? = null

    @SerializedName("soluot")
    @Expose
    var soluot: String? = null
    @SerializedName("uuDai")
    @Expose
    var uuDai: String? = null
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
