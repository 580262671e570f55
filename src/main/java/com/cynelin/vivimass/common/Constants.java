/*
 * Central store of shared literal values: server response codes, intent and preference keys,
 * request and message codes, and a few mutable statics holding process-wide state. Nearly every
 * member is a compile-time constant, so other classes read it directly without creating an
 * instance. Response codes are strings grouped by a shared letter prefix followed by digits, and
 * they are compared as text. The fields isLoginQuanTri, isLogined, Screen's fields and
 * AppInfo.packageName are not final, so any class can overwrite them; they live as long as the
 * class stays loaded.
 */
package com.cynelin.vivimass.common;

public class Constants {
    /**
     * The three dialog keys are distinct strings, so message text, message type and flag can share
     * one key-value bundle without overwriting each other.
     */
    public static final String DIALOG_MSG_KEY = "msg";
    public static final String DIALOG_MSG_TYPE_KEY = "msgType";
    public static final String DIALOG_FLAG_KEY = "flag";
    public static final String MODE_BANKING = "mode banking";
    /**
     * These values 0 to 2 reuse the same ints as SMS_GET_BALANCE through SMS_GET_QRCODE, so an int
     * only has meaning together with the group it was taken from.
     */
    public static final int INFO_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int WARNING_TYPE = 2;
    public static final String REQUEST_CODE = "request_code";
    /**
     * Sits inside the register group: RE005 is above and RE007 further down, so the codes RE001 to
     * RE007 are all defined.
     */
    public static final String OTP_VALID = "RE006";
    public static final String NEWEST_SMS_INCOMMING = "the newest sms incomming";
    public static final String NEWEST_SMS_OUT_CODE = "the newest sms out";
    public static final String NOFITICATION = "NOFITICATION";
    /**
     * The leading plus sign means this must stay a String; SWITCH_BROAD in SMS holds the same
     * digits without the plus, so equals between the two is false while endsWith is true.
     */
    public static final String NUMBER = "+6061";
    public static final String SPACE = " ";
    public static final String CONTACT_CALLER = "caller";
    // request code
    public static final int DEFAULT_REQUEST_CODE = 100;
    public static final int BALANCE_REQUEST_CODE = 101;
    // Action
    public static final int PROGRESS_DIALOG = 1000;
    public static final int ALERT_DIALOG = 1100;
    public static final int ALERT_DIALOG_FROM_SERVER = 1200;
    public static final int ALERT_DIALOG_UNAVAILABLE_NETWORK = 1300;
    public static final int ALERT_DIALOG_UNESTABLISHABLE_CONNECTION = 1400;
    public static final int ALERT_DIALOG_DUPLICATE_LOGIN = 1500;
    public static final String DUPLICATE_LOGIN_ACCOUNT = "LG005";
    public static final String CHANGE_PASSWORD_SUCCESS = "CP001";
    public static final int HANDLER_ALERT = 10001;
    public static final int HANDLER_STATEMENT_ADAPTER = 10002;
    public static final String OLD_PASSWORD_INVALID = "CP002";
    public static final String NEW_OLD_PASSWORD_THESAME = "CP003";
    public static final String NEW_PASSWORD_NOT_ENOUGH_LENG = "CP004";

    //boolean
    public static boolean isLoginQuanTri = false;
    public static boolean isLogined = false;
    public static final String INPUT_CONTAIN_VN = "CM014";

    /**
     * The eight SMS codes run 0 to 7 with no gaps, so they fit as cases in one switch or as
     * indexes into an array of length 8.
     */
    public static final int SMS_GET_BALANCE = 0;
    public static final int SMS_GET_TRANSACTION_INFO = 1;
    public static final int SMS_TRANSFER_MONEY = 2;
    public static final int SMS_CONFIRM_TRANSACTION = 3;
    public static final int SMS_GEN_QRCODE = 4;
    public static final int SMS_GET_QRCODE = 5;
    public static final int SMS_REGISTER_ACCOUNT = 6;
    public static final int SMS_CHANGE_PASSWORD = 7;

