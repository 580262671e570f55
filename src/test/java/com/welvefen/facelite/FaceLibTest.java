/*
 * Checks that face detection is refused once FaceLib's licence check has contacted the licence
 * server and left the library disabled. The test does not assume that init waits for the check, so
 * it polls until the server has seen a request and isEnabled is false, or until 20 seconds pass.
 * Only after that must a detector call throw NotEnabledException. @After shuts down the shared
 * INSTANCE so the next test starts from a fresh library.
 */
package com.welvefen.facelite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;

import com.welvefen.facelite.facedetect.CompositeFrame;
import com.welvefen.facelite.facedetect.NativeFaceDetector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.facelicense.FaceLicenseServer;

@RunWith(RobolectricTestRunner.class)
public class FaceLibTest {
    private FaceLicenseServer server;

    @Before
    public void startServer() throws Exception {
        server = new FaceLicenseServer(0);
        System.setProperty("vivimass.faceLicenseApi", server.address());
    }

    @After
    public void stop() {
        FaceLib.INSTANCE.shutdown();
        System.clearProperty("vivimass.faceLicenseApi");
        server.stop();
    }

    @Test
    public void detectionIsRefusedOnceTheLicenceCheckHasRun() throws Exception {
        FaceLib.INSTANCE.init(RuntimeEnvironment.getApplication());
        // The 20-second cap makes a check that never finishes fail the assertion instead of
        // hanging the run.
        long deadline = System.currentTimeMillis() + 20000;
        // Both conditions are needed, because isEnabled alone could read false before the check
        // has even started; a request count of zero keeps the loop waiting.
        while ((server.requestCount() == 0 || FaceLib.INSTANCE.isEnabled())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(FaceLib.INSTANCE.isEnabled());

        // The constructor arguments are minimal, since the assertion only needs detectFaces to be
        // rejected.
        NativeFaceDetector detector = new NativeFaceDetector(1, new byte[]{1}, new byte[]{1}, 0.65f);
        CompositeFrame frame = new CompositeFrame(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        assertThrows(FaceLib.NotEnabledException.class, () -> detector.detectFaces(
                frame, CompositeFrame.FrameType.RGB, CompositeFrame.FrameType.RGB));
        detector.shutdown();
    }
}
