package com.cynelin.vivimass.common;

import android.content.Context;

/**
 * Texts of the server's message codes: a string resource named after the code.
 */
public class ResourceUtils {

    /** The string resource named msgCode, or msgCode itself when there is none. */
    public static String getErrDescription(String msgCode, Context context) {
        if (msgCode == null || msgCode.isEmpty() || context == null) return msgCode;
        int id = context.getResources().getIdentifier(msgCode, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : msgCode;
    }
}
