/*
 * Runs seven end-to-end scenarios in Robolectric against WalletServer. Each test logs in, then
 * drives real activities by setting fields, clicking views or calling their listeners directly. It
 * confirms each payment with xacThuc or a token, waits with await until WalletServer state or a
 * shown view changes, and then compares balances or records read back from WalletServer. Login,
 * logout, await and balance come from LoginTransferJobsTest. Setup before each test puts the app
 * online and fills the static bank list if it is empty.
 */
package com.cynelin.vivimass.activity;

import static com.cynelin.vivimass.activity.LoginTransferJobsTest.await;
import static com.cynelin.vivimass.activity.LoginTransferJobsTest.balance;
import static com.cynelin.vivimass.activity.LoginTransferJobsTest.login;
import static com.cynelin.vivimass.activity.LoginTransferJobsTest.xacThuc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.adapter.TraCuuSoTietKiemAdapter;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.model.Bank;
import com.cynelin.vivimass.model.LoginInput;
import com.cynelin.vivimass.widget.CynelinViewHolder;
import com.cynelin.vivimass.fragment.FragmentHanMucGiaoDichXacThuc;
import com.cynelin.vivimass.widget.LayoutThanhToan;
import com.cynelin.vivimass.widget.LayoutThanhToanHanMuc;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonArray;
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
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import stubs.wallet.WalletServer;

