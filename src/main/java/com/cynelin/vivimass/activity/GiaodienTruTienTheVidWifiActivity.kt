/*
 * Runs a payment screen that sends transfer requests over UDP to a Wi-Fi device chosen in
 * DialogChonThietBiWifi, and reacts to that device's replies. Four tabs, tracked by postSelect,
 * decide which recipient fields are shown and how the request text is built. A tap on tvThongBao
 * checks Wi-Fi and validates input, then sends either a PASS message (when the password row is
 * visible) or the full transfer text. Sending runs on a new thread through one shared
 * DatagramSocket guarded by the activity lock, which onStop and onDestroy close. Replies come
 * through UDPMessageEventBus and are handled only between onResume and onStop.
 */
package com.cynelin.vivimass.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.StrictMode
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.Constants
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.UDPMessageEventBus
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.DialogChonThietBiWifi
import com.cynelin.vivimass.dialog.DialogDanhSachNganHangNapas
import com.cynelin.vivimass.model.Bank
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.widget.AlertDialog
import com.cynelin.vivimass.widget.EditTextEx
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import io.reactivex.disposables.Disposable

class GiaodienTruTienTheVidWifiActivity : BaseActivity() {
    /**
     * Selected tab: 0 wallet transfer, 1 bank account, 2 ATM card, 3 vID card number;
     * guiYeuCauThanhToan and checkInput branch on it, and each tab handler returns early when its
     * value is already set.
     */
    var postSelect: Int = 0
    /**
     * Set in onResume and cleared in onStop, so device replies arriving while the screen is not in
     * the foreground are dropped rather than opening dialogs.
     */
    var isActivityActive = false
    /**
     * Kept so onDestroy can dispose the event-bus subscription; without that the lambda would keep
     * the activity alive after it is gone.
     */
    private var udpSub: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vid_tru_tien_the)
        initUI()
        VIDObjectModel.reInitNFC = true
    }
    /**
     * Sends only the password when the password row is showing, otherwise delegates to
     * guiYeuCauThanhToan; the row appears on a "4" reply or when the amount reaches hanMucTheVid.
     */
    fun guiLenhThanhToan(){
        if(findViewById<LinearLayout>(R.id.layoutMatKhau).visibility==View.VISIBLE){
            val pass: String = findViewById<EditText>(R.id.edMatKhau).text.toString()
            val passTrim = pass.trim()
            // A password is accepted only at exactly 6 characters after trimming, e.g. " 123456 "
            // passes and "12345" gets the error and nothing is sent.
            if (findViewById<LinearLayout>(R.id.layoutMatKhau).visibility==View.VISIBLE&&passTrim.length != 6) {
                findViewById<EditText>(R.id.edMatKhau).error = getString(R.string.title_nhap_mat_khau_6_kytu)
            } else{
                // The device's data field is cut at the first "^" and the head is re-sent as the
                // message prefix, e.g. data "ABC^xyz" gives "ABC^".
                val sHe_Dk = DialogChonThietBiWifi.thietBiChon?.data?.split("^")?.get(0)
                val sHeDk = sHe_Dk + "^"
                val local_ip = TienIch.getWifiIpAddress(this).replace(".", "")
                val lenAdd0 = "200"
                val s = "PASS " + passTrim + "_"
                // The check value from bcc_check1 is computed over everything after the device
                // prefix and placed before the closing "#": "ABC^" + "200" + "19216815" + "PASS
                // 123456_" + check + "#".
                val s2 = TienIch.bcc_check1(lenAdd0 + local_ip + s,6)
                val s1 = lenAdd0 + local_ip +s + s2 + "#"
                val espSend = sHeDk+s1
                // The send runs off the main thread because it does socket I/O; a device with ip
                // and port must already be chosen, since both are read with !!.
                Thread(Runnable {
                    val wsTo = DialogChonThietBiWifi.thietBiChon?.ip!!
                    val port = DialogChonThietBiWifi.thietBiChon?.port!!
                    sendBroadcast(espSend, wsTo,port)
                }).start()
                // The "sent, tap the card" alert is shown as soon as the thread starts, without
                // waiting for the send; a send failure later hides it and shows a toast instead.
                runOnUiThread {
                    if (!this@GiaodienTruTienTheVidWifiActivity.isDestroyed){
                        showAlertDialog("", getString(R.string.title_gui_yeu_cau_thanh_cong_cham_the))
                    }
                    hideKeyBoard()
                }
            }
        }else{
            guiYeuCauThanhToan()
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    private fun initUI(){
        // An empty listener still makes the layout clickable, so taps on it are consumed instead
        // of reaching views behind it.
        findViewById<RelativeLayout>(R.id.layoutClick).setOnClickListener {  }
        findViewById<TextView>(R.id.tvThongBao).text =  getString(R.string.vid_dt_nfc_tru_tien_the_khac)

        // The send button: without Wi-Fi only a toast is shown; with Wi-Fi, checkInput must pass
        // before anything is sent.
        findViewById<TextView>(R.id.tvThongBao).setOnClickListener {
            if (TienIch.checkWifiOnAndConnected(this)){
                if(checkInput()){
                    VMLog.d("hungkm","thiet bi chon: "+DialogChonThietBiWifi.thietBiChon)
                    guiLenhThanhToan()
                }
            }else{
                Toast.makeText(this,getString(R.string.title_yc_ketnoi_wifi),Toast.LENGTH_SHORT).show()
            }
        }
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { finish() }
        // When logged in, the receiving wallet starts filled with the user's own account id;
        // switching to tab 0 or 3 clears it.
        if(Constants.isLogined){
            findViewById<EditTextEx>(R.id.edViNhan).setText(DataFinal.accountInfor.id)
        }
        // Each tab handler highlights its own label, clears the other three, shows only its input
        // group and hides the password row.
        findViewById<TextView>(R.id.tvGDTien).setOnClickListener {
            if(postSelect==0) return@setOnClickListener
            postSelect = 0
            findViewById<TextView>(R.id.tvGDTien).setBackgroundResource(R.drawable.bound_filter_left_activity);
            findViewById<TextView>(R.id.tvTheKhac).setBackgroundResource(android.R.color.transparent);
            findViewById<TextView>(R.id.tvGDViVoiThe).setBackgroundResource(android.R.color.transparent);
            findViewById<TextView>(R.id.tvGDViVoiTheVID).setBackgroundResource(android.R.color.transparent);
            findViewById<TextView>(R.id.tvGDTien).setTextColor(Color.parseColor("#1d61ae"));
            findViewById<TextView>(R.id.tvTheKhac).setTextColor(Color.parseColor("#ffffff"));
            findViewById<TextView>(R.id.tvGDViVoiThe).setTextColor(Color.parseColor("#ffffff"));
            findViewById<TextView>(R.id.tvGDViVoiTheVID).setTextColor(Color.parseColor("#ffffff"));

            findViewById<TextView>(R.id.tvVidLabel).visibility = View.GONE
            findViewById<TextView>(R.id.tvViTheTitle).text = getString(R.string.label_targetaccount)
            findViewById<LinearLayout>(R.id.layoutVi).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layoutNganHang).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutThe).visibility = View.GONE
            findViewById<EditTextEx>(R.id.edViNhan).setText("")
            // Tab 0 accepts wallet ids made of digits and the letter D, shown in capitals, so ids
            // like "D123" can be typed.
            findViewById<EditTextEx>(R.id.edViNhan).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            findViewById<EditTextEx>(R.id.edViNhan).keyListener = DigitsKeyListener.getInstance("0123456789dD")
            findViewById<LinearLayout>(R.id.layoutMatKhau).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tvTheKhac).setOnClickListener {
            if(postSelect==1) return@setOnClickListener
            postSelect = 1
            findViewById<TextView>(R.id.tvTheKhac).setBackgroundResource(R.drawable.bound_filter_center_activity);
            findViewById<TextView>(R.id.tvGDTien).setBackgroundResource(android.R.color.transparent);
            findViewById<TextView>(R.id.tvGDViVoiThe).setBackgroundResource(android.R.color.transparent);
            findViewById<TextView>(R.id.tvGDViVoiTheVID).setBackgroundResource(android.R.color.transparent);
            findViewById<TextView>(R.id.tvTheKhac).setTextColor(Color.parseColor("#1d61ae"));
            findViewById<TextView>(R.id.tvGDTien).setTextColor(Color.parseColor("#ffffff"));
            findViewById<TextView>(R.id.tvGDViVoiThe).setTextColor(Color.parseColor("#ffffff"));
            findViewById<TextView>(R.id.tvGDViVoiTheVID).setTextColor(Color.parseColor("#ffffff"));

            // Tab 1 shows the bank name picker and account field; bankCode from initBankUI is read
            // later when the request is built.
            findViewById<LinearLayout>(R.id.layoutVi).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutNganHang).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layoutThe).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutMatKhau).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tvGDViVoiThe).setOnClickListener {
            if(postSelect==2) return@setOnClickListener
            postSelect = 2
            findViewById<TextView>(R.id.tvGDViVoiThe).setBackgroundResource(R.drawable.bound_filter_center_activity);
            findViewById<TextView>(R.id.tvGDTien).setBackgroundResource(android.R.color.transparent);
            findViewById<TextView>(R.id.tvTheKhac).setBackgroundResource(android.R.color.transparent);
            findViewById<TextView>(R.id.tvGDViVoiTheVID).setBackgroundResource(android.R.color.transparent);
            findViewById<TextView>(R.id.tvGDViVoiThe).setTextColor(Color.parseColor("#1d61ae"));
            findViewById<TextView>(R.id.tvGDTien).setTextColor(Color.parseColor("#ffffff"));
            findViewById<TextView>(R.id.tvTheKhac).setTextColor(Color.parseColor("#ffffff"));
            findViewById<TextView>(R.id.tvGDViVoiTheVID).setTextColor(Color.parseColor("#ffffff"));

            findViewById<LinearLayout>(R.id.layoutVi).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutNganHang).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutThe).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layoutMatKhau).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tvGDViVoiTheVID).setOnClickListener {
            if(postSelect==3) return@setOnClickListener
            postSelect = 3
            findViewById<TextView>(R.id.tvGDTien).setBackgroundResource(android.R.color.transparent);
            findViewById<TextView>(R.id.tvTheKhac).setBackgroundResource(android.R.color.transparent);
            findViewById<TextView>(R.id.tvGDViVoiThe).setBackgroundResource(android.R.color.transparent);
            findViewById<TextView>(R.id.tvGDViVoiTheVID).setBackgroundResource(R.drawable.bound_filter_right_activity);
            findViewById<TextView>(R.id.tvGDTien).setTextColor(Color.parseColor("#ffffff"));
            findViewById<TextView>(R.id.tvTheKhac).setTextColor(Color.parseColor("#ffffff"));
            findViewById<TextView>(R.id.tvGDViVoiThe).setTextColor(Color.parseColor("#ffffff"));
            findViewById<TextView>(R.id.tvGDViVoiTheVID).setTextColor(Color.parseColor("#1d61ae"));

            findViewById<TextView>(R.id.tvVidLabel).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layoutVi).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layoutNganHang).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutThe).visibility = View.GONE
            // Tab 3 reuses the wallet field for a card number, relabelled and switched to numeric
            // input.
            findViewById<TextView>(R.id.tvViTheTitle).text =  getString(R.string.register_bank_card_link_card_number)
            findViewById<EditTextEx>(R.id.edViNhan).setText("")
            findViewById<EditTextEx>(R.id.edViNhan).inputType = InputType.TYPE_CLASS_NUMBER
            findViewById<LinearLayout>(R.id.layoutMatKhau).visibility = View.GONE
        }

        initBankUI()
        findViewById<EditTextEx>(R.id.edSoTien).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Shows or hides the password row as the amount changes, reading the field rather than
            // s.
            override fun afterTextChanged(s: Editable) {
                var sotienStr = findViewById<EditTextEx>(R.id.edSoTien).text.toString()
                // An empty amount hides the password row only while a network is connected;
                // offline the row keeps its state.
                if(sotienStr.trim().length ==0){
                    if(TienIch.isNetworkConnected(this@GiaodienTruTienTheVidWifiActivity)){
                        findViewById<LinearLayout>(R.id.layoutMatKhau).visibility = View.GONE
                    }
                }else{
                    // With no positive limit set the row is left alone; otherwise digits are
                    // stripped out and compared, e.g. limit 500000 and "600.000" gives 600000.0,
                    // which shows the row.
                    if(hanMucTheVid>0){
                        val sotien = findViewById<EditTextEx>(R.id.edSoTien).text.toString().replace("\\D".toRegex(),"")
                        val sotienDouble = sotien.toDouble()
                        if(sotienDouble>=hanMucTheVid){
                            findViewById<LinearLayout>(R.id.layoutMatKhau).visibility = View.VISIBLE
                        }else{
                            findViewById<LinearLayout>(R.id.layoutMatKhau).visibility = View.GONE
                        }
                    }
                }

            }
        })
        // Device replies are routed by their first character: "1" shows the rest as an alert, "3"
        // closes it and shows success, "4" asks for the card password.
        udpSub = UDPMessageEventBus.instance.createMessageObservable.subscribe {
            VMLog.d("hungkm","tru tien vid wifi: "+it)
            it?.let {
                if (!isActivityActive) return@let
                // The subscription may deliver on a worker thread, so all view and dialog work is
                // posted to the UI thread.
                runOnUiThread {
                    if (it.startsWith("1")) {
                        val message = it.substring(1)
                        showAlertDialog(null, message)
                    } else  if (it.startsWith("3")) {
                        hideAlertDialog()
                        alertSuccess(it.substring(1))
                    }else if (it.startsWith("4")){
                        Toast.makeText(this, it.substring(1), Toast.LENGTH_SHORT).show()
                        // A "4" reply reveals the password row, so the next tap goes through the
                        // PASS branch of guiLenhThanhToan.
                        findViewById<LinearLayout>(R.id.layoutMatKhau).visibility = View.VISIBLE
                        findViewById<EditText>(R.id.edMatKhau).error = getString(R.string.title_nhap_mat_khau_the)
                        hideAlertDialog()
                    }
                }
            }
        }
    }
    /**
     * Builds the transfer text for the current tab and sends it to the chosen device with the same
     * prefix, IP and check framing as the PASS message.
     */
    private fun guiYeuCauThanhToan(){
        VMLog.d("hungkm","guiYeuCauThanhToan")
        VMLog.d("hungkm","bank code: "+bankCode)
        val sHe_Dk = DialogChonThietBiWifi.thietBiChon?.data?.split("^")?.get(0)
        val sHeDk = sHe_Dk + "^"
        val local_ip = TienIch.getWifiIpAddress(this).replace(".", "")
        // Non-digits are removed before parsing, e.g. "1.500.000" becomes 1500000; checkInput must
        // have rejected an empty amount, since an empty string cannot be parsed.
        val ndung_dk = findViewById<EditTextEx>(R.id.edSoTien)?.text.toString().replace("\\D".toRegex(), "").toDouble().toLong()
        var ndung_tt = ""
        if(postSelect==0){
            val viNhan = findViewById<EditTextEx>(R.id.edViNhan).text.toString().trim()
            // Fields are joined with "_" and each piece ends with "_", e.g. amount 1500000 to
            // wallet D123 gives "CHUYEN CHO VI_SO TIEN 1500000_" then the fixed wallet label and
            // "_TK D123_".
            ndung_tt = "CHUYEN CHO VI" + "_" + "SO TIEN " + ndung_dk + "_"+"VI DIEN TU CYNELIN"+"_"+"TK "+viNhan+"_"
        }else if(postSelect==1){
            val taiKhoan = findViewById<EditTextEx>(R.id.bankAccount).text.toString().trim()
            // bankCode is used as an index into dsTenNganHang, so it must have been set to 0..35
            // by the bank picker before this tab is sent.
            ndung_tt = "CHUYEN DEN TK" + "_" + "SO TIEN " + ndung_dk + "_"+dsTenNganHang[bankCode]+"_"+"TK "+taiKhoan+"_"
        }else if(postSelect==2){
            val soThe = findViewById<EditTextEx>(R.id.edSoThe).text.toString().trim()
            ndung_tt = "CHUYEN DEN THE ATM" + "_" + "SO TIEN " + ndung_dk + "_"+"T "+soThe+"_"
        }else if(postSelect==3){
            val viNhan = findViewById<EditTextEx>(R.id.edViNhan).text.toString().trim()
            ndung_tt = "CHUYEN DEN THE vID" + "_" + "SO TIEN " + ndung_dk + "_"+"SO THE "+viNhan+"_"
        }
        val lenAdd0 = "200"
        // The check value covers "200", the stripped IP and the transfer text, but not the device
        // prefix, matching the PASS path.
        val bc = TienIch.bcc_check1(lenAdd0+local_ip+ndung_tt, 6)
        val espSend = sHeDk+lenAdd0+local_ip+ndung_tt+bc+"#"
        VMLog.d("hungkm","espSend: "+espSend)
        Thread(Runnable {
            val wsTo = DialogChonThietBiWifi.thietBiChon?.ip!!
            val port = DialogChonThietBiWifi.thietBiChon?.port!!
            sendBroadcast(espSend, wsTo,port)
        }).start()
        runOnUiThread {
            if (!this@GiaodienTruTienTheVidWifiActivity.isDestroyed){
                showAlertDialog("", getString(R.string.title_gui_yeu_cau_thanh_cong_cham_the))
            }
            hideKeyBoard()
        }
    }
    /**
     * Bank names sent in tab 1 requests, read by the position returned from
     * DialogDanhSachNganHangNapas; the order of these 36 entries has to match that dialog's list.
     */
    val dsTenNganHang = arrayListOf(
        "NH NONG NGHIEP",
        "NH DAU TU PHAT TRIEN",
        "NH CONG THUONG",
        "NH NGOAI THUONG",
        "NH NHA NUOC",
        "NH CHINH SACH XH",
        "NH AN BINH",
        "NH A CHAU",
        "NH BAC A",
        "NH BAO VIET",
        "NH DONG A",
        "NH XNK VN",
        "NH DAU KHI",
        "NH PHAT TRIEN HCM",
        "NH KIEN LONG",
        "NH LIEN VIET",
        "NH QUAN DOI",
        "NH HANG HAI",
        "NH NAM A",
        "NH QUOC DAN",
        "NH PHUONG DONG",
        "NH DAI DUONG",
        "NH XANG DAU",
        "NH DAI CHUNG",
        "NH SAI GON",
        "NH DONG NAM A",
        "NH SAI GON CT",
        "NH SAI GON HA NOI",
        "NH SACOMBANK",
        "NH KY THUONG",
        "NH TIEN PHONG",
        "NH VIET A",
        "NH VN THUONG TIN",
        "NH BAN VIET",
        "NH QUOC TE",
        "NH VN THINH VUONG"
    )
    /**
     * Opens the bank list on tap and stores the chosen position in both bankCode and bankSTT;
     * checkInput treats a negative value in either as no bank chosen.
     */
    fun initBankUI(){
        findViewById<EditTextEx>(R.id.edTenNganHang).setOnClickListener(View.OnClickListener {
            val dialog = DialogDanhSachNganHangNapas.newInstance()
            dialog.setDialogDanhSachNganHangVIDListener(object :
                DialogDanhSachNganHangNapas.DialogDanhSachNganHangVIDListener {
                override fun onChoose(name: String, position: Int) {
                    findViewById<EditTextEx>(R.id.edTenNganHang).setText(name.trim())
                    bankCode = position
                    bankSTT = position
                    VMLog.d("hungkm","bank code selectd: "+bankCode)
                }
            })
            dialog.show(supportFragmentManager, "banks")
        })
    }
    /**
     * Amount at or above which the password row appears; while it is 0 the amount watcher never
     * shows the row.
     */
    var hanMucTheVid: Long = 0
    var soTien: Int = 0
    var bank: Bank? = null
    protected var banks: ArrayList<Bank> = ArrayList<Bank>()
    /**
     * -1 means no bank has been picked yet.
     */
    var bankCode = -1
    var bankSTT = -1
    override fun onResume() {
        super.onResume()
        isActivityActive = true
        // Forced to plain text on every resume so account numbers with letters can be typed.
        findViewById<EditTextEx>(R.id.bankAccount).inputType = InputType.TYPE_CLASS_TEXT
    }
    /**
     * Dismissing the success dialog calls onBackPressed, so a completed transfer leaves this
     * screen.
     */
    private fun alertSuccess(sThanhCong: String) {
        AlertDialog(sThanhCong) {
            onBackPressed()
        }.show(supportFragmentManager, "alertSuccess")
    }
    /**
     * Runs every check without returning early, so each invalid field gets its error in one pass;
     * the result is true only if all pass.
     */
    fun checkInput():Boolean{
        var check = true
        // Both an empty amount and exactly "0" are rejected.
        if(findViewById<EditTextEx>(R.id.edSoTien).text.toString().trim().length==0 || findViewById<EditTextEx>(R.id.edSoTien).text.toString()=="0"){
            findViewById<EditTextEx>(R.id.edSoTien).error = getString(R.string.title_yc_nhap_sotien_can_tru)
            check = false
        }
        if(postSelect==0 || postSelect==3){
            // chuyen tien vi vi hoc the khac
            val pri = findViewById<EditTextEx>(R.id.edViNhan).text.toString()
            if(pri.trim().length!=0){
                findViewById<EditTextEx>(R.id.edViNhan).error = null
            }else{
                findViewById<EditTextEx>(R.id.edViNhan).error = getString(R.string.title_yc_nhap_vi_nhan)
                check = false
            }
        }else if(postSelect==1){
            // The bank choice is required only while a network is connected; offline only the
            // account number is checked.
            if(TienIch.isNetworkConnected(this) && bankCode<0){
                Toast.makeText(this,getString(R.string.transfer_empty_bank_name),Toast.LENGTH_SHORT).show()
                check = false
            }
            else if(TienIch.isNetworkConnected(this) && bankSTT<0){
                Toast.makeText(this,getString(R.string.transfer_empty_bank_name),Toast.LENGTH_SHORT).show()
                check = false
            }

            val stk = findViewById<EditTextEx>(R.id.bankAccount).text.toString()
            if(stk.trim().length!=0){
                findViewById<EditTextEx>(R.id.bankAccount).error = null
            }else{
                findViewById<EditTextEx>(R.id.bankAccount).error = getString(R.string.transfer_bank_account_empty)
                check = false
            }
        }else{
            val stk = findViewById<EditTextEx>(R.id.edSoThe).text.toString()
            if(stk.trim().length!=0){
                findViewById<EditTextEx>(R.id.edSoThe).error = null
            }else{
                findViewById<EditTextEx>(R.id.edSoThe).error = getString(R.string.transfer_bank_card_empty)
                check = false
            }
        }
        // kiem tra mat khau the
        val pass: String = findViewById<EditText>(R.id.edMatKhau).text.toString()
        val passTrim = pass.trim()
        // Applies only while the password row is showing, so the same 6-character rule blocks a
        // send before guiLenhThanhToan runs.
        if (findViewById<LinearLayout>(R.id.layoutMatKhau).visibility==View.VISIBLE&&passTrim.length != 6) {
            findViewById<EditText>(R.id.edMatKhau).error = getString(R.string.title_nhap_mat_khau_6_kytu)
            check = false
        }
        VMLog.d("hungkm","check input: "+check)
        return check
    }
    override fun onStop() {
        super.onStop()
        VMLog.d("hungkm","onStop fragment vid")
        isActivityActive = false
        // Takes the lock used by sendBroadcast, so a send in progress finishes before the socket
        // is closed; the next send creates a new socket.
        synchronized(this) {
            sendSocket?.disconnect()
            sendSocket?.close()
            sendSocket = null
        }
        hideAlertDialog()
    }
    override fun onDestroy() {
        // Stops reply handling before the activity is destroyed; the socket is closed again in
        // case onStop did not run.
        udpSub?.dispose()
        udpSub = null
        synchronized(this) {
            sendSocket?.close()
            sendSocket = null
        }
        super.onDestroy()
    }
    /**
     * Shared between the UI thread (onStop, onDestroy) and send threads; every access in this
     * class happens under synchronized(this).
     */
    var sendSocket: DatagramSocket? = null
    /**
     * Sends one UTF-8 datagram to ip:port, creating the socket on first use; ip may be a host name
     * or a broadcast address, since broadcast is enabled.
     */
    fun sendBroadcast(messageStr: String, ip:String, port:Int) {
        // allow network access on the calling thread
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        // The text is encoded as UTF-8, so its byte length, not its character count, sets the
        // packet size.
        val sendData = messageStr.toByteArray(charset("utf8"))
        try {
            //Open a random port to send the package
            synchronized(this) {
                if (sendSocket == null) {
                    // Created unbound with null, so address reuse and broadcast can be set first;
                    // sending then binds it to a free local port.
                    sendSocket = DatagramSocket(null)
                    sendSocket!!.reuseAddress = true
                    sendSocket!!.broadcast = true
                }
                try {
                    val sendPacket = DatagramPacket(
                        sendData, sendData.size, InetAddress.getByName(
                            ip
                        ), port
                    )
                    sendSocket!!.send(sendPacket)
                } catch (e: Exception) {
                    Log.d("hungkm", "Send error: " + e.message)
                    runOnUiThread {
                        if (!isDestroyed) {
                            hideAlertDialog()
                            Toast.makeText(this, e.message ?: e.toString(), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        } catch (e: IOException) {
            Log.d("hungkm", "IOException: " + e.message)
        }
    }
}
