/*
 * Carries the fields of one money-transfer request as public mutable fields and renders them as
 * JSON through Gson in toString. Gson leaves out null fields by default, so tinhThanh, quanHuyen
 * and vaulePKI, which start as empty strings, appear in the output unless set to null.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;
import com.cynelin.vivimass.notification.GMCUtil;

public class ObjectChuyenTienCMND {
    /**
     * Taken from GMCUtil.APP_ID when the object is created, so callers need not assign it.
     */
    public int appId = GMCUtil.APP_ID;
    public int typeAuthenticate;
    public String noiDung;
    public double soTien;
    public String maNganHang;
    public String tenChiNhanh;
    public String maChiNhanh;
    public String diaChiChiNhanh;
    public String tinhThanh = "";
    public String quanHuyen = "";
    public String cmnd;
    public String noiCap;
    public long ngayCap;
    public String tenNguoiHuongThu;
    public String token;
    public String user;
    public String serialThietBi;
    public String cerInfor;
    public String pubKey;
    public String otpConfirm;
    public int VMApp = 1;
    public String vaulePKI = "";

    public int viaCA = 0;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
