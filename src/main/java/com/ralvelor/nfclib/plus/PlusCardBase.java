/*
 * Base for commands to a card reached through the modules' transceiver. A static block builds a
 * map from status bytes to messages. isCardPlus probes the card with up to two exchanges.
 * switchToSL3 reconnects the reader, runs exchangeInitCommand, calls authenticateWithKey and
 * reconnects again. Once exchangeInitCommand has set secureMode, transceive puts a one-byte prefix
 * that alternates between 2 and 3 in front of each command and drops the first byte of each reply.
 * The static counters stateA and stateB are rewritten by several methods and read to pick
 * branches, so all instances and threads share them.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Package-private and abstract, so only classes in this package can extend it, and they inherit
 * the prefixed framing through the overridden transceive.
 */
abstract class PlusCardBase extends AbstractPlusCommand {
    /**
     * Source table and key for decodeString; initDecodeData must fill both before any call reads
     * them.
     */
    static private char[] decodeTable;
    static private long decodeKey;
    // counters that only steer the branches below
    private static int stateA;
    /**
     * Maps a status byte to the message text isCardPlus appends to its error; a second put with
     * the same key replaces the first, so 0x0a keeps the value from the later put.
     */
    final static Map<Byte, String> statusNames;
    private static int stateB;
    /**
     * Per-instance toggle for the secure-mode prefix: true right after a frame starting with 2 was
     * sent.
     */
    private boolean sentPrefix = false;
    /**
     * Set by exchangeInitCommand once its exchange returns without throwing; nothing shown here
     * resets it.
     */
    boolean secureMode = false;
    CustomModules modules;
    ICryptoGram cryptoGram;

    static {
        stateB = 1;
        // Must run before the puts below, because each decodeString call indexes decodeTable.
        initDecodeData();
        statusNames = new HashMap<>();
        statusNames.put((byte)0x00, decodeString(17, (char)0xd561, 120).intern());
        statusNames.put((byte)0x01, decodeString(17, (char)0xafcb, 137).intern());
        statusNames.put((byte)0x04, decodeString(17, (char)0xb7d9, 154).intern());
        statusNames.put((byte)0x05, decodeString(17, (char)0x0000, 171).intern());
        statusNames.put((byte)0x0a, decodeString(16, (char)0x0000, 188).intern());
        statusNames.put((byte)0x90, decodeString(16, (char)0xcb99, 204).intern());
        statusNames.put((byte)0x06, decodeString(20, (char)0x0000, 220).intern());
        statusNames.put((byte)0x07, decodeString(22, (char)0x6454, 240).intern());
        statusNames.put((byte)0x08, decodeString(9, (char)0x5a28, 262).intern());
        statusNames.put((byte)0x09, decodeString(17, (char)0xc4d2, 271).intern());
        statusNames.put((byte)0x0a, decodeString(15, (char)0xf8a6, 288).intern());
        statusNames.put((byte)0x0b, decodeString(21, (char)0xf960, 303).intern());
        statusNames.put((byte)0x0c, decodeString(12, (char)0x60ba, 324).intern());
        statusNames.put((byte)0x0f, decodeString(13, (char)0x0000, 336).intern());
        stateB = (stateA + 59) % 128;
    }

    /**
     * Keeps modules for logging and reader control, while transceive itself sends through
     * baseModules from the superclass; cryptoGram holds the CBC AES object.
     */
    public PlusCardBase(CustomModules modules) {
        super(modules);
        this.modules = modules;
        modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        cryptoGram = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
    }

    /**
     * A null key fails with UsageException before the reader is touched; a null or empty init
     * reply raises PICCException after the first reconnect.
     */
    public void switchToSL3(IKeyData key) {
        stateA = (stateB + 117) % 128;
        if (null == key) {
            throw new UsageException(decodeString(64, (char)0x0000, 0).intern());
        }
        modules.getTransceive().getReader().close();
        modules.getTransceive().getReader().connect();
        byte[] buff = exchangeInitCommand();
        if (null != buff) {
            stateB = (stateA + 51) % 128;
            if (buff.length != 0) {
                // The final reconnect runs only after authentication returns, so the next exchange
                // starts on a fresh connection.
                authenticateWithKey(true, key, 36867, null);

                modules.getTransceive().getReader().close();
                modules.getTransceive().getReader().connect();
                stateA = (stateB + 69) % 128;

                return;
            }
        }
        throw new PICCException(decodeString(30, (char)0x0000, 64).intern());
    }

