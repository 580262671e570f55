/*
 * Dialog button listener whose click handler takes no action.
 */
package com.cynelin.vivimass.activity

import android.content.DialogInterface

class NewIntentDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
