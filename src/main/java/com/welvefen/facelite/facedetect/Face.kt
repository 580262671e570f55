/*
 * Holds one detected face: its bounds, keypoints and crop. The detector rescales the Rect and
 * Point objects in place after detection.
 */
package com.welvefen.facelite.facedetect

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import java.util.HashMap

class Face(
    val bounds: Rect,
    var keypoints: List<Point>,
    val croppedBitmap: Bitmap,
    val metadata: Map<String, String> = HashMap(),
    var isValid: Boolean = false
) {
    constructor(bounds: Rect, keypoints: List<Point>, croppedBitmap: Bitmap) :
        this(bounds, keypoints, croppedBitmap, HashMap(), false)
}
