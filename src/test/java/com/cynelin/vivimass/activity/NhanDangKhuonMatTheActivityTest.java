package com.cynelin.vivimass.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.TienIch;
import com.welvefen.facelite.FaceLib;
import com.welvefen.facelite.embedding.NativeFaceEmbedder;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.facelicense.FaceLicenseServer;

@RunWith(RobolectricTestRunner.class)
public class NhanDangKhuonMatTheActivityTest {
    private FaceLicenseServer server;

    @Before
    public void startServer() throws Exception {
        server = new FaceLicenseServer(0);
        System.setProperty("vivimass.faceLicenseApi", server.address());
    }

    @After
    public void stop() {
        FaceLib.INSTANCE.shutdown();
        LoginMainActivity.Companion.setEmbedder(null);
        System.clearProperty("vivimass.faceLicenseApi");
        server.stop();
    }

    @Test
    public void cardLoginFaceCheckStopsAtTheLicenceRefusal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String dir = TienIch.getDirPath(app);
        Files.write(new File(dir, "detector.bin").toPath(), new byte[]{1});
        Files.write(new File(dir, "landmarker.bin").toPath(), new byte[]{1});
        LoginMainActivity.Companion.setEmbedder(new NativeFaceEmbedder(new byte[]{1}, 1));
        LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        login.suKienChonVID();
        ShadowLooper.idleMainLooper();
        Fragment card = login.getSupportFragmentManager().findFragmentById(R.id.login_container);
        card.requireView().findViewById(R.id.imvFace).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(NhanDangKhuonMatTheActivity.class.getName(), next.getComponent().getClassName());

        NhanDangKhuonMatTheActivity activity =
                Robolectric.buildActivity(NhanDangKhuonMatTheActivity.class, next).setup().get();
        long deadline = System.currentTimeMillis() + 20000;
        while ((server.requestCount() == 0 || FaceLib.INSTANCE.isEnabled())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        activity.xuLyKhungHinh(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.face_chua_kich_hoat),
                ((TextView) activity.findViewById(R.id.tvMessage)).getText().toString());
    }
}
