/*
 * Base for face filters: the public check refuses to run unless FaceLib is enabled, logs the call
 * under the runtime class name, then delegates to the subclass test.
 */
package com.welvefen.facelite.facedetect.filter

import com.welvefen.facelite.FaceLib
import com.welvefen.facelite.facedetect.Face

abstract class FaceFilter {
    fun isValidFace(face: Face): Boolean {
        if (!FaceLib.isEnabled())
            throw FaceLib.NotEnabledException();

        FaceLib.logInvocation(javaClass.name + "#isValidFace");

        return doIsValidFace(face)
    }

    protected abstract fun doIsValidFace(face: Face): Boolean
}
