/*
 * Shows a bottom sheet that holds an image file path and offers three layout rows (layoutChinh,
 * layoutDangNHap, layoutMuc). Tapping a row opens a DialogDoiHinhNen for that path, with the
 * matching ListHinhNenActivity type constant. When that dialog reports onEnter, the sheet shows a
 * toast and passes the text on to otpListener. Closing the sheet passes onDissmiss on as well.
 * filePath is stored in the fragment arguments in init and read back in onCreate, so it survives
 * re-creation.
 */
package com.cynelin.vivimass.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.ListHinhNenActivity
import com.cynelin.vivimass.widget.BottomSheetListener

class DatHinhNenTVBottomSheet(
    var filePath: String
) : BottomSheetDialogFragment() {
    // The system re-creates a shown sheet (rotation, process restore) through this constructor;
    // onCreate then takes filePath back from the arguments set below.
    constructor() : this("")

    init {
        // Runs for every construction, including the no-argument one, so every instance carries a
        // filePath argument before it is added.
        arguments = Bundle().apply { putString("filePath", filePath) }
    }


    /**
     * Gets each child dialog's onEnter text and this sheet's own onDissmiss; while it is null,
     * both events are dropped.
     */
    var otpListener: BottomSheetListener? = null
    // The callers' setter form; the JVM name keeps it apart from the property's own setter.
    @JvmName("setOtpListenerK") fun setOtpListener(l: BottomSheetListener?) { otpListener = l }
    var isSuccess = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On re-creation, the restored arguments supply the path; the current field value is used
        // only when the key is absent.
        filePath = requireArguments().getString("filePath", filePath)
        // setStyle takes effect only if called before the dialog is built, which is why it sits in
        // onCreate and not later.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.bottom_chon_loai_hinh_nen, container, false)

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The window feature has to be requested before the dialog gets its content view, which
        // DialogFragment sets after onCreateDialog returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUI finds the rows through the fragment's view property, which is set only after
        // onCreateView returns, so the wiring happens here.
        initUI()
    }

    private fun initUI() {

        // The three handlers differ only in the type constant and the toast text;
        // childFragmentManager ties each child dialog to this sheet's lifecycle.
        view?.findViewById<LinearLayout>(R.id.layoutChinh)?.setOnClickListener {
            val dialog = DialogDoiHinhNen(filePath, ListHinhNenActivity.TYPE_MH_CHINH)
            dialog.setListener(object : BottomSheetListener {
                override fun onButtonClick() {

                }

                override fun onEnter(text: String) {
                    Toast.makeText(requireContext(), "Bạn đã thay đổi hình nền màn hình chính", Toast.LENGTH_SHORT).show()
                    otpListener?.onEnter(text)
                }

                override fun onDissmiss() {

                }
            })
            // All three rows use the tag "dl", so fast repeated taps can stack several child
            // dialogs under the same tag.
            dialog.show(childFragmentManager, "dl")
        }

        view?.findViewById<LinearLayout>(R.id.layoutDangNHap)?.setOnClickListener {
            val dialog = DialogDoiHinhNen(filePath, ListHinhNenActivity.TYPE_MH_DANGNHAP)
            dialog.setListener(object : BottomSheetListener {
                override fun onButtonClick() {

                }

                override fun onEnter(text: String) {
                    Toast.makeText(requireContext(), "Bạn đã thay đổi hình nền màn hình đăng nhập", Toast.LENGTH_SHORT).show()
                    otpListener?.onEnter(text)
                }

                override fun onDissmiss() {

                }
            })
            dialog.show(childFragmentManager, "dl")
        }

        view?.findViewById<LinearLayout>(R.id.layoutMuc)?.setOnClickListener {
            val dialog = DialogDoiHinhNen(filePath, ListHinhNenActivity.TYPE_MH_MUC)
            dialog.setListener(object : BottomSheetListener {
                override fun onButtonClick() {

                }

                override fun onEnter(text: String) {
                    Toast.makeText(requireContext(), "Bạn đã thay đổi hình nền màn hình mục", Toast.LENGTH_SHORT).show()
                    otpListener?.onEnter(text)
                }

                override fun onDissmiss() {

                }
            })
            dialog.show(childFragmentManager, "dl")
        }

    }

    /**
     * Fires however the sheet closes, whether by swipe, outside tap or dismiss().
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        otpListener?.onDissmiss()
    }

    /**
     * Declared inside the class, so this extension can be called only within this class; inside
     * it, view resolves to the receiver fragment.
     */
    fun Fragment.hideKeyboard(context: Context, useReflection: Boolean = true) {
        val view = view?.rootView
        val windowToken: IBinder? = view?.windowToken
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // r is null only when there is no window token; a false result from
        // hideSoftInputFromWindow still skips the fallback.
        val r = windowToken?.let {
            inputMethodManager.hideSoftInputFromWindow(it, 0)
        }
        // Without a window token, toggle the keyboard off if it is currently visible
        r ?: run {
            if (useReflection) {
                try {
                    // Any exception from the reflective lookup is swallowed, so the keyboard
                    // simply stays as it is.
                    if (getKeyboardHeight(inputMethodManager) > 0) {
                        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                    }
                } catch (ex: Exception) {}
            }
        }
    }

    // Reads the visible keyboard height through a hidden InputMethodManager method
    fun getKeyboardHeight(imm: InputMethodManager): Int = InputMethodManager::class.java
        .getMethod("getInputMethodWindowVisibleHeight")
        .invoke(imm) as Int

}
