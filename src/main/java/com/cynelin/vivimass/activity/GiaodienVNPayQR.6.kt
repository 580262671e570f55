package com.cynelin.vivimass.activity

import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.adapter.TKNhanThongBaoSoDuSauQuetAdapter
import com.cynelin.vivimass.adapter.VerticalImageAdapter
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.ImageUtils
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.model.ObjectItemChuyenTienAnDanh
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.EditTextEx
import com.cynelin.vivimass.widget.ExpandableHeightGridView
import com.cynelin.vivimass.widget.OnItemClick
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

class GiaodienVNPayQR : BaseActivity() {

    /**
     * Holds the last parsed response and is replaced on every fetch. Null means no fetch has
     * succeeded yet.
     */
    private var resultTheCao: GiaodienThanhToanCynelinQR.ObjectResultTheCao? = null
    private var nguoiNhanAdapter: TKNhanThongBaoSoDuSauQuetAdapter? = null

    /**
     * Both lists are appended to in getThongTinSanPham and never cleared there, so a second call
     * adds to the entries from the first.
     */
    private val listNguoiNhan = ArrayList<ObjectItemChuyenTienAnDanh>()
    val dsAnhAll: ArrayList<String> = ArrayList()
    /**
     * Rates are rounded up to one decimal after a fetch. 0.0 means no rate, and the matching USD
     * or EUR amount is then not filled.
     */
    private var tyGiaUSD = 0.0
    private var tyGiaEUR = 0.0
    private var format = 0
    private var linkQR: String? = null


