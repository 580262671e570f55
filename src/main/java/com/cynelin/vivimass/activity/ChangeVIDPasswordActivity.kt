/*
 * Form for a new card password. checkInput validates the two entries, then the ChamTheVIDActivity
 * flow asks for the old password and a tap. daChamThe then sends the new password with a hash of
 * the UID, the old password and the request time.
 */
package com.cynelin.vivimass.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.Common
import com.cynelin.vivimass.model.VIDObjectModel

/**
 * Đổi mật khẩu thẻ V-ID: new password twice, then the old password and a card tap; sends funcId 54
 * (uID, p = new password, dataCheck = MD5(uID + old password + timeRequest): the model has no TBTTId).
 */
class ChangeVIDPasswordActivity : ChamTheVIDActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doi_mat_khau_vid)
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnXacNhan).setOnClickListener {
            if (checkInput()) showDialogInputOTP()
        }
    }

    /**
     * Needs at least 6 characters after trimming and an identical repeat; the first field that
     * fails gets the error.
     */
    fun checkInput(): Boolean {
        val edMoi = findViewById<EditText>(R.id.edMatKhauMoi)
        val edNhapLai = findViewById<EditText>(R.id.edNhapLaiMatKhau)
        val moi = edMoi.text.toString().trim()
        if (moi.length < 6) {
            edMoi.error = getString(R.string.title_mk_the_6_so)
            return false
        }
        if (moi != edNhapLai.text.toString().trim()) {
            edNhapLai.error = getString(R.string.title_mk_the_khong_khop)
            return false
        }
        return true
    }

    override fun daChamThe(sUID: String, idVid: String, dataUser: String) {
        val input = VIDObjectModel.ObjectDoiMatKhauThe2()
        input.uID = sUID
        input.p = findViewById<EditText>(R.id.edMatKhauMoi).text.toString().trim()
        // timeRequest is set before dataCheck, so the hash uses the same millisecond value that is
        // sent.
        input.timeRequest = System.currentTimeMillis()
        input.dataCheck = Common.getMD5(input.uID + passwordInput + input.timeRequest)
        guiLenhThe(input.toString(), getString(R.string.title_doi_mk_the_tc))
    }
}
