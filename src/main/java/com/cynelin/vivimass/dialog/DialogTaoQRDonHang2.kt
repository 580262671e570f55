/*
 * A full-screen dialog that collects an amount and recipient, invoice and email details, then
 * posts them as one order to the CynelinQR VMDonHang service. Input flows from the EditTexts into
 * an ObjectTaoQRDonHang holding a single ItemHangHoa, gets an MD5 checkSum, and is sent as Gson
 * JSON through NetworkRequest. On a msgCode of 1 the returned id opens DialogTTQRDonHang;
 * otherwise the host BaseActivity shows an alert. The host-supplied listener is told about
 * imvDoiMau clicks and about every dismissal. All view lookups need the inflated view, so initUI
 * runs only from onViewCreated.
 */
package com.cynelin.vivimass.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Common
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.BottomSheetListener

import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

import org.json.JSONObject

class DialogTaoQRDonHang2: DialogFragment(){
    /**
     * Assigned by the host before showing; while null, imvDoiMau clicks and dismissal notify
     * nobody.
     */
    var listener: BottomSheetListener? = null
    /**
     * Reading this lateinit property before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bitmapLoaded: Bitmap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A translucent, title-less theme, so only the inflated layout and the window colors set
        // in onCreateDialog are visible.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.popup_tao_qr_don_hang2, container, false)
        // MATCH_PARENT in both directions makes the content fill the dialog window.
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource( R.color.action_bar_color)
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set before the window honors
        // setStatusBarColor, so the status bar matches action_bar_color.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog.window?.setStatusBarColor(resources.getColor(R.color.action_bar_color));
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUI reads children through view, which is non-null only after onCreateView has
        // returned.
        initUI()
    }

    private fun initUI(){
        // Each !! here throws NullPointerException if the id is absent from
        // popup_tao_qr_don_hang2.
        view?.findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar)!!.setOnClickListener {
            dismiss()
        }

        view?.findViewById<ImageView>(R.id.imvDoiMau)!!.setOnClickListener {
            listener?.onButtonClick()
        }

        // Recomputes tvTotal after every edit of edSoTien; only afterTextChanged does any work.
        view?.findViewById<EditText>(R.id.edSoTien)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                val s = view?.findViewById<EditText>(R.id.edSoTien)!!.text.toString()
                if(s.trim().isEmpty()){
                    view?.findViewById<TextView>(R.id.tvTotal)!!.setText("Tổng tiền: 0 đ")
                }else{
                    // Blank input gets a fixed zero label above; otherwise the trimmed raw text
                    // goes through TienIch.fomatAmount.
                    view?.findViewById<TextView>(R.id.tvTotal)!!.setText("Tổng tiền: ${TienIch.fomatAmount(view?.findViewById<EditText>(R.id.edSoTien)!!.text.toString().trim())} đ")
                }
            }
        })

        view?.findViewById<TextView>(R.id.tvTaoMaBarcode)!!.setOnClickListener {
            // checkInput flags every empty required field at once, and nothing is built or sent
            // unless all of them are filled.
            if(checkInput()){
                var soTien = 0.0
                var tienInput = view?.findViewById<EditText>(R.id.edSoTien)!!.text.toString()
                if(tienInput.trim().isNotEmpty()){
                    // Keep only the digits of the formatted amount
                    soTien = tienInput.replace("\\D".toRegex(), "").toDoubleOrNull() ?: 0.0
                }

                // One line item whose donGia equals the whole amount and whose sl is 1, so donGia
                // times sl equals tongTien.
                val arrayHangHoa = ArrayList<ItemHangHoa>()
                val itemHangHoa = ItemHangHoa()
                itemHangHoa.tenHang = "DH1"
                itemHangHoa.donViTinh = "cái"
                itemHangHoa.donGia = soTien
                itemHangHoa.sl = 1
                arrayHangHoa.add(itemHangHoa)

                val tao_qr_don_hang = ObjectTaoQRDonHang()
                tao_qr_don_hang.items = arrayHangHoa
                tao_qr_don_hang.funcId = 0
                tao_qr_don_hang.tongTien = soTien
                // Optional address, invoice and tax fields are sent as empty strings when left
                // blank.
                tao_qr_don_hang.diaChiNhanHang = view?.findViewById<EditText>(R.id.edInputAddress)!!.text.toString().trim()
                tao_qr_don_hang.hoTenNguoiNhan = view?.findViewById<EditText>(R.id.edInputFullName)!!.text.toString().trim()
                tao_qr_don_hang.soDTNguoiNhan = view?.findViewById<EditText>(R.id.edInputPhoneNo)!!.text.toString().trim()
                tao_qr_don_hang.donViNhanHoaDon = view?.findViewById<EditText>(R.id.edInputInvoiceName)!!.text.toString().trim()
                tao_qr_don_hang.diaChiNhanHoaDon = view?.findViewById<EditText>(R.id.edInputInvoiceAddress)!!.text.toString().trim()
                tao_qr_don_hang.masothue = view?.findViewById<EditText>(R.id.edMaSoThue)!!.text.toString().trim()
                tao_qr_don_hang.emailNhanThongTin = view?.findViewById<EditText>(R.id.edEmail)!!.text.toString().trim()
                tao_qr_don_hang.noiDung = ""
                tao_qr_don_hang.tenHienThiQR ="Sample Merchant Ltd"
                // The digest covers a fixed prefix followed by phone, tongTien, email and
                // tenHienThiQR in that order. tongTien is a Double, so it appears in Kotlin's
                // Double text form: 1500000.0 becomes "1500000.0" and 15000000.0 becomes "1.5E7".
                // Changing the order or the number formatting changes the digest.
                tao_qr_don_hang.checkSum = Common.getMD5("CHECKSUM_SALT_PLACEHOLDER"+tao_qr_don_hang.soDTNguoiNhan+tao_qr_don_hang.tongTien+tao_qr_don_hang.emailNhanThongTin+tao_qr_don_hang.tenHienThiQR)
                VMLog.d("devlog", "input tao qr don hang: $tao_qr_don_hang")
                // The body is the Gson JSON from ObjectTaoQRDonHang.toString; the listener's
                // callbacks below drive the loading screen and handle the reply.
                NetworkRequest.callPostRequestChuaChuanHoa(requireContext(), NetworkRequest.URL_ROOT_TAI_CHINH + "CynelinQR/services/VMDonHang/requestCommand",
                    tao_qr_don_hang.toString(), object : NetworkRequestListener{
                        override fun onSuccess(data: String) {
                            VMLog.d("devlog", "tao qr don hang data: $data")

                            try {
                                // The reply is passed through TienIch.giaiMaDuLieu before JSON
                                // parsing; any exception from decoding or parsing falls to the
                                // catch block and is shown as an alert.
                                var data_json = TienIch.giaiMaDuLieu(data)
                                VMLog.d("devlog", "data result tao qr nap vi: $data_json")

                                val obj = JSONObject(data_json)
                                val status =obj.getInt("msgCode")
                                // msgCode 1 means the order was created; any other value shows the
                                // server's msgContent.
                                if(status==1){
                                    val resultData=obj.get("result").toString()
                                    // The QR id is the part before the first ':'
                                    var qrId = resultData
                                    // Example: a result of "abc:xyz" gives qrId "abc"; a result
                                    // without ':' is used whole.
                                    if(resultData!!.contains(":")){
                                        var sqr = resultData!!.split(":").toTypedArray()
                                        qrId = sqr.get(0)
                                    }


                                    // The image link is only logged here; the QR id itself goes to
                                    // the payment dialog.
                                    var link_qr = NetworkRequest.URL_ROOT_TAI_CHINH + "CynelinQR/services/VMQR/getImage?id=" + qrId
                                    VMLog.d("devlog", "linkQR: $link_qr")

                                    val giaritien = tao_qr_don_hang.tongTien
                                    val noidung = tao_qr_don_hang.hoTenNguoiNhan + " thanh toán đơn hàng " + qrId
                                    // tongTien was assigned just above, so the !! cannot fail.
                                    // Showing on childFragmentManager ties the payment dialog to
                                    // this fragment's lifecycle.
                                    DialogTTQRDonHang(qrId, giaritien!!, noidung).show(childFragmentManager, "tt")
                                }else {
                                    val resultData: String = obj.getString("msgContent")
                                    (activity as? BaseActivity)?.showAlertDialog(null, resultData)
                                }

                            }catch (e:Exception){
                                (activity as? BaseActivity)?.showAlertDialog(null, e.message)
                            }
                        }

                        override fun onError(error: String) {

                        }

                        // The as? cast means a host that is not a BaseActivity gets no loading
                        // screen and no alerts.
                        override fun startRequest() {
                            (activity as? BaseActivity)?.showLoadingScreen()
                        }

                        override fun finishRequest() {
                            (activity as? BaseActivity)?.hideLoadingScreen()
                        }

                    })

            }
        }
    }

    /**
     * Each check runs independently rather than returning early, so all three missing fields show
     * their errors together; only name, phone and email are required.
     */
    fun checkInput(): Boolean{
        var check = true

        if(view?.findViewById<EditText>(R.id.edInputFullName)!!.text.toString().trim().isEmpty()){
            check = false
            view?.findViewById<EditText>(R.id.edInputFullName)!!.setError("Họ tên là bắt buộc")
        }

        if(view?.findViewById<EditText>(R.id.edInputPhoneNo)!!.text.toString().trim().isEmpty()){
            check = false
            view?.findViewById<EditText>(R.id.edInputPhoneNo)!!.setError("Số điện thoại là bắt buộc. Để nhận hoàn tiền")
        }

        if(view?.findViewById<EditText>(R.id.edEmail)!!.text.toString().trim().isEmpty()){
            check = false
            view?.findViewById<EditText>(R.id.edEmail)!!.setError("Email là bắt buộc. Để nhận thông tin hoàn tiền")
        }

        return check
    }

