package com.cynelin.vivimass.activity

import android.os.Bundle
import android.widget.TextView

import com.cynelin.nxplib.NxpCynelinUtil
import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.model.VIDObjectModel
import com.welvefen.facelite.utils.encodeFloatVector

import java.util.Vector

/**
 * Enrols the card holder's face onto the V-ID card: the same camera and face steps as
 * NhanDangKhuonMatTheActivity; on the card tap the card's jobs are asked for, then the face
 * embedding is written as the card's face template (file 6).
 */
open class GhiKhuonMatTheActivity : NhanDangKhuonMatTheActivity() {

    private var mauKhuonMat: ByteArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.tvTitle).setText(R.string.face_ghi_title)
    }

    override fun chamThe(uid: String, vector: Vector<Float>) {
        mauKhuonMat = encodeFloatVector(vector)
        hoiCongViec(uid)
    }

    override fun setThongTinTaiKhoan(ketQua: VIDObjectModel.ObjectResultHoiCongViec?) {
        hideLoadingScreen()
        setHoiViec(false)
        val nxp = NxpCynelinUtil.getInstance()
        ketQua?.secssion?.let { nxp.setSessionValue(it) }
        val ghi = nxp.thucHienListCongViec2(TienIch.alertContent5k, nxp.session, NxpCynelinUtil.FACE_MODE, mauKhuonMat!!)
        if (ghi.code == 1) {
            mpSuccess?.start()
            hienThongBao(getString(R.string.face_ghi_thanh_cong))
        } else {
            playErrorSound()
            hienThongBao(ghi.message)
        }
    }
}
