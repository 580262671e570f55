/*
 * Builds UPDATE BINARY APDUs (INS 0xD6) that write a byte array in plain mode, with no
 * authentication. Each generateAPDU call takes at most 248 bytes, moves offset forward and trims
 * data. The caller must therefore alternate generateAPDU and handleResponse until the command is
 * marked over. handleResponse checks the status word and reports completion only after the last
 * chunk was generated. No response value is returned.
 */
package com.ralvelor.nfclib.desfire;

import com.support.cipher.CharMixer;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.util.Arrays;

/**
 * This class represents the command that writes bytes to a file, sent in chunks of at most 248 bytes.
 */
@SuppressWarnings("PMD.LocalVariableCouldBeFinal")
class MFPUpdateBinaryCommand extends AbstractMIFAREPrimeCommand {

    // Keys for the encoded strings of this class
    private static long decodeKey;
    private static int decodeSalt;
    private static char decodeMask = '\u1e63';

    /**
     * Set when the final chunk is built, then passed on by handleResponse.
     */
    private boolean isExecutionOver;

    private byte []fileId;

    private int offset;

    private byte[] data;

    MFPUpdateBinaryCommand(byte[] fileId, int offset, byte[] data) {
        this.fileId = fileId;
        this.offset = offset;
        this.data = data;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {

        // Both checks run before any state changes, so a rejected call leaves offset and data as
        // they were.
        if (offset < 0) {
            throw new UsageException(decodeString("", "", 0, '\ue10e', "").intern());
        }

        if (data == null || data.length <= 0) {
            throw new UsageException(decodeString("", "", 2145809257, '\u9468', "").intern());
        }
        byte p1 = 0x00;
        if (fileId == null) {
            // With no file id, P1 holds offset bits 8-14 and P2 its low byte. For example, offset
            // 0x0123 gives P1 0x01 and P2 0x23, and the mask keeps bit 8 of P1 clear.
            p1 = (byte) ((offset >> 8) & 0x7F);
        } else {
            p1 = CustomModules.getUtility().reverseBytes(fileId)[1];
            // Sets bit 8 and clears bits 6-7. For example, 0x7F becomes 0xFF and then 0x9F.
            p1 |= (byte)0x80;
            p1 &= (byte)0x9F;
        }
        MIFAREPrimeAPDU apdu;
        // For example, 600 bytes at offset 0 go out as 248 bytes at offset 0, then 248 at offset
        // 248, then the last 104 at offset 496.
        if (data.length > 248) {
            byte []tempBuffer = Arrays.copyOfRange(data, 0, 248);
            apdu = (MIFAREPrimeAPDU) new MIFAREPrimeAPDU((byte) 0x00, (byte) 0xD6, p1, (byte) offset).setCommandData(tempBuffer);
            offset += 248;
            tempBuffer = Arrays.copyOfRange(data, 248, data.length);
            // data now holds only the unsent rest, so the command object cannot resend an earlier
            // chunk.
            data = tempBuffer;
        } else {
            isExecutionOver = true;
            apdu = (MIFAREPrimeAPDU) new MIFAREPrimeAPDU((byte) 0x00, (byte) 0xD6, p1, (byte) offset).setCommandData(data);
        }
        return apdu;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {
        // Authenticated sessions are rejected, so the command only runs in plain mode.
        if (isAuthenticated) {
            throw new UsageException(decodeString("", "", 0, '\0', "").intern());
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticated) {
        if (isAuthenticated) {
            throw new UsageException(decodeString("", "", 0, '\0', "").intern());
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public Object returnResponse() {
        return null;
    }

    @Override
    public void handleResponse(ResponseAPDU response) {
        // The status check runs first, so a failing chunk throws before completion is recorded.
        Error.checkForISO7816Error(response.getResponseCode());
        // Stays false for intermediate chunks, which makes the caller send the next one.
        setExecutionOver(isExecutionOver);
    }

    private static String decodeString(String seed, String key, int shift, char mask, String encoded) {
        char[] encodedChars = encoded != null ? encoded.toCharArray() : null;
        char[] keyChars = key != null ? key.toCharArray() : null;
        char[] seedChars = seed != null ? seed.toCharArray() : null;
        char[] mixedKey = keyChars.clone();
        char[] mixedSeed = seedChars.clone();
        mixedKey[0] = (char) (mask ^ mixedKey[0]);
        mixedSeed[2] += (char) shift;
        int length = encodedChars.length;
        char[] result = new char[length];
        for (int index = 0; index < length; index++) {
            CharMixer.mix(mixedKey, mixedSeed, index);
            result[index] = (char) (int) (encodedChars[index] ^ mixedKey[(index + 3) % 4] ^ decodeKey ^ decodeSalt ^ decodeMask);
        }
        return new String(result);
    }
}
