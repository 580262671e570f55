/*
 * Stores a Size with its longer and shorter side, fixed at construction: 480x640 gives long 640,
 * short 480.
 */
package com.cynelin.vivimass.common

import android.util.Size
import kotlin.math.max
import kotlin.math.min

class SmartSize(width: Int, height: Int) {
    var size: Size = Size(width, height)
    var long: Int = max(size.width, size.height)
    var short: Int = min(size.width, size.height)

    override fun toString() = "SmartSize(${long}x${short})"

}
