/*
 * Login request like LoginInput that also carries checkSumPass, checkData, version, os and
 * devicePush. A fresh instance serializes only type 0, funcId 0, CynelinMH 1, version 0 and os 1,
 * because its null strings, companyCode included, are left out.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class LoginInputNew {
    public String user;
    public String checkSumPass;
    public int type;
    public String checkData;
    public String companyCode;
    public int funcId = 0;

    public int CynelinMH = 1;
    public int version;
    public int os = 1;
    public String devicePush;
    public LoginInputNew() {
    }
    @Override
    public String toString() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }
}
