/*
 * Runs a two-step holder check. Camera frames arrive on a background HandlerThread, and each one
 * is decoded, rotated and passed to the detector until one face passes the filters; that face's
 * embedding is kept. NFC foreground dispatch is then turned on, and a tapped card's face record is
 * compared with the embedding. The state only moves forward: xong stops frame work, a non-null
 * embedding switches the screen from camera to card reading, and hoiViec blocks further taps while
 * the job request runs. khoiTao is the step the voice subclass replaces, and chamThe, hoiCongViec
 * and setThongTinTaiKhoan finish the flow.
 */
package com.cynelin.vivimass.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Size
import android.view.SurfaceView
import android.widget.TextView

import com.cynelin.nxplib.NxpCynelinUtil
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Common
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.network.NetworkRequest
import com.google.gson.Gson
import com.welvefen.facelite.FaceLib
import com.welvefen.facelite.facedetect.CompositeFrame
import com.welvefen.facelite.facedetect.FaceDetector
import com.welvefen.facelite.facedetect.NativeFaceDetector
import com.welvefen.facelite.facedetect.filter.EnsembleFaceFilter
import com.welvefen.facelite.facedetect.filter.PoseFilter
import com.welvefen.facelite.facedetect.filter.StandardFaceFilter
import com.welvefen.facelite.utils.calculateSimilarity
import com.welvefen.facelite.utils.decodeToFloatVector

import java.util.Vector

/**
 * Recognises the card holder: the front camera looks for one good face (FaceLite detector and
 * quality filters) and makes its embedding; then the V-ID card is tapped, and the face must match
 * the template in the card's file 6. For a transfer (FACE_CHUYEN_TIEN_TAG) that is the result; for
 * the card login the card's jobs are then asked for (HoiCongViecListener) and the card's account
 * becomes DataFinal.dataTheDaNang. RESULT_OK tells the caller the face was recognised.
 */
open class NhanDangKhuonMatTheActivity : BaseActivity() {

    companion object {
        val FACE_REQUEST_CODE = 12
        /**
         * Intent extra flag; when it is true, a match ends the screen with RESULT_OK without
         * asking the server for the card's jobs.
         */
        val FACE_CHUYEN_TIEN_TAG = "FACE_CHUYEN_TIEN_TAG"

        /** Cosine similarity from which the face matches the card's template. */
        private const val NGUONG_GIONG_NHAU = 0.6
        /**
         * Request code matched in onRequestPermissionsResult to reopen the camera after a grant.
         */
        private const val MA_QUYEN_CAMERA = 21
    }

    /**
     * Set from CameraStateCallback when the device opens and read by createCaptureSession;
     * dongCamera closes it and sets it back to null.
     */
    var camera: CameraDevice? = null
    private var phienChup: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    /**
     * Sensor orientation in degrees, used to rotate every frame before detection.
     */
    private var gocXoay = 0

    /**
     * The camera callbacks, the image listener and frame processing all run on this thread rather
     * than the UI thread, which is why UI changes go through runOnUiThread. It starts at
     * construction and is quit in onDestroy.
     */
    private val luongCamera = HandlerThread("KhuonMat").apply { start() }
    private val handlerCamera = Handler(luongCamera.looper)

    private var detector: FaceDetector? = null

