/*
 * Keeps the user's remembered values in one private SharedPreferences file, each under its own
 * string key, through small getter and setter pairs. Every write goes through an edit that ends in
 * apply, so it is saved asynchronously and the call returns before the disk write. String getters
 * return "" for a key never set, and the login type defaults to 0. getUserNameForSession prefers
 * the in-memory DataFinal.accountInfor over the stored name.
 */
package com.cynelin.vivimass.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the app remembers of its user between runs (shared preferences Constants.SHARE_PREF):
 * the business code and user name of the last login, the saved password, the request prefix and
 * 3DES keys handed out by the server, and the last savings-rate table.
 */
public class UserInfor {

    /**
     * Public so callers can pass them as the key argument to getMakeyDes and setMakeyDes; each of
     * the three values is stored under its own name.
     */
    public static final String D_ENSCRYPE_KEY1 = "deskey1";
    public static final String D_ENSCRYPE_KEY2 = "deskey2";
    public static final String D_ENSCRYPE_KEY3 = "deskey3";

    private static final String MA_PREFIX = "maprefix";
    private static final String MA_DOANH_NGHIEP = "madoanhnghiep";
    private static final String USER_NAME = "username";
    private static final String PASSWORD = "password_saved";
    private static final String LOGIN_TYPE = "cynelin_login_type";
    private static final String LAI_SUAT = "dulieulaisuat";

    /**
     * Looked up anew on each call; every member reads and writes this single MODE_PRIVATE file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Constants.SHARE_PREF, Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Returns "" when nothing is stored under the given key.
     */
    public static String getMakeyDes(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setMakeyDes(Context context, String key, String value) {
        put(context, key, value);
    }

    public static String getMaPrefix(Context context) {
        return prefs(context).getString(MA_PREFIX, "");
    }

    public static void setMaPrefix(Context context, String value) {
        put(context, MA_PREFIX, value);
    }

    public static String getMaDoanhNghiep(Context context) {
        return prefs(context).getString(MA_DOANH_NGHIEP, "");
    }

    public static void setMaDoanhNghiep(Context context, String value) {
        put(context, MA_DOANH_NGHIEP, value);
    }

    public static String getUserName(Context context) {
        return prefs(context).getString(USER_NAME, "");
    }

    public static void setUserName(Context context, String value) {
        put(context, USER_NAME, value);
    }

    /** The user name of the session: the logged-in wallet's phone, else the remembered one. */
    public static String getUserNameForSession(Context context) {
        // The account wins only when both it and its phone are non-null; an empty phone string
        // still wins over the stored name.
        if (DataFinal.accountInfor != null && DataFinal.accountInfor.phone != null) {
            return DataFinal.accountInfor.phone;
        }
        return getUserName(context);
    }

    public static int getCynelinLoginType(Context context) {
        return prefs(context).getInt(LOGIN_TYPE, 0);
    }

    public static void setCynelinLoginType(Context context, int type) {
        prefs(context).edit().putInt(LOGIN_TYPE, type).apply();
    }

    /** The "remember password" choice (Constants.REMEMBER_ACC_AND_PASS), on unless turned off. */
    public static boolean isAllowSavePassword(Context context) {
        // A missing value counts as yes, so the choice stays on until some other value is stored
        // under this key.
        return Constants.REMEMBER_ACC_AND_PASS_YES.equals(
                prefs(context).getString(Constants.REMEMBER_ACC_AND_PASS, Constants.REMEMBER_ACC_AND_PASS_YES));
    }

    public static void setPassword(Context context, String value) {
        put(context, PASSWORD, value);
    }

    public static void deletePassword(Context context) {
        // Removes the key rather than storing "", so no trace of the old value remains.
        prefs(context).edit().remove(PASSWORD).apply();
    }

    public static String layDuLieuLaiSuat(Context context) {
        return prefs(context).getString(LAI_SUAT, "");
    }

    /**
     * Stores the JSON text exactly as given; nothing here checks that it parses.
     */
    public static void luuDuLieuLaiSuat(Context context, String json) {
        put(context, LAI_SUAT, json);
    }
}
