/*
 * Converts between hex text and bytes, two characters per byte.
 */
package com.cynelin.vivimass.token;

/**
 * Hex text to bytes and back.
 */
public class Converter {

    public static byte[] hexToByte(String hex) {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        // An odd length drops the last character, so "abc" gives the single byte 0xab.
        for (int i = 0; i < len - 1; i += 2) {
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    public static String byteArrayToHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // The mask keeps a negative byte to two lowercase digits, so -1 gives "ff".
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
