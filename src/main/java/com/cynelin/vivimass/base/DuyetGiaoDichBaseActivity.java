/*
 * Supplies transaction-approval screens with interest helpers, request and response holders, and
 * HTML summaries of transactions. The two static methods compute simple interest on a 360-day or
 * 12-month year and need no activity instance. Every nested holder serializes itself to JSON with
 * Gson in toString, and the ones declared without static can only be created through an instance
 * of this activity. The summary builders turn those holders into strings of <p> label and value
 * paragraphs, taking labels from string resources through getString, so they must run on a live
 * activity with resources attached.
 */
package com.cynelin.vivimass.base;

import com.google.gson.Gson;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.model.Bank;
import com.cynelin.vivimass.model.ObjectGuiTienTietKiem;

import java.util.ArrayList;

public class DuyetGiaoDichBaseActivity extends BaseActivity {

    private static String TAG = "DuyetGiaoDichBaseActivity";

    /**
     * Simple daily interest on a 360-day year: amount times the percent rate times days, divided
     * by 360, rounded to the nearest int. Example: 10,000,000 at 6 for 30 days gives 10,000,000 ×
     * 0.06 = 600,000, × 30 = 18,000,000, / 360 = 50,000. The product is computed in float, so
     * large amounts lose precision instead of overflowing int, and Math.round clamps results
     * beyond the int range.
     */
    public static int tinhLaiSuatNgay(int nSoTien, int nSoNgay, float laiSuat) {
        try {
            float rate = laiSuat / 100;
            float fLaiNgay = (nSoTien * rate) * nSoNgay / 360;
            return Math.round(fLaiNgay);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Monthly variant: one twelfth of a year's interest, multiplied by the number of months, then
     * rounded. Example: 10,000,000 at 6 for 3 months gives 600,000 / 12 = 50,000 per month, × 3 =
     * 150,000.
     */
    public static int tinhLaiSuatThang(int nSoTien, int nSoThang, float laiSuat) {
        try {
            float rate = laiSuat / 100;
            float fLai = (nSoTien * rate) / 12;
            fLai = fLai * nSoThang;
            return Math.round(fLai);
        } catch (Exception e) {
            return 0;
        }
    }

    public static class QuyenLapDuyetGiaoDich {
        public int administrator;
        public ArrayList<QuyenLapDuyetGiaoDichItem> list;

        /**
         * Gson serializes the fields by reflection, and because it skips nulls by default, a null
         * list is left out of the JSON rather than written as null.
         */
        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static class QuyenLapDuyetGiaoDichItem {
        public int funcId;
        public int nguoiLapGiaoDich;
        public int nguoiDuyetGiaoDich;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Declared without static, so an instance needs this activity as its outer instance; Gson
     * leaves the hidden outer reference out of the JSON because that field is synthetic.
     */
    public class ThongTinTienDienThoai {
        public String user;
        public String token;
        public int typeAuthenticate;
        public String otpConfirm;
        public int loaiThueBao;
        public int trangThaiGuiServer;
        public String maGiaoDich;
        public double soTien;
        public long thoiGian;
        public int appId;
        public String moTa;
        public int nhaMang;
        public String soDienThoai;
        public String companyCode;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static class ThongTinChuyenTienDenTaiKhoan {
        public String id;
        public String bankCode;
        public String bankAcc;
        public String nameBenefit;
        public String token;
        public String otpConfirm;
        public int typeAuthenticate;
        public int appId;
        public double amount;
        public String content;
        public String bankNumber;
        public String nameBenefitSaoKe;
        public String nameUsed;
        public String companyCode;

        {
            // Starting companyCode as an empty string keeps the key in the JSON even when a caller
            // never sets it, since Gson drops null fields by default.
            companyCode = "";
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static class ThongTinSoTietKiem {
        public String user;
        public String companyCode;
        public String token;
        public int typeAuthenticate;
        public int appId;
        public String otpConfirm;
        public String soSoTietKiem;


        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static class DuyetGiaoDichObject {
        public String user;
        public String token;
        public int typeAuthenticate;
        public String otpConfirm;
        public int VMApp;
        public int funcId;
        public ArrayList<String> dsGiaoDich;
        public String lyDoDuyetThatBai;
        /**
         * Boxed and null by default, so Gson leaves appId out of the JSON until a caller assigns
         * it.
         */
        public Integer appId = null;
        public String companyCode;


        {
            // VMApp defaults to 1, and dsGiaoDich starts as an empty list, so callers can add
            // transaction ids without a null check and the list always serializes as an array.
            VMApp = 1;
            dsGiaoDich = new ArrayList<>();
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Response envelope with a code, a message and a ChiTietGiaoDich result; both classes are
     * inner classes, so building them in code requires this activity as outer instance.
     */
    public class ChiTietGiaoDichObject {
        public int msgCode;
        public String msgContent;
        public ChiTietGiaoDich result;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public class ChiTietGiaoDich {
        public String maGiaoDich;
        public int funcId;
        public String noiDungHienThi;
        public long thoiGianLap;
        public String userLap;
        public String nameLap;
        public String nameDuyet;
        public String userDuyet;
        public long thoiGianDuyet;
        public String lyDoDuyetThatBai;
        public int trangThai;
        public double soTien;
        public String fullInput;
        public long thoiGianHetHan;
        public String companyCode;
        public int fee;
        public long thoiGianHuy;


        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public class GiaoDichDuyetChuyenVi {
        public String token;
        public String fromAcc;
        public String toAcc;
        public double amount;
        public int type;
        public double feeAmount;
        public String transDesc;
        public String OtpConfirm;
        public int typeAuthenticate;
        public long transTime;
        public int appId;
        public String companyCode;


        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public class GiaoDichDuyetGuiTienThe {
        public String id;
        public String cardNumber;
        public String cardNumberLuuSaoKe;
        public String maNganHang;
        public int maGiaoDich;
        public String content;
        public String token;
        public double amount;
        public String nameBenefitSaoKe;
        public String nameUsed;
        public long tranTime;
        public String otpConfirm;
        public int typeAuthenticate;
        public int appId;
        public int deviceId;
        public boolean LPB;
        public String companyCode;
        public int funcId;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }


    /**
     * Appends to input rather than replacing it, so callers pass the summary built so far or an
     * empty string. Paragraphs follow in the order phone, subscription type, carrier, amount, fee.
     * sPhi is inserted verbatim and must already be formatted, while soTien goes through
     * TienIch.fomatAmount applied to its String.valueOf text, for example "50000.0".
     */
    public String taoDuLieuThanhToanDienThoai(String input, ThongTinTienDienThoai temp, String sPhi) {
        String output = input;

        output += "<p>" + getString(R.string.phonenumber) + ": <font color=\"#0563B5\">" + temp.soDienThoai + "</font></p>";
        String nhaMang = "";
        // Carrier codes 1 to 5 each map to a fixed name; any other code leaves the name blank, but
        // the carrier paragraph is still written.
        if (temp.nhaMang == 1) {
            nhaMang = "Viettel";
        } else if (temp.nhaMang == 2) {
            nhaMang = "Mobifone";
        } else if (temp.nhaMang == 3) {
            nhaMang = "Vinaphone";
        } else if (temp.nhaMang == 4) {
            nhaMang = "Vietnamobile";
        } else if (temp.nhaMang == 5) {
            nhaMang = "Gmobile";
        }
        String loaiThueBao = "";
        // Subscription types 1 and 2 pick localized labels; any other value writes an empty value.
        if (temp.loaiThueBao == 1) {
            loaiThueBao = getString(R.string.tra_truoc);
        } else if (temp.loaiThueBao == 2) {
            loaiThueBao = getString(R.string.tra_sau);
        }
        output += "<p>" + getString(R.string.loai_thue_bao) + ": <font color=\"#0563B5\">" + loaiThueBao + "</font></p>";

        output += "<p>" + getString(R.string.nha_mang) + ": <font color=\"#0563B5\">" + nhaMang + "</font></p>";
        output += "<p>" + getString(R.string.so_tien_giao_dich) + ": <font color=\"#0563B5\">" + TienIch.fomatAmount(String.valueOf(temp.soTien)) + " đ</font></p>";
        output += "<p>" + getString(R.string.fees_transfer_money) + ": <font color=\"#0563B5\">" + sPhi + " đ</font></p>";
        return output;
    }

    /**
     * Finds the bank whose SMS code matches temp.bankCode, ignoring case, and appends bank name,
     * holder, account number, amount, fee and content to output. Only the first match is used.
     * When no bank matches, the result is an empty string, so whatever output held on entry is
     * dropped as well; a bank whose SMS field is null throws a NullPointerException.
     */
    public String xuLyChuyenTienTaiKhoan(ArrayList<Bank> tempList, String output, final ThongTinChuyenTienDenTaiKhoan temp, final String sPhi) {

        for (int i = 0; i < tempList.size(); i++) {
            final Bank bank = tempList.get(i);
            // Logs every candidate's SMS code through VMLog.e, not just the matching one.
            VMLog.e(TAG, "onComplete : temp.SMS : " + bank.SMS);
            if (bank.SMS.equalsIgnoreCase(temp.bankCode)) {
                output += "<p>" + getString(R.string.label_bank) + ": <font color=\"#0563B5\">" + bank.NAME_VI + "</font></p>";

                try {
                    output += "<p>" + getString(R.string.chu_tai_khoan) + ": <font color=\"#0563B5\">" + temp.nameBenefit + "</font></p>";
                } catch (Exception ex) {
                    output += "<p>" + getString(R.string.chu_tai_khoan) + ": <font color=\"#0563B5\">" + temp.nameBenefit + "</font></p>";
                }

                output += "<p>" + getString(R.string.register_account_link_acc_no) + ": <font color=\"#0563B5\">" + temp.bankAcc + "</font></p>";
                output += "<p>" + getString(R.string.payment_electricity_amount) + ": <font color=\"#0563B5\">" + TienIch.fomatAmount(String.valueOf(temp.amount)) + " đ</font></p>";
                output += "<p>" + getString(R.string.fees_transfer_money) + ": <font color=\"#0563B5\">" + sPhi + " đ</font></p>";
                output += "<p>" + getString(R.string.qrcode_share_email_content) + ": <font color=\"#0563B5\">" + temp.content + "</font></p>";

                return output;
            }
        }

        return "";
    }

    /**
     * Builds the savings-deposit summary from an empty string: bank, amount, term, payout,
     * rollover, depositor, ID number, optional address, then where principal and interest go.
     * maNganHang must be non-null; two codes map to display names, and any other code leaves the
     * bank name empty.
     */
    public String taoDuLieuTietKiem(ObjectGuiTienTietKiem info) {
        String output = "";
        String bankName = "";

        VMLog.e(TAG, "taoDuLieu : info.maNganHang : " + info.maNganHang);

        if (info.maNganHang.equalsIgnoreCase("NAB")) {
            bankName = "NAB - Nam Á";
        } else if (info.maNganHang.equalsIgnoreCase("NCB")) {
            bankName = "NCB - Quốc Dân";
        }

        output = "<p><font color=\"black\">" + getString(R.string.gui_tai_ngan_hang) + ":</font>&nbsp;<font color=\"#0563B5\">" + bankName + "</font></p>";
        output += "<p><font color=\"black\">" + getString(R.string.payment_electricity_amount) + ":</font>&nbsp;<font color=\"#0563B5\">" + TienIch.fomatAmount(String.valueOf(info.soTien)) + " đ</font></p>";

        // Every non-digit character is stripped from the term, and a "D" anywhere in it means
        // days, anything else months. Example: "30D" gives 30 days and "6M" gives 6 months. A term
        // with no digits makes Integer.valueOf throw NumberFormatException.
        if (info.kyHan.contains("D")) {
            int kyHanTemp = Integer.valueOf(info.kyHan.replaceAll("\\D", ""));
            output += "<p><font color=\"black\">" + getString(R.string.deposit_term) + ":</font>&nbsp;<font color=\"#0563B5\">" + kyHanTemp + " " + getString(R.string.label_ngay) + "</font></p>";
        } else {
            int kyHanTemp = Integer.valueOf(info.kyHan.replaceAll("\\D", ""));
            output += "<p><font color=\"black\">" + getString(R.string.deposit_term) + ":</font>&nbsp;<font color=\"#0563B5\">" + kyHanTemp + " " + getString(R.string.label_thang) + "</font></p>";
        }
        // Only kyLinhLai 0 gets the payout-timing line.
        if (info.kyLinhLai == 0) {
            output += "<p><font color=\"black\">" + getString(R.string.linh_lai) + ":</font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.cuoi_ky) + "</font></p>";
        }

        // Values 0, 1 and 2 all write the same rollover text; any other value writes no rollover
        // line.
        if (info.kyLinhLai == 0) {
            output += "<p><font color=\"black\">" + getString(R.string.cach_thuc_quay_vong) + ":</font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.goc_va_lai) + "</font></p>";
        } else if (info.kyLinhLai == 1) {
            output += "<p><font color=\"black\">" + getString(R.string.cach_thuc_quay_vong) + ":</font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.goc_va_lai) + "</font></p>";
        } else if (info.kyLinhLai == 2) {
            output += "<p><font color=\"black\">" + getString(R.string.cach_thuc_quay_vong) + ":</font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.goc_va_lai) + "</font></p>";
        }

        output += "<p><font color=\"black\">" + getString(R.string.ten_nguoi_gui) + ":</font>&nbsp;<font color=\"#0563B5\">" + info.tenNguoiGui + "</font></p>";
        output += "<p><font color=\"black\">" + getString(R.string.so_cmnd_hc_madn) + ":</font>&nbsp;<font color=\"#0563B5\">" + info.soCmt + "</font></p>";
        // Address is optional: when it is null or empty, the whole paragraph is omitted.
        if (info.diaChi != null && !info.diaChi.isEmpty()) {
            output += "<p><font color=\"black\">" + getString(R.string.dia_chi) + ":</font>&nbsp;<font color=\"#0563B5\">" + info.diaChi + "</font></p>";
        }

        // kieuNhanTien picks the destination: 0 shows the id held in DataFinal.accountInfor, 3
        // shows a card label with soTaiKhoan, 1 shows a bank account with holder and number, and
        // any other value shows collection at the counter.
        if (info.kieuNhanTien == 0) {
            String contentBefor = getString(R.string.settings_account).toLowerCase();
            output += "<p><font color=\"black\">" + getString(R.string.nhan_goc_va_lai_ve) + ":</font>&nbsp;<font color=\"#0563B5\"> " + contentBefor + " " + DataFinal.accountInfor.id + "</font></p>";
        } else if (info.kieuNhanTien == 3) {
            output += "<p><font color=\"black\">" + getString(R.string.nhan_goc_va_lai_ve) + ":</font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.register_bank_card_link_card_number) + " " + info.soTaiKhoan + "</font></p>";
        } else if (info.kieuNhanTien == 1) {

            String bank = getString(R.string.register_personal_accBank);
            // maNganHangNhanTien must be non-null here; an unknown code leaves only the generic
            // label.
            if (info.maNganHangNhanTien.equalsIgnoreCase("NAB")) {
                bank += " Nam Á";
            } else if (info.maNganHangNhanTien.equalsIgnoreCase("NCB")) {
                bank += " Quốc Dân";
            }

            output += "<p><font color=\"black\">" + getString(R.string.nhan_goc_va_lai_ve) + ":</font>&nbsp;<font color=\"#0563B5\"> " + bank + "</font></p>";
            output += "<p><font color=\"black\">" + getString(R.string.chu_tai_khoan) + ":</font>&nbsp;<font color=\"#0563B5\"> " + info.tenChuTaiKhoan + "</font></p>";
            output += "<p><font color=\"black\">" + getString(R.string.id_number) + ":</font>&nbsp;<font color=\"#0563B5\"> " + info.soTaiKhoan + "</font></p>";
        } else {
            output += "<p><font color=\"black\">" + getString(R.string.label_nhan) + " " + getString(R.string.goc_va_lai) + ": </font>&nbsp;<font color=\"#0563B5\"> " + getString(R.string.tai_quay_giao_dich) + "</font></p>";
        }
        return output;
    }

    /**
     * Shows cardNumberLuuSaoKe rather than cardNumber, followed by the formatted amount; no fee
     * line is produced.
     */
    public String taoDuLieuGuiTienThe(GiaoDichDuyetGuiTienThe info) {
        String output = "<p>" + getString(R.string.register_bank_card_link_card_number) + ": <font color=\"#0563B5\">" + info.cardNumberLuuSaoKe + "</font></p>";
        output += "<p>" + getString(R.string.payment_electricity_amount) + ": <font color=\"#0563B5\">" + TienIch.fomatAmount(String.valueOf(info.amount)) + " đ</font></p>";
        return output;
    }

    /**
     * Unlike the other builders, the fee arrives as an int and is formatted here with
     * TienIch.fomatAmount, so callers pass the raw number. The output lists source, destination,
     * amount, fee and description, in that order.
     */
    public String taoDuLieuChuyenTienDenVi(GiaoDichDuyetChuyenVi info, int soPhi) {


        String output = "<p>" + getString(R.string.from) + ": <font color=\"#0563B5\">" + info.fromAcc + "</font></p>";
        output += "<p>" + getString(R.string.to) + ": <font color=\"#0563B5\">" + info.toAcc + "</font></p>";
        output += "<p>" + getString(R.string.payment_electricity_amount) + ": <font color=\"#0563B5\">" + TienIch.fomatAmount(String.valueOf(info.amount)) + " đ</font></p>";
        output += "<p>" + getString(R.string.fees_transfer_money) + ": <font color=\"#0563B5\">" + TienIch.fomatAmount(String.valueOf(soPhi)) + " đ</font></p>";
        output += "<p>" + getString(R.string.qrcode_share_email_content) + ": <font color=\"#0563B5\">" + info.transDesc + "</font></p>";
        return output;
    }


}
