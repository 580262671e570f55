/*
 * Groups user, token, authentication and purchase fields for Gson serialisation. appId is a boxed
 * Integer, so it stays null and is left out of the JSON until assigned.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectMuaTheCao {

    public String user;
    public String token;
    public int typeAuthenticate;
    public String companyCode = "";
    public Integer appId;
    public int nhaMang;
    public int soLuong;
    public double soTien;

    public String otpConfirm;
    public int VMApp = 1;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