    public static final String EMPTY_STRING = "";
    public static final String CHANNEL_NOT_FOUND = "CM012";
    public static final String CHANNEL_NOT_ACTIVE = "CM013";
    public static final String LOGINED_SUCCESS = "LG001";
    public static final String LOGIN_FAILED = "LG002";
    public static final String REGISTER_SUCCESS = "RE001";
    public static final String REGISTER_FAILED = "RE002";
    public static final String REGISTER_EXISTED_ACCOUNT = "RE003";
    public static final String REGISTER_CUSTOMER_INVALID = "RE004";
    public static final String REGISTER_WRONG_OTP = "RE005";
    public static final String REGISTER_EXISTED_VIVIET_ACCOUNT= "RE007";
    public static final String SENT_FEEDBACK_SUCCESSFULLY = "FB001";
    public static final String SENT_FEEDBACK_UNSUCCESSFULLY = "FB002";
    public static final String CHECK_CONTACTS_FAILED = "CK002";
    public static final String CHECK_CONTACTS_SUCCESS = "CK001";
    public static final String ERROR_NOT_DEFINE = "CM015";
    public static final String CONNECTION_TIME_OUT = "ER002";
    public static final String NO_INTERNET = "ER003";
    public static final String SYSTEM_ERROR = "CM004";
    public static final String SYSTEM_MAINTAINING = "CM005";
    public static final String RESOURCE_NOT_FOUND_404 = "CM003";
    public static final String INVALID_REQUEST = "CM006";
    /**
     * Holds the same value as COMMON_ACCESS_DENIED_CODE, so a received code cannot tell these two
     * constants apart.
     */
    public static final String ACCESS_DENIED = "CM002";
    public static final String GET_BALANCE_SUCCESS = "GB001";
    public static final String GET_BALANCE_FAILED = "GB002";

    public static final String GET_TRANSACTIONS_INFO = "GT001";

    public static final String TEMPORARY_LOCK = "CM010";
    public static final String INCORRECT_USERNAME_PASSWORD = "CM009";
    public static final String PASSWORD_CORRECT = "CM008";
    public static final String INVALID_PASSWORD = "CM007";
    public static final String TRAN_LESS_THAN_MIN_AMOUNT_PER_TRANSACTION = "TM005";
    /**
     * Both limits are whole numbers that a double stores exactly, so comparing against 1000.0 and
     * 50000000.0 has no rounding error at the bounds.
     */
    public static final double MIN_AMOUNT = 1000.000;
    public static final double MAX_AMOUNT = 50000000.000;
    public static final String TRAN_SUCCESS = "TM001";
    public static final String TRAN_DESTINATION_ACCOUNT_IS_INVALID = "TM010";
    public static final String TRAN_NOT_ENOUGH_MONEY = "TM008";
    public static final String TRAN_GREAT_THAN_MAX_AMOUNT_PER_TRANSACTION = "TM006";
    public static final String TRAN_FAILED = "TM009";
    public static final String TRAN_DESTINATION_ACCOUNT_IS_LOCK = "TM002";
    public static final String TRAN_GREAT_THAN_MAX_TRANSACTION_PER_DAY = "TM007";
    public static final String TRAN_DESTINATION_ACCOUNT_THE_SAME_WITH_SENDER = "TM003";
    public static final String TRAN_DEBIT_CREDIT_IS_NOT_CORRECT = "TM004";
    public static final String TRAN_NO_PERMISSION = "TM011";
    public static final String TRAN_DESTINATION_ACCOUNT_IS_CLOSED = "TM013";
    public static final String TRAN_DESTINATION_ACCOUNT_IS_UNREGISTERED = "TM014";
    public static final String TRAN_ACTIVATION_PENDING = "TM012";

    /**
     * Unlike the five-character codes above, this one is eight characters, so code that checks a
     * prefix length or a fixed format must allow for it.
     */
    public static final String WITHDRAW_TOKEN_LOCKED = "WD202602";

