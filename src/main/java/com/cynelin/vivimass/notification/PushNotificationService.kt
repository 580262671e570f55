/*
 * Receives FCM messages and passes each one on to the app by a local broadcast on
 * GMCUtil.PUSH_CYNELIN_TAG. A message with the BaseActivity.PUSH_TIN_NHAN_TAG key is broadcast
 * alone and handling ends there. Any other message is broadcast as a JSON string, then read as
 * ObjectFomulaMess; when it has an aps with an alertId, it is posted as a system notification that
 * opens PushDetailActivity. A new token is kept in GMCUtil.firebaseToken, which FragmentHanMucVID
 * sends as the device id.
 */
package com.cynelin.vivimass.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.cynelin.vivimass.R
import com.cynelin.vivimass.activity.PushDetailActivity
import com.cynelin.vivimass.base.BaseActivity
import com.cynelin.vivimass.common.VMLog
import com.cynelin.vivimass.model.ObjectFomulaMess
import org.json.JSONObject

/**
 * Nhận thông báo đẩy (FCM). A message's data is the push in the inbox's form (ObjectFomulaMess, under
 * "data", or the data itself); it is handed to the open screen (BaseActivity.handlePushResponse) and
 * shown as a system notification that opens PushDetailActivity. An SMS/OTP text comes under "tinNhan".
 */
class PushNotificationService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        GMCUtil.firebaseToken = token
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        VMLog.d("PushNotificationService", "onMessageReceived : $data")
        val tinNhan = data[BaseActivity.PUSH_TIN_NHAN_TAG]
        if (tinNhan != null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                Intent(GMCUtil.PUSH_CYNELIN_TAG).putExtra(BaseActivity.PUSH_TIN_NHAN_TAG, tinNhan))
            return
        }
        // When the data has no entry under PUSH_DATA_TAG, the whole map is sent as one JSON
        // object. For example, {a=1} becomes {"a":"1"}, since FCM data values are strings.
        val noiDung = data[BaseActivity.PUSH_DATA_TAG] ?: JSONObject(data as Map<*, *>).toString()
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent(GMCUtil.PUSH_CYNELIN_TAG).putExtra(BaseActivity.PUSH_DATA_TAG, noiDung))

        // A body that Gson cannot read ends handling here, after the broadcast and with no
        // notification.
        val mess = try {
            Gson().fromJson(noiDung, ObjectFomulaMess::class.java)
        } catch (e: Exception) {
            null
        } ?: return
        // Without aps, or with an empty alertId, the message is only broadcast.
        if (mess.aps == null || mess.aps.alertId.isNullOrEmpty()) return
        hienThongBao(mess)
    }

    // Thông báo hệ thống; chạm vào mở chi tiết tin
    private fun hienThongBao(mess: ObjectFomulaMess) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs for every notification; creating a channel whose id already exists does not add
            // a second one.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.title_kenh_thong_bao),
                NotificationManager.IMPORTANCE_HIGH))
        }
        val intent = Intent(this, PushDetailActivity::class.java)
            .putExtra(PushDetailActivity.PUSH_DETAIL_TAG, mess.toString())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The alertId hash serves as both the request code and the notification id. Messages with
        // different alertIds keep separate notifications and intents. A repeated alertId replaces
        // the earlier notification and, with FLAG_UPDATE_CURRENT, the earlier intent's extras.
        val pending = PendingIntent.getActivity(this, mess.aps.alertId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_thong_bao_appb)
            .setContentTitle(mess.aps.alert)
            .setContentText(mess.aps.alertContent)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        manager.notify(mess.aps.alertId.hashCode(), notification)
    }

    /** Query of the inbox page (adminPush/getMess). */
    class ObjectThongBao {
        var limit: Int = 0
        var offset: Int = 0
        var appId: Int = 0
        var funcId: Int = 0
        var id: String? = ""
        var time: Int = 0
        var typeSearch: Int = 0
        var phanLoaiTinNhan: Int = 0

        override fun toString(): String = Gson().toJson(this)
    }

    /** Messages to delete (alertIds) of one owner (adminPush/deleteMess). */
    class ObjectDeleteThongBao {
        var id: ArrayList<String> = arrayListOf()
        var phone: String? = ""

        override fun toString(): String = Gson().toJson(this)
    }

    companion object {
        const val CHANNEL_ID = "vivimass_thong_bao"
    }
}
