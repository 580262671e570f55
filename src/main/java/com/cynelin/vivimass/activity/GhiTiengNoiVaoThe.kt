package com.cynelin.vivimass.activity

import android.widget.TextView

import com.cynelin.nxplib.NxpCynelinUtil
import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.model.VIDObjectModel

import vais.product.voice_recognition.model.GenkeyState

import java.io.File

/**
 * Enrols the card holder's voice onto the V-ID card: the recording goes to the voice server, whose
 * vectors make the voice key (VaisRecorder.genKey, ModeState.OFFLINE); on the card tap the card's
 * jobs are asked for, then the key is written to the card's file 5 (NxpCynelinUtil SOUND_MODE).
 */
class GhiTiengNoiVaoThe : NhanDangTiengNoiActivity() {

    private var khoaTiengNoi: ByteArray? = null

    override fun khoiTao() {
        super.khoiTao()
        findViewById<TextView>(R.id.tvTitle).setText(R.string.voice_ghi_title)
    }

    override fun daCoBanGhi(file: File) {
        hienThongBao(getString(R.string.voice_dang_tao_khoa))
        showLoadingScreen()
        Thread {
            val khoa = recorder.genKey(file)
            runOnUiThread {
                hideLoadingScreen()
                if (khoa.genkeyState == GenkeyState.SUCCESS) {
                    khoaTiengNoi = khoa.value
                    choThe()
                } else {
                    playErrorSound()
                    hienThongBao(getString(R.string.voice_loi_tao_khoa))
                }
            }
        }.start()
    }

    override fun chamTheTiengNoi(uid: String) {
        hoiCongViec(uid)
    }

    override fun setThongTinTaiKhoan(ketQua: VIDObjectModel.ObjectResultHoiCongViec?) {
        hideLoadingScreen()
        setHoiViec(false)
        val nxp = NxpCynelinUtil.getInstance()
        ketQua?.secssion?.let { nxp.setSessionValue(it) }
        val ghi = nxp.thucHienListCongViec2(TienIch.alertContent5k, nxp.session, NxpCynelinUtil.SOUND_MODE, khoaTiengNoi!!)
        if (ghi.code == 1) {
            mpSuccess?.start()
            hienThongBao(getString(R.string.voice_ghi_thanh_cong))
        } else {
            playErrorSound()
            hienThongBao(ghi.message)
        }
    }
}
