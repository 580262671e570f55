/*
 * Scores a face's head pose from five of its keypoints and rejects the face when any score exceeds
 * its threshold. getPose turns keypoints 104, 105, 84, 90 and 46 into three ratios using the point
 * and geometry helpers. doIsValidFace then compares those ratios, in order, with the pitch, yaw
 * and roll thresholds fixed at construction.
 */
package com.welvefen.facelite.facedetect.filter;

import android.util.Log;

import com.welvefen.facelite.facedetect.Face;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class PoseFilter2 extends FaceFilter{
    private double yawThreshold;
    private double rollThreshold;
    private double pitchThreshold;

    /**
     * Arguments come in pitch, yaw, roll order; the no-argument form gives pitch 0.3, yaw 0.25,
     * roll 0.3.
     */
    public PoseFilter2(double pitchThreshold, double yawThreshold, double rollThreshold) {
        this.yawThreshold = yawThreshold;
        this.rollThreshold = rollThreshold;
        this.pitchThreshold = pitchThreshold;
    }

    public PoseFilter2() {
        this(0.3, 0.25, 0.3);
    }

    private Point add(Point a, Point b){
        return new Point(a.x+b.x, a.y+b.y);
    }
    private Point subract(Point a, Point b){
        return new Point(a.x-b.x, a.y-b.y);
    }
    private Point mul(Point a, Point b){
        return new Point(a.x*b.x, a.y*b.y);
    }
    private Point mul(Point a, double b){
        return new Point(a.x*b, a.y*b);
    }
    private Point div(Point a, Point b){
        return new Point(a.x/b.x, a.y/b.y);
    }
    private Point div(Point a, float b){
        return new Point(a.x/b, a.y/b);
    }
    private double xor(Point a, Point b){
        return Math.sqrt((a.x-b.x)*(a.x-b.x)+(a.y-b.y)*(a.y-b.y));
    }

    /**
     * Folds the direction of (dx, dy) into [0, 1] as the absolute atan2 angle in degrees over 180:
     * (10, 0) gives 0, (10, 10) gives 0.25 and (-10, 0) gives 1.
     */
    private double get_Angle(double dx, double dy){
        double angle = Math.abs(Math.atan2(dy, dx)*180/Math.PI) / 180;
        return angle;
    }

    private static double distBetween(double x1, double y1, double x2, double y2)
    {
        return Math.sqrt( (x2- x1)*(x2-x1)+(y2- y1)*(y2-y1));
    }

    // Height of the triangle from left_point onto the side topleft-topright (Heron's formula).
    private double get_Distan(Point left_point, Point topleft_point, Point topright_point){
        double A =  distBetween(left_point.x, left_point.y, topleft_point.x, topleft_point.y);
        double B =  distBetween(topleft_point.x, topleft_point.y, topright_point.x, topright_point.y);
        double C =  distBetween(left_point.x, left_point.y, topright_point.x, topright_point.y);
        // Example: left (0,3), topleft (0,0), topright (4,0) give sides 3, 4, 5, p 6, area 6 and
        // height 2*6/4 = 3.
        double p  = (A+B+C)/2;
        float s = (float) Math.sqrt(p*(p-A)*(p-B)*(p-C));
        double h = 2 * s / B;
        return h;
    }

    private Boolean near_zero(double a){
        double zero = 0.00001;
        return (a >= -zero && a <= zero);
    }

    // Foot of the perpendicular from p onto the line through topleft and topright.
    private Point get_Projection(Point p, Point topleft, Point topright){
        // These define the line dy1*x + dx1*y + k2 = 0 through topleft and topright; the near_zero
        // tests pick out the axis-aligned cases.
        double dy1 = topright.y - topleft.y;
        double dx1 = topleft.x - topright.x;
        double k2 = -topleft.y * dx1 - topleft.x * dy1;
        Point fixedP;
        double xx, yy;
        // Horizontal line: -k2/dx1 reduces to topleft.y, truncated to an int, and p's x is kept.
        if(near_zero(dy1)){
            xx = -k2/dx1;
            yy = (int) xx;
            fixedP = new Point(p.x, yy);
        }else if(near_zero(dx1)){
            // Vertical line: -k2/dy1 reduces to topleft.x, truncated, and p's y is kept.
            xx = -k2 / dy1;
            xx = (int) xx;
            yy = p.y;
            fixedP = new Point(xx, yy);
        }else{
            // Otherwise the line is y = kx + b, with the intercept truncated to an int, and xx
            // solves it against the perpendicular through p; topleft (0,0), topright (2,2) and p
            // (0,2) give k 1, b 0 and foot (1,1).
            double k = -dy1 / dx1;
            Point b = new Point(0, (int) (-k2 / dx1));
            xx = (p.x / k + p.y - b.y)/ (1 / k + k);
            yy = -1 / k * (xx - p.x) + p.y;
            fixedP = new Point(xx, yy);
        }
        return fixedP;
    }

    /**
     * Needs at least 106 keypoints or List.get throws; doIsValidFace reads the result in the order
     * d_value, h_value, angle.
     */
    public List<Double> getPose(Face face) {
        List<android.graphics.Point> points = face.getKeypoints();
        Point R = new Point(points.get(104).x, points.get(104).y);
        Point L = new Point(points.get(105).x, points.get(105).y);

        Point TR = new Point(points.get(84).x, points.get(84).y);
        Point TL = new Point(points.get(90).x, points.get(90).y);
        Point nose = new Point(points.get(46).x, points.get(46).y);

        Point mid_left = div(add(R,L), 2);
        Point mid_right = div(add(TR,TL), 2);

        double a = L.x - R.x;
        double b = L.y - R.y;
        double angle = get_Angle(a, b);
        double disH_100 = get_Distan(nose, mid_left, mid_right);
        double disB = xor(R,L);
        // Distance of keypoint 46 from the mid_left-mid_right line divided by the R-L distance, so
        // the ratio does not grow with face size.
        double h_value = disH_100 / disB;

        Point nose_projection = get_Projection(nose, mid_left, mid_right);
        // d_value measures how far keypoint 46's foot on that line lies from the segment's
        // midpoint, over the segment length: 0 means centred and 0.5 means at an end.
        Point mid_face = add(mul(mid_left, 0.5f), mul(mid_right, 0.5f));
        double dis_Projection = xor(mid_face, nose_projection);
        double dis_midface_nose = xor(mid_left, mid_right);
        double d_value = dis_Projection / dis_midface_nose;


        List<Double> pose = new ArrayList<>();
        pose.add(d_value);
        pose.add(h_value);
        pose.add(angle);
        Log.d("angle2 result", pose.toString());
        return pose;
    }

    @Override
    public boolean doIsValidFace(Face face) {
        List<Double> pose = getPose(face);

        // Strict > lets a value equal to its threshold pass; with the defaults a d_value of 0.3
        // passes and 0.31 fails.
        if(pose.get(0) > pitchThreshold)
            return false;

        if(pose.get(1) > yawThreshold) {
            return false;
        }

        if(pose.get(2) > rollThreshold)
            return false;

        return true;
    }
}
