/*
 * Bottom sheet dialog fragment that shows a status panel made of a message text, a progress bar,
 * an icon and an action button. Callers move it between states with showLoading, showError and
 * showChamThe. Each of these calls requireView, so it works only after the view is created, and
 * each sets isSuccess, which decides whether tapping the icon does anything. Button taps, icon
 * taps while isSuccess is false, and every dismissal are reported to otpListener, so a tap that
 * dismisses the sheet produces onButtonClick followed by onDissmiss.
 */
package com.cynelin.vivimass.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.widget.BottomSheetListener

class ChamTheBottomSheet : BottomSheetDialogFragment() {

    /**
     * When null, taps still dismiss the sheet but no callback is made.
     */
    var otpListener: BottomSheetListener? = null
    /**
     * False at first and after showError, true after showLoading or showChamThe; while it is true,
     * taps on the icon are ignored.
     */
    var isSuccess: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set before the dialog is created, so it is applied here rather than
        // in onCreateDialog or later.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.bottom_sheet_cham_the, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the window title so that only the inflated layout shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUI()
    }


    private fun initUI() {

        // The button always notifies and then dismisses, and dismiss triggers onDismiss, so the
        // listener also receives onDissmiss.
        requireView().findViewById<TextView>(R.id.tvButton).setOnClickListener {
            otpListener?.onButtonClick()
            dismiss()
        }
        requireView().findViewById<ImageView>(R.id.imvMessage).setOnClickListener {
            // The icon behaves like the button only in the initial or error state; after loading
            // or a message it does nothing.
            if (!isSuccess) {
                otpListener?.onButtonClick()
                dismiss()
            }
        }

    }

    /**
     * Switches to the error state: it hides both default messages, shows the error text in red,
     * hides the spinner and shows the error icon. A null message keeps whatever text was shown
     * before.
     */
    fun showError(message: String?) {
        VMLog.d("devlog", "cham the show eror: ${message}")
        requireView().findViewById<TextView>(R.id.tvMessage1).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvMessage2).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.layoutErrorMessage).visibility = View.VISIBLE
        message?.let {
            requireView().findViewById<TextView>(R.id.tvErrorMessage).text = message
        }

        requireView().findViewById<TextView>(R.id.tvErrorMessage)
            .setTextColor(Color.parseColor("#d32f2f"))

        // The button appears only when the message equals title_sai_mk_the exactly; a null message
        // compares as not equal, so the button stays hidden.
        if (message.equals(getString(R.string.title_sai_mk_the), ignoreCase = false)) {
            requireView().findViewById<TextView>(R.id.tvButton).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvButton).visibility = View.GONE
        }
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imvMessage).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imvMessage).setImageResource(R.drawable.ic_error)
        isSuccess = false
    }

    /**
     * Shows a fixed processing text with the spinner and the success icon, hides the button, and
     * marks the sheet as success so icon taps are ignored while work runs.
     */
    fun showLoading() {
        requireView().findViewById<TextView>(R.id.tvMessage1).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvMessage2).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.layoutErrorMessage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvErrorMessage).text = getString(R.string.title_dang_xu_ly)
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvErrorMessage)
            .setTextColor(Color.parseColor("#00BCD4"))
        requireView().findViewById<TextView>(R.id.tvButton).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.imvMessage).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imvMessage)
            .setImageResource(R.drawable.ic_success2)
        isSuccess = true
    }

    /**
     * Shows the message in the same colour as loading. The spinner is hidden only for the seven
     * completion strings listed below, any other text keeps it visible, and a null message leaves
     * both the text and the spinner unchanged.
     */
    fun showChamThe(message: String?) {
        VMLog.d("devlog", "showChamThe: ${message}")
        requireView().findViewById<TextView>(R.id.tvMessage1).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvMessage2).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.layoutErrorMessage).visibility = View.VISIBLE
        message?.let {
            requireView().findViewById<TextView>(R.id.tvErrorMessage).text = it
            if (it == getString(R.string.title_doi_tt_the_tc)
                || message == getString(R.string.title_chuyen_tien_thanh_cong)
                || message == getString(R.string.title_yc_doi_mk_the_thanh_cong)
                || message == getString(R.string.titile_ghi_dt_khuon_mat_tc)
                || message == getString(R.string.title_ghi_voice_thanh_cong)
                || message == getString(R.string.title_doi_han_muc_tc2)
                || message == getString(R.string.title_lk_thanh_cong)
            )
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            else
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.tvErrorMessage)
            .setTextColor(Color.parseColor("#00BCD4"))

        // Same button rule as showError: visible only for title_sai_mk_the, even though the icon
        // here is the success one and isSuccess becomes true.
        if (message.equals(getString(R.string.title_sai_mk_the), ignoreCase = false)) {
            requireView().findViewById<TextView>(R.id.tvButton).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvButton).visibility = View.GONE
        }
        requireView().findViewById<ImageView>(R.id.imvMessage).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imvMessage)
            .setImageResource(R.drawable.ic_success2)

        isSuccess = true
    }

    /**
     * Runs on each dismissal, whether it comes from the button, the icon or the user closing the
     * sheet.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        otpListener?.onDissmiss()
    }


    /**
     * Declared inside the class, so this extension can be called only within this fragment's
     * scope. It hides the keyboard using the root view's window token. If there is no view or
     * token and useReflection is true, it reads the keyboard height and toggles input only when
     * that height is above zero. A false result from hideSoftInputFromWindow does not trigger this
     * fallback, and any exception thrown by the reflective call is swallowed.
     */
    fun Fragment.hideKeyboard(context: Context, useReflection: Boolean = true) {
        val windowToken: IBinder? = this.view?.rootView?.windowToken
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val result = windowToken?.let { imm.hideSoftInputFromWindow(it, 0) }
        if (result == null && useReflection) {
            try {
                val height = getKeyboardHeight(imm)
                if (height > 0) imm.toggleSoftInput(0, 2)
            } catch (ignore: Exception) {

            }
        }
    }

    // Reads the visible keyboard height through a hidden InputMethodManager method
    fun getKeyboardHeight(imm: InputMethodManager) =
        InputMethodManager::class.java.getMethod("getInputMethodWindowVisibleHeight")
            .invoke(imm) as Int
}
