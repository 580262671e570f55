/*
 * Computes intersection over union for rectangles; integer Rect versions convert to RectF first.
 */
package com.welvefen.facelite.utils

import android.graphics.Rect
import android.graphics.RectF

import kotlin.math.max
import kotlin.math.min

fun iou(r1: Rect, r2: Rect): Float {
    val intArea = r1.intersectArea(r2);
    val unionArea = r1.unionArea(r2);
    // Two empty rectangles give a zero union, so 0 is returned rather than dividing; (0,0,10,10)
    // and (5,0,15,10) give 50 / 150, about 0.33.
    return when (unionArea == 0f) {
        true -> 0f
        else -> intArea / unionArea
    }
}

fun RectF.intersectArea(rect2: RectF): Float =
    max(0f, min(right, rect2.right) - max(left, rect2.left)) * max(0f, min(
        bottom,
        rect2.bottom
    ) - max(
        top,
        rect2.top
    ))

fun RectF.area(): Float = width() * height()

fun RectF.unionArea(rect2: RectF): Float = area() + rect2.area() - intersectArea(rect2)

fun Rect.intersectArea(rect2: Rect): Float = RectF(this).intersectArea(RectF(rect2))

fun Rect.unionArea(rect2: Rect): Float = RectF(this).unionArea(RectF(rect2))
