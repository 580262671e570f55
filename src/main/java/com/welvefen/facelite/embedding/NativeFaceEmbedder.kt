/*
 * Wraps a native face-embedding model. The constructor loads the face_engine and OpenCV libraries
 * and turns the model bytes into a native handle, which each embedding call passes along with an
 * OpenCV Mat built from the bitmap. The handle lives as long as the object, and shutdown frees it,
 * so no embedding should be requested after shutdown.
 */
package com.welvefen.facelite.embedding

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.util.Log
import com.welvefen.facelite.utils.matFromBitmap
import java.util.Vector
import org.opencv.core.Core

class NativeFaceEmbedder(modelBuffer: ByteArray, threads: Int = 1) : FaceEmbedder() {
    companion object {
        private const val TAG = "NativeFaceEmbedder"
        private val MODEL_SIZES = mapOf(
            ModelType.R34_INT8 to 75 * 1024 * 1024,
            ModelType.R50_INT8 to 175 * 1024 * 1024,
            ModelType.R18_INT8 to 25 * 1024 * 1024
        )
    }
    private val modelHandle: Long

    init {
        // Both libraries must be loaded before any external function here is called, so this runs
        // before loadModelBuffer.
        System.loadLibrary("face_engine")
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME)
        modelHandle = loadModelBuffer(modelBuffer, threads)
    }

    override fun doGenerateEmbedding(face: Bitmap): Vector<Float> {
        val mat = matFromBitmap(face)
        val t = System.currentTimeMillis()
        val embedding = nativeGenerateEmbedding(modelHandle, mat.nativeObjAddr)
        val dt = System.currentTimeMillis() - t
        // The Mat is released only after the native call returns, because native code reads it
        // through its address.
        mat.release()
        Log.d(TAG, "Took ${dt}ms")
        return embedding
    }

    private external fun loadModel(
        modelResourceName: String,
        assetManager: AssetManager,
        modelSizeBytes: Int,
        threads: Int
    ): Long

    private external fun loadModelBuffer(
        modelBuffer: ByteArray,
        threads: Int
    ): Long

    private external fun nativeGenerateEmbedding(
        modelHandle: Long,
        matHandle: Long
    ): Vector<Float>

    private external fun freeModel(modelHandle: Long)

    enum class ModelType {
        R34_INT8, R50_INT8, R18_INT8
    }

    override fun shutdown() {
        freeModel(modelHandle)
    }

}