    /**
     * A plain model whose toString returns its Gson JSON.
     */
    class ObjectDonHangQR {
        var id: Int = 0
        var name: String = ""
        var price: Double = 0.0
        var type: Int = 0
        var describe: String = ""
        var image: String = ""

        override fun toString(): String {
            return Gson().toJson(this)
        }
    }

    class ObjectTaoQRDonHang {
        @SerializedName("items")
        @Expose
        var items: List<DialogTaoQRDonHang2.ItemHangHoa>? = null

        @SerializedName("funcId")
        @Expose
        var funcId: Int = 0

        @SerializedName("tongTien")
        @Expose
        var tongTien: Double? = null

        @SerializedName("diaChiNhanHang")
        @Expose
        var diaChiNhanHang: String? = null

        @SerializedName("hoTenNguoiNhan")
        @Expose
        var hoTenNguoiNhan: String? = null

        @SerializedName("soDTNguoiNhan")
        @Expose
        var soDTNguoiNhan: String? = null

        @SerializedName("donViNhanHoaDon")
        @Expose
        var donViNhanHoaDon: String? = null

        @SerializedName("diaChiNhanHoaDon")
        @Expose
        var diaChiNhanHoaDon: String? = null

        @SerializedName("maSoThue")
        @Expose
        var masothue: String? = null

