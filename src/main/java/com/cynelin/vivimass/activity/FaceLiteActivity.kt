package com.cynelin.vivimass.activity

/**
 * The V-ID menu's face enrolment ("ghi nhận diện" > face), the same job as GhiKhuonMatTheActivity.
 */
class FaceLiteActivity : GhiKhuonMatTheActivity() {
    companion object {
        const val FACE_LITE_TAG = "FACE_LITE_TAG"
    }
}
