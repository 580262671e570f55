/*
 * Reuses the card flow of NhanDangKhuonMatTheActivity with a voice recording in place of a face.
 * khoiTao sets xong so the parent never opens the camera, the record button toggles VaisRecorder,
 * and a finished recording turns on NFC dispatch. A tapped card passes the type check, and then
 * recorder.verify checks the saved recording against the card's voice record on a worker thread,
 * with the result handled on the UI thread. choThe gates card taps, and dangXuLy keeps a second
 * tap out while a check runs.
 */
package com.cynelin.vivimass.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.TextView

import com.cynelin.nxplib.NxpCynelinUtil
import com.cynelin.vivimass.R
import com.cynelin.vivimass.common.VMLog

import vais.product.voice_recognition.VaisRecorder
import vais.product.voice_recognition.model.ModeState
import vais.product.voice_recognition.model.RecorderState
import vais.product.voice_recognition.model.ValueVerify

import java.io.File

/**
 * Recognises the card holder by voice: the user records a few seconds of speech (VaisRecorder),
 * then taps the V-ID card, whose file 5 holds the voice key (the voice vectors, ModeState.OFFLINE);
 * the voice server extracts the recording's vectors and they must match the key. For a transfer
 * (FACE_CHUYEN_TIEN_TAG) that is the result; for the card login the card's jobs are then asked for
 * (HoiCongViecListener, as in NhanDangKhuonMatTheActivity) and RESULT_OK follows.
 */
open class NhanDangTiengNoiActivity : NhanDangKhuonMatTheActivity() {

    companion object {
        private const val MA_QUYEN_GHI_AM = 22
    }

    /**
     * A shared recorder instance, so onPause has to stop a recording that is still running.
     */
    protected val recorder: VaisRecorder = VaisRecorder.getInstance()
    /**
     * Set only when stopRecording returns a file; chamTheTiengNoi ignores a tap while it is null.
     */
    protected var banGhi: File? = null
    private var choThe = false
    private var dangXuLy = false

    override fun khoiTao() {
        // The parent's onResume and onPause still run, but embedding stays null, so card dispatch
        // here depends only on choThe.
        xong = true // no camera here
        setContentView(R.layout.activity_nhan_dang_tieng_noi)
        findViewById<TextView>(R.id.tvBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnGhiAm).setOnClickListener { ghiAm() }
        // Offline mode is set before any recording starts.
        recorder.modeState = ModeState.OFFLINE
    }

    override fun onResume() {
        super.onResume()
        // Dispatch is turned back on only after a recording is ready.
        if (choThe) {
            NxpCynelinUtil.getInstance().startForeGroundDispatch()
        }
    }

    override fun onPause() {
        if (choThe) {
            NxpCynelinUtil.getInstance().stopForeGroundDispatch()
        }
        // A recording cut off by a pause is stopped and its file is not kept, so the user records
        // again.
        if (recorder.recorderState == RecorderState.RECORDING) {
            recorder.stopRecording()
            findViewById<Button>(R.id.btnGhiAm).setText(R.string.voice_ghi_am)
            hienThongBao(getString(R.string.voice_huong_dan))
        }
        super.onPause()
    }

    private fun ghiAm() {
        if (recorder.recorderState == RecorderState.RECORDING) {
            findViewById<Button>(R.id.btnGhiAm).setText(R.string.voice_ghi_am)
            // If stopRecording returns null, banGhi is left unchanged and no card is awaited.
            recorder.stopRecording()?.let {
                banGhi = it
                daCoBanGhi(it)
            }
            return
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // After a grant, onRequestPermissionsResult calls ghiAm again, which then starts
            // recording.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MA_QUYEN_GHI_AM)
            return
        }
        // Each recording uses the same path in cacheDir.
        if (recorder.startRecording(File(cacheDir, "tieng_noi.wav"))) {
            findViewById<Button>(R.id.btnGhiAm).setText(R.string.voice_dung_ghi_am)
            hienThongBao(getString(R.string.voice_dang_ghi_am))
        } else {
            hienThongBao(getString(R.string.voice_khong_ghi_am_duoc))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MA_QUYEN_GHI_AM && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            ghiAm()
        }
    }

    /** The recording is ready: the card is tapped next. */
    protected open fun daCoBanGhi(file: File) {
        choThe()
    }

    protected fun choThe() {
        choThe = true
        hienThongBao(getString(R.string.voice_cham_the))
        // The same library initialisation as the face flow, so taps arrive at onNewIntent.
        NxpCynelinUtil.getInstance().initializeLibrary(this, "YOUR_NXP_LIBRARY_KEY", "YOUR_NXP_CIPHER_KEY")
        NxpCynelinUtil.getInstance().startForeGroundDispatch()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The parent's handler has already returned at once, since embedding stays null here; this
        // guard skips taps before a recording and during a check.
        if (!choThe || dangXuLy) {
            return
        }
        try {
            if (!NxpCynelinUtil.getInstance().checkDesfireEv3Type(intent)) {
                playErrorSound()
                hienThongBao(getString(R.string.title_not_vid_from_cynelin))
                return
            }
            chamTheTiengNoi(NxpCynelinUtil.getInstance().uid)
        } catch (e: Exception) {
            VMLog.d("voicelog", "loi cham the tieng noi: ${e.message}")
            playErrorSound()
            hienThongBao(getString(R.string.title_loi_cham_the))
        }
    }

    /** The recording must match the card's voice key (file 5); the server call runs off the main thread. */
    protected open fun chamTheTiengNoi(uid: String) {
        val mau = NxpCynelinUtil.getInstance().readSoundRecordData()
        // An empty voice record is passed as an empty key, and verify decides the outcome.
        val khoa = if (mau.size > 0) mau.data else ByteArray(0)
        // Without a recording, the method returns before dangXuLy or the loading screen is set, so
        // the tap is simply ignored.
        val file = banGhi ?: return
        dangXuLy = true
        showLoadingScreen()
        Thread {
            // verify blocks this worker thread; the UI is touched only inside runOnUiThread.
            val ketQua = recorder.verify(file, khoa)
            runOnUiThread {
                hideLoadingScreen()
                // dangXuLy is cleared before every branch, so the next tap is accepted whatever
                // the outcome.
                dangXuLy = false
                if (ketQua.valueVerify != ValueVerify.SUCCESS) {
                    VMLog.d("voicelog", "verify: ${ketQua.error}")
                    playErrorSound()
                    hienThongBao(getString(R.string.voice_khong_khop))
                } else if (intent.getBooleanExtra(FACE_CHUYEN_TIEN_TAG, false)) {
                    setResult(RESULT_OK)
                    finish()
                } else {
                    // For the card login, this continues with the parent's job request, which sets
                    // hoiViec.
                    hoiCongViec(uid)
                }
            }
        }.start()
    }
}
