/*
 * Groups a list of The entries under tenBank. danhSach starts empty and trangThaiDirect starts at
 * 0, and Gson keeps these values when the JSON omits them.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class DanhSachThe{
    public String tenBank;
    public int trangThaiDirect = 0;
    public ArrayList<The> danhSach = new ArrayList<>();
    public DanhSachThe(){}
    @Override
    public String toString() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }
}
