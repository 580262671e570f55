package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;

import java.util.Arrays;

final class IcodeResponse {
    private static final long DECODE_MASK;
    private static int branchSeed;
    private static char[] sDecodeBuf;
    private static int branchCounter;
    private final byte extra;
    private final byte[] payload;
    private final byte status;

    private IcodeResponse(byte status, byte[] payload, byte extra) {
        this.status = status;
        this.payload = payload;
        this.extra = extra;
    }

    static {
        DECODE_MASK = 6949859968498968541L;
        sDecodeBuf = new char[]{};
        branchSeed = 1;
        branchCounter = 0;
    }

    final boolean hasPayload() {
        int i;
        if (!IcodeResponse.isOddStatus(this.status)) {
            i = 49;
        } else {
            i = 34;
        }
        if (i != 34) {
            int next = branchSeed + 77;
            branchCounter = next % 128;
            int parity = next % 2;
            return true;
        }
        int next = branchCounter + 45;
        branchSeed = next % 128;
        if ((next % 2 == 0 ? 0 : 1) != 1) {
            try {
                int length = ((Object[]) null).length;
                return false;
            } catch (Throwable e) {
                throw e;
            }
        }
        return false;
    }

    public final byte getExtra() {
        int i = branchCounter + 99;
        branchSeed = i % 128;
        byte result;
        if ((i % 2 == 0 ? 38 : 61) != 61) {
            result = this.extra;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            result = this.extra;
        }
        return result;
    }

    public final byte[] getData() {
        byte[] bArr;
        int i = branchCounter + 101;
        int next = i % 128;
        branchSeed = next;
        if ((i % 2 == 0 ? 0 : 1) != 0) {
            bArr = this.payload;
        } else {
            bArr = this.payload;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        next += 91;
        branchCounter = next % 128;
        int parity = next % 2;
        return bArr;
    }

    static IcodeResponse parse(byte[] responseFrame, ApduFrame command) {
        if (responseFrame == null || responseFrame.length == 0) {
            throw new InvalidResponseLengthException("");
        }
        byte responseCode = responseFrame[0];
        if (IcodeResponse.isOddStatus(responseCode)) {
            return new IcodeResponse(responseCode, null, responseFrame.length > 1 ? responseFrame[1] : (byte) -1);
        }
        byte[] payload = Arrays.copyOfRange(responseFrame, 1, responseFrame.length);
        return new IcodeResponse(responseCode, payload, (byte) -1);
    }

    private static boolean isOddStatus(byte x) {
        int counter = branchCounter;
        int i = counter + 81;
        int next = i % 128;
        branchSeed = next;
        if (i % 2 == 0 ? ((x | 0) == 0 ? 0 : 1) != 1 : (x & 1) == 1) {
            counter += 37;
            branchSeed = counter % 128;
            int parity = counter % 2;
            return true;
        }
        next += 121;
        branchCounter = next % 128;
        if ((next % 2 != 0 ? 75 : 76) != 75) {
            return false;
        }
        try {
            int length = ((Object[]) null).length;
            return false;
        } catch (Throwable e) {
            throw e;
        }
    }

    public static void throwForStatus(byte statusCode) {
        System.out.println(new StringBuilder(decodeString(11, '\u3663', 0).intern()).append(statusCode).toString());
        if (statusCode == (byte) 1) {
            throw new PICCException(decodeString(28, '\u0000', 11).intern());
        } else if (statusCode == (byte) 2) {
            throw new PICCException(decodeString(29, '\u0000', 39).intern());
        } else if (statusCode == (byte) 3) {
            throw new PICCException(decodeString(35, '\u0000', 68).intern());
        } else if (statusCode == (byte) 4) {
            throw new PICCException(decodeString(39, '\u8cf9', 103).intern());
        } else if (statusCode == (byte) 64) {
            throw new PICCException(decodeString(27, '\ufeca', 408).intern());
        } else {
            switch (statusCode) {
                case (byte) 16:
                    throw new PICCException(decodeString(36, '\u0000', 142).intern());
                case (byte) 17:
                    throw new PICCException(decodeString(37, '\u2181', 178).intern());
                case (byte) 18:
                    throw new PICCException(decodeString(63, '\u18a8', 215).intern());
                case (byte) 19:
                    throw new PICCException(decodeString(51, '\u0000', 278).intern());
                case (byte) 20:
                    throw new PICCException(decodeString(47, '\u139a', 329).intern());
                case (byte) 21:
                    throw new PICCException(decodeString(32, '\u0000', 376).intern());
                default:
                    throw new PICCException(decodeString(74, '\u4766', 435).intern());
            }
        }
    }

    // Decodes an obfuscated string from the shared character table.
    private static String decodeString(int byteCount, char key, int offset) {
        int i = branchCounter + 69;
        branchSeed = i % 128;
        int parity = i % 2;
        char[] output = new char[byteCount];
        int cursor = 0;
        while ((cursor < byteCount ? 53 : 11) != 11) {
            int next = branchSeed + 63;
            branchCounter = next % 128;
            if ((next % 2 != 0 ? 1 : 0) != 0) {
                output[cursor] = (char) (int) ((sDecodeBuf[offset << cursor] + (((long) cursor) & DECODE_MASK)) + ((long) key));
                cursor += 113;
                continue;
            }
            output[cursor] = (char) (int) ((sDecodeBuf[offset + cursor] ^ (((long) cursor) * DECODE_MASK)) ^ ((long) key));
            cursor++;
        }
        return new String(output);
    }
}
