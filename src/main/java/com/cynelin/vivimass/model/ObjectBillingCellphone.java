/*
 * Holds nhaMang, soDienThoai, soTien and the auth fields. The constructor sets VMApp to 1 and
 * companyCode starts as "", so both always appear in the JSON, while unset strings such as token
 * are dropped.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectBillingCellphone{
    public String user;
    public int nhaMang;
    public String soDienThoai;
    public double soTien;
    public String token;
    public String otpConfirm;
    public int appId;
    public int loaiThueBao;
    public String companyCode = "";
    public int VMApp;
    public int typeAuthenticate;

    public ObjectBillingCellphone(){
        this.VMApp = 1;
    }

    @Override
    public String toString() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }
}
