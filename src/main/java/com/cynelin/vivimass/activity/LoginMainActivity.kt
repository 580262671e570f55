/*
 * Shows one of three login fragments, starting with the type used last, and acts as their
 * listener. Phone and business logins post a LoginInput. On success the account is stored, the
 * session keys are split and saved, the login type is recorded, and the screen finishes with
 * RESULT_CODE_LOGIN_SUCCESS. Card login starts NFC with the card password, checks a tapped card in
 * onNewIntent and queries the card's job data, which becomes DataFinal.dataTheDaNang. onResume
 * finishes the same way when another screen has already stored card data.
 */
package com.cynelin.vivimass.activity

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.cynelin.nxplib.NxpCynelinUtil
import com.cynelin.nxplib.TienIchNXP
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Common
import com.cynelin.vivimass.common.Constants
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.UserInfor
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.fragment.LoginCaNhanFragment
import com.cynelin.vivimass.fragment.LoginDoanhNghiepFragment
import com.cynelin.vivimass.fragment.LoginTheDanangFragment
import com.cynelin.vivimass.model.AccountInfor
import com.cynelin.vivimass.model.CodeResult
import com.cynelin.vivimass.model.LoginInput
import com.cynelin.vivimass.model.MessResult
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.welvefen.facelite.embedding.FaceEmbedder
import com.welvefen.facelite.embedding.NativeFaceEmbedder
import org.json.JSONObject
import java.io.File

/**
 * Login host: the personal (phone), business and V-ID card login fragments. It sends the login,
 * keeps the account in DataFinal and answers RESULT_CODE_LOGIN_SUCCESS to the screen that asked.
 */
