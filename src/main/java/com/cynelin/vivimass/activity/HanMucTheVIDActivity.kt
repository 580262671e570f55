/*
 * Lets the user set a card's password spending limit by entering an amount, entering a password
 * and then tapping the card over NFC. The password button checks the amount, opens the password
 * sheet, and that sheet's entry starts NFC dispatch and shows the tap sheet, keeping the password
 * in passwordInput. A tap arrives in onNewIntent, which checks the card type and password,
 * rebuilds listTheLK as one entry holding the entered amount, and sends it through
 * doiHanMucChamThe. Server replies, failures and exceptions all end up in the one reused tap
 * sheet, through showChamThe or setPasswordError.
 */
package com.cynelin.vivimass.activity

import android.app.Activity
import android.graphics.Color
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cynelin.nxplib.NxpCynelinUtil
import com.cynelin.nxplib.TienIchNXP
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Common
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.ChamTheBottomSheet
import com.cynelin.vivimass.dialog.DialogSuaHanMucVID
import com.cynelin.vivimass.dialog.InputOTPBottomSheet
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import com.cynelin.vivimass.widget.AlertDialog
import com.cynelin.vivimass.widget.BottomSheetListener
import com.cynelin.vivimass.widget.EditTextEx
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder

import org.json.JSONObject

class HanMucTheVIDActivity : BaseActivity() {

    /**
     * Backs the RecyclerView adapter and is also the dsHanMuc list sent in the request, so
     * clearing or refilling it changes both.
     */
    var listTheLK = ArrayList<VIDObjectModel.ObjectTheLienKet>()

    private var sMaOTPConfirm :String = ""
    private var nIndexButton:Int = 0

