/*
 * Exercises the notification inbox, the wallet statement and push-message handling against a local
 * wallet server started once for the class. Each test logs in through LoginTransferJobsTest.login
 * and polls with its await. Before each test, online() gives the active network capabilities and
 * copies the application's prefix and keys into TienIch; after each test, logout() clears the
 * login globals. WalletServer.state("messages") reads the server's messages back, to count them or
 * fetch the latest one. The transfer helper sends money between the two wallets, so the statement
 * and push tests have a fresh transaction and message to look for.
 */
package com.cynelin.vivimass.fragment;

import static com.cynelin.vivimass.activity.LoginTransferJobsTest.await;
import static com.cynelin.vivimass.activity.LoginTransferJobsTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.activity.GiaodienVNPayQR;
import com.cynelin.vivimass.activity.MainActivity;
import com.cynelin.vivimass.activity.PushDetailActivity;
import com.cynelin.vivimass.activity.TransferMoneyActivity;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.base.MyApplication;
import com.cynelin.vivimass.common.Constants;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.model.SaoKeDemo;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;
import com.cynelin.vivimass.model.ObjectFomulaMess;
import com.cynelin.vivimass.notification.PushNotificationService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;


import stubs.wallet.WalletServer;

/** The notification inbox (FragmentThongBao), the wallet statement (FragmentSaoKeDienThoai) and a push message (PushNotificationService). */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * Started once for the class, before online() runs for the first test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        WalletServer.startForTests();
    }

    @Before
    public void online() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the active network an empty capabilities object only when it has none, so a lookup
        // of its capabilities finds one.
        if (cm.getNetworkCapabilities(cm.getActiveNetwork()) == null)
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        MyApplication app = MyApplication.Companion.getInstance();
        // TienIch holds the prefix and keys in static fields, so they are set before any request
        // in the test is encrypted.
        TienIch.prefix = app.prefix();
        TienIch.key1 = app.key1();
        TienIch.key2 = app.key2();
        TienIch.key3 = app.key3();
    }

    @After
    public void logout() {
        // Both are static, so without this reset one test's login would carry into the next test
        // run in the same process.
        DataFinal.accountInfor = null;
        Constants.isLogined = false;
    }

    /**
     * Counts server messages whose aps.recipient equals phone. A message without aps or recipient
     * throws instead of being skipped.
     */
    private static int messagesOf(String phone) {
        int n = 0;
        for (JsonElement m : WalletServer.state("messages").getAsJsonArray()) {
            if (m.getAsJsonObject().getAsJsonObject("aps").get("recipient").getAsString().equals(phone)) n++;
        }
        return n;
    }

    @Test
    public void theInboxListsMyMessagesAndDeletesTheCheckedOnes() throws Exception {
        login("0901234567", "123456");
        // Taken after login as the count the inbox must show. It must be positive, or an empty
        // list would pass the size check without showing anything.
        int mine = messagesOf("0901234567");
        assertTrue(mine > 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 1 shows the inbox in listFragment; idling lets that fragment transaction commit
        // before the lookup.
        main.switchView(1, null);
        ShadowLooper.idleMainLooper();
        FragmentThongBao inbox = (FragmentThongBao) main.getSupportFragmentManager().findFragmentById(R.id.listFragment);
        RecyclerView list = inbox.requireView().findViewById(R.id.rcvThongBao);
        // The adapter is attached later, so the null check comes first; the item count must equal
        // the server's count exactly.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == mine);
        assertEquals(mine, list.getAdapter().getItemCount());

        // delete mode, check all, delete
        inbox.requireView().findViewById(R.id.imvDelete).performClick();
        inbox.requireView().findViewById(R.id.imvALl).performClick();
        inbox.requireView().findViewById(R.id.tvXoa).performClick();
        // Deletion is checked both on screen (empty list, tvXoa hidden) and on the server (no
        // messages left for this phone).
        await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, inbox.requireView().findViewById(R.id.tvXoa).getVisibility());
        assertEquals(0, messagesOf("0901234567"));
    }

    @Test
    public void aQrPaymentShowsInTheWalletStatement() throws Exception {
        // Logs in as the payer; the QR extra names the other wallet as payee.
        login("0912345678", "654321");
        // pay 0901234567's wallet QR from this wallet
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GiaodienVNPayQR.class)
                .putExtra(GiaodienVNPayQR.Companion.getQR_MATHE_TAG(), "VIQR0901234567");
        GiaodienVNPayQR pay = Robolectric.buildActivity(GiaodienVNPayQR.class, i).setup().get();
        // Waits for the activity's private vivi field to be set before the amount is entered.
        await(() -> ReflectionHelpers.getField(pay, "vivi") != null);
        ((EditTextEx) pay.findViewById(R.id.tu_thien_edt_so_tien)).setText("43210");
        // The listener is private in LayoutThanhToan, so it is read by reflection and called with
        // the same code used to log in, as a user entering it would.
        LayoutThanhToan.XacThucListener token = ReflectionHelpers.getField(pay.findViewById(R.id.layoutThanhToan), "xacThucListener");
        token.clickToken("654321");
        // Success is detected by the alertSuccess fragment being added.
        await(() -> pay.getSupportFragmentManager().findFragmentByTag("alertSuccess") != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 2 shows the statement fragment.
        main.switchView(2, null);
        ShadowLooper.idleMainLooper();
        FragmentSaoKeDienThoai statement = (FragmentSaoKeDienThoai) main.getSupportFragmentManager().findFragmentById(R.id.listFragment);
        await(() -> !statement.getListSaoKe().isEmpty());
        boolean found = false;
        for (SaoKeDemo.TransDemo t : statement.getListSaoKe()) {
            // Every non-digit is stripped first, so separators and currency text don't matter,
            // e.g. "43,210.00 VND" becomes "4321000". startsWith then accepts the trailing digits.
            if (t.amount != null && t.amount.replaceAll("\\D", "").startsWith("43210")) found = true;
        }
        assertTrue(found);
    }

    /** 0912345678 logs in and sends the amount to 0901234567 from the transfer screen. */
    private static void transferFrom0912345678To0901234567(String amount) throws Exception {
        login("0912345678", "654321");
        TransferMoneyActivity t = Robolectric.buildActivity(TransferMoneyActivity.class).setup().get();
        ((EditText) t.findViewById(R.id.so_vi_nhan)).setText("0901234567");
        ((EditText) t.findViewById(R.id.amount)).setText(amount);
        // On the transfer screen the token listener sits on li_button_bottom_amount, not on
        // layoutThanhToan as on the QR screen.
        LayoutThanhToan.XacThucListener pay = ReflectionHelpers.getField(t.findViewById(R.id.li_button_bottom_amount), "xacThucListener");
        pay.clickToken("654321");
        // bThanhCong is a public field on the transfer activity, polled until it turns true.
        await(() -> t.bThanhCong);
    }

    @Test
    public void aStatementFromTodayListsTodaysTransfer() throws Exception {
        transferFrom0912345678To0901234567("30000");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.switchView(2, null);
        ShadowLooper.idleMainLooper();
        FragmentSaoKeDienThoai statement = (FragmentSaoKeDienThoai) main.getSupportFragmentManager().findFragmentById(R.id.listFragment);
        // NetworkRequest's static OkHttp client is read by reflection, so the test can wait until
        // no call is running and not just until the list fills.
        okhttp3.Dispatcher calls = ReflectionHelpers.<okhttp3.OkHttpClient>getStaticField(NetworkRequest.class, "client").dispatcher();
        await(() -> !statement.getListSaoKe().isEmpty() && calls.runningCallsCount() == 0);
        // the picker opens on today: take it as the start date
        statement.requireView().findViewById(R.id.edDateFrom).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted; the dispatcher wait below then covers any request
        // it started.
        ShadowLooper.idleMainLooper();
        await(() -> calls.runningCallsCount() == 0);
        // The list must still hold entries after filtering from today, since this test's own
        // transfer was made today.
        assertFalse(statement.getListSaoKe().isEmpty());
    }

    @Test
    public void aPushMessageShowsANotificationThatOpensItsDetail() throws Exception {
        // a transfer to 0901234567 leaves a message for it on the server, which Firebase then pushes
        transferFrom0912345678To0901234567("50000");
        // Logs in as the recipient of the transfer before the push is handled.
        login("0901234567", "123456");
        JsonArray all = WalletServer.state("messages").getAsJsonArray();
        // The last element of the server's messages array is taken as the message from the
        // transfer just made.
        ObjectFomulaMess mess = new Gson().fromJson(all.get(all.size() - 1), ObjectFomulaMess.class);
        PushNotificationService service = Robolectric.setupService(PushNotificationService.class);
        // The message's toString is put under PUSH_DATA_TAG in the data payload handed to the
        // service.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData(BaseActivity.PUSH_DATA_TAG, mess.toString()).build());

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification at this point, and the SMS push below must leave the count at
        // one.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Bạn nhận 50000 VND từ ví 0912345678", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PushDetailActivity.class.getName(), open.getComponent().getClassName());
        // The detail extra only has to contain the message's alertId, not equal it.
        assertTrue(open.getStringExtra(PushDetailActivity.PUSH_DETAIL_TAG).contains(mess.aps.alertId));
        // an SMS code is only handed to the open screen, with no notification
        service.onMessageReceived(new RemoteMessage.Builder("app").addData(BaseActivity.PUSH_TIN_NHAN_TAG, "Ma OTP 123456").build());
        // Still one, because a push under PUSH_TIN_NHAN_TAG adds no notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // tapping the notification shows that message's text in the detail page
        PushDetailActivity detail = Robolectric.buildActivity(PushDetailActivity.class, open).setup().get();
        WebView page = detail.findViewById(R.id.view_chi_tiet_1_viec_panel_hien_thi_noi_dung);
        // The detail page loads its HTML with a base URL later, so the test waits for a load and
        // then checks its data for the notification text.
        await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Bạn nhận 50000 VND từ ví 0912345678"));
    }

}