/** Savings withdrawal, linked bank accounts, phone top-up and batch approval, against the wallet stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {
    /**
     * A LoginTransferJobsTest instance is kept only to reuse its online and logout steps, so both
     * test classes share one setup and teardown sequence.
     */
    private final LoginTransferJobsTest common = new LoginTransferJobsTest();

    /**
     * WalletServer is started once for the whole class, not once per test, so its state lists
     * carry over between tests; that is why tests compare against counts and balances taken at
     * their own start.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        WalletServer.startForTests();
    }

    @Before
    public void online() throws Exception {
        common.online();
        // BaseActivity.banks is static, so it is filled only when empty; a list already loaded by
        // an earlier test is kept rather than appended to twice.
        if (BaseActivity.banks.isEmpty()) {
            // The asset file is read straight from the source tree as UTF-8; the path is relative,
            // so tests must run with the module directory as working directory.
            String banks = new String(Files.readAllBytes(Paths.get("src/main/assets/banks_goc")), StandardCharsets.UTF_8);
            // The file holds a JSON object whose "banks" array is converted to List<Bank>; the
            // TypeToken supplies the element type that Java's generic erasure would otherwise
            // lose.
            BaseActivity.banks.addAll(new Gson().<List<Bank>>fromJson(new Gson().fromJson(banks, JsonObject.class).get("banks"),
                    new TypeToken<List<Bank>>() {}.getType()));
        }
    }

    @After
    public void logout() {
        common.logout();
    }

    /**
     * Returns the newest entry of a WalletServer state array, taken as its last element; an empty
     * array makes a.size() - 1 equal -1, and get then throws instead of returning null.
     */
    private static JsonObject last(String list) {
        JsonArray a = (JsonArray) WalletServer.state(list);
        return a.get(a.size() - 1).getAsJsonObject();
    }

    @Test
    public void savingsBookIsShownAndWithdrawnBackToTheWallet() throws Exception {
        login("0901234567", "123456");
        // The balance is taken before the deposit so later steps can tell when money has left the
        // wallet and when it has fully come back.
        double from = balance("0901234567");
        GiaoDienGuiTietKiem gui = Robolectric.buildActivity(GiaoDienGuiTietKiem.class).setup().get();
        Spinner banks = gui.findViewById(R.id.tiet_kiem_spin_bank);
        // The bank spinner is filled asynchronously, so the test waits for at least one entry
        // before touching the form.
        await(() -> banks.getAdapter() != null && banks.getAdapter().getCount() > 0);
        // Runs pending main-thread work, such as the spinner's selection callback, so the form is
        // ready before the amount is typed.
        ShadowLooper.idleMainLooper();
        ((EditText) gui.findViewById(R.id.nap_tien_amount)).setText("1000000");
        xacThuc(gui.findViewById(R.id.layoutThanhToan), "123456");
        // A lower balance is the sign that the deposit went through; only after that is the newest
        // "books" entry the one just created.
        await(() -> balance("0901234567") < from);
        JsonObject book = last("books");

        // the look-up tab lists the books; a tap on the new one opens its detail
        gui.findViewById(R.id.gui_tiet_kiem_tv_tra_cuu).performClick();
        // The RecyclerView's adapter is cast to TraCuuSoTietKiemAdapter so the test can read its
        // data list and bind rows itself.
        RecyclerView rows = gui.findViewById(R.id.gui_tiet_kiem_tra_cuu_listview);
        TraCuuSoTietKiemAdapter list = (TraCuuSoTietKiemAdapter) rows.getAdapter();
        await(() -> list.getItemCount() > 0);
        int row = 0;
        while (list.getListData().get(row).maGiaoDich != book.get("maGiaoDich").getAsInt()) row++;
        // A holder is created with view type 0 and bound to the found position, giving a row view
        // whose text and click can be checked without relying on the list's layout pass.
        CynelinViewHolder tapped = list.createViewHolder(rows, 0);
        list.bindViewHolder(tapped, row);
        assertEquals(gui.getString(R.string.deposit_term) + " 01 " + gui.getString(R.string.title_thang), ((TextView) tapped.itemView.findViewById(R.id.item_tra_cuu_tiet_kiem_dong2b)).getText().toString());
        tapped.itemView.performClick();
        // Clicking the row starts the detail activity; that started Intent, with whatever extras
        // the adapter put in it, is used to build GiaoDienChiTietSoTietKiem.
        Intent intent = shadowOf(gui).getNextStartedActivity();
        GiaoDienChiTietSoTietKiem a = Robolectric.buildActivity(GiaoDienChiTietSoTietKiem.class, intent).setup().get();
        TextView chiTiet = a.findViewById(R.id.chi_tiet_so_tiet_kiem_tv);
        // The detail text loads asynchronously, so the test waits until it contains the new book's
        // soSoCynelin before checking the amount and bank name.
        await(() -> chiTiet.getText().toString().contains(book.get("soSoCynelin").getAsString()));
        // The amount appears with dots as thousand separators, so 1000000 entered earlier is
        // expected as "1.000.000".
        assertTrue(chiTiet.getText().toString().contains("1.000.000"));
        assertTrue(chiTiet.getText().toString().contains("Ngân hàng TMCP Quốc Dân (NCB)"));

        // The withdrawal goes through an SMS code step: the withdraw button, then the SMS request,
        // then idling so the code field is ready, then the activate button with the code.
        a.findViewById(R.id.chi_tiet_so_tiet_kiem_btn_rut).performClick();
        a.findViewById(R.id.thanh_toan_btn_sms).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.thanh_toan_ed_active_code)).setText("123456");
        a.findViewById(R.id.thanh_toan_btn_active).performClick();
        // The full amount returning restores the starting balance exactly, so the wait uses == and
        // the assertion below allows only a 0.5 difference for double rounding.
        await(() -> balance("0901234567") == from);
        assertEquals(from, balance("0901234567"), 0.5);
        assertEquals(7, last("books").get("trangThai").getAsInt());   // withdrawn before maturity
    }

    @Test
    public void linkedBankAccountIsRegisteredListedAndDeleted() throws Exception {
        login("0901234567", "123456");
        GiaodienTaiKhoanLienKet a = Robolectric.buildActivity(GiaodienTaiKhoanLienKet.class).setup().get();
        // Picks the bank whose SMS field is "VCB"; if several match, the last one wins, and if
        // none match, setBank is never called.
        for (Bank b : BaseActivity.banks) if ("VCB".equals(b.SMS)) a.setBank(b);
        ((EditText) a.findViewById(R.id.transfer_to_bank_ed_bank_account)).setText("0011000123456");
        ((EditText) a.findViewById(R.id.ed_lktk_username)).setText("an.nguyen");
        ((EditText) a.findViewById(R.id.ed_lktk_password)).setText("matkhau1");
        // The size of the linked-account list is recorded first, so the checks below work whatever
        // earlier tests left in WalletServer.
        int before = ((JsonArray) WalletServer.state("linked")).size();
        xacThuc(a.findViewById(R.id.layoutThanhToan), "123456");
        // Registration counts as done once the "linked" array has grown; its last entry must then
        // carry the account number typed above.
        await(() -> ((JsonArray) WalletServer.state("linked")).size() > before);
        assertEquals("0011000123456", last("linked").get("soTaiKhoan").getAsString());

        a.findViewById(R.id.btnTKThuongDung).performClick();
        // The saved-accounts button opens a dialog, and getLatestDialog returns it so its ListView
        // can be read.
        Dialog list = ShadowDialog.getLatestDialog();
        ListView lv = list.findViewById(R.id.dialog_show_danh_sach_tai_khoan_thuong_dung);
        await(() -> lv.getAdapter().getCount() > 0);
        // The dialog must list every linked account, so its count is the earlier size plus the one
        // just added.
        assertEquals(before + 1, lv.getAdapter().getCount());

        // The row view is built through getView for the last position, which is taken as the newly
        // added account, and its delete icon is clicked.
        lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.item_tai_khoan_thuong_dung_iv_delete).performClick();
        // Deleting asks for confirmation in a new dialog, whose payment layout is located by its
        // container id and confirmed like a payment.
        LayoutThanhToan confirm = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_xoa_card_uscContainer);
        xacThuc(confirm, "123456");
        // Deletion counts as done once the "linked" array is back to its starting size.
        await(() -> ((JsonArray) WalletServer.state("linked")).size() == before);
        assertEquals(before, ((JsonArray) WalletServer.state("linked")).size());
    }

    @Test
    public void prepaidPhoneTopUpTakesTheAmountFromTheWallet() throws Exception {
        login("0901234567", "123456");
        double from = balance("0901234567");
        // The extra carries a string resource id that tells the phone screen which provider to
        // open with.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiaoDienThanhToanDienThoai.class)
                .putExtra("dev_id_thanhtoan", R.string.financer_viewer_viettel);
        GiaoDienThanhToanDienThoai a = Robolectric.buildActivity(GiaoDienThanhToanDienThoai.class, intent).setup().get();
        // Idling lets the screen finish its startup work before the phone and amount fields are
        // filled.
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.thanh_toan_ed_phone)).setText("0961234567");
        ((EditText) a.findViewById(R.id.thanh_toan_ed_amount)).setText("50000");
        xacThuc(a.findViewById(R.id.layoutThanhToan), "123456");
        await(() -> balance("0901234567") < from);
        // A top-up of 50000 must lower the balance by exactly that much, within 0.5 for double
        // rounding.
        assertEquals(from - 50000, balance("0901234567"), 0.5);
    }

    @Test
    public void phoneOptionsDoWhatTheirPositionsSayBookAGoldenDayTopUpAndBuyCards() throws Exception {
        login("0901234567", "123456");
        // the home's "Điện thoại" tile opens the screen on Viettel
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MainActivity is built only so its home fragment can start the phone screen the way the
        // home tile does.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((com.cynelin.vivimass.fragment.FragmentHome) main.getSupportFragmentManager().findFragmentById(R.id.listFragment))
                .yeuCauChuyenGiaoDien(R.string.financer_viewer_viettel);
        // The Intent that the home fragment started is the one used to build the phone screen, so
        // the screen opens with the same extras as from the tile.
        GiaoDienThanhToanDienThoai a = Robolectric.buildActivity(GiaoDienThanhToanDienThoai.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Spinner option = a.findViewById(R.id.thanh_toan_spin_option);
        // Position 1 of the option spinner is the booking mode; the transaction description
        // checked below confirms which service handled the payment.
        option.setSelection(1);
        ShadowLooper.idleMainLooper();
        // The balance is read after the option change, so the wait below only reacts to this
        // booking.
        double from = balance("0901234567");
        ((EditText) a.findViewById(R.id.thanh_toan_ed_phone)).setText("0961234567");
        ((EditText) a.findViewById(R.id.thanh_toan_ed_amount)).setText("50000");
        xacThuc(a.findViewById(R.id.layoutThanhToan), "123456");
        await(() -> balance("0901234567") < from);
        // The newest transaction's desc prefix identifies the service call behind the payment, so
        // this checks that position 1 went to the booking call.
        assertTrue(last("transactions").get("desc").getAsString().startsWith("DatThanhToanDienThoaiService/datGiaoDich"));

        // Position 3 switches the same screen to buying cards; the quantity and denomination are
        // chosen below.
        option.setSelection(3);
        ShadowLooper.idleMainLooper();
        ((Spinner) a.findViewById(R.id.thanh_toan_spin_so_luong)).setSelection(1);
        ((android.widget.GridView) a.findViewById(R.id.thanh_toan_grid_button)).performItemClick(null, 0, 0);
        // The denomination click fills the amount field with a formatted price; removing every
        // non-digit turns, for example, "50.000" into 50000.
        double price = Double.parseDouble(((EditText) a.findViewById(R.id.thanh_toan_ed_amount)).getText().toString().replaceAll("\\D", ""));
        double before = balance("0901234567");
        xacThuc(a.findViewById(R.id.layoutThanhToan), "123456");
        await(() -> balance("0901234567") < before);
        assertTrue(last("transactions").get("desc").getAsString().startsWith("billing/buyCard"));
        // With the second quantity entry selected, two cards are bought, so the wallet must drop
        // by twice the shown price.
        assertEquals(before - 2 * price, balance("0901234567"), 0.5);
    }

    @Test
    public void phoneScreenShowsTheGoldenDaysAndAPostpaidBillFromItsPush() throws Exception {
        login("0901234567", "123456");
        // Pending pushes for the user are taken off before the screen opens, so the bill push
        // delivered later is the one the screen reacts to.
        WalletServer.takePushes("0901234567");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiaoDienThanhToanDienThoai.class)
                .putExtra("dev_id_thanhtoan", R.string.financer_viewer_vinaphone);
        GiaoDienThanhToanDienThoai a = Robolectric.buildActivity(GiaoDienThanhToanDienThoai.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Spinner option = a.findViewById(R.id.thanh_toan_spin_option);
        // Position 1 shows the promotion days, which arrive asynchronously, so the test waits for
        // the expected date range to appear in that view.
        option.setSelection(1);
        TextView days = a.findViewById(R.id.thanh_toan_tv_ngay_vang_km);
        await(() -> days.getText().toString().contains("15/12/2026-20/12/2026"));
        assertTrue(days.getText().toString(), days.getText().toString().contains("15/12/2026-20/12/2026"));

        // Position 2 is the bill lookup: after the phone number is entered and lookup is pressed,
        // the screen waits with a "countdown" fragment for the answer.
        option.setSelection(2);
        ShadowLooper.idleMainLooper();
        ((EditText) a.findViewById(R.id.thanh_toan_ed_phone)).setText("0912345678");
        a.findViewById(R.id.thanh_toan_btn_tra_cuu).performClick();
        await(() -> a.getSupportFragmentManager().findFragmentByTag("countdown") != null);
        // Pushes are delivered only after the countdown fragment exists, so the screen is already
        // waiting when the bill push arrives.
        com.cynelin.vivimass.StartCommand.deliverPushes("0901234567");
        EditText amount = a.findViewById(R.id.thanh_toan_ed_amount);
        // The bill amount from the push lands in the amount field formatted with a dot, as
        // "189.000".
        await(() -> amount.getText().toString().equals("189.000"));
        assertEquals("189.000", amount.getText().toString());
    }

    @Test
    public void limitsScreenOpensOnItsTabAndSavesTheNewTokenLimit() throws Exception {
        login("0901234567", "123456");
        // the account tab's "Hạn mức" row
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // switchView(3, null) moves MainActivity to the account tab, whose fragment is then asked
        // to open the limits screen.
        main.switchView(3, null);
        ShadowLooper.idleMainLooper();
        ((com.cynelin.vivimass.fragment.FragmentTaiKhoan) main.getSupportFragmentManager().findFragmentById(R.id.listFragment)).chuyenGiaoDien(R.string.han_muc);
        GiaodienTokenHanMuc a = Robolectric.buildActivity(GiaodienTokenHanMuc.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // The limits fragment is found in the new activity's listFragment container; its view
        // holds both the limit field and the payment layout.
        FragmentHanMucGiaoDichXacThuc f = (FragmentHanMucGiaoDichXacThuc) a.getSupportFragmentManager().findFragmentById(R.id.listFragment);
        ((EditText) f.requireView().findViewById(R.id.han_muc_ed_sms_1_lan)).setText("100.000");
        // The private xacThucListener is read by reflection and called with the token, doing what
        // a token entry in the layout would do without its UI.
        LayoutThanhToanHanMuc.XacThucListener token = ReflectionHelpers.getField(f.requireView().findViewById(R.id.layoutThanhToan), "xacThucListener");
        token.clickToken("123456");
        // Success shows an "alertSuccess" fragment in the fragment's child manager, which is taken
        // as the sign that the save finished.
        await(() -> f.getChildFragmentManager().findFragmentByTag("alertSuccess") != null);
        JsonObject saved = null;
        // Looks up the logged-in wallet by id in WalletServer's "wallets" state; if none matches,
        // saved stays null and the assertion below throws NullPointerException.
        for (com.google.gson.JsonElement w : (JsonArray) WalletServer.state("wallets"))
            if (w.getAsJsonObject().get("id").getAsString().equals("0901234567")) saved = w.getAsJsonObject().getAsJsonObject("hanMucViDienTuCynelin");
        // The limit typed as "100.000" must be stored as the plain number 100000 under amountTime.
        assertTrue(saved.toString(), saved.toString().contains("\"amountTime\":100000"));
    }

    @Test
    public void batchOfBusinessTransactionsIsListedAndApprovedTogether() throws Exception {
        // This test signs in through LoginMainActivity's business login with a company code
        // instead of using the shared login helper.
        LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        LoginInput input = new LoginInput();
        input.user = "0987654321";
        input.pass = "abc123";
        input.companyCode = "MINHPHAT";
        login.suKienDangNhapVaoDoanhNghiep(input);
        // The login screen finishes itself on success, so waiting for isFinishing waits for the
        // login to complete.
        await(login::isFinishing);
        assertNotNull(DataFinal.accountInfor);
        // All three balances are taken up front: the company wallet pays and the two other wallets
        // receive.
        double company = balance("0987654321"), first = balance("0912345678"), second = balance("0901234567");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiaoDienChiTietDuyetGiaoDich.class)
                .putExtra("devkey", "9003").putExtra("devkey_permision", true).putExtra("devkey_content", "...");
        GiaoDienChiTietDuyetGiaoDich detail = Robolectric.buildActivity(GiaoDienChiTietDuyetGiaoDich.class, intent).setup().get();
        // The detail screen, opened with these extras, finishes itself and forwards to the batch
        // screen, whose Intent is checked by class name.
        await(detail::isFinishing);
        Intent batch = shadowOf(detail).getNextStartedActivity();
        assertEquals(GiaoDienDuyetTheoLo.class.getName(), batch.getComponent().getClassName());

        GiaoDienDuyetTheoLo a = Robolectric.buildActivity(GiaoDienDuyetTheoLo.class, batch).setup().get();
        ShadowLooper.idleMainLooper();
        ListView rows = a.findViewById(R.id.duyet_theo_lo_listview);
        // Header and footer views are subtracted from the adapter count so only data rows are
        // counted: two transactions in the batch.
        assertEquals(2, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());

        a.findViewById(R.id.duyet_theo_lo_btn_duyet).performClick();
        // The batch is confirmed with the same value used as the business login pass.
        xacThuc(a.findViewById(R.id.duyet_lo_layout_thanh_toan), "abc123");
        // The second payee's balance rising is the first visible sign that the batch was approved;
        // the other balances are checked after it.
        await(() -> balance("0901234567") > second);
        assertEquals(first + 800000, balance("0912345678"), 0.5);
        assertEquals(second + 300000, balance("0901234567"), 0.5);
        // The company pays the sum of both transfers: 800000 + 300000 = 1100000.
        assertEquals(company - 1100000, balance("0987654321"), 0.5);
    }
}
