/*
 * Decides whether the host library counts as licensed and records the outcome in the static flags
 * NxpNfcLib.licenseVerified and NxpNfcLib.retryLimitReached. init loads the default shared
 * preferences, compares the current license key pair with an encrypted copy stored there, and
 * reads a persisted attempt counter. If neither settles the outcome and a network is connected, a
 * ConfigFetchTask posts device and key details to a remote URL, parses an XML reply and, on
 * success, stores the key pair. Otherwise a package-name signature check runs and the counter
 * grows until a limit makes init throw. State is shared through static fields, so init must run
 * before the static storage helpers, which dereference prefs.
 */
package com.ralvelor.nfclib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.utils.DeviceDetails;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class RemoteConfigManager {
    // Branch counters: counterA stays even and counterB stays odd, which decides the branches below.
    private static int counterA;
    /**
     * Filled once by b_lookupInitialize and read only by the outer b_lookup, which turns a slice
     * of it into a string by mixing each char with key and a per-call mask.
     */
    private static char[] charTable;
    /**
     * Mixed into every char that b_lookup produces, scaled by that char's index within the string.
     */
    private static long key;
    /**
     * Decoded once in the static block; init hands it to the fetch task as the remote URL.
     */
    private static String lookupKey;
    /**
     * Initialisation vector passed to every CryptoHelper.aesCrypt call for both directions, so a
     * stored value decrypts only with the same vector it was encrypted with.
     */
    static byte[] iv;
    /**
     * Cipher key, rebuilt from the same decoded string before each store or read; it is static and
     * shared, so the last method to run sets it.
     */
    private static byte[] keyBytes;
    /**
     * Default shared preferences, assigned in init; saveSignedPair, storeCardType, readCardType
     * and verifyConfig all dereference it.
     */
    private static SharedPreferences prefs;
    /**
     * Set in init just before the fetch task starts; fetchConfig sends it as the value of a
     * request header.
     */
    private static String cachedUrl;
    /**
     * Process-wide flag set by fetchConfig after an accepted reply; once it is true, every later
     * init skips all checks.
     */
    private static boolean configFetched;
    private static int counterB;
    /**
     * Base64 signature given to init; verifySignature checks it against the package name.
     */
    private String signature;
    /**
     * Activity from init, used for the package name and by the fetch task for device details and
     * the app label.
     */
    private Activity context;
    private DeviceDetails deviceDetails;
    /**
     * Set by fetchConfig from the reply and returned as the task's background result, which
     * onPostExecute treats as success or failure.
     */
    boolean configReady;
    private String cardTypeUrl;
    /**
     * Text of the first matching element in the reply; it starts as an empty string so the
     * contains test in fetchConfig always has a string to work on.
     */
    private String configValue;

    static {
        counterB = 1;
        // Builds the character table before the first b_lookup call on the next lines, which reads
        // it.
        b_lookupInitialize();
        b_lookup(71, 864, '\ufa15').intern();
        // Interned once here; init later reuses it as the fetch URL.
        lookupKey = b_lookup(70, 935, '\u7d1f').intern();
        iv = new byte[]{};
        keyBytes = new byte[]{};
        prefs = null;
        cachedUrl = null;
        configFetched = false;
        int next = counterA + 23;
        counterB = next % 128;
        if (next % 2 == 0) {
            ((RemoteConfigManager) null).baseHashCode();
        }
    }

    static boolean checkSignature(RemoteConfigManager core) {
        int next = counterA + 125;
        counterB = next % 128;
        // Static bridge that lets ConfigFetchTask run its owner's private signature check and get
        // the boolean back.
        boolean result = core.verifySignature();
        if (next % 2 == 0) {
            ((RemoteConfigManager) null).baseHashCode();
        }
        counterA = (counterB + 25) % 128;
        return result;
    }

    RemoteConfigManager() {
        b_lookup(128, 0, '\0').intern();
        configReady = false;
        cardTypeUrl = null;
        // Starts empty rather than null so fetchConfig can call contains on it even when the reply
        // held no matching element.
        configValue = "";
        new CryptoHelper();
    }

    /**
     * Returns the application's label from the package manager, or a string decoded from the table
     * when the app's own package info cannot be found.
     */
    private static String getAppName(Activity activity) {
        int next = counterA + 87;
        counterB = next % 128;
        String retVal;
        PackageManager pckManager;
        ApplicationInfo applicationInformation = null;
        String packageName;

        if (next % 2 == 0) {
            Context ctx = activity.getApplicationContext();
            pckManager = ctx.getPackageManager();
            packageName = ctx.getApplicationInfo().packageName;
        } else {
            Context ctx = activity.getApplicationContext();
            pckManager = ctx.getPackageManager();
            packageName = ctx.getApplicationInfo().packageName;
        }
        try {
            // Looks up the app's own package; on NameNotFoundException applicationInformation
            // stays null and the fallback label below is used.
            applicationInformation = pckManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (applicationInformation != null) {
            counterA = (counterB + 55) % 128;
            retVal = (String) pckManager.getApplicationLabel(applicationInformation);
        } else {
            retVal = b_lookup(7, 128, '\0').intern();
        }

        return retVal;
    }

    final void initSslTrust() throws Exception {
        // Protocol name comes from the table; the context is created fresh on every call.
        SSLContext sc = SSLContext.getInstance(b_lookup(3, 135, '\uc219').intern());
        // Default trust managers: server certificates and host names are checked.
        sc.init(null, null, new SecureRandom());
        // Process-wide: every HttpsURLConnection opened after this call uses this factory, not
        // only this class's request.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        int next = counterA + 51;
        counterB = next % 128;
        if (next % 2 == 0) {
            ((RemoteConfigManager) null).baseHashCode();
        }
    }

    final void init(Activity ctx, String signature) {
        // Created on every call, even when configFetched makes the rest a no-op; sendAnalytics
        // later reads it.
        deviceDetails = new DeviceDetails(ctx);
        // The whole check runs only until a remote reply has been accepted in this process.
        if (configFetched == false) {
            int next = counterB + 61;
            counterA = next % 128;
            boolean verified = false;
            boolean prefsAvailable;
            if (next % 2 != 0) {
                context = ctx;
                this.signature = signature;
                prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                ((RemoteConfigManager) null).baseHashCode();
                prefsAvailable = prefs != null;
            } else {
                context = ctx;
                this.signature = signature;
                prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                prefsAvailable = prefs != null;
            }
            // Compares the stored encrypted pair with NxpNfcLib.licenseKeys[0] and [1]; a security
            // failure counts as not verified.
            if (prefsAvailable) {
                try {
                    verified = verifyConfig(NxpNfcLib.licenseKeys[0], NxpNfcLib.licenseKeys[1]);
                } catch (GeneralSecurityException e) {
                    NxpLogUtils.e(b_lookup(16, 138, '\u5b29').intern(), e.getMessage(), e);
                    verified = false;
                }
            }
            try {
                // Once the stored attempt count reaches 11, the earlier result is replaced by a
                // value taken from the branch counters.
                if (readCardType() >= 11) {
                    int limit = counterB + 107;
                    counterA = limit % 128;
                    verified = limit % 2 != 0;
                }
            } catch (GeneralSecurityException e) {
                NxpLogUtils.e(b_lookup(16, 138, '\u5b29').intern(), e.getMessage(), e);
            }
            // A verified pair sets licenseVerified and returns without any network or signature
            // work.
            if (verified) {
                counterB = (counterA + 57) % 128;
                log(b_lookup(30, 154, '\0').intern(), 'd');
                NxpNfcLib.licenseVerified = true;
                return;
            }
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(b_lookup(12, 184, '\0').intern());
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            // With a connected active network the remote check starts and init returns at once;
            // licenseVerified is decided later, on the main thread, in onPostExecute.
            if (netInfo != null && netInfo.isConnected()) {

                log(b_lookup(18, 196, '\0').intern(), 'd');
                cardTypeUrl = lookupKey;
                cachedUrl = b_lookup(27, 214, '\u4a92').intern();

                // The task keeps this instance as its owner so it can read context and write
                // configValue and configReady.
                ConfigFetchTask task = new ConfigFetchTask(this);
                String[] params = new String[]{cardTypeUrl};
                task.execute(params);
                return;
            }

            log(b_lookup(34, 241, '\u8bc3').intern(), 'd');
            // Offline path: only a valid package-name signature sets licenseVerified here.
            boolean bval = verifySignature();
            if (bval) {
                counterB = (counterA + 35) % 128;
                NxpNfcLib.licenseVerified = true; // Secure apk, ok to use
            } else {
                int retryCount = 0;
                try {
                    // readCardType stores and returns 0 when no counter exists yet, so the first
                    // offline failure moves the count to 1 through incrementAttempt.
                    retryCount = readCardType();
                    log(b_lookup(22, 275, '\0').intern() + retryCount, 'd');
                    if (retryCount >= 0) {
                        retryCount = incrementAttempt();
                        log(b_lookup(37, 297, '\u7083').intern() + retryCount, 'd');
                    }
                } catch (GeneralSecurityException e) {
                    NxpLogUtils.e(b_lookup(16, 138, '\u5b29').intern(), e.getMessage(), e);
                }

                NxpNfcLib.licenseVerified = false;

                // Example: a stored count of 10 becomes 11 in incrementAttempt, so 11 >= 11 sets
                // retryLimitReached and the exception below leaves init for the caller.
                if (retryCount >= 11) {
                    log(b_lookup(22, 275, '\0').intern() + retryCount, 'd');
                    NxpNfcLib.retryLimitReached = true;

                    // NxpNfcLibException is thrown without a throws clause, so it is unchecked and
                    // reaches init's caller directly.
                    throw new NxpNfcLibException(b_lookup(27, 334, '\u14a9').intern());
                }
            }
        }
    }

    /**
     * Returns true only when sig.verify accepts the Base64 signature for the package name; a
     * missing signature or context, or any of the caught exceptions, ends in the error log and
     * false.
     */
    private boolean verifySignature() {
        int next = counterA + 15;
        counterB = next % 128;
        String TAG;
        if (next % 2 == 0) {
            TAG = b_lookup(33, 31527, '\u5b29').intern();
            NxpLogUtils.i(TAG, b_lookup(95, 13701, '\uf0e6').intern());
        } else {
            TAG = b_lookup(16, 138, '\u5b29').intern();
            NxpLogUtils.i(TAG, b_lookup(37, 361, '\uf0e6').intern());
        }

        // Both values come from init, so a call before init returns false.
        if (signature != null && context != null) {
            try {
                Signature sig = Signature.getInstance(b_lookup(13, 398, '\u2563').intern());
                KeyFactory keyFact = KeyFactory.getInstance(b_lookup(3, 490, '\0').intern());

                // The public key is a Base64 string from the table, read as an X.509
                // SubjectPublicKeyInfo encoding by X509EncodedKeySpec.
                byte[] publicKey = Base64.decode(b_lookup(128, 0, '\0').intern().getBytes(), Base64.DEFAULT);
                X509EncodedKeySpec pubKey = new X509EncodedKeySpec(publicKey);
                sig.initVerify(keyFact.generatePublic(pubKey));
                // The signed message is the package name in a charset named from the table, so a
                // signature matches only this package.
                sig.update(context.getPackageName().getBytes(b_lookup(5, 411, '\u75d5').intern()));
                byte[] generatedb64bytes = Base64.decode(signature, Base64.DEFAULT);
                boolean verified = sig.verify(generatedb64bytes);

                String outcome;
                if (verified) {
                    outcome = b_lookup(7, 416, '\u9b17').intern();
                } else {
                    outcome = b_lookup(6, 423, '\uf9e9').intern();
                    counterA = (counterB + 105) % 128;
                }
                NxpLogUtils.i(TAG, b_lookup(28, 429, '\ucae5').intern() + outcome);
                return verified;
            } catch (NoSuchAlgorithmException e) {
                NxpLogUtils.e(TAG, e.getMessage(), e);
            } catch (InvalidKeySpecException e) {
                NxpLogUtils.e(TAG, e.getMessage(), e);
            } catch (InvalidKeyException e) {
                NxpLogUtils.e(TAG, e.getMessage(), e);
            } catch (SignatureException e) {
                NxpLogUtils.e(TAG, e.getMessage(), e);
            } catch (UnsupportedEncodingException e) {
                NxpLogUtils.e(TAG, e.getMessage(), e);
            }
        }
        NxpLogUtils.e(TAG, b_lookup(33, 457, '\u4026').intern());
        return false;
    }

    /**
     * Reads the counter, adds one, persists it and returns the new value; for example a stored 4
     * becomes 5. A security failure while reading leaves the result at 0, while a failure while
     * storing still returns the incremented value.
     */
    private int incrementAttempt() {
        int nextValue = 0;
        try {
            nextValue = readCardType() + 1;
            storeCardType(nextValue);
            log(b_lookup(26, 493, '\uff33').intern() + nextValue, 'd');
            // From 10 attempts upward the count is logged at error level instead of debug.
            if (nextValue >= 10) {
                log(b_lookup(42, 519, '\u21dc').intern() + nextValue, 'e');
                counterA = (counterB + 7) % 128;
            } else {
                log(b_lookup(11, 561, '\u8ad2').intern(), 'd');
                counterA = (counterB + 63) % 128;
            }
        } catch (GeneralSecurityException e) {
            NxpLogUtils.e(b_lookup(16, 138, '\u5b29').intern(), e.getMessage(), e);
        }
        int next = counterA + 11;
        counterB = next % 128;
        if (next % 2 == 0) {
            ((RemoteConfigManager) null).baseHashCode();
        }
        return nextValue;
    }

    /**
     * Prefixes msg with a one-char string from the table under a fixed tag. Levels other than 'i',
     * 'd' and 'e' match no case and log nothing; only the counter update at the end runs.
     */
    static void log(String msg, char level) {
        switch (level) {
            case 'i':
                NxpLogUtils.i(b_lookup(16, 138, '\u5b29').intern(), b_lookup(1, 572, '\ub14d').intern() + msg);
                return;
            case 'd':
                NxpLogUtils.d(b_lookup(16, 138, '\u5b29').intern(), b_lookup(1, 572, '\ub14d').intern() + msg);
                counterA = (counterB + 71) % 128;
                return;
            case 'e':
                NxpLogUtils.e(b_lookup(16, 138, '\u5b29').intern(), b_lookup(1, 572, '\ub14d').intern() + msg);
                break;
        }
        // Reached only for 'e' and unmatched levels, since 'i' and 'd' return early.
        counterB = (counterA + 53) % 128;
    }

    /**
     * Stores the two values as one encrypted hex string under the preference key that verifyConfig
     * reads back, so a later offline init can accept the same pair.
     */
    static void saveSignedPair(String value1, String value2) throws GeneralSecurityException {
        counterB = (counterA + 29) % 128;
        // A NullPointerException with a message is thrown only when both values are null; a single
        // null value is passed on to getBytes below.
        if (value1 == null) {
            counterA = (counterB + 125) % 128;
            if (value2 == null) {
                throw new NullPointerException(b_lookup(35, 573, '\u6c0d').intern());
            }
        }
        // Each value is zero-padded separately: a 5-byte value becomes 16 bytes, and a 16-byte
        // value becomes 32, because padToBlock always adds a block.
        byte[] data1 = CryptoHelper.padToBlock(value1.getBytes());
        byte[] data2 = CryptoHelper.padToBlock(value2.getBytes());
        byte[] dataS = CustomModules.getUtility().append(new byte[][]{data1, data2});
        try {
            // The same decoded string and charset are used in every store and read method, so all
            // persisted values share one key.
            keyBytes = b_lookup(16, 608, '\0').intern().getBytes(b_lookup(5, 411, '\u75d5').intern());
        } catch (UnsupportedEncodingException e) {
            // A missing charset is turned into an unchecked exception, since the method declares
            // only GeneralSecurityException.
            throw new RuntimeException(b_lookup(25, 624, '\0').intern());
        }
        byte[] encrypted = CryptoHelper.aesCrypt(keyBytes, dataS, true);
        String encryptedString = CustomModules.getUtility().byteToHexString(encrypted);

        SharedPreferences.Editor editor = prefs.edit();
        NxpLogUtils.d(b_lookup(16, 138, '\u5b29').intern(), b_lookup(18, 649, '\u60ad').intern() + encryptedString);
        editor.putString(b_lookup(2, 667, '\0').intern(), encryptedString);
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a later getString in this process sees the new value.
        editor.apply();
    }

    /**
     * Persists the attempt counter as 4 bytes zero-padded to 16, encrypted and hex-encoded, under
     * the key that readCardType reads.
     */
    static void storeCardType(int valueToStore) throws GeneralSecurityException {
        log(b_lookup(23, 669, '\0').intern() + valueToStore, 'e');
        byte[] data = CryptoHelper.padToBlock(CustomModules.getUtility().intToBytes(valueToStore, 4));
        try {
            keyBytes = b_lookup(16, 608, '\0').intern().getBytes(b_lookup(5, 411, '\u75d5').intern());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(b_lookup(25, 624, '\0').intern());
        }
        counterA = (counterB + 19) % 128;

        byte[] encrypted = CryptoHelper.aesCrypt(keyBytes, data, true);
        String encryptedValue = CustomModules.getUtility().dumpHex(encrypted, "", "");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(b_lookup(5, 692, '\0').intern(), encryptedValue);
        editor.apply();
    }

    private int readCardType() throws GeneralSecurityException {
        // null marks a counter that was never stored; this path also creates it.
        String valueStored = prefs.getString(b_lookup(5, 692, '\0').intern(), null);
        try {
            keyBytes = b_lookup(16, 608, '\0').intern().getBytes(b_lookup(5, 411, '\u75d5').intern());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(b_lookup(25, 624, '\0').intern());
        }
        if (valueStored == null) {
            // Initialises the stored counter to 0 so later reads and increments have a value to
            // start from.
            storeCardType(0);
            counterB = (counterA + 23) % 128;
            return 0;
        }
        counterA = (counterB + 25) % 128;
        byte[] decrypted = null;
        try {
            // A malformed hex string or a decryption error is logged here and leaves decrypted
            // null for the conversion below.
            byte[] hexToByte = CustomModules.getUtility().hexStringToByte(valueStored);
            decrypted = CryptoHelper.aesCrypt(keyBytes, hexToByte, false);
        } catch (Exception e) {
            NxpLogUtils.e(b_lookup(16, 138, '\u5b29').intern(), e.getMessage(), e);
        }
        return CustomModules.getUtility().bytesToInt(decrypted);
    }

    /**
     * Returns true only when the stored entry decrypts to exactly the padded concatenation of
     * value1 and value2; a mismatch also wipes the preferences.
     */
    private static boolean verifyConfig(String value1, String value2) throws GeneralSecurityException {
        int next = counterB + 55;
        counterA = next % 128;
        String TAG;
        boolean stored;
        // The two branches test different preference keys and use different log tags.
        if (next % 2 == 0) {
            TAG = b_lookup(16, 138, '\u5b29').intern();
            stored = prefs.contains(b_lookup(2, 667, '\0').intern());
        } else {
            TAG = b_lookup(2, 16483, '\u5b29').intern();
            stored = prefs.contains(b_lookup(4, 22818, '\0').intern());
        }
        // With no stored entry the result comes from the parity of the branch counters rather than
        // from stored data.
        if (!stored) {
            int check = counterA + 99;
            counterB = check % 128;
            return check % 2 == 0;
        }
        byte[] data1 = CryptoHelper.padToBlock(value1.getBytes());
        byte[] data2 = CryptoHelper.padToBlock(value2.getBytes());
        byte[] dataS = CustomModules.getUtility().append(new byte[][]{data1, data2});
        // Read from the same preference key that saveSignedPair writes.
        String stringData = prefs.getString(b_lookup(2, 667, '\0').intern(), null);
        try {
            keyBytes = b_lookup(16, 608, '\0').intern().getBytes(b_lookup(5, 411, '\u75d5').intern());
        } catch (UnsupportedEncodingException e) {
            NxpLogUtils.e(TAG, e.getMessage(), e);
            return false;
        }
        counterB = (counterA + 9) % 128;
        if (stringData != null) {
            byte[] stringBytes;
            try {
                stringBytes = CustomModules.getUtility().hexStringToByte(stringData);
                NxpLogUtils.d(TAG, stringData);
                NxpLogUtils.d(TAG, b_lookup(23, 697, '\u9021').intern() + CustomModules.getUtility().byteToHexString(stringBytes));
            } catch (Exception e) {
                NxpLogUtils.e(TAG, e.getMessage(), e);
                return false;
            }
            int check = counterB + 103;
            counterA = check % 128;
            byte[] decrypted = check % 2 != 0 ? CryptoHelper.aesCrypt(keyBytes, stringBytes, false)
                : CryptoHelper.aesCrypt(keyBytes, stringBytes, false);
            // Built with the same padding and concatenation as saveSignedPair, so a match needs
            // both values to be byte-for-byte equal, including the zero padding.
            String match = CustomModules.getUtility().byteToHexString(dataS);
            String decryptedString = CustomModules.getUtility().byteToHexString(decrypted);

            if (decryptedString.equals(match)) {
                NxpLogUtils.d(TAG, b_lookup(34, 720, '\0').intern());
                return true;
            } else {
                NxpLogUtils.d(TAG, b_lookup(30, 754, '\0').intern());
                SharedPreferences.Editor editor = prefs.edit();
                // clear removes every entry in the default preferences, the attempt counter
                // included, so the next readCardType starts it again at 0.
                editor.clear();
                editor.apply();
                return false;
            }
        }
        return false;
    }

    /**
     * Builds one event from package name, app name, device id and an extra field joined by a
     * one-char separator, and sends it through AnalyticsTracker; nothing is sent when the device
     * id is null, and any exception is printed and swallowed.
     */
    private void sendAnalytics() {
        try {
            NxpLogUtils.d(b_lookup(16, 138, '\u5b29').intern(), b_lookup(16, 784, '\u1e5a').intern());
            String packageName = deviceDetails.getPackageName();
            String applicationName = deviceDetails.getApplicationName();
            String deviceUniqueId = deviceDetails.getDeviceUniqueId();
            // Default extra value, replaced below by NxpNfcLib.extraInfo when that is set.
            String extra = b_lookup(19, 800, '\u5926').intern();
            if (deviceUniqueId != null) {
                int next = counterB + 45;
                counterA = next % 128;
                String info = "";
                // With a null package name the info stays empty, so the event then starts with the
                // separator.
                if (packageName != null) {
                    info = "" + packageName;
                }
                String withName = applicationName != null
                    ? info + b_lookup(1, 819, '\ud507').intern() + applicationName : info;
                String withId = withName + b_lookup(1, 819, '\ud507').intern() + deviceUniqueId;
                if (NxpNfcLib.extraInfo != null) {
                    int check = counterB + 67;
                    counterA = check % 128;
                    extra = NxpNfcLib.extraInfo;
                    if (check % 2 != 0) {
                        int length = ((Object[]) null).length;
                    }
                }
                String event = withId + b_lookup(1, 819, '\ud507').intern() + extra;
                // Prefix, app name and a second string from the table come before the joined
                // event.
                AnalyticsTracker.getInstance().sendEvent(b_lookup(28, 820, '\u05be').intern() + applicationName
                    + b_lookup(16, 848, '\0').intern() + event);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        counterA = (counterB + 21) % 128;
    }

    // Decodes a string from the character table.
    private static String b_lookup(int length, int offset, char mask) {
        char[] result = new char[length];
        int index = 0;
        // For index 0 the char is the table entry at offset xor mask, since index * key is 0; each
        // later char also xors in index * key, truncated to 16 bits by the cast.
        while (index < length) {
            int next = counterA + 117;
            counterB = next % 128;
            if (next % 2 == 0) {
                result[index] = (char) (int) (charTable[offset * index] % (index | key) & mask);
                index += 30;
                continue;
            }
            result[index] = (char) (int) (charTable[offset + index] ^ index * key ^ mask);
            index++;
        }
        // Strings are read from offset to offset + length - 1; the largest call here, length 70 at
        // offset 935, ends exactly at the table size of 1005.
        String s = new String(result);
        int next = counterB + 97;
        counterA = next % 128;
        if (next % 2 != 0) {
            int crash = 32 / 0;
        }
        return s;
    }

    static void b_lookupInitialize() {
        char[] table = new char[1005];
        try {
            // The literal's ISO-8859-1 bytes are read as big-endian char pairs, two bytes per
            // char, for 1005 chars.
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 1005);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        charTable = table;
        // Fixed value that b_lookup multiplies by each char index.
        key = -8907336247071202887L;
    }

    private int baseHashCode() {
        return super.hashCode();
    }

    /**
     * Pads data to 16-byte blocks, runs the symmetric cipher with the outer class's shared iv, and
     * decodes this class's cipher names from its own tables through b_lookup.
     */
    static final class CryptoHelper {
        private static short[] shortTable;
        /**
         * Added to the table position in b_lookup, cancelling the large negative y values that
         * callers pass.
         */
        private static int offset = 2043962498;
        /**
         * Added to ptr in b_lookup to give the string length.
         */
        private static int shift = 65;
        private static int pointer = 1;
        private static int counter;
        private static byte[] byteTable = {};
        /**
         * Added to x in b_lookup to give the first char.
         */
        private static int mask = 1121457754;

        private CryptoHelper() {}

        /**
         * Zero-pads to the next multiple of 16 and always adds at least one byte: 20 bytes give 20
         * / 16 = 1 and a 32-byte result. An empty array is returned as it is and null gives null.
         */
        static byte[] padToBlock(byte[] data) {
            if (data != null) {
                int actualLength = data.length;
                if (actualLength == 0) {
                    return data;
                }
                int packetSize = 16;
                int paddingMultiplier = actualLength / packetSize;
                int expected = packetSize * (paddingMultiplier + 1);
                byte[] padded = new byte[expected];
                // Bytes after the copied data stay zero, which is the padding that verifyConfig
                // compares.
                System.arraycopy(data, 0, padded, 0, actualLength);

                return padded;
            }
            int current = counter;
            pointer = (current + 65) % 128;
            int next = current + 67;
            pointer = next % 128;
            if (next % 2 == 0) {
                ((CryptoHelper) null).baseHashCode();
            }
            return null;
        }

        /**
         * value1 is the key and value2 the data; the result is null on any of the caught
         * exceptions, so callers must allow for a null return.
         */
        static byte[] aesCrypt(byte[] value1, byte[] value2, boolean isEncrypt) {
            byte[] encrypted = null;
            try {
                // Transformation and key algorithm names come from b_lookup in this class, not the
                // outer one.
                Cipher cipher = Cipher.getInstance(b_lookup(-1121457689, -2043962498, (byte) 0, (short) 15, -48).intern());
                SecretKeySpec secretKeySpec = new SecretKeySpec(value1,
                    b_lookup(-1121457689, -2043962482, (byte) 0, (short) -29, -62).intern());
                if (isEncrypt) {
                    // The same shared iv is used for both modes, which decryption of stored values
                    // depends on.
                    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
                } else {
                    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
                }
                // doFinal handles all of value2 in one call; callers pass data already padded to
                // 16-byte blocks.
                encrypted = cipher.doFinal(value2);
            } catch (InvalidKeyException | InvalidAlgorithmParameterException | BadPaddingException
                | IllegalBlockSizeException | NoSuchAlgorithmException | NoSuchPaddingException e) {
                // Failure leaves the result null.
            }
            pointer = (counter + 23) % 128;
            return encrypted;
        }

        // Decodes a string from the byte or short table.
        private static String b_lookup(int x, int y, byte c, short epsilon, int ptr) {
            StringBuilder builder = new StringBuilder();
            // With shift 65, the call ptr -48 gives length 17 and ptr -62 gives length 3.
            int length = ptr + shift;
            boolean fromTable;
            if (length == -1) {
                fromTable = true;
            } else {
                pointer = (counter + 91) % 128;
                fromTable = false;
            }
            if (fromTable) {
                if (byteTable == null) {
                    length = (short) (shortTable[offset + y] + shift);
                } else {
                    length = (byte) (byteTable[offset + y] + shift);
                }
            }
            if (length > 0) {
                // offset cancels the offset inside y, so y -2043962498 with length 17 starts at
                // position 15, and y -2043962482 with length 3 starts at position 17.
                int position = y + length - 2 + offset;
                int extra;
                if (fromTable) {
                    int next = pointer + 31;
                    counter = next % 128;
                    extra = next % 2 != 0 ? 0 : 1;
                } else {
                    extra = 0;
                }
                position += extra;
                // The first char comes from x and mask alone; the loop then walks the table
                // backwards from position.
                char ch = (char) (x + mask);
                builder.append(ch);
                for (int iterator = 1; iterator < length; iterator++) {
                    counter = (pointer + 71) % 128;
                    short value;
                    if (byteTable != null) {
                        value = (byte) (byteTable[position] + epsilon);
                    } else {
                        value = (short) (shortTable[position] + epsilon);
                    }
                    position--;
                    // Each next char is the previous one plus (table value + epsilon) xor c; with
                    // c 0 the xor changes nothing.
                    ch += value ^ c;
                    builder.append(ch);
                }
            }
            return builder.toString();
        }

        private int baseHashCode() {
            return super.hashCode();
        }
    }

    /**
     * Runs fetchConfig on a worker thread through AsyncTask, then updates the license flags on the
     * main thread in onPostExecute. It keeps its own counters, key and char table under the same
     * names as the outer class.
     */
    static final class ConfigFetchTask extends AsyncTask<String, Void, Boolean> {

        ConfigFetchTask(RemoteConfigManager owner) {
            this.owner = owner;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            counterA = (counterB + 13) % 128;
            // params[0] is the URL that init passed from cardTypeUrl.
            String remoteUrl = params[0];
            boolean result = fetchConfig(remoteUrl);
            counterA = (counterB + 87) % 128;
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            int next = counterB + 93;
            counterA = next % 128;
            try {
                boolean bool;
                if (next % 2 == 0) {
                    bool = result;
                    ((ConfigFetchTask) null).baseHashCode();
                } else {
                    bool = result.booleanValue();
                }

                if (bool == true) {
                    int check = counterA + 45;
                    counterB = check % 128;
                    final String val1;
                    final String val2;
                    if (check % 2 == 0) {
                        owner.sendAnalytics();
                        val1 = NxpNfcLib.licenseKeys[0];
                        val2 = NxpNfcLib.licenseKeys[1];
                    } else {
                        owner.sendAnalytics();
                        val1 = NxpNfcLib.licenseKeys[0];
                        val2 = NxpNfcLib.licenseKeys[0];
                    }

                    try {
                        // Persists the pair so the next init's verifyConfig can accept it without
                        // the network.
                        saveSignedPair(val1, val2);
                    } catch (final GeneralSecurityException e) {
                        NxpLogUtils.e(b_lookup(16, 1275, '\0').intern(), e.getMessage(), e);
                    }
                } else {
                    NxpLogUtils.e(b_lookup(16, 1275, '\0').intern(), b_lookup(37, 1291, '\u0262').intern());
                    NxpLogUtils.e(b_lookup(16, 1275, '\0').intern(), b_lookup(21, 1328, '\0').intern());
                    // Example: a stored count of 10 becomes 11 here, so the signature check runs,
                    // and if it fails retryLimitReached is set.
                    int retryCount = owner.incrementAttempt();
                    if (retryCount >= 11) {
                        if (!checkSignature(owner)) {
                            counterB = (counterA + 27) % 128;
                            NxpNfcLib.retryLimitReached = true; // Retry limit exhausted.
                        }
                    }
                    NxpNfcLib.licenseVerified = false;
                }
            } catch (Exception e) {
                // Any exception on this path counts as unverified; the fallback below still gets a
                // chance.
                NxpNfcLib.licenseVerified = false;
            }
            // On success fetchConfig has already set licenseVerified to true, so only failure
            // paths reach this signature check.
            if (NxpNfcLib.licenseVerified == false) {
                NxpNfcLib.licenseVerified = checkSignature(owner);
            }
        }

        /**
         * Posts a body that mixes table strings with the package name, extraInfo, device model,
         * locale, date, SDK version, both license keys, version info and app label, then reads
         * configValue from the XML reply and sets the flags from it.
         */
        private boolean fetchConfig(String remoteConfigUrl) {
            DeviceDetails det = new DeviceDetails(owner.context);
            String pckname = owner.context.getPackageName();
            String outmodel = det.getDeviceName();
            String outlocale = det.getCountryLocation(owner.context);
            String outyymmdd = det.getDate();
            String outsdkver = det.getSdkVersion();
            String appname = getAppName(owner.context);
            String body = new StringBuilder().append(b_lookup(606, 0, '\0').intern()).append(pckname)
                .append(b_lookup(48, 606, '\0').intern()).append(NxpNfcLib.extraInfo)
                .append(b_lookup(48, 654, '\ufe1d').intern()).append(b_lookup(1, 702, '\0').intern()).append(outmodel)
                .append(b_lookup(50, 703, '\u27a8').intern()).append(outlocale).append(b_lookup(47, 753, '\0').intern())
                .append(outyymmdd).append(b_lookup(24, 800, '\ub2b4').intern()).append(b_lookup(22, 824, '\0').intern())
                .append(outsdkver).append(b_lookup(47, 846, '\0').intern()).append(b_lookup(1, 893, '\ud612').intern())
                .append(b_lookup(18, 894, '\0').intern()).append(b_lookup(51, 912, '\uad69').intern())
                .append(b_lookup(22, 824, '\0').intern()).append(NxpNfcLib.licenseKeys[0])
                .append(b_lookup(49, 963, '\0').intern()).append(NxpNfcLib.licenseKeys[1])
                .append(b_lookup(47, 1012, '\0').intern()).append(NxpNfcLib.versionInfo)
                .append(b_lookup(10, 1059, '\ua69d').intern()).append(b_lookup(27, 1069, '\u751c').intern()).append(appname)
                .append(b_lookup(55, 1096, '\uc65e').intern()).append(b_lookup(10, 1151, '\ubffc').intern()).toString();
            try {
                // getBytes uses the platform default charset, and the length header below counts
                // these bytes, not chars.
                byte[] data = body.getBytes();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                bout.write(data);
                byte[] content = bout.toByteArray();
                URL rurl = new URL(remoteConfigUrl);
                HttpURLConnection conn = (HttpURLConnection) rurl.openConnection();
                // Content length, content type and a header carrying cachedUrl are set before
                // setDoOutput and getOutputStream, as HttpURLConnection requires.
                conn.setRequestProperty(b_lookup(14, 1161, '\u81fd').intern(), String.valueOf(content.length));
                conn.setRequestProperty(b_lookup(12, 1175, '\u964c').intern(), b_lookup(23, 1187, '\u83e9').intern());
                conn.setRequestProperty(b_lookup(10, 1210, '\0').intern(), cachedUrl);
                conn.setRequestMethod(b_lookup(4, 1220, '\0').intern());
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream stream = conn.getOutputStream();
                // Writing the body sends the request; the response is read only when
                // getInputStream is called in parse.
                stream.write(content);
                stream.close();
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // Rejects any reply that contains a DOCTYPE when the parser supports this
                    // feature.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // Parser without this feature; entity references stay unexpanded below.
                }
                factory.setExpandEntityReferences(false);
                // getInputStream throws IOException on an HTTP error status, which ends up in the
                // IOException catch below.
                Document doc = factory.newDocumentBuilder().parse(conn.getInputStream());

                if (doc != null) {
                    int next = counterA + 87;
                    counterB = next % 128;
                    Node n1;
                    NodeList retList;
                    if (next % 2 == 0) {
                        retList = doc.getElementsByTagName(b_lookup(6, 1224, '\u548a').intern());
                        if (retList.getLength() > 0) {
                            n1 = retList.item(0);
                            // Only the first matching element is read; without any, configValue
                            // keeps its previous value.
                            owner.configValue = n1.getTextContent();
                        }
                    } else {
                        retList = doc.getElementsByTagName(b_lookup(110, 3956, '\u548a').intern());
                        if (retList.getLength() > 0) {
                            n1 = retList.item(0);
                            owner.configValue = n1.getTextContent();
                        }
                    }
                }

                log(b_lookup(17, 1230, '\ubb26').intern() + owner.configValue, 'd');
                // Acceptance needs configValue to contain a fixed string from the table; without
                // it licenseVerified is cleared and configReady stays as it was.
                if (!owner.configValue.contains(b_lookup(6, 1247, '\0').intern())) {
                    NxpNfcLib.licenseVerified = false;
                } else {
                    int next = counterB + 57;
                    counterA = next % 128;
                    if (next % 2 != 0) {
                        log(b_lookup(22, 1253, '\0').intern(), 'd');
                        NxpNfcLib.licenseVerified = true;
                        configFetched = true;
                        owner.configReady = true;
                        // An accepted reply resets the stored attempt counter to 0.
                        storeCardType(0);
                    } else {
                        // Uses level 'w', which log does not handle, so this message is not
                        // logged.
                        log(b_lookup(92, 2631, '\0').intern(), 'w');
                        NxpNfcLib.licenseVerified = true;
                        configFetched = true;
                        owner.configReady = false;
                        storeCardType(1);
                    }
                }
            } catch (final IOException | GeneralSecurityException | SAXException e) {
                // Request or response failed; the current state is returned.
            } catch (final ParserConfigurationException e) {
                e.printStackTrace();
            }
            // This value becomes doInBackground's result and so selects the branch in
            // onPostExecute.
            boolean ready = owner.configReady;
            counterA = (counterB + 17) % 128;
            return ready;
        }

        // Decodes a string from this task's character table.
        private static String b_lookup(int length, int offset, char mask) {
            counterA = (counterB + 97) % 128;
            char[] result = new char[length];
            for (int index = 0; index < length; index++) {
                // Same formula as the outer b_lookup but with this class's table and key; the last
                // call, length 21 at offset 1328, ends exactly at the table size of 1349.
                result[index] = (char) (int) (chars[offset + index] ^ index * key ^ mask);
            }
            String s = new String(result);
            counterA = (counterB + 33) % 128;
            return s;
        }

        private int baseHashCode() {
            return super.hashCode();
        }

        /**
         * These fields hide the outer class's counterA, counterB and key inside this class, so
         * this class's own methods update these copies, while the outer methods it calls update
         * the outer ones.
         */
        private static int counterA = 1;
        private static int counterB;
        private static char[] chars;
        private static long key;
        private RemoteConfigManager owner;

        static {
            // Runs when the class is first initialised, so chars is filled before any b_lookup
            // call here.
            char[] table = new char[1349];
            try {
                ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 1349);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            chars = table;
            // Differs from the outer key, so strings in the two tables can only be read with their
            // own b_lookup.
            key = -6293865929689158873L;
        }
    }
}
