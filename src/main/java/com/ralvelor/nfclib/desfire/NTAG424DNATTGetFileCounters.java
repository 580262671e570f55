/*
 * Builds the NTAG 424 DNA GetFileCounters command (CLA 0x90, INS 0xF6) for one file and decides
 * from that file's SDM access rights whether authentication and protected communication are
 * needed. It keeps the first five bytes of the card's reply. The constructor pulls two 4-bit
 * access conditions out of the file settings, and isAuthenticationRequired and both
 * communication-mode methods compare them with 0x0E. A caller sends generateAPDU, passes the reply
 * to handleResponse, then reads the stored bytes through returnResponse. The static fields counter
 * and lastCounter are shared by every instance and are rewritten modulo 128 by most methods.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

class NTAG424DNATTGetFileCounters extends AbstractMIFAREPrimeCommand {
    private final int fileNumber;
    /**
     * The mode configured in the file settings; it is used only when neither SDM nibble equals
     * 0x0E.
     */
    private final MFPCard.CommunicationMode mCommunicationMode;

    private final byte sdmReadAccess;
    private final byte sdmCtrAccess;

    /**
     * Stays null until handleResponse receives at least five data bytes.
     */
    private byte[] getFileCounterResponse;

    private static boolean useByteInput;
    private static int offset;
    private static boolean useAlternateDecode;
    private static char[] charTable;
    private static int counter = 1;
    private static int lastCounter;

    NTAG424DNATTGetFileCounters(final int fileNumber, final NTAG424DNATTFileSettings fileSettings) {
        super();
        this.fileNumber = fileNumber;
        mCommunicationMode = fileSettings.getCommunicationMode();

        final byte[] accessRights = fileSettings.getSdmAccessRights();
        // Read access is the high nibble of byte 1 and counter access is the low nibble of byte 0.
        // The & 0x0F mask cancels sign extension: for {0xFE, 0xE1}, 0xE1 is -31, shifting gives
        // -2, and masking gives 0x0E, so both nibbles become 0x0E. The array must hold at least
        // two bytes.
        sdmReadAccess = (byte) ((accessRights[1] >> 4) & 0x0F);
        sdmCtrAccess = (byte) (accessRights[0] & 0x0F);
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(final MFPCard.APDUFormat format) {

        final MIFAREPrimeAPDU commandAPDU = new MIFAREPrimeAPDU(
                (byte) 0x90,
                (byte) 0xF6,
                (byte) 0x00,
                (byte) 0x00);
        // The header carries the file number as one byte, so only its low 8 bits reach the card.
        commandAPDU.setCommandHeader(new byte[]{
                (byte) fileNumber});
        final int next = counter + 39;
        lastCounter = next % 128;
        if (next % 2 == 0) {
            return commandAPDU;
        }
        // Throws NullPointerException
        final int length = ((Object[]) null).length;
        return commandAPDU;
    }

    @Override
    public boolean isAuthenticationRequired() {
        final int start = counter;
        final int step = (start + 43) % 128;
        lastCounter = step;
        final boolean isAuthRequired;

        // One nibble equal to 0x0E is enough to skip authentication; only when both differ is a
        // key required.
        if (sdmReadAccess == 0x0E
                || sdmCtrAccess == 0x0E) {
            counter = (step + 27) % 128;
            isAuthRequired = false;
        } else {
            lastCounter = (start + 97) % 128;
            isAuthRequired = true;
        }
        return isAuthRequired;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(
            final boolean isAuthenticationKeyNull) {
        // Defaults to Plain and switches to the file's configured mode only when both the read and
        // the counter nibble differ from 0x0E.
        MFPCard.CommunicationMode commMode = MFPCard.CommunicationMode.Plain;

        final int start = lastCounter;
        counter = (start + 77) % 128;
        if (sdmReadAccess != 0x0E) {
            counter = (start + 57) % 128;
            if (sdmCtrAccess != 0x0E) {
                commMode = mCommunicationMode;
                final int next = start + 41;
                counter = next % 128;
                if (next % 2 == 0) {
                    // Throws NullPointerException
                    ((NTAG424DNATTGetFileCounters) null).superHashCode();
                }
            }
        }
        return commMode;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(final boolean isAuthenticationKeyNull) {
        // Defaults to Plain and returns the file's own mode only when both access tests below
        // pass.
        MFPCard.CommunicationMode commMode = MFPCard.CommunicationMode.Plain;
        final int start = counter;
        final int step = start + 103;
        lastCounter = step % 128;
        if (step % 2 == 0 ? sdmReadAccess != 0x0E : sdmReadAccess != 0x17) {
            final int next = start + 47;
            lastCounter = next % 128;
            if (next % 2 == 0 ? sdmCtrAccess != 0x0E : sdmCtrAccess != 0x67) {
                lastCounter = (start + 115) % 128;

                commMode = mCommunicationMode;
            }
        }
        return commMode;
    }

    @Override
    public Object returnResponse() {
        // Returns null when no reply of five or more bytes has been handled.
        counter = (lastCounter + 51) % 128;
        lastCounter = (counter + 63) % 128;
        return getFileCounterResponse;
    }

    @Override
    public void handleResponse(final ResponseAPDU responseAPDU) {
        // The status words are checked first, so an error status throws before any data is read or
        // stored.
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        final byte[] responseData = responseAPDU.getResponseData();
        // Prints a decoded label followed by the response data as hex.
        System.out.println(decodeString(null, 127, null, "").intern() + CustomModules.getUtility().byteToHexString(responseData));
        if (!(responseData == null)) {
            lastCounter = (counter + 31) % 128;
            // Keeps only bytes 0 to 4. A shorter or null reply leaves the field as it was.
            if (responseData.length >= 5) {
                getFileCounterResponse = Arrays.copyOfRange(responseData, 0, 5);
                lastCounter = (counter + 57) % 128;
            }
        }
        // Marks the command finished whether or not counter bytes were stored.
        setExecutionOver(true);
        final int next = lastCounter + 53;
        counter = next % 128;
        if (next % 2 == 0) {
            // Throws ArithmeticException
            final int trap = 99 / 0;
        }
    }

    static {
        // These settings send decodeString down the ISO-8859-1 byte branch, with an offset of 256
        // subtracted from each table entry.
        charTable = new char[]{};
        useAlternateDecode = true;
        offset = 256;
        useByteInput = true;
    }

    /**
     * Produces a string from one of three sources, chosen by the static flags: ISO-8859-1 bytes of
     * isoString, the chars of utf8String, or the ints in input. It walks the source backwards, so
     * the first output char comes from the last source element. Each element, shifted by
     * paddingMode, indexes charTable, and offset is subtracted from the looked-up value.
     */
    private static String decodeString(final int[] input, final int paddingMode, final String utf8String, final String isoString) {
        final byte[] isoBytes;
        if (isoString != null) {
            counter = (lastCounter + 9) % 128;
            try {
                isoBytes = isoString.getBytes("ISO-8859-1");
            } catch (final UnsupportedEncodingException e) {
                throw rethrow(e);
            }
        } else {
            isoBytes = null;
        }
        final char[] utf8Chars;
        if (utf8String != null) {
            utf8Chars = utf8String.toCharArray();
        } else {
            utf8Chars = null;
        }
        final char[] decoded;
        final char[] decodedWithOffset;
        // The byte branch adds paddingMode and needs a non-null isoString. The two branches below
        // subtract it instead.
        if (NTAG424DNATTGetFileCounters.useByteInput) {
            decoded = new char[isoBytes.length];
            for (int i = 0; i < decoded.length; i++) {
                decoded[i] = (char) (NTAG424DNATTGetFileCounters.charTable[isoBytes[decoded.length - 1 - i] + paddingMode] - NTAG424DNATTGetFileCounters.offset);
            }
            return new String(decoded);
        }
        if (NTAG424DNATTGetFileCounters.useAlternateDecode) {
            counter = (lastCounter + 119) % 128;
            decodedWithOffset = new char[utf8Chars.length];
            for (int i = 0; i < decodedWithOffset.length; i++) {
                lastCounter = (counter + 43) % 128;
                decodedWithOffset[i] = (char) (NTAG424DNATTGetFileCounters.charTable[utf8Chars[decodedWithOffset.length - 1 - i] - paddingMode] - NTAG424DNATTGetFileCounters.offset);
            }
            return new String(decodedWithOffset);
        }
        decoded = new char[input.length];
        for (int j = 0; j < decoded.length; j++) {
            decoded[j] = (char) (NTAG424DNATTGetFileCounters.charTable[input[decoded.length - 1 - j] - paddingMode] - NTAG424DNATTGetFileCounters.offset);
        }
        return new String(decoded);
    }

    // Rethrows the given throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Gives Object's identity hash code, ignoring any override in the superclass chain.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
