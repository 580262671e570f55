/*
 * Gson data class of three strings, with ngayHetHan kept as text rather than parsed.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ThongTinGoiKenh {
    public String tinhTrang;
    public String tenGoiKenh;
    public String ngayHetHan;

    public String toString() {
        return new Gson().toJson(this);
    }
}
