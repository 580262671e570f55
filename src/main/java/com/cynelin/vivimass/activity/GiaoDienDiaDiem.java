package com.cynelin.vivimass.activity;

import com.cynelin.vivimass.base.BaseActivity;

/**
 * Holds only two tag constants, each equal to its own name.
 */
public class GiaoDienDiaDiem extends BaseActivity {

    public static final String TRANSFER_MONEY_CMND_TAG = "TRANSFER_MONEY_CMND_TAG";
    public static final String TRANSFER_MONEY_ATM_TAG = "TRANSFER_MONEY_ATM_TAG";
}
