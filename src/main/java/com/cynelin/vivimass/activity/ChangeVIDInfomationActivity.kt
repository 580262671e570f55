/*
 * Form for changing a V-ID card holder's details. onCreate fills the country spinner from the
 * asset file and the fields from DataFinal.dataTheDaNang. After requiring a name, the confirm
 * button starts ChamTheVIDActivity's password-and-tap flow. The tap calls daChamThe, which gathers
 * the fields into the request and sends it with guiLenhThe. On success, daXong copies the new
 * name, address and phone back into DataFinal.dataTheDaNang.
 */
package com.cynelin.vivimass.activity

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Spinner
import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.Common
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.dialog.DialogDanhSachNganHangNapas
import com.cynelin.vivimass.model.VIDObjectModel
import org.json.JSONObject

/**
 * Thay đổi thông tin thẻ V-ID: the holder's details (filled from the card data read at login), the
 * nationality (asset jsonCountriesvid.txt), the bank of the linked account; confirmed with the card
 * password and a tap; sends funcId 57 (checkSumPass = MD5(uID + vId + password), checkSum =
 * MD5(uId + vId + checkSumPass)).
 */
class ChangeVIDInfomationActivity : ChamTheVIDActivity() {

    /**
     * Same order as the spinner items, so the selected position indexes it directly; empty when
     * the asset cannot be read or parsed.
     */
    private var listCountry: List<VIDObjectModel.ObjectCountry?> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doi_thong_tin_vid)
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        try {
            listCountry = Gson().fromJson(TienIch.docFileAssert(this, "jsonCountriesvid.txt"), ChangeVIDInfomationActivityListType().type)
        } catch (e: Exception) {
            listCountry = listOf()
        }
        findViewById<Spinner>(R.id.spnQuocTich).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listCountry.map { it?.name ?: "" })
        // The fields stay empty when no card data is held.
        DataFinal.dataTheDaNang?.let { the ->
            findViewById<EditText>(R.id.edHoTen).setText(the.hoTen)
            findViewById<EditText>(R.id.edSoCanCuoc).setText(the.soCanCuoc)
            findViewById<EditText>(R.id.edDiaChi).setText(the.diaChi)
            findViewById<EditText>(R.id.edDienThoai).setText(the.dienThoai)
            findViewById<EditText>(R.id.edSoTaiKhoan).setText(the.tk)
        }
        findViewById<EditText>(R.id.edTenNganHang).setOnClickListener {
            val dialog = DialogDanhSachNganHangNapas.newInstance()
            dialog.setDialogDanhSachNganHangVIDListener(ChangeVIDInfomationActivityNganHangListener(this))
            dialog.show(supportFragmentManager, "nganhang")
        }
        findViewById<Button>(R.id.btnXacNhan).setOnClickListener {
            val edHoTen = findViewById<EditText>(R.id.edHoTen)
            if (edHoTen.text.toString().trim().isEmpty()) {
                edHoTen.error = getString(R.string.title_nhap_ho_ten_vid)
                return@setOnClickListener
            }
            showDialogInputOTP()
        }
    }

    override fun daChamThe(sUID: String, idVid: String, dataUser: String) {
        val input = VIDObjectModel.ObjectDoiThongTinThe()
        input.uId = sUID
        input.vId = idVid
        input.hoTen = findViewById<EditText>(R.id.edHoTen).text.toString().trim()
        input.soCanCuoc = findViewById<EditText>(R.id.edSoCanCuoc).text.toString().trim()
        input.diaChi = findViewById<EditText>(R.id.edDiaChi).text.toString().trim()
        input.dienThoai = findViewById<EditText>(R.id.edDienThoai).text.toString().trim()
        input.email = findViewById<EditText>(R.id.edEmail).text.toString().trim()
        // The bank name and account number are joined with one space: "ABC" and "0123" give "ABC
        // 0123", and two empty fields give " ".
        input.tk = findViewById<EditText>(R.id.edTenNganHang).text.toString().trim() + " " +
                findViewById<EditText>(R.id.edSoTaiKhoan).text.toString().trim()
        // getOrNull gives null when nothing is selected (position -1) or the list is empty, and
        // that leaves maNuoc and quocTich null.
        val quocTich = listCountry.getOrNull(findViewById<Spinner>(R.id.spnQuocTich).selectedItemPosition)
        input.maNuoc = quocTich?.code
        input.quocTich = quocTich?.name
        // This is the same hash that onNewIntent already found in the card data, so the password
        // has been checked before it is sent.
        input.checkSumPass = Common.getMD5(sUID + idVid + passwordInput)
        input.checkSum = Common.getMD5(input.uId + input.vId + input.checkSumPass)
        guiLenhThe(input.toString(), getString(R.string.title_doi_tt_the_tc))
    }

    /**
     * Only the name, address and phone are copied back; the ID number, account and country in the
     * held card data keep their old values.
     */
    override fun daXong(result: JSONObject) {
        DataFinal.dataTheDaNang?.let { the ->
            the.hoTen = findViewById<EditText>(R.id.edHoTen).text.toString().trim()
            the.diaChi = findViewById<EditText>(R.id.edDiaChi).text.toString().trim()
            the.dienThoai = findViewById<EditText>(R.id.edDienThoai).text.toString().trim()
        }
    }

    companion object {
        /** Postpaid phone providers whose bills the card pays automatically (1 Viettel, 2 Vinaphone, 3 Mobifone). */
        val TRA_SAU_VALUE = listOf(1, 2, 3)
    }
}
