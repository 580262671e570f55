/*
 * Gson request body; toString serializes every field, so VMApp is sent as 1 unless changed.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ThanhToanInternetInfo {
    public String token;
    public String user;
    public int maNhaCungCap;
    public String maThueBao;
    public long soTien;
    public int VMApp = 1;
    public String companyCode;
    public String otpConfirm;    //mã otp xác nhận < vi cty >
    /**
     * Boxed Integer starting at null, so Gson omits the key until it is set, unlike the int
     * fields, which always appear.
     */
    public Integer typeAuthenticate = null;
    public Integer appId = null;
    public String toString() {
        return new Gson().toJson(this);
    }
}
