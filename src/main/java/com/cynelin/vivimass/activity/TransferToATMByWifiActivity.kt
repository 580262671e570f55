/*
 * Lets the user send money for pickup at a bank ATM by sending a text command over UDP to the
 * Wi-Fi device held in DialogChonThietBiWifi.thietBiChon, and reacts to replies that arrive
 * through UDPMessageEventBus. initViews binds the form, picks the bank through filterByType, keeps
 * the fee and amount errors current as the user types, and subscribes to UDP replies. A tap on
 * tvTruTienThe checks Wi-Fi and checkInput, then guiLenhThanhToan sends either the transfer
 * request or, once a reply has revealed the card-password layout, a password command. Each send
 * runs sendBroadcast on a new thread over one shared socket. maATM, nSoPhi, searchATM and
 * gioiThieu are set by filterByType and read by validation and frame building; replies are handled
 * only between onResume and onStop, onStop closes the socket, and onDestroy ends the subscription.
 */
package com.cynelin.vivimass.activity

import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.appcompat.app.AlertDialog

import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.TransferBaseActivity
import com.cynelin.vivimass.common.DataFinal
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.UDPMessageEventBus
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.DialogChonThietBiWifi
import com.cynelin.vivimass.dialog.DialogGioiThieu
import com.cynelin.vivimass.dialog.ThongBaoChuyenTienThanhCong
import com.cynelin.vivimass.widget.EditTextEx

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Locale
import io.reactivex.disposables.Disposable

class TransferToATMByWifiActivity : TransferBaseActivity() {

    private var tvAmount: TextView? = null
    /**
     * Fee in đồng shown in tvPhi. The amount watcher and filterByType overwrite it, so this
     * starting value lasts only until one of them runs.
     */
    private var nSoPhi = 6600
    private var vfSotay: ViewFlipper? = null
    private var lnSoTay: LinearLayout? = null
    /**
     * True from onResume until onStop; UDP replies that arrive while it is false are dropped
     * without being shown.
     */
    var isActivityActive = false
    private var lnSoTien: LinearLayout? = null
    private var tvPhi: TextView? = null
    private var edSoDienThoai: EditTextEx? = null
    private var tvPromotionAmount: TextView? = null
    private var btnChonATM: ImageButton? = null
    private var lnChonATM: LinearLayout? = null
    /**
     * Selects the rule set used by the amount watcher and checkInput, and the bank code in the
     * request frame; its values 0, 1 and 2 match the companion constants.
     */
    var maATM = 0
    private var btnContact: ImageView? = null
    private var btnGioiThieu: ImageButton? = null
    /**
     * Three bank buttons, filled in initViews; the array index matches the order of the labels set
     * there.
     */
    private val filterByTypeButtons = arrayOfNulls<Button>(3)
    /**
     * Sent as the intent extra by btnChonATM; filterByType replaces it and gioiThieu together when
     * the bank changes.
     */
    private var searchATM = "Sacombank"
    /**
     * Asset path handed to DialogGioiThieu; the help button does nothing while it is empty.
     */
    private var gioiThieu = "gioithieu/huongdan_chuyentien_atm_sacombank"

