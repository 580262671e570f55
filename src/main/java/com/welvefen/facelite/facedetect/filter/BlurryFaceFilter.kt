/*
 * Rejects blurry faces by measuring the variance of the Laplacian of a small grayscale copy of the
 * face crop, since sharper crops have stronger edges and so a larger variance. Each OpenCV mat
 * made along the way is released before the score is compared with the threshold.
 */
package com.welvefen.facelite.facedetect.filter

import com.welvefen.facelite.facedetect.Face

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

import kotlin.math.pow

class BlurryFaceFilter(private val sharpnessThreshold: Int = 20) : FaceFilter() {
    override fun doIsValidFace(face: Face): Boolean {
        val faceCropMat = Mat()
        Utils.bitmapToMat(face.croppedBitmap, faceCropMat)

        val faceCropMatGray = Mat()
        Imgproc.cvtColor(faceCropMat, faceCropMatGray, 11);

        val faceCropMatGrayResized = Mat()
        // Scaling every crop to 60 by 60 puts crops of different sizes on the same scale.
        Imgproc.resize(faceCropMatGray, faceCropMatGrayResized, Size(60.0,60.0), 0.0, 0.0, 1)

        // Apply Laplacian edge detection
        val edges = Mat()
        Imgproc.Laplacian(faceCropMatGrayResized, edges, CvType.CV_64F)

        // Compute the standard deviation of pixel intensities in the edge image
        val meanpixel = MatOfDouble();
        val stdMat = MatOfDouble();
        Core.meanStdDev(edges, meanpixel, stdMat)

        val std = stdMat.get(0, 0)[0]
        listOf(faceCropMat, faceCropMatGray, faceCropMatGrayResized, edges, meanpixel, stdMat).forEach { it.release() }
        // Squaring the deviation gives the variance; with the default threshold 20, a deviation of
        // 4.5 scores 20.25 and passes.
        val sharpness = std.pow(2.0)
        return sharpness >= sharpnessThreshold
    }
}
