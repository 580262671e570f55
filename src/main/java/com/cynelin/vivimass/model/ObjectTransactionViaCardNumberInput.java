/*
 * Card-number transfer request. VMApp, viaCA, vaulePKI and companyCode always appear in the JSON;
 * the other string fields appear only once set.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectTransactionViaCardNumberInput {

    public double amount;
    public int typeAuthenticate;
    public int appId;
    public String token;
    public String cardNumber;
    public String otpConfirm;
    public String id;
    public String content;
    public String pubKey;
    public String cerInfor;
    public String serialThietBi;
    public String vaulePKI = "";
    public String companyCode = "";
    public int VMApp = 1;
    public int viaCA = 0; // 0: k sử dụng chữ kí số, 1: dùng chữ kí số

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
