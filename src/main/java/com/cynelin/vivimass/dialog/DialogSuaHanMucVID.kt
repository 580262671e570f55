/*
 * A full-screen dialog fragment that lets the user edit one limit value, prefilled from its
 * arguments. newInstance packs the values into the fragment's arguments, and initUI reads them
 * back to fill the title and the input field. The Done button parses the field, passes the number
 * to listener.capnhat, then dismisses. Every dismissal goes through onDismiss, which hides the
 * keyboard and calls listener.onDimiss. The listener is a plain field, so a caller must set it on
 * each new instance.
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
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.widget.EditTextEx

class DialogSuaHanMucVID : DialogFragment() {

    interface DialogSuaHanMucVIDListener {
        fun capnhat(max: Int, maxPassword: Int)
        fun onDimiss()
    }

    var listener: DialogSuaHanMucVIDListener? = null
    fun setLisener(dialogSuaHanMucVIDListener: DialogSuaHanMucVIDListener) {
        listener = dialogSuaHanMucVIDListener
    }
    companion object {
        fun newInstance(max: Int, maxPassword: Int, title: String): DialogSuaHanMucVID {
            val bundle = Bundle()
            // These keys must match the ones initUI reads back from arguments.
            bundle.putInt("max", max)
            bundle.putInt("maxPassword", maxPassword)
            bundle.putString("title", title)
            val fragment = DialogSuaHanMucVID()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_sua_han_muc_vid, container, false)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With this off, the back key and outside touches cannot close the dialog, so only the
        // click handlers in initUI end it.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With the translucent theme and no window background, the layout's own rootView fills and
        // paints the whole screen.
        dialog.window?.setBackgroundDrawable(null);
        return dialog;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI() {
        // getInt returns 0 when the key is missing, so a missing value prefills the field with
        // "0".
        val max = arguments?.getInt("maxPassword")
        var title = arguments?.getString("title")
        view!!.findViewById<TextView>(R.id.tvTitle).setText("Hạn mức thẻ V" + title)

        view!!.findViewById<EditTextEx>(R.id.edHanMucMatKhau).setText(max.toString())

        // This empty handler consumes taps on the content area so they do not fall through to
        // rootView, whose click dismisses the dialog.
        view!!.findViewById<LinearLayout>(R.id.layoutContent).setOnClickListener {

        }

        view!!.findViewById<RelativeLayout>(R.id.rootView).setOnClickListener {
            dismiss()
        }

        view!!.findViewById<TextView>(R.id.tvClose).setOnClickListener {
            dismiss()
        }
        
        view!!.findViewById<TextView>(R.id.tvDone).setOnClickListener {

            val maxPassword1 = view!!.findViewById<EditTextEx>(R.id.edHanMucMatKhau).text.toString()
            if(maxPassword1.trim().isEmpty()) {
                Toast.makeText(activity, getString(R.string.amount_empty), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val imaxPassword1 = view?.findViewById<EditTextEx>(R.id.edHanMucMatKhau)?.text.toString()
            // Every non-digit is removed before parsing, so "1.500.000" becomes 1500000. If no
            // digits remain, or the number overflows Int, toIntOrNull gives null and the
            // empty-amount toast is shown instead.
            var imaxPassword1Value = imaxPassword1.replace("""\D""".toRegex(), "").toIntOrNull() ?: run {
                Toast.makeText(activity, getString(R.string.amount_empty), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Only the edited value is sent. The first argument is always 0 from this dialog.
            listener?.capnhat(
                0,
                imaxPassword1Value
            )

            dismiss()
        }

    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val hostActivity = activity as BaseActivity
        hideKeyboard(hostActivity, true)
        listener?.onDimiss()
    }

    /**
     * The keyboard is hidden through the fragment's root window token. Only when there is no token
     * does it fall back to reading the keyboard height by reflection and toggling the keyboard,
     * and only if the height is above zero. Any exception on that path is swallowed.
     */
    fun Fragment.hideKeyboard(context: Context, useReflection: Boolean = true) {
        val windowToken = view?.rootView?.windowToken
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val success = windowToken?.let { imm.hideSoftInputFromWindow(it, 0) }
        // Without a window token, toggle the keyboard off if it is still showing
        if (success == null && useReflection) {
            try {
                if(getKeyboardHeight(imm) > 0) {
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            } catch (ignore: Exception) {
            }
        }
    }

    fun getKeyboardHeight(imm: InputMethodManager): Int {
        // This looks up a hidden InputMethodManager method by name. It throws if the method is
        // missing, and hideKeyboard catches that.
        val getHeight = InputMethodManager::class.java.getMethod("getInputMethodWindowVisibleHeight")
        return getHeight.invoke(imm) as Int
    }
}
