/*
 * Custom view that shows a six-digit one-time code and a countdown to the next 30-second window.
 * The code comes from GenOtp, seeded either by the six-character PIN typed into edtPin or by the
 * fingerprint seed. A Handler-driven RunnableEx re-posts itself every 1000 ms while attached and
 * regenerates the code when a new window begins. bFingerPrint selects the seed source for those
 * refreshes. Option and fingerprint taps are forwarded to a DisplaySoftTokenListener, which must
 * be set before the user taps.
 */
package com.cynelin.vivimass.token;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.TienIch;
import com.cynelin.vivimass.common.VMLog;

import java.util.Date;

public class PVCOMBANKDisplayNumberSoftTokenViewer extends RelativeLayout {

    private String TAG = "PVCOMBANKDisplayNumberSoftTokenViewer";
    private TextView tvAcc, tvToken, tvRemainingTime, btnQuenMatKhau;
    private EditText edtPin;
    private ImageView btnVanTay;

    private Context context;

    /**
     * A null handler stops the ticking: run() only works and re-posts while this is non-null.
     */
    private Handler handler = null;
    /**
     * True after a fingerprint code was generated, so ticks keep refreshing from the fingerprint
     * seed even without a six-character PIN; generateNewOtp sets it back to false.
     */
    private boolean bFingerPrint = false;

    /**
     * runonce refreshes the countdown and code once without scheduling; run does the same and then
     * re-posts itself.
     */
    public interface RunnableEx extends Runnable {
        void runonce();
    }
    private RunnableEx runableUpdate = null;

    DisplaySoftTokenListener displaySoftTokenListener;

    public interface DisplaySoftTokenListener {
        void selectOption();
        void clickVanTay();
    }

    public void setDisplaySoftTokenListener(DisplaySoftTokenListener displaySoftTokenListener) {
        this.displaySoftTokenListener = displaySoftTokenListener;
    }

