/*
 * Provides a panel with a text field and a button that turns the entered value into a one-time
 * code and hands it to a registered listener. The constructors only read optional size and margin
 * attributes, and inits must then be called to set the context, inflate the layout, bind the
 * views, wire the button and Enter key, and apply the input type and sizes. A button click or
 * Enter press runs checkInputPVCOMBank, which needs automatic time and a non-empty entry that
 * GenOtp.getSeed accepts. If GenOtp.getSeedFP then returns a non-empty value, the listener gets
 * the code from getTokenPVCOMBANK and the field is cleared; otherwise a dialog offers to open
 * GiaoDienToken. The fields context and typeToken are shared state: context is set only by inits,
 * and typeToken is set by either refreshTokenType overload.
 */
package com.cynelin.vivimass.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.provider.Settings;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.activity.GiaoDienToken;
import com.cynelin.vivimass.common.Animation;
import com.cynelin.vivimass.common.CommonToken;
import com.cynelin.vivimass.common.VMLog;
import com.cynelin.vivimass.token.GenOtp;
import com.cynelin.vivimass.token.ManageSeed;

public class TokenPanel extends RelativeLayout {
    private String TAG = "TokenPanel";
    /**
     * A value of -1 means the attribute was not given, and reloadView skips any dimension that is
     * still -1.
     */
    public int textSize = -1;
    public int marginVertical = -1, marginHorizontal = -1;
    public boolean isBold = true;
    public TextView buttonToken;
    public EditTextEx token;
    /**
     * Assigned only in inits, because the constructors never set it. Any method that reads it,
     * such as refreshTokenType(), the dialogs, the keyboard call and the checks, must run after
     * inits.
     */
    Context context;
    /**
     * Set by the refreshTokenType overloads. Types 0 and 1 get numeric input. In checkInput, 0 is
     * rejected as no token, 1 is a hard token whose text is used as-is, and 3 with a soft token
     * must have a stored seed.
     */
    int typeToken;

    public TokenPanel(Context context) {
        super(context);
        // Attribute reading is skipped in the layout editor preview.
        if (!isInEditMode()) {
            init(null);
        }
    }

