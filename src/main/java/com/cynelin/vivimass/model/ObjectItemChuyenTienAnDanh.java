/*
 * Holds one list entry with display, amount and fee fields. loaiMapping starts at -1 and
 * soTienThanhToanHopLe at true, and toString renders the entry as JSON via Gson.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectItemChuyenTienAnDanh {
    public String sdt;
    public String tenHienThi;
    public int loaiMapping = -1;
    public String maNganHang;
    public String imageUri;
    public double soTien;
    public int fee;
    public boolean nhapTien;
    public boolean soTienThanhToanHopLe = true;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
