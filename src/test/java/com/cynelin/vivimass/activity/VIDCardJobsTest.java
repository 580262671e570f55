/*
 * Robolectric tests of the V-ID card screens: card top-up, the card menu, card transactions,
 * linking a card, sending offline payments, a password change, and paying through a Wi-Fi card
 * reader on loopback. Effects are checked in the wallet server's state ("cards", "emails",
 * "vidCommands"), and the first seeded card is used throughout. The helpers napThe, chooseReader,
 * connect and open build the screens one step at a time. chooseReader sets the reader, udp and
 * phone fields, which stop() tears down after each test.
 */
package com.cynelin.vivimass.activity;

import static com.cynelin.vivimass.activity.LoginTransferJobsTest.await;
import static com.cynelin.vivimass.activity.LoginTransferJobsTest.balance;
import static com.cynelin.vivimass.activity.LoginTransferJobsTest.login;
import static com.cynelin.vivimass.activity.LoginTransferJobsTest.xacThuc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cynelin.vivimass.common.Common;
import com.cynelin.vivimass.common.ConnectivityStatusReceiver;
import com.cynelin.vivimass.db.AppDatabase;
import com.cynelin.vivimass.db.ObjectItemVIDOfflineSaveDataInDevice;
import com.cynelin.vivimass.network.NetworkRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;


import stubs.cardreader.CardReaderStub;
import stubs.wallet.WalletServer;

/** V-ID card jobs: a card-password change tried up to the NFC library's licence check, and paying through the Wi-Fi card reader (its stand-in answers on loopback). */
@RunWith(RobolectricTestRunner.class)
public class VIDCardJobsTest {

    /**
     * Used only for its online() and logout() setup; the login, balance, await and xacThuc helpers
     * are imported statically.
     */
    private final LoginTransferJobsTest common = new LoginTransferJobsTest();
    /**
     * These three fields are set only by chooseReader and stay null in the other tests, which is
     * why stop() checks each one for null.
     */
    private CardReaderStub reader;
    private ServiceController<UDPListenerService> udp;
    private org.robolectric.android.controller.ActivityController<GiaoDienThanhToanDienThoai> phone;

    @Before
    public void online() throws Exception {
        // The server is started before every test here, ahead of common.online(), which relies on
        // it.
        WalletServer.startForTests();
        common.online();
    }

    @After
    public void stop() {
        // Stopping the reader frees its UDP port for the next test. Destroying the service and
        // moving the phone screen through pause and stop end the lifecycles the test started.
        if (reader != null) reader.stop();
        if (udp != null) udp.destroy();
        if (phone != null) phone.pause().stop();
        common.logout();
    }

    private static JsonObject card() {
        // The server state is re-read on every call, so amounts such as "tk" always reflect the
        // latest server value. The state is assumed to be a JsonArray with at least one card.
        return ((JsonArray) WalletServer.state("cards")).get(0).getAsJsonObject();
    }

