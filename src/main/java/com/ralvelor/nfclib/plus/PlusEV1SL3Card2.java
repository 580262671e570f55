package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;
import com.text.cipher.GridCipher;

/**
 * Internal class - implementation of methods for PlusEV1 cards in Security Level
 * 3.
 */
class PlusEV1SL3Card2 extends PlusCardBase2 implements IPlusEV1SL3 {

    private static int counter = 1;
    private static int stateFlag;
    private static char[] alphabet = {};
    private static char keyChar = '\u0004';

    PlusEV1SL3Card2(CustomModules module) {
        super(module);
        cardSelected = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CardDetails getCardDetails() {
        CardDetails details = new CardDetails();
        details.vendorID = 4;
        details.deliveryType = getDeliveryType();
        details.cardName = cardName();
        ProtocolDetails pDetails = getReader().getProtocolDetails();
        if (pDetails != null) {
            int step = counter + 113;
            stateFlag = step % 128;
            details.uid = pDetails.uid;
            details.atqa = pDetails.atqa;
            details.sak = pDetails.sak;
            details.maxTranscieveLength = pDetails.maxTransceiveLength;
            details.historicalBytes = pDetails.historicalBytes;
        }
        if (totalMemSize == TotalMemSize.FourK) {
            int step = counter + 107;
            stateFlag = step % 128;
            details.totalMemory = 4096;
        } else if (totalMemSize == TotalMemSize.TwoK) {
            details.totalMemory = 2048;
        }
        cardSecurityLevel = readSecurityLevel();
        if (cardSecurityLevel == SecurityLevel.SL3) {
            int step = counter + 123;
            stateFlag = step % 128;
            details.securityLevel = (step % 2 != 0
                    ? decodeString((byte) 52, 123, "")
                    : decodeString((byte) 121, 16, ""))
                    .intern();
            int next = stateFlag + 99;
            counter = next % 128;
        } else if (cardSecurityLevel == SecurityLevel.SL0) {
            details.securityLevel = decodeString((byte) 83, 16, "").intern();
        }
        return details;
    }

    /**
     * Decodes an embedded string: equal character pairs are shifted back,
     * other pairs are looked up in the character grid.
     */
    private static String decodeString(byte shift, int length, String encoded) {
        Object source = encoded;
        int next = stateFlag + 5;
        counter = next % 128;
        if (next % 2 == 0) {
            // deliberately fails with a NullPointerException
            int unused = ((Object[]) null).length;
            if (encoded != null) {
                source = encoded.toCharArray();
            }
        } else if (encoded != null) {
            source = encoded.toCharArray();
        }
        char[] input = (char[]) source;
        char[] table = alphabet;
        char key = keyChar;
        char[] output = new char[length];
        if (length % 2 != 0) {
            length--;
            output[length] = (char) (input[length] - shift);
        }
        if (length > 1) {
            int step = counter + 109;
            stateFlag = step % 128;
            for (int index = 0; index < length; index += 2) {
                char first = input[index];
                int pairIndex = index + 1;
                char second = input[pairIndex];
                if (first == second) {
                    output[index] = (char) (first - shift);
                    output[pairIndex] = (char) (second - shift);
                } else {
                    int firstRow = GridCipher.divide(first, key);
                    int firstColumn = GridCipher.modulo(first, key);
                    int secondRow = GridCipher.divide(second, key);
                    int secondColumn = GridCipher.modulo(second, key);
                    if (firstColumn == secondColumn) {
                        int firstShifted = GridCipher.inverse(firstRow, key);
                        int secondShifted = GridCipher.inverse(secondRow, key);
                        int firstIndex = GridCipher.combine(firstShifted, firstColumn, key);
                        int secondIndex = GridCipher.combine(secondShifted, secondColumn, key);
                        output[index] = table[firstIndex];
                        output[pairIndex] = table[secondIndex];
                    } else if (firstRow == secondRow) {
                        int firstShifted = GridCipher.inverse(firstColumn, key);
                        int secondShifted = GridCipher.inverse(secondColumn, key);
                        int firstIndex = GridCipher.combine(firstRow, firstShifted, key);
                        int secondIndex = GridCipher.combine(secondRow, secondShifted, key);
                        output[index] = table[firstIndex];
                        output[pairIndex] = table[secondIndex];
                        int pairStep = counter + 27;
                        stateFlag = pairStep % 128;
                    } else {
                        int firstIndex = GridCipher.combine(firstRow, secondColumn, key);
                        int secondIndex = GridCipher.combine(secondRow, firstColumn, key);
                        output[index] = table[firstIndex];
                        output[pairIndex] = table[secondIndex];
                    }
                }
            }
        }
        return new String(output);
    }
}
