/*
 * Accepts every face, though the base class still requires FaceLib enabled.
 */
package com.welvefen.facelite.facedetect.filter

import com.welvefen.facelite.facedetect.Face

class NoCheckFaceFilter() : FaceFilter() {
    override fun doIsValidFace(face: Face): Boolean {
        // do nothing
        return true
    }
}
