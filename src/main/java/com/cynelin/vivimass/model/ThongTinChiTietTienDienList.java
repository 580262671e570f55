/*
 * One row of ThongTinChiTietTienDienItem.list; soTien is a double, so Gson writes 150000 as
 * 150000.0.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ThongTinChiTietTienDienList {

    public String moTa;
    public String kyThanhToan;
    public double soTien;
    public String maHoaDon;
    public String tienTe;

    public String toString() {
        return new Gson().toJson(this);
    }
}
