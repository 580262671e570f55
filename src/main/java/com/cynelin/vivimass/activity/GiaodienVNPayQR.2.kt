package com.cynelin.vivimass.activity

import android.content.Intent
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Constant
import com.cynelin.vivimass.common.Constants
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.widget.EditTextEx
import org.json.JSONObject

class GiaodienVNPayQR : BaseActivity() {

    private var maQR: String? = ""
    private var tyGiaUSD: Double = 0.0
    private var tyGiaEUR: Double = 0.0
    private var resultQRNGanHang: ObjectQRNganHang? = null
    private var resultQRYTeDong: ObjectQRYTeDong? = null
    private var resultTheCao: GiaodienThanhToanCynelinQR.ObjectResultTheCao? = null
    private var resultVnpayQR: ObjectResultVnpayQR? = null
    private var isCynelinSP = false

    companion object {
        /**
         * Both arrays must be assigned before initView runs. The language checks read them, and an
         * unassigned lateinit throws on access.
         */
        private lateinit var TEXT_LANG_VIE: Array<String>
        private lateinit var TEXT_LANG_ENG: Array<String>
    }

    override fun initView() {
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener {
            onBackPressed()
        }

        // The fee shows "0 đ" until the first amount triggers the watcher below.
        findViewById<TextView>(R.id.tu_thien_tv_phi)?.setText("0 đ")
        // Strips a leading zero from the quantity and turns a lone "0" into "1"
        findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Calling setText here fires this watcher again, and each pass strips one zero.
                // "007" becomes "07" and then "7". The loop ends once the text no longer starts
                // with "0" and is not a lone "0". Moving the selection to the end keeps the cursor
                // after the last digit.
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

        findViewById<TextView>(R.id.giaodien_chat_actionbar_tv_tieude)?.text =
            getString(R.string.title_thanh_toan_qr_code)

        if (isCynelinSP) {
            VMLog.d("hungkm", "san pham cynelin qr")
            // maQR must be non-null here, because a null code throws at the first prefix check.
            // The prefix match ignores case: "v" or "V" goes to the wallet lookup, "h" or "H" goes
            // to the health-invoice lookup, and anything else is treated as a product code.
            if (maQR?.startsWith("v", true)!!) {
                getThongTinViVi(maQR!!)
            } else if (maQR?.startsWith("h", true)!!) {
                getThongTinHoaDonQRYte(maQR!!)
            } else {
                getThongTinSanPham(maQR!!)
            }

        } else {
            VMLog.d("hungkm", "vnpay qet qr")
            getThongTinVnpayQR(maQR)
            findViewById<LinearLayout>(R.id.layoutTaiKhoan5)?.visibility = View.GONE

            Glide.with(this@GiaodienVNPayQR)
                .load(R.drawable.ic_qr_vnpay)
                .into(findViewById<ImageView>(R.id.imv_ma_qr_type5))
        }


        ketNoiLaySoDuTaiKhoan("")

        findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable) {
                try {
                    val result =
                        (findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.text).toString()
                            .replace("\\D".toRegex(), "").toDouble()

                    // A zero rate is skipped rather than divided by, so the USD field keeps its
                    // last value until a rate is known.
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
                        // Worked numbers: 450,000,000 đ is 1 full block plus a remainder, so 2
                        // blocks and 6,600 đ; exactly 300,000,000 đ is 1 block and 3,300 đ; 0 đ
                        // gives 0 blocks and "0 đ".
                        val phi = (result.toFloat() / 300000000).toInt() + if (result % 300000000 > 0) 1 else 0
                        findViewById<TextView>(R.id.tu_thien_tv_phi)?.setText(TienIch.fomatAmount("" + phi * 3300) + " đ")
                    } else if (resultTheCao != null && resultTheCao?.result != null && resultTheCao?.result!!.qrYTe == 1) {
                        val phi = (result.toFloat() / 300000000).toInt() + if (result % 300000000 > 0) 1 else 0
                        findViewById<TextView>(R.id.tu_thien_tv_phi)?.setText(TienIch.fomatAmount("" + phi * 3300) + " đ")
                    } else if (resultQRYTeDong != null) {
                        findViewById<TextView>(R.id.tu_thien_tv_phi)?.setText(TienIch.fomatAmount("" + 220) + " đ")
                    } else {
                        // Tiered fee for all other QR types: under 1,000,000 đ costs 220 đ,
                        // 1,000,000 up to under 20,000,000 costs 1,100 đ, and 20,000,000 or more
                        // costs 2,200 đ. For example, 5,000,000 đ shows "1,100 đ".
                        if (result < 1000000) {
                            findViewById<TextView>(R.id.tu_thien_tv_phi)?.setText(TienIch.fomatAmount("" + 220) + " đ")
                        } else if (result >= 1000000.0 && result < 20000000.0) {
                            findViewById<TextView>(R.id.tu_thien_tv_phi)?.setText(TienIch.fomatAmount("" + 1100) + " đ")
                        } else if (result >= 20000000.0) {
                            findViewById<TextView>(R.id.tu_thien_tv_phi)?.setText(TienIch.fomatAmount("" + 2200) + " đ")
                        }
                    }
                } catch (ex: Exception) {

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
                try {
                    val number = (findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.text).toString()
                        .replace("\\D".toRegex(), "").toDouble()
                    VMLog.d("hungkm", "value : $number")
                    // Unit price times quantity. If no VNPay result or amount is loaded yet, the
                    // !! throws and the catch below leaves every field untouched.
                    val result = resultVnpayQR?.chiTiet?.amount!!.toDouble() * number
                    VMLog.d("hungkm", "soTien : $result")

                    // Setting the amount field also fires its own watcher above, which recomputes
                    // the fee from the new total. The conversions below then overwrite what that
                    // watcher wrote.
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.setText(
                        TienIch.fomatAmount("" + result)
                    )
                    findViewById<EditTextEx>(R.id.tu_thien_edt_so_tien)?.setHint("")

                    if (tyGiaUSD != 0.0) {
                        val valueUsd = result / tyGiaUSD
                        // Values above 1 use currencyFormat. Values of 1 or less go through
                        // currencyFormat2.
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

            var number = (findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.text).toString().replace("\\D".toRegex(), "").toInt()
            // The quantity floor is 1. Pressing minus at 1 changes nothing.
            if (number > 1) {
                number -= 1
                // This setText fires both quantity watchers. One normalises leading zeros and the
                // other recomputes the amount, before the amount is set again just below.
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

        findViewById<ImageView>(R.id.imv_plus_sl)?.setOnClickListener {
            var number = (findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.text).toString().replace("\\D".toRegex(), "").toInt()
            // The quantity ceiling is 10. Pressing plus at 10 changes nothing.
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

        findViewById<TextView>(R.id.tvMaKM)?.setOnClickListener {
        }
        findViewById<ImageView>(R.id.imvFlagViet)?.setOnClickListener {
            mPrefs.putInt("language", 0)
            // The activity's own intent is reused as the broadcast, so its action is overwritten.
            // Language 0 means Vietnamese and 1 means English, matching the check at startup
            // below.
            intent.action = Constants.actionUpdateLanguage
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            changeLanguage(TEXT_LANG_VIE)
        }

        findViewById<ImageView>(R.id.imvFlagUK)?.setOnClickListener {
            mPrefs.putInt("language", 1)
            intent.action = Constants.actionUpdateLanguage
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            changeLanguage(TEXT_LANG_ENG)
        }

        findViewById<ImageView>(R.id.imvFlagChina)?.setOnClickListener {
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

        // Both QR layouts open the same screen with type MACODE_TYPE_4. A tap before the VNPay
        // result loads throws at the !!.
        findViewById<LinearLayout>(R.id.layout_ma_qr_type5).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    GiaodienQRCodeMaCynelin::class.java
                ).putExtra("maQR", resultVnpayQR!!.data?.qrCode)
                    .putExtra("loaiQR", Constant.MACODE_TYPE_4)
            )
        }

        findViewById<LinearLayout>(R.id.layout_ma_qr_type7).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    GiaodienQRCodeMaCynelin::class.java
                ).putExtra("maQR", resultVnpayQR!!.data?.qrCode)
                    .putExtra("loaiQR", Constant.MACODE_TYPE_4)
            )
        }

