/*
 * Carries a large set of account, card and bank fields, among many others; toString writes them
 * out as JSON, and the class is also Parcelable so it can be passed between Android components.
 * The Parcel path moves only a fixed subset of fields. The Parcel constructor must read 26
 * strings, then 8 ints, then a double, an int, two longs and a double, in exactly the order
 * writeToParcel writes them, or every later value lands in the wrong field. Fields outside that
 * subset, such as message, cvv and objectTheLuu, hold only their initializer or Java default after
 * a round trip.
 */
package com.cynelin.vivimass.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.cynelin.vivimass.notification.GMCUtil;

public class ObjectAddNewAccUsedInput implements Parcelable {
    /**
     * Android finds the Parcelable factory through this public static field. newArray returns an
     * array of nulls of the given size, and createFromParcel delegates to the Parcel constructor.
     * Because the field is static, Gson leaves it out of toString.
     */
    public static final Creator<ObjectAddNewAccUsedInput> CREATOR = new Creator<ObjectAddNewAccUsedInput>() {
        @Override
        public ObjectAddNewAccUsedInput[] newArray(int size) {
            return new ObjectAddNewAccUsedInput[size];
        }

        @Override
        public ObjectAddNewAccUsedInput createFromParcel(Parcel pc) {
            return new ObjectAddNewAccUsedInput(pc);
        }
    };
    /**
     * A float, unlike the int CynelinMH of other models, so Gson writes 0.0 here unless it is set.
     */
    public float CynelinMH;
    public int type = 1;
    public int cardYear;
    public String bankNumber;
    public long dateExp;
    public long dateReg;
    public int kieuNhanTien;
    public int cardMonth;
    public int VMApp = 1;
    public String nameBenefit = "";
    public int appId;
    public int cardTypeId;
    public String otpConfirm = "";
    /**
     * Defaults to GMCUtil.APP_ID, but the Parcel constructor overwrites it with the sender's
     * bankId, so the default holds only for objects built with the no-argument constructor.
     */
    public int bankId = GMCUtil.APP_ID;
    public double amount;
    public int bankCode;
    public int provinceId;
    public String maChiNhanh;
    public long ngayCap;
    public String subCode;
    public int kieuThanhToan;
    public String bankName = "";
    public int maCongTyChungKhoan;
    public String companyCode = "";
    public long timeDeadline;
    public int branchId;
    public String tenNguoiThuHuong;
    public String aliasName = "";
    public String provinceName = "";
    public String id;
    public String cardTypeName = "";
    public int provinceCode;
    public String message;
    public String cardNumber = "";
    public String branchCode = "";
    public String accOwnerName;
    public int loaiThueBao;
    public String avatar;
    public String cardOwnerName = "";
    public String phoneOwner;
    public String tenChiNhanh;
    public String diaChiChiNhanh;
    public String idTheLuu;
    public String tenNguoiGui;
    public String tenNguoiUngHo;
    public String diaChiNguoiUngHo;
    public String hoanCanhNguoiUngHo;
    public String branchName = "";
    public String noiCap;
    public int loaiDichVuChungKhoan;
    public String maNganHangNhanTien;
    /**
     * AccOwnerName here and accOwnerName above are distinct fields and distinct JSON keys, because
     * Java and Gson names are case-sensitive. Only this capitalised one travels in the Parcel, and
     * the same holds for BankNumber and bankNumber.
     */
    public String AccOwnerName = "";
    public String maKhachHangChungKhoan;
    public String toAcc;
    public boolean tachRieng;
    public String maHopDong;
    public int nhaMang;
    public int maATM;
    public String diaChiCongTyXuatHoaDon;
    public int loaiDichVuHocPhi;
    public int trangThaiThongBaoDinhKy;
    public String diaChiNhanHoaDon;
    public String kyHan;
    public String cvv;
    public int idIcon;
    public String maNganHang;
    public String loaiGame;
    public String maSoThueCongTyXuatHoaDon;
    public int typeAuthenticate;
    public String maThueBao;
    public int kyLinhLai;
    public String idThongBaoDinhKy;
    public int maDuAnTuThien;
    public String tenKhachHangHocPhi;
    public float linhVuc;
    public String soCmt;
    public String soDienThoai;
    public String noiDung;
    public String toAccWallet;
    public boolean ngayVang;
    public String tenKhachHangChungKhoan;
    public String maHocPhi;
    public String maKhachHangHocPhi;
    /**
     * Carried only in JSON: the Parcel skips it, so an object rebuilt from a Parcel has
     * objectTheLuu set to null.
     */
    public ObjectTheLuu objectTheLuu;
    public String taiKhoan;
    public int cachThucQuayVong;
    public String maThoiGianGiaHan;
    public double soTien;
    public String mcName;
    public String mcId;
    public String tinhThanh;
    public String token;
    public String maKhachHang;
    public String desc;
    public String BankNumber = "";
    public String tenChuTaiKhoan;
    public String soTaiKhoan;
    public String quanHuyen;
    public String otpGetType;
    public int maNhaCungCap;
    public String phuongXa;
    public String tenCongTyXuatHoaDon;
    public int nhaCungCap;
    public boolean isTKLuu;
    public String diaChi;
    public String cmnd;
    public String cellphoneNumber;

    public ObjectAddNewAccUsedInput() {
    }

