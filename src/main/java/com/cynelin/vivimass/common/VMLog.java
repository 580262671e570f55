package com.cynelin.vivimass.common;

import android.util.Log;

/**
 * The app's log: debug and error lines under a tag.
 */
public class VMLog {

    public static boolean enable = true;

    public static void d(String tag, String msg) {
        if (enable) Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (enable) Log.e(tag, String.valueOf(msg));
    }
}
