/*
 * Shows a full-screen dialog for topping up a wallet. It displays a QR image, the bank name and
 * account number, and a transfer note built from soVi, then fills in the account holder's name
 * from a POST lookup. The five values travel through the arguments bundle, so a re-created dialog
 * gets them back in onCreate before onViewCreated runs initUI. initUI wires the buttons: choosing
 * a background through ListHinhNenActivity (answered in onActivityResult), saving the drawn
 * content layout as a JPEG, and sharing the QR image fetched from qrLink. A download-complete
 * receiver is registered on the host activity in initUI and unregistered in onDismiss, which also
 * tells the listener.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.ListHinhNenActivity
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Constants
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.model.ObjectTraCuuTKNganHang
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.BottomSheetListener
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

class DialogTTQRNapVi(
    var qrLink: String,
    var maNH: String,
    var tenNH: String,
    var soTK: String,
    var soVi: String
) : DialogFragment() {
    // The system re-creates a shown dialog (rotation, process restore) through this constructor;
    // onCreate then takes the five values back from the arguments set below.
    constructor() : this("", "", "", "", "")

    init {
        // Runs for every construction. With the no-argument constructor the bundle holds empty
        // strings, and it is replaced when the system restores the saved arguments after building
        // the fragment.
        arguments = Bundle().apply { putString("qrLink", qrLink); putString("maNH", maNH); putString("tenNH", tenNH); putString("soTK", soTK); putString("soVi", soVi) }
    }

    /**
     * Called from onDismiss, so it hears about every way the dialog closes: the back icon, a tap
     * on the root view, or a system dismiss.
     */
    var listener: BottomSheetListener? = null

    private fun initUI() {
        requireView().findViewById<ImageView>(R.id.imvBack).setOnClickListener {
            dismiss()
        }
        VMLog.d("hungkm", "widscrened: " + resources.displayMetrics.widthPixels)
        requireView().findViewById<TextView>(R.id.tvTitle).text = "QR nạp ví"

        // The load is tied to this fragment's lifecycle, so it stops when the dialog goes away.
        Glide.with(this).load(qrLink).into(requireView().findViewById(R.id.imvQR))
        requireView().findViewById<TextView>(R.id.tvNganHang).text = "Ngân hàng:\n" + tenNH
        requireView().findViewById<TextView>(R.id.tvSoTaiKhoan).text = "Số tài khoản:\n" + soTK
        // The holder name arrives asynchronously; until then tvTenChuTK keeps the text it has in
        // the layout.
        traCuuTKNganHang(maNH, soTK)

        requireView().findViewById<TextView>(R.id.tvNoiDung).visibility = View.VISIBLE
        // For example, soVi "0901" shows "Nội dung:\nNAP 0901". The share button sends the same
        // "NAP " + soVi text.
        requireView().findViewById<TextView>(R.id.tvNoiDung).text = "Nội dung:\n" + "NAP " + soVi

        requireView().findViewById<LinearLayout>(R.id.layoutThanhToan1).setOnClickListener {
            val intent = Intent(requireContext(), ListHinhNenActivity::class.java)
            intent.putExtra(ListHinhNenActivity.DOI_NEN_QR_TAG, true)
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult with REQUEST_CODE.
            startActivityForResult(intent, ListHinhNenActivity.REQUEST_CODE)
        }

        requireView().findViewById<LinearLayout>(R.id.layoutTaiQR).setOnClickListener {
            // Render the QR content layout into a bitmap and save it as a JPEG
            val width = requireView().findViewById<RelativeLayout>(R.id.layoutContent).width
            val height = requireView().findViewById<RelativeLayout>(R.id.layoutContent).height
            val bitmap = Bitmap.createBitmap(width,  height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            requireView().findViewById<RelativeLayout>(R.id.layoutContent).draw(canvas)
            // The name has one-second resolution, so two saves within the same second get the same
            // name.
            val fileName = "qr_" + SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val imageUri = TienIch.createNewUri(
                requireContext(),
                Bitmap.CompressFormat.JPEG,
                bitmap,
                fileName
            )
            // use closes the stream once compress returns; quality 100 is the highest JPEG
            // setting.
            requireContext().contentResolver.openOutputStream(imageUri).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            }
            Toast.makeText(
                requireContext(),
                "Lưu ảnh vào bộ nhớ thành công",
                Toast.LENGTH_SHORT
            ).show()
        }
        requireView().findViewById<LinearLayout>(R.id.layoutChiaSeQR).setOnClickListener {
            // Both caches are skipped, so every share fetches the image from qrLink again instead
            // of reusing a stored copy.
            Glide.with(this).asBitmap().load(qrLink).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(object : SimpleTarget<Bitmap?>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap?>?
                    ) {
                        // The share carries both the transfer note as text and the image as a
                        // stream, so the receiving app can use either.
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "NAP " + soVi)
                        // Writes the bitmap into the shared image store and returns its content
                        // URI as a string, which is what EXTRA_STREAM receives; when the insert
                        // fails and gives null, nothing is shared.
                        val path = MediaStore.Images.Media.insertImage(
                            activity?.getContentResolver(), resource, "", null) ?: return
                        VMLog.d("quoteswahttodo", "is onresoursereddy" + path)
                        var myuri = Uri.parse(path)
                        VMLog.d("quoteswahttodo", "is onresoursereddy" + myuri)
                        shareIntent.putExtra(Intent.EXTRA_STREAM, myuri)
                        shareIntent.setType("image/*")
                        startActivity(Intent.createChooser(shareIntent, "Chia sẻ ảnh QR qua..."))
                    }
                })
        }

        // The viewTT1 row is shown only for a logged-in user.
        if (Constants.isLogined){
            requireView().findViewById<View>(R.id.viewTT1).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.viewTT1).visibility = View.GONE
        }

        // Registered on the host activity, not on the fragment, and removed in onDismiss. Each
        // registration is therefore paired with one dismiss.
        activity?.registerReceiver(
            onComplete,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
    }

    /**
     * On a finished download it shows the saved-image toast and hides the host's loading screen.
     * The host is cast to BaseActivity, so only a BaseActivity host is expected.
     */
    var onComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context?, intent: Intent?) {
            Toast.makeText(ctxt, getString(R.string.title_luu_anh_thanh_cong), Toast.LENGTH_SHORT)
                .show()
            if (getActivity() != null) {
                var activity: Activity = getActivity()!!
                (activity as BaseActivity).hideLoadingScreen()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val contentView = inflater.inflate(R.layout.dialog_tt_vietqr, container, false)
        contentView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Taps on the root that no child handles close the dialog. This makes the area around the
        // content act as an outside-touch dismiss.
        contentView.setOnClickListener {
            this.dismiss()
        }
        return contentView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The transparent window background lets the layout's own backgrounds show through.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing the field as the default keeps its current value when a key is missing from the
        // bundle.
        qrLink = requireArguments().getString("qrLink", qrLink)
        maNH = requireArguments().getString("maNH", maNH)
        tenNH = requireArguments().getString("tenNH", tenNH)
        soTK = requireArguments().getString("soTK", soTK)
        soVi = requireArguments().getString("soVi", soVi)
        // Set in onCreate because the style must be in place before onCreateDialog builds the
        // dialog.
        setStyle(
            STYLE_NORMAL,
            R.style.DialogTheme2
        )

    }

    override fun onStart() {
        super.onStart()
        // Applied again once the dialog is started, so the window fills the screen after it is
        // shown.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    /**
     * Sends the bank code and account number as the string form of ObjectTraCuuTKNganHang in the
     * POST body. On a good answer it writes the holder name into tvTenChuTK.
     */
    fun traCuuTKNganHang(maNganHang:String, soTK:String) {
        val objReq  = ObjectTraCuuTKNganHang()
        objReq.maNganHang = maNganHang
        objReq.soTaiKhoan = soTK
        // startRequest and finishRequest cast the host to BaseActivity, so this dialog must be
        // shown from a BaseActivity. A dialog closed or re-created before the answer has no host
        // any more, and then nothing is hidden.
        NetworkRequest.callPostRequest(
            requireContext(),
            NetworkRequest.URL_ROOT_TAI_CHINH +
                    "vmbank/services/autoBank/searchTK", objReq.toString(), object : NetworkRequestListener {
                override fun startRequest() {
                    (getActivity() as BaseActivity).showLoadingScreen()
                }

                override fun finishRequest() {
                    (getActivity() as BaseActivity?)?.hideLoadingScreen()
                }

                override fun onSuccess(data: String) {
                    VMLog.d("hungkm", "traCuuTKNganHang data: " + data)
                    try {
                        // The body is decoded first; msgCode 1 is the only case that updates the
                        // view.
                        val dataDecode = TienIch.giaiMaDuLieu(data)
                        val errCode = JSONObject(dataDecode).getInt("msgCode")
                        if (errCode == 1) {
                            val result = JSONObject(dataDecode).get("result").toString()
                            if (result != null) {
                                requireView().findViewById<TextView>(R.id.tvTenChuTK)
                                    .setText("Chủ tài khoản:\n" + result)
                            }
                        }
                    } catch (e:Exception) {

                    }
                }

                // A network error also leaves the holder name unchanged.
                override fun onError(error: String) {
                }

            }
        )
    }

    private var nIndexButton = 0
    private var sMaOTPConfirm = ""
    private var sTokenInput = ""

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        VMLog.d("hungkm", "onActivityResult: " + requestCode)
        VMLog.d("hungkm", "onActivityResult resultCode: " + resultCode)
        VMLog.d("hungkm", "onActivityResult data: " + data)
        // Only a confirmed background pick is handled. Cancelling or any other request code
        // changes nothing.
        if (requestCode == ListHinhNenActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val hinhNen = data?.getStringExtra(ListHinhNenActivity.DOI_HINH_NEN_TAG)
            VMLog.d("hungkm", "onActivityResult hinhNen: " + hinhNen)
            // A missing or empty choice falls back to the bg_home drawable; any other string is
            // handed to Glide as the image source.
            if (hinhNen == null || hinhNen.isEmpty()) {
                Glide.with(this).load(R.drawable.bg_home).into(requireView().findViewById(R.id.imvBgr))
            } else {
                Glide.with(this).load(hinhNen).into(requireView().findViewById(R.id.imvBgr))
            }
        }
    }

    /**
     * The listener is notified before the receiver registered in initUI is removed from the host
     * activity.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        this.listener?.onDissmiss()
        activity?.unregisterReceiver(onComplete)
    }
}