    /** Tops the seeded card up from the logged-in wallet, by the card number as the app shows it ("V" + idVid). */
    private static NapRutTienVIDActivity napThe(String amount) throws Exception {
        // The card's balance is read before the screen opens, so the wait below can tell when the
        // top-up has landed.
        double tk = card().get("tk").getAsDouble();
        NapRutTienVIDActivity a = Robolectric.buildActivity(NapRutTienVIDActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.edSoThe)).setText("V" + card().get("idVid").getAsString());
        ((EditText) a.findViewById(R.id.edSoTien)).setText(amount);
        // Clicking confirm posts the OTP bottom sheet, and idling the main looper commits it so
        // the "input" tag can be found.
        a.findViewById(R.id.btnXacNhan).performClick();
        ShadowLooper.idleMainLooper();
        ((InputOTPBottomSheet) a.getSupportFragmentManager().findFragmentByTag("input")).getOtpListener().onEnter("123456");
        // Waits for any change in the card's "tk"; the caller checks the amount itself.
        await(() -> card().get("tk").getAsDouble() != tk);
        return a;
    }

    @Test
    public void topUpByTheCardNumberShownMovesWalletMoneyToTheCard() throws Exception {
        login("0901234567", "123456");
        double wallet = balance("0901234567"), tk = card().get("tk").getAsDouble();
        NapRutTienVIDActivity a = napThe("100000");
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("alertSuccess"));
        // Both ends are checked. For example, a card at 0 must reach 100000, and the wallet must
        // drop by the same 100000.
        assertEquals(tk + 100000, card().get("tk").getAsDouble(), 0.5);
        assertEquals(wallet - 100000, balance("0901234567"), 0.5);
    }

    @Test
    public void cardMenuAddsTheNetworkItemForReaderRightsAndTakesOnlyItAwayWithoutThem() {
        com.cynelin.vivimass.fragment.FragmentVID f = new com.cynelin.vivimass.fragment.FragmentVID();
        // The fragment is hosted in a plain FragmentActivity and committed at once, so its view
        // and adapter exist right away.
        Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get()
                .getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        RecyclerView.Adapter<?> menu = ((RecyclerView) f.requireView().findViewById(R.id.mRecyclerView)).getAdapter();
        // Account info is set after the adapter is taken; addRemoveCauHinhMang reads
        // dsQuyenThaoTacTBTT each time it is called.
        com.cynelin.vivimass.common.DataFinal.accountInfor = new com.cynelin.vivimass.model.AccountInfor();
        com.cynelin.vivimass.common.DataFinal.accountInfor.dsQuyenThaoTacTBTT.add(new com.cynelin.vivimass.model.AccountInfor.ObjectQuyenThaoTacTBTT());
        f.addRemoveCauHinhMang();
        // With one reader right the menu has 12 rows.
        assertEquals(12, menu.getItemCount());
        com.cynelin.vivimass.common.DataFinal.accountInfor.dsQuyenThaoTacTBTT.clear();
        f.addRemoveCauHinhMang();
        // Once the rights are cleared, the same call leaves 11 rows, so exactly one row is taken
        // away.
        assertEquals(11, menu.getItemCount());
    }

    @Test
    public void cardTransactionsListTheirRowsAndOneIsMailedAndTheScreenTurnsWithItsDetailsUp() throws Exception {
        login("0901234567", "123456");
        // A top-up first makes sure the card has at least one transaction to list.
        napThe("20000");
        // The controller is kept so the activity can be re-created at the end.
        org.robolectric.android.controller.ActivityController<GiaoDichTaiChinhVIDActivity> c = Robolectric.buildActivity(GiaoDichTaiChinhVIDActivity.class).setup();
        GiaoDichTaiChinhVIDActivity a = c.get();
        Fragment list = a.getSupportFragmentManager().getFragments().get(0);
        RecyclerView rows = list.requireView().findViewById(R.id.mRecyclerView);
        await(() -> rows.getAdapter().getItemCount() > 0);
        // A fixed measure and layout makes the RecyclerView bind its rows;
        // findViewHolderForAdapterPosition returns null for rows that were never laid out.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        assertTrue(((TextView) list.requireView().findViewById(R.id.tvSoDuThe)).getText().toString().length() > 0);

        // The mail count is taken before the click, so exactly one new mail can be checked.
        int mails = ((JsonArray) WalletServer.state("emails")).size();
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The detail fragment lives in the list fragment's child manager under the tag "dt", not
        // in the activity's manager.
        Fragment detail = list.getChildFragmentManager().findFragmentByTag("dt");
        detail.requireView().findViewById(R.id.sendmail).performClick();
        await(() -> ((JsonArray) WalletServer.state("emails")).size() > mails);
        assertEquals(mails + 1, ((JsonArray) WalletServer.state("emails")).size());
        // the phone turns while the details are up: the system re-creates them with the screen
        assertNotNull(c.recreate().get().getSupportFragmentManager().findFragmentById(R.id.listFragment));
    }

    @Test
    public void aSearchFromTodayListsTheCardsTransactionsOfToday() throws Exception {
        login("0901234567", "123456");
        napThe("20000");
        GiaoDichTaiChinhVIDActivity a = Robolectric.buildActivity(GiaoDichTaiChinhVIDActivity.class).setup().get();
        Fragment list = a.getSupportFragmentManager().getFragments().get(0);
        RecyclerView rows = list.requireView().findViewById(R.id.mRecyclerView);
        // Reflection reaches the private static OkHttp client in NetworkRequest, so the test can
        // watch how many calls are running on its dispatcher.
        okhttp3.Dispatcher calls = ReflectionHelpers.<okhttp3.OkHttpClient>getStaticField(NetworkRequest.class, "client").dispatcher();
        // Waiting for zero running calls lets the first load finish before the date picker and
        // search are used.
        await(() -> rows.getAdapter().getItemCount() > 0 && calls.runningCallsCount() == 0);
        // the picker opens on today: take it as the start date, then search
        list.requireView().findViewById(R.id.edDateFrom).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling applies the picked date to the from-date field before the search is clicked.
        ShadowLooper.idleMainLooper();
        list.requireView().findViewById(R.id.tvTraCuu).performClick();
        // Waits for the search request to finish before the row count is read.
        await(() -> calls.runningCallsCount() == 0);
        assertTrue(rows.getAdapter().getItemCount() > 0);
    }

    @Test
    public void linkingACardAsksItsPasswordAndTheToken() throws Exception {
        login("0901234567", "123456");
        LienKetVIDActivity a = Robolectric.buildActivity(LienKetVIDActivity.class).setup().get();
        Fragment link = a.getSupportFragmentManager().getFragments().get(0);
        ((EditText) link.requireView().findViewById(R.id.edUID)).setText(card().get("uID").getAsString());
        ((EditText) link.requireView().findViewById(R.id.edvID)).setText(card().get("idVid").getAsString());
        ((EditText) link.requireView().findViewById(R.id.edMatKhau)).setText("000000");
        // A wrong card password "000000" ends in an error dialog tagged "AlertDialog" on the
        // activity's manager.
        xacThuc(link.requireView().findViewById(R.id.layoutThanhToan), "123456");
        await(() -> a.getSupportFragmentManager().findFragmentByTag("AlertDialog") != null);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("AlertDialog"));

        ((EditText) link.requireView().findViewById(R.id.edMatKhau)).setText(card().get("password").getAsString());
        // With the card's real password from the server state, success appears as "alertSuccess"
        // in the link fragment's child manager, not the activity's.
        xacThuc(link.requireView().findViewById(R.id.layoutThanhToan), "123456");
        await(() -> link.getChildFragmentManager().findFragmentByTag("alertSuccess") != null);
        assertNotNull(link.getChildFragmentManager().findFragmentByTag("alertSuccess"));
    }

    @Test
    public void offlineCardPaymentsAreSentWhenTheNetworkComesBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The companion is given the same database instance that the rows below are written to.
        GiaodienTruTienTheVidActivity.Companion.setMDb(AppDatabase.Companion.getDatabase(app));
        JsonObject c = card();
        // No login here; the receiver's balance and the card's balance are read straight from the
        // server.
        double tk = c.get("tk").getAsDouble(), wallet = balance("0912345678");
        // the row the card screen saves when it has no network
        ObjectItemVIDOfflineSaveDataInDevice item = new ObjectItemVIDOfflineSaveDataInDevice();
        item.uId = c.get("uID").getAsString();
        item.idVid = c.get("idVid").getAsString();
        item.timeCreate = System.currentTimeMillis();
        item.money = 30000;
        item.content = "Mua hang";
        item.moneyTo = "0912345678";
        // checkSumPass is the MD5 of uID + idVid + password. checkSum is the MD5 of uID + moneyTo
        // + money + timeCreate + checkSumPass, with the numbers joined as decimal text, so money
        // 30000 adds "30000".
        item.checkSumPass = Common.getMD5(item.uId + item.idVid + c.get("password").getAsString());
        item.checkSum = Common.getMD5(item.uId + item.moneyTo + item.money + item.timeCreate + item.checkSumPass);
        // The first saved payment is inserted before the network event.
        AppDatabase.Companion.getDatabase(app).noteDao().insertOfflineDevice(item);

        // a payment saved once the list was read and sent (2 s on), before the server answers, stays to be sent
        item.content = "Mua them";
        // The same object, now with new content, is inserted again 2001 ms later on the main
        // looper; the test expects it to land as a second row.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> AppDatabase.Companion.getDatabase(app).noteDao().insertOfflineDevice(item), 2001);
        // The broadcast is delivered straight to a new receiver, as if the connection had just
        // changed.
        new ConnectivityStatusReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Advancing the main looper by 3 s runs the delayed insert at 2001 ms while the first send
        // is in flight.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // Waits until the table no longer holds two rows, that is, until the sent row has been
        // removed after the server's answer.
        await(() -> AppDatabase.Companion.getDatabase(app).noteDao().findAllOfflineDeviceSync().size() != 2);
        java.util.List<ObjectItemVIDOfflineSaveDataInDevice> left = AppDatabase.Companion.getDatabase(app).noteDao().findAllOfflineDeviceSync();
        // Only the later row is left, and the card and the receiver each moved by 30000.
        assertEquals(1, left.size());
        assertEquals("Mua them", left.get(0).content);
        assertEquals(tk - 30000, card().get("tk").getAsDouble(), 0.5);
        assertEquals(wallet + 30000, balance("0912345678"), 0.5);
    }

    @Test
    public void aCardPasswordChangeStopsAtTheNfcLibraryLicenceCheck() throws Exception {
        // The server is started again, and no login is made for this screen.
        WalletServer.startForTests();
        ChangeVIDPasswordActivity a = Robolectric.buildActivity(ChangeVIDPasswordActivity.class).setup().get();
        // the new password must have six digits and be typed twice alike
        ((EditText) a.findViewById(R.id.edMatKhauMoi)).setText("1357");
        a.findViewById(R.id.btnXacNhan).performClick();
        // "1357" has four digits, so the new-password field gets an error.
        assertNotNull(((EditText) a.findViewById(R.id.edMatKhauMoi)).getError());
        ((EditText) a.findViewById(R.id.edMatKhauMoi)).setText("135790");
        ((EditText) a.findViewById(R.id.edNhapLaiMatKhau)).setText("135799");
        a.findViewById(R.id.btnXacNhan).performClick();
        // "135790" and "135799" differ, so the repeat field gets the error.
        assertNotNull(((EditText) a.findViewById(R.id.edNhapLaiMatKhau)).getError());

        ((EditText) a.findViewById(R.id.edNhapLaiMatKhau)).setText("135790");
        a.findViewById(R.id.btnXacNhan).performClick();
        ShadowLooper.idleMainLooper();
        InputOTPBottomSheet old = (InputOTPBottomSheet) a.getSupportFragmentManager().findFragmentByTag("input");
        // The OTP "2468" is entered on the "input" sheet, and idling then brings up the
        // tap-the-card sheet tagged "dialog".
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
            // When no commands have been recorded, state() throws a NullPointerException, which is
            // treated here as an empty list.
            sent = WalletServer.state("vidCommands");
        } catch (NullPointerException none) {
            sent = new com.google.gson.JsonArray();
        }
        for (JsonElement c : sent.getAsJsonArray()) {
            // Checks that no recorded command has funcId 54.
            assertTrue(c.getAsJsonObject().get("funcId").getAsInt() != 54);
        }
    }

    /**
     * From the phone screen (home "Điện thoại", its V-ID tile) the reader on loopback is found and chosen. With the phone's
     * NFC on, the phone screen leaves port 6000 to UDPListenerService (the host starts it), else it listens itself.
     */
    private DialogChonThietBiWifi chooseReader(CardReaderStub.Card card, boolean nfc) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The reader search uses this subnet, which keeps it on loopback.
        System.setProperty("vivimass.wifiSubnet", "127.0.0");
        // the reader's and the phone's UDP ports, apart for each build and fork as the wallet stand-in's port is
        int port = java.net.URI.create(System.getProperty("vivimass.server")).getPort();
        System.setProperty("vivimass.wifiReaderPort", String.valueOf(40000 + port % 10000));
        System.setProperty("vivimass.wifiPhonePort", String.valueOf(50000 + port % 10000));
        reader = new CardReaderStub(card).start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The NFC feature is declared, and the adapter is switched on or off from the flag.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfc);
        login("0901234567", "123456");
        // The extra carries a string resource id, which picks the V-ID payment tile on the phone
        // screen.
        Intent intent = new Intent(app, GiaoDienThanhToanDienThoai.class).putExtra("dev_id_thanhtoan", R.string.financer_viewer_viettel);
        phone = Robolectric.buildActivity(GiaoDienThanhToanDienThoai.class, intent).setup();
        GiaoDienThanhToanDienThoai a = phone.get();
        ((EditText) a.findViewById(R.id.thanh_toan_ed_phone)).setText("0961234567");
        ((EditText) a.findViewById(R.id.thanh_toan_ed_amount)).setText("50000");
        // With NFC off, the screen opens its own socket, so the test waits until it is bound
        // before starting the search.
        if (!nfc) await(() -> a.rSocket != null && a.rSocket.isBound());
        View tile = a.findViewById(R.id.layoutThanhToan).findViewById(R.id.lnVID);
        // The V-ID tile has to be visible for the click to mean anything.
        assertTrue(tile.isShown());
        tile.performClick();
        ShadowLooper.idleMainLooper();
        // The reader chooser is found by its tag "ffwf".
        DialogChonThietBiWifi chooser = (DialogChonThietBiWifi) a.getSupportFragmentManager().findFragmentByTag("ffwf");
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and started here.
        udp = Robolectric.buildService(UDPListenerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
        // With NFC on, the service's socket must be bound before the reader's reply can arrive.
        if (nfc) await(() -> udp.get().getRSocket() != null && udp.get().getRSocket().isBound());
        // Advancing the main looper by 200 ms lets the discovery messages go out and be handled.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        RecyclerView rows = chooser.requireView().findViewById(R.id.mRecyclerView);
        // Waits until the reader's answer fills the list, then lays the list out and clicks the
        // first reader.
        await(() -> rows.getAdapter().getItemCount() > 0);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        return chooser;
    }

    private GiaoDienKetNoiTheWifi connect(CardReaderStub.Card card) throws Exception {
        DialogChonThietBiWifi chooser = chooseReader(card, true);
        // The one-element array lets the lambda store the matched intent, since a captured local
        // must be effectively final.
        Intent[] next = new Intent[1];
        // Each poll takes the next recorded activity; intents for other screens are dropped until
        // the reader-connection screen appears.
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && GiaoDienKetNoiTheWifi.class.getName().equals(next[0].getComponent().getClassName()));
        assertEquals(GiaoDienKetNoiTheWifi.class.getName(), next[0].getComponent().getClassName());
        // Choosing a reader must dismiss the chooser.
        assertTrue(chooser.isRemoving() || !chooser.isAdded());
        return Robolectric.buildActivity(GiaoDienKetNoiTheWifi.class, next[0]).setup().get();
    }

    @Test
    public void withNfcOffThePhoneScreenListensToTheReaderAndAsksItForThePayment() throws Exception {
        DialogChonThietBiWifi chooser = chooseReader(new CardReaderStub.Card(), false);
        // The reader must receive the top-up request with the amount typed in chooseReader.
        await(() -> reader.received.stream().anyMatch(m -> m.contains("NAP DIEN THOAI_SO TIEN 50000_")));
        assertTrue(reader.received.stream().anyMatch(m -> m.contains("NAP DIEN THOAI_SO TIEN 50000_")));
        // The screen then shows a toast asking for the card password.
        await(() -> phone.get().getString(R.string.title_nhap_mat_khau_the).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(phone.get().getString(R.string.title_nhap_mat_khau_the), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isRemoving() || !chooser.isAdded());
    }

    /**
     * Opens one row of a reader-menu screen and returns the started screen, after checking that it
     * is of the expected class.
     */
    private static <T extends android.app.Activity> T open(android.app.Activity from, int row, Class<T> screen) {
        RecyclerView rows = from.findViewById(R.id.mRecyclerView);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        // The click goes to the row's ln_content view, so the row must first be laid out to have a
        // view holder.
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.ln_content).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void theWifiReaderChosenOnThePhoneScreenShowsTheCardAndPaysFromIt() throws Exception {
        CardReaderStub.Card card = new CardReaderStub.Card();
        // The card starts at 200000, so the payment below can be traced to 150000.
        card.soTien = 200000;
        GiaoDienKetNoiTheWifi connected = connect(card);
        // The "info" fragment shows the card, and its idVid, once trimmed, must match the card's
        // vId.
        connected.findViewById(R.id.tvThongBao).performClick();
        await(() -> connected.getSupportFragmentManager().findFragmentByTag("info") != null);
        assertNotNull(connected.getSupportFragmentManager().findFragmentByTag("info"));
        assertEquals(card.vId, connected.getResultHoiCongViecVID().getIdVid().trim());

        // Row 0 of the connected reader's menu opens the card-debit screen.
        GiaodienTruTienTheVidWifiActivity a = open(connected, 0, GiaodienTruTienTheVidWifiActivity.class);
        ((EditText) a.findViewById(R.id.edViNhan)).setText("0912345678");
        ((EditText) a.findViewById(R.id.edSoTien)).setText("50000");
        a.findViewById(R.id.tvThongBao).performClick();
        // the reader asks for the card password
        await(() -> a.findViewById(R.id.layoutMatKhau).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutMatKhau).getVisibility());

        // a wrong password is refused by the reader, and the card keeps its money
        ((EditText) a.findViewById(R.id.edMatKhau)).setText("000000");
        a.findViewById(R.id.tvThongBao).performClick();
        // Waits for both the error dialog and a message containing "PASS" at the reader; the card
        // must still hold 200000.
        await(() -> a.getSupportFragmentManager().findFragmentByTag("AlertDialog") != null && reader.received.stream().anyMatch(m -> m.contains("PASS")));
        assertEquals(200000, card.soTien);

        // the right password: the payment is taken from the card
        ((EditText) a.findViewById(R.id.edMatKhau)).setText(card.password);
        a.findViewById(R.id.tvThongBao).performClick();
        await(() -> a.getSupportFragmentManager().findFragmentByTag("alertSuccess") != null);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("alertSuccess"));
        // 200000 - 50000 = 150000 is taken from the card.
        assertEquals(150000, card.soTien);
    }

    @Test
    public void transferToAnAtmThroughTheWifiReaderTakesTheCardsMoney() throws Exception {
        CardReaderStub.Card card = new CardReaderStub.Card();
        // Row 1 of the menu opens the ATM transfer screen.
        TransferToATMByWifiActivity a = open(connect(card), 1, TransferToATMByWifiActivity.class);
        ((EditText) a.findViewById(R.id.amount)).setText("100000");
        a.findViewById(R.id.tvTruTienThe).performClick();
        await(() -> a.findViewById(R.id.layoutMatKhau).getVisibility() == View.VISIBLE);
        ((EditText) a.findViewById(R.id.edMatKhau)).setText(card.password);
        a.findViewById(R.id.tvTruTienThe).performClick();
        // Stops waiting on either success or any change from the card's starting 1000000.
        await(() -> a.getSupportFragmentManager().findFragmentByTag("alertSuccess") != null || card.soTien != 1000000);
        // 1000000 - 100000 leaves 900000.
        assertEquals(900000, card.soTien);
        // The first payment the reader records must start with the ATM transfer text and the
        // amount.
        assertTrue(reader.payments.get(0).startsWith("CHUYEN DEN ATM_SO TIEN 100000_"));
    }
}
