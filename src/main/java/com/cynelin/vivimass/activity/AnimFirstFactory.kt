/*
 * Each call builds a new TranslateAnimation moving 100 pixels right.
 */
package com.cynelin.vivimass.activity

import android.view.animation.TranslateAnimation

internal object AnimFirstFactory: () -> TranslateAnimation {
    override fun invoke(): TranslateAnimation = TranslateAnimation(
        0f,100f,0f,0f
    )
}
