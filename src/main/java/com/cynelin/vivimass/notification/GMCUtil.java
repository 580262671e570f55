/*
 * Registers this device's Firebase token with a push service under a phone number, and holds int
 * function codes and KEY_NOTIFICATION_* string keys. Callers assign the static firebaseToken
 * first, then call either addDeviceId overload, which passes it to regDeviceId. That method builds
 * an ObjectInputPush, turns it into a string and POSTs it to the addDevice endpoint under
 * URL_ROOT_PUSH. All state is static, so one token and one set of flags are shared across the app.
 */
package com.cynelin.vivimass.notification;

import android.app.Activity;
import android.content.Context;

import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.model.ObjectInputPush;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;

public class GMCUtil {
    //-----------------------------------------------------------------------------------------------------------------
    //Key khỏi tạo
    public static int FUNC_ID = 21;
    public static int DEVICE_ID = 1;
    public static int APP_ID = 5;
    public static final int OS_Android = 1;
    public static final int FUNC_FINANCIAL = 1;
    public static final int FUNC_BROAD_CAST = 2;
    public static final int FUNC_CHAT_RAO_VAT = 3; //Chat Rao Vặt
    public static final int FUNC_GOP_Y = 4;

    public static final int FUNC_DON_HANG = 5;
    public static final int FUNC_HOA_DON = 6;

    public static final int FUNC_CHAT_BDS = 7;
    public static final int FUNC_CHAT_TIM_VIEC = 8;
    public static final int FUNC_CHAT_VIEC_LAM = 9;
    public static final int FUNC_CHAT_THUONG_MAI = 11;
    public static final int FUNC_CHAT_DIA_DIEM = 12;
    public static final int FUNC_TRA_CUU_TIEN_DIEN = 13;
    public static final int FUNC_CHAT_VI = 19;
    public static final String SENDER_ID = "YOUR_SENDER_ID";
    /**
     * Read by both addDeviceId overloads at call time, so it must be assigned before they run for
     * the current token to be sent.
     */
    public static String firebaseToken = ""; //firebase_token
    private static String TAG = "GMCUtil";
    public static boolean isViewChat = false;
    public static String PUSH_CYNELIN_TAG = "PUSH_CYNELIN_TAG";
    public static final String KEY_NOTIFICATION_FINANCIAL = "KEY_NOTIFICATION_FINANCIAL";
    public static final String KEY_NOTIFICATION_BAT_DONG_SAN = "KEY_NOTIFICATION_BAT_DONG_SAN";
    public static final String KEY_NOTIFICATION_RAO_VAT = "KEY_NOTIFICATION_RAO_VAT";
    public static final String KEY_NOTIFICATION_TIEN_DIEN = "KEY_NOTIFICATION_TIEN_DIEN";
    public static final String KEY_NOTIFICATION_BROAD_CAST = "KEY_NOTIFICATION_BROAD_CAST";
    public static final String KEY_NOTIFICATION_TIM_VIEC = "KEY_NOTIFICATION_TIM_VIEC";

    public static final String KEY_NOTIFICATION_VIEC_LAM = "KEY_NOTIFICATION_VIEC_LAM";
    public static final String KEY_NOTIFICATION_THUONG_MAI = "KEY_NOTIFICATION_THUONG_MAI";
    public static final String KEY_NOTIFICATION_DIA_DIEM = "KEY_NOTIFICATION_DIA_DIEM";
    public static final String KEY_NOTIFICATION_CHAT_VI = "KEY_NOTIFICATION_CHAT_VI";

    /**
     * Built once when GMCUtil is first loaded, from the root NetworkRequest.INSTANCE returns then,
     * so later changes to that root don't reach this URL.
     */
    private static final String URL_ROOT_PUSH = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH()+"pushNotification/services/adminPush/";
    //-----------------------------------------------------------------------------------------------------------------

    public static String getDeviceId(Context ctx) {
        // Ignores ctx and returns the same constant on every call.
        return "";
    }

    /**
     * A null context is only logged here; regDeviceId then returns early, so nothing is sent.
     */
    public static void addDeviceId(Context context, String phone) {
        if (context == null) {
            VMLog.e(TAG, "addDeviceId : context == NULL: " + phone + ", token: " + firebaseToken);
        }
        regDeviceId(context, phone, firebaseToken);
    }

    /**
     * Same steps as the Context overload; Activity extends Context, so this one is chosen when the
     * argument's static type is Activity.
     */
    public static void addDeviceId(Activity activity, String phone) {
        if (activity == null) {
            VMLog.e(TAG, "addDeviceId : context == NULL: " + phone + ", token: " + firebaseToken);
        }
        regDeviceId(activity, phone, firebaseToken);
    }


    /**
     * Does nothing if context or phone is null; the firebaseToken parameter shadows the static
     * field, so callers can pass any token.
     */
    public static void regDeviceId(Context context, String phone, String firebaseToken) {
        if (context == null) {
            return;
        }
        if (phone == null) {
            return;
        }
        ObjectInputPush objectInputPush = new ObjectInputPush();
        objectInputPush.phone = phone;
        // deviceId carries the Firebase token, not the result of getDeviceId.
        objectInputPush.deviceId = firebaseToken;
        VMLog.e(TAG, "addDevice : deviceId : " + objectInputPush.deviceId);
        String json = objectInputPush.toString();
        VMLog.e(TAG, "json=" + json);
        // Every callback is empty, so neither success nor failure of the request reaches the
        // caller or is retried.
        NetworkRequest.INSTANCE.callPostRequest(context, URL_ROOT_PUSH + "addDevice", json, new NetworkRequestListener() {

            @Override
            public void startRequest() {
            }

            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(String error) {
            }

            @Override
            public void finishRequest() {
            }
        });
    }

}
