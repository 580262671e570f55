/*
 * Maps a JSON object field by field through @SerializedName keys, and every field is nullable, so
 * absent keys stay null after parsing. QrNapViTuBIDV and QrNapViTuNAB share the same msgCode,
 * msgContent and result layout and are parsed from the objects under the qrNapViTuBIDV and
 * qrNapViTuNAB keys. toString, here and in both nested classes, serializes with a default Gson(),
 * which leaves out null fields and does not apply the @Expose marks.
 */
package com.cynelin.vivimass.model

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ObjectTraCuuQR2
{
    @SerializedName("bankCodeMaNapTien")
    @Expose
    var bankCodeMaNapTien: String? = null
    @SerializedName("diaChiNhanHang")
    @Expose
    var diaChiNhanHang: String? = null
    @SerializedName("diaChiNhanHoaDon")
    @Expose
    var diaChiNhanHoaDon: String? = null
    @SerializedName("dienGiaiDonHang")
    @Expose
    var dienGiaiDonHang: String? = null
    @SerializedName("dienGiaiDonHangFull")
    @Expose
    var dienGiaiDonHangFull: String? = null
    @SerializedName("donViNhanHoaDon")
    @Expose
    var donViNhanHoaDon: String? = null
    @SerializedName("emailNhanThongTin")
    @Expose
    var emailNhanThongTin: String? = null
    // Numeric fields use boxed nullable types, so a missing key yields null rather than 0.
    @SerializedName("funcId")
    @Expose
    var funcId: Int? = null
    @SerializedName("hoTenNguoiNhan")
    @Expose
    var hoTenNguoiNhan: String? = null
    @SerializedName("idViNap")
    @Expose
    var idViNap: String? = null
    @SerializedName("maGiaoDich")
    @Expose
    var maGiaoDich: String? = null
    @SerializedName("maNapTien")
    @Expose
    var maNapTien: String? = null
    @SerializedName("maSoThue")
    @Expose
    var maSoThue: String? = null
    @SerializedName("maYeuCauHoanTien")
    @Expose
    var maYeuCauHoanTien: String? = null
    @SerializedName("noiDung")
    @Expose
    var noiDung: String? = null
    @SerializedName("qrNapViTuBIDV")
    @Expose
    var qrNapViTuBIDV: QrNapViTuBIDV? = null
    @SerializedName("qrNapViTuNAB")
    @Expose
    var qrNapViTuNAB: QrNapViTuNAB? = null
    @SerializedName("soDTNguoiNhan")
    @Expose
    var soDTNguoiNhan: String? = null
    @SerializedName("timeCreate")
    @Expose
    var timeCreate: Long? = null
    // Amounts are Double, so a value such as 100000.5 keeps its fraction, and a plain integer in
    // the JSON still parses, as 100000.0.
    @SerializedName("tongTien")
    @Expose
    var tongTien: Double? = null
    @SerializedName("tongTienNhanSauPhi")
    @Expose
    var tongTienNhanSauPhi: Double? = null
    @SerializedName("trangThaiDonHang")
    @Expose
    var trangThaiDonHang: Int? = null
    @SerializedName("typeQR")
    @Expose
    var typeQR: Int? = null
    override fun toString(): String {
        return Gson().toJson(this)
    }

    // Declared nested, not inner, so Gson can build it without an enclosing ObjectTraCuuQR2
    // instance.
    class QrNapViTuBIDV {
        @SerializedName("msgCode")
        @Expose
        var msgCode: Int? = null
        @SerializedName("msgContent")
        @Expose
        var msgContent: String? = null
        @SerializedName("result")
        @Expose
        var result: String? = null
        override fun toString(): String {
            return Gson().toJson(this)
        }
    }


    // Same fields as QrNapViTuBIDV, but a separate type, so changing one class leaves parsing of
    // the other key untouched.
    class QrNapViTuNAB {
        @SerializedName("msgCode")
        @Expose
        var msgCode: Int? = null
        @SerializedName("msgContent")
        @Expose
        var msgContent: String? = null
        @SerializedName("result")
        @Expose
        var result: String? = null
        override fun toString(): String {
            return Gson().toJson(this)
        }
    }
}
