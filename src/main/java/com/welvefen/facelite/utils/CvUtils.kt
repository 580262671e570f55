/*
 * Bridges Android bitmaps to OpenCV mats and derives a face's orientation from the pose values
 * PoseFilter computes.
 */
package com.welvefen.facelite.utils

import android.graphics.Bitmap

import com.welvefen.facelite.facedetect.Face
import com.welvefen.facelite.facedetect.filter.PoseFilter

import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

fun matFromBitmap(bitmap: Bitmap): Mat {
    val tmpMat = Mat()
    Utils.bitmapToMat(bitmap, tmpMat);
    val rgbMat = Mat()
    // Drops the alpha channel into a three-channel mat; the caller owns the result and must
    // release it.
    Imgproc.cvtColor(tmpMat, rgbMat, Imgproc.COLOR_BGRA2RGB)
    tmpMat.release()
    return rgbMat
}

fun getFaceOrientation(face: Face, imageWidth: Int, imageHeight: Int): FaceOrientation {
    val poseFilter = PoseFilter(imageWidth, imageHeight)
    val pose = poseFilter.get_Pose(face)
    return pose.toList().let { poseAngles ->
        FaceOrientation(poseAngles[0].toFloat(), poseAngles[1].toFloat(), poseAngles[2].toFloat())
    }
}
