/*
 * Holds lookup tables that map card status codes to message text: responseMessages is keyed by a
 * two-byte ISORespStatusType, and sNativeRespStatus by a single native status byte. The static
 * initializer first fills the shared character array through loadEncodedChars and then builds
 * every message by calling decode on a slice of that array, so loadEncodedChars must run before
 * any decode. The slices lie end to end: each offset is the previous offset plus its length, and
 * the last one ends at 696, the array size. Each decode also advances two shared counters.
 */
package com.ralvelor.nfclib;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class ISOResponseCodes {
    /* Encoded characters of all the messages below */
    private static char[] encodedChars;
    /* Key mixed into every decoded character */
    private static long decodeKey;
    /* Flow state values updated on every decode */
    private static int flowSeed;
    /**
     * Both counters are always assigned a value modulo 128, so they stay between 0 and 127.
     */
    private static int flowState;

    /* Collection containing all the ISO response codes */
    private static final Map<ISORespStatusType, String> responseMessages = new HashMap<>();
    /* Collection containing all the native status codes */
    public static final Map<Byte, String> sNativeRespStatus = new HashMap<>();

    /**
     * Matches the 0x09 key in sNativeRespStatus, as RESP_ERR_CMD_INVALID matches 0x0B.
     */
    public static final byte RESP_ERR_BNR = 0x09;

    public static final byte RESP_ERR_CMD_INVALID = 0x0B;

    public static final String INCOMPLETE_RESPONSE_RECEIVED = "Incomplete response received";

    //  ISO 4 bit operation complete single byte positive response
    public static final byte RESP_ACK_ISO4 = (byte) 0x90;

    static {
        // Set before the first decode, which reads it.
        flowState = 1;
        // Must run first, because every decode call below reads encodedChars and decodeKey.
        loadEncodedChars();
        // Reads encodedChars[0..42]; with key '\0' and index 0 the mask is zero, so the first
        // character is copied unchanged, and intern returns the canonical String instance.
        responseMessages.put(new ISORespStatusType((byte) 0x62, (byte) 0x82), decode(43, 0, '\0').intern());
        responseMessages.put(new ISORespStatusType((byte) 0x65, (byte) 0x81), decode(38, 43, '\0').intern());
        responseMessages.put(new ISORespStatusType((byte) 0x67, (byte) 0x0), decode(12, 81, '\0').intern());
        responseMessages.put(new ISORespStatusType((byte) 0x69, (byte) 0x82), decode(23, 93, '\ubca4').intern());
        responseMessages.put(new ISORespStatusType((byte) 0x69, (byte) 0x85), decode(44, 116, '\u8467').intern());
        responseMessages.put(new ISORespStatusType((byte) 0x6A, (byte) 0x82), decode(70, 160, '\u89f9').intern());
        responseMessages.put(new ISORespStatusType((byte) 0x6A, (byte) 0x86), decode(46, 230, '\u6bc0').intern());
        responseMessages.put(new ISORespStatusType((byte) 0x6A, (byte) 0x87), decode(43, 276, '\u899b').intern());
        responseMessages.put(new ISORespStatusType((byte) 0x6B, (byte) 0x0), decode(44, 319, '\0').intern());
        responseMessages.put(new ISORespStatusType((byte) 0x6C, (byte) 0x0), decode(31, 363, '\0').intern());
        responseMessages.put(new ISORespStatusType((byte) 0x6D, (byte) 0x0), decode(25, 394, '\u70fe').intern());
        responseMessages.put(new ISORespStatusType((byte) 0x6E, (byte) 0x0), decode(9, 419, '\u394e').intern());
        responseMessages.put(new ISORespStatusType((byte) 0x6F, (byte) 0x0), decode(22, 428, '\0').intern());
        responseMessages.put(new ISORespStatusType((byte) 0x90, (byte) 0x0), decode(17, 450, '\0').intern());

        sNativeRespStatus.put((byte) 0x00, decode(17, 467, '\0').intern());
        sNativeRespStatus.put((byte) 0x01, decode(17, 484, '\uf720').intern());
        sNativeRespStatus.put((byte) 0x04, decode(17, 501, '\0').intern());
        sNativeRespStatus.put((byte) 0x05, decode(17, 518, '\0').intern());
        // Key 0x0A is put again further down, and HashMap keeps only the later value.
        sNativeRespStatus.put((byte) 0x0A, decode(16, 535, '\ub0af').intern());
        sNativeRespStatus.put((byte) 0x90, decode(16, 551, '\u5f9c').intern());
        sNativeRespStatus.put((byte) 0x06, decode(20, 567, '\u4fd1').intern());
        sNativeRespStatus.put((byte) 0x07, decode(22, 587, '\0').intern());
        sNativeRespStatus.put((byte) 0x08, decode(9, 609, '\0').intern());
        sNativeRespStatus.put((byte) 0x09, decode(17, 618, '\ua889').intern());
        sNativeRespStatus.put((byte) 0x0A, decode(15, 635, '\0').intern());
        sNativeRespStatus.put((byte) 0x0B, decode(21, 650, '\0').intern());
        sNativeRespStatus.put((byte) 0x0C, decode(12, 671, '\0').intern());
        sNativeRespStatus.put((byte) 0x0F, decode(13, 683, '\ua8f9').intern());

        // Advances the shared counter once more after all messages are built.
        int next = flowSeed + 29;
        flowState = next % 128;
        if (next % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    /* Decodes length characters starting at offset, xor-ing each with the key, its index and decodeKey */
    private static String decode(int length, int offset, char key) {
        // Derives flowSeed from the current flowState on entry.
        int next = flowState + 27;
        flowSeed = next % 128;
        char[] chars = new char[length];
        int index = 0;
        while (true) {
            if (index >= length) {
                String result = new String(chars);
                int after = flowSeed + 97;
                flowState = after % 128;
                if (after % 2 == 0) {
                    ((ISOResponseCodes) null).objectHashCode();
                }
                return result;
            }
            // index * decodeKey is a long, so the XOR is done in long and the cast keeps only the
            // low 16 bits; at index 0 only key applies.
            chars[index] = (char) (encodedChars[offset + index] ^ index * decodeKey ^ key);
            index++;
            int step = flowSeed + 81;
            flowState = step % 128;
        }
    }

    /**
     * Views the ISO-8859-1 bytes as a big-endian char buffer, so each pair of bytes becomes one of
     * the 696 chars, and sets decodeKey together with the array.
     */
    static void loadEncodedChars() {
        try {
            char[] chars = new char[696];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 696);
            encodedChars = chars;
            decodeKey = 4663129227484250758L;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /* Rethrows any throwable without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int objectHashCode() {
        return super.hashCode();
    }
}
