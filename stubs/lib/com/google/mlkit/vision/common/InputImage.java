/*
 * Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (the real library needs a device):
 * an image to scan, held as a Bitmap, with only the factories the app calls.
 */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {

    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The bitmap turned by rotationDegrees (0, 90, 180 or 270). */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap == null");
        }
        if (rotationDegrees % 360 == 0) {
            return new InputImage(bitmap);
        }
        Matrix m = new Matrix();
        m.postRotate(rotationDegrees);
        return new InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    /** Reads and decodes the image behind a content or file Uri. */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b == null) {
                throw new IOException("not an image: " + uri);
            }
            return new InputImage(b);
        }
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
