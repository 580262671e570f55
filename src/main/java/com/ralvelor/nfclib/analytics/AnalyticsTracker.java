/*
 * Keeps one AnalyticsTracker that forwards text events to Firebase Analytics.
 * setApplicationContext stores the Context, and sendEvent later splits an event string with a
 * StringTokenizer into a name and two parameters. sendEvent then obtains FirebaseAnalytics for the
 * stored context through initAnalytics and logs the event with the parameters in a Bundle. The
 * delimiter and the bundle keys come from decode, which maps values through a static table set by
 * initCipher. The static counters flowSeed and flowState are updated modulo 128 in several
 * methods, and their parity picks between branches, so the path taken depends on earlier calls.
 */
package com.ralvelor.nfclib.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.StringTokenizer;

public class AnalyticsTracker {

    /**
     * Shared instance, created on demand by getInstance and never reset.
     */
    private static AnalyticsTracker instance;
    // Settings of the string decoder, set in initCipher().
    private static int charShift;
    /**
     * Lookup table for decode: each output char is one entry of this table minus charShift.
     */
    private static char[] cipherTable;
    /**
     * When decodeFromBytes is false, this makes decode read the chars argument; when both flags
     * are false, decode reads codes.
     */
    private static boolean decodeFromChars;
    // Counters driving the obfuscated control flow.
    private static int flowSeed;
    /**
     * Checked first in decode, so when true the bytes of the encoded string are used, whatever
     * decodeFromChars holds.
     */
    private static boolean decodeFromBytes;
    /**
     * Kept in 0..127 by the % 128 updates; written by several methods and read by initAnalytics
     * and decode.
     */
    private static int flowState;
    /**
     * Set by initAnalytics on each sendEvent that gets past parsing; null before that.
     */
    private FirebaseAnalytics analytics;
    /**
     * Null until setApplicationContext runs; sendEvent hands it to FirebaseAnalytics.getInstance,
     * so that call needs to come first.
     */
    private Context appContext = null;

    static {
        // flowSeed is still 0 at this point, so flowState ends at (0 + 37) % 128 = 37.
        flowState = 1;
        initCipher();
        int next = flowSeed + 37;
        flowState = next % 128;
        int parity = next % 2;
    }

