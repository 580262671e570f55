/*
 * Helpers that rescale geometry in place between two image sizes, and convert bitmaps to and from
 * Base64-encoded JPEG text.
 */
package com.welvefen.facelite

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.util.Base64
import android.util.Size

import java.io.ByteArrayOutputStream

internal fun Rect.scaleInPlace(oldSize: Size, newSize: Size) {
    // Each axis scales separately: going from 640x480 to 320x240 gives 0.5 on both axes, so a left
    // edge of 100 becomes 50, truncated toward zero.
    val scaleX = newSize.width.toDouble() / oldSize.width
    val scaleY = newSize.height.toDouble() / oldSize.height

    left = (left * scaleX).toInt()
    right = (right * scaleX).toInt()

    top = (top * scaleY).toInt()
    bottom = (bottom * scaleY).toInt()
}

internal fun Point.scaleInPlace(oldSize: Size, newSize: Size) {
    val scaleX = newSize.width.toFloat() / oldSize.width
    val scaleY = newSize.height.toFloat() / oldSize.height

    x = (x * scaleX).toInt()
    y = (y * scaleY).toInt()
}

fun Bitmap.toJpegBase64(quality: Int = 100): String {
    val stream = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, quality, stream)

    // DEFAULT flags insert line breaks, and the decoder below accepts them with the same flags, so
    // the two calls round-trip.
    return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
}

fun String.toBitmapAsBase64(): Bitmap {
    val bytes = Base64.decode(this, Base64.DEFAULT);
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size);
}
