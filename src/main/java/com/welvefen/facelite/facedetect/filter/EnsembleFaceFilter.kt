/*
 * Combines several filters into one that accepts a face only when each of them does, checking them
 * in the given order.
 */
package com.welvefen.facelite.facedetect.filter

import android.util.Log

import com.welvefen.facelite.facedetect.Face

open class EnsembleFaceFilter(
    vararg filter: FaceFilter
) : FaceFilter() {
    private val mFilters: Array<out FaceFilter> = filter

    override fun doIsValidFace(face: Face): Boolean {
        // Stops at the first rejection, so later filters are skipped; with no filters every face
        // passes.
        mFilters.forEach { filter ->
            val result = filter.isValidFace(face);
            Log.d(TAG, "${filter::class.java.simpleName} $result")
            if (!result) {
                return false
            }
        }
        return true
    }

    companion object {
        private const val TAG = "EnsembleFaceFilter"
    }
}
