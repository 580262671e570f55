/*
 * Top-level holder of DanhSachThe groups under the bank key; the list starts empty, so toString
 * writes {"bank":[]} for a fresh instance.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ObjBank {
    public ArrayList<DanhSachThe> bank = new ArrayList<>();
    public ObjBank() {
    }
    @Override
    public String toString() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }
}
