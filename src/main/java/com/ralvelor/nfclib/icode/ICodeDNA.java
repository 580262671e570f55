/*
 * Drives an ICODE DNA tag through the reader's transceive channel. It reads and writes
 * configuration blocks, runs AES challenge-response authentication with TAM and MAM keys, enables
 * privacy, runs destroy, handles a 24-bit counter kept in block 0x3F, checks the originality
 * signature and reads the encrypted buffer. Most operations build a small payload, send it with a
 * command byte and mode through the inherited sendCommand or through ApduFrame.exchange, then
 * check the response length and content. One ECB AES cryptogram, made in the constructor, is
 * shared by every decryption step, and runPrivacyFeature holds the two-step exchange behind
 * authenticateMAM, enablePrivacy and destroy. Log texts are rebuilt on demand by decodeString from
 * a static character table, and many methods update two static counters whose parity picks between
 * branches.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * End user should not instantiate this class directly. This class is meant for
 * internal library use.
 * <p>
 * ICODE DNA IC .
 * <p>
 * Type of the card is defined by {@link CardType#ICodeDNA}.
 * <p>
 */
public class ICodeDNA extends ICodeSLIX2 implements IICodeDNA {

    // Counters that steer which of two code paths is taken
    private static int branchCounter;
    /**
     * Starts at 1 while branchCounter starts at 0. Every later store into either field is a
     * non-negative sum taken modulo 128, so both stay in 0..127. They are static, so all instances
     * and threads share them.
     */
    private static int branchToggle = 1;
    // Encoded string table and the key used to decode it
    private static char[] encodedStrings;
    /**
     * decodeString multiplies this by each character's index, so every position of a decoded text
     * is masked with a different value. The product is a long, and the final cast to char keeps
     * only its low 16 bits.
     */
    private static long stringKey;

    /**
     * authenticateTAM compares the first two bytes of the decrypted 16-byte TAM response against
     * this pair; any other pair fails with SecurityException.
     */
    private final byte[] header = new byte[]{(byte) 0x96, (byte) 0xC5};
    /**
     * runPrivacyFeature compares the first two decrypted bytes of the card's first MAM reply
     * against this pair before it builds the second command.
     */
    private final byte[] expectedTag = new byte[]{(byte) 0xDA, (byte) 0x83};
    /**
     * The second MAM step succeeds only when the card's reply is exactly this one byte. A reply of
     * any other length throws InvalidResponseLengthException, and a different single byte throws
     * SecurityException.
     */
    private final byte[] expectedDescription = new byte[]{(byte) 0xA7};
    /**
     * Set once in the constructor and used for every cipher step in authenticateTAM,
     * runPrivacyFeature and readBuffer. It is final, so the cipher mode cannot change for the life
     * of the instance.
     */
    private final ICryptoGram cryptoGram;

