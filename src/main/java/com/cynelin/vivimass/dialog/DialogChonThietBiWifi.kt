/*
 * Shows a full-screen dialog that finds devices on the local Wi-Fi network over UDP and lets the
 * user pick one. Once the view exists, it starts UDPListenerService and, after 100 ms, sends a
 * discovery packet on a worker thread to every host from .0 to .254 on the subnet. Entries from
 * UDPChonThietBiEventBus are added to listWifiData, which the adapter shows. Tapping a row stores
 * it in the shared thietBiChon, sends a reply packet to that device and notifies the listener. All
 * sends share one lazily opened socket that onStop closes; the bus subscriptions live until
 * onDestroyView.
 */
package com.cynelin.vivimass.dialog

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.TienIch
import com.cynelin.vivimass.common.UDPChonThietBiEventBus
import com.cynelin.vivimass.common.UDPListenerService
import com.cynelin.vivimass.common.UDPMessageEventBus
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.widget.OnItemClick
import com.cynelin.vivimass.widget.CynelinViewHolder
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import io.reactivex.disposables.CompositeDisposable

class DialogChonThietBiWifi : DialogFragment() {

    /**
     * One found device: its source address, port and raw data string; toString gives the Gson JSON
     * form used in the log lines.
     */
    class ObjectThietBi {
        var ip: String = ""
        var port: Int = 0
        var data: String = ""
        override fun toString(): String {
            return Gson().toJson(this)
        }
    }

    companion object {
        val DATA_TAG = "datatag"
        /**
         * Lives in the companion, so the last choice is shared by every instance and stays after
         * the dialog is dismissed.
         */
        var thietBiChon: ObjectThietBi? = null
    }

    var listener: ChonThietBiListener? = null

