/*
 * Callbacks a bottom sheet uses to report entered text, a button click and dismissal.
 */
package com.cynelin.vivimass.widget

interface BottomSheetListener {
    fun onEnter(text: String)
    fun onButtonClick()
    fun onDissmiss()
}
