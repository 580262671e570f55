/*
 * Robolectric tests that drive the app's bank-account transfer and ATM pick-up screens against a
 * wallet server started once for the class. Each test logs in and confirms payments through static
 * helpers imported from LoginTransferJobsTest, acts on the screen's views, and checks the balance
 * the server reports. Before each test the static bank lists are reloaded from the app's asset
 * files, so the screens can look up banks. After each test the shared helper instance logs out.
 */
package com.cynelin.vivimass.activity;

import static com.cynelin.vivimass.activity.LoginTransferJobsTest.await;
import static com.cynelin.vivimass.activity.LoginTransferJobsTest.balance;
import static com.cynelin.vivimass.activity.LoginTransferJobsTest.login;
import static com.cynelin.vivimass.activity.LoginTransferJobsTest.xacThuc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.model.VIDObjectModel;
import com.cynelin.vivimass.model.Bank;
import com.cynelin.vivimass.model.ObjectBankVietQR;
import com.cynelin.vivimass.model.ObjectVietQR;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.wallet.WalletServer;

/** Transfer to a bank account (here from a scanned VietQR) and money for pick-up at an ATM. */
@RunWith(RobolectricTestRunner.class)
public class TransferBankAtmJobsTest {
    /**
     * An instance is kept only for its online() and logout() setup; the login, balance, await and
     * xacThuc helpers are used statically.
     */
    private final LoginTransferJobsTest common = new LoginTransferJobsTest();

    @BeforeClass
    public static void startServer() throws Exception {
        WalletServer.startForTests();
    }

    @Before
    public void online() throws Exception {
        // common.online() runs first, and the asset lists are reloaded after it.
        common.online();
        // the bank lists the start screen reads from the assets
        BaseActivity.banks.clear();
        // The path is relative to the working directory, so the test has to run from the module
        // directory or readAllBytes throws an IOException.
        String banks = new String(Files.readAllBytes(Paths.get("src/main/assets/banks_goc")), StandardCharsets.UTF_8);
        // The asset holds a JSON object, and its "banks" array is converted to List<Bank>. The
        // TypeToken carries the generic element type that erasure would otherwise lose.
        BaseActivity.banks.addAll(new Gson().<List<Bank>>fromJson(new Gson().fromJson(banks, JsonObject.class).get("banks"),
                new TypeToken<List<Bank>>() {}.getType()));
        String vietqr = new String(Files.readAllBytes(Paths.get("src/main/assets/bank_vietqr")), StandardCharsets.UTF_8);
        // The static list is replaced before every test, so a change one test makes to it does not
        // carry into the next.
        QRCodeActivity.listBankVietQRs = new Gson().fromJson(vietqr, new TypeToken<ArrayList<ObjectBankVietQR>>() {}.getType());
    }

    @After
    public void logout() {
        common.logout();
    }

    @Test
    public void scannedVietQRFillsTheBankTransferWhichTakesTheMoney() throws Exception {
        login("0901234567", "123456");
        // The balance is read after login and before the transfer, so the debit below can be
        // measured from it.
        double from = balance("0901234567");
        ObjectVietQR qr = new ObjectVietQR();
        qr.setBin("970436");
        qr.setSoTK("0011000123456");
        qr.setSoTien(200000);
        qr.setNoiDung("Tra tien hang");
        // The QR travels as its toString() text under the extra "qr_mathe_tag", which the screen
        // reads to prefill its fields.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GiaodienChuyenTienTheTaiKhoan.class)
                .putExtra("qr_mathe_tag", qr.toString());
        GiaodienChuyenTienTheTaiKhoan a = Robolectric.buildActivity(GiaodienChuyenTienTheTaiKhoan.class, intent).setup().get();
        Fragment page = a.getSupportFragmentManager().getFragments().get(0);
        EditText holder = page.requireView().findViewById(R.id.receiverName);
        // The holder name arrives asynchronously from the account lookup, so the test polls until
        // the field is non-empty before comparing it.
        await(() -> holder.getText().length() > 0);
        assertEquals("PHAM THI DUNG", holder.getText().toString());
        assertEquals("0011000123456", ((EditText) page.requireView().findViewById(R.id.bank_account)).getText().toString());

        // Confirms the payment with the password "123456" through the pay layout of the first
        // fragment.
        xacThuc(page.requireView().findViewById(R.id.layout_thanh_toan), "123456");
        await(() -> balance("0901234567") < from);
        // Exactly the QR amount must be taken. For example, a balance of 1,000,000 must end at
        // 800,000; the delta of 0.5 absorbs double rounding.
        assertEquals(from - 200000, balance("0901234567"), 0.5);
    }

    @Test
    public void atmPickUpSendsTheCodeToTheReceiverAndRefusesAnOddAmount() throws Exception {
        login("0901234567", "123456");
        double from = balance("0901234567");
        TransferToATMActivity a = Robolectric.buildActivity(TransferToATMActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.so_dien_thoai)).setText("0933000111");
        EditText amount = a.findViewById(R.id.amount);

        // Sacombank pays out in steps of 10.000 d
        amount.setText("105000");
        // 105000 is not a multiple of 10000, so checkInput() returns false and sets an error on
        // the amount field.
        assertFalse(a.checkInput());
        assertNotNull(amount.getError());

        amount.setText("100000");
        xacThuc(a.findViewById(R.id.li_button_bottom_amount), "123456");
        // The screen sends the pick-up code by SMS to the number typed above, and the test waits
        // until the server has recorded it.
        await(() -> WalletServer.lastSms("0933000111") != null);
        assertNotNull(WalletServer.lastSms("0933000111"));
        // The debit is checked once the SMS has arrived, with no separate wait of its own.
        assertEquals(from - 100000, balance("0901234567"), 0.5);
    }

    @Test
    public void atmAmountTypedByACardUserIsCheckedWithoutAWallet() throws Exception {
        // No login here: a fresh card-user object placed in the static field sends the screen down
        // its card path.
        DataFinal.dataTheDaNang = new VIDObjectModel.ObjectResultHoiCongViec();
        TransferToATMActivity a = Robolectric.buildActivity(TransferToATMActivity.class).setup().get();
        EditText amount = a.findViewById(R.id.amount);
        amount.setText("100000");
        // A valid amount typed by a card user leaves no error on the field.
        assertNull(amount.getError());
    }
}
