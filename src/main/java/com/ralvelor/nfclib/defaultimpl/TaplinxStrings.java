/*
 * Holds fixed label and message text as public string constants, so callers share one spelling of
 * each; the class has no state and no methods.
 */
package com.ralvelor.nfclib.defaultimpl;

public final class TaplinxStrings {

    /**
     * Labels for describing a tag operation: one category followed by five action names.
     */
    public static final String CATEGORY_TAG_OPERATION = "Tag Operation";
    public static final String ACTION_READ_TAG = "Read tag";
    public static final String ACTION_WRITE_TAG = "Write tag";
    public static final String ACTION_READ_ALL = "Read all";
    public static final String ACTION_NDEF_READ = "NDEF Read";
    public static final String ACTION_NDEF_WRITE = "NDEF Write";

    /**
     * Validation messages. This one ends in a space so that a value can be appended straight after
     * it.
     */
    public static final String VALUE_SOULD_BE_BW_ZERO_FIFTEEN = "Value should be between 0 and 15 ";
    public static final String DATA_LEN_SHOULD_BE_FOUR_BYTES = "Data length should be 4 bytes";
    public static final String PWD_LEN_SHOULD_BE_FOUR = "The password length should be four";
    public static final String PACK_LEN_SHOULD_BE_FOUR = "The pack(response) length should be Two";
    /**
     * The accepted limit range is 00h to 07h, which is 0 to 7 in decimal.
     */
    public static final String NEG_AUTH_LIM_INVALID = "limit is Invalid , acceptable values are from 00h to 07h";
    /**
     * The accepted range 00h to FFh covers a full unsigned byte, 0 to 255.
     */
    public static final String FROM_PAGE_ADDRESS_INVALID = "mFromPageAddress is Invalid , acceptable values are from 00h to FFh";
    public static final String COUNTER_VALUE_SHOULDNT_BE_NEGATIVE = "The Counter Value should not be negative";
    public static final String CARD_NOT_T2T_FORMATTED = "Card is Not T2T Formatted.";
    /**
     * Tag family names, followed by delivery type codes. The codes are stored as literal text and
     * are not derived from the names.
     */
    public static final String ULTRALIGHT_C = "Ultralight C";
    public static final String ULTRALIGHT = "Ultralight";
    public static final String ULTRALIGHT_EV1 = "Ultralight EV1";
    public static final String UL_EV1_11_DELIVERY_TYPE = "MF0UL11";
    public static final String UL_EV1_21_DELIVERY_TYPE = "MF0UL21";
    public static final String ULH_EV1_11_DELIVERY_TYPE = "MF0ULH11";
    public static final String ULH_EV1_21_DELIVERY_TYPE = "MF0ULH21";
    public static final String UL_DELIVERY_TYPE = "MF0MOA4U1";
    public static final String UL_C_DELIVERY_TYPE = "MF0MOU2";
    public static final String UL_NANO40_DELIVERY_TYPE = "MF0UN00";
    public static final String UL_NANO48_DELIVERY_TYPE = "MF0UN10";
    public static final String NO_NDEF_TLV_FOUND_CARD_NOT_NDEF_FORMATTED = "No Ndef Message TLV found , Card is not NDEF formatted.";
    /**
     * Static locking is allowed only for page addresses 3 through 15; outside that range the text
     * points the caller to the dynamic locking method.
     */
    public static final String BLOCK_STATIC_LOCK_EXCEPTION = "blockStaticLocking  is Not possible for the page address greater than 15 or less than 3, use blockDynamicLocking method.";
    public static final String NDEF_MSG_CANT_BE_NULL = "NDEF message to write cannot be NULL";
    public static final String NDEF_MSG_CANT_EXCEED_T2T_AREA = "NDEF message size cannot be greater than the T2T area size";
    public static final String NDEF_MSG_CANT_EXCEED_USER_MEM = "NDEF message to write cannot exceed total user memory";

    /**
     * Messages for key programming, Capability Container access checks and authentication
     * failures.
     */
    public static final String PROGRAM_3DESKEY_WRONG_KEY_LEN = "program3DESkey - wrong key length";
    public static final String CC_READ_ACCES_NOT_FREE = "Read access is not free in Capability Container";
    public static final String CC_WRITE_ACCESS_NOT_FREE = "Write access is not free in Capability Container";
    public static final String AUTH_FAILED = "Authentication failed!";
    public static final String AUTH_STEP_ONE_FAILED = "Authenticate In Step-1 Failed!";

    /**
     * These end with ": " so a value can be appended directly; for example, PAGE_NUMBER + 5 gives
     * "PageNumber: 5".
     */
    public static final String PAGE_NUMBER = "PageNumber: ";
    public static final String WRITE_PARAMETER = "Write Parameters: ";
    public static final String WRITING_CONFIG_FAILED = "Writing the configuration is failed...";
    public static final String TAG_IS_NULL = "Tag is null!";

    public static final String UNKNOWN_UL_EV1_TAG_TYPE = "Unknown UltraLight EV1 Tag Type";
    public static final String UNKNOWN_UL_NANO_TAG_TYPE = "Unknown UltraLight Nano Tag Type";

    /**
     * A prefix ending in "> " that expects the page limit to be appended after it.
     */
    public static final String UL_EV1_NO_LOCK_PAGE_GREATER_THAN = "Ultralight MF0UL11 does not support the locking of page > ";
    /**
     * Ends with ": " so that a module name can be appended.
     */
    public static final String ACCESS_FOR_MODULE_NOT_ALLOWED = "Access for module is not allowed: ";

    /**
     * The Constant EVENT_STR_TOKEN.
     */
    public static final String EVENT_STR_TOKEN = "!@#$%^&*!@#$%^&*";
    /**
     * General text for a wrong data length, plus a bare field label.
     */
    public static final String DATA_LENGTH_WRONG = "Data Length is Wrong";
    public static final String DATA = "data";

    /** The Constant INVALID_PAGE_NUMBER. */
    public static final String INVALID_PAGE_NUMBER = "Invalid Page Number";

    /**
     * The expected key length is 33 bytes.
     */
    public static final String KEY_LEN_SHOULD_BE_33_BYTES = "Key length Should be 33 bytes";

    /** The Constant TAG_NOT_SUPPORT_RAED_SIGN. */
    public static final String TAG_NOT_SUPPORT_RAED_SIGN = "Tag does not support Read Signature command";

    public static final String SIGN_VERIFIED = "signature verified with Acme Public key";

    public static final String SIGN_CANT_VERIFY = "Signature can't verified";

    public static final String RESP_LEN_ZERO = "Response length is zero";

    /** The Constant INVALID_COUNTER_NUM. */
    public static final String INVALID_COUNTER_NUM = "Invalid Counter Number!";

    /**
     * A prefix that expects the maximum TLV length to be appended after "than ".
     */
    public static final String NDEF_MSG_SHOULD_BE_LESS_THAN = "NDEF TLV length should be less than ";
    /**
     * The message for a null custom module collection.
     */
    public static final String CUSTOM_MODULE_NULL = "customModules is null!";
    public static final String REG_FAILED_AFTER_FREE_TRAIL = "TapLinX registration failed after Free Trail. Provide Valid License Key";



}
