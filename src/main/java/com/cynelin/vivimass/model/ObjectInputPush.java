/*
 * Holds id, phone, device and message fields for a push request. id, phone and deviceId default to
 * empty strings, deviceOS to 1 and appId to GMCUtil.APP_ID, and toString emits the object as JSON.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;
import com.cynelin.vivimass.notification.GMCUtil;

public class ObjectInputPush {

    public String id = "";
    public String phone = "";
    public String deviceId = "";
    public int deviceOS = 1;
    public String mess;
    public int appId = GMCUtil.APP_ID;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
