/*
 * Holds an authentication type and maDaiLy, with VMApp defaulting to 1, and emits them as JSON via
 * Gson.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectGetOTPQR {

    public int typeAuthenticate;
    public int VMApp = 1;
    public String maDaiLy;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
