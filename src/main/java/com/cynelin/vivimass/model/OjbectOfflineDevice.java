/*
 * Request carrying text along with preset funcId, deviceId, TBTTId and version values, which Gson
 * writes unless they are changed.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class OjbectOfflineDevice {

    public int funcId = 64;
    public String text; // ma byte the
    public int deviceId = 1;
    public String TBTTId = "1";
    public int version = 1;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
