package com.cynelin.vivimass.activity;

import com.cynelin.vivimass.base.BaseActivity;

public class GiaoDienThanhToanTheATMQRYte2 extends BaseActivity {

    public static final int NAPAS_REQUEST_CODE = 12012;

    /**
     * Same key as DATA_TAG; extras stored under either name overwrite each other.
     */
    public static final String ORDER_ID_TAG = "datahtml";

    public static final String DATA_TAG = "datahtml";

}
