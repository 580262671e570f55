/*
 * Shows a full-screen dialog for paying an order by bank transfer: it loads a QR image from the
 * finance server keyed by the order code, fills in the transfer details, and lets the user change
 * the card background, save the card as a JPEG or share the QR image. The three values travel
 * through the fragment arguments written in init and are read back in onCreate, before
 * onViewCreated builds the UI from them. A download-complete receiver is registered when the UI is
 * built and unregistered in onDismiss, where the optional listener is also told the dialog closed.
 * traCuuTKNganHang looks up an account holder name and, on success, replaces the holder line.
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

class DialogTTQRDonHang(
    var result: String,
    var soTien : Double,
    var noiDung : String
) : DialogFragment() {
    // The system re-creates a shown dialog (rotation, process restore) through this constructor;
    // onCreate then takes the three values back from the arguments set below.
    constructor() : this("", 0.0, "")

    /**
     * Runs for both constructors and copies the current values into the arguments bundle; the keys
     * here must match the ones read in onCreate.
     */
    init {
        arguments = Bundle().apply { putString("result", result); putDouble("soTien", soTien); putString("noiDung", noiDung) }
    }

    private var sMaOTPConfirm = ""
    private var sTokenInput = ""
    /**
     * Set by the caller and notified from onDismiss; a null listener simply gets no call.
     */
    var listener : BottomSheetListener? = null
    private var nIndexButton : Int = 0
    /**
     * Uses requireView throughout, so it may only run once the view exists, which is why it is
     * called from onViewCreated.
     */
    private fun initUI() {
        requireView().findViewById<ImageView>(R.id.imvBack).setOnClickListener{
            dismiss()
        }
        val widthScreen = resources.displayMetrics.widthPixels
        VMLog.d("devlog","widscrened: ${widthScreen}")

        requireView().findViewById<TextView>(R.id.tvTitle).text = "QR đơn hàng".uppercase()
        // The same URL feeds both the on-screen QR and the share action, so both always show the
        // image for the current order code.
        val urlRoot = NetworkRequest.URL_ROOT_TAI_CHINH + "CynelinQR/services/VMQR/getImage?id=qr_0_$result"
        Glide.with(this)
            .load(urlRoot)
            .into(requireView().findViewById<ImageView>(R.id.imvQR))

        //nội dung
        requireView().findViewById<TextView>(R.id.tvNganHang).text = "Ngân hàng:\n" + "(BIDV) Đầu tư và phát triển Việt Nam"
        requireView().findViewById<TextView>(R.id.tvTenChuTK).text = "Chủ tài khoản (Đơn vị nhận tiền):\n" + "EXAMPLE PAYMENTS JSC"
        // The order code doubles as the account number the payer transfers to.
        requireView().findViewById<TextView>(R.id.tvSoTaiKhoan).text = "Số tài khoản:\n${result} (đơn hàng/mã nộp tiền)"
        // The amount is passed as the Double's string form, so 150000.0 reaches fomatAmount as
        // "150000.0".
        requireView().findViewById<TextView>(R.id.tvSoTien).text = "Số tiền:\n${TienIch.fomatAmount(soTien.toString())} đ"
        requireView().findViewById<TextView>(R.id.tvNoiDung).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvNoiDung).text = "Nội dung:\n${noiDung}"

        // sự kiện
        requireView().findViewById<LinearLayout>(R.id.layoutThanhToan1).setOnClickListener{
            // Because the fragment itself starts the picker, the chosen background comes back to
            // this fragment's onActivityResult under REQUEST_CODE.
            val intent = Intent(requireContext(), ListHinhNenActivity::class.java)
            intent.putExtra(ListHinhNenActivity.DOI_NEN_QR_TAG, true)
            startActivityForResult(intent, ListHinhNenActivity.REQUEST_CODE)
        }
        requireView().findViewById<LinearLayout>(R.id.layoutTaiQR).setOnClickListener{
            // render the QR card into a bitmap and save it to the gallery
            val bitmap = Bitmap.createBitmap(requireView().findViewById<RelativeLayout>(R.id.layoutContent).width, requireView().findViewById<RelativeLayout>(R.id.layoutContent).height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Drawing the whole card captures the background image and all the text views, so the
            // saved picture matches what is on screen, including a background picked earlier.
            requireView().findViewById<RelativeLayout>(R.id.layoutContent).draw(canvas)

            val resolver = requireContext().contentResolver

            // The name only changes once per second, so two saves in the same second ask
            // createNewUri for the same base name.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val fileName = "qr_$timeStamp"

            val uri = TienIch.createNewUri(
                requireContext(),
                Bitmap.CompressFormat.JPEG,
                bitmap,
                fileName
            )
            resolver.openOutputStream(uri)?.use {
                // Writes the full-quality JPEG into the stream behind the new URI; use closes the
                // stream even if compress fails.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }

            Toast.makeText(requireContext(), "Lưu ảnh vào bộ nhớ thành công", Toast.LENGTH_SHORT)
                .show()
        }
        requireView().findViewById<LinearLayout>(R.id.layoutChiaSeQR).setOnClickListener{
            // The image is fetched again with both Glide caches turned off, so every share
            // downloads a fresh copy instead of reusing the one shown in imvQR.
            Glide
                .with(this)
                .asBitmap()
                .load(urlRoot) // Url to image which you want to share
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into( object : SimpleTarget<Bitmap?>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        // The payment note goes along as text beside the image, so receiving apps
                        // that show text get the note too.
                        shareIntent.putExtra(Intent.EXTRA_TEXT,  noiDung)
                        // Each share also inserts a copy of the image into the device gallery. The
                        // returned content URI string is what gets attached; when the insert fails
                        // and gives null, nothing is shared.
                        val path = MediaStore.Images.Media.insertImage(
                            getActivity()?.contentResolver,
                            resource,
                            "",
                            null
                        ) ?: return
                        VMLog.d("quoteswahttodo", "is onresoursereddy" + path)
                        val screenshotUri : Uri = Uri.parse(path)
                        VMLog.d("quoteswahttodo", "is onresoursereddy" + screenshotUri)
                        shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri)
                        // The wildcard image type lets any app that accepts images appear in the
                        // chooser.
                        shareIntent.type = "image/*"
                        startActivity(Intent.createChooser(shareIntent, "Chia sẻ ảnh QR qua..."))
                    }
                })
        }
        // The login flag is read once when the UI is built; a later login or logout does not
        // change this view until the dialog is rebuilt.
        if(Constants.isLogined) {
            requireView().findViewById<View>(R.id.viewTT1).visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.viewTT1).visibility = View.GONE
        }
        // Paired with the unregister call in onDismiss; while registered, any completed system
        // download triggers onComplete.
        getActivity()?.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching, then given match-parent params so it fills the full-screen
        // window set up in onCreateDialog and onStart.
        val view = inflater.inflate(R.layout.dialog_tt_qr_don_hang, container, false)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Taps that no child view handles reach the root and close the dialog.
        view.setOnClickListener { dismiss() }
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A transparent window background lets the layout's own background and rounded parts show
        // instead of the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default keeps the constructor value when a key is absent; getDouble falls back to
        // 0.0 in that case.
        result = requireArguments().getString("result", result)
        soTien = requireArguments().getDouble("soTien")
        noiDung = requireArguments().getString("noiDung", noiDung)
        // setStyle only takes effect before the dialog is created, so it has to run here rather
        // than in onCreateDialog or later.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme2)
    }

    override fun onStart() {
        super.onStart()
        // The full-screen size is applied again once the dialog is started, so the window keeps
        // filling the screen after it is shown.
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
        VMLog.d("devlog", "onActivityResult: " + requestCode)
        VMLog.d("devlog", "onActivityResult resultCode: " + resultCode)
        VMLog.d("devlog", "onActivityResult data: " + data)
        // Results other than RESULT_OK from the picker are ignored and the current background
        // stays.
        if (requestCode == ListHinhNenActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val hinhNen = data?.getStringExtra(ListHinhNenActivity.DOI_HINH_NEN_TAG)
            VMLog.d("devlog", "onActivityResult hinhNen: " + hinhNen)
            // A missing or empty choice restores the default bg_home drawable; any other string is
            // handed to Glide as the image source.
            if (hinhNen.isNullOrEmpty()) {
                Glide.with(this)
                    .load(R.drawable.bg_home)
                    .into(requireView().findViewById<ImageView>(R.id.imvBgr))
            } else {
                Glide.with(this)
                    .load(hinhNen)
                    .into(requireView().findViewById<ImageView>(R.id.imvBgr))
            }
        }
    }
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The listener is notified before the receiver is removed, so it runs even if
        // unregistering fails.
        listener?.onDissmiss()
        getActivity()?.unregisterReceiver(onComplete)
    }
    var onComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Toast.makeText(
                context,
                getString(R.string.title_luu_anh_thanh_cong),
                Toast.LENGTH_SHORT
            ).show()
            // Hides any loading screen shown by traCuuTKNganHang's startRequest; it relies on the
            // host being a BaseActivity.
            getActivity()?.let{
                (it as BaseActivity).hideLoadingScreen()
            }
        }
    }
    /**
     * Sends the bank code and account number as the object's string form to the searchTK endpoint;
     * the outcome only ever touches the holder text view.
     */
    fun traCuuTKNganHang( maNganHang : String, soTK : String) {
        val objectTraCuuTKNganHang = ObjectTraCuuTKNganHang()
        objectTraCuuTKNganHang.maNganHang = maNganHang
        objectTraCuuTKNganHang.soTaiKhoan = soTK
        NetworkRequest.callPostRequest(
            requireContext(),
            NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/autoBank/searchTK",
            objectTraCuuTKNganHang.toString(),
            object : NetworkRequestListener {
                // Loading is shown at request start and hidden in finishRequest, so both sides
                // depend on the host being a BaseActivity.
                override fun startRequest() {
                    (getActivity() as BaseActivity).showLoadingScreen()
                }

                override fun finishRequest() {
                    (getActivity() as BaseActivity?)?.hideLoadingScreen()
                }

                override fun onSuccess(data: String) {
                    VMLog.d("devlog", "traCuuTKNganHang data: " + data)
                    try {
                        // The response is decoded by giaiMaDuLieu before parsing, and only msgCode
                        // 1 counts as success, with the holder name read from "result".
                        val dataDecode = TienIch.giaiMaDuLieu(data)
                        val jsonObject = JSONObject(dataDecode)
                        val msgCodeServer = jsonObject.getInt("msgCode")
                        if (msgCodeServer == 1) {
                            val tenTK = JSONObject(dataDecode).get("result").toString()
                            // view is nullable here, so a reply that arrives after the dialog's
                            // view is gone updates nothing.
                            view?.findViewById<TextView>(R.id.tvTenChuTK)?.text = "Chủ tài khoản:\n" + tenTK
                        }
                    } catch (ex: Exception) {
                        // malformed responses are ignored
                    }

                }

                // Errors change nothing, so the holder line keeps its earlier text.
                override fun onError(error: String) {
                }
            })
    }
}