    public static final String REMEMBER_ACC = "remember_account";
    public static final String REMEMBER_EMAIL = "remember_email";
    public static final String REMEMBER_ACC_NAME = "remember_account_name";
    public static final String REMEMBER_ACC_ADDRESS = "remember_address";
    public static final String REMEMBER_ACC_AND_PASS = "remember_account_and_pass";
    /**
     * The flag is stored as the text "1" or "0", not as a boolean, so it must be compared as a
     * string.
     */
    public static final String REMEMBER_ACC_AND_PASS_YES = "1";
    public static final String REMEMBER_ACC_AND_PASS_NO = "0";
    public static final String REMEMBER_ACC_TOKEN = "remember_account_token";
    public static final String REMEMBER_ACC_FULL = "remember_account_full";
    public static final String REMEMBER_ACC_ID = "remember_account_id";
    public static final String REMEMBER_ACC_TYPE = "remember_account_type";
    public static final String REMEMBER_ACC_STREET = "remember_street";
    public static final String REMEMBER_PROVINCE = "remember_province";
    public static final String REMEMBER_DISTRICT = "remember_district";
    public static final String REMEMBER_DISTANCE_LIMIT = "remember_distance_limit";
    public static final String REMEMBER_TIME_LOG_OUT = "remember_time_log_out";

    /**
     * The Java literal holds a backslash before a dot, which as a regex matches a literal dot:
     * "1.000".split(DOT_ESCAPED) gives ["1", "000"], while split(".") would give an empty array.
     */
    public static final String DOT_ESCAPED = "\\.";

    public static final String PHONE_NUMBER = "7111";
    /**
     * Has the same value as DESTINATION_PASSWORD, so a value check cannot tell which of the two
     * constants was used.
     */
    public static final String CHANGE_PASSWORD = "password";

   /**
    * These two markers do not follow the prefix-plus-digits form of the response codes, so they
    * cannot equal any code defined here.
    */
   public static final String RESPONSE_NULL = "RESPONSE_NULL";
    public static final String SERVER_ERR = "SERVER_ERR";

    //destinationActivity check
    public static final String DESTINATION_STATEMENT = "statement";
    /**
     * DESTINATION_BALANCE equals BALANCE, and DESTINATION_PASSWORD equals CHANGE_PASSWORD.
     */
    public static final String DESTINATION_ACTIVITY = "destination";
    public static final String DESTINATION_TRANSFER = "transfer";
    public static final String DESTINATION_PASSWORD = "password";
    public static final String DESTINATION_BALANCE = "balance";

    public static final String MONEY_TRANSFER = "money_transfer";
    public static final String ACCOUNT_INFO = "account_info";
    public static final String ACCOUNT_INQUIRY = "account_inquiry";

    //Transaction Status
    public static final Integer TRAN_STATUS_PROCCESSING = 0;
    public static final Integer TRAN_STATUS_COMPLETE = 1;

    //arg
    public static final String IS_NEED_PASSWORD = "is need password";
    public static final String SHARE_PREF = "viviet share preference";
    /**
     * Named boolean arguments; passing these instead of bare true or false shows at the call site
     * whether a password is asked for.
     */
    public static final boolean NO_PASSWORD_CONFIRMATION = false;
    public static final boolean PASSWORD_CONFIRMATION = true;
    public static final String REMEMBER_MODE_SMS_ENABLE = "REMEMBER_MODE_SMS_ENABLE";
    public static final String REMEMBER_SMS_DATA_SETTING = "REMEMBER_SMS_DATA_SETTING";
    public static final String REMEMBER_NAVIGATOR_HEIGHT = "REMEMBER_NAVIGATOR_HEIGHT";
    public static final String REMEMBER_NAVIGATOR_REAL_HEIGHT = "REMEMBER_NAVIGATOR_REAL_HEIGHT";
    public static final String REMEMBER_BOTTOM_HEIGHT = "REMEMBER_BOTTOM_HEIGHT";

    public static final String LANGUAGE = "language";
    /** Action of the local broadcast sent when the user switches the display language. */
    public static final String actionUpdateLanguage = "actionUpdateLanguage";

    /**
     * Stored as an int count of characters; this class alone does not show whether it is a minimum
     * or an exact length.
     */
    public static final int PASSWORD_LENGTH = 8;

    public static final String QR_GET_SUCCESS = "QRG001";
    public static final String QR_GET_FAILED = "QRG002";

    public static final String QR_CREATE_SUCCESS = "QRC001";
    public static final String QR_CREATE_FAILED = "QRC002";

    public static final String WALLET_TYPE = "WALLET_TYPE_LOGIN";


    //QRCODE
    public static final String RESULT_QRCODE = "RESULT_QRCODE";

