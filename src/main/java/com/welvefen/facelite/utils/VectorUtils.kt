/*
 * Serializes float vectors to bytes, four per value in ByteBuffer's default big-endian order, and
 * scores two vectors by cosine similarity.
 */
package com.welvefen.facelite.utils

import java.nio.ByteBuffer
import java.util.Vector

import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

private const val FLOAT_BYTE_COUNT = Float.SIZE_BITS / Byte.SIZE_BITS

fun encodeFloatVector(v: Vector<Float>): ByteArray {
    val bytes = ByteArray(v.size * FLOAT_BYTE_COUNT)
    val buffer = ByteBuffer.wrap(bytes)
    v.forEach { float ->
        buffer.putFloat(float)
    }
    return bytes
}

fun decodeToFloatVector(bytes: ByteArray): Vector<Float> {
    val buffer = ByteBuffer.wrap(bytes)
    return Vector<Float>().apply {
        // Trailing bytes short of a whole float are ignored, so 10 bytes yield two values.
        for (i in 0 until (bytes.size / FLOAT_BYTE_COUNT)) {
            add(buffer.float)
        }
    }
}

fun calculateSimilarity(v1: Vector<Float>, v2: Vector<Float>): Double {
    var dot = 0.0
    var mag1 = 0.0
    var mag2 = 0.0
    val iterator1 = v1.iterator()
    val iterator2 = v2.iterator()
    // Only positions present in both vectors count, so a longer vector's tail is ignored; all-zero
    // input gives 0 / 0, which is NaN.
    for (i in 0..min(v1.size, v2.size)) {
        if (iterator1.hasNext() && iterator2.hasNext()) {
            val vv1 = iterator1.next()
            val vv2 = iterator2.next()
            dot += (vv1 * vv2)
            mag1 += vv1.pow(2f)
            mag2 += vv2.pow(2f)
        }
    }
    return dot / (sqrt(mag1) * sqrt(mag2))
}
