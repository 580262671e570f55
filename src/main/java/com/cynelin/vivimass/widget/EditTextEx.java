/*
 * Text input widget that checks its content against a bitmask of validation flags and reformats
 * input while typing. XML attributes read in init choose the mask, the message resource ids, the
 * date rules and auto-fit. validate(long) runs each selected checker: it reads the current text,
 * sets an error through setError, returns a flag, and a failed run plays a shake animation. When
 * the money flag is set, a watcher rewrites the typed digits as formatted money and can fill a
 * separate words view; when the date flag is set, a date watcher is attached. With auto-fit on,
 * the text size shrinks from the size captured at construction until the text fits the width.
 */
package com.cynelin.vivimass.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.cynelin.vivimass.R;
import com.cynelin.vivimass.common.AccentRemover;
import com.cynelin.vivimass.common.Common;
import com.cynelin.vivimass.common.Currency;
import com.cynelin.vivimass.common.VVCommon;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditTextEx extends AppCompatAutoCompleteTextView {
    //region Define attributes
    public String date_pattern = "dd/MM/yyyy";
    public String date_separator = "/";
    /**
     * Regex for an optional sign, digits and an optional fraction. Every part is optional, so it
     * also matches an empty string or a lone sign. With String.matches it must cover the whole
     * value, so 12.5 and -3 match while 1e5 does not.
     */
    public String is_number = "[+-]?\\d*(\\.\\d+)?";

    // block date, time all value future/past
    // Default: block value in future
    public boolean date_in_future = false;
    /**
     * validateDate accepts a parsed date if it is before now and this flag is set, or if it is
     * after now and date_in_future is set; with both false, every date is rejected.
     */
    public boolean date_in_past = true;

    /**
     * String resource ids for the empty and invalid messages; when left at 0, getMessage returns
     * an empty string for them.
     */
    public int msg_id_empty;
    public int msg_id_invalid;
    /**
     * Resource id of a TextView found through the hosting Activity, which the money watcher fills
     * with the amount in words; 0 means there is no such view.
     */
    int mInwordsViewID;
    /**
     * Bitmask of ValidateType_* flags, used by the no-argument validate() and by init to attach
     * watchers and length filters.
     */
    public long mValidateType = 0;
    /**
     * When true, empty input fails the URL, text, name, email, number and date checks with the
     * empty message; the other checks handle emptiness on their own.
     */
    public  boolean isRequire = false;
    /**
     * Set to true whenever the isFit attribute is present, whatever its value; it makes
     * onTextChanged and onSizeChanged call refitText.
     */
    public boolean isFit = false;// auto fit text
    //endregion

    //region Define validation groups
    public static final long ValidateType_TOKEN = 0x0000001L;
    public static final long ValidateType_NUMBER = 0x0000002L;
    public static final long ValidateType_EMAIL = 0x0000004L;
    public static final long ValidateType_NAME = 0x0000008L;
    public static final long ValidateType_TEXT = 0x0000010L;
    public static final long ValidateType_PHONE = 0x0000020L;
    public static final long ValidateType_ID = 0x0000040L;
    public static final long ValidateType_VIVIETPWD = 0x0000080L;
    public static final long ValidateType_BANK_ACCOUNT_NO = 0x0000100L;
	public static final long ValidateType_VI_Character = 0x0000200L;
    public static final long ValidateType_DATE = 0x0000400L;
    public static final long ValidateType_MONEY = 0x0001000L;
	public static final long ValidateType_TOKEN_SERIAL = 0x0000800L;
	public static final long ValidateType_WALLET_PHONE = 0x0002000L;
    public static final long ValidateType_WALLET_ID = 0x0004000L;
	public static final long ValidateType_URL = 0x00008000L;
	//endregion

    //region Defines constructors
    public EditTextEx(Context context) {
        super(context);
        // init runs even without attributes, so maxTextSizePx is still captured from the
        // superclass text size.
        init(null);
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EditTextEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }
    //endregion

    //region Public methods
    public boolean validate(long validateType)
    {
        // Clears any earlier error first, so a passing run leaves no stale message behind.
        setError(null);

        // Checks are combined with &= rather than &&, so every selected check runs even after one
        // fails. Each failing check calls setError, and the message of the last failing one in
        // this order is the one left showing.
        boolean bReturn = true;
		if ((validateType & ValidateType_URL) > 0)
            bReturn &= validateURL();
        if ((validateType & ValidateType_TEXT) > 0)
            bReturn &= validateText();
		if ((validateType & ValidateType_WALLET_PHONE) > 0)
            bReturn &= validateWalletPhone();
        if ((validateType & ValidateType_WALLET_ID) > 0)
            bReturn &= validateWalletId();
        if ((validateType & ValidateType_NAME) > 0)
            bReturn &= validateName();
        if ((validateType & ValidateType_EMAIL) > 0)
            bReturn &= validateEmail();
        if ((validateType & ValidateType_MONEY) > 0)
            bReturn &= validateMoney();
        if ((validateType & ValidateType_NUMBER) > 0)
            bReturn &= validateNumber();
        if ((validateType & ValidateType_TOKEN) > 0)
            bReturn &= validateToken();
		if ((validateType & ValidateType_PHONE) > 0)
            bReturn &= validatePhone();
        if ((validateType & ValidateType_DATE) > 0)
            bReturn &= validateDate();
        if ((validateType & ValidateType_ID) > 0)
            bReturn &= validateID();
		if ((validateType & ValidateType_VIVIETPWD) > 0)
            bReturn &= validateViVietPassword();
        if ((validateType & ValidateType_BANK_ACCOUNT_NO) > 0)
            bReturn &= validateBankAccountNo();
		if ((validateType & ValidateType_VI_Character) > 0)
            bReturn &= validateVietnameseCharacter();
		if ((validateType & ValidateType_TOKEN_SERIAL) > 0)
            bReturn &= validateTokenSerialNumber();


        // Only a failed run plays the shake animation through startErrorEffect.
        if (!bReturn)
        {
            startErrorEffect();
        }
        this.refreshDrawableState();
        return bReturn;

    }
    public Date getDate() {
        // Parses the raw text with date_pattern; validateDate treats a null result as invalid.
        String value = this.getText().toString();
        return Common.parseDate(value, date_pattern);
    }
    boolean isPhone(String phone)
    {
        // Null or empty input is rejected before matching; isPhonePattern_VI defines the accepted
        // shape.
        if (phone == null || phone.length() == 0)
            return false;
        return isPhonePattern_VI.matcher(phone).matches();
    }
    public boolean validate()
    {
        // Runs the checks chosen by the mValidateType mask read from XML; with a mask of 0 nothing
        // is checked, the error is cleared and the result is true.
        return validate(mValidateType);
    }

    /**
     * Applies the same 10- or 11-digit rule as validatePhone, but uses the configurable empty
     * message and a fixed wallet-phone invalid message.
     */
    public boolean validateWalletPhone() {
        String walletPhone = this.getText().toString();
        if (walletPhone.length() == 0) {
            setError(getEmptyMessage());
            return false;
        }
        if (!isPhone(walletPhone)) {
            setError(getResources().getString(R.string.transfer_money_err_wallet_phone));
            return false;
        }

        return true;
    }

    /**
     * Applies the same 9-to-35-digit rule as validateID, with the configurable empty message and a
     * fixed wallet-id message.
     */
    public boolean validateWalletId() {
        String walletID = this.getText().toString();
        if (walletID.length() == 0) {
            setError(getEmptyMessage());
            return false;
        }
        if (!isID(walletID)) {
            setError(getResources().getString(R.string.transfer_money_err_wallet_id));
            return false;
        }

        return true;
    }

    /**
     * Uses fixed ID messages rather than msg_id_empty and msg_id_invalid; init also caps a view
     * with the ID flag at 14 characters.
     */
    public boolean validateID() {
        String value = this.getText().toString();
        if (value.length() == 0) {
            setError(getResources().getString(R.string.ID_empty));
            return false;
        } else if (!isID(value)) {
            setError(getResources().getString(R.string.ID_invalid));
            return false;
        }
        return true;
    }

    /**
     * Uses fixed phone messages. The text is not trimmed, so a trailing space makes a 10-digit
     * number fail.
     */
    public boolean validatePhone() {
        String value = this.getText().toString();
        if (value.length() == 0) {
            setError(getResources().getString(R.string.phone_empty));
            return false;
        } else if (!isPhone(value)) {
            setError(getResources().getString(R.string.phone_invalid));
            return false;
        }
        return true;
    }
    /**
     * The trimmed length must be 6 to 20; a length outside that range, such as 5 characters,
     * reports the empty message. A 10-character value containing a dash passes the length test and
     * then fails as invalid.
     */
    public boolean validateBankAccountNo() {
        String value = this.getText().toString().trim();
        if (value.length() == 0 || value.length() < 6 || value.length() > 20) {
            setError(getEmptyMessage());
            return false;
        } else if (!isBankAccountNo(value)) {
            setError(getInvalidMessage());
            return false;
        }
        return true;
    }


    /**
     * Length 6 to 40 and VVCommon.isVVPassword must both hold; every failure shares the invalid
     * message.
     */
    public boolean validateViVietPassword() {
        String value = this.getText().toString();
        if (value.length() == 0 || value.length() < 6 || value.length() > 40 || !VVCommon.isVVPassword(value)) {
            setError(getInvalidMessage());
            return false;
        }
        return true;
    }
    /**
     * Empty input fails here even when isRequire is false; VVCommon.isHardToken decides the
     * format.
     */
    public boolean validateToken()
    {
        String value = this.getText().toString();
        if (value.length() == 0 || !VVCommon.isHardToken(value))
        {
            setError(getInvalidMessage());
            return false;
        }
        return true;
    }

	/**
	 * Turns the formatted money text back into a plain number string using the device locale, the
	 * reverse of what mNumberFormatWatcher writes.
	 */
	public String getNumber() {
        String value = this.getText().toString();
        return VVCommon.moneyFromLocaledString(value, getResources().getConfiguration().locale);
    }

	/**
	 * Only requires at least one digit somewhere in the text; for example "abc" fails but "1.000"
	 * passes.
	 */
	boolean validateMoney() {
        
        String value = this.getText().toString();
        if (value.length() == 0) {
            setError(getEmptyMessage());
            return false;
        }
        String nm = value.replaceAll("\\D", "");
        if (nm.length() == 0) {
            setError(getInvalidMessage());
            return false;
        }
        return true;
    }

    /**
     * Empty or blank input always passes, even when isRequire is true.
     */
    public boolean validateVietnameseCharacter()
    {
        String value = this.getText().toString().trim();
        if (value.length() == 0)
        {
            return true;
        }
		if (EditTextEx.doesContainsVietnameseCharacter(value)){
            // Uses the configured invalid message if there is one, otherwise a fixed resource
            // message.
            setError(getInvalidMessage().length() > 0 ? getInvalidMessage() : getResources().getString(R.string.msg_description_contains_vietnamese));
            return false;
        }
		// Any one of these characters makes the value fail; the escaped backslash puts a single
		// backslash in the set.
		String str="<>/'{[}]\\|~`#$%^&";
		for (int i=0;i<str.length();i++){
			if (value.indexOf(str.charAt(i))>=0){
				setError(getInvalidMessage().length() > 0 ? getInvalidMessage() : getResources().getString(R.string.msg_description_contains_special_char));
				return false;
			}
		}
        return true;
    }
	/**
	 * Requires exactly 13 digits through isTokenSerialNumber; empty input fails regardless of
	 * isRequire.
	 */
	public boolean validateTokenSerialNumber()
    {
        String value = this.getText().toString();
        if (value == null || value.length() == 0 || !EditTextEx.isTokenSerialNumber(value))
        {
            setError(getInvalidMessage());
            return false;
        }
        return true;
    }

	public boolean validateDate() {
        String value = this.getText().toString();
        if (isRequire && value.length() == 0) {
            setError(getEmptyMessage());
            return false;
        } else if (value.length() == 10) {

            Date date = getDate();
            if (date != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int year = calendar.get(Calendar.YEAR);
                // The offset from 1900 must lie in 0 to 500, so only years 1900 through 2400 pass;
                // year 1850, for example, gives -50 and is rejected.
                year -= 1900;
                if (year < 0 || year > 500)
                {
                    setError(getInvalidMessage());
                    return false;
                }
                // Both directions are compared against the current moment; with the default flags,
                // only dates before now pass.
                if ((date_in_past && date.before(new Date())) || (date_in_future && date.after(new Date())))
                    return true;
            }
        }
        setError(getInvalidMessage());
        return false;
    }

    public boolean validateEmail() {
        String value = this.getText().toString();

        if (isRequire && value.length() == 0) {
            setError(getEmptyMessage());
            return false;
        }
        // An empty value that is not required still goes to VVCommon.isEmail, so that call's
        // result decides whether empty input passes.
        if (!VVCommon.isEmail(value)) {
            setError(getInvalidMessage());
            return false;
        }
        return true;
    }

    static public boolean isTokenSerialNumber(String serialNumber)
    {
        // The pattern is compiled on each call and needs exactly 13 digits, so 12 or 14 digits, or
        // any letter, fail.
        String regexStr="^[\\d]{13}$";
		Pattern pt = Pattern.compile(regexStr);
		Matcher mat = pt.matcher(serialNumber);
        if(mat!=null && mat.matches()){
            return true;
        }
        return false;
    }

	public boolean validateNumber() {
        String value = this.getText().toString();
        if (isRequire && value.length() == 0) {
            setError(getEmptyMessage());
            return false;
        } else if (value.length() > 0 && !value.matches(is_number)) {
            setError(getInvalidMessage());
            return false;
        } else {
            return true;
        }

    }
    public boolean validateURL() {
        // true neu ko require de trong text
        String value = this.getText().toString().trim();
        if (isRequire && value.length() == 0) {
            setError(getEmptyMessage());
            return false;
        } else if (value.length() != 0 && !isURL(value)) {
            setError(getInvalidMessage());
            return false;
        } else {
            return true;
        }

    }
    public boolean validateText() {
        // true neu ko require de trong text
        String value = this.getText().toString().trim();
        if (isRequire && value.length() == 0) {
            setError(getEmptyMessage());
            return false;
        } else if (value.length() !=0 && !isText(value)) {
            setError(getInvalidMessage());
            return false;
        } else if (value.length() != 0 && value.matches(is_number)) {
            setError(getInvalidMessage());
            return false;
        } else {
            return true;
        }

    }
	/**
	 * Same rules as validateText, except that isTextName removes accents before testing the last
	 * character.
	 */
	public boolean validateName() {
        String value = this.getText().toString().trim();
        if (isRequire && value.length() == 0) {
            setError(getEmptyMessage());
            return false;
        } else if (value.length() !=0 && !isTextName(value)) {
            setError(getInvalidMessage());
            return false;
        } else if (value.length() != 0 && value.matches(is_number)) {
            setError(getInvalidMessage());
            return false;
        } else {
            return true;
        }

    }
    //endregion

    //region Public methods
    public static boolean doesContainsVietnameseCharacter(String input)
    {
        // True when any character falls outside US-ASCII, so accented letters, other scripts and
        // emoji all count.
        return !Charset.forName("US-ASCII").newEncoder().canEncode(input);
    }

    public static boolean isBankAccountNo(String rek) {
        // Accepts one or more ASCII letters or digits and nothing else; validateBankAccountNo
        // enforces the length range.
        Pattern pt = isBankAccountNoPattern;
        Matcher mat = pt.matcher(rek);
        if(mat!=null && mat.matches()){
            return true;
        }
        return false;
    }
    // endregion

    //region Private methods
    static Pattern isPhonePattern_VI = Pattern.compile("^\\d{10}|\\d{11}$");
    static Pattern isBankAccountNoPattern = Pattern.compile("^[0-9a-zA-Z]+$");
    /**
     * Accepts 9 to 35 digits with no other characters.
     */
    static Pattern isIDPattern = Pattern.compile("^\\d{9,35}$");
    boolean isID(String value) {
        if (value == null || value.length() == 0)
            return false;
        return isIDPattern.matcher(value).matches();
    }

    boolean isText(String value) {
        if (value == null || value.length() == 0)
            return false;
        // With matches(), this requires the value to end in an ASCII letter or digit: "ab!" fails
        // and "a b1" passes.
        Pattern pt = Pattern.compile(".*[a-zA-Z0-9]");

        return pt.matcher(value).matches();
    }

    boolean isURL(String value) {
        if (value == null || value.length() == 0)
            return false;
        return Patterns.WEB_URL.matcher(value).matches();
    }

    boolean isTextName(String value) {
        if (value == null || value.length() == 0)
            return false;
        // With accents removed, a name ending in a letter such as é counts as ending in e.
        value = AccentRemover.removeAccent((value));
        Pattern pt = Pattern.compile(".*[a-zA-Z0-9]");

        return pt.matcher(value).matches();
    }

    void init(AttributeSet attrs) {
        // Must run before the attributes are read so that maxTextSizePx holds the size set up by
        // the superclass constructor, the upper bound used by refitText.
        initialise();
        TypedArray a = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.EditTextEx);

        // Retrieve the values from the TypedArray and store into
        // fields of this class.
        //
        // The R.styleable.EditTextEx_* constants represent the index for
        // each custom attribute in the R.styleable.EditTextEx array.
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                // The validation bitmask is read from the attribute named EditTextEx_maxLength,
                // and its flags also attach watchers and filters.
                case R.styleable.EditTextEx_maxLength:
                    this.mValidateType = a.getInt(attr, 0);
                    if ((this.mValidateType & ValidateType_MONEY) > 0) {

                        addTextChangedListener(mNumberFormatWatcher);
                    }
                    // setFilters replaces the whole filter list, so if both the ID and PHONE bits
                    // are set, the 11-character phone limit is the one that stays.
                    if ((this.mValidateType & ValidateType_ID) > 0)
                        setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
                    if ((this.mValidateType & ValidateType_PHONE) > 0)
                        setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});

                    if ((this.mValidateType & ValidateType_DATE) > 0) {
                        // The watcher receives the date_pattern value held at this point of the
                        // loop; a pattern attribute handled later changes only what getDate uses.
                        addTextChangedListener(new FormatDateWatcher(date_pattern, date_separator));
                    }
                    break;
                case R.styleable.EditTextEx_emptyMessageID:
                    msg_id_empty = a.getResourceId(attr, 0);
                    break;
                case R.styleable.EditTextEx_invalidMessageID:
                    msg_id_invalid = a.getResourceId(attr, 0);
                    break;
                case R.styleable.EditTextEx_inwordsViewID:
                    mInwordsViewID = a.getResourceId(attr, 0);
                    break;
                case R.styleable.EditTextEx_isRequire:
                    isRequire = a.getBoolean(attr, false);
                    break;
                // dateFormat and date_pattern both write date_pattern, so whichever comes later in
                // index order wins.
                case R.styleable.EditTextEx_dateFormat:
                    date_pattern = a.getString(attr);
                    break;
                case R.styleable.EditTextEx_date_pattern:
                    date_pattern = a.getString(attr);
                    break;
                case R.styleable.EditTextEx_date_in_future:
                    date_in_future = a.getBoolean(attr, false);
                    break;
                case R.styleable.EditTextEx_date_in_past:
                    date_in_past = a.getBoolean(attr, true);
                    break;
                case R.styleable.EditTextEx_isFit:
                    isFit = true;
                    break;
            }
        }

        // Returns the TypedArray to the system; it must not be read after this.
        a.recycle();

    }

    TextWatcher mNumberFormatWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Removed first because the setText calls below would fire this watcher again; it is
            // re-added at the end.
            EditTextEx.this.removeTextChangedListener(this);

            // Keeps only the digits before reformatting; for example "1.234.5" becomes "12345".
            String value = s.toString().replaceAll("\\D", "");

            if (value == null) {
                // nothing to format
            } else if (value.length() == 0) {
                // Clearing the field also clears the words view.
                setText("");
                if (getInwordsView() != null) {
                    mInwordsView.setText("");
                }
            } else {
                // Currency builds the text form of the digit string for the words view; a null
                // result leaves that view unchanged.
                Currency currency = new Currency(EditTextEx.this.getContext(), value);
                String result = currency.toString();
                if (result != null && getInwordsView() != null) {
                    mInwordsView.setText(result);
                }
                // The digits are parsed as a double, formatted for the device locale and written
                // back, and the cursor moves to the end so typing continues after the last digit.
                double number = Double.parseDouble(value);
                EditTextEx.this.setText(VVCommon.formatMoney(number, getResources().getConfiguration().locale));
                EditTextEx.this.setSelection(EditTextEx.this.getText().length());
            }


            EditTextEx.this.addTextChangedListener(this);


        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    TextView mInwordsView;

    /**
     * Finds the view once in the hosting Activity and caches it. If the context is not an Activity
     * or the lookup throws, the error is logged and the cached value, possibly null, is returned.
     */
    TextView getInwordsView() {
        try {
            if (mInwordsViewID != 0 && mInwordsView == null)
                mInwordsView = (TextView) ((Activity) getContext()).findViewById(mInwordsViewID);
        } catch (Exception ex) {
            Log.e("VV", "cannot get inwords view");

        }

        return mInwordsView;
    }

    void startErrorEffect() {
        // Loads R.anim.shake on each failure and plays it on this view.
        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        startAnimation(shake);
    }

    /**
     * Resolves a string resource and returns an empty string when the id is 0 or unknown, because
     * the lookup exception is caught.
     */
    public String getMessage(final int id) {
        String message = "";
        try {
            message = getResources().getString(id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return message;
    }

    public String getInvalidMessage() {
        return getMessage(this.msg_id_invalid);
    }
    public String getEmptyMessage() {
        return getMessage(this.msg_id_empty);
    }
    //endregion

    private float maxTextSizePx;

    private void initialise() {
        // Captures the text size in pixels at construction; refitText always starts from this
        // value, so text can grow back after it has shrunk.
        this.maxTextSizePx = this.getTextSize();
    }

    private float currentSize;
    /**
     * Measures with a copy of the view's paint, starting at the maximum size and lowering it one
     * pixel at a time until the text fits the width minus padding, then applies that size in
     * pixels. For example, with a 48px maximum and a 250px target, a string measuring 300px at
     * 48px shrinks step by step until it measures 250px or less.
     */
    private void refitText(String text, int textWidth) {

        // Width is zero until the view is laid out, so fitting waits for onSizeChanged.
        if (textWidth > 0) {
            TextPaint textpaint = new TextPaint();
            textpaint.set(this.getPaint());
            int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
            currentSize = this.maxTextSizePx;
            textpaint.setTextSize(currentSize);
            while (textpaint.measureText(text) > targetWidth)
            {
                textpaint.setTextSize(--currentSize);
            }

            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
        }
    }
    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Refits on every edit, using the view's current width.
        if (isFit)
            this.refitText(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isFit) {
            // Refits only when the width changes; a change in height does not affect the fit.
            if (w != oldw) {
                this.refitText(this.getText().toString(), w);
            }
        }
    }
}
