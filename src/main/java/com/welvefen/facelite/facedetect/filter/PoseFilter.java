/*
 * Estimates head pitch, yaw and roll from six facial keypoints and accepts a face only when all
 * three stay within thresholds in degrees. doIsValidFace calls get_Pose, which scales the
 * keypoints so the original image is 640 pixels wide. It then models a pinhole camera with a 60
 * degree field of view and no distortion, and fits a generic 3D face model to the points with
 * solvePnP. The rotation becomes Euler angles by decomposing a 3×4 matrix made of the rotation and
 * the translation, and each angle is folded into [-90, 90] degrees. get_Pose2 runs the same fit on
 * landmarks remapped into a 112×112 face box, and visualizeFace draws those landmarks onto the
 * face's cropped bitmap.
 */
package com.welvefen.facelite.facedetect.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.welvefen.facelite.facedetect.Face;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;

public class PoseFilter extends FaceFilter {
    /**
     * Size of the frame the keypoints come from: the width sets the scale to 640 pixels, and the
     * height sets the focal length and cy in get_Pose.
     */
    private int widthOriginImage;
    private int heightOriginImage;
    /**
     * Exclusive limits in degrees on the absolute angles; the two-argument constructor sets each
     * of them to 18.
     */
    private int yawThreshold;
    private int rollThreshold;
    private int pitchThreshold;

    public PoseFilter(int widthOriginImage, int heightOriginImage, int yawThreshold, int rollThreshold, int pitchThreshold) {
        this.widthOriginImage = widthOriginImage;
        this.heightOriginImage = heightOriginImage;
        this.yawThreshold = yawThreshold;
        this.rollThreshold = rollThreshold;
        this.pitchThreshold = pitchThreshold;
    }

    public PoseFilter(int widthOriginImage, int heightOriginImage) {
        this(widthOriginImage, heightOriginImage, 18, 18, 18);
    }

    // maps a point into a 112x112 face-box coordinate system
    private Point reMarkPoint(Point p, Face face) {
        Rect rect = face.getBounds();
        float norm_w = 112;
        float norm_h = 112;
        double alignx = p.x;
        double aligny = p.y;
        double i_w = rect.right - rect.left;
        double i_h = rect.bottom - rect.top;
        // Example: a box from x 100 to x 300 maps x 200 to 112 × 100 / 200 = 56. A box of zero
        // width or height makes this a division by zero.
        double x = (norm_w * (alignx - rect.left)) / i_w;
        double y = (norm_h * (aligny - rect.top)) / i_h;
        return new Point(x, y);
    }

    private List<Point> fitLandmarks(Face face) {
        // Reads index 105, so the face needs at least 106 keypoints. solvePnP pairs points by
        // position, so the order here must match the 3D model points in get_Pose2.
        List<android.graphics.Point> keyPoints = face.getKeypoints();
        MatOfPoint2f imgPs = new MatOfPoint2f(new Point(keyPoints.get(46).x, keyPoints.get(46).y),
                new Point(keyPoints.get(16).x, keyPoints.get(16).y),
                new Point(keyPoints.get(104).x, keyPoints.get(104).y),
                new Point(keyPoints.get(105).x, keyPoints.get(105).y),
                new Point(keyPoints.get(84).x, keyPoints.get(84).y),
                new Point(keyPoints.get(90).x, keyPoints.get(90).y));
        // The points pass through MatOfPoint2f, so their coordinates are stored as 32-bit floats
        // before they are remapped.
        List<Point> objPoints = imgPs.toList();
        List<Point> resultPoints = new ArrayList<>();
        for (Point point : objPoints
        ) {
            point = reMarkPoint(point, face);
            resultPoints.add(point);
        }
        return resultPoints;
    }

