/*
 * Stand-in for the Android-only org.opencv.android.Utils of the OpenCV Android SDK: the Bitmap <-> Mat
 * copies, done through the Bitmap's pixels and OpenCV for the JVM (org.openpnp:opencv).
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /** Copies an ARGB_8888 or RGB_565 bitmap into mat as 8-bit RGBA (CV_8UC4) of the bitmap's size. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp == null || mat == null) {
            throw new IllegalArgumentException("bmp == null || mat == null");
        }
        checkConfig(bmp);
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            rgba[i * 4] = (byte) (p >> 16);
            rgba[i * 4 + 1] = (byte) (p >> 8);
            rgba[i * 4 + 2] = (byte) p;
            rgba[i * 4 + 3] = (byte) (p >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /** Copies a CV_8UC1 (grey), CV_8UC3 (RGB) or CV_8UC4 (RGBA) mat of the bitmap's size into the bitmap. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (bmp == null || mat == null) {
            throw new IllegalArgumentException("bmp == null || mat == null");
        }
        checkConfig(bmp);
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        if (mat.dims() != 2 || mat.cols() != width || mat.rows() != height) {
            throw new IllegalArgumentException("Mat and Bitmap sizes differ");
        }
        Mat rgba = new Mat();
        if (mat.type() == CvType.CV_8UC1) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.type() == CvType.CV_8UC3) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else if (mat.type() == CvType.CV_8UC4) {
            mat.copyTo(rgba);
        } else {
            throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4");
        }
        byte[] bytes = new byte[width * height * 4];
        rgba.get(0, 0, bytes);
        rgba.release();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (bytes[i * 4 + 3] & 0xFF) << 24 | (bytes[i * 4] & 0xFF) << 16
                    | (bytes[i * 4 + 1] & 0xFF) << 8 | (bytes[i * 4 + 2] & 0xFF);
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static void checkConfig(Bitmap bmp) {
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888 && bmp.getConfig() != Bitmap.Config.RGB_565) {
            throw new IllegalArgumentException("Bitmap must be ARGB_8888 or RGB_565");
        }
    }
}
