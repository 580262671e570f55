/*
 * Logs when the preview surface is created and ignores size changes and destruction, keeping no
 * surface state.
 */
package com.cynelin.vivimass.activity

import android.view.SurfaceHolder
import com.cynelin.vivimass.common.VMLog

class PreviewHolderCallback : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        VMLog.d("hungkm", "surfaceCreated")
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }
}
