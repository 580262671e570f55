/*
 * Shows a card-payment page that arrives as an HTML string in the intent extra DATA_TAG, rendered
 * in a WebView with JavaScript enabled; tapping the action-bar layout finishes the screen.
 */
package com.cynelin.vivimass.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;

public class GiaoDienThanhToanTheATMQRYte2 extends BaseActivity {

    public static final int NAPAS_REQUEST_CODE = 12012;

    public static final String ORDER_ID_TAG = "datahtml";

    public static final String DATA_TAG = "datahtml";


    /** Shows the NAPAS card-payment page handed over as HTML under DATA_TAG. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.giao_dien_chi_tiet_doi_soat_napas);
        ((TextView) findViewById(R.id.thanh_toan_internet_tv_title)).setText(getString(R.string.title_thanh_toan_the_atm));
        findViewById(R.id.thanh_toan_dien_thoai_rl_actionbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String html = getIntent().getStringExtra(DATA_TAG);
        WebView wvContent = findViewById(R.id.wvContent);
        wvContent.getSettings().setJavaScriptEnabled(true);
        // A null base URL loads the markup without an origin for relative links, and a missing
        // extra becomes an empty string, so the WebView shows a blank page.
        wvContent.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "UTF-8", null);
    }
}
