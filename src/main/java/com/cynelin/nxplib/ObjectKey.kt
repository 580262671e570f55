package com.cynelin.nxplib

import com.google.gson.Gson

/**
 * One AES key of the card's file list (ObjectListKey.lsKTemp): the number of the card key it is
 * for, and the key as hex.
 */
class ObjectKey {
    var fileNo: String? = null
    var key: String? = null

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
