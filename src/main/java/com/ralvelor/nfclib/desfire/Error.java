/*
 * Checks a card's reply by its status byte and holds the shared message texts and status codes for
 * this package. checkForISO7816Error first rejects a missing or too-short reply with a length
 * exception. It then accepts a second byte of 0x00, 0xAF or 0x90 and otherwise throws a
 * PICCException whose message is followed by the reply in hex. Those messages are built by
 * decryptString from a static char table and key, which the static initializer sets once at class
 * load.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;

class Error
{

    /**
     * Package-private message texts shared by classes in this package; INVALID_FILETYPE and
     * INVALID_FILE_TYPE differ only in their trailing marks, so pick the one matching existing
     * callers.
     */
    static final String LENGTH_OUT_OF_RANGE = "Length is out of range!!! (0 < Length < fileSize).";

    static final String INVALID_OFFSET = "offset is out of range!!! (0 < Offset < (filesize-1)).";

    static final String INVALID_PARAMS = "Invalid Parameters! ";

    static final String INVALID_RESPONSE_RECEIVED = "Invalid response received!";

    static final String INVALID_LENGTH_RESPONSE_RECEIVED = "Invalid length of response!";

    static final String COMMAND_NOT_SUPPORTED = "Command is not supported!!!";

    static final String COMMAND_NOT_SUPPORTED_IN_AUTH_STATE = "Command not supported in authenticated mode !!";

    static final String VALUE_FILE_CONFIG_NULL = "Value FIle Configuration cannot be NULL!!!";

    static final String INVALID_LOWER_LIMIT = "Lower limit must be less than or equal to Upper limit!!!";

    static final String INVALID_VALUE = "Value must be in the range (LowerLimit < Value < UpperLimit";

    static final String FILE_SETTINGS_CANNOT_BE_NULL = "File Settings cannot be null!!!";

    static final String INVALID_ISOFileID = "Invalid ISO File ID!!!";

    static final String INVALID_WRITE_ACCESS = "Write access must be 0x0F!!!";

    static final String INVALID_KEY_NUMBER = "Invalid Key Number!!! Possible values are 0x00 to 0x04";

    static final String INVALID_KEYDATA = "Key Data must be 16 bytes long!!!";

    static final String COMM_MODE_CANNOT_BE_NULL = "Communication Mode cannot be null!!!";

    static final String INVALID_FILETYPE = "Invalid file type";

    static final String INVALID_FILE_TYPE = "Invalid file type!!!";

    static final String RANDOM_ID_CONFIGURED_AUTH_REQUIRED = "PICC is configured for Random ID, an authentication with any authentication key is required";

    static final String FILE_IS_NOT_TYPE_OF = "File is not type of ";

    static final String INVALID_FILE_NUMBER = "File number [fileNumber] must be between 0 and 31(both inclusive)";

    static final String INVALID_DFNAME_LENGTH = "DfName cannot be NULL. It should be {0 < DFName <= 16 bytes}!!!";

    static final String INVALID_FILEID_LENGTH = "File ID length should be between 5 or 6";

    static final String ERROR_IN_NONFIRST_AUTH = "Error in Non first LRP authentication. Challenge mismatch!";

    static final String MAC_MISMATCHED = "Invalid secure messaging MAC!";

    static final String MAC_NOT_RECEIVED = "Secure Messaging MAC not received in response!";

    static final String MISMATCH_IN_RANDOM_CHALLENGE = "Mismatch in random challenge exchanged!";

    static final String INVALID_TRANSACTION_IDENTIFIER = "Invalid transaction identifier !!";

    static final String NEGATIVE_NUMBER = " Credit or debit value can't be negative !!";

    static final String INVALID_TMC_TMV_LENGTH = "TMC or TMV length is incorrect ";

    static final String INVALID_SET_CONFIG_DATA = "Invalid Set Config Data!!";

    static final String INVALID_KEY_LENGTH = "Invalid key length";

    static final String LIMITED_CREDIT_NOT_ENABLED = "Limited credit not enabled for Value file !!";

    static final String PC_07_ERROR_DESC = "Cummulated RndR bytes received exceed 8 bytes";

    static final String PC_0B_ERROR_DESC = "Unexpected Command";

    static final String PC_0B_ERROR_KEY_DIS_DESC = "Command is received when the targeted KeyID.VCProximityKey is still disabled";

    static final String PC_0C_ERROR_DESC_9BYTES = "Command length different from 9 byte";

    static final String PC_0C_ERROR_DESC_1BYTE = "Command length different from 1 byte";

    static final String PC_0C_ERROR_RANGE_DESC = "Len is not within valid range or pRndC doesn't map with Len";

    static final String PC_CA_ERROR_DESC = "Chained command or multiple pass command ongoing.";


    /**
     * Java bytes are signed, so 0x90 is stored as -112 and 0xAF as -81; comparing them with a raw
     * reply byte needs no masking because both sides are signed bytes.
     */
    static class Code
    {
                static final byte RESP_SUCCESS                                                                                                                                                                                                                                                                                                                                                                    = -112;                            ///< (0x90) Response success code
        static final byte RESP_ADDITIONAL_FRAME                                                                                                                                                                                                                                                                                                                                                           = -81;                            ///< (0xAF) 0xAF response
        static final byte RESP_OPERATION_OK                                                                                                                                                                                           = 0x00;                            ///< (0x00) Response Code for Success case
    }

    /**
     * Returns normally or throws; only respAPDU[1] decides the outcome, and the first byte takes
     * no part in the status check.
     */
    static void checkForISO7816Error(byte[] respAPDU) {

        // Rejecting null and replies under two bytes here keeps the later respAPDU[1] read from
        // going out of bounds.
        if (respAPDU == null || respAPDU.length < 2) {
            throw new InvalidResponseLengthException(decryptString(27, '\0', 0).intern());
        }
        // This condition can never hold, so the status check below always runs
        if (((respAPDU[0] & 0xFF) == 0x91) && ((respAPDU[0] & 0xFF) == 0x90)) {
            return;
        }
        // Example: {0x91, 0x00} and {0x91, 0xAF} pass, while {0x91, 0x9D} fails all three
        // comparisons and throws.
        if ((respAPDU[1] != Error.Code.RESP_OPERATION_OK) && (respAPDU[1] != Error.Code.RESP_ADDITIONAL_FRAME)
                && (respAPDU[1] != Error.Code.RESP_SUCCESS)) {
            // The whole reply, not just the status byte, is appended in hex so the exception shows
            // every byte received.
            throw new PICCException(decryptString(8, '\u07b6', 27).intern() +
                    CustomModules.getUtility().byteToHexString(respAPDU));
        }
    }

    /**
     * Source table read by decryptString; each call reads n consecutive entries starting at its
     * offset.
     */
    private static char[] encryptedChars;

    /**
     * Multiplied by the char position in decryptString, so each position gets a different mask.
     */
    private static long decryptKey;

    /**
     * Builds n chars: char i is encryptedChars[offset + i] XOR (i * decryptKey) XOR key, narrowed
     * to its low 16 bits by the char cast. At i = 0 the product is zero, so the first char depends
     * only on the table entry and key. Callers must keep offset + n within the table length.
     */
    private static String decryptString(int n, char key, int offset) {
        char[] chars = new char[n];
        for (int i = 0; i < n;
             ++i) {
            chars[i] = (char) (encryptedChars[offset + i] ^ ((i) * decryptKey) ^ key);
        }
        return new String(chars);
    }

    static {
        // Runs once when the class loads, so the table and key are set before the first
        // decryptString call.
        encryptedChars = new char[]{};
        decryptKey = 2074732952559587840L;
    }
}
