/*
 * Tests the request envelope and NetworkRequest against a local wallet server started once for the
 * class. The first test encrypts a JSON body with three keys and adds a prefix with
 * chuanHoaDuLieuGui. It checks that chuanHoaDuLieuNhan plus decryption gives the body back, and
 * that a wrong key decrypts to an empty string. The second test gives the active network
 * capabilities and copies the application's prefix and keys into TienIch. It then posts an
 * encrypted login and polls until the listener gets a reply, which is decrypted and parsed as a
 * MessResult carrying the account.
 */
package com.cynelin.vivimass.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.cynelin.vivimass.base.MyApplication;
import com.cynelin.vivimass.common.CynelinSercurityFunc;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.model.CodeResult;
import com.cynelin.vivimass.model.LoginInput;
import com.cynelin.vivimass.model.MessResult;
import com.google.gson.Gson;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.wallet.WalletServer;

/** The request envelope and NetworkRequest against the wallet-server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WalletServer.startForTests();
    }

    @Test
    public void tripleDesEnvelopeRoundTrips() {
        String json = "{\"user\":\"0901234567\",\"noiDung\":\"Chuyển tiền\"}";
        String sent = CynelinSercurityFunc.chuanHoaDuLieuGui("SB1_", CynelinSercurityFunc.encryptTripleDES("k3Yq8#Lm", "Pz7!vR2d", "Wn4@tG9s", json));
        // The prefix is added in clear; the rest must differ from the JSON, which shows the body
        // was encrypted.
        assertTrue(sent.startsWith("SB1_"));
        // substring(4) drops the four-character prefix.
        assertNotEquals(json, sent.substring(4));
        // Set before chuanHoaDuLieuNhan, which takes no prefix argument and so depends on
        // TienIch.prefix.
        TienIch.prefix = "SB1_";
        assertEquals(json, CynelinSercurityFunc.decryptTripleDES("k3Yq8#Lm", "Pz7!vR2d", "Wn4@tG9s", CynelinSercurityFunc.chuanHoaDuLieuNhan(sent)));
        // With only the third key changed, decryption gives an empty string instead of throwing.
        assertEquals("", CynelinSercurityFunc.decryptTripleDES("k3Yq8#Lm", "Pz7!vR2d", "other-k3", CynelinSercurityFunc.chuanHoaDuLieuNhan(sent)));
    }

    @Test
    public void encryptedLoginReachesServerAndListenerGetsParsedAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Adds capabilities to the active network only when it has none.
        if (cm.getNetworkCapabilities(cm.getActiveNetwork()) == null)
            Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // the keys come from the native `card` stand-in, as MainActivity.initSplash copies them
        MyApplication app = MyApplication.Companion.getInstance();
        TienIch.prefix = app.prefix();
        TienIch.key1 = app.key1();
        TienIch.key2 = app.key2();
        TienIch.key3 = app.key3();

        LoginInput input = new LoginInput();
        input.user = "0901234567";
        input.pass = "123456";
        // A one-element array lets the anonymous listener store the reply. onError also stores a
        // value, so the wait below ends on a failure as well.
        final String[] reply = new String[1];
        NetworkRequest.INSTANCE.callPostRequest(context, NetworkRequest.INSTANCE.getROOT_URL() + "login", input.toString(), new NetworkRequestListener() {
            @Override public void startRequest() { }
            @Override public void finishRequest() { }
            @Override public void onSuccess(String data) { reply[0] = data; }
            @Override public void onError(String error) { reply[0] = "error: " + error; }
        });
        // Polls up to 3000 times at 20 ms, idling the main looper so a callback posted there
        // reaches the listener.
        for (int i = 0; i < 3000 && reply[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        // The reply data is still encrypted; giaiMaDuLieu decodes it before Gson parses it.
        MessResult result = new Gson().fromJson(TienIch.giaiMaDuLieu(reply[0]), MessResult.class);
        assertEquals(CodeResult.SUCCESS_LOGIN, result.msgCode);
        // Gson parses the untyped result field into a Map, so the account fields are read by key.
        Map<?, ?> account = (Map<?, ?>) result.result;
        assertEquals("0901234567", account.get("id"));
        // The account's keyEncrypt.freFix must equal the prefix the client used for the request.
        assertEquals(TienIch.prefix, ((Map<?, ?>) account.get("keyEncrypt")).get("freFix"));
    }
}
