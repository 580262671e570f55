/*
 * Gson data class for a card entry; toString yields its four fields as JSON.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class The {
    public String idBank;
    public String idTheBankNet;
    public int doDai;
    public String linkAnh;

    public String toString(){
        return new Gson().toJson(this);
    }
}