    private AnalyticsTracker() {
        // Decodes three strings and interns them without keeping the results.
        decode(null, 127, null, "").intern();
        decode(null, 127, null, "").intern();
        decode(null, 127, null, "").intern();
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized AnalyticsTracker getInstance() {
        int next = flowSeed + 9;
        flowState = next % 128;
        // The parity of flowSeed + 9 picks the branch; for example, flowSeed 0 gives 9, which is
        // odd, so an existing instance is returned at once.
        if ((next % 2 == 0 ? 59 : 92) != 59) {
            if (instance != null) {
                return instance;
            }
        } else {
            AnalyticsTracker current = instance;
            try {
                ((AnalyticsTracker) null).baseHashCode();
            } catch (Throwable e) {
                throw e;
            }
            if (current != null) {
                return instance;
            }
        }
        // Reached when no instance exists yet.
        instance = new AnalyticsTracker();
        int after = flowSeed + 9;
        flowState = after % 128;
        if (after % 2 == 0) {}
        return instance;
    }

    private synchronized void initAnalytics(Context context) {
        int next = flowSeed + 53;
        flowState = next % 128;
        int parity = next % 2;
        // Runs on every logged event; FirebaseAnalytics.getInstance returns the app-wide instance
        // for the context.
        this.analytics = FirebaseAnalytics.getInstance(context);
        int after = flowState + 75;
        // Feeds a new flowSeed that later calls read; for example, flowState 37 gives (37 + 75) %
        // 128 = 112.
        flowSeed = after % 128;
        if ((after % 2 != 0 ? 7 : 2) != 2) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    public void setApplicationContext(Context context) {
        int seed = AnalyticsTracker.flowSeed;
        int next = seed + 121;
        flowState = next % 128;
        int branch = next % 2 == 0 ? 62 : 91;
        int zero = 0;
        // The context is stored before the counter branches below run.
        this.appContext = context;
        if (branch != 91) {
            try {
                int quotient = 60 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        int after = seed + 1;
        flowState = after % 128;
        if ((after % 2 != 0 ? 1 : zero) != 0) {
            return;
        }
        try {
            ((AnalyticsTracker) null).baseHashCode();
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    public void sendEvent(String event) {
        if (event == null) {
            return;
        }
        Throwable error;
        parse: {
            String eventName;
            String firstParam;
            String secondParam;
            try {
                StringTokenizer tokenizer = new StringTokenizer(event,
                        decode(null, 127, null,
                        "")
                        .intern());
                // At least three tokens are required, and with two or fewer nothing is logged.
                // Because three tokens exist, the next three reads always yield tokens, and any
                // tokens after the third are ignored.
                if (tokenizer.countTokens() <= 2) {
                    return;
                }
                if (tokenizer.hasMoreElements()) {
                    eventName = (String) tokenizer.nextElement();
                } else {
                    eventName = null;
                }
                if ((tokenizer.hasMoreElements() ? 85 : 89) != 89) {
                    firstParam = (String) tokenizer.nextElement();
                } else {
                    firstParam = null;
                }
                secondParam = tokenizer.hasMoreElements() ? (String) tokenizer.nextElement() : null;
                if (eventName == null) {
                    return;
                }
            } catch (Exception e) {
                error = e;
                break parse;
            }
            int seed = AnalyticsTracker.flowSeed;
            int next = seed + 71;
            flowState = next % 128;
            int parity = next % 2;
            if (firstParam == null || eventName == null) {
                return;
            }
            seed += 103;
            flowState = seed % 128;
            if ((seed % 2 == 0 ? 90 : 29) != 29) {
                try {
                    try {
                        int quotient = 34 / 0;
                    } catch (Exception e) {
                        error = e;
                        break parse;
                    }
                } catch (Throwable e) {
                    throw e;
                }
                if (firstParam == null) {
                    return;
                }
            } else if (firstParam == null) {
                return;
            }
            try {
                // Gets FirebaseAnalytics for the context stored by setApplicationContext before
                // logging.
                initAnalytics(this.appContext);
                Bundle bundle = new Bundle();
                // The two parameters go under two decoded keys, while the first token becomes the
                // logged event name.
                bundle.putString(decode(null, 127, null, "").intern(), firstParam);
                bundle.putString(decode(null, 127, null, "").intern(), secondParam);
                this.analytics.logEvent(eventName, bundle);
                return;
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    return;
                } catch (Exception inner) {
                    error = inner;
                }
            }
        }
        // Reached only through break parse, with error set by whichever catch jumped here.
        error.printStackTrace();
    }

    /** Decodes an obfuscated string through the cipher table. */
    private static String decode(int[] codes, int offset, String chars, String encoded) {
        // Only one of the three sources is read, chosen by decodeFromBytes, then decodeFromChars,
        // then codes. The output is reversed: result[i] comes from source element length-1-i, so
        // with length 3, result[0] uses element 2. That value is shifted by offset (added on the
        // byte path, subtracted on the others), looked up in cipherTable, and has charShift
        // subtracted.
        try {
            Object byteSource = encoded;
            Object charSource = chars;
            int index = 0;
            if ((encoded != null ? 0 : 1) == 0) {
                int next = flowSeed + 55;
                flowState = next % 128;
                if ((next % 2 == 0 ? 0 : 1) != 1) {
                    byteSource = encoded.getBytes("");
                    try {
                        int length = ((Object[]) null).length;
                    } catch (Throwable e) {
                        throw e;
                    }
                } else {
                    byteSource = encoded.getBytes("");
                }
            }
            byte[] encodedBytes = (byte[]) byteSource;
            if (chars != null) {
                int next = flowState + 71;
                flowSeed = next % 128;
                int parity = next % 2;
                charSource = chars.toCharArray();
            }
            char[] encodedChars = (char[]) charSource;
            char[] table = cipherTable;
            int shift = charShift;
            if (decodeFromBytes) {
                int next = flowState + 75;
                flowSeed = next % 128;
                int parity = next % 2;
                int length = encodedBytes.length;
                char[] result = new char[length];
                for (; (index < length ? 74 : 59) == 74; index++) {
                    result[index] = (char) (table[encodedBytes[length - 1 - index] + offset] - shift);
                }
                return new String(result);
            }
            if (decodeFromChars) {
                int length = encodedChars.length;
                char[] result = new char[length];
                for (int i = 0; (i < length ? 0 : 1) != 1; i++) {
                    result[i] = (char) (table[encodedChars[length - 1 - i] - offset] - shift);
                }
                return new String(result);
            }
            int length = codes.length;
            char[] result = new char[length];
            for (; index < length; index++) {
                result[index] = (char) (table[codes[length - 1 - index] - offset] - shift);
            }
            return new String(result);
        } catch (Throwable undeclared) {
            // Rethrows any caught throwable unchanged, including checked ones, without a throws
            // clause.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Sets the settings that decode reads; with both flags true, decode takes the byte path and
     * subtracts 250 from each table entry.
     */
    static void initCipher() {
        cipherTable = new char[]{};
        decodeFromChars = true;
        charShift = 250;
        decodeFromBytes = true;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased, so the throwable is thrown as it is; the return
        // type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    private int baseHashCode() {
        // Returns Object's identity-based hash code.
        return super.hashCode();
    }
}
