/*
 * Drives the home and personalisation screens end to end under Robolectric: reordering favourites,
 * switching language, keeping the favourites count in range, choosing wallpapers across activity
 * recreation, sending feedback and following a help link. The wallet server is started once for
 * the class. Before each test the network is made to look connected and the request keys are
 * loaded, and after each test the static login state is cleared so tests do not leak into one
 * another. The helpers lay out a RecyclerView and drain the main looper, because rows exist only
 * after layout and fragments and callbacks appear only after queued main-thread work runs.
 * Server-side effects are read back through WalletServer.state.
 */
package com.cynelin.vivimass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.MyApplication;
import com.cynelin.vivimass.common.Constants;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.dialog.DialogGioiThieu;
import com.cynelin.vivimass.dialog.DialogHuongDanNapTien;
import com.cynelin.vivimass.model.AccountInfor;
import com.cynelin.vivimass.widget.ItemMoveCallback;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;


import stubs.wallet.WalletServer;

/** The home and personalisation jobs: favourites, wallpaper, feedback, help pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per class, before any screen in these tests sends a request; the feedback
        // and help tests read what it records.
        WalletServer.startForTests();
    }

    @Before
    public void networkAndKeys() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities are set only when the active network has none, so the connectivity check
        // the screens make sees a connected network.
        if (cm.getNetworkCapabilities(cm.getActiveNetwork()) == null)
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // the request envelope's prefix and keys, as MainActivity.initSplash copies them from the native library
        MyApplication app = MyApplication.Companion.getInstance();
        // Done before every test because TienIch keeps these in static fields that the screens'
        // requests use.
        TienIch.prefix = app.prefix();
        TienIch.key1 = app.key1();
        TienIch.key2 = app.key2();
        TienIch.key3 = app.key3();
    }

    @After
    public void logout() {
        // DataFinal and Constants are static and outlive a test, so the login set by the feedback
        // and help tests is cleared here to keep the next test logged out.
        DataFinal.accountInfor = null;
        Constants.isLogined = false;
    }

    private static SharedPreferences prefs() {
        // The same preferences file the screens read and write, so tests can seed values before a
        // screen starts and check them afterwards.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SHARE_PREF, Context.MODE_PRIVATE);
    }

    private static void layout(RecyclerView rv) {
        // Width is fixed at 1080 and height capped at 4000 so every row in these short lists gets
        // a view holder; findViewHolderForAdapterPosition returns null for rows that were never
        // laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
    }

    private static void idle() {
        // Runs everything queued on the main looper, where fragment transactions, popups and
        // posted callbacks land; without it, dialogs looked up by tag would still be missing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(RecyclerView rv, int pos) {
        // Needs a prior layout, otherwise the view holder is null and this throws.
        return ((TextView) rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.tvName)).getText().toString();
    }

    @Test
    public void favouritesDraggedInSettingsShowInTheirNewOrderOnHome() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView home = main.findViewById(R.id.rcvThuongDung);
        layout(home);
        // The first three home favourites are recorded before the edit, so the check below
        // compares order rather than fixed titles.
        String first = title(home, 0), second = title(home, 1), third = title(home, 2);

        main.findViewById(R.id.imvMore).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.layoutThuongDung).performClick();
        // The settings screen is built from the very intent the home started for a result, so it
        // receives the extras the home passes.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        CaiDatChucNangNoiBatActivity settings = Robolectric.buildActivity(CaiDatChucNangNoiBatActivity.class, intent).setup().get();
        RecyclerView rv = settings.findViewById(R.id.rcvThuongDung);
        layout(rv);
        // dragging the first favourite down two rows, as the row's handle does through ItemTouchHelper
        new ItemMoveCallback((ItemMoveCallback.ItemTouchHelperContract) rv.getAdapter())
                .onMove(rv, rv.findViewHolderForAdapterPosition(0), rv.findViewHolderForAdapterPosition(2));
        // Saving finishes the settings with RESULT_OK, and its result intent carries the new
        // order.
        settings.findViewById(R.id.tvCapNhat).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // Hands that result back to the home as Android would; the home rebuilds its list, so the
        // list is laid out again before reading.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        idle();
        layout(home);
        // Moving row 0 onto row 2 shifts the other two up: first, second, third becomes second,
        // third, first.
        assertEquals(second, title(home, 0));
        assertEquals(third, title(home, 1));
        assertEquals(first, title(home, 2));
    }

    @Test
    public void languageSwitchInTheHomeMenuShowsTheHomeInEnglishAndBack() {
        // Language is forced to 0 so the starting label is known, whatever an earlier test left in
        // preferences.
        prefs().edit().putInt("language", 0).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        TextView transfer = main.findViewById(R.id.tvChuyenTien);
        // Each tap on the language item flips the home labels, so three taps alternate between
        // English and Vietnamese and end back in English.
        for (String expected : new String[]{"Transfer", "Chuyển tiền", "Transfer"}) {
            main.findViewById(R.id.imvMore).performClick();
            PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            menu.getContentView().findViewById(R.id.layoutLanguage).performClick();
            // The language change reaches the label only after the queued work runs.
            idle();
            assertEquals(expected, transfer.getText().toString());
        }
    }

    @Test
    public void favouritesKeepBetweenThreeAndEight() {
        StringBuilder eight = new StringBuilder("[");
        for (int i = 0; i < 8; i++) {
            // Eight identical favourite entries, each with a title string id, an icon resource id
            // and the favourite flag, stored under the key the settings screen loads its
            // favourites from.
            eight.append(i == 0 ? "" : ",").append("{\"noiDung\":").append(R.string.title_vi).append(",\"iconDaiDien\":").append(R.drawable.ic_ct_vivi).append(",\"noiBat\":true}");
        }
        prefs().edit().putString("noibat", eight.append("]").toString()).commit();
        // One non-favourite item passed in the other extra, which fills the second list.
        String other = "[{\"noiDung\":" + R.string.title_atm + ",\"iconDaiDien\":" + R.drawable.ic_transfer_to_atm + "}]";
        CaiDatChucNangNoiBatActivity a = Robolectric.buildActivity(CaiDatChucNangNoiBatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CaiDatChucNangNoiBatActivity.class).putExtra("other", other)).setup().get();
        RecyclerView fav = a.findViewById(R.id.rcvThuongDung), rest = a.findViewById(R.id.rcvKhac);
        layout(fav);
        layout(rest);
        // Adding that item would make nine, so the screen refuses: the count stays at eight and an
        // alert with the maximum-count message is shown.
        rest.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutBoNoiBat).performClick();
        idle();
        assertEquals(8, fav.getAdapter().getItemCount());
        DialogFragment alert = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("AlertDialog");
        assertEquals(a.getString(R.string.title_tcn_nhieu_nhat), ((TextView) alert.requireView().findViewById(R.id.mess)).getText().toString());
        alert.dismiss();

        // Six removals from the top: the first five take the list from 8 down to 3, and the sixth
        // is refused, so 3 is the floor the test expects.
        for (int i = 0; i < 6; i++) {
            // Laid out again each round because removing a row changes the adapter, and position 0
            // needs a fresh view holder.
            layout(fav);
            fav.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutBoNoiBat).performClick();
            idle();
        }
        assertEquals(3, fav.getAdapter().getItemCount());
    }

    @Test
    public void pickedWallpaperBecomesTheHomeWallpaper() {
        // A different path is stored first, so the assertion shows the pick overwrote it.
        prefs().edit().putString(ListHinhNenActivity.Companion.getHINH_NEN_CHINH(), "/old/picture.png").commit();
        ListHinhNenActivity a = Robolectric.buildActivity(ListHinhNenActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rcvHinhNen);
        layout(rv);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick(); // the bundled default picture
        idle();
        // Tapping a picture opens a sheet tagged dl; choosing the main slot opens a preview as the
        // sheet's own child, also tagged dl, so it is looked up in the child manager.
        Fragment sheet = a.getSupportFragmentManager().findFragmentByTag("dl");
        sheet.requireView().findViewById(R.id.layoutChinh).performClick();
        idle();
        DialogFragment preview = (DialogFragment) sheet.getChildFragmentManager().findFragmentByTag("dl");
        preview.requireView().findViewById(R.id.tvDoiHinhNen).performClick();
        idle();
        // Confirming the preview stores the bundled picture under the main key, and the list
        // finishes with RESULT_OK for its caller.
        assertEquals("", prefs().getString(ListHinhNenActivity.Companion.getHINH_NEN_CHINH(), null));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void wallpaperSheetsAndTheirPreviewComeBackAfterATurn() {
        // The controller is kept so the activity can be recreated as on a rotation.
        org.robolectric.android.controller.ActivityController<ListHinhNenActivity> c = Robolectric.buildActivity(ListHinhNenActivity.class).setup();
        RecyclerView rv = c.get().findViewById(R.id.rcvHinhNen);
        layout(rv);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick(); // a picture not downloaded yet
        idle();
        // recreate destroys and rebuilds the activity; the sheet is found again by tag in the new
        // activity's fragment manager, restored from saved state.
        DialogFragment sheet = (DialogFragment) c.recreate().get().getSupportFragmentManager().findFragmentByTag("dl");
        idle();
        assertEquals(View.VISIBLE, sheet.requireView().findViewById(R.id.tvTaiVe).getVisibility()); // still offers its download
        sheet.dismiss();
        idle();
        // a cropped picture from the library: its sheet and the preview opened from it
        c.get().onActivityResult(c.get().getREQUEST_CODE_CROP(), Activity.RESULT_OK, new Intent().putExtra("data", "/sdcard/crop.png"));
        idle();
        // layoutMuc picks the other slot and opens its preview as a child of the sheet.
        c.get().getSupportFragmentManager().findFragmentByTag("dl").requireView().findViewById(R.id.layoutMuc).performClick();
        idle();
        // The sheet and its child preview both survive this second recreation; confirming the
        // preview then writes the path under HINH_NEN_MUC.
        Fragment tv = c.recreate().get().getSupportFragmentManager().findFragmentByTag("dl");
        idle();
        ((DialogFragment) tv.getChildFragmentManager().findFragmentByTag("dl")).requireView().findViewById(R.id.tvDoiHinhNen).performClick();
        idle();
        assertEquals("/sdcard/crop.png", prefs().getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), null));
        // The same restored sheet can then open a preview for the main slot, which writes the same
        // path under HINH_NEN_CHINH.
        tv.requireView().findViewById(R.id.layoutChinh).performClick();
        idle();
        ((DialogFragment) tv.getChildFragmentManager().findFragmentByTag("dl")).requireView().findViewById(R.id.tvDoiHinhNen).performClick();
        idle();
        assertEquals("/sdcard/crop.png", prefs().getString(ListHinhNenActivity.Companion.getHINH_NEN_CHINH(), null));
    }

    private static int emailsSent() {
        // Counts the mails the server has recorded; tests compare counts before and after, so
        // mails from earlier tests do not matter.
        return WalletServer.state("emails").getAsJsonArray().size();
    }

    @Test
    public void feedbackIsMailedThroughTheServerAndThanked() throws Exception {
        // A logged-in account is set directly, so its phone can be looked for in the mailed body.
        DataFinal.accountInfor = new Gson().fromJson("{\"id\":\"0901234567\",\"phone\":\"0901234567\",\"nameAlias\":\"Nguyen Van A\"}", AccountInfor.class);
        Constants.isLogined = true;
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        EditText email = a.findViewById(R.id.feedback_ed_input_email);
        EditText content = a.findViewById(R.id.feedback_ed_noidung);
        int before = emailsSent();

        // the rules checked before anything is sent: a content, then a well-formed e-mail
        a.findViewById(R.id.feedback_btn_thuchien).performClick();
        // Empty content is checked first, so the error lands on the content field.
        assertEquals(a.getString(R.string.title_yc_nhap_nd_gop_y), content.getError().toString());
        content.setText("Ứng dụng rất tiện");
        email.setText("khong-phai-email");
        a.findViewById(R.id.feedback_btn_thuchien).performClick();
        // With content filled in, a malformed e-mail puts the error on the e-mail field.
        assertEquals(a.getString(R.string.kiem_tra_email), email.getError().toString());
        // Neither refused attempt reached the server.
        assertEquals(before, emailsSent());

        // a fresh screen sends a good e-mail
        a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.feedback_ed_noidung)).setText("Ứng dụng rất tiện");
        ((EditText) a.findViewById(R.id.feedback_ed_input_email)).setText("a@mail.example");
        a.findViewById(R.id.feedback_btn_thuchien).performClick();
        // Polls up to 1200 times at 50 ms, about a minute, idling the main looper each round so
        // the reply posted from the request thread can show the thanks alert; the loop stops as
        // soon as the alert exists.
        for (int i = 0; i < 1200 && a.getSupportFragmentManager().findFragmentByTag("AlertDialog") == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(before + 1, emailsSent());
        // The new mail sits at index before, right after those already counted; its body must
        // carry the content, the e-mail and the account's phone.
        String body = WalletServer.state("emails").getAsJsonArray().get(before).getAsJsonObject().get("noiDung").getAsString();
        assertTrue(body.contains("Ứng dụng rất tiện") && body.contains("a@mail.example") && body.contains("0901234567"));
        DialogFragment thanks = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("AlertDialog");
        assertEquals(a.getString(R.string.title_thank_for_feedback), ((TextView) thanks.requireView().findViewById(R.id.mess)).getText().toString());
    }

    @Test
    public void feedbackWithoutAnAccountIsMailedOnceTheEmailIsCorrected() throws Exception {
        // No account and no card data are set, so the mail is built without a logged-in user.
        DataFinal.dataTheDaNang = null;
        FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        EditText email = a.findViewById(R.id.feedback_ed_input_email);
        ((EditText) a.findViewById(R.id.feedback_ed_noidung)).setText("Ứng dụng rất tiện");
        int before = emailsSent();
        email.setText("khong-phai-email");
        // The first tap is refused for the malformed e-mail; correcting it and tapping again sends
        // exactly one mail.
        a.findViewById(R.id.feedback_btn_thuchien).performClick();
        email.setText("a@mail.example");
        a.findViewById(R.id.feedback_btn_thuchien).performClick();
        // Shared poll from LoginTransferJobsTest, about a minute at most; the assertion after it
        // fails if the mail never arrived.
        LoginTransferJobsTest.await(() -> emailsSent() == before + 1);
        assertEquals(before + 1, emailsSent());
    }

    @Test
    public void theHelpsTopUpLinkOpensTheTopUpGuide() throws Exception {
        // The linked-accounts screen is opened with a logged-in wallet.
        LoginTransferJobsTest.login("0901234567", "123456");
        GiaodienTaiKhoanLienKet screen = Robolectric.buildActivity(GiaodienTaiKhoanLienKet.class).setup().get();
        screen.findViewById(R.id.transfer_bank_imgv_help).performClick();
        idle();
        // The help icon shows DialogGioiThieu under tag gt; its WebView was loaded with HTML that
        // contains the top-up guide link.
        DialogGioiThieu help = (DialogGioiThieu) screen.getSupportFragmentManager().findFragmentByTag("gt");
        WebView page = help.requireView().findViewById(R.id.dialog_huong_dan_nap_tien_tv_content);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("huong-dan-nap-tien"));

        // Calls the page's WebViewClient as a tap on that link would; the help dialog closes and
        // the top-up guide opens under tag nt instead.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://app.example/huong-dan-nap-tien");
        idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("gt"));
        DialogHuongDanNapTien guide = (DialogHuongDanNapTien) screen.getSupportFragmentManager().findFragmentByTag("nt");
        assertTrue(guide.getDialog().isShowing());
        WebView web = guide.requireView().findViewById(R.id.dialog_huong_dan_nap_tien_tv_content);
        // The guide's own WebView holds the guide text, which shows the right page was loaded.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Hướng dẫn nạp tiền vào ví"));
    }
}
