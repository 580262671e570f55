/*
 * Groups the JSON payloads exchanged for VID card and wallet operations: request shapes, response
 * shapes, and the list items nested inside them. Callers create a request object through its
 * no-arg constructor, fill its vars, and call toString to get the JSON body. Each request type
 * fixes an operation number in funcId, and most also send a TBTTId of "1". Response types map
 * server keys through @SerializedName, so Gson can parse a reply into them. The only shared
 * mutable state is the reInitNFC flag in the companion.
 */
package com.cynelin.vivimass.model

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The outer class has no instance members and serves only as a namespace for the nested types and
 * the companion flag, so no instance of it is ever needed.
 */
class VIDObjectModel {

    /**
     * Request with funcId 29 that sends vID, uID, viCynelin, token and checkSumPass. With only vID
     * = "abc" set, toString yields {"funcId":29,"vID":"abc","TBTTId":"1"}, because the default
     * Gson leaves null fields out.
     */
    class ObjectLienKetVID {
        /**
         * funcId is a var whose default comes from the constructor. When Gson builds the object
         * through that no-arg constructor and the JSON has no funcId key, the field stays 29.
         */
        var funcId = 29
        var vID: String? = null
        var uID: String? = null
        var viCynelin: String? = null
        var token: String? = null
        var checkSumPass: String? = null
        /**
         * TBTTId is a String, so it is written as "1" in quotes rather than as the number 1. Its
         * JSON key keeps the capitalised spelling TBTTId.
         */
        var TBTTId = "1"

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Request with funcId 26. It names the account through user and sends neither viCynelin nor
     * checkSumPass, unlike the funcId 29 request.
     */
    class ObjectHuyLienKetVID {
        var funcId = 26
        var vID: String? = null
        var uID: String? = null
        var user: String? = null
        var token: String? = null
        var TBTTId = "1"

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }

    }

