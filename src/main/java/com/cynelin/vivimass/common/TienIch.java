/*
 * Static helpers and shared constants used across the Android app. The helpers persist primitives
 * in one SharedPreferences file, format money amounts and dates, and turn an amount into words
 * through two lookup maps. They also queue downloads with DownloadManager, check network, Wi-Fi,
 * NFC and fingerprint state, DES-encrypt or decrypt payloads as Base64, and register images in
 * MediaStore. Mutable static fields such as arrBank, arrContact, mapPhone, key1 to key3 and the
 * boolean flags hold app-wide state that other classes assign and read. The layDuLieu getters read
 * back, by key, what the luuDuLieu overloads wrote. createNewUri depends on getDirPath and
 * getMimeType and falls back to getImageUri.
 */
package com.cynelin.vivimass.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.google.gson.Gson;
import com.isseiaoki.simplecropview.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class TienIch {

    /**
     * Both DES methods use charsetName to turn key and plaintext into bytes and use algorithm for
     * the SecretKeyFactory and Cipher lookups. The transformation name gives no mode or padding,
     * so the provider defaults apply to encryption and decryption alike, and both sides must agree
     * on them.
     */
    private static String charsetName = "UTF8";
    private static String algorithm = "DES";

    /**
     * Log tag passed to VMLog by the encryption and decryption methods.
     */
    private static String TAG = "";

    /**
     * Every luuDuLieu and layDuLieu method opens this one preferences file in mode 0
     * (MODE_PRIVATE). Keys of all types therefore share one namespace, and writing a key as one
     * type replaces any value of another type stored under it.
     */
    public static final String KEY_SHARED_PREFERENCES = "vivimass_android_prefs";


    public static final String KY_VERSION = "1";

    public static final String MAIN_AUTHORITY_PROVIDER = ".thedanang";
    public static final String PKI_TAG = "";


    public static final int[] arrLoaiTheCao = {};
    public static final int SO_TIEN_KHUYEN_MAI = 50000; // Số tiền khuyến mại khi nạp

    public static final int ID_MOBILE = 0;
    public static final int ID_VINA = 1;
    public static final int ID_VIETTEL = 2;
    public static final int ID_OTHER = 3;

    /**
     * Mutable static shared between screens; it is reset only when some caller assigns it.
     */
    public static int idTitleQC = 0;// title màn hình quảng cáo

    public static final String CHU_KY_PKI_SAI = "";

    // nhóm giao dịch chuyển tiền
    public static final int CATE_CHUYEN_TIEN = 0;
    // nhóm giao dịch trả hàng hóa, dịch vụ
    public static final int CATE_THANH_TOAN = 1;
    // nhóm giao dịch dịch vụ trực tuyến
    public static final int CATE_DVTC = 2;
    // nhóm giao dịch chữ ký số
    public static final int CATE_CHU_KY_SO = 3;
    // nhóm giao dịch mua sam
    public static final int CATE_MUA_SAM = 4;

    /**
     * Platform codes 1 to 3; the CYNELIN_* transaction codes below use a separate range, 6 to 9.
     */
    public static final int OS_ANDROID = 1;
    public static final int OS_APPLE = 2;
    public static final int OS_WP = 3;

    // loại giao dịch trong phát sinh giao dich
    public static final int CYNELIN_ANDROID = 6;
    public static final int CYNELIN_IOS = 7;
    public static final int CYNELIN_WP = 8;
    public static final int CYNELIN_KHAC = 9;

    // loại VI
    // android
    public static final int VI_CYNELIN_ANDROID = 1;
    //ios
    public static final int VI_CYNELIN_IOS = 2;
    //windows phone
    public static final int VI_CYNELIN_WP = 3;
    //web
    public static final int VI_CYNELIN_WEB = 4;
    //ví cynelin
    public static final int VI_CYNELIN = 5;
    //ví cynelin cập nhật thông tin
    public static final int VI_CYNELIN_CTT = 5;

    public static final int NON_APP = 0;
    public static final int VMAPP_ANDROID = 1;

    /**
     * Shares the value 4 with VI_CYNELIN_WEB, so the surrounding field decides what a 4 means.
     */
    public static final int WEB = 4;

    // loại trạng thái thẻ
    public static final int TRA_SAU_HOAC_TRA_TRUOC_VIETNAMMOBILE_GMOBILE = 1;
    /**
     * Card status codes. The prepaid status is 2 and the combined postpaid-or-prepaid status is 1.
     */
    public static final int TRA_TRUOC = 2;


    // khai báo mã giao dịch

    // cate 0 chuyển tiền
    public static final int FUNC_TRANSACTION_TO_BANK = 403; // giao dịch chuyển tiền từ ví cynelin đến tài khoản ngân hàng
    /**
     * Transaction function codes are sent as plain ints. The 4xx range covers wallet transactions,
     * while the small values 1, 3 and 20 to 22 select OTP and registration flows.
     */
    public static final int FUNC_MUON_TIEN = 410;
    public static final int FUNC_BILLING_CELLPHONE = 414; // giao dịch thanh toán cước điện thoại
    // cate 2 dịch vụ trực tuyến
    public static final int FUNC_BUY_CARD = 415; // giao dịch mua mã thẻ nạp điện thoại

    public static final int FUNC_THANH_TOAN_DIEN_LUC = 416; // giao dịch thanh toán dien luc
    public static final int FUNC_THANH_TOAN_MUA_THE_GAME = 417; // giao dịch thanh toán mua the game
    public static final int FUNC_THANH_TOAN_TRUYEN_HINH_CAP = 436; // giao dịch thanh toán trong hinh cap
    public static final int FUNC_THANH_TOAN_INTERNET = 434; // giao dịch thanh toán internet
    public static final int FUNC_THANH_TOAN_VNPAYQR = 469;
    public static final int FUNC_TU_THIEN = 418; // giao dịch từ thiện

    //FUNC
    public static final int FUNC_GET_OTP_MUON_TIEN = 1; //call api get otp để gửi mã xác nhận
    public static final int FUNC_GUI_TIEN_TIET_KIEM = 420;
    public static final int FUNC_TRANSACTION_VIA_CARD_NUMBER = 406;
    public static final int FUNC_TANG_QUA = 409;
    public static final int FUNC_GET_OTP_THAY_DOI_THONG_TIN = 3; // thay đổi thông tin người dùng
    public static final int FUNC_DANG_KI_TK_THONG_QUA_B2C = 20;
    public static final int FUNC_DANG_KI_TK_THONG_QUA_TAI_CHINH = 21;
    public static final int FUNC_DANG_KI_TK_THONG_QUA_BAN_ME_MILK = 22;
    public static final int FUNC_ADD_EDIT_HAN_MUC = 402;
    public static final int FUNC_ADD_ACC_USED = 401;
    public static final int FUNC_DELETE_ACC_USED = 400;
    public static final int FUNC_DAT_VE_XEM_PHIM_PLATINUM = 432;
    public static final int FUNC_DAT_VE_MAY_BAY = 438;
    public static final int FUNC_THANH_TOAN_TIEN_VAY = 440;
    public static final int FUNC_TT_DIEN_THOAI_CO_DINH = 439;
    public static final int FUNC_CHUYEN_TIEN_TOI_SO_DI_DONG = 441;
    public static final int FUNC_CHUYEN_TIEN_TOI_CMND = 442;
    public static final int FUNC_DAT_VE_XEM_PHIM_CGV = 445;
    public static final int FUNC_LIEN_KET_TK = 446;
    public static final int FUNC_HUY_BAT_TAT_THONG_BAO = 452;
    public static final int FUNC_THANH_TOAN_K_PLUS = 461;
    public static final int FUNC_DANG_KY_MAPPING_SDT_AN_DANH = 466;
    public static final int FUNC_CHUYEN_TIEN_DEN_SODIENTHOAI = 467;
    public static final int FUNC_EDIT_HAN_MUC_GIAO_DICH_VI_DIEN_TU = 468;
    public static final int FUNC_XOA_SO_TAY_CHUYEN_TIEN_AN_DANH = 470;
    public static final int FUNC_SUA_SO_TAY_CHUYEN_TIEN_AN_DANH = 471;


    // cho lay danh sach lich su chuyen tien
    public static int GET_TRANSFER_ACCOUNT = 100;

    /**
     * Built once at class load from the system property vivimass.server, or from a built-in host
     * when that property is absent. Setting the property after the class has loaded has no effect.
     * taiFileDinhKem appends a file id after the trailing "id=".
     */
    public static final String URL_IMAGE_ROOT = System.getProperty("vivimass.server", "https://media.example/") + "services/media/getImage?id=";

    // túi tiền
    public static final int HAN_MUC_SMS_CA_NHAN = 1;
    /**
     * Limit-group codes come in pairs, an individual value followed by a business value one
     * higher: 1/2 SMS, 3/4 soft token or fingerprint, 5/6 SIM PKI.
     */
    public static final int HAN_MUC_SMS_DOANH_NGHIEP = 2;

    public static final int HAN_MUC_SOFTTOKEN_VANTAY_NHANDIEN_CA_NHAN = 3;
    public static final int HAN_MUC_SOFTTOKEN_VANTAY_NHANDIEN_DOANH_NGHIEP = 4;

    public static final int HAN_MUC_SIM_MPKI_CA_NHAN = 5;
    public static final int HAN_MUC_SIM_MPKI_DOANH_NGHIEP = 6;

    // Thông báo và quảng cáo
    public static final String CLICK_QUANG_CAO_INTENT_TAG = "CLICK_QUANG_CAO_INTENT_TAG";

    // ngân hàng
    public static final int VIE = 0;
    /**
     * Bank codes. The value 5 is not used in this list.
     */
    public static final int CYNELIN = 1;
    public static final int BIDV = 2;
    public static final int PVCOMBANK = 3;
    public static final int BIGC = 4;
    public static final int BANMEMILK = 6;

    /**
     * Has the same value, 1, as CYNELIN in the bank list, so a comparison only has meaning against
     * the field it belongs with.
     */
    public static final int ENG = 1;

    // cards
    public static final int LOCAL_CARD = 0;
    public static final int VISA_CARD = 1;
    public static final int MASTER_CARD = 2;
    public static final int JCB_CARD = 3;
    /**
     * Holds only the international card types in order and leaves out LOCAL_CARD (0), so index i
     * holds type i + 1, e.g. index 0 is VISA_CARD (1).
     */
    public static final int[] arrLoaiCard = {VISA_CARD, MASTER_CARD, JCB_CARD};

    // nha mang
    public static final int NHA_MANG_VIETTEL = 1;
    public static final int NHA_MANG_VINA = 2;
    public static final int NHA_MANG_MOBI = 3;
    public static final int NHA_MANG_GMOBILE = 4;
    public static final int NHA_MANG_VIETNAMMOBILE = 5;
    public static final int NHA_MANG_KHAC = 6;

    //Internet
    public static final int NHA_CUNG_CAP_INTERNET_VNPT_HA_NOI = 1;
    public static final int NHA_CUNG_CAP_INTERNET_VNPT_HAI_PHONG = 2;
    public static final int NHA_CUNG_CAP_INTERNET_VNPT_HO_CHI_MINH = 3;
    public static final int NHA_CUNG_CAP_INTERNET_ADSL_FPT = 4;
    public static final int NHA_CUNG_CAP_INTERNET_VIETTEL = 5;
    public static final int NHA_CUNG_CAP_INTERNET_CMC = 6;

    /**
     * Index i is the display name for provider id i + 1, matching the NHA_CUNG_CAP_INTERNET_*
     * constants. For example, id 4 reads index 3.
     */
    public static final String[] arrNhaCungCapInternet = {
            "VNPT Hà Nội",
            "VNPT Hải Phòng",
            "VNPT Hồ Chí Minh",
            "ADSL FPT",
            "Viettel",
            "CMC"

    };

    //Trả cước nước hcm
    public static final int THANH_TOAN_TRA_CUU_NUOC_NHA_BE_HCM = 102;
    /**
     * Lookup (TRA_CUU) codes are the even numbers 102 to 118. Each payment code is its lookup code
     * plus one for the same water provider, e.g. 102 and 103.
     */
    public static final int THANH_TOAN_NUOC_NHA_BE_HCM = 103;
    public static final int THANH_TOAN_TRA_CUU_NUOC_BEN_THANH_HCM = 104;
    public static final int THANH_TOAN_NUOC_BEN_THANH_HCM = 105;
    public static final int THANH_TOAN_TRA_CUU_NUOC_CHO_LON_HCM = 106;
    public static final int THANH_TOAN_NUOC_CHO_LON_HCM = 107;
    public static final int THANH_TOAN_TRA_CUU_NUOC_PHU_HOA_TAN_HCM = 108;
    public static final int THANH_TOAN_NUOC_PHU_HOA_TAN_HCM = 109;
    public static final int THANH_TOAN_TRA_CUU_NUOC_THU_DUC_HCM = 110;
    public static final int THANH_TOAN_NUOC_THU_DUC_HCM = 111;
    public static final int THANH_TOAN_TRA_CUU_NUOC_TRUNG_AN_HCM = 112;
    public static final int THANH_TOAN_NUOC_TRUNG_AN_HCM = 113;
    public static final int THANH_TOAN_TRA_CUU_NUOC_TAN_HOA_HCM = 114;
    public static final int THANH_TOAN_NUOC_TAN_HOA_HCM = 115;
    public static final int THANH_TOAN_TRA_CUU_NUOC_PHU_MY_HUNG = 116;
    public static final int THANH_TOAN_NUOC_PHU_MY_HUNG = 117;
    public static final int THANH_TOAN_TRA_CUU_NUOC_HUE = 118;
    public static final int THANH_TOAN_NUOC_HUE = 119;

    /**
     * Keeps the same provider order as arrTTNuoc, so arrTraCuuNhaCCNuoc[i] + 1 == arrTTNuoc[i] for
     * all nine entries. Reordering one array without the other breaks that pairing.
     */
    public static final int[] arrTraCuuNhaCCNuoc = {
            THANH_TOAN_TRA_CUU_NUOC_NHA_BE_HCM,
            THANH_TOAN_TRA_CUU_NUOC_BEN_THANH_HCM,
            THANH_TOAN_TRA_CUU_NUOC_CHO_LON_HCM,
            THANH_TOAN_TRA_CUU_NUOC_PHU_HOA_TAN_HCM,
            THANH_TOAN_TRA_CUU_NUOC_THU_DUC_HCM,
            THANH_TOAN_TRA_CUU_NUOC_TRUNG_AN_HCM,
            THANH_TOAN_TRA_CUU_NUOC_TAN_HOA_HCM,
            THANH_TOAN_TRA_CUU_NUOC_PHU_MY_HUNG,
            THANH_TOAN_TRA_CUU_NUOC_HUE
    };

    /**
     * Payment codes in the same order as the lookup array above; position i in both arrays refers
     * to the same provider.
     */
    public static final int[] arrTTNuoc = {
            THANH_TOAN_NUOC_NHA_BE_HCM,
            THANH_TOAN_NUOC_BEN_THANH_HCM,
            THANH_TOAN_NUOC_CHO_LON_HCM,
            THANH_TOAN_NUOC_PHU_HOA_TAN_HCM,
            THANH_TOAN_NUOC_THU_DUC_HCM,
            THANH_TOAN_NUOC_TRUNG_AN_HCM,
            THANH_TOAN_NUOC_TAN_HOA_HCM,
            THANH_TOAN_NUOC_PHU_MY_HUNG,
            THANH_TOAN_NUOC_HUE
    };

    //VTC
    public static final int NHA_CUNG_CAP_VTC_NAP_VCOIN = 12;
    /**
     * Provider ids are not in sequence (12, 37, 38, 26, 22), so they cannot be used as array
     * indexes.
     */
    public static final int NHA_CUNG_CAP_CHUNG_KHOAN = 37;
    public static final int NHA_CUNG_CAP_HOC_PHI = 38;
    public static final int NHA_CUNG_CAP_TU_THIEN = 26;

    //momo
    public static final int NHA_CUNG_CAP_MOMO = 22;

    /**
     * Account link states: 0 not yet verified, 1 linked, 2 unlinked.
     */
    public static final int TK_CHUA_XAC_THUC_LIEN_KET = 0;
    public static final int TK_DA_LIEN_KET = 1;
    public static final int TK_HUY_LIEN_KET = 2;

    /**
     * 1 marks the default account and 0 a normal one.
     */
    public static final int TK_MAC_DINH = 1;
    public static final int TK_THUONG = 0;

    // loai xac thuc toi muon tien
    public static final int TK_XT_SMS = 0;
    /**
     * Verification method codes 0 to 2. TK_HET_HAN (3) continues the numbering, but it is declared
     * under a separate heading.
     */
    public static final int TK_XT_TOKEN = 1;
    public static final int TK_XT_KHAC = 2;

    // loai tai khoan
    public static final int TK_HET_HAN = 3;


    /**
     * Request codes for activity results. The three values 12345 to 12347 differ, so the result
     * handler can tell which login flow returned.
     */
    public static final int LOGIN_REQUEST_CODE_CHANGE_TAB = 12345;
    // so tay
    public static final int LOGIN_REQUEST_CODE_SO_TAY = 12346;
    public static final int LOGIN_REQUEST_CODE_SO_TAY_TIET_KIEM = 12347;


    /**
     * commit() writes synchronously and blocks the calling thread until the file is written. Its
     * boolean result is ignored here, so a failed write is not reported.
     */
    public static void luuDuLieu(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY_SHARED_PREFERENCES, 0).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Same pattern as the boolean overload; a string stored here replaces any value already under
     * the key.
     */
    public static void luuDuLieu(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY_SHARED_PREFERENCES, 0).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Read back with layDuLieuInt, which defaults to -1, or with layDuLieuInt2, which defaults to
     * 0.
     */
    public static void luuDuLieu(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY_SHARED_PREFERENCES, 0).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Read back with layDuLieuLong, which returns -1 when the key is absent.
     */
    public static void luuDuLieu(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY_SHARED_PREFERENCES, 0).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Returns "" for a missing key. If the key holds another type, SharedPreferences throws
     * ClassCastException, which this method does not catch.
     */
    public static String layDuLieuString(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_SHARED_PREFERENCES, 0);
        return sharedPreferences.getString(key, "");
    }

    /**
     * Returns false for a missing key. A key of another type still throws ClassCastException here.
     */
    public static boolean layDuLieuBoolean(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_SHARED_PREFERENCES, 0);
        if (sharedPreferences != null)
            return sharedPreferences.getBoolean(key, false);
        else
            return false;
    }

    /**
     * Returns -1 when the key is absent, when it holds another type (the ClassCastException is
     * caught), or on any other failure. A stored -1 therefore looks the same as a missing key.
     */
    public static int layDuLieuInt(Context context, String key) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_SHARED_PREFERENCES, 0);
            return sharedPreferences != null ? sharedPreferences.getInt(key, -1) : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    // laays du lieu int voi gia tri khoi tao la 0
    public static int layDuLieuInt2(Context context, String key) {
        // Same as layDuLieuInt, except that absence and failure both yield 0. A stored 0 cannot be
        // told apart from a missing key.
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_SHARED_PREFERENCES, 0);
            return sharedPreferences != null ? sharedPreferences.getInt(key, 0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns -1 for a missing key. Unlike the int getters it has no catch, so a wrong-typed value
     * throws.
     */
    public static long layDuLieuLong(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_SHARED_PREFERENCES, 0);
        return sharedPreferences.getLong(key, -1);
    }

    /**
     * Hàm format số tiền
     *
     * @param s
     */
    /*chuyen so thanh data phan cach  vi du 1.234.234*/
    public static String fomatAmount(String s) {
        // Returns "" for null input. Otherwise the digits are grouped in threes from the right
        // with "." as the separator, e.g. "1234567" becomes "1.234.567".
        if (s == null)
            return "";

        try {
            // Fallback text: if the numeric parse below fails, grouping is applied to the input
            // with ".0" removed.
            String ss = s.replace(".0", "");
            String soTien = "";
            if (s.contains("")) {

                try {
                    Double a = Double.parseDouble(s);
                    // The "#" pattern prints no grouping separators and no exponent, so "1.0E7"
                    // comes out as "10000000". Allowing eight fraction digits keeps decimals
                    // instead of rounding them away.
                    DecimalFormat f = new DecimalFormat("#");
                    f.setMaximumFractionDigits(8);
                    ss = "" + f.format(a);
                    ss = ss.replaceAll("\\.0+$", "");
                } catch (Exception ex) {

                }
            }

            // j counts characters from the right starting at 1. A dot goes before every third
            // character unless that character is the leftmost, so "100" stays "100" and "1000"
            // gets one dot: "1.000".
            int j = 1;
            for (int i = ss.length() - 1; i >= 0; i--) {
                char c = ss.charAt(i);
                String s1 = Character.toString(c);
                soTien = s1 + soTien;

                if (j % 3 == 0 && j > 0 && i != 0) {
                    soTien = "." + soTien;
                }
                j++;
            }

            return soTien.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            BigDecimal num = new BigDecimal(s.toString().replaceAll("", ""));
            return num.toString();
        }
    }

    /**
     * Always shows two decimals, and grouping and decimal symbols come from the default locale; in
     * a US locale "1234567" gives "1,234,567.00". Null or non-numeric input throws, and nothing
     * catches it here.
     */
    public static String currencyFormat(String amount) {
        return new DecimalFormat("###,###,##0.00").format(Double.parseDouble(amount));
    }

    /**
     * Fixed to Locale.US, so it uses "," for grouping and "." for decimals, with at most three
     * fraction digits. For example, 1234.5678 gives "1,234.568".
     */
    public static String currencyFormat(double amount) {
        return NumberFormat.getNumberInstance(Locale.US).format(amount);
    }

    /**
     * Two decimals with no grouping, e.g. "1234.5" becomes "1234.50"; the decimal symbol follows
     * the default locale.
     */
    public static String currencyFormat2(String amount) {
        return new DecimalFormat("0.00").format(Double.parseDouble(amount));
    }

    /**
     * DENSITY_DEFAULT is 160, so px = dp * densityDpi / 160, e.g. 10 dp at 480 dpi gives 30 px.
     * The float cast keeps 240/160 at 1.5 instead of truncating it to 1.
     */
    public static float convertDpToPixel(float dp, Context mContext) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    /**
     * Hàm xác thực ngày
     *
     * @param dateToValidate(inDate)
     * @param dateFromat(this format
     *                            must
     *                            math
     *                            with
     *                            inDate)
     * @return
     */
    public static boolean isThisDateValid(String dateToValidate, String dateFromat) {

        // Null input gives false; an invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException, which is not caught.
        if (dateToValidate == null) {
            return false;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(dateFromat);
        // Non-lenient parsing rejects out-of-range fields, such as day 31 in February, instead of
        // rolling them into the next month. parse(String) reads from the start of the text and
        // does not require every character to be consumed.
        sdf.setLenient(false);

        try {

            // if not valid, it will throw ParseException
            Date date = sdf.parse(dateToValidate);
            System.out.println(date);

        } catch (ParseException e) {

            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * android.text.format.DateFormat reads the long as epoch milliseconds and formats it in the
     * default time zone. On any exception the raw number is returned as text.
     */
    public static String convertDate(long sdate) {
        try {
            return DateFormat.format("dd/MM/yyyy", sdate).toString();
        } catch (Exception e) {
            return String.valueOf(sdate);
        }
    }

    /**
     * Same as convertDate, but the caller supplies the pattern.
     */
    public static String convertStringtoDateFormat(long sdate, String requiredFomat) {
        try {
            return DateFormat.format(requiredFomat, sdate).toString();
        } catch (Exception e) {
            return String.valueOf(sdate);
        }
    }

    // string -> date
    public static Date convertStringToDate(String sDate) {
        // The parser here is lenient, so a day such as 32 rolls into the following month. On
        // ParseException it returns the current moment, so callers cannot tell a failure from
        // today. Null input throws NullPointerException, which is not caught.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date date;
        try {
            // Parsing the String
            date = (Date) sdf.parse(sDate);
            return date;
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }
    }

    /**
     * Same fallback as convertDate, with the time of day appended after the date.
     */
    public static String convertDateWithHours(long sdate) {
        try {
            return DateFormat.format("dd/MM/yyyy kk:mm", sdate).toString();
        } catch (Exception e) {
            return String.valueOf(sdate);
        }
    }

    /**
     * Returns xx unchanged when dateStr fails to parse.
     */
    public static String getDayOfWeek(String dateStr) {

        String xx = "";

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        try {

            Date yourDate = df.parse(dateStr);
            calendar.setTime(yourDate);
            // Calendar numbers Sunday as 1 and Saturday as 7, so the chain starts at 2 for Monday
            // and handles Sunday last.
            int DAY_OF_WEEK = calendar.get(Calendar.DAY_OF_WEEK);
            if (2 == DAY_OF_WEEK) {
                xx = "";
            } else if (3 == DAY_OF_WEEK) {
                xx = "";
            } else if (4 == DAY_OF_WEEK) {
                xx = "";

            } else if (5 == DAY_OF_WEEK) {
                xx = "";
            } else if (6 == DAY_OF_WEEK) {
                xx = "";
            } else if (7 == DAY_OF_WEEK) {
                xx = "";
            } else if (1 == DAY_OF_WEEK) {
                xx = "";
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return xx;
    }

    /**
     * Repeats acent lenght times, e.g. (3, "*") gives "***". A zero or negative length returns "".
     */
    public static String generatingPassword(int lenght, String acent) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lenght; i++) {
            sb.append(acent);
        }
        return sb.toString();
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it; the request has effect only when the
     * EditText can receive input.
     */
    public static void showKeybooad(EditText yourEditText, Context context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(yourEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Mutable static shared between screens; nothing in this class resets it.
     */
    public static int posQuangCao = 0;

    /**
     * Null until some caller assigns it.
     */
    public static ArrayBankInfo arrBank;

    /**
     * Gson wrapper for the bank list. toString serialises the whole object to JSON, using field
     * names as keys.
     */
    public static class ArrayBankInfo {

        public ArrayList<BankInfo> banks;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Gson maps JSON keys to field names by default, so CODE, NAME_VI, NAME_EN, SMS, ORDER and ID
     * must match the incoming keys exactly. Renaming a field silently leaves it at its default
     * value.
     */
    public static class BankInfo {
        public int CODE;
        public String NAME_VI;
        public String NAME_EN;
        public String SMS;
        public int ORDER;
        public int ID;

        public String name;
        public String phoneNumber;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }

    }

    /**
     * Static flags stay set for the life of the process until a caller resets them.
     */
    public static boolean bLayDanhBa = false; // lấy số điện thoại từ danh bạ
    public static boolean bGhiDanhBa = false; // ghi danh bạ ra tự đồng bộ
    public static boolean bThayDoi = false; // danh ba thay doi?

    /**
     * Contact entry with selection and status flags; toString gives its JSON form through Gson.
     */
    public static class ContactCynelin {
        public String name;
        public String phoneNumber;
        public String imageUri;
        public boolean check;
        public boolean bStatus; // danh bạ cynelin - không phải cynelin
        public boolean dachon;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * Null until it is assigned elsewhere.
     */
    public static ArrayList<ContactCynelin> arrContact; // danh bạ card nạp
    // tiền điện thoại
    public static boolean bCaNhan = true; // khách hàng cá nhân
    /**
     * Static state read by other screens; the trailing comment continues onto the next line.
     */
    public static boolean napTien = false; // nạp tiền vào ví va vị khac da
    // click mở màn mới
    public static String prefix = "";
    public static final String keyStore = "";

    /**
     * giaiMaDuLieu passes these three fields to the triple-DES routine when it runs, so they must
     * be assigned before any message reaches that path.
     */
    public static String key1 = "";
    public static String key2 = "";
    public static String key3 = "";

    public static String alertContent5k = "";

    public static final String offlineKey = "";
    public static final String packageKey = "";
    public static final String sKey = "";

    /**
     * Double-brace initialisation creates an anonymous HashMap subclass; in a static field it
     * holds no enclosing instance. The keys are the single digit characters "0" to "9", and
     * ChuyenSangChu looks up the leading digit of what remains of the number.
     */
    public static HashMap<String, String> hm_tien = new HashMap<String, String>() {
        {
            put("0", "không");
            put("1", "");
            put("2", "");
            put("3", "");
            put("4", "");
            put("5", "");
            put("6", "");
            put("7", "");
            put("8", "");
            put("9", "");
        }
    };

    /**
     * Keys "1" to "15" are the count of digits still remaining, including the current one.
     * ChuyenSangChu appends the entry for that count after a digit, so only integer parts of up to
     * 15 digits have a place word for every position.
     */
    public static HashMap<String, String> hm_hanh = new HashMap<String, String>() {
        {
            put("1", "");
            put("2", "");
            put("3", "");
            put("4", "nghìn");
            put("5", "");
            put("6", "");
            put("7", "triệu");
            put("8", "");
            put("9", "");
            put("10", "");
            put("11", "");
            put("12", "");
            put("13", "nghìn");
            put("14", "");
            put("15", "");
        }
    };

    /**
     * Spells the integer part of a formatted amount in words. It removes the "." separators,
     * splits on ",", and keeps the part before the first comma, so "1.234.567,89" is processed as
     * "1234567".
     */
    public static String ChuyenSangChu(String x) {
        // Chat lay phan nguyen
        String[] arrStr = x.replace(".", "").split(",");
        // For empty input split returns one empty element, the loop never runs, and the final
        // substring on the empty result throws StringIndexOutOfBoundsException.
        String crof = arrStr[0];

        int len = crof.length();
        int pos;
        String ketqua = "";
        // Tracks whether the digit just handled used one of the special-case branches, and so
        // changes how the next units digit 1 is spelled.
        boolean isNolenh = true;// biến để kiểm tra ở vi trí hiện tai có số 0
        // không

        while (!crof.equals("")) {
            // bỏ qua phần còn lại (tối đa 3 chữ số) nếu toàn số 0
            if (crof.length() > 3 || crof.length() <= 1 || Double.parseDouble(crof) != 0) {
                // This body runs for any remainder longer than three digits, for a single digit,
                // and for a two- or three-digit tail that is not all zeros. With "1000", the "000"
                // and "00" tails are skipped, and the last "0" still gets its place word.
                String s = crof.substring(0, 1);
                // pos is the digit's place within its group of three: 1 for units, 2 for tens, 0
                // for hundreds. In "1234567" the leading "1" has len 7 (pos 1) and the "2" has len
                // 6 (pos 0).
                pos = len % 3;
                //  xu ly hang tram
                if (pos == 1 && crof.startsWith("1") && !isNolenh) {
                    ketqua += "";
                    isNolenh = false;
                } else if (pos == 2 && crof.startsWith("1")) {
                    ketqua += "";
                    isNolenh = true;
                } else if (pos == 2 && crof.startsWith("0") && crof.length() >= 2
                        && !crof.substring(1, 2).equals("0")) { //hang chuc la 0
                    ketqua += "";
                    isNolenh = true;
                } else if (!crof.startsWith("0")) {
                    ketqua += (String) hm_tien.get(s) + " ";
                    isNolenh = false;
                }

                // thêm tên hàng của vị trí hiện tại
                if ((pos == 1 || !crof.startsWith("0") || crof.length() <= 1)
                        && (pos != 2 || (!crof.startsWith("1") && !crof.startsWith("0")))) {
                    // The place word for the remaining length is always added at the units place.
                    // At the hundreds place it needs a non-zero digit, and at the tens place the
                    // digit must be neither 1 nor 0.
                    ketqua += (String) hm_hanh.get("" + len) + " ";
                }
            }

            // Drops the leading digit so that pos and the hm_hanh key follow the shrinking
            // remainder on the next pass.
            crof = crof.substring(1);
            len = crof.length();
        }

        // Removes the trailing space that every appended word carries.
        ketqua = ketqua.substring(0, ketqua.length() - 1);

        return ketqua;

    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it with the platform
     * default charset. Any exception, including a missing asset, returns null.
     */
    public static String docFileAssert(Context mContext, String name) {
        String json = null;
        try {
            InputStream is = mContext.getAssets().open(name);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer);
        } catch (Exception ex) {
            return null;
        }
        return json;
    }

    /**
     * Hides the keyboard only when a view has focus; with no focused view nothing happens.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // check if no view has focus:
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null) {
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Strips trailing zero bytes only, e.g. {1, 0, 2, 0, 0} becomes {1, 0, 2}. An array of only
     * zeros or an empty array leaves i at -1, giving a copy of length 0.
     */
    public static byte[] trim(byte[] bytes) {
        int i = bytes.length - 1;
        while (i >= 0 && bytes[i] == 0) {
            --i;
        }

        return Arrays.copyOf(bytes, i + 1);
    }

    /**
     * Null or empty input returns "". Both formats use the default locale, and a parse failure
     * leaves date null, so the result is "" as well.
     */
    public static String changeDateFormat(String curFormat, String reqiredFormat, String dateString) {
        String convertedDateString = "";

        if (dateString == null || dateString.isEmpty())
            return convertedDateString;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(curFormat, Locale.getDefault());
        SimpleDateFormat finalFormat = new SimpleDateFormat(reqiredFormat, Locale.getDefault());
        Date date = null;
        try {
            date = simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date != null) {
            convertedDateString = finalFormat.format(date);
        }
        return convertedDateString;
    }

    /**
     * A bare id is appended to URL_IMAGE_ROOT, while a name starting with "http" is used as the
     * full URL.
     */
    public static void taiFileDinhKem(String sFileName, Context context) {
        String URL = URL_IMAGE_ROOT + sFileName;
        if (sFileName.startsWith("http")) {
            URL = sFileName;// url cho cac hinh khac
        }

        VMLog.d("", "url download : " + URL);
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(URL));
        r.setDescription("");
        r.setTitle("");
        // When downloading music and videos they will be listed in the player
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            r.allowScanningByMediaScanner();
            // Notify user when download is completed
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        // The saved name is the text after the last '='. For URLs built on URL_IMAGE_ROOT that is
        // the id. lastIndexOf returns -1 when there is no '=', so the name then starts at index 0.
        String loadFile = URL.substring(URL.lastIndexOf('=') + 1, URL.length());
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, loadFile);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue only queues the request; the download runs asynchronously, and the returned id
        // is discarded, so this method offers no progress or result.
        dm.enqueue(r);
    }

    /**
     * Same request setup as taiFileDinhKem, but the URL is used as given and the caller chooses
     * the file name in the public Downloads folder.
     */
    public static void taiFileDinhKemURL(String URL, String fileNameSave, Context context) {
        VMLog.d("", "url download : " + URL);
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(URL));
        r.setDescription("");
        r.setTitle("");
        // When downloading music and videos they will be listed in the player
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            r.allowScanningByMediaScanner();
            // Notify user when download is completed
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileNameSave);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(r);
    }

    /**
     * The body is identical to taiFileDinhKemURL; the file goes to public Downloads under
     * fileNameSave.
     */
    public static void taiHinhNen(String URL, String fileNameSave, Context context) {
        VMLog.d("", "url download : " + URL);
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(URL));
        r.setDescription("");
        r.setTitle("");
        // When downloading music and videos they will be listed in the player
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            r.allowScanningByMediaScanner();
            // Notify user when download is completed
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileNameSave);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(r);
    }


    /**
     * Shared parser for parseSoLuong. It follows the default locale's symbols, so under a US
     * locale "1,234.5" parses as 1234.5.
     */
    public static DecimalFormat formater = new DecimalFormat("#,###.##");

    /**
     * Parsing stops at the first character the format cannot read. Text that does not begin with a
     * number throws ParseException, and this returns 0. Null input is not caught.
     */
    public static double parseSoLuong(String data) {
        try {
            return (formater.parse(data).doubleValue());
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * On API 23 and above, any active network with non-null capabilities counts as connected,
     * without checking that it can actually reach the internet. Older versions also count a
     * network that is still connecting.
     */
    @SuppressLint("MissingPermission")
    public static boolean isNetworkConnected(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return cm != null && cm.getActiveNetwork() != null && cm.getNetworkCapabilities(cm.getActiveNetwork()) != null;
        } else {
            return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
        }
    }

    /**
     * The result is the prefix version_VMApp_appId followed directly by the output of
     * chuanHoaDuLieuCynelinVer2. For example, "2", "1" and "5" give "2_1_5" before the encrypted
     * text. mContext is not used.
     */
    public static String encryptDataCynelinVer2(String version, String VMApp, String appId, String data, Context mContext)
            throws IOException {
        String keyEncript = "";

        String dataPrefix = "" + version + "_" + VMApp + "_" + appId + "";
        String dataPostServer = dataPrefix + TienIch.chuanHoaDuLieuCynelinVer2(keyEncript, data);
        VMLog.d(TAG, "encryptDataCynelin1 : " + data);
        VMLog.d(TAG, "encryptDataCynelin2 : " + dataPostServer);
        return dataPostServer;
    }

    /**
     * Null gives "". Any failure in Base64 decoding, key setup or decryption also returns "", so a
     * failure cannot be told from an empty plaintext.
     */
    public static String decryptDES(String strMsg) {
        if (strMsg == null) {
            return "";
        }
        try {
            strMsg = strMsg.trim();
            // When this check passes, the first nine characters are dropped before Base64
            // decoding; shorter input makes substring throw, and the catch below turns that into
            // "".
            if (strMsg.startsWith("")) {
                strMsg = strMsg.substring(9);
            }
            VMLog.d(TAG, "decryptDES data: " + strMsg);
            byte[] byteMsg = Base64.decode(strMsg.getBytes(),
                    Base64.DEFAULT);
            // DESKeySpec uses the first 8 bytes of the key and throws InvalidKeyException when
            // fewer are given. The decrypted bytes are decoded with the platform default charset.
            final DESKeySpec keySpec = new DESKeySpec("".getBytes(charsetName));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
            final SecretKey key = keyFactory.generateSecret(keySpec);
            final Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] outputBytes = cipher.doFinal(byteMsg);
            return new String(outputBytes);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Null key or data gives null, and so does any exception during encryption. Base64.DEFAULT
     * adds line breaks to long output and a trailing newline, and that text is appended directly
     * to the posted payload.
     */
    public static String chuanHoaDuLieuCynelinVer2(String keyClientForEncrypt, String result) {
        if (keyClientForEncrypt == null || result == null) {
            return null;
        }
        try {
            final DESKeySpec keySpec = new DESKeySpec(keyClientForEncrypt.getBytes(charsetName));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
            final SecretKey key = keyFactory.generateSecret(keySpec);
            byte[] plaintext = result.getBytes(charsetName);
            final Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(plaintext);
            return Base64.encodeToString(encrypted, Base64.DEFAULT);

        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Null messages and messages containing "{" are returned unchanged, as JSON is assumed to be
     * plaintext. Otherwise the first contains check that passes chooses DES or triple-DES. The
     * triple-DES path first normalises the text with CynelinSercurityFunc.chuanHoaDuLieuNhan and
     * decrypts with key1 to key3. If neither check passes, msg is returned unchanged.
     */
    public static String giaiMaDuLieu(String msg) {
        if (msg != null && !msg.contains("{")) {
            if (msg.contains("") && msg.contains("")) {
                return decryptDES(msg);
            } else if (msg.contains("") && msg.contains("")) {
                return CynelinSercurityFunc.decryptTripleDES(TienIch.key1, TienIch.key2, TienIch.key3,
                        CynelinSercurityFunc.chuanHoaDuLieuNhan(msg));
            }
        }
        return msg;
    }

    /**
     * Null until it is assigned elsewhere.
     */
    public static HashMap<String, String> mapPhone;

    /**
     * Gson builds the object with its default constructor, so dsTaiKhoan starts as an empty list
     * when the JSON lacks that key. An explicit JSON null still sets it to null.
     */
    public static class TaiKhoanBanDau {
        public ArrayList<ThongTinTaiKhoanBanDau> dsTaiKhoan = new ArrayList<>();

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    /**
     * name starts as "", while idVi and dsIdVi stay null unless the JSON supplies them.
     */
    public static class ThongTinTaiKhoanBanDau {
        public String name = "";
        public String idVi;
        public ArrayList<String> dsIdVi;
        public boolean status;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    // thêm childForInput cho đủ soKyTu ký tự, hoặc cắt bớt nếu dài hơn
    public static String getDataTheoFomatTBTT(String oldDataForInput, String childForInput, int soKyTu) {
        // String concatenation turns a null oldDataForInput into "null". childForInput is appended
        // (soKyTu - length) times, and longer input is cut to soKyTu. For example, ("12", "0", 5)
        // gives "12000" and ("123456", "0", 4) gives "1234".
        String newData = "" + oldDataForInput;
        if (newData.length() < soKyTu) {
            int dis = soKyTu - newData.length();
            for (int i = 0; i < dis; i++) {
                newData = newData + childForInput;
            }
        } else
            newData = newData.substring(0, soKyTu);
        return newData;
    }

    /**
     * Sums the character codes. Each character whose index is a multiple of offset also gets (i /
     * offset) + 3 added. For example, "AB" with offset 2 is (65 + 0 + 3) + 66 = 134, returned as
     * "0134". Empty input gives "0000", and an offset of 0 throws ArithmeticException on the first
     * character.
     */
    public static String bcc_check1(String in, int offset) {
        String result;
        int out_len = 0;

        for (int i = 0; i < in.length(); i ++) {
            int c = in.charAt(i);
            if ((i % offset) == 0)
                c = c + (i / offset) + 3;
            out_len += c;
        }
        result = fix_len("" + out_len, 4);
        return result;
    }

    /**
     * Keeps the last len characters of longer input, so "12345" with 4 gives "2345"; shorter input
     * is padded on the left with zeros.
     */
    static String fix_len(String in, int len) {
        if (in.length() > len) {
            in = in.substring(in.length()-len, in.length());
        }
        while (in.length() < len) {
            in = "0" + in;
        }
        return in;
    }

    /**
     * True only when the active network is connected and is of type Wi-Fi; a device whose active
     * network is mobile data returns false even if Wi-Fi is also up.
     */
    public static boolean checkWifiOnAndConnected(Context mContext) {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();

        if (mWifi != null && mWifi.isConnected() && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {

            return true;

        } else {

            return false;
        }
    }

    /**
     * getDefaultAdapter returns null on devices without NFC, and the method then returns false, as
     * it does when NFC is switched off.
     */
    public static boolean checkNFCEnable(final Context context) {
        final NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        final NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * getIpAddress holds the IPv4 address with the first octet in the lowest byte. The shifts
     * therefore extract the octets in order, e.g. 0x0100A8C0 gives 192, 168, 0, 1.
     */
    public static String getWifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        return String.format("", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
    }

    /**
     * Extracts the same octets as getWifiIpAddress but passes only the first three to the format.
     */
    public static String getSubnetAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        return String.format("", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff));
    }

    /**
     * Sizes the buffer from available(), reads once, closes the stream and decodes with the
     * platform default charset. An IOException returns null.
     */
    public static String stringFromInputStream(InputStream is) {
        try {

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String text = new String(buffer);
            return text;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The caller owns the returned stream and must close it. If the asset cannot be opened, the
     * method returns null.
     */
    public static InputStream openAssetFile(Context context, String fileToOpen) {
        InputStream is;

        try {

            final AssetManager assets = context.getAssets();
            is = assets.open(fileToOpen);
        } catch (IOException e) {
            is = null;
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Checks only that fingerprint hardware is present, whether or not any fingerprint is
     * enrolled. Below API 23 it always returns false.
     */
    @SuppressLint("MissingPermission")
    public static boolean checkHoTroVanTay(Context context) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
            VMLog.d("", "isHardwareDetected: " + fingerprintManager.isHardwareDetected());
            VMLog.d("", "hasEnrolledFingerprints: " + fingerprintManager.hasEnrolledFingerprints());
            if (fingerprintManager.isHardwareDetected()) {
                return true;
            } else {
                return false;
            }

        }

        return false;

    }

    /**
     * Requires both hardware and at least one enrolled fingerprint; below API 23 it returns false.
     */
    @SuppressLint("MissingPermission")
    public static boolean checkDangKyVanTay(Context context) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
            VMLog.d("", "isHardwareDetected: " + fingerprintManager.isHardwareDetected());
            VMLog.d("", "hasEnrolledFingerprints: " + fingerprintManager.hasEnrolledFingerprints());
            if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                return true;
            } else {
                return false;
            }


        }

        return false;

    }

    /**
     * Reads the string as epoch milliseconds; a non-numeric value throws NumberFormatException,
     * which is not caught.
     */
    public static String convertDateTime(String dateTime) {
        return DateFormat.format("", Long.parseLong(dateTime)).toString();
    }

    /**
     * Formats epoch milliseconds as a 24-hour time followed by the date; non-numeric input throws
     * NumberFormatException.
     */
    public static String convertDateTime2(String dateTime) {
        return DateFormat.format("HH:mm dd/MM/yyyy", Long.parseLong(dateTime)).toString();
    }

    /**
     * Registers a MediaStore row for title plus the extension in the folder from getDirPath. The
     * date columns are in seconds (milliseconds / 1000), and SIZE is set only when the file
     * already exists. If getDirPath returns "", the path becomes "/" plus the file name. When
     * insert returns null, the bitmap is saved through getImageUri instead.
     */
    public static Uri createNewUri(Context context, Bitmap.CompressFormat format, Bitmap imageBitmap, String title) {
        long currentTimeMillis = System.currentTimeMillis();

        Date today = new Date(currentTimeMillis);
        String cacheDir = getDirPath(context);
        String fileName = title + "." + getMimeType(format);
        String path = cacheDir + "/" + fileName;
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + getMimeType(format));
        values.put(MediaStore.MediaColumns.DATA, path);
        long dateSeconds = currentTimeMillis / 1000;
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateSeconds);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateSeconds);
        if (file.exists()) {
            values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        }
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Logger.i("SaveUri = " + uri);
        if (uri == null) {
            uri = getImageUri(context, imageBitmap, dateSeconds);
        }
        return uri;
    }

    /**
     * JPEG maps to "jpeg", and every other format, WEBP included, maps to "png". The value serves
     * both as the file extension and as the subtype in the MIME type.
     */
    private static String getMimeType(Bitmap.CompressFormat format) {
        Logger.i("getMimeType CompressFormat = " + format);
        switch (format) {
            case JPEG:
                return "jpeg";
            case PNG:
            default:
                return "png";
        }
    }

    /**
     * Above API 29 the base is the app's own external files folder; otherwise it is the external
     * storage root. Returns "" when the base is not writable or when the CYNELIN subfolder cannot
     * be created as a writable folder.
     */
    public static String getDirPath(Context context) {
        File dir;
        String dirPath = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            dir = context.getApplicationContext().getExternalFilesDir(null);
        } else {
            dir = Environment.getExternalStorageDirectory();
        }
        if (dir.canWrite()) {
            File directory = new File(dir.getPath() + "/CYNELIN"
            );
            dirPath = directory.getPath();
            if (directory != null) {
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                if ((directory.exists()) && (directory.canWrite())) {
                    dirPath = directory.getPath();
                } else {
                    dirPath = "";
                }
            }
        }
        return dirPath;
    }

    /**
     * Same as getDirPath, but filePath may name nested folders, and mkdirs creates every missing
     * level.
     */
    public static String getDirPath2(Context context, String filePath) {
        File dir;
        String dirPath = "";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            dir = context.getApplicationContext().getExternalFilesDir(null);
        } else {
            dir = Environment.getExternalStorageDirectory();
        }
        if (dir.canWrite()) {
            File directory = new File(dir.getPath() + "/CYNELIN/" + filePath
            );
            dirPath = directory.getPath();
            if (directory != null) {
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                if ((directory.exists()) && (directory.canWrite())) {
                    dirPath = directory.getPath();
                } else {
                    dirPath = "";
                }
            }
        }
        return dirPath;
    }

    /**
     * Inserts the bitmap through MediaStore.Images.Media.insertImage with the title "Title_" plus
     * the value passed in, which createNewUri supplies as dateSeconds. The returned path string is
     * parsed into a Uri.
     */
    private static Uri getImageUri(Context inContext, Bitmap inImage, long currentTimeMillis) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title_" + currentTimeMillis, null);
        return Uri.parse(path);
    }
}
