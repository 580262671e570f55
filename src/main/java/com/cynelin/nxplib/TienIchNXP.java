package com.cynelin.nxplib;

import com.cynelin.vivimass.common.Common;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.token.Converter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the V-ID card code: hex and byte conversions, the card password check and the CRC of
 * QR codes.
 */
public class TienIchNXP {

    /** Length of one AES-128 key in hex. */
    private static final int KEY_HEX_LENGTH = 32;

    /** Upper-case hex without padding: 500 gives "1F4". */
    public static String longToHexString(long value) {
        return Long.toHexString(value).toUpperCase();
    }

    public static Long hexToDecimal(String hex) {
        return Long.parseLong(hex.trim(), 16);
    }

    /** The bytes without the trailing zero bytes of an unwritten card file; null stays null. */
    public static byte[] trim(byte[] bytes) {
        return bytes == null ? null : TienIch.trim(bytes);
    }

    public static String bytesToHex(byte[] bytes) {
        return bytes == null ? "" : Converter.byteArrayToHexString(bytes).toUpperCase();
    }

    public static String stringToHex(String s) {
        return bytesToHex(s.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] hexStringToByteArray(String hex) {
        return Converter.hexToByte(hex);
    }

    public static boolean checkByteEmpty(byte b) {
        return b == 0;
    }

    /**
     * The card holds the password's check sum MD5(uid + id + password), the form the app sends as
     * checkSumPass; the password is right when the card data carries it.
     */
    public static boolean checkPassword(String uid, String id, String password, String cardData) {
        if (cardData == null || password == null || password.isEmpty()) return false;
        String sum = Common.getMD5(uid + id + password);
        return sum != null && cardData.toUpperCase().contains(sum.toUpperCase());
    }

    /** The text cut into AES-128 keys (32 hex digits each), numbered 0, 1, 2, ... */
    public static List<ObjectKey> splitEqually(String text) {
        List<ObjectKey> keys = new ArrayList<>();
        if (text == null) return keys;
        for (int i = 0; i + KEY_HEX_LENGTH <= text.length(); i += KEY_HEX_LENGTH) {
            ObjectKey k = new ObjectKey();
            k.setFileNo(String.valueOf(i / KEY_HEX_LENGTH));
            k.setKey(text.substring(i, i + KEY_HEX_LENGTH));
            keys.add(k);
        }
        return keys;
    }

    /** CRC-16/CCITT-FALSE (poly 0x1021, start 0xFFFF) of the QR text, 4 upper-case hex digits, as EMVCo QR codes end. */
    public static String crc(String text) {
        int crc = 0xFFFF;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format("%04X", crc & 0xFFFF);
    }
}
