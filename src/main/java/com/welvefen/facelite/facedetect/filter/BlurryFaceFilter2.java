/*
 * Scores how sharp a detected face is by blurring it again and measuring how much
 * neighbour-to-neighbour contrast the blur removes, and accepts the face when that score beats a
 * threshold. doIsValidFace calls evaluate_clarity, which scales the face's cropped bitmap to 72×72
 * and passes it to reblur2. reblur2 makes grayscale float matrices with OpenCV and box-blurs them
 * along each axis. It then uses distanVertical, distanHorizontal and differentOriginWithBlur to
 * compare pixel differences before and after blurring. A sharp face loses much contrast to the
 * blur, which gives a low blur measure and so a high clarity.
 */
package com.welvefen.facelite.facedetect.filter;

import android.graphics.Bitmap;
import android.util.Log;

import com.welvefen.facelite.facedetect.Face;

import java.util.Arrays;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class BlurryFaceFilter2 extends FaceFilter{
    /**
     * Minimum clarity in [0, 1]. The test in doIsValidFace is strict, so a face that scores
     * exactly this value is rejected.
     */
    private float threshold =0.3f;

    public BlurryFaceFilter2(float threshold){
       this.threshold = threshold;
    }


    /**
     * Treats gray as a row-major array of width × height values and blurs it with a five-tap box
     * kernel whose weights are all 1/5. Interior vertical results go into resizea and interior
     * horizontal results into resizeb.
     */
    private float reblur(Bitmap arr,float[] gray,int width,int height){
        float[] data = {1/5.0f,1/5.0f,1/5.0f,1/5.0f,1/5.0f};
        int xlen = width;
        int ylen = height;
        float[] resizea = new float[xlen*ylen];
        float[] resizeb = new float[xlen*ylen];
        for(int i=0;i<ylen;i++) {
            for (int j = 0; j < xlen; j++) {
                // vertical blur, border rows are copied unchanged
                if(i<data.length/2.0){
                    resizea[xlen*i+j]=gray[xlen*i+j];
                }
                else if(i>ylen-data.length/2.0){
                    resizea[xlen*i+j]=gray[xlen*i+j];
                }
                else{
                    float[] vblur = new float[data.length];
                    float value = 0;
                    for(int z =0;z<data.length;z++){
                        // Inside the index, data.length/2 is the integer 2, so the window covers
                        // rows i-2 to i+2 at 1/5 each; a column of 10, 20, 30, 40, 50 gives 30 at
                        // its middle.
                        value += data[z]*gray[xlen*(i-data.length/2+z)+j];
                        vblur[z] =gray[xlen*(i-data.length/2+z)+j];
                    }
                    resizea[i*xlen+j]=value;
                    if(i == 20 && j ==9){
                        System.out.printf("a");
                    }
                }
                // horizontal blur
                if(j<data.length/2.0){
                    resizea[xlen*i+j]=gray[xlen*i+j];
                }
                else if(j>ylen-data.length/2.0){
                    resizea[xlen*i+j]=gray[xlen*i+j];
                }
                else{
                    float value = 0;
                    for(int z =0;z<data.length;z++){
                        value += data[z]*gray[xlen*i+(j-data.length/2+z)];
                    }
                    resizeb[i*xlen+j]=value;
                }
             }
        }
        float[] arr1 = new float[xlen*ylen];
        float[] arr2 = new float[xlen*ylen];
        float w0 = 0;
        float w1 = 0;
        float h0 = 0;
        float h1 = 0;
        // Starts at 1 so every pixel has a row above and a column to its left. w0 and h0 total the
        // original vertical and horizontal differences, and w1 and h1 total the part of each
        // difference that exceeds the blurred one by more than 2.
        for(int i=1;i<ylen;i++){
            int lower = i*xlen;
            int upper = lower+xlen;
            Arrays.copyOfRange(gray,lower,upper);
            Arrays.copyOfRange(resizea,lower,upper);
            Arrays.copyOfRange(resizeb,lower,upper);

            for(int j=1;j<xlen;j++){
                // differences to the previous row and the previous column, original vs blurred
                int current = lower+j;
                int up = xlen*(i-1)+j;
                int left = lower+(j-1);
                float t0 = Math.abs(gray[current] - gray[up]);
                w0 += t0;
                float d0 = Math.abs(resizea[current] - resizea[up]);
                float t1 = Math.abs(gray[current] - gray[left]);
                h0 += t1;
                // Example: an original step of 10 that the blur reduces to 4 adds max(0, 10 - 4 -
                // 2) = 4.
                h1 += Math.max(0,t1-Math.abs(resizeb[current] - resizeb[left])-2);
                float d1 = Math.max(0,t0-d0-2);
                w1 += d1;
                arr1[current] = d1;
                arr2[current] = w1;
            }
        }
        // Each ratio is 1 minus the share of contrast the blur removed, so it is near 1 for an
        // image that is already blurry. A uniform image makes w0 or h0 zero, the 0/0 gives NaN,
        // and Math.max then returns NaN.
        float width_measure = Math.max((w0 - w1)/w0,(h0-h1)/h0);
        return width_measure;

    }

    /**
     * Converts to OpenCV gray and back to an ARGB bitmap, which copies the gray level into red,
     * green and blue, so the red byte read by (color >> 16) & 0xFF is the gray value. getPixel
     * throws if width or height exceeds the bitmap's size.
     */
    float[] convertRGBBitmapToGrayArray(Bitmap bitmap,int width,int height){
        Bitmap bitmap1 = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Mat imageMat1 = new Mat();
        Mat grayMat1 = new Mat();
        Utils.bitmapToMat(bitmap1, imageMat1);
        Imgproc.cvtColor(imageMat1, grayMat1, Imgproc.COLOR_RGB2GRAY);

        Bitmap gray_BMP_Image = Bitmap.createBitmap(grayMat1.cols(),
                grayMat1.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(grayMat1,gray_BMP_Image);

        float[] values = new float[width*height];
        for(int i=0;i<width;i++){
            for(int j=0;j<height;j++){
                int color = gray_BMP_Image.getPixel(i, j);
                int grayScale = (color >>16) & 0xFF;
                values[j*width+i]=grayScale;
            }
        }
        return values;
    }

    /**
     * bitmapToMat fills the Mat as 8-bit RGBA whatever its preset type, and convertTo changes only
     * the depth, so the result has four float channels holding 0–255.
     */
    private Mat convertBitmapToMat(Bitmap bitmap){
        Bitmap bitmap1 = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Mat imageMat1 = new Mat(bitmap.getHeight(),bitmap.getWidth(), CvType.CV_32FC1);
        Utils.bitmapToMat(bitmap1, imageMat1);
        imageMat1.convertTo(imageMat1,CvType.CV_32FC1);
        return imageMat1;
    }

    /**
     * Converts the argument in place to 8-bit single channel when it has another type, so this
     * call changes the caller's Mat.
     */
    private Bitmap convertMatToBitmap(Mat mat){
        Bitmap bitmap = Bitmap.createBitmap(mat.cols(),
                    mat.rows(), Bitmap.Config.ARGB_8888);
        if(mat.type() != CvType.CV_8UC1) {
            mat.convertTo(mat, CvType.CV_8UC1);
        }
        Utils.matToBitmap(mat,bitmap);
        return bitmap;
    }

    /**
     * Expects a single-channel Mat; get(0, 0) copies its width × height floats into the array in
     * row-major order.
     */
    private float[] convertMatToArray(Mat mat){
        int width = mat.width();
        int height = mat.height();

        Mat v = new Mat(mat.height(),mat.width(),CvType.CV_32FC1);
        mat.convertTo(v, CvType.CV_32FC1);

        float [] array = new float[width*height];
        v.get(0,0,array);
        return array;
    }

    private Mat convertArrayToByteMat(float[] array,int cols,int rows){
        Mat matInput = new Mat(cols,rows,CvType.CV_32FC1);
        matInput.put(0,0,array);
        Mat matOutput = new Mat(rows,cols,CvType.CV_32FC1);
        matInput.convertTo(matOutput,CvType.CV_8UC1);
        return matOutput;
    }

    /**
     * Copies gray, then shifts each column one place right in the copy, so absdiff gives each
     * pixel's difference to its left neighbour and column 0 stays zero; a row 10, 14, 9 becomes 0,
     * 4, 5.
     */
    Mat distanVertical(Mat gray){
        Mat resize = new Mat(gray.height(),gray.width(),CvType.CV_32FC1);
        gray.copyTo(resize);
        gray.submat(new Rect(0,0,gray.width()-1,gray.height())).copyTo(resize.submat(new Rect(1,0,gray.width()-1,gray.height())));
        Mat subtractMatrix = new Mat(gray.height(),gray.width(),CvType.CV_32FC1);
        Core.absdiff(gray,resize,subtractMatrix);
        resize.release();
        return subtractMatrix;
    }

    /**
     * Works like distanVertical but shifts rows down one place, so each pixel is compared with the
     * pixel above and row 0 is all zeros.
     */
    Mat distanHorizontal(Mat gray){
        Mat resize = new Mat(gray.height(),gray.width(),CvType.CV_32FC1);
        gray.copyTo(resize);
        gray.submat(new Rect(0,0,gray.width(),gray.height()-1)).copyTo(resize.submat(new Rect(0,1,gray.width(),gray.height()-1)));
        Mat subtractMatrix = new Mat(gray.height(),gray.width(),CvType.CV_32FC1);
        Core.absdiff(gray,resize,subtractMatrix);
        Core.absdiff(gray,resize,subtractMatrix);
        resize.release();
        return subtractMatrix;
    }

    /**
     * Computes max(0, origin - blur - 2) for each element, which keeps only the contrast the blur
     * removed beyond a margin of 2; a difference of 10 that blurs to 4 leaves 4.
     */
    Mat differentOriginWithBlur(Mat originMatrix,Mat blurMatrix){
        Mat a = new Mat();
        Core.subtract(originMatrix,blurMatrix,a);

        Mat b = Mat.zeros(originMatrix.width(),originMatrix.height(),CvType.CV_32FC1);
        Core.subtract(a,new Mat(originMatrix.width(),originMatrix.height(),CvType.CV_32FC1, Scalar.all(2)),a);

        Core.max(a,b,a);
        b.release();
        return a;
    }

    /**
     * Scales to w × h without filtering, so all sums cover w × h pixels. Left-neighbour
     * differences are compared against the row-blurred image and upper-neighbour differences
     * against the column-blurred one, and the larger normalised ratio is returned.
     */
    float reblur2(Bitmap bitmap,int w,int h){
        Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
        Mat orign = convertBitmapToMat(scaleBitmap);
        Mat gray = new Mat(h,w,CvType.CV_32FC1);
        Imgproc.cvtColor(orign,gray,Imgproc.COLOR_RGB2GRAY);

        Mat blurh = new Mat(h,w,CvType.CV_32FC1);
        Mat blurv = new Mat(h,w,CvType.CV_32FC1);
        Mat k1 = new Mat(1,5,CvType.CV_32FC1);
        k1.put(0,0,new float[]{1/5.0f,1/5.0f,1/5.0f,1/5.0f,1/5.0f});
        Mat k2 = new Mat(5,1,CvType.CV_32FC1);
        for(int i=0;i<5;i++){
            k2.put(i,0,new float[]{1/5.0f});
        }
        // A ddepth of -1 keeps the float depth; k1 averages five pixels along each row and k2 five
        // along each column.
        Imgproc.filter2D(gray,blurh,-1,k1);
        Imgproc.filter2D(gray,blurv,-1,k2);

        Mat subtractMatrix1 = distanVertical(gray);
        Mat subtractMatrix2 = distanHorizontal(gray);

        Mat subtractBlurMatrix1 = distanVertical(blurh);
        Mat subtractBlurMatrix2 = distanHorizontal(blurv);

        Mat differentBlurMatrix1= differentOriginWithBlur(subtractMatrix1,subtractBlurMatrix1);
        Mat differentBlurMatrix2= differentOriginWithBlur(subtractMatrix2,subtractBlurMatrix2);

        // s1 and s2 total the original contrast, and su1 and su2 the contrast lost to the blur
        // beyond the margin. su never exceeds s, because each of its terms is at most the original
        // difference.
        float s1 = (float) Core.sumElems(subtractMatrix1).val[0];
        float s2 = (float) Core.sumElems(subtractMatrix2).val[0];

        float su1 = (float) Core.sumElems(differentBlurMatrix1).val[0];
        float su2 = (float) Core.sumElems(differentBlurMatrix2).val[0];
        // Frees the native memory of these Mats before returning, since only the sums are needed.
        for (Mat mat : new Mat[]{orign, gray, blurh, blurv, k1, k2, subtractMatrix1, subtractMatrix2,
                subtractBlurMatrix1, subtractBlurMatrix2, differentBlurMatrix1, differentBlurMatrix2}) {
            mat.release();
        }

        // Example: s1 1000, su1 400, s2 1000 and su2 300 give max(0.6, 0.7) = 0.7.
        return Math.max((s1-su1)/s1,(s2-su2)/s2);
    }

    /**
     * Turns the blur measure into clarity, where higher means sharper: 0.7 from reblur2 becomes
     * 0.3.
     */
    float evaluate_clarity(Face face){
        Bitmap croppedBitmap = face.getCroppedBitmap();
        int width = croppedBitmap.getWidth();
        int height = croppedBitmap.getHeight();

        float width_measure = reblur2(croppedBitmap, 72, 72);

        float blur = 1.0f - width_measure;

        // clamp to [0, 1]
        if (blur <= 0.0f) {
            blur = 0.0f;
        } else if (blur >= 1.0f) {
            blur = 1.0f;
        } else {
            float diff = 1.0f;
            blur = (blur / diff) -
                    (0.0f / diff);
        }
        return blur;

    }

    @Override
    public boolean doIsValidFace(Face face) {
        float angle_clarity = evaluate_clarity(face);
        Log.d("angle clarity", String.valueOf(angle_clarity));
        // With a threshold of 0.3, the example clarity of 0.3 fails this strict test.
        return angle_clarity > threshold;
    }
}
