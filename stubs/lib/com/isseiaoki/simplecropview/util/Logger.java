// Stand-in for the image crop view library (com.isseiaoki:simplecropview, not served by Maven Central):
// its log helper.
package com.isseiaoki.simplecropview.util;

import android.util.Log;

public class Logger {
    public static void i(String msg) {
        Log.i("SimpleCropView", msg);
    }
}
