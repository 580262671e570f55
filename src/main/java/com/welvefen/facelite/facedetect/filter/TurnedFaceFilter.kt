package com.welvefen.facelite.facedetect.filter

import com.welvefen.facelite.facedetect.Face

import kotlin.math.abs
import kotlin.math.max

class TurnedFaceFilter : FaceFilter() {
    override fun doIsValidFace(face: Face): Boolean {
        // Check that all keypoints are available
        if (face.keypoints.size < 106)
            // Index 105 is the highest keypoint read below.
            return false;

        val p1 = face.keypoints[104]
        val p2 = face.keypoints[105]
        val p3 = face.keypoints[46]
        val p4 = face.keypoints[84]
        val p5 = face.keypoints[90]

        // Get the point of reference to estimate the head turning to right or left
        val fbx = face.bounds.centerX()
        val fby = face.bounds.centerY()

        val eye_dis = abs(p1.x - p2.x)

        // Requires p1 right of centre, p2 left, one below centre, and eye_dis under 15% of width:
        // width 200 allows under 30.
        val isHorizontalRotation = (eye_dis < face.bounds.width() * 0.15) && (p1.x > fbx) && (p2.x < fbx) && (max(p1.y, p2.y) > fby)

        return !(isHorizontalRotation && face.bounds.width().toFloat() / eye_dis > 4f)
    }
}
