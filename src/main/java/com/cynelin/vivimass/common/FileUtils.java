/*
 * Stores text encrypted on disk and prepares images for upload. saveFile turns the text into UTF-8
 * bytes, encrypts them with AESEncyption under the key and writes the Base64 form. getContentFile
 * reverses that chain: it reads raw bytes through getBinaryDataFromFile, Base64-decodes them, then
 * decrypts, so a file can only be read back with the key it was saved under. Failures in these
 * methods are logged through VMLog and never thrown to the caller. resizeBase64Image works on
 * bytes alone and shares no state with the file methods.
 */
package com.cynelin.vivimass.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Files of the app: text saved encrypted under a key (AESEncyption, Base64 on disk), and images
 * read for upload.
 */
public class FileUtils {

    /** Longest side of an uploaded image, in pixels. */
    private static final int MAX_UPLOAD_SIDE = 1024;

    /**
     * A null path or null content writes nothing; otherwise an existing file at path is replaced
     * whole, not appended to.
     */
    public static void saveFile(String path, String key, String content) {
        if (path == null || content == null) return;
        try {
            File f = new File(path);
            // Creates missing parent folders so that a first save into a new folder does not fail
            // when the stream opens.
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            byte[] enc = AESEncyption.encrypt(key, content.getBytes(StandardCharsets.UTF_8));
            FileOutputStream out = new FileOutputStream(f);
            // NO_WRAP writes the Base64 on one line with no newlines, matching the NO_WRAP decode
            // in getContentFile.
            out.write(Base64.encode(enc, Base64.NO_WRAP));
            out.close();
        } catch (Exception e) {
            VMLog.e("FileUtils", "saveFile : " + e.getMessage());
        }
    }

    /** The text saved by saveFile under the same key, or "" when absent or unreadable. */
    public static String getContentFile(String path, String key) {
        byte[] data = getBinaryDataFromFile(path);
        // A null result (no file or a read failure) and an empty file both give "" without trying
        // to decrypt.
        if (data == null || data.length == 0) return "";
        try {
            // Undoes saveFile in reverse order: Base64 decode first, then decrypt; a wrong key or
            // corrupt data throws and ends in the catch below.
            byte[] dec = AESEncyption.decrypt(key, Base64.decode(data, Base64.NO_WRAP));
            return new String(dec, StandardCharsets.UTF_8);
        } catch (Exception e) {
            VMLog.e("FileUtils", "getContentFile : " + e.getMessage());
            return "";
        }
    }

    /**
     * The whole file as bytes, read in 8 KB chunks; null for a null path, a missing file or a read
     * error.
     */
    public static byte[] getBinaryDataFromFile(String path) {
        if (path == null) return null;
        File f = new File(path);
        if (!f.exists()) return null;
        try {
            InputStream in = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            VMLog.e("FileUtils", "getBinaryDataFromFile : " + e.getMessage());
            return null;
        }
    }

    /** The image scaled down to MAX_UPLOAD_SIDE, as JPEG in Base64; "" when it is no image. */
    public static String resizeBase64Image(byte[] data) {
        if (data == null) return "";
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bm == null) return "";
        int w = bm.getWidth(), h = bm.getHeight();
        // scale is capped at 1, so small images are never enlarged; for example 4000x3000 gives
        // 1024 / 4000 = 0.256 and so 1024x768.
        float scale = Math.min(1f, (float) MAX_UPLOAD_SIDE / Math.max(w, h));
        if (scale < 1f) {
            // Math.max(1, ...) keeps each side at least one pixel when a very thin image would
            // scale down to zero.
            bm = Bitmap.createScaledBitmap(bm, Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Always JPEG at quality 80, whatever the source format, so any transparency is lost.
        bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
