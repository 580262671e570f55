package com.cynelin.vivimass.model;

import com.google.gson.Gson;

/**
 * Amounts use three different types: soTien is int, tienThucLinh double and laiSuat float.
 */
public class ObjectGuiTienTietKiem {

    public String user;
    public String token;

    public String serialThietBi;
    public String cerInfor;
    public String pubKey;
    public String otpConfirm;

    public String maNganHang;
    public String tenNguoiGui;
    public String soCmt;
    public int maGiaoDich;
    public String soSoTietKiem;
    public String soSoCynelin;
    /**
     * An int holds at most 2,147,483,647, so larger amounts do not fit here.
     */
    public int soTien;
    /**
     * Ky han so tien gui.
     */
    public String kyHan;
    public double tienThucLinh;
    /**
     * A float keeps only about 7 significant digits of the rate.
     */
    public float laiSuat;
    public int kyLinhLai;
    public String soTaiKhoan;
    public String tenChuTaiKhoan;
    public int cachThucQuayVong;
    /**
     * Thoi gian gui, milliseconds.
     */
    public long thoiGianGui;
    /**
     * Thoi gian dong so, milliseconds.
     */
    public long thoiGianRutSo;
    /**
     * Thoi gian hoan tien, milliseconds.
     */
    public long thoiGianHoanTien;
    /**
     * Thoi gian hieu luc, milliseconds.
     */
    public long thoiGianHieuLuc;
    /**
     * Thoi gian dao han, milliseconds.
     */
    public long thoiGianDaoHan;
    public String diaChi;
    public int trangThai;
    public int kieuNhanTien;
    public int typeAuthenticate;
    public int viaCA = 0;
    /**
     * companyCode and vaulePKI default to empty so their keys are sent. maNganHangNhanTien is
     * omitted while null.
     */
    public String companyCode = "";
    public String maNganHangNhanTien;
    public String vaulePKI = "";
    public int appId;
    public int VMApp = 1;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
