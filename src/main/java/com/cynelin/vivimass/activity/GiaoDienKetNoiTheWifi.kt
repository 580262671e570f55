/*
 * Shows a list of card operations for a Wi-Fi reader. It sends framed UDP commands to the device
 * selected in DialogChonThietBiWifi. It also turns text messages from UDPMessageEventBus into
 * alerts or a card information dialog. initUI builds the list, makes a tap on tvThongBao send a
 * "100" frame, and subscribes to the bus; onResume and onStop toggle isActivityActive, so messages
 * are handled only between those two calls. Each send runs on a new thread through sendBroadcast,
 * and all sends share one lazily created socket that onStop and onDestroy close.
 */
package com.cynelin.vivimass.activity

import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cynelin.vivimass.R
import com.cynelin.vivimass.adapter.TheVidItemAdapter
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.UDPListenerService
import com.cynelin.vivimass.common.UDPMessageEventBus
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.dialog.DialogChonThietBiWifi
import com.cynelin.vivimass.dialog.ThongTinTheVIDDialog
import com.cynelin.vivimass.model.ItemDanhMuc
import com.cynelin.vivimass.model.ObjectTheVIDDataWifi
import com.cynelin.vivimass.model.VIDObjectModel
import com.cynelin.vivimass.widget.OnItemClick
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import io.reactivex.disposables.Disposable

