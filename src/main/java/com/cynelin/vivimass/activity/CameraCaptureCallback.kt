/*
 * A capture callback that overrides nothing, so every capture event gets the base behaviour.
 */
package com.cynelin.vivimass.activity

import android.hardware.camera2.CameraCaptureSession

class CameraCaptureCallback : CameraCaptureSession.CaptureCallback() {
}
