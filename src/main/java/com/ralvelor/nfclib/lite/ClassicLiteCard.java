/*
 * Adapts an IMFClassic card to the ICardLite interface: authenticate() unlocks a sector with key
 * A, falling back to key B, and read() and write() then move up to 16 bytes of a block through the
 * wrapped card. The authentication flags and the two counters are static, so all instances share
 * them, and a failed authenticate() on any instance clears read and write access for all of them.
 * Error messages are built by decryptString from a character table that the static initializer
 * loads first.
 */
package com.ralvelor.nfclib.lite;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;

/**
 * Class Representing a Classic Lite Card.
 */
final class ClassicLiteCard implements ICardLite {

    private IMFClassic imfClassic = null;
    private byte[] defaultKey = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
    /**
     * Set together by authenticate(); read() checks authenticated and write() checks
     * authenticatedWithKeys.
     */
    private static boolean authenticated = false;
    private static boolean authenticatedWithKeys = false;
    /**
     * stateA starts odd and stateB even, and each update adds an odd number to the other counter
     * mod 128. So stateA stays odd and stateB even, which fixes how every parity test in this
     * class resolves.
     */
    private static int stateA = 1;
    private static int stateB;

    /**
     * Initialise to an instance of ClassicLiteCard with the provided
     * IMFClassic.
     * 
     * @param imfClassic
     *            IMFClassic
     */
    ClassicLiteCard(IMFClassic imfClassic) {
        this.imfClassic = imfClassic;
    }

    /**
     * @see com.ralvelor.nfclib.interfaces.ICardLite#write(int, byte[])
     */
    @Override
    public final void write(int index, byte[] data) {
        stateB = (stateA + 5) % 128;
        // stateA is odd, so stateA + 5 is even and the else branch runs. For example, stateA = 1
        // gives 6.
        if (((stateA + 5) % 2) != 0) {
            // obfuscation trap: this branch always throws
            int trap = 23 / 0;
            if ((authenticatedWithKeys != true)) {
                throw new UsageException(decryptString(45, (char) 0, 40)
                        .intern());
            }
        } else {
            if (!(authenticatedWithKeys == true)) {
                throw new UsageException(decryptString(45, (char) 0, 40)
                        .intern());
            }
        }
        // A null array is rejected, but an empty one passes both checks and reaches writeBlock.
        if (data == null) {
            throw new UsageException(decryptString(40, (char) 62657, 0)
                    .intern());
        }
        stateB = (stateA + 61) % 128;
        // With stateA odd this is the data.length > 16 test, so at most one 16-byte block is
        // written.
        if (((stateA + 61) % 2 != 0) ? data.length > 90 : data.length > 16) {
            throw new UsageException(decryptString(40, (char) 62657, 0)
                    .intern());
        }
        imfClassic.writeBlock(index, data);
        stateA = (stateB + 89) % 128;
        if (((stateB + 89) % 2 == 0)) {
            // obfuscation trap: this branch always throws
            int trap = 51 / 0;
        }
    }

    /**
     * @see com.ralvelor.nfclib.interfaces.ICardLite#read(int, int)
     */
    @Override
    public final byte[] read(int index, int length) {
        stateA = (stateB + 23) % 128;
        if (((stateB + 23) % 2 == 0)) {
            // obfuscation trap: this branch always throws
            ((ClassicLiteCard) null).superHashCode();
        }
        if (!(authenticated == true)) {
            throw new UsageException(decryptString(45, (char) 0, 40)
                    .intern());
        }
        // Valid lengths are 1 to 16. Zero fails the later check, and a negative length makes
        // Arrays.copyOfRange throw IllegalArgumentException.
        if (length > 16) {
            throw new UsageException(decryptString(69, (char) 0, 85).intern());
        }
        stateA = (stateB + 95) % 128;
        if (length != 0) {
            // Returns the first length bytes of the block. For example, length 4 gives bytes 0 to
            // 3, and a block shorter than length is padded with zeros.
            return Arrays.copyOfRange(imfClassic.readBlock(index), 0, length);
        }
        throw new UsageException(decryptString(69, (char) 0, 85).intern());
    }

