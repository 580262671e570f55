/*
 * Holds one card holder's record as string fields and fills them by slicing fixed-width text.
 * parseFromString reads the main layout from offset 0, and parseFromStringFile3 reads a second
 * layout with address, tax and utility codes. Both write ngaySinh, quocTich and email, so
 * whichever runs last sets those three. The other fields are set only through setters. toString
 * writes the current fields as JSON with Gson, which leaves out fields that are still null.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;
import com.cynelin.vivimass.common.VMLog;

public class ObjectTheVIDDataWifi {
    /**
     * The widths in these comments are applied with String.substring, so they count chars, not
     * bytes. In parseFromString, vId starts at offset 0 and each later field starts where the one
     * before it ends.
     */
    private String vId; // first 7 bytes
    private String hoTen;// 20 bytes
    private String soCanCuoc;  // 12 bytes
    private String soTheBHYT;// 15 bytes
    private String tk; // 20
    /**
     * log1 covers offsets 74 to 137 of the input. log2 has no slice in either parser and is set
     * only by its setter.
     */
    private String log1; // 63 bytes
    private String log2;
    private String hanMuc; // 10 bytes
    private String maDvVaCaNhan; // 20 bytes
    private String dienThoai;// 10 bytes
    private String ngayCapCCCD;// 6 bytes
    private String ngaySinh; // 8 bytes
    private String email; // 36 bytes
    private String gioiTinh; // 1 bytes
    private String soTien; // 13 bytes
    private String quocTich; // 3 bytes

    /**
     * checkPass, maBVBN, valueBHYT, imageBHYT and cks are never read from the fixed-width text;
     * only their setters assign them.
     */
    private String checkPass;
    private String maBVBN;
    private String valueBHYT;
    private String imageBHYT;
    private String cks;
    // Infor File 3
    private String diaChi;
    private String maSoThue;
    private String maDien;
    private String maNuoc;
    private String maNhaCungCapDienThoaiTraSau;


    public String getCheckPass() {
        return checkPass;
    }

    public void setCheckPass(String checkPass) {
        this.checkPass = checkPass;
    }



    /**
     * Does nothing for null input or input under 200 chars. The slices need 244 chars in all,
     * ending with quocTich at offsets 241 to 244. Input of 200 to 243 chars therefore throws
     * inside the try once a slice runs past the end, and the catch returns silently. Fields
     * assigned before that point keep their new values and the rest stay unchanged. For example, a
     * 230-char input sets everything through gioiTinh (ending at 228), then fails on soTien, which
     * needs 13 chars when only 2 remain.
     */
    public void parseFromString(String input){
        if (null!=input){
            if (input.length()<200){
                return;
            }
        }else {
            return;
        }
        try {
            // Always true after the guard above. Each step takes a field from the front and then
            // drops it, so every substring(0, n) reads from the current start.
            if (input.length() >= 200) {
                this.vId = input.substring(0, 7);
                input = input.substring(7, input.length());
                this.hoTen = input.substring(0, 20);
                input = input.substring(20, input.length());
                this.soCanCuoc = input.substring(0, 12);
                input = input.substring(12, input.length());
                this.soTheBHYT = input.substring(0, 15);
                input = input.substring(15, input.length());
                this.tk = input.substring(0, 20);
                input = input.substring(20, input.length());
                this.log1 = input.substring(0, 63);
                input = input.substring(63, input.length());
                this.hanMuc = input.substring(0, 10);
                input = input.substring(10, input.length());
                // Logs the text left after hanMuc, which is everything from offset 147 on.
                VMLog.d("vmdebug", "input parse: " + input);
                this.maDvVaCaNhan = input.substring(0, 20);
                input = input.substring(20, input.length());
                this.dienThoai = input.substring(0, 10);
                input = input.substring(10, input.length());
                this.ngayCapCCCD = input.substring(0, 6);
                input = input.substring(6, input.length());
                this.ngaySinh = input.substring(0, 8);
                input = input.substring(8, input.length());
                this.email = input.substring(0, 36);
                input = input.substring(36, input.length());
                this.gioiTinh = input.substring(0, 1);
                input = input.substring(1, input.length());
                this.soTien = input.substring(0, 13);
                input = input.substring(13, input.length());
                this.quocTich = input.substring(0, 3);
                // Any chars past offset 244 are left in this reassigned copy and never used.
                input = input.substring(3, input.length());
            }
        }
        catch (Exception ex){
            return;
        }

    }


    /**
     * Uses the same null and under-200 guard, but its slices need only 137 chars (8, 3, 54, 36,
     * 10, 13, 12 and 1). Any input that passes the guard fills all eight fields, and chars from
     * offset 137 on are ignored.
     */
    public void parseFromStringFile3(String input){
        if (null!=input){
            if (input.length()<200){
                return;
            }
        }else {
            return;
        }
        try {
            if (input.length() >= 200) {
                this.ngaySinh = input.substring(0, 8);
                input = input.substring(8, input.length());

                this.quocTich = input.substring(0, 3);
                input = input.substring(3, input.length());

                // diaChi covers offsets 11 to 65, so email here reads offsets 65 to 101 rather
                // than 191 to 227 as in parseFromString.
                this.diaChi = input.substring(0, 54);
                input = input.substring(54, input.length());

                this.email = input.substring(0, 36);
                input = input.substring(36, input.length());

                this.maSoThue = input.substring(0, 10);
                input = input.substring(10, input.length());

                this.maDien = input.substring(0, 13);
                input = input.substring(13, input.length());
                this.maNuoc = input.substring(0, 12);
                input = input.substring(12, input.length());

                this.maNhaCungCapDienThoaiTraSau = input.substring(0, 1);
                input = input.substring(1, input.length());
            }
        }
        catch (Exception ex){
            return;
        }

    }


    public String getHoTen() {
        return hoTen;
    }

    public void setHoTen(String hoTen) {
        this.hoTen = hoTen;
    }

    public String getSoCanCuoc() {
        return soCanCuoc;
    }

    public void setSoCanCuoc(String soCanCuoc) {
        this.soCanCuoc = soCanCuoc;
    }

    public String getNgaySinh() {
        return ngaySinh;
    }

    public void setNgaySinh(String ngaySinh) {
        this.ngaySinh = ngaySinh;
    }

    public String getGioiTinh() {
        return gioiTinh;
    }

    public void setGioiTinh(String gioiTinh) {
        this.gioiTinh = gioiTinh;
    }

    public String getQuocTich() {
        return quocTich;
    }

    public void setQuocTich(String quocTich) {
        this.quocTich = quocTich;
    }

    public String getDiaChi() {
        return diaChi;
    }

    public void setDiaChi(String diaChi) {
        this.diaChi = diaChi;
    }

    public String getNgayCapCCCD() {
        return ngayCapCCCD;
    }

    public void setNgayCapCCCD(String ngayCapCCCD) {
        this.ngayCapCCCD = ngayCapCCCD;
    }

    public String getSoTheBHYT() {
        return soTheBHYT;
    }

    public void setSoTheBHYT(String soTheBHYT) {
        this.soTheBHYT = soTheBHYT;
    }

    public String getDienThoai() {
        return dienThoai;
    }

    public void setDienThoai(String dienThoai) {
        this.dienThoai = dienThoai;
    }

    public String getTk() {
        return tk;
    }

    public void setTk(String tk) {
        this.tk = tk;
    }

    /**
     * getVid/setVid and getvId/setvId both read and write the same vId field.
     */
    public String getVid() {
        return vId;
    }

    public void setVid(String vid) {
        this.vId = vid;
    }

    public String getMaBVBN() {
        return maBVBN;
    }

    public void setMaBVBN(String maBVBN) {
        this.maBVBN = maBVBN;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCks() {
        return cks;
    }

    public void setCks(String cks) {
        this.cks = cks;
    }

    public String getLog1() {
        return log1;
    }

    public void setLog1(String log1) {
        this.log1 = log1;
    }

    public String getLog2() {
        return log2;
    }

    public void setLog2(String log2) {
        this.log2 = log2;
    }

    public String getImageBHYT() {
        return imageBHYT;
    }

    public void setImageBHYT(String imageBHYT) {
        this.imageBHYT = imageBHYT;
    }

    public String getValueBHYT() {
        return valueBHYT;
    }

    public void setValueBHYT(String valueBHYT) {
        this.valueBHYT = valueBHYT;
    }


    public String getvId() {
        return vId;
    }

    public void setvId(String vId) {
        this.vId = vId;
    }

    public String getHanMuc() {
        return hanMuc;
    }

    public void setHanMuc(String hanMuc) {
        this.hanMuc = hanMuc;
    }

    public String getMaDvVaCaNhan() {
        return maDvVaCaNhan;
    }

    public void setMaDvVaCaNhan(String maDvVaCaNhan) {
        this.maDvVaCaNhan = maDvVaCaNhan;
    }

    public String getMaSoThue() {
        return maSoThue;
    }

    public String getMaDien() {
        return maDien;
    }

    public void setMaDien(String maDien) {
        this.maDien = maDien;
    }

    public String getMaNuoc() {
        return maNuoc;
    }

    public void setMaNuoc(String maNuoc) {
        this.maNuoc = maNuoc;
    }

    public String getMaNhaCungCapDienThoaiTraSau() {
        return maNhaCungCapDienThoaiTraSau;
    }

    public void setMaNhaCungCapDienThoaiTraSau(String maNhaCungCapDienThoaiTraSau) {
        this.maNhaCungCapDienThoaiTraSau = maNhaCungCapDienThoaiTraSau;
    }

    public void setMaSoThue(String maSoThue) {
        this.maSoThue = maSoThue;
    }

    public String getSoTien() {
        return soTien;
    }

    public void setSoTien(String soTien) {
        this.soTien = soTien;
    }

    @Override
    public String toString() {
        // ObjectTheVIDDataWifi.this is the current instance, and Gson writes each field under its
        // Java name, such as vId or hoTen.
        return new Gson().toJson(ObjectTheVIDDataWifi.this);
    }
}
