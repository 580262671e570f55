package com.cynelin.vivimass;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.cynelin.vivimass.activity.LoginMainActivity;
import com.cynelin.vivimass.activity.MainActivity;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.notification.PushNotificationService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.wallet.WalletServer;

/**
 * The start command (README): plays the host's part only. It starts the wallet-server stand-in, launches the
 * launcher intent of the app's manifest, grants what the app asks, runs the main looper until MainActivity shows,
 * switches the tabs (logging in on the login screen with the stand-in's wallet 0901234567 / 123456 when a tab
 * asks for it), looks up an electricity bill from home and hands the stand-in's pushes to the app as Firebase would,
 * saves a PNG of each screen under target/screens/ and prints the activities and fragments reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "vi") // a phone set to Vietnamese, the app's own language
public class StartCommand {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app's network callbacks (OkHttp threads posting to the main looper) arrive. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle(10);
        }
    }

    /** As settle(), without moving the clock (the bill screen's empty ViewFlipper would flip, which Robolectric's shadow divides by zero). */
    private static void pump() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bm = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder frags = new StringBuilder();
        if (a instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                frags.append(' ').append(f.getClass().getSimpleName());
            }
        }
        System.out.println("reached " + a.getClass().getSimpleName() + " [" + frags.toString().trim() + "] -> target/screens/" + name + ".png");
    }

    /** Firebase's part: the pushes the stand-in keeps for a wallet reach the app's messaging service on this device. */
    public static void deliverPushes(String walletId) {
        for (String message : WalletServer.takePushes(walletId)) {
            RemoteMessage push = new RemoteMessage.Builder(walletId + "@fcm.googleapis.com").addData("data", message).build();
            Robolectric.buildService(PushNotificationService.class).create().get().onMessageReceived(push);
        }
    }

    /** The host's part before the app starts: the wallet server's stand-in, the permissions the app asks for, a network that is up. */
    static Application hostReady() throws Exception {
        WalletServer.startForTests();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getNetworkCapabilities(cm.getActiveNetwork()) == null)
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        return app;
    }

    @Test
    public void run() throws Exception {
        Application app = hostReady();
        // the network is up: Android keeps this broadcast for each receiver registered later (MainActivity's downloads the face model)
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shot(splash, "0_splash");
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            idle(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = mc.get();
        settle();
        shot(main, "1_home");

        int[] tabs = {R.id.layoutThongbao, R.id.layoutSaoke, R.id.layoutTaiKhoan, R.id.layoutHome};
        String[] names = {"2_notifications", "3_statement", "4_account", "5_home"};
        for (int t = 0; t < tabs.length; t++) {
            main.findViewById(tabs[t]).performClick();
            settle();
            Intent login = shadowOf(main).getNextStartedActivity();
            if (login != null && LoginMainActivity.class.getName().equals(login.getComponent().getClassName())) {
                ActivityController<LoginMainActivity> lc = Robolectric.buildActivity(LoginMainActivity.class, login).setup();
                LoginMainActivity l = lc.get();
                shot(l, "login");
                ((EditText) l.findViewById(R.id.doanh_nghiep_ed_so_phone)).setText("0901234567");
                l.findViewById(R.id.imv_password).performClick();
                idle(10);
                Fragment sheet = l.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().findFragmentByTag("input");
                ((EditText) sheet.requireView().findViewById(R.id.edtPassword)).setText("123456");
                sheet.requireView().findViewById(R.id.tvTiepTuc).performClick();
                for (int i = 0; i < 100 && !l.isFinishing(); i++) settle();
                shadowOf(main).receiveResult(login, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
                settle();
            }
            shot(main, names[t]);
        }

        // home "Điện" while logged in: the look-up's result comes as a push
        RecyclerView pay = main.findViewById(R.id.rcvThanhToan);
        pay.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        pay.layout(0, 0, 1080, pay.getMeasuredHeight());
        for (int i = 0; i < pay.getAdapter().getItemCount(); i++) {
            View item = pay.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) item.findViewById(R.id.tvName)).getText().toString().equals(main.getString(R.string.financer_viewer_electricity))) item.performClick();
        }
        Intent bill = shadowOf(main).getNextStartedActivity();
        Activity b = Robolectric.buildActivity(Class.forName(bill.getComponent().getClassName()).asSubclass(Activity.class), bill).setup().get();
        pump();
        ((EditText) b.findViewById(R.id.thanh_toan_dien_ed_phone)).setText("PE01000000001");
        b.findViewById(R.id.thanh_toan_dien_btn_tra_cuu).performClick();
        pump();
        shot(b, "6_bill_lookup");
        deliverPushes(DataFinal.accountInfor.id);
        pump();
        shot(b, "7_bill_after_push");
    }
}
