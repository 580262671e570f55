package com.cynelin.vivimass.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crop kinds with their frame ratios, and bitmap helpers for picked photos.
 */
public class ImageUtils {

    /** Its ordinal travels in the extra "data1" to CropImageActivity. */
    public enum CropType {
        crAvatar, crBgr, crParanoma, crA4, crSig, crPassport, crCMND,
        cr6x4, cr4x6, cr4x3, cr3x4, cr9x16, cr16x9, crPerson
    }

    /** {width, height} of the crop frame ratio, the same ratios CropImageActivity sets. */
    public static int[] getInfoImageByType(CropType type) {
        switch (type) {
            case crBgr: return new int[]{9, 17};
            case crParanoma:
            case crA4: return new int[]{21, 30};
            case crSig:
            case cr3x4:
            case crPerson: return new int[]{3, 4};
            case crPassport: return new int[]{25, 18};
            case crCMND: return new int[]{17, 11};
            case cr6x4: return new int[]{6, 4};
            case cr4x6: return new int[]{4, 6};
            case cr4x3: return new int[]{4, 3};
            case cr9x16: return new int[]{9, 16};
            case cr16x9: return new int[]{16, 9};
            case crAvatar:
            default: return new int[]{1, 1};
        }
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o;
    }

    public static int getWidthImage(String path) {
        return bounds(path).outWidth;
    }

    public static int getHeightImage(String path) {
        return bounds(path).outHeight;
    }

    /** The image at path, subsampled by a power of two while it stays at least reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options o = bounds(path);
        int inSampleSize = 1;
        if (o.outHeight > reqHeight || o.outWidth > reqWidth) {
            int halfH = o.outHeight / 2, halfW = o.outWidth / 2;
            while ((halfH / inSampleSize) >= reqHeight && (halfW / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        o.inSampleSize = inSampleSize;
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, o);
    }

    public static Bitmap rotate(int degree, Bitmap bitmap) {
        if (bitmap == null) return null;
        Matrix m = new Matrix();
        m.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /** Writes bitmap as JPEG to dir/name (name may start with "/"). */
    public static void saveBitmap(String name, String dir, Bitmap bitmap) {
        try {
            File d = new File(dir);
            d.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(d, name.startsWith("/") ? name.substring(1) : name));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            VMLog.e("ImageUtils", "saveBitmap : " + e.getMessage());
        }
    }
}
