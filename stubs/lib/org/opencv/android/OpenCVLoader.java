/*
 * Stand-in for the Android-only org.opencv.android.OpenCVLoader of the OpenCV Android SDK. On the JVM
 * it loads the native part of OpenCV for the JVM (org.openpnp:opencv): from java.library.path when it
 * is there, otherwise from the copy inside that jar.
 */
package org.opencv.android;

import org.opencv.core.Core;

public class OpenCVLoader {

    /** Loads OpenCV's native library; true once it is loaded. */
    public static boolean initDebug() {
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            return true;
        } catch (UnsatisfiedLinkError notOnPath) {
            try {
                nu.pattern.OpenCV.loadLocally();
                return true;
            } catch (Throwable ex) {
                return false;
            }
        }
    }
}
