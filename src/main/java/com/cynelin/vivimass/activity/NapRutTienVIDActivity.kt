/*
 * Takes a V-ID card number and an amount, asks for a token in a bottom sheet, then sends either a
 * card top-up or a card withdrawal to the financial server, as chosen by the radio button.
 * onCreate wires the confirm button so that checkInput must pass before the token sheet opens. The
 * sheet's onEnter hands the entered text to napRutTien, which builds the request, posts it and
 * reads the decoded reply. The card number is prefilled from DataFinal.dataTheDaNang, and the
 * wallet id always comes from DataFinal.accountInfor.
 */
package com.cynelin.vivimass.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RelativeLayout
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.dialog.InputOTPBottomSheet
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.AlertDialog
import com.cynelin.vivimass.widget.BottomSheetListener
import org.json.JSONObject

/**
 * Nạp / rút tiền thẻ V-ID (logged-in wallet): top up the card from the wallet (funcId 30) or move the
 * card's money back to the linked wallet (funcId 31), confirmed with the OTP/token entered.
 */
class NapRutTienVIDActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nap_rut_tien_vid)
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        // The field is prefilled only when a card is held in DataFinal.dataTheDaNang and it has an
        // idVid; otherwise the user types the number.
        DataFinal.dataTheDaNang?.idVid?.let { findViewById<EditText>(R.id.edSoThe).setText(it) }
        findViewById<Button>(R.id.btnXacNhan).setOnClickListener {
            // Invalid input leaves the field error that checkInput set, and no token sheet is
            // shown.
            if (!checkInput()) return@setOnClickListener
            val otp = InputOTPBottomSheet()
            otp.otpListener = object : BottomSheetListener {
                override fun onDissmiss() {}
                override fun onButtonClick() {}
                // Only onEnter acts, so closing the sheet or pressing its button sends nothing.
                override fun onEnter(s: String) {
                    napRutTien(s)
                }
            }
            otp.show(supportFragmentManager, "input")
        }
    }

    /**
     * Every non-digit is stripped before parsing, so "1.500.000 đ" becomes 1500000.0. An empty or
     * digit-free field gives 0.0, which checkInput rejects.
     */
    fun soTien(): Double = findViewById<EditText>(R.id.edSoTien).text.toString().replace("\\D".toRegex(), "").toDoubleOrNull() ?: 0.0

    fun checkInput(): Boolean {
        if (findViewById<EditText>(R.id.edSoThe).text.toString().trim().isEmpty()) {
            findViewById<EditText>(R.id.edSoThe).error = getString(R.string.title_nhap_so_the_vid)
            return false
        }
        // Zero here also covers an empty field, because soTien maps it to 0.0.
        if (soTien() <= 0) {
            findViewById<EditText>(R.id.edSoTien).error = getString(R.string.vui_long_nhap_so_tien)
            return false
        }
        return true
    }

    fun napRutTien(token: String) {
        // Only one leading "V" is dropped, so "V123" and "123" send the same id.
        val idVid = findViewById<EditText>(R.id.edSoThe).text.toString().trim().removePrefix("V")
        // The checked radio button picks the request type; only the top-up object carries the
        // content text (noiDung).
        val input: String = if (findViewById<RadioButton>(R.id.rbNapTien).isChecked) {
            VIDObjectModel.ObjectChuyenTienViThe().apply {
                this.token = token
                this.idVid = idVid
                idViCynelin = DataFinal.accountInfor.id
                noiDung = findViewById<EditText>(R.id.edNoiDung).text.toString().trim()
                soTien = soTien()
            }.toString()
        } else {
            VIDObjectModel.ObjectRutTienTheViLK().apply {
                this.token = token
                this.idVid = idVid
                idViCynelin = DataFinal.accountInfor.id
                soTien = soTien()
            }.toString()
        }
        // Both operations go to the same endpoint; the serialized object decides which one the
        // server runs.
        NetworkRequest.callPostRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/vIdService/requestComand",
            input, object : NetworkRequestListener {
                override fun startRequest() = showLoadingScreen()
                override fun finishRequest() = hideLoadingScreen()
                override fun onError(error: String) = showAlertDialog(null, error)
                override fun onSuccess(data: String) {
                    try {
                        // The reply is decoded by TienIch.giaiMaDuLieu before JSON parsing.
                        // msgCode 1 shows the success alert, which closes the screen; any other
                        // code shows msgContent. A parse error or missing key falls into the catch
                        // and shows the generic failure text.
                        val result = JSONObject(TienIch.giaiMaDuLieu(data))
                        if (result.getInt("msgCode") == 1) {
                            AlertDialog(getString(R.string.title_giao_dich_tc_vid)) { finish() }.show(supportFragmentManager, "alertSuccess")
                        } else {
                            showAlertDialog(null, result.getString("msgContent"))
                        }
                    } catch (e: Exception) {
                        showAlertDialog(null, getString(R.string.title_loi_giao_dich))
                    }
                }
            })
    }
}
