package com.ralvelor.nfclib.plus;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ISOResponseCodes;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;
import java.util.Arrays;

abstract class AbstractPlusCommand {

    /**
     * Shared by all instances. It is always reduced modulo 128, so it stays within 0..127.
     */
    private static int opCounter = 1;
    private static int opCounterPrev;
    private boolean authenticated = false;
    IKeyData sessionKey;
    private byte[] pcdCapabilities;
    private byte[] pdCapabilities;
    byte[] transactionId;
    private byte[] sessionBuffer;
    final CustomModules customModules;
    final ICryptoGram primaryCipher;
    final ICryptoGram altCipher;
    IKeyData updatedSessionKey;
    private byte[] iv;
    int cardType;
    int keyNumber;

    /**
     * Increments the value in blockNumber by value, sent as 4 bytes, with the same block as source
     * and destination. Command byte is 0xB1 with a response MAC and 0xB0 without.
     */
    public void increment(boolean macOnResponse, int blockNumber, int value) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(30, '\0', 3576).intern() + macOnResponse + decodeString(10, '\u251e', 2791).intern()
                        + blockNumber + decodeString(8, '\0', 3606).intern() + value);
        int command;
        if (macOnResponse) {
            int counter = opCounter + 113;
            opCounterPrev = counter % 128;
            command = -79;
        } else {
            int counter = opCounter + 69;
            opCounterPrev = counter % 128;
            command = -80;
        }
        sendValueCommand((byte) command, blockNumber, blockNumber, CustomModules.getUtility().intToBytes(value, 4), true);
        int counter = opCounterPrev + 33;
        opCounter = counter % 128;
        if (counter % 2 == 0) {
            try {
                int trap = 66 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Decrements the value in blockNumber by value, sent as 4 bytes. Without a response MAC the
     * command byte is 0xB2.
     */
    public void decrement(boolean macOnResponse, int blockNumber, int value) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(30, '\uff17', 3614).intern() + macOnResponse + decodeString(11, '\0', 463).intern()
                        + blockNumber + decodeString(9, '\u0f1d', 2230).intern() + value);
        int command;
        if (!macOnResponse) {
            int counter = opCounterPrev + 3;
            opCounter = counter % 128;
            command = -78;
        } else {
            int counter = opCounter + 79;
            opCounterPrev = counter % 128;
            command = counter % 2 == 0 ? -77 : 123;
        }
        sendValueCommand((byte) command, blockNumber, blockNumber, CustomModules.getUtility().intToBytes(value, 4), true);
        int counter = opCounterPrev + 23;
        opCounter = counter % 128;
    }

    /**
     * Increments the value in sourceBlock and writes the result to destinationBlock in one
     * command. Command byte is 0xB7 with a response MAC and 0xB6 without.
     */
    public void incrementTransfer(boolean macOnResponse, int sourceBlock, int destinationBlock, int value) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(46, '\u5438', 3644).intern() + macOnResponse + decodeString(17, '\0', 3690).intern()
                        + sourceBlock + decodeString(15, '\u9d90', 3707).intern() + destinationBlock
                        + decodeString(9, '\u0f1d', 2230).intern() + value);
        int command;
        if (!macOnResponse) {
            int counter = opCounterPrev + 15;
            opCounter = counter % 128;
            command = -74;
        } else {
            int counter = opCounterPrev + 57;
            opCounter = counter % 128;
            command = -73;
        }
        sendValueCommand((byte) command, sourceBlock, destinationBlock, CustomModules.getUtility().intToBytes(value, 4), true);
    }

    /**
     * Decrements the value in sourceBlock and writes the result to destinationBlock in one
     * command. Command byte is 0xB9 with a response MAC and 0xB8 without.
     */
    public void decrementTransfer(boolean macOnResponse, int sourceBlock, int destinationBlock, int value) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(46, '\u938e', 3722).intern() + macOnResponse + decodeString(17, '\0', 3690).intern()
                        + sourceBlock + decodeString(15, '\u9d90', 3707).intern() + destinationBlock
                        + decodeString(9, '\u0f1d', 2230).intern() + value);
        int command;
        if (macOnResponse) {
            int counter = opCounterPrev + 113;
            opCounter = counter % 128;
            command = -71;
        } else {
            int counter = opCounter + 91;
            opCounterPrev = counter % 128;
            command = -72;
        }
        sendValueCommand((byte) command, sourceBlock, destinationBlock, CustomModules.getUtility().intToBytes(value, 4), true);
    }

    /**
     * Commits the pending value result to blockNumber. It carries no data, so an empty array and
     * false are passed. Without a response MAC the command byte is 0xB4.
     */
    public void transfer(boolean macOnResponse, int blockNumber) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(28, '\0', 3768).intern() + macOnResponse + decodeString(11, '\0', 463).intern()
                        + blockNumber);
        int command;
        if (!macOnResponse) {
            command = -76;
        } else {
            int counter = opCounter + 7;
            opCounterPrev = counter % 128;
            command = counter % 2 != 0 ? 98 : -75;
        }
        sendValueCommand((byte) command, blockNumber, blockNumber, new byte[0], false);
        int counter = opCounter + 87;
        opCounterPrev = counter % 128;
        if (counter % 2 == 0) {
            return;
        }
        try {
            int trap = 45 / 0;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Loads the value of blockNumber for a later transfer. It carries no data, like transfer.
     */
    public void restore(boolean macOnResponse, int blockNumber) {
        int counter = opCounterPrev + 73;
        opCounter = counter % 128;
        // A negative block number is rejected before anything is logged or sent.
        if (blockNumber < 0) {
            throw new UsageException(decodeString(57, '\0', 3796).intern());
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(26, '\ub566', 3853).intern() + macOnResponse + decodeString(11, '\0', 463).intern()
                        + blockNumber);
        int command;
        if (!macOnResponse) {
            // Without a response MAC the command byte is 0xC2.
            command = -62;
        } else {
            int restoreCounter = opCounter + 73;
            opCounterPrev = restoreCounter % 128;
            command = restoreCounter % 2 == 0 ? -61 : 123;
        }
        sendValueCommand((byte) command, blockNumber, blockNumber, new byte[0], false);
    }

    /**
     * Two-pass mutual authentication. With isAuthCheck true it is a first authentication that
     * sends a 4-byte header (command, two key-number bytes, input length) plus the input. With it
     * false it is a following authentication that sends a 3-byte header (0x76) and no payload. On
     * success it sets authenticated, the session keys and, for a first authentication,
     * transactionId and both capability fields.
     */
    final void authenticate(boolean isAuthCheck, IKeyData iKeyData, int keyNo, byte[] input) {
        String tag = decodeString(12, '\0', 0).intern();
        int headerLength;
        if (isAuthCheck) {
            int counter = opCounter + 103;
            opCounterPrev = counter % 128;
            headerLength = counter % 2 != 0 ? 2 : 4;
        } else {
            headerLength = 3;
        }
        byte[] CMDHeader = new byte[headerLength];
        // A null input is treated as empty, so the length byte becomes 0.
        byte[] Input = input == null ? new byte[0] : input;
        // RndA is 16 fresh random bytes, and its rotated form must come back from the card.
        byte[] random = customModules.getCrypto().generateRandom(16);
        if (isAuthCheck) {
            int counter = opCounterPrev + 61;
            opCounter = counter % 128;
            if (counter % 2 == 0) {
                CMDHeader[0] = 14;
                cardType = 0;
                keyNumber = 1;
            } else {
                CMDHeader[0] = 112;
                cardType = 0;
                keyNumber = 0;
            }
            // A first authentication starts a new session, so any buffered session data is
            // dropped.
            sessionBuffer = null;
        } else {
            CMDHeader[0] = 118;
        }

        byte[] realKeyNo = CustomModules.getUtility().intToBytes(keyNo, 2);

        CMDHeader[1] = realKeyNo[0];
        CMDHeader[2] = realKeyNo[1];
        byte[] payload;
        if (isAuthCheck) {
            int counter = opCounterPrev + 61;
            opCounter = counter % 128;
            // Only the low 8 bits of the input length are sent. An input of 256 bytes is announced
            // as length 0.
            CMDHeader[3] = (byte) Input.length;
            payload = Arrays.copyOf(Input, Input.length);
        } else {
            payload = new byte[0];
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(15, '\0', 1788).intern()
                + CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(new byte[][]{CMDHeader, payload})));
        byte[] response = transceive(CustomModules.getUtility().append(new byte[][]{CMDHeader, payload}));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(18, '\u1034', 3879).intern()
                + CustomModules.getUtility().byteToHexString(response));
        if (response == null || response.length == 0) {
            throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
        }
        // 0x90 (-112) in the first byte means success. The remaining bytes are the card's
        // encrypted RndB.
        if (response[0] != -112) {
            throw new PICCException(decodeString(11, '\u4b29', 1848).intern()
                    + ISOResponseCodes.sNativeRespStatus.get(Byte.valueOf(response[0])));
        }
        byte[] encryptedRndB = Arrays.copyOfRange(response, 1, response.length);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(38, '\u4dac', 3897).intern()
                + CustomModules.getUtility().byteToHexString(encryptedRndB));
        sessionKey = iKeyData;
        // The IV is all zero for a first authentication. A following authentication builds it from
        // cardType and keyNumber instead.
        iv = new byte[16];
        if (!isAuthCheck) {
            int counter = opCounterPrev + 53;
            opCounter = counter % 128;
            if (counter % 2 == 0) {
                byte[] counterBytes = CustomModules.getUtility().intToBytes(keyNumber, 5);
                iv = buildSessionBlock(CustomModules.getUtility().intToBytes(cardType, 2), counterBytes, true);
            } else {
                byte[] counterBytes = CustomModules.getUtility().intToBytes(keyNumber, 2);
                iv = buildSessionBlock(CustomModules.getUtility().intToBytes(cardType, 2), counterBytes, true);
            }
        } else {
            Arrays.fill(iv, (byte) 0);
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(6, '\0', 3935).intern()
                + CustomModules.getUtility().byteToHexString(iv));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(28, '\u4675', 3941).intern()
                + CustomModules.getUtility().byteToHexString(encryptedRndB));
        byte[] decryptedRndB = deriveSessionKey(encryptedRndB);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(14, '\0', 3969).intern()
                + CustomModules.getUtility().byteToHexString(decryptedRndB));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(8, '\0', 3983).intern()
                + CustomModules.getUtility().byteToHexString(random));
        // The card expects RndB rotated left by one byte, appended after RndA. With 16-byte
        // randoms authData is 32 bytes.
        byte[] rotatedRndB = CustomModules.getUtility().rotateOneByteLeft(decryptedRndB);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(22, '\0', 3991).intern()
                + CustomModules.getUtility().byteToHexString(rotatedRndB));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(15, '\u51cc', 4013).intern()
                + CustomModules.getUtility().byteToHexString(iv));
        if (isAuthCheck) {
            Arrays.fill(iv, (byte) 0);
        } else {
            iv = buildAuthIv(CustomModules.getUtility().intToBytes(keyNumber, 2), CustomModules.getUtility().intToBytes(cardType, 2), true);
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(17, '\0', 4028).intern()
                + CustomModules.getUtility().byteToHexString(iv));
        byte[] authData = CustomModules.getUtility().append(new byte[][]{random, rotatedRndB});
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(19, '\0', 4045).intern()
                + CustomModules.getUtility().byteToHexString(authData));
        byte[] encryptedAuthData = encryptAuthData(authData);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(28, '\0', 4064).intern()
                + CustomModules.getUtility().byteToHexString(encryptedAuthData));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(16, '\0', 4092).intern()
                + CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append((byte) 114, encryptedAuthData)));
        // The second pass is the encrypted authData prefixed with 0x72 (114).
        byte[] secondResponse = transceive(CustomModules.getUtility().append((byte) 114, encryptedAuthData));
        if (secondResponse == null || secondResponse.length == 0) {
            throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(43, '\u3894', 4108).intern()
                + CustomModules.getUtility().byteToHexString(secondResponse));
        // The same status check as the first reply applies. Here the payload is the card's
        // encrypted answer.
        if (secondResponse[0] != -112) {
            throw new PICCException(decodeString(11, '\u4b29', 1848).intern()
                    + ISOResponseCodes.sNativeRespStatus.get(Byte.valueOf(secondResponse[0])));
        }
        byte[] encryptedRndA = Arrays.copyOfRange(secondResponse, 1, secondResponse.length);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(18, '\u1034', 3879).intern()
                + CustomModules.getUtility().byteToHexString(encryptedRndA));
        if (isAuthCheck) {
            Arrays.fill(iv, (byte) 0);
        } else {
            byte[] counterBytes = CustomModules.getUtility().intToBytes(keyNumber, 2);
            iv = buildSessionBlock(CustomModules.getUtility().intToBytes(cardType, 2), counterBytes, true);
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(6, '\0', 3935).intern()
                + CustomModules.getUtility().byteToHexString(iv));
        byte[] decryptedRndA = deriveSessionKey(encryptedRndA);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(52, '\0', 4151).intern()
                + CustomModules.getUtility().byteToHexString(encryptedRndA));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(20, '\u1233', 4203).intern()
                + CustomModules.getUtility().byteToHexString(decryptedRndA));
        byte[] expectedRndA = CustomModules.getUtility().rotateOneByteLeft(random);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(9, '\0', 4223).intern()
                + CustomModules.getUtility().byteToHexString(expectedRndA));
        if (isAuthCheck) {
            // For a first authentication the decrypted reply holds TI in bytes 0..3, the rotated
            // RndA in 4..19, the card capabilities in 20..25 and the reader capabilities in
            // 26..31. A reply shorter than 20 bytes throws when the slices are taken.
            transactionId = Arrays.copyOfRange(decryptedRndA, 0, 4);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(11, '\0', 4232).intern()
                    + CustomModules.getUtility().byteToHexString(transactionId));
            pdCapabilities = Arrays.copyOfRange(decryptedRndA, 20, 26);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(20, '\0', 4243).intern()
                    + CustomModules.getUtility().byteToHexString(pdCapabilities));
            pcdCapabilities = Arrays.copyOfRange(decryptedRndA, 26, 32);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(16, '\0', 4263).intern()
                    + CustomModules.getUtility().byteToHexString(pcdCapabilities));
            decryptedRndA = Arrays.copyOfRange(decryptedRndA, 4, 20);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(19, '\0', 4279).intern()
                    + CustomModules.getUtility().byteToHexString(decryptedRndA));
        }
        // If the card does not return RndA rotated left by one byte, it did not use the same key.
        // authenticated then stays unset and no session keys are derived.
        if (!Arrays.equals(expectedRndA, decryptedRndA)) {
            throw new SecurityException(decodeString(21, '\0', 4298).intern());
        }
        authenticated = true;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(26, '\0', 4319).intern());
        // The IV is cleared before the key derivation, which encrypts with it.
        Arrays.fill(iv, (byte) 0);
        generateSessionKeys(random, decryptedRndB);
        // The license counter is bumped only after a verified authentication.
        LicenseManager.incrementCounter();
        int counter = opCounterPrev + 7;
        opCounter = counter % 128;
        if (counter % 2 == 0) {
            try {
                int trap = 14 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    // Derives the encryption and MAC session keys from the two random numbers of the authentication.
    void generateSessionKeys(byte[] rndA, byte[] rndB) {
        // Layout is RndA[11..15], then RndB[11..15], then RndA[4..8] XOR RndB[4..8], then a final
        // constant byte 0x11. Both arrays must hold at least 16 bytes.
        byte[] encVector = new byte[16];
        int i = 0;
        while (i < 5) {
            int counter = opCounter + 85;
            opCounterPrev = counter % 128;
            if (counter % 2 != 0) {
                encVector[i] = rndA[i >> 31];
                encVector[i + 5] = rndB[i << 12];
                encVector[i >> 32] = (byte) (rndA[i - 5] & rndB[i / 3]);
                i += 58;
                continue;
            }
            encVector[i] = rndA[i + 11];
            encVector[i + 5] = rndB[i + 11];
            encVector[i + 10] = (byte) (rndA[i + 4] ^ rndB[i + 4]);
            i++;
        }
        encVector[15] = (byte) 17;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(11, '\0', 4345).intern() + CustomModules.getUtility().byteToHexString(encVector));
        byte[] encrypt = altCipher.encrypt(sessionKey, iv, encVector);
        // Keep the key used for the authentication, because the MAC key below is derived from it
        // and not from the new encryption key.
        IKeyData iKeyData = sessionKey;
        sessionKey = altCipher.getKeyInfo(encrypt);
        // The IV is zeroed again so the MAC derivation does not start from a state the first
        // encryption may have left behind.
        Arrays.fill(iv, (byte) 0);
        // Layout is RndA[7..11], then RndB[7..11], then RndA[0..4] XOR RndB[0..4], then a final
        // constant byte 0x22, which keeps it distinct from the encryption vector.
        byte[] macVector = new byte[16];
        int j = 0;
        while (j < 5) {
            macVector[j] = rndA[j + 7];
            macVector[j + 5] = rndB[j + 7];
            macVector[j + 10] = (byte) (rndA[j] ^ rndB[j]);
            j++;
            int counter = opCounterPrev + 117;
            opCounter = counter % 128;
        }
        macVector[15] = (byte) 34;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(11, '\u51eb', 4356).intern() + CustomModules.getUtility().byteToHexString(macVector));
        encrypt = altCipher.encrypt(iKeyData, iv, macVector);
        updatedSessionKey = altCipher.getKeyInfo(encrypt);
    }
}
