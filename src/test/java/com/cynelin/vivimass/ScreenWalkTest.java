/*
 * Walks the app from its launcher activity through several screens and runs faults on each
 * screen's root view. faults gathers the views with collect, skips zero-size ones, scrolls those
 * held in a scroller into view and, for whole clickable views, finds where a touch at the middle
 * lands with touched and within. settle pumps the main looper between steps. Every screen's faults
 * go into one list that is asserted empty at the end, so a single run reports all of them.
 */
package com.cynelin.vivimass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cynelin.vivimass.activity.LoginMainActivity;
import com.cynelin.vivimass.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone of 360 by 740 dp, walked by touch from the app's start: home, its menu, the login screen, the tabs and the
 * QR and transfer screens. On each screen every control or text the code looks up that shows must have a size, lie on
 * the screen (or in something that scrolls) and, where it takes touches, get the touch at its middle.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "vi-w360dp-h740dp-xxhdpi")
public class ScreenWalkTest {

    /**
     * Twenty rounds of a 30 ms sleep and then an idle of the main looper, about 600 ms in all: the
     * sleeps give background threads time to post back, and each idle runs what has been queued.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean inScroller(View v) {
        // Climbs the parents while they are Views; a scroller only counts if it can still move in
        // some direction, so one whose content fits exactly is not a scroller here.
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent())
            if (((View) p).canScrollVertically(1) || ((View) p).canScrollVertically(-1) || ((View) p).canScrollHorizontally(1) || ((View) p).canScrollHorizontally(-1)) return true;
        return false;
    }

    /** The view that a touch at (x, y) of the screen goes to: the topmost one there that takes touches. */
    private static View touched(View v, int x, int y) {
        Rect r = new Rect();
        // A hidden view, or one whose visible part misses the point, takes no touch, and neither
        // does anything inside it.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(r) || !r.contains(x, y)) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are tried last to first because later children draw on top.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View hit = touched(g.getChildAt(i), x, y);
                if (hit != null) return hit;
            }
        }
        // A view that takes no clicks passes the touch on, except an EditText; null means nothing
        // at the point takes touches.
        return v.isClickable() || v instanceof EditText ? v : null;
    }

    private static boolean within(View inner, View outer) {
        // True when outer is inner itself or one of its ancestors; a null inner gives false, so a
        // touch that lands on nothing is reported as covered by null.
        for (Object p = inner; p instanceof View; p = ((View) p).getParent()) if (p == outer) return true;
        return false;
    }

    private static void collect(View v, List<View> out) {
        // GONE and INVISIBLE views are skipped together with everything inside them.
        if (v.getVisibility() != View.VISIBLE) return;
        // A view is looked at when it has an id and is a TextView (buttons and EditTexts included)
        // or an ImageView, and also whenever it is clickable.
        boolean looked = v.getId() != View.NO_ID && (v instanceof TextView || v instanceof ImageView);
        if (looked || v.isClickable()) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Checks one screen; returns the faults found, one line each. */
    private static List<String> faults(View root, String screen) {
        List<String> found = new ArrayList<>();
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            String name = screen + ": " + v.getClass().getSimpleName() + (v.getId() != View.NO_ID ? " " + v.getResources().getResourceEntryName(v.getId()) : "");
            // A zero-size view gets no placement or touch check, because it has nothing to place
            // or touch.
            if (v.getWidth() == 0 || v.getHeight() == 0) {
                found.add(name + " is 0 px");
                continue;
            }
            boolean scrolls = inScroller(v);
            // what scrolls is first brought into view, as a finger would
            if (scrolls) v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            Rect r = new Rect();
            boolean shows = v.getGlobalVisibleRect(r);
            // Whole means the visible part is the full size: a 100 px tall button with 40 px below
            // the screen edge shows 60 px and is not whole.
            boolean whole = shows && r.width() == v.getWidth() && r.height() == v.getHeight();
            // A view in a scroller that is still not whole after scrolling gets neither a fault
            // nor a touch check.
            if (!scrolls && !whole) found.add(name + " is off the screen");
            else if (whole && v.isClickable()) {
                // The touch goes to the middle of the visible part; landing on a clickable child
                // of v is still v's touch.
                View hit = touched(root, r.centerX(), r.centerY());
                if (!within(hit, v)) found.add(name + " is covered by " + hit);
            }
        }
        return found;
    }

    @Test
    public void everyControlOnTheScreensNearTheStartHasASizeAPlaceAndTakesItsTouch() throws Exception {
        Application app = StartCommand.hostReady();
        List<String> found = new ArrayList<>();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next = null;
        // Waits up to 100 rounds of settle, about a minute, for the start screen to start the next
        // activity.
        for (int i = 0; i < 100 && next == null; i++) {
            settle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        found.addAll(faults(main.getWindow().getDecorView(), "home"));

        main.findViewById(R.id.imvMore).performClick();
        settle();
        // The home menu is a PopupWindow, so it is found through the application's shadow and
        // checked from the root of its content view.
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertNotNull("the home menu opens", menu);
        found.addAll(faults(menu.getContentView().getRootView(), "home menu"));
        menu.dismiss();

        main.findViewById(R.id.layoutQR).performClick();
        settle();
        Activity qr = Robolectric.buildActivity(Class.forName(shadowOf(main).getNextStartedActivity().getComponent().getClassName()).asSubclass(Activity.class)).setup().get();
        settle();
        found.addAll(faults(qr.getWindow().getDecorView(), "QR"));

        // the account tab asks for the login; its screen, then the tabs once logged in
        main.findViewById(R.id.layoutTaiKhoan).performClick();
        settle();
        Intent login = shadowOf(main).getNextStartedActivity();
        LoginMainActivity l = Robolectric.buildActivity(LoginMainActivity.class, login).setup().get();
        settle();
        found.addAll(faults(l.getWindow().getDecorView(), "login"));
        ((EditText) l.findViewById(R.id.doanh_nghiep_ed_so_phone)).setText("0901234567");
        l.findViewById(R.id.imv_password).performClick();
        settle();
        // The password sheet is a DialogFragment tagged "input", held by the first fragment of the
        // login screen, and its own dialog window is the one checked.
        Fragment sheet = l.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().findFragmentByTag("input");
        found.addAll(faults(((androidx.fragment.app.DialogFragment) sheet).requireDialog().getWindow().getDecorView(), "password sheet"));
        ((EditText) sheet.requireView().findViewById(R.id.edtPassword)).setText("123456");
        sheet.requireView().findViewById(R.id.tvTiepTuc).performClick();
        // Settles until the login screen finishes, at most 100 rounds.
        for (int i = 0; i < 100 && !l.isFinishing(); i++) settle();
        // Hands the login result back to the home screen, as the return of the activity it started
        // would.
        shadowOf(main).receiveResult(login, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
        settle();
        // The walk ends on home, so home is checked again after the login and the transfer list
        // below belongs to it.
        int[] tabs = {R.id.layoutTaiKhoan, R.id.layoutThongbao, R.id.layoutSaoke, R.id.layoutHome};
        for (int tab : tabs) {
            main.findViewById(tab).performClick();
            settle();
            found.addAll(faults(main.getWindow().getDecorView(), main.getResources().getResourceEntryName(tab)));
        }
        // home's transfer to an account, its tabs over a page that scrolls
        RecyclerView transfers = main.findViewById(R.id.rcvChuyenTien);
        // Only the list rows that are laid out are children, and a row is clicked when its name
        // matches the transfer-to-account title.
        for (int i = 0; i < transfers.getChildCount(); i++) {
            View item = transfers.getChildAt(i);
            if (((TextView) item.findViewById(R.id.tvName)).getText().toString().equals(main.getString(R.string.title_chuyen_tien_tai_khoan))) item.performClick();
        }
        Intent transfer = shadowOf(main).getNextStartedActivity();
        Activity t = Robolectric.buildActivity(Class.forName(transfer.getComponent().getClassName()).asSubclass(Activity.class), transfer).setup().get();
        settle();
        found.addAll(faults(t.getWindow().getDecorView(), "transfer"));
        // Comparing with "" makes a failure print every fault, one per line.
        assertEquals("", String.join("\n", found));
    }
}
