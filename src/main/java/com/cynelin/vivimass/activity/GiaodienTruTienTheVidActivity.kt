/*
 * Takes an amount, a target (a wallet id, or a bank plus an account number) and content, then
 * validates them. After the card tap handled by the parent ChamTheVIDActivity, daChamThe builds
 * the payment. The radio buttons switch which target fields are shown and checked. The bank picker
 * opens an online or an offline list depending on the network at the moment of the tap. bankSTT,
 * bankCode and bankSMSOffline are the values a chosen bank fills; nothing in this class assigns
 * them. With no network when the card is tapped, the payment is signed and stored in Room instead
 * of being sent.
 */
package com.cynelin.vivimass.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RelativeLayout
import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.Common
import com.cynelin.vivimass.common.ConnectivityStatusReceiver
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.db.AppDatabase
import com.cynelin.vivimass.db.ObjectItemVIDOfflineSaveDataInDevice
import com.cynelin.vivimass.dialog.DialogDanhSachNganHangNapas
import com.cynelin.vivimass.dialog.DialogDanhSachNganHangOffline
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.widget.EditTextEx

/**
 * Thẻ V-ID chuyển cho ví / tài khoản: pay from the card, after its password and a tap, to a wallet
 * (funcId 45) or to a bank account (funcId 49). Without a network the payment is kept in Room (mDb)
 * and ConnectivityStatusReceiver sends it when the network is back.
 */
class GiaodienTruTienTheVidActivity : ChamTheVIDActivity() {

