/*
 * Asks for a password of at least six characters in a bottom sheet and passes it to listner.
 * initUI reuses the bottom_sheet_input_password layout, showing the EditText and hiding the OTP
 * field. The continue button and the keyboard's enter or done action run the same check: trimmed
 * text under six characters shows an error, otherwise onEnter receives it and the sheet dismisses.
 * onDismiss is not overridden, so a cancelled sheet sends the listener nothing.
 */
package com.cynelin.vivimass.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cynelin.vivimass.R
import com.cynelin.vivimass.widget.BottomSheetListener
import `in`.aabhasjindal.otptextview.OTPListener
import `in`.aabhasjindal.otptextview.OtpTextView

class InputPasswordBottomSheet: BottomSheetDialogFragment() {

    var listner: BottomSheetListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onCreateDialog, because a style set after the dialog exists has no
        // effect.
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
     * The view from onCreateView exists by now, and initUI relies on it through requireView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initUI()
    }

    private fun initUI() {
        requireView().findViewById<TextView>(R.id.tvTitle).text = getString(R.string.title_nhap_mat_khau_vi)
        requireView().findViewById<EditText>(R.id.edtPassword).isVisible = true
        requireView().findViewById<OtpTextView>(R.id.otp_view).isVisible = false
        requireView().findViewById<OtpTextView>(R.id.otp_view).otpListener = object : OTPListener {
            override fun onInteractionListener() {

            }

            override fun onOTPComplete(otp: String) {
                // fired when user has entered the OTP fully.
            }
        }
        requireView().findViewById<EditText>(R.id.edtPassword).requestFocus()
        requireView().findViewById<TextView>(R.id.tvTiepTuc).setOnClickListener {
            // Trimming happens before the length check, so "  12345 " counts as five characters
            // and is rejected. onEnter receives the trimmed text.
            val outPutStrg = requireView().findViewById<EditText>(R.id.edtPassword).text.toString().trim()
            if(outPutStrg.length < 6){
                requireView().findViewById<EditText>(R.id.edtPassword).error = getString(R.string.mat_khau_phai_co_6_ky_tu)
            }else {
                listner?.onEnter(outPutStrg)
                dismiss()
            }

        }
        // Fires on an Enter key event, or on IME_ACTION_DONE whatever the event is, because &&
        // binds tighter than ||.
        requireView().findViewById<EditText>(R.id.edtPassword).setOnEditorActionListener { v, actionId, event ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                val outPutStrg = requireView().findViewById<EditText>(R.id.edtPassword).text.toString().trim()
                if(outPutStrg.length < 6){
                    requireView().findViewById<EditText>(R.id.edtPassword).error = getString(R.string.mat_khau_phai_co_6_ky_tu)
                }else {
                    listner?.onEnter(outPutStrg)
                    dismiss()
                }
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs after validation.
            return@setOnEditorActionListener false
        }
    }

    /**
     * This member extension can be used only inside this class. It hides the keyboard through the
     * root view's window token. Only when there is no view or token does it fall back to the
     * reflective height check, and it ignores any exception there.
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
        // Throws if InputMethodManager has no such method; only the call inside hideKeyboard
        // catches the exception.
        return InputMethodManager::class.java.getMethod("getInputMethodWindowVisibleHeight").invoke(imm) as Int
    }
}
