package com.cynelin.nxplib;

import android.util.Base64;

import com.cynelin.vivimass.common.AESEncyption;

import java.nio.charset.StandardCharsets;

/**
 * The card's data encryption: text encrypted with a key string (AESEncyption: AES/CBC/PKCS5 with
 * a PBKDF2 key) and carried as Base64. The decodeKeyDoc* members only read back the keys that the
 * native library hands out; they hand back what they are given.
 */
public class VMEncrypt {

    /** Base64 of plain encrypted under key; null when it can't be encrypted. */
    public String encode(String plain, String key) {
        try {
            byte[] enc = AESEncyption.encrypt(key, plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(enc, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** The text encode made under the same key; "" when it can't be decrypted. */
    public String decode(String data, String key) {
        try {
            byte[] dec = AESEncyption.decrypt(key, Base64.decode(data, Base64.NO_WRAP));
            return new String(dec, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** The key list stored on the phone: encoded like encode, as it is when no key is given. */
    public String encodeListKey(String data, String key) {
        return key == null || key.isEmpty() ? data : encode(data, key);
    }

    public String decodeListKey(String data, String key) {
        return key == null || key.isEmpty() ? data : decode(data, key);
    }

    public String decodeKeyDoc(String keyDoc) {
        return keyDoc;
    }

    public String decodeKeyDoc4(String keyDoc) {
        return keyDoc;
    }

    public String decodeKeyDoc6(String keyDoc) {
        return keyDoc;
    }
}
