/*
 * Gson data class of three strings; toString omits any left null.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ThongTinDauThu {
    public String loaiDauThu;
    public String maDichVu;
    public String maIC;

    public String toString() {
        return new Gson().toJson(this);
    }
}
