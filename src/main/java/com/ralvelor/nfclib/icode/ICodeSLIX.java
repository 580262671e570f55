/*
 * Specialises ICodeBase for the SLIX tag: the constructor fixes 28 blocks of 4 bytes, and the
 * methods build payloads for password, EAS/AFI protection, multi-block read, block security status
 * and inventory read commands, then send them through sendCommand. Most public methods first log
 * their arguments at DEBUG level through the logger held by customModules, with label text
 * produced by decodeString from keyTable. Most methods also step the static counters stateA and
 * stateB, which are shared by every instance of the class. Inventory payloads are laid out as an
 * optional AFI byte, then the mask length and mask, then the first block and the block count.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

public class ICodeSLIX extends ICodeBase implements IICodeSLIX {

    // Counters stepped on every call; their parity selects the branch taken.
    private static int stateA;
    /**
     * The counters start at 0 and 1. Each update is a small positive sum taken mod 128, so both
     * stay in 0..127.
     */
    private static int stateB = 1;
    // Lookup data used by decodeString.
    private static char[] keyTable = {};
    /**
     * In decodeString this is multiplied by each character's position. The XOR result is cast to
     * char, so only the low 16 bits of the product affect the output.
     */
    private static long keyMultiplier = 1628476898799937107L;

    @Deprecated
    @Override
    public byte[] getRandomNumber() {
        // Worked example with stateB at its start value 1: gl is 98, so stateA becomes 98. The
        // parity value is computed but never read.
        int gl = stateB + 97;
        stateA = gl % 128;
        int parity = gl % 2;
        // The base method sends command -78 with flag 32 and returns the card's reply unchanged.
        byte[] receivedData = super.getRandomNumber();
        int next = stateA + 75;
        stateB = next % 128;
        int nextParity = next % 2;
        return receivedData;
    }

    @Override
    public byte[] getRandomNumber(byte protect) {
        int gl = stateA + 107;
        stateB = gl % 128;
        int isOdd = gl % 2 == 0 ? 0 : 1;
        // The base method validates protect and sends command -78. The reply is returned as
        // received.
        byte[] receivedData = super.getRandomNumber(protect);
        if (isOdd != 1) {
            try {
                int trap = 26 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        int next = stateA + 99;
        stateB = next % 128;
        int nextParity = next % 2;
        return receivedData;
    }

    @Deprecated
    @Override
    public byte[] passwordProtectEas() {
        byte[] receivedData;
        int gl = stateA + 93;
        stateB = gl % 128;
        if (gl % 2 == 0) {
            receivedData = super.passwordProtectEas();
            try {
                ((ICodeSLIX) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        } else {
            // Both branches delegate to the base method, which sends command -90 with flag 32.
            receivedData = super.passwordProtectEas();
        }
        return receivedData;
    }

    @Override
    public byte[] passwordProtectEas(byte protect) {
        int gl = stateB + 83;
        stateA = gl % 128;
        int isEven = gl % 2 != 0 ? 0 : 1;
        // The base method validates protect before it sends command -90.
        byte[] receivedData = super.passwordProtectEas(protect);
        if (isEven == 0) {
            try {
                ((ICodeSLIX) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int next = stateB + 79;
        stateA = next % 128;
        if (next % 2 == 0) {
            return receivedData;
        }
        try {
            int trap = 6 / 0;
            return receivedData;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Package-private, so only code in this package creates SLIX instances. The base constructor
     * has already set customModules; it is assigned again here.
     */
    ICodeSLIX(final CustomModules reader) {
        super(reader);

        this.customModules = reader;
        cardType = CardType.ICodeSLIX;
        // 4-byte blocks times 28 blocks gives 112 bytes of block memory.
        blockSize = 4;
        numBlocks = 28;
    }

    @Deprecated
    @Override
    public void setPasswordEASAFI(final byte[] writeData) {
        customModules.getLogger().log(
                ILogger.LogLevel.DEBUG,
                decodeString(9, '\0', 0).intern(),
                decodeString(31, '\u8556', 9).intern()
                        + CustomModules.getUtility().dumpBytes(writeData)
        );

        // First byte is the password identifier.
        byte[] buff = new byte[writeData.length + 1];
        buff[0] = (byte) 16;

        System.arraycopy(writeData, 0, buff, 1, writeData.length);
        // Builds the same bytes as writeWithHeader(16, writeData, 32) but runs no flag validation.
        // A null writeData fails at the dumpBytes call in the log line or at the array copy.
        this.sendCommand((byte) -77, (byte) 32, buff);
        int gl = stateA + 111;
        stateB = gl % 128;
        int parity = gl % 2;
    }

    @Override
    public void setPasswordEASAFI(final byte[] writeData, final byte protect) {
        customModules.getLogger().log(
                ILogger.LogLevel.DEBUG,
                decodeString(9, '\0', 0).intern(),
                decodeString(31, '\u8556', 9).intern()
                        + CustomModules.getUtility().dumpBytes(writeData)
                        + decodeString(7, '\ue8a9', 40).intern() + protect
        );

        // The same password-flag check runs again inside writeWithHeader. The payload is
        // identifier 16 followed by writeData, sent as command -77.
        ApduValidator.validatePasswordFlags(protect);
        writeWithHeader((byte) 16, writeData, protect);
        int gl = stateB + 53;
        stateA = gl % 128;
        int parity = gl % 2;
    }

    @Deprecated
    @Override
    public void writePasswordEASAFI(final byte[] writeData) {
        customModules.getLogger().log(
                ILogger.LogLevel.DEBUG,
                decodeString(9, '\0', 0).intern(),
                decodeString(30, '\ubb31', 47).intern()
                        + CustomModules.getUtility().dumpBytes(writeData)
        );

        // First byte is the password identifier.
        byte[] buff = new byte[writeData.length + 1];
        buff[0] = (byte) 16;

        System.arraycopy(writeData, 0, buff, 1, writeData.length);
        // Sends command -76 with flag 32 and no validation, so it is the unchecked form of
        // writePasswordWithHeader(16, writeData, 32).
        this.sendCommand((byte) -76, (byte) 32, buff);
        int gl = stateA + 21;
        stateB = gl % 128;
        int parity = gl % 2;
    }

    @Override
    public void writePasswordEASAFI(final byte[] writeData, final byte protect) {
        customModules.getLogger().log(
                ILogger.LogLevel.DEBUG,
                decodeString(9, '\0', 0).intern(),
                decodeString(30, '\ubb31', 47).intern()
                        + CustomModules.getUtility().dumpBytes(writeData)
                        + decodeString(7, '\ue8a9', 40).intern() + protect
        );

        ApduValidator.validatePasswordFlags(protect);
        // Validates again and sends identifier 16 plus writeData as command -76.
        writePasswordWithHeader((byte) 16, writeData, protect);
        int gl = stateB + 13;
        stateA = gl % 128;
        int parity = gl % 2;
    }

    @Override
    public byte[] readMultipleBlocks(final byte startPageNo,
                                     final int numberOfBlocks, final int dataRatesMode) {
        customModules.getLogger().log(
                ILogger.LogLevel.DEBUG,
                decodeString(9, '\0', 0).intern(),
                decodeString(26, '\0', 77).intern() + startPageNo +
                        decodeString(18, '\0', 103).intern() + numberOfBlocks +
                        decodeString(19, '\u0d2e', 121).intern() + dataRatesMode
        );

        // A dataRatesMode of 0 returns the two-byte array {1, 2} without contacting the card.
        if (dataRatesMode == 0) {
            int gl = stateB + 93;
            int next = stateA = gl % 128;
            int parity = gl % 2;
            int nextGl = next + 13;
            stateB = nextGl % 128;
            int nextParity = nextGl % 2;
            return new byte[]{(byte) 1, (byte) 2};
        }
        // The start page is passed where the flag byte goes, so it must pass the flag validation.
        ApduValidator.validateFlags(startPageNo);
        // The payload is the block count cut to one byte and the mode minus one. For example,
        // numberOfBlocks 3 with mode 2 sends {3, 1} with command 35.
        return this.sendCommand((byte) 35, startPageNo, new byte[]{
                (byte) numberOfBlocks, (byte) (dataRatesMode - 1)});
    }

    @Override
    public byte[] getMultipleBlockSecurityStatus(final byte startPageNo,
                                                 final int numberOfBlocks, final int dataRatesMode) {
        customModules.getLogger().log(
                ILogger.LogLevel.DEBUG,
                decodeString(9, '\0', 0).intern(),
                decodeString(38, '\u52bd', 140).intern() + startPageNo
                        + decodeString(18, '\0', 103).intern() + numberOfBlocks +
                        decodeString(19, '\u0d2e', 121).intern() + dataRatesMode
        );

        ApduValidator.validateFlags(startPageNo);
        // Uses the same payload format as readMultipleBlocks but sends command 44. Mode 0 is not
        // special-cased here and is sent as the byte -1.
        byte[] receivedData = this.sendCommand((byte) 44, startPageNo, new byte[]{
                (byte) numberOfBlocks, (byte) (dataRatesMode - 1)});
        int gl = stateA + 21;
        stateB = gl % 128;
        if (gl % 2 == 0) {
            try {
                int length = ((Object[]) null).length;
                return receivedData;
            } catch (Throwable e) {
                throw e;
            }
        }
        return receivedData;
    }

    @Deprecated
    @Override
    public byte[] passwordProtectAFI() {
        int gl = stateA + 73;
        stateB = gl % 128;
        return gl % 2 != 0 ? this.sendCommand((byte) -90, (byte) 96, new byte[0])
                : this.sendCommand((byte) 52, (byte) 26, new byte[0]);
    }

    @Override
    public byte[] passwordProtectAFI(final byte protect) {
        byte[] receivedData;
        int gl = stateA + 41;
        stateB = gl % 128;
        if (gl % 2 != 0) {
            ApduValidator.validateFlags(protect);
            receivedData = sendCommand((byte) -90, protect, new byte[0]);
        } else {
            ApduValidator.validateFlags(protect);
            receivedData = this.sendCommand((byte) 63, protect, new byte[0]);
        }
        return receivedData;
    }

    @Override
    public byte[] inventoryRead(final byte reqFlag, final byte afi,
                                final byte maskLength, final byte[] maskValue, final byte firstBlockNo,
                                final byte numOfBlocks) {
        customModules.getLogger().log(
                ILogger.LogLevel.DEBUG,
                decodeString(9, '\0', 0).intern(),
                decodeString(33, '\ud938', 178).intern() + reqFlag +
                        decodeString(6, '\0', 211).intern() + CustomModules.getUtility().dumpBytes(maskValue) +
                        decodeString(19, '\uc573', 217).intern() + firstBlockNo
                        + decodeString(18, '\0', 236).intern() + numOfBlocks
        );

        boolean isAfiFlagSet;
        int offset;
        // reqFlag is checked both as an inventory flag and as a general flag before any payload is
        // built.
        ApduValidator.validateInventoryFlags(reqFlag);
        ApduValidator.validateFlags(reqFlag);

        // 0x10: AFI flag of the request flags
        if ((reqFlag & 0x10) != 0) {
            int gl = stateB + 123;
            stateA = gl % 128;
            isAfiFlagSet = gl % 2 == 0;
        } else {
            isAfiFlagSet = false;
        }
        if (isAfiFlagSet) {
            int gl = stateB + 87;
            stateA = gl % 128;
            int parity = gl % 2;
            offset = maskValue.length + 2;
        } else {
            offset = maskValue.length + 1;
        }

        // The buffer holds the mask, one mask-length byte and, when the AFI flag is set, one AFI
        // byte in front of them.
        byte[] inventoryCmd = new byte[offset];
        offset = 0;
        if (isAfiFlagSet) {
            inventoryCmd[offset++] = afi;
        }
        // When maskLength is 0 or less, the mask-length slot keeps its default 0 and the mask
        // bytes are not copied, although the buffer was still sized for them.
        if (maskLength > 0) {
            int gl = stateB + 117;
            stateA = gl % 128;
            if (gl % 2 == 0) {
                inventoryCmd[offset] = maskLength;
                System.arraycopy(maskValue, 0, inventoryCmd, offset + 1, maskValue.length);
            } else {
                inventoryCmd[offset] = maskLength;
                offset += 59;
                System.arraycopy(maskValue, 1, inventoryCmd, offset, maskValue.length);
            }
        }
        // firstBlockNo and numOfBlocks are appended after the mask section, then the whole buffer
        // is sent as command -96 with reqFlag as the flag byte.
        byte[] extendedData = CustomModules.getUtility().append(firstBlockNo, numOfBlocks);
        byte[] toProcessBuffer = CustomModules.getUtility().append(new byte[][]{inventoryCmd, extendedData});
        return this.sendCommand((byte) -96, reqFlag, toProcessBuffer);
    }

    @Override
    public byte[] fastInventoryRead(final byte reqFlag, final byte afi,
                                    final byte maskLength, final byte[] maskValue, final byte firstBlockNo,
                                    final byte numOfBlocks) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(9, '\0', 0).intern(),
                decodeString(33, '\ud938', 178).intern() + reqFlag +
                        decodeString(6, '\0', 211).intern() + CustomModules.getUtility().dumpBytes(maskValue) +
                        decodeString(19, '\uc573', 217).intern() + firstBlockNo +
                        decodeString(18, '\0', 236).intern() + numOfBlocks);

        boolean isAfiFlagSet;
        ApduValidator.validateInventoryFlags(reqFlag);
        ApduValidator.validateFlags(reqFlag);

        // 0x10: AFI flag of the request flags
        if ((reqFlag & 0x10) != 0) {
            int gl = stateB + 3;
            stateA = gl % 128;
            int parity = gl % 2;
            isAfiFlagSet = true;
        } else {
            isAfiFlagSet = false;
        }

        // Worked example: reqFlag with 0x10 set and a 2-byte mask gives a buffer of 4 bytes, {afi,
        // maskLength, m0, m1}.
        byte[] inventoryCmd = new byte[isAfiFlagSet ? maskValue.length + 2 : maskValue.length + 1];
        int offset;
        if (!isAfiFlagSet) {
            offset = 0;
        } else {
            inventoryCmd[0] = afi;
            offset = 1;
        }

        // With maskLength 0, the mask-length byte stays 0 and the mask bytes are left as zeros.
        if (maskLength > 0) {
            int gl = stateB + 77;
            stateA = gl % 128;
            int parity = gl % 2;
            inventoryCmd[offset] = maskLength;
            System.arraycopy(maskValue, 0, inventoryCmd, offset + 1, maskValue.length);
        }

        byte[] extendedData = CustomModules.getUtility().append(firstBlockNo, numOfBlocks);

        byte[] toProcessBuffer = CustomModules.getUtility().append(new byte[][]{inventoryCmd, extendedData});
        // Continuing the example, the 4-byte buffer plus the first block and the block count gives
        // 6 bytes, sent as command -95.
        return this.sendCommand((byte) -95, reqFlag, toProcessBuffer);
    }

    @Deprecated
    @Override
    public void lockPasswordEASAFI() {
        int gl = stateB + 19;
        stateA = gl % 128;
        int parity = gl % 2;

        // The payload is only the password identifier 16, sent as command -75 with flag 32 and no
        // validation.
        this.sendCommand((byte) -75, (byte) 32, new byte[]{
                (byte) 16});
        int next = stateB + 47;
        stateA = next % 128;
        int nextParity = next % 2;
    }

    @Override
    public void lockPasswordEASAFI(final byte protect) {
        int gl = stateA + 11;
        stateB = gl % 128;
        int parity = gl % 2;
        ApduValidator.validateFlags(protect);
        // Same single-byte payload as the deprecated overload, but with the caller's validated
        // flag byte.
        this.sendCommand((byte) -75, protect, new byte[]{
                (byte) 16});
        int next = stateA + 13;
        stateB = next % 128;
        int nextParity = next % 2;
    }

    // Decodes length characters of keyTable starting at startIndex with the key s.
    private static String decodeString(int length, char s, int startIndex) {
        // Each output character is the keyTable entry at startIndex + position, XORed with
        // keyMultiplier times the position and with s, then cut to 16 bits. It reads length
        // entries from startIndex on.
        char[] chars;
        int init;

        int gl = stateA + 121;
        stateB = gl % 128;
        if (gl % 2 != 0) {
            chars = new char[length];
            // When the loop starts at 1, the first character is left as the default '\0' and is
            // never computed.
            init = 0;
        } else {
            chars = new char[length];
            init = 1;
        }

        for (; init < length; init++) {
            int step = stateA + 27;
            stateB = step % 128;
            int parity = step % 2;
            chars[init] = (char) (keyTable[startIndex + init] ^ keyMultiplier * init ^ s);
        }
        // A new String is built on every call, and callers intern the result before they log it.
        String decoded = new String(chars);
        int next = stateA + 87;
        stateB = next % 128;
        int nextParity = next % 2;
        return decoded;
    }

    /**
     * Returns the hash code as the superclass chain computes it, without any override this class
     * might add.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
