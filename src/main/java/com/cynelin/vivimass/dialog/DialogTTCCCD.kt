/*
 * Shows the text of a scanned code in a full-screen dialog and lets the user share, save or copy
 * it. The text and a numeric format arrive through the constructor and are stored in the fragment
 * arguments. onCreate reads them back, and onViewCreated then calls initUI, which picks a layout
 * by the number of fields in the text and then by format. The image it renders, a QR code or a
 * Code 128 barcode, is kept in bitmapLoaded, and the share and save handlers read it from there.
 * Saving runs in an AsyncTask that writes a JPEG to Downloads, and dismissal is reported to an
 * optional listener.
 */
package com.cynelin.vivimass.dialog

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.widget.BottomSheetListener

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Hashtable

class DialogTTCCCD(var data: String, var format: Int) : DialogFragment() {
    // The system re-creates a shown dialog (rotation, process restore) through this constructor;
    // onCreate then takes data and format back from the arguments set below.
    constructor() : this("", 0)

    init {
        // This runs for both constructors, so every instance carries arguments, and onCreate reads
        // these same keys back.
        arguments = Bundle().apply { putString("data", data); putInt("format", format) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.dialog_cccd, container, false)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Tapping anywhere on the root view closes the dialog, just as the back icon does.
        view.setOnClickListener {
            dismiss()
        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // This flag lets the window paint its own status bar, which the statusBarColor setting
        // below depends on.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.statusBarColor = Color.parseColor("#0074a7")
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The current field is used only if the key is absent. A missing format reads as 0, which
        // falls into the branch of initUI for formats other than 1, 2 and 4.
        data = requireArguments().getString("data", data)
        format = requireArguments().getInt("format")
        setStyle(STYLE_NO_TITLE, R.style.DialogTheme)
    }

    override fun onStart() {
        super.onStart()
        // Re-applies the full-screen size each time the fragment starts, after super.onStart() has
        // shown the dialog.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    /**
     * Requested width and height, in pixels, of the square QR image built by encodeAsBitmap.
     */
    val WIDTH = 250

    /**
     * Holds the last image rendered, QR code or barcode. It stays unset when rendering fails,
     * which the share and save handlers check with isInitialized.
     */
    lateinit var bitmapLoaded: Bitmap

    private fun initUI() {
        requireView().findViewById<ImageView>(R.id.imvBack).setOnClickListener {
            dismiss()
        }

        // A CCCD QR code holds seven fields separated by '|'
        val dataSplit = data.split("|")
        VMLog.d("devlog", "dataSplit?.size: " + dataSplit?.size)
        // Exactly seven fields select the card layout. Any other count, including the single field
        // of text without '|', shows the raw text instead. Field 1 is never displayed.
        if (dataSplit?.size == 7) {
            requireView().findViewById<TextView>(R.id.tvCCCD).text = dataSplit[0] //cccd
            requireView().findViewById<TextView>(R.id.tvHoTen).text = dataSplit[2] //ten
            requireView().findViewById<TextView>(R.id.tvGioiTinh).text = dataSplit[4] //gioi tinh
            // Only the part before the first "___" is shown. Text without that marker is shown
            // whole.
            requireView().findViewById<TextView>(R.id.tvDiaChi).text = dataSplit[5].split("___")[0] //dia chi

            try {
                // Each date is expected as eight digits in ddMMyyyy order and is shown with
                // slashes as dd/MM/yyyy.
                requireView().findViewById<TextView>(R.id.tvNgaySinh).text = SimpleDateFormat("dd/MM/yyyy").format(SimpleDateFormat("ddMMyyyy").parse(dataSplit[3])) //ngay sinh
                requireView().findViewById<TextView>(R.id.tvNgayCap).text = SimpleDateFormat("dd/MM/yyyy").format(SimpleDateFormat("ddMMyyyy").parse(dataSplit[6])) //ngay cap
            } catch (e: Exception) {
                requireView().findViewById<TextView>(R.id.tvNgaySinh).text = dataSplit[3]//ngay sinh
                requireView().findViewById<TextView>(R.id.tvNgayCap).text = dataSplit[6] //ngay cap
            }

            try {
                // initUI runs on the main thread, so this block executes at once inside the try.
                // An exception from encoding is logged rather than thrown. The whole seven-field
                // text is encoded, not a single field.
                activity?.runOnUiThread {
                    if (encodeAsBitmap(data) != null) {
                        val bitmap = encodeAsBitmap(data)!!
                        bitmapLoaded = bitmap
                        requireView().findViewById<ImageView>(R.id.imvQRCreated).visibility = View.VISIBLE
                        Glide.with(this).load(bitmap).into(requireView().findViewById(R.id.imvQRCreated))
                    }
                }
            } catch (e: Exception) {
                VMLog.d("devlog", "encode qr bitmapex: " + e.message)
            }
        } else {
            // Formats 1, 2 and 4 show the divider and the copy row, then the raw text with a Code
            // 128 barcode. Every other format shows a label, the raw text in a second view and a
            // QR code. The card layout is hidden in both cases.
            if (format == 1 || format == 2 || format == 4) {
                requireView().findViewById<View>(R.id.viewTT2).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutCopy).visibility = View.VISIBLE
            }
            if (format == 1 || format == 2 || format == 4) {
                requireView().findViewById<TextView>(R.id.tvQRContent).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutTTCCCD).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvQRContent).text = data
                generateBarcode()
            } else {
                requireView().findViewById<TextView>(R.id.tvQRContent).text = getString(R.string.n_i_dung_qr)
                requireView().findViewById<TextView>(R.id.tvQRContent).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvQRContent2).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.layoutTTCCCD).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvQRContent2).text = data

                try {
                    activity?.runOnUiThread {
                        if (encodeAsBitmap(data) != null) {
                            val bitmap = encodeAsBitmap(data)!!
                            bitmapLoaded = bitmap
                            requireView().findViewById<ImageView>(R.id.imvQRCreated).visibility = View.VISIBLE
                            Glide.with(this).load(bitmap).into(requireView().findViewById(R.id.imvQRCreated))
                        }
                    }
                } catch (e: Exception) {
                    VMLog.d("devlog", "encode qr bitmapex: " + e.message)
                }
            }
        }

        requireView().findViewById<LinearLayout>(R.id.layoutChiaSeQR).setOnClickListener {
            // Sharing does nothing until an image exists, e.g. when QR encoding returned null or
            // the barcode failed, nor when the gallery insert fails and gives null.
            if (!this@DialogTTCCCD::bitmapLoaded.isInitialized) {
                return@setOnClickListener
            }
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, "Căn cước công dân")
            // The image is first inserted into the media store with an empty title. The returned
            // content URI string is attached as EXTRA_STREAM, and a null result ends the handler
            // without sharing.
            val path: String =
                MediaStore.Images.Media.insertImage(activity?.contentResolver, bitmapLoaded, "", null)
                    ?: return@setOnClickListener
            VMLog.d("quoteswahttodo", "is onresoursereddy$path")
            val uri = Uri.parse(path)
            VMLog.d("quoteswahttodo", "is onresoursereddy$uri")
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.type = "image/*"
            startActivity(Intent.createChooser(intent, "Chia sẻ ảnh QR qua..."))
        }
        requireView().findViewById<LinearLayout>(R.id.layoutTaiQR).setOnClickListener {
            // Saving, like sharing, does nothing until an image exists.
            if (!this@DialogTTCCCD::bitmapLoaded.isInitialized) {
                return@setOnClickListener
            }
            // The file name is "CCCD", the trimmed text of tvCCCD, "_" and today's date as ddMMyy.
            // Outside the card layout, tvCCCD keeps whatever text the layout gives it. The cast
            // requires the host activity to be a BaseActivity.
            saveImageAsysn(activity as BaseActivity, bitmapLoaded, "CCCD" + requireView().findViewById<TextView>(R.id.tvCCCD).text.toString().trim() + "_" + SimpleDateFormat("ddMMyy").format(
                Date())).execute()
        }

        requireView().findViewById<LinearLayout>(R.id.layoutCopy).setOnClickListener {
            copyToClipboard(data)
            Toast.makeText(requireContext(), getString(R.string.title_copied), Toast.LENGTH_SHORT).show()
        }
    }

    fun copyToClipboard(message: CharSequence){
        // The clip is labelled "label" and replaces whatever the clipboard held.
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label",message)
        clipboard.setPrimaryClip(clip)
    }

    @Throws(WriterException::class)
    fun encodeAsBitmap(str: String?): Bitmap? {
        VMLog.d("devlog", "encodeAsBitmap: " + str)
        val result: BitMatrix
        try {
            // The writer may return a matrix larger than WIDTH when the code needs more modules,
            // so the loops below use the matrix's own size. A WriterException is not caught here
            // and reaches the caller.
            result = MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, WIDTH, WIDTH, null)
        } catch (iae: IllegalArgumentException) { // Unsupported format
            return null
        }
        val w = result.width
        val h = result.height
        val pixels = IntArray(w * h)
        // Pixels are filled row by row, and module (x, y) goes to index y * w + x. With w = 250,
        // the module at x = 3, y = 2 lands at index 503. Set modules become black and all others
        // white.
        for (y in 0 until h) {
            val offset = y * w
            for (x in 0 until w) {
                pixels[offset + x] =
                    if (result[x, y]) Color.BLACK else Color.WHITE
            }
        }
        val bitmap: Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

    @Throws(IOException::class)
    fun saveImage(activityContext: AppCompatActivity, bitmapSave: Bitmap, name: String) {
        val fos: OutputStream
        // On API 29 and later the file goes through MediaStore into Downloads as name.jpg. Older
        // versions write name.jpg directly into the public Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = activityContext.contentResolver
            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "$name.jpg")
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg")
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // If insert returns null or no stream opens, the !! throws. saveImageAsysn catches
            // that and reports a failed save.
            val imageUri = resolver.insert(MediaStore.Downloads.getContentUri("external_primary"), contentValues)
            fos = resolver.openOutputStream(imageUri!!)!!
        } else {
            val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
            val image = File(imagesDir, "$name.jpg")
            fos = FileOutputStream(image)
        }
        // Quality 100 writes the JPEG with the least compression, and the stream is closed after
        // writing.
        bitmapSave.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        fos.close()
    }

    /**
     * The caller sets this; it is not kept in the arguments. A dialog the system recreates
     * therefore has no listener until one is set again.
     */
    var listener: BottomSheetListener? = null

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDissmiss()
    }


    /**
     * Wraps saveImage so the write runs off the main thread. The host BaseActivity shows its
     * loading screen from onPreExecute until onPostExecute.
     */
    inner class saveImageAsysn(
        var activity: AppCompatActivity,
        var bitmap: Bitmap,
        var name: String) : AsyncTask<Void, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            (activity as BaseActivity).showLoadingScreen()
        }

        /**
         * Any exception from saveImage becomes an empty string, which onPostExecute treats as
         * failure.
         */
        override fun doInBackground(vararg params: Void): String? {
            return try {
                saveImage(activity, bitmap, name)
                "success"
            } catch (e: Exception) {
                VMLog.d("devlog", "save image ex: " + e.message)
                ""
            }
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // "success" shows the success toast, and an empty or null result shows the error
            // toast. The loading screen is hidden in both cases.
            if (result.isNullOrEmpty()) {
                Toast.makeText(context, getString(R.string.title_loi_luu_anh), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, getString(R.string.title_luu_anh_thanh_cong), Toast.LENGTH_SHORT).show()
            }
            (activity as BaseActivity).hideLoadingScreen()
        }
    }

    private fun generateBarcode() {
        try {
            val barcodeWidth = 400
            val barcodeHeight = 100
            val hints: Hashtable<EncodeHintType, Any> = Hashtable()
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.L
            val writer = Code128Writer()
            // The barcode is requested at 400 by 100 pixels. Content that Code 128 cannot encode
            // makes the writer throw, and the catch below shows that as a toast.
            val bitMatrix = writer.encode(
                data, BarcodeFormat.CODE_128,
                barcodeWidth, barcodeHeight, hints
            )
            val width = bitMatrix.width
            val height = bitMatrix.height
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Pixels are set one at a time, column by column, with the same black-for-set rule as
            // encodeAsBitmap.
            for (i in 0 until width) {
                for (j in 0 until height) {
                    bitmap.setPixel(i, j, if (bitMatrix.get(i, j)) Color.BLACK else Color.WHITE)
                }
            }
            requireView().findViewById<ImageView>(R.id.imvBarcode).visibility = View.VISIBLE
            Glide.with(requireActivity()).load(bitmap).into(requireView().findViewById<ImageView>(R.id.imvBarcode))
            // This is assigned only after the barcode is displayed, so share and save then use the
            // barcode image. An exception before this line leaves bitmapLoaded unset.
            bitmapLoaded = bitmap
        } catch (e: Exception) {
            // The exception message is shown to the user as a long toast, and nothing is logged.
            Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
        }
    }
}
