/*
 * Passes camera device events to NhanDangKhuonMatTheActivity. An opened device is stored on the
 * activity before createCaptureSession is called, while disconnects and errors are only logged.
 */
package com.cynelin.vivimass.activity

import android.hardware.camera2.CameraDevice
import com.cynelin.vivimass.common.VMLog

class CameraStateCallback(private val activity: NhanDangKhuonMatTheActivity) :
    CameraDevice.StateCallback() {

    override fun onOpened(camera: CameraDevice) {
        activity.camera = camera
        activity.createCaptureSession()
    }

    override fun onDisconnected(camera: CameraDevice) {
        VMLog.d("hungkm", "Camera disconnected")
    }

    override fun onError(camera: CameraDevice, error: Int) {
        VMLog.e("hungkm", "Camera error ($error)")
    }
}
