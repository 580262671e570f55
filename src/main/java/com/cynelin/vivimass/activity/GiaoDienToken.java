/*
 * Token screen that hosts a PVComBankTokenView over a wallpaper and feeds it codes read from SMS.
 * onCreate picks the wallpaper, attaches the view with back and intro callbacks, starts the SMS
 * User Consent API and registers a receiver for its broadcast. On a SUCCESS broadcast the receiver
 * launches the consent intent with request code 2; onActivityResult then pulls the message text,
 * and sendParseOneTimeCode passes the part after "bao " to the view. handleTinNhanResponse is a
 * separate path that passes the first six characters of a message to setSMS.
 */
package com.cynelin.vivimass.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.cynelin.vivimass.R;
import com.cynelin.vivimass.base.BaseActivity;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.dialog.DialogGioiThieu;
import com.cynelin.vivimass.token.PVComBankTokenView;

public class GiaoDienToken extends BaseActivity {
    PVComBankTokenView homeTokenViewer;
    private ImageView imvHinhNen;
    /**
     * Must equal the literal 2 passed to startActivityForResult in the receiver, or
     * onActivityResult ignores the consent result.
     */
    private static final int SMS_CONSENT_REQUEST = 2;

    private BroadcastReceiver smsVerificationReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_token);
        imvHinhNen  = (ImageView) findViewById(R.id.imv_hinhnen);

        // An empty preference falls back to the bundled bg_home drawable; otherwise the stored
        // string is given to Glide as the image source.
        String hinhnenmuc = mPrefs.getString(ListHinhNenActivity.Companion.getHINH_NEN_MUC(), "");
        if (hinhnenmuc.isEmpty()) {
            Glide.with(this).load(R.drawable.bg_home).into(imvHinhNen);
        } else  {
            Glide.with(this).load(hinhnenmuc).into(imvHinhNen);
        }
        RelativeLayout relativeLayout= (RelativeLayout)findViewById(R.id.giao_dien_token_rl_main);

        if(homeTokenViewer==null) {
            homeTokenViewer = new PVComBankTokenView(this);
            homeTokenViewer.setListener(new PVComBankTokenView.PVComBankTokenViewListener() {
                @Override
                public void suKienBamNutBack() {
                    finish();
                }

                @Override
                public void suKienGioiThieu() {
                    DialogGioiThieu dialog = new DialogGioiThieu(new DialogGioiThieu.DialogGioiThieuListener() {
                        @Override
                        public void clickOnWebViewListener(int position) {

                        }
                    }, "gioithieu/hd_phone_token");
                    dialog.show(getSupportFragmentManager(), "gt");
                }
            });
        }
        relativeLayout.addView(homeTokenViewer);
        SmsRetrieverClient client = SmsRetriever.getClient(this);
        // A null sender number lets the consent prompt match a message from any sender.
        client.startSmsUserConsent(null);
        smsReceiver();
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // SmsRetriever.SEND_PERMISSION limits delivery to broadcasters holding that permission;
        // smsReceiver must run first so the receiver field is set here.
        registerReceiver(smsVerificationReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
    }

    private void smsReceiver() {
        smsVerificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                    // Only SUCCESS is handled; other status codes, such as a timeout, do nothing.
                    switch (status.getStatusCode()) {
                        case CommonStatusCodes.SUCCESS:
                            // Get consent intent
                            Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                            try {
                                // Start activity to show consent dialog to user
                                startActivityForResult(consentIntent, 2);
                            } catch (ActivityNotFoundException e) {
                            }
                            break;
                    }
                }
            }
        };
    }

    @Override
    public void handleTinNhanResponse(String messageOTP) {
        super.handleTinNhanResponse(messageOTP);
        VMLog.d( "giaodientoekn","handleTinNhanResponse : " + messageOTP);
        if(homeTokenViewer != null){
            // Expects at least six characters; substring throws for a shorter message.
            homeTokenViewer.setSMS(messageOTP.substring(0,6).trim());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == SMS_CONSENT_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Get SMS message content
                String message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                // Extract one-time code from the message and complete verification
                sendParseOneTimeCode(message);
            }
        }
    }

    private void sendParseOneTimeCode(String message) {
        // The text between the first "bao " and any later "bao " becomes the code, e.g. "xxx bao
        // 123456" gives "123456"; a message without "bao " is ignored.
        String[] a = message.split("bao ");
        if (a.length < 2) {
            return;
        }
        String code = a[1];
        if (code != null) {
            homeTokenViewer.setEdtCodeActive(code);
        }
    }

}
