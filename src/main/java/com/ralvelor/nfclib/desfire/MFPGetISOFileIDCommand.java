package com.ralvelor.nfclib.desfire;

import com.support.cipher.ModularArithmetic;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

class MFPGetISOFileIDCommand extends AbstractMIFAREPrimeCommand {
    private static final String TAG = "";
    private final ILogger mLogger = DESFireLightContext.getInstance()
            .getLogger();
    private byte[] getISOFileIDResponse;



    @Override
    public MIFAREPrimeAPDU generateAPDU(final MFPCard.APDUFormat format) {

        return new MIFAREPrimeAPDU((byte) (0x90 ^ 0x00), (byte) 0x61,
                (byte) (0x00 ^ 0), (byte) (0x00 ^ 0));
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(
            final boolean commissionDone) {
        if (!commissionDone) {
            return MFPCard.CommunicationMode.Plain;
        } else {
            return MFPCard.CommunicationMode.MAC;
        }
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(
            final boolean commissionDone) {
        if (!commissionDone) {
            return MFPCard.CommunicationMode.Plain;
        } else {
            return MFPCard.CommunicationMode.MAC;
        }
    }

    @Override
    public Object returnResponse() {
        return getISOFileIDResponse;
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        byte[] resp = responseAPDU.getResponseData();

        logDebug(decodeString((byte) 3, 22,
                "").intern()
                + CustomModules.getUtility().dumpBytes(resp));
        if (resp != null) {
            if (resp.length >= 8) {
                getISOFileIDResponse = Arrays.copyOfRange(resp, 0, 8);
            }
        }

        setExecutionOver(true);
    }

    private void logDebug(String msg) {
        mLogger.log(ILogger.LogLevel.DEBUG, decodeString((byte) 94, 22,
                "").intern(), msg);
    }

    private static char[] decodeTable = {};
    private static char modulus = (char) ('\u0005' ^ '\0');

    // Decodes an obfuscated string constant: pairs of characters are looked up
    // in the table by row and column, equal pairs and a trailing odd character
    // are shifted back directly.
    private static String decodeString(byte shift, int charCount, String encoded) {
        char[] chars = (encoded == null) ? null : encoded.toCharArray();
        char[] table = decodeTable;
        char tableModulus = modulus;
        char[] result = new char[charCount];
        if (charCount % 2 != 0) {
            charCount--;
            result[charCount] = (char) (chars[charCount] - shift);
        }

        if (charCount > 1) {
            for (int index = 0; index < charCount; index += 2) {
                char first = chars[index];
                int next = index + 1;
                char second = chars[next];
                if (first != second) {
                    int firstRow = ModularArithmetic.rowOf(first, tableModulus);
                    int firstColumn = ModularArithmetic.columnOf(first, tableModulus);
                    int secondRow = ModularArithmetic.rowOf(second, tableModulus);
                    int secondColumn = ModularArithmetic.columnOf(second, tableModulus);
                    if (firstColumn == secondColumn) {
                        int shiftedFirstRow = ModularArithmetic.shift(firstRow, tableModulus);
                        int shiftedSecondRow = ModularArithmetic.shift(secondRow, tableModulus);
                        result[index] = table[ModularArithmetic.indexOf(shiftedFirstRow, firstColumn, tableModulus)];
                        result[next] = table[ModularArithmetic.indexOf(shiftedSecondRow, secondColumn, tableModulus)];
                    } else if (firstRow == secondRow) {
                        int shiftedFirstColumn = ModularArithmetic.shift(firstColumn, tableModulus);
                        int shiftedSecondColumn = ModularArithmetic.shift(secondColumn, tableModulus);
                        result[index] = table[ModularArithmetic.indexOf(firstRow, shiftedFirstColumn, tableModulus)];
                        result[next] = table[ModularArithmetic.indexOf(secondRow, shiftedSecondColumn, tableModulus)];
                    } else {
                        result[index] = table[ModularArithmetic.indexOf(firstRow, secondColumn, tableModulus)];
                        result[next] = table[ModularArithmetic.indexOf(secondRow, firstColumn, tableModulus)];
                    }
                } else {
                    result[index] = (char) (first - shift);
                    result[next] = (char) (second - shift);
                }
            }
        }

        return new String(result);
    }

}
