/*
 * Base screen for V-ID card jobs that need the card password. showDialogInputOTP asks for the
 * password, and showDialogChamThe stores it and starts NFC foreground dispatch. The next card tap
 * reaches onNewIntent, which checks the card type, reads the UID and backup data, checks the
 * password and hands over to the subclass's daChamThe. The subclass builds its request and sends
 * it through guiLenhThe. On any failure the error sound plays, dispatch is re-armed and the
 * message appears in chamTheBottomSheet.
 */
package com.cynelin.vivimass.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.cynelin.nxplib.NxpCynelinUtil
import com.cynelin.nxplib.TienIchNXP
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.ChamTheBottomSheet
import com.cynelin.vivimass.dialog.InputOTPBottomSheet
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.BottomSheetListener
import org.json.JSONObject

/**
 * A V-ID card screen that asks the card password, then a card tap, as HanMucTheVIDActivity does:
 * the card's UID and id are read and the password checked against the card data, then [daChamThe]
 * sends the job. [guiLenhThe] posts a job to vIdService/requestComand and shows its answer.
 */
abstract class ChamTheVIDActivity : BaseActivity() {

    /**
     * Set by initNFCService and cleared to "" by stopNFCService when the sheet is dismissed; an
     * empty value makes checkPassword return false.
     */
    var passwordInput = ""
    /**
     * Created on the first showDialogChamThe and reused afterwards, so its listener is set only
     * once; until then the ?. calls do nothing.
     */
    var chamTheBottomSheet: ChamTheBottomSheet? = null

    /** The card was tapped and the password matched. */
    abstract fun daChamThe(sUID: String, idVid: String, dataUser: String)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The tap sound plays for every intent, before the card type is known.
        mpChamThe?.start()
        try {
            // A card that is not DESFire EV3 stops here; playErrorSound re-arms dispatch so
            // another card can be tapped.
            if (!NxpCynelinUtil.getInstance().checkDesfireEv3Type(intent)) {
                playErrorSound()
                setPasswordError(getString(R.string.title_not_vid_from_cynelin))
                return
            }
            val sUID = NxpCynelinUtil.getInstance().uid
            val dataUser = NxpCynelinUtil.getInstance().readBackupData01()
            // The card id is the first 7 characters of the backup data; data shorter than 7 throws
            // and ends in the catch below as a tap error.
            val id = dataUser.substring(0, 7).trim()
            if (!TienIchNXP.checkPassword(sUID, id, passwordInput, dataUser)) {
                playErrorSound()
                setPasswordError(getString(R.string.title_sai_mk_the))
                return
            }
            chamTheBottomSheet?.showLoading()
            daChamThe(sUID, id, dataUser)
        } catch (e: Exception) {
            VMLog.d("ChamTheVID", "loi cham the: ${e.message}")
            playErrorSound()
            setPasswordError(getString(R.string.title_loi_cham_the))
        }
    }

    /**
     * On msgCode 1 the success sound plays, thanhCong shows in the sheet and daXong runs; any
     * other code, a network error or an answer that cannot be parsed plays the error sound and
     * shows a message in the sheet.
     */
    fun guiLenhThe(input: String, thanhCong: String) {
        NetworkRequest.callPostRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/vIdService/requestComand",
            input, object : NetworkRequestListener {
                override fun startRequest() {}
                override fun finishRequest() {}
                override fun onError(error: String) {
                    playErrorSound()
                    setPasswordError(error)
                }

                override fun onSuccess(data: String) {
                    try {
                        val result = JSONObject(TienIch.giaiMaDuLieu(data))
                        if (result.getInt("msgCode") == 1) {
                            mpSuccess?.start()
                            showChamThe(thanhCong)
                            daXong(result)
                        } else {
                            playErrorSound()
                            setPasswordError(result.getString("msgContent"))
                        }
                    } catch (e: Exception) {
                        playErrorSound()
                        setPasswordError(getString(R.string.title_loi_giao_dich))
                    }
                }
            })
    }

    /** The job succeeded (msgCode 1). */
    open fun daXong(result: JSONObject) {}

    fun showDialogInputOTP() {
        val hmp = InputOTPBottomSheet()
        hmp.otpListener = object : BottomSheetListener {
            override fun onDissmiss() {}
            override fun onButtonClick() {}
            override fun onEnter(s: String) {
                showDialogChamThe(s)
            }
        }
        hmp.show(supportFragmentManager, "input")
    }

    /**
     * The password is stored and dispatch started before the sheet shows, so an immediate tap
     * already has it; the sheet's button goes back to showDialogInputOTP for a new password.
     */
    fun showDialogChamThe(password: String) {
        initNFCService(password)
        if (chamTheBottomSheet == null) {
            chamTheBottomSheet = ChamTheBottomSheet()
            chamTheBottomSheet!!.otpListener = object : BottomSheetListener {
                override fun onDissmiss() {
                    stopNFCService()
                }

                override fun onButtonClick() {
                    showDialogInputOTP()
                }

                override fun onEnter(s: String) {}
            }
        }
        chamTheBottomSheet!!.show(supportFragmentManager, "dialog")
    }

    fun initNFCService(pass: String) {
        hideKeyBoard()
        NxpCynelinUtil.getInstance().initializeLibrary(this, "YOUR_NXP_LIBRARY_KEY", "YOUR_NXP_CIPHER_KEY")
        NxpCynelinUtil.getInstance().startForeGroundDispatch()
        passwordInput = pass
    }

    fun stopNFCService() {
        NxpCynelinUtil.getInstance().stopForeGroundDispatch()
        passwordInput = ""
    }

    /**
     * After 100 ms the main looper restarts foreground dispatch, so the next tap after an error is
     * received again.
     */
    fun playErrorSound() {
        mpError?.start()
        Handler(Looper.getMainLooper()).postDelayed({
            NxpCynelinUtil.getInstance().startForeGroundDispatch()
        }, 100)
    }

    /**
     * null dismisses the sheet, whose onDissmiss stops NFC; any text is shown as an error in the
     * sheet.
     */
    fun setPasswordError(error: String?) {
        if (error == null) chamTheBottomSheet?.dismiss() else chamTheBottomSheet?.showError(error)
    }

    fun showChamThe(message: String?) {
        runOnUiThread { chamTheBottomSheet?.showChamThe(message) }
    }
}
