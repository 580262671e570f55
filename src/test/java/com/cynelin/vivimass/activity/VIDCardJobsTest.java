package com.cynelin.vivimass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.dialog.ChamTheBottomSheet;
import com.cynelin.vivimass.dialog.InputOTPBottomSheet;
import com.google.gson.JsonElement;
import android.nfc.NfcAdapter;
import android.widget.TextView;
import com.cynelin.vivimass.common.UDPListenerService;
import com.cynelin.vivimass.dialog.DialogChonThietBiWifi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

import stubs.cardreader.CardReaderStub;
import stubs.wallet.WalletServer;

/** V-ID card jobs: a card-password change tried up to the NFC library's licence check, and paying through the Wi-Fi card reader (its stand-in answers on loopback). */
@RunWith(RobolectricTestRunner.class)
public class VIDCardJobsTest {

    private CardReaderStub reader;
    private ServiceController<UDPListenerService> udp;

    @After
    public void stop() {
        if (reader != null) reader.stop();
        if (udp != null) udp.destroy();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aCardPasswordChangeStopsAtTheNfcLibraryLicenceCheck() throws Exception {
        WalletServer.startForTests();
        ChangeVIDPasswordActivity a = Robolectric.buildActivity(ChangeVIDPasswordActivity.class).setup().get();
        // the new password must have six digits and be typed twice alike
        ((EditText) a.findViewById(R.id.edMatKhauMoi)).setText("1357");
        a.findViewById(R.id.btnXacNhan).performClick();
        assertNotNull(((EditText) a.findViewById(R.id.edMatKhauMoi)).getError());
        ((EditText) a.findViewById(R.id.edMatKhauMoi)).setText("135790");
        ((EditText) a.findViewById(R.id.edNhapLaiMatKhau)).setText("135799");
        a.findViewById(R.id.btnXacNhan).performClick();
        assertNotNull(((EditText) a.findViewById(R.id.edNhapLaiMatKhau)).getError());

        ((EditText) a.findViewById(R.id.edNhapLaiMatKhau)).setText("135790");
        a.findViewById(R.id.btnXacNhan).performClick();
        ShadowLooper.idleMainLooper();
        InputOTPBottomSheet old = (InputOTPBottomSheet) a.getSupportFragmentManager().findFragmentByTag("input");
        old.getOtpListener().onEnter("2468");
        ShadowLooper.idleMainLooper();
        ChamTheBottomSheet tap = (ChamTheBottomSheet) a.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(tap);

        // a card is tapped: the library registered with the app's placeholder keys refuses to read it
        a.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, tap.requireView().findViewById(R.id.layoutErrorMessage).getVisibility());
        assertTrue(((TextView) tap.requireView().findViewById(R.id.tvErrorMessage)).getText().length() > 0);
        JsonElement sent;
        try {
            sent = WalletServer.state("vidCommands");
        } catch (NullPointerException none) {
            sent = new com.google.gson.JsonArray();
        }
        for (JsonElement c : sent.getAsJsonArray()) {
            assertTrue(c.getAsJsonObject().get("funcId").getAsInt() != 54);
        }
    }

    @Test
    public void payingFromACardThroughTheWifiReaderTakesItsBalance() throws Exception {
        CardReaderStub.Card card = new CardReaderStub.Card();
        card.soTien = 200000;
        reader = new CardReaderStub(card).start();
        udp = Robolectric.buildService(UDPListenerService.class).create().startCommand(0, 0);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DialogChonThietBiWifi.ObjectThietBi chosen = new DialogChonThietBiWifi.ObjectThietBi();
        chosen.setIp("127.0.0.1");
        chosen.setPort(5000);
        chosen.setData(reader.id + "^101" + reader.id);
        DialogChonThietBiWifi.Companion.setThietBiChon(chosen);

        GiaodienTruTienTheVidWifiActivity a = Robolectric.buildActivity(GiaodienTruTienTheVidWifiActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.edViNhan)).setText("0912345678");
        ((EditText) a.findViewById(R.id.edSoTien)).setText("50000");
        a.findViewById(R.id.tvThongBao).performClick();
        // the reader asks for the card password
        await(() -> a.findViewById(R.id.layoutMatKhau).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutMatKhau).getVisibility());

        // a wrong password is refused by the reader, and the card keeps its money
        ((EditText) a.findViewById(R.id.edMatKhau)).setText("000000");
        a.findViewById(R.id.tvThongBao).performClick();
        await(() -> a.getSupportFragmentManager().findFragmentByTag("AlertDialog") != null && reader.received.size() >= 2);
        assertEquals(200000, card.soTien);

        // the right password: the payment is taken from the card
        ((EditText) a.findViewById(R.id.edMatKhau)).setText(card.password);
        a.findViewById(R.id.tvThongBao).performClick();
        await(() -> a.getSupportFragmentManager().findFragmentByTag("alertSuccess") != null);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("alertSuccess"));
        assertEquals(150000, card.soTien);
    }
}
