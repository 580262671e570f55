/*
 * Holds package-private static byte array constants, each named after a tag model.
 */
package com.ralvelor.nfclib;

/**
 * final fixes only the array references: any class in the package can still write into the arrays,
 * and every user would see such writes.
 */
final class HistoricalBytesConstants {
    static final byte[] NTAG210_VERSION = new byte[]{};
    static final byte[] NTAG212_VERSION = new byte[]{};
    static final byte[] NTAG213_VERSION = new byte[]{};
    static final byte[] NTAG215_VERSION = new byte[]{};
    static final byte[] NTAG216_VERSION = new byte[]{};
    static final byte[] NTAG213F_VERSION = new byte[]{};
    static final byte[] NTAG216F_VERSION = new byte[]{};
    static final byte[] NTAG216F_VERSION_ALT = new byte[]{};
    static final byte[] NTAG_I2C_1K_VERSION = new byte[]{};
    static final byte[] NTAG_I2C_1K_VERSION_ALT = new byte[]{};
    static final byte[] NTAG_I2C_2K_VERSION = new byte[]{};
    static final byte[] NTAG_I2C_PLUS_1K_VERSION = new byte[]{};
    static final byte[] NTAG_I2C_PLUS_2K_VERSION = new byte[]{};
    static final byte[] NTAG210U_VERSION = new byte[]{};
    static final byte[] NTAG210U_VERSION_2 = new byte[]{};
    static final byte[] NTAG210U_VERSION_3 = new byte[]{};
    static final byte[] NTAG210U_VERSION_4 = new byte[]{};
    static final byte[] NTAG213_TT_VERSION = new byte[]{};
}
