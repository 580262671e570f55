/*
 * Walks the app's start-up path: the package's launch intent opens GiaoDienSplash, and the intent
 * the splash starts next is replayed to build MainActivity. The tests then check the home grid,
 * the lists loaded from bundled JSON assets into BaseActivity's static fields, a camera denial on
 * the splash, and a tab tapped while logged out. The WalletServer is started once for the class,
 * and grant resets shared static and shadow state before each test so no test leans on another's
 * leftovers.
 */
package com.cynelin.vivimass.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.Constants;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.InputStreamReader;
import java.time.Duration;

import stubs.wallet.WalletServer;

/** The start chain: launcher, splash, bundled lists, MainActivity with the home grid, login-gated tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class rather than per test, so server state can carry over
        // between tests.
        WalletServer.startForTests();
    }

    @Before
    public void grant() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // isLogined is a static field, so without this reset a login from an earlier test in the
        // same process would leak into this one.
        Constants.isLogined = false;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the active network capabilities only when it has none, so getNetworkCapabilities
        // never answers null for it during the tests.
        if (cm.getNetworkCapabilities(cm.getActiveNetwork()) == null)
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
    }

    /**
     * A null key means the asset's top level is itself a JSON array; otherwise the top level is an
     * object and the array sits under that key.
     */
    private static JsonArray asset(String name, String key) throws Exception {
        InputStreamReader r = new InputStreamReader(RuntimeEnvironment.getApplication().getAssets().open(name), "UTF-8");
        return key == null ? JsonParser.parseReader(r).getAsJsonArray() : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray(key);
    }

    /**
     * The shadow only records started intents instead of launching activities, so each hop of the
     * chain is built by hand from the intent the previous screen recorded.
     */
    private MainActivity startFromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        GiaoDienSplash splash = Robolectric.buildActivity(GiaoDienSplash.class, launch).setup().get();
        // Advances the main looper clock by 2.1 s, running anything the splash posted with a delay
        // up to that span before its started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void launcherReachesMainActivityWithHomeGridAndBundledLists() throws Exception {
        MainActivity main = startFromLauncher();
        // Uses the RecyclerView with id rcvChuyenTien as the home grid.
        RecyclerView grid = main.findViewById(R.id.rcvChuyenTien);
        assertTrue(grid.getAdapter().getItemCount() > 0);
        // Measure and layout are needed before findViewHolderForAdapterPosition can return
        // anything; with no layout no view holders exist and the lookup gives null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        TextView first = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvName);
        assertEquals(main.getString(R.string.title_vi), first.getText().toString());

        // splash and MainActivity both read the assets; the lists hold each entry once
        JsonArray banks = asset("banks_goc", "banks");
        assertEquals(banks.size(), BaseActivity.banks.size());
        // Comparing the SMS field of the first entry checks both the order of the parsed list and
        // the mapping of that JSON field onto the object.
        assertEquals(banks.get(0).getAsJsonObject().get("SMS").getAsString(), BaseActivity.banks.get(0).SMS);
        assertEquals(asset("provinces", "provinces").size(), BaseActivity.provinces.size());
        assertEquals(asset("branches1", "branches").size(), BaseActivity.branches.size());
        assertEquals(asset("bank_offline_tdn", null).size(), BaseActivity.bankOfflineTheDN.size());
    }

    @Test
    public void deniedCameraStillReachesMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        GiaoDienSplash splash = Robolectric.buildActivity(GiaoDienSplash.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Calls the permission callback directly with a camera denial, standing in for the user's
        // answer to the system dialog.
        splash.onRequestPermissionsResult(GiaoDienSplash.MULTIPLE_PERMISSIONS, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tabThatNeedsLoginOpensLoginScreen() {
        MainActivity main = startFromLauncher();
        // isLogined is false from grant, so this tab is tapped while logged out.
        main.findViewById(R.id.layoutThongbao).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginMainActivity.class.getName(), next.getComponent().getClassName());
        // The selected tab is expected to read 1 after the tap, even though the login screen was
        // started.
        assertEquals(1, main.getTabSelected());
    }
}
