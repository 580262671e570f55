package com.cynelin.vivimass.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.Branch;
import com.cynelin.vivimass.common.Constants;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.ResourceUtils;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.model.AccountInfor;
import com.cynelin.vivimass.model.Bank;
import com.cynelin.vivimass.model.PhanLoai;
import com.cynelin.vivimass.model.Province;
import com.cynelin.vivimass.notification.GMCUtil;
import com.cynelin.vivimass.widget.AlertDialog;
import com.cynelin.vivimass.widget.LoadingScreen;

import java.util.ArrayList;

/**
 * Base of the app's screens: the bundled bank/province/branch lists, the shared preferences, the
 * loading and message dialogs, and the hooks that push messages and SMS codes reach.
 */
public class BaseActivity extends AppCompatActivity {

    /** Filled from the assets banks_goc, provinces, branches1, bank_offline_tdn at start-up. */
    public static ArrayList<Bank> banks = new ArrayList<>();
    public static ArrayList<Province> provinces = new ArrayList<>();
    public static ArrayList<Branch> branches = new ArrayList<>();
    public static ArrayList<Bank> bankOfflineTheDN = new ArrayList<>();
    /** Message categories from quanTriPush/mappingTypeShowVaPhanLoai. */
    public static ArrayList<PhanLoai> listPhanLoai = new ArrayList<>();

    /** Extra of a push broadcast (action GMCUtil.PUSH_CYNELIN_TAG) holding the message content. */
    public static final String PUSH_DATA_TAG = "data";
    /** Extra of a push broadcast holding the text of an SMS/OTP message. */
    public static final String PUSH_TIN_NHAN_TAG = "tinNhan";
    /** A loading screen that stays this long calls actionTimeoutLoadingScreen. */
    public static final int TIME_OUT_LOADING = 60000;

    public String TAG = getClass().getSimpleName();
    public SharedPreferences mPrefs;
    /** Seconds left before an OTP may be asked again. */
    public int TIME_CHANGE = 120;
    /** True while the OTP resend countdown runs. */
    public boolean isRunningTimer = false;
    public MediaPlayer mpError, mpSuccess, mpChamThe;

    private LoadingScreen loadingScreen;
    private AlertDialog alertDialog;
    private final Handler handlerTimeout = new Handler(Looper.getMainLooper());
    private final Runnable runTimeout = new Runnable() {
        @Override
        public void run() {
            if (loadingScreen != null && loadingScreen.isShowing()) {
                actionTimeoutLoadingScreen();
            }
        }
    };

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(PUSH_TIN_NHAN_TAG)) {
                handleTinNhanResponse(intent.getStringExtra(PUSH_TIN_NHAN_TAG));
            } else {
                handlePushResponse(intent.getStringExtra(PUSH_DATA_TAG));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = getSharedPreferences(Constants.SHARE_PREF, Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter(GMCUtil.PUSH_CYNELIN_TAG));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
    }

    @Override
    protected void onDestroy() {
        handlerTimeout.removeCallbacks(runTimeout);
        if (loadingScreen != null && loadingScreen.isShowing()) loadingScreen.dismiss();
        super.onDestroy();
    }

    public void showLoadingScreen() {
        if (isFinishing()) return;
        if (loadingScreen == null) loadingScreen = new LoadingScreen(this);
        if (!loadingScreen.isShowing()) loadingScreen.show();
        handlerTimeout.removeCallbacks(runTimeout);
        handlerTimeout.postDelayed(runTimeout, TIME_OUT_LOADING);
    }

    public void hideLoadingScreen() {
        handlerTimeout.removeCallbacks(runTimeout);
        if (loadingScreen != null && loadingScreen.isShowing()) loadingScreen.dismiss();
    }

    /** Called when a loading screen has shown for TIME_OUT_LOADING ms. */
    public void actionTimeoutLoadingScreen() {
        hideLoadingScreen();
    }

    /** Shows msg in the app's message dialog; the title is not shown by that dialog. */
    public void showAlertDialog(String title, String msg) {
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) return;
        hideAlertDialog();
        alertDialog = new AlertDialog(msg, null);
        alertDialog.show(getSupportFragmentManager(), "AlertDialog");
    }

    public void hideAlertDialog() {
        if (alertDialog != null && alertDialog.isAdded()) alertDialog.dismissAllowingStateLoss();
        alertDialog = null;
    }

    public void showConfirmLoginAlertDialog(Context context, String msg, String posLabel, String negLabel,
                                            DialogInterface.OnClickListener onPos) {
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(posLabel, onPos)
                .setNegativeButton(negLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** Tells the user to start the app again; closing the message finishes the screen. */
    public void showDialogRestart(String msg) {
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) return;
        hideAlertDialog();
        alertDialog = new AlertDialog(msg, new AlertDialog.AlertDialogListener() {
            @Override
            public void onDismiss(boolean isSuccessful) {
                finish();
            }
        });
        alertDialog.show(getSupportFragmentManager(), "AlertDialog");
    }

    public void showToastAlert(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void hideKeyBoard() {
        View view = getCurrentFocus();
        if (view == null) view = getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The text of a server message code (a string resource named after the code), else the code. */
    public String getErrorCodeDescription(String code) {
        return ResourceUtils.getErrDescription(code, this);
    }

    /** Per-transaction limit of the PKI (level 5) method of the logged-in wallet, 0 if none. */
    public double getHanMucGiaoDichPKI() {
        return getHanMucTheoLevel(5);
    }

    /** Per-transaction limit of the fingerprint/SMS (level 1) method of the logged-in wallet, 0 if none. */
    public double getHanMucGiaoDichVanTay() {
        return getHanMucTheoLevel(1);
    }

    private double getHanMucTheoLevel(int level) {
        AccountInfor acc = DataFinal.accountInfor;
        if (acc == null || acc.hanMucViDienTuCynelin == null || acc.hanMucViDienTuCynelin.dsHanMuc == null) {
            return 0;
        }
        for (AccountInfor.HanMucXacThuc item : acc.hanMucViDienTuCynelin.dsHanMuc) {
            if (item.level == level) return item.amountTime;
        }
        return 0;
    }

    /** A server error message object; screens that handle errors themselves override this. */
    public void handleMessErr(Object object) {
        hideLoadingScreen();
    }

    /** A push message for this screen arrived (the bill look-up result etc.). */
    public void handlePushResponse(String data) {
        VMLog.d(TAG, "handlePushResponse : " + data);
    }

    /** An SMS/OTP text arrived. */
    public void handleTinNhanResponse(String smsText) {
        VMLog.d(TAG, "handleTinNhanResponse");
    }
}
