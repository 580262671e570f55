/*
 * Lets callers use the byte helpers without holding CustomModules: each method passes its
 * arguments unchanged to the shared utility and returns its result.
 */
package com.ralvelor.nfclib.utils;

import com.ralvelor.nfclib.CustomModules;

/** Static form of the library's byte helpers (those of CustomModules.getUtility()). */
public final class Utilities {
    private Utilities() {
    }

    public static String dumpBytes(byte[] data) {
        return CustomModules.getUtility().dumpBytes(data);
    }

    public static byte[] append(byte b1, byte b2) {
        return CustomModules.getUtility().append(b1, b2);
    }

    public static byte[] append(byte[]... arrays) {
        return CustomModules.getUtility().append(arrays);
    }
}
