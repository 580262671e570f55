package com.cynelin.vivimass.common;

/**
 * Kinds of QR code passed under the extra "loaiQR".
 */
public class Constant {
    public static final int MACODE_TYPE_4 = 4;
}
