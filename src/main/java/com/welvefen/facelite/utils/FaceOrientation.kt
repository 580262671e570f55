/*
 * Holds the three angles getFaceOrientation takes from the pose, in order.
 */
package com.welvefen.facelite.utils

data class FaceOrientation(val pitch: Float, val yaw: Float, val roll: Float)
