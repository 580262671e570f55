/*
 * Each call builds a new TranslateAnimation moving from 20 pixels up to 20 pixels down.
 */
package com.cynelin.vivimass.activity

import android.view.animation.TranslateAnimation

internal object AnimRightFactory: () -> TranslateAnimation {
    override fun invoke(): TranslateAnimation = TranslateAnimation(
        0f,0f,-20f,20f
    )}
