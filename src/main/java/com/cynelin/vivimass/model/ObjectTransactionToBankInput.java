/*
 * Bank transfer request serialized with plain Gson, so HTML-sensitive characters in content or
 * nameBenefit come out escaped.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class
ObjectTransactionToBankInput {
    public String nameBenefit;
    public String otpConfirm;
    public String token;
    public String bankCode;
    public String bankNumber;
    public double amount;
    public String content;
    public String id;
    public int typeAuthenticate;
    /**
     * Unlike the money transfer input, appId has no default here and is sent as 0 unless set.
     */
    public int appId;
    public String pubKey;
    public String cerInfor;
    public String serialThietBi;
    public String companyCode = "";
    public String tenChiNhanh = "";
    public String maChiNhanh = "";
    public String vaulePKI = "";
    public int VMApp = 1;
    public int viaCA = 0; // 0: k sử dụng chữ kí số, 1: dùng chữ kí số
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
