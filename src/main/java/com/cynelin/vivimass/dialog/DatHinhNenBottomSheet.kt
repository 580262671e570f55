/*
 * Shows a bottom sheet for one wallpaper URL that either offers a download or lets the user pick
 * which screen the wallpaper goes on. The decision depends on whether a file named after the URL's
 * last path segment already sits in the public Downloads folder. Tapping download hands the URL to
 * TienIch.taiHinhNen, and a DownloadManager completion broadcast switches the sheet to the picker.
 * Each picker row opens DialogDoiHinhNen with a screen type and forwards the chosen uri to
 * otpListener. The receiver is registered when the view is built and unregistered in onDismiss.
 */
package com.cynelin.vivimass.dialog

import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.ListHinhNenActivity
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.widget.BottomSheetListener
import java.io.File

class DatHinhNenBottomSheet(var url: String) : BottomSheetDialogFragment() {
    // The system re-creates a shown sheet (rotation, process restore) through this constructor;
    // onCreate then takes url back from the arguments set below.
    constructor() : this("")

    init {
        // Runs for both constructors, so the no-argument path stores an empty url first; arguments
        // supplied when the fragment is restored then take its place before onCreate reads them.
        arguments = Bundle().apply { putString("url", url) }
    }

    var isSuccess = false

    /**
     * Gets onEnter from any of the three picker dialogs and onDissmiss when this sheet closes;
     * onButtonClick is never forwarded from here.
     */
    var otpListener: BottomSheetListener? = null
    // The callers' setter form; the JVM name keeps it apart from the property's own setter.
    @JvmName("setOtpListenerK") fun setOtpListener(l: BottomSheetListener?) { otpListener = l }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The second argument is returned only when the key is missing or holds null.
        url = requireArguments().getString("url", url)

        // Called here because the style has to be set before onCreateDialog builds the dialog.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_chon_loai_hinh_nen, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Requested on the fresh dialog, before any content is attached, which the window feature
        // requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI() {
        val lastSlashIndex = url.lastIndexOf('/')
        val fileName = url.substring(lastSlashIndex + 1)

        val downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val file = File(downloadsFolder, fileName)

        // A non-empty url with no local copy shows only the download button; an empty url or an
        // existing file goes straight to the picker.
        if (url.isNotEmpty() && !file.exists()) {
            requireView().findViewById<LinearLayout>(R.id.layoutSelect).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvTaiVe).visibility = View.VISIBLE
        }else {
            requireView().findViewById<LinearLayout>(R.id.layoutSelect).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTaiVe).visibility = View.GONE
        }

        // Registered on every view creation and paired with the unregister in onDismiss, so the
        // sheet has to be dismissed before another registration.
        getActivity()?.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        requireView().findViewById<TextView>(R.id.tvTaiVe).setOnClickListener {
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTaiVe).text = "Đang tải..."
            requireView().findViewById<TextView>(R.id.tvTaiVe).setBackgroundResource(android.R.color.transparent)

            // Only starts the download; the UI leaves the loading state when onComplete receives
            // the broadcast.
            TienIch.taiHinhNen(url, fileName, requireContext())
        }

        requireView().findViewById<LinearLayout>(R.id.layoutChinh).setOnClickListener {
            // With an empty url the picker dialog gets an empty path instead of the Downloads
            // location.
            val uriFileFullPath: String = if (url.isNotEmpty()) file.path else ""

            val dialog = DialogDoiHinhNen(uriFileFullPath, ListHinhNenActivity.TYPE_MH_CHINH)
            dialog.setListener(object : BottomSheetListener{
                override fun onEnter(uri: String) {
                    Toast.makeText(requireContext(), "Bạn đã thay đổi hình nền màn hình chính", Toast.LENGTH_SHORT).show()

                    otpListener?.onEnter(uri)

                }
                override fun onButtonClick() {}

                override fun onDissmiss() {}

            })
            // All three rows use the tag "dl" on the child fragment manager.
            dialog.show(childFragmentManager, "dl")
        }

        requireView().findViewById<LinearLayout>(R.id.layoutDangNHap).setOnClickListener {
            val uriFileFullPath: String = if (url.isNotEmpty()) file.path else ""

            val dialog = DialogDoiHinhNen(uriFileFullPath, ListHinhNenActivity.TYPE_MH_DANGNHAP)
            dialog.setListener(object : BottomSheetListener{
                override fun onEnter(uri: String) {
                    Toast.makeText(requireContext(), "Bạn đã thay đổi hình nền màn hình đăng nhập", Toast.LENGTH_SHORT).show()

                    otpListener?.onEnter(uri)

                }
                override fun onButtonClick() {}

                override fun onDissmiss() {}

            })
            dialog.show(childFragmentManager, "dl")
        }
        requireView().findViewById<LinearLayout>(R.id.layoutMuc).setOnClickListener {
            val uriFileFullPath: String = if (url.isNotEmpty()) file.path else ""

            val dialog = DialogDoiHinhNen(uriFileFullPath, ListHinhNenActivity.TYPE_MH_MUC)
            dialog.setListener(object : BottomSheetListener{
                override fun onEnter(uri: String) {
                    Toast.makeText(requireContext(), "Bạn đã thay đổi hình nền màn hình mục", Toast.LENGTH_SHORT).show()

                    otpListener?.onEnter(uri)

                }
                override fun onButtonClick() {}

                override fun onDissmiss() {}

            })
            dialog.show(childFragmentManager, "dl")
        }
    }

    /**
     * Restores the download button's original text and background and swaps to the picker, undoing
     * what the tvTaiVe click handler changed.
     */
    var onComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            Toast.makeText(ctxt, getString(R.string.title_luu_anh_thanh_cong), Toast.LENGTH_SHORT).show()

            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

            requireView().findViewById<LinearLayout>(R.id.layoutSelect).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTitle).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvTaiVe).visibility = View.GONE

            requireView().findViewById<TextView>(R.id.tvTaiVe).text = "Tải về"
            requireView().findViewById<TextView>(R.id.tvTaiVe).setBackgroundResource(R.drawable.bg_tai_ve_hinh_nen)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Goes through the activity because registration happened there; getActivity() is null
        // once the fragment is detached, and then neither call runs.
        getActivity()?.unregisterReceiver(onComplete)
        otpListener?.onDissmiss()
    }

    /**
     * Tries the normal hide using the root view's window token first, and the reflective toggle
     * runs only when no token was available.
     */
    fun Fragment.hideKeyboard(context: Context, useReflection: Boolean = true) {

        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Use the window token of the fragment's root view
        val view = this.view

        // hideSoftInputFromWindow returns a Boolean, so inputMethod is null only when the view,
        // its root or its token is missing, not when the hide call reports false.
        val inputMethod = view?.rootView?.windowToken?.let { imm.hideSoftInputFromWindow(it, 0) }
        if (useReflection && inputMethod == null) {
            // Fallback, try toggle
            try {
                // The toggle fires only when the measured keyboard height is above zero; any
                // exception, including a missing hidden method, is swallowed and the keyboard is
                // left as it is.
                if (getKeyboardHeight(imm) > 0)
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Calls the non-public getInputMethodWindowVisibleHeight by reflection and throws if the
     * method is absent; its caller in hideKeyboard catches that.
     */
    fun getKeyboardHeight(imm: InputMethodManager): Int = InputMethodManager::class.java
        .getMethod("getInputMethodWindowVisibleHeight").invoke(imm) as Int
}