    /**
     * Index of the chosen bank. -1 means none, and checkInput rejects a bank transfer until it is
     * 0 or more.
     */
    var bankSTT = -1
    /**
     * Bank code sent in the online bank request; -1 until a bank is chosen.
     */
    var bankCode = -1
    /**
     * Bank code stored with an offline payment as codePay; empty until setBankSMSOffline is
     * called.
     */
    private var bankSMSOffline = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tru_tien_the_vid)
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        findViewById<RadioButton>(R.id.rbVi).setOnClickListener { chonKieu() }
        findViewById<RadioButton>(R.id.rbNganHang).setOnClickListener { chonKieu() }
        // Run once at start so the visible fields match the radio button the layout checks.
        chonKieu()
        findViewById<EditTextEx>(R.id.edTenNganHang).setOnClickListener {
            // The network is checked when the field is tapped, so the list shown follows the
            // connection at that moment.
            if (TienIch.isNetworkConnected(this)) {
                val dialog = DialogDanhSachNganHangNapas.newInstance()
                dialog.setDialogDanhSachNganHangVIDListener(BankChooserVID(this))
                dialog.show(supportFragmentManager, "nganhang")
            } else {
                val dialog = DialogDanhSachNganHangOffline.newInstance()
                dialog.setDialogDanhSachNganHangVIDListener(BankChooserOffline(this))
                dialog.show(supportFragmentManager, "nganhang")
            }
        }
        findViewById<Button>(R.id.btnXacNhan).setOnClickListener {
            // Only input that passes checkInput reaches showDialogInputOTP.
            if (checkInput()) showDialogInputOTP()
        }
    }

    private fun chonKieu() {
        val vi = findViewById<RadioButton>(R.id.rbVi).isChecked
        findViewById<View>(R.id.edViNhan).visibility = if (vi) View.VISIBLE else View.GONE
        findViewById<View>(R.id.edTenNganHang).visibility = if (vi) View.GONE else View.VISIBLE
        findViewById<View>(R.id.bankAccount).visibility = if (vi) View.GONE else View.VISIBLE
    }

    fun setBankSMSOffline(sms: String) {
        bankSMSOffline = sms
    }

    /**
     * Keeps digits only, so "1.500.000 đ" gives 1500000. No digits, or a value beyond Long range,
     * gives 0.
     */
    private fun soTien(): Long = findViewById<EditText>(R.id.edSoTien).text.toString().replace("\\D".toRegex(), "").toLongOrNull() ?: 0L

    /**
     * Checks the amount first, then the fields of the selected target. It marks the first bad
     * field and stops there.
     */
    fun checkInput(): Boolean {
        if (soTien() <= 0) {
            findViewById<EditText>(R.id.edSoTien).error = getString(R.string.vui_long_nhap_so_tien)
            return false
        }
        if (findViewById<RadioButton>(R.id.rbVi).isChecked) {
            if (findViewById<EditText>(R.id.edViNhan).text.toString().trim().isEmpty()) {
                findViewById<EditText>(R.id.edViNhan).error = getString(R.string.title_nhap_vi_nhan)
                return false
            }
        } else {
            if (bankSTT < 0) {
                findViewById<EditText>(R.id.edTenNganHang).error = getString(R.string.title_chon_ngan_hang_vid)
                return false
            }
            if (findViewById<EditText>(R.id.bankAccount).text.toString().trim().isEmpty()) {
                findViewById<EditText>(R.id.bankAccount).error = getString(R.string.title_nhap_so_tk_vid)
                return false
            }
        }
        return true
    }

    /**
     * Called by the parent after a tap with the card's UID, id and user data. passwordInput, from
     * the parent, enters every checksum below.
     */
    override fun daChamThe(sUID: String, idVid: String, dataUser: String) {
        val vi = findViewById<RadioButton>(R.id.rbVi).isChecked
        val noiDung = findViewById<EditText>(R.id.edNoiDung).text.toString().trim()
        // With no network, the payment is stored for later sending instead of posted.
        if (!TienIch.isNetworkConnected(this)) {
            val item = ObjectItemVIDOfflineSaveDataInDevice()
            item.uId = sUID
            item.idVid = idVid
            item.timeCreate = System.currentTimeMillis()
            item.money = soTien()
            item.content = noiDung
            // 0 marks a wallet target and 1 a bank account; moneyTo holds the matching wallet id
            // or account number.
            item.kieuChuyenTien = if (vi) 0 else 1
            item.moneyTo = if (vi) findViewById<EditText>(R.id.edViNhan).text.toString().trim()
                           else findViewById<EditText>(R.id.bankAccount).text.toString().trim()
            item.codePay = bankSMSOffline
            // checkSumPass binds UID, card id and password. checkSum then covers UID, target,
            // amount, time and checkSumPass in that order, so all of them must be set before it.
            item.checkSumPass = Common.getMD5(sUID + idVid + passwordInput)
            item.checkSum = Common.getMD5(item.uId + item.moneyTo + item.money + item.timeCreate + item.checkSumPass)
            // The insert runs off the UI thread; the sound and message run back on it once the row
            // is stored.
            ConnectivityStatusReceiver.doAsync {
                mDb?.noteDao()?.insertOfflineDevice(item)
                runOnUiThread {
                    mpSuccess?.start()
                    showChamThe(getString(R.string.title_luu_gd_offline))
                }
            }.execute()
            return
        }
        if (vi) {
            val input = VIDObjectModel.ObjectTruTienThe()
            input.uID = sUID
            input.idViCynelin = findViewById<EditText>(R.id.edViNhan).text.toString().trim()
            input.soTien = soTien().toDouble()
            input.noiDung = noiDung
            // MD5 of UID, the literal "1", password, wallet id and the whole-number amount. For
            // example, an amount of 50000 appends "50000".
            input.checkSum = Common.getMD5(sUID + "1" + passwordInput + input.idViCynelin + soTien())
            guiLenhThe(input.toString(), getString(R.string.title_giao_dich_tc_vid))
        } else {
            val input = VIDObjectModel.ObjectVIDToBankNumber()
            input.uID = sUID
            input.bankCode = bankCode
            input.bankNumber = findViewById<EditText>(R.id.bankAccount).text.toString().trim()
            // The amount is narrowed to Int here, while the wallet request sends it as a Double.
            input.amount = soTien().toInt()
            input.timeRequest = System.currentTimeMillis()
            // The literal "1" takes the place of TBTTId in this signature.
            input.dataCheck = Common.getMD5(sUID + "1" + passwordInput + input.timeRequest)
            guiLenhThe(input.toString(), getString(R.string.title_giao_dich_tc_vid))
        }
    }

    companion object {
        /** The app's Room database (set by MainActivity); offline card payments wait here. */
        var mDb: AppDatabase? = null
    }
}
