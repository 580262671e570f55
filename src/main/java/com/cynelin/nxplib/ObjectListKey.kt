/*
 * Wraps a mutable list of ObjectKey entries and renders itself as Gson JSON in toString.
 */
package com.cynelin.nxplib

import com.google.gson.Gson

class ObjectListKey {
    var lsKTemp: ArrayList<ObjectKey> = arrayListOf()
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
