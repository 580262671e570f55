/*
 * Pairs an integer phanLoai with an initially empty dsTypeShow list; toString yields JSON.
 */
package com.cynelin.vivimass.model

import com.google.gson.Gson
import java.util.ArrayList

class PhanLoai
{
    var phanLoai = 0
    var dsTypeShow   = ArrayList<Int>()

    override fun toString(): String {
        return Gson().toJson(this)
    }
}
