/*
 * Request with user, session and three account identifiers. The identifiers start as empty
 * strings, so Gson writes them even when unset.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectTraCuuTKNganHang {
    public String user;
    public String session;
    public String soTaiKhoan = "";
    public String maNganHang = "";
    public String soThe = "";

    @Override
    public String toString() {
        return new Gson().toJson(ObjectTraCuuTKNganHang.this);
    }
}
