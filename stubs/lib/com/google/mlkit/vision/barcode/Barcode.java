/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.Barcode (the real library needs a device):
 * one decoded code, its text and its format, with the members the app calls.
 */
package com.google.mlkit.vision.barcode;

public class Barcode {

    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;

    private final String rawValue;
    private final int format;

    public Barcode(String rawValue, int format) {
        this.rawValue = rawValue;
        this.format = format;
    }

    public String getRawValue() {
        return rawValue;
    }

    public String getDisplayValue() {
        return rawValue;
    }

    public int getFormat() {
        return format;
    }

    /** TYPE_URL for an http(s) link, TYPE_TEXT for other text. */
    public int getValueType() {
        if (rawValue == null) {
            return TYPE_UNKNOWN;
        }
        String s = rawValue.toLowerCase();
        return s.startsWith("http://") || s.startsWith("https://") ? TYPE_URL : TYPE_TEXT;
    }
}