    /**
     * Both branches send the same exchange and set secureMode, so from here on every transceive
     * call on this instance uses prefixed frames; the raw reply is returned, possibly null.
     */
    public byte[] exchangeInitCommand() {
        byte[] buf;
        int counter = stateA + 35;
        stateB = counter % 128;
        if (counter % 2 == 0) {
            buf = modules.getTransceive().apduExchange(new byte[]{});
            secureMode = true;
        } else {
            buf = modules.getTransceive().apduExchange(new byte[]{});
            secureMode = true;
        }

        return buf;
    }

    @Override
    public boolean isCardPlus() {
        byte[] buff = null;

        try {
            buff = modules.getTransceive().apduExchange(new byte[]{});
        } catch (Exception ex) {
            modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(15, (char)0x5107, 94).intern(), ex.getMessage(), ex);
        }

        if (null == buff) {
            stateB = (stateA + 59) % 128;
            stateA = (stateB + 101) % 128;
            return false;
        }
        if (buff.length > 2) {
            int counter = stateA + 15;
            stateB = counter % 128;
            boolean odd = counter % 2 != 0;
            try {
                if (odd) {
                    buff = modules.getTransceive().apduExchange(new byte[]{});
                    if (buff[0] == (byte)0x90) {
                        return true;
                    }
                } else {
                    buff = modules.getTransceive().apduExchange(new byte[]{});
                    if (buff[0] == (byte)0x11) {
                        return true;
                    }
                }
                // An unmapped status byte makes get return null, which the concatenation renders
                // as the text null.
                throw new PICCException(decodeString(11, (char)0x855a, 109).intern() + statusNames.get(
                        Byte.valueOf(buff[0])));
            } catch (PICCException e) {
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(15, (char)0x5107, 94).intern(), e.getMessage(), e);
            } catch (Exception e) {
                modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(15, (char)0x5107, 94).intern(), e.getMessage(), e);
            }

            return true;
        }
        return false;
    }

    @Override
    byte[] transceive(byte[] cmd) {
        int counter = stateA;
        stateB = (counter + 17) % 128;
        if (!secureMode)
            return baseModules.getTransceive().apduExchange(cmd);

        // in secure mode every frame starts with an alternating 0x02 / 0x03 byte,
        // which is stripped from the response again
        byte[] frame;
        // Prefixes alternate per instance: the first secure call sends 2 followed by cmd, the next
        // 3 followed by cmd, then 2 again.
        if (sentPrefix) {
            stateB = (counter + 15) % 128;
            frame = new byte[] {
                    3
            };
            sentPrefix = false;
        } else {
            frame = new byte[] {
                    2
            };
            sentPrefix = true;
            counter += 89;
            stateB = counter % 128;
        }
        frame = CustomModules.getUtility().append(new byte[][]{frame, cmd});
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(15, (char)0x5107, 94).intern(), CustomModules.getUtility().dumpBytes(frame));

        byte[] result = baseModules.getTransceive().apduExchange(frame);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(15, (char)0x5107, 94).intern(), CustomModules.getUtility().dumpBytes(result));
        // Strips the prefix byte the card echoes back; a one-byte reply yields an empty array, and
        // a zero-length reply throws IllegalArgumentException because 1 exceeds the end index.
        return Arrays.copyOfRange(result, 1, result.length);
    }

    /**
     * Each output char i is decodeTable[offset + i] XOR (decodeKey * i) XOR xorKey, narrowed to 16
     * bits. At i = 0 the key term is zero, so the char is just the table entry XOR xorKey. A
     * length of 0 returns an empty string, and a range past the table's end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String decodeString(int length, char xorKey, int offset) {
        stateA = (stateB + 93) % 128;
        char[] resultMessage = new char[length];
        stateA = (stateB + 113) % 128;

        for (int i = 0; i != length; ++i) {
            stateA = (stateB + 125) % 128;

            resultMessage[i] = (char) (
                    (decodeTable[offset + i] ^ (decodeKey * i)) ^ xorKey);

            stateA = (stateB + 43) % 128;
        }

        return new String(resultMessage);
    }

    /**
     * Overwrites both static fields; the static initializer calls it first, before any message
     * string is built.
     */
    static void initDecodeData() {
        decodeTable = new char[]{
        };
        decodeKey = 2885338216612676783L;
    }

}
