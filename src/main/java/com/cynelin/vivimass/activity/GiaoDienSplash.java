/*
 * Startup screen that makes sure the storage-write and camera permissions are granted, then
 * prepares process-wide state before opening MainActivity. When onCreate finds every permission
 * already granted it calls afterCheckPermission directly; otherwise it requests the missing ones
 * and afterCheckPermission runs from onRequestPermissionsResult instead. afterCheckPermission asks
 * for the FCM token asynchronously and sets GMCUtil and TienIch static values. It also starts the
 * advertising-info download in getTTQC, appends bank, province and branch data parsed from bundled
 * asset JSON, and schedules the switch to MainActivity after 2000 ms.
 */
package com.cynelin.vivimass.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.Branch;
import com.cynelin.vivimass.common.DataFinal;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.UserInfor;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.model.Bank;
import com.cynelin.vivimass.model.ObjectThongTinQuangCao;
import com.cynelin.vivimass.model.Province;
import com.cynelin.vivimass.network.NetworkRequest;
import com.cynelin.vivimass.network.NetworkRequestListener;
import com.cynelin.vivimass.notification.GMCUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GiaoDienSplash extends BaseActivity {

    /**
     * Checked one by one in checkPermissions; only the entries not yet granted are requested, all
     * in a single call.
     */
    String[] permissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, which
     * also accepts code 1.
     */
    public static final  int MULTIPLE_PERMISSIONS = 107;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VMLog.d("hungkm", "login type1: "+UserInfor.getCynelinLoginType(this));

        setContentView(R.layout.giao_dien_splash_activity);

        // A false result means a permission dialog is now open, so setup waits for
        // onRequestPermissionsResult.
        if (checkPermissions()) {
            afterCheckPermission();
        }
    }

    private void afterCheckPermission() {
        try
        {
            // The token arrives on a later callback; until then GMCUtil.firebaseToken keeps its
            // previous value, and a failed or null result leaves it untouched.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // Get new FCM registration token
                            if(task.isSuccessful() && task.getResult() != null) {
                                String token = task.getResult();
                                GMCUtil.firebaseToken = token;
                                VMLog.d("hungkm", "Refreshed token: " + GMCUtil.firebaseToken);
                            }
                        }
                    });

        }
        catch (Exception e)
        {
            VMLog.e(TAG,"onCreate : e : " + e.getMessage());
        }
        GMCUtil.APP_ID = 5;
        GMCUtil.PUSH_CYNELIN_TAG = "PUSH_VI_CYNELIN_TAG";

        // Skips the network call when the advertising info is already cached in DataFinal.
        getTTQC();
        // Each stored value replaces the TienIch value only when it is non-null and non-empty, so
        // an empty preference keeps whatever TienIch already holds.
        if (UserInfor.getMaPrefix(this) != null && !UserInfor.getMaPrefix(this).isEmpty()) {
            TienIch.prefix = UserInfor.getMaPrefix(this);
        }
        if (UserInfor.getMakeyDes(this, "deskey1") != null && !UserInfor.getMakeyDes(this, "deskey1").isEmpty()) {
            TienIch.key1 = UserInfor.getMakeyDes(this, "deskey1");
        }
        if (UserInfor.getMakeyDes(this, "deskey2") != null && !UserInfor.getMakeyDes(this, "deskey2").isEmpty()) {
            TienIch.key2 = UserInfor.getMakeyDes(this, "deskey2");
        }
        if (UserInfor.getMakeyDes(this, "deskey3") != null && !UserInfor.getMakeyDes(this, "deskey3").isEmpty()) {
            TienIch.key3 = UserInfor.getMakeyDes(this, "deskey3");
        }
        // Each asset holds JSON shaped like the inner holder classes, e.g. an object with a
        // "banks" array for Banks; the parsed items are appended to the lists with addAll rather
        // than replacing their contents.
        String banksJsonTam = TienIch.stringFromInputStream(TienIch.openAssetFile(this, "banks_goc"));
        Banks banksTam = new Gson().fromJson(banksJsonTam, Banks.class);
        banks.addAll(banksTam.banks);

        String provincesJson = TienIch.stringFromInputStream(TienIch.openAssetFile(this, "provinces"));
        Provinces ps = new Gson().fromJson(provincesJson, Provinces.class);
        provinces.addAll(ps.provinces);

        String branchesJson = TienIch.stringFromInputStream(TienIch.openAssetFile(this, "branches1"));
        Branches bs = new Gson().fromJson(branchesJson, Branches.class);
        branches.addAll(bs.branches);

        String bankOfflineTheDNTam = TienIch.stringFromInputStream(TienIch.openAssetFile(this, "bank_offline_tdn"));
        // bank_offline_tdn is a bare JSON array, so a TypeToken for List<Bank> is used instead of
        // a holder class.
        Type listType2 = new TypeToken<List<Bank>>() { }.getType();
        bankOfflineTheDN.addAll(new Gson().fromJson(bankOfflineTheDNTam, listType2));
        VMLog.d("hungkm", "bankOfflineTheDN: "+bankOfflineTheDN);

        // Everything above runs synchronously on the calling thread before the 2000 ms delay
        // starts.
        chuyenGiaoDienChinh(2000);
    }

    /**
     * Builds the list of permissions whose checkSelfPermission result is not PERMISSION_GRANTED.
     * Returns true when that list is empty; otherwise it asks for exactly those entries and
     * returns false, e.g. with only CAMERA missing the request contains just CAMERA.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p:permissions) {
            result = ContextCompat.checkSelfPermission(this,p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        VMLog.d("hungkm","listPermissionsNeeded: "+listPermissionsNeeded);
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),MULTIPLE_PERMISSIONS );
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        VMLog.d("hungkm","requestCode: "+requestCode);
        VMLog.d("hungkm","permissionsList: "+permissions);
        VMLog.d("hungkm","grantResults: "+grantResults);

        switch (requestCode) {
            case 1:
            case MULTIPLE_PERMISSIONS: {
                // Setup runs only when grantResults is non-empty; an empty array returns without
                // continuing, leaving the splash screen as it is.
                if (grantResults.length > 0) {
                    String permissionsDenied = "";
                    for (String per : permissions) {
                        if(grantResults[0] == PackageManager.PERMISSION_DENIED){
                            permissionsDenied += "\n" + per;
                        }
                    }
                    VMLog.d("hungkm","permissionsDenied: "+permissionsDenied);
                    // Setup continues once the result arrives, even if something was denied; the
                    // screen does not ask again.
                    afterCheckPermission();
                }
                return;
            }
        }
    }

    /**
     * Gson target for the provinces asset: a JSON object whose "provinces" field is an array of
     * Province.
     */
    public class Provinces {
        List<Province> provinces;
    }

    public class Branches {
        List<Branch> branches;
    }

    public class Banks {
        List<Bank> banks;
    }

    public void getTTQC() {
        // Fetched at most once per process when the response parses; on a parse exception the
        // catch leaves thongTinQuangCao null, so the next call to getTTQC tries again.
        if ( DataFinal.thongTinQuangCao == null) {
            boolean isMobile = TienIch.checkWifiOnAndConnected(this);
            isMobile = !isMobile & TienIch.isNetworkConnected(this);
            String url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/managerImage/searchImage" + "?type=-1&offset=0&limit=1000&VMApp=1&appId=5&q=2";
            if (isMobile) {
                url = NetworkRequest.INSTANCE.getURL_ROOT_TAI_CHINH() + "vmbank/services/managerImage/searchImage" + "?type=-1&offset=0&limit=1000&VMApp=1&appId=5&q=2";
            }

            // startRequest, finishRequest and onError are empty, so the download shows no loading
            // indicator and its errors produce no message.
            NetworkRequest.INSTANCE.callGetRequest(this, url, new NetworkRequestListener() {

                @Override
                public void startRequest() {

                }

                @Override
                public void finishRequest() {

                }

                @Override
                public void onSuccess(String data) {
                    try {
                        DataFinal.thongTinQuangCao = new Gson().fromJson(data, ObjectThongTinQuangCao.class);
                        VMLog.d(TAG, "getTTQC : " + DataFinal.thongTinQuangCao.toString());
                    }
                    catch (Exception ex){

                    }
                }

                @Override
                public void onError(String error) {

                }
            });
        }
    }

    /**
     * Posts to a Handler on the calling thread's looper; after time ms it opens MainActivity,
     * registers this device's id through GMCUtil.addDeviceId, and finishes the splash so Back does
     * not return to it.
     */
    private void chuyenGiaoDienChinh(int time){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent myIntent = new Intent(getApplicationContext(),
                        MainActivity.class);
                startActivity(myIntent);
                GMCUtil.addDeviceId(GiaoDienSplash.this, GMCUtil.getDeviceId(GiaoDienSplash.this));
                finish();
            }
        }, time);

    }

}
