/*
 * detectFaces refuses to run unless FaceLib is enabled, logs the call with the concrete class
 * name, then passes the frame and both frame-type choices to the subclass's doDetectFaces.
 */
package com.welvefen.facelite.facedetect

import com.welvefen.facelite.FaceLib

abstract class FaceDetector {
    fun detectFaces(
        frame: CompositeFrame,
        detectFrameType: CompositeFrame.FrameType = CompositeFrame.FrameType.RGB,
        displayFrameType: CompositeFrame.FrameType = CompositeFrame.FrameType.RGB
    ): List<Face> {
        if (!FaceLib.isEnabled()) {
            throw FaceLib.NotEnabledException()
        }
        FaceLib.logInvocation("${javaClass.name}#detectFaces")
        return doDetectFaces(frame, detectFrameType, displayFrameType)
    }

    protected abstract fun doDetectFaces(
        frame: CompositeFrame,
        detectFrameType: CompositeFrame.FrameType = CompositeFrame.FrameType.RGB,
        displayFrameType: CompositeFrame.FrameType = CompositeFrame.FrameType.RGB
    ): List<Face>

    /**
     * Does nothing unless a subclass overrides it to free resources.
     */
    open fun shutdown() {
    }
}
