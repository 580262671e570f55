/*
 * Gathers an owner id, a list of AccountInfor.HanMucXacThuc entries and authentication and
 * certificate fields, serialised by Gson in toString. Object fields left unassigned are dropped
 * from the JSON, while the int fields always appear.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ObjectEditHanMucXacThuc {

    public String idOwner;
    public ArrayList<AccountInfor.HanMucXacThuc> dsHanMuc;
    public int typeAuthenticate;
    public String token;
    public String otpConfirm;
    public String serialThietBi;
    public String cerInfor;
    public String pubKey;
    public String companyCode;
    public int appId;
    public String valuePKI;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
