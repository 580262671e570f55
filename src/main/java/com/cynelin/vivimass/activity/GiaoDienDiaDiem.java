package com.cynelin.vivimass.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;

/**
 * Two tag constants, each equal to its own name. The screen shows where the ATMs of the chosen
 * bank are: the extra TRANSFER_MONEY_ATM_TAG names the bank (the tag's own value means any bank),
 * and the places are shown by the device's map application as a search around the user.
 */
public class GiaoDienDiaDiem extends BaseActivity {

    public static final String TRANSFER_MONEY_CMND_TAG = "TRANSFER_MONEY_CMND_TAG";
    public static final String TRANSFER_MONEY_ATM_TAG = "TRANSFER_MONEY_ATM_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String nganHang = getIntent().getStringExtra(TRANSFER_MONEY_ATM_TAG);
        String timKiem = "ATM";
        if (nganHang != null && !nganHang.equals(TRANSFER_MONEY_ATM_TAG)) {
            timKiem += " " + nganHang;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(timKiem))));
            finish();
        } catch (ActivityNotFoundException e) {
            showDialogRestart(getString(R.string.khong_tim_thay_ban_do));
        }
    }
}