    /**
     * Set by initNFCService and cleared by stopNFCService; both the card password check and the
     * request's dataCheck hash read it, so a tap must come while the tap sheet is open.
     */
    private var passwordInput = ""
    private var sTokenInput = ""
    /**
     * Created once in showDialogChamThe and reused for every later tap, so error and success
     * messages always go to the same sheet.
     */
    var chamTheBottomSheet: ChamTheBottomSheet? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_han_muc_vid)

        initUI()
        // Sets the shared reInitNFC flag on VIDObjectModel each time this screen is created.
        VIDObjectModel.reInitNFC = true
    }

    /**
     * Runs when NFC foreground dispatch delivers a tapped card; the tap sound plays before any
     * check, so it also plays for rejected cards.
     */
    override fun onNewIntent(intent: Intent) {
        playChamTheSound()
        try {
            val isDesFire: Boolean = NxpCynelinUtil.getInstance().checkDesfireEv3Type(intent)
            if (isDesFire) {
                val sUID = NxpCynelinUtil.getInstance().uid
                val dataUser = NxpCynelinUtil.getInstance().readBackupData01()
                // The id is the first 7 characters of the backup data, trimmed; data shorter than
                // 7 characters throws and ends in the catch below.
                val id = dataUser.substring(
                    0,
                    7
                ).trim()
                if (!TienIchNXP.checkPassword(sUID, id, passwordInput, dataUser)) {
                    playErrorSound()
                    setPasswordError(getString(R.string.title_sai_mk_the))
                    return
                } else {
                    var objTheLienKet = VIDObjectModel.ObjectTheLienKet()
                    // Keeps only the digits of the amount field, so "1.000.000" becomes 1000000;
                    // an empty field or one too long for Int throws NumberFormatException and ends
                    // in the catch.
                    findViewById<EditTextEx>(R.id.edHMMatKhau)?.text.toString().replace("\\D".toRegex(), "").toInt().apply { objTheLienKet.hanMucMatKhau = this }
                    // The list is replaced by this single entry, so each request carries exactly
                    // one limit.
                    listTheLK.clear()
                    listTheLK.add(objTheLienKet)
                    chamTheBottomSheet?.showLoading()
                    // hanMucMatKhau was just assigned, so this call always runs when parsing
                    // succeeded.
                    objTheLienKet.hanMucMatKhau?.let {
                        doiHanMucChamThe(sUID, it)
                    }
                }
            } else {
                playErrorSound()
                setPasswordError(getString(R.string.title_not_vid_from_cynelin))
            }
            super.onNewIntent(intent)
        } catch (e: Exception) {
            // Any failure while reading the card, parsing the amount or starting the request lands
            // here and shows the generic tap error.
            VMLog.d("hungkm", "eror doi hm: ${e.message}")
            playErrorSound()
            setPasswordError(getString(R.string.title_loi_cham_the))
        }

    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Face verification result: same request-building steps as a password tap, but with no
        // card password check and the UID of the card the NFC utility last read.
        if (requestCode == NhanDangKhuonMatTheActivity.FACE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            var objTheLienKet = VIDObjectModel.ObjectTheLienKet()
            findViewById<EditTextEx>(R.id.edHMMatKhau)?.text.toString().replace("\\D".toRegex(), "").toInt().apply { objTheLienKet.hanMucMatKhau = this }
            listTheLK.clear()
            listTheLK.add(objTheLienKet)
            chamTheBottomSheet?.showLoading()
            try {
                val sUID = NxpCynelinUtil.getInstance().uid
                objTheLienKet.hanMucMatKhau?.let {
                    doiHanMucChamThe(sUID, it)
                }
            } catch (e: Exception) {
                // Failures here are only logged; the tap sheet keeps showing its loading state.
                VMLog.d("hungkm", "eror doi hm2: ${e.message}")
                
            }
            
        }
    }
    
    private fun initUI(){
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener{
            finish()
        }

        // The verification section stays visible at all times, and the list starts hidden with the
        // other tab's layout shown.
        findViewById<LinearLayout>(R.id.layoutXacThucTheDaNang).visibility = View.VISIBLE

        findViewById<RecyclerView>(R.id.mRecyclerView)?.layoutManager = LinearLayoutManager(this)
        ViewCompat.setNestedScrollingEnabled(findViewById<RecyclerView>(R.id.mRecyclerView), false)

        val adapter = HanMucVIDAdapter(listTheLK, object : OnItemClick {
            override fun onItemClick(position: Int) {
                // The three values are force-unwrapped, so tapping a row whose hanMuc,
                // hanMucMatKhau or idVid is null throws.
                var hm = listTheLK.get(position).hanMuc!!
                var hmmk = listTheLK.get(position).hanMucMatKhau!!
                var nVID = listTheLK.get(position).idVid!!
                val dialogSuaHanMucVID = DialogSuaHanMucVID.newInstance(hm,hmmk,nVID)
                dialogSuaHanMucVID.setLisener(object : DialogSuaHanMucVID.DialogSuaHanMucVIDListener {

                    override fun onDimiss() {

                    }
                    
                    // Writes the dialog's new limits into the row and redraws the list; nothing is
                    // sent to the server from this path.
                    override fun capnhat(max: Int, maxPassword: Int) {
                        listTheLK[position].hanMuc = max
                        listTheLK[position].hanMucMatKhau = maxPassword
                        findViewById<RecyclerView>(R.id.mRecyclerView).adapter?.notifyDataSetChanged()
                    }
                })
                dialogSuaHanMucVID.show(supportFragmentManager,"hm")
            }

            override fun onDeleteItem(position: Int) {

            }
        })
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = adapter

        // The two tabs switch the highlight and show either the list or the other layout; the same
        // state is set again at the end of initUI for the first display.
        findViewById<TextView>(R.id.tvTheLK).setOnClickListener {
            findViewById<TextView>(R.id.tvTheLK).setBackgroundResource(R.drawable.bound_filter_left_activity_white)
            findViewById<TextView>(R.id.tvTheLK).setTextColor(Color.parseColor("#ffffff"))

            findViewById<TextView>(R.id.tvTheKhac).setBackgroundResource(android.R.color.transparent)
            findViewById<TextView>(R.id.tvTheKhac).setTextColor(Color.parseColor("#1d61ae"))

            findViewById<NestedScrollView>(R.id.layoutDanhSach).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layoutKoDangNhap).visibility = View.GONE
        }

        findViewById<TextView>(R.id.tvTheKhac).setOnClickListener {
            findViewById<TextView>(R.id.tvTheKhac).setBackgroundResource(R.drawable.bound_filter_right_activity_white)
            findViewById<TextView>(R.id.tvTheKhac).setTextColor(Color.parseColor("#ffffff"))

            findViewById<TextView>(R.id.tvTheLK).setBackgroundResource(android.R.color.transparent)
            findViewById<TextView>(R.id.tvTheLK).setTextColor(Color.parseColor("#1d61ae"))

            findViewById<NestedScrollView>(R.id.layoutDanhSach).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutKoDangNhap).visibility = View.VISIBLE
        }


        findViewById<NestedScrollView>(R.id.layoutDanhSach).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layoutKoDangNhap).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.layoutType).visibility = View.GONE

        initEventTheDaNang()
    }

    /**
     * Builds the limit-change request from listTheLK and the tapped card's UID and posts it; hm is
     * used only to update the cached limit once the server accepts.
     */
    fun doiHanMucChamThe(sUID: String, hm: Int) {
        var objectChamThe = VIDObjectModel.ObjectDoiHanMucChamThe()
        objectChamThe.uID = sUID
        objectChamThe.dsHanMuc = listTheLK
        objectChamThe.timeRequest = System.currentTimeMillis()
        // dataCheck is the MD5 of UID, TBTTId, password and request time concatenated, so
        // passwordInput must still hold the entered password when this runs.
        objectChamThe.dataCheck = Common.getMD5(objectChamThe.uID + objectChamThe.TBTTId + passwordInput + objectChamThe.timeRequest)
        VMLog.d("hungkm", "input doi han muc 2: $objectChamThe")
        NetworkRequest.callPostRequest(this,NetworkRequest.URL_ROOT_TAI_CHINH + "vmbank/services/vIdService/requestComand",objectChamThe.toString(),
            object : NetworkRequestListener {
                override fun finishRequest() {
                }
                override fun startRequest() {
                }
                override fun onSuccess(data: String) {
                    var rsTemp: String
                    try {
                        // The reply is decoded with giaiMaDuLieu before it is parsed as JSON; a
                        // decode or parse failure falls to the generic transaction error.
                        rsTemp = TienIch.giaiMaDuLieu(data)
                        val error: Int = JSONObject(rsTemp)
                            .getInt("msgCode")
                        val msg: String = JSONObject(rsTemp).getString("msgContent")
                        // msgCode 1 is the only success value; any other code shows the server's
                        // msgContent in the tap sheet.
                        if (error == 1) {
                            DataFinal.dataTheDaNang.hanMucMatKhau = hm.toLong()
                            // nếu đổi hạn mức thành công, set hạn mức mới
                            playSuccessSound()
                            showChamThe(getString(R.string.title_doi_han_muc_tc2))
                        } else {
                            playErrorSound()
                            setPasswordError(msg)
                        }
                    } catch (e: Exception) {
                        playErrorSound()
                        setPasswordError(getString(R.string.title_loi_giao_dich))
                    }
                }
                override fun onError(error: String) {
                    playErrorSound()
                    setPasswordError(getString(R.string.title_loi_giao_dich))
                }
            })
    }
    /**
     * Accepts any non-blank amount except exactly "0"; "00" passes here and parses to 0 later.
     */
    fun checkInput(): Boolean {
        var check = false
        if (findViewById<EditTextEx>(R.id.edHMMatKhau).text.toString().trim().length != 0
        && findViewById<EditTextEx>(R.id.edHMMatKhau).text.toString().equals("0") == false) {
            check = true
        } else {
            findViewById<EditTextEx>(R.id.edHMMatKhau).setError("Vui lòng nhập hạn mức")
        }
        return check
    }

    /**
     * Shows a message dialog whose callback closes this screen.
     */
    private fun alertSuccess(sThanhCong: String) {
        val alertDialog = AlertDialog(
            sThanhCong
        )
        { finish() }
        alertDialog.show(
           supportFragmentManager,
            "alertSuccess"
        )
    }

    /**
     * Inner class so binding can read the activity's string resources; each row shows the card id
     * and both limits, formatted by fomatAmount.
     */
    inner class HanMucVIDAdapter(
        var listData: ArrayList<VIDObjectModel.ObjectTheLienKet>,
        var onItemClick: OnItemClick?
    ) : RecyclerView.Adapter<CynelinViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.row_han_muc_vid, parent, false)
            return CynelinViewHolder(view)
        }

        override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.tvTheVID).text = getString(R.string.payment_card_info_number_label) + " V" + listData[position].idVid
            holder.itemView.findViewById<TextView>(R.id.tvHanMucToiDa).text = getString(R.string.title_han_muc) + " " + TienIch.fomatAmount("" + listData[position].hanMuc) + " đ"
            holder.itemView.findViewById<TextView>(R.id.tvHanMucMatKhau).text =getString(R.string.title_han_muc) + " " + TienIch.fomatAmount("" + listData[position].hanMucMatKhau) + " đ"
            // The listener captures the position at bind time, which stays correct only because
            // every list change calls notifyDataSetChanged.
            holder.itemView.setOnClickListener {
                if (onItemClick != null) {
                    onItemClick?.onItemClick(position)
                }
            }
        }

        override fun getItemCount(): Int {
            return listData.size
        }
    }

    /**
     * Only the password button starts the flow; face, voice and fingerprint buttons just show a
     * coming-soon toast.
     */
    fun initEventTheDaNang(){
            findViewById<ImageView>(R.id.imvPassword)?.setOnClickListener {
                if (checkInput()) {
                    showDialogInputOTP()
                }
            }

            findViewById<ImageView>(R.id.imvFace)?.setOnClickListener {
                Toast.makeText(this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show()
            }
            findViewById<ImageView>(R.id.imvVoice)?.setOnClickListener {
                Toast.makeText(this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show()
            }

            findViewById<ImageView>(R.id.imvFingerPrint)?.setOnClickListener {
                Toast.makeText(this, getString(R.string.text_functioncommingsoon), Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Foreground dispatch is restarted 100 ms after the error sound so the user can tap the card
     * again without reopening the sheet.
     */
    fun playErrorSound() {
        mpError.start()
        Handler(Looper.getMainLooper()).postDelayed({
            NxpCynelinUtil.getInstance().startForeGroundDispatch()
        }, 100)
    }

    fun playSuccessSound() {
        mpSuccess.start()
    }
    fun playChamTheSound() {
        mpChamThe.start()
    }

    /**
     * Hides the keyboard, initializes the NFC library, starts foreground dispatch and stores the
     * password for the next tap.
     */
    fun initNFCService(pass: String) {
        hideKeyBoard()
        VMLog.d("hungkm", "initNFCService")
        NxpCynelinUtil.getInstance().initializeLibrary(this, "YOUR_NXP_LIBRARY_KEY", "YOUR_NXP_CIPHER_KEY")
        NxpCynelinUtil.getInstance().startForeGroundDispatch()
        passwordInput = pass
    }

    /**
     * Called when the tap sheet is dismissed; clearing the password means a later tap fails the
     * password check until a new password is entered.
     */
    fun stopNFCService() {
        NxpCynelinUtil.getInstance().stopForeGroundDispatch()
        passwordInput = ""
    }


    private fun showDialogInputOTP() {
        val hmp: InputOTPBottomSheet? = InputOTPBottomSheet()
        hmp!!.otpListener = (object : BottomSheetListener {
            override fun onDissmiss() {

            }

            override fun onButtonClick() {

            }

            // The value entered in the sheet becomes the card password for the tap that follows.
            override fun onEnter(s: String) {
                showDialogChamThe(s)
            }
        })
        hmp.show(supportFragmentManager, "input")
    }

    private fun showDialogChamThe(password: String) {
        initNFCService(password)
        if (chamTheBottomSheet == null) {
            chamTheBottomSheet = ChamTheBottomSheet()
            chamTheBottomSheet!!.otpListener = (object : BottomSheetListener {
                override fun onDissmiss() {
                    VMLog.d("hungkm", "onDissmiss ChamTheBottomSheet")
                    stopNFCService()
                }

                // The sheet's button reopens password entry so a wrong password can be entered
                // again.
                override fun onButtonClick() {
                    showDialogInputOTP()
                }

                override fun onEnter(s: String) {

                }
            })
        }
        chamTheBottomSheet!!.show(supportFragmentManager, "dialog")
    }

    /**
     * null closes the tap sheet; any other text is shown as an error inside it.
     */
    fun setPasswordError(error: String?) {
        if (error == null) {
            chamTheBottomSheet?.dismiss()
        } else {
            chamTheBottomSheet?.showError(error)
        }
    }

    /**
     * Goes through runOnUiThread, so callers on any thread update the sheet on the main thread.
     */
    fun showChamThe(message: String?) {
        runOnUiThread {
            chamTheBottomSheet?.showChamThe(message)
        }
    }
    
    fun dismissChamThe() {
        chamTheBottomSheet?.dismiss()
    }

}
