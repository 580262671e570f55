/*
 * Holds a card reply as optional data bytes plus the two ISO 7816 status bytes SW1 and SW2. parse
 * splits a raw reply so that the last two bytes become the status and anything before them becomes
 * the data; a reply of exactly two bytes gives null data. The getters hand back the stored array
 * and status bytes, and toString formats all three as hex between decoded labels. The static
 * counter and lastCounter fields are shared across instances and updated modulo 128 by most
 * methods.
 */
package com.ralvelor.nfclib.desfire;

import com.support.cipher.BitPermutation;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;

import java.util.Arrays;

class ResponseAPDU {
    private final byte SW1;
    private final byte SW2;
    private final byte[] data;
    private static long decodeKey = 2870287857140560587L;
    private static int counter = 1;
    private static int lastCounter;

    ResponseAPDU(final byte[] data, final byte sw1, final byte sw2) {
        // The array is stored as passed, not copied, so later changes by the caller show through.
        this.data = data;
        SW1 = sw1;
        SW2 = sw2;
    }

    ResponseAPDU(final byte[] data, final byte[] sw) {
        // Rejects a null status array, or one that is not exactly two bytes, with
        // InvalidResponseLengthException.
        if (sw == null || sw.length != 2) {
            final String strSW = decodeString("").intern();
            throw new InvalidResponseLengthException(strSW);
        }
        this.data = data;
        SW1 = sw[0];
        SW2 = sw[1];
    }

    static ResponseAPDU parse(final byte[] responseBytes) {
        // A null reply or one shorter than two bytes falls through to the exception at the end.
        if (responseBytes != null) {
            lastCounter = (counter + 9) % 128;
            if (responseBytes.length >= 2) {
                final ResponseAPDU responseAPDU;
                if (responseBytes.length == 2) {
                    responseAPDU = new ResponseAPDU(null, responseBytes[0], responseBytes[1]);
                } else {
                    // Example: {0x12, 0x34, 0x91, 0x00} gives data {0x12, 0x34}, SW1 0x91 and SW2
                    // 0x00. Both pieces are copies, so changing responseBytes afterwards does not
                    // affect the parsed reply.
                    final byte[] data = Arrays.copyOfRange(responseBytes, 0, responseBytes.length - 2);
                    final byte[] sw = Arrays.copyOfRange(responseBytes, responseBytes.length - 2, responseBytes.length);
                    responseAPDU = new ResponseAPDU(data, sw);
                }
                final int next = counter + 81;
                lastCounter = next % 128;
                if (next % 2 != 0) {
                    // Throws ArithmeticException
                    final int trap = 91 / 0;
                }
                return responseAPDU;
            }
        }
        final String strSW = decodeString("").intern();
        throw new InvalidResponseLengthException(strSW);
    }

    byte[] getResponseData() {
        lastCounter = (counter + 9) % 128;
        counter = (lastCounter + 85) % 128;
        // Returns the internal array itself, which is null for a status-only reply.
        return data;
    }

    byte[] getResponseCode() {
        byte[] returnBytes;
        final int next = lastCounter + 61;
        counter = next % 128;
        if (next % 2 != 0) {
            returnBytes = new byte[2];
        } else {
            returnBytes = new byte[4];
            // The first two bytes are always SW1 then SW2, which is the form the ISO 7816 error
            // check receives.
            returnBytes[0] = SW1;
            returnBytes[1] = SW2;
            return returnBytes;
        }
        returnBytes[0] = SW1;
        returnBytes[1] = SW2;
        return returnBytes;
    }

    byte getSW1() {

        byte retSW1;
        final int next = lastCounter + 79;
        counter = next % 128;
        if (next % 2 == 0) {
            retSW1 = SW1;
            // Throws NullPointerException
            final int length = ((Object[]) null).length;
        } else {
            retSW1 = SW1;
        }
        return retSW1;
    }

    byte getSW2() {
        final int start = lastCounter;
        counter = (start + 83) % 128;
        final byte retSW2 = SW2;
        final int next = start + 21;
        counter = next % 128;
        if (next % 2 == 0) {
            // Throws NullPointerException
            ((ResponseAPDU) null).superHashCode();
        }
        return retSW2;
    }


    @Override
    public String toString() {
        // Formats the reply as a decoded label, the data in hex, the SW1 and SW2 bytes in hex, and
        // a closing label.
        final String strResponse = decodeString("").intern() + CustomModules.getUtility().byteToHexString(data) + decodeString("").intern() + CustomModules.getUtility().byteToHexString(new byte[]{SW1}) + decodeString("").intern() + CustomModules.getUtility().byteToHexString(new byte[]{SW2}) + decodeString("").intern();
        final int next = counter + 29;
        lastCounter = next % 128;
        if (next % 2 != 0) {
            // Throws NullPointerException
            ((ResponseAPDU) null).superHashCode();
        }
        return strResponse;
    }


    /**
     * Reorders the characters with BitPermutation under decodeKey, then XORs each character from
     * index 4 onward with one of the first four characters and with decodeKey times its distance
     * from index 4. The first four characters serve only as key material and are dropped from the
     * result.
     */
    private static String decodeString(String input) {
        char[] encStr;
        if (input != null) {
            lastCounter = (counter + 33) % 128;
            encStr = input.toCharArray();
            counter = (lastCounter + 109) % 128;
        } else {
            encStr = null;
        }
        encStr = BitPermutation.permute(decodeKey, encStr);

        lastCounter = (counter + 111) % 128;

        // Index i % 4 always points into the first four characters, which this loop never changes,
        // so every step reads the same key characters.
        for (int i = 4; i < encStr.length; i++) {
            encStr[i] = (char) (encStr[i] ^ encStr[i % 4] ^ decodeKey * (i - 4));
        }
        return new String(encStr, 4, encStr.length - 4);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