    /** Set once a face is taken or the face library refused; the camera is then no longer read. */
    @Volatile
    protected var xong = false
    protected var embedding: Vector<Float>? = null
    /**
     * True from hoiCongViec until setThongTinTaiKhoan or a write failure in ghiThongTinThe; while
     * it is true, onNewIntent ignores taps.
     */
    private var hoiViec = false
    private var daXinQuyen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup is delegated to khoiTao so a subclass can replace the whole camera part.
        khoiTao()
    }

    /** The face steps of onCreate; the voice screens (NhanDangTiengNoiActivity) put theirs in place. */
    protected open fun khoiTao() {
        setContentView(R.layout.activity_nhan_dang_khuon_mat_the)
        findViewById<TextView>(R.id.tvBack).setOnClickListener { finish() }
        findViewById<SurfaceView>(R.id.svPreview).holder.addCallback(PreviewHolderCallback())

        // The library is initialised before the detector is built from the asset models.
        FaceLib.init(this)
        detector = taoDetector()
        // With no embedder, xong is set, so onResume never opens the camera and the screen only
        // shows the setup message.
        if (LoginMainActivity.embedder == null) {
            xong = true
            hienThongBao(getString(R.string.face_dang_cai_dat))
        }
    }

    /** The detector and landmarker models ship in the app's assets. */
    private fun taoDetector(): FaceDetector {
        // Both models are read fully into memory; a missing asset makes assets.open throw inside
        // onCreate.
        val model = assets.open("detector.bin").use { it.readBytes() }
        val landmarker = assets.open("landmarker.bin").use { it.readBytes() }
        return NativeFaceDetector(1, model, landmarker)
    }

    override fun onResume() {
        super.onResume()
        // The camera is opened only until a face has been taken.
        if (!xong) {
            moCamera()
        }
        // Once an embedding exists, resuming turns card dispatch back on, paired with the stop in
        // onPause.
        if (embedding != null) {
            NxpCynelinUtil.getInstance().startForeGroundDispatch()
        }
    }

    override fun onPause() {
        // The camera is closed on every pause; because dongCamera clears imageReader, the next
        // onResume can open it again.
        dongCamera()
        if (embedding != null) {
            NxpCynelinUtil.getInstance().stopForeGroundDispatch()
        }
        super.onPause()
    }

    override fun onDestroy() {
        // quitSafely lets frames already queued on the camera thread finish before the detector is
        // shut down.
        luongCamera.quitSafely()
        detector?.shutdown()
        super.onDestroy()
    }

    private fun moCamera() {
        // A non-null imageReader means the camera is already opening or open, so a second call
        // does nothing.
        if (imageReader != null) {
            return
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asked once: a refusal is not asked again on every onResume.
            if (!daXinQuyen) {
                daXinQuyen = true
                requestPermissions(arrayOf(Manifest.permission.CAMERA), MA_QUYEN_CAMERA)
            }
            return
        }
        try {
            val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // The front camera is preferred and otherwise the first listed one is used; id is null
            // only when the device lists no camera at all.
            val id = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                        CameraCharacteristics.LENS_FACING_FRONT
            } ?: manager.cameraIdList.firstOrNull()
            if (id == null) {
                hienThongBao(getString(R.string.face_khong_co_camera))
                return
            }
            // A missing orientation value counts as 0, meaning no rotation.
            gocXoay = manager.getCameraCharacteristics(id).get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            // 640x480 JPEG frames with at most 2 images held at once; the listener runs on the
            // camera thread.
            imageReader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 2).apply {
                setOnImageAvailableListener({ reader -> nhanKhungHinh(reader) }, handlerCamera)
            }
            // Opening is asynchronous; frames start only after createCaptureSession configures a
            // session.
            manager.openCamera(id, CameraStateCallback(this), handlerCamera)
        } catch (e: Exception) {
            // Any failure, including a refused permission, only shows the message. An imageReader
            // already created stays set, so moCamera does nothing again until onPause's dongCamera
            // clears it.
            VMLog.e("hungkm", "Camera open failed: ${e.message}")
            hienThongBao(getString(R.string.face_khong_co_camera))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because a single permission was asked for.
        if (requestCode == MA_QUYEN_CAMERA && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            moCamera()
        }
    }

    /** Called by CameraStateCallback once the camera is open: preview plus frames for the face library. */
    fun createCaptureSession() {
        // Returns quietly if the camera or the reader was closed while the device was opening.
        val cam = camera ?: return
        val reader = imageReader ?: return
        // The preview surface and the reader are both session outputs and targets of one repeating
        // request, so the preview and the analysed frames come from the same stream.
        val surfaces = listOf(findViewById<SurfaceView>(R.id.svPreview).holder.surface, reader.surface)
        try {
            cam.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    phienChup = session
                    try {
                        val yeuCau = cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                        surfaces.forEach { yeuCau.addTarget(it) }
                        // The repeating request keeps feeding the reader until the session is
                        // closed.
                        session.setRepeatingRequest(yeuCau.build(), CameraCaptureCallback(), handlerCamera)
                    } catch (e: Exception) {
                        VMLog.e("hungkm", "Camera request failed: ${e.message}")
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    VMLog.e("hungkm", "Camera session failed")
                }
            }, handlerCamera)
        } catch (e: Exception) {
            VMLog.e("hungkm", "Camera session failed: ${e.message}")
        }
    }

    private fun dongCamera() {
        // The session, the device and the reader are closed in that order, and each is nulled so
        // moCamera and createCaptureSession see the closed state.
        phienChup?.close()
        phienChup = null
        camera?.close()
        camera = null
        imageReader?.close()
        imageReader = null
    }

    private fun nhanKhungHinh(reader: ImageReader) {
        // Takes the newest image and drops older ones; if none is ready, nothing is done.
        val image = reader.acquireLatestImage() ?: return
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        // The image is closed right after its bytes are copied, freeing the reader's two-image
        // buffer even when the frame is then skipped.
        image.close()
        // Frames are still drained after xong so the reader never stalls, but they are no longer
        // analysed.
        if (xong) {
            return
        }
        // A frame that cannot be decoded is skipped.
        val anh = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        val xoay = Matrix().apply { postRotate(gocXoay.toFloat()) }
        // The matrix rotates the bitmap; for a gocXoay of 90 or 270, a 640x480 frame becomes
        // 480x640.
        xuLyKhungHinh(Bitmap.createBitmap(anh, 0, 0, anh.width, anh.height, xoay, true))
    }

    /**
     * Looks for a good face in one camera frame and makes its embedding. The face library's
     * licence refusal (NotEnabledException) ends the screen's work and is shown.
     */
    fun xuLyKhungHinh(khungHinh: Bitmap) {
        if (xong) {
            return
        }
        try {
            val kichThuoc = Size(khungHinh.width, khungHinh.height)
            // The filters are sized to the rotated frame so the face bounds are judged against the
            // right width and height.
            val boLoc = EnsembleFaceFilter(StandardFaceFilter(kichThuoc), PoseFilter(khungHinh.width, khungHinh.height))
            // The first face that passes both the standard and the pose filter is used; with none,
            // this frame is dropped and the next one is tried.
            val khuonMat = detector!!.detectFaces(CompositeFrame(khungHinh)).firstOrNull { boLoc.isValidFace(it) }
                ?: return
            // The embedder is non-null here, because khoiTao sets xong when it is missing and no
            // frame is then analysed.
            val vector = LoginMainActivity.embedder!!.generateEmbedding(khuonMat.croppedBitmap)
            // xong is set on the camera thread before the UI post, so no later frame produces a
            // second embedding; the field is volatile for this hand-off.
            xong = true
            runOnUiThread { daCoKhuonMat(vector) }
        } catch (e: FaceLib.NotEnabledException) {
            xong = true
            hienThongBao(getString(R.string.face_chua_kich_hoat))
            // Closing the camera is posted to the UI thread, where the rest of the camera state is
            // managed.
            runOnUiThread { dongCamera() }
        }
    }

    private fun daCoKhuonMat(vector: Vector<Float>) {
        // A non-null embedding is what onNewIntent, onResume and onPause test to treat the screen
        // as waiting for a card.
        embedding = vector
        dongCamera()
        hienThongBao(getString(R.string.face_cham_the))
        // The library is initialised before dispatch starts, so card taps then reach onNewIntent.
        NxpCynelinUtil.getInstance().initializeLibrary(this, "YOUR_NXP_LIBRARY_KEY", "YOUR_NXP_CIPHER_KEY")
        NxpCynelinUtil.getInstance().startForeGroundDispatch()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Taps that come before a face exists are ignored.
        val vector = embedding ?: return
        if (hoiViec) {
            return
        }
        try {
            // For a card of the wrong type, the error sound also restarts dispatch through
            // playErrorSound.
            if (!NxpCynelinUtil.getInstance().checkDesfireEv3Type(intent)) {
                playErrorSound()
                hienThongBao(getString(R.string.title_not_vid_from_cynelin))
                return
            }
            chamThe(NxpCynelinUtil.getInstance().uid, vector)
        } catch (e: Exception) {
            VMLog.d("hungkm", "loi cham the khuon mat: ${e.message}")
            playErrorSound()
            hienThongBao(getString(R.string.title_loi_cham_the))
        }
    }

    /** The face must match the card's face template (file 6). */
    protected open fun chamThe(uid: String, vector: Vector<Float>) {
        val mau = NxpCynelinUtil.getInstance().readFaceRecordData()
        // An empty face record gives 0.0, which is always below the threshold.
        val giongNhau = if (mau.size > 0) calculateSimilarity(vector, decodeToFloatVector(mau.data)) else 0.0
        // The negated >= test also rejects a NaN similarity, since any comparison with NaN is
        // false.
        if (!(giongNhau >= NGUONG_GIONG_NHAU)) {
            playErrorSound()
            hienThongBao(getString(R.string.face_khong_khop))
            return
        }
        // Reads the extra from the Intent that started this screen.
        if (intent.getBooleanExtra(FACE_CHUYEN_TIEN_TAG, false)) {
            setResult(RESULT_OK)
            finish()
            return
        }
        hoiCongViec(uid)
    }

    /** Asks the server for the card's jobs (funcId 35); HoiCongViecListener handles the reply. */
    protected fun hoiCongViec(uid: String) {
        val nxp = NxpCynelinUtil.getInstance()
        val data4 = nxp.readBackupData04()
        val bytes4 = nxp.readBackupData04Bytes()
        // Bytes 12-13 of file 4 hold the offset where the card's offline log ends.
        val offsetCard = if (bytes4 != null && bytes4.size >= 14)
            ((bytes4[12].toLong() and 0xFF) shl 8) or (bytes4[13].toLong() and 0xFF) else 0L
        val yeuCau = VIDObjectModel.ObjectHoiCongViecVID()
        yeuCau.uID = uid
        yeuCau.timeRequest = System.currentTimeMillis()
        // timeRequest is set before the hash because it is part of it: MD5 of uid, TBTTId and
        // time, concatenated.
        yeuCau.checkData = Common.getMD5(uid + yeuCau.TBTTId + yeuCau.timeRequest)
        // Set before sending so taps made while the request is running are ignored.
        setHoiViec(true)
        NetworkRequest.callPostRequest(
            this,
            NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/vIdService/requestComand",
            yeuCau.toString(),
            HoiCongViecListener(data4, offsetCard, this)
        )
    }

    fun setHoiViec(dangHoi: Boolean) {
        hoiViec = dangHoi
    }

    /** The card's jobs are done: its account is the one logged in. */
    open fun setThongTinTaiKhoan(ketQua: VIDObjectModel.ObjectResultHoiCongViec?) {
        hideLoadingScreen()
        setHoiViec(false)
        DataFinal.dataTheDaNang = ketQua
        // The session value is stored in the NXP library only when the reply carries one.
        ketQua?.secssion?.let { NxpCynelinUtil.getInstance().setSessionValue(it) }
        mpSuccess?.start()
        setResult(RESULT_OK)
        finish()
    }

    /** Writes the card's pending jobs (other than file 4, written by the listener), then goes on. */
    fun ghiThongTinThe(ketQua: VIDObjectModel.ObjectResultHoiCongViec?) {
        try {
            val nxp = NxpCynelinUtil.getInstance()
            // The key list is built from TienIch.alertContent5k, the card's file 1 and the reply's
            // account fields; null fields are passed as they are.
            val keyMaHoa = nxp.getListKeyString(
                TienIch.alertContent5k, nxp.readBackupData01(), ketQua?.uID, ketQua?.timeCreate?.toString(),
                ketQua?.email, ketQua?.avatar, ketQua?.linkQR, null, ketQua?.maSoThue, ketQua?.ngaySinh,
                ketQua?.dienThoai, ketQua?.secssion
            )
            // Gson turns the filtered job list into JSON for the library, which writes the jobs
            // with the keys built above.
            nxp.thucHienListCongViec(Gson().toJson(ketQua?.listThucHien?.filter { it.fileNumber != 4 }), keyMaHoa)
            setThongTinTaiKhoan(ketQua)
        } catch (e: Exception) {
            // Any write failure clears the loading screen and hoiViec, so the next tap can retry,
            // and asks the user to keep the card on the reader for longer.
            VMLog.d("hungkm", "loi ghi the khuon mat: ${e.message}")
            hideLoadingScreen()
            setHoiViec(false)
            playErrorSound()
            hienThongBao(getString(R.string.title_cham_the_du_lau))
        }
    }

    fun playErrorSound() {
        mpError?.start()
        // Dispatch is restarted 100 ms later on the main looper after the error sound starts.
        Handler(Looper.getMainLooper()).postDelayed({
            NxpCynelinUtil.getInstance().startForeGroundDispatch()
        }, 100)
    }

    protected fun hienThongBao(thongBao: String?) {
        // Posted to the UI thread because callers include the camera thread.
        runOnUiThread { findViewById<TextView>(R.id.tvMessage).text = thongBao }
    }
}