    public PVCOMBANKDisplayNumberSoftTokenViewer(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public PVCOMBANKDisplayNumberSoftTokenViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public PVCOMBANKDisplayNumberSoftTokenViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public void init() {
        inflate(context, R.layout.pvcombank_display_number_soft_token_viewer, this);
        tvAcc = (TextView) findViewById(R.id.tvAcc);
        tvToken = (TextView) findViewById(R.id.tvToken);
        tvRemainingTime = (TextView) findViewById(R.id.tvRemainingTime);
        edtPin = (EditText) findViewById(R.id.edtPin);


        ManageSeed.getAccount(context);

        edtPin.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Detaching the watcher while it works keeps any text change made here from
                // re-entering afterTextChanged; it is re-added at the end.
                edtPin.removeTextChangedListener(this);

                int len = edtPin.getText().length();
                // A full six-character PIN shows its code at once, then runonce fills in the
                // countdown without posting an extra tick.
                if (len == 6) {
                    generateNewOtp();
                    if (runableUpdate == null) initTimer();
                    runableUpdate.runonce();
                } else {
                    // Any other length blanks the countdown and shows the placeholder code.
                    tvRemainingTime.setText("");
                    tvToken.setText("000 000");
                }

                edtPin.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        btnQuenMatKhau = (TextView) findViewById(R.id.btnQuenMatKhau);
        btnQuenMatKhau.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                displaySoftTokenListener.selectOption();
            }
        });

        // Wraps the existing label text in an underline tag so it looks like a link.
        String underline = String.format("<u>%s</u>", btnQuenMatKhau.getText().toString());
        btnQuenMatKhau.setText(Html.fromHtml(underline));
        // Register Van Tay
        initVanTay();

    }

    /*
    ***************************************************************************
    * Init Van Tay
    ***************************************************************************
     */
    void initVanTay() {
        // Register Van Tay
        btnVanTay = (ImageView) findViewById(R.id.pvcombank_token_view_btn_vantay);
        // The fingerprint button is shown only on API 23 or later and only when both TienIch
        // checks pass; otherwise it is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            VMLog.d("devtag","sdk >=M");
            if (!TienIch.checkHoTroVanTay(context) || !TienIch.checkDangKyVanTay(context)) {
                btnVanTay.setVisibility(GONE);
            } else {
                btnVanTay.setVisibility(VISIBLE);
            }
        } else {
            btnVanTay.setVisibility(GONE);
        }
        btnVanTay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displaySoftTokenListener.clickVanTay();
            }
        });
    }

    /**
     * Creates the handler and runnable only if they are missing, so repeated calls keep the same
     * instances.
     */
    private void initTimer() {
            VMLog.e(TAG, "initTimer : ==============> START");
            if (handler == null) handler = new Handler();
            if (runableUpdate == null) {
                runableUpdate = new RunnableEx() {
                    @Override
                    public void runonce() {
                        main();
                    }

                    void main() {
                        String pin = edtPin.getText().toString();

                        // Ticks do nothing unless a code source exists: fingerprint mode or a
                        // six-character PIN.
                        if (bFingerPrint || (pin != null && pin.length() == 6)) {
                            Date d = new Date();
                            long sec = d.getTime() / 1000;

                            final long maxTime = 30;
                            // Gives a value from 1 to 30. For example, when sec % 30 is 0 it gives
                            // 30, which starts a new window; when sec % 30 is 29 it gives 1.
                            long remainingTime = maxTime - sec % maxTime;

                            setRemainingTime(remainingTime);

                            // a new 30-second window has started
                            if (remainingTime == maxTime) {

                                // Regenerates from the same source that produced the current code.
                                if (bFingerPrint == false)
                                    generateNewOtp();
                                else
                                    generateNewOtpFingerPrint();
                            }
                        }
                    }

                    @Override
                    public void run() {
                        if (handler != null) {
                            main();

                            long delay = 1000;
                            // Posts the runableUpdate field, not this, so replacing the field
                            // changes which runnable the next tick runs.
                            handler.postDelayed(runableUpdate, delay);
                        }
                    }
                };
            }
    }

    /**
     * Clearing both lets the next attach build a fresh handler and runnable; a tick already queued
     * sees the null handler and does not re-post.
     */
    public void destroy() {
        if (handler != null)
            handler = null;
        if (runableUpdate != null)
            runableUpdate = null;
    }

    /**
     * Runs the first tick immediately, and that tick schedules the following ones.
     */
    private void startTimer() {
        if (runableUpdate == null) {
            initTimer();
        }
        runableUpdate.run();
    }

    /**
     * Only clears the handler, so the pending tick runs its check and stops re-posting.
     */
    public void stopTimer() {
        handler = null;
    }

    void setRemainingTime(long remainingTime) {
        String s = Long.toString(remainingTime);
        // Puts the seconds in white between the two grey label strings.
        String str = String.format("<font color=\"#cfcfcf\">%s</font> <font color=\"#ffffff\">%s</font> <font color=\"#cfcfcf\">%s</font>",
                context.getString(R.string.remaining_time1),
                s,
                context.getString(R.string.remaining_time2)
        );
        tvRemainingTime.setText(Html.fromHtml(str));
    }

    /**
     * Generate new OTP from the PIN
     */
    void generateNewOtp() {
        // Switches timer refreshes back to the PIN seed.
        bFingerPrint = false;
        String seed = GenOtp.getSeed(edtPin.getText().toString(), context);
        String otp = GenOtp.getOTP("", seed); // get otp with seed

        String otp2 = String.format("000 000");
        // An empty OTP keeps the placeholder; otherwise the first six characters are split three
        // and three, so a non-empty OTP must have at least six characters.
        if (otp.length() != 0)
            otp2 = String.format("%s %s", otp.substring(0, 3), otp.substring(3, 6));
        tvToken.setText(otp2);
    }

    /**
     * Generate new OTP from the fingerprint seed
     */
    void generateNewOtpFingerPrint() {

        bFingerPrint = true;
        String seed = GenOtp.getSeedFP(context);
        String otp = GenOtp.getOTP("", seed); // get otp with seed

        String otp2 = String.format("000 000");
        if (otp.length() != 0)
            otp2 = String.format("%s %s", otp.substring(0, 3), otp.substring(3, 6));
        VMLog.e(TAG, "generateNewOtpFingerPrint : otp2 : ====> generated");
        tvToken.setText(otp2);

        // Replaces the runnable; a tick already queued posts this new instance next, because run
        // re-reads the field.
        runableUpdate = null;
        initTimer();
        // Updates the countdown right away instead of waiting for the next tick.
        setRemainingTime(30 - (new Date().getTime() / 1000) % 30);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts ticking once the view is on screen.
        startTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops ticking when the view leaves the window.
        destroy();
    }

}
