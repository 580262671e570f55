/*
 * Gson record whose primitive fields always serialize, as 0 when unset; soTien and thoiGian are
 * long, so whole values print without decimals.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ThongTinChitietInternet {
    public String maGiaoDich;
    public String maThueBao;
    public String user;
    public int maNhaCungCap;
    public long soTien;
    public int trangThai;
    public int loaiGiaoDich;
    public long thoiGian;



    public String toString() {
        return new Gson().toJson(this);
    }
}