class GiaoDienKetNoiTheWifi : BaseActivity() {
    /**
     * Menu rows handed to TheVidItemAdapter. initUI clears and refills the list, so its order
     * decides which position opens which screen.
     */
    private var arrDanhMuc: ArrayList<ItemDanhMuc>? = ArrayList()
    /**
     * sendBroadcast creates this on the first send and reuses it for later sends. onStop and
     * onDestroy close it and set it to null, so the next send builds a new one.
     */
    var sendSocket: DatagramSocket? = null
    /**
     * Card record filled from a "2" message. Each such message replaces it, and it is then handed
     * to the card dialog.
     */
    var resultHoiCongViecVID: VIDObjectModel.ObjectResultHoiCongViec? = null
    /**
     * Kept so that a dialog that is already visible is updated in place rather than a second one
     * being shown.
     */
    var thongTinTheVIDDialog: ThongTinTheVIDDialog? = null
    /**
     * True from onResume until onStop. Bus messages that arrive while it is false are dropped, not
     * queued.
     */
    var isActivityActive = false
    /**
     * Subscription made in initUI and disposed in onDestroy.
     */
    private var dangKyTinNhan: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ket_noi_dau_doc_qua_wifi)
        initUI()
    }

    private fun initUI() {
        findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener { onBackPressed() }
        if (arrDanhMuc == null) {
            arrDanhMuc = ArrayList()
        }
        arrDanhMuc?.clear()
        // The first row gets only a label and no icon; the next five rows share one icon.
        var muc = ItemDanhMuc()
        muc.noiDung = R.string.vid_dt_nfc_the_chuyen_cho_vi
        muc.tenMuc = getString(R.string.vid_dt_nfc_the_chuyen_cho_vi)
        arrDanhMuc?.add(muc)

        muc = ItemDanhMuc()
        muc.iconDaiDien = R.drawable.icon_grid_den_atm
        muc.noiDung = R.string.financer_viewer_atm
        muc.tenMuc = getString(R.string.financer_viewer_atm)
        arrDanhMuc?.add(muc)

        muc = ItemDanhMuc()
        muc.iconDaiDien = R.drawable.icon_grid_den_atm
        muc.noiDung = R.string.muon_tien
        muc.tenMuc = getString(R.string.muon_tien)
        arrDanhMuc?.add(muc)

        muc = ItemDanhMuc()
        muc.iconDaiDien = R.drawable.icon_grid_den_atm
        muc.noiDung = R.string.financer_viewer_wallet_to_dienthoai
        muc.tenMuc = getString(R.string.financer_viewer_wallet_to_dienthoai)
        arrDanhMuc?.add(muc)


        muc = ItemDanhMuc()
        muc.iconDaiDien = R.drawable.icon_grid_den_atm
        muc.noiDung = R.string.financer_viewer_electricity
        muc.tenMuc = getString(R.string.financer_viewer_electricity)
        arrDanhMuc?.add(muc)


        muc = ItemDanhMuc()
        muc.iconDaiDien = R.drawable.icon_grid_den_atm
        muc.noiDung = R.string.financer_viewer_water
        muc.tenMuc = getString(R.string.financer_viewer_water)
        arrDanhMuc?.add(muc)

        // The last three rows have neither label nor icon.
        muc = ItemDanhMuc()
        arrDanhMuc?.add(muc)

        muc = ItemDanhMuc()
        arrDanhMuc?.add(muc)

        muc = ItemDanhMuc()
        arrDanhMuc?.add(muc)

        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(this)
        // Turned off so the list scrolls with its parent rather than on its own.
        ViewCompat.setNestedScrollingEnabled(findViewById<RecyclerView>(R.id.mRecyclerView), false)
        findViewById<RecyclerView>(R.id.mRecyclerView)?.adapter = TheVidItemAdapter(arrDanhMuc, findViewById<RecyclerView>(R.id.mRecyclerView), object : OnItemClick {
            override fun onItemClick(pos: Int) {
                // Positions follow the order of arrDanhMuc. Position 0 opens
                // GiaodienTruTienTheVidWifiActivity and position 1 opens
                // TransferToATMByWifiActivity. Positions 2 to 8, including the three blank rows,
                // only show a toast.
                when (pos) {
                    0 -> startActivity(Intent(this@GiaoDienKetNoiTheWifi, GiaodienTruTienTheVidWifiActivity::class.java))

                    1 -> startActivity(Intent(this@GiaoDienKetNoiTheWifi, TransferToATMByWifiActivity::class.java))

                    else -> Toast.makeText(
                        this@GiaoDienKetNoiTheWifi,
                        getString(R.string.text_functioncommingsoon),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onDeleteItem(pos: Int) {

            }

        })
        findViewById<TextView>(R.id.tvThongBao).setOnClickListener {
            // Command "100" + local IP digits + check code, framed by the device prefix and "#"
            var prefix = DialogChonThietBiWifi.thietBiChon?.data?.split("^")?.get(0)
            // The prefix is the text of the device's data before the first "^", with the "^" added
            // back; data "AB^CD" gives "AB^".
            var prefix1 = prefix + "^"
            var ipWifi = TienIch.getWifiIpAddress(this)
            ipWifi = ipWifi.replace(".", "")
            var mesBcc = "100" + ipWifi
            // TienIch.bcc_check1 works on the command and IP digits only, not on the prefix. Its
            // result goes just before the closing "#".
            var bcc = TienIch.bcc_check1(mesBcc, 6)
            val espSend = prefix1 + mesBcc + bcc + "#"
            VMLog.d("devtag", "espSend: $espSend")
            // Sent off the main thread because sendBroadcast does blocking socket work. The IP and
            // port of thietBiChon are read when the thread runs.
            Thread {
                sendBroadcast(espSend, DialogChonThietBiWifi.thietBiChon?.ip!!, DialogChonThietBiWifi.thietBiChon?.port!!)
            }.start()
        }

        // Messages starting with "1" are notices, with "2" card data
        dangKyTinNhan = UDPMessageEventBus.getInstance().createMessageObservable.subscribe {
            // Runs on whatever thread the bus emits on, so the handling moves to the UI thread
            // before any dialog is touched. The first character picks the kind of message and is
            // dropped from the text that is passed on.
            if (it != null && isActivityActive)
                this@GiaoDienKetNoiTheWifi.runOnUiThread {
                    if (it.startsWith("1")) {
                        val mes = it.substring(1)
                        // For "1Ready" the alert is given "Ready".
                        showAlertDialog(null, mes)
                    } else if (it.startsWith("2")) {
                        try {
                            // A new object is made for each card, so values from an earlier card
                            // never carry over.
                            resultHoiCongViecVID = VIDObjectModel.ObjectResultHoiCongViec()
                            val mes = it.substring(1)
                            VMLog.d("devtag", "thong tin the: $mes")
                            val objectTheVIDData = ObjectTheVIDDataWifi()
                            // ObjectTheVIDDataWifi splits the text into fields. The fields below
                            // are copied across, and quocTich is always set to "VN".
                            objectTheVIDData.parseFromString(mes)
                            VMLog.d("devtag", "objectTheVIDData1: $objectTheVIDData")
                            resultHoiCongViecVID!!.hoTen = objectTheVIDData.hoTen
                            resultHoiCongViecVID!!.soCanCuoc = objectTheVIDData.soCanCuoc
                            resultHoiCongViecVID!!.idVid = objectTheVIDData.vid
                            resultHoiCongViecVID!!.soTheBHYT = objectTheVIDData.soTheBHYT
                            resultHoiCongViecVID!!.tk = objectTheVIDData.tk
                            resultHoiCongViecVID!!.maDvVaCaNhan = objectTheVIDData.maDvVaCaNhan
                            resultHoiCongViecVID!!.dienThoai = objectTheVIDData.dienThoai
                            resultHoiCongViecVID!!.gioiTinh = objectTheVIDData.gioiTinh
                            resultHoiCongViecVID!!.ngayCapCCCD = objectTheVIDData.ngayCapCCCD
                            resultHoiCongViecVID!!.ngaySinh = objectTheVIDData.ngaySinh
                            resultHoiCongViecVID!!.quocTich = "VN"
                            resultHoiCongViecVID!!.diaChi = objectTheVIDData.diaChi
                            resultHoiCongViecVID!!.email = objectTheVIDData.email
                            resultHoiCongViecVID!!.maSoThue = objectTheVIDData.maSoThue
                            resultHoiCongViecVID!!.maDien = objectTheVIDData.maDien
                            resultHoiCongViecVID!!.maNuoc = objectTheVIDData.maNuoc
                            // The provider code is set only when it is present; otherwise the new
                            // object keeps its own default.
                            if (objectTheVIDData.maNhaCungCapDienThoaiTraSau != null && objectTheVIDData.maNhaCungCapDienThoaiTraSau.trim().isNotEmpty()) {
                                resultHoiCongViecVID!!.maNhaCungCapDienThoaiTraSau =
                                    objectTheVIDData.maNhaCungCapDienThoaiTraSau.toInt()
                            }
                            var hanMuc = objectTheVIDData.hanMuc
                            // All spaces are removed, so " 5 000 " becomes "5000" and gives 5000;
                            // an empty value gives 0.
                            hanMuc = hanMuc.trim().replace(" ", "")
                            if (hanMuc.trim().isNotEmpty()) {
                                resultHoiCongViecVID!!.hanMucMatKhau =
                                    hanMuc.trim().toLong()
                            } else {
                                resultHoiCongViecVID!!.hanMucMatKhau = 0L
                            }
                            // soTien has no empty check. An empty or non-numeric amount throws
                            // NumberFormatException, and so does a non-numeric hanMuc or provider
                            // code. The catch only logs the error, and neither dialog call runs.
                            resultHoiCongViecVID!!.total =
                                objectTheVIDData.soTien.trim().replace(" ", "")
                                    .toLong()

                            showThongTinDialog()
                            // hideAlertDialog runs only after the card dialog is shown, which
                            // means every number parsed.
                            hideAlertDialog()
                        } catch (e: NumberFormatException) {
                            VMLog.d("devtag", "NumberFormatException: " + e.message)
                        }
                    }
                }
        }
    }

    override fun onStop() {
        super.onStop()
        VMLog.d("devtag", "onStop giao dien ket noi wiif: " + DialogChonThietBiWifi.thietBiChon)
        // From here on, bus messages are ignored. Because the socket is closed here, the send in
        // onDestroy creates a new one.
        isActivityActive = false
        sendSocket?.disconnect()
        sendSocket?.close()
        sendSocket = null

    }

    override fun onResume() {
        super.onResume()
        isActivityActive = true
        VMLog.d("devtag", "onResume giao dien ket noi wiif: " + DialogChonThietBiWifi.thietBiChon)
    }

    override fun onDestroy() {
        super.onDestroy()
        VMLog.d("devtag", "onDestroy giao dien ket noi wiif: " + DialogChonThietBiWifi.thietBiChon)
        // A "105" frame is built the same way as the tvThongBao frame. It needs the device's IP;
        // without one, the selection is cleared and the socket is closed right away.
        if (DialogChonThietBiWifi.thietBiChon != null && DialogChonThietBiWifi.thietBiChon!!.ip != null) {
            // Command "105" tells the device that this screen is closing
            var prefix = DialogChonThietBiWifi.thietBiChon?.data?.split("^")?.get(0)
            var prefix1 = prefix + "^"
            var ipWifi = TienIch.getWifiIpAddress(this)
            ipWifi = ipWifi.replace(".", "")
            var mesBcc = "105" + ipWifi
            var bcc = TienIch.bcc_check1(mesBcc, 6)
            val espSend = prefix1 + mesBcc + bcc + "#"
            VMLog.d("devtag", "espSend: $espSend")
            Thread {
                sendBroadcast(espSend, DialogChonThietBiWifi.thietBiChon?.ip!!, DialogChonThietBiWifi.thietBiChon?.port!!)
                // The selection is cleared and the socket closed only after the send, inside the
                // worker thread, so the frame still reaches the selected IP and port.
                DialogChonThietBiWifi.thietBiChon = null
                sendSocket?.disconnect()
                sendSocket?.close()
                sendSocket = null
            }.start()
        } else {
            DialogChonThietBiWifi.thietBiChon = null
            sendSocket?.disconnect()
            sendSocket?.close()
            sendSocket = null
        }

        // Disposing stops bus callbacks from reaching this finished activity.
        dangKyTinNhan?.dispose()
        dangKyTinNhan = null
        stopService(Intent(this, UDPListenerService::class.java))
    }

    fun showThongTinDialog() {
        // If the dialog is already visible, it gets the new record through onSuccess. Otherwise a
        // new dialog is built from the record's toString and shown with the tag "info".
        if (thongTinTheVIDDialog != null && thongTinTheVIDDialog!!.isVisible) {
            this@GiaoDienKetNoiTheWifi.runOnUiThread {
                thongTinTheVIDDialog?.onSuccess(resultHoiCongViecVID)
            }
            return
        }
        thongTinTheVIDDialog = ThongTinTheVIDDialog.newInstance(resultHoiCongViecVID.toString())
        if (thongTinTheVIDDialog != null) thongTinTheVIDDialog!!.show(supportFragmentManager, "info")
    }

    fun sendBroadcast(messageStr: String, ip: String, port: Int) {
        // Sets the calling thread's StrictMode policy to permit all operations.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        // Uses Kotlin's default UTF-8 encoding.
        val sendData: ByteArray = messageStr.toByteArray()
        try {
            // The socket is created unbound, with address reuse and broadcast turned on. The first
            // send binds it to a free local port.
            if (sendSocket == null) {
                sendSocket = DatagramSocket(null)
                sendSocket!!.reuseAddress = true
                sendSocket!!.broadcast = true
            }

            // Errors while resolving ip or sending are caught here and dropped with no log. Only
            // an IOException from creating or setting up the socket reaches the outer log.
            try {
                val sendPacket = DatagramPacket(sendData, sendData.size, InetAddress.getByName(ip), port)
                sendSocket!!.send(sendPacket)
            } catch (e: Exception) {
            }
        } catch (e: IOException) {
            VMLog.d("devtag", "IOException: " + e.message)
        }
    }


}
