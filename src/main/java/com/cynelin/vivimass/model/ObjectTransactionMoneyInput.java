/*
 * Transfer request whose defaults (type 1, appId from GMCUtil.APP_ID, VMApp 1, viaCA 0 and the
 * empty strings) are sent unless overwritten.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cynelin.vivimass.notification.GMCUtil;

public class ObjectTransactionMoneyInput {
    public int type = 1;
    public String fromAcc = "";
    public String toAcc = "";
    public double amount;
    public String token;
    public int appId = GMCUtil.APP_ID;
    public int typeAuthenticate = 0;
    public String OtpConfirm = "";
    public String transDesc = "";
    public String pubKey;
    public String cerInfor;
    public String serialThietBi;
    public String companyCode = "";
    public String vaulePKI = "";
    public int VMApp = 1;
    public int viaCA = 0; // 0: k sử dụng chữ kí số, 1: dùng chữ kí số
    public int giauViChuyen;

    @Override
    public String toString() {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(this);
    }
}
