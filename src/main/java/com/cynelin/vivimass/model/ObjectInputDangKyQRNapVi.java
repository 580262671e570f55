/*
 * Holds idViNap, checkSum and maNganHang, with funcId defaulting to 1, rendered as JSON by Gson in
 * toString.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectInputDangKyQRNapVi {
    public int funcId = 1;
    public String idViNap;
    public String checkSum;
    public String maNganHang;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