class LoginMainActivity : BaseActivity(), LoginCaNhanFragment.LoginCaNhan_Listener,
    LoginDoanhNghiepFragment.LoginDoanhNghiep_Listener,
    LoginTheDanangFragment.LoginTheDaNangFragment_Listener {

    companion object {
        /**
         * Request code callers use to open this screen. The next value is the result returned
         * after any successful login.
         */
        val REQUEST_CODE = 1001
        val RESULT_CODE_LOGIN_SUCCESS = 1002
        var changeLanguage = false
        /**
         * Shared across the process; stays null until recognizer.bin exists and loads.
         */
        var embedder: FaceEmbedder? = null

        /**
         * Login types stored by UserInfor and sent as LoginInput.type. Any stored value other than
         * 2 or 3 opens the phone login.
         */
        const val LOGIN_CA_NHAN = 1
        const val LOGIN_DOANH_NGHIEP = 2
        const val LOGIN_THE = 3
    }

    /**
     * Each fragment is created on its first show and reused afterwards, so its state survives
     * switching.
     */
    private var fragmentCaNhan: LoginCaNhanFragment? = null
    private var fragmentDoanhNghiep: LoginDoanhNghiepFragment? = null
    private var fragmentThe: LoginTheDanangFragment? = null
    /**
     * Card password held between initNFCService and stopNFCService; it enters the card check and
     * the job query's MD5.
     */
    private var passwordThe = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_main)
        taiEmbedder()
        when (UserInfor.getCynelinLoginType(this)) {
            LOGIN_DOANH_NGHIEP -> suKienChonDoanhNghiep()
            LOGIN_THE -> suKienChonVID()
            else -> suKiemBamNutDangNhapCynelin()
        }
    }

    /** The face model is read once it has been downloaded (ConnectivityStatusReceiver). */
    private fun taiEmbedder() {
        // A model loaded earlier in the process is kept. A failed load is logged and leaves
        // embedder null, so the login screen still opens.
        if (embedder != null) return
        try {
            val file = File(TienIch.getDirPath(this) + "/recognizer.bin")
            if (file.exists()) {
                embedder = NativeFaceEmbedder(file.readBytes())
            }
        } catch (e: Throwable) {
            VMLog.d(TAG, "embedder: " + e.message)
        }
    }

    private fun hienThi(fragment: Fragment) {
        // commitAllowingStateLoss lets a switch go through even after the state is saved; that
        // transaction is then lost if the activity is recreated.
        supportFragmentManager.beginTransaction().replace(R.id.login_container, fragment).commitAllowingStateLoss()
    }

    // Personal (phone) login
    override fun suKiemBamNutDangNhapCynelin() = suKienDangNhapCaNhan()

    override fun suKienDangNhapCaNhan() {
        if (fragmentCaNhan == null) {
            fragmentCaNhan = LoginCaNhanFragment()
            fragmentCaNhan!!.setListener(this)
        }
        hienThi(fragmentCaNhan!!)
    }

    override fun suKienChonDoanhNghiep() {
        if (fragmentDoanhNghiep == null) {
            fragmentDoanhNghiep = LoginDoanhNghiepFragment()
            fragmentDoanhNghiep!!.setListener(this)
        }
        hienThi(fragmentDoanhNghiep!!)
    }

    override fun suKienChonVID() {
        if (fragmentThe == null) {
            fragmentThe = LoginTheDanangFragment()
            fragmentThe!!.setListener(this)
        }
        hienThi(fragmentThe!!)
    }

    /**
     * A fragment asking for a card tap just switches to the card login page.
     */
    override fun ycChamThe() {
        suKienChonVID()
    }

    override fun suKienDangNhapVaoCaNhan(input: LoginInput) {
        // Phone login always sends an empty company code.
        input.type = LOGIN_CA_NHAN
        input.companyCode = ""
        dangNhap(input)
    }

    override fun suKienDangNhapVaoDoanhNghiep(input: LoginInput) {
        input.type = LOGIN_DOANH_NGHIEP
        dangNhap(input)
    }

    fun dangNhap(input: LoginInput) {
        // The reply is decrypted by TienIch.giaiMaDuLieu before Gson reads it. Only SUCCESS_LOGIN
        // counts as success. Any other code shows the server's message, and a parse failure shows
        // a generic login error.
        NetworkRequest.callPostRequest(this, NetworkRequest.ROOT_URL + "login", input.toString(), object : NetworkRequestListener {
            override fun startRequest() {
                showLoadingScreen()
            }

            override fun finishRequest() {
                hideLoadingScreen()
            }

            override fun onSuccess(data: String) {
                try {
                    val result = Gson().fromJson(TienIch.giaiMaDuLieu(data), MessResult::class.java)
                    if (result.msgCode == CodeResult.SUCCESS_LOGIN) {
                        // result is untyped, so it is written back to JSON and read again as
                        // AccountInfor.
                        val account = Gson().fromJson(Gson().toJson(result.result), AccountInfor::class.java)
                        dangNhapThanhCong(input, account)
                    } else {
                        showAlertDialog(null, result.msgContent)
                    }
                } catch (e: Exception) {
                    showAlertDialog(null, getString(R.string.title_loi_dang_nhap))
                }
            }

            override fun onError(error: String) {
                showAlertDialog(null, error)
            }
        })
    }

    fun dangNhapThanhCong(input: LoginInput, account: AccountInfor) {
        DataFinal.accountInfor = account
        // A phone or business login replaces any card session.
        DataFinal.dataTheDaNang = null
        // Any type other than business counts as personal.
        TienIch.bCaNhan = input.type != LOGIN_DOANH_NGHIEP
        luuKhoaMaHoa(account)
        UserInfor.setCynelinLoginType(this, input.type)
        if (input.type == LOGIN_DOANH_NGHIEP) {
            // Business logins hand the password to their fragment to save; the other logins store
            // only the user name.
            fragmentDoanhNghiep?.save(input.pass)
        } else {
            UserInfor.setUserName(this, input.user)
        }
        ketThucDangNhap()
    }

    /** The key bundle of the session becomes the envelope keys, and is kept for the next start. */
    private fun luuKhoaMaHoa(account: AccountInfor) {
        // With no key bundle, or one shorter than 3 characters, the current keys stay as they are.
        val key = account.keyEncrypt ?: return
        val allKey = key.allKey ?: return
        if (allKey.length < 3) return
        // Split into thirds with the remainder in the last part; for example, a 50-character
        // string gives parts of 16, 16 and 18.
        val n = allKey.length / 3
        TienIch.key1 = allKey.substring(0, n)
        TienIch.key2 = allKey.substring(n, 2 * n)
        TienIch.key3 = allKey.substring(2 * n)
        UserInfor.setMakeyDes(this, UserInfor.D_ENSCRYPE_KEY1, TienIch.key1)
        UserInfor.setMakeyDes(this, UserInfor.D_ENSCRYPE_KEY2, TienIch.key2)
        UserInfor.setMakeyDes(this, UserInfor.D_ENSCRYPE_KEY3, TienIch.key3)
        // The prefix changes only when the server sends a non-empty one.
        if (!key.freFix.isNullOrEmpty()) {
            TienIch.prefix = key.freFix
            UserInfor.setMaPrefix(this, key.freFix)
        }
    }

    private fun ketThucDangNhap() {
        // onResume checks this flag, so a session finished here is not finished again there.
        Constants.isLogined = true
        setResult(RESULT_CODE_LOGIN_SUCCESS)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // The face and voice screens log the card in themselves (DataFinal.dataTheDaNang).
        if (!Constants.isLogined && DataFinal.dataTheDaNang != null) {
            UserInfor.setCynelinLoginType(this, LOGIN_THE)
            ketThucDangNhap()
        }
    }

    /**
     * Started by the card fragment with the typed password; taps then arrive in onNewIntent.
     */
    fun initNFCService(pass: String) {
        hideKeyBoard()
        NxpCynelinUtil.getInstance().initializeLibrary(this, "YOUR_NXP_LIBRARY_KEY", "YOUR_NXP_CIPHER_KEY")
        NxpCynelinUtil.getInstance().startForeGroundDispatch()
        passwordThe = pass
    }

    fun stopNFCService() {
        NxpCynelinUtil.getInstance().stopForeGroundDispatch()
        passwordThe = ""
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Taps are handled only once the card fragment exists.
        val fragment = fragmentThe ?: return
        try {
            if (!NxpCynelinUtil.getInstance().checkDesfireEv3Type(intent)) {
                fragment.setPasswordError(getString(R.string.title_not_vid_from_cynelin))
                return
            }
            val sUID = NxpCynelinUtil.getInstance().uid
            val dataUser = NxpCynelinUtil.getInstance().readBackupData01()
            // The first 7 characters of the backup data, trimmed, are the card id. Shorter data
            // throws and shows the tap error.
            val id = dataUser.substring(0, 7).trim()
            if (!TienIchNXP.checkPassword(sUID, id, passwordThe, dataUser)) {
                fragment.setPasswordError(getString(R.string.title_sai_mk_the))
                return
            }
            dangNhapThe(sUID)
        } catch (e: Exception) {
            fragment.setPasswordError(getString(R.string.title_loi_cham_the))
        }
    }

    /** Card login: the card's job query (funcId 35) answers the card holder's data. */
    fun dangNhapThe(sUID: String) {
        val input = VIDObjectModel.ObjectHoiCongViecVID()
        input.uID = sUID
        input.timeRequest = System.currentTimeMillis()
        // The timestamp is set first because it is part of the signature: MD5 of UID, TBTTId,
        // password and timestamp.
        input.checkData = Common.getMD5(input.uID + input.TBTTId + passwordThe + input.timeRequest)
        NetworkRequest.callPostRequest(this, NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/vIdService/requestComand", input.toString(), object : NetworkRequestListener {
            override fun startRequest() {
                showLoadingScreen()
            }

            override fun finishRequest() {
                hideLoadingScreen()
            }

            override fun onSuccess(data: String) {
                try {
                    val response = TienIch.giaiMaDuLieu(data)
                    val json = JSONObject(response)
                    // msgCode 1 means success. The card holder's data becomes the session and the
                    // account is cleared, the reverse of a phone login.
                    if (json.getInt("msgCode") == 1) {
                        DataFinal.dataTheDaNang = Gson().fromJson(json["result"].toString(), VIDObjectModel.ObjectResultHoiCongViec::class.java)
                        DataFinal.accountInfor = null
                        UserInfor.setCynelinLoginType(this@LoginMainActivity, LOGIN_THE)
                        // Clears the error on the card page before leaving.
                        fragmentThe?.setPasswordError(null)
                        ketThucDangNhap()
                    } else {
                        // Refusals from the server go to the card page's tap prompt rather than to
                        // a dialog.
                        fragmentThe?.showChamThe(json.getString("msgContent"))
                    }
                } catch (e: Exception) {
                    fragmentThe?.showChamThe(getString(R.string.title_loi_giao_dich))
                }
            }

            override fun onError(error: String) {
                fragmentThe?.showChamThe(error)
            }
        })
    }
}
