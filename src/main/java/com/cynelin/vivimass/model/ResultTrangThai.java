/*
 * Status record of one transaction, with codes, a time, amounts and an ObjectMoTa detail, printed
 * as JSON by toString.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ResultTrangThai {

    public String maThueBao;
    public String maGiaoDich;
    public int vMApp;
    public String user;
    public int loaiGiaoDich;
    public long thoiGian;
    public ObjectMoTa objectMoTa;
    public String saoKe;
    public int trangThai;
    public String soDienThoaiXuLyThongTin;
    public int soTienChietKhau;
    public int maNhaCungCap;
    public long soTien;
    public String maThoiGianGiaHan;
    public int thongQua;


    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
