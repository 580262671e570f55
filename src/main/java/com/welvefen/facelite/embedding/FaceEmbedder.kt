package com.welvefen.facelite.embedding

import android.graphics.Bitmap
import com.welvefen.facelite.FaceLib
import java.util.Vector

abstract class FaceEmbedder {

    /**
     * Throws NotEnabledException unless FaceLib is enabled, and logs each call before delegating
     * to the subclass.
     */
    fun generateEmbedding(face: Bitmap): Vector<Float> {
        if (!FaceLib.isEnabled()) {
            throw FaceLib.NotEnabledException()
        }
        FaceLib.logInvocation("${javaClass.name}#generateEmbedding")
        return doGenerateEmbedding(face);
    }

    protected abstract fun doGenerateEmbedding(face: Bitmap): Vector<Float>;

    open fun shutdown() {
    }
}