    //Account Info
    public static final String BALANCE = "balance";
    public static final String DESCRIPTION = "description";
    public static final String AMOUNT = "amount";
    public static final String AMOUNT_IN_WORDS = "inWords";
    public static final String RECEIVER = "receiver";

    //Transaction Error Code or Response Code
    public static final String SUCCESS = "XX001";
    public static final String COMMON_ACCESS_DENIED_CODE = "CM002";

    //transaction code
    public static final String OK = "00";
    public static final String FAIL = "01";

    //Authorization Level
    public static final String AUTHORIZATION_LEVEL = "0";
    /**
     * Authorization levels run "0" to "4" as strings; fields declared in an interface are
     * implicitly public static final, so the explicit modifiers change nothing.
     */
    public interface IAuthorizationConstants {
        public static final String AUTHORIZATION_NONE = "0";
        public static final String AUTHORIZATION_OTP = "1";
        public static final String AUTHORIZATION_HARD_TOKEN = "2";
        public static final String AUTHORIZATION_OTP_AND_TOKEN = "3";
        public static final String AUTHORIZATION_SOFT_TOKEN = "4";
    }

    /**
     * The field below is implicitly public static final, like every field of an interface.
     */
    public interface IViVietFunction {
        // Mo menu ViViet
        String MCOMMERCE_MENU = "viviet://menu";
    }
    public interface IMoneyTransferenceConstants {
        public static final String RECEIVER = "receiver";
        public static final String AMOUNT = "amount";
        public static final String AMOUNT_IN_WORDS = "inWords";
        public static final String DESCRIPTION = "description";
    }

    public interface WriteTagInterface {
        String NFC = "NFC";
        String QRCODE = "QRCODE";
    }

    /**
     * The three request codes 149 to 151 are consecutive and distinct from DEFAULT_REQUEST_CODE
     * and BALANCE_REQUEST_CODE; the four string keys hold a from/to pair for dates and one for
     * amounts.
     */
    public interface IFilterConstants {
        public static final int FILTER_REQUEST_CODE = 149;
        public static final int AMOUNT_REQUEST_CODE = 150;
        public static final int TIME_REQUEST_CODE = 151;
        public static final String FIRST_DATE = "firstDate";
        public static final String SECOND_DATE = "secondDate";
        public static final String FIRST_AMOUNT = "firstAmount";
        public static final String SECOND_AMOUNT = "secondAmount";
    }
    /**
     * These ints are not final and read 0 until some code assigns them, so a reader that runs
     * before that gets zero sizes.
     */
    public static class Screen {
        public static int SCREEN_WIDTH;
        public static int SCREEN_HEIGHT;
        public static int NAVIGATION_HEIGHT;
    }

    /**
     * Literal text fragments; spacing and punctuation, including the trailing space of KEYWORD_XN
     * and the trailing colons, are part of each value, so an equals or contains test matches only
     * that exact text.
     */
    public static class SMS {
        public static final String SWITCH_BROAD = "6061";
        public static final String TYPE_OTP = "OTP";
        public static final String TYPE_XN = "XN";
        public static final String KEYWORD_XN = "bang ky tu thu ";
        public static final String PVCOMBANK_TYPE_OTP_CONFIRM_FORGET_PASS = "Ma OTP de thay doi mat khau:";
        public static final String PVCOMBANK_TYPE_OTP_CONFIRM_FORGET_PASS_SOFT_TOKEN = "Ma OTP thay doi mat khau Token:";
        public static final String PVCOMBANK_TYPE_OTP_CONFIRM_EDIT_ACC = "Ma OTP xac thuc :";
        public static final String PVCOMBANK_TYPE_OTP_REG = "Ma OTP de tao tai khoan";
        public static final String PVCOMBANK_TYPE_OTP_REG_SOCIAL = "Ma OTP dang ki su dung Token";
        public static final String PVCOMBANK_TYPE_OTP_REG_SOFT_TOKEN = "Ma OTP tao tai khoan xac thuc:";

    }

    public static class BarCode {
        public static final String BARCODE_CONTENT = "barcode_content";
        public static final String BARCODE_NAME = "barcode_name";
    }

    /**
     * packageName holds an empty string until some code assigns it; like Screen's fields it is
     * shared, mutable static state.
     */
    public static class AppInfo {
        public static String packageName = "";
    }
}
