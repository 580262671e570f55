package com.cynelin.vivimass.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request envelope: TripleDES (DESede/ECB/PKCS5Padding) under the three keys key1 + key2 + key3
 * (24 key bytes), Base64 without line breaks, sent behind the prefix.
 */
public class CynelinSercurityFunc {
    private static final String algorithm = "DESede/ECB/PKCS5Padding";

    private static Cipher cipher(int mode, String key1, String key2, String key3) throws Exception {
        byte[] key = Arrays.copyOf((key1 + key2 + key3).getBytes(StandardCharsets.UTF_8), 24);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(mode, new SecretKeySpec(key, "DESede"));
        return cipher;
    }

    public static String encryptTripleDES(String key1, String key2, String key3, String data) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key1, key2, key3).doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception ex) {
            return "";
        }
    }

    public static String decryptTripleDES(String key1, String key2, String key3, String data) {
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key1, key2, key3).doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    /** Chuẩn hoá dữ liệu gửi: prefix, then the encrypted data. */
    public static String chuanHoaDuLieuGui(String prefix, String data) {
        return (prefix == null ? "" : prefix) + data;
    }

    /** Chuẩn hoá dữ liệu nhận: drops the prefix that chuanHoaDuLieuGui put in front. */
    public static String chuanHoaDuLieuNhan(String data) {
        data = data.trim();
        if (!TienIch.prefix.isEmpty() && data.startsWith(TienIch.prefix)) {
            data = data.substring(TienIch.prefix.length());
        }
        return data;
    }
}
