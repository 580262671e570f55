/*
 * Tests scanning codes from gallery pictures and paying QR codes in Robolectric. Helper methods
 * build merchant and bank-account QR payloads as tag-length-value strings ending in a computed
 * checksum, render them with ZXing into PNG files, and hand those to QRCodeActivity as a gallery
 * result. The tests then check which screen or dialog the scan leads to. The payment tests open
 * GiaodienVNPayQR with a code, enter an amount, trigger its token listener through reflection, and
 * check field errors, fees and WalletServer balances. Login state is static, so teardown clears it
 * after each test.
 */
package com.cynelin.vivimass.activity;

import static com.cynelin.vivimass.activity.LoginTransferJobsTest.await;
import static com.cynelin.vivimass.activity.LoginTransferJobsTest.balance;
import static com.cynelin.vivimass.activity.LoginTransferJobsTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.MyApplication;
import com.cynelin.vivimass.common.Constants;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.dialog.DialogTTCCCD;
import com.cynelin.vivimass.widget.EditTextEx;
import com.cynelin.vivimass.widget.LayoutThanhToan;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import stubs.wallet.WalletServer;

/** Scanning a code (QRCodeActivity, ML Kit stand-in over ZXing) and paying a scanned QR (GiaodienVNPayQR). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRJobsTest {

    /**
     * WalletServer is started once per class, so balances change across tests and each test reads
     * its own starting balance.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        WalletServer.startForTests();
    }

    @Before
    public void online() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network capabilities are added only when missing, so the app's connectivity checks see a
        // connection.
        if (cm.getNetworkCapabilities(cm.getActiveNetwork()) == null)
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // The prefix and three keys are copied from the application into TienIch's static fields
        // before each test, so TienIch holds the values this app instance provides.
        MyApplication app = MyApplication.Companion.getInstance();
        TienIch.prefix = app.prefix();
        TienIch.key1 = app.key1();
        TienIch.key2 = app.key2();
        TienIch.key3 = app.key3();
    }

    @After
    public void logout() {
        // Login lives in static fields, so clearing them after each test stops one test's session
        // from reaching the next.
        DataFinal.accountInfor = null;
        DataFinal.dataTheDaNang = null;
        Constants.isLogined = false;
    }

    // ---- EMVCo QR (VietQR / merchant QR): tag + 2-digit length + value, CRC-16/CCITT-FALSE in tag 63
    private static String tlv(String tag, String value) {
        // The length is always written as two digits, so tlv("53", "704") gives "5303704"; values
        // longer than 99 characters would print three digits and break the format.
        return tag + String.format("%02d", value.length()) + value;
    }

    private static String withCrc(String payload) {
        // "6304" (tag 63, length 04) is appended before computing, so the checksum covers its own
        // tag and length, and its four uppercase hex digits then complete the value.
        String p = payload + "6304";
        // Starts from 0xFFFF and processes each byte MSB-first with polynomial 0x1021, masking to
        // 16 bits after every shift so the int never grows past 0xFFFF.
        int crc = 0xFFFF;
        for (byte b : p.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return p + String.format("%04X", crc);
    }

    /** A merchant's dynamic QR: amount, bill HD001, store ST01, terminal T01, purpose. */
    private static String merchantQr(String amount) {
        // Tag 54 is left out entirely when amount is null, giving a code without an amount; with
        // "50000" it adds "540550000".
        return withCrc(tlv("00", "01") + tlv("01", "12") + tlv("26", tlv("00", "A000000775") + tlv("01", "MC0001"))
                + tlv("52", "5812") + tlv("53", "704") + (amount == null ? "" : tlv("54", amount)) + tlv("58", "VN")
                + tlv("59", "CUA HANG ABC") + tlv("60", "HA NOI")
                + tlv("62", tlv("01", "HD001") + tlv("03", "ST01") + tlv("07", "T01") + tlv("08", "Thanh toan QR")));
    }

    /** A NAPAS/VietQR bank-account QR without an amount. */
    private static String bankQr() {
        // The bank id number is read from WalletServer's "bins" state under the key "VCB", so the
        // code matches a bank that WalletServer knows.
        String bin = ((com.google.gson.JsonObject) WalletServer.state("bins")).get("VCB").getAsString();
        return withCrc(tlv("00", "01") + tlv("01", "11") + tlv("38", tlv("00", "A000000727")
                + tlv("01", tlv("00", bin) + tlv("01", "0011000123456")) + tlv("02", "QRIBFTTA"))
                + tlv("53", "704") + tlv("58", "VN"));
    }

    /** A picture of the code, as the gallery hands it to the scanner. */
    private static Uri picture(String text, BarcodeFormat format, int w, int h) throws Exception {
        // The text is encoded with a UTF-8 character-set hint at the requested size, then copied
        // pixel by pixel into a black-and-white bitmap.
        BitMatrix m = new com.google.zxing.MultiFormatWriter().encode(text, format, w, h,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        // The PNG goes to a temporary file in the app's cache directory, and its file Uri is what
        // the gallery result carries.
        File f = File.createTempFile("qrcode", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    private static QRCodeActivity scan(Uri picture) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        QRCodeActivity a = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        // The picture reaches the scanner as a successful gallery result for REQUEST_CODE_GALLERY,
        // skipping the picker itself.
        a.onActivityResult(a.REQUEST_CODE_GALLERY, Activity.RESULT_OK, new Intent().setData(picture));
        // A scan ends either in a started activity or in a "dialog" fragment;
        // peekNextStartedActivity leaves the Intent queued so callers can still take it with
        // getNextStartedActivity.
        await(() -> shadowOf(a).peekNextStartedActivity() != null || a.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        return a;
    }

    @Test
    public void acceptancePointsWithinTheRadiusAreListed() throws Exception {
        GiaoDienDiaDiemVNPay a = Robolectric.buildActivity(GiaoDienDiaDiemVNPay.class).setup().get();
        ((android.widget.EditText) a.findViewById(R.id.dia_diem_ed_radius)).setText("3");
        a.findViewById(R.id.dia_diem_btn_search).performClick();
        await(() -> !GiaoDienDiaDiemVNPay.listDiaDiem.isEmpty());
        assertEquals(1, GiaoDienDiaDiemVNPay.listDiaDiem.size());
        assertEquals("Nhà thuốc Ba Đình", GiaoDienDiaDiemVNPay.listDiaDiem.get(0).diemGiaoDich);
    }

    @Test
    public void scanningAMerchantQrOpensThePaymentScreenWithTheCode() throws Exception {
        String qr = merchantQr("50000");
        QRCodeActivity a = scan(picture(qr, BarcodeFormat.QR_CODE, 400, 400));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(GiaodienVNPayQR.class.getName(), next.getComponent().getClassName());
        // The scanned text must reach the payment screen unchanged under its QR_MATHE_TAG extra.
        assertEquals(qr, next.getStringExtra(GiaodienVNPayQR.Companion.getQR_MATHE_TAG()));
        assertEquals(256, next.getIntExtra(GiaodienVNPayQR.Companion.getQR_FORMAT_TAG(), 0));
    }

    @Test
    public void scannedContentDecidesTheScreenCitizenIdAndBarcode() throws Exception {
        // a citizen-ID card QR: seven fields separated by '|'
        String cccd = "079090001234|123456789|Nguyen Van An|01011990|Nam|12 Le Loi, Quan 1|01022021";
        QRCodeActivity a = scan(picture(cccd, BarcodeFormat.QR_CODE, 400, 400));
        DialogTTCCCD dialog = (DialogTTCCCD) a.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        assertEquals("079090001234", ((TextView) dialog.requireView().findViewById(R.id.tvCCCD)).getText().toString());
        // An ID-card code only shows its dialog and starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());

        // a VietQR bank-account code with a good CRC opens the transfer to that account
        String vietQr = bankQr();
        QRCodeActivity v = scan(picture(vietQr, BarcodeFormat.QR_CODE, 400, 400));
        Intent transfer = shadowOf(v).getNextStartedActivity();
        assertNotNull(transfer);
        assertEquals(GiaodienChuyenTienTheTaiKhoan.class.getName(), transfer.getComponent().getClassName());
        assertTrue(transfer.getStringExtra("qr_mathe_tag").contains("0011000123456"));
        // ... and with a broken CRC it is only shown
        String broken = vietQr.substring(0, vietQr.length() - 4) + (vietQr.endsWith("0000") ? "1111" : "0000");
        QRCodeActivity w = scan(picture(broken, BarcodeFormat.QR_CODE, 400, 400));
        assertNull(shadowOf(w).getNextStartedActivity());
        assertNotNull(w.getSupportFragmentManager().findFragmentByTag("dialog"));

        // a product barcode (Code 128) is shown as a barcode with its text
        QRCodeActivity b = scan(picture("8935049500018", BarcodeFormat.CODE_128, 600, 150));
        DialogTTCCCD barcode = (DialogTTCCCD) b.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(barcode);
        // The barcode dialog reports format 1 here, unlike the QR codes above.
        assertEquals(1, barcode.getFormat());
        assertEquals("8935049500018", ((TextView) barcode.requireView().findViewById(R.id.tvQRContent)).getText().toString());
    }

    @Test
    public void citizenIdDialogComesBackAfterATurnAndItsShareOutlivesAFailedGallerySave() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The controller is kept so the activity can be recreated later, as on a configuration
        // change, with the same dialog tag.
        org.robolectric.android.controller.ActivityController<QRCodeActivity> c = Robolectric.buildActivity(QRCodeActivity.class).setup();
        String cccd = "079090001234|123456789|Nguyen Van An|01011990|Nam|12 Le Loi, Quan 1|01022021";
        c.get().onActivityResult(c.get().REQUEST_CODE_GALLERY, Activity.RESULT_OK, new Intent().setData(picture(cccd, BarcodeFormat.QR_CODE, 400, 400)));
        await(() -> c.get().getSupportFragmentManager().findFragmentByTag("dialog") != null);
        // After recreate, the dialog is looked up again by tag; the one found must still show the
        // scanned ID number once the looper has run.
        DialogTTCCCD d = (DialogTTCCCD) c.recreate().get().getSupportFragmentManager().findFragmentByTag("dialog");
        ShadowLooper.idleMainLooper();
        assertEquals("079090001234", ((TextView) d.requireView().findViewById(R.id.tvCCCD)).getText().toString());
        // no media store answers here, so the gallery insert gives null: the share then starts nothing
        d.requireView().findViewById(R.id.layoutChiaSeQR).performClick();
        // The share click must not start anything, because the gallery insert gave no Uri to
        // share.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void textBarcodeThatCode128CannotHoldIsRefusedAndItsSaveDoesNotCrash() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        QRCodeActivity a = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        a.findViewById(R.id.imvTaoBarcode2).performClick();
        ((TextView) a.findViewById(R.id.edInputBarCode)).setText("MÃ HÀNG 01");
        a.findViewById(R.id.tvTaoMaQR1).performClick();
        ShadowLooper.idleMainLooper();
        DialogTTCCCD d = (DialogTTCCCD) a.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bad character in input"));
        // no barcode was drawn, so there is nothing to save
        d.requireView().findViewById(R.id.layoutTaiQR).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog must still be added after the save click, showing that saving with no barcode
        // did not close or crash it.
        assertTrue(d.isAdded());
    }

    private static GiaodienVNPayQR open(String qr) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GiaodienVNPayQR.class)
                .putExtra(GiaodienVNPayQR.Companion.getQR_MATHE_TAG(), qr);
        GiaodienVNPayQR a = Robolectric.buildActivity(GiaodienVNPayQR.class, i).setup().get();
        // Opening is done once the screen has parsed the code into either resultVnpayQR or
        // resultQRNGanHang, read through reflection.
        await(() -> ReflectionHelpers.getField(a, "resultVnpayQR") != null || ReflectionHelpers.getField(a, "resultQRNGanHang") != null);
        return a;
    }

    private static String amountField(Activity a) {
        // All non-digits are removed, so a field showing "50.000" reads as "50000".
        return ((EditTextEx) a.findViewById(R.id.tu_thien_edt_so_tien)).getText().toString().replaceAll("\\D", "");
    }

    /** What the user's token entry hands to the screen (the listener GiaodienVNPayQR registered). */
    private static void enterToken(Activity a, String token) {
        LayoutThanhToan layout = a.findViewById(R.id.layoutThanhToan);
        // The private xacThucListener is read through reflection and called directly, acting like
        // a confirmed token entry without going through the layout's UI.
        LayoutThanhToan.XacThucListener l = ReflectionHelpers.getField(layout, "xacThucListener");
        l.clickToken(token);
    }

    @Test
    public void payingAMerchantQrTakesTheAmountFromTheWallet() throws Exception {
        login("0901234567", "123456");
        double before = balance("0901234567");
        GiaodienVNPayQR a = open(merchantQr("50000"));
        // The merchant code's amount of 50000 must be filled into the amount field.
        assertEquals("50000", amountField(a));

        enterToken(a, "123456");
        await(() -> a.getSupportFragmentManager().findFragmentByTag("alertSuccess") != null);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("alertSuccess"));
        // A 50000 payment must lower the balance by exactly 50000, so no fee is added here.
        assertEquals(before - 50000, balance("0901234567"), 0.001);
    }

    @Test
    public void payingAnotherWalletsQrMovesTheMoneyToIt() throws Exception {
        login("0901234567", "123456");
        double payer = balance("0901234567"), payee = balance("0912345678");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GiaodienVNPayQR.class)
                .putExtra(GiaodienVNPayQR.Companion.getQR_MATHE_TAG(), "VIQR0912345678");
        GiaodienVNPayQR a = Robolectric.buildActivity(GiaodienVNPayQR.class, i).setup().get();
        // A wallet code is parsed into the field vivi, so the test waits for it before reading the
        // shown code.
        await(() -> ReflectionHelpers.getField(a, "vivi") != null);
        assertEquals("VIQR0912345678", ((TextView) a.findViewById(R.id.tv_ma_qr_type7)).getText().toString());

        ((EditTextEx) a.findViewById(R.id.tu_thien_edt_so_tien)).setText("30000");
        enterToken(a, "123456");
        await(() -> a.getSupportFragmentManager().findFragmentByTag("alertSuccess") != null);
        assertEquals(payer - 30000, balance("0901234567"), 0.001);
        // The money moves between wallets: the payer loses 30000 and the payee gains 30000.
        assertEquals(payee + 30000, balance("0912345678"), 0.001);
    }

    @Test
    public void payButtonOnAWalletQrAsksToConfirmTheEnteredAmount() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GiaodienVNPayQR.class)
                .putExtra(GiaodienVNPayQR.Companion.getQR_MATHE_TAG(), "VIQR0912345678");
        GiaodienVNPayQR a = Robolectric.buildActivity(GiaodienVNPayQR.class, i).setup().get();
        await(() -> ReflectionHelpers.getField(a, "vivi") != null);
        ((EditTextEx) a.findViewById(R.id.tu_thien_edt_so_tien)).setText("30000");
        a.findViewById(R.id.btnThanhToan).performClick();
        // The confirmation dialog's standard message view must show the entered amount formatted
        // as "30.000".
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("30.000"));
    }

    @Test
    public void paymentRulesMinimumBalanceAndBankCap() throws Exception {
        login("0901234567", "123456");
        double before = balance("0901234567");

        // a merchant QR with no amount: under 10.000 d is refused
        GiaodienVNPayQR merchant = open(merchantQr(null));
        EditTextEx amount = merchant.findViewById(R.id.tu_thien_edt_so_tien);
        amount.setText("9000");
        enterToken(merchant, "123456");
        // 9000 is below the 10000 minimum, so the amount field gets an error and no payment is
        // sent.
        assertNotNull(amount.getError());

        // amount plus the 220 d fee must stay under the balance
        amount.setError(null);
        // before - 100 plus the 220 fee gives before + 120, which is more than the balance, so the
        // balance rule refuses it.
        amount.setText("" + (long) (before - 100));
        enterToken(merchant, "123456");
        assertEquals(merchant.getString(R.string.so_tien_thanh_toan_phai_nho_hon_so_du), amount.getError().toString());

        // a bank-account QR over 300.000.000 d is refused even with a large enough balance
        GiaodienVNPayQR bank = open(bankQr());
        // The bank screen shows the wallet balance only after loading, so the test waits before
        // overriding the stored amount.
        await(() -> ((TextView) bank.findViewById(R.id.tvSoDuVi)).getText().length() > 0);
        // The stored balance is raised to 900000000 so that the balance rule cannot be what
        // refuses 300000001; only the cap can.
        DataFinal.accountInfor.amount = 900000000;
        EditTextEx bankAmount = bank.findViewById(R.id.tu_thien_edt_so_tien);
        // 300000001 is one over the 300000000 cap, and the error text must name that cap.
        bankAmount.setText("300000001");
        enterToken(bank, "123456");
        assertTrue(bankAmount.getError().toString().contains("300.000.000"));

        ShadowLooper.idleMainLooper();
        assertNull(merchant.getSupportFragmentManager().findFragmentByTag("alertSuccess"));
        assertNull(bank.getSupportFragmentManager().findFragmentByTag("alertSuccess"));
        // None of the refused attempts changed the wallet, so neither screen shows success and the
        // balance is unchanged.
        assertEquals(before, balance("0901234567"), 0.001);
    }

    @Test
    public void feeFollowsTheAmountTiersAndTheBankBlocks() throws Exception {
        GiaodienVNPayQR merchant = open(merchantQr(null));
        EditTextEx amount = merchant.findViewById(R.id.tu_thien_edt_so_tien);
        TextView fee = merchant.findViewById(R.id.tu_thien_tv_phi);
        amount.setText("999999");
        // Fee tiers from the assertions: 999999 costs 220, 5000000 costs 1100, and 20000000 costs
        // 2200.
        assertEquals("220", fee.getText().toString().replaceAll("\\D", ""));
        amount.setText("5000000");
        assertEquals("1100", fee.getText().toString().replaceAll("\\D", ""));
        amount.setText("20000000");
        assertEquals("2200", fee.getText().toString().replaceAll("\\D", ""));

        // bank QR: 3.300 d for each started block of 300.000.000 d
        GiaodienVNPayQR bank = open(bankQr());
        EditTextEx bankAmount = bank.findViewById(R.id.tu_thien_edt_so_tien);
        TextView bankFee = bank.findViewById(R.id.tu_thien_tv_phi);
        bankAmount.setText("450000000");
        // 450000000 starts a second block of 300000000, so the fee is 2 × 3300 = 6600, while
        // exactly 300000000 is one block: 3300.
        assertEquals("6600", bankFee.getText().toString().replaceAll("\\D", ""));
        bankAmount.setText("300000000");
        assertEquals("3300", bankFee.getText().toString().replaceAll("\\D", ""));
    }

    @Test
    public void displayTypeOfAVnpayQrComesFromExpiryThenBillNumber() throws Exception {
        // The activity is only created, not set up, so gettypeQRShow can be called on a ChiTiet
        // without the screen loading any code.
        GiaodienVNPayQR a = Robolectric.buildActivity(GiaodienVNPayQR.class).get();
        GiaodienVNPayQR.ChiTiet c = a.new ChiTiet();
        c.setExpDate("000012345");
        // The expected types: expDate "000012345" gives 3, "2301011200" gives 4, and the short
        // "12" falls back to the bill number, giving 1 for "HD001" and 2 for "NULL".
        assertEquals(3, a.gettypeQRShow(c));
        c.setExpDate("2301011200");
        assertEquals(4, a.gettypeQRShow(c));
        c.setExpDate("12");
        c.setBillNumber("HD001");
        assertEquals(1, a.gettypeQRShow(c));
        c.setBillNumber("NULL");
        assertEquals(2, a.gettypeQRShow(c));
    }
}
