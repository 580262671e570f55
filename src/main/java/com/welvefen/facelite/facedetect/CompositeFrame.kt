/*
 * Bundles an RGB frame with an optional IR frame and the size that detections are reported in.
 * getFrameByType returns null for a missing IR frame, and hasFrameType checks for that.
 */
package com.welvefen.facelite.facedetect

import android.graphics.Bitmap
import android.util.Size

data class CompositeFrame(
    val rgbFrame: Bitmap,
    val irFrame: Bitmap? = null,
    val captureSize: Size
) {
    // Capture size defaults to the RGB frame's dimensions
    constructor(rgbFrame: Bitmap) : this(rgbFrame, null, Size(rgbFrame.width, rgbFrame.height))

    fun getFrameByType(frameType: FrameType): Bitmap? {
        return when (frameType) {
            FrameType.RGB -> rgbFrame
            FrameType.IR -> irFrame
        }
    }

    fun hasFrameType(frameType: FrameType): Boolean {
        return getFrameByType(frameType) != null
    }

    enum class FrameType {
        RGB, IR
    }
}