    @Override
    public boolean doIsValidFace(Face face) {
        try {
            MatOfDouble pose = get_Pose(face);
            // Items 0, 1 and 2 are the x, y and z values built at the end of get_Pose, read here
            // as pitch, yaw and roll.
            Double pitch = pose.toList().get(0);
            Double yaw = pose.toList().get(1);
            Double roll = pose.toList().get(2);

            Log.d("angle pitch yaw roll", pitch + " " + yaw + " " + roll);

            boolean valid = false;

            // Every absolute angle must be strictly below its limit. A NaN angle fails these
            // comparisons, so the face is rejected, just as it is when an IOException is caught.
            if (Math.abs(yaw) < yawThreshold && Math.abs(pitch) < pitchThreshold
                    && Math.abs(roll) < rollThreshold) {
                valid = true;
            }

            return valid;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Draws straight onto the face's cropped bitmap, which Canvas requires to be mutable, and
     * labels the landmarks 0 to 5 in model order. The coordinates are in the 112×112 box space
     * from reMarkPoint.
     */
    public Bitmap visualizeFace(Face face) {
        Bitmap bitmap = face.getCroppedBitmap();
        List<Point> points = fitLandmarks(face);
        Canvas canvas = new Canvas(bitmap);
        int i = 0;
        for (Point point : points) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextSize(15);
            int drawIndex = i++;
            int x = (int) point.x;
            int y = (int) point.y;
            canvas.drawPoint(x, y, paint);
            canvas.drawText(String.valueOf(drawIndex), x, y, paint);
        }
        return bitmap;
    }

    /**
     * Calls visualizeFace, so each call also draws the landmarks onto the face's cropped bitmap.
     */
    public MatOfDouble get_Pose2(Face face) throws IOException {
        List<Point> points = fitLandmarks(face);
        visualizeFace(face);
        MatOfPoint2f imgP = new MatOfPoint2f(
                points.get(0),
                points.get(1),
                points.get(2),
                points.get(3),
                points.get(4),
                points.get(5)
        );

        // Generic face model with the nose tip at the origin. The image points above must come in
        // this same order.
        MatOfPoint3f objPoints = new MatOfPoint3f(
                new Point3(0.0, 0.0, 0.0),         //nose tip
                new Point3(0.0, -330.0, -65.0),    //chin
                new Point3(-225.0, 170.0, -135.0), //left eye left corner
                new Point3(225.0, 170.0, -135.0),  //right eye right corner
                new Point3(-150.0, -150.0, -125.0),//left mouth corner
                new Point3(150.0, -150.0, -125.0)  //right mouth corner
        );
        //Cam intrinsics
        float fov = 60;
        int image_size = 112;
        // With image_size 112, image_size / 2 is 56 and tan(30°) is about 0.577, which gives a
        // focal length near 97 and a principal point at (56, 56).
        double focalLength = image_size / 2 / Math.tan(fov / 2 * Math.PI / 180);
        double cx = image_size / 2;
        double cy = image_size / 2;

        Mat matrix = new Mat(3, 3, CvType.CV_64FC1);
        matrix.put(0, 0, focalLength, 0, cx, 0, focalLength, cy, 0, 0, 1.0);

        //Distortion parameters
        Mat m = Mat.zeros(4, 1, CvType.CV_64FC1);
        Log.d("disCoeffs", m.size().toString());
        // Four zero coefficients make solvePnP and projectPoints assume a lens without distortion.
        MatOfDouble disCoeffs = new MatOfDouble(m);
        // Pose estimation
        Mat rvec = new Mat();
        Mat tvec = new Mat();
        // solvePnP finds the rotation vector and the translation that project the model's six
        // points onto the image points through this camera.
        Calib3d.solvePnP(objPoints, imgP, matrix, disCoeffs, rvec, tvec);

        // axis end points
        MatOfPoint3f objPoints1 = new MatOfPoint3f(
                new Point3(500.0, 0.0, 0.0),
                new Point3(0.0, 500.0, 0.0),
                new Point3(0.0, 0.0, 500.0)

        );

        MatOfPoint2f points1 = new MatOfPoint2f();
        Calib3d.projectPoints(objPoints1, rvec, tvec, matrix, disCoeffs, points1, new Mat());
        MatOfPoint2f points2 = new MatOfPoint2f();
        Calib3d.projectPoints(objPoints, rvec, tvec, matrix, disCoeffs, points2, new Mat());
        Mat rotationMatrix = new Mat();
        // Rodrigues turns the rotation vector into a 3×3 matrix; hconcat with the 3×1 translation
        // makes the 3×4 matrix that decomposeProjectionMatrix takes, and its last output holds the
        // Euler angles in degrees.
        Calib3d.Rodrigues(rvec, rotationMatrix);
        Log.d("rotationMatrix size", rotationMatrix.size().toString());
        Mat projectMatrix = new Mat();
        List<Mat> list = new ArrayList<>();
        list.add(rotationMatrix);
        list.add(tvec);
        Core.hconcat(list, projectMatrix);
        Log.d("projectMatrix size", projectMatrix.size().toString());
        Mat eulerAngles = new Mat();
        Calib3d.decomposeProjectionMatrix(projectMatrix, new Mat(), new Mat(), new Mat(), new Mat(), new Mat(), new Mat(), eulerAngles);
        // asin(sin(θ)) folds each angle into [-90, 90], so 170 degrees becomes 10 and -170 becomes
        // -10. The third angle is also negated.
        double x = Math.toDegrees(Math.asin(Math.sin(Math.toRadians(eulerAngles.get(0, 0)[0]))));
        double y = Math.toDegrees(Math.asin(Math.sin(Math.toRadians(eulerAngles.get(1, 0)[0]))));
        double z = -Math.toDegrees(Math.asin(Math.sin(Math.toRadians(eulerAngles.get(2, 0)[0]))));
        MatOfDouble result = new MatOfDouble(x, y, z);
        return result;
    }

    public MatOfDouble get_Pose(Face face) throws IOException {
        List<android.graphics.Point> keyPoints = face.getKeypoints();

        int miniSize = 640;
        // Float division. Example: an original width of 1280 gives a ratio of 0.5, so keypoint
        // (800, 400) becomes (400, 200). Both axes use the same ratio, which keeps the aspect
        // ratio.
        float ratio = (float) miniSize/widthOriginImage;
        // Reads indices 46, 16, 52, 61, 84 and 90, so at least 91 keypoints are needed; their
        // order pairs them with the model points below.
        MatOfPoint2f imgP = new MatOfPoint2f(
                new Point(keyPoints.get(46).x * ratio, keyPoints.get(46).y * ratio),
                new Point(keyPoints.get(16).x * ratio, keyPoints.get(16).y * ratio),
                new Point(keyPoints.get(52).x * ratio, keyPoints.get(52).y * ratio),
                new Point(keyPoints.get(61).x * ratio, keyPoints.get(61).y * ratio),
                new Point(keyPoints.get(84).x * ratio, keyPoints.get(84).y * ratio),
                new Point(keyPoints.get(90).x * ratio, keyPoints.get(90).y * ratio)
        );

        MatOfPoint3f objPoints = new MatOfPoint3f(
                new Point3(0.0, 0.0, 0.0),         //nose tip
                new Point3(0.0, -330.0, -65.0),    //chin
                new Point3(-225.0, 170.0, -135.0), //left eye left corner
                new Point3(225.0, 170.0, -135.0),  //right eye right corner
                new Point3(-150.0, -150.0, -125.0),//left mouth corner
                new Point3(150.0, -150.0, -125.0)  //right mouth corner
        );

        //Cam intrinsics
        double fov = 60;
        // The scaled height is truncated to int. For example, 720 * 0.5 gives 360, a focal length
        // of about 311.8, and cy = 180.
        int image_size = (int) (heightOriginImage * ratio);
        // image_size / 2 is integer division before the tangent is applied, so an odd size such as
        // 361 uses 180.
        double focalLength = image_size / 2 / Math.tan(fov / 2 * Math.PI / 180);
        // cx is always 320, half of the 640-pixel scaled width.
        double cx = miniSize / 2;
        double cy = image_size / 2;

        Mat matrix = new Mat(3, 3, CvType.CV_64FC1);
        // The principal point is the center of the scaled image.
        matrix.put(0, 0, focalLength, 0, cx, 0, focalLength, cy, 0, 0, 1.0);

        //Distortion parameters
        Mat m = Mat.zeros(4, 1, CvType.CV_64FC1);
        Log.d("disCoeffs", m.size().toString());
        MatOfDouble disCoeffs = new MatOfDouble(m);
        // Pose estimation
        Mat rvec = new Mat();
        Mat tvec = new Mat();
        // Fits the model to the scaled keypoints; rvec and tvec receive the rotation vector and
        // the translation.
        Calib3d.solvePnP(objPoints, imgP, matrix, disCoeffs, rvec, tvec);

        // axis end points
        MatOfPoint3f objPoints1 = new MatOfPoint3f(
                new Point3(500.0, 0.0, 0.0),
                new Point3(0.0, 500.0, 0.0),
                new Point3(0.0, 0.0, 500.0)

        );

        MatOfPoint2f points1 = new MatOfPoint2f();
        Calib3d.projectPoints(objPoints1, rvec, tvec, matrix, disCoeffs, points1, new Mat());
        MatOfPoint2f points2 = new MatOfPoint2f();
        Calib3d.projectPoints(objPoints, rvec, tvec, matrix, disCoeffs, points2, new Mat());
        Mat rotationMatrix = new Mat();
        Calib3d.Rodrigues(rvec, rotationMatrix);
        Log.d("rotationMatrix size", rotationMatrix.size().toString());
        Mat projectMatrix = new Mat();
        List<Mat> list = new ArrayList<>();
        list.add(rotationMatrix);
        list.add(tvec);
        Core.hconcat(list, projectMatrix);
        Log.d("projectMatrix size", projectMatrix.size().toString());
        Mat eulerAngles = new Mat();
        Calib3d.decomposeProjectionMatrix(projectMatrix, new Mat(), new Mat(), new Mat(), new Mat(), new Mat(), new Mat(), eulerAngles);
        // Folds each angle the same way as get_Pose2 and negates the third; doIsValidFace reads x,
        // y and z as pitch, yaw and roll.
        double x = Math.toDegrees(Math.asin(Math.sin(Math.toRadians(eulerAngles.get(0, 0)[0]))));
        double y = Math.toDegrees(Math.asin(Math.sin(Math.toRadians(eulerAngles.get(1, 0)[0]))));
        double z = -Math.toDegrees(Math.asin(Math.sin(Math.toRadians(eulerAngles.get(2, 0)[0]))));
        // Releases the named native Mats built here, since only the three angles are needed. The
        // returned MatOfDouble belongs to the caller.
        imgP.release();
        objPoints.release();
        matrix.release();
        m.release();
        disCoeffs.release();
        rvec.release();
        tvec.release();
        objPoints1.release();
        points1.release();
        points2.release();
        rotationMatrix.release();
        projectMatrix.release();
        eulerAngles.release();
        MatOfDouble result = new MatOfDouble(x, y, z);
        return result;
    }
}
