/*
 * Drives a single face-login run in Robolectric from MainActivity through LoginMainActivity to
 * NhanDangKhuonMatTheActivity. Setup starts WalletServer and a FaceLicenseServer and points the
 * face library at the latter through the vivimass.faceLicenseApi system property. The test then
 * marks the network as up, waits for the face model to be saved, follows the login screens to the
 * face activity, hands it one camera frame and checks the message that is shown. Teardown shuts
 * FaceLib down and clears the property, so no later test sees them.
 */
package com.cynelin.vivimass.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.ConnectivityStatusReceiver;
import com.welvefen.facelite.FaceLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.facelicense.FaceLicenseServer;
import stubs.wallet.WalletServer;

/** Face login from the app's start: the face model arrives from storage when the network is up, the face screen stops at the licence refusal. */
@RunWith(RobolectricTestRunner.class)
public class NhanDangKhuonMatTheActivityTest {
    private FaceLicenseServer server;

    @Before
    public void startServers() throws Exception {
        WalletServer.startForTests();
        // A new licence server is started for each test; its request count is read later to tell
        // when the face activity has asked for a licence.
        server = new FaceLicenseServer(0);
        System.setProperty("vivimass.faceLicenseApi", server.address());
    }

    @After
    public void stop() {
        // FaceLib.INSTANCE is a shared singleton, so it is shut down after each test so that its
        // state does not leak into the next one.
        FaceLib.INSTANCE.shutdown();
        System.clearProperty("vivimass.faceLicenseApi");
        server.stop();
    }

    @Test
    public void faceLoginFromTheStartStopsAtTheLicenceRefusal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network capabilities are added only when the active network has none, so the app sees a
        // usable connection.
        if (cm.getNetworkCapabilities(cm.getActiveNetwork()) == null)
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // the network is up: Android keeps this broadcast for each receiver registered later (MainActivity's)
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = app.getSharedPreferences("viviet share preference", Context.MODE_PRIVATE);
        // The flag name comes from ConnectivityStatusReceiver's companion, so the wait reads the
        // same preference key the app sets once the face model is stored.
        String downloaded = ConnectivityStatusReceiver.Companion.getDOWNLOAD_EMBEDDER_SUCCESS();
        // Polls for up to 3000 × 20 ms = 60 s, idling the main looper each round so work posted by
        // the download can run; on timeout the loop just ends and the test goes on.
        for (int i = 0; i < 3000 && !prefs.getBoolean(downloaded, false); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        main.findViewById(R.id.layoutTaiKhoan).performClick();
        // The account button's started Intent builds the login screen, and the ID-login button
        // then shows the fragment that holds the face button.
        LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.login_commerce_btn_vi_id).performClick();
        ShadowLooper.idleMainLooper();
        Fragment card = login.getSupportFragmentManager().findFragmentById(R.id.login_container);
        card.requireView().findViewById(R.id.imvFace).performClick();
        // The face button's click must start NhanDangKhuonMatTheActivity, checked here by class
        // name before that activity is built from the same Intent.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(NhanDangKhuonMatTheActivity.class.getName(), next.getComponent().getClassName());

        NhanDangKhuonMatTheActivity activity =
                Robolectric.buildActivity(NhanDangKhuonMatTheActivity.class, next).setup().get();
        // Waits up to 20 s until the licence server has had a request and FaceLib is no longer
        // enabled; the frame is only meaningful after the licence was refused.
        long deadline = System.currentTimeMillis() + 20000;
        while ((server.requestCount() == 0 || FaceLib.INSTANCE.isEnabled())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // a frame of the front camera, as the camera's reader hands it on
        activity.xuLyKhungHinh(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        ShadowLooper.idleMainLooper();

        // After the refusal, the message view must show the face_chua_kich_hoat string.
        assertEquals(activity.getString(R.string.face_chua_kich_hoat),
                ((TextView) activity.findViewById(R.id.tvMessage)).getText().toString());
    }
}
