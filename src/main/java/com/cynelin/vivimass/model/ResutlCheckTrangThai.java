/*
 * Status check response: code, message, one ResultTrangThai, and totalMoney and total summary
 * values, printed as JSON.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ResutlCheckTrangThai {

    public int msgCode;
    public String msgContent;
    public ResultTrangThai result;
    public double totalMoney;
    public int total;



    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