    public TokenPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    public TokenPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(attrs);
        }
    }

    private void init(AttributeSet attrs) {

        // Passing a null attrs from the one-argument constructor gives an array with no indices,
        // so every field keeps its -1 default.
        TypedArray a = getContext()
                .obtainStyledAttributes(attrs, R.styleable.TokenPanel);

        final int count = a.getIndexCount();
        // Only attributes actually present in XML are visited, so the -1 fallback passed to
        // getDimensionPixelSize is rarely used.
        for (int i = 0; i < count; ++i) {
            int index = a.getIndex(i);
            // styleable indices: 0 = horizontal margin, 1 = vertical margin, 2 = text size
            if (index == 2) {
                this.textSize = a.getDimensionPixelSize(
                        2,
                        -1);


            } else if (index == 0) {
                this.marginHorizontal = a.getDimensionPixelSize(
                        0, -1);
            } else if (index == 1) {
                this.marginVertical = a.getDimensionPixelSize(
                        1, -1);
            }
        }
        // The TypedArray must be recycled after reading; no value may be read from it after this
        // call.
        a.recycle();
    }

    /**
     * Only one listener is held, and a later call replaces it. When it is null, a valid click
     * still clears the field but the generated code is dropped.
     */
    TokenPanelListener listener;
    TokenPanelOnTouchListener onTouchListener;

    public void onButtonClicked(TokenPanelListener listener) {
        this.listener = listener;
    }

    public void onButtonTouchListener(TokenPanelOnTouchListener listener) {
        this.onTouchListener = listener;
    }

    boolean isRequired = true;

    /**
     * Passing false hides the field and makes checkInput return true at once. The call needs inits
     * first, because token is null until then.
     */
    public void setRequired(boolean isrRequired) {
        this.isRequired = isrRequired;
        if (!isrRequired) {
            token.setVisibility(GONE);
        }
    }

    public void refreshTokenType(int type) {
        this.typeToken = type;
        // Types 0 and 1 get a numeric keyboard; any other type gets masked text input.
        if (this.typeToken == 1 || this.typeToken == 0) {
            token.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            token.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_CLASS_TEXT);
        }
        buttonToken.setText(R.string.done);
    }

    public void showKeyBoardTOken() {
        // Focus is requested first so that the soft keyboard attaches to the token field instead
        // of whatever view was focused.
        this.token.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.token,
                InputMethodManager.SHOW_IMPLICIT);
    }


    public void refreshTokenType() {
        // Same as refreshTokenType(int), but the type comes from CommonToken, which is why this
        // overload needs the context from inits.
        this.typeToken = CommonToken.getTokenType(context);
        if (this.typeToken == 1 || this.typeToken == 0) {
            token.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            token.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_CLASS_TEXT);
        }
        buttonToken.setText(R.string.done);
    }

    /**
     * Shows a single-button dialog. The optional listener gets onDismiss(true) only when that
     * button is pressed; a back press closes the dialog without calling it.
     */
    void showAlertSuccess(String message, final AlertDialog.AlertDialogListener listener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(
                context.getString(R.string.neutral_button_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        if (listener != null)
                            listener.onDismiss(true);
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private boolean checkInput() {
        if (!this.isRequired)
            return true;
        // The clock check runs before everything else. On a device with manual time, only this
        // dialog appears, even if other input is also wrong.
        boolean isGoodTime = CommonToken.isAutoTimeZone(this.context);
        if (!isGoodTime) {
            showAlertSuccess(this.context.getString(R.string.timeZone_not_automatic), new AlertDialog.AlertDialogListener() {
                @Override
                public void onDismiss(boolean status) {
                    // After the dialog, automatic time is switched on where possible. If that
                    // fails, the user is sent to the system date settings to change it by hand.
                    boolean isUpdateCilik = CommonToken.setUpAutoTime(true, context);
                    if (isUpdateCilik) {
                        Toast.makeText(context.getApplicationContext(), R.string.timeZone_not_automatic_setting_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context.getApplicationContext(), R.string.timeZone_not_automatic_setting_fail, Toast.LENGTH_SHORT).show();
                        context.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                    }
                }
            });
            return false;
        }
        if (!CommonToken.isHasSoftToken(context) && !CommonToken.isHasHardToken(context)) {
            showAlertSuccess(this.context.getString(R.string.none_token), null);
            return false;
        }
        // A type-3 soft token still needs a stored seed, and an empty one is reported as
        // registered on another phone.
        if (typeToken == 3 && CommonToken.isHasSoftToken(context)) {
            String seed = ManageSeed.getSeedStarFromText(context);
            if (seed == null || seed.length() == 0) {
                showAlertSuccess(this.context.getString(R.string.softToken_has_register_other_phone), null);
                return false;
            }
        }
        if (typeToken == 1 && !CommonToken.isHasHardToken(context)) {
            showAlertSuccess(this.context.getString(R.string.not_have_hardtoken), null);
            return false;
        }
        if (typeToken == 0) {
            Animation.shake(context, token);
            Animation.shake(context, this.buttonToken);
            showAlertSuccess(this.context.getString(R.string.none_token), null);
            return false;
        }
        // Checks are applied in order and the first failure stops the rest. For example, type 2
        // with a soft token and the text "1234" passes every check and returns true.
        if (typeToken == 1) {
            if (this.token.getText().toString().length() == 0) {
                Animation.shake(context, token);
                this.token.setError(this.context.getString(R.string.token_empty));
                return false;
            }
        } else {
            if (this.token.getText().toString().length() == 0) {
                Animation.shake(context, token);
                this.token.setError(this.context.getString(R.string.pin_empty));
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike checkInput, this ignores isRequired and typeToken. It checks only automatic time,
     * non-empty text, and whether GenOtp.getSeed can derive a seed from the entered text.
     */
    private boolean checkInputPVCOMBank() {
        // Kiem tra giờ đã được đồng bộ tự  động hay chưa
        boolean isGoodTime = CommonToken.isAutoTimeZone(this.context);
        if (!isGoodTime) {
            showAlertSuccess(this.context.getString(R.string.timeZone_not_automatic), new AlertDialog.AlertDialogListener() {
                @Override
                public void onDismiss(boolean status) {
                    boolean isUpdateCilik = CommonToken.setUpAutoTime(true, context);
                    if (isUpdateCilik) {
                        Toast.makeText(context.getApplicationContext(), R.string.timeZone_not_automatic_setting_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context.getApplicationContext(), R.string.timeZone_not_automatic_setting_fail, Toast.LENGTH_SHORT).show();
                        context.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                    }
                }
            });
            return false;
        }

        if (this.token.getText().toString().length() == 0) {
            Animation.shake(context, token);
            this.token.setError(this.context.getString(R.string.pin_empty));
            return false;
        } else {
            // Kiem tra xem Chuoi seed dang ky co dung hay khong. khong dung thi hien thi thong bao.
            String seed = GenOtp.getSeed(this.token.getText().toString(), this.context);
            if (seed == null || seed.length() == 0) {
                showAlertSuccess(this.context.getString(R.string.softToken_has_register_other_phone), null);
                return false;
            }
        }
        return true;
    }

    // tra ve token
    private String getToken() {
        // A hard-token entry is returned unchanged. Any other type treats the text as a PIN and
        // passes it to GenOtp.generateOtp.
        if (typeToken == 1) // hard token
            return token.getText().toString();
        else { // soft token
            String code = null;
            String pin = token.getText().toString();
            code = GenOtp.generateOtp(null, pin, context);
            return code;
        }
    }

    //===============PVCOMBANK
    public String getTokenPVCOMBANK() {
        // The seed is derived again from the current field text, so this must run before
        // resetNoiDung clears the field.
        String seedFP = GenOtp.getSeed(this.token.getText().toString(), this.context);
        String otpValue = "";
        // The local otpValue is passed to getOTP and replaced by its result. The log line below
        // records that a code was made but not the code itself.
        otpValue = GenOtp.getOTP(otpValue, seedFP);
        VMLog.d("TokenDebug", "getTokenPVCOMBANK value generated");
        return otpValue;
    }

    //===============PVCOMBANK
    public String getTokenPVCOMBANK(String smk) {
        // Same as the overload above, but it uses the caller's string instead of the field, so it
        // does not depend on what the field currently holds.
        String seedFP = GenOtp.getSeed(smk, this.context);
        String otpValue = "";
        otpValue = GenOtp.getOTP(otpValue, seedFP);
        return otpValue;
    }

    public void inits(final Context context, boolean ispvcombankFP) {
        // Context must be stored before the inflate and refreshTokenType calls below, because both
        // use it.
        this.context = context;
        View.inflate(context, R.layout.s_token_panel, this);
        buttonToken = (TextView) this.findViewById(R.id.buttonViTokenmoi);
        token = (EditTextEx) this.findViewById(R.id.token);

        buttonToken.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                VMLog.e(TAG, "inits : onClick :====================> START 1");
                // A failed check has already shown its own message or error, so the click just
                // stops here.
                if (!checkInputPVCOMBank()) {
                    VMLog.e(TAG, "inits : onClick :====================> START 2");
                    return;
                }
                String active = GenOtp.getSeedFP(context);
                if (active != null && !active.isEmpty()) {
                    if (listener != null) {
                        VMLog.e(TAG, "inits : onClick :====================> START 3");
                        // The code is read from the field before resetNoiDung runs; reversing
                        // these two calls would derive the seed from empty text.
                        listener.onGetToken(getTokenPVCOMBANK());
                    }
                    resetNoiDung();
                } else {
                    showDialogAlertToken();
                }
            }
        });
        token.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                // Only the key-down Enter event is handled.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {  // Checking that event is key_down and keycode is Enter
                    VMLog.e(TAG, "inits : onClick :====================> START 1");
                    if (!checkInputPVCOMBank()) {
                        VMLog.e(TAG, "inits : onClick :====================> START 2");
                        return false;
                    }
                    String active = GenOtp.getSeedFP(context);
                    if (active != null && !active.isEmpty()) {
                        if (listener != null) {
                            VMLog.e(TAG, "inits : onClick :====================> START 3");
                            listener.onGetToken(getTokenPVCOMBANK());
                        }
                        resetNoiDung();
                        // The key is consumed only when a code was delivered. A failed check or a
                        // missing registration returns false, so the event continues to other
                        // handlers.
                        return true;
                    } else {
                        showDialogAlertToken();
                    }
                }
                return false;
            }
        });
        // Both calls must follow findViewById, because they change the bound views.
        refreshTokenType();
        reloadView();
    }

    private void showDialogAlertToken() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        // The dialog cannot be cancelled by tapping outside or pressing back. OK opens
        // GiaoDienToken, and Cancel just closes the dialog.
        builder.setCancelable(false).setMessage(context.getString(R.string.title_chua_dk_token))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int id) {
                        context.startActivity(new Intent(context, GiaoDienToken.class));
                    }
                }).setNegativeButton(context.getString(R.string.cancel), null);
        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    public void reloadView() {
        if (marginHorizontal != -1) {
            // New params copy the button's current width and height before the margin is set.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    buttonToken.getLayoutParams());
            params.setMargins(marginHorizontal, 0, 0, 0);
            buttonToken.setLayoutParams(params);
        }

        if (marginVertical != -1) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    buttonToken.getLayoutParams());
            // setMargins here also zeroes the left margin. For example, horizontal 16 and vertical
            // 8 end with left 0 and top 8.
            params.setMargins(0, marginVertical, 0, 0);
            buttonToken.setLayoutParams(params);
            buttonToken.setGravity(Gravity.CENTER);
        }
        if (textSize != -1) {
            // The sizes were read as pixel dimensions, so they are applied in COMPLEX_UNIT_PX to
            // avoid scaling them a second time.
            token.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            buttonToken.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    public void resetNoiDung() {
        // The null check lets this be called before inits without failing.
        if (this.token != null) {
            this.token.setText("");
        }
    }

    /**
     * Receives the generated token.
     */
    public interface TokenPanelListener {
        /**
         * Called after a successful click or Enter press with the code from getTokenPVCOMBANK().
         */
        public void onGetToken(String value);
    }

    /**
     * Notified when the panel button is touched.
     */
    public interface TokenPanelOnTouchListener {
        public void onTouchButtonActive();
    }
}
