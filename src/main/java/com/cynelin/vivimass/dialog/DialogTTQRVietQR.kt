/*
 * Shows a full-screen dialog with a bank-transfer QR image, the bank's display name and the
 * account number, and looks up the account holder's name from a server. The four constructor
 * values are stored in the fragment arguments, and onCreate reads them back. onViewCreated then
 * calls initUI, which wires every button and starts the lookup. From the dialog the user can pick
 * a background in another activity, save the rendered card as a JPEG, or share the QR image with
 * the bank text. A download-complete receiver is registered in initUI and unregistered in
 * onDismiss, which also notifies the optional listener.
 */
package com.cynelin.vivimass.dialog

import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.ListHinhNenActivity
import com.cynelin.vivimass.activity.QRCodeActivity
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Constants
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.model.ObjectTraCuuTKNganHang
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.BottomSheetListener

import kotlinx.android.synthetic.main.dialog_tt_vietqr.*

import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Date

class DialogTTQRVietQR(
    var qrLink: String,
    var maNH: String,
    var tenNH: String,
    var soTK: String
) : DialogFragment() {
    // The system re-creates a shown dialog (rotation, process restore) through this constructor;
    // onCreate then takes the four values back from the arguments set below.
    constructor() : this("", "", "", "")

    /**
     * Runs during construction, after the constructor properties are assigned, so the bundle holds
     * whatever values were passed in, or empty strings for the no-argument constructor.
     */
    init {
        arguments = Bundle().apply { putString("qrLink", qrLink); putString("maNH", maNH); putString("tenNH", tenNH); putString("soTK", soTK) }
    }

    private var nIndexButton = 0

    private var sTokenInput = ""
    private var sMaOTPConfirm = ""
    /**
     * Told through onDissmiss each time the dialog is dismissed; when null, nobody is told.
     */
    var listener: BottomSheetListener? = null

    private fun initUI() {
        imvBack.setOnClickListener {
            dismiss()
        }

        // Only the part after the first hyphen is shown. For example, "ABC - Bank X" splits into
        // "ABC " and " Bank X", and the label uses "Bank X". Any text after a second hyphen is
        // dropped.
        val arrTenNgangHang = tenNH.split("-")
        Glide.with(this).load(qrLink).into(imvQR)
        // Takes NAME_EN of the first entry whose SMS matches maNH, ignoring case. When there is no
        // match or the name is empty, it falls back to maNH itself. For example, maNH "abc" with
        // no match gives "(abc)" in the label.
        val nHEn = QRCodeActivity.listBankEns.firstOrNull {
            it.SMS.equals(maNH, ignoreCase = true)
        }?.NAME_EN.let {
            if (it.isNullOrEmpty()) {
                maNH
            } else {
                it
            }
        }
        VMLog.d("qrdebug", "nh en: ${QRCodeActivity.listBankEns}")
        if (arrTenNgangHang.size > 1) tvNganHang.text =
            "Ngân hàng: ($nHEn) ${arrTenNgangHang[1].trim()}" else tvNganHang.text =
            "Ngân hàng: ($nHEn) $tenNH"

        tvSoTaiKhoan.text = "Số tài khoản: $soTK"
        // The holder-name label is filled later, only if the server answer arrives and parses.
        traCuuTKNganHang(maNH, soTK)

        // The chosen background comes back in onActivityResult under the same request code.
        layoutThanhToan1.setOnClickListener {
            val i = Intent(requireContext(), ListHinhNenActivity::class.java)
            i.putExtra(ListHinhNenActivity.DOI_NEN_QR_TAG, true)
            startActivityForResult(i, ListHinhNenActivity.REQUEST_CODE)
        }
        layoutTaiQR.setOnClickListener {
            // Render the QR card into a bitmap and save it as a JPEG image
            val width = layoutContent.width
            val height = layoutContent.height
            // The bitmap takes layoutContent's current on-screen size, so the saved image includes
            // any background chosen earlier.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            layoutContent.draw(canvas)

            // The name comes from the current local time to the second.
            val imageName = "qr_${SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())}"
            val uri = TienIch.createNewUri(
                requireContext(), Bitmap.CompressFormat.JPEG, bitmap, imageName
            )
            // use closes the output stream once the JPEG has been written at full quality.
            requireContext().contentResolver.openOutputStream(uri).use { fOut ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
            }

            Toast.makeText(
                requireContext(), "Lưu ảnh vào bộ nhớ thành công", Toast.LENGTH_SHORT
            ).show()
        }
        layoutChiaSeQR.setOnClickListener {
            // Memory and disk caching are both off, so each tap loads the image from qrLink again.
            // The callback runs only after that load succeeds.
            Glide.with(this).asBitmap().load(qrLink).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap, transition: Transition<in Bitmap?>?
                    ) {
                        val intent = Intent(Intent.ACTION_SEND)
                        // The text is built from the two labels as they read at share time.
                        intent.putExtra(
                            Intent.EXTRA_TEXT,
                            "${tvNganHang.text}. ${tvSoTaiKhoan.text}"
                        )
                        // The bitmap is written to the shared image store because the share target
                        // can only read it through a content URI; when the insert fails and gives
                        // null, nothing is shared.
                        val path = MediaStore.Images.Media.insertImage(
                            activity?.contentResolver, resource, "", null
                        ) ?: return
                        VMLog.d("quoteswahttodo", "is onresoursereddy$path")
                        val imageUri = Uri.parse(path)
                        VMLog.d("quoteswahttodo", "is onresoursereddy$imageUri")
                        intent.putExtra(Intent.EXTRA_STREAM, imageUri)
                        intent.type = "image/*"
                        startActivity(Intent.createChooser(intent, "Chia sẻ ảnh QR qua..."))
                    }
                })
        }
        // The part under viewTT1 is shown only when Constants.isLogined is true.
        if (Constants.isLogined) {
            viewTT1.visibility = View.VISIBLE
        } else {
            viewTT1.visibility = View.GONE
        }
        // This registration is undone in onDismiss.
        activity?.registerReceiver(
            onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The root fills its parent. Taps on the root that no child view handles dismiss the
        // dialog.
        return inflater.inflate(R.layout.dialog_tt_vietqr, container, false).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            setOnClickListener { dismiss() }
        }
    }

    /**
     * The transparent window background lets the layout's own background show through, and the
     * window is sized to fill the screen.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The second argument keeps the current property value when a key is absent.
        qrLink = requireArguments().getString("qrLink", qrLink)
        maNH = requireArguments().getString("maNH", maNH)
        tenNH = requireArguments().getString("tenNH", tenNH)
        soTK = requireArguments().getString("soTK", soTK)
        // The style is set here because onCreateDialog, which builds the dialog from this style,
        // runs after onCreate.
        setStyle(
            STYLE_NORMAL, R.style.DialogTheme2
        )
    }

    override fun onStart() {
        super.onStart()
        // Applies the full-screen size again on each start, after the dialog window has been
        // created.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        VMLog.d("qrdebug", "onActivityResult: $requestCode")
        VMLog.d("qrdebug", "onActivityResult resultCode: $resultCode")
        VMLog.d("qrdebug", "onActivityResult data: $data")
        // Only a RESULT_OK answer for the background picker changes anything; any other result
        // leaves the current background in place.
        when (requestCode) {
            ListHinhNenActivity.REQUEST_CODE -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {

                        val hinhNen = data?.getStringExtra(ListHinhNenActivity.DOI_HINH_NEN_TAG)
                        VMLog.d("qrdebug", "onActivityResult hinhNen: $hinhNen")
                        // A missing or empty path falls back to the bundled bg_home drawable.
                        if (hinhNen.isNullOrEmpty()) {
                            Glide.with(this).load(R.drawable.bg_home).into(imvBgr)
                        } else {
                            Glide.with(this).load(hinhNen).into(imvBgr)
                        }
                    }
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDissmiss()
        activity?.unregisterReceiver(onComplete)
    }

    /**
     * When any download completes while registered, it shows a success toast and hides the host's
     * loading screen. The host is cast to BaseActivity.
     */
    var onComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            Toast.makeText(
                ctxt,
                getString(R.string.title_luu_anh_thanh_cong),
                Toast.LENGTH_SHORT
            ).show()
            activity?.run {
                (this as BaseActivity).hideLoadingScreen()
            }
        }
    }

    /**
     * Posts the bank code and account number, serialized through the object's toString, to the
     * account search endpoint. The reply is decrypted with TienIch.giaiMaDuLieu before it is
     * parsed.
     */
    fun traCuuTKNganHang(maNganHang: String, soTK: String) {
        val tknh = ObjectTraCuuTKNganHang()
        tknh.maNganHang = maNganHang
        tknh.soTaiKhoan = soTK
        NetworkRequest.callPostRequest(
            requireContext(),
            NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/autoBank/searchTK",
            tknh.toString(),
            object : NetworkRequestListener {
                override fun onSuccess(data: String) {
                    VMLog.d("qrdebug", "traCuuTKNganHang data: $data")
                    try {
                        val dataDecrypt = TienIch.giaiMaDuLieu(data)
                        // Only msgCode 1 fills the label. For example, {"msgCode":1,"result":"X"}
                        // shows "Chủ tài khoản: X". Any other code, or a decrypt or parse failure
                        // caught below, leaves the label unchanged.
                        val jsonObject = JSONObject(dataDecrypt).getInt("msgCode")
                        if (jsonObject == 1) {
                            val jsonAcc = JSONObject(dataDecrypt).get("result").toString()
                            tvTenChuTK.text = "Chủ tài khoản: $jsonAcc"
                        }
                    } catch (e: Exception) {
                        return
                    }
                }

                // Errors are ignored, so the holder-name label keeps its layout text.
                override fun onError(error: String) {
                }

                // Assumes the host activity is a BaseActivity; another host would throw a
                // ClassCastException here. A dialog closed or re-created before the answer has no
                // host any more, and then nothing is hidden.
                override fun startRequest() {
                    (activity as BaseActivity).showLoadingScreen()
                }

                override fun finishRequest() {
                    (activity as BaseActivity?)?.hideLoadingScreen()
                }
            })
    }

}
