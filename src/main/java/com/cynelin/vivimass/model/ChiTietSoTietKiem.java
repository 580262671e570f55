/*
 * Response wrapper whose result is typed as ObjectGuiTienTietKiem, so Gson can parse it straight
 * into that class.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ChiTietSoTietKiem{
    public int msgCode;
    public String msgContent;
    public ObjectGuiTienTietKiem result;

    @Override
    public String toString() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }
}
