/*
 * Gson result holding a list of ThongTinChiTietTienDienList rows, header strings, and an int maLoi
 * paired with thongBaoLoi.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ThongTinChiTietTienDienItem {


    /**
     * Held apart from list, so it can differ from list.size().
     */
    public int total;
    public ArrayList<ThongTinChiTietTienDienList> list;
    public String tenKhachHang;
    public String maKhachHang;
    public String diaChi;
    public String maDienLuc;
    public String kyThanhToan;
    public int maLoi;
    public String thongBaoLoi;

    public String toString() {
        return new Gson().toJson(this);
    }


}
