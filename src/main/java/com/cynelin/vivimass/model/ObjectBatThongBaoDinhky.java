/*
 * Holds user, maDichVu, maKhachHang and the auth fields. appId is a nullable Integer left null, so
 * Gson omits it until set, while VMApp has no constructor default and starts at 0.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectBatThongBaoDinhky{
    public String user;
    public int maDichVu;
    public String maKhachHang;
    public int kieuThanhToan;
    public String otpConfirm;
    public int typeAuthenticate;
    public String token;
    public Integer appId = null;
    public int VMApp;

    @Override
    public String toString() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }
}
