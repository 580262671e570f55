/*
 * Drives the voice screens under Robolectric, with a local voice server started once for the class
 * and stopped after it. The first test follows card login: the login activity's card fragment, a
 * click on its voice icon, and the NhanDangTiengNoiActivity started from the recorded intent
 * showing its guide text. The second test grants record-audio permission and plays a generated WAV
 * into the microphone. It then clicks btnGhiAm on GhiTiengNoiVaoThe twice and polls the main
 * looper until the message shows the wait-for-card string.
 */
package com.cynelin.vivimass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cynelin.vivimass.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.voice.VoiceServer;
import vais.product.voice_recognition.VaisRecorderTest;

/** The voice screens from their callers, recording a voice fed to the microphone, with the voice server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoiceScreensTest {
    /**
     * Shared by both tests; it is set in startServer and stopped in stopServer, so it lives for
     * the whole class.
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
    public void cardLoginOpensTheVoiceScreen() {
        LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        login.suKienChonVID();
        // Runs the posted fragment transaction, so the card fragment is in login_container before
        // it is looked up.
        ShadowLooper.idleMainLooper();
        Fragment card = login.getSupportFragmentManager().findFragmentById(R.id.login_container);
        card.requireView().findViewById(R.id.imvVoice).performClick();
        // Robolectric only records the started intent and does not launch it, so the test builds
        // the target activity from it below.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(NhanDangTiengNoiActivity.class.getName(), next.getComponent().getClassName());
        NhanDangTiengNoiActivity voice = Robolectric.buildActivity(NhanDangTiengNoiActivity.class, next).setup().get();
        assertEquals(voice.getString(R.string.voice_huong_dan), ((TextView) voice.findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void enrolmentRecordsTheVoiceMakesItsKeyAndWaitsForTheCard() throws Exception {
        // Granted before the activity is set up; the first click on btnGhiAm starts recording from
        // the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The returned latch is awaited before the second click, so recording is stopped only
        // after the sample has been played.
        CountDownLatch played = VaisRecorderTest.playIntoMicrophone(
                VaisRecorderTest.voiceWav(120, new double[] { 700, 1200, 2600 }, 1));
        GhiTiengNoiVaoThe a = Robolectric.buildActivity(GhiTiengNoiVaoThe.class).setup().get();
        TextView message = a.findViewById(R.id.tvMessage);
        a.findViewById(R.id.btnGhiAm).performClick();
        // The status text changes right on the first click, before any audio has been taken in.
        assertEquals(a.getString(R.string.voice_dang_ghi_am), message.getText().toString());
        assertTrue(played.await(20, TimeUnit.SECONDS));
        // The second click ends the recording; the wait-for-card text arrives later, so it is
        // polled below.
        a.findViewById(R.id.btnGhiAm).performClick();
        String waitsForCard = a.getString(R.string.voice_cham_the);
        // Polls up to 3000 times at 20 ms, about a minute, and idles the main looper each round so
        // updates posted to tvMessage run. The assertion after the loop reports a timeout.
        for (int i = 0; i < 3000 && !waitsForCard.contentEquals(message.getText()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(waitsForCard, message.getText().toString());
    }
}