    /**
     * @see com.ralvelor.nfclib.interfaces.ICardLite#authenticate(int, byte[])
     */
    @Override
    public final void authenticate(int index, byte[] keyEntry) {
        stateA = (stateB + 61) % 128;
        if (((stateB + 61) % 2 == 0)) {
            // obfuscation trap: this branch always throws
            ((ClassicLiteCard) null).superHashCode();
        }
        // A null key falls back to the six-byte default. A key of six or more bytes is passed to
        // the card unchanged.
        if (keyEntry == null) {
            keyEntry = defaultKey;
        } else {
            stateB = (stateA + 49) % 128;
            if (keyEntry.length < 6) {
                throw new UsageException(decryptString(29, (char) 0, 154)
                        .intern());
            }
        }
        try {
            imfClassic.authenticateSectorWithKeyA(index, keyEntry);
        } catch (Exception e) {
            // Any exception from the key A attempt leads to a key B attempt with the same key
            // bytes.
            try {
                imfClassic.authenticateSectorWithKeyB(index, keyEntry);
            } catch (Exception e1) {
                // Both attempts failed. Access is revoked and the method returns without throwing,
                // so callers learn of the failure only when read() or write() throws.
                authenticated = false;
                authenticatedWithKeys = false;
                return;
            }
        }
        authenticated = true;
        authenticatedWithKeys = true;
    }

    /**
     * @see com.ralvelor.nfclib.interfaces.ICardLite#getCardType()
     */
    @Override
    public final CardType getCardType() {
        stateB = (stateA + 51) % 128;
        CardType cT = imfClassic.getType();
        stateA = (stateB + 11) % 128;
        return cT;
    }

    /**
     * @see com.ralvelor.nfclib.interfaces.ICardLite#getReader()
     */
    @Override
    public final IReader getReader() {
        stateA = (stateB + 23) % 128;
        IReader imifareReader;
        // stateB is even, so stateB + 23 is odd and this first branch supplies the reader.
        if (!((stateB + 23) % 2 == 0)) {
            imifareReader = imfClassic.getReader();
        } else {
            imifareReader = imfClassic.getReader();
            // obfuscation trap: this branch always throws
            int trap = ((Object[]) null).length;
        }
        stateB = (stateA + 1) % 128;
        // stateA is odd, so stateA + 1 is even and the reader is returned here.
        if (((stateA + 1) % 2 == 0)) {
            return imifareReader;
        }
        // obfuscation trap: always throws
        ((ClassicLiteCard) null).superHashCode();
        return imifareReader;
    }

    /**
     * Returns the decrypted string.
     * 
     * @param length
     * @param key
     * @param offset
     * @return
     */
    private static String decryptString(int length, char key, int offset) {
        stateA = (stateB + 43) % 128;
        char[] s = new char[length];
        for (int i = 0; (i < length) != false; i += 1) {
            // each char is the table entry XOR (i * decryptKey) XOR key
            stateA = (stateB + 61) % 128;
            // The long product i * decryptKey is XORed with the table entry and key, and the cast
            // keeps only the low 16 bits. offset + length must lie within decryptTable.
            s[i] = (((char) (decryptTable[offset + i] ^ (i * decryptKey) ^ (key))));
        }

        String temp = new String(s);
        stateA = (stateB + 97) % 128;
        return temp;
    }

    private static char decryptTable[];
    private static long decryptKey;

    /**
     * Must run before any decryptString call, because decryptString reads both decryptKey and
     * decryptTable.
     */
    static void initDecryptTable() {
        final char encVal[] = new char[] {};
        decryptKey = -4591512297073598031L;
        decryptTable = encVal;
    }

    /**
     * Returns the identity hash from Object. It is called only in branches that the parity
     * invariant rules out.
     */
    private int superHashCode() {
        return super.hashCode();
    }

    static {
        // Loads the table before any instance method can build a message. stateB is still 0 here,
        // so stateA becomes 111 and the branch below is skipped.
        initDecryptTable();
        stateA = (stateB + 111) % 128;
        if ((stateB + 111) % 2 == 0) {
            // obfuscation trap: this branch always throws
            int trap = ((Object[]) null).length;
        }
    }
}