    // Fetches the product details for a QR code and fills the payment screen
    fun getThongTinSanPham(maQR: String) {
        findViewById<LinearLayout>(R.id.layoutQRType1)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.layoutQRType2)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.layoutQRType3)?.visibility = View.GONE
        findViewById<View>(R.id.layoutQRType4)?.visibility = View.GONE
        // The other QR layouts are hidden before the request starts, so the screen shows only the
        // Cynelin layout even if the request fails.
        findViewById<View>(R.id.layoutQRTypeCynelin)?.visibility = View.VISIBLE
        findViewById<View>(R.id.layoutQRTypeCynelin2)?.visibility = View.VISIBLE

        val urlData: String =
            "${NetworkRequest.URL_ROOT_TAI_CHINH}vmbank/services/paymentGateway/layChiTietThongTinSanPhamDaiLy?maSo=${maQR}"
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
                        // JSONObject.get throws when "result" is absent, which lands in the catch
                        // below. A JSON null comes back as JSONObject.NULL, whose text is "null",
                        // not empty. So only an empty string value reaches this alert.
                        if (JSONObject(data).get("result") == null || JSONObject(data).get(
                                "result"
                            ).toString().isEmpty()
                        ) {
                            showAlertDialog(null, getString(R.string.title_loi_lay_tt_sp))
                            return
                        }
                        resultTheCao =
                            Gson().fromJson(data, GiaodienThanhToanCynelinQR.ObjectResultTheCao::class.java)
                        VMLog.d("vmdebug", "resultTheCao : $resultTheCao")
                        if (resultTheCao?.result?.ten != null) {
                            findViewById<TextView>(R.id.tv_sp_dv_type5).text = resultTheCao!!.result!!.ten
                        }

                        if (!resultTheCao?.result?.noiDung.isNullOrEmpty()) {
                            findViewById<EditText>(R.id.tu_thien_edt_noi_dung)?.setText(resultTheCao?.result?.noiDung)
                        }
                        if (resultTheCao?.result?.exDate!! > 0) {
                            findViewById<LinearLayout>(R.id.layoutExpDate).visibility = View.VISIBLE
                            findViewById<View>(R.id.dividerExpDate).visibility = View.VISIBLE
                            val cal = Calendar.getInstance()
                            findViewById<TextView>(R.id.tvExpDate).text =
                                SimpleDateFormat("HH:mm dd/MM/yyyy").format(cal.time)
                        } else {
                            findViewById<LinearLayout>(R.id.layoutExpDate).visibility = View.GONE
                            findViewById<View>(R.id.dividerExpDate).visibility = View.GONE
                        }

                        findViewById<TextView>(R.id.tv_ma_qr_type5)?.text = maQR
                        val isQrYte: Boolean = resultTheCao!!.result!!.qrYTe == 1;
                        if (isQrYte) {
                            Glide.with(this@GiaodienVNPayQR).load(R.drawable.ic_qr_yte)
                                .into(findViewById<ImageView>(R.id.imv_ma_qr_type5))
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

                            // For "0123456789": "012" is padded with '*' to length 8 and "89" is
                            // appended, giving "012*****89". A five-character number is shown
                            // unmasked, since the padding adds nothing.
                            var soTk = resultTheCao!!.result!!.soTaiKhoan
                            // Masks the middle digits, keeping the first three and the last two
                            if (soTk!!.length > 4) {
                                soTk = soTk.substring(0, 3)
                                    .padEnd(soTk.length - 2,'*') + soTk.substring(soTk.length - 2)
                            }
                            // The masked number has already been dereferenced with `!!` above, so
                            // a null account number ends in the catch instead of hiding this row.
                            // Only an empty string hides it.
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
                            if (!resultTheCao!!.result!!.objectThongTinDonViThanhToan?.tenDaiLy.isNullOrEmpty()) {
                                findViewById<TextView>(R.id.tv_ten_ncc_typ5).text =
                                    resultTheCao!!.result!!.objectThongTinDonViThanhToan?.tenDaiLy
                            }

                            // The receiver line follows a fixed priority: wallet id first, then
                            // masked card number, then bank account. Each branch overwrites
                            // tv_ten_ncc_typ5.
                            if (!resultTheCao!!.result!!.idViCynelinNhanThanhToan.isNullOrEmpty()) {
                                findViewById<TextView>(R.id.tv_ten_ncc_typ5).text =
                                    ("" + resultTheCao!!.result!!.idViCynelinNhanThanhToan)
                                findViewById<LinearLayout>(R.id.layoutTaiKhoan5)?.visibility = View.GONE
                            } else if (!resultTheCao!!.result!!.soTheNhanThanhToan.isNullOrEmpty()) {
                                // The card number is masked the same way as the account number:
                                // first three and last two characters kept.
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
                        // The address is diaChi1 and diaChi2 joined by ", ", or whichever one is
                        // non-empty. When both are empty the row is hidden.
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
                        // A null hienThiSoLuong does not equal 0, so the quantity row stays
                        // visible when the field is missing.
                        if (resultTheCao?.result?.hienThiSoLuong == 0) {
                            findViewById<LinearLayout>(R.id.layout_so_luong_type5).visibility = View.GONE
                        } else {
                            findViewById<LinearLayout>(R.id.layout_so_luong_type5).visibility = View.VISIBLE
                        }

                        findViewById<LinearLayout>(R.id.layoutSoTienUSD).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.layoutSoTienEUR).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ln_promocode).visibility = View.GONE
                        findViewById<View>(R.id.divider_promocode).visibility = View.GONE
                        findViewById<View>(R.id.divider_loi_nhan).visibility = View.GONE

                        setLinkQR(resultTheCao?.result!!.linkQR!!)

                        // ceil(x * 10) / 10 rounds up to one decimal. For example, 24567.23
                        // becomes 24567.3, and the label below rounds it up again to 24568 đ.
                        tyGiaEUR = (kotlin.math.ceil(resultTheCao!!.result!!.tyGiaEUR!! * 10) / 10)
                        tyGiaUSD = (kotlin.math.ceil(resultTheCao!!.result!!.tyGiaUSD!! * 10) / 10)

                        findViewById<TextView>(R.id.tvTyGiaEUR)?.text = (TienIch.currencyFormat(kotlin.math.ceil(tyGiaEUR)) + " đ/€")
                        findViewById<TextView>(R.id.tvTyGiaUSD)?.text = (TienIch.currencyFormat(kotlin.math.ceil(tyGiaUSD)) + " đ/$")
                        // A positive price is written into the amount field and the field is
                        // locked. With a price of 0 the field stays editable and no USD/EUR
                        // amounts are filled.
                        if (resultTheCao!!.result!!.gia!! > 0) {
                            findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.setText(
                                TienIch.fomatAmount(
                                    resultTheCao!!.result!!.gia.toString()
                                )
                            )
                            findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.hint = ""
                            findViewById<EditText>(R.id.edSoTienEUR)?.hint = ""
                            findViewById<EditText>(R.id.edSoTienUSD)?.hint = ""
                            // The check uses the rounded rate, but the division uses the raw rate
                            // from the response. For example, 100000 / 25000 = 4.0, and ceil(400)
                            // / 100 gives 4.0.
                            if (tyGiaUSD != 0.0) {
                                val st = resultTheCao!!.result!!.gia!! / resultTheCao!!.result!!.tyGiaUSD!!
                                val stCel = (kotlin.math.ceil(st * 100) / 100)
                                // Amounts above 1 go through currencyFormat. Amounts of 1 or less
                                // go through currencyFormat2.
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
                                // Same conversion as USD: raw EUR rate, rounded up to cents.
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
                        // A null or empty list hides the heading, and no adapter is set on the
                        // grid.
                        if (list_nguoi != null) {
                            if (!list_nguoi.isEmpty()) {
                                val listPhone =
                                    list_nguoi.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                                        .toTypedArray()
                                if (listPhone.isNotEmpty()) {
                                    for (i in listPhone.indices) {
                                        val item =
                                            ObjectItemChuyenTienAnDanh()
                                        val itemPhone =
                                            listPhone[i].split("#".toRegex())
                                                .dropLastWhile { it.isEmpty() }
                                                    .toTypedArray()
                                        item.sdt = (itemPhone[0])
                                        // This is the same split as itemPhone. The text after '#'
                                        // becomes the display name only when present. An entry
                                        // without '#' keeps only the phone number.
                                        val itemTen =
                                            listPhone[i].split("#".toRegex())
                                                .dropLastWhile { it.isEmpty() }
                                                    .toTypedArray()
                                        if (itemTen.size > 1) {
                                            item.tenHienThi =
                                                itemTen[1]
                                        }

                                        listNguoiNhan.add(item)
                                    }
                                }
                                // The adapter is built after the whole list is filled, so it
                                // starts with every parsed entry.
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
                        // The images are appended to dsAnhAll, which the click handler indexes by
                        // position. Duplicates from an earlier call shift nothing, because new
                        // entries go to the end.
                        val ss: Array<String>? = resultTheCao!!.result!!.lsImages()

                        if (ss != null) {
                            if (ss.size > 0) {
                                findViewById<LinearLayout>(R.id.layout_image_type5)?.visibility = View.VISIBLE
                                dsAnhAll.addAll(ss)
                                findViewById<RecyclerView>(R.id.mRecyclerView)?.layoutManager =
                                    LinearLayoutManager(this@GiaodienVNPayQR)
                                // Nested scrolling is turned off so the list scrolls with the
                                // enclosing layout instead of on its own.
                                ViewCompat.setNestedScrollingEnabled(findViewById<RecyclerView>(R.id.mRecyclerView), false)
                                val adapterImage =
                                    VerticalImageAdapter(
                                            this@GiaodienVNPayQR,
                                            false,
                                            dsAnhAll,
                                            object : OnItemClick {
                                                override fun onItemClick(position: Int) {
                                                    // Shows the tapped image in the zoom view
                                                    Glide.with(this@GiaodienVNPayQR)
                                                        .load(dsAnhAll[position])
                                                        .into(findViewById<ImageView>(R.id.imvZoom))
                                                }
                                            }
                                    )
                                findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter = adapterImage
                                // Only the first image goes into the zoom view at start. A value
                                // with "http" is loaded as a URL. A value with "/" is decoded as a
                                // local file sampled to about 256×256. Anything else is treated as
                                // a name and formatted into LINK_LOAD_IMAGE.
                                if (dsAnhAll[0].contains("http")) {
                                    val mDsAnh = dsAnhAll[0].trim().replace("=", "=")
                                    Glide.with(this@GiaodienVNPayQR).load(mDsAnh).into(findViewById<ImageView>(R.id.imvZoom))
                                } else if (dsAnhAll[0].contains("/")) {
                                    // The result is nullable. A null bitmap leaves the zoom view
                                    // empty.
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
                        val message = getString(R.string.loi_lay_thong_tin_qr)
                        alertSuccess(message)
                    }
                }

                // startRequest and finishRequest bracket the call with the loading screen. This
                // pairing relies on NetworkRequest calling both.
                override fun startRequest() {
                    showLoadingScreen()
                }

                override fun finishRequest() {
                    hideLoadingScreen()
                }
            })
    }
}