    static {
        try {
            char[] chars = new char[1715];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 1715);
            encodedStrings = chars;
            stringKey = -8487151820549030592L;
        } catch (Throwable thrown) {
            // Any Throwable from filling the table is rethrown through sneakyThrow, which lets a
            // checked exception leave the static initializer without a declaration. The JVM then
            // reports a failed class initialisation instead of loading the class.
            throw sneakyThrow(thrown);
        }
    }

    /** the custom modules of this card */
    private final CustomModules reader;

    /**
     * @param customModules
     */
    ICodeDNA(CustomModules customModules) {
        super(customModules);
        // Only ECB mode is requested, so each 16-byte block is processed on its own. That matches
        // the code below, which always hands the cipher exactly one block cut out of a response.
        this.cryptoGram = customModules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        this.reader = customModules;
        cardType = CardType.ICodeDNA;
        // Four-byte blocks, and 0x40 = 64 of them, give 256 bytes. Block 0x3F, used by the counter
        // methods, is the last of them, and writeConfigurationBlock sizes its payload from
        // blockSize.
        blockSize = 4;
        numBlocks = 0x40;
    }

    /**
     * Read configuration block
     *
     * @param mode
     * @param segmentNumber
     * @param blockNumber
     * @return
     */
    @Override
    public byte[] readConfigurationBlock(byte mode, byte segmentNumber, byte blockNumber) {
        // Logs the three arguments before validateMode runs, so an invalid mode still shows up in
        // the debug log before the method fails.
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(26, '\ub9e1', 8).intern() + mode + decodeString(15, '\u9837', 34).intern() + segmentNumber
                        + decodeString(28, '\0', 49).intern() + blockNumber);
        ApduValidator.validateMode(mode);
        // Block 0 and every other block lead to the same request: command 0xC0 with a two-byte
        // payload of segment then block number. The zero path only advances the static counters as
        // well, and both paths return sendCommand's result unchanged.
        if (blockNumber != 0) {
            return sendCommand((byte) 0xC0, mode, new byte[]{segmentNumber, blockNumber});
        }
        int base = branchCounter;
        int step = base + 17;
        branchToggle = step % 128;
        int parity = step % 2;
        int step2 = base + 125;
        branchToggle = step2 % 128;
        int parity2 = step2 % 2;
        return sendCommand((byte) 0xC0, mode, new byte[]{segmentNumber, blockNumber});
    }

    /**
     * Write configuration block
     *
     * @param mode
     * @param segmentNumber
     * @param configData
     */
    @Override
    public void writeConfigurationBlock(byte mode, byte segmentNumber, byte[] configData) {
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(27, '\u92f4', 77).intern() + mode + decodeString(15, '\uf847', 104).intern() + segmentNumber
                        + decodeString(7, '\0', 119).intern() + CustomModules.getUtility().dumpBytes(configData));
        ApduValidator.validateMode(mode);
        // The payload is blockSize + 1 = 5 bytes: the segment number at index 0, then the
        // configuration bytes from index 1.
        final byte[] data = new byte[blockSize + 1];
        data[0] = segmentNumber;
        // With a 4-byte blockSize, configData may hold at most 4 bytes. Five bytes make arraycopy
        // throw IndexOutOfBoundsException. Two bytes leave payload indexes 3 and 4 as zero, so the
        // card receives trailing zeros.
        System.arraycopy(configData, 0, data, 1, configData.length);
        // Command 0xC1 carries the write, and its response is discarded. Failures only surface as
        // whatever sendCommand itself throws.
        sendCommand((byte) 0xC1, mode, data);
        int step = branchToggle + 63;
        branchCounter = step % 128;
        int parity = step % 2;
    }

    /**
     * Authentication using the AuthenticateTAM key
     *
     * @param keyData to be used for authentication
     */
    @Override
    public void authenticateTAM(byte mode, IKeyData keyData, byte keyNumber) {
        // The three texts are decoded once per call and reused across the log lines below. The
        // offset-0 text is the same tag that every method in the class logs under.
        final String TAG_AUTH_TAM = decodeString(8, '\u24f6', 0).intern();
        final String DUMP_SEPARATOR = decodeString(7, '\0', 228).intern();
        final String DEC_PREFIX = decodeString(6, '\0', 279).intern();
        ApduValidator.validateMode(mode);

        // Ten fresh random bytes act as this side's challenge. The same array is compared later
        // against the card's decrypted answer, so it must not be changed in between.
        final byte rndA[] = reader.getCrypto().generateRandom(10);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_AUTH_TAM, decodeString(23, '\0', 126).intern() + mode
                + decodeString(20, '\0', 149).intern() + Arrays.toString(rndA) + decodeString(6, '\uddb4', 169).intern()
                + CustomModules.getUtility().dumpBytes(rndA));
        // The 13-byte TAM request is 0x00, 0x00, the key number, then the 10 random bytes at
        // indexes 3..12. The MAM request in runPrivacyFeature differs only in its second byte.
        final byte authCommand[] = new byte[13];
        authCommand[0] = 0x00;
        authCommand[1] = 0x00;
        authCommand[2] = keyNumber;
        System.arraycopy(rndA, 0, authCommand, 3, rndA.length);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_AUTH_TAM,
                decodeString(23, '\uae73', 175).intern() + mode + decodeString(8, 'f', 198).intern()
                        + Arrays.toString(authCommand) + decodeString(6, '\0', 206).intern()
                        + CustomModules.getUtility().dumpBytes(authCommand));
        // Command 0x35 sends the challenge. The response is expected to be one leading byte
        // followed by a 16-byte encrypted block.
        final byte[] rndB_Enc = sendCommand((byte) 0x35, mode, authCommand);

        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_AUTH_TAM, decodeString(5, '\0', 212).intern() + mode
                + decodeString(11, '\0', 217).intern() + Arrays.toString(rndB_Enc) + DUMP_SEPARATOR
                + CustomModules.getUtility().dumpBytes(rndB_Enc));

        // Only a non-null 17-byte response reaches the cryptographic check. Null or any other
        // length falls through to the InvalidResponseLengthException at the end of the method.
        if (rndB_Enc != null) {
            int step = branchCounter + 65;
            branchToggle = step % 128;
            int parity = step % 2;
            if (rndB_Enc.length == 17) {
                // Dropping index 0 leaves exactly 16 bytes, one AES block, which is what the ECB
                // cryptogram is given below.
                final byte[] encResponseWithoutLengthValue = Arrays.copyOfRange(rndB_Enc, 1, rndB_Enc.length);
                // The block is reversed before decryption. readBuffer and runPrivacyFeature apply
                // the same reversal, so card byte order is treated throughout as the reverse of
                // the cipher's.
                final byte[] encResponse = CustomModules.getUtility().reverseBytes(encResponseWithoutLengthValue);
                reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_AUTH_TAM, decodeString(5, '\0', 212).intern() + mode
                        + decodeString(10, '\0', 269).intern() + Arrays.toString(encResponse)
                        + DUMP_SEPARATOR + CustomModules.getUtility().dumpBytes(encResponse));
                // Decryption uses the caller's key data. A wrong key produces random-looking
                // plaintext, which then fails the comparison below rather than throwing here.
                final byte rndBEnc[] = cryptoGram.decrypt(keyData, null, encResponse);

                reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_AUTH_TAM, DEC_PREFIX + mode
                        + decodeString(10, '\uc63e', 285).intern() + Arrays.toString(rndBEnc) + DUMP_SEPARATOR
                        + CustomModules.getUtility().dumpBytes(rndBEnc));
                // Plaintext bytes 0..1 must equal header. Bytes 2..5 are never examined in this
                // method.
                final byte[] desc = Arrays.copyOfRange(rndBEnc, 0, 2);
                reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_AUTH_TAM, DEC_PREFIX + mode
                        + decodeString(14, '\u3b78', 295).intern() + Arrays.toString(desc) + DUMP_SEPARATOR
                        + CustomModules.getUtility().dumpBytes(desc));
                // Bytes 6..15 are ten bytes, the same length as rndA, so they can be compared with
                // it after reversal.
                final byte[] remainder = Arrays.copyOfRange(rndBEnc, 6, rndBEnc.length);

                reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_AUTH_TAM,
                        DEC_PREFIX + mode + decodeString(20, '\0', 309).intern() + Arrays.toString(remainder)
                                + DUMP_SEPARATOR + CustomModules.getUtility().dumpBytes(remainder));
                // Reversal puts the card's copy back in rndA order. For rndA r0..r9, a passing
                // plaintext ends with r9 r8 ... r0 at indexes 6..15.
                final byte[] remInReverseOrder = CustomModules.getUtility().reverseBytes(remainder);

                reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_AUTH_TAM,
                        DEC_PREFIX + mode + decodeString(20, '\0', 309).intern() + Arrays.toString(remInReverseOrder)
                                + DUMP_SEPARATOR + CustomModules.getUtility().dumpBytes(remInReverseOrder));

                reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_AUTH_TAM, DEC_PREFIX + mode
                        + decodeString(15, '\0', 329).intern() + Arrays.toString(header) + DUMP_SEPARATOR
                        + CustomModules.getUtility().dumpBytes(header));

                // Both conditions must hold. Either a wrong two-byte header or a mismatched random
                // fails authentication with SecurityException after a debug log line.
                if (!Arrays.equals(desc, header) || Arrays.equals(remInReverseOrder, rndA) == false) {
                    reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_AUTH_TAM, decodeString(26, '\u2576', 370).intern());
                    throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(26, '\u4a23', 396).intern());
                }
                int step2 = branchToggle + 45;
                branchCounter = step2 % 128;
                int parity2 = step2 % 2;
                reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_AUTH_TAM, decodeString(26, '\0', 344).intern());
                // Success ends the method here, which skips the length exception below. No session
                // state is stored in the object.
                return;
            }
        }
        // Reached when the response is null or not exactly 17 bytes long, one leading byte plus
        // one AES block.
        throw new InvalidResponseLengthException(decodeString(34, '\uadc3', 235).intern());
    }

    @Override
    public void authenticateMAM(byte mode, IKeyData keyData, byte keyNumber) {
        int step = branchToggle + 31;
        branchCounter = step % 128;
        int parity = step % 2;
        // Runs the full two-step exchange with the MUTUAL_AUTHENTICATION feature, which selects
        // 0x80 as the second PMI byte in runPrivacyFeature.
        runPrivacyFeature(mode, keyData, keyNumber, ICodeDNAPrivacyFeature.MUTUAL_AUTHENTICATION);
        int step2 = branchToggle + 103;
        branchCounter = step2 % 128;
        int parity2 = step2 % 2;
    }

    /**
     * Enables the privacy feature.
     *
     * @param mode
     * @param keyData   Keydata with protocol and private key
     * @param keyNumber the number of the key
     */
    @Override
    public void enablePrivacy(byte mode, IKeyData keyData, byte keyNumber) {
        int step = branchCounter + 39;
        branchToggle = step % 128;
        // Both branches call runPrivacyFeature with ENABLE_PRIVACY, which selects 0x89 as the
        // second PMI byte.
        if (step % 2 == 0) {
            runPrivacyFeature(mode, keyData, keyNumber, ICodeDNAPrivacyFeature.ENABLE_PRIVACY);
            try {
                int trap = 85 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            runPrivacyFeature(mode, keyData, keyNumber, ICodeDNAPrivacyFeature.ENABLE_PRIVACY);
        }
    }

    /**
     * Runs the destroy feature.
     *
     * @param mode
     * @param keyData   Keydata with protocol and private key
     * @param keyNumber the number of the key
     */
    @Override
    public void destroy(byte mode, IKeyData keyData, byte keyNumber) {
        int step = branchToggle + 5;
        branchCounter = step % 128;
        // Both branches call runPrivacyFeature with DESTROY, which selects 0x8B as the second PMI
        // byte.
        if (step % 2 != 0) {
            runPrivacyFeature(mode, keyData, keyNumber, ICodeDNAPrivacyFeature.DESTROY);
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            runPrivacyFeature(mode, keyData, keyNumber, ICodeDNAPrivacyFeature.DESTROY);
        }
        int step2 = branchCounter + 55;
        branchToggle = step2 % 128;
        int parity2 = step2 % 2;
    }

    /**
     * Runs a two-step mutual authentication with the card. Step one sends a random challenge and
     * checks the card's encrypted echo and tag. Step two sends back a block built from a feature
     * byte, part of our random, part of the card's reply and four card bytes, then expects a
     * one-byte confirmation. Any failed check throws, so a normal return means the card accepted
     * the selected feature.
     */
    private void runPrivacyFeature(byte mode, IKeyData keyData, byte keyNumber,
                                   ICodeDNAPrivacyFeature privacyFeature) {
        final String TAG_DNA_MUTUAL_AUTHENTICATION = decodeString(8, '\u24f6', 0).intern();
        final String MODE_PREFIX = decodeString(5, '\0', 212).intern();
        final String DUMP_SEPARATOR = decodeString(7, '\0', 228).intern();
        // Mode is validated before any random is drawn or any command is sent, so an invalid mode
        // leaves the card untouched.
        ApduValidator.validateMode(mode);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                privacyFeature.toString() + decodeString(14, '\0', 422).intern());

        // Generate a 10 bytes random
        final byte[] rndA = reader.getCrypto().generateRandom(10);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION, decodeString(23, '\0', 126).intern()
                + mode + decodeString(20, '\0', 149).intern() + Arrays.toString(rndA)
                + decodeString(6, '\uddb4', 169).intern() + CustomModules.getUtility().dumpBytes(rndA));
        // Same 13-byte layout as the TAM request (0x00, selector, key number, 10 random bytes),
        // except the selector byte is 0x02 instead of 0x00.
        final byte authCommand[] = new byte[13];
        authCommand[0] = 0x00;
        authCommand[1] = 0x02;
        authCommand[2] = keyNumber;
        System.arraycopy(rndA, 0, authCommand, 3, rndA.length);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                decodeString(23, '\uae73', 175).intern() + mode + decodeString(10, '\u1469', 436).intern()
                        + Arrays.toString(authCommand) + decodeString(8, '\0', 446).intern()
                        + CustomModules.getUtility().dumpBytes(authCommand));
        // Command 0x35 again. The reply must be 23 bytes: a leading byte plus 22 bytes that carry
        // one encrypted block and six extra bytes.
        final byte[] rndB_Enc = sendCommand((byte) 0x35, mode, authCommand);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                decodeString(23, '\0', 126).intern() + mode + decodeString(10, '\uaa3b', 454).intern()
                        + Arrays.toString(rndB_Enc) + decodeString(6, '\uddb4', 169).intern()
                        + CustomModules.getUtility().dumpBytes(rndB_Enc));
        // Null and any length other than 23 are rejected before any slicing, so the fixed offsets
        // below always fit.
        if (rndB_Enc == null || rndB_Enc.length != 23) {
            throw new InvalidResponseLengthException(decodeString(35, '\u8e98', 464).intern());
        }

        // Dropping the leading byte leaves 22 bytes, which are reversed as a whole on the next
        // line.
        final byte[] desc = Arrays.copyOfRange(rndB_Enc, 1, rndB_Enc.length);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                MODE_PREFIX + mode + decodeString(15, '\u45f5', 499).intern() + Arrays.toString(desc)
                        + DUMP_SEPARATOR + CustomModules.getUtility().dumpBytes(desc));
        // After reversal, indexes 0..15 hold the encrypted block and indexes 16..21 hold the first
        // six bytes the card sent after the leading byte, in reverse order.
        final byte[] remainderReversed = CustomModules.getUtility().reverseBytes(desc);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                MODE_PREFIX + mode + decodeString(24, '\u9df9', 514).intern() + Arrays.toString(remainderReversed)
                        + DUMP_SEPARATOR + CustomModules.getUtility().dumpBytes(remainderReversed));
        // These six bytes are not decrypted. They are copied unchanged into the step-two block at
        // positions 6..11.
        final byte[] remainder = Arrays.copyOfRange(remainderReversed, 16, remainderReversed.length);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                MODE_PREFIX + mode + decodeString(36, '\0', 538).intern() + Arrays.toString(remainder)
                        + DUMP_SEPARATOR + CustomModules.getUtility().dumpBytes(remainder));

        // Exactly 16 bytes, one AES block, which is the only part of the reply passed to the
        // cipher.
        final byte[] padOutRemainderIndex0To16 = Arrays.copyOfRange(remainderReversed, 0, 16);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                MODE_PREFIX + mode + decodeString(25, '\ud5c1', 574).intern()
                        + Arrays.toString(padOutRemainderIndex0To16) + DUMP_SEPARATOR
                        + CustomModules.getUtility().dumpBytes(padOutRemainderIndex0To16));
        // A wrong key gives unrelated plaintext, which fails the tag and random comparison below
        // instead of throwing at this point.
        final byte[] RNDB_Dec = cryptoGram.decrypt(keyData, null, padOutRemainderIndex0To16);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION, MODE_PREFIX + mode
                + decodeString(18, '\0', 599).intern() + Arrays.toString(RNDB_Dec) + DUMP_SEPARATOR
                + CustomModules.getUtility().dumpBytes(RNDB_Dec));
        // Plaintext layout: bytes 0..1 a tag that must equal expectedTag, bytes 2..5 four extra
        // bytes reused later, and bytes 6..15 our random in reverse.
        final byte[] descARecvd = Arrays.copyOfRange(RNDB_Dec, 0, 2);
        final byte[] rndBRecvd = Arrays.copyOfRange(RNDB_Dec, 6, RNDB_Dec.length);

        final byte[] rndBReversedReoverted = CustomModules.getUtility().reverseBytes(rndBRecvd);

        // A tag other than 0xDA 0x83, or a random that does not match rndA after reversal, stops
        // the exchange with SecurityException before step two is sent.
        if (!Arrays.equals(descARecvd, expectedTag) || Arrays.equals(rndBReversedReoverted, rndA) == false) {
            reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                    decodeString(26, '\u04bb', 679).intern());
            throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(27, '\u787d', 705).intern());
        }
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                MODE_PREFIX + mode + decodeString(8, '\ufc81', 617).intern() + Arrays.toString(expectedTag)
                        + DUMP_SEPARATOR + CustomModules.getUtility().dumpBytes(expectedTag));
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                MODE_PREFIX + mode + decodeString(28, '\u2059', 625).intern() + Arrays.toString(rndBReversedReoverted)
                        + DUMP_SEPARATOR + CustomModules.getUtility().dumpBytes(rndBReversedReoverted));

        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION, decodeString(26, '\0', 653).intern());

        // The four bytes between the tag and the random are carried into the step-two block
        // unchanged, after the six unencrypted reply bytes.
        final byte pcRfu[] = Arrays.copyOfRange(RNDB_Dec, 2, 6);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION, MODE_PREFIX + mode
                + decodeString(30, '\0', 732).intern() + Arrays.toString(pcRfu) + DUMP_SEPARATOR
                + CustomModules.getUtility().dumpBytes(pcRfu));
        // This first PMI byte is the same value as the first byte of expectedTag.
        final byte privacyOrDestroySomeById = (byte) 0xDA;
        final byte oneClass;
        // The feature picks the second PMI byte: 0x89 for ENABLE_PRIVACY, 0x8B for DESTROY and
        // 0x80 for MUTUAL_AUTHENTICATION. Any other feature value throws UsageException before
        // step two is sent.
        if (privacyFeature == ICodeDNAPrivacyFeature.ENABLE_PRIVACY) {
            int step = branchCounter + 63;
            branchToggle = step % 128;
            int parity = step % 2;
            reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                    decodeString(20, '\0', 762).intern());
            oneClass = (byte) 0x89;
        } else if (privacyFeature == ICodeDNAPrivacyFeature.DESTROY) {
            int step = branchToggle + 69;
            branchCounter = step % 128;
            int parity = step % 2;
            reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                    decodeString(13, '\udfde', 782).intern());
            oneClass = (byte) 0x8B;
        } else if (privacyFeature == ICodeDNAPrivacyFeature.MUTUAL_AUTHENTICATION) {
            reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                    decodeString(27, '\0', 795).intern());
            oneClass = (byte) 0x80;
        } else {
            throw new UsageException(decodeString(23, '\u2c32', 822).intern());
        }
        // Two bytes: 0xDA, then the feature byte chosen above.
        final byte PMI[] = new byte[2];
        PMI[0] = privacyOrDestroySomeById;
        PMI[1] = oneClass;

        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                MODE_PREFIX + mode + decodeString(18, '\u66dc', 845).intern() + Arrays.toString(PMI)
                        + DUMP_SEPARATOR + CustomModules.getUtility().dumpBytes(PMI));
        // Bytes 6..9 of the reversed random are rndA[3], rndA[2], rndA[1] and rndA[0], in that
        // order.
        final byte[] rndAReversed = CustomModules.getUtility().reverseBytes(rndA);
        final byte[] rndATail = Arrays.copyOfRange(rndAReversed, 6, rndAReversed.length);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION, MODE_PREFIX + mode
                + decodeString(16, '\uc6f2', 863).intern() + Arrays.toString(rndATail) + DUMP_SEPARATOR
                + CustomModules.getUtility().dumpBytes(rndATail));
        // The pieces are PMI (2 bytes), the random tail (4), the six unencrypted reply bytes and
        // the four card bytes. Joined, they give 2 + 4 + 6 + 4 = 16 bytes, one AES block that
        // fills finalCMD from index 2 to its end.
        final byte[] pcRfuAafter = CustomModules.getUtility().concat(remainder, pcRfu);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION, MODE_PREFIX + mode
                + decodeString(21, '\0', 879).intern() + Arrays.toString(pcRfuAafter) + DUMP_SEPARATOR
                + CustomModules.getUtility().dumpBytes(pcRfuAafter));
        final byte[] rndA_selectPcRfuA = CustomModules.getUtility().concat(rndATail, pcRfuAafter);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION, MODE_PREFIX + mode
                + decodeString(20, '\0', 900).intern() + Arrays.toString(rndA_selectPcRfuA) + DUMP_SEPARATOR
                + CustomModules.getUtility().dumpBytes(rndA_selectPcRfuA));
        final byte[] PMI_rndA = CustomModules.getUtility().concat(PMI, rndA_selectPcRfuA);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION, MODE_PREFIX + mode
                + decodeString(16, '\0', 920).intern() + Arrays.toString(PMI_rndA) + DUMP_SEPARATOR
                + CustomModules.getUtility().dumpBytes(PMI_rndA));

        // The step-two block goes through the cryptogram's decrypt call, the same call used on the
        // card's replies, and its output is what the card receives.
        final byte[] encCommand = cryptoGram.decrypt(keyData, null, PMI_rndA);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION, MODE_PREFIX + mode
                + decodeString(16, '\0', 936).intern() + Arrays.toString(encCommand) + DUMP_SEPARATOR
                + CustomModules.getUtility().dumpBytes(encCommand));
        // Reversed like every block exchanged in this class, so the card gets the bytes in the
        // opposite order from the cipher output.
        final byte[] reverseEncCommand = CustomModules.getUtility().reverseBytes(encCommand);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION, MODE_PREFIX + mode
                + decodeString(17, '\0', 952).intern() + Arrays.toString(reverseEncCommand) + DUMP_SEPARATOR
                + CustomModules.getUtility().dumpBytes(reverseEncCommand));

        // 18 bytes: 0x00, the step selector 0x06, then the 16 processed bytes copied in at index
        // 2.
        final byte[] finalCMD = new byte[18];
        finalCMD[0] = (byte) 0x00;
        finalCMD[1] = (byte) 0x06;

        System.arraycopy(reverseEncCommand, 0, finalCMD, 2, reverseEncCommand.length);

        // Sent with the same command 0x35 as step one, and only after every step-one check has
        // passed.
        final byte finalData[] = sendCommand((byte) 0x35, mode, finalCMD);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION, MODE_PREFIX + mode
                + decodeString(15, '\0', 969).intern() + Arrays.toString(finalData) + DUMP_SEPARATOR
                + CustomModules.getUtility().dumpBytes(finalData));

        // The confirmation must be exactly one byte. A null or longer reply throws
        // InvalidResponseLengthException before its value is looked at.
        if (finalData == null || finalData.length != 1) {
            throw new InvalidResponseLengthException(decodeString(36, '\u3edd', 984).intern());
        }

        // A single byte other than 0xA7 means the card rejected the feature, and SecurityException
        // names the feature that failed.
        if (!Arrays.equals(finalData, expectedDescription)) {
            reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                    privacyFeature.toString() + decodeString(7, '\0', 1033).intern()
                            + decodeString(6, '\u9fec', 1040).intern());
            throw new com.ralvelor.nfclib.exceptions.SecurityException(
                    privacyFeature.toString() + decodeString(14, '\uca8d', 1046).intern());
        }
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_DNA_MUTUAL_AUTHENTICATION,
                privacyFeature.toString() + decodeString(7, '\0', 1020).intern()
                        + decodeString(6, '\u52db', 1027).intern());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void challenge(byte mode, byte keyNumber) {
        int step = branchCounter + 33;
        branchToggle = step % 128;
        int parity = step % 2;
        final String TAG_GET_CHALLENGE = decodeString(8, '\u24f6', 0).intern();
        // Bit checks on mode run before any random is drawn. A mode that fails either check is
        // rejected with UsageException and nothing is sent.
        if (ApduValidator.checkBit20(mode)) {
            throw new UsageException(decodeString(34, '\u6d85', 1060).intern());
        }
        if (ApduValidator.checkBit20(mode)) {
            throw new UsageException(decodeString(26, '\0', 1094).intern());
        }
        if (ApduValidator.checkBit10(mode)) {
            throw new UsageException(decodeString(25, '\0', 1120).intern());
        }
        // Same 13-byte layout as the TAM request: 0x00, 0x00, key number, then the ten random
        // bytes copied in two lines below.
        final byte authCommand[] = new byte[13];
        authCommand[0] = 0x00;
        authCommand[1] = 0x00;
        authCommand[2] = keyNumber;
        final byte[] rndA = reader.getCrypto().generateRandom(10);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_GET_CHALLENGE,
                decodeString(31, '\0', 1145).intern() + CustomModules.getUtility().dumpBytes(rndA));
        System.arraycopy(rndA, 0, authCommand, 3, rndA.length);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_GET_CHALLENGE,
                decodeString(31, '\ubcd4', 1176).intern() + CustomModules.getUtility().dumpBytes(authCommand));
        // Prepending UID to command
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_GET_CHALLENGE,
                decodeString(5, '\0', 1207).intern() + CustomModules.getUtility().dumpBytes(uid));
        // The payload starts with the address bytes that ApduValidator.buildAddress derives from
        // mode and the stored uid, followed by the 13-byte request.
        final byte[] payload = CustomModules.getUtility()
                .append(new byte[][]{ApduValidator.buildAddress(mode, uid), authCommand});
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_GET_CHALLENGE,
                decodeString(12, '\0', 1212).intern() + CustomModules.getUtility().dumpBytes(payload));
        // Command 0x39 is framed directly with ApduFrame rather than sendCommand, so the address
        // has to be added to the payload by hand above.
        final ApduFrame frame = new ApduFrame(mode, (byte) 0x39, payload);
        final byte[] cmdAfter = frame.toBytes();
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_GET_CHALLENGE,
                decodeString(11, '\u5353', 1224).intern() + CustomModules.getUtility().dumpBytes(cmdAfter));

        // The exchange's response is neither kept nor checked. readBuffer fetches and decrypts the
        // card's buffer in a separate 0x3A command.
        ApduFrame.exchange(reader.getTransceive(), frame);
        int step2 = branchToggle + 107;
        branchCounter = step2 % 128;
        int parity2 = step2 % 2;
    }

    /*
     * Reads the buffer and decrypts it with the given key.
     */
    @Override
    public byte[] readBuffer(byte mode, IKeyData keyData, byte keyNumber) {
        final String TAG_READ_BUFFER = decodeString(8, '\u24f6', 0).intern();
        if (ApduValidator.checkBit20(mode)) {
            throw new UsageException(decodeString(34, '\u6d85', 1060).intern());
        }
        // Only the address bytes are sent. There is no key number or random in this request.
        final byte[] payload = ApduValidator.buildAddress(mode, uid);
        final ApduFrame frame = new ApduFrame(mode, (byte) 0x3A, payload);
        final byte[] cmdAfter = frame.toBytes();
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_READ_BUFFER,
                decodeString(23, '\ufdda', 1235).intern() + CustomModules.getUtility().dumpBytes(cmdAfter));
        // The data field of the 0x3A exchange is the encrypted buffer that is reversed and
        // decrypted below.
        final byte[] responce = ApduFrame.exchange(reader.getTransceive(), frame).getData();

        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, TAG_READ_BUFFER,
                decodeString(22, '\0', 1258).intern() + CustomModules.getUtility().dumpBytes(responce));

        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_READ_BUFFER,
                decodeString(32, '\ubd29', 1280).intern() + responce.length);

        if (responce != null) {
            int step = branchToggle + 9;
            branchCounter = step % 128;
            if (step % 2 != 0 ? responce.length != 0 : responce.length != 16) {
                throw new InvalidResponseLengthException(decodeString(29, '\u722f', 1312).intern());
            }
        }
        // Reversed before decryption, matching the byte order used in the authentication flows.
        byte[] secureCard = CustomModules.getUtility().reverseBytes(responce);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_READ_BUFFER,
                decodeString(29, '\u738d', 1341).intern() + CustomModules.getUtility().dumpBytes(secureCard));

        // The decrypted bytes are returned as they are, with no tag or random check, so a wrong
        // key returns unrelated bytes instead of throwing.
        secureCard = cryptoGram.decrypt(keyData, null, secureCard);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG_READ_BUFFER,
                decodeString(16, '\0', 1370).intern() + CustomModules.getUtility().dumpBytes(secureCard));
        int step2 = branchToggle + 59;
        branchCounter = step2 % 128;
        int parity2 = step2 % 2;
        return secureCard;
    }

    @Override
    @Deprecated
    public void protectEAS() {
        int step = branchToggle + 3;
        branchCounter = step % 128;
        if (step % 2 == 0)
            sendCommand((byte) 0xA6, (byte) 0x20, new byte[0]);
        else
            sendCommand((byte) 0x3D, (byte) 0x16, new byte[0]);
    }

    @Override
    public void protectEAS(byte mode) {
        int step = branchCounter + 51;
        branchToggle = step % 128;
        int parity = step % 2;
        ApduValidator.validateMode(mode);
        // Command 0xA6 with an empty payload, sent only after validateMode has accepted the mode.
        // The response is ignored.
        sendCommand((byte) 0xA6, mode, new byte[0]);
        int step2 = branchToggle + 29;
        branchCounter = step2 % 128;
        if (step2 % 2 == 0) {
            return;
        }
        try {
            int trap = 99 / 0;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * This function retrieves the NXP system information.
     *
     * @return byte array with system info
     */
    @Override
    @Deprecated
    public byte[] getNXPSystemInformation() {
        int step = branchCounter + 95;
        branchToggle = step % 128;
        int parity = step % 2;
        // Command 0xAB with the fixed mode 0x20 and no payload. The raw response is returned to
        // the caller without checks.
        byte[] response = sendCommand((byte) 0xAB, (byte) 0x20, new byte[0]);
        int step2 = branchToggle + 17;
        branchCounter = step2 % 128;
        if (step2 % 2 == 0) {
            return response;
        }
        try {
            int trap = 58 / 0;
            return response;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * This function is used to write AFI with protection
     *
     * @deprecated
     */
    @Override
    @Deprecated
    public byte[] protectAfi() {
        int step = branchToggle + 49;
        branchCounter = step % 128;
        byte[] response = step % 2 == 0 ? sendCommand((byte) 0xA6, (byte) 0x60, new byte[0])
                : sendCommand((byte) 0x24, (byte) 0x03, new byte[0]);
        int step2 = branchToggle + 69;
        branchCounter = step2 % 128;
        int parity2 = step2 % 2;
        return response;
    }

    @Override
    public byte[] protectAfi(byte mode) {
        int step = branchCounter + 87;
        branchToggle = step % 128;
        byte[] response;
        if (step % 2 != 0) {
            ApduValidator.validateMode(mode);
            response = sendCommand((byte) 0xA6, mode, new byte[0]);
        } else {
            ApduValidator.validateMode(mode);
            response = sendCommand((byte) 0x76, mode, new byte[1]);
        }
        int step2 = branchCounter + 1;
        branchToggle = step2 % 128;
        int parity2 = step2 % 2;
        return response;
    }

    /**
     * Enables counter protection for {@link ICodeDNA} card by setting the
     * fourth byte of block 0x3F to 0x01.
     */
    @Override
    public void enableCounterProtection() {

        // Element 0 is passed as the mode and element 1 as the block number, so this reads and
        // writes block 0x3F with mode 0x20.
        final byte[] CMD_READ_SINGLE_BLOCK_ICODE_SLIX2 = new byte[]{0x20, 0x3f};

        // The whole block is read first so the write below can keep bytes 0..2, the counter,
        // unchanged.
        byte[] sysInfo = readSingleBlock(CMD_READ_SINGLE_BLOCK_ICODE_SLIX2[0], CMD_READ_SINGLE_BLOCK_ICODE_SLIX2[1]);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(38, '\0', 1386).intern() + Arrays.toString(sysInfo) + decodeString(7, '\0', 228).intern()
                        + CustomModules.getUtility().dumpBytes(sysInfo));
        // Only an empty block is rejected here. A block of one to three bytes fails at the index 3
        // store with ArrayIndexOutOfBoundsException.
        if (sysInfo.length == 0) {
            throw new InvalidResponseLengthException(decodeString(29, '\u722f', 1312).intern());
        }

        // to enable counter protection, need to just change 4th byte
        sysInfo[3] = (byte) 0x01;

        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(38, '\0', 1386).intern() + Arrays.toString(sysInfo) + decodeString(7, '\0', 228).intern()
                        + CustomModules.getUtility().dumpBytes(sysInfo));

        // Writes back the full block with only byte 3 changed, so the 24-bit counter in bytes 0..2
        // keeps its value.
        writeSingleBlock(CMD_READ_SINGLE_BLOCK_ICODE_SLIX2[0], CMD_READ_SINGLE_BLOCK_ICODE_SLIX2[1], sysInfo);

        // The block is read again only for the debug log. The new byte 3 is not compared, so a
        // write the card ignored goes unnoticed.
        sysInfo = readSingleBlock(CMD_READ_SINGLE_BLOCK_ICODE_SLIX2[0], CMD_READ_SINGLE_BLOCK_ICODE_SLIX2[1]);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(49, '\0', 1424).intern() + Arrays.toString(sysInfo) + decodeString(7, '\0', 228).intern()
                        + CustomModules.getUtility().dumpBytes(sysInfo));
        int step = branchCounter + 45;
        branchToggle = step % 128;
        int parity = step % 2;
    }

    /**
     * Disables counter protection for {@link ICodeDNA} card by setting the
     * fourth byte of block 0x3F to 0x00.
     */
    @Override
    public void disableCounterProtection() {

        // Same read, modify and write of block 0x3F as enableCounterProtection, except byte 3 is
        // set to 0x00.
        final byte CMD_READ_SINGLE_BLOCK_ICODE_SLIX2[] = new byte[]{0x20, 0x3f};

        byte[] sysInfo = readSingleBlock(CMD_READ_SINGLE_BLOCK_ICODE_SLIX2[0], CMD_READ_SINGLE_BLOCK_ICODE_SLIX2[1]);

        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(38, '\0', 1386).intern() + Arrays.toString(sysInfo) + decodeString(7, '\0', 228).intern()
                        + CustomModules.getUtility().dumpBytes(sysInfo));

        if (sysInfo.length == 0) {
            throw new InvalidResponseLengthException(decodeString(29, '\u722f', 1312).intern());
        }

        // to disable counter protection, need to just change 4th byte
        sysInfo[3] = (byte) 0x00;

        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(38, '\0', 1386).intern() + Arrays.toString(sysInfo) + decodeString(7, '\0', 228).intern()
                        + CustomModules.getUtility().dumpBytes(sysInfo));

        writeSingleBlock(CMD_READ_SINGLE_BLOCK_ICODE_SLIX2[0], CMD_READ_SINGLE_BLOCK_ICODE_SLIX2[1], sysInfo);

        sysInfo = readSingleBlock(CMD_READ_SINGLE_BLOCK_ICODE_SLIX2[0], CMD_READ_SINGLE_BLOCK_ICODE_SLIX2[1]);

        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(49, '\0', 1424).intern() + Arrays.toString(sysInfo) + decodeString(7, '\0', 228).intern()
                        + CustomModules.getUtility().dumpBytes(sysInfo));
        int step = branchCounter + 55;
        branchToggle = step % 128;
        int parity = step % 2;
    }

    /**
     * This function performs the originality check for ICODE DNA cards.
     */
    @Override
    @Deprecated
    public boolean doOriginalityCheck() {
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(18, '\u27a5', 1473).intern());

        // The signature read from the card is checked against the tag's UID as the signed data.
        final byte[] ecdsaSignatureNxp = readSignature();

        final byte[] passPhrase = getUID();

        // Returns the verifier's boolean result. A bad signature gives false rather than an
        // exception, so callers must check the result.
        final boolean result = reader.getCrypto().getECDSASecp128CryptoGram()
                .verifySignature(decodeString(66, '\u05c3', 1491).intern(), ecdsaSignatureNxp, passPhrase);

        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(30, '\0', 1557).intern() + result);
        int step = branchToggle + 63;
        branchCounter = step % 128;
        int parity = step % 2;

        return result;
    }

    /**
     * This function performs the originality check for ICODE DNA cards.
     *
     * @param mode
     */
    @Override
    public boolean doOriginalityCheck(byte mode) {
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(18, '\u27a5', 1473).intern());

        final byte[] ecdsaSignatureNxp = readSignature(mode);

        final byte[] passPhrase = getUID();

        final boolean result = reader.getCrypto().getECDSASecp128CryptoGram()
                .verifySignature(decodeString(66, '\u05c3', 1491).intern(), ecdsaSignatureNxp, passPhrase);

        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(30, '\0', 1557).intern() + result);
        int step = branchCounter + 3;
        branchToggle = step % 128;
        int parity = step % 2;

        return result;
    }

    /**
     * This is a deprecated method and replaced by
     * {@link #readCounter(byte mode)}
     *
     * @return the counter in integer type containing 24 bit value
     */
    @Override
    @Deprecated
    public int readCounter() {
        int step = branchToggle + 21;
        branchCounter = step % 128;
        int parity = step % 2;
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(12, '\0', 1587).intern());

        byte[] counter = new byte[]{0, 0, 0, 0};
        // Fixed mode 0x20. readCounter(byte) lets the caller choose the mode instead.
        byte[] sysInfo = readSingleBlock((byte) 0x20, (byte) 0x3f);
        if (sysInfo.length == 0) {
            throw new InvalidResponseLengthException(decodeString(29, '\u722f', 1312).intern());
        }
        // Only bytes 0..2 of the block hold the counter. Byte 3 is the protection byte set by the
        // counter-protection methods.
        System.arraycopy(sysInfo, 0, counter, 0, 3);

        // convert the 24 bit little endian value to a big endian int
        counter[3] = counter[0];
        counter[0] = counter[2];
        counter[2] = counter[1];
        counter[1] = counter[0];
        counter[0] = (byte) 0x00;
        // After the swaps the buffer is 0x00, b2, b1, b0, so a block starting 01 02 03 gives
        // 0x030201 = 197121. The top byte is always zero, so the result lies in 0..16777215.
        int count = ByteBuffer.wrap(counter).getInt();
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(32, '\0', 1599).intern() + count);

        int step2 = branchCounter + 101;
        branchToggle = step2 % 128;
        if (step2 % 2 != 0) {
            return count;
        }
        try {
            ((ICodeDNA) null).superHashCode();
            return count;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Reads the 24 bit counter.
     *
     * @param mode
     * @return the counter in integer type containing 24 bit value
     */
    @Override
    public int readCounter(byte mode) {
        int step = branchCounter + 33;
        branchToggle = step % 128;
        int parity = step % 2;
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(12, '\0', 1587).intern());
        ApduValidator.validateMode(mode);
        byte[] counter = new byte[]{0, 0, 0, 0};
        // Same read and reordering as readCounter(), but with the caller's mode, which is
        // validated first.
        byte[] sysInfo = readSingleBlock(mode, (byte) 0x3f);
        if (sysInfo.length == 0) {
            throw new InvalidResponseLengthException(decodeString(29, '\u722f', 1312).intern());
        }
        System.arraycopy(sysInfo, 0, counter, 0, 3);

        counter[3] = counter[0];
        counter[0] = counter[2];
        counter[2] = counter[1];
        counter[1] = counter[0];
        counter[0] = (byte) 0x00;
        // Worked value as before: a block starting FF 00 00 gives 0x0000FF = 255.
        int count = ByteBuffer.wrap(counter).getInt();
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(33, '\ub309', 1631).intern() + count);

        int step2 = branchToggle + 107;
        branchCounter = step2 % 128;
        if (step2 % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
                return count;
            } catch (Throwable e) {
                throw e;
            }
        }
        return count;
    }

    /**
     * This is a deprecated method and replaced by
     * {@link #incrementCounter(int value, byte mode)} method
     *
     * @param value increment value
     */
    @Override
    @Deprecated
    public void incrementCounter(int value) {
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(24, '\0', 1664).intern() + value);
        int counter;
        byte[] counterArray = new byte[]{0, 0, 0, 0};
        // The whole block is read so its fourth byte, the protection byte, can be written back
        // unchanged with the new counter.
        byte[] counterSysInfo = readSingleBlock((byte) 0x20, (byte) 0x3f);
        if (counterSysInfo.length == 0) {
            throw new InvalidResponseLengthException(decodeString(29, '\u722f', 1312).intern());
        }
        System.arraycopy(counterSysInfo, 0, counterArray, 0, 3);

        counterArray[3] = counterArray[0];
        counterArray[0] = counterArray[2];
        counterArray[2] = counterArray[1];
        counterArray[1] = counterArray[0];
        counterArray[0] = (byte) 0x00;

        counter = ByteBuffer.wrap(counterArray).getInt();
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(10, '\ue8ef', 1688).intern() + counter);

        // Plain int addition. A negative value lowers the counter, and only the low 24 bits of the
        // sum survive the write.
        counter = counter + value;

        // putInt stores big-endian c3 c2 c1 c0. The swaps below turn this into c0 c1 c2 followed
        // by the old byte 3, and c3 is dropped. Example: 255 + 1 = 0x100 is written as 00 01 00,
        // and 0xFFFFFF + 1 wraps to 00 00 00.
        byte updatedCounter[] = ByteBuffer.allocate(4).putInt(counter).array();
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(17, '\0', 1698).intern() + CustomModules.getUtility().dumpBytes(updatedCounter));

        // back to little endian, keeping the fourth byte of the block
        updatedCounter[0] = updatedCounter[3];
        updatedCounter[3] = counterSysInfo[3];
        byte swap = updatedCounter[1];
        updatedCounter[1] = updatedCounter[2];
        updatedCounter[2] = swap;

        // Writes the updated four bytes back to block 0x3F with the fixed mode 0x20.
        writeSingleBlock((byte) 0x20, (byte) 0x3f, updatedCounter);
        int step = branchCounter + 1;
        branchToggle = step % 128;
        int parity = step % 2;
    }

    /**
     * Increments the 24 bit counter.
     *
     * @param value
     * @param mode
     */
    @Override
    public void incrementCounter(int value, byte mode) {
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(24, '\0', 1664).intern() + value);
        ApduValidator.validateMode(mode);
        int counter;
        byte[] counterArray = new byte[]{0, 0, 0, 0};
        // Same read as the deprecated overload, but with the caller's mode, which was validated
        // above.
        byte[] counterSysInfo = readSingleBlock(mode, (byte) 0x3f);
        if (counterSysInfo.length == 0) {
            throw new InvalidResponseLengthException(decodeString(29, '\u722f', 1312).intern());
        }
        System.arraycopy(counterSysInfo, 0, counterArray, 0, 3);

        counterArray[3] = counterArray[0];
        counterArray[0] = counterArray[2];
        counterArray[2] = counterArray[1];
        counterArray[1] = counterArray[0];
        counterArray[0] = (byte) 0x00;

        counter = ByteBuffer.wrap(counterArray).getInt();
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(10, '\ue8ef', 1688).intern() + counter);

        counter = counter + value;

        byte updatedCounter[] = ByteBuffer.allocate(4).putInt(counter).array();
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(17, '\0', 1698).intern() + CustomModules.getUtility().dumpBytes(updatedCounter));

        updatedCounter[0] = updatedCounter[3];
        updatedCounter[3] = counterSysInfo[3];
        byte swap = updatedCounter[1];
        updatedCounter[1] = updatedCounter[2];
        updatedCounter[2] = swap;

        // The write uses the same mode as the read, and the original fourth byte is kept, so
        // counter protection is not changed by an increment.
        writeSingleBlock(mode, (byte) 0x3f, updatedCounter);
        int step = branchCounter + 19;
        branchToggle = step % 128;
        int parity = step % 2;
    }

    @Override
    public byte[] getExtendedSystemInformation(byte mode, byte[] params) {
        int step = branchCounter + 71;
        branchToggle = step % 128;
        byte[] response;
        if (step % 2 == 0) {
            // IcodeCommandBuilder places the caller's params ahead of the uid-based addressing in
            // the frame. The response data is returned without a length check.
            ApduFrame command = IcodeCommandBuilder.buildWithLeadingArray(mode, uid, params);
            response = ApduFrame.exchange(reader.getTransceive(), command).getData();
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            ApduFrame command = IcodeCommandBuilder.buildWithLeadingArray(mode, uid, params);
            response = ApduFrame.exchange(reader.getTransceive(), command).getData();
        }
        return response;
    }

    @Override
    public void resetCounterWithProtection(byte random[], byte mode) {
        int step = branchToggle + 11;
        branchCounter = step % 128;
        writeCounterConfig(random, mode, (byte) 0x01, step % 2 == 0 ? (byte) 0x3F : (byte) 0x58);
    }

    @Override
    public void resetCounter(byte random[], byte mode) {
        int step = branchCounter + 69;
        branchToggle = step % 128;
        int parity = step % 2;
        // Block 0x3F with third argument 0x00, where resetCounterWithProtection passes 0x01.
        writeCounterConfig(random, mode, (byte) 0x00, (byte) 0x3F);
        int step2 = branchToggle + 79;
        branchCounter = step2 % 128;
        if (step2 % 2 == 0) {
            return;
        }
        try {
            ((ICodeDNA) null).superHashCode();
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public void pickRandomID(byte mode) {
        int step = branchCounter + 29;
        branchToggle = step % 128;
        boolean rejected;
        if (step % 2 == 0) {
            rejected = ApduValidator.checkBit20(mode);
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            rejected = ApduValidator.checkBit20(mode);
        }
        if (rejected) {
            throw new UsageException(decodeString(34, '\u6d85', 1060).intern());
        }
        // Unlike challenge and readBuffer, the address here is built from getUID() rather than the
        // uid field.
        byte[] payload = ApduValidator.buildAddress(mode, getUID());
        // Command 0xC2 with only the address as payload. No key material or random is involved.
        ApduFrame command = new ApduFrame(mode, (byte) (0xC2), payload);
        byte[] cmdAfter = command.toBytes();
        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u24f6', 0).intern(),
                decodeString(11, '\u5353', 1224).intern() + CustomModules.getUtility().dumpBytes(cmdAfter));
        // The response is not read. Errors only surface as whatever ApduFrame.exchange throws.
        ApduFrame.exchange(reader.getTransceive(), command);
        int step2 = branchToggle + 89;
        branchCounter = step2 % 128;
        if (step2 % 2 != 0) {
            try {
                ((ICodeDNA) null).superHashCode();
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    // Decodes a string from the encoded table
    private static String decodeString(int length, char key, int offset) {
        int step = branchCounter + 117;
        branchToggle = step % 128;
        int parity = step % 2;
        // Each call builds a new array and String. Callers intern the result, so repeated texts
        // share one instance in the string pool.
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            // Character i is table[offset + i] XOR (i * stringKey) XOR key. At i = 0 the product
            // is zero, so the first character is just table[offset] XOR key. An offset + length
            // past the table throws ArrayIndexOutOfBoundsException.
            chars[index] = (char) (int) (encodedStrings[offset + index] ^ index * stringKey ^ key);
            index++;
            int step2 = branchToggle + 71;
            branchCounter = step2 % 128;
            int parity2 = step2 % 2;
        }
        return new String(chars);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to the type parameter is erased at runtime, so the original Throwable
        // is thrown unchanged. Declaring a RuntimeException return lets callers write throw
        // sneakyThrow(t) in places where the compiler needs a throw statement.
        throw (T) thrown;
    }

    private int superHashCode() {
        // Exposes the inherited hashCode as a private method of this class.
        return super.hashCode();
    }
}
