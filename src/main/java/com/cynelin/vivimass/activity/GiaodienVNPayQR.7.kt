package com.cynelin.vivimass.activity

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.EditTextEx
import com.cynelin.vivimass.widget.LayoutThanhToan
import org.json.JSONObject

/**
 * Members used below and declared elsewhere in this class:
 *   val CHUA_THANH_TOAN: Int
 *   val DA_THANH_TOAN: Int
 *   val DA_HOAN_TIEN: Int
 *   val CHUA_HOAN_TIEN: Int
 *   private fun alertSuccess(sThanhCong: String)
 *   inner class ItemThongTinHienThiQRYTeDong
 *   class ObjectQRYTeDong
 */
public class GiaodienVNPayQR : BaseActivity() {

    private var resultQRYTeDong: ObjectQRYTeDong? = null
    var linkQR: String? = null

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
        var urlString =
            NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/boYTe_hoaDonDatCoc/getQRYTeDetail?maQR=" + maQR

        NetworkRequest.callGetRequest(
            this,
            urlString,
            object : NetworkRequestListener {

                // Network failures show the listener's message as-is. Parse failures go to the
                // catch in onSuccess instead.
                override fun onError(message: String) {
                    this@GiaodienVNPayQR.showAlertDialog(null, message)
                }

                override fun onSuccess(output: String) {
                    VMLog.d("devtag", "getThongTinSanPham: " + output)
                    try {
                        // Everything from here to the end of the try is guarded. Any failure
                        // (decoding, a missing "result" key, bad JSON, or a null hit by `!!`)
                        // skips the remaining steps and shows the generic QR-error alert. Steps
                        // already applied stay on screen.
                        var s = TienIch.giaiMaDuLieu(output)
                        val json = JSONObject(s)
                        // JSONObject.get throws when "result" is absent, which lands in the catch.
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
                        // tvChuY6 is made visible here, but the refund-note check further down may
                        // hide it again.
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvChuY6).visibility =
                            View.VISIBLE
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tv_list_tin_bao_co).visibility =
                            View.GONE
                        this@GiaodienVNPayQR.findViewById<View>(R.id.layoutQRTypeCynelin2)?.visibility =
                            View.GONE

                        this@GiaodienVNPayQR.findViewById<ImageView>(R.id.btn_gioithieu).visibility =
                            View.GONE

                        // A missing item counts as not unpaid, so the payment controls are hidden
                        // in that case too.
                        var chuaThanhToan =
                            resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.trangThai == CHUA_THANH_TOAN
                        // This only hides. When the invoice is unpaid, the button and payment
                        // layout keep whatever visibility they already had.
                        if (!chuaThanhToan) {
                            this@GiaodienVNPayQR.findViewById<Button>(R.id.btnThanhToan).visibility =
                                View.GONE
                            this@GiaodienVNPayQR.findViewById<LayoutThanhToan>(R.id.layoutThanhToan).visibility =
                                View.GONE
                        }
                        // A status matching none of the four constants leaves tvTrangThai6 text
                        // unchanged.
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

                        // If the item or soTien is null, `!!` throws and nothing below is filled.
                        // When soTien is positive, the amount is fixed: for example, 150000 is
                        // formatted into the field, the field is disabled, and the label ends in "
                        // đ". Zero or negative leaves the field editable.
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

                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.giaodien_chat_actionbar_tv_tieude).text =
                            resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenPhieu
                        // A null linkQR throws here. The patient details below are then never set,
                        // though the title above already is.
                        linkQR = resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.linkQR!!

                        // String concatenation turns a null field into the text "null" after the
                        // label.
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvHoTen6).text =
                            this@GiaodienVNPayQR.getString(R.string.hint_ho_ten) + ": " + resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenBenhNhan
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvNgaySinh6).text =
                            this@GiaodienVNPayQR.getString(R.string.title_nam_sinh) + ": " + resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.namSinh
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvGioiTinh6).text =
                            this@GiaodienVNPayQR.getString(R.string.gioi_tinh) + " " + resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.gioiTinh
                        // Assigning null to TextView.text shows an empty view, with no "null"
                        // text.
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvMaBenhNhan6).text =
                            resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.maBenhNhan
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvNoiDungTT6).text =
                            this@GiaodienVNPayQR.getString(R.string.title_noi_dung) + " " + resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.noiDung
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvMaThanhToan6).text =
                            resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.maThanhToan

                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvTenBenhVien6).text =
                            resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenBenhVien

                        // A blank department name (spaces only) hides the row.
                        if (resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenKhoaPhongKham.isNullOrBlank()) {
                            this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvKhoaPhong6).visibility =
                                View.GONE
                        } else {
                            this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvKhoaPhong6).text =
                                resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.tenKhoaPhongKham
                        }

                        // Unlike the department check, this uses isNullOrEmpty. A whitespace-only
                        // refund note keeps tvChuY6 visible and shows it trimmed to empty.
                        if (resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.moTaThongTinHoanTien.isNullOrEmpty()) {
                            this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvChuY6).visibility =
                                View.GONE
                        } else {
                            this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvChuY6).text =
                                "" + resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.moTaThongTinHoanTien?.trim()
                        }


                        // The payment code shown here is the same maThanhToan as tvMaThanhToan6,
                        // labelled as the transfer content to enter.
                        this@GiaodienVNPayQR.findViewById<TextView>(R.id.tvNhapMaThanhToan6).text =
                            "- " + this@GiaodienVNPayQR.getString(R.string.title_noi_dung_ghi) + ": " + resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.maThanhToan


                    } catch (e: Exception) {
                        // The failure message is shown through alertSuccess.
                        this@GiaodienVNPayQR.alertSuccess(this@GiaodienVNPayQR.getString(R.string.loi_lay_thong_tin_qr))
                    }
                }

                // The loading screen is shown before the request and hidden in finishRequest.
                override fun startRequest() {
                    this@GiaodienVNPayQR.showLoadingScreen()
                }

                override fun finishRequest() {
                    this@GiaodienVNPayQR.hideLoadingScreen()
                }
            })
    }

}
