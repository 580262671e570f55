/*
 * Collects a six-character code in a bottom sheet and passes it to otpListener. The sheet inflates
 * the bottom_sheet_input_password layout, and initUI runs once the view exists to wire the OTP
 * field and the continue button. A valid code goes to onEnter and the sheet dismisses, which then
 * triggers onDissmiss. hideKeyboard and getKeyboardHeight help close the soft keyboard.
 */
package com.cynelin.vivimass.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cynelin.vivimass.R
import com.cynelin.vivimass.widget.BottomSheetListener
import `in`.aabhasjindal.otptextview.OTPListener
import `in`.aabhasjindal.otptextview.OtpTextView

class InputOTPBottomSheet: BottomSheetDialogFragment() {

    var otpListener: BottomSheetListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before onCreateDialog builds the dialog, because a style set
        // afterwards has no effect.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)

    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_input_password, container, false)
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    /**
     * onCreateView has already run at this point, so requireView returns the inflated layout
     * instead of throwing.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initUI()
    }

    private fun initUI() {

        requireView().findViewById<OtpTextView>(R.id.otp_view).otpListener = object : OTPListener {
            override fun onInteractionListener() {

            }

            override fun onOTPComplete(otp: String) {
                // fired when user has entered the OTP fully.
            }
        }
        requireView().findViewById<OtpTextView>(R.id.otp_view).requestFocusOTP()
        requireView().findViewById<TextView>(R.id.tvTiepTuc).setOnClickListener {
            val otp = requireView().findViewById<OtpTextView>(R.id.otp_view).otp
            // Any code under six characters, such as five digits, marks the field as an error and
            // keeps the sheet open.
            if(otp!!.length < 6){
                requireView().findViewById<OtpTextView>(R.id.otp_view).showError()
                requireView().findViewById<TextView>(R.id.tvStatus).text = getString(R.string.title_nhap_dung_mk)
            }else{
                requireView().findViewById<OtpTextView>(R.id.otp_view).showSuccess()
                requireView().findViewById<TextView>(R.id.tvStatus).text = ""
                // onEnter runs before dismiss, so on success the listener gets onEnter and then
                // onDissmiss. A cancelled sheet reports only onDissmiss.
                otpListener?.onEnter(requireView().findViewById<OtpTextView>(R.id.otp_view).otp!!)
                dismiss()
            }

        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        otpListener?.onDissmiss()
    }
    /**
     * This is a member extension, so it can be called on a Fragment only inside this class. When
     * the view or window token is missing, hidden stays null and the reflective fallback runs. A
     * false result from hideSoftInputFromWindow does not trigger the fallback, and any exception
     * in the fallback is ignored.
     */
    public fun Fragment.hideKeyboard(context: Context, useReflection: Boolean = true) {
        val view = this.view
        val token = view?.rootView?.windowToken
        val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val hidden = token?.let { inputManager.hideSoftInputFromWindow(it, 0) }
        // Fallback when there is no window token: toggle the keyboard if it is shown
        if (hidden == null && useReflection) { try { if (getKeyboardHeight(inputManager) > 0) inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); } catch (e: Exception) { } }
    }

    fun getKeyboardHeight(imm: InputMethodManager): Int { // reads the visible IME window height via reflection
        return InputMethodManager::class.java.getMethod("getInputMethodWindowVisibleHeight").invoke(imm) as Int
    }
}
