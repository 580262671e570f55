/*
 * Decodes fixed-width character records into identity, card and account fields, then exposes them
 * through getters and setters and as JSON. parseFromString and parseFromStringFile3 each read
 * their own layout by cutting successive fixed-length slices from the front of the input. The two
 * methods fill disjoint sets of fields, so a fully populated object needs both calls, and their
 * order does not matter. cks, log2, imageBHYT, valueBHYT, maBVBN and checkPass are filled only
 * through setters.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;
import com.cynelin.vivimass.common.VMLog;

public class ObjectTheVIDData1 {
    /**
     * The widths noted beside these fields match the slice lengths that the two parse methods use
     * for them.
     */
    private String vId ;//7
    private String hoTen;//20
    private String soCanCuoc;// 12
    private String ngaySinh;//8
    private String gioiTinh;//1
    private String quocTich;//3
    private String diaChi;//54
    private String ngayCapCCCD;//6
    private String maDvVaCaNhan;//ma doanh nhan va khach hang ca nhan tong cong 20 so
    private String dienThoai;//10
    private String soTheBHYT;// 15
    private String tk;//20
    private String log1;//63
    private String hanMuc;
    private String maBVBN;
    private String email;
    private String maSoThue;
    private String maDien;
    private String maNuoc;
    private String maNhaCungCapDienThoaiTraSau;
    private String cks;
    private String log2;
    private String imageBHYT;
    private String valueBHYT;
    private String checkPass;



    /**
     * Reads a 200-character layout; null input or input shorter than 200 returns with every field
     * unchanged. Traced offsets: vId 0–7, six skipped 7–13, hoTen 13–33, soCanCuoc 33–45,
     * soTheBHYT 45–60, tk 60–80, log1 80–143, hanMuc 143–153, four skipped 153–157, six skipped
     * 157–163, maDvVaCaNhan 163–183, dienThoai 183–193, gioiTinh 193–194, ngayCapCCCD 194–200.
     * Characters past 200 are ignored, and the slices are stored without trimming.
     */
    public void parseFromString(String input){
        if(input==null){
            return;
        }
        if(input.length()<200){
            return;
        }
        // Any exception inside the block is caught and dropped, so fields assigned before it keep
        // their new values and later ones keep their old ones.
        try {
            if(input.length()>=200){
                vId = input.substring(0, 7);
                // Each step reassigns input to the remainder, so every following substring(0, n)
                // starts at the next unread character. Reordering these pairs shifts every later
                // field.
                input = input.substring(7, input.length());
                input.substring(0, 6);//hmac
                // Advances past the six characters whose slice on the previous line is not stored.
                input = input.substring(6, input.length());
                hoTen = input.substring(0, 20);
                input = input.substring(20, input.length());
                soCanCuoc = input.substring(0, 12);
                input = input.substring(12, input.length());
                soTheBHYT = input.substring(0, 15);
                input = input.substring(15, input.length());
                tk = input.substring(0, 20);
                input = input.substring(20, input.length());
                log1 = input.substring(0, 63);
                input = input.substring(63, input.length());
                hanMuc= input.substring(0, 10);
                input = input.substring(10, input.length());
                // Logs the unread tail at offset 153, which is 47 characters long for a
                // 200-character input.
                VMLog.d("devlog", "input parse: "+input);
                input.substring(0, 4);//dataVer
                input = input.substring(4, input.length());
                input.substring(0, 6);//dataRef
                input = input.substring(6, input.length());
                maDvVaCaNhan = input.substring(0, 20);
                input = input.substring(20, input.length());
                dienThoai= input.substring(0, 10);
                input = input.substring(10, input.length());
                gioiTinh= input.substring(0, 1);
                input = input.substring(1, input.length());
                ngayCapCCCD= input.substring(0, 6);
                // Leaves input at offset 200, the end of the layout; nothing further is read.
                input = input.substring(6, input.length());
            }
        }catch (Exception e){

        }

    }
    /**
     * Reads a second layout from its own input and again returns untouched on null or fewer than
     * 200 characters. Traced offsets: ngaySinh 0–8, quocTich 8–11, diaChi 11–65, email 65–101,
     * maSoThue 101–111, maDien 111–124, maNuoc 124–136, maNhaCungCapDienThoaiTraSau 136–137. Only
     * the first 137 characters are read, so for a 200-character input the last 63 are ignored.
     */
    public void parseFromStringFile3(String input){
        if(input==null){
            return;
        }
        if(input.length()<200){
            return;
        }
        // As in parseFromString, an exception leaves earlier fields set and later ones unchanged.
        try {
            if(input.length()>=200){
                ngaySinh = input.substring(0, 8);
                input = input.substring(8, input.length());
                quocTich = input.substring(0, 3);
                input = input.substring(3, input.length());
                diaChi = input.substring(0, 54);
                input = input.substring(54, input.length());
                // email has no width note in the field list; here it takes 36 characters.
                email = input.substring(0, 36);
                input = input.substring(36, input.length());
                maSoThue = input.substring(0, 10);
                input = input.substring(10, input.length());
                maDien= input.substring(0, 13);
                input = input.substring(13, input.length());
                maNuoc= input.substring(0, 12);
                input = input.substring(12, input.length());
                maNhaCungCapDienThoaiTraSau= input.substring(0, 1);
                input = input.substring(1, input.length());
            }
        }catch (Exception e){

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
     * getVid/setVid and getvId/setvId read and write the same vId field.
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

    public String getCheckPass() {
        return checkPass;
    }

    public void setCheckPass(String checkPass) {
        this.checkPass = checkPass;
    }

    /**
     * Gson serialises the private fields through reflection and omits those still null, so fields
     * filled by neither a parse method nor a setter do not appear.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
