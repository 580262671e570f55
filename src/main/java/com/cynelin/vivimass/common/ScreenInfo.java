/*
 * Reads the screen size and the system bar sizes in pixels from the context's resources; the bar
 * heights come from the platform's own dimension resources, looked up by name.
 */
package com.cynelin.vivimass.common;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes of the screen and its system bars, in pixels.
 */
public class ScreenInfo {

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return getDimen(context, "status_bar_height");
    }

    public static int getNavigationHeightBar(Context context) {
        return getDimen(context, "navigation_bar_height");
    }

    /**
     * Looks up a framework ("android") dimen by name; a missing resource gives id 0 and so a
     * height of 0 rather than an exception.
     */
    private static int getDimen(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