    /**
     * Request with funcId 32 that pairs a transaction code with an OTP. It has no TBTTId field, so
     * no TBTTId key appears in its JSON.
     */
    class ObjectConfirmLienKetVID {
        var funcId = 32
        var maGiaoDich: String? = null
        var otp: String? = null

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }

    }

    /**
     * Result shape with no funcId. All three fields are non-null, so a fresh instance prints
     * {"code":0,"message":"","data":""}. A reply missing any of these keys keeps the constructor
     * default.
     */
    class ObjectChamTheResult {
        var code = 0
        var message = ""
        var data = ""

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }

    }

    /**
     * Request with funcId 30 that carries an amount and a free-text noiDung between a VID and a
     * wallet id.
     */
    class ObjectChuyenTienViThe {
        var funcId = 30
        var token: String? = null
        var idVid: String? = null
        var idViCynelin: String? = null
        var noiDung: String? = null
        /**
         * soTien is a Double, and Gson writes it through Double.toString. So 150000.0 is sent as
         * 150000.0, while 10000000.0 is sent as 1.0E7. An unset amount is sent as 0.0.
         */
        var soTien = 0.0

        var TBTTId = "1"

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Request with funcId 31 with the same fields as the funcId 30 request except noiDung.
     */
    class ObjectRutTienTheViLK {
        var funcId = 31
        var token: String? = null
        var idVid: String? = null
        var idViCynelin: String? = null
        var soTien = 0.0
        var TBTTId = "1"

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Lookup request with funcId 36. timeFrom and timeTo default to 0 and are always sent. limit
     * and offset are nullable, so they are left out of the JSON until set.
     */
    class ObjectTraCuuGDTien {
        var funcId = 36
        var idViCynelin: String? = null
        var idVid: String? = null
        var timeFrom = 0L
        var timeTo = 0L
        var limit: Int? = null
        var offset: Int? = null
        var uID: String? = null

        var TBTTId = "1"

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Request with funcId 38 that carries vID, user, token, the new pass, a checkSum and a
     * timeRequest. timeRequest is sent as 0 when left unset.
     */
    class ObjectDoiMatKhauThe {
        var funcId = 38
        var vID: String? = null
        var timeRequest = 0L
        var user: String? = null
        var token: String? = null
        var pass: String? = null
        var checkSum: String? = null

        var TBTTId = "1"

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Request with funcId 54 that has no TBTTId field. uID is non-null with default "", so the key
     * is always present, even as "uID":"" when never assigned.
     */
    class ObjectDoiMatKhauThe2 {
        var funcId = 54
        var uID: String = ""
        var p: String? = null
        var dataCheck: String? = null
        var timeRequest = 0L

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Request with funcId 45. noiDung defaults to "", so it is always sent, while checkSum and uID
     * drop out of the JSON while null.
     */
    class ObjectTruTienThe {
        var funcId = 45
        var idViCynelin: String? = null
        var soTien = 0.0
        var noiDung: String = ""
        var checkSum: String? = null
        var uID: String? = null

        var TBTTId = "1"

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Request with funcId 53. amount is an Int, so it is sent as a whole number without a decimal
     * point, unlike the Double soTien of the funcId 30, 31 and 45 requests.
     */
    class ObjectVIDToCard {
        var funcId = 53
        var uID: String? = null
        var cardNumber: String? = null
        var amount: Int = 0
        var timeRequest = 0L
        var dataCheck: String? = null

        var TBTTId = "1"

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Request with funcId 49. bankCode and amount are non-null Ints, so an unset value is sent as
     * 0 rather than left out.
     */
    class ObjectVIDToBankNumber {
        var funcId = 49
        var uID: String? = null
        var bankCode: Int = 0
        var bankNumber: String? = null
        var amount: Int = 0
        var timeRequest = 0L
        var dataCheck: String? = null

        var TBTTId = "1"

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Request with funcId 51 that carries a transaction code, a timeRequest and dataCheck.
     */
    class ObjectVIDCormfimPass {
        var funcId = 51
        var maGiaoDich: String? = null
        var timeRequest = 0L
        var dataCheck: String? = null

        var TBTTId = "1"

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    class ObjectDoiHanMucChamThe {
        var funcId = 55
        var dataCheck: String? = null
        var timeRequest = 0L
        var uID: String? = null
        var dsHanMuc = ArrayList<ObjectTheLienKet>()

        var TBTTId = "1"

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    class ObjectTheLienKet {
        @Expose
        @SerializedName("idVid")
        var idVid: String? = null

        @Expose
        @SerializedName("total")
        var total: Int? = null

        @Expose
        @SerializedName("timeCreate")
        var timeCreate: Int? = null

        @Expose
        @SerializedName("trangThai")
        var trangThai: Long? = null

        /**
         * The key is "LinkStatus" with a capital L. A JSON object that spells it linkStatus leaves
         * this property null on parsing.
         */
        @Expose
        @SerializedName("LinkStatus")
        var linkStatus: Boolean? = null

        @Expose
        @SerializedName("cksTotal")
        var cksTotal: String? = null

        @Expose
        @SerializedName("hanMuc")
        var hanMuc: Int? = null

        @Expose
        @SerializedName("hanMucMatKhau")
        var hanMucMatKhau: Int? = null

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
        // Getter call of HuyLienKetVIDFragment; the JVM name keeps it apart from the property's own.
        @JvmName("getIdVidK") fun getIdVid() = idVid
    }

    /**
     * Request with funcId 44 that sends user, session, checkSum, timeRequest and deviceId.
     */
    class ObjectHoiTheLKVoiVi {
        var funcId = 44
        var user: String? = null
        var session: String? = null
        var checkSum: String? = null
        var timeRequest = 0L
        var deviceId: String? = null

        var TBTTId = "1"

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
        // Accessor calls of HuyLienKetVIDFragment; the JVM names keep them apart from the properties' own.
        @JvmName("setDeviceIdK") fun setDeviceId(v: String?) { deviceId = v }
        /**
         * Each of these setters only assigns the matching property. Calling it has the same effect
         * as setting that property directly.
         */
        @JvmName("setUserK") fun setUser(v: String?) { user = v }
        @JvmName("setSessionK") fun setSession(v: String?) { session = v }
        @JvmName("setTimeRequestK") fun setTimeRequest(v: Long) { timeRequest = v }
        @JvmName("setCheckSumK") fun setCheckSum(v: String?) { checkSum = v }
        /**
         * Returns the current TBTTId, which is "1" unless a caller reassigned it.
         */
        @JvmName("getTBTTIdK") fun getTBTTId() = TBTTId
    }

    /**
     * Item shape for listThucHien in ObjectResultHoiCongViec, with every server field nullable so
     * that absent keys parse as null.
     */
    class ObjectThucHien {
        @Expose
        @SerializedName("uID")
        var uID: String? = null

        @Expose
        @SerializedName("funcId")
        var funcId: Int? = null

        @Expose
        @SerializedName("idVid")
        var idVid: String? = null

        @Expose
        @SerializedName("data")
        var data: String? = null

        @Expose
        @SerializedName("codeCMD")
        var codeCMD: String? = null

        @Expose
        @SerializedName("appNumber")
        var appNumber: Int? = null

        @Expose
        @SerializedName("fileNumber")
        var fileNumber: Int? = null

        @Expose
        @SerializedName("key")
        var key: String? = null

        @Expose
        @SerializedName("idConfirm")
        var idConfirm: String? = null

        @Expose
        @SerializedName("status")
        var status: Int? = null

        @Expose
        @SerializedName("offset")
        var offset: Int? = null
        var isDone = false
        var writeSuccess = false

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Request with funcId 35 and version 1. It carries four cks values alongside checkSum,
     * checkData and checkDataKey, plus a money amount and text.
     */
    class ObjectHoiCongViecVID {
        var funcId = 35
        var version = 1
        var user: String? = null
        var session: String? = null
        var checkSum: String? = null
        var cks1: String? = null
        var cks2: String? = null
        var cks3: String? = null
        var cks4: String? = null
        var deviceId: String? = null
        /**
         * money is a non-null Int, so it is sent as 0 when unset.
         */
        var money = 0
        var text: String? = null
        var uID: String? = null

        var timeRequest = 0L
        var checkData: String? = null
        var checkDataKey: String? = null

        var TBTTId = "1"

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Response shape parsed from the funcId 35 reply. Most fields are nullable wrappers, so a
     * missing key reads as null. The few non-null fields keep their constructor defaults instead.
     */
    class ObjectResultHoiCongViec {
        @Expose
        @SerializedName("hanMuc")
        var hanMuc: Long? = null

        @Expose
        @SerializedName("timeCreate")
        var timeCreate: Long? = null

        @Expose
        @SerializedName("iSave")
        var iSave: String? = null

        @Expose
        @SerializedName("maDvVaCaNhan")
        var maDvVaCaNhan: String? = null

        @Expose
        @SerializedName("timeMaDvVaCaNhan")
        var timeMaDvVaCaNhan: Long? = null

        @Expose
        @SerializedName("tk")
        var tk: String? = null

        @Expose
        @SerializedName("uID")
        var uID: String? = null

        var secssion: String? = null

        @Expose
        @SerializedName("idVid")
        var idVid: String? = null

        @Expose
        @SerializedName("soCanCuoc")
        var soCanCuoc: String? = null

        @Expose
        @SerializedName("ngayCapCCCD")
        var ngayCapCCCD: String? = null

        @Expose
        @SerializedName("diaChi")
        var diaChi: String? = null

        @Expose
        @SerializedName("maDien")
        var maDien: String? = null

        @Expose
        @SerializedName("dienThoai")
        var dienThoai: String? = null

        @Expose
        @SerializedName("hoTen")
        var hoTen: String? = null

        var email: String? = null

        @Expose
        @SerializedName("ngaySinh")
        var ngaySinh: String? = null

        @Expose
        @SerializedName("gioiTinh")
        var gioiTinh: String? = null

        @Expose
        @SerializedName("total")
        var total: Long? = null

        @Expose
        @SerializedName("timeRequest")
        var timeRequest: Long? = null

        @Expose
        @SerializedName("cksTotal")
        var cksTotal: String? = null

        @Expose
        @SerializedName("tenDoanhNghiep")
        var tenDoanhNghiep: String? = null

        @Expose
        @SerializedName("maSoThue")
        var maSoThue: String? = null

        @Expose
        @SerializedName("timeMST")
        var timeMST: Long? = null

        @Expose
        @SerializedName("valueLogNormal")
        var valueLogNormal: String? = null

        @Expose
        @SerializedName("timeLogNormal")
        var timeLogNormal: Long? = null

        @Expose
        @SerializedName("valueLogMoney")
        var valueLogMoney: String? = null

        @Expose
        @SerializedName("timeLogMoney")
        var timeLogMoney: Long? = null

        @Expose
        @SerializedName("valueData1")
        var valueData1: String? = null

        @Expose
        @SerializedName("timeData1")
        var timeData1: Long? = null

        @Expose
        @SerializedName("valueData2")
        var valueData2: String? = null

        @Expose
        @SerializedName("timeData2")
        var timeData2: Long? = null

        @Expose
        @SerializedName("timeValue")
        var timeValue: Long? = null

        @Expose
        @SerializedName("trangThai")
        var trangThai: Int? = null

        @Expose
        @SerializedName("timeLimit")
        var timeLimit: Long? = null

        /**
         * This property is a primitive Int. A reply that lacks the key or sends null leaves it at
         * 0, and a caller cannot tell that apart from a real 0.
         */
        @Expose
        @SerializedName("maNhaCungCapDienThoaiTraSau")
        var maNhaCungCapDienThoaiTraSau : Int = 0

        @Expose
        @SerializedName("maNuoc")
        var maNuoc : String? = null

        @Expose
        @SerializedName("cksf1f3")
        var cksf1f3: String? = null

        @Expose
        @SerializedName("timeP")
        var timeP: Long? = null

        @SerializedName("soTheBHYT")
        @Expose
        var soTheBHYT: String? = null


        @Expose
        @SerializedName("diaChiDoanhNghiep")
        var diaChiDoanhNghiep: String? = null

        @Expose
        @SerializedName("quocTich")
        var quocTich: String? = null

        /**
         * listThucHien is nullable with no default list. A reply without the key gives null here
         * rather than an empty list.
         */
        @Expose
        @SerializedName("listThucHien")
        var listThucHien: List<ObjectThucHien>? = null

        @Expose
        @SerializedName("LinkStatus")
        var linkStatus: Boolean? = null

        /**
         * These image fields, together with avatar and linkQR, carry no annotations. They map to
         * JSON keys that equal their property names.
         */
        var anhDaiDien: String? = null
        var anhCMNDMatTruoc: String? = null
        var anhCMNDMatSau: String? = null
        var anhBHYTe: String? = null
        var avatar: String? = null

        var linkQR: String? = null

        /**
         * Defaults to 0 rather than null. A missing key therefore reads as 0, though an explicit
         * JSON null still sets it to null because the field is a boxed Long.
         */
        @SerializedName("hanMucMatKhau")
        @Expose
        var hanMucMatKhau : Long? = 0 // hạn mức thẻ gắn mk

        /**
         * timeResponse and both lists are set by the constructor. A reply without these keys
         * leaves 0 and empty ArrayLists in place.
         */
        var timeResponse = 0L
        var dsChoThanhToan = ArrayList<DsChoThanhToan>()
        var dsThongBao = ArrayList<DsThongBao>()

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }

        // Getter calls of ThongTinTheVIDDialog; the JVM names keep them apart from the properties' own
        // getters that Java calls.
        @JvmName("getDiaChiK") fun getDiaChi() = diaChi
        @JvmName("getDiaChiDoanhNghiepK") fun getDiaChiDoanhNghiep() = diaChiDoanhNghiep
        @JvmName("getDienThoaiK") fun getDienThoai() = dienThoai
        /**
         * Returns the list instance held by the property itself, not a copy. Changes made through
         * it therefore change this object.
         */
        @JvmName("getDsChoThanhToanK") fun getDsChoThanhToan() = dsChoThanhToan
        @JvmName("getDsThongBaoK") fun getDsThongBao() = dsThongBao
        @JvmName("getEmailK") fun getEmail() = email
        @JvmName("getGioiTinhK") fun getGioiTinh() = gioiTinh
        @JvmName("getHanMucMatKhauK") fun getHanMucMatKhau() = hanMucMatKhau
        @JvmName("getHoTenK") fun getHoTen() = hoTen
        @JvmName("getIdVidK") fun getIdVid() = idVid
        @JvmName("getMaDienK") fun getMaDien() = maDien
        @JvmName("getMaDvVaCaNhanK") fun getMaDvVaCaNhan() = maDvVaCaNhan
        @JvmName("getMaNhaCungCapDienThoaiTraSauK") fun getMaNhaCungCapDienThoaiTraSau() = maNhaCungCapDienThoaiTraSau
        @JvmName("getMaNuocK") fun getMaNuoc() = maNuoc
        @JvmName("getMaSoThueK") fun getMaSoThue() = maSoThue
        @JvmName("getNgayCapCCCDK") fun getNgayCapCCCD() = ngayCapCCCD
        @JvmName("getNgaySinhK") fun getNgaySinh() = ngaySinh
        @JvmName("getQuocTichK") fun getQuocTich() = quocTich
        @JvmName("getSoCanCuocK") fun getSoCanCuoc() = soCanCuoc
        @JvmName("getSoTheBHYTK") fun getSoTheBHYT() = soTheBHYT
        @JvmName("getTenDoanhNghiepK") fun getTenDoanhNghiep() = tenDoanhNghiep
        @JvmName("getTkK") fun getTk() = tk
        @JvmName("getTotalK") fun getTotal() = total
        @JvmName("getUIDK") fun getUID() = uID
        @JvmName("getValueLogMoneyK") fun getValueLogMoney() = valueLogMoney
    }

    /**
     * Item shape for dsChoThanhToan, with the payment fields (paymentCode, contentQR, maQR,
     * linkQR) that DsThongBao lacks.
     */
    class DsChoThanhToan {
        @Expose
        @SerializedName("deviceId")
        var deviceId: Int? = null

        @Expose
        @SerializedName("content")
        var content: String? = null

        @Expose
        @SerializedName("mcId")
        var mcId: String? = null

        @Expose
        @SerializedName("mcName")
        var mcName: String? = null

        @Expose
        @SerializedName("fee")
        var fee: Int? = null

        @Expose
        @SerializedName("status")
        var status: Int? = null

        @Expose
        @SerializedName("paymentCode")
        var paymentCode: String? = null

        @Expose
        @SerializedName("transId")
        var transId: String? = null

        @Expose
        @SerializedName("subCode")
        var subCode: String? = null
        @Expose
        @SerializedName("money")
        var money: Int? = null

        @Expose
        @SerializedName("timeCreate")
        var timeCreate: Long? = null

        @Expose
        @SerializedName("typePay")
        var typePay: Int? = null

        @Expose
        @SerializedName("moneyBack")
        var moneyBack: Int? = null

        @Expose
        @SerializedName("timeBack")
        var timeBack: Long? = null

        @Expose
        @SerializedName("timeFrom")
        var timeFrom: Long? = null

        @Expose
        @SerializedName("timeTo")
        var timeTo: Long? = null

        @Expose
        @SerializedName("contentQR")
        var contentQR: String? = null

        @Expose
        @SerializedName("maQR")
        var maQR: String? = null

        @Expose
        @SerializedName("linkQR")
        var linkQR: String? = null

        @Expose
        @SerializedName("timeEnd")
        var timeEnd: Long? = null

        @Expose
        @SerializedName("offset")
        var offset: Int? = null

        @Expose
        @SerializedName("limit")
        var limit: Int? = null

        @Expose
        @SerializedName("doiTuongGuiYC")
        var doiTuongGuiYC: Int? = null

        @Expose
        @SerializedName("funcId")
        var funcId: Int? = null

        /**
         * check is not annotated and starts false. It is written to JSON as "check" by toString
         * and is filled from a "check" key if a reply has one.
         */
        var check = false

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Item shape for dsThongBao. It shares most keys with DsChoThanhToan, drops the payment and QR
     * fields, and adds checkSum and maLinhVucCuaMC.
     */
    class DsThongBao {
        @Expose
        @SerializedName("deviceId")
        var deviceId: Int? = null

        @Expose
        @SerializedName("content")
        var content: String? = null

        @Expose
        @SerializedName("mcId")
        var mcId: String? = null

        @Expose
        @SerializedName("mcName")
        var mcName: String? = null

        @Expose
        @SerializedName("fee")
        var fee: Int? = null

        @Expose
        @SerializedName("status")
        var status: Int? = null

        @Expose
        @SerializedName("subCode")
        var subCode: String? = null

        @Expose
        @SerializedName("money")
        var money: Int? = null

        @Expose
        @SerializedName("timeCreate")
        var timeCreate: Long? = null

        @Expose
        @SerializedName("typePay")
        var typePay: Int? = null

        @Expose
        @SerializedName("moneyBack")
        var moneyBack: Int? = null

        @Expose
        @SerializedName("checkSum")
        var checkSum: String? = null

        @Expose
        @SerializedName("timeBack")
        var timeBack: Long? = null

        @Expose
        @SerializedName("timeFrom")
        var timeFrom: Long? = null

        @Expose
        @SerializedName("transId")
        var transId: String? = null

        @Expose
        @SerializedName("timeEnd")
        var timeEnd: Long? = null

        @Expose
        @SerializedName("timeTo")
        var timeTo: Long? = null

        @Expose
        @SerializedName("offset")
        var offset: Int? = null

        @Expose
        @SerializedName("limit")
        var limit: Int? = null

        @Expose
        @SerializedName("maLinhVucCuaMC")
        var maLinhVucCuaMC: Int? = null

        @Expose
        @SerializedName("doiTuongGuiYC")
        var doiTuongGuiYC: Int? = null

        @Expose
        @SerializedName("funcId")
        var funcId: Int? = null

        var check = false

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Request with funcId 42 that reports a trangThai and timeConfirm for a given maGiaoDich.
     * trangThai is sent as 0 when left unset.
     */
    class ObjectCapNhatCongViecVID {
        var funcId = 42
        var deviceId: String? = null
        var trangThai = 0
        var checkSum: String? = null
        var timeConfirm = 0L
        var maGiaoDich: String? = null

        var TBTTId = "1"

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Transaction record shape. timeConfirm is an Int while timeCreate is a Long, so a confirm
     * time above 2147483647 cannot be parsed into this field.
     */
    class ObjectGiaoDichTaiChinh {
        @Expose
        @SerializedName("idViCynelin")
        var idViCynelin: String? = null

        @Expose
        @SerializedName("trangThai")
        var trangThai: Int? = null

        @Expose
        @SerializedName("funcRequest")
        var funcRequest: Int? = null

        @Expose
        @SerializedName("cs")
        var cs: String? = null

        @Expose
        @SerializedName("timeConfirm")
        var timeConfirm: Int? = null

        @Expose
        @SerializedName("maGiaoDich")
        var maGiaoDich: String? = null

        @Expose
        @SerializedName("number")
        var number: Double? = null

        @Expose
        @SerializedName("moTaXuLy")
        var moTaXuLy: String? = null

        @Expose
        @SerializedName("idVid")
        var idVid: String? = null

        @Expose
        @SerializedName("timeCreate")
        var timeCreate: Long? = null

        @Expose
        @SerializedName("offset")
        var offset: Int? = null

        @Expose
        @SerializedName("totalPre")
        var totalPre: Double? = null

        @Expose
        @SerializedName("totalFi")
        var totalFi: Double? = null

        @Expose
        @SerializedName("limit")
        var limit: Int? = null

        @Expose
        @SerializedName("trangThaiXuLy")
        var trangThaiXuLy: Int? = null

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Lookup request with the same funcId 36 and fields as ObjectTraCuuGDTien, plus checksumPass.
     */
    class ObjectTraCuuGiaoDichTienCuaThe {
        var funcId = 36
        var idViCynelin: String? = null
        var idVid: String? = null
        var timeFrom = 0L
        var timeTo = 0L
        var limit: Int? = null
        var offset: Int? = null
        var uID: String? = null
        /**
         * The key is spelled checksumPass with a lowercase s, unlike the checkSumPass key sent by
         * the funcId 29 request.
         */
        var checksumPass: String? = null

        var TBTTId = "1"

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Request with funcId 48 and no TBTTId field. dsHanMuc is sent as an array of
     * ObjectInputHanMucThe, which is [] when the list is empty.
     */
    class ObjectDoiHanMucLienKet {
        var funcId = 48
        var checkData: String? = null
        var token: String? = null
        var user: String? = null
        var dsHanMuc = ArrayList<ObjectInputHanMucThe>()

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Limit item with non-null Int limits, so an entry built without setting them sends hanMuc 0
     * and hanMucMatKhau 0.
     */
    class ObjectInputHanMucThe {
        var vID: String? = null
        var hanMuc: Int = 0
        var hanMucMatKhau: Int = 0

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }

    }

    /**
     * List request with funcId 29, the same number as ObjectLienKetVID. offset and limit are
     * always sent, 0 when unset, and the user id key is uId, not uID.
     */
    class ObjectLayDsTinNhanVID {
        var funcId = 29
        var offset: Int = 0
        var limit: Int = 0
        var uId: String ?= null

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * List request with funcId 31, the same number as ObjectRutTienTheViLK. It adds vId and
     * checkSumPassVid to the paging fields.
     */
    class ObjectLayDsChoThanhToan {
        var funcId = 31
        var offset: Int = 0
        var limit: Int = 0
        var uId: String ?= null
        var vId: String? = null
        var checkSumPassVid: String? = null

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Plain code and name pair. Both are omitted from toString output while null.
     */
    class ObjectCountry {
        var code: String? = null
        var name: String? = null

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Request with funcId 530 that carries the device identifiers, the os and version numbers, and
     * two checksums.
     */
    class ObjectPushTDN {
        var funcId = 530
        var uuId: String? = null
        var deviceId: String? = null
        var checkSumPass: String? = null
        var os = 1 // 1: android
        var ver = 0 // phiên bản app
        /**
         * checkSum defaults to "" instead of null, so the key is always present in the JSON, even
         * before a value is assigned.
         */
        var checkSum = ""

        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * Request with funcId 57 that carries card-holder details under keys largely matching
     * ObjectResultHoiCongViec. The company fields use different keys here: tenCty, MST and
     * diaChiCty.
     */
    class ObjectDoiThongTinThe {
        var funcId = 57
        var tk: String? = null
        var tenCty: String? = null
        var MST: String? = null
        var dienThoai: String? = null
        var diaChiCty: String? = null
        var vId: String? = null
        var uId: String? = null
        var checkSumPass: String? = null
        var hoTen: String? = null
        var ngaySinh: String? = null
        var gioiTinh: String? = null
        var email: String? = null
        var maDvVaCaNhan: String? = null
        var soCanCuoc: String? = null
        var ngayCapCCCD: String? = null
        var diaChi: String? = null
        var maDien: String? = null
        var checkSum: String? = null
        var maNuoc: String? = null
        var quocTich: String? = null

        var soTheBHYT: String? = null

        var anhDaiDien: String? = null
        var anhCMNDMatTruoc: String? = null
        var anhCMNDMatSau: String? = null
        var anhBHYTe: String? = null
        /**
         * A non-null Int that is sent as 0 when the caller does not set it.
         */
        var maNhaCungCapDienThoaiTraSau : Int = 0


        override fun toString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }
    }

    /**
     * reInitNFC lives on the companion, so it is a single value shared by every caller in the
     * process and starts false. Gson skips it because it is static and not a field of any payload.
     */
    companion object {
        var reInitNFC = false
    }


}
