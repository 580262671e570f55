/*
 * Gson payload of many optional string fields plus a few int flags; toString produces the JSON, in
 * which null strings are dropped while every int appears. It nests tKRutTien as an
 * ObjectAddNewAccUsedInput object and carries the ds* fields as single Strings, so any list
 * encoding inside them is up to the caller.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ThongTinViEdit {
    public String dsDuyet;
    public String walletId;
    public String phone;
    public String nameRepresent;
    public String placeIdCard;
    public String dateIdCard;
    public String acc_name;
    public String linkBackIdCard;
    public String linkFrontIdCard;
    public String linkSignature;
    public String phoneAuthenticate;
    public String otpConfirm;
    public int appId;
    public int typeAuthenticate;
    /**
     * VMApp and CynelinMH start at 1 and are sent unless changed; int fields like appId always
     * serialize, as 0 if unset.
     */
    public int VMApp = 1;
    public String birthday;
    public int CynelinMH = 1;
    public String nameAlias;
    public String email;
    public String maSoThue;
    /**
     * Plain int, so it serializes as 0 when not set and cannot be left out of the JSON.
     */
    public int hienThiNoiDungThanhToanQR;
    public ObjectAddNewAccUsedInput tKRutTien;
    public String dsTKNhanThongBaoBienDongSoDu;
    public String imageBHYT;
    public String valueBHYT;
    public String tenDoanhNghiep;
    public String diaChiDoanhNghiep;
    public String imageCompany1;
    public String imageCompany2;
    public String walletLogin;
    public String companyName;
    public String accBank;
    public String id;
    public String avatar;
    public String token;
    public String home;
    public String idCard;
    public String companyCode;
    public String dsLap;

    public String toString() {
        return new Gson().toJson(this);
    }
}
