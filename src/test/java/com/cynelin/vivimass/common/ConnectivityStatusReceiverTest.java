/*
 * Checks that a connectivity broadcast makes ConnectivityStatusReceiver register the phone with a
 * local voice server and copy the recognizer model into the app's directory. The server is started
 * once for the class. The test sets a known ANDROID_ID and the receiver's checkPermission flag,
 * then calls onReceive directly. It polls until a shared-preferences flag is set and VaisRecorder
 * holds a device record. Finally it compares the downloaded file with the bucket copy byte for
 * byte, and the record's device id with the ANDROID_ID that was set.
 */
package com.cynelin.vivimass.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import stubs.voice.VoiceServer;
import vais.product.voice_recognition.VaisRecorder;
import vais.product.voice_recognition.VaisRecorderTest;

/** A network change registers the phone with the voice server and downloads the embedder model from storage. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityStatusReceiverTest {
    /**
     * Set once in startServer and stopped in stopServer, so it lives for the whole class.
     */
    private static VoiceServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = VaisRecorderTest.startVoiceServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void networkChangeRegistersThePhoneAndDownloadsTheEmbedder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the storage stand-in's bucket as shipped (stubs/firebase-storage)
        byte[] model = Files.readAllBytes(new File(System.getProperty("vivimass.firebaseStorageDir"), "vdspaces/recognizer.bin").toPath());
        // This is the id checked against the device record at the end, so the two must match.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-2");
        ConnectivityStatusReceiver.Companion.setCheckPermission(true);

        // onReceive is called directly instead of sending a broadcast, so the receiver never has
        // to be registered.
        new ConnectivityStatusReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // The file name must match the preferences file the receiver writes its download flag to.
        SharedPreferences prefs = app.getSharedPreferences("viviet share preference", Context.MODE_PRIVATE);
        String downloaded = ConnectivityStatusReceiver.Companion.getDOWNLOAD_EMBEDDER_SUCCESS();
        // Waits for both the download flag and the device record, up to 3000 rounds of 20 ms. Each
        // round idles the main looper so work posted back to it runs.
        for (int i = 0; i < 3000 && !(prefs.getBoolean(downloaded, false)
                && VaisRecorder.getInstance().getDeviceRecord() != null); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Compares byte for byte, so a partial download fails here and a missing file throws.
        assertArrayEquals(model, Files.readAllBytes(new File(TienIch.getDirPath(app), "recognizer.bin").toPath()));
        assertEquals("phone-2", VaisRecorder.getInstance().getDeviceRecord().getDeviceId());
    }
}
