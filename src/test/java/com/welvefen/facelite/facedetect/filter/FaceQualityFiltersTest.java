/*
 * Runs the face quality filters on faces built inside the test. A 4-pixel checkerboard crop and a
 * gentle grey ramp go to the two blur filters. Bounds of three heights go to the size filter. Six
 * landmarks of a head turned by a known yaw go to the pose estimate and to PoseFilter. OpenCV is
 * loaded once before any test, and that load must succeed.
 */
package com.welvefen.facelite.facedetect.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;

import com.welvefen.facelite.facedetect.Face;
import com.welvefen.facelite.utils.CvUtilsKt;
import com.welvefen.facelite.utils.FaceOrientation;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceQualityFiltersTest {

    @BeforeClass
    public static void loadOpenCV() {
        assertTrue(OpenCVLoader.initDebug());
    }

    /** A 72x72 crop: 4-pixel black and white squares when sharp, a slow grey ramp when blurry. */
    private static Face crop(boolean sharp) {
        int[] pixels = new int[72 * 72];
        for (int y = 0; y < 72; y++) {
            for (int x = 0; x < 72; x++) {
                // Sharp: (x/4 + y/4) % 2 flips every 4 pixels between 0 and 255, so x=5, y=0 gives
                // 1 and then 255. Blurry: 100 + (x+y)/4 climbs from 100 at (0,0) to 135 at (71,71)
                // and has no edges.
                int grey = sharp ? ((x / 4 + y / 4) % 2) * 255 : 100 + (x + y) / 4;
                // The same grey goes into R, G and B with full alpha; << binds tighter than |, so
                // no parentheses are needed.
                pixels[y * 72 + x] = 0xFF000000 | grey << 16 | grey << 8 | grey;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 72, 0, 0, 72, 72);
        return new Face(new Rect(0, 0, 72, 72), new ArrayList<>(), bitmap);
    }

    /** A face whose six pose landmarks are the filter's 3D model turned by yawDegrees, seen by its 640x640 camera. */
    private static Face turnedFace(double yawDegrees) {
        // Six 3D model points; index gives each one's slot in the 106-point landmark list.
        double[][] model = {{0, 0, 0}, {0, -330, -65}, {-225, 170, -135}, {225, 170, -135},
                {-150, -150, -125}, {150, -150, -125}};
        int[] index = {46, 16, 52, 61, 84, 90};
        List<Point> points = new ArrayList<>();
        // All 106 landmarks start at the image centre, so the slots that are not set still hold a
        // point.
        for (int i = 0; i < 106; i++) {
            points.add(new Point(320, 320));
        }
        double a = Math.toRadians(yawDegrees);
        // Pinhole focal length for a 60-degree field of view across 640 pixels: 320 / tan 30° ≈
        // 554.3.
        double f = 320 / Math.tan(Math.toRadians(30));
        for (int i = 0; i < model.length; i++) {
            // Rotates about the vertical axis by the yaw; y is left unchanged.
            double x = model[i][0] * Math.cos(a) + model[i][2] * Math.sin(a);
            double z = -model[i][0] * Math.sin(a) + model[i][2] * Math.cos(a);
            // The model sits 2000 units in front of the camera. For example, at yaw 0 the point
            // {0,-330,-65} has depth 2065 and lands at x 320, y = round(320 + 554.3·330/2065) =
            // 409, since image y grows downward.
            double depth = 2000 - z;
            points.set(index[i], new Point((int) Math.round(320 + f * x / depth),
                    (int) Math.round(320 - f * model[i][1] / depth)));
        }
        return new Face(new Rect(200, 150, 440, 490), points,
                Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void blurryFiltersPassSharpCropsAndRejectBlurryOnes() {
        // Each filter has its own threshold, and both must put the checkerboard on the passing
        // side and the ramp on the failing side.
        BlurryFaceFilter laplacian = new BlurryFaceFilter(300);
        BlurryFaceFilter2 reblur = new BlurryFaceFilter2(0.35f);

        assertTrue(laplacian.doIsValidFace(crop(true)));
        assertFalse(laplacian.doIsValidFace(crop(false)));
        assertTrue(reblur.doIsValidFace(crop(true)));
        assertFalse(reblur.doIsValidFace(crop(false)));
    }

    @Test
    public void sizeFilterKeepsFacesWithinTheHeightRange() {
        // As fractions of the 960-pixel height, the cases are 240 → 0.25 (inside 0.1–0.8), 900 →
        // 0.94 (above) and 40 → 0.04 (below).
        FaceSizeFilter filter = new FaceSizeFilter(new Size(960, 960), new android.util.Range<>(0.1f, 0.8f));
        Face face = crop(true);

        // The bounds are changed through getBounds(), so one face serves all three cases.
        face.getBounds().set(0, 0, 200, 240);
        assertTrue(filter.doIsValidFace(face));
        face.getBounds().set(0, 0, 200, 900);
        assertFalse(filter.doIsValidFace(face));
        face.getBounds().set(0, 0, 20, 40);
        assertFalse(filter.doIsValidFace(face));
    }

    @Test
    public void poseFollowsTheTurnOfTheHead() {
        FaceOrientation frontal = CvUtilsKt.getFaceOrientation(turnedFace(0), 640, 640);
        FaceOrientation turned = CvUtilsKt.getFaceOrientation(turnedFace(35), 640, 640);

        // Tolerance is 5 degrees; the turned yaw is compared by absolute value, so its sign is not
        // fixed.
        assertEquals(0, frontal.getYaw(), 5);
        assertEquals(0, frontal.getPitch(), 5);
        assertEquals(35, Math.abs(turned.getYaw()), 5);
        assertEquals(0, turned.getRoll(), 5);
        // PoseFilter has to accept the frontal face and reject the one turned 35 degrees.
        assertTrue(new PoseFilter(640, 640).doIsValidFace(turnedFace(0)));
        assertFalse(new PoseFilter(640, 640).doIsValidFace(turnedFace(35)));
    }
}
