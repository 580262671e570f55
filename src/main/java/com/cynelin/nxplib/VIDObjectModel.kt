/*
 * Groups plain mutable data classes inside VIDObjectModel, which itself holds no state except a
 * companion flag. ObjectThucHien and ObjectChamTheResult render themselves as JSON through Gson in
 * toString. Every other class except ObjectInputHanMucThe starts with a fixed funcId default, and
 * most also start with TBTTId set to the string "1", so callers only fill the remaining fields.
 * ObjectDoiHanMucLienKet nests a list of ObjectInputHanMucThe entries. The companion flag
 * reInitNFC is the one value shared across all instances.
 */
package com.cynelin.nxplib

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class VIDObjectModel {

    class ObjectThucHien {
        @Expose
        @SerializedName("data")
        var data: String? = null
        @Expose
        @SerializedName("codeCMD")
        var codeCMD: String? = null
        @Expose
        @SerializedName("idConfirm")
        var idConfirm: String? = null
        @Expose
        @SerializedName("status")
        var status: Int? = null
        @Expose
        @SerializedName("idVid")
        var idVid: String? = null
        @Expose
        @SerializedName("offset")
        var offset: Int? = null
        @Expose
        @SerializedName("fileNumber")
        var fileNumber: Int? = null
        @Expose
        @SerializedName("key")
        var key: String? = null
        @Expose
        @SerializedName("funcId")
        var funcId: Int? = null
        @Expose
        @SerializedName("uID")
        var uID: String? = null
        @Expose
        @SerializedName("appNumber")
        var appNumber: Int? = null

        var isDone = false
        var writeSuccess = false

        override fun toString(): String {
            // A default Gson omits null properties, so an instance with only codeCMD set prints
            // just codeCMD, isDone and writeSuccess.
            return Gson().toJson(this)
        }
    }

    /**
     * Every field starts non-null (code 0, empty strings), so a fresh instance prints all five
     * keys through the default Gson.
     */
    class ObjectChamTheResult {
        var code: Int = 0
        var message = ""
        var data = ""
        var codeCMD: String? = ""
        var seriThe: String? = ""

        fun confirmCode(): String {
            // The nullable parts go through the string template unchanged: codeCMD "A" and seriThe
            // "B" give "42_A-B", while null for both gives "42_null-null".
            return "42_${codeCMD}-${seriThe}"
        }

        override fun toString(): String {
            return Gson().toJson(this)
        }
    }

    class ObjectLienKetVID {
        /**
         * funcId and TBTTId are defaults, not constants, so a caller can overwrite them before the
         * object is used.
         */
        var funcId = 29
        var token: String? = null
        var uID: String? = null
        var vID: String? = null
        var viCynelin: String? = null
        var TBTTId = "1"
    }

    class ObjectConfirmLienKetVID {
        var funcId = 32
        var maGiaoDich: String? = null
        var otp: String? = null
    }

    class ObjectHuyLienKetVID {
        var funcId = 26
        var token: String? = null
        var uID: String? = null
        var user: String? = null
        var vID: String? = null
        var TBTTId = "1"
    }

    class ObjectChuyenTienViThe {
        var funcId = 30
        var idVid: String? = null
        var idViCynelin: String? = null
        /**
         * soTien is a Double, so a whole amount such as 5 is held as 5.0.
         */
        var soTien = 0.0
        var noiDung: String? = null
        var token: String? = null
        var TBTTId = "1"
    }

    class ObjectRutTienTheViLK {
        var funcId = 31
        var idVid: String? = null
        var idViCynelin: String? = null
        var soTien = 0.0
        var token: String? = null
        var TBTTId = "1"

    }

    class ObjectTraCuuGDTien {
        var funcId = 36
        var uID: String? = null
        /**
         * limit and offset are nullable Ints, so leaving them unset differs from setting 0. By
         * contrast, timeFrom and timeTo always hold a Long, 0 by default.
         */
        var limit: Int? = null
        var offset: Int? = null
        var timeFrom = 0L
        var timeTo = 0L
        var idVid: String? = null
        var idViCynelin: String? = null
        var TBTTId = "1"
    }

    class ObjectDoiMatKhauThe {
        var checkSum: String? = null
        var funcId = 38
        var pass: String? = null
        var timeRequest = 0L
        var token: String? = null
        var user: String? = null
        var vID: String? = null
        var TBTTId = "1"
    }

    class ObjectDoiMatKhauThe2 {
        var funcId = 54
        var dataCheck: String? = null
        var p: String? = null
        var timeRequest = 0L
        /**
         * uID defaults to an empty string rather than null, unlike the nullable ids in the other
         * classes.
         */
        var uID = ""
    }

    class ObjectTruTienThe {
        var funcId = 45
        var checkSum: String? = null
        var idViCynelin: String? = null
        var noiDung = ""
        var soTien = 0.0
        var uID: String? = null
        var TBTTId = "1"
    }

    class ObjectVIDToCard {
        var funcId = 53
        var amount = 0
        var cardNumber: String? = null
        var dataCheck: String? = null
        var timeRequest = 0L
        var uID: String? = null
        var TBTTId = "1"
    }

    class ObjectVIDToBankNumber {
        var funcId = 49
        var amount = 0
        var bankCode = 0
        var bankNumber: String? = null
        var dataCheck: String? = null
        var timeRequest = 0L
        var uID: String? = null
        var TBTTId = "1"
    }

    class ObjectVIDCormfimPass {
        var funcId = 51
        var dataCheck: String? = null
        var maGiaoDich: String? = null
        var timeRequest = 0L
        var TBTTId = "1"
    }

    class ObjectHoiTheLKVoiVi {
        var funcId = 44
        var checkSum: String? = null
        var deviceId: String? = null
        var session: String? = null
        var timeRequest = 0L
        var user: String? = null
        var TBTTId = "1"
    }

    class ObjectHoiCongViecVID {
        var funcId = 35
        var checkData: String? = null
        var checkSum: String? = null
        var deviceId: String? = null
        var money = 0
        var session: String? = null
        var timeRequest = 0L
        var uID: String? = null
        var user: String? = null
        var TBTTId = "1"
    }

    class ObjectCapNhatCongViecVID {
        var funcId = 42
        var checkSum: String? = null
        var deviceId: String? = null
        var maGiaoDich: String? = null
        var timeConfirm = 0L
        var trangThai = 0
        var TBTTId = "1"
    }

    class ObjectTraCuuGiaoDichTienCuaThe {
        /**
         * This class uses the same funcId default, 36, as ObjectTraCuuGDTien, but also has
         * checksumPass and lacks nothing that the other class has.
         */
        var funcId = 36
        var checksumPass: String? = null
        var idViCynelin: String? = null
        var idVid: String? = null
        var limit: Int? = null
        var offset: Int? = null
        var timeFrom = 0L
        var timeTo = 0L
        var uID: String? = null
        var TBTTId = "1"
    }

    class ObjectDoiHanMucLienKet {
        var funcId = 48
        var checkData: String? = null
        var token: String? = null
        var user: String? = null
        /**
         * The list starts empty rather than null, so entries can be added straight away without a
         * null check.
         */
        var dsHanMuc = ArrayList<ObjectInputHanMucThe>()
    }

    class ObjectInputHanMucThe {
        var vID: String? = null
        /**
         * hanMuc and hanMucMatKhau are non-null Ints that default to 0.
         */
        var hanMuc = 0
        var hanMucMatKhau = 0
    }

    companion object {
        /**
         * This single value is shared process-wide and can be read or reset from anywhere without
         * an instance of VIDObjectModel.
         */
        var reInitNFC = false
    }

}
