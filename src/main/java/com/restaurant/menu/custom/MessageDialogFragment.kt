/*
 * Shows a modal alert built from up to four texts passed in the fragment's argument bundle, and
 * forwards button taps to a listener the host sets. newInstance stores the title, message and
 * button labels under fixed keys. onCreateDialog reads them back and adds only the parts whose
 * text is non-empty, so an empty negative label gives a dialog with a single button. onStart then
 * recolours both buttons after the dialog exists.
 */
package com.restaurant.menu.custom

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class MessageDialogFragment : DialogFragment() {

    /**
     * When null, taps on either button only close the dialog.
     */
    var messageDialogFragmentListener: MessageDialogFragmentListener? = null

    companion object {
        /**
         * Create a new instance of MessageDialogFragment, providing the title,
         * message and button texts as arguments.
         */
        fun newInstance(title: String, message: String, positive: String, negative: String): MessageDialogFragment {
            // Texts travel in a Bundle rather than constructor parameters so the framework can
            // restore them along with the fragment.
            val f = MessageDialogFragment()

            // Supply the texts as arguments.
            val args = Bundle()
            args.putString("title", title)
            args.putString("message", message)
            args.putString("positive", positive)
            args.putString("negative", negative)

            f.arguments = args

            return f
        }
    }

    fun setESDialogFragmentListener(messageListener: MessageDialogFragmentListener) {
        messageDialogFragmentListener = messageListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = arguments?.getString("title")
        val message = arguments?.getString("message")
        val positive = arguments?.getString("positive")
        val negative = arguments?.getString("negative")

        // Built on the hosting activity; it is null when the fragment is not attached.
        val builder = activity?.let {
            AlertDialog.Builder(it)
        }

        if (!title.isNullOrEmpty()) {
            builder?.setTitle(title)
        }

        if (!message.isNullOrEmpty()) {
            builder?.setMessage(message)
        }

        if (!positive.isNullOrEmpty()) {
            builder?.setPositiveButton(
                positive
            ) { _, _ ->
                messageDialogFragmentListener?.positiveClick()
            }
        }

        if (!negative.isNullOrEmpty()) {
            builder?.setNegativeButton(
                negative
            ) { _, _ ->
                messageDialogFragmentListener?.negativeClick()
            }
        }

        // Create the AlertDialog object and return it
        return builder!!.create()
    }

    override fun onStart() {
        super.onStart()

        // Recolouring waits for onStart because the dialog's buttons exist only once it is being
        // shown, not while onCreateDialog runs.
        val dialog = dialog as AlertDialog

        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(Color.parseColor("#3d0c0c"))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(Color.parseColor("#3d0c0c"))
    }

    interface MessageDialogFragmentListener {
        fun positiveClick()

        fun negativeClick()
    }

}
