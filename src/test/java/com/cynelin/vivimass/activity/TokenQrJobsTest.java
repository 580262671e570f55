/*
 * Drives the soft-token, QR and promo-code screens end to end against the WalletServer started
 * once per class, checking what each screen shows against server state and against the text
 * decoded from the QR images it links to. Most tests log in through LoginTransferJobsTest.login,
 * act on views, then poll with its await until asynchronous work lands; logout clears the static
 * login state afterwards. tlv builds tag-length-value fields so expected payload pieces can be
 * matched inside decoded text, and decode fetches a QR image URL and reads it with ZXing. Several
 * tests close a dialog or re-create the activity mid-request and check the screen survives; NATIVE
 * graphics mode lets BitmapFactory decode real PNG pixels.
 */
package com.cynelin.vivimass.activity;

import static com.cynelin.vivimass.activity.LoginTransferJobsTest.await;
import static com.cynelin.vivimass.activity.LoginTransferJobsTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.MyApplication;
import com.cynelin.vivimass.common.Constants;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.dialog.DialogCreateQRCCCD;
import com.cynelin.vivimass.dialog.DialogTTQRDonHang;
import com.cynelin.vivimass.dialog.DialogTTQRNapVi;
import com.cynelin.vivimass.dialog.DialogTTQRVietQR;
import com.cynelin.vivimass.dialog.DialogTaoQRDonHang;
import com.cynelin.vivimass.dialog.DialogTaoQRDonHang2;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.gson.JsonArray;
import com.cynelin.vivimass.widget.EditTextEx;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.wallet.WalletServer;

