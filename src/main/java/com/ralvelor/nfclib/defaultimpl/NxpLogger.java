/*
 * Adapts the logger interface to java.util.logging by sending INFO, WARNING and ERROR calls to a
 * Logger named after this class, and drops DEBUG and every byte-array variant. Three static flags
 * gate the levels: enableLogging and disableLogging set them and isLoggingEnabled reads them, so
 * every instance shares one setting. The throwable overload appends the exception message and
 * hands off to the plain log method, so the same flags apply to it. The error separator text is
 * rebuilt on each call by decodeString, using a key that the static initializer sets.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NxpLogger implements ILogger {

    /**
     * These flags are static, so turning a level on or off through one instance changes it for all
     * instances. The static block starts all three as true.
     */
    private static boolean infoEnabled;
    private static boolean warningEnabled;
    private static boolean errorEnabled;
    /**
     * Declared before the static block so that its zero initializer runs first and does not
     * overwrite the value set by initDecodeKey.
     */
    private static int decodeKey = 0;
    private Logger logger;

    static {
        // Must run before any decodeString call, or the shift would use a key of zero.
        initDecodeKey();
        infoEnabled = true;
        warningEnabled = true;
        errorEnabled = true;
    }

    public NxpLogger() {
        logger = Logger
                .getLogger(NxpLogger.class.getName());
    }


    @Override
    public void log(LogLevel logLevel, String s,
                    final String message) {
        switch (logLevel) {
            case INFO:
                if (!(infoEnabled)) {
                    return;
                }

                // The tag s is the single format parameter, so it appears only where message
                // contains a {0} placeholder. String.valueOf turns a null tag into the text
                // "null".
                logger.log(Level.INFO, message, String.valueOf(s));
                return;

            case DEBUG:
                // DEBUG output is always discarded, which matches isLoggingEnabled reporting false
                // for DEBUG.
                return;

            case WARNING:
                if (warningEnabled != true) {
                    return;
                }

                logger.log(Level.WARNING, message, String.valueOf(s));
                logger.warning(message);
                return;
            case ERROR:
                if (!(errorEnabled)) {
                    return;
                }

                // ERROR builds the line as tag, decoded separator, then message, so the tag shows
                // even when message has no placeholder.
                logger.log(Level.SEVERE, String.valueOf(s)
                            + decodeString(1, 167, false, 1, "\0").intern() + message,
                        String.valueOf(s));

                return;
            default:
                return;
        }
    }

    @Override
    public void log(final LogLevel logLevel, final String s, final String s2, final Throwable throwable) {
        // throwable must be non-null because getMessage is called on it. The combined text goes
        // through the three-argument log, so the level flags still apply.
        log(logLevel, s, s2 + decodeString(1, 167, false, 1, "\0").intern() + throwable.getMessage());
    }

    @Override
    public void logHexValue(final LogLevel logLevel, final String s, final byte[] array) {
        // Does nothing.
    }

    @Override
    public void logAsciiValue(final LogLevel logLevel, final String s, final byte[] array) {
        // Does nothing.
    }

    @Override
    public void logBinaryValue(final LogLevel logLevel, final String s, final byte[] array) {
        // Does nothing.
    }

    @Override
    public void enableLogging(LogLevel logLevel) {
        switch (logLevel) {
            case INFO:
                infoEnabled = true;
                return;
            case WARNING:
                warningEnabled = true;
                return;
            case ERROR:
                errorEnabled = true;
                return;
            // DEBUG and any other level fall through unchanged, since no flag exists for them.
            default:
        }
    }

    @Override
    public void disableLogging(LogLevel logLevel) {
        switch (logLevel) {
            case INFO:
                infoEnabled = false;
                return;
            case WARNING:
                warningEnabled = false;
                return;
            case ERROR:
                errorEnabled = false;
                return;
            default:
                return;
        }
    }

    @Override
    public boolean isLoggingEnabled(LogLevel logLevel) {
        switch (logLevel) {
            case INFO:
                return infoEnabled;
            case DEBUG:
                // Always false, because log discards DEBUG whatever the flags say.
                return false;
            case WARNING:
                return warningEnabled;
            case ERROR:
                return errorEnabled;
            default:
                return false;
        }

    }

    // Shifts each char by the offset minus the key, then optionally rotates and reverses the result.
    private static String decodeString(int decodeVal1, final int decodeVal2, boolean decodeVal3, int decodeVal4, final String s) {
        // Requires s to hold at least decodeVal1 chars and 0 <= decodeVal4 <= decodeVal1.
        // decodeVal1 is the length of the output.
        char [] arrDecodeValue0 = s != null ? s.toCharArray() : null;

        final char [] arrDecodedValue = new char[decodeVal1];
        int temp12Val = 0;
        while (temp12Val < decodeVal1) {
            arrDecodedValue[temp12Val] = (char) (arrDecodeValue0[temp12Val] + decodeVal2);
            arrDecodedValue[temp12Val] -= decodeKey;
            temp12Val++;
        }
        // Rotates left by decodeVal4 using a temporary copy. For example, with chars a,b,c and
        // decodeVal4 of 1, the first char goes to index 2 and the others shift down, giving b,c,a.
        if (decodeVal4 > 0) {
            final char[] arrTempDecodeVal9 = new char[decodeVal1];
            System.arraycopy(arrDecodedValue, 0, arrTempDecodeVal9, 0, decodeVal1);
            System.arraycopy(arrTempDecodeVal9, 0, arrDecodedValue, decodeVal1 - decodeVal4, decodeVal4);
            System.arraycopy(arrTempDecodeVal9, decodeVal4, arrDecodedValue, 0, decodeVal1 - decodeVal4);
        }
        if (decodeVal3) {
            final char[] arrReverseDecodedValue = new char[decodeVal1];
            int reverseDecodeValCnt = 0;
            while (reverseDecodeValCnt < decodeVal1) {
                arrReverseDecodedValue[reverseDecodeValCnt] = arrDecodedValue[decodeVal1 - reverseDecodeValCnt - 1];
                reverseDecodeValCnt++;
            }
            return new String(arrReverseDecodedValue);
        }
        return new String(arrDecodedValue);
    }

    static void initDecodeKey() {
        decodeKey = 135;
    }

    public static void save() {
    }
}
