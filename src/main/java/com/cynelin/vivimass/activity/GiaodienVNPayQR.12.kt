package com.cynelin.vivimass.activity

import com.google.gson.Gson
import com.cynelin.vivimass.base.BaseActivity

class GiaodienVNPayQR : BaseActivity() {

    // QR được cấu trúc ở đây
    class ObjectQRYTeDong {
        var phienBan: String? = null
        var phuongThucKhoiTao: String? = null
        var phanLoaiQR: String? = null
        var thongTinDinhDanh: String? = null
        var maDanhMucDVCNTT: String? = null
        var maTienTe: String? = null
        /**
         * Non-null with a 0.0 default, so an amount that is never set is sent as 0.0 rather than
         * left out.
         */
        var soTienGiaoDich: Double = 0.0
        var maQuocGia: String? = null
        var tenDVCNTT: String? = null
        var thanhPho: String? = null
        var maBuuDien: String? = null
        var maDaiLy: String? = null
        var loaiHinhThanhToan: Int = 1
        var timeEdit: Long = 0
        var timeCreate: Long = 0
        var thongTinBoSung: String? = null
        var crc: String? = null
        var thongTinChongLamGia: String? = null
        var chiTiet: QRAddtionalQRYTE? = null
        /**
         * This field's type is an inner class, so filling it needs a GiaodienVNPayQR instance,
         * even though ObjectQRYTeDong itself does not.
         */
        var itemThongTinHienThiQRYTeDong: ItemThongTinHienThiQRYTeDong? = null
        /**
         * Gson leaves null fields out of the JSON, while numeric fields with defaults are always
         * written; chiTiet and the display item are written as nested objects.
         */
        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }
    class QRAddtionalQRYTE {
        // Số hóa đơn
        var soHoaDon: String? = null

        // Mã điểm thu
        var maDiemThu: String? = null
        // Tên điểm thu
        var tenDiemThu: String? = null
        // Nội dung thanh toán
        var noiDungThanhToan: String? = null
        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }
    // Tạo để di chuyển – truyền dữ liệu
    inner class ItemThongTinHienThiQRYTeDong {
        // Tên phiếu
        var tenPhieu: String? = null

        // Tên bệnh viện để hiển thị
        var tenBenhVien: String? = null

        // Tên khoa phòng khám để hiển thị
        var tenKhoaPhongKham: String? = null

        // Mã bệnh nhân
        var maBenhNhan: String? = null

        var noiDung: String? = null

        var maThanhToan: String? = null

        // Link QR
        var linkQR: String? = null

        // Số tiền
        var soTien: Double = 0.0

        // Thông tin hoàn trả
        var moTaThongTinHoanTien: String? = null

        var tenBenhNhan: String? = null
        var namSinh: Int? = null
        var gioiTinh: String? = null
        /**
         * Nullable but starts at 0, so it stays in the JSON until it is set to null.
         */
        var trangThai: Int? =
            0




        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    // Tạo cấu trúc hứng dữ liệu khi thanh toán
    class ObjectThanhToanQRDong {
        var token: String? = null
        var otpConfirm: String? = null
        var typeAuthenticate: Int? = null
        var appId: Int? = null
        // Mặc định đây là app Cynelin gọi
        var VMApp: Int = 1
        var user: String? = null
        var noiDung: String? = null

        // Số tiền
        var soTienThanhToan: Double = 0.0

        // Số hóa đơn
        var soHoaDon: String? = null

        override fun toString(): String {
            val gson = Gson()
        return gson.toJson(this)
        }
    }



    /**
     * Inner class, so every instance is bound to an enclosing GiaodienVNPayQR.
     */
    inner class QRViVi {
        var maGiaoDich: String? = null
        var idVi: String? = null
        var linkQR: String? = null
        var thoiGian: Long = 0L
        var nameAlias: String? = null
        var avatar: String? = null
        var hienThiNoiDungThanhToanQR: Int = 0

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    inner class ObjectThanhToanQRViVi {
        var idViThanhToan: String? = null
        var token: String? = null
        var otpConfirm: String? = null
        /**
         * Plain Int with a 0 default, so it is always serialized, unlike the nullable
         * typeAuthenticate and appId in ObjectThanhToanQRDong.
         */
        var typeAuthenticate: Int = 0
        var appId: Int = 0
        // Mặc định đây là app Cynelin gọi
        var VMApp: Int = 1
        var maQRViThanhToan: String? = null
        // Số tiền giao dich
        var soTien: Double = 0.0
        var giauViChuyen: Int = 0
        var noiDung: String? = null

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    private var linkQR: String? = null


}
