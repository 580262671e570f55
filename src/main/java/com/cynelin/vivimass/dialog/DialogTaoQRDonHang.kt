/*
 * Shows a full-screen dialog that offers two randomly picked products, lets the user set a
 * quantity for each, and posts a QR order request built from those picks and the contact fields.
 * initUI loads the product list from a bundled JSON asset, shuffles it, fills two product slots,
 * and wires buttons that mutate the shared quantity fields and the two captured current products
 * before recomputing the total. The create button validates the form first, then serializes an
 * ObjectTaoQRDonHang as the request body. On a successful reply it opens a DialogTTQRDonHang with
 * the returned id.
 */
package com.cynelin.vivimass.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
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

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Common
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.BottomSheetListener

import java.io.IOException
import java.nio.charset.Charset
import java.util.Collections

import org.json.JSONObject

class DialogTaoQRDonHang : DialogFragment() {
    /**
     * Receives onDissmiss when this dialog is dismissed; may stay null, in which case nothing is
     * notified.
     */
    var listener: BottomSheetListener? = null
    /**
     * Holds every product parsed from the asset; only positions 0 and 1 are shown, so each shuffle
     * decides which two products appear.
     */
    val listDonHang = ArrayList<ObjectDonHangQR>()
    lateinit var bitmapLoaded: Bitmap
    /**
     * Quantities start at 1 but are overwritten in initUI with the numbers in the layout's
     * quantity views, so the layout text is the real starting value.
     */
    var soLuong1 = 1
    var soLuong2 = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A translucent, untitled theme combined with the match_parent params set in onCreateView
        // lets the dialog cover the whole screen.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.popup_tao_qr_don_hang, container, false)
        v.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        return v
    }

    /**
     * Gives the dialog window and the status bar the action-bar color, so the full-screen dialog
     * blends with the app bar.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(R.color.action_bar_color)
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog.window?.setStatusBarColor(resources.getColor(R.color.action_bar_color))

        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    /**
     * Must run after the view exists, since every lookup goes through requireView(); onViewCreated
     * guarantees this.
     */
    private fun initUI() {
        requireView().findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener {
            dismiss()
        }

        // Reads the asset once just for logging; it is read again below for parsing.
        VMLog.d("tester", "data don hang: " + loadJSONFromAsset())

        // Gson needs a TypeToken to keep the List element type at runtime; it builds an ArrayList
        // for a List target, which matches the declared type.
        val listDemo = object : TypeToken<List<ObjectDonHangQR>>() {}.type
        val data: ArrayList<ObjectDonHangQR> = Gson().fromJson(loadJSONFromAsset(), listDemo)

        listDonHang.addAll(data)

        // The list needs at least two products, because positions 0 and 1 are read right after the
        // shuffle.
        Collections.shuffle(listDonHang)   //sử dụng để xáo trộn phần tử trong list
        VMLog.d("tester", "listTemp : " + listDonHang.subList(0, 1))

        var donHang1 = listDonHang.get(0)
        var donHang2 = listDonHang.get(1)

        // The image field may hold several comma-separated URLs; only the first is loaded, e.g.
        // "a.jpg,b.jpg" shows a.jpg.
        var url1 = donHang1.image.split(",").get(0)
        var url2 = donHang2.image.split(",").get(0)

        Glide.with(this).load(url1).into(requireView().findViewById<ImageView>(R.id.imvAnh1))
        Glide.with(this).load(url2).into(requireView().findViewById<ImageView>(R.id.imvAnh2))

        requireView().findViewById<TextView>(R.id.tvName1).setText(donHang1.name)
        requireView().findViewById<TextView>(R.id.tvName2).setText(donHang2.name)
        requireView().findViewById<TextView>(R.id.tvDesc1).setText(donHang1.describe)
        requireView().findViewById<TextView>(R.id.tvDesc2).setText(donHang2.describe)
        requireView().findViewById<TextView>(R.id.tvPrice1).setText(TienIch.fomatAmount(donHang1.price.toString()))
        requireView().findViewById<TextView>(R.id.tvPrice2).setText(TienIch.fomatAmount(donHang2.price.toString()))

        // Parsing throws if the quantity text is not a plain integer, so the layout must hold
        // digits here.
        soLuong1 = requireView().findViewById<TextView>(R.id.tvSoLuong1).text.toString().trim().toInt()
        soLuong2 = requireView().findViewById<TextView>(R.id.tvSoLuong2).text.toString().trim().toInt()

        // The total is quantity times unit price summed over both slots, e.g. 2 × 50000.0 + 1 ×
        // 30000.0 gives 130000.0, passed to fomatAmount as "130000.0".
        requireView().findViewById<TextView>(R.id.tvTotal).setText("Tổng tiền: " + TienIch.fomatAmount("" + (soLuong1*donHang1.price + soLuong2*donHang2.price)) + " đ")

        // Reshuffles and swaps in two new products while keeping the current quantities, because
        // they are read back from the quantity views rather than reset.
        requireView().findViewById<ImageView>(R.id.imvDoiMau).setOnClickListener {
            Collections.shuffle(listDonHang)   //sử dụng để xáo trộn phần tử trong list
            VMLog.d("tester", "listTemp : " + listDonHang.subList(0, 1))

            // Reassigning the captured locals matters: the plus, minus and create handlers read
            // donHang1 and donHang2 when clicked, so they price the products now on screen.
            donHang1 = listDonHang.get(0)
            donHang2 = listDonHang.get(1)

            var url1 = donHang1.image.split(",").get(0)
            var url2 = donHang2.image.split(",").get(0)

            Glide.with(this).load(url1).into(requireView().findViewById<ImageView>(R.id.imvAnh1))
            Glide.with(this).load(url2).into(requireView().findViewById<ImageView>(R.id.imvAnh2))

            requireView().findViewById<TextView>(R.id.tvName1).setText(donHang1.name)
            requireView().findViewById<TextView>(R.id.tvName2).setText(donHang2.name)
            requireView().findViewById<TextView>(R.id.tvDesc1).setText(donHang1.describe)
            requireView().findViewById<TextView>(R.id.tvDesc2).setText(donHang2.describe)
            requireView().findViewById<TextView>(R.id.tvPrice1).setText(TienIch.fomatAmount(donHang1.price.toString()))
            requireView().findViewById<TextView>(R.id.tvPrice2).setText(TienIch.fomatAmount(donHang2.price.toString()))

            soLuong1 = requireView().findViewById<TextView>(R.id.tvSoLuong1).text.toString().trim().toInt()
            soLuong2 = requireView().findViewById<TextView>(R.id.tvSoLuong2).text.toString().trim().toInt()
            requireView().findViewById<TextView>(R.id.tvTotal).setText("Tổng tiền: " + TienIch.fomatAmount("" + (soLuong1 * donHang1.price + soLuong2 * donHang2.price)) + " đ")
        }

        requireView().findViewById<ImageView>(R.id.imvTru1).setOnClickListener {
            // Keeps each quantity at least 1; a click at 1 changes nothing.
            if (soLuong1 <= 1) return@setOnClickListener

            soLuong1 -= 1
            requireView().findViewById<TextView>(R.id.tvSoLuong1).setText("" + (soLuong1))

            requireView().findViewById<TextView>(R.id.tvTotal).setText("Tổng tiền: " + TienIch.fomatAmount("" + (soLuong1*donHang1.price + soLuong2*donHang2.price)) + " đ")
        }

        requireView().findViewById<ImageView>(R.id.imvTru2).setOnClickListener {
            if (soLuong2 <= 1) return@setOnClickListener

            soLuong2 -= 1
            requireView().findViewById<TextView>(R.id.tvSoLuong2).setText("" + (soLuong2))

            requireView().findViewById<TextView>(R.id.tvTotal).setText("Tổng tiền: " + TienIch.fomatAmount("" + (soLuong1*donHang1.price + soLuong2*donHang2.price)) + " đ")
        }

        // Increment has no upper bound; the view and the total are refreshed right away so the
        // display always matches soLuong1.
        requireView().findViewById<ImageView>(R.id.imvCong1).setOnClickListener {
            soLuong1 += 1
            requireView().findViewById<TextView>(R.id.tvSoLuong1).setText("" + (soLuong1))

            requireView().findViewById<TextView>(R.id.tvTotal).setText("Tổng tiền: " + TienIch.fomatAmount("" + (soLuong1*donHang1.price + soLuong2*donHang2.price)) + " đ")
        }

        requireView().findViewById<ImageView>(R.id.imvCong2).setOnClickListener {
            soLuong2 += 1
            requireView().findViewById<TextView>(R.id.tvSoLuong2).setText("" + (soLuong2))

            requireView().findViewById<TextView>(R.id.tvTotal).setText("Tổng tiền: " + TienIch.fomatAmount("" + (soLuong1*donHang1.price + soLuong2*donHang2.price)) + " đ")
        }

        // Builds the order only when checkInput passes; nothing is sent otherwise.
        requireView().findViewById<TextView>(R.id.tvTaoMaBarcode).setOnClickListener {
            if (checkInput()) {
                // Each slot becomes one line item with a fixed name and unit, so the server sees
                // exactly two items even when a quantity is 1.
                val listItemHangHoa1 = ArrayList<ItemHangHoa>()
                val itemHangHoa1 = ItemHangHoa()
                itemHangHoa1.tenHang = "DH1"
                itemHangHoa1.donViTinh = "cái"
                itemHangHoa1.donGia = donHang1.price
                itemHangHoa1.sl = soLuong1
                listItemHangHoa1.add(itemHangHoa1)

                val itemHangHoa2 = ItemHangHoa()
                itemHangHoa2.tenHang = "DH2"
                itemHangHoa2.donViTinh = "cái"
                itemHangHoa2.donGia = donHang2.price
                itemHangHoa2.sl = soLuong2
                listItemHangHoa1.add(itemHangHoa2)

                val inputTaoQRDH = ObjectTaoQRDonHang()
                inputTaoQRDH.items = listItemHangHoa1
                inputTaoQRDH.funcId = 0
                // Uses the same formula as the displayed total, so the amount sent matches what
                // the user last saw.
                inputTaoQRDH.tongTien = (soLuong1 * donHang1.price + soLuong2 * donHang2.price)
                inputTaoQRDH.diaChiNhanHang = requireView().findViewById<EditText>(R.id.edInputAddress).text.toString().trim()
                inputTaoQRDH.hoTenNguoiNhan = requireView().findViewById<EditText>(R.id.edInputFullName).text.toString().trim()
                inputTaoQRDH.soDTNguoiNhan = requireView().findViewById<EditText>(R.id.edInputPhoneNo).text.toString().trim()
                inputTaoQRDH.donViNhanHoaDon = requireView().findViewById<EditText>(R.id.edInputInvoiceName).text.toString().trim()
                inputTaoQRDH.diaChiNhanHoaDon = requireView().findViewById<EditText>(R.id.edInputInvoiceAddress).text.toString().trim()
                inputTaoQRDH.masothue = requireView().findViewById<EditText>(R.id.edMaSoThue).text.toString().trim()
                inputTaoQRDH.emailNhanThongTin = requireView().findViewById<EditText>(R.id.edEmail).text.toString().trim()
                inputTaoQRDH.noiDung = ""
                inputTaoQRDH.tenHienThiQR = "Example Trading Company"
                // The checksum is MD5 over a fixed prefix followed by phone, total, email and
                // display name, in that order; the Double total is joined in its Kotlin string
                // form such as "130000.0", so changing any field, its order or the total's type
                // changes the hash.
                inputTaoQRDH.checkSum = Common.getMD5("CHECKSUM_SALT_PLACEHOLDER" + inputTaoQRDH.soDTNguoiNhan + inputTaoQRDH.tongTien + inputTaoQRDH.emailNhanThongTin + inputTaoQRDH.tenHienThiQR)
                VMLog.d("tester", "input tao qr don hang: " + inputTaoQRDH)

                // The request body is the JSON from ObjectTaoQRDonHang.toString(); callbacks
                // bracket the call with the loading screen.
                NetworkRequest.callPostRequestChuaChuanHoa(
                        requireContext(),
                        NetworkRequest.URL_ROOT_TAI_CHINH + "CynelinQR/services/VMDonHang/requestCommand",
                        inputTaoQRDH.toString(),
                        object : NetworkRequestListener {
                            // Uses a hard cast, so the host activity must be a BaseActivity; the
                            // other callbacks use a safe cast and just skip if it is not.
                            override fun startRequest() {
                                (activity as BaseActivity).showLoadingScreen()
                            }

                            override fun onSuccess(data: String) {
                                VMLog.d("tester", "tao qr don hang data: " + data)
                                try {
                                    // The reply is decoded with TienIch.giaiMaDuLieu before JSON
                                    // parsing; any decode or parse exception falls to the catch
                                    // and is shown as an alert.
                                    val dataDecode = TienIch.giaiMaDuLieu(data)
                                    VMLog.d("tester", "data result tao qr nap vi: " + dataDecode)

                                    val jsonObject = JSONObject(dataDecode)
                                    var content = ""

                                    // msgCode 1 means success; any other code shows the server's
                                    // msgContent instead.
                                    if (jsonObject.getInt("msgCode") == 1) {
                                        content = jsonObject.get("result").toString()
                                        // Keeps only the text before the first colon, e.g.
                                        // "ABC123:xyz" becomes "ABC123"; a result without a colon
                                        // is used as is.
                                        if (content.contains(":")) {
                                            val temp = content.split(":")
                                            content = temp[0]
                                        }

                                        // This link is only logged; the payment dialog below
                                        // receives the id itself.
                                        val linkQR = NetworkRequest.URL_ROOT_TAI_CHINH + "CynelinQR/services/VMQR/getImage?id=" + content
                                        VMLog.d("tester", "linkQR: " + linkQR)

                                        // tongTien was set just before sending, so the non-null
                                        // assertion holds here.
                                        val dialogTTonQR = DialogTTQRDonHang(
                                                content,
                                                inputTaoQRDH.tongTien!!,
                                                inputTaoQRDH.hoTenNguoiNhan + " thanh toán đơn hàng " + content)
                                        dialogTTonQR.show(childFragmentManager, "tt")
                                    } else {
                                        val msgContent = jsonObject.getString("msgContent")

                                        (activity as? BaseActivity)?.showAlertDialog(null, msgContent)
                                    }
                                } catch (e: Exception) {
                                    (activity as? BaseActivity)?.showAlertDialog(null, e.message)
                                }
                            }

                            override fun onError(error: String) {
                                (activity as? BaseActivity)?.showAlertDialog(null, error)
                            }

                            // Runs to hide the loading screen shown in startRequest.
                            override fun finishRequest() {
                                (activity as? BaseActivity)?.hideLoadingScreen()
                            }
                        }
                )
            }
        }
    }

    /**
     * Checks every required field without stopping at the first failure, so each empty field gets
     * its own error at once; address, invoice and tax fields are optional.
     */
    fun checkInput(): Boolean {
        var isValidate = true
        // Trimming first means a field holding only spaces counts as empty.
        if (requireView().findViewById<EditText>(R.id.edInputFullName).text.toString().trim().isEmpty()) {
            requireView().findViewById<EditText>(R.id.edInputFullName).error = "Họ tên là bắt buộc"
            isValidate = false
        }

        if (requireView().findViewById<EditText>(R.id.edInputPhoneNo).text.toString().trim().isEmpty()) {
            requireView().findViewById<EditText>(R.id.edInputPhoneNo).error = "Số điện thoại là bắt buộc. Để nhận hoàn tiền"
            isValidate = false
        }

        if (requireView().findViewById<EditText>(R.id.edEmail).text.toString().trim().isEmpty()) {
            requireView().findViewById<EditText>(R.id.edEmail).error = "Email là bắt buộc. Để nhận thông tin hoàn tiền"
            isValidate = false
        }


        return isValidate
    }

    /**
     * Calls super first, then notifies the listener.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDissmiss()
    }

    /**
     * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8; returns
     * null on IOException.
     */
    fun loadJSONFromAsset(): String? {
        var json: String? = null
        try {
            // The non-null assertion throws if the fragment is not attached to an activity.
            val inputStream = activity?.assets!!.open("sanphamdemotype1")
            val size = inputStream.available()
            val buffer = ByteArray(size)

            inputStream.read(buffer)
            inputStream.close()

            json = String(buffer, charset = Charset.forName("UTF-8"))
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        return json
    }

    /**
     * Fields map to the asset's JSON keys by their Kotlin names, since no SerializedName is given;
     * missing keys keep the defaults shown.
     */
    class ObjectDonHangQR() {
        var id: Int = 0
        var name: String = ""
        var describe: String = ""
        var image: String = ""
        var price: Double = 0.0
        var type: Int = 0

        /**
         * JSON form is used only in log output.
         */
        override fun toString(): String {
            return Gson().toJson(this@ObjectDonHangQR)
        }

    }

    /**
     * Request body for the order call; the SerializedName values set the JSON keys the server
     * receives.
     */
    class ObjectTaoQRDonHang {
        @SerializedName("checkSum")
        @Expose
        var checkSum: String? = null
        @SerializedName("diaChiNhanHang")
        @Expose
        var diaChiNhanHang: String? = null
        @SerializedName("diaChiNhanHoaDon")
        @Expose
        var diaChiNhanHoaDon: String? = null
        @SerializedName("donViNhanHoaDon")
        @Expose
        var donViNhanHoaDon: String? = null
        @SerializedName("emailNhanThongTin")
        @Expose
        var emailNhanThongTin: String? = null
        @SerializedName("funcId")
        @Expose
        var funcId: Int = 0
        @SerializedName("hoTenNguoiNhan")
        @Expose
        var hoTenNguoiNhan: String? = null
        @SerializedName("items")
        @Expose
        var items: List<ItemHangHoa>? = null
        /**
         * The Kotlin name differs from the wire key, which is set by SerializedName.
         */
        @SerializedName("maSoThue")
        @Expose
        var masothue: String? = null
        @SerializedName("noiDung")
        @Expose
        var noiDung: String? = null
        @SerializedName("soDTNguoiNhan")
        @Expose
        var soDTNguoiNhan: String? = null
        @SerializedName("tenHienThiQR")
        @Expose
        var tenHienThiQR: String? = null
        /**
         * Nullable until the create handler fills it; the success callback relies on it being set.
         */
        @SerializedName("tongTien")
        @Expose
        var tongTien: Double? = null

        /**
         * This JSON string is sent as the POST body, so field names and annotations define the
         * request format.
         */
        override fun toString(): String {
            return Gson().toJson(this@ObjectTaoQRDonHang)
        }

    }

    /**
     * One order line: unit price, unit, quantity and a name; filled only in the create handler.
     */
    class ItemHangHoa {
        @SerializedName("donGia")
        @Expose
        var donGia: Double = 0.0
        @SerializedName("donViTinh")
        @Expose
        var donViTinh: String? = null
        @SerializedName("sl")
        @Expose
        var sl: Int? = null
        @SerializedName("tenHang")
        @Expose
        var tenHang: String? = null

        /**
         * Gives the JSON form, the same format used when the item is nested in the request's items
         * list.
         */
        override fun toString(): String {
            return Gson().toJson(this@ItemHangHoa)
        }

    }
}
