package com.cynelin.vivimass.activity

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Constants
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.DialogTTBarcode
import com.cynelin.vivimass.dialog.DialogTTToKhaiYte
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.notification.GMCUtil
import com.cynelin.vivimass.widget.BottomSheetListener
import com.cynelin.vivimass.widget.EditTextEx
import com.cynelin.vivimass.widget.LayoutThanhToan
import org.json.JSONObject

/**
 * Screen that shows the result of a QR lookup as a Cynelin code, a bank account, a dynamic health
 * bill or VNPay payment details.
 */
class GiaodienVNPayQR : BaseActivity() {
    /**
     * Rates stay 0 until a VNPay result sets them. A rate of 0 means no conversion is shown for
     * that currency.
     */
    private var tyGiaUSD: Double = 0.toDouble()
    private var tyGiaEUR: Double = 0.toDouble()

    private var linkQR: String? = null
    /**
     * Each lookup assigns only the field for its own branch. The others keep whatever they held
     * before.
     */
    private var resultVnpayQR: ObjectResultVnpayQR? = null
    private var resultQRNGanHang: ObjectQRNganHang? = null
    private var resultQRYTeDong: ObjectQRYTeDong? = null

    // Looks up a QR code on the server and fills the screen for the QR type it returns.
    internal fun getThongTinVnpayQR(maQR: String?) {
        val traCuuVNPayQR = ObjectTraCuuVNPayQR()
        // Logged-in users send their account id. walletLogin replaces it when TienIch.bCaNhan is
        // false. Anonymous lookups send an empty user.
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

        // The request body is traCuuVNPayQR.toString(). The loading screen covers the call from
        // start to finish.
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
                    // The body is decoded with TienIch.giaiMaDuLieu before it is parsed as JSON.
                    // Any failure there also ends in the catch.
                    val decode = TienIch.giaiMaDuLieu(data)
                    val jsonObject = JSONObject(decode)
                    // A missing or non-integer msgCode throws into the catch.
                    val msgCode = jsonObject.getInt("msgCode")

                    // Both message keys must exist. getString throws on a missing key, which sends
                    // even a successful lookup to the catch alert.
                    val msgContent = JSONObject(decode).getString("msgContent")
                    val msgContentEn = JSONObject(decode).getString("msgContent_en")
                    // lookup failed: show the health declaration or the barcode dialog
                    if (msgCode != 1) {
                        // A null maQR throws on !! and reaches the catch alert instead of a
                        // dialog. Codes ending in "=" get the health declaration dialog; every
                        // other code gets the barcode dialog.
                        if (maQR?.endsWith("==")!! || maQR?.endsWith("=")!!) {
                            val dialogTT = DialogTTToKhaiYte("https://tokhaiyte.vn/")
                            dialogTT.setListener(object : BottomSheetListener {
                                override fun onDismiss() {
                                    finish()
                                }
                            })
                            // Both dialogs finish this screen when they are dismissed.
                            dialogTT.show(supportFragmentManager, "ddll")
                        } else {
                            val dialogTT = DialogTTBarcode(maQR, format)
                            dialogTT.setListener(object : BottomSheetListener {
                                override fun onDismiss() {
                                    finish()
                                }
                            })
                            dialogTT.show(supportFragmentManager, "dialog")
                        }
                        return
                    }

                    //+1 result thành công nhưng null hoặc empty
                    if (JSONObject(decode).get("result") == null ||
                            (JSONObject(decode).get("result").toString().length == 0)) {
                        // A missing "result" key makes get throw, which ends in the catch with
                        // this same message.
                        alertSuccess(getString(R.string.loi_lay_thong_tin_qr))
                        return
                    } else {
                        val jsonResult = JSONObject(decode)
                        // maDonViCapQR routes the screen: 0 for Cynelin codes, 3 for a bank
                        // account, 4 for a dynamic health QR, and any other value for VNPay
                        // details.
                        val maDonViCapQR = jsonResult.getJSONObject("result").getInt("maDonViCapQR")

                        if (maDonViCapQR == 0) {//cynelin tự động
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
                                    isCynelinSP = true
                                    getThongTinSanPham(maQRTraCuu)
                                }
                            } else {//auto giftcard
                                // Restarts this same screen with the code in "qr_mathe_tag" and
                                // closes the current one, so only one copy stays on the back
                                // stack.
                                val finish = Intent(this@GiaodienVNPayQR, GiaodienVNPayQR::class.java)
                                finish.putExtra("qr_mathe_tag", maQRTraCuu)
                                startActivity(finish)
                                finish()

                            }

                        } else if (maDonViCapQR == 3) {//napas so tai khoan

                            val objectTK = jsonResult.getJSONObject("result").getString("chiTiet")

                            // chiTiet is itself a JSON string, so it is parsed a second time with
                            // Gson.
                            resultQRNGanHang = Gson().fromJson<ObjectQRNganHang>(objectTK, ObjectQRNganHang::class.java)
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
                            // Numbers of 4 characters or fewer are shown unmasked. A null stk
                            // throws on !! and ends in the catch block.
                            if (stkMask?.length!! > 4) {
                                // keep the first 3 and last 2 digits, mask the rest
                                val head = stkMask!!.substring(0, 3)
                                val tail = stkMask.substring(stkMask.length - 2, stkMask.length)

                                var maskNumber = head
                                // The range 4..length-2 adds length-5 stars, so the masked string
                                // keeps the original length: "0123456789" becomes "012*****89". A
                                // 5-character number gives an empty range and shows unchanged.
                                for (i in head.length + 1..stkMask.length - 2) {
                                    maskNumber = maskNumber.plus("*")
                                }
                                maskNumber = maskNumber.plus(tail)
                                stkMask = maskNumber
                            }

                            // An empty account number hides the account row instead of showing a
                            // bare bank code.
                            if (stkMask.isNullOrEmpty()) {
                                findViewById<LinearLayout>(R.id.layoutTaiKhoan5)?.visibility = View.GONE
                            } else {
                                findViewById<LinearLayout>(R.id.layoutTaiKhoan5)?.visibility = View.VISIBLE
                                findViewById<TextView>(R.id.tv_tai_khoan_type5).text = "${resultQRNGanHang?.maNganHang} - ${stkMask}"
                            }

                            // Only amounts of 10000 or more are prefilled and locked. Smaller or
                            // missing amounts leave the field empty and editable.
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
                            // Any status other than CHUA_THANH_TOAN, including null, hides both
                            // the pay button and the payment layout.
                            if (trangThaiQR != CHUA_THANH_TOAN) {
                                findViewById<Button>(R.id.btnThanhToan).visibility = View.GONE
                                findViewById<LayoutThanhToan>(R.id.layoutThanhToan).visibility = View.GONE
                            }
                            // Only the four known statuses set the label. Any other value leaves
                            // tvTrangThai6 as it was.
                            if (trangThaiQR == CHUA_THANH_TOAN) {
                                findViewById<TextView>(R.id.tvTrangThai6).text = getString(R.string.title_tt_chua_tt)
                            } else if (trangThaiQR == DA_THANH_TOAN) {
                                findViewById<TextView>(R.id.tvTrangThai6).text = getString(R.string.title_tt_da_tt)
                            } else if (trangThaiQR == CHUA_HOAN_TIEN) {
                                findViewById<TextView>(R.id.tvTrangThai6).text = getString(R.string.title_tt_chua_hoan_tien)
                            } else if (trangThaiQR == DA_HOAN_TIEN) {
                                findViewById<TextView>(R.id.tvTrangThai6).text = getString(R.string.title_tt_da_hoan_tien)
                            }

                            // soTien must be non-null or this throws into the catch. A positive
                            // amount is prefilled, locked and repeated in the instruction line.
                            if (resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien!! > 0) {
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien).setText(TienIch.fomatAmount(resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien?.toString()))
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien).hint = ""
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien).isEnabled = false
                                findViewById<TextView>(R.id.tvNhapSoTien6).text = "- ${getString(R.string.title_nhap_so_tien)}: ${TienIch.fomatAmount(resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien?.toString())} đ"
                            }

                            val tenPhieu = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenPhieu
                            if (!tenPhieu.isNullOrEmpty()) {
                                findViewById<TextView>(R.id.giaodien_chat_actionbar_tv_tieude).text = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenPhieu
                            }

                            // linkQR must be non-null. A null throws after the rows above are
                            // already filled, leaving them on screen under the catch alert.
                            setLinkQR(resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.linkQR!!)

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
                            // A blank department name hides its row.
                            if (tenKhoaPhong.isNullOrBlank()) findViewById<TextView>(R.id.tvKhoaPhong6).visibility = View.GONE else findViewById<TextView>(R.id.tvKhoaPhong6).text = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenKhoaPhongKham
                            val chuY = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.moTaThongTinHoanTien
                            // A missing refund description hides the note, which was made visible
                            // just above.
                            if (chuY.isNullOrEmpty()) findViewById<TextView>(R.id.tvChuY6).visibility = View.GONE else findViewById<TextView>(R.id.tvChuY6).text = chuY.trim()
                            findViewById<TextView>(R.id.tvNhapMaThanhToan6).text = "- ${getString(R.string.title_noi_dung_ghi)}: ${resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.maThanhToan}"

                        } else if (maDonViCapQR != 4) {
                            // Reached for every code other than 0, 3 and 4.
                            findViewById<LinearLayout>(R.id.ln_header_tab1)?.visibility = View.VISIBLE
                            // Here the whole result object is parsed, not the chiTiet string as in
                            // the bank and health branches.
                            resultVnpayQR = Gson().fromJson(JSONObject(decode).getJSONObject("result").toString(), ObjectResultVnpayQR::class.java)
                            VMLog.d("VNPayQR", "getThongTinVnpayQR3 : ${resultVnpayQR!!}")
                            // Rates are rounded up to one decimal, e.g. 23456.71 becomes
                            // ceil(234567.1) / 10 = 23456.8. A null rate throws here and ends in
                            // the catch block.
                            tyGiaEUR = Math.ceil(resultVnpayQR?.chiTiet?.tyGiaEUR!! * 10) / 10
                            tyGiaUSD = Math.ceil(resultVnpayQR?.chiTiet?.tyGiaUSD!! * 10) / 10

                            // The display rounds up again to a whole number, so 23456.8 shows as
                            // 23457.
                            findViewById<TextView>(R.id.tvTyGiaEUR)?.setText(TienIch.currencyFormat(Math.ceil(tyGiaEUR)) + " đ/€")
                            findViewById<TextView>(R.id.tvTyGiaUSD)?.setText(TienIch.currencyFormat(Math.ceil(tyGiaUSD)) + " đ/$")

                           if (resultVnpayQR?.chiTiet?.amount != null && resultVnpayQR?.chiTiet?.amount?.isNotEmpty()!!){
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.setText(TienIch.fomatAmount(resultVnpayQR?.chiTiet?.amount))//VNĐ
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.hint = ""
                                findViewById<EditText>(R.id.edSoTienEUR)?.hint = ""
                                findViewById<EditText>(R.id.edSoTienUSD)?.hint = ""
                                // A non-numeric amount throws NumberFormatException into the catch
                                // after the VND field has already been filled.
                                val a = resultVnpayQR?.chiTiet?.amount!!.toDouble()
                                // A zero rate skips the conversion, leaving the USD field
                                // unchanged instead of showing an infinite result.
                                if (tyGiaUSD != 0.0) {
                                    // The conversion divides by the raw rate from chiTiet, not by
                                    // the rounded field, which only decides whether to convert.
                                    // The result is rounded up to cents: 100000 / 23456.71 =
                                    // 4.2631..., so ceil(426.31...) / 100 = 4.27.
                                    val b = kotlin.math.ceil((a / resultVnpayQR?.chiTiet?.tyGiaUSD!!) * 100) / 100
                                    // Results above 1 use currencyFormat. Results of 1 or less use
                                    // currencyFormat2.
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

                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.isFocusable = false
                                findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.isEnabled = false
                            }

                            // typeQRShow picks the layout. Values other than 1 to 4, including
                            // null, leave every layout's visibility untouched.
                            val typeQR = resultVnpayQR?.chiTiet?.typeQRShow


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

                                // Purpose together with consumer data shows the product layout
                                // (type 3).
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
                                        if (resultVnpayQR?.chiTiet?.referenceID?.startsWith("02")!!) {
                                            // A "02" prefix on referenceID is dropped, so "02ABC"
                                            // shows as "ABC".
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

                                    // Purpose with no bill number but a customer ID shows the bill
                                    // layout (type 2).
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

                                    // Here expDate is only null-checked. The type-4 layout also
                                    // skips an empty string.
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
                                    // Any other type-2 data falls back to the type-1 merchant
                                    // layout.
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
                                // With consumer data, type 4 uses the product layout. Without it,
                                // the type-4 layout shows the due date and description.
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

                                    if (resultVnpayQR?.chiTiet?.expDate != null
                                            && resultVnpayQR?.chiTiet?.expDate?.isNotEmpty()!!) {
                                        findViewById<TextView>(R.id.tv_thoihan_tt_type4)?.setText(converStringyyyyMMddToLongTime(resultVnpayQR?.chiTiet?.expDate))
                                    }

                                    if (resultVnpayQR?.chiTiet?.purpose != null) {
                                        // language 1: show the English text of a known Vietnamese purpose
                                        if (mPrefs.getInt("language", 0) == 1) {
                                            // Only a purpose equal to entry 11 of TEXT_LANG_VIE is
                                            // replaced. Every other purpose is shown as sent.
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
                    // Every parse failure, missing key and failed !! lands here. Views changed
                    // before the throw keep their new state, so a partly filled branch can stay on
                    // screen under this alert.
                    alertSuccess(getString(R.string.loi_lay_thong_tin_qr))
                    VMLog.d("VNPayQR", "loi qr: $e")
                }



            }
        })
    }
}