        findViewById<LinearLayout>(R.id.layoutMaThanhToan6).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    GiaodienQRCodeMaThanhToan6::class.java
                ).putExtra("maQR", resultVnpayQR!!.data?.qrCode)
            )
        }

        // Only a stored 1 selects English. The default 0, or any other value, selects Vietnamese.
        if (mPrefs.getInt("language", 0) == 1) {
            changeLanguage(TEXT_LANG_ENG)
        } else {
            changeLanguage(TEXT_LANG_VIE)
        }

        findViewById<Button>(R.id.btnThanhToan).setOnClickListener {

            // Button precedence is bank QR, then dynamic health QR, then a card result flagged
            // qrYTe == 1, and otherwise the VNPay QR. Only the first non-null result is paid.
            if (resultQRNGanHang != null) {
                val soTien: Double = resultQRNGanHang?.data?.amount!!.toDouble()
                val intent = Intent(applicationContext, GiaodienNhapMatKhauMaQRNganHang::class.java)
                intent.putExtra("maGiaoDich", resultQRNGanHang?.data?.qrcode)
                intent.putExtra("soTien", TienIch.fomatAmount("" + soTien))
                startActivityForResult(intent, 100)
            } else if (resultQRYTeDong != null) {
                val soTien: Double = resultQRYTeDong?.data?.result?.amount!!.toDouble()
                var loiNhuan = 0.0
                val json = JSONObject().apply {
                    put("mtiMerchantId", resultQRYTeDong?.data?.qrcode?.raw?.proxyValue)
                    put("memberCode", resultQRYTeDong?.data?.qrcode?.raw?.memberCode)
                    put("qrCodeRaw", resultQRYTeDong?.data?.rawString)
                    put("message", resultQRYTeDong?.data?.message)
                }

                // This uses the same block count as the fee display, but the unit here is
                // phiDichVuNap instead of 3,300. For example, 300,000,001 đ gives 2 blocks.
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
                    resultQRYTeDong?.data?.rawString,
                    "1",
                    "0",
                    "566",
                    loiNhuan,
                    temp * phiDichVuNap
                )
                onAcceptCharges(chiTiet, soTien)

            } else if (resultTheCao != null && resultTheCao?.result != null && resultTheCao?.result!!.qrYTe == 1) {
                val soTien: Double = resultTheCao?.result!!.data.result?.amount!!.toDouble()
                var loiNhuan = 0.0

                val json = JSONObject().apply {
                    put("mtiMerchantId", resultTheCao?.result!!.data.qrcode?.raw?.proxyValue)
                    put("memberCode", resultTheCao?.result!!.data.qrcode?.raw?.memberCode)
                    put("qrCodeRaw", resultTheCao?.result!!.data.rawString)
                    put("message", resultTheCao?.result!!.data.message)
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
                    resultQRYTeDong?.data?.rawString,
                    "1",
                    "0",
                    "566",
                    loiNhuan,
                    temp * phiDichVuNap
                )
                onAcceptCharges(chiTiet, soTien)
            } else {
                // The amount comes from the loaded VNPay data, not from the edited amount field.
                // The quantity and process type "71" are passed alongside it.
                val soTien: Double = resultVnpayQR!!.data?.result?.amount.toString().toDouble()

                // The quantity is read without stripping non-digits, unlike the watchers. The
                // leading-zero watcher keeps it to plain digits.
                val soLuong = findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.text.toString().toInt()
                val typeProcess = "71"

                val json = JSONObject().apply {
                    put("mtiMerchantId", resultVnpayQR!!.data?.qrData?.mtiMerchantId)
                    put("memberCode", resultVnpayQR!!.data?.qrData?.memberCode)
                    put("qrCodeRaw", resultVnpayQR!!.data?.qrData.toString())
                    put("message", resultVnpayQR!!.data?.chiTiet?.message)
                }

                // In this branch the JSON goes in the first slot and the member code in the
                // second. The health branches leave the first slot empty and put the JSON second.
                val chiTiet = ChiTiet(
                    "" + json,
                    resultVnpayQR!!.data?.qrData?.memberCode,
                    "1",
                    "",
                    "",
                    "",
                    0.0,
                    0.0,
                    resultVnpayQR!!.data?.qrCode?.raw,
                    "1",
                    "0",
                    "",
                    0.0,
                    0.0
                )
                onAcceptCharges(chiTiet, soTien, soLuong, typeProcess)
            }
        }

    }
}
