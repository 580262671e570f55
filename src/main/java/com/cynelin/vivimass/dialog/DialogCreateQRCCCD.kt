/*
 * Shows a QR image fetched from a URL in a full-screen dialog, reads the code on the device, and
 * fills text views with the fields it holds. Glide loads the URL twice. The first load only
 * displays the image. The second keeps an uncached Bitmap in bitmapLoaded, writes it to the
 * MediaStore and passes the resulting content URI to ML Kit through scanBarcodes. The share button
 * sends bitmapLoaded through a chooser. The download button shows the host's loading screen, which
 * a DownloadManager receiver registered in initUI hides again. onDismiss notifies the listener and
 * unregisters that receiver.
 */
package com.cynelin.vivimass.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.widget.BottomSheetListener
import java.text.SimpleDateFormat

/**
 * qrLink is the image URL given at construction and is read by both Glide loads and by the
 * download call.
 */
class DialogCreateQRCCCD constructor(qrLink: String) : DialogFragment() {
    var qrLink: String = qrLink
    /**
     * Called from onDismiss through onDissmiss; when null, nothing outside the dialog is told
     * about the dismissal.
     */
    var listener: BottomSheetListener? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.dialog_cccd, container, false)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Any tap on the root view that no child consumes closes the dialog.
        view.setOnClickListener { dismiss() }
        return view
    }

    /**
     * Drops the title and makes the window background transparent, so only the inflated layout is
     * drawn, sized to fill the screen.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return dialog

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here rather than in onCreateDialog, because a DialogFragment style must be set
        // before its dialog is built.
        setStyle(STYLE_NORMAL, R.style.DialogTheme2)
    }

    override fun onStart() {
        super.onStart()
        // Applies the full-screen size again once the dialog is started, in addition to the call
        // in onCreateDialog.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI() {
        requireView().findViewById<ImageView>(R.id.imvBack).setOnClickListener { dismiss() }
        requireView().findViewById<ImageView>(R.id.imvQRCreated).visibility = View.VISIBLE
        Glide.with(this)
            .load(qrLink)
            .into(requireView().findViewById<ImageView>(R.id.imvQRCreated))
        // With both caches off, this request fetches its own bitmap and does not reuse the display
        // request's copy.
        Glide.with(this).asBitmap().load(qrLink).skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(object : SimpleTarget<Bitmap?>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                    // Until this runs, the share button returns without doing anything.
                    bitmapLoaded = resource
                    // The bitmap is saved to the media store, with an empty title, so it can be
                    // read back by content URI for the scanner.
                    val path = MediaStore.Images.Media.insertImage(
                        activity?.contentResolver,
                        resource,
                        "",
                        null
                    )
                    VMLog.d("quoteswahttodo", "is onresoursereddy" + path)
                    val image = InputImage.fromFilePath(activity, Uri.parse(path))
                    scanBarcodes(image)
                }
            })
        requireView().findViewById<LinearLayout>(R.id.layoutChiaSeQR).setOnClickListener {
            // Guards the lateinit field, which is only set once the second Glide load has
            // finished.
            if (!::bitmapLoaded.isInitialized) return@setOnClickListener
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Căn cước công dân")
            // Each press inserts another copy of the bitmap and shares the newest URI.
            val path: String = MediaStore.Images.Media.insertImage(
                activity?.contentResolver,
                bitmapLoaded,
                "",
                null
            )
            VMLog.d("quoteswahttodo", "is onresoursereddy" + path)
            val imageUri = Uri.parse(path)
            VMLog.d("quoteswahttodo", "is onresoursereddy" + imageUri)
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            shareIntent.type = "image/*"
            startActivity(
                Intent.createChooser(
                    shareIntent,
                    "Chia sẻ ảnh QR qua..."
                )
            )
        }
        // Requires the host activity to be a BaseActivity. The file name is "CCCD" plus the
        // trimmed tvCCCD text plus ".png", so "012345678901" gives "CCCD012345678901.png". Before
        // a scan fills tvCCCD, the layout's own text is used.
        requireView().findViewById<LinearLayout>(R.id.layoutTaiQR).setOnClickListener {
            (activity as BaseActivity).showLoadingScreen()
            TienIch.taiFileDinhKemURL(qrLink,"CCCD".plus(requireView().findViewById<TextView>(R.id.tvCCCD).text.toString().trim()).plus(".png"),requireContext())
        }
        // onReceive does not check the download id, so any DownloadManager download that completes
        // while this is registered shows the toast.
        activity?.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    var onComplete: BroadcastReceiver = object : BroadcastReceiver() {
        // when the download is complete data will received by this Broadcast Listener

        override fun onReceive(context: Context?, intent: Intent?) {
            Toast.makeText(
                context,
                getString(R.string.title_luu_anh_thanh_cong),
                Toast.LENGTH_SHORT
            ).show()
            // Skipped after the fragment is detached, when there is no activity whose loading
            // screen could be hidden.
            if (activity != null) {
                (activity as BaseActivity).hideLoadingScreen()
            }
        }
    }
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDissmiss()
        // Pairs with the registration in initUI, so the receiver stops firing once the dialog is
        // gone.
        activity?.unregisterReceiver(onComplete)
    }

    /**
     * Written by the uncached Glide load and read by the share button.
     */
    lateinit var bitmapLoaded: Bitmap

    private fun scanBarcodes(image: InputImage) {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_QR_CODE,
                Barcode.FORMAT_AZTEC
            )
            .build()
        val scanner = BarcodeScanning.getClient()
        // Processing runs asynchronously, and the Task listeners below are called on the main
        // thread.
        val result = scanner.process(image)
            .addOnSuccessListener { barcodes ->
                if (barcodes == null) return@addOnSuccessListener
                for (barcode in barcodes) {
                    val rawValue = barcode?.rawValue
                    VMLog.d("qrscan","mlkit scan rawValue: "+rawValue)
                    VMLog.d("qrscan","mlkit type: "+barcode?.valueType)
                    VMLog.d("qrscan","mlkit format: "+barcode?.format)
                    // Barcodes without a value are skipped, and the loop moves on to the next one.
                    if (!rawValue.isNullOrEmpty()) {
                        // Fields are "|"-separated; the 7-field layout has an extra value at index 1
                        val ds = rawValue.split("|")
                        // The six-field layout is number, name, birth date, gender, address and
                        // issue date. Dates in ddMMyyyy form are shown as dd/MM/yyyy, so
                        // "01021990" becomes "01/02/1990". Only the address text before the first
                        // "___" is shown.
                        if (ds.size == 6) {
                            requireView().findViewById<TextView>(R.id.tvCCCD).setText(ds[0])
                            requireView().findViewById<TextView>(R.id.tvHoTen).setText(ds[1])
                            requireView().findViewById<TextView>(R.id.tvGioiTinh).setText(ds[3])
                            requireView().findViewById<TextView>(R.id.tvDiaChi).setText(ds[4].split("___")[0])
                            // If either date fails to parse, the catch writes both raw values,
                            // which replaces a birth date that had already been formatted.
                            try {
                                requireView().findViewById<TextView>(R.id.tvNgaySinh).setText(
                                    SimpleDateFormat("dd/MM/yyyy").format(
                                        SimpleDateFormat("ddMMyyyy").parse(ds[2])
                                    )
                                )
                                requireView().findViewById<TextView>(R.id.tvNgayCap).setText(
                                    SimpleDateFormat("dd/MM/yyyy").format(
                                        SimpleDateFormat("ddMMyyyy").parse(ds[5])
                                    )
                                )
                            } catch (e: Exception) {
                                requireView().findViewById<TextView>(R.id.tvNgaySinh).setText(ds[2])
                                requireView().findViewById<TextView>(R.id.tvNgayCap).setText(ds[5])
                            }

                        } else if (ds.size == 7) {
                            requireView().findViewById<TextView>(R.id.tvCCCD).setText(ds[0])
                            requireView().findViewById<TextView>(R.id.tvHoTen).setText(ds[2])
                            requireView().findViewById<TextView>(R.id.tvGioiTinh).setText(ds[4])
                            requireView().findViewById<TextView>(R.id.tvDiaChi).setText(ds[5].split("___")[0])
                            try {
                                requireView().findViewById<TextView>(R.id.tvNgaySinh).setText(
                                    SimpleDateFormat("dd/MM/yyyy").format(
                                        SimpleDateFormat("ddMMyyyy").parse(ds[3])
                                    )
                                )
                                requireView().findViewById<TextView>(R.id.tvNgayCap).setText(
                                    SimpleDateFormat("dd/MM/yyyy").format(
                                        SimpleDateFormat("ddMMyyyy").parse(ds[6])
                                    )
                                )
                            } catch (e: Exception) {
                                requireView().findViewById<TextView>(R.id.tvNgaySinh).setText(ds[3])
                                requireView().findViewById<TextView>(R.id.tvNgayCap).setText(ds[6])
                            }
                        }
                        // Only the first barcode with a value is used
                        return@addOnSuccessListener
                    }
                }

            }
            .addOnFailureListener {
                // A failure is only logged, and the text views keep whatever the layout already
                // shows.
                VMLog.d("qrscan","mlkit scan errr: "+it?.message)

            }

    }

}
