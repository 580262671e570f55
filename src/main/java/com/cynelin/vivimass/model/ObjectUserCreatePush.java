package com.cynelin.vivimass.model;

import com.google.gson.Gson;
import com.cynelin.vivimass.notification.GMCUtil;

public class ObjectUserCreatePush {
    public String token = ""; // token user Push
    /**
     * Has no default, so it is left out of the JSON while null.
     */
    public String title; // title push
    public String phone = ""; // số điện thoại tạo push
    public String mess = ""; // Nội dung message
    /**
     * Taken from GMCUtil.APP_ID when the object is built.
     */
    public int appId = GMCUtil.APP_ID;



    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