    /**
     * Field initializers run before these reads, so the "" defaults are set first and then
     * replaced. A string written as null reads back as null, not "". The Parcel must be positioned
     * at the start of data written by writeToParcel.
     */
    public ObjectAddNewAccUsedInput(Parcel pc) {
        id = pc.readString();
        phoneOwner = pc.readString();
        desc = pc.readString();
        aliasName = pc.readString();
        token = pc.readString();
        toAccWallet = pc.readString();
        AccOwnerName = pc.readString();
        BankNumber = pc.readString();
        companyCode = pc.readString();
        provinceName = pc.readString();
        bankName = pc.readString();
        branchName = pc.readString();
        branchCode = pc.readString();
        otpConfirm = pc.readString();
        nameBenefit = pc.readString();
        cardTypeName = pc.readString();
        cardNumber = pc.readString();
        cardOwnerName = pc.readString();
        tenNguoiThuHuong = pc.readString();
        cellphoneNumber = pc.readString();
        cmnd = pc.readString();
        tinhThanh = pc.readString();
        quanHuyen = pc.readString();
        phuongXa = pc.readString();
        diaChi = pc.readString();
        noiDung = pc.readString();

        // The ints come after all 26 strings. Swapping any two reads here without swapping the
        // matching writes would silently put, say, bankCode into provinceId, since both are ints.
        type = pc.readInt();
        provinceCode = pc.readInt();
        provinceId = pc.readInt();
        bankCode = pc.readInt();
        bankId = pc.readInt();
        typeAuthenticate = pc.readInt();
        branchId = pc.readInt();
        appId = pc.readInt();

        // written with writeDouble, so it must be read back as a double
        soTien = pc.readDouble();
        // Reading an int where a long or double was written consumes the wrong number of bytes and
        // shifts dateReg, dateExp and amount, so this mixed tail must keep the write side's exact
        // types and order.
        cardTypeId = pc.readInt();
        dateReg = pc.readLong();
        dateExp = pc.readLong();
        amount = pc.readDouble();
    }

    @Override
    public String toString() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns aliasName only: "" for a fresh object, and null after a Parcel round trip if null
     * was written.
     */
    public String getTenHienThi() {
        return aliasName;
    }

    /**
     * 0 says the flattened object holds no file descriptors, and none of the written fields is
     * one.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the parceled subset in a fixed order that the Parcel constructor reads back one for
     * one. flags is not consulted. A field added here must be read at the same position there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(phoneOwner);
        dest.writeString(desc);
        dest.writeString(aliasName);
        dest.writeString(token);
        dest.writeString(toAccWallet);
        dest.writeString(AccOwnerName);
        dest.writeString(BankNumber);
        dest.writeString(companyCode);
        dest.writeString(provinceName);
        dest.writeString(bankName);
        dest.writeString(branchName);
        dest.writeString(branchCode);
        dest.writeString(otpConfirm);
        dest.writeString(nameBenefit);
        dest.writeString(cardTypeName);
        dest.writeString(cardNumber);
        dest.writeString(cardOwnerName);
        dest.writeString(tenNguoiThuHuong);
        dest.writeString(cellphoneNumber);
        dest.writeString(cmnd);
        dest.writeString(tinhThanh);
        dest.writeString(quanHuyen);
        dest.writeString(phuongXa);
        dest.writeString(diaChi);
        dest.writeString(noiDung);

        dest.writeInt(type);
        dest.writeInt(provinceCode);
        dest.writeInt(provinceId);
        dest.writeInt(bankCode);
        dest.writeInt(bankId);
        dest.writeInt(typeAuthenticate);
        dest.writeInt(branchId);
        dest.writeInt(appId);

        dest.writeDouble(soTien);
        dest.writeInt(cardTypeId);
        dest.writeLong(dateReg);
        dest.writeLong(dateExp);
        dest.writeDouble(amount);
    }

    /**
     * Non-static inner class, so an instance needs an enclosing object, as in input.new
     * ObjectTheLuu(). It is not Parcelable and travels only as the nested objectTheLuu value in
     * the JSON. Unlike in the outer class, cardYear and cardMonth are long here.
     */
    public class ObjectTheLuu {
        public int type;
        public long cardYear;
        public int kieuNhanTien;
        public long cardMonth;
        public int appId;
        public int cardTypeId;
        public int bankId;
        public double amount;
        public String id;
        public String bankName;
        public String ten;
        public String maChiNhanh;
        public long ngayCap;
        public boolean ngayVang;
        public int kieuThanhToan;
        public long timeDeadline;
        public String thanhPho;
        public int branchId;
        public String branchName;
        public String aliasName;
        public int provinceId;
        public String cardTypeName;
        public int provinceCode;
        public String cardNumber;
        public String cardOwnerName;
        public String zipCode;
        public String branchCode;
        public String accOwnerName;
        public int loaiThueBao;
        public String phoneOwner;
        public int loaiDichVuChungKhoan;
        public String quocGia;
        public String ho;
        public String companyCode;
        public String taiKhoan;
        public int cachThucQuayVong;
        public String noiDung;
        public int nhaMang;
        public int nhaCungCap;
        public int maATM;
        public int loaiDichVuHocPhi;
        public int idIcon;
        public int maDuAnTuThien;
        public int typeAuthenticate;
        public int kyLinhLai;
        public int maCongTyChungKhoan;
        public String email;
        public String cvv;
        public double soTien;
        public int maNhaCungCap;
        public boolean isTKLuu;
        public String desc;
        public String phone;
        public String giftName;
        public String provinceName;
        public String otpConfirm;
        public String otpGetType;
        public String bankNumber;
        public int bankCode;

        public String token;

        public String toString() {
            final Gson gson = new Gson();
            return gson.toJson(this);
        }
    }
}