    fun setChonThietBiListener(listener: ChonThietBiListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_chon_thiet_bi_wifi, container, false)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Turns off cancel by outside touch; the key listener in onCreateDialog still lets key
        // code 4 close the dialog.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A key code of 4 dismisses the dialog and is consumed; any other key falls through to the
        // default handling.
        dialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == 4) {
                dismiss()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false

        }
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialog.window != null)
            // Clearing the window background lets the translucent theme set in onCreate show
            // through.
            dialog.window!!.setBackgroundDrawable(null)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI() {
        // The listener service is started again each time the view is created.
        val intentUdp = Intent(activity, UDPListenerService::class.java)
        activity?.startService(intentUdp)
        view!!.findViewById<RelativeLayout>(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener {
            dismiss()
        }


        view!!.findViewById<RecyclerView>(R.id.mRecyclerView)?.layoutManager = LinearLayoutManager(activity)
        ViewCompat.setNestedScrollingEnabled(view!!.findViewById<RecyclerView>(R.id.mRecyclerView), false)
        // The adapter holds this same listWifiData instance, so adding to it or refilling it shows
        // up after notifyDataSetChanged.
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = DanhSachWifiAdapter(listWifiData, object : OnItemClick {
            override fun onItemClick(position: Int) {
                thietBiChon = listWifiData[position]
                var espSend = listWifiData[position].data.split("^")[0]
                espSend += "^"
                var body = "103" + TienIch.getWifiIpAddress(activity).replace(".", "")
                espSend += body
                espSend += (TienIch.bcc_check1(body, 6) + "#")
                VMLog.d("hungkm", "espSend: $espSend")
                // The send runs on a worker thread because sendBroadcast does blocking network
                // I/O; the listener is called right away without waiting for it.
                Thread(Runnable {
                    sendBroadcast(espSend, listWifiData[position].ip, listWifiData[position].port)
                }).start()
                listener?.chonThietBi(listWifiData[position])
            }

            override fun onDeleteItem(position: Int) {
            }
        })

        // The handler is built on the main thread, so the scan is posted to the main looper and
        // then starts its own thread.
        Handler().postDelayed({
            layDsThietBi()
        },100)

        // Events may arrive off the main thread, so the list and the views are changed only
        // inside runOnUiThread. An entry with equal ip, port and data is added once, while one
        // whose data changed appears as a new row.
        val chonThietBiSub = UDPChonThietBiEventBus.getInstance().getCreateChonThietBiObservable().subscribe {
            VMLog.d("hungkm", "thiet bi gui len: $it")
            activity?.runOnUiThread {
                var isExist = listWifiData.any { item ->
                    item.ip == it.ip && item.port == it.port && item.data == it.data
                }
                if (!isExist) {
                    listWifiData.add(it)
                }
                view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter?.notifyDataSetChanged()
                if (listWifiData.isEmpty()) {
                    view!!.findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    view!!.findViewById<TextView>(R.id.tvNoData).text = getString(R.string.title_ko_tim_thay_tb_nao)
                } else {
                    view!!.findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                }
            }
        }
        // Kept in the composite so onDestroyView can drop it together with the message
        // subscription.
        subscriptions.add(chonThietBiSub)

        // Messages starting with "1" are shown as an alert
        val messageSub = UDPMessageEventBus.getInstance().getCreateMessageObservable().subscribe {
            activity?.runOnUiThread {
                // The leading '1' is cut off before showing; this needs the host activity to be a
                // BaseActivity.
                if (it.startsWith("1")) {
                    (activity as BaseActivity)?.showAlertDialog(null, it.substring(1))
                }
            }
        }
        subscriptions.add(messageSub)
    }

    fun layDsThietBi() {
        var wifiData = TienIch.getWifiIpAddress(activity)
        wifiData = "101" + wifiData.replace(".", "")

        VMLog.d("hungkm", "wifi replace: $wifiData")
        wifiData = "00000^$wifiData" + TienIch.bcc_check1(wifiData, 6) + "#"
        VMLog.d("hungkm", "msgLayMaTB: $wifiData")
        val subnetAdress = System.getProperty("vivimass.wifiSubnet") ?: TienIch.getSubnetAddress(activity)
        Thread(Runnable {
            var i = 0
            // i is raised after each send and the loop stops once it passes 254, so 255 packets go
            // out; the port is 5000 unless the vivimass.wifiReaderPort property sets another.
            while (true) {
                sendBroadcast(wifiData, subnetAdress + "." + i, Integer.getInteger("vivimass.wifiReaderPort", 5000))
                i++
                if (i > 254) {
                    break
                }
            }
        }).start()
    }

    interface ChonThietBiListener {
        fun chonThietBi(thietbi: ObjectThietBi)
    }

    override fun onStop() {
        super.onStop()
        VMLog.d("hungkm", "onStop dialog chon thiet bi")
        // Drops the shared socket; the next sendBroadcast opens a new one.
        sendSocket?.disconnect()
        sendSocket?.close()
        sendSocket = null
    }

    private val subscriptions = CompositeDisposable()

    override fun onDestroyView() {
        // clear rather than dispose leaves the composite usable if the view is created again.
        subscriptions.clear()
        super.onDestroyView()
    }

    /**
     * Opened on first send and reused by the scan thread and by tap replies.
     */
    var sendSocket: DatagramSocket? = null

    fun sendBroadcast(messageStr: String, ip: String, port: Int) {
        // Allow network access on the calling thread
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        // The permissive policy applies only to the thread that calls this method.
        StrictMode.setThreadPolicy(policy)
        val buffer = messageStr.toByteArray()
        try {
            if (sendSocket == null) {
                //Open a random port to send the package
                sendSocket = DatagramSocket(null)
                sendSocket!!.reuseAddress = true
                sendSocket!!.broadcast = true
            }

            // Errors for a single packet, such as an address that cannot be resolved, are
            // swallowed, so the 255-host scan continues; the outer catch only logs socket setup
            // failures.
            try {
                val packet = DatagramPacket(buffer, buffer.size, InetAddress.getByName(ip), port)
                sendSocket!!.send(packet)
            } catch (e: Exception) {
            }
        } catch (ex: IOException) {
            Log.d("hungkm", "IOException: " + ex.message)
        }
    }

    val listWifiData = ArrayList<ObjectThietBi>()

    /**
     * Uses the same rule as the event handler: a match needs equal ip, port and data.
     */
    fun checkItemInList(listWifiData: List<ObjectThietBi>, data: ObjectThietBi): Boolean {
        return listWifiData.any {
            it.ip == data.ip && it.port == data.port && it.data == data.data
        }
    }

    /**
     * Replaces the contents but keeps the same list instance, so the adapter stays bound. The view
     * must exist when this is called.
     */
    fun updateList(listWifi: List<ObjectThietBi>) {
        VMLog.d("hungkm", "updateList listWifi: $listWifi")
        VMLog.d("hungkm", "updateList listWifiData: $listWifiData")
        listWifiData.clear()
        listWifiData.addAll(listWifi)
        VMLog.d("hungkm", "updateList listWifiData: $listWifiData")
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter?.notifyDataSetChanged()
        if (listWifiData.isEmpty()) {
            view!!.findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tvNoData).text = getString(R.string.title_ko_tim_thay_tb_nao)
        } else {
            view!!.findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
        }
    }

    inner class DanhSachWifiAdapter(var listData: ArrayList<ObjectThietBi>, var onItemClick: OnItemClick?) : RecyclerView.Adapter<CynelinViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CynelinViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_danh_sach_tb_wifi, parent, false)
            return CynelinViewHolder(view)
        }

        override fun onBindViewHolder(holder: CynelinViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.tvTenWifi).text = listData[position].ip + ":" + listData[position].port + " - " + listData[position].data
            holder.itemView.setOnClickListener {
                // The position is captured at bind time and indexes listWifiData in the click
                // handler.
                onItemClick?.onItemClick(position)
            }
        }

        override fun getItemCount(): Int {
            return listData.size
        }

    }
}