        @SerializedName("emailNhanThongTin")
        @Expose
        var emailNhanThongTin: String? = null

        @SerializedName("noiDung")
        @Expose
        var noiDung: String? = null

        @SerializedName("tenHienThiQR")
        @Expose
        var tenHienThiQR: String? = null

        @SerializedName("checkSum")
        @Expose
        var checkSum: String? = null

        override fun toString(): String {
            return Gson().toJson(this)
        }
    }

    /**
     * One order line; donGia defaults to 0.0, while a null sl is left out of the JSON.
     */
    class ItemHangHoa {
        @SerializedName("tenHang")
        @Expose
        var tenHang: String? = null

        @SerializedName("donViTinh")
        @Expose
        var donViTinh: String? = null

        @SerializedName("donGia")
        @Expose
        var donGia: Double = 0.0

        @SerializedName("sl")
        @Expose
        var sl: Int? = null

        override fun toString(): String {
            return Gson().toJson(this)
        }
    }


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, including the action-bar tap in initUI, so the host is always
        // told when the dialog closes.
        listener?.onDissmiss()
    }

    /**
     * Reads the whole asset "sanphamdemotype1" into a buffer sized by available() and decodes it
     * as UTF-8; an IOException yields null. With no attached activity the stream is null, and the
     * !! throws a NullPointerException that the catch block does not handle.
     */
    fun loadJSONFromAsset(): String? {
        var json: String? = null
        try {
            val `is`: InputStream? = activity?.getAssets()?.open("sanphamdemotype1")
            val size = `is`!!.available()
            val buffer = ByteArray(size)
            `is`.read(buffer)
            `is`.close()
            val charset: Charset = Charset.forName("UTF-8")
            json = String(buffer, charset)
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }
        return json
    }
}
