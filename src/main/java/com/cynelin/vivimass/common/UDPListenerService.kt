/*
 * Runs as an Android service that cannot be bound. It listens on one UDP port and turns received
 * datagrams into app events. Each onStartCommand starts a background thread that opens the socket
 * and loops on receive. The text after the first '^' is read as a three-character code plus a
 * payload. Code 101 hands the sender's address, port and text to UDPChonThietBiEventBus, while
 * 100, 105 and 106 post prefixed strings to UDPMessageEventBus. A 106 payload starting with TBC002
 * also opens GiaoDienKetNoiTheWifi. Closing the socket in stopListen, which onDestroy calls, is
 * what ends the loop.
 */
package com.cynelin.vivimass.common

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.GiaoDienKetNoiTheWifi
import com.cynelin.vivimass.dialog.DialogChonThietBiWifi
import java.net.DatagramPacket
import java.net.DatagramSocket

class UDPListenerService : Service() {

    override fun onCreate() {

    }

    /**
     * Written by the receiver thread once it creates the socket and read by stopListen. It stays
     * null until that thread has run, so stopping before then closes nothing.
     */
    var rSocket: DatagramSocket? = null

    /**
     * Builds and starts a new receiver thread on every call and returns at once; all parsing and
     * event posting below happen on that thread.
     */
    fun startListenForUDPBroadcast() {

        thdReceive = Thread(Runnable {
            try {
                    // Integer.getInteger reads the JVM system property vivimass.wifiPhonePort and
                    // falls back to 6000 when it is absent or not a number.
                    rSocket = DatagramSocket(Integer.getInteger("vivimass.wifiPhonePort", 6000))
                    rSocket!!.broadcast = true
                    rSocket!!.reuseAddress = true

                // The loop has no exit condition; it ends only when an exception, such as the one
                // receive throws after stopListen closes the socket, jumps to the catch below.
                while (true) {


                    // A fresh 512-byte buffer per packet; DatagramSocket.receive silently
                    // truncates longer datagrams to this size.
                    val buf = ByteArray(512) //to store the received data
                    val packet = DatagramPacket(buf, buf.size)
                    rSocket!!.receive(packet)

                    val msg = DialogChonThietBiWifi.ObjectThietBi()
                    if (packet.address != null) {

                        // canonicalHostName may perform a reverse lookup and returns the textual
                        // IP when none resolves.
                        msg.ip = packet.address.canonicalHostName
                        msg.port = packet.port
                        // Only the first packet.length bytes are valid, and they are decoded with
                        // the platform default charset.
                        msg.data = String(packet.data, 0, packet.length)
                        VMLog.d("udplog", "data receive in service: " + msg)

                        // Kotlin's split takes "^" literally, not as a regex. For "X^106TBC004" it
                        // gives ["X", "106TBC004"]; only the second segment is used, and later
                        // segments are ignored.
                        val out = msg.data.split("^")
                        if (out.size > 1) {
                            // take(3) returns the whole segment when it is shorter than three
                            // characters, so short segments simply match no branch.
                            val phanTram = out[1].take(3)
                            VMLog.d("udplog", "data return: $phanTram")
                            // Code 101 forwards the whole device object, including address and
                            // port, instead of a text message.
                            if (phanTram.equals("101")) {//Có thẻ tìm thấy wifi mạng
                                UDPChonThietBiEventBus.getInstance().postCreateAction(msg)

                            }
                            else if (phanTram.equals("105")) {
                                // The first character of each posted string is a one-digit prefix:
                                // "4" here, "3" or "1" for 106 payloads, "2" for code 100.
                                UDPMessageEventBus.getInstance().postCreateAction(
                                    "4" + this@UDPListenerService.getString(
                                        R.string.title_nhap_mat_khau_the
                                    )
                                )

                            } else if (phanTram.equals("106")) {//Có kết nối thẻ
                                // The segment is known to be at least three characters here, so
                                // this drops exactly the code. "106TBC004" gives data "TBC004".
                                val data = out[1].substring(3)
                                VMLog.d("udplog", "data106: $data")


                                if (data.startsWith("TBC010")) {
                                    UDPMessageEventBus.getInstance().postCreateAction(
                                        "3" + this@UDPListenerService.getString(
                                            R.string.title_dang_xu_ly_xinmoi_nhac_the
                                        )
                                    )//Đang xử lý, vui lòng chờ trong giây lát
                                } else if (data.startsWith("TBC0011")) {// chạm thẻ
                                    UDPMessageEventBus.getInstance().postCreateAction(
                                        "1" + this@UDPListenerService.getString(
                                            R.string.title_cham_the_de_xem
                                        )
                                    )//Đã có thẻ, chạm thẻ để xem thông tin
                                } else if (data.startsWith("TBC002")) { //Thẻ đã được kết nối
                                    //TBC002|Đã có thẻ kết nối, vui lòng ngắt thẻ để kết nối thẻ khác
                                    VMLog.d("udplog", "data106 2: $data")
                                    val intent = Intent(
                                        this@UDPListenerService,
                                        GiaoDienKetNoiTheWifi::class.java
                                    )
                                    // Starting an activity from a Service context requires
                                    // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    this@UDPListenerService.startActivity(intent)
                                    // This event carries no digit prefix, unlike the others, and
                                    // is posted after the activity has been requested.
                                    UDPMessageEventBus.getInstance()
                                        .postCreateAction("close_dialog")//Đóng tất cả dialog

                                } else if (data.startsWith("TBC001")) { //Hết chỗ, vui lòng quay lại sau
                                    UDPMessageEventBus.getInstance().postCreateAction(
                                        "1" + this@UDPListenerService.getString(
                                            R.string.title_het_cho_quay_lai_sau
                                        )
                                    )
                                } else if (data.startsWith("TBC004")) { //Không có ai kết nối
                                    UDPMessageEventBus.getInstance().postCreateAction(
                                        "1" + this@UDPListenerService.getString(
                                            R.string.title_ko_co_ai_ket_noi
                                        )
                                    )
                                } else if (data.startsWith("TBC005")) { //Đã ngắt kết nối
                                    UDPMessageEventBus.getInstance().postCreateAction(
                                        "1" + this@UDPListenerService.getString(
                                            R.string.title_da_ngat_ket_noi
                                        )
                                    )
                                } else if (data.startsWith("TBC006")) { //Chưa nhận đúng thông tin, thử lại
                                    UDPMessageEventBus.getInstance().postCreateAction(
                                        "1" + this@UDPListenerService.getString(
                                            R.string.title_chua_nhan_dung_tt
                                        )
                                    )
                                } else if (data.startsWith("TBC007")) { //Yêu cầu đăng ký sử dụng
                                    UDPMessageEventBus.getInstance().postCreateAction(
                                        "1" + this@UDPListenerService.getString(
                                            R.string.title_yc_dang_ky_sd
                                        )
                                    )
                                } else if (data.startsWith("TBC008")) { //Mời thực hiện giao dịch
                                    UDPMessageEventBus.getInstance().postCreateAction(
                                        "1" + this@UDPListenerService.getString(
                                            R.string.title_moi_giao_dich
                                        )
                                    )
                                } else if (data.startsWith("TBC009")) { //Mời chạm thẻ để giao dịch
                                    UDPMessageEventBus.getInstance().postCreateAction(
                                        "1" + this@UDPListenerService.getString(
                                            R.string.title_moi_cham_the_gd
                                        )
                                    )
                                } else if (data.startsWith("TBC003")) { //Yêu cầu chọn khách
                                    // The second underscore-separated field fills the resource's
                                    // format argument. "TBC003_5" gives ["TBC003", "5"] and posts
                                    // "1" plus the resource formatted with "5". Without an
                                    // underscore nothing is posted.
                                    val datas = data.split("_")
                                    if (datas.size > 1) {
                                        UDPMessageEventBus.getInstance().postCreateAction(
                                            "1" + String.format(
                                                this@UDPListenerService.getString(R.string.title_yc_cho_n_nguoi),
                                                datas[1]
                                            )
                                        )
                                    }
                                } else if (data.startsWith("TBCSV")) { // mã phản hồi
                                    // The text between the first and second underscore is posted
                                    // as is, after "1". For "TBCSV_abc_x", "1abc" is posted.
                                    val datas = data.split("_")

                                    if (datas.size > 1) {
                                        UDPMessageEventBus.getInstance()
                                            .postCreateAction("1" + datas[1])//Tiêu đề
                                    }
                                } else if (data.startsWith("TBC011")) {// chạm thẻ để KH xem thông tin thẻ
                                    UDPMessageEventBus.getInstance().postCreateAction(
                                        "1" + this@UDPListenerService.getString(
                                            R.string.title_moi_cham_the_xem_tt
                                        )
                                    )
                                } else if (data.startsWith("TBC012")) {// Thẻ đã được cài đặt
                                    UDPMessageEventBus.getInstance().postCreateAction(
                                        "1" + this@UDPListenerService.getString(
                                            R.string.title_cai_dat_thanh_cong
                                        )
                                    )
                                } else if (data.startsWith("TBC013")) {
                                    UDPMessageEventBus.getInstance().postCreateAction(
                                        "1" + this@UDPListenerService.getString(
                                            R.string.title_hay_giu_the_khi_co_tt
                                        )
                                    )
                                } else if (data.startsWith("TBC014")) {// Thẻ đã huy gd
                                    UDPMessageEventBus.getInstance().postCreateAction(
                                        "1" + this@UDPListenerService.getString(
                                            R.string.title_huy_gd_thanh_cong
                                        )
                                    )
                                }
                            }
                            else if (phanTram.equals("100")) {
                                // Everything after the code is passed on raw with prefix "2", with
                                // no further parsing.
                                val data = out[1].substring(3)
                                UDPMessageEventBus.getInstance().postCreateAction("2" + data)
                            }
                        }
                    }

                }
            } catch (e: Exception) {
                // Any failure, including a port already in use or the socket being closed, ends
                // this thread for good. The service keeps running without a listener until
                // onStartCommand runs again.
                VMLog.d("udplog", "no longer listening for UDP broadcasts cause of error " + e.message)

            }
        })
        // The reference is kept in thdReceive, but stopping relies on closing the socket, not on
        // interrupting this thread.
        thdReceive!!.start()
    }

    var thdReceive: Thread? = null

    /**
     * Closing the socket makes the blocked receive throw, which ends the receiver loop through its
     * catch.
     */
    fun stopListen() {
        if(rSocket!=null)
            rSocket!!.close()
    }

    override fun onDestroy() {
        stopListen()
        VMLog.d("udplog", "ondesroy service")
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed and call this again
     * with a null intent, which starts a new listener.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startListenForUDPBroadcast()
        VMLog.d("udplog", "Service started")
        return START_STICKY
    }

    companion object {
        var UDP_BROADCAST = "UDPBroadcast"
    }
}