    /**
     * Gates the amount range rules in both the text watcher and checkInput.
     */
    private val checkSoTien = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.transfer_to_atm_by_wifi_activity)
        initViews()
    }

    fun initViews() {
        lnSoTien = findViewById(R.id.ln_amount)
        amount = findViewById(R.id.amount)
        receiverName = findViewById(R.id.receiverName)
        edComment = findViewById(R.id.comment)

        findViewById<RelativeLayout>(R.id.transfer_to_card_actionbar).setOnClickListener { v: View? -> onBackPressed() }
        val lnAmountInfo =
            findViewById<LinearLayout>(R.id.transfer_to_card_rl_amount_info)
        // TienIch.bThayDoi is static and is cleared again in onBackPressed, so it hides the amount
        // info panel only for a screen opened while it was set.
        if (TienIch.bThayDoi) {
            lnAmountInfo.visibility = View.GONE
        }
        findViewById<ImageView>(R.id.transfer_to_card_btn_back).setOnClickListener { v: View? -> onBackPressed() }
        btnContact = findViewById(R.id.image_add_contact)
        btnContact!!.setOnClickListener { v: View? ->
            Toast.makeText(
                this@TransferToATMByWifiActivity,
                getString(R.string.text_functioncommingsoon),
                Toast.LENGTH_SHORT
            ).show()
        }
        btnGioiThieu = findViewById(R.id.btn_gioi_thieu)
        btnGioiThieu!!.setOnClickListener { v: View? ->
            if (gioiThieu.isEmpty()) {
                return@setOnClickListener
            }
            val dialogGT = DialogGioiThieu(
                {},
                gioiThieu
            )
            dialogGT.show(supportFragmentManager, "gt")
        }
        btnChonATM = findViewById(R.id.btn_chon_atm)
        lnChonATM = findViewById(R.id.ln_chon_atm)
        // This row passes the extra's own name as its value, while btnChonATM below passes
        // searchATM, so only the button tells the map screen which bank was selected.
        lnChonATM!!.setOnClickListener(View.OnClickListener { v: View? ->
            val startGiaoDienMap = Intent(
                this@TransferToATMByWifiActivity,
                GiaoDienDiaDiem::class.java
            )
            startGiaoDienMap.putExtra(
                "TRANSFER_MONEY_ATM_TAG",
                "TRANSFER_MONEY_ATM_TAG"
            )
            startActivity(startGiaoDienMap)
        })
        btnChonATM!!.setOnClickListener(View.OnClickListener { v: View? ->
            // Hien thi danh sach diem cho
            val startGiaoDienMap = Intent(
                this@TransferToATMByWifiActivity,
                GiaoDienDiaDiem::class.java
            )
            startGiaoDienMap.putExtra(
                "TRANSFER_MONEY_ATM_TAG",
                searchATM
            )
            startActivity(startGiaoDienMap)
        })
        tvAmount = findViewById(R.id.transfer_to_card_tv_amount)
        tvPromotionAmount = findViewById(R.id.transfer_to_card_tv_promotion_amount)
        vfSotay = findViewById(R.id.vfSotay)
        lnSoTay = findViewById(R.id.lnSoTay)
        tvPhi = findViewById(R.id.transfer_card_tv_phi)
        edSoDienThoai = findViewById(R.id.so_dien_thoai)
        // All three fields share one listener, which moves focus receiverName to phone to amount
        // when the keyboard action key is pressed.
        edSoDienThoai!!.setOnEditorActionListener(onEditActionListener)
        amount!!.setOnEditorActionListener(onEditActionListener)
        receiverName!!.setOnEditorActionListener(onEditActionListener)

        // Prefills the phone field from the logged-in account: walletLogin when TienIch.bCaNhan is
        // false, otherwise the account id.
        if (DataFinal.accountInfor != null && DataFinal.accountInfor!!.id != null) {
            if (TienIch.bCaNhan == false) {
                //Dang la doanh nghiep
                edSoDienThoai!!.setText(DataFinal.accountInfor!!.walletLogin)
            } else {
                edSoDienThoai!!.setText(DataFinal.accountInfor!!.id)
            }
        }

        if (amount != null) {
            amount!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                // Runs on every edit, so the fee label and the field error always reflect the
                // latest text. It uses the same limits as checkInput but only shows errors; it
                // never blocks sending.
                override fun afterTextChanged(s: Editable) {
                    if (checkSoTien) {
                        try {
                            // Non-digits are stripped first, so "1.500.000 đ" becomes 1500000.0.
                            // Empty text throws NumberFormatException, which the catch below
                            // swallows, leaving the fee and the error as they were.
                            val soTien = amount!!.getText().toString().replace("\\D".toRegex(), "")
                                .toDouble()
                            //Kiem tra so tien
                            if (maATM == 0) {
                                // Fee for the first bank depends on the amount: 5,000,000 gives
                                // 10000, while 6,000,000 gives 13200.
                                nSoPhi = if (soTien <= 5000000) {
                                    10000
                                } else {
                                    13200
                                }
                                tvPhi!!.text =
                                    getString(R.string.phi_chuyen_tien) + ": " + TienIch.fomatAmount(
                                        nSoPhi.toString()
                                    ) + " đ"
                                // Checks run as minimum, maximum, then multiple, and only the
                                // first failing rule sets the error; for example 40,000 reports
                                // the minimum even though it is also a multiple of 10,000.
                                if (soTien < 50000) {
                                    amount!!.error =
                                        getString(R.string.so_tien_nhan_phai) + " 50.000 đ."
                                } else if (soTien > 10000000) {
                                    amount!!.error =
                                        getString(R.string.tong_so_tien_nhan_phai_nho_hon) + " 10.000.000 đ."
                                } else if (soTien % 10000 != 0.0) {
                                    amount!!.error =
                                        getString(R.string.so_tien_phai_la_boi_so) + " 10.000 đ."
                                } else {
                                    amount!!.error = null
                                }
                            } else if (maATM == 1) {
                                // Second bank allows 50,000 to 5,000,000 in steps of 50,000, so
                                // 75,000 fails because 75000 % 50000 is 25000.
                                if (soTien < 50000) {
                                    amount!!.error =
                                        getString(R.string.so_tien_nhan_phai) + " 50.000 đ."
                                } else if (soTien > 5000000) {
                                    amount!!.error =
                                        getString(R.string.tong_so_tien_nhan_phai_nho_hon) + " 5.000.000 đ."
                                } else if (soTien % 50000 != 0.0) {
                                    amount!!.error =
                                        getString(R.string.so_tien_phai_la_boi_so) + " 50.000 đ."
                                } else {
                                    amount!!.error = null
                                }
                            } else if (maATM == 2) {
                                // maATM 2 allows 50,000 to 3,000,000 in steps of 10,000;
                                // filterByType never sets this value, because button3 returns
                                // before changing maATM.
                                if (soTien < 50000) {
                                    amount!!.error =
                                        getString(R.string.so_tien_nhan_phai) + " 50.000 đ."
                                } else if (soTien > 3000000) {
                                    amount!!.error =
                                        getString(R.string.tong_so_tien_nhan_phai_nho_hon) + " 3.000.000 đ."
                                } else if (soTien % 10000 != 0.0) {
                                    amount!!.error =
                                        getString(R.string.so_tien_phai_la_boi_so) + " 10.000 đ."
                                } else {
                                    amount!!.error = null
                                }
                            }
                        } catch (exception: NumberFormatException) {
                        }
                    }
                }
            })
        }
        lnSoTay!!.visibility = View.VISIBLE
        filterByTypeButtons[0] = findViewById(R.id.button1)
        filterByTypeButtons[1] = findViewById(R.id.button2)
        filterByTypeButtons[2] = findViewById(R.id.button3)
        // The third button is hidden but still labelled, so an intent tag matching its label still
        // reaches filterByType for it.
        filterByTypeButtons[2]!!.visibility = View.GONE

        filterByTypeButtons[0]!!.text = "Sacombank"
        filterByTypeButtons[1]!!.text = "Techcombank"
        filterByTypeButtons[2]!!.text = "Vietinbank"
        // An advertisement tag in the intent extras picks the matching bank; without the tag the
        // first bank is selected. If the tag matches no label, nothing is selected and the field
        // defaults stay in place.
        if (intent != null && intent.extras != null) {
            val bundle = intent.extras
            if (bundle!!.getString("CLICK_QUANG_CAO_INTENT_TAG") != null) {
                VMLog.d(
                    "vmdev",
                    "rut atm tag: " + bundle.getString("CLICK_QUANG_CAO_INTENT_TAG")
                )
                for (i in filterByTypeButtons.indices) {
                    // The lowercase step does not affect the result, because the comparison
                    // ignores case anyway; the loop stops at the first button whose trimmed label
                    // matches.
                    if (bundle.getString("CLICK_QUANG_CAO_INTENT_TAG")!!
                            .lowercase(Locale.getDefault())
                            .equals(
                                filterByTypeButtons[i]!!.text.toString().trim { it <= ' ' },
                                ignoreCase = true
                            )
                    ) {
                        filterByType(filterByTypeButtons[i]!!)
                        break
                    }
                }
            } else {
                filterByType(filterByTypeButtons[0]!!)
            }
        } else {
            filterByType(filterByTypeButtons[0]!!)
        }

        // Sending needs Wi-Fi on and connected and checkInput passing; guiLenhThanhToan then
        // chooses between the password command and the transfer request.
        findViewById<TextView>(R.id.tvTruTienThe).setOnClickListener(View.OnClickListener {
            if (TienIch.checkWifiOnAndConnected(this)) {
                if (checkInput()) {
                    VMLog.d("vmdev", "thiet bi chon: " + DialogChonThietBiWifi.thietBiChon)
                    guiLenhThanhToan()
                }
            } else {
                Toast.makeText(
                    this@TransferToATMByWifiActivity,
                    getString(R.string.title_yc_ketnoi_wifi),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })

        // The subscription lives until onDestroy disposes it. Each reply's first character picks
        // the action, and the rest of the string is the text shown to the user.
        dangKyUdp = UDPMessageEventBus.getInstance().createMessageObservable
            .subscribe { s: String? ->
                VMLog.d("vmdev", "tru tien vid wifi: $s")
                if (s == null) return@subscribe
                if (isActivityActive) {
                    // Replies may arrive off the main thread, so all view and dialog work is
                    // posted to the UI thread.
                    runOnUiThread {
                        if (s.startsWith("1")) {
                            // A reply starting with "1" shows its remaining text in the shared
                            // alert dialog.
                            showAlertDialog(null, s.substring(1))
                        } else if (s.startsWith("3")) {
                            hideAlertDialog()
                            // A reply starting with "3" replaces the alert with a success dialog
                            // whose dismissal calls onBackPressed, because finish is true.
                            alertSuccess(s.substring(1), true)
                        }  else if (s.startsWith("4")) { //Thong bao loi khi tru tien the
                            Toast.makeText(
                                this@TransferToATMByWifiActivity, s.substring(1),
                                Toast.LENGTH_SHORT
                            ).show()
                            // Showing layoutMatKhau makes the next tap on tvTruTienThe take the
                            // password branch of guiLenhThanhToan instead of sending a new
                            // transfer request.
                            findViewById<View>(R.id.layoutMatKhau).visibility = View.VISIBLE
                            findViewById<EditText>(R.id.edMatKhau).error =
                                getString(R.string.title_nhap_mat_khau_the)
                            hideAlertDialog()
                        }
                    }
                }
            }
    }

    /**
     * Called only after checkInput passes. While the password layout is visible it sends a
     * password frame, or stops with an error if the password is not 6 characters; otherwise it
     * sends the transfer request.
     */
    private fun guiLenhThanhToan() {
        val matKhau = findViewById<EditText>(R.id.edMatKhau)
        val matKhauThe = matKhau.text.toString().trim { it <= ' ' }
        if (findViewById<View>(R.id.layoutMatKhau).visibility == View.VISIBLE) {
            if (matKhau.visibility == View.VISIBLE && matKhauThe.length != 6) { //Mat khau the phai co 6 ky tu
                matKhau.error = getString(R.string.title_nhap_mat_khau_6_kytu)
                return
            } else {
                val ip = DialogChonThietBiWifi.thietBiChon!!.data
                // The device's data string is split on '^', and only its first field is used as
                // the frame prefix.
                val tachIP = ip.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                val wifiIpAddress = TienIch.getWifiIpAddress(this)
                var thietBiGuiTru = wifiIpAddress.replace(".", "") //Ma thiet bi

                // The check value comes from TienIch.bcc_check1 over the whole "200"+code+"PASS
                // "+password+"_" text and is appended after the trailing underscore.
                var dulieuGuiTru = "200" + thietBiGuiTru + "PASS " + matKhauThe +"_"
                val loiSnfBCC4 = TienIch.bcc_check1(dulieuGuiTru, 6)
                dulieuGuiTru += loiSnfBCC4

                // Unlike the request frame, no '^' is added after the prefix here; "#" ends the
                // frame.
                val espSend = tachIP[0] + dulieuGuiTru + "#"
                // Card password is masked in the log
                VMLog.d("vmdev", "espSend: " + espSend.replace(matKhauThe, "******"))
                // Network I/O runs off the main thread; ip and port are read from the same
                // selected device whose data gave the prefix.
                Thread { sendBroadcast(espSend, DialogChonThietBiWifi.thietBiChon!!.ip, DialogChonThietBiWifi.thietBiChon!!.port) }.start()
            }
        } else {
            guiYeuCauThanhToan()
        }
    }

    /**
     * Builds and sends the transfer frame, then shows the "request sent, tap the card" dialog. An
     * empty amount returns before anything is sent.
     */
    private fun guiYeuCauThanhToan() {
        VMLog.d("vmdev", "guiYeuCauThanhToan")
        val thietBi = DialogChonThietBiWifi.thietBiChon
        val tachIP = thietBi?.data?.split("^")?.get(0)
        var ip = tachIP + "^"
        val wifiIpAddress = TienIch.getWifiIpAddress(this)
        val thietBiGuiTru = wifiIpAddress.replace(".", "") //Ma thiet bi

        //Lenh gui tru  la 200{ip}{SO TIEN}{MaBank}{so dien thoai}{bcc}
        if (amount?.getText().toString().isEmpty()) {
            return
        }
        // Digits only, then truncated to whole đồng, so "2.000.000 đ" becomes 2000000.
        val soTien = amount?.getText().toString().replace("\\D".toRegex(), "")
            .toDouble().toLong()
        val sdt = edSoDienThoai?.getText().toString().trim()
        // Bank code is one fixed code when maATM is 0 and the other for every other value; the
        // phone number is trimmed before it is inserted.
        var dulieuGuiTru = "CHUYEN DEN ATM_SO TIEN " + soTien + "_"+ (if (maATM == 0) "STB" else "TCB") +"_SO DT "  + sdt + "_"
        // The check value covers "200", the device code and the payload together, but is appended
        // only to the payload, which is then placed after the same prefix below.
        val loiSnfBCC4 = TienIch.bcc_check1("200$thietBiGuiTru$dulieuGuiTru", 6)
        dulieuGuiTru += loiSnfBCC4
        // Final frame shape: first data field, '^', "200", device code, payload ending in the
        // check value, then "#".
        val espSend = ip + "200" + thietBiGuiTru + dulieuGuiTru + "#"
        VMLog.d("vmdev", "espSend: $espSend")

        Thread(
            {
                // The selected device is read again inside the thread, so a change to thietBiChon
                // before the thread runs would send to the new device's address.
                val thietBi = DialogChonThietBiWifi.thietBiChon
                val diaChiIp = thietBi!!.ip
                val port = thietBi.port
                sendBroadcast(espSend, diaChiIp, port)
            }
        ).start()
        runOnUiThread {
            // dialogWifi is built once and reused for every request; onStop dismisses it if it is
            // showing.
            if (dialogWifi == null) {
                dialogWifi = AlertDialog.Builder(this@TransferToATMByWifiActivity)
                    .setTitle("")
                    .setMessage(getString(R.string.title_gui_yeu_cau_thanh_cong_cham_the))
                    .setPositiveButton(getString(R.string.neutral_button_label)) { dialog, which -> }
                    .create()
            }
            // Guards against showing a window on a destroyed activity when this block runs late.
            if (!isDestroyed) dialogWifi?.show()
            hideKeyBoard()
        }
    }

    /**
     * Starts from the base class result, then adds the phone check, amount.validate() and the
     * per-bank range rules; any failing rule sets a field error and clears zOk.
     */
    override fun checkInput(): Boolean {
        var zOk = super.checkInput()
        val to = edSoDienThoai!!.getText().toString().trim { it <= ' ' }
        if (to.isEmpty()) {
            edSoDienThoai!!.error = getString(R.string.nhap_sdt)
            zOk = false
        }
        if (checkSoTien) {
            try {
                // validate runs before the amount is parsed, so its result counts even when
                // parsing then throws and the range rules are skipped.
                zOk = zOk and amount!!.validate()
                val soTien = amount!!.getText().toString().replace("\\D".toRegex(), "")
                    .toDouble()
                //Kiem tra so tien
                if (maATM == 0) {
                    // Same limits as the watcher for maATM 0: 10,005,000 fails the maximum, and
                    // 2,345,000 fails the step because its remainder is 5000.
                    if (soTien < 50000) {
                        amount!!.error = getString(R.string.so_tien_nhan_phai) + " 50.000 đ."
                        zOk = false
                    } else if (soTien > 10000000) {
                        amount!!.error =
                            getString(R.string.tong_so_tien_nhan_phai_nho_hon) + " 10.000.000 đ."
                        zOk = false
                    } else if (soTien % 10000 != 0.0) {
                        amount!!.error =
                            getString(R.string.so_tien_phai_la_boi_so) + " 10.000 đ."
                        zOk = false
                    }
                } else if (maATM == 1) {
                    if (soTien < 50000) {
                        amount!!.error = getString(R.string.so_tien_nhan_phai) + " 50.000 đ."
                        zOk = false
                    } else if (soTien > 5000000) {
                        amount!!.error =
                            getString(R.string.tong_so_tien_nhan_phai_nho_hon) + " 5.000.000 đ."
                        zOk = false
                    } else if (soTien % 50000 != 0.0) {
                        amount!!.error =
                            getString(R.string.so_tien_phai_la_boi_so) + " 50.000 đ."
                        zOk = false
                    }
                } else if (maATM == 2) {
                    if (soTien < 50000) {
                        amount!!.error = getString(R.string.so_tien_nhan_phai) + " 50.000 đ."
                        zOk = false
                    } else if (soTien > 3000000) {
                        amount!!.error =
                            getString(R.string.tong_so_tien_nhan_phai_nho_hon) + " 3.000.000 đ."
                        zOk = false
                    } else if (soTien % 10000 != 0.0) {
                        amount!!.error =
                            getString(R.string.so_tien_phai_la_boi_so) + " 10.000 đ."
                        zOk = false
                    }
                }
            } catch (exception: NumberFormatException) {
            }
        }
        // False if any single rule failed; the errors set above stay on the fields for the user to
        // see.
        return zOk
    }

    /**
     * Shows the app's own alert widget; when finish is true, closing it calls onBackPressed.
     */
    private fun alertSuccess(sMess: String, finish: Boolean) {
        val ab = com.cynelin.vivimass.widget.AlertDialog(sMess) { _: Boolean ->
            if (finish) {
                onBackPressed()
            }
        }
        ab.show(supportFragmentManager, "alertSuccess")
    }

    /**
     * Only a result for TienIch.GET_TRANSFER_ACCOUNT that carries a "receiver" extra fills the
     * phone field; other results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            val phoneNumber = data.getStringExtra("receiver")
            if (phoneNumber != null && requestCode == TienIch.GET_TRANSFER_ACCOUNT) {
                edSoDienThoai!!.setText(phoneNumber)
            }
        }
    }

    /**
     * Restarts the flipper and re-enables UDP reply handling after the activity was stopped.
     */
    override fun onResume() {
        super.onResume()
        vfSotay?.startFlipping()
        isActivityActive = true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Clears the static flag that hid the amount info panel in initViews.
        TienIch.bThayDoi = false
    }

    /**
     * Focus moves receiverName to phone to amount, and the amount field has no next step.
     */
    var onEditActionListener = TextView.OnEditorActionListener { textView, i, keyEvent ->
        when (textView.id) {
            receiverName!!.getId() -> edSoDienThoai!!.requestFocus()
            edSoDienThoai!!.getId() -> amount!!.requestFocus()
            amount!!.getId() -> {
            }
        }
        // Returning false leaves the default editor action to the system as well.
        false
    }

    /**
     * Gives the button whose id matches checkedId the selected colours and background; every other
     * button gets the plain style.
     */
    fun setSelectedType(checkedId: Int) {
        for (i in filterByTypeButtons.indices) {
            if (filterByTypeButtons[i]!!.getId() != checkedId) {
                filterByTypeButtons[i]!!.setTextColor(resources.getColor(android.R.color.black))
                filterByTypeButtons[i]!!.setBackgroundResource(R.drawable.inquiry_btn_filter)
            } else {
                filterByTypeButtons[i]!!.setTextColor(resources.getColor(android.R.color.white))
                filterByTypeButtons[i]!!.setBackgroundResource(R.drawable.inquiry_btn_filter_p)
            }
        }
    }

    /**
     * Applies a bank choice: sets searchATM, gioiThieu, the ATM icon, maATM and the fee, then
     * highlights the button. button3 only shows a message and returns, so the current selection
     * stays unchanged.
     */
    fun filterByType(v: View?) {
        val checkedId = v!!.id
        when (checkedId) {
            R.id.button1 -> {
                searchATM = "Sacombank"
                gioiThieu = "gioithieu/huongdan_chuyentien_atm_sacombank"
                btnChonATM!!.setBackgroundResource(R.drawable.icon_atm_stb)
                maATM = 0
                // The emptiness check stands in for a try block here: an empty field keeps the old
                // fee instead of throwing.
                val ckSoTien = amount!!.getText().toString().trim { it <= ' ' }
                if (ckSoTien.isNotEmpty()) {
                    val soTien = amount!!.getText().toString()
                        .replace("\\D".toRegex(), "").toDouble()
                    nSoPhi = if (soTien <= 5000000) {
                        10000
                    } else {
                        13200
                    }
                    tvPhi!!.text =
                        getString(R.string.phi_chuyen_tien) + ": " + TienIch.fomatAmount(
                            nSoPhi.toString()
                        ) + " đ"
                }
            }
            R.id.button2 -> {
                searchATM = "Techcombank"
                gioiThieu = "gioithieu/huongdan_chuyentien_atm_techcombank"
                btnChonATM!!.setBackgroundResource(R.drawable.icon_atm_tcb)
                maATM = 1
                // Second bank uses a flat fee that does not depend on the amount.
                nSoPhi = 3300
                tvPhi!!.text =
                    getString(R.string.phi_chuyen_tien) + ": " + TienIch.fomatAmount(
                        nSoPhi.toString()
                    ) + " đ"
            }
            R.id.button3 -> {
                showAlertDialog(null, getString(R.string.chon_ngan_hang_khac))
                return
            }
        }
        setSelectedType(checkedId)
    }

    /**
     * The code constants match the maATM values 0, 1 and 2, and listAtmName uses the same order as
     * listMaAtm.
     */
    companion object {
        const val CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_STB = 0
        const val CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_TCB = 1
        const val CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_CTG = 2
        val listAtmName = arrayOf("Sacombank", "Techcombank", "Vietinbank")
        val listMaAtm = intArrayOf(
            CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_STB, CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_TCB,
            CHUYEN_TIEN_DI_DONG_NHAN_TAI_ATM_CTG
        )
    }

    /**
     * Builds a multi-line receipt and shows it in ThongBaoChuyenTienThanhCong; dismissing it or
     * going home finishes the activity, and "another transaction" clears the phone and amount
     * fields and keeps the screen open.
     */
    fun showDialogSuccess(soTien: Double, sdt: String, nganHang: String) {
        var msg = getString(R.string.title_tru_tien_thanh_cong)
        // trimIndent drops the blank first and last lines, so each block adds a newline followed
        // by one line of text, for example "...\n2,000,000 đồng\ncho số điện thoại ...".
        msg += """
            
            ${TienIch.fomatAmount("" + soTien)} đồng
            """.trimIndent()
        msg += """
            
            cho số điện thoại $sdt
            """.trimIndent()
        msg += """
            
            tại ngân hàng $nganHang
            """.trimIndent()
        msg += "\n"
        val dialog = ThongBaoChuyenTienThanhCong.newInstance(msg)
        dialog.listener = (object : ThongBaoChuyenTienThanhCong.ThongBaoChuyenTienThanhCongListener {
            override fun onDimiss() {
                finish()
            }

            override fun veManHinhChinh() {
                finish()
            }

            override fun giaoDichKhac() {
                edSoDienThoai!!.setText("")
                amount!!.setText("")
                dialog.dismiss()
            }
        })
        dialog.show(supportFragmentManager, "thanhcong")
    }
    /**
     * Stops reply handling, closes and forgets the socket so the next send creates a new one, and
     * hides the request dialog.
     */
    override fun onStop() {
        super.onStop()
        VMLog.d("vmdev","onStop fragment vid")
        isActivityActive = false
        if (sendSocket != null) {
            sendSocket!!.disconnect()
            sendSocket!!.close()
            sendSocket = null
        }
        if (dialogWifi != null) {
            if (dialogWifi!!.isShowing) {
                dialogWifi!!.dismiss()
            }
        }
    }

    override fun onDestroy() {
        // Ends the UDP subscription before the activity is torn down so later replies no longer
        // reach it.
        dangKyUdp?.dispose()
        dangKyUdp = null
        super.onDestroy()
    }
    private var dangKyUdp: Disposable? = null
    /**
     * Shared by every send thread and created on demand by sendBroadcast; onStop closes it and
     * sets it to null.
     */
    var sendSocket: DatagramSocket? = null
    var dialogWifi: AlertDialog? = null

    private fun showMsgLine(msg: String) {
        // Adds a space and a newline, then hands the text to showMsg, which only logs it.
        showMsg("$msg \n")
    }

    /**
     * Synchronized on the activity, so sends from several threads take turns on the shared socket
     * and only one of them can create it.
     */
    @Synchronized
    fun sendBroadcast(messageStr: String,ip:String,port:Int) {
        // Permit network I/O on the calling thread
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        // The policy applies to the calling thread, which is the worker thread started by
        // guiLenhThanhToan or guiYeuCauThanhToan.
        StrictMode.setThreadPolicy(policy)
        val bytes = messageStr.toByteArray()
        try {
            if (sendSocket == null) {
                // Created unbound so that address reuse and broadcast can be set before the socket
                // is bound.
                sendSocket = DatagramSocket(null)
                sendSocket!!.reuseAddress = true
                sendSocket!!.broadcast = true
            }
            try {
                // Name resolution and the send share one catch, so a bad address or a failed send
                // both end up as a toast with the exception message.
                val broadCIP = InetAddress.getByName(ip)
                val sendPacket = DatagramPacket(
                    bytes,
                    bytes.size,
                    broadCIP,
                    port
                )
                sendSocket!!.send(sendPacket)
            } catch (e: Exception) {
                VMLog.d("vmdev", "send error: " + e.message)
                runOnUiThread {
                    Toast.makeText(
                        this@TransferToATMByWifiActivity,
                        e.message ?: e.toString(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } catch (e: IOException) {
            // Reached when creating or configuring the socket fails; that failure is only logged
            // and the user sees nothing.
            VMLog.d("vmdev", "IOException: " + e.message)
        }
    }

    private fun showMsg(msg: String) {
        // Only logs the message; it changes no view.
        runOnUiThread { VMLog.d("vmdev", "udp msg: $msg") }
    }
}
