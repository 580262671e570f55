package com.cynelin.vivimass.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.adapter.TKNhanThongBaoSoDuSauQuetAdapter
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.model.ObjectItemChuyenTienAnDanh
import com.cynelin.vivimass.widget.EditTextEx

class GiaodienVNPayQR : BaseActivity() {

    /**
     * These are payment status codes, and each value must stay distinct.
     */
    val CHUA_THANH_TOAN = 0
    val DA_HUY = -1
    val DA_THANH_TOAN = 1
    val DA_HOAN_TIEN = 2
    val CHUA_HOAN_TIEN = 3
    private val oldParam = ""
    private var oldMaGD = ""
    private val listNguoiNhan = arrayListOf<ObjectItemChuyenTienAnDanh>()

    val CHI_TIET_HOA_DON_QR_YTE = "chitiethdqr"
    val LOAI_HOA_DON = "loaihoadon"
    var serialThietBi: String? = null

    // Nút quay lại trên thanh tiêu đề
    private fun onBackClick(activity: GiaodienVNPayQR, view: View) {
        activity.onBackPressed()
    }

    companion object {
        private val QR_MATHE_TAG = "qr_mathe_tag"
        private val QR_FORMAT_TAG = "qr_format_tag"
        private val MA_KM_RESULT_CODE = 11011
        private val MA_KM_RESULT_DATA = "makm"

        /**
         * Every TEXT_LANG_* array is read by position in changeLanguage, so all of them must keep
         * the same order and at least 20 entries. Index 19 is the highest one read, and a shorter
         * array throws ArrayIndexOutOfBoundsException.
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
    }

    private var vivi:QRViVi? = null
    private var resultTheCao: GiaodienThanhToanCynelinQR.ObjectResultTheCao? = null
    private var maQR: String? = ""
    private var resultVnpayQR: ObjectResultVnpayQR? = null
    private var resultQRNGanHang:ObjectQRNganHang? = null
    private var resultQRYTeDong:ObjectQRYTeDong? = null
    /**
     * This is the QR format used when the intent gives none.
     */
    var format = 256
    private var checkSoTien = true
    var isCynelinSP = false
    var passWord: String? = null
    private var checkLogin: Boolean = false
    private var sMaOTPConfirm: String = ""
    private var sTokenInput: String = ""
    private var tyGiaUSD: Double = 0.0
    private var tyGiaEUR: Double = 0.0
    private var nguoiNhanAdapter: TKNhanThongBaoSoDuSauQuetAdapter? = null
    private var nIndexButton = 0
    // lấy ảnh mã QR thanh toán
    var linkQR = ""
    var posChonAnh = 0
    val dsAnhAll = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_giaodien_vnpay_qr)
        if (intent != null && intent.extras != null) {
            // This stays null if the extra is missing, even though the field starts as "".
            maQR = intent.extras?.getString(QR_MATHE_TAG)
            // The key is checked first because getInt returns 0 for a missing key, which would
            // overwrite the default of 256.
            if (intent.extras?.get(QR_FORMAT_TAG) != null) {
                format = intent.extras?.getInt(QR_FORMAT_TAG)!!
            }
            // This is safe to unwrap because extras was checked as non-null above. getBoolean
            // returns false when "qr_nhap_tay" is absent.
            isCynelinSP = intent.extras?.getBoolean("qr_nhap_tay")!!
        }
        // The preferences are assigned before initView() and initEvent() run, so they are
        // available to both.
        mPrefs = getSharedPreferences("viviet share preference", 0)
        initView()
        initEvent()
    }

    // Gán nhãn và gợi ý theo ngôn ngữ đã chọn
    internal fun changeLanguage(lang: Array<String>) {
        var item: TextView? = findViewById<TextView>(R.id.tvLabelTraCho4)
        item?.let {
            item.text = lang[0]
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
        var edit: EditTextEx? = findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)
        if (edit != null) {
            edit.setHint(lang[5])
        }
        // The USD and EUR amount fields share the same amount hint, entry 5, as the main amount
        // field.
        var editText: EditText? = findViewById<EditText>(R.id.edSoTienUSD)
        editText?.let {
            editText.hint = lang[5]
        }
        editText = findViewById(R.id.edSoTienEUR)
        if (editText != null) {
            editText.hint = lang[5]
        }
        item = findViewById(R.id.giaodien_chat_actionbar_tv_tieude)
        if (item != null) {
            item.text = lang[6]
        }
        // This line has no null check, so the layout must contain tvPhiLabel or this call throws.
        findViewById<TextView>(R.id.tvPhiLabel).text = lang[7]
        edit = findViewById(R.id.tu_thien_edt_promocode)
        if (edit != null) {
            edit.setHint(lang[8])
        }
        item = findViewById(R.id.tvMaKM)
        item?.let {
            item.text = lang[9]
        }
        editText = findViewById(R.id.tu_thien_edt_noi_dung)
        if (editText != null) {
            editText.hint = lang[10]
        }
        item = findViewById(R.id.tvLabelTraCho5)
        // This is the second screen's "pay to" label, so it reuses entry 0 rather than having its
        // own entry.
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

}
