/*
 * Chains a Laplacian-variance check of at least 300, a BlurryFaceFilter2 check, and a size check
 * needing faces between 0.2 and 0.95 of capture height.
 */
package com.welvefen.facelite.facedetect.filter

import android.util.Range
import android.util.Size

class StandardFaceFilter(captureSize: Size) : EnsembleFaceFilter(
    BlurryFaceFilter(300),
    BlurryFaceFilter2(0.35f),
    FaceSizeFilter(captureSize, Range(0.2f, 0.95f))
) {
    companion object {
        private const val TAG = "StandardFaceFilter"
    }
}
