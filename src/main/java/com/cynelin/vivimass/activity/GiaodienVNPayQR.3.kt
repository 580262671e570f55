package com.cynelin.vivimass.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Constants
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.dialog.DialogZoomQR
import com.cynelin.vivimass.widget.EditTextEx
import kotlin.properties.Delegates

class GiaodienVNPayQR : BaseActivity() {

    /**
     *      Khai báo
     */

    //region Khai báo
    var checkLogin = false
    private var resultVnpayQR : ObjectResultVnpayQR? = null

    companion object {
        // Request code for the discount-code screen
        private var MA_KM_RESULT_CODE : Int by Delegates.notNull()

        /**
         *      Đa ngôn ngữ
         */
        private lateinit var TEXT_LANG_VIE : Array<String>
        private lateinit var TEXT_LANG_ENG : Array<String>
        private lateinit var TEXT_LANG_CHN : Array<String>
        private lateinit var TEXT_LANG_RUS : Array<String>
        private lateinit var TEXT_LANG_KOR : Array<String>
        private lateinit var TEXT_LANG_JAP : Array<String>
        private lateinit var TEXT_LANG_GER : Array<String>
    }

    //endregion Khai báo

    /**
     *      Số lượng
     */
    private var resultQRYTeDong : ObjectQRYTeDong? = null
    private fun onGiamSoLuong(view : View){
        // Non-digit characters are dropped before parsing, so "12 cái" reads as 12. The count is
        // kept within 1 to 999 by the checks below.
        var soLuong = findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.text.toString().replace(Regex("\\D"),"").toInt()
        if (soLuong > 1){
            soLuong -= 1
            findViewById<EditTextEx>(R.id.tu_thien_edt_so_luong_type3)?.setText("$soLuong")
        }
    }
    private fun onTangSoLuong(view : View){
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
        val intent = Intent(this, GiaodienMaGiamGiaVNPAY::class.java)
        startActivityForResult(intent, MA_KM_RESULT_CODE)
    }

    /**
     *      Đa ngôn ngữ
     */
    // region Đa ngôn ngữ
    private fun onNgonNguVie(view: View){
        changeLanguage(TEXT_LANG_VIE)
        // Vietnamese puts back the purpose text exactly as it was, since the default description
        // is that language's own entry 11.
        if (resultVnpayQR?.chiTiet?.purpose != null){
            findViewById<TextView>(R.id.tv_mota_type4)?.setText(resultVnpayQR?.chiTiet?.purpose)
        }
    }
    private fun onNgonNguEng(view: View){
        changeLanguage(TEXT_LANG_ENG)
        if (resultVnpayQR?.chiTiet?.purpose != null && resultVnpayQR?.chiTiet?.purpose?.isNotEmpty()!!){
            // Only the default description, stored as entry 11 of the Vietnamese table, is swapped
            // for the same entry in the chosen language. Any other purpose text is left as it was.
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
        // All three zoom handlers show the same linkQR.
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
        // When logged in and the amount exceeds the balance, this shows the top-up dialog and
        // returns, so the login screen is not opened. In every other case it sets checkLogin and
        // opens login.
        if (Constants.isLogined && resultQRYTeDong != null){
            if (resultQRYTeDong?.itemThongTinHienThiQRYTeDong?.soTien!! > DataFinal.accountInfor.amount){
                showDialogNapTien()
                return
            }
        }
        checkLogin = true
        val intent = Intent(this, LoginMainActivity::class.java)
        startActivity(intent)
    }

    /**
     *      Resume
     */
    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, including coming back from the login screen, and
        // only while logged in.
        if (Constants.isLogined) {
            ketNoiLaySoDuTaiKhoan("")
        }
    }


}
