/*
 * Result body of that lookup: a ThongTinChiTietTienDienItem detail plus status ints and text,
 * printed as JSON by toString.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectTraCuuResutl {

    public ThongTinChiTietTienDienItem moTaChiTiet;
    public int thongQua;
    public int kieuThanhToan;
    public int maGiaoDich;
    public int trangThai;
    public String moTa;
    public double amount;
    public String soDienThoaiXuLyThongTin;
    public int VMApp;
    public String maKhachHang; // ma khach hang
    public String saoKe;

    /**
     * soTien is kept separate from amount; both are doubles and are 0.0 until set.
     */
    public double soTien;



    @Override
    public String toString() {
        return new Gson().toJson(ObjectTraCuuResutl.this);
    }
}
