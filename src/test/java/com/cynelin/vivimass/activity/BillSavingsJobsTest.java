/*
 * Drives the app's real payment screens under Robolectric against WalletServer and checks the
 * results in WalletServer's recorded state: balances, lookups, notices, saved accounts, books and
 * transactions. The tests cover bill look-ups and payments, top-ups, savings deposits and business
 * approvals. Login, balance reads, waiting and code confirmation come from LoginTransferJobsTest's
 * static helpers. Pushes are read from WalletServer and handed to the app through
 * StartCommand.deliverPushes or openPush, the same way a notification tap would open them. The
 * server is started once for the class, so each test measures a change (a balance before and
 * after, a list size before) instead of an absolute value.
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

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.TextView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.StartCommand;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.model.LoginInput;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

import stubs.wallet.WalletServer;

/** Bills and top-ups paid from the wallet, savings deposits, business approval. */
@RunWith(RobolectricTestRunner.class)
public class BillSavingsJobsTest {
    /**
     * A LoginTransferJobsTest instance whose online and logout steps run around every test here,
     * so each test starts with the network up and its own login.
     */
    private final LoginTransferJobsTest common = new LoginTransferJobsTest();

    /**
     * Runs once before any test in this class. Whatever the server records in one test is still
     * there for the next, which is why the assertions compare before and after.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        WalletServer.startForTests();
    }

    @Before
    public void online() {
        // Network up before each test. The top-up test turns it off part-way through and calls
        // this again to restore it.
        common.online();
    }

    @After
    public void logout() {
        common.logout();
    }

    /**
     * Returns the text of the R.id.mess view inside the fragment tagged "AlertDialog", or null
     * when no such fragment is attached. Tests compare it against string resources. requireView
     * throws if the fragment exists but has no view yet, so callers idle the looper first.
     */
    private static String alert(androidx.fragment.app.FragmentActivity a) {
        androidx.fragment.app.Fragment f = a.getSupportFragmentManager().findFragmentByTag("AlertDialog");
        return f == null ? null : ((TextView) f.requireView().findViewById(R.id.mess)).getText().toString();
    }

    @Test
    public void electricityBillIsLookedUpThenPaidFromTheWallet() throws Exception {
        // Built before anyone logs in, and no push is delivered in this test: the look-up's detail
        // text is awaited directly.
        GiaoDienThanhToanTienDien a = Robolectric.buildActivity(GiaoDienThanhToanTienDien.class).setup().get();
        ((EditText) a.findViewById(R.id.thanh_toan_dien_ed_phone)).setText("PE01000000001");
        a.findViewById(R.id.thanh_toan_dien_btn_tra_cuu).performClick();
        TextView chiTiet = a.findViewById(R.id.thanh_toan_dien_tv_chi_tiet);
        await(() -> chiTiet.getText().toString().contains("Nguyễn Văn An"));
        // The detail shows the amount with dot grouping (356.000), while the wallet below is
        // debited by the plain number 356000.
        assertTrue(chiTiet.getText().toString().contains("356.000"));

        login("0901234567", "123456");
        // Read after login and kept in a local so the await lambda can compare against it.
        double from = balance("0901234567");
        a.findViewById(R.id.thanh_toan_dien_btn_thanh_toan).performClick();
        // xacThuc is given the screen's payment container and the same code used to log in.
        xacThuc(a.findViewById(R.id.main_layout_thanh_toan), "123456");
        await(() -> balance("0901234567") < from);
        // Balances are doubles, so equality is checked within 0.5.
        assertEquals(from - 356000, balance("0901234567"), 0.5);
    }

    /**
     * Scans WalletServer's "notices" for the customer code and returns that entry's trangThai. It
     * returns -1 when there is no entry, which matches neither the 1 nor the 0 awaited below.
     */
    private static int notice(String maKhachHang) {
        for (com.google.gson.JsonElement n : (JsonArray) WalletServer.state("notices"))
            if (n.getAsJsonObject().get("maKhachHang").getAsString().equals(maKhachHang)) return n.getAsJsonObject().get("trangThai").getAsInt();
        return -1;
    }

