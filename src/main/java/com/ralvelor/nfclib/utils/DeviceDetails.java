/*
 * Reads, through one Activity, the app and device facts that a licence request reports. Each
 * getter asks Android or the clock afresh on every call, and nothing is cached between calls.
 */
package com.ralvelor.nfclib.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** What the licence request tells of the device and the host application. */
public class DeviceDetails {
    private final Activity activity;

    public DeviceDetails(Activity activity) {
        this.activity = activity;
    }

    public String getPackageName() {
        return activity.getPackageName();
    }

    public String getApplicationName() {
        ApplicationInfo info = activity.getApplicationInfo();
        return String.valueOf(activity.getPackageManager().getApplicationLabel(info));
    }

    public String getDeviceUniqueId() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Uses the Activity passed in, not the stored one, and takes the first of its configured
     * locales; the country is empty when that locale names none.
     */
    public String getCountryLocation(Activity context) {
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    public String getDate() {
        // The US locale keeps the six digits in ASCII whatever the device language is.
        return new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
    }

    public String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }
}
