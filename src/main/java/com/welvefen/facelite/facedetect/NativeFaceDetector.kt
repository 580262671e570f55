/*
 * Runs native face detection and landmarking on one frame of a CompositeFrame and reports the
 * results in the coordinates of another. The constructor turns the detector and landmarker bytes
 * into two native handles. doDetectFaces converts both chosen bitmaps to Mats and passes their
 * addresses and the threshold to native code. It then releases the Mats and rescales every face
 * from the display bitmap's size to the capture size. Both methods are synchronized, so shutdown
 * cannot free the handles in the middle of a detection.
 */
package com.welvefen.facelite.facedetect

import android.content.res.AssetManager
import android.util.Log
import android.util.Size
import com.welvefen.facelite.scaleInPlace
import com.welvefen.facelite.utils.matFromBitmap
import org.opencv.core.Core

/**
 * scoreThreshold is read on every detection, so changing it affects the next call.
 */
class NativeFaceDetector(
    threads: Int = 1,
    modelBuffer: ByteArray,
    landmarkerBuffer: ByteArray,
    var scoreThreshold: Float = 0.65f
) : FaceDetector() {
    private val modelHandle: Long
    private val landmarkerHandle: Long

    init {
        System.loadLibrary("face_engine")
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME)
        modelHandle = loadModelBuffer(modelBuffer, threads)
        landmarkerHandle = loadLandmarkerBuffer(landmarkerBuffer)
    }

    private external fun loadModel(
        modelResourceName: String,
        assetManager: AssetManager,
        threads: Int
    ): Long

    private external fun loadModelBuffer(
        buffer: ByteArray,
        threads: Int
    ): Long

    private external fun loadLandmarker(
        landmarkerResourceName: String,
        assetManager: AssetManager
    ): Long

    private external fun loadLandmarkerBuffer(
        buffer: ByteArray
    ): Long

    @Synchronized
    override fun doDetectFaces(
        frame: CompositeFrame,
        detectFrameType: CompositeFrame.FrameType,
        displayFrameType: CompositeFrame.FrameType
    ): List<Face> {
        // Throws if the requested type is absent, for example IR when irFrame is null, so callers
        // can check hasFrameType first.
        val frameForDetectBitmap = frame.getFrameByType(detectFrameType)!!
        val frameForDisplayBitmap = frame.getFrameByType(displayFrameType)!!
        val frameForDetectMat = matFromBitmap(frameForDetectBitmap)
        val frameForDisplayMat = matFromBitmap(frameForDisplayBitmap)
        val t = System.currentTimeMillis()
        // The scaling below treats the returned coordinates as relative to the display bitmap.
        val faces = nativeDetectFaces(
            modelHandle,
            landmarkerHandle,
            frameForDetectMat.nativeObj,
            frameForDisplayMat.nativeObj,
            scoreThreshold
        )
        frameForDetectMat.release()
        frameForDisplayMat.release()
        val dt = System.currentTimeMillis() - t
        Log.d(TAG, "Took ${dt}ms")
        // Map detections from display-frame coordinates to the capture size
        faces.forEach { face ->
            face.bounds.scaleInPlace(
                Size(frameForDisplayBitmap.width, frameForDisplayBitmap.height),
                frame.captureSize
            )
            face.keypoints.forEach { point ->
                point.scaleInPlace(
                    Size(frameForDisplayBitmap.width, frameForDisplayBitmap.height),
                    frame.captureSize
                )
            }
        }
        return faces
    }

    private external fun nativeDetectFaces(
        modelHandle: Long,
        landmarkerHandle: Long,
        matAddress: Long,
        targetMatAddress: Long,
        scoreThreshold: Float
    ): List<Face>

    @Synchronized
    override fun shutdown() {
        // After this, both handles are stale and detection must not be called again.
        freeLandmarker(landmarkerHandle)
        freeModel(modelHandle)
    }

    private external fun freeModel(modelHandle: Long)

    private external fun freeLandmarker(landmarkerHandle: Long)

    companion object {
        private val TAG = NativeFaceDetector::class.java.name
    }

}