    /** The saved list's row 0: its recurring-notice switch, confirmed with the wallet's code. */
    private static void switchNotice(GiaoDienThanhToanTienDien a, String code, int from) throws Exception {
        // Opens the saved list. The idle lets the fragment tagged "td" attach before it is looked
        // up.
        a.findViewById(R.id.ll_so_tay).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView list = a.getSupportFragmentManager().findFragmentByTag("td").requireView().findViewById(R.id.dialog_show_danh_sach_tai_khoan_thuong_dung);
        // Waits until row 0 shows the expected switch state in `from`. This way the second call,
        // which expects 1, does not act on a list loaded before the first change.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && ((com.cynelin.vivimass.model.ObjectAddNewAccUsedInput) list.getAdapter().getItem(0)).trangThaiThongBaoDinhKy == from);
        // getView with a null convertView builds a fresh row that is not attached to the list. The
        // click only works because the adapter sets the listener on the views it returns.
        list.getAdapter().getView(0, null, list).findViewById(R.id.layout_tktd_update).performClick();
        xacThuc(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_xoa_card_uscContainer), code);
    }

    @Test
    public void loggedInLookUpIsAnsweredByAPushAndThePaidBillCanHaveItsNotice() throws Exception {
        login("0912345678", "654321");
        // Pushes already waiting for this wallet are taken and dropped here, so the later
        // deliverPushes hands over the look-up's answer rather than older messages.
        WalletServer.takePushes("0912345678");
        GiaoDienThanhToanTienDien a = Robolectric.buildActivity(GiaoDienThanhToanTienDien.class).setup().get();
        ((EditText) a.findViewById(R.id.thanh_toan_dien_ed_phone)).setText("PE01000000002");
        a.findViewById(R.id.thanh_toan_dien_btn_tra_cuu).performClick();
        // For a logged-in wallet, the "countdown" fragment appearing marks the look-up as sent and
        // waiting for its push.
        await(() -> a.getSupportFragmentManager().findFragmentByTag("countdown") != null);
        StartCommand.deliverPushes("0912345678");
        TextView chiTiet = a.findViewById(R.id.thanh_toan_dien_tv_chi_tiet);
        await(() -> chiTiet.getText().toString().contains("Trần Thị Bình"));
        assertTrue(chiTiet.getText().toString().contains("412.000"));

        double from = balance("0912345678");
        a.findViewById(R.id.thanh_toan_dien_btn_thanh_toan).performClick();
        xacThuc(a.findViewById(R.id.main_layout_thanh_toan), "654321");
        await(() -> balance("0912345678") < from);
        assertEquals(from - 412000, balance("0912345678"), 0.5);

        // the paid bill is in the saved list, whose switch turns its recurring notice on, then off
        switchNotice(a, "654321", 0);
        await(() -> notice("PE01000000002") == 1);
        assertEquals(1, notice("PE01000000002"));
        switchNotice(a, "654321", 1);
        await(() -> notice("PE01000000002") == 0);
        assertEquals(0, notice("PE01000000002"));
    }

    @Test
    public void aBillPushsPayButtonOpensTheBillScreenWithThatBillAndPaysIt() throws Exception {
        login("0901234567", "123456");
        WalletServer.takePushes("0901234567");
        GiaoDienThanhToanTienDien lookUp = Robolectric.buildActivity(GiaoDienThanhToanTienDien.class).setup().get();
        ((EditText) lookUp.findViewById(R.id.thanh_toan_dien_ed_phone)).setText("PE01000000003");
        lookUp.findViewById(R.id.thanh_toan_dien_btn_tra_cuu).performClick();
        await(() -> lookUp.getSupportFragmentManager().findFragmentByTag("countdown") != null);

        // The first push taken after the look-up is opened the way its notification would open it.
        PushDetailActivity push = openPush(WalletServer.takePushes("0901234567").get(0));
        TextView pay = push.findViewById(R.id.view_chi_tiet_1_viec_btn_ok);
        // The detail loads asynchronously, and the button shows R.string.thanh_toan only once the
        // bill is known. Clicking before that would not start the bill screen.
        await(() -> pay.getText().toString().equals(push.getString(R.string.thanh_toan)));
        pay.performClick();
        // The intent PushDetailActivity started carries the bill, so the new screen shows Lê Văn
        // Cường's bill without a second look-up.
        GiaoDienThanhToanTienDien a = Robolectric.buildActivity(GiaoDienThanhToanTienDien.class, shadowOf(push).getNextStartedActivity()).setup().get();
        TextView chiTiet = a.findViewById(R.id.thanh_toan_dien_tv_chi_tiet);
        await(() -> chiTiet.getText().toString().contains("Lê Văn Cường"));
        assertTrue(chiTiet.getText().toString().contains("298.000"));

        double from = balance("0901234567");
        a.findViewById(R.id.thanh_toan_dien_btn_thanh_toan).performClick();
        xacThuc(a.findViewById(R.id.main_layout_thanh_toan), "123456");
        await(() -> balance("0901234567") < from);
        assertEquals(from - 298000, balance("0901234567"), 0.5);
    }

    @Test
    public void waterBillOfTheChosenProviderIsLookedUpThenPaidFromTheWallet() throws Exception {
        PaymentWaterActivity a = Robolectric.buildActivity(PaymentWaterActivity.class).setup().get();
        Spinner ncc = a.findViewById(R.id.chon_ncc_nuoc_spin_option);
        // Position 1 picks the provider whose look-up the server records with kieuThanhToan equal
        // to TienIch.THANH_TOAN_TRA_CUU_NUOC_BEN_THANH_HCM, as asserted below.
        ncc.setSelection(1);
        ((EditText) a.findViewById(R.id.thanh_toan_dien_ed_phone)).setText("NB00012345");
        a.findViewById(R.id.thanh_toan_dien_btn_tra_cuu).performClick();
        TextView chiTiet = a.findViewById(R.id.thanh_toan_dien_tv_chi_tiet);
        await(() -> chiTiet.getText().toString().contains("Trần Thị Bình"));
        assertTrue(chiTiet.getText().toString().contains("128.000"));
        JsonArray lookups = (JsonArray) WalletServer.state("lookups");
        assertEquals(TienIch.THANH_TOAN_TRA_CUU_NUOC_BEN_THANH_HCM, lookups.get(lookups.size() - 1).getAsJsonObject().get("kieuThanhToan").getAsInt());

        login("0901234567", "123456");
        double from = balance("0901234567");
        a.findViewById(R.id.thanh_toan_dien_btn_thanh_toan).performClick();
        // This screen's payment container is R.id.layoutThanhToan, unlike the electricity screen's
        // main_layout_thanh_toan.
        xacThuc(a.findViewById(R.id.layoutThanhToan), "123456");
        await(() -> balance("0901234567") < from);
        assertEquals(from - 128000, balance("0901234567"), 0.5);
    }

    @Test
    public void aLookUpLeftUnansweredFreesTheLookUpButtonWhenItsCountdownEnds() throws Exception {
        login("0901234567", "123456");
        WalletServer.takePushes("0901234567");
        PaymentWaterActivity a = Robolectric.buildActivity(PaymentWaterActivity.class).setup().get();
        ((Spinner) a.findViewById(R.id.chon_ncc_nuoc_spin_option)).setSelection(1);
        ((EditText) a.findViewById(R.id.thanh_toan_dien_ed_phone)).setText("NB00012345");
        // Taken before the first click, so exactly two new look-ups are expected.
        int before = ((JsonArray) WalletServer.state("lookups")).size();
        a.findViewById(R.id.thanh_toan_dien_btn_tra_cuu).performClick();
        await(() -> a.getSupportFragmentManager().findFragmentByTag("countdown") != null);
        // its push is never delivered: once the countdown runs out, the code can be looked up again
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
        a.findViewById(R.id.thanh_toan_dien_btn_tra_cuu).performClick();
        // The count is before + 2 only if the second click sent a new look-up. If the button were
        // still held, the count would stay at before + 1 and this wait would not be met.
        await(() -> ((JsonArray) WalletServer.state("lookups")).size() == before + 2);
        assertEquals(before + 2, ((JsonArray) WalletServer.state("lookups")).size());
    }

    @Test
    public void tvBillOfTheChosenProviderIsLookedUpByPushThenPaidFromTheWallet() throws Exception {
        login("0901234567", "123456");
        WalletServer.takePushes("0901234567");
        int before = ((JsonArray) WalletServer.state("lookups")).size();
        GiaoDienThanhToanCuocTruyenHinh a = Robolectric.buildActivity(GiaoDienThanhToanCuocTruyenHinh.class).setup().get();
        ((Spinner) a.findViewById(R.id.chon_mang_spin_option)).setSelection(1);
        ((EditText) a.findViewById(R.id.thanh_toan_edt_ma_khach_hang)).setText("KP0099887766");
        a.findViewById(R.id.thanh_toan_btn_tra_cuu).performClick();
        // A growing look-up count is awaited here instead of a "countdown" fragment, then the push
        // is delivered.
        await(() -> ((JsonArray) WalletServer.state("lookups")).size() > before);
        StartCommand.deliverPushes("0901234567");
        TextView content = a.findViewById(R.id.tv_content_alert_thanh_toan_internet);
        await(() -> content.getText().toString().contains("175.000"));
        // Taken after the amount has appeared, so it is the dialog shown while loading. Asserting
        // on the content before that dialog closes could see it still updating.
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing());
        assertTrue(content.getText().toString().contains("KP0099887766"));
        JsonArray lookups = (JsonArray) WalletServer.state("lookups");
        // The server records provider 1, matching the spinner position chosen above.
        assertEquals(1, lookups.get(lookups.size() - 1).getAsJsonObject().get("maNhaCungCap").getAsInt());

        double from = balance("0901234567");
        a.findViewById(R.id.thanh_toan_dien_btn_thanh_toan1).performClick();
        xacThuc(a.findViewById(R.id.layoutThanhToan), "123456");
        await(() -> balance("0901234567") < from);
        assertEquals(from - 175000, balance("0901234567"), 0.5);
    }

    @Test
    public void eTopUpOfTheChosenProviderTakesTheFaceValueFromTheWallet() throws Exception {
        login("0901234567", "123456");
        double from = balance("0901234567");
        GiaoDienNapTienDienTu a = Robolectric.buildActivity(GiaoDienNapTienDienTu.class).setup().get();
        ((Spinner) a.findViewById(R.id.nap_tien_dien_tu_spin_company)).setSelection(2);
        // Lets the views that depend on the provider update before the account and face value are
        // set.
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.nap_tien_dien_tu_ed_account)).setText("nguoichoi01");
        android.widget.GridView grid = a.findViewById(R.id.nap_tien_dien_tu_grid_button);
        grid.performItemClick(null, 0, 0);
        // Grid item 0 fills the amount field with a plain number, which is parsed here as the
        // expected debit.
        double price = Double.parseDouble(((EditText) a.findViewById(R.id.nap_tien_dien_tu_ed_amount)).getText().toString());
        // a top-up that fails to go out says so
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Removing the active network's capabilities makes the first confirmation fail to go out,
        // and the screen reports R.string.khong_check_trang_thai_gd.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        xacThuc(a.findViewById(R.id.thanh_toan_layout_button), "123456");
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.khong_check_trang_thai_gd), alert(a));
        common.online();
        // The alert is hidden and the network restored before the second attempt. That attempt is
        // the one that must debit exactly price.
        a.hideAlertDialog();
        xacThuc(a.findViewById(R.id.thanh_toan_layout_button), "123456");
        await(() -> balance("0901234567") < from);
        assertEquals(from - price, balance("0901234567"), 0.5);
        JsonArray tx = (JsonArray) WalletServer.state("transactions");
        // The wallet's latest transaction must carry the account name that was typed.
        assertTrue(tx.get(tx.size() - 1).toString().contains("nguoichoi01"));
    }

    @Test
    public void eTopUpOfTheGameProviderSendsTheChosenGame() throws Exception {
        login("0901234567", "123456");
        double from = balance("0901234567");
        GiaoDienNapTienDienTu a = Robolectric.buildActivity(GiaoDienNapTienDienTu.class).setup().get();
        ((Spinner) a.findViewById(R.id.nap_tien_dien_tu_spin_company)).setSelection(3);
        ((Spinner) a.findViewById(R.id.nap_tien_dien_tu_spin_game)).setSelection(1);
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.nap_tien_dien_tu_ed_account)).setText("nguoichoi02");
        ((android.widget.GridView) a.findViewById(R.id.nap_tien_dien_tu_grid_button)).performItemClick(null, 0, 0);
        xacThuc(a.findViewById(R.id.thanh_toan_layout_button), "123456");
        await(() -> balance("0901234567") < from);
        JsonArray saved = (JsonArray) WalletServer.state("accUsed");
        // The last saved account entry is the one this top-up sent. Its loaiGame is compared as a
        // Gson JsonPrimitive of arrayLoaiGame[1].
        JsonObject sent = saved.get(saved.size() - 1).getAsJsonObject();
        assertEquals("nguoichoi02", sent.get("taiKhoan").getAsString());
        assertEquals(new com.google.gson.JsonPrimitive(GiaoDienNapTienDienTu.arrayLoaiGame[1]), sent.get("loaiGame"));
    }

    @Test
    public void billLookupRefusesACodeThatIsNotAnElectricityCode() throws Exception {
        GiaoDienThanhToanTienDien a = Robolectric.buildActivity(GiaoDienThanhToanTienDien.class).setup().get();
        ((EditText) a.findViewById(R.id.thanh_toan_dien_ed_phone)).setText("XX01000000001");
        a.findViewById(R.id.thanh_toan_dien_btn_tra_cuu).performClick();
        ShadowLooper.idleMainLooper();
        // An electricity code with the wrong prefix is refused by an alert, before any look-up is
        // sent.
        assertEquals(a.getString(R.string.khong_phai_ma_dien_luc), alert(a));

        a.hideAlertDialog();
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.thanh_toan_dien_ed_phone)).setText("");
        a.findViewById(R.id.thanh_toan_dien_btn_tra_cuu).performClick();
        // An empty code is refused by an EditText error. It is asserted right after the click with
        // no idle, so the check runs synchronously in the click.
        assertNotNull(((EditText) a.findViewById(R.id.thanh_toan_dien_ed_phone)).getError());
    }

    @Test
    public void savingsDepositMovesMoneyFromTheWalletIntoABook() throws Exception {
        login("0901234567", "123456");
        double from = balance("0901234567");
        GiaoDienGuiTietKiem a = Robolectric.buildActivity(GiaoDienGuiTietKiem.class).setup().get();
        Spinner banks = a.findViewById(R.id.tiet_kiem_spin_bank);
        // The bank spinner fills asynchronously, and confirming before it has items would not
        // reach the amount check.
        await(() -> banks.getAdapter() != null && banks.getAdapter().getCount() > 0);
        ShadowLooper.idleMainLooper();
        EditText amount = a.findViewById(R.id.nap_tien_amount);

        // Asks for the whole balance, cut to a long. The screen refuses this with an error on the
        // amount field, and no book is added.
        amount.setText(String.valueOf((long) from));
        xacThuc(a.findViewById(R.id.layoutThanhToan), "123456");
        assertNotNull(amount.getError());

        // Counted after the refused attempt, so the expected +1 is the 2000000 deposit alone.
        int books = ((JsonArray) WalletServer.state("books")).size();
        // The previous error is cleared so the later state reflects only the second attempt.
        amount.setError(null);
        amount.setText("2000000");
        xacThuc(a.findViewById(R.id.layoutThanhToan), "123456");
        await(() -> balance("0901234567") < from);
        assertEquals(from - 2000000, balance("0901234567"), 0.5);
        assertEquals(books + 1, ((JsonArray) WalletServer.state("books")).size());
    }

    @Test
    public void aSavingsAmountAboveTheMaximumIsCappedAtTheMaximum() throws Exception {
        GiaoDienGuiTietKiem a = Robolectric.buildActivity(GiaoDienGuiTietKiem.class).setup().get();
        EditText amount = a.findViewById(R.id.nap_tien_amount);
        // No login is needed. Typing an amount above SO_TIEN_GUI_MAX makes the field show that
        // maximum, formatted by TienIch.fomatAmount.
        amount.setText("3000000000");
        assertEquals(TienIch.fomatAmount(String.valueOf(GiaoDienGuiTietKiem.SO_TIEN_GUI_MAX)), amount.getText().toString());
    }

    /**
     * Logs in the business account by calling suKienDangNhapVaoDoanhNghiep directly with a filled
     * LoginInput, skipping the form. It waits for the login screen to finish and then requires
     * DataFinal.accountInfor to be set. It is package-private so other tests in this package can
     * reuse it.
     */
    static void businessLogin() throws Exception {
        LoginMainActivity a = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        LoginInput input = new LoginInput();
        input.user = "0987654321";
        input.pass = "abc123";
        input.companyCode = "MINHPHAT";
        a.suKienDangNhapVaoDoanhNghiep(input);
        await(a::isFinishing);
        assertNotNull(DataFinal.accountInfor);
    }

    private static GiaoDienChiTietDuyetGiaoDich openApproval(String maGiaoDich) throws Exception {
        // Opens an approval by transaction code. The content extra is "...", and the helper waits
        // until the detail text differs from it, meaning the screen has loaded the transaction.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiaoDienChiTietDuyetGiaoDich.class)
                .putExtra("devkey", maGiaoDich).putExtra("devkey_permision", true).putExtra("devkey_content", "...");
        GiaoDienChiTietDuyetGiaoDich a = Robolectric.buildActivity(GiaoDienChiTietDuyetGiaoDich.class, intent).setup().get();
        TextView content = a.findViewById(R.id.duyet_giao_dich_tv_chi_tiet);
        await(() -> !content.getText().toString().equals("..."));
        return a;
    }

    /** A push's notification opens its detail, as PushNotificationService's intent does. */
    static PushDetailActivity openPush(String message) {
        // The raw message text goes in under PushDetailActivity.PUSH_DETAIL_TAG.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PushDetailActivity.class).putExtra(PushDetailActivity.PUSH_DETAIL_TAG, message);
        return Robolectric.buildActivity(PushDetailActivity.class, open).setup().get();
    }

    private static JsonObject message(String idShow) {
        // Finds the server's message whose aps.idShow matches. A missing message fails the test
        // with an AssertionError naming it.
        for (JsonElement m : (JsonArray) WalletServer.state("messages"))
            if (m.getAsJsonObject().getAsJsonObject("aps").get("idShow").getAsString().equals(idShow)) return m.getAsJsonObject();
        throw new AssertionError("no message " + idShow);
    }

    @Test
    public void approvedBusinessTransferMovesMoneyAndACancelledOneDoesNot() throws Exception {
        businessLogin();
        double receiver = balance("0912345678"), other = balance("0901234567");
        // the approval message opens the approval of its transaction
        PushDetailActivity push = openPush(message("9001").toString());
        // For an approval message, PushDetailActivity finishes itself and starts the approval
        // screen, which is taken from its next started intent.
        await(push::isFinishing);
        Intent opened = shadowOf(push).getNextStartedActivity();
        GiaoDienChiTietDuyetGiaoDich approve = Robolectric.buildActivity(GiaoDienChiTietDuyetGiaoDich.class, opened).setup().get();
        TextView content = approve.findViewById(R.id.duyet_giao_dich_tv_chi_tiet);
        await(() -> content.getText().toString().contains("2.500.000"));
        assertTrue(content.getText().toString().contains("2.500.000"));
        approve.findViewById(R.id.duyet_giao_dich_btn_ok).performClick();
        xacThuc(approve.findViewById(R.id.layoutThanhToan), "abc123");
        // Approving with the business password adds 2500000 to the receiving wallet.
        await(() -> balance("0912345678") > receiver);
        assertEquals(receiver + 2500000, balance("0912345678"), 0.5);

        GiaoDienChiTietDuyetGiaoDich cancel = openApproval("9002");
        cancel.findViewById(R.id.duyet_giao_dich_btn_huy).performClick();
        xacThuc(cancel.findViewById(R.id.layoutThanhToan), "abc123");
        // Any fragment appearing on the cancelled screen is taken as the response having arrived.
        // Only then is 0901234567's balance checked to be unchanged.
        await(() -> cancel.getSupportFragmentManager().getFragments().size() > 0);
        assertEquals(other, balance("0901234567"), 0.5);
    }

    @Test
    public void businessSavingsSettlementShowsTheBookItSettled() throws Exception {
        businessLogin();
        GiaoDienChiTietDuyetGiaoDich a = openApproval("9004");
        TextView content = a.findViewById(R.id.duyet_giao_dich_tv_chi_tiet);
        await(() -> content.getText().toString().contains("50.000.000"));
        // The first argument puts the full content in the failure message when the bank name is
        // missing.
        assertTrue(content.getText().toString(), content.getText().toString().contains("NCB - Quốc Dân"));
        assertTrue(content.getText().toString().contains("50.000.000"));
        // deposited at the seeded book's thoiGianGui
        assertTrue(content.getText().toString().contains(a.getString(R.string.thoi_diem_gui) + ":\u00A0" + TienIch.convertDate(1790000000000L)));
    }

    @Test
    public void gameCardIsBoughtOnlyOnceAFaceValueIsChosen() throws Exception {
        login("0901234567", "123456");
        double from = balance("0901234567");
        GiaoDienMuaMaTheGame a = Robolectric.buildActivity(GiaoDienMuaMaTheGame.class).setup().get();

        // Confirming before any face value is chosen is refused with
        // R.string.vui_long_chon_menh_gia_the, and nothing is bought.
        xacThuc(a.findViewById(R.id.layoutThanhToan), "123456");
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.vui_long_chon_menh_gia_the), alert(a));
        a.hideAlertDialog();
        ShadowLooper.idleMainLooper();

        android.widget.GridView grid = a.findViewById(R.id.thanh_toan_grid_button);
        // Choosing grid item 0 sets the face value, so the second confirmation buys the card.
        grid.performItemClick(null, 0, 0);
        xacThuc(a.findViewById(R.id.layoutThanhToan), "123456");
        await(() -> balance("0901234567") < from);
        assertTrue(balance("0901234567") < from);
        await(() -> alert(a) != null);
        assertTrue(alert(a), alert(a).contains("Serial"));   // the card's code and serial are shown
    }
}
