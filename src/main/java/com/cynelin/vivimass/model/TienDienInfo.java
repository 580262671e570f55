/*
 * Gson request body; VMApp defaults to 1 and kieuThanhToan to 0, and toString always writes both.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class TienDienInfo {
    public String user;
    public String secsion;
    public String maKhachHang;
    public String phoneContact;
    public int kieuThanhToan;
    public int VMApp = 1;
    public String toString() {
        return new Gson().toJson(this);
    }
}
