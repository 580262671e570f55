/*
 * Accepts a face when its bounds height, as a fraction of the capture height, lies in the range; a
 * 240-pixel face in a 1200-pixel frame gives 0.2.
 */
package com.welvefen.facelite.facedetect.filter

import android.util.Range
import android.util.Size

import com.welvefen.facelite.facedetect.Face

class FaceSizeFilter(private val captureSize: android.util.Size, private val validFaceScaleRange: Range<Float> = Range(0.1f, 0.8f)) :
    FaceFilter() {
    override fun doIsValidFace(face: Face): Boolean {
        val faceHeightScale: Float = face.bounds.height().toFloat() / captureSize.height
        return validFaceScaleRange.contains(faceHeightScale)
    }
}
