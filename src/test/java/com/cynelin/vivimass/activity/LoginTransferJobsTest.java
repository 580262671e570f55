/*
 * Exercises sign-in, sign-up, password recovery, wallet transfers and profile updates through the
 * real screens, and checks each outcome both on screen and in the server's stored wallets. Each
 * test drives an activity built by Robolectric, then waits with await while requests run on other
 * threads and their replies reach the main looper. It then reads balances, passwords and fields
 * back from WalletServer.state. The static helpers await, login and xacThuc are also used by other
 * test classes. Tests that change a password or a balance either restore it or compare against
 * values read just before.
 */
package com.cynelin.vivimass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.MyApplication;
import com.cynelin.vivimass.common.Constants;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.UserInfor;
import com.cynelin.vivimass.dialog.InputPasswordBottomSheet;
import com.cynelin.vivimass.model.LoginInput;
import com.cynelin.vivimass.widget.LayoutThanhToan;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.wallet.WalletServer;

/** Login (personal, business) and the wallet-to-wallet transfer, against the wallet stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTransferJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, so tests read balances and counts before acting instead of
        // assuming starting values.
        WalletServer.startForTests();
    }

    @Before
    public void online() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the active network capabilities only when it has none, so the screens see a
        // connection.
        if (cm.getNetworkCapabilities(cm.getActiveNetwork()) == null)
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        MyApplication app = MyApplication.Companion.getInstance();
        // Loaded before each test into TienIch's static fields, which the screens' requests use.
        TienIch.prefix = app.prefix();
        TienIch.key1 = app.key1();
        TienIch.key2 = app.key2();
        TienIch.key3 = app.key3();
    }

    @After
    public void logout() {
        // Static login and card state is cleared so each test starts logged out; the login helpers
        // set it again when needed.
        DataFinal.accountInfor = null;
        DataFinal.dataTheDaNang = null;
        Constants.isLogined = false;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds of 20 ms, about a minute, idling the main looper each round so replies
        // posted from request threads are handled; it returns early once done holds.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // A last idle runs work posted right after the condition turned true; await never fails on
        // timeout, so callers assert afterwards.
        ShadowLooper.idleMainLooper();
    }

    public static double balance(String id) {
        // Reads the server's current wallet list on each call, so the value reflects every
        // transfer made so far.
        for (JsonElement w : (JsonArray) WalletServer.state("wallets")) {
            if (w.getAsJsonObject().get("id").getAsString().equals(id)) {
                return w.getAsJsonObject().get("balance").getAsDouble();
            }
        }
        // A missing wallet fails the test rather than returning a default balance.
        throw new AssertionError("no wallet " + id);
    }

    /** Types the phone and the password into the personal login the way the user does. */
    private static LoginMainActivity typeLogin(String phone, String password) {
        // Returns without waiting: the login request is still running, so callers wait for its
        // outcome.
        LoginMainActivity a = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        Fragment login = a.getSupportFragmentManager().findFragmentById(R.id.login_container);
        ((EditText) login.requireView().findViewById(R.id.doanh_nghiep_ed_so_phone)).setText(phone);
        // The password is typed into a bottom sheet opened from the login fragment, so the sheet
        // lives in that fragment's child manager under tag input.
        login.requireView().findViewById(R.id.imv_password).performClick();
        ShadowLooper.idleMainLooper();
        InputPasswordBottomSheet sheet = (InputPasswordBottomSheet) login.getChildFragmentManager().findFragmentByTag("input");
        ((EditText) sheet.requireView().findViewById(R.id.edtPassword)).setText(password);
        sheet.requireView().findViewById(R.id.tvTiepTuc).performClick();
        return a;
    }

    @Test
    public void personalLoginFillsTheAccountAndAnswersLoginSuccess() throws Exception {
        LoginMainActivity a = typeLogin("0901234567", "123456");
        // Success finishes the screen with RESULT_CODE_LOGIN_SUCCESS and fills the static account,
        // its session and the personal flag.
        await(a::isFinishing);
        assertTrue(a.isFinishing());
        assertEquals(LoginMainActivity.Companion.getRESULT_CODE_LOGIN_SUCCESS(), shadowOf(a).getResultCode());
        assertTrue(Constants.isLogined);
        assertEquals("0901234567", DataFinal.accountInfor.id);
        assertNotNull(DataFinal.accountInfor.secssion);
        assertTrue(TienIch.bCaNhan);
        assertEquals("0901234567", UserInfor.getUserName(a));
    }

    @Test
    public void loginRulesWrongPasswordShortPasswordAndWrongCompanyCode() throws Exception {
        LoginMainActivity wrong = typeLogin("0901234567", "999999");
        // A wrong password shows an alert and leaves the screen open and the account empty.
        await(() -> wrong.getSupportFragmentManager().findFragmentByTag("AlertDialog") != null);
        assertNotNull(wrong.getSupportFragmentManager().findFragmentByTag("AlertDialog"));
        assertFalse(wrong.isFinishing());
        assertFalse(Constants.isLogined);
        assertNull(DataFinal.accountInfor);

        // a password under six characters never leaves the sheet
        LoginMainActivity shortPass = typeLogin("0901234567", "12345");
        Fragment login = shortPass.getSupportFragmentManager().findFragmentById(R.id.login_container);
        InputPasswordBottomSheet sheet = (InputPasswordBottomSheet) login.getChildFragmentManager().findFragmentByTag("input");
        // The error set on the password field is what marks the refusal.
        assertNotNull(((EditText) sheet.requireView().findViewById(R.id.edtPassword)).getError());

        // a business login with the wrong company code is refused by the server
        LoginMainActivity business = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        LoginInput input = new LoginInput();
        input.user = "0987654321";
        input.pass = "abc123";
        input.companyCode = "KHAC";
        // Calls the business login handler directly with a prepared LoginInput instead of typing.
        business.suKienDangNhapVaoDoanhNghiep(input);
        await(() -> business.getSupportFragmentManager().findFragmentByTag("AlertDialog") != null);
        assertNotNull(business.getSupportFragmentManager().findFragmentByTag("AlertDialog"));
        assertFalse(business.isFinishing());
        assertNull(DataFinal.accountInfor);
    }

    /**
     * Shortcut for tests that only need a logged-in wallet: it skips the typing, calls the
     * personal login handler, waits for the screen to finish and fails if no account was filled.
     */
    public static void login(String user, String pass) throws Exception {
        LoginMainActivity a = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        LoginInput input = new LoginInput();
        input.user = user;
        input.pass = pass;
        a.suKienDangNhapVaoCaNhan(input);
        await(a::isFinishing);
        assertNotNull(DataFinal.accountInfor);
    }

    /** What the chosen authentication hands the screen: here a code typed into the token panel. */
    static void xacThuc(LayoutThanhToan layout, String token) throws Exception {
        // The listener is private, so reflection fetches it; calling clickToken with the code
        // gives the screen what a user's token confirmation would.
        Field f = LayoutThanhToan.class.getDeclaredField("xacThucListener");
        f.setAccessible(true);
        ((LayoutThanhToan.XacThucListener) f.get(layout)).clickToken(token);
    }

    @Test
    public void walletTransferMovesMoneyAndTheBalanceShownFollows() throws Exception {
        login("0912345678", "654321");
        // Both balances are read just before the transfer, because the server keeps them across
        // tests.
        double from = balance("0912345678"), to = balance("0901234567");
        TransferMoneyActivity a = Robolectric.buildActivity(TransferMoneyActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.so_vi_nhan)).setText("0901234567");
        ((EditText) a.findViewById(R.id.amount)).setText("50000");
        // Submitting through the bottom panel with the sender's code starts the transfer request.
        xacThuc(a.findViewById(R.id.li_button_bottom_amount), "654321");
        await(() -> a.bThanhCong);
        assertTrue(a.bThanhCong);
        // Balances are doubles, so a 0.5 tolerance is used: the sender goes down by 50000 and the
        // receiver up by 50000.
        assertEquals(from - 50000, balance("0912345678"), 0.5);
        assertEquals(to + 50000, balance("0901234567"), 0.5);
        // The shown balance is refreshed by a later reply, so it is awaited separately; the wait
        // compares exactly, and the assertion compares with tolerance.
        await(() -> DataFinal.accountInfor.amount == from - 50000);
        assertEquals(from - 50000, DataFinal.accountInfor.amount, 0.5);
    }

    @Test
    public void receiverOfATransferIsOfferedFromTheSavedList() throws Exception {
        login("0912345678", "654321");
        TransferMoneyActivity a = Robolectric.buildActivity(TransferMoneyActivity.class).setup().get();
        EditText receiver = a.findViewById(R.id.so_vi_nhan);
        receiver.setText("0901234567");
        ((EditText) a.findViewById(R.id.amount)).setText("10000");
        xacThuc(a.findViewById(R.id.li_button_bottom_amount), "654321");
        // The receiver is expected in the saved list once this transfer completes.
        await(() -> a.bThanhCong);

        // the receiver is now in the saved list, and picking it fills the receiving wallet
        receiver.setText("");
        a.findViewById(R.id.contact).performClick();
        ShadowLooper.idleMainLooper();
        // The contact button opens the saved list under tag td; its rows arrive by request, so the
        // wait is for a non-empty adapter.
        Fragment saved = a.getSupportFragmentManager().findFragmentByTag("td");
        android.widget.ListView list = saved.requireView().findViewById(R.id.dialog_show_danh_sach_tai_khoan_thuong_dung);
        await(() -> list.getAdapter().getCount() > 0);
        // Clicking row 0 copies its wallet number into the receiving field.
        list.performItemClick(null, 0, 0);
        assertEquals("0901234567", receiver.getText().toString());
    }

    @Test
    public void transferRulesOverBalanceEmptyReceiverAndUnknownReceiver() throws Exception {
        login("0912345678", "654321");
        double from = balance("0912345678");
        TransferMoneyActivity a = Robolectric.buildActivity(TransferMoneyActivity.class).setup().get();
        EditText receiver = a.findViewById(R.id.so_vi_nhan), amount = a.findViewById(R.id.amount);

        receiver.setText("0901234567");
        // One more than the whole balance, for example 200001 for a balance of 200000.0;
        // checkInput refuses it locally and marks the amount field.
        amount.setText(String.valueOf((long) from + 1));
        assertFalse(a.checkInput());
        assertNotNull(amount.getError());

        // An empty receiver is refused locally too, with the error on the receiver field.
        receiver.setText("");
        amount.setText("10000");
        assertFalse(a.checkInput());
        assertNotNull(receiver.getError());

        // a wrong code, then an unknown receiving wallet: the server refuses, nothing moves
        receiver.setText("0901234567");
        // A wrong code with a known receiver reaches the server, which refuses it with an alert.
        xacThuc(a.findViewById(R.id.li_button_bottom_amount), "000000");
        await(() -> a.getSupportFragmentManager().findFragmentByTag("AlertDialog") != null);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("AlertDialog"));
        // The first alert is closed and the looper idled so it is gone; otherwise the next wait
        // would find it at once.
        a.hideAlertDialog();
        ShadowLooper.idleMainLooper();
        receiver.setText("0999999999");
        // An unknown receiving wallet with the right code is refused as well: the transfer flag
        // stays false and the sender's balance is unchanged.
        xacThuc(a.findViewById(R.id.li_button_bottom_amount), "654321");
        await(() -> a.getSupportFragmentManager().findFragmentByTag("AlertDialog") != null);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("AlertDialog"));
        assertFalse(a.bThanhCong);
        assertEquals(from, balance("0912345678"), 0.5);
    }

    private static String password(String id) {
        // Reads a wallet's stored password, or null when no wallet has that id; sign-up waits for
        // this to turn non-null.
        for (JsonElement w : (JsonArray) WalletServer.state("wallets")) {
            if (w.getAsJsonObject().get("id").getAsString().equals(id)) return w.getAsJsonObject().get("password").getAsString();
        }
        return null;
    }

    /** Forgot password: new password, SMS code, confirm; a wrong code is refused first. */
    private static void doiMatKhau(String phone, String newPass, boolean wrongCodeFirst) throws Exception {
        // The last SMS before starting is kept so the wait below ends only on a new message.
        String before = WalletServer.lastSms(phone);
        LoginMainForgotPassActivity a = Robolectric.buildActivity(LoginMainForgotPassActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.edtMobileNumber)).setText(phone);
        ((EditText) a.findViewById(R.id.edtPasswords)).setText(newPass);
        a.findViewById(R.id.btnAction).performClick();
        // Submitting the phone and the new password makes the server send a code by SMS.
        await(() -> WalletServer.lastSms(phone) != null && !WalletServer.lastSms(phone).equals(before));
        in.aabhasjindal.otptextview.OtpTextView otp = a.findViewById(R.id.otp_view);
        android.widget.TextView error = a.findViewById(R.id.tv_error_model);
        if (wrongCodeFirst) {
            // A code that cannot be the real one: 000000, unless that is the real code, in which
            // case 111111.
            String wrong = WalletServer.lastSms(phone).equals("000000") ? "111111" : "000000";
            otp.setOTP(wrong);
            a.findViewById(R.id.forget_pass_btn_active).performClick();
            // A refused code puts text in the error view, and the server still holds the old
            // password.
            await(() -> error.getText().length() > 0);
            assertFalse(newPass.equals(password(phone)));
        }
        otp.setOTP(WalletServer.lastSms(phone));
        a.findViewById(R.id.forget_pass_btn_active).performClick();
        // The real code confirms the change and shows the success alert.
        await(() -> a.getSupportFragmentManager().findFragmentByTag("alertSuccess") != null);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("alertSuccess"));
    }

    @Test
    public void forgottenPasswordIsReplacedAfterTheSmsCode() throws Exception {
        // The first pass also checks that a wrong code is refused; the second restores the
        // original password so later logins that use it still succeed.
        doiMatKhau("0901234567", "moi-135790", true);
        assertEquals("moi-135790", password("0901234567"));
        doiMatKhau("0901234567", "123456", false);
        assertEquals("123456", password("0901234567"));
    }

    /** An SMS-retrieved broadcast opens its consent screen only when its sender holds Play services' permission. */
    static void smsConsentIsTakenOnlyFromPlayServices(android.app.Activity a) {
        android.content.Intent sms = new android.content.Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS)
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new android.content.Intent(a, GiaoDienSplash.class));
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // Earlier started activities are drained first so the checks below see only what this
        // broadcast starts; sent without the permission, it starts nothing.
        a.sendBroadcast(sms);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(a).getNextStartedActivity());
        // Sent with the Play services permission, the consent intent, which points here at
        // GiaoDienSplash, is started.
        a.sendBroadcast(sms, SmsRetriever.SEND_PERMISSION);
        ShadowLooper.idleMainLooper();
        assertEquals(GiaoDienSplash.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordScreenTakesTheSmsConsentOnlyFromPlayServices() {
        smsConsentIsTakenOnlyFromPlayServices(Robolectric.buildActivity(LoginMainForgotPassActivity.class).setup().get());
    }

    @Test
    public void personalSignUpWithTheSmsCodeCreatesTheWallet() throws Exception {
        // A fresh number on each run, 0977 followed by 100000 to 999998, so the sign-up does not
        // hit an existing wallet.
        String phone = "0977" + (100000 + new java.util.Random().nextInt(899999));
        GiaoDienDangKyCaNhanActivity a = Robolectric.buildActivity(GiaoDienDangKyCaNhanActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.layout_dang_ky_account_tv_phone)).setText(phone);
        ((EditText) a.findViewById(R.id.layout_dang_ky_account_tv_passwords)).setText("matkhau1");
        EditText pin = a.findViewById(R.id.layout_dang_ky_account_tv_RePasswords);
        pin.setText("12345");
        // With a five-digit PIN the form is refused on the spot.
        a.findViewById(R.id.layout_dang_ky_account_btnSignUp).performClick();
        assertNotNull(pin.getError()); // the token PIN has six digits

        pin.setText("246810");
        a.findViewById(R.id.layout_dang_ky_account_btnSignUp).performClick();
        android.content.Intent[] next = new android.content.Intent[1];
        // The single-element array lets the lambda keep the started intent; a successful sign-up
        // starts the confirm screen.
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(LoginMainConfirmSiginActivity.class.getName(), next[0].getComponent().getClassName());

        // The confirm screen is built from that intent, so it gets the phone and password the
        // sign-up passed on.
        LoginMainConfirmSiginActivity confirm = Robolectric.buildActivity(LoginMainConfirmSiginActivity.class, next[0]).setup().get();
        ((in.aabhasjindal.otptextview.OtpTextView) confirm.findViewById(R.id.edt_token_active)).setOTP(WalletServer.lastSms(phone));
        // Confirming with the code the server texted creates the wallet with the chosen password.
        confirm.findViewById(R.id.done).performClick();
        await(() -> password(phone) != null);
        assertEquals("matkhau1", password(phone));
        // The first password is stored on the device after the reply, so it is awaited.
        await(() -> "matkhau1".equals(com.cynelin.vivimass.token.ManageSeed.getFirstPass(confirm)));
        assertEquals("matkhau1", com.cynelin.vivimass.token.ManageSeed.getFirstPass(confirm)); // the confirm screen reads the password it is handed
    }

    private static String field(String id, String name) {
        // Null when no wallet matches or the matching wallet lacks the field.
        for (JsonElement w : (JsonArray) WalletServer.state("wallets")) {
            if (w.getAsJsonObject().get("id").getAsString().equals(id) && w.getAsJsonObject().has(name))
                return w.getAsJsonObject().get(name).getAsString();
        }
        return null;
    }

    @Test
    public void profileNeedsAWithdrawalBankThenSavesTheNewEmail() throws Exception {
        login("0912345678", "654321");
        // The static bank list is replaced with one bank, so the picker has exactly one row at
        // index 0.
        com.cynelin.vivimass.base.BaseActivity.banks.clear();
        com.cynelin.vivimass.base.BaseActivity.banks.add(new com.cynelin.vivimass.model.Bank(1, 1, "Vietcombank", "Vietcombank", "VCB", 1));
        UpdateAccountInfoActivity a = Robolectric.buildActivity(UpdateAccountInfoActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.email)).setText("binh.moi@mail.example");
        LayoutThanhToan pay = a.findViewById(R.id.update_info_button);
        // Submitting with no withdrawal bank chosen is refused with an error on the bank name.
        xacThuc(pay, "654321");
        assertNotNull(((EditText) a.findViewById(R.id.edit_vi_ed_bank_name)).getError());

        // The bank name field opens the picker under tag banks.
        a.findViewById(R.id.edit_vi_ed_bank_name).performClick();
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.DialogFragment banks = (androidx.fragment.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag("banks");
        android.widget.ListView list = banks.requireView().findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        ((EditText) a.findViewById(R.id.edit_vi_ed_bank_so_tk)).setText("0011000123456");
        // With a bank and an account number set, the save goes through and the server stores the
        // new e-mail.
        xacThuc(pay, "654321");
        await(() -> "binh.moi@mail.example".equals(field("0912345678", "email")));
        assertEquals("binh.moi@mail.example", field("0912345678", "email"));
    }

    @Test
    public void profileSaveKeepsBothCardSidesAndUploadsAPickedSignature() throws Exception {
        login("0912345678", "654321");
        com.cynelin.vivimass.base.BaseActivity.banks.clear();
        com.cynelin.vivimass.base.BaseActivity.banks.add(new com.cynelin.vivimass.model.Bank(1, 1, "Vietcombank", "Vietcombank", "VCB", 1));
        // The account starts with front, back and signature links, so the save can be checked to
        // leave the back side untouched.
        DataFinal.accountInfor.linkFrontIdCard = "mat_truoc.png";
        DataFinal.accountInfor.linkBackIdCard = "mat_sau.png";
        DataFinal.accountInfor.linkSignature = "chu_ky.png";
        UpdateAccountInfoActivity a = Robolectric.buildActivity(UpdateAccountInfoActivity.class).setup().get();
        a.findViewById(R.id.edit_vi_ed_bank_name).performClick();
        ShadowLooper.idleMainLooper();
        ((android.widget.ListView) ((androidx.fragment.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag("banks")).requireView().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        ((EditText) a.findViewById(R.id.edit_vi_ed_bank_so_tk)).setText("0011000123456");

        // A 40 by 20 PNG written to the cache directory is the file handed to both crop callbacks.
        java.io.File picked = new java.io.File(a.getCacheDir(), "chu_ky_moi.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Pressing the signature gallery button first makes the next crop result the signature.
        a.findViewById(R.id.btnGallerySign).performClick();
        a.handleCropImage(picked.getPath());
        a.findViewById(R.id.bLibrary_before).performClick();   // a new front side is uploaded at once
        a.handleCropImage(picked.getPath());
        // Waits for the log line the front upload writes with its result before saving.
        await(() -> org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("uploadFileCMNDMatTruoc kq=")));
        // Saving with the code uploads the picked signature and stores the links.
        xacThuc(a.findViewById(R.id.update_info_button), "654321");
        await(() -> a.getSupportFragmentManager().findFragmentByTag("alertSuccess") != null);
        com.google.gson.JsonObject uploads = (com.google.gson.JsonObject) WalletServer.state("uploads");
        String front = field("0912345678", "linkFrontIdCard"), sign = field("0912345678", "linkSignature");
        // The new front and signature names are both in the server's uploads and differ, the back
        // link is the one seeded above, and the local account holds the new signature.
        assertTrue(front, uploads.has(front));
        assertEquals("mat_sau.png", field("0912345678", "linkBackIdCard"));
        assertTrue(sign, uploads.has(sign) && !sign.equals(front));
        assertEquals(sign, DataFinal.accountInfor.linkSignature);
    }

    @Test
    public void profileTurnedWithItsGuideOpenShowsTheGuideAgainAndTakesABank() throws Exception {
        login("0912345678", "654321");
        com.cynelin.vivimass.base.BaseActivity.banks.clear();
        com.cynelin.vivimass.base.BaseActivity.banks.add(new com.cynelin.vivimass.model.Bank(1, 1, "Vietcombank", "Vietcombank", "VCB", 1));
        org.robolectric.android.controller.ActivityController<UpdateAccountInfoActivity> c = Robolectric.buildActivity(UpdateAccountInfoActivity.class).setup();
        // The info button opens the guide dialog under tag gt; recreate then rebuilds the activity
        // as on a rotation.
        c.get().findViewById(R.id.btnInfor).performClick();
        ShadowLooper.idleMainLooper();
        UpdateAccountInfoActivity a = c.recreate().get();
        ShadowLooper.idleMainLooper();
        // The guide is restored along with its content view.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("gt").requireView().findViewById(R.id.dialog_huong_dan_nap_tien_tv_content));
        a.findViewById(R.id.edit_vi_ed_bank_name).performClick();
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.DialogFragment banks = (androidx.fragment.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag("banks");
        ((android.widget.ListView) banks.requireView().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // The bank picker still works in the recreated activity and fills the bank name.
        assertEquals("Vietcombank", ((EditText) a.findViewById(R.id.edit_vi_ed_bank_name)).getText().toString());
    }

    @Test
    public void businessSignUpCreatesTheWalletWhosePasswordComesBySms() throws Exception {
        // A fresh number on each run, 0966 followed by six digits, so the business wallet is new.
        String phone = "0966" + (100000 + new java.util.Random().nextInt(899999));
        GiaoDienDangKyViDoanhNghiep a = Robolectric.buildActivity(GiaoDienDangKyViDoanhNghiep.class).setup().get();
        ((EditText) a.findViewById(R.id.reg_vi_doanh_nghiep_edt_ma_so_doanh_nghiep)).setText("HOAMAI");
        ((EditText) a.findViewById(R.id.reg_vi_doanh_nghiep_edt_ten_cong_ty)).setText("Công ty Hoa Mai");
        ((EditText) a.findViewById(R.id.reg_vi_doanh_nghiep_edt_ho_ten)).setText("Phạm Thị Dung");
        ((EditText) a.findViewById(R.id.reg_vi_doanh_nghiep_edt_so_dien_thoai)).setText(phone);
        a.dangKyViDN("dkkd_1", "dkkd_2");   // what the two licence-image uploads hand on
        // Success is shown as the alertSuccess dialog.
        await(() -> a.getSupportFragmentManager().findFragmentByTag("alertSuccess") != null);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("alertSuccess"));

        LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        LoginInput input = new LoginInput();
        input.user = phone;
        // The business wallet's password is the last SMS the server sent to that phone.
        input.pass = WalletServer.lastSms(phone);
        input.companyCode = "HOAMAI";
        login.suKienDangNhapVaoDoanhNghiep(input);
        await(login::isFinishing);
        // walletLogin holds the phone the business wallet logged in with.
        assertEquals(phone, DataFinal.accountInfor.walletLogin);
    }

    @Test
    public void businessProfileSavesTheNewEmail() throws Exception {
        // Logs in the business wallet through the helper in BillSavingsJobsTest.
        BillSavingsJobsTest.businessLogin();
        GiaoDienThongTinViDoanhNghiep a = Robolectric.buildActivity(GiaoDienThongTinViDoanhNghiep.class).setup().get();
        ((EditText) a.findViewById(R.id.thong_tin_vi_doanh_nghiep_tv_email)).setText("ketoan.moi@mail.example");
        // The business profile saves through its own panel with the business wallet's code.
        xacThuc(a.findViewById(R.id.activity_update_info_layoutThanhToan), "abc123");
        await(() -> "ketoan.moi@mail.example".equals(field("0987654321", "email")));
        assertEquals("ketoan.moi@mail.example", field("0987654321", "email"));
    }
}
