package com.ralvelor.nfclib.desfire;

/** Default (all zero) DES keys of a DESFire card in 2-key and 3-key 3DES form. */
public final class DESFireKeyUtils {
    public static final byte[] KEY_3DES_DEFAULT_16 = new byte[16];
    public static final byte[] KEY_3DES_DEFAULT_24 = new byte[24];

    private DESFireKeyUtils() {
    }
}
