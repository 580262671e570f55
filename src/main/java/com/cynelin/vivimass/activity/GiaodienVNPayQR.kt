/*
 * Drives the payment screen for one scanned or typed QR code. onCreate reads the code from the
 * intent, and initView sends it to one of four lookups: getThongTinVnpayQR, getThongTinViVi,
 * getThongTinHoaDonQRYte or getThongTinSanPham. Each lookup's response fills one of vivi,
 * resultVnpayQR, resultQRNGanHang, resultQRYTeDong or resultTheCao and shows the matching layout.
 * Those fields are the shared state that later steps test, each in its own fixed order, to pick
 * the fee rule in the amount watcher, the limits in checkInput, the branch of the btnThanhToan
 * handler and the payment routine called from the LayoutThanhToan callbacks. Text watchers keep
 * the đ amount, the quantity and the USD and EUR fields in step, using the rates the lookup
 * stored. The callbacks store the authentication token and type before a routine posts them, and
 * ketNoiLaySoDuTaiKhoan refreshes the wallet balance that checkInput compares against.
 */
package com.cynelin.vivimass.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cynelin.vivimass.R
import com.cynelin.vivimass.adapter.TKNhanThongBaoSoDuSauQuetAdapter
import com.cynelin.vivimass.adapter.VerticalImageAdapter
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Constant
import com.cynelin.vivimass.common.Constants
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.ImageUtils
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.DialogHuongDanNapTien
import com.cynelin.vivimass.dialog.DialogTTCCCD
import com.cynelin.vivimass.dialog.DialogTTToKhaiYte
import com.cynelin.vivimass.dialog.DialogZoomQR
import com.cynelin.vivimass.model.MessResult
import com.cynelin.vivimass.model.ObjectItemChuyenTienAnDanh
import com.cynelin.vivimass.model.ObjectMaKMVNPay
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.notification.GMCUtil
import com.cynelin.vivimass.widget.AlertDialog
import com.cynelin.vivimass.widget.EditTextEx
import com.cynelin.vivimass.widget.ExpandableHeightGridView
import com.cynelin.vivimass.widget.LayoutThanhToan
import com.google.gson.Gson
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

/**
 * Views are looked up by id on every use rather than cached, so each handler reads the current
 * text of a field at the moment it runs. Any id used below must exist in
 * activity_giaodien_vnpay_qr or the call either returns null (handled by ?.) or throws where the
 * result is used directly.
 */
class GiaodienVNPayQR : BaseActivity() {

    /**
     * Status codes compared with ItemThongTinHienThiQRYTeDong.trangThai. Only CHUA_THANH_TOAN (0)
     * leaves the pay controls visible, and the values 0, 1, 2 and 3 each select a status text.
     * DA_HUY (-1) and any value not listed here leave tvTrangThai6 with whatever text the layout
     * gave it.
     */
    val CHUA_THANH_TOAN = 0
    val DA_HUY = -1
    val DA_THANH_TOAN = 1
    val DA_HOAN_TIEN = 2
    val CHUA_HOAN_TIEN = 3
    private val oldParam = ""
    private var oldMaGD = ""
    /**
     * Filled by getThongTinSanPham from the comma-separated dsThongTinNguoiDatHang text;
     * nguoiNhanAdapter is built over this same list instance and shows it in grid_list_tin_bao_co.
     */
    private val listNguoiNhan = arrayListOf<ObjectItemChuyenTienAnDanh>()

    val CHI_TIET_HOA_DON_QR_YTE = "chitiethdqr"
    val LOAI_HOA_DON = "loaihoadon"
    var serialThietBi: String? = null

    // Nút quay lại trên thanh tiêu đề
    private fun onBackClick(activity: GiaodienVNPayQR, view: View) {
        // Delegates to onBackPressed on the given activity; the view argument is not read.
        activity.onBackPressed()
    }

    companion object {
        /**
         * Intent extra key for the raw QR text read in onCreate. The giftcard path in
         * getThongTinVnpayQR writes the literal "qr_mathe_tag" instead of this constant, so the
         * two must stay equal for a restarted screen to find its code.
         */
        val QR_MATHE_TAG = "qr_mathe_tag"
        /**
         * Intent extra key for the barcode format integer; when the extra is absent, format keeps
         * its default of 256.
         */
        val QR_FORMAT_TAG = "qr_format_tag"
        /**
         * Request code for GiaodienMaGiamGiaVNPAY, matched in onActivityResult; it must stay
         * distinct from the codes 100 and 12345 handled there, or a promotion result would be
         * routed to the wrong branch.
         */
        private val MA_KM_RESULT_CODE = 11011
        /**
         * Extra key whose string value onActivityResult parses with Gson as ObjectMaKMVNPay JSON.
         */
        val MA_KM_RESULT_DATA = "makm"

        /**
         * Label tables for changeLanguage, one array per language and indexed by position.
         * changeLanguage reads indexes up to 19, so every array needs at least 20 entries in the
         * same order. Index 11 is also compared with the purpose text by the onNgonNgu handlers
         * and the typeQRShow 4 branch, so the Vietnamese entry at 11 must match the server's
         * purpose string exactly for the translated text to replace it.
         */
        val TEXT_LANG_VIE: Array<String> = arrayOf("Trả cho:", "Điểm bán:", "Mã hàng hóa:", "Hạn thanh toán:", "Mô tả",
                "Số tiền thanh toán", "Thanh toán QR code", "Phí:",
                "Mã khuyến mãi", "KM đang có", "Nội dung (có thể bỏ qua)", "Thanh toan QRCode", "SP/DV:", "Mã QR:",
                "Thông báo khi nhận hàng", "Điện thoại nhận kết quả thanh toán", "ĐC:", "Số lượng:", "Mô tả sản phẩm",
                "TK:")

        val TEXT_LANG_ENG: Array<String> = arrayOf("Pay for:", "Sale point:", "Commodity codes:", "Payment period:", "Describe",
                "Payment amount", "QR code payment", "Fee:",
                "Promotion code", "Available promotion", "Content (optional)", "QR code payment", "Product:", "QR code:",
                "Announcement on receive", "Phone receives payment", "Address:", "Quantily:", "Description",
                "Account:")

        val TEXT_LANG_CHN: Array<String> = arrayOf("支付给:", "销售点:", "商品代码:", "付款期限:", "描述", "付款金额",
                "支付二维码", "费:", "促销代码", "促销活动可用", "消息（可以忽略）", "支付二维码", "制品:", "二维码:", "公告交付", "电话收到付款结果", "地址:", "数:", "产品描述",
                "帐户:")

        val TEXT_LANG_RUS: Array<String> = arrayOf("Оплатить:", "Точка продажи:", "Товарный код:", "Срок оплаты:", "O\u043f\u0438\u0441\u0430\u043d\u0438\u0435", "Сумма платежа", "Оплата QR-кода", "Плата:", "Промокод",
                "Акция доступна", "Сообщение (можно игнорировать)", "Оплата QR-кода", "Продукта:", "QR код:", "Обратите внимание при получении товара",
                "Телефон получает результаты", "A\u0434\u0440\u0435\u0441:", "номер:", "\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u043f\u0440\u043e\u0434\u0443\u043a\u0442\u0430", "C\u0447\u0435\u0442:")

        val TEXT_LANG_KOR: Array<String> = arrayOf("지불 대상:", "판매 시점:", "상품 코드:", "지불 기간:", "설명", "지불 금액", "QR 코드 지불", "요금:", "프로모션 코드",
                "프로모션을 사용할 수 있습니다", "메시지 (무시할 수 있음)", "QR code 지불", "제품:", "QR 코드:", "상품 수령시주의 사항", "전화는 지불 결과를받습니다.", "주소:", "수량:", "제품 설명", "계정:")

        val TEXT_LANG_JAP: Array<String> = arrayOf("支払う:", "販売時点:", "商品コード:", "支払い期間:", "説明", "お支払い金額", "QRコードの支払い", "料金:", "プロモーションコード",
                "昇進は利用できます", "メッセージ（無視できます）", "QRコードの支払い", "製品情報:", "QRコード:", "商品を受け取るときの通知", "電話で支払い結果を受け取る", "住所:", "数量:", "製品の説明", "アカウント:")


        val TEXT_LANG_GER: Array<String> = arrayOf("Zahlen Sie für:", "Verkaufsstelle:", "Warennummer:", "Zahlungsfrist:", "Beschreibung", "Zahlungsbetrag", "Zahlung des QR-Codes", "Gebühr:", "Aktionscode",
                "Promotion ist möglich", "Nachricht (kann ignoriert werden)", "Zahlung von QR code", "Produkts:", "QR Code:", "Hinweis beim Wareneingang",
                "Telefon empfängt Zahlungsergebnisse", "Adresse:", "Menge:", "Produktbeschreibung", "Konto:")
        /**
         * Formats epoch milliseconds with the pattern day/month/year and 24-hour time, using the
         * device's default time zone and locale; any exception during formatting makes it return
         * an empty string.
         */
        fun convertLongTime2(time: Long): String {
            val date = Date(time)
            // A new SimpleDateFormat is built per call, so the method can be called from any
            // thread without sharing formatter state.
            val format = SimpleDateFormat("dd/MM/yyyy HH:mm")
            var dateFormatted = ""
            try {
                dateFormatted = format.format(date)
                ///Format AM  sang
                if (dateFormatted.contains("AM")) {
                    dateFormatted = dateFormatted.replace("AM", "Sáng")
                } else if (dateFormatted.contains("PM")) {
                    dateFormatted = dateFormatted.replace("PM", "Chiều")
                }

            } catch (e: Exception) {
                return ""
            }

            return dateFormatted
        }

        /**
         * Parses a yyMMddHHmm string, such as the expDate of a lookup result, and reformats it
         * through convertLongTime2 into dd/MM/yyyy HH:mm. A null or unparsable input makes parse
         * throw, and the method then returns an empty string, which the callers put straight into
         * the view.
         */
        fun converStringyyyyMMddToLongTime(fromDate: String?): String {
            val date2: Date
            // Two-digit year, then month, day, hour and minute; the input carries no seconds, so
            // the output minute is the finest unit shown.
            val format = SimpleDateFormat("yyMMddHHmm")
            try {
                date2 = format.parse(fromDate)
                return convertLongTime2(date2.time)

            } catch (e: Exception) {
                return ""
            }
        }
    }

