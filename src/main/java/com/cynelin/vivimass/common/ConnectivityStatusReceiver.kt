/*
 * Reacts to connectivity broadcasts. With an active network it schedules, two seconds later on the
 * main thread, a resend of offline device records, starts the voice recognizer module on a
 * background AsyncTask, and fetches the recognizer model from Firebase Storage while
 * checkPermission is true. The resend reads every stored offline record, encrypts them into one
 * request body and deletes them after a success code. Each receiver instance opens its preferences
 * on its first broadcast, and they hold the flag that marks a finished model download.
 */
package com.cynelin.vivimass.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.cynelin.nxplib.NxpCynelinUtil
import com.cynelin.nxplib.VMEncrypt
import com.cynelin.vivimass.activity.GiaodienTruTienTheVidActivity
import com.cynelin.vivimass.db.ObjectItemVIDOfflineSaveDataInDevice
import com.cynelin.vivimass.model.OjbectOfflineDevice
import com.cynelin.vivimass.model.OjbectOfflineEncrypt
import com.cynelin.vivimass.network.NetworkRequest
import com.cynelin.vivimass.network.NetworkRequestListener
import org.json.JSONObject
import vais.product.voice_recognition.VaisRecorder
import java.io.File

class ConnectivityStatusReceiver : BroadcastReceiver() {

    /**
     * Opened on the first onReceive; downloadEmbedder is only reached after that, so it reads a
     * set value.
     */
    var mPrefs: SharedPreferences? = null

    companion object{
        /**
         * Checked on each broadcast; the model download is attempted only while it is true.
         */
        var checkPermission = false;
        val DOWNLOAD_EMBEDDER_SUCCESS = "embedder_success"
    }
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // A null network info means no connection, so only the log line runs.
        val activeNetwork = manager.activeNetworkInfo

        if (mPrefs == null)
            mPrefs = context.getSharedPreferences("viviet share preference", Context.MODE_PRIVATE)

        if (activeNetwork != null) {
            VMLog.d("applog", "network enable")
            // guiThongTinOffLine, including its synchronous database read, runs on the main thread
            // after this delay.
            Handler(Looper.getMainLooper()).postDelayed({
                guiThongTinOffLine(context)
            },2000)
            doAsync { VaisRecorder.getInstance().initModule(context) }.execute()
            if(checkPermission) {
                downloadEmbedder(context)
            }
        } else {
            VMLog.d("applog", "network disable")
        }
    }

    private fun downloadEmbedder(context: Context) {
        var path: String? = null
        path = TienIch.getDirPath(context)+"/recognizer.bin"
        val mfile = File(path)

        VMLog.d("applog","initModels check file: "+mfile.exists())
        // Skip the download when the model file exists and a previous download completed
        if(mfile.exists() && mPrefs?.getBoolean(DOWNLOAD_EMBEDDER_SUCCESS,false)!!) return
        val storage = Firebase.storage
        val path_embedder = "vdspaces/recognizer.bin"
        val islandRef = storage.reference.child(path_embedder)
        // The flag is written only on success; while it is false, an existing file is downloaded
        // again on the next broadcast that allows it.
        islandRef.getFile(mfile).addOnSuccessListener {
            mPrefs?.edit()?.putBoolean(DOWNLOAD_EMBEDDER_SUCCESS,true)?.apply()
            val byteTotal = it.totalByteCount
            VMLog.d("applog","dowwnload addOnSuccessListener: "+byteTotal)
        }
    }

    fun guiThongTinOffLine(
        context: Context
    ){
        // A null database or an empty result sends nothing.
        val offlineDeviceList = GiaodienTruTienTheVidActivity.mDb?.noteDao()?.findAllOfflineDeviceSync()
        VMLog.d("applog","offlineDeviceList1: "+offlineDeviceList)
        if(!offlineDeviceList.isNullOrEmpty()){
            val paramsOffline = OjbectOfflineEncrypt()
            paramsOffline.items = offlineDeviceList as ArrayList<ObjectItemVIDOfflineSaveDataInDevice>
            val body = OjbectOfflineDevice()
            // The payload is the wrapper's toString(), encoded with a fresh VMEncrypt; the server
            // receives body.toString().
            body.text = NxpCynelinUtil.getInstance().encodeOfflineDevice(VMEncrypt(),paramsOffline.toString())
            VMLog.d("applog","guiThongTinOffLine input : "+body.toString())
            NetworkRequest.callPostRequest(context,NetworkRequest.URL_ROOT_TAI_CHINH+"${"vmbank/services/vIdService/requestComand"}", body.toString(),object:NetworkRequestListener{
                override fun startRequest() {

                }

                override fun onSuccess(data: String) {
                    VMLog.d("applog","data guiThongTinOffLine: "+data)
                    try {
                        // The reply is decoded before JSON parsing; any exception here is
                        // swallowed, leaving the records stored.
                        val descrytData = TienIch.giaiMaDuLieu(data)
                        val mos = JSONObject(descrytData)
                        val mgCode = mos.getInt("msgCode")
                        VMLog.d("applog","data lien ket descrytData: "+descrytData)
                        // The records sent are deleted only when msgCode is 1 (one saved since
                        // stays); other codes, decode or parse failures, and request errors keep
                        // them for the next resend.
                        if(mgCode == 1)
                            // Deletes the same records that were read before sending, spread into
                            // the vararg call.
                            GiaodienTruTienTheVidActivity.mDb?.noteDao()?.deleteOfflineDevice(*offlineDeviceList.toTypedArray())
                    }catch (e: Exception){

                    }

                }

                override fun onError(error: String) {
                }

                override fun finishRequest() {

                }

            })
        }

    }
    /**
     * Runs the given lambda in doInBackground on an AsyncTask worker; each use needs a new
     * instance because an AsyncTask executes only once.
     */
    class doAsync(val handler: () -> Unit) : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg voids: Void): Void? {
            handler()
            return null
        }
    }
}