/** Soft token (GiaoDienToken), my QR codes (DialogTTQRNapVi / DialogTTQRVietQR), promo codes (GiaodienMaGiamGiaVNPAY). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TokenQrJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        WalletServer.startForTests();
    }

    @Before
    public void online() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the active network capabilities only when it has none, so getNetworkCapabilities
        // answers non-null for it.
        if (cm.getNetworkCapabilities(cm.getActiveNetwork()) == null)
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // Copies the prefix and three keys from the application instance into TienIch's static
        // fields before every test, so each test starts with them set from the app.
        MyApplication app = MyApplication.Companion.getInstance();
        TienIch.prefix = app.prefix();
        TienIch.key1 = app.key1();
        TienIch.key2 = app.key2();
        TienIch.key3 = app.key3();
    }

    @After
    public void logout() {
        // Both are static, so clearing them keeps a login made here from carrying into the next
        // test.
        DataFinal.accountInfor = null;
        Constants.isLogined = false;
    }

    @Test
    public void softTokenRegisteredBySmsAndPinShowsTheOtpTheServerAccepts() throws Exception {
        String phone = "0912345678";
        login(phone, "654321");
        GiaoDienToken a = Robolectric.buildActivity(GiaoDienToken.class).setup().get();
        ((EditText) a.findViewById(R.id.edtNewPin)).setText("246810");
        // Done with a new PIN asks the server to send an activation SMS to the logged-in phone;
        // the test then waits for both the SMS and the activation panel.
        a.findViewById(R.id.btnDone).performClick();
        await(() -> WalletServer.lastSms(phone) != null);
        await(() -> a.findViewById(R.id.forget_pass_token_ll_active).isShown());
        ((EditText) a.findViewById(R.id.forget_pass_token_ll_active_edt_otp)).setText(WalletServer.lastSms(phone));
        a.findViewById(R.id.forget_pass_token_ll_active_btnDone).performClick();
        // tvToken is only found once the token layout is in the view tree, so a non-null lookup
        // marks activation as done.
        await(() -> a.findViewById(R.id.tvToken) != null);
        // The seed is the one the server stored under this phone in its tokens state.
        String seed = WalletServer.state("tokens").getAsJsonObject().get(phone).getAsString();

        ((EditText) a.findViewById(R.id.edtPin)).setText("246810");
        // Spaces are stripped because the shown code is grouped; the expected value uses a
        // 30-second step, e.g. 1,700,000,000,000 ms gives 1,700,000,000 s and step 56,666,666.
        String shown = ((TextView) a.findViewById(R.id.tvToken)).getText().toString().replace(" ", "");
        assertEquals(WalletServer.totp(seed, System.currentTimeMillis() / 1000 / 30), shown);
    }

    @Test
    public void activationSmsArrivingAfterTheOtpIsShownLeavesTheScreenAsItIs() throws Exception {
        String phone = "0901234567";
        login(phone, "123456");
        GiaoDienToken a = Robolectric.buildActivity(GiaoDienToken.class).setup().get();
        ((EditText) a.findViewById(R.id.edtNewPin)).setText("135790");
        a.findViewById(R.id.btnDone).performClick();
        await(() -> a.findViewById(R.id.forget_pass_token_ll_active).isShown());
        ((EditText) a.findViewById(R.id.forget_pass_token_ll_active_edt_otp)).setText(WalletServer.lastSms(phone));
        a.findViewById(R.id.forget_pass_token_ll_active_btnDone).performClick();
        await(() -> a.findViewById(R.id.tvToken) != null);

        // the code was typed before its SMS came; the user then allows the SMS to be read
        a.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE,
                "Ma kich hoat Token cua Quy khach bao " + WalletServer.lastSms(phone)));
        // tvToken still being found means the late SMS did not put the activation step back on
        // screen.
        assertNotNull(a.findViewById(R.id.tvToken));
    }

    @Test
    public void softTokenScreenTakesTheSmsConsentOnlyFromPlayServices() throws Exception {
        login("0912345678", "654321");
        // Reuses the shared check from LoginTransferJobsTest on a freshly built token screen.
        LoginTransferJobsTest.smsConsentIsTakenOnlyFromPlayServices(Robolectric.buildActivity(GiaoDienToken.class).setup().get());
    }

    /**
     * Length is the value's character count as two digits: tlv("08", "NAP 0912345678") gives
     * "0814NAP 0912345678", and wrapping that in tag 62 gives "62180814NAP 0912345678". Values of
     * 100 or more characters get a three-digit length.
     */
    private static String tlv(String tag, String value) {
        return tag + String.format("%02d", value.length()) + value;
    }

    /** The text of the QR picture the dialog shows, as the stand-in serves it. */
    private static String decode(String link) throws Exception {
        byte[] png;
        // Reads the whole PNG body from the link before decoding it.
        try (InputStream in = new URL(link).openStream()) { png = in.readAllBytes(); }
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        int[] px = new int[b.getWidth() * b.getHeight()];
        // Copies the bitmap's ARGB pixels row by row so ZXing's RGBLuminanceSource can binarize
        // them.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    @Test
    public void walletTopUpQrDecodesToTheEnteredWalletAndTheShownContent() throws Exception {
        login("0912345678", "654321");
        GiaoDienNapTien a = Robolectric.buildActivity(GiaoDienNapTien.class).setup().get();
        // The wallet field is expected to start filled with the logged-in phone number.
        assertEquals("0912345678", ((EditText) a.findViewById(R.id.edSoVi)).getText().toString());
        a.findViewById(R.id.tvTaoMaQR).performClick();
        await(() -> a.getSupportFragmentManager().findFragmentByTag("dd") != null);
        DialogTTQRNapVi d = (DialogTTQRNapVi) a.getSupportFragmentManager().findFragmentByTag("dd");
        // The dialog is found once it is added, but its views get their text only after the main
        // looper runs.
        ShadowLooper.idleMainLooper();

        String text = decode(d.getQrLink());
        String shown = ((TextView) d.requireView().findViewById(R.id.tvNoiDung)).getText().toString();
        assertEquals("Nội dung:\nNAP 0912345678", shown);
        // The decoded payload must hold tag 62 with subtag 08 carrying the shown content, and tag
        // 01 carrying the dialog's account number; the message argument prints the whole payload
        // when a check fails.
        assertTrue(text, text.contains(tlv("62", tlv("08", "NAP 0912345678"))));
        assertTrue(text, text.contains(tlv("01", d.getSoTK())));
    }

    @Test
    public void walletTopUpQrClosedAtOnceWhileItsOwnerIsLookedUpLeavesTheScreenUp() throws Exception {
        login("0912345678", "654321");
        GiaoDienNapTien a = Robolectric.buildActivity(GiaoDienNapTien.class).setup().get();
        // the user closes the dialog as soon as it shows, before the bank account's owner comes back
        a.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(androidx.fragment.app.FragmentManager fm, androidx.fragment.app.Fragment f, View v, android.os.Bundle s) {
                if (f instanceof DialogTTQRNapVi) v.findViewById(R.id.imvBack).performClick();
            }
        }, false);
        a.findViewById(R.id.tvTaoMaQR).performClick();
        // A log line under this tag starting with "traCuuTKNganHang data" shows the lookup's
        // answer arrived after the dialog had closed.
        await(() -> ShadowLog.getLogsForTag("hungkm").stream().anyMatch(l -> l.msg.startsWith("traCuuTKNganHang data")));
        assertTrue(ShadowLog.getLogsForTag("hungkm").stream().anyMatch(l -> l.msg.startsWith("traCuuTKNganHang data")));
        // With tag dd no longer found, the dialog stayed closed even after the lookup's answer
        // arrived.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("dd"));
        assertTrue(!a.isFinishing());
    }

    @Test
    public void walletTopUpQrShownWhenThePhoneTurnsComesBackWithItsWalletAndItsShareOutlivesAFailedGallerySave() throws Exception {
        login("0912345678", "654321");
        org.robolectric.android.controller.ActivityController<GiaoDienNapTien> c = Robolectric.buildActivity(GiaoDienNapTien.class).setup();
        c.get().findViewById(R.id.tvTaoMaQR).performClick();
        await(() -> c.get().getSupportFragmentManager().findFragmentByTag("dd") != null);
        // Checks that the re-created dialog shows the same content line the first one showed.
        recreatedQrShowsAndItsShareOutlivesAFailedGallerySave(c, R.id.tvNoiDung, "Nội dung:\nNAP 0912345678");
    }

    /** Turns the phone while the QR dialog "dd" is up, checks the re-created dialog's text, then shares it after a failed gallery save. */
    private static void recreatedQrShowsAndItsShareOutlivesAFailedGallerySave(
            org.robolectric.android.controller.ActivityController<? extends androidx.fragment.app.FragmentActivity> c, int textId, String expected) throws Exception {
        // recreate destroys and rebuilds the activity; the dialog is looked up again by tag in the
        // new activity's fragment manager, so d is the restored instance.
        androidx.fragment.app.Fragment d = c.recreate().get().getSupportFragmentManager().findFragmentByTag("dd");
        // Lets the restored dialog set its texts before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals(expected, ((TextView) d.requireView().findViewById(textId)).getText().toString());
        // no media store answers here, so the gallery insert gives null: the share then starts nothing
        d.requireView().findViewById(R.id.layoutChiaSeQR).performClick();
        // A MediaStore log entry shows the gallery save was attempted, so the check below runs
        // after the share handling.
        await(() -> !ShadowLog.getLogsForTag("MediaStore").isEmpty());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    /** The QR screen, on a phone with a camera. */
    private static QRCodeActivity openQr() {
        // The camera feature is set on the shared package manager before the screen is built, and
        // stays set for the rest of the test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        return Robolectric.buildActivity(QRCodeActivity.class).setup().get();
    }

    @Test
    public void qrTabTopUpShowsTheChosenBankAndDecodesToItsAccountAndTheEnteredWallet() throws Exception {
        login("0912345678", "654321");
        QRCodeActivity a = openQr();
        a.findViewById(R.id.tvQRNapVi).performClick();
        ((Spinner) a.findViewById(R.id.spnNganHangNapVi)).setSelection(1);
        ((EditText) a.findViewById(R.id.edSoVi)).setText("0912345678");
        ((EditText) a.findViewById(R.id.edSoTien)).setText("100000");
        a.findViewById(R.id.tvTaoMaQRNapVi).performClick();
        await(() -> a.getSupportFragmentManager().findFragmentByTag("dd") != null);
        DialogTTQRNapVi d = (DialogTTQRNapVi) a.getSupportFragmentManager().findFragmentByTag("dd");
        ShadowLooper.idleMainLooper();

        assertEquals("Ngân hàng:\nBIDV", ((TextView) d.requireView().findViewById(R.id.tvNganHang)).getText().toString());
        String text = decode(d.getQrLink());
        // The bank's identifier and the account must sit next to each other: "0006970418" followed
        // by "011426110001036666".
        assertTrue(text, text.contains(tlv("00", "970418") + tlv("01", "26110001036666")));
        assertTrue(text, text.contains(tlv("62", tlv("08", "NAP 0912345678"))));
    }

    @Test
    public void orderQrOfTwoProductsCountsTheirTotalAndIsCreated() throws Exception {
        QRCodeActivity a = openQr();
        a.findViewById(R.id.tvQRDonHang).performClick();
        ShadowLooper.idleMainLooper();
        ((DialogTaoQRDonHang2) a.getSupportFragmentManager().findFragmentByTag("dialog")).requireView().findViewById(R.id.imvDoiMau).performClick();
        ShadowLooper.idleMainLooper();
        DialogTaoQRDonHang d = (DialogTaoQRDonHang) a.getSupportFragmentManager().findFragmentByTag("dialog");
        View v = d.requireView();
        // One tap on the first product's plus leaves its quantity at 2, while the second product
        // stays counted once.
        v.findViewById(R.id.imvCong1).performClick();
        assertEquals("2", ((TextView) v.findViewById(R.id.tvSoLuong1)).getText().toString());
        // With prices of 10000 and 20000 this gives 40000.0, and "" + total passes "40000.0",
        // decimal point included, to fomatAmount.
        double total = 2 * d.getListDonHang().get(0).getPrice() + d.getListDonHang().get(1).getPrice();
        assertEquals("Tổng tiền: " + TienIch.fomatAmount("" + total) + " đ", ((TextView) v.findViewById(R.id.tvTotal)).getText().toString());

        ((EditText) v.findViewById(R.id.edInputFullName)).setText("Nguyễn Văn An");
        ((EditText) v.findViewById(R.id.edInputPhoneNo)).setText("0901234567");
        ((EditText) v.findViewById(R.id.edEmail)).setText("an@mail.example");
        v.findViewById(R.id.tvTaoMaBarcode).performClick();
        await(() -> d.getChildFragmentManager().findFragmentByTag("tt") != null);
        JsonArray qrs = (JsonArray) WalletServer.state("qrs");
        // The newest entry in the server's qrs list is the order just created; its total must
        // match within 0.5.
        assertEquals(total, qrs.get(qrs.size() - 1).getAsJsonObject().get("tongTien").getAsDouble(), 0.5);
        // the picture the order's dialog shows holds the order's code
        String code = ((DialogTTQRDonHang) d.getChildFragmentManager().findFragmentByTag("tt")).getResult();
        // The image URL is built from the vivimass.server property, the getImage path and "qr_0_"
        // plus the order code, and its decoded text must be the code itself.
        assertEquals(code, decode(System.getProperty("vivimass.server") + "CynelinQR/services/VMQR/getImage?id=qr_0_" + code));
    }

    @Test
    public void orderQrShownWhenThePhoneTurnsComesBackWithItsOrderAndItsShareOutlivesAFailedGallerySave() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        org.robolectric.android.controller.ActivityController<QRCodeActivity> c = Robolectric.buildActivity(QRCodeActivity.class).setup();
        c.get().findViewById(R.id.tvQRDonHang).performClick();
        ShadowLooper.idleMainLooper();
        // The simple order dialog shown first takes an amount directly in edSoTien.
        View v = c.get().getSupportFragmentManager().findFragmentByTag("dialog").requireView();
        ((EditText) v.findViewById(R.id.edSoTien)).setText("50000");
        ((EditText) v.findViewById(R.id.edInputFullName)).setText("Nguyễn Văn An");
        ((EditText) v.findViewById(R.id.edInputPhoneNo)).setText("0901234567");
        ((EditText) v.findViewById(R.id.edEmail)).setText("an@mail.example");
        v.findViewById(R.id.tvTaoMaBarcode).performClick();
        // The result dialog tt lives in the order dialog's child fragment manager, not the
        // activity's.
        await(() -> c.get().getSupportFragmentManager().findFragmentByTag("dialog").getChildFragmentManager().findFragmentByTag("tt") != null);
        String code = ((DialogTTQRDonHang) c.get().getSupportFragmentManager().findFragmentByTag("dialog").getChildFragmentManager().findFragmentByTag("tt")).getResult();
        // After recreate, the order dialog and its child tt are looked up again in the new
        // activity.
        androidx.fragment.app.Fragment order = c.recreate().get().getSupportFragmentManager().findFragmentByTag("dialog");
        ShadowLooper.idleMainLooper();
        View tt = order.getChildFragmentManager().findFragmentByTag("tt").requireView();
        // The restored tt dialog must show the same order code in its account line.
        assertEquals("Số tài khoản:\n" + code + " (đơn hàng/mã nộp tiền)", ((TextView) tt.findViewById(R.id.tvSoTaiKhoan)).getText().toString());
        // no media store answers here, so the gallery insert gives null: the share then starts nothing
        tt.findViewById(R.id.layoutChiaSeQR).performClick();
        await(() -> !org.robolectric.shadows.ShadowLog.getLogsForTag("MediaStore").isEmpty());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void orderQrDialogClosedWhileItsRequestRunsLeavesTheScreenUp() throws Exception {
        QRCodeActivity a = openQr();
        a.findViewById(R.id.tvQRDonHang).performClick();
        ShadowLooper.idleMainLooper();
        DialogTaoQRDonHang2 d = (DialogTaoQRDonHang2) a.getSupportFragmentManager().findFragmentByTag("dialog");
        View v = d.requireView();
        ((EditText) v.findViewById(R.id.edSoTien)).setText("50000");
        ((EditText) v.findViewById(R.id.edInputFullName)).setText("Nguyễn Văn An");
        ((EditText) v.findViewById(R.id.edInputPhoneNo)).setText("0901234567");
        ((EditText) v.findViewById(R.id.edEmail)).setText("an@mail.example");
        // Counting the server's qrs first lets the wait below see when this request has landed.
        int orders = ((JsonArray) WalletServer.state("qrs")).size();
        v.findViewById(R.id.tvTaoMaBarcode).performClick();
        // The dialog is dismissed right after the tap, while the request is still running.
        d.dismiss();
        await(() -> ((JsonArray) WalletServer.state("qrs")).size() > orders);
        // Runs the main looper 50 times with 20 ms pauses, about one second in all, so the
        // request's answer gets delivered after the dismissal.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // A null activity shows the dialog is detached, yet the screen must still be up.
        assertNull(d.getActivity());
        assertTrue(!a.isFinishing());
    }

    private static DialogTTQRVietQR bankQr() {
        // Builds the dialog directly from an image link, a bank code, the bank's name and the
        // account number, so no screen flow is needed to show it.
        return new DialogTTQRVietQR(System.getProperty("vivimass.server") + "qrservices/services/VietQR/getQRImage?id=26110001036666",
                "BID", "BID - Ngân hàng Đầu tư và Phát triển Việt Nam", "26110001036666");
    }

    @Test
    public void bankQrClosedWhileItsOwnerIsLookedUpLeavesTheScreenUp() throws Exception {
        QRCodeActivity a = openQr();
        DialogTTQRVietQR d = bankQr();
        d.show(a.getSupportFragmentManager(), "dd");
        ShadowLooper.idleMainLooper();
        // dismissNow removes the dialog at once rather than on a later looper pass, so it is gone
        // while the owner lookup is in flight.
        d.dismissNow();
        // The lookup's log line arrives under the qrdebug tag here, after the dialog was removed.
        await(() -> ShadowLog.getLogsForTag("qrdebug").stream().anyMatch(l -> l.msg.startsWith("traCuuTKNganHang data")));
        assertTrue(ShadowLog.getLogsForTag("qrdebug").stream().anyMatch(l -> l.msg.startsWith("traCuuTKNganHang data")));
        assertTrue(!a.isFinishing());
    }

    @Test
    public void bankQrShownWhenThePhoneTurnsComesBackWithItsAccountAndItsShareOutlivesAFailedGallerySave() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        org.robolectric.android.controller.ActivityController<QRCodeActivity> c = Robolectric.buildActivity(QRCodeActivity.class).setup();
        bankQr().show(c.get().getSupportFragmentManager(), "dd");
        ShadowLooper.idleMainLooper();
        // The restored dialog's account line has a space after the colon, not a line break.
        recreatedQrShowsAndItsShareOutlivesAFailedGallerySave(c, R.id.tvSoTaiKhoan, "Số tài khoản: 26110001036666");
    }

    @Test
    public void citizenCardQrHoldsTheWalletsCardFieldsInTheFormItsDialogReads() throws Exception {
        login("0901234567", "123456");
        QRCodeActivity a = openQr();
        // Tapping layoutCCCD builds the card QR from the logged-in wallet's data and shows it
        // under tag cccd.
        a.findViewById(R.id.layoutCCCD).performClick();
        await(() -> a.getSupportFragmentManager().findFragmentByTag("cccd") != null);
        DialogCreateQRCCCD d = (DialogCreateQRCCCD) a.getSupportFragmentManager().findFragmentByTag("cccd");
        // Fields are joined by "|", and the address field carries two more parts joined by "___".
        assertEquals("079090001234|Nguyễn Văn An|01011990|Nam|12 Lê Lợi, Quận 1___gt:1___qg:VN|15042021", decode(d.getQrLink()));
    }

    @Test
    public void promoCodePickedInTheListComesBackToThePaymentScreen() throws Exception {
        login("0901234567", "123456");
        // Builds a payload from tlv fields ending in "6304", the tag and length of the checksum
        // field whose four hex digits are appended below.
        String p = tlv("00", "01") + tlv("01", "12") + tlv("26", tlv("00", "A000000775") + tlv("01", "MC0001"))
                + tlv("52", "5812") + tlv("53", "704") + tlv("54", "50000") + tlv("58", "VN")
                + tlv("59", "CUA HANG ABC") + tlv("60", "HA NOI") + tlv("62", tlv("01", "HD001") + tlv("03", "ST01") + tlv("07", "T01")) + "6304";
        // CRC-16 with polynomial 0x1021 and start value 0xFFFF: each byte is XORed into the high
        // byte, then eight shifts XOR in 0x1021 whenever the top bit was set, masked to 16 bits.
        // It covers "6304" too, so the payload ends in a valid checksum.
        int crc = 0xFFFF;
        for (byte c : p.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (c & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GiaodienVNPayQR.class)
                .putExtra(GiaodienVNPayQR.Companion.getQR_MATHE_TAG(), p + String.format("%04X", crc));
        GiaodienVNPayQR a = Robolectric.buildActivity(GiaodienVNPayQR.class, i).setup().get();
        // resultVnpayQR is read by reflection; it becomes non-null once the screen has parsed the
        // payload.
        await(() -> ReflectionHelpers.getField(a, "resultVnpayQR") != null);

        a.findViewById(R.id.tvMaKM).performClick();
        // Tapping tvMaKM starts the promo list for a result, which is taken here and built by
        // hand.
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        GiaodienMaGiamGiaVNPAY list = Robolectric.buildActivity(GiaodienMaGiamGiaVNPAY.class, next.intent).setup().get();
        RecyclerView rv = list.findViewById(R.id.mRecyclerView);
        rv.measure(0, 0);
        // A 5000-pixel-tall layout makes sure the item at position 1 is laid out and has a view
        // holder to click.
        rv.layout(0, 0, 1080, 5000);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());

        // Hands the list's result code and intent back to the payment screen, as the system would
        // on return.
        shadowOf(a).receiveResult(next.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("VNPAY10", ((EditTextEx) a.findViewById(R.id.tu_thien_edt_promocode)).getText().toString());
    }
}