    /**
     * Set by getThongTinViVi from the wallet response. It is tested first by every LayoutThanhToan
     * callback, so once a wallet QR is loaded chuyenTienViVi is chosen whatever else is set.
     */
    private var vivi:QRViVi? = null
    /**
     * Whole product response from getThongTinSanPham. Its result.qrYTe == 1 switches the amount
     * watcher and btnThanhToan to the per-block health fee, and its idViCynelinNhanThanhToan
     * decides whether checkInput applies the 10.000 đ minimum; while it is null that minimum
     * always applies.
     */
    private var resultTheCao: GiaodienThanhToanCynelinQR.ObjectResultTheCao? = null
    /**
     * Raw code from the intent. When isCynelinSP is set its first letter picks the lookup in
     * initView; it is also sent as qrCodeRaw, as maGiaoDich to the bank password screen, and as
     * the extra for the QR display screens.
     */
    private var maQR: String? = ""
    /**
     * Parsed result for every lookup code other than maDonViCapQR 0, 3 and 4. Its chiTiet.amount
     * is the unit price the quantity controls multiply, and while it is null btnThanhToan falls to
     * its typed-amount branch.
     */
    private var resultVnpayQR: ObjectResultVnpayQR? = null
    /**
     * Bank account QR from the maDonViCapQR 3 branch. While set, the amount watcher uses the
     * per-block fee, checkInput applies the 300,000,000 đ cap, btnThanhToan opens the password
     * screen, and initEvent keeps the USD and EUR rows hidden.
     */
    private var resultQRNGanHang:ObjectQRNganHang? = null
    /**
     * Dynamic health QR, set by the maDonViCapQR 4 branch or by getThongTinHoaDonQRYte. While set,
     * checkInput returns true at once, the amount watcher shows a flat 220 đ, and the balance
     * response compares its soTien with the wallet.
     */
    private var resultQRYTeDong:ObjectQRYTeDong? = null
    /**
     * Barcode format handed to DialogTTCCCD when the server lookup fails; it is 256 unless the
     * intent carries QR_FORMAT_TAG.
     */
    var format = 256
    private var checkSoTien = true
    /**
     * True when the intent's qr_nhap_tay extra is true, or when the maDonViCapQR 0 path finds a
     * product code. initView uses it to choose a direct lookup instead of getThongTinVnpayQR, and
     * the payment callbacks use it to choose thanhToanSanPham.
     */
    var isCynelinSP = false
    var passWord: String? = null
    /**
     * Set by onDangNhapHoacNapTien just before the login screen opens, and cleared by the balance
     * response after it has shown the top-up dialog once for a short balance.
     */
    private var checkLogin: Boolean = false
    /**
     * sMaOTPConfirm and sTokenInput are written by the LayoutThanhToan callbacks or by
     * onActivityResult just before a payment routine copies them into its request body; every such
     * path resets sMaOTPConfirm to an empty string.
     */
    private var sMaOTPConfirm: String = ""
    private var sTokenInput: String = ""
    /**
     * Exchange rates in đ per unit, rounded up to one decimal by the lookups. A value of 0.0 means
     * no rate is known, and every watcher then leaves the matching USD or EUR field untouched.
     * Example: a server rate of 23456.78 becomes ceil(234567.8) / 10 = 23456.8.
     */
    private var tyGiaUSD: Double = 0.0
    private var tyGiaEUR: Double = 0.0
    /**
     * Built in getThongTinSanPham over listNguoiNhan and attached to grid_list_tin_bao_co.
     */
    private var nguoiNhanAdapter: TKNhanThongBaoSoDuSauQuetAdapter? = null
    /**
     * Authentication type sent as typeAuthenticate. The fingerprint, token and face callbacks and
     * the bank password result set 0, clickSMS sets 1 and clickSimCA sets 4; the routines read
     * whichever value was set last.
     */
    private var nIndexButton = 0
    // Phí dịch vụ cho mỗi khối 300.000.000 đ của QR y tế (như phí hiển thị)
    private val phiDichVuNap = 3300.0
    // lấy ảnh mã QR thanh toán
    var linkQR = ""
    var posChonAnh = 0
    /**
     * Image references from the product response, appended in getThongTinSanPham. Entry 0 is also
     * loaded into imvZoom, and each entry may be a full address, a local file path or a bare name
     * formatted into LINK_LOAD_IMAGE.
     */
    val dsAnhAll = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_giaodien_vnpay_qr)
        // The extras are read before initView, which needs maQR and isCynelinSP to decide which
        // lookup to start.
        if (intent != null && intent.extras != null) {
            maQR = intent.extras?.getString(QR_MATHE_TAG)
            if (intent.extras?.get(QR_FORMAT_TAG) != null) {
                format = intent.extras?.getInt(QR_FORMAT_TAG)!!
            }
            // Bundle.getBoolean returns false for a missing key, so an intent without qr_nhap_tay,
            // such as the one the giftcard path builds, runs the server lookup in
            // getThongTinVnpayQR.
            isCynelinSP = intent.extras?.getBoolean("qr_nhap_tay")!!
        }
        // mPrefs must be assigned before initView, which reads the saved language index to set the
        // labels.
        mPrefs = getSharedPreferences("viviet share preference", 0)
        // initView starts the network lookups and the balance request; initEvent then wires the
        // language toggle, the validate button and the LayoutThanhToan callbacks.
        initView()
        initEvent()
    }

    // Gán nhãn và gợi ý theo ngôn ngữ đã chọn
    internal fun changeLanguage(lang: Array<String>) {
        // Writes one language table into the labels and hints by fixed index; each view that the
        // layout lacks is skipped, except tvPhiLabel, which must exist. It only changes text on
        // screen: the flag handlers store the choice in mPrefs, and the btn_gioithieu toggle
        // resets to Vietnamese without storing anything.
        var item: TextView? = findViewById<TextView>(R.id.tvLabelTraCho4)
        item?.let {
            it.text = lang[0]
        }
        item = findViewById(R.id.tvLabelDiemBan4)
        if (item != null) {
            item.text = lang[1]
        }
        item = findViewById(R.id.tvLabelMaHang4)
        if (item != null) {
            item.text = lang[2]
        }
        item = findViewById(R.id.tvLabelThoiHan4)
        if (item != null) {
            item.text = lang[3]
        }
        item = findViewById(R.id.tvLabelMoTa4)
        if (item != null) {
            item.text = lang[4]
        }
        // The same index 5 text is the hint of all three amount fields, đ, USD and EUR.
        var edit: EditTextEx? = findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
        if (edit != null) {
            edit.setHint(lang[5])
        }
        var editText: EditText? = findViewById<EditText>(R.id.edSoTienUSD)
        editText?.let {
            it.hint = lang[5]
        }
        editText = findViewById(R.id.edSoTienEUR)
        if (editText != null) {
            editText.hint = lang[5]
        }
        item = findViewById(R.id.giaodien_chat_actionbar_tv_tieude)
        if (item != null) {
            item.text = lang[6]
        }
        // Index 7 labels the fee that the amount watcher writes into tu_thien_tv_phi.
        findViewById<TextView>(R.id.tvPhiLabel).text = lang[7]
        edit = findViewById(R.id.tu_thien_edt_promocode)
        if (edit != null) {
            edit.setHint(lang[8])
        }
        item = findViewById(R.id.tvMaKM)
        item?.let {
            it.text = lang[9]
        }
        editText = findViewById(R.id.tu_thien_edt_noi_dung)
        if (editText != null) {
            editText.hint = lang[10]
        }
        // The type-5 rows reuse index 0 for their payee label; indexes 11, 14, 17 and 18 are not
        // written by this method.
        item = findViewById(R.id.tvLabelTraCho5)
        if (item != null) {
            item.text = lang[0]
        }
        item = findViewById(R.id.tvLabelTenSPDV5)
        if (item != null) {
            item.text = lang[12]
        }
        item = findViewById(R.id.tvLabelMaQR5)
        if (item != null) {
            item.text = lang[13]
        }
        item = findViewById(R.id.tv_list_tin_bao_co)
        if (item != null) {
            item.text = lang[15]
        }
        item = findViewById(R.id.tvLabelDiaChi5)
        if (item != null) {
            item.text = lang[16]
        }
        item = findViewById(R.id.tvLabelTaiKhoan5)
        if (item != null) {
            item.text = lang[19]
        }
    }


    fun initView() {
        // Tapping anywhere on the action bar area goes back.
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener {
            onBackPressed()
        }

        // The fee starts at 0 đ until an amount is typed or written by a lookup, which fires the
        // amount watcher below.
        findViewById<TextView>(R.id.tu_thien_tv_phi)?.setText("0 đ")
        // Strips a leading zero from the quantity and turns a lone "0" into "1"
        findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Reads the field itself rather than s, so after the nested setText below it sees
                // the corrected text. Only one leading zero is removed per pass, but setText fires
                // this watcher again: "007" becomes "07" and then "7". An empty field is left
                // empty.
                var text = (findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.text).toString().trim()
                if (text.length > 1) {
                    if (text.startsWith("0")) {
                        findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.setText(text.substring(1))
                        findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.setSelection((findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.text).toString().trim().length)
                    }
                } else {
                    if (text == "0") {
                        findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.setText("1")
                        findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.setSelection((findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.text).toString().trim().length)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        // The default title is set here; the health branches may replace it with tenPhieu once
        // their response arrives.
        findViewById<TextView>(R.id.giaodien_chat_actionbar_tv_tieude)?.text =
            getString(R.string.title_thanh_toan_qr_code)

        // With isCynelinSP set, the first letter of the code in either case picks the lookup: v
        // for a wallet, h for a health invoice, anything else for a product. maQR must be non-null
        // here, since each test uses !!.
        if (isCynelinSP) {
            VMLog.d("hungkm", "san pham cynelin qr")
            if (maQR?.startsWith("v", true)!!) {
                getThongTinViVi(maQR!!)
            } else if (maQR?.startsWith("h", true)!!) {
                getThongTinHoaDonQRYte(maQR!!)
            } else {
                getThongTinSanPham(maQR!!)
            }

        } else {
            // Other codes go to the server lookup, which decides the QR type itself; the account
            // row is hidden and a fixed icon shown until the response arrives and changes the
            // layouts.
            VMLog.d("hungkm", "vnpay qet qr")
            getThongTinVnpayQR(maQR)
            findViewById<LinearLayout>(R.id.layoutTaiKhoan5)?.visibility = View.GONE

            Glide.with(this@GiaodienVNPayQR)
                .load(R.drawable.ic_qr_vnpay)
                .into(findViewById<ImageView>(R.id.imv_ma_qr_type5))
        }


        // Requests the balance at once. Its response sets the visibility of btnThanhToan and
        // layoutThanhToan from the health QR amount, so the screen depends on whether the lookup
        // response had already arrived when the balance came back.
        ketNoiLaySoDuTaiKhoan("")

        findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable) {
                try {
                    val result =
                        (findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.text).toString()
                            .replace("\\D".toRegex(), "").toDouble()

                    // USD and EUR are recomputed with the rounded rates held in tyGiaUSD and
                    // tyGiaEUR; code that fills the amount may overwrite both fields again right
                    // after its setText returns.
                    if (tyGiaUSD != 0.0) {
                        findViewById<EditText>(R.id.edSoTienUSD)?.setText(
                            TienIch.currencyFormat(
                                "" + result / tyGiaUSD
                            )
                        )
                    }

                    if (tyGiaEUR != 0.0) {
                        findViewById<EditText>(R.id.edSoTienEUR)?.setText(
                            TienIch.currencyFormat(
                                "" + result / tyGiaEUR
                            )
                        )
                    }

                    // Bank and health QR: 3300 đ for each started block of 300,000,000 đ
                    if (resultQRNGanHang != null) {
                        // Example: 450,000,000 gives (450000000 / 300000000).toInt() = 1 plus 1
                        // for the remainder of 150,000,000, so 2 blocks and 2 × 3300 = 6600 đ.
                        // Exactly 300,000,000 gives 1 block, and 0 gives 0 đ.
                        val phi = (result.toFloat() / 300000000).toInt() + if (result % 300000000 > 0) 1 else 0
                        findViewById<TextView>(R.id.tu_thien_tv_phi)?.setText(TienIch.fomatAmount("" + phi * 3300) + " đ")
                    } else if (resultTheCao != null && resultTheCao?.result != null && resultTheCao?.result!!.qrYTe == 1) {
                        // A product whose result.qrYTe is 1 uses the same block rule. The order of
                        // these tests matters: if both a bank QR and a product result were set,
                        // the bank test wins.
                        val phi = (result.toFloat() / 300000000).toInt() + if (result % 300000000 > 0) 1 else 0
                        findViewById<TextView>(R.id.tu_thien_tv_phi)?.setText(TienIch.fomatAmount("" + phi * 3300) + " đ")
                    } else if (resultQRYTeDong != null) {
                        // A dynamic health QR always shows 220 đ, whatever the amount.
                        findViewById<TextView>(R.id.tu_thien_tv_phi)?.setText(TienIch.fomatAmount("" + 220) + " đ")
                    } else {
                        // Every other QR uses three tiers: under 1,000,000 đ gives 220 đ, from
                        // 1,000,000 up to but not including 20,000,000 gives 1,100 đ, and
                        // 20,000,000 or more gives 2,200 đ. Example: 5,000,000 shows 1,100 đ.
                        if (result < 1000000) {
                            findViewById<TextView>(R.id.tu_thien_tv_phi)?.setText(TienIch.fomatAmount("" + 220) + " đ")
                        } else if (result >= 1000000.0 && result < 20000000.0) {
                            findViewById<TextView>(R.id.tu_thien_tv_phi)?.setText(TienIch.fomatAmount("" + 1100) + " đ")
                        } else if (result >= 20000000.0) {
                            findViewById<TextView>(R.id.tu_thien_tv_phi)?.setText(TienIch.fomatAmount("" + 2200) + " đ")
                        }
                    }
                } catch (ex: Exception) {
                    // Any parse failure, such as a field left without digits, resets the fee to 0
                    // đ and clears both foreign amounts.
                    findViewById<TextView>(R.id.tu_thien_tv_phi)?.setText("0 đ")
                    findViewById<EditText>(R.id.edSoTienUSD)?.setText("")
                    findViewById<EditText>(R.id.edSoTienEUR)?.setText("")
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The amount is unit price × quantity, the price being
                // resultVnpayQR.chiTiet.amount. Without that price the !! throws and the catch
                // leaves every field as it was. Example: price 25000 and quantity 3 give 75000.
                try {
                    val number = (findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.text).toString()
                        .replace("\\D".toRegex(), "").toDouble()
                    VMLog.d("hungkm", "value : $number")
                    val result = resultVnpayQR?.chiTiet?.amount!!.toDouble() * number
                    VMLog.d("hungkm", "soTien : $result")

                    // setText fires the amount watcher synchronously, which sets the fee and both
                    // currency fields; the lines below then overwrite USD and EUR with their own
                    // format choice.
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.setText(
                        TienIch.fomatAmount("" + result)
                    )
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.setHint("")

                    // Values above 1 use currencyFormat and values of 1 or less use
                    // currencyFormat2, the same split that the lookups apply when they fill a
                    // fixed amount.
                    if (tyGiaUSD != 0.0) {
                        val valueUsd = result / tyGiaUSD
                        if (valueUsd > 1)
                            findViewById<EditText>(R.id.edSoTienUSD)?.setText(
                                TienIch.currencyFormat(
                                    "" + valueUsd
                                )
                            )
                        else
                            findViewById<EditText>(R.id.edSoTienUSD)?.setText(
                                TienIch.currencyFormat2(
                                    "" + valueUsd
                                )
                            )
                    }

                    if (tyGiaEUR != 0.0) {
                        val valueEue = result / tyGiaEUR
                        if (valueEue > 1)
                            findViewById<EditText>(R.id.edSoTienEUR)?.setText(
                                TienIch.currencyFormat(
                                    "" + valueEue
                                )
                            )
                        else
                            findViewById<EditText>(R.id.edSoTienEUR)?.setText(
                                TienIch.currencyFormat2(
                                    "" + valueEue
                                )
                            )
                    }

                } catch (ex: Exception) {

                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })


        findViewById<ImageView>(R.id.imv_minus_sl)?.setOnClickListener {

            // Non-digits are stripped before toInt, so the quantity field must hold at least one
            // digit when the button is pressed. The count never drops below 1.
            var number = (findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.text).toString().replace("\\D".toRegex(), "").toInt()
            if (number > 1) {
                number -= 1
                findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.setText("" + number)

                // Setting the quantity text above already fires the quantity watcher, which
                // computes the same total; this line repeats it from number × unit price, e.g. 2 ×
                // 25000 = 50000, and needs resultVnpayQR with an amount.
                val result = number * resultVnpayQR?.chiTiet?.amount!!.toDouble()
                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.setText(TienIch.fomatAmount("" + result))

                if (tyGiaUSD != 0.0) {
                    val valueUsd = result / tyGiaUSD
                    if (valueUsd > 1)
                        findViewById<EditText>(R.id.edSoTienUSD)?.setText(
                            TienIch.currencyFormat(
                                "" + valueUsd
                            )
                        )
                    else
                        findViewById<EditText>(R.id.edSoTienUSD)?.setText(
                            TienIch.currencyFormat2(
                                "" + valueUsd
                            )
                        )
                }

                if (tyGiaEUR != 0.0) {
                    val valueEue = result / tyGiaEUR
                    if (valueEue > 1)
                        findViewById<EditText>(R.id.edSoTienEUR)?.setText(
                            TienIch.currencyFormat(
                                "" + valueEue
                            )
                        )
                    else
                        findViewById<EditText>(R.id.edSoTienEUR)?.setText(
                            TienIch.currencyFormat2(
                                "" + valueEue
                            )
                        )
                }
            }
        }

        findViewById<ImageView>(R.id.imv_plus_sl)?.setOnClickListener {
            // Same parsing as the minus button; the quantity field must hold a digit.
            var number = (findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.text).toString().replace("\\D".toRegex(), "").toInt()
            // The count is raised by one up to 10; at 10 the click changes nothing.
            if (number < 10) {
                number += 1
                findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.setText("" + number)

                val result = number * resultVnpayQR?.chiTiet?.amount!!.toDouble()
                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.setText(TienIch.fomatAmount("" + result))

                if (tyGiaUSD != 0.0) {
                    val valueUsd = result / tyGiaUSD
                    if (valueUsd > 1)
                        findViewById<EditText>(R.id.edSoTienUSD)?.setText(
                            TienIch.currencyFormat(
                                "" + valueUsd
                            )
                        )
                    else
                        findViewById<EditText>(R.id.edSoTienUSD)?.setText(
                            TienIch.currencyFormat2(
                                "" + valueUsd
                            )
                        )
                }

                if (tyGiaEUR != 0.0) {
                    val valueEue = result / tyGiaEUR
                    if (valueEue > 1)
                        findViewById<EditText>(R.id.edSoTienEUR)?.setText(
                            TienIch.currencyFormat(
                                "" + valueEue
                            )
                        )
                    else
                        findViewById<EditText>(R.id.edSoTienEUR)?.setText(
                            TienIch.currencyFormat2(
                                "" + valueEue
                            )
                        )
                }
            }
        }

        // Opens the promotion list; onActivityResult later writes the chosen maKM into
        // tu_thien_edt_promocode.
        findViewById<TextView>(R.id.tvMaKM)?.setOnClickListener {
            onMaGiamGia(it)
        }
        findViewById<ImageView>(R.id.imvFlagViet)?.setOnClickListener {
            // Saves language 0, changes this activity's own intent action to
            // Constants.actionUpdateLanguage and broadcasts it locally, then relabels this screen.
            // The changed action stays on the intent that getIntent returns afterwards.
            mPrefs.edit().putInt("language", 0).apply()
            intent.action = Constants.actionUpdateLanguage
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            changeLanguage(TEXT_LANG_VIE)
        }

        findViewById<ImageView>(R.id.imvFlagUK)?.setOnClickListener {
            // Same steps as the Vietnamese flag with language 1 and the English table.
            mPrefs.edit().putInt("language", 1).apply()
            intent.action = Constants.actionUpdateLanguage
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            changeLanguage(TEXT_LANG_ENG)
        }

        findViewById<ImageView>(R.id.imvFlagChina)?.setOnClickListener {
            // The remaining flags only show a toast; their tables are used by the onNgonNgu
            // handlers instead.
            Toast.makeText(this, "Coming soon", Toast.LENGTH_SHORT).show()
        }
        findViewById<ImageView>(R.id.imvFlagRussia)?.setOnClickListener {
            Toast.makeText(this, "Coming soon", Toast.LENGTH_SHORT).show()
        }
        findViewById<ImageView>(R.id.imvFlagKorea)?.setOnClickListener {
            Toast.makeText(this, "Coming soon", Toast.LENGTH_SHORT).show()
        }
        findViewById<ImageView>(R.id.imvFlagJapan)?.setOnClickListener {
            Toast.makeText(this, "Coming soon", Toast.LENGTH_SHORT).show()
        }
        findViewById<ImageView>(R.id.imvFlagGerman)?.setOnClickListener {
            Toast.makeText(this, "Coming soon", Toast.LENGTH_SHORT).show()
        }

        // Both the type-5 and the type-7 QR rows open the same display screen with maQR and
        // MACODE_TYPE_4.
        findViewById<LinearLayout>(R.id.layout_ma_qr_type5).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    GiaodienQRCodeMaCynelin::class.java
                ).putExtra("maQR", maQR)
                    .putExtra("loaiQR", Constant.MACODE_TYPE_4)
            )
        }

        findViewById<LinearLayout>(R.id.layout_ma_qr_type7).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    GiaodienQRCodeMaCynelin::class.java
                ).putExtra("maQR", maQR)
                    .putExtra("loaiQR", Constant.MACODE_TYPE_4)
            )
        }

        // Opens the payment code screen for the health layout with maQR as its only extra.
        findViewById<LinearLayout>(R.id.layoutMaThanhToan6).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    GiaodienQRCodeMaThanhToan6::class.java
                ).putExtra("maQR", maQR)
            )
        }

        // Applies the saved language once at start: 1 picks English, and any other value,
        // including the default 0, picks Vietnamese.
        if (mPrefs.getInt("language", 0) == 1) {
            changeLanguage(TEXT_LANG_ENG)
        } else {
            changeLanguage(TEXT_LANG_VIE)
        }

        findViewById<Button>(R.id.btnThanhToan).setOnClickListener {

            // Button precedence is bank QR, then dynamic health QR, then a card result flagged
            // qrYTe == 1, then the VNPay QR, and otherwise the entered amount. Only the first match is paid.
            if (resultQRNGanHang != null) {
                // Bank QR: the stored amount goes to the password screen with request code 100;
                // onActivityResult then calls thanhToanMaQRNganHang with the returned password.
                // amount must be present because of !!.
                val soTien: Double = resultQRNGanHang?.amount!!.toDouble()
                val intent = Intent(applicationContext, GiaodienNhapMatKhauMaQRNganHang::class.java)
                intent.putExtra("maGiaoDich", maQR)
                intent.putExtra("soTien", TienIch.fomatAmount("" + soTien))
                startActivityForResult(intent, 100)
            } else if (resultQRYTeDong != null) {
                // The JSON carries merchant id, member code, raw code and message and is passed as
                // the merchantCode argument; onAcceptCharges itself only reads phi from ChiTiet
                // and logs the rest.
                val soTien: Double = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien!!.toDouble()
                var loiNhuan = 0.0
                val json = JSONObject().apply {
                    put("mtiMerchantId", resultQRYTeDong?.thongTinDinhDanh)
                    put("memberCode", resultQRYTeDong?.maDaiLy)
                    put("qrCodeRaw", maQR)
                    put("message", resultQRYTeDong?.chiTiet?.noiDungThanhToan)
                }

                // Block count for the service fee, as in the amount watcher. Example: 600,000,000
                // gives 2 blocks, so phi = 2 × 3300 = 6600 and onAcceptCharges shows that instead
                // of the label.
                val temp = (soTien / 300000000).toInt() + if (soTien % 300000000 > 0) 1 else 0
                val chiTiet = ChiTiet(
                    "",
                    json.toString(),
                    "1",
                    "",
                    "",
                    "",
                    0.0,
                    0.0,
                    maQR,
                    "1",
                    "0",
                    "566",
                    loiNhuan,
                    temp * phiDichVuNap
                )
                // onAcceptCharges shows the confirmation and, on accept, leads to login or top-up;
                // no payment request is posted from this handler.
                onAcceptCharges(chiTiet, soTien)

            } else if (resultTheCao != null && resultTheCao?.result != null && resultTheCao?.result!!.qrYTe == 1) {
                // A product result with qrYTe 1 builds the same request from the product fields,
                // with gia as the amount and soTaiKhoan and maNganHang in place of the health QR
                // ids.
                val soTien: Double = resultTheCao?.result!!.gia.toDouble()
                var loiNhuan = 0.0

                val json = JSONObject().apply {
                    put("mtiMerchantId", resultTheCao?.result!!.soTaiKhoan)
                    put("memberCode", resultTheCao?.result!!.maNganHang)
                    put("qrCodeRaw", maQR)
                    put("message", resultTheCao?.result!!.noiDung)
                }

                val temp = (soTien / 300000000).toInt() + if (soTien % 300000000 > 0) 1 else 0
                val chiTiet = ChiTiet(
                    "",
                    json.toString(),
                    "1",
                    "",
                    "",
                    "",
                    0.0,
                    0.0,
                    maQR,
                    "1",
                    "0",
                    "566",
                    loiNhuan,
                    temp * phiDichVuNap
                )
                onAcceptCharges(chiTiet, soTien)
            } else if (resultVnpayQR == null) {
                // No lookup result: the typed amount is used, 0.0 when no digits remain, and the
                // bare ChiTiet has phi 0, so the fee text on screen is shown.
                val soTien = findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.text.toString().replace("\\D".toRegex(), "").toDoubleOrNull() ?: 0.0
                onAcceptCharges(ChiTiet(), soTien)
            } else {
                // Unit price and quantity are passed separately, and onAcceptCharges multiplies
                // them for the confirmation. Example: 25000 × 3 shows 75000.
                val soTien: Double = resultVnpayQR!!.chiTiet?.amount.toString().toDouble()

                // The quantity is parsed with toInt without stripping, so the field must hold a
                // plain integer here.
                val soLuong = findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.text.toString().toInt()
                val typeProcess = "71"

                val json = JSONObject().apply {
                    put("mtiMerchantId", resultVnpayQR!!.chiTiet?.merchantCode)
                    put("memberCode", resultVnpayQR!!.chiTiet?.masterMerchant)
                    put("qrCodeRaw", resultVnpayQR!!.chiTiet?.payLoad)
                    put("message", resultVnpayQR!!.chiTiet?.purpose)
                }

                // Here the JSON is the first argument, payLoad, and masterMerchant the second, the
                // reverse of the two health branches; phi stays 0, so the on-screen fee is shown.
                val chiTiet = ChiTiet(
                    "" + json,
                    resultVnpayQR!!.chiTiet?.masterMerchant,
                    "1",
                    "",
                    "",
                    "",
                    0.0,
                    0.0,
                    maQR,
                    "1",
                    "0",
                    "",
                    0.0,
                    0.0
                )
                // typeProcess only appears in the log line of onAcceptCharges.
                onAcceptCharges(chiTiet, soTien, soLuong, typeProcess)
            }
        }

    }

    /**
     *      Số lượng
     */
    private fun onGiamSoLuong(view : View){
        // Lowers the quantity by one but not below 1; setting the text fires the quantity watcher,
        // which recomputes the amount and the currency fields.
        var soLuong = findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.text.toString().replace(Regex("\\D"),"").toInt()
        if (soLuong > 1){
            soLuong -= 1
            findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.setText("$soLuong")
        }
    }
    private fun onTangSoLuong(view : View){
        // Raises the quantity by one while it is under 999; setting the text fires the quantity
        // watcher as well.
        var soLuong = findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.text.toString().replace(Regex("\\D"),"").toInt()
        if (soLuong < 999){
            soLuong += 1
            findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.setText("$soLuong")
        }
    }

    /**
     *      Mã giảm giá
     */
    private fun onMaGiamGia(view : View){
        // Opens the promotion list with MA_KM_RESULT_CODE; the choice comes back through
        // onActivityResult.
        val intent = Intent(this, GiaodienMaGiamGiaVNPAY::class.java)
        startActivityForResult(intent, MA_KM_RESULT_CODE)
    }

    /**
     *      Đa ngôn ngữ
     */
    // region Đa ngôn ngữ
    private fun onNgonNguVie(view: View){
        // Restores the server's purpose text, which another language handler may have replaced in
        // tv_mota_type4.
        changeLanguage(TEXT_LANG_VIE)
        if (resultVnpayQR?.chiTiet?.purpose != null){
            findViewById<TextView>(R.id.tv_mota_type4)?.setText(resultVnpayQR?.chiTiet?.purpose)
        }
    }
    private fun onNgonNguEng(view: View){
        changeLanguage(TEXT_LANG_ENG)
        // The purpose is swapped only when it equals the Vietnamese index-11 text, so any other
        // purpose stays as the server sent it. The handlers for the other languages below apply
        // the same rule with their own table.
        if (resultVnpayQR?.chiTiet?.purpose != null && resultVnpayQR?.chiTiet?.purpose?.isNotEmpty()!!){
            if (resultVnpayQR?.chiTiet?.purpose == TEXT_LANG_VIE[11]){
                findViewById<TextView>(R.id.tv_mota_type4)?.setText(TEXT_LANG_ENG[11])
            }
        }
    }
    private fun onNgonNguChn(view: View){
        changeLanguage(TEXT_LANG_CHN)
        if (resultVnpayQR?.chiTiet?.purpose != null && resultVnpayQR?.chiTiet?.purpose?.isNotEmpty()!!){
            if (resultVnpayQR?.chiTiet?.purpose == TEXT_LANG_VIE[11]){
                findViewById<TextView>(R.id.tv_mota_type4)?.setText(TEXT_LANG_CHN[11])
            }
        }
    }
    private fun onNgonNguRus(view: View){
        changeLanguage(TEXT_LANG_RUS)
        if (resultVnpayQR?.chiTiet?.purpose != null && resultVnpayQR?.chiTiet?.purpose?.isNotEmpty()!!){
            if (resultVnpayQR?.chiTiet?.purpose == TEXT_LANG_VIE[11]){
                findViewById<TextView>(R.id.tv_mota_type4)?.setText(TEXT_LANG_RUS[11])
            }
        }
    }
    private fun onNgonNguKor(view: View){
        changeLanguage(TEXT_LANG_KOR)
        if (resultVnpayQR?.chiTiet?.purpose != null && resultVnpayQR?.chiTiet?.purpose?.isNotEmpty()!!){
            if (resultVnpayQR?.chiTiet?.purpose == TEXT_LANG_VIE[11]){
                findViewById<TextView>(R.id.tv_mota_type4)?.setText(TEXT_LANG_KOR[11])
            }
        }
    }
    private fun onNgonNguJap(view: View){
        changeLanguage(TEXT_LANG_JAP)
        if (resultVnpayQR?.chiTiet?.purpose != null && resultVnpayQR?.chiTiet?.purpose?.isNotEmpty()!!){
            if (resultVnpayQR?.chiTiet?.purpose == TEXT_LANG_VIE[11]){
                findViewById<TextView>(R.id.tv_mota_type4)?.setText(TEXT_LANG_JAP[11])
            }
        }
    }
    private fun onNgonNguGer(view: View){
        changeLanguage(TEXT_LANG_GER)
        if (resultVnpayQR?.chiTiet?.purpose != null && resultVnpayQR?.chiTiet?.purpose?.isNotEmpty()!!){
            if (resultVnpayQR?.chiTiet?.purpose == TEXT_LANG_VIE[11]){
                findViewById<TextView>(R.id.tv_mota_type4)?.setText(TEXT_LANG_GER[11])
            }
        }
    }
    // endregion Đa ngôn ngữ

    /**
     *      Zoom QR
     */
    private fun onZoomQr1(view : View){
        // Shows linkQR, which the wallet, health and product lookups set from their responses.
        DialogZoomQR(this, linkQR).show()
    }
    private fun onZoomQr2(view : View){
        DialogZoomQR(this, linkQR).show()
    }
    private fun onZoomQr3(view : View){
        DialogZoomQR(this, linkQR).show()
    }

    /**
     *      Đăng nhập hoặc nạp tiền
     */
    private fun onDangNhapHoacNapTien(view: View){
        // A logged-in user whose health QR amount exceeds the wallet balance gets the top-up
        // dialog. Everyone else goes to the login screen.
        if (Constants.isLogined && resultQRYTeDong != null){
            if (resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien!! > DataFinal.accountInfor.amount){
                showDialogNapTien()
                return
            }
        }
        // checkLogin lets the balance response that follows onResume show the top-up dialog if the
        // balance is still short after login.
        checkLogin = true
        val intent = Intent(this, LoginMainActivity::class.java)
        startActivity(intent)
    }

    /**
     *      Resume
     */
    override fun onResume() {
        super.onResume()
        // Refreshes the balance each time the screen returns, for example after login or top-up;
        // on first start this follows the request already sent from initView.
        if (Constants.isLogined) {
            ketNoiLaySoDuTaiKhoan("")
        }
    }



    // Looks up a QR code on the server and fills the screen for the QR type it returns.
    internal fun getThongTinVnpayQR(maQR: String?) {
        // Builds the request body, whose toString gives the JSON that is posted.
        val traCuuVNPayQR = ObjectTraCuuVNPayQR()
        // The user field is the account id for a personal account and walletLogin otherwise; it is
        // an empty string when not logged in.
        if (Constants.isLogined) {
            traCuuVNPayQR.user = DataFinal.accountInfor.id
            if (!TienIch.bCaNhan) {
                traCuuVNPayQR.user = DataFinal.accountInfor.walletLogin
            }
        } else {
            traCuuVNPayQR.user = ""
        }
        traCuuVNPayQR.appId = GMCUtil.APP_ID
        traCuuVNPayQR.dataQR = maQR
        VMLog.d("VNPayQR", "getThongTinVnpayQR input: $traCuuVNPayQR")

        // Posts the lookup body; the reply must pass through TienIch.giaiMaDuLieu before it is
        // parsed as JSON.
        NetworkRequest.callPostRequest(this@GiaodienVNPayQR,
                NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/QRVietNam/traCuuThongTinQR",
                traCuuVNPayQR.toString(), object : NetworkRequestListener {


            override fun startRequest() {
                showLoadingScreen()
            }

            override fun finishRequest() {
                hideLoadingScreen()
            }

            override fun onError(error: String) {
                showAlertDialog(null, error)
            }

            override fun onSuccess(data: String) {
                VMLog.d("VNPayQR", "getThongTinVnpayQR : $data")
                try {
                    // The decoded text is parsed again for each key below; every parse sees the
                    // same string.
                    val decode = TienIch.giaiMaDuLieu(data)
                    val jsonObject = JSONObject(decode)
                    // msgCode, msgContent and msgContent_en are read with getInt and getString,
                    // which throw when a key is missing, sending the flow to the catch and its
                    // error dialog.
                    val msgCode = jsonObject.getInt("msgCode")

                    val msgContent = JSONObject(decode).getString("msgContent")
                    val msgContentEn = JSONObject(decode).getString("msgContent_en")
                    // lookup failed: show the health declaration or the barcode dialog
                    if (msgCode != 1) {
                        // On a failed lookup the code's ending picks the dialog: any code ending
                        // in = opens DialogTTToKhaiYte, anything else opens DialogTTCCCD with the
                        // code and the barcode format. maQR must be non-null here.
                        if (maQR?.endsWith("==")!! || maQR?.endsWith("=")!!) {
                            val dialogTT = DialogTTToKhaiYte("https://tokhaiyte.vn/")
                            dialogTT.listener = VnpaySheetListenerA(this@GiaodienVNPayQR)
                            dialogTT.show(supportFragmentManager, "ddll")
                        } else {
                            val dialogTT = DialogTTCCCD(maQR!!, format)
                            dialogTT.listener = VnpaySheetListenerB(this@GiaodienVNPayQR)
                            dialogTT.show(supportFragmentManager, "dialog")
                        }
                        return
                    }

                    //+1 result thành công nhưng null hoặc empty
                    if (JSONObject(decode).get("result") == null ||
                            (JSONObject(decode).get("result").toString().length == 0)) {
                        // alertSuccess shows the message in a dialog created with a callback that
                        // calls onBackPressed.
                        alertSuccess(getString(R.string.loi_lay_thong_tin_qr))
                        return
                    } else {
                        val jsonResult = JSONObject(decode)
                        // maDonViCapQR routes the screen: 0 for Cynelin codes, 3 for a bank
                        // account, 4 for a dynamic health QR, and any other value for VNPay
                        // details.
                        val maDonViCapQR = jsonResult.getJSONObject("result").getInt("maDonViCapQR")

                        if (maDonViCapQR == 0) {//cynelin tự động
                            // chiTiet is read as a plain string in this branch, while the other
                            // branches parse it as an object.
                            val maQRTraCuu = jsonResult.getJSONObject("result").getString("chiTiet")

                            // chiTiet is handled as a Cynelin code when it contains "http" or
                            // "wallet.example" or is at most 20 characters. Anything longer
                            // without those strings takes the giftcard path.
                            if (maQRTraCuu.contains("http") || maQRTraCuu.contains("wallet.example") || maQRTraCuu.length <= 20) {
                                val intent = Intent(this@GiaodienVNPayQR, GiaodienThanhToanCynelinQR::class.java)
                                // The first character picks the action: "V" runs a wallet lookup,
                                // "M" only shows a toast, and any other prefix runs a product
                                // lookup with isCynelinSP set.
                                if (maQRTraCuu.startsWith("V")) {//mã ví cynelin
                                    getThongTinViVi(maQRTraCuu)
                                } else if (maQRTraCuu.startsWith("M")) {
                                    Toast.makeText(this@GiaodienVNPayQR, getString(R.string.chuc_nag_dang_phat_trien), Toast.LENGTH_SHORT).show()
                                } else {//mã sản phẩm vimassqr
                                    // isCynelinSP is set before the product lookup so that the
                                    // payment callbacks later choose thanhToanSanPham.
                                    isCynelinSP = true
                                    getThongTinSanPham(maQRTraCuu)
                                }
                            } else {//auto giftcard
                                // Restarts this screen with chiTiet as the new code and closes the
                                // current one; the new intent has no qr_nhap_tay, so the new
                                // instance runs getThongTinVnpayQR on that value.
                                val finish = Intent(this@GiaodienVNPayQR, GiaodienVNPayQR::class.java)
                                finish.putExtra("qr_mathe_tag", maQRTraCuu)
                                startActivity(finish)
                                finish()

                            }

                        } else if (maDonViCapQR == 3) {//napas so tai khoan

                            val objectTK = jsonResult.getJSONObject("result").getString("chiTiet")

                            // resultQRNGanHang is assigned before the amount is written below, so
                            // the amount watcher fired by setText already applies the bank block
                            // fee.
                            resultQRNGanHang = Gson().fromJson<ObjectQRNganHang>(objectTK, ObjectQRNganHang::class.java)
                            // The shared product layout is shown for the bank QR, and rows without
                            // bank data are hidden in the lines that follow.
                            findViewById<View>(R.id.layoutQRTypeCynelin)?.visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.layoutLabelTenSPDV5).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.layout_dia_chi_type5).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.layout_ma_qr_type5).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.layout_so_luong_type5).visibility = View.GONE
                            findViewById<View>(R.id.dividerTenSPDV5).visibility = View.GONE
                            findViewById<View>(R.id.divider_dia_chi_type5).visibility = View.GONE
                            findViewById<View>(R.id.divider_so_luong_type5).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.ln_promocode).visibility = View.GONE
                            findViewById<View>(R.id.dividerExpDate).visibility = View.GONE
                            findViewById<View>(R.id.divider_promocode).visibility = View.GONE

                            //+2 hide layout không có dữ liệu
                            findViewById<View>(R.id.divierUSD).visibility = View.GONE
                            findViewById<View>(R.id.divierUSD1).visibility = View.GONE
                            findViewById<View>(R.id.divider_tai_khoan_type5).visibility = View.GONE

                            findViewById<TextView>(R.id.tv_ten_ncc_typ5).text = resultQRNGanHang?.tenTK
                            var stkMask = resultQRNGanHang?.stk
                            // stk must be non-null because of !!; numbers of four characters or
                            // fewer are shown unmasked.
                            if (stkMask?.length!! > 4) {
                                // keep the first 3 and last 2 digits, mask the rest
                                val head = stkMask!!.substring(0, 3)
                                val tail = stkMask.substring(stkMask.length - 2, stkMask.length)

                                var maskNumber = head
                                // The loop runs from head.length + 1 to length − 2 inclusive,
                                // adding length − 5 stars, so the masked text keeps the original
                                // length. Example: 0123456789 becomes 012*****89, and a five-digit
                                // number gets no stars.
                                for (i in head.length + 1..stkMask.length - 2) {
                                    maskNumber = maskNumber.plus("*")
                                }
                                maskNumber = maskNumber.plus(tail)
                                stkMask = maskNumber
                            }

                            // An empty number hides the account row; otherwise it shows the bank
                            // code and the masked number.
                            if (stkMask.isNullOrEmpty()) {
                                findViewById<LinearLayout>(R.id.layoutTaiKhoan5)?.visibility = View.GONE
                            } else {
                                findViewById<LinearLayout>(R.id.layoutTaiKhoan5)?.visibility = View.VISIBLE
                                findViewById<TextView>(R.id.tv_tai_khoan_type5).text = "${resultQRNGanHang?.maNganHang} - ${stkMask}"
                            }

                            // An amount of 10,000 đ or more fixes the payment: the field is filled
                            // and disabled. A smaller or zero amount leaves the field open for
                            // typing.
                            if (resultQRNGanHang?.amount != null && resultQRNGanHang?.amount!! >= 10000) {
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.setText(TienIch.fomatAmount(resultQRNGanHang?.amount.toString()))
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.hint = ""
                                findViewById<EditText>(R.id.edSoTienEUR)?.hint = ""
                                findViewById<EditText>(R.id.edSoTienUSD)?.hint = ""
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.isFocusable = false
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.isEnabled = false
                            }
                            VMLog.d("VNPayQR", "resultQRNGanHang: $resultQRNGanHang")
                        } else if (maDonViCapQR == 4) {//Y tế động
                            val resultTraCuu = jsonResult.getJSONObject("result").get("chiTiet").toString()
                            // resultQRYTeDong is set before the amount is written below, so the
                            // amount watcher shows the flat 220 đ fee for it.
                            resultQRYTeDong = Gson().fromJson(resultTraCuu, ObjectQRYTeDong::class.java)

                            // Unlike the bank branch, this branch hides the Cynelin layout and uses
                            // layoutQRDong instead.
                            findViewById<View>(R.id.layoutQRTypeCynelin)?.visibility = View.GONE

                            findViewById<LinearLayout>(R.id.layoutLabelTenSPDV5).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.layout_dia_chi_type5).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.layout_ma_qr_type5).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.layout_so_luong_type5).visibility = View.GONE
                            findViewById<View>(R.id.dividerTenSPDV5).visibility = View.GONE
                            findViewById<View>(R.id.divider_dia_chi_type5).visibility = View.GONE
                            findViewById<View>(R.id.divider_so_luong_type5).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.ln_promocode).visibility = View.GONE
                            findViewById<View>(R.id.dividerExpDate).visibility = View.GONE
                            findViewById<View>(R.id.divider_promocode).visibility = View.GONE
                            findViewById<View>(R.id.divierUSD).visibility = View.GONE
                            findViewById<View>(R.id.divierUSD1).visibility = View.GONE
                            findViewById<View>(R.id.divider_tai_khoan_type5).visibility = View.GONE

                            findViewById<TextView>(R.id.tvPhiLabel).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tu_thien_tv_phi).visibility = View.VISIBLE
                            findViewById<EditText>(R.id.tu_thien_edt_noi_dung).visibility = View.GONE

                            findViewById<View>(R.id.layoutQRDong).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvChuY6).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_list_tin_bao_co).visibility = View.GONE
                            findViewById<View>(R.id.layoutQRTypeCynelin2)?.visibility = View.GONE
                            findViewById<ImageView>(R.id.btn_gioithieu).visibility = View.GONE

                            val trangThaiQR = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.trangThai
                            // Any status other than unpaid hides both pay controls;
                            // ketNoiLaySoDuTaiKhoan also sets their visibility when its response
                            // arrives.
                            if (trangThaiQR != CHUA_THANH_TOAN) {
                                findViewById<Button>(R.id.btnThanhToan).visibility = View.GONE
                                findViewById<LayoutThanhToan>(R.id.layoutThanhToan).visibility = View.GONE
                            }
                            if (trangThaiQR == CHUA_THANH_TOAN) {
                                findViewById<TextView>(R.id.tvTrangThai6).text = getString(R.string.title_tt_chua_tt)
                            } else if (trangThaiQR == DA_THANH_TOAN) {
                                findViewById<TextView>(R.id.tvTrangThai6).text = getString(R.string.title_tt_da_tt)
                            } else if (trangThaiQR == CHUA_HOAN_TIEN) {
                                findViewById<TextView>(R.id.tvTrangThai6).text = getString(R.string.title_tt_chua_hoan_tien)
                            } else if (trangThaiQR == DA_HOAN_TIEN) {
                                findViewById<TextView>(R.id.tvTrangThai6).text = getString(R.string.title_tt_da_hoan_tien)
                            }

                            // Only a positive amount is written and locked; soTien must be present
                            // because of !!.
                            if (resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien!! > 0) {
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien).setText(TienIch.fomatAmount(resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien?.toString()))
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien).hint = ""
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien).isEnabled = false
                                findViewById<TextView>(R.id.tvNhapSoTien6).text = "- ${getString(R.string.title_nhap_so_tien)}: ${TienIch.fomatAmount(resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien?.toString())} đ"
                            }

                            // The title changes only when tenPhieu has text; otherwise the default
                            // title stays.
                            val tenPhieu = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenPhieu
                            if (!tenPhieu.isNullOrEmpty()) {
                                findViewById<TextView>(R.id.giaodien_chat_actionbar_tv_tieude).text = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenPhieu
                            }

                            // linkQR must be present in the response, since !! throws into the
                            // catch; it feeds the zoom dialogs.
                            linkQR = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.linkQR!!

                            val hoTen = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenBenhNhan
                            if (!hoTen.isNullOrEmpty()) {
                                findViewById<TextView>(R.id.tvHoTen6).text = "${getString(R.string.hint_ho_ten)}: ${resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenBenhNhan}"
                            }
                            findViewById<TextView>(R.id.tvNgaySinh6).text = "${getString(R.string.title_nam_sinh)}: ${resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.namSinh}"
                            findViewById<TextView>(R.id.tvGioiTinh6).text = "${getString(R.string.gioi_tinh)} ${resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.gioiTinh}"
                            findViewById<TextView>(R.id.tvMaBenhNhan6).text = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.maBenhNhan
                            findViewById<TextView>(R.id.tvNoiDungTT6).text = "${getString(R.string.title_noi_dung)} ${resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.noiDung}"
                            findViewById<TextView>(R.id.tvMaThanhToan6).text = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.maThanhToan
                            findViewById<TextView>(R.id.tvTenBenhVien6).text = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenBenhVien
                            val tenKhoaPhong = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenKhoaPhongKham
                            if (tenKhoaPhong.isNullOrBlank()) findViewById<TextView>(R.id.tvKhoaPhong6).visibility = View.GONE else findViewById<TextView>(R.id.tvKhoaPhong6).text = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenKhoaPhongKham
                            val chuY = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.moTaThongTinHoanTien
                            if (chuY.isNullOrEmpty()) findViewById<TextView>(R.id.tvChuY6).visibility = View.GONE else findViewById<TextView>(R.id.tvChuY6).text = chuY.trim()
                            findViewById<TextView>(R.id.tvNhapMaThanhToan6).text = "- ${getString(R.string.title_noi_dung_ghi)}: ${resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.maThanhToan}"

                        } else if (maDonViCapQR != 4) {
                            findViewById<LinearLayout>(R.id.ln_header_tab1)?.visibility = View.VISIBLE
                            // Any remaining maDonViCapQR lands here and the whole result object is
                            // parsed, not just chiTiet.
                            resultVnpayQR = Gson().fromJson(JSONObject(decode).getJSONObject("result").toString(), ObjectResultVnpayQR::class.java)
                            VMLog.d("VNPayQR", "getThongTinVnpayQR3 : ${resultVnpayQR!!}")
                            // The rates are rounded and stored before the amount is written below,
                            // so the amount watcher fired by setText already uses them.
                            tyGiaEUR = Math.ceil(resultVnpayQR?.chiTiet?.tyGiaEUR!! * 10) / 10
                            tyGiaUSD = Math.ceil(resultVnpayQR?.chiTiet?.tyGiaUSD!! * 10) / 10

                            // The displayed rate is rounded up again to a whole number: 23456.8
                            // shows as 23457 đ/$.
                            findViewById<TextView>(R.id.tvTyGiaEUR)?.setText(TienIch.currencyFormat(Math.ceil(tyGiaEUR)) + " đ/€")
                            findViewById<TextView>(R.id.tvTyGiaUSD)?.setText(TienIch.currencyFormat(Math.ceil(tyGiaUSD)) + " đ/$")

                           if (resultVnpayQR?.chiTiet?.amount != null && resultVnpayQR?.chiTiet?.amount?.isNotEmpty()!!){
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.setText(TienIch.fomatAmount(resultVnpayQR?.chiTiet?.amount))//VNĐ
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.hint = ""
                                findViewById<EditText>(R.id.edSoTienEUR)?.hint = ""
                                findViewById<EditText>(R.id.edSoTienUSD)?.hint = ""
                                // a is the fixed amount. b and c divide it by the unrounded server
                                // rates and round up to the cent, overwriting what the amount
                                // watcher just wrote. Example: 100000 / 23456.78 = 4.263…, so b =
                                // ceil(426.3…) / 100 = 4.27.
                                val a = resultVnpayQR?.chiTiet?.amount!!.toDouble()
                                if (tyGiaUSD != 0.0) {
                                    val b = kotlin.math.ceil((a / resultVnpayQR?.chiTiet?.tyGiaUSD!!) * 100) / 100
                                    if (b > 1) {//gía USD > 1
                                        findViewById<EditText>(R.id.edSoTienUSD)?.setText(TienIch.currencyFormat(b.toString()))//1dolar
                                    } else {
                                        findViewById<EditText>(R.id.edSoTienUSD)?.setText(TienIch.currencyFormat2(b.toString()))
                                    }
                                }
                                if (tyGiaEUR != 0.0) {
                                    val c = kotlin.math.ceil((a / resultVnpayQR?.chiTiet?.tyGiaEUR!!) * 100) / 100
                                    if (c > 1) {
                                        findViewById<EditText>(R.id.edSoTienEUR)?.setText(TienIch.currencyFormat(c.toString()))
                                    } else {
                                        findViewById<EditText>(R.id.edSoTienEUR)?.setText(TienIch.currencyFormat2(c.toString()))
                                    }
                                }

                                // A QR with a fixed amount cannot be edited afterwards.
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.isFocusable = false
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.isEnabled = false
                            }

                            // typeQRShow picks the detail layout: 1 the merchant layout, 2 a split
                            // by purpose, consumerData, billNumber and customerID, 3 the product
                            // layout, and 4 the product layout when consumerData is present or
                            // else the bill layout. Any other value leaves the layouts as they
                            // were.
                            val typeQR = resultVnpayQR?.chiTiet?.typeQRShow


                            // Each branch shows one of the four detail layouts and hides the other
                            // three together with layoutQRTypeCynelin.
                            if (typeQR == 1) {
                                findViewById<LinearLayout>(R.id.layoutQRType1)?.visibility = View.VISIBLE
                                findViewById<LinearLayout>(R.id.layoutQRType2)?.visibility = View.GONE
                                findViewById<LinearLayout>(R.id.layoutQRType3)?.visibility = View.GONE
                                findViewById<View>(R.id.layoutQRType4)?.visibility = View.GONE
                                findViewById<View>(R.id.layoutQRTypeCynelin)?.visibility = View.GONE

                                if (resultVnpayQR?.chiTiet?.merchantName != null) {
                                    findViewById<TextView>(R.id.tv_ten_ncc_typ1)?.setText(resultVnpayQR?.chiTiet?.merchantName)
                                }

                                if (resultVnpayQR?.chiTiet?.storeID != null) {
                                    findViewById<TextView>(R.id.tv_diem_ban_type1)?.setText(resultVnpayQR?.chiTiet?.storeID)
                                }

                                if (resultVnpayQR?.chiTiet?.terminalID != null) {
                                    findViewById<TextView>(R.id.tv_ma_diem_ban_type1)?.setText(resultVnpayQR?.chiTiet?.terminalID)
                                }

                                // The bill number row, its title and divider appear only for a
                                // non-empty billNumber.
                                if (resultVnpayQR?.chiTiet?.billNumber != null
                                        && resultVnpayQR?.chiTiet?.billNumber?.isNotEmpty()!!) {
                                    findViewById<TextView>(R.id.tv_so_hoa_don_type1)?.visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.tv_so_hoa_don_title_type1)?.visibility = View.VISIBLE
                                    findViewById<View>(R.id.tv_so_hoa_don_divider_type1)?.visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.tv_so_hoa_don_type1)?.setText(resultVnpayQR?.chiTiet?.billNumber)
                                } else {
                                    findViewById<TextView>(R.id.tv_so_hoa_don_type1)?.visibility = View.GONE
                                    findViewById<TextView>(R.id.tv_so_hoa_don_title_type1)?.visibility = View.GONE
                                    findViewById<View>(R.id.tv_so_hoa_don_divider_type1)?.visibility = View.GONE
                                }
                            } else if (typeQR == 2) {

                                // Purpose and consumerData both present select the product layout.
                                if (resultVnpayQR?.chiTiet?.purpose != null
                                                && resultVnpayQR?.chiTiet?.purpose?.isNotEmpty()!!
                                                && resultVnpayQR?.chiTiet?.consumerData != null
                                                && resultVnpayQR?.chiTiet?.consumerData?.isNotEmpty()!!) {

                                    findViewById<LinearLayout>(R.id.layoutQRType1)?.visibility = View.GONE
                                    findViewById<LinearLayout>(R.id.layoutQRType2)?.visibility = View.GONE
                                    findViewById<LinearLayout>(R.id.layoutQRType3)?.visibility = View.VISIBLE
                                    findViewById<View>(R.id.layoutQRType4)?.visibility = View.GONE
                                    findViewById<View>(R.id.layoutQRTypeCynelin)?.visibility = View.GONE

                                    if (resultVnpayQR?.chiTiet?.merchantName != null) {
                                        findViewById<TextView>(R.id.tv_ten_ncc_typ3)?.setText(resultVnpayQR?.chiTiet?.merchantName)
                                    }
                                    if (resultVnpayQR?.chiTiet?.storeID != null) {
                                        findViewById<TextView>(R.id.tv_diem_ban_type3)?.setText(resultVnpayQR?.chiTiet?.storeID)
                                    }
                                    if (resultVnpayQR?.chiTiet?.purpose != null) {
                                        findViewById<TextView>(R.id.tv_ten_sanpham_type3)?.setText(resultVnpayQR?.chiTiet?.purpose)
                                    }
                                    if (resultVnpayQR?.chiTiet?.referenceID != null) {
                                        // A referenceID starting with "02" loses those two
                                        // characters: "02ABC" shows as "ABC".
                                        if (resultVnpayQR?.chiTiet?.referenceID?.startsWith("02")!!) {
                                            findViewById<TextView>(R.id.tv_ma_sanpham_type3)?.setText(resultVnpayQR?.chiTiet?.referenceID?.substring(2))
                                        } else {
                                            findViewById<TextView>(R.id.tv_ma_sanpham_type3)?.setText(resultVnpayQR?.chiTiet?.referenceID)
                                        }
                                    }

                                    if (resultVnpayQR?.chiTiet?.amount != null && resultVnpayQR?.chiTiet?.amount?.isNotEmpty()!!) {
                                        findViewById<TextView>(R.id.tv_don_gia_type3)?.setText(getString(R.string.don_gia_qr) + " " + TienIch.fomatAmount(resultVnpayQR?.chiTiet?.amount) + " đ")
                                    }
                                } else if ((resultVnpayQR?.chiTiet?.purpose != null
                                                && resultVnpayQR?.chiTiet?.purpose?.isNotEmpty()!!
                                                && (resultVnpayQR?.chiTiet?.billNumber == null
                                                || resultVnpayQR?.chiTiet?.billNumber?.isEmpty()!!))
                                        && (resultVnpayQR?.chiTiet?.customerID != null
                                                && resultVnpayQR?.chiTiet?.customerID?.isNotEmpty()!!)) {

                                    // Service layout: a purpose, an empty or missing billNumber
                                    // and a customerID.
                                    findViewById<LinearLayout>(R.id.layoutQRType1)?.visibility = View.GONE
                                    findViewById<LinearLayout>(R.id.layoutQRType2)?.visibility = View.VISIBLE
                                    findViewById<LinearLayout>(R.id.layoutQRType3)?.visibility = View.GONE
                                    findViewById<View>(R.id.layoutQRType4)?.visibility = View.GONE
                                    findViewById<View>(R.id.layoutQRTypeCynelin)?.visibility = View.GONE

                                    if (resultVnpayQR?.chiTiet?.merchantName != null) {
                                        findViewById<TextView>(R.id.tv_ten_ncc_typ2)?.setText(resultVnpayQR?.chiTiet?.merchantName)
                                    }

                                    if (resultVnpayQR?.chiTiet?.purpose != null) {
                                        findViewById<TextView>(R.id.tv_dich_vu_type2)?.setText(resultVnpayQR?.chiTiet?.purpose)
                                    }

                                    if (resultVnpayQR?.chiTiet?.customerID != null) {
                                        findViewById<TextView>(R.id.tv_ma_kh_type2)?.setText(resultVnpayQR?.chiTiet?.customerID)
                                    }

                                    // expDate is converted from yyMMddHHmm; an unparsable value
                                    // shows as an empty string.
                                    if (resultVnpayQR?.chiTiet?.expDate != null) {
                                        findViewById<TextView>(R.id.tv_ky_cuoc_type2)?.visibility = View.VISIBLE
                                        findViewById<TextView>(R.id.tv_so_hoa_don_title_type2)?.visibility = View.VISIBLE
                                        findViewById<View>(R.id.tv_so_hoa_don_divider_type2)?.visibility = View.VISIBLE
                                        findViewById<TextView>(R.id.tv_ky_cuoc_type2)?.setText(converStringyyyyMMddToLongTime(resultVnpayQR?.chiTiet?.expDate))
                                    } else {
                                        findViewById<TextView>(R.id.tv_so_hoa_don_title_type2)?.visibility = View.GONE
                                        findViewById<View>(R.id.tv_so_hoa_don_divider_type2)?.visibility = View.GONE
                                    }

                                } else {
                                    // Fallback when neither condition holds: the same merchant
                                    // layout as typeQRShow 1.
                                    findViewById<LinearLayout>(R.id.layoutQRType1)?.visibility = View.VISIBLE
                                    findViewById<LinearLayout>(R.id.layoutQRType2)?.visibility = View.GONE
                                    findViewById<LinearLayout>(R.id.layoutQRType3)?.visibility = View.GONE
                                    findViewById<View>(R.id.layoutQRType4)?.visibility = View.GONE
                                    findViewById<View>(R.id.layoutQRTypeCynelin)?.visibility = View.GONE

                                    if (resultVnpayQR?.chiTiet?.merchantName != null) {
                                        findViewById<TextView>(R.id.tv_ten_ncc_typ1)?.setText(resultVnpayQR?.chiTiet?.merchantName)
                                    }

                                    if (resultVnpayQR?.chiTiet?.storeID != null) {
                                        findViewById<TextView>(R.id.tv_diem_ban_type1)?.setText(resultVnpayQR?.chiTiet?.storeID)
                                    }

                                    if (resultVnpayQR?.chiTiet?.terminalID != null) {
                                        findViewById<TextView>(R.id.tv_ma_diem_ban_type1)?.setText(resultVnpayQR?.chiTiet?.terminalID)
                                    }

                                    if (resultVnpayQR?.chiTiet?.billNumber != null
                                            && resultVnpayQR?.chiTiet?.billNumber?.isNotEmpty()!!) {
                                        findViewById<TextView>(R.id.tv_so_hoa_don_type1)?.visibility = View.VISIBLE
                                        findViewById<TextView>(R.id.tv_so_hoa_don_title_type1)?.visibility = View.VISIBLE
                                        findViewById<View>(R.id.tv_so_hoa_don_divider_type1)?.visibility = View.VISIBLE
                                        findViewById<TextView>(R.id.tv_so_hoa_don_type1)?.setText(resultVnpayQR?.chiTiet?.billNumber)
                                    } else {
                                        findViewById<TextView>(R.id.tv_so_hoa_don_type1)?.visibility = View.GONE
                                        findViewById<TextView>(R.id.tv_so_hoa_don_title_type1)?.visibility = View.GONE
                                        findViewById<View>(R.id.tv_so_hoa_don_divider_type1)?.visibility = View.GONE
                                    }
                                }

                            } else if (typeQR == 3) {
                                findViewById<LinearLayout>(R.id.layoutQRType1)?.visibility = View.GONE
                                findViewById<LinearLayout>(R.id.layoutQRType2)?.visibility = View.GONE
                                findViewById<LinearLayout>(R.id.layoutQRType3)?.visibility = View.VISIBLE
                                findViewById<View>(R.id.layoutQRType4)?.visibility = View.GONE
                                findViewById<View>(R.id.layoutQRTypeCynelin)?.visibility = View.GONE

                                if (resultVnpayQR?.chiTiet?.merchantName != null) {
                                    findViewById<TextView>(R.id.tv_ten_ncc_typ3)?.setText(resultVnpayQR?.chiTiet?.merchantName)
                                }
                                if (resultVnpayQR?.chiTiet?.storeID != null) {
                                    findViewById<TextView>(R.id.tv_diem_ban_type3)?.setText(resultVnpayQR?.chiTiet?.storeID)
                                }
                                if (resultVnpayQR?.chiTiet?.purpose != null) {
                                    findViewById<TextView>(R.id.tv_ten_sanpham_type3)?.setText(resultVnpayQR?.chiTiet?.purpose)
                                }
                                if (resultVnpayQR?.chiTiet?.referenceID != null) {
                                    if (resultVnpayQR?.chiTiet?.referenceID?.startsWith("02")!!) {
                                        findViewById<TextView>(R.id.tv_ma_sanpham_type3)?.setText(resultVnpayQR?.chiTiet?.referenceID?.substring(2))
                                    } else {
                                        findViewById<TextView>(R.id.tv_ma_sanpham_type3)?.setText(resultVnpayQR?.chiTiet?.referenceID)
                                    }
                                }

                                if (resultVnpayQR?.chiTiet?.amount != null && resultVnpayQR?.chiTiet?.amount?.isNotEmpty()!!) {
                                    findViewById<TextView>(R.id.tv_don_gia_type3)?.setText(getString(R.string.don_gia_qr) + " " + TienIch.fomatAmount(resultVnpayQR?.chiTiet?.amount) + " đ")
                                }
                            } else if (typeQR == 4) {
                                // With consumerData the product layout is used; otherwise the bill
                                // layout with expiry date and description.
                                if ((resultVnpayQR?.chiTiet?.consumerData != null
                                                && resultVnpayQR?.chiTiet?.consumerData?.isNotEmpty()!!)) {

                                    findViewById<LinearLayout>(R.id.layoutQRType1)?.visibility = View.GONE
                                    findViewById<LinearLayout>(R.id.layoutQRType2)?.visibility = View.GONE
                                    findViewById<LinearLayout>(R.id.layoutQRType3)?.visibility = View.VISIBLE
                                    findViewById<View>(R.id.layoutQRType4)?.visibility = View.GONE
                                    findViewById<View>(R.id.layoutQRTypeCynelin)?.visibility = View.GONE

                                    if (resultVnpayQR?.chiTiet?.merchantName != null) {
                                        findViewById<TextView>(R.id.tv_ten_ncc_typ3)?.setText(resultVnpayQR?.chiTiet?.merchantName)
                                    }

                                    if (resultVnpayQR?.chiTiet?.storeID != null) {
                                        findViewById<TextView>(R.id.tv_diem_ban_type3)?.setText(resultVnpayQR?.chiTiet?.storeID)
                                    }

                                    if (resultVnpayQR?.chiTiet?.purpose != null) {
                                        findViewById<TextView>(R.id.tv_ten_sanpham_type3)?.setText(resultVnpayQR?.chiTiet?.purpose)
                                    }

                                    if (resultVnpayQR?.chiTiet?.referenceID != null) {
                                        if (resultVnpayQR?.chiTiet?.referenceID?.startsWith("02")!!) {
                                            findViewById<TextView>(R.id.tv_ma_sanpham_type3)?.setText(resultVnpayQR?.chiTiet?.referenceID?.substring(2))
                                        } else {
                                            findViewById<TextView>(R.id.tv_ma_sanpham_type3)?.setText(resultVnpayQR?.chiTiet?.referenceID)
                                        }
                                    }

                                    if (resultVnpayQR?.chiTiet?.amount != null && resultVnpayQR?.chiTiet?.amount?.isNotEmpty()!!) {
                                        findViewById<TextView>(R.id.tv_don_gia_type3)?.setText(getString(R.string.don_gia_qr) + " " + TienIch.fomatAmount(resultVnpayQR?.chiTiet?.amount) + " đ")
                                    }

                                } else {
                                    findViewById<LinearLayout>(R.id.layoutQRType1)?.visibility = View.GONE
                                    findViewById<LinearLayout>(R.id.layoutQRType2)?.visibility = View.GONE
                                    findViewById<LinearLayout>(R.id.layoutQRType3)?.visibility = View.GONE
                                    findViewById<View>(R.id.layoutQRType4)?.visibility = View.VISIBLE
                                    findViewById<View>(R.id.layoutQRTypeCynelin)?.visibility = View.GONE

                                    if (resultVnpayQR?.chiTiet?.merchantName != null) {
                                        findViewById<TextView>(R.id.tv_ten_ncc_typ4)?.setText(resultVnpayQR?.chiTiet?.merchantName)
                                    }

                                    if (resultVnpayQR?.chiTiet?.storeID != null) {
                                        findViewById<TextView>(R.id.tv_diem_ban_type4)?.setText(resultVnpayQR?.chiTiet?.storeID)
                                    }

                                    if (resultVnpayQR?.chiTiet?.referenceID != null) {
                                        findViewById<TextView>(R.id.tv_so_hoa_don_type4)?.setText(resultVnpayQR?.chiTiet?.referenceID)
                                    }

                                    // The expiry row is filled only for a non-empty expDate.
                                    if (resultVnpayQR?.chiTiet?.expDate != null
                                            && resultVnpayQR?.chiTiet?.expDate?.isNotEmpty()!!) {
                                        findViewById<TextView>(R.id.tv_thoihan_tt_type4)?.setText(converStringyyyyMMddToLongTime(resultVnpayQR?.chiTiet?.expDate))
                                    }

                                    if (resultVnpayQR?.chiTiet?.purpose != null) {
                                        // language 1: show the English text of a known Vietnamese purpose
                                        if (mPrefs.getInt("language", 0) == 1) {
                                            if (resultVnpayQR?.chiTiet?.purpose != null
                                                    && resultVnpayQR?.chiTiet?.purpose?.isNotEmpty()!!
                                                    && resultVnpayQR?.chiTiet?.purpose == TEXT_LANG_VIE[11]) {
                                                findViewById<TextView>(R.id.tv_mota_type4)?.setText(TEXT_LANG_ENG[11])
                                            } else {
                                                findViewById<TextView>(R.id.tv_mota_type4)?.setText(resultVnpayQR?.chiTiet?.purpose)
                                            }
                                        } else {
                                            findViewById<TextView>(R.id.tv_mota_type4)?.setText(resultVnpayQR?.chiTiet?.purpose)
                                        }
                                    }
                                }
                            }
                        }

                    }
                } catch (e: Exception) {
                    // Any parse failure, including a missing maDonViCapQR or a null rate behind
                    // !!, shows the error through alertSuccess.
                    alertSuccess(getString(R.string.loi_lay_thong_tin_qr))
                    VMLog.d("VNPayQR", "loi qr: $e")
                }



            }
        })
    }

    internal fun getThongTinViVi(maQR: String) {
        // Looks up a wallet QR by the URL-encoded code with a GET request. Unlike the other
        // lookups, the reply is parsed directly, without TienIch.giaiMaDuLieu.
        NetworkRequest.callGetRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/account/traCuuThongTinMaQR?maQR=" + URLEncoder.encode(maQR, "UTF-8"), object : NetworkRequestListener {
            override fun onError(error: String) {
                showAlertDialog(null, error)
            }

            override fun onSuccess(data: String) {

                VMLog.d("qrdebug", "getThongTinViVi : $data")
                // The product rows are hidden as soon as any reply arrives, before it is checked,
                // so they stay hidden even when the wallet data is missing.
                findViewById<View>(R.id.layoutQRTypeCynelin)?.visibility = View.GONE
                findViewById<View>(R.id.layoutQRTypeViVi).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.layoutLabelTenSPDV5).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layout_dia_chi_type5).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layout_ma_qr_type5).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layout_so_luong_type5).visibility = View.GONE
                findViewById<View>(R.id.dividerTenSPDV5).visibility = View.GONE
                findViewById<View>(R.id.divider_dia_chi_type5).visibility = View.GONE
                findViewById<View>(R.id.divider_so_luong_type5).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ln_promocode).visibility = View.GONE
                findViewById<View>(R.id.dividerExpDate).visibility = View.GONE
                findViewById<View>(R.id.divider_promocode).visibility = View.GONE
                findViewById<View>(R.id.divierUSD).visibility = View.GONE
                findViewById<View>(R.id.divierUSD1).visibility = View.GONE
                findViewById<View>(R.id.divider_tai_khoan_type5).visibility = View.GONE
                try {
                    // A reply without a result key makes get throw, which shows the same wallet
                    // error as an empty result.
                    if (JSONObject(data.toString()).get("result") != null && JSONObject(data.toString()).get("result").toString().isNotEmpty()) {
                        vivi = Gson().fromJson(JSONObject(data).getJSONObject("result").toString(), QRViVi::class.java)
                        VMLog.d("qrdebug", "getThongTinViVi2 : $vivi")
                        findViewById<TextView>(R.id.tv_ten_ncc_typ7)?.text = vivi?.nameAlias
                        findViewById<TextView>(R.id.tv_ma_qr_type7)?.text = vivi?.maGiaoDich
                        // linkQR must be present, since !! throws into the catch otherwise.
                        linkQR = vivi?.linkQR!!
                        // avatar is formatted into LINK_LOAD_IMAGE to build the image address for
                        // Glide.
                        Glide.with(this@GiaodienVNPayQR).load(String.format(NetworkRequest.LINK_LOAD_IMAGE, vivi?.avatar)).into(findViewById<ImageView>(R.id.imv_avatar7))
                        VMLog.d("qrdebug", "vivi : $vivi")
                    } else {
                        showAlertDialog(null, getString(R.string.title_err_lay_tt_vi))
                    }
                } catch (e: Exception) {
                    showAlertDialog(null, getString(R.string.title_err_lay_tt_vi))
                }
            }

            override fun startRequest() {
                showLoadingScreen()
            }

            override fun finishRequest() {
                hideLoadingScreen()
            }

        })
    }


    // Fetches the product details for a QR code and fills the payment screen
    fun getThongTinSanPham(maQR: String) {
        // The four detail layouts are hidden before the request, so only the product layouts show
        // even when the request fails.
        findViewById<LinearLayout>(R.id.layoutQRType1)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.layoutQRType2)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.layoutQRType3)?.visibility = View.GONE
        findViewById<View>(R.id.layoutQRType4)?.visibility = View.GONE
        // The other QR layouts are hidden before the request starts, so the screen shows only the
        // Cynelin layout even if the request fails.
        findViewById<View>(R.id.layoutQRTypeCynelin)?.visibility = View.VISIBLE
        findViewById<View>(R.id.layoutQRTypeCynelin2)?.visibility = View.VISIBLE

        // The code is URL-encoded into the maSo parameter.
        val urlData: String =
            "${NetworkRequest.URL_ROOT_TAI_CHINH}vmbank/services/paymentGateway/layChiTietThongTinSanPhamDaiLy?maSo=${URLEncoder.encode(maQR, "UTF-8")}"
        NetworkRequest.callGetRequest(
            this@GiaodienVNPayQR,
            urlData,
            object : NetworkRequestListener {
                override fun onError(error: String) {
                    showAlertDialog(null, error)
                }

                override fun onSuccess(data: String) {
                    VMLog.d("vmdebug", "getThongTinSanPham: $data")
                    try {
                        // A missing result key throws and lands in the catch; an empty one shows
                        // the product error.
                        if (JSONObject(data).get("result") == null || JSONObject(data).get(
                                "result"
                            ).toString().isEmpty()
                        ) {
                            showAlertDialog(null, getString(R.string.title_loi_lay_tt_sp))
                            return
                        }
                        // The whole reply, not only result, is parsed into ObjectResultTheCao, and
                        // it is assigned before the amount is written below so the amount watcher
                        // picks its fee rule from it.
                        resultTheCao =
                            Gson().fromJson(data, GiaodienThanhToanCynelinQR.ObjectResultTheCao::class.java)
                        VMLog.d("vmdebug", "resultTheCao : $resultTheCao")
                        if (resultTheCao?.result?.ten != null) {
                            findViewById<TextView>(R.id.tv_sp_dv_type5).text = resultTheCao!!.result!!.ten
                        }

                        if (!resultTheCao?.result?.noiDung.isNullOrEmpty()) {
                            findViewById<EditText>(R.id.tu_thien_edt_noi_dung)?.setText(resultTheCao?.result?.noiDung)
                        }
                        // exDate holds epoch milliseconds; a positive value shows the expiry row
                        // as HH:mm dd/MM/yyyy, and zero or less hides it. A null exDate throws
                        // into the catch.
                        if (resultTheCao?.result?.exDate!! > 0) {
                            findViewById<LinearLayout>(R.id.layoutExpDate).visibility = View.VISIBLE
                            findViewById<View>(R.id.dividerExpDate).visibility = View.VISIBLE
                            val cal = Calendar.getInstance()
                            cal.timeInMillis = resultTheCao?.result?.exDate!!.toLong()
                            findViewById<TextView>(R.id.tvExpDate).text =
                                SimpleDateFormat("HH:mm dd/MM/yyyy").format(cal.time)
                        } else {
                            findViewById<LinearLayout>(R.id.layoutExpDate).visibility = View.GONE
                            findViewById<View>(R.id.dividerExpDate).visibility = View.GONE
                        }

                        findViewById<TextView>(R.id.tv_ma_qr_type5)?.text = maQR
                        // qrYTe 1 marks a health product, showing the health icon, the account
                        // owner and the masked account. Other products show the product icon and a
                        // payee taken from the wallet id, the card number or the account, in that
                        // order.
                        val isQrYte: Boolean = resultTheCao!!.result!!.qrYTe == 1;
                        if (isQrYte) {
                            Glide.with(this@GiaodienVNPayQR).load(R.drawable.ic_qr_yte)
                                .into(findViewById<ImageView>(R.id.imv_ma_qr_type5))
                            // With no price the fee row shows 3.300 đ, the fee for one block,
                            // until an amount is typed.
                            if (resultTheCao!!.result!!.gia!! == 0.0) {
                                findViewById<TextView>(R.id.tu_thien_tv_phi)?.text = "3.300 đ"
                            }
                            if (resultTheCao!!.result!!.tenChuTaiKhoan.isNullOrEmpty()) {
                                findViewById<LinearLayout>(R.id.layout_ten_ncc_typ5).visibility = View.GONE
                                findViewById<View>(R.id.divider_ten_ncc_typ5).visibility = View.GONE
                            } else {
                                findViewById<LinearLayout>(R.id.layout_ten_ncc_typ5).visibility = View.VISIBLE
                                findViewById<View>(R.id.divider_ten_ncc_typ5).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.tv_ten_ncc_typ5).text =
                                    resultTheCao!!.result!!.tenChuTaiKhoan
                            }

                            var soTk = resultTheCao!!.result!!.soTaiKhoan
                            // Masks the middle digits, keeping the first three and the last two
                            if (soTk!!.length > 4) {
                                // padEnd fills the first three characters with stars up to length
                                // − 2: 9876543210 becomes 987*****10.
                                soTk = soTk.substring(0, 3)
                                    .padEnd(soTk.length - 2,'*') + soTk.substring(soTk.length - 2)
                            }
                            if (soTk.isNullOrEmpty()) {
                                findViewById<LinearLayout>(R.id.layoutTaiKhoan5)?.visibility = View.GONE
                                findViewById<View>(R.id.divider_tai_khoan_type5).visibility = View.GONE
                            } else {
                                findViewById<LinearLayout>(R.id.layoutTaiKhoan5)?.visibility = View.VISIBLE
                                findViewById<View>(R.id.divider_tai_khoan_type5).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.tv_tai_khoan_type5).text =
                                    resultTheCao!!.result!!.maNganHang + " - " + soTk
                            }
                        } else {
                            Glide.with(this@GiaodienVNPayQR).load(R.drawable.ic_qr_cynelin)
                                .into(findViewById<ImageView>(R.id.imv_ma_qr_type5))
                            // tenDaiLy is written first and then replaced when a wallet id or card
                            // number is present.
                            if (!resultTheCao!!.result!!.objectThongTinDonViThanhToan?.tenDaiLy.isNullOrEmpty()) {
                                findViewById<TextView>(R.id.tv_ten_ncc_typ5).text =
                                    resultTheCao!!.result!!.objectThongTinDonViThanhToan?.tenDaiLy
                            }

                            // A receiving wallet id replaces the payee name and hides the account
                            // row; checkInput also drops the 10.000 đ minimum when this id is set.
                            if (!resultTheCao!!.result!!.idViCynelinNhanThanhToan.isNullOrEmpty()) {
                                findViewById<TextView>(R.id.tv_ten_ncc_typ5).text =
                                    ("" + resultTheCao!!.result!!.idViCynelinNhanThanhToan)
                                findViewById<LinearLayout>(R.id.layoutTaiKhoan5)?.visibility = View.GONE
                            } else if (!resultTheCao!!.result!!.soTheNhanThanhToan.isNullOrEmpty()) {
                                // A receiving card number is masked like an account and shown with
                                // the bank code in the payee row.
                                var soThe = "" + resultTheCao!!.result!!.soTheNhanThanhToan
                                if (soThe.length > 4) {
                                    soThe = soThe.substring(0, 3)
                                        .padEnd(soThe.length - 2, '*') + soThe.substring(
                                        soThe.length - 2
                                    )
                                }
                                findViewById<TextView>(R.id.tv_ten_ncc_typ5).text = (resultTheCao!!.result!!.maNganHang
                                        + " - " + soThe)
                                findViewById<LinearLayout>(R.id.layoutTaiKhoan5)?.visibility = View.GONE
                            } else {
                                // Otherwise the account owner and the masked account number are
                                // shown; soTaiKhoan must be non-null because of !!.
                                findViewById<LinearLayout>(R.id.layoutTaiKhoan5)?.visibility = View.VISIBLE
                                findViewById<TextView>(R.id.tv_ten_ncc_typ5).text =
                                    resultTheCao!!.result!!.tenChuTaiKhoan
                                var soTk = resultTheCao!!.result!!.soTaiKhoan
                                if (soTk!!.length > 4) {
                                    soTk = soTk.substring(0, 3)
                                        .padEnd(soTk.length - 2, '*') + soTk.substring(
                                        soTk.length - 2
                                    )
                                }
                                findViewById<TextView>(R.id.tv_tai_khoan_type5).text =
                                    ((resultTheCao!!.result!!.maNganHang) + " - " + soTk)
                            }
                        }
                        // The address joins diaChi1 and diaChi2 with a comma when both exist, uses
                        // whichever one exists otherwise, and hides the row when neither does.
                        var address: String? = ""
                        if (resultTheCao!!.result!!.diaChi1.isNullOrEmpty()
                        ) {
                            if (!resultTheCao!!.result!!.diaChi2.isNullOrEmpty()) {
                                address = resultTheCao!!.result!!.diaChi2
                            }
                        } else {
                            address = resultTheCao!!.result!!.diaChi1
                            if (!resultTheCao!!.result!!.diaChi2.isNullOrEmpty()) {
                                address = resultTheCao!!.result!!.diaChi1 + ", " + resultTheCao!!.result!!.diaChi2
                            }
                        }
                        if (address.isNullOrEmpty()) {
                            findViewById<LinearLayout>(R.id.layout_dia_chi_type5).visibility = View.GONE
                        } else {
                            findViewById<TextView>(R.id.tv_dia_chi_type5).text = address
                        }
                        // hienThiSoLuong 0 hides the quantity row; any other value, including
                        // null, shows it.
                        if (resultTheCao?.result?.hienThiSoLuong == 0) {
                            findViewById<LinearLayout>(R.id.layout_so_luong_type5).visibility = View.GONE
                        } else {
                            findViewById<LinearLayout>(R.id.layout_so_luong_type5).visibility = View.VISIBLE
                        }

                        // Products hide the foreign amount rows and the promotion code; the
                        // language toggle in initEvent can show the USD and EUR rows again.
                        findViewById<LinearLayout>(R.id.layoutSoTienUSD).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.layoutSoTienEUR).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ln_promocode).visibility = View.GONE
                        findViewById<View>(R.id.divider_promocode).visibility = View.GONE
                        findViewById<View>(R.id.divider_loi_nhan).visibility = View.GONE

                        // linkQR must be present; a null makes !! throw into the catch.
                        linkQR = resultTheCao?.result!!.linkQR!!

                        // Both rates must be present here, or !! throws into the catch and the
                        // error dialog shows.
                        tyGiaEUR = (kotlin.math.ceil(resultTheCao!!.result!!.tyGiaEUR!! * 10) / 10)
                        tyGiaUSD = (kotlin.math.ceil(resultTheCao!!.result!!.tyGiaUSD!! * 10) / 10)

                        findViewById<TextView>(R.id.tvTyGiaEUR)?.text = (TienIch.currencyFormat(kotlin.math.ceil(tyGiaEUR)) + " đ/€")
                        findViewById<TextView>(R.id.tvTyGiaUSD)?.text = (TienIch.currencyFormat(kotlin.math.ceil(tyGiaUSD)) + " đ/$")
                        // Only a positive price is written and locked. The foreign amounts use the
                        // unrounded rates and round up to the cent, as in the resultVnpayQR
                        // branch.
                        if (resultTheCao!!.result!!.gia!! > 0) {
                            findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.setText(
                                TienIch.fomatAmount(
                                    resultTheCao!!.result!!.gia.toString()
                                )
                            )
                            findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.hint = ""
                            findViewById<EditText>(R.id.edSoTienEUR)?.hint = ""
                            findViewById<EditText>(R.id.edSoTienUSD)?.hint = ""
                            if (tyGiaUSD != 0.0) {
                                val st = resultTheCao!!.result!!.gia!! / resultTheCao!!.result!!.tyGiaUSD!!
                                val stCel = (kotlin.math.ceil(st * 100) / 100)
                                if (stCel > 1) {
                                    findViewById<EditText>(R.id.edSoTienUSD)?.setText(
                                        TienIch.currencyFormat((stCel).toString())
                                    )
                                } else {
                                    findViewById<EditText>(R.id.edSoTienUSD)?.setText(
                                        TienIch.currencyFormat2((stCel).toString())
                                    )
                                }
                            }
                            if (tyGiaEUR != 0.0) {
                                val st = resultTheCao!!.result!!.gia!! / resultTheCao!!.result!!.tyGiaEUR!!
                                val stCel = (kotlin.math.ceil(st * 100) / 100)
                                if (stCel > 1) {
                                    findViewById<EditText>(R.id.edSoTienEUR)?.setText(
                                        TienIch.currencyFormat(stCel.toString())
                                    )
                                } else {
                                    findViewById<EditText>(R.id.edSoTienEUR)?.setText(
                                        TienIch.currencyFormat2(stCel.toString())
                                    )
                                }
                            }

                            findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.setFocusable(false)
                            findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.setEnabled(false)
                        }
                        // Entries are comma-separated, each written as phone#display name
                        val list_nguoi = resultTheCao!!.result!!.dsThongTinNguoiDatHang
                        if (list_nguoi != null) {
                            if (!list_nguoi.isEmpty()) {
                                val listPhone =
                                    list_nguoi.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                                        .toTypedArray()
                                if (listPhone.isNotEmpty()) {
                                    for (i in listPhone.indices) {
                                        val item =
                                            ObjectItemChuyenTienAnDanh()
                                        // Each entry is split on #: part 0 is the phone and part
                                        // 1, when present, the display name. Example:
                                        // "111#Shop,222" gives two items, the second without a
                                        // name.
                                        val itemPhone =
                                            listPhone[i].split("#".toRegex())
                                                .dropLastWhile { it.isEmpty() }
                                                    .toTypedArray()
                                        item.sdt = (itemPhone[0])
                                        val itemTen =
                                            listPhone[i].split("#".toRegex())
                                                .dropLastWhile { it.isEmpty() }
                                                    .toTypedArray()
                                        if (itemTen.size > 1) {
                                            item.tenHienThi =
                                                itemTen[1]
                                        }

                                        // Items are appended to listNguoiNhan, which this method
                                        // does not clear first.
                                        listNguoiNhan.add(item)
                                    }
                                }
                                nguoiNhanAdapter = TKNhanThongBaoSoDuSauQuetAdapter(
                                        this@GiaodienVNPayQR, listNguoiNhan
                                )
                                findViewById<ExpandableHeightGridView>(R.id.grid_list_tin_bao_co).adapter = nguoiNhanAdapter
                                findViewById<ExpandableHeightGridView>(R.id.grid_list_tin_bao_co).setExpanded(true)
                            } else {
                                findViewById<TextView>(R.id.tv_list_tin_bao_co).visibility = View.GONE
                            }
                        } else {
                            findViewById<TextView>(R.id.tv_list_tin_bao_co).visibility = View.GONE
                        }
                        // lsImages supplies the image references; a null or empty array hides the
                        // image section.
                        val ss: Array<String>? = resultTheCao!!.result!!.lsImages()

                        if (ss != null) {
                            if (ss.size > 0) {
                                findViewById<LinearLayout>(R.id.layout_image_type5)?.visibility = View.VISIBLE
                                dsAnhAll.addAll(ss)
                                findViewById<RecyclerView>(R.id.mRecyclerView)?.layoutManager =
                                    LinearLayoutManager(this@GiaodienVNPayQR)
                                ViewCompat.setNestedScrollingEnabled(findViewById<RecyclerView>(R.id.mRecyclerView), false)
                                val adapterImage =
                                    VerticalImageAdapter(
                                            this@GiaodienVNPayQR,
                                            false,
                                            dsAnhAll,
                                            // Shows the tapped image in the zoom view
                                            AdapterImageClickListener(this@GiaodienVNPayQR)
                                    )
                                findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter = adapterImage
                                // Entry 0 is loaded into imvZoom by kind: text containing http
                                // goes to Glide as is, text containing / is decoded from file
                                // within a 256 by 256 bound, and anything else is formatted into
                                // LINK_LOAD_IMAGE.
                                if (dsAnhAll[0].contains("http")) {
                                    val mDsAnh = dsAnhAll[0].trim().replace("=", "=")
                                    Glide.with(this@GiaodienVNPayQR).load(mDsAnh).into(findViewById<ImageView>(R.id.imvZoom))
                                } else if (dsAnhAll[0].contains("/")) {
                                    val bitmap: Bitmap? =
                                        ImageUtils.decodeSampledBitmapFromFile(dsAnhAll[0], 256, 256)
                                    findViewById<ImageView>(R.id.imvZoom).setImageBitmap(bitmap)
                                } else {
                                    val mDsAnh = String.format(NetworkRequest.LINK_LOAD_IMAGE, dsAnhAll[0]);
                                    Glide.with(this@GiaodienVNPayQR)
                                        .load(mDsAnh)
                                        .into(findViewById<ImageView>(R.id.imvZoom))
                                }
                            } else {
                                findViewById<LinearLayout>(R.id.layout_image_type5)?.visibility = View.GONE
                            }
                        } else {
                            findViewById<LinearLayout>(R.id.layout_image_type5)?.visibility = View.GONE
                        }
                    } catch (e: java.lang.Exception) {
                        // Any exception, such as a missing field behind !!, shows the error
                        // through alertSuccess.
                        val message = getString(R.string.loi_lay_thong_tin_qr)
                        alertSuccess(message)
                    }
                }

                override fun startRequest() {
                    showLoadingScreen()
                }

                override fun finishRequest() {
                    hideLoadingScreen()
                }
            })
    }

    /**
     * Loads the hospital QR invoice for [maQR] and shows its details and payment status.
     */
    fun getThongTinHoaDonQRYte(maQR: String) {
        // Every other QR layout is hidden first, so only the Cynelin layouts show while the invoice
        // loads.
        this.findViewById<LinearLayout>(R.id.layoutQRType1)?.visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.layoutQRType2)?.visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.layoutQRType3)?.visibility = View.GONE
        this.findViewById<View>(R.id.layoutQRType4)?.visibility = View.GONE
        // Both Cynelin layouts are hidden again once a response parses.
        this.findViewById<View>(R.id.layoutQRTypeCynelin)?.visibility = View.VISIBLE
        this.findViewById<View>(R.id.layoutQRTypeCynelin2)?.visibility = View.VISIBLE
        // Fetches the invoice by the URL-encoded code with a GET request.
        var urlString =
            NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/boYTe_hoaDonDatCoc/getQRYTeDetail?maQR=" + URLEncoder.encode(maQR, "UTF-8")

        NetworkRequest.callGetRequest(
            this,
            urlString,
            object : NetworkRequestListener {

                override fun onError(message: String) {
                    this@GiaodienVNPayQR.showAlertDialog(null, message)
                }

                override fun onSuccess(output: String) {
                    VMLog.d("devtag", "getThongTinSanPham: " + output)
                    try {
                        // The reply is decoded with TienIch.giaiMaDuLieu, and its result value is
                        // parsed as ObjectQRYTeDong before any view changes.
                        var s = TienIch.giaiMaDuLieu(output)
                        val json = JSONObject(s)
                        var result = json.get("result").toString()
                        resultQRYTeDong = Gson().fromJson(result, ObjectQRYTeDong::class.java)
                        this@GiaodienVNPayQR.findViewById<View>(R.id.layoutQRTypeCynelin)?.visibility =
                            View.GONE
                        this@GiaodienVNPayQR.findViewById<LinearLayout>(R.id.layoutLabelTenSPDV5).visibility =
                            View.GONE
                        this@GiaodienVNPayQR.findViewById<LinearLayout>(R.id.layout_dia_chi_type5).visibility =
                            View.GONE
                        this@GiaodienVNPayQR.findViewById<LinearLayout>(R.id.layout_ma_qr_type5).visibility =
                            View.GONE
                        this@GiaodienVNPayQR.findViewById<LinearLayout>(R.id.layout_so_luong_type5).visibility =
                            View.GONE
                        this@GiaodienVNPayQR.findViewById<View>(R.id.dividerTenSPDV5).visibility =
                            View.GONE
                        this@GiaodienVNPayQR.findViewById<View>(R.id.divider_dia_chi_type5).visibility =
                            View.GONE
                        this@GiaodienVNPayQR.findViewById<View>(R.id.divider_so_luong_type5).visibility =
                            View.GONE
                        this@GiaodienVNPayQR.findViewById<LinearLayout>(R.id.ln_promocode).visibility =
                            View.GONE
                        this@GiaodienVNPayQR.findViewById<View>(R.id.dividerExpDate).visibility =
                            View.GONE
                        this@GiaodienVNPayQR.findViewById<View>(R.id.divider_promocode).visibility =
                            View.GONE
                        this@GiaodienVNPayQR.findViewById<View>(R.id.divierUSD).visibility = View.GONE
                        this@GiaodienVNPayQR.findViewById<View>(R.id.divierUSD1).visibility = View.GONE
                        this@GiaodienVNPayQR.findViewById<View>(R.id.divider_tai_khoan_type5).visibility =
                            View.GONE
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvPhiLabel).visibility =
                            View.VISIBLE
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tu_thien_tv_phi).visibility =
                            View.VISIBLE
                        this@GiaodienVNPayQR.findViewById<EditText>(R.id.tu_thien_edt_noi_dung).visibility =
                            View.GONE
                        this@GiaodienVNPayQR.findViewById<View>(R.id.layoutQRDong).visibility =
                            View.VISIBLE
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvChuY6).visibility =
                            View.VISIBLE
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tv_list_tin_bao_co).visibility =
                            View.GONE
                        this@GiaodienVNPayQR.findViewById<View>(R.id.layoutQRTypeCynelin2)?.visibility =
                            View.GONE

                        this@GiaodienVNPayQR.findViewById<ImageView>(R.id.btn_gioithieu).visibility =
                            View.GONE

                        // Only the unpaid status keeps the pay controls; any other status hides
                        // both.
                        var chuaThanhToan =
                            resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.trangThai == CHUA_THANH_TOAN
                        if (!chuaThanhToan) {
                            this@GiaodienVNPayQR.findViewById<Button>(R.id.btnThanhToan).visibility =
                                View.GONE
                            this@GiaodienVNPayQR.findViewById<LayoutThanhToan>(R.id.layoutThanhToan).visibility =
                                View.GONE
                        }
                        if (resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.trangThai == CHUA_THANH_TOAN) {
                            this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvTrangThai6).text =
                                this@GiaodienVNPayQR.getString(R.string.title_tt_chua_tt)
                        } else if (resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.trangThai == DA_THANH_TOAN) {
                            this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvTrangThai6).text =
                                this@GiaodienVNPayQR.getString(R.string.title_tt_da_tt)
                        } else if (resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.trangThai == CHUA_HOAN_TIEN) {
                            this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvTrangThai6).text =
                                this@GiaodienVNPayQR.getString(R.string.title_tt_chua_hoan_tien)
                        } else if (resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.trangThai == DA_HOAN_TIEN) {
                            this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvTrangThai6).text =
                                this@GiaodienVNPayQR.getString(R.string.title_tt_da_hoan_tien)
                        }

                        // A positive amount is written and locked; resultQRYTeDong is already set,
                        // so the amount watcher shows the 220 đ fee.
                        if (resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien!! > 0) {
                            this@GiaodienVNPayQR.findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien).setText(
                                TienIch.fomatAmount(
                                    resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien?.toString()
                                )
                            )
                            this@GiaodienVNPayQR.findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien).hint =
                                ""
                            this@GiaodienVNPayQR.findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien).isEnabled =
                                false
                            this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvNhapSoTien6).text =
                                "- " + this@GiaodienVNPayQR.getString(R.string.title_nhap_so_tien) + ": " + TienIch.fomatAmount(
                                    resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien?.toString()
                                ) + " đ"
                        }

                        // The title is set from tenPhieu even when it is null or empty, unlike the
                        // maDonViCapQR 4 branch, which keeps the default title then.
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.giaodien_chat_actionbar_tv_tieude).text =
                            resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenPhieu
                        // linkQR must be present; a null makes !! throw into the catch.
                        linkQR = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.linkQR!!

                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvHoTen6).text =
                            this@GiaodienVNPayQR.getString(R.string.hint_ho_ten) + ": " + resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenBenhNhan
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvNgaySinh6).text =
                            this@GiaodienVNPayQR.getString(R.string.title_nam_sinh) + ": " + resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.namSinh
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvGioiTinh6).text =
                            this@GiaodienVNPayQR.getString(R.string.gioi_tinh) + " " + resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.gioiTinh
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvMaBenhNhan6).text =
                            resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.maBenhNhan
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvNoiDungTT6).text =
                            this@GiaodienVNPayQR.getString(R.string.title_noi_dung) + " " + resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.noiDung
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvMaThanhToan6).text =
                            resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.maThanhToan

                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvTenBenhVien6).text =
                            resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenBenhVien

                        if (resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenKhoaPhongKham.isNullOrBlank()) {
                            this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvKhoaPhong6).visibility =
                                View.GONE
                        } else {
                            this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvKhoaPhong6).text =
                                resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenKhoaPhongKham
                        }

                        if (resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.moTaThongTinHoanTien.isNullOrEmpty()) {
                            this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvChuY6).visibility =
                                View.GONE
                        } else {
                            this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvChuY6).text =
                                "" + resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.moTaThongTinHoanTien?.trim()
                        }


                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvNhapMaThanhToan6).text =
                            "- " + this@GiaodienVNPayQR.getString(R.string.title_noi_dung_ghi) + ": " + resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.maThanhToan


                    } catch (e: Exception) {
                        // Any failure, including a missing result key, shows the error through
                        // alertSuccess.
                        this@GiaodienVNPayQR.alertSuccess(this@GiaodienVNPayQR.getString(R.string.loi_lay_thong_tin_qr))
                    }
                }

                override fun startRequest() {
                    this@GiaodienVNPayQR.showLoadingScreen()
                }

                override fun finishRequest() {
                    this@GiaodienVNPayQR.hideLoadingScreen()
                }
            })
    }


    /**
     * Runs after initView; the handlers it sets read the lookup fields only when tapped, so they
     * see whichever results have arrived by then.
     */
    fun initEvent() {
        // btn_gioithieu toggles the language panel. Opening it shows the USD and EUR rows unless a
        // bank QR is loaded; closing hides them and resets the labels to Vietnamese without
        // changing the saved language.
        findViewById<ImageView>(R.id.btn_gioithieu)?.let {
            it.setOnClickListener {
                if (findViewById<LinearLayout>(R.id.layoutLanguage).visibility == View.GONE){
                    findViewById<LinearLayout>(R.id.layoutLanguage).visibility = View.VISIBLE
                    if (resultQRNGanHang == null){
                        findViewById<LinearLayout>(R.id.layoutSoTienEUR).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.layoutSoTienUSD).visibility = View.VISIBLE
                    }
                    findViewById<ImageView>(R.id.btn_gioithieu).setImageResource(R.drawable.ic_lan_vietnam)

                } else {
                    findViewById<LinearLayout>(R.id.layoutLanguage).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.layoutSoTienEUR).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.layoutSoTienUSD).visibility = View.GONE
                    findViewById<ImageView>(R.id.btn_gioithieu).setImageResource(R.drawable.ic_change_language)
                    changeLanguage(TEXT_LANG_VIE)
                }
            }
        }

        // Only validates the input, marking the amount field with any error.
        findViewById<Button>(R.id.btn_lay_ma_giao_dich)?.let {
            it.setOnClickListener {
                checkInput()
            }
        }

        findViewById<LayoutThanhToan>(R.id.layoutThanhToan)?.let {
            // Each callback validates with checkInput and, given a token, stores the
            // authentication state and pays with the routine matching the loaded QR, tested in
            // this order: wallet, health QR, bank QR, product, then muamaTheCao.
            it.setXacThucListener(object : LayoutThanhToan.XacThucListener {
                override fun clickVanTay(token: String) {
                    val hopLe = checkInput()
                    VMLog.d("devtag","layoutThanhToan clickVanTay : " + hopLe)
                    if (hopLe){
                        // An empty token hands control back to the layout's clickVanTay instead of
                        // paying.
                        if (token.isEmpty() == true){
                            findViewById<LayoutThanhToan>(R.id.layoutThanhToan)?.clickVanTay()
                        } else {
                            // The state is stored before the routine runs, since each routine
                            // copies these fields into its request.
                            nIndexButton = 0
                            sTokenInput = token
                            sMaOTPConfirm = ""
                            if (vivi != null){
                                chuyenTienViVi()
                            } else if (resultQRYTeDong != null){
                               thanhToanQRDong()
                            } else if (resultQRNGanHang != null){
                                thanhToanMaQRNganHang()
                            } else if (isCynelinSP) {
                                thanhToanSanPham()
                            } else {
                                muamaTheCao()
                            }
                        }
                    }
                }

                override fun clickToken(token: String) {
                    VMLog.d("devtag","layoutThanhToan clickToken : " + token)
                    if (checkInput()){
                        if (token.isEmpty() == false) {
                            nIndexButton = 0
                            sTokenInput = token
                            sMaOTPConfirm = ""
                            if (vivi != null){
                                chuyenTienViVi()
                            } else if (resultQRYTeDong != null){
                                thanhToanQRDong()
                            } else if (resultQRNGanHang != null){
                                thanhToanMaQRNganHang()
                            } else if (isCynelinSP) {
                                thanhToanSanPham()
                            } else {
                                muamaTheCao()
                            }
                        } else {
                            // An empty token hands control back to the layout's clickToken.
                            findViewById<LayoutThanhToan>(R.id.layoutThanhToan)?.clickToken()
                        }
                    }
                }

                override fun clickSimCA(token : String) {
                    VMLog.d("devtag","layoutThanhToan clickPKI : " + token)
                    if (checkInput()){
                        if (token.isEmpty() == false) {
                            // SIM CA sets type 4 and clears sTokenInput rather than storing the
                            // given token.
                            nIndexButton = 4
                            sMaOTPConfirm = ""
                            sTokenInput = ""
                            if (vivi != null){
                                chuyenTienViVi()
                            } else if (resultQRYTeDong != null){
                                thanhToanQRDong()
                            } else if (resultQRNGanHang != null){
                                thanhToanMaQRNganHang()
                            } else if (isCynelinSP) {
                                thanhToanSanPham()
                            } else {
                                muamaTheCao()
                            }
                        } else {
                            findViewById<LayoutThanhToan>(R.id.layoutThanhToan)?.clickSIMCA()
                        }
                    }
                }

                override fun clickSMS(sms : String) {
                    VMLog.d("devtag","layoutThanhToan clickSMS : " + sms)
                    if (checkInput()){
                        // SMS only records type 1 after validation; no payment starts from this
                        // callback.
                        nIndexButton = 1
                    }
                }

                override fun clickPKI(mPKI : String) {
                    VMLog.d("devtag","layoutThanhToan clickPKI : " + mPKI)
                    // PKI only runs the validation.
                    checkInput()
                }

                override fun clickKhuonMat(token : String) {
                    VMLog.d("devtag","layoutThanhToan clickKhuonMat : " + token)
                    if (checkInput()){
                        // An empty token from the face callback also goes to the layout's
                        // clickVanTay.
                        if (token.isEmpty() == true){
                            findViewById<LayoutThanhToan>(R.id.layoutThanhToan)?.clickVanTay()
                        } else {
                            nIndexButton = 0
                            sTokenInput = token
                            sMaOTPConfirm = ""
                            if (vivi != null){
                                chuyenTienViVi()
                            } else if (resultQRYTeDong != null){
                                thanhToanQRDong()
                            } else if (resultQRNGanHang != null){
                                thanhToanMaQRNganHang()
                            } else if (isCynelinSP) {
                                thanhToanSanPham()
                            } else {
                                muamaTheCao()
                            }
                        }
                    }
                }
            })
        }

        // initVanTay(true) is called after the listener is attached.
        findViewById<LayoutThanhToan>(R.id.layoutThanhToan)?.initVanTay(true)
    }

    /**
     * Fetches the wallet balance for accountInfor.id, stores amount, promotionTotal and
     * promotionStatus in DataFinal.accountInfor and shows it. Every call in this class passes an
     * empty sThanhCong.
     */
    private fun ketNoiLaySoDuTaiKhoan(sThanhCong: String) {
        if (DataFinal.accountInfor != null
            && DataFinal.accountInfor?.id != null
            && DataFinal.accountInfor?.id != null) {
            NetworkRequest.callGetRequest(this@GiaodienVNPayQR,
                NetworkRequest.ROOT_URL + "getAmount?id=" + DataFinal.accountInfor?.id,
                object : NetworkRequestListener {
                    override fun onError(error: String) {
                        showAlertDialog(null, error)
                    }

                    override fun onSuccess(data: String) {
                        // A non-empty sThanhCong is shown through alertSuccess as soon as the
                        // reply arrives, before it is parsed.
                        if (sThanhCong.isNotEmpty()){
                            alertSuccess(sThanhCong)
                        }
                        try {
                            VMLog.e(TAG, "onComplete : ketNoiLaySoDuTaiKhoan : data : " + data.toString())
                            val result = Gson().fromJson(
                                data.toString(),
                                TransferMoneyActivity.AmountResult::class.java
                            )
                            // Only msgCode 1 updates anything; other codes and parse failures
                            // leave the screen unchanged.
                            if (result.msgCode == 1){
                                findViewById<TextView>(R.id.tvSoDuVi).visibility = View.VISIBLE
                                if (result.result?.amount != null){
                                    DataFinal.accountInfor.amount = result.result?.amount!!
                                    DataFinal.accountInfor.promotionTotal = result.result?.promotionTotal!!
                                    if (DataFinal.accountInfor != null){
                                        DataFinal.accountInfor.promotionStatus = result.result?.promotionStatus!!
                                    }
                                }
                                // The balance is rounded to whole đ before formatting.
                                findViewById<TextView>(R.id.tvSoDuVi).text = getString(R.string.title_so_du) + ": " + TienIch.fomatAmount(Math.round(DataFinal.accountInfor.amount).toString()) + " đ"
                                // A health QR whose amount exceeds the balance shows btnThanhToan
                                // instead of the payment layout; every other case, including no
                                // result yet, shows the payment layout. Example: amount 500,000
                                // with balance 200,000 shows the button.
                                if (resultQRYTeDong != null && resultQRYTeDong?.itemThongTinHienThiQRYTeDong != null
                                        && resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien != null
                                        && resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien!! > DataFinal.accountInfor.amount){
                                    findViewById<Button>(R.id.btnThanhToan).visibility = View.VISIBLE
                                    findViewById<LayoutThanhToan>(R.id.layoutThanhToan).visibility = View.GONE
                                    // After a login started from onDangNhapHoacNapTien, a still
                                    // short balance shows the top-up dialog once.
                                    if (checkLogin){
                                        showDialogNapTien()
                                        checkLogin = false
                                    }
                                } else {
                                    findViewById<Button>(R.id.btnThanhToan).visibility = View.GONE
                                    findViewById<LayoutThanhToan>(R.id.layoutThanhToan).visibility = View.VISIBLE
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }

                    override fun startRequest() {
                        showLoadingScreen()
                    }

                    override fun finishRequest() {
                        hideLoadingScreen()
                    }
                })
        }
    }

    /**
     * Tells the user the wallet lacks funds; the positive button opens DialogHuongDanNapTien and
     * the negative one only closes the dialog.
     */
    internal fun showDialogNapTien(){
        val dialogBuilder = android.app.AlertDialog.Builder(this)
        dialogBuilder
            .setCancelable(true)
            .setMessage(getString(R.string.title_vi_ko_du_tien))
            .setPositiveButton(getString(R.string.title_xem_cach_nap_tien)) { _, _ ->
                DialogHuongDanNapTien({ _ -> }, 0).show(supportFragmentManager, "nt")
            }
            .setNegativeButton(getString(R.string.neutral_button_label)) { di, i -> }
        val alertDialog = dialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Validates the typed amount, setting an error on the field and showing a toast for each
     * failed rule, and returns whether all rules passed. Several toasts can show from one call.
     */
    private fun checkInput(): Boolean {
        var check = true
        // A health QR skips every check; its amount field is filled and disabled by the lookup
        // when positive.
        if (resultQRYTeDong != null) {
            return true
        }
        // Bank QR rules: the field has text, the amount is above 0, amount plus 220 stays below
        // the balance, and the amount is at most 300,000,000 đ.
        if (resultQRNGanHang != null) {
            if (findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.getText().toString()
                    .trim().isEmpty()
            ) {
                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                    ?.setError(getString(R.string.vui_long_nhap_so_tien))
                Toast.makeText(this, getString(R.string.vui_long_nhap_so_tien), Toast.LENGTH_SHORT)
                    .show()
                check = false
            } else {
                val value = if (findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.getText()
                        .toString().trim().isNotEmpty()
                ) {
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.getText()
                        .toString()
                        .replace("\\D".toRegex(), "")
                        .toDouble()
                } else
                    0.0
                // Each failed rule sets check false without returning early, so later rules in
                // other blocks still run.
                if (value <= 0) {
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.setError(getString(R.string.so_tien_thanh_toan_phai_lon_hon) + " 0 đ.")
                    Toast.makeText(
                        this, getString(R.string.so_tien_thanh_toan_phai_lon_hon) + " 0 đ.",
                        Toast.LENGTH_SHORT
                    ).show()
                    check = false
                } else if (value + 220 >= DataFinal.accountInfor.amount) {
                    // With a balance of 50,000, an amount of 49,800 gives 49,800 + 220 = 50,020 ≥
                    // 50,000 and is rejected.
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.setError(getString(R.string.so_tien_thanh_toan_phai_nho_hon_so_du))
                    Toast.makeText(
                        this,
                        getString(R.string.so_tien_thanh_toan_phai_nho_hon_so_du),
                        Toast.LENGTH_SHORT
                    ).show()
                    check = false
                } else if (value > 300000000) {
                    //số tiền chuyển đi phải nhỏ hơn 300tr
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.setError(getString(R.string.so_tien_chuyen_di_phai_nho_hon) + " 300.000.000 đ.")
                    Toast.makeText(
                        this,
                        getString(R.string.so_tien_chuyen_di_phai_nho_hon) + " 300.000.000 đ.",
                        Toast.LENGTH_SHORT
                    ).show()
                    check = false
                }
            }
        } else {
            // The other QR types share the first three rules but have no upper cap.
            if (findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.getText().toString()
                    .trim().isEmpty()
            ) {
                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                    ?.setError(getString(R.string.vui_long_nhap_so_tien))
                Toast.makeText(this, getString(R.string.vui_long_nhap_so_tien), Toast.LENGTH_SHORT)
                    .show()
                check = false
            } else {
                val value = if (findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.getText()
                        .toString().trim().isNotEmpty()
                ) {
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.getText()
                        .toString()
                        .replace("\\D".toRegex(), "")
                        .toDouble()
                } else
                    0.0
                if (value <= 0) {
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.setError(getString(R.string.so_tien_thanh_toan_phai_lon_hon) + " 0 đ.")
                    Toast.makeText(
                        this, getString(R.string.so_tien_thanh_toan_phai_lon_hon) + " 0 đ.",
                        Toast.LENGTH_SHORT
                    ).show()
                    check = false
                } else if (value + 220 >= DataFinal.accountInfor.amount) {
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.setError(getString(R.string.so_tien_thanh_toan_phai_nho_hon_so_du))
                    Toast.makeText(
                        this,
                        getString(R.string.so_tien_thanh_toan_phai_nho_hon_so_du),
                        Toast.LENGTH_SHORT
                    ).show()
                    check = false
                }
            }
            // resultTheCao is null for resultVnpayQR and wallet codes, so they also get this
            // 10.000 đ minimum. Example: 9,500 fails, and an empty field reads as 0 and fails here
            // too, adding a second toast.
            if (this.resultTheCao?.result?.idViCynelinNhanThanhToan.isNullOrEmpty()) {
                // without a receiving wallet the amount must be at least 10.000 đ
                var bLonHon10000 = true
                var value = 0.0
                if (findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.getText().toString()
                        .trim().isNotEmpty()
                ) {
                    value = findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.getText()
                        .toString()
                        .replace("\\D".toRegex(), "")
                        .toDouble()
                }
                if (value < 10000) {
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
                        ?.setError(getString(R.string.so_tien_thanh_toan_phai_lon_hon) + " 10.000 đ.")
                    Toast.makeText(
                        this, getString(R.string.so_tien_thanh_toan_phai_lon_hon) + " 10.000 đ.",
                        Toast.LENGTH_SHORT
                    ).show()
                    bLonHon10000 = false
                }
                // The and keeps any failure from the checks above.
                check = check and bLonHon10000
            }
        }
        return check
    }

    /**
     * Pays a resultVnpayQR code with the stored authentication state, the lookup's maGiaoDich, the
     * promotion code, the note and the amount, then shows the server message in the saved
     * language.
     */
    fun muamaTheCao() {
        VMLog.d("hungkm", "layoutThanhToan muamaTheCao :")
        // Validation repeats here; when called from a LayoutThanhToan callback it has already
        // passed once on the same field values.
        if (!checkInput())
            return
        val muamavnpayqr = ObjectThanhToanVNPayQR()
        muamavnpayqr.otpConfirm = this.sMaOTPConfirm
        muamavnpayqr.token = this.sTokenInput
        muamavnpayqr.appId = GMCUtil.APP_ID
        // nIndexButton, sTokenInput and sMaOTPConfirm must be set by the caller first.
        muamavnpayqr.typeAuthenticate = this.nIndexButton
        muamavnpayqr.user = DataFinal.accountInfor.id
        if (!TienIch.bCaNhan) {
            muamavnpayqr.user = DataFinal.accountInfor.walletLogin
        }
        // maGiaoDich comes from the lookup result, not from maQR.
        muamavnpayqr.maGiaoDich = this.resultVnpayQR?.maGiaoDich
        muamavnpayqr.promotionCode =
            findViewById<EditTextEx>(R.id.tu_thien_edt_promocode)?.getText().toString().trim()
        muamavnpayqr.noiDung =
            findViewById<EditText>(R.id.tu_thien_edt_noi_dung)?.text.toString().trim()
        // The amount is the field with non-digits stripped, so "75.000" is sent as 75000.0.
        muamavnpayqr.soTienThanhToan =
            findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.text.toString().replace("\\D".toRegex(), "")
                .toDouble()
        VMLog.d("hungkm", "thanh toan vnpay qr in put")
        NetworkRequest.callPostRequest(
            this,
            NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/QRVietNam/thanhToanVNPayQR",
            muamavnpayqr.toString(),
            object : NetworkRequestListener {
                override fun onSuccess(data: String) {
                    val strResult = TienIch.giaiMaDuLieu(data)!!
                    VMLog.d("hungkm", "data mua vnpay: $strResult")
                    try {
                        val result = Gson().fromJson(strResult, MessResult::class.java)
                        // Language 0 shows msgContent. Any other language prefers msgContent_en
                        // and falls back to fixed English text, with a separate fallback for
                        // msgCode 25.
                        if (mPrefs.getInt("language", 0) == 0) {
                            // dung lang Việt
                            if (result.msgCode == 1) {
                                //success
                                alertSuccess(result.msgContent)
                            } else {
                                showAlertDialog(null, result.msgContent)
                            }
                        } else {
                            // dung language Anh
                            if (result.msgCode == 1) {
                                if (result.msgContent_en != null && result.msgContent_en.isNotEmpty()) {
                                    alertSuccess(result.msgContent_en)
                                } else {
                                    alertSuccess("Processing transactions")
                                }
                            } else {
                                if (result.msgCode == 25) {
                                    //xac thuc token khong dung
                                    if (result.msgContent_en != null && result.msgContent_en.isNotEmpty()) {
                                        showAlertDialog(null, result.msgContent_en)
                                    } else {
                                        showAlertDialog(null, "Token does not match")
                                    }
                                } else {
                                    if (result.msgContent_en != null && result.msgContent_en.isNotEmpty()) {
                                        showAlertDialog(null, result.msgContent_en)
                                    } else {
                                        showAlertDialog(
                                            null,
                                            getString(R.string.giao_dich_khong_thanh_cong)
                                        )
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        showAlertDialog(null, getString(R.string.giao_dich_khong_thanh_cong))
                    }

                }

                override fun onError(error: String) {
                    showAlertDialog(null, error)
                }

                override fun startRequest() {
                    showLoadingScreen()
                }

                override fun finishRequest() {
                    hideLoadingScreen()
                }
            })
    }

    /**
     * Pays a product QR from the wallet; it runs only when checkInput passes and a product result
     * is loaded.
     */
    fun thanhToanSanPham() {
        if(checkInput() && resultTheCao != null) {
            val thanhToan = GiaodienThanhToanCynelinQR.ObjectThanhToanTuVi()
            //Nhung token
            thanhToan.token = sTokenInput
            thanhToan.otpConfirm = sMaOTPConfirm
            thanhToan.typeAuthenticate = nIndexButton
            thanhToan.appId = GMCUtil.APP_ID
            thanhToan.loaiHinhThanhToan = 0
            // maDonViThanhToan is maDaiLy followed directly by tkNhanTien, with no separator
            // between them.
            thanhToan.maDonViThanhToan = resultTheCao?.result?.maDaiLy + resultTheCao?.result?.tkNhanTien
            thanhToan.soTien = Regex("\\D").replace(findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.text.toString(), "").toDouble()
            thanhToan.maDonHang = resultTheCao?.result?.maGiaoDich
            thanhToan.noiDung = findViewById<EditText>(R.id.tu_thien_edt_noi_dung)?.text.toString().trim()
            // The paying wallet is the account id for a personal account; otherwise walletLogin
            // pays and the account id goes into companyCode.
            thanhToan.idViThanhToan = DataFinal.accountInfor.id
            if(!TienIch.bCaNhan){
                thanhToan.idViThanhToan = DataFinal.accountInfor.walletLogin
            }
            if(!TienIch.bCaNhan){
                thanhToan.companyCode = DataFinal.accountInfor.id
            }
            thanhToan.tenSP = resultTheCao?.result?.ten
            thanhToan.soNgayTamGiu = 0
            thanhToan.keySave = "KEY_SAVE_PLACEHOLDER"
            thanhToan.objectInputCuaDichVuCong = ""
            VMLog.d(TAG, "input thanh toan san pham : $thanhToan")
            NetworkRequest.callPostRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/paymentGateway/paymentCynelinPort", thanhToan.toString(), object : NetworkRequestListener {
                override fun onError(error: String) {
                    showAlertDialog(null, error)
                }
                override fun onSuccess(data: String) {
                    val dataPost = TienIch.giaiMaDuLieu(data)
                    try {
                        val messResult = Gson().fromJson(dataPost, MessResult::class.java)
                        // msgCode 1 shows the success text through alertSuccess; any other code
                        // shows the server's msgContent.
                        if (messResult.msgCode == 1) {
                            alertSuccess(getString(R.string.title_tt_thanh_cong))
                        } else {
                            showAlertDialog(null, messResult.msgContent)
                        }
                    } catch (e: Exception) {
                        showAlertDialog(null, getString(R.string.giao_dich_khong_thanh_cong))
                    }
                }
                override fun startRequest() {
                    showLoadingScreen()
                }
                override fun finishRequest() {
                    hideLoadingScreen()
                }
            })
        }
    }




    /**
     * Pays a bank account QR with the account data from the lookup, including dataCheck, and the
     * typed amount; the password from onActivityResult arrives here as sTokenInput.
     */
    fun thanhToanMaQRNganHang(){
        if(checkInput() && resultQRNGanHang != null) {
            val thanhToan = GiaodienThanhToanCynelinQR.ObjectThanhToanQRNganHang()
            //Nhung token
            thanhToan.token = sTokenInput
            thanhToan.otpConfirm = sMaOTPConfirm
            thanhToan.typeAuthenticate = nIndexButton
            thanhToan.appId = GMCUtil.APP_ID
            thanhToan.maNganHang = resultQRNGanHang?.maNganHang
            thanhToan.stk = resultQRNGanHang?.stk
            thanhToan.tenTK = resultQRNGanHang?.tenTK
            thanhToan.dataCheck = resultQRNGanHang?.dataCheck
            // user is the account id here, without the walletLogin switch the other wallet
            // routines use.
            thanhToan.user = DataFinal.accountInfor.id
            thanhToan.noiDung = findViewById<EditText>(R.id.tu_thien_edt_noi_dung)?.text.toString().trim()
            thanhToan.soTienThanhToan = Regex("\\D").replace(findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.text.toString(), "").toDouble()
            VMLog.d(TAG, "input thanhToanMaQRNganHang : $thanhToan")
            NetworkRequest.callPostRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/QRVietNam/thanhToanQRNganHang", thanhToan.toString(), object : NetworkRequestListener {
                override fun onError(error: String) {
                    showAlertDialog(null, error)
                }
                override fun onSuccess(data: String) {
                    val dataPost = TienIch.giaiMaDuLieu(data)
                    try {
                        val messResult = Gson().fromJson(dataPost, MessResult::class.java)
                        if (messResult.msgCode == 1) {
                            alertSuccess(getString(R.string.title_tt_thanh_cong))
                        } else {
                            showAlertDialog(null, messResult.msgContent)
                        }
                    } catch (e: Exception) {
                        showAlertDialog(null, getString(R.string.giao_dich_khong_thanh_cong))
                    }
                }
                override fun startRequest() {
                    showLoadingScreen()
                }
                override fun finishRequest() {
                    hideLoadingScreen()
                }
            })
        }

    }

    /**
     * Sends money from the user's wallet to the wallet QR loaded by getThongTinViVi.
     */
    fun chuyenTienViVi(){
        if(checkInput() && vivi != null) {
            val thanhToan = ObjectThanhToanQRViVi()
            //Nhung token
            thanhToan.token = sTokenInput
            thanhToan.otpConfirm = sMaOTPConfirm
            thanhToan.typeAuthenticate = nIndexButton
            thanhToan.appId = GMCUtil.APP_ID
            thanhToan.idViThanhToan = DataFinal.accountInfor.id
            if(!TienIch.bCaNhan){
                thanhToan.idViThanhToan = DataFinal.accountInfor.walletLogin
            }
            // The target is identified by vivi.maGiaoDich; giauViChuyen keeps its default 0.
            thanhToan.maQRViThanhToan = vivi?.maGiaoDich
            thanhToan.noiDung = findViewById<EditText>(R.id.tu_thien_edt_noi_dung)?.text.toString().trim()
            thanhToan.soTien = Regex("\\D").replace(findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.text.toString(), "").toDouble()
            VMLog.d(TAG, "input chuyenTienViVi : $thanhToan")
            NetworkRequest.callPostRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/account/thanhToanQR", thanhToan.toString(), object : NetworkRequestListener {
                override fun onError(error: String) {
                    showAlertDialog(null, error)
                }
                override fun onSuccess(data: String) {
                    val dataPost = TienIch.giaiMaDuLieu(data)
                    try {

                        val messResult = Gson().fromJson(dataPost, MessResult::class.java)
                        if (messResult.msgCode == 1) {
                            alertSuccess(getString(R.string.title_tt_thanh_cong))

                        } else {
                            showAlertDialog(null, messResult.msgContent)
                        }
                    } catch (e: Exception) {
                        showAlertDialog(null, getString(R.string.giao_dich_khong_thanh_cong))
                    }
                }
                override fun startRequest() {
                    showLoadingScreen()
                }
                override fun finishRequest() {
                    hideLoadingScreen()
                }
            })
        }
    }

    /**
     * Pays a health invoice by its maThanhToan, sending the invoice's own noiDung rather than the
     * note field.
     */
    fun thanhToanQRDong(){

        // checkInput returns true at once for a health QR, so only the null test can stop this
        // call.
        if(checkInput() && resultQRYTeDong != null) {
            val thanhToan = ObjectThanhToanQRDong()
            //Nhung token
            thanhToan.token = sTokenInput
            thanhToan.otpConfirm = sMaOTPConfirm
            thanhToan.typeAuthenticate = nIndexButton
            thanhToan.appId = GMCUtil.APP_ID
            thanhToan.soHoaDon = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.maThanhToan
            // The user is phoneAuthenticate here, not the account id or walletLogin.
            thanhToan.user = DataFinal.accountInfor.phoneAuthenticate
            thanhToan.noiDung = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.noiDung
            thanhToan.soTienThanhToan = Regex("\\D").replace(findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.text.toString(), "").toDouble()
            VMLog.d(TAG, "input thanhToanQRDong : $thanhToan")
            NetworkRequest.callPostRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/QRVietNam/thanhToanQRyTe", thanhToan.toString(), object : NetworkRequestListener {
                override fun onError(error: String) {
                    showAlertDialog(null, error)
                }
                override fun onSuccess(data: String) {
                    val dataPost = TienIch.giaiMaDuLieu(data)
                    try {

                        val messResult = Gson().fromJson(dataPost, MessResult::class.java)
                        if (messResult.msgCode == 1) {
                            alertSuccess(getString(R.string.title_tt_thanh_cong))

                        } else {
                            showAlertDialog(null, messResult.msgContent)
                        }
                    } catch (e: Exception) {
                        showAlertDialog(null, getString(R.string.giao_dich_khong_thanh_cong))
                    }
                }
                override fun startRequest() {
                    showLoadingScreen()
                }
                override fun finishRequest() {
                    hideLoadingScreen()
                }
            })
        }
    }

    // Nút thanh toán (hiện khi chưa đăng nhập hoặc ví không đủ tiền): xác nhận số tiền và phí,
    // rồi đăng nhập hoặc nạp tiền như onDangNhapHoacNapTien
    private fun onAcceptCharges(chiTiet: ChiTiet, soTien: Double, soLuong: Int = 1, typeProcess: String = "") {
        // chiTiet feeds only the fee and this log line; the confirmation text uses soTien ×
        // soLuong.
        VMLog.d(TAG, "onAcceptCharges $typeProcess : $chiTiet")
        // A positive phi, as the health branches compute, wins over the fee label. Example: soTien
        // 25000, soLuong 3 and phi 0 show 75000 with the fee text on screen.
        val phi = if (chiTiet.phi > 0) TienIch.fomatAmount("" + chiTiet.phi) + " đ"
                  else findViewById<TextView>(R.id.tu_thien_tv_phi)?.text.toString()
        showConfirmLoginAlertDialog(this, getString(R.string.title_xac_nhan_thanh_toan_qr, TienIch.fomatAmount("" + soTien * soLuong), phi),
            getString(R.string.title_dong_y_qr), getString(R.string.title_huy_qr)) { _, _ -> onDangNhapHoacNapTien(findViewById(R.id.btnThanhToan)) }
    }

    /**
     * Shows sThanhCong in the app's AlertDialog, created with a callback that calls onBackPressed;
     * error messages routed here use the same dialog.
     */
    private fun alertSuccess(sThanhCong : String){
        AlertDialog(sThanhCong) {
            onBackPressed()
        }.show(supportFragmentManager, "alertSuccess")
    }


    /**
     * Routes results by request code; each branch checks its own result code, if any.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 12345 refreshes the balance unless TienIch.bThayDoi is set; its result code
        // is not checked.
        if (requestCode == 12345){
            if (DataFinal.accountInfor != null && !TienIch.bThayDoi) {
                ketNoiLaySoDuTaiKhoan("")
            }
        }else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // Mật khẩu nhập ở GiaodienNhapMatKhauMaQRNganHang xác thực thanh toán QR ngân hàng
            nIndexButton = 0
            sMaOTPConfirm = ""
            // The password returned in the matKhau extra is sent as the token with type 0; a
            // missing extra becomes an empty string.
            sTokenInput = data?.getStringExtra("matKhau") ?: ""
            thanhToanMaQRNganHang()
        }else if (requestCode == MA_KM_RESULT_CODE) {
                // Only an accepted result changes the promotion field.
                if (resultCode == Activity.RESULT_OK) {
                    var result: String? = null
                    if (data != null) {
                        result = data.extras?.getString(MA_KM_RESULT_DATA)
                    }
                    // The extra must hold ObjectMaKMVNPay JSON; only its maKM goes into the
                    // promotion field.
                    val maKMObj = Gson().fromJson(result, ObjectMaKMVNPay::class.java)
                    findViewById<EditTextEx>(R.id.tu_thien_edt_promocode)?.setText(maKMObj.maKM)
                }
            }
    }

    /**
     * Derives a display type from a ChiTiet; the tests run in a fixed order and the first match
     * returns.
     */
    fun gettypeQRShow(chiTiet: ChiTiet): Int {
        // Picks the QR display type from the expiry date, then from the bill number
        if (chiTiet.expDate != null) {
            // An expiry longer than five characters decides first: one starting with 0000 gives 3,
            // any other gives 4. Example: "0000123456" gives 3.
            if (chiTiet.expDate?.length!! > 5) {
                return if (chiTiet.expDate?.startsWith("0000")!!) {
                    3
                } else {
                    4
                }
            }
        }
        // Otherwise a bill number longer than two characters that is not the text null, in any
        // case, gives 1, and everything else gives 2.
        if (chiTiet.billNumber != null) {
            if (chiTiet.billNumber?.length!! > 2) {
                if (!chiTiet.billNumber?.equals("null", ignoreCase = true)!!) {
                    return 1
                }
            }
        }

        return 2
    }

    /**
     * Mirrors the chiTiet object of the lookup result, filled by Gson, and also serves as the
     * argument of onAcceptCharges; toString returns its JSON.
     */
    inner class ChiTiet {

        /**
         * Service fee in đ; only the long constructor sets it, and onAcceptCharges shows it when
         * positive.
         */
        var phi: Double = 0.0

        /**
         * Empty form used by btnThanhToan when no lookup result exists, so phi stays 0.
         */
        constructor()

        // Dạng mà nút thanh toán (initView) tạo cho onAcceptCharges; phi là phí dịch vụ
        constructor(payLoad: String?, merchantCode: String?, typeQRShow: String?, billNumber: String?, referenceID: String?,
                    customerID: String?, tyGiaUSD: Double, tyGiaEUR: Double, consumerData: String?, countryCode: String?,
                    pointOIMethod: String?, ccy: String?, loiNhuan: Double, phi: Double) {
            // typeQRShow arrives as text: "1" gives 1, and null or non-numeric text gives 0.
            this.payLoad = payLoad; this.merchantCode = merchantCode; this.typeQRShow = typeQRShow?.toIntOrNull() ?: 0
            this.billNumber = billNumber; this.referenceID = referenceID; this.customerID = customerID
            this.tyGiaUSD = tyGiaUSD; this.tyGiaEUR = tyGiaEUR; this.consumerData = consumerData
            this.countryCode = countryCode; this.pointOIMethod = pointOIMethod; this.ccy = ccy
            this.phi = phi
        }

        var payLoad: String? = null
        var expDate: String? = null
        var billNumber: String? = null
        var referenceID: String? = null
        var addtionalData: String? = null
        var amount: String? = null
        var customerID: String? = null
        var crc16: String? = null
        var tyGiaUSD: Double = 0.toDouble()
        var tyGiaEUR: Double = 0.toDouble()
        var typeQRShow: Int = 0
        var countryCode: String? = null
        var consumerData: String? = null
        var ccy: String? = null
        var merchantCC: String? = null
        var purpose: String? = null
        var merchantCode: String? = null
        var merchantName: String? = null
        var merchantCity: String? = null
        var masterMerchant: String? = null
        var storeID: String? = null
        var terminalID: String? = null
        var pinCode: String? = null
        var pointOIMethod: String? = null

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Shape of the lookup's result object; maGiaoDich is sent back by muamaTheCao, and chiTiet
     * drives the layouts and the amount.
     */
    internal inner class ObjectResultVnpayQR {

        var maGiaoDich: String? = null
        var maDonViCapQR: Int = 0
        var chiTiet: ChiTiet? = null


        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Lookup request body; VMApp is serialized as the string "1", while the payment bodies send
     * the number 1.
     */
    internal inner class ObjectTraCuuVNPayQR {
        var VMApp: String = "1"
        var dataQR: String? = null
        var appId: Int = 0
        var user: String? = null

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }
    /**
     * Request body for thanhToanVNPayQR, built by muamaTheCao.
     */
    internal inner class ObjectThanhToanVNPayQR {


        var VMApp: Int = 1
        var user: String? = null
        var token: String? = null
        var maGiaoDich: String? = null
        var noiDung: String? = null
        var soTienThanhToan: Double = 0.toDouble()
        var typeAuthenticate: Int? = null
        var appId: Int? = null
        var otpConfirm: String? = null
        var promotionCode: String? = null

        /**
         * Gson leaves null fields out of the JSON by default, so unset fields are not sent.
         */
        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }

    }

    /**
     * Bank account QR read from chiTiet in the maDonViCapQR 3 branch; amount decides whether the
     * amount field is locked, and maNganHang, stk, tenTK and dataCheck are sent back by
     * thanhToanMaQRNganHang.
     */
    inner class ObjectQRNganHang {
        var stk: String? = null
        var tenTK: String? = null
        var soTienThanhToan: Double = 0.toDouble()
        var amount: Double = 0.toDouble()
        var timeCreate: Long? = null
        var timeThanhToan: Long? = null
        var trangThai: Int? = null
        var maNganHang: String? = null
        var dataCheck: String? = null
        var kieuXacThuc: Int? = null
        var donViXacThuc: Int? = null
        var VMApp: Int? = null

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }



    // QR được cấu trúc ở đây
    class ObjectQRYTeDong {
        /**
         * Gson fills this from a health QR reply. thongTinDinhDanh, maDaiLy and
         * chiTiet.noiDungThanhToan feed the btnThanhToan request, and itemThongTinHienThiQRYTeDong
         * drives the screen.
         */
        var phienBan: String? = null
        var phuongThucKhoiTao: String? = null
        var phanLoaiQR: String? = null
        var thongTinDinhDanh: String? = null
        var maDanhMucDVCNTT: String? = null
        var maTienTe: String? = null
        var soTienGiaoDich: Double = 0.0
        var maQuocGia: String? = null
        var tenDVCNTT: String? = null
        var thanhPho: String? = null
        var maBuuDien: String? = null
        var maDaiLy: String? = null
        var loaiHinhThanhToan: Int = 1
        var timeEdit: Long = 0
        var timeCreate: Long = 0
        var thongTinBoSung: String? = null
        var crc: String? = null
        var thongTinChongLamGia: String? = null
        var chiTiet: QRAddtionalQRYTE? = null
        var itemThongTinHienThiQRYTeDong: ItemThongTinHienThiQRYTeDong? = null
        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }
    /**
     * In this class only noiDungThanhToan is read, as the message of the btnThanhToan health
     * request.
     */
    class QRAddtionalQRYTE {
        // Số hóa đơn
        var soHoaDon: String? = null

        // Mã điểm thu
        var maDiemThu: String? = null
        // Tên điểm thu
        var tenDiemThu: String? = null
        // Nội dung thanh toán
        var noiDungThanhToan: String? = null
        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }
    // Tạo để di chuyển – truyền dữ liệu
    inner class ItemThongTinHienThiQRYTeDong {
        // Tên phiếu
        var tenPhieu: String? = null

        // Tên bệnh viện để hiển thị
        var tenBenhVien: String? = null

        // Tên khoa phòng khám để hiển thị
        var tenKhoaPhongKham: String? = null

        // Mã bệnh nhân
        var maBenhNhan: String? = null

        /**
         * Sent as noiDung by thanhToanQRDong and shown in tvNoiDungTT6.
         */
        var noiDung: String? = null

        /**
         * Sent as soHoaDon by thanhToanQRDong and shown in tvMaThanhToan6 and tvNhapMaThanhToan6.
         */
        var maThanhToan: String? = null

        // Link QR
        var linkQR: String? = null

        // Số tiền
        var soTien: Double = 0.0

        // Thông tin hoàn trả
        var moTaThongTinHoanTien: String? = null

        var tenBenhNhan: String? = null
        var namSinh: Int? = null
        var gioiTinh: String? = null
        /**
         * Compared with the status constants at the top of the activity to pick the status text
         * and the visibility of the pay controls.
         */
        var trangThai: Int? =
            0




        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    // Tạo cấu trúc hứng dữ liệu khi thanh toán
    class ObjectThanhToanQRDong {
        /**
         * Request body for thanhToanQRyTe, filled by thanhToanQRDong.
         */
        var token: String? = null
        var otpConfirm: String? = null
        var typeAuthenticate: Int? = null
        var appId: Int? = null
        // Mặc định đây là app Cynelin gọi
        var VMApp: Int = 1
        var user: String? = null
        var noiDung: String? = null

        // Số tiền
        var soTienThanhToan: Double = 0.0

        // Số hóa đơn
        var soHoaDon: String? = null

        override fun toString(): String {
            val gson = Gson()
        return gson.toJson(this)
        }
    }



    inner class QRViVi {
        /**
         * Wallet QR from getThongTinViVi: maGiaoDich is shown and sent back as maQRViThanhToan,
         * linkQR feeds the zoom dialog, and nameAlias and avatar fill the header.
         */
        var maGiaoDich: String? = null
        var idVi: String? = null
        var linkQR: String? = null
        var thoiGian: Long = 0L
        var nameAlias: String? = null
        var avatar: String? = null
        var hienThiNoiDungThanhToanQR: Int = 0

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    inner class ObjectThanhToanQRViVi {
        /**
         * Request body for the wallet QR payment, filled by chuyenTienViVi.
         */
        var idViThanhToan: String? = null
        var token: String? = null
        var otpConfirm: String? = null
        var typeAuthenticate: Int = 0
        var appId: Int = 0
        // Mặc định đây là app Cynelin gọi
        var VMApp: Int = 1
        var maQRViThanhToan: String? = null
        // Số tiền giao dich
        var soTien: Double = 0.0
        var giauViChuyen: Int = 0
        var noiDung: String? = null

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

}
