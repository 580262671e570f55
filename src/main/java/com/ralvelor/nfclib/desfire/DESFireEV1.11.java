package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** DESFire EV1 implementation. */
class DESFireEV1 implements IDESFireEV1 {

    // Counters updated on each call; some code paths depend on their parity.
    private static int apduExchange = 1;
    private static int flowCounter;

    IKeyData sessionKey = null;
    byte[] mIV = null;

    private NativeNdefInfo infoObj = null;

    /**
     * Holds the application and file of the NDEF capability container; isInfoValid stays false
     * until a match is found.
     */
    static class NativeNdefInfo {
        int appId;
        int fileid;
        boolean isInfoValid = false;
    }

    final CustomModules modulesObj;
    final IUtility mUtility;
    final ICrypto mCrypto;

    CardType mType = CardType.UnknownCard;

    /**
     * -1 means no application has been selected yet. A value of 0 changes the P2 byte used by ISO
     * authentication.
     */
    int mSelectedApplication = -1;
    IDESFireEV1.AuthType mCurrentAuth = IDESFireEV1.AuthType.Native;

    boolean mIsAuthenticated = false;

    @Override
    public void isoAppendRecord(byte fileId, byte offset, byte[] data) {
        int counter = apduExchange + 101;
        flowCounter = counter % 128;
        try {
            boolean isIso;
            if (counter % 2 == 0) {
                isIso = getCommandSet() == IDESFireEV1.CommandSet.ISO;
            } else {
                IDESFireEV1.CommandSet commandSet = getCommandSet();
                ((DESFireEV1) null).superHashCode();
                isIso = commandSet == IDESFireEV1.CommandSet.ISO;
            }
            // Append record is only allowed with the ISO command set.
            if (!isIso) {
                throw new UsageException(decodeString(34, '\0', 7228).intern());
            }
            if (data == null) {
                throw new UsageException(decodeString(19, '\u672f', 8385).intern());
            }
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(47, '\u9a8a', 8404).intern() + offset + decodeString(7, '\0', 5164).intern()
                            + mUtility.byteToHexString(data));
            // ISO APPEND RECORD
            DESFireCommand command = new DESFireCommand((byte) -30, fileId, offset, data,
                    IDESFireEV1.CommunicationType.Plain);
            DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());
            transceive(command, response);
            response.invalidResponse();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(32, '\0', 8451).intern());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
        counter = apduExchange + 39;
        flowCounter = counter % 128;
        if (counter % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    final byte[] isoGetChallenge(int numBytes) {
        int counter = apduExchange + 59;
        flowCounter = counter % 128;
        byte[] ret;
        try {
            if (getCommandSet() != IDESFireEV1.CommandSet.ISO) {
                throw new UsageException(decodeString(34, '\0', 7228).intern());
            }
            if (numBytes <= 0) {
                throw new UsageException(decodeString(38, '\0', 8483).intern());
            }
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(37, '\0', 8521).intern() + numBytes);
            // ISO GET CHALLENGE APDU
            byte[] response = modulesObj.getTransceive().apduExchange(new byte[]{0, -124, 0, 0, (byte) numBytes});
            DESFireUtil.invalidResponseISO(response);
            // This drops the two trailing status bytes after the status check. A request for 8
            // bytes answered with 10 bytes returns 8.
            ret = Arrays.copyOfRange(response, 0, response.length - 2);
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(24, '\0', 8558).intern() + mUtility.byteToHexString(ret));
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
        counter = apduExchange + 21;
        flowCounter = counter % 128;
        return ret;
    }

    private void isoAuthenticateHelper(int keyNo, KeyType keyType, IKeyData key) {
        final String TAG = decodeString(10, '\u0205', 78).intern();
        try {
            if (getCommandSet() != IDESFireEV1.CommandSet.ISO) {
                throw new UsageException(decodeString(34, '\0', 7228).intern());
            }

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                    decodeString(40, '\0', 8582).intern() + keyNo + decodeString(10, '\u5c7b', 8622).intern()
                            + keyType.name());

            if (key == null) {
                throw new UsageException(decodeString(44, '\u779c', 8632).intern());
            }
            // Key numbers run from 0 to 14, so keyNo & 0x0f below never changes the value.
            if (keyNo < 0 || keyNo > 0x0E) {
                throw new UsageException(decodeString(39, '\0', 8676).intern());
            }
            byte[] sessionKeys;
            int dataLen;
            // dataLen is the random length per side. sessionKeys is 24 bytes for every DES variant
            // and 16 for AES, and the IV length follows the cipher block size.
            switch (keyType) {
                case THREEDES:
                case TWO_KEY_THREEDES:
                    sessionKeys = new byte[24];
                    mIV = new byte[8];
                    dataLen = 8;
                    break;
                case THREE_KEY_THREEDES:
                    sessionKeys = new byte[24];
                    mIV = new byte[8];
                    dataLen = 16;
                    break;
                case AES128:
                    sessionKeys = new byte[16];
                    mIV = new byte[16];
                    dataLen = 16;
                    break;
                default:
                    throw new UsageException(decodeString(24, '\0', 607).intern());
            }
            // The static key sits in sessionKey until the exchange succeeds. It is replaced by the
            // derived session key further down.
            sessionKey = key;
            byte[] randomA = mCrypto.generateRandom(dataLen);
            byte[] randomB = mCrypto.generateRandom(dataLen);
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(19, '\udbd2', 8715).intern());
            // ISO GET CHALLENGE
            DESFireCommand command = new DESFireCommand((byte) -124, (byte) 0x00, (byte) 0x00, (byte) randomA.length,
                    IDESFireEV1.CommunicationType.Plain);
            DESFireResponse firstResponse = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());
            transceive(command, firstResponse);
            firstResponse.invalidResponse();
            byte[] firstFrame = firstResponse.getData();
            byte[] firstPair = mUtility.concat(randomA, firstFrame);
            byte[] firstPairEncrypted = null;
            switch (keyType) {
                case THREEDES:
                case TWO_KEY_THREEDES:
                case THREE_KEY_THREEDES:
                    firstPairEncrypted = tripleDes(firstPair, DESFireConstants.CipherMode.ENCRYPT);
                    break;
                case AES128:
                    firstPairEncrypted = aes(firstPair, DESFireConstants.CipherMode.ENCRYPT);
                    break;
            }
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(27, '\0', 8734).intern());
            if (firstPairEncrypted != null) {
                // ISO EXTERNAL AUTHENTICATE
                command = new DESFireCommand((byte) -126, (byte) 0x00,
                        (byte) (mSelectedApplication == 0 ? 0x00 : (byte) (keyNo & 0x0f) | 0x80),
                        firstPairEncrypted, IDESFireEV1.CommunicationType.Plain);
            }
            DESFireResponse secondResponse = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());
            transceive(command, secondResponse);
            secondResponse.invalidResponse();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(27, '\0', 8761).intern());

            // ISO INTERNAL AUTHENTICATE
            DESFireCommand thirdCommand = new DESFireCommand((byte) -120, (byte) 0x00,
                    (byte) (mSelectedApplication == 0 ? 0x00 : (byte) (keyNo & 0x0f) | 0x80),
                    randomB, (byte) (dataLen * 2), IDESFireEV1.CommunicationType.Plain);
            DESFireResponse thirdResponse = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());
            transceive(thirdCommand, thirdResponse);
            thirdResponse.invalidResponse();
            // Now verify randomB and calculate session keys
            byte[] secondFrameA = null;
            switch (keyType) {
                case THREEDES:
                case TWO_KEY_THREEDES:
                case THREE_KEY_THREEDES:
                    secondFrameA = tripleDes(thirdResponse.getData(), DESFireConstants.CipherMode.DECRYPT);
                    break;
                case AES128:
                    secondFrameA = aes(thirdResponse.getData(), DESFireConstants.CipherMode.DECRYPT);
                    break;
            }
            // The decrypted reply holds two dataLen blocks: bytes 0 to dataLen-1 are the card's
            // response to randomA, the next dataLen bytes must echo randomB. For AES that is bytes
            // 0-15 and 16-31.
            byte[] tempRatt = Arrays.copyOfRange(secondFrameA, dataLen, (dataLen << 1));
            byte[] tempA_ = Arrays.copyOfRange(secondFrameA, 0, dataLen);

            // Instances of DESFireEV1PredictableChallenge skip the randomB echo check; every other
            // instance fails authentication on a mismatch.
            if (!(this instanceof DESFireEV1PredictableChallenge)) {
                if (!Arrays.equals(tempRatt, randomB)) {
                    modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(30, '\ue813', 8788).intern());
                    throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(36, '\0', 8818).intern());
                }
            }
            // Create a Key to store Session Keys, taking only first 4 bytes from A and 4 bytes of B.
            switch (keyType) {
                // Single DES builds one 8-byte key from randomA[0..3] and tempA_[0..3], then
                // repeats it, so all three 8-byte parts of the 24-byte key are equal.
                case THREEDES:
                    System.arraycopy(randomA, 0, sessionKeys, 0, 4);
                    System.arraycopy(tempA_, 0, sessionKeys, 4, 4);
                    System.arraycopy(randomA, 0, sessionKeys, 8, 4);
                    System.arraycopy(tempA_, 0, sessionKeys, 12, 4);
                    System.arraycopy(Arrays.copyOfRange(sessionKeys, 0, 8), 0, sessionKeys, 16, 8);
                    mCurrentAuth = IDESFireEV1.AuthType.ISO;
                    break;
                // Two-key 3DES uses randomA[0..3], tempA_[0..3], randomA[4..7] and tempA_[4..7],
                // then copies the first 8 bytes into bytes 16-23, so K3 equals K1.
                case TWO_KEY_THREEDES:
                    System.arraycopy(randomA, 0, sessionKeys, 0, 4);
                    System.arraycopy(tempA_, 0, sessionKeys, 4, 4);
                    System.arraycopy(randomA, 4, sessionKeys, 8, 4);
                    System.arraycopy(tempA_, 4, sessionKeys, 12, 4);
                    System.arraycopy(Arrays.copyOfRange(sessionKeys, 0, 8), 0, sessionKeys, 16, 8);
                    mCurrentAuth = IDESFireEV1.AuthType.ISO;
                    break;
                // Three-key 3DES takes 4-byte slices at offsets 0, 6 and 12 of both randoms,
                // filling all 24 bytes. This needs dataLen of 16.
                case THREE_KEY_THREEDES:
                    System.arraycopy(randomA, 0, sessionKeys, 0, 4);
                    System.arraycopy(tempA_, 0, sessionKeys, 4, 4);
                    System.arraycopy(randomA, 6, sessionKeys, 8, 4);
                    System.arraycopy(tempA_, 6, sessionKeys, 12, 4);
                    System.arraycopy(randomA, 12, sessionKeys, 16, 4);
                    System.arraycopy(tempA_, 12, sessionKeys, 20, 4);
                    mCurrentAuth = IDESFireEV1.AuthType.ISO;
                    break;
                // AES uses randomA[0..3], tempA_[0..3], randomA[12..15] and tempA_[12..15], giving
                // the 16-byte session key.
                case AES128:
                    System.arraycopy(randomA, 0, sessionKeys, 0, 4);
                    System.arraycopy(tempA_, 0, sessionKeys, 4, 4);
                    System.arraycopy(randomA, 12, sessionKeys, 8, 4);
                    System.arraycopy(tempA_, 12, sessionKeys, 12, 4);
                    mCurrentAuth = IDESFireEV1.AuthType.AES;
                    break;
            }
            // Both the authenticated flag and the auth type are set only after the randomB check
            // passes; an exception leaves them unchanged.
            mIsAuthenticated = true;
            if (keyType == KeyType.AES128) {
                sessionKey = getmCbcAESCryptogram().getKeyInfo(sessionKeys);
            } else {
                sessionKey = getmECBdesCipher().getKeyInfo(sessionKeys);
            }
            // The IV is zeroed after key derivation, so the first secured command after
            // authentication starts from an all-zero IV.
            Arrays.fill(mIV, (byte) 0x00);
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(15, '\u27b3', 8854).intern());
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(31, '\ubc95', 8869).intern());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    @Override
    public void isoAuthenticate(int keyNo, KeyType keyType, IKeyData key) {
        int counter = apduExchange + 115;
        flowCounter = counter % 128;
        // Only EV1 and EV2 card types send an analytics event; authentication itself runs the same
        // way for every type.
        if (mType == CardType.DESFireEV1) {
            counter = flowCounter + 73;
            apduExchange = counter % 128;
            AnalyticsTracker.getInstance().sendEvent(decodeString(72, '\0', 8900).intern());
            counter = apduExchange + 53;
            flowCounter = counter % 128;
        } else if (mType == CardType.DESFireEV2) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(72, '\0', 8972).intern());
            counter = apduExchange + 89;
            flowCounter = counter % 128;
        }
        isoAuthenticateHelper(keyNo, keyType, key);
    }

    /**
     * The result is cached only once an NDEF file has been found. An invalid result causes a full
     * rescan on the next call.
     */
    private NativeNdefInfo getNativeNdefAppInfo() {
        int counter = flowCounter + 45;
        apduExchange = counter % 128;
        if (this.infoObj == null || !this.infoObj.isInfoValid) {
            this.infoObj = new NativeNdefInfo();
            List<Integer> list = new ArrayList<>();
            try {
                int[] tagApps = getApplicationIDs();
                for (int i = 1; i < tagApps.length; i++) {
                    counter = apduExchange + 107;
                    flowCounter = counter % 128;
                    boolean addAid = counter % 2 != 0 ? i + 2 == 0 : i % 3 == 0;
                    if (addAid) {
                        int[] aid = Arrays.copyOfRange(tagApps, i - 3, i);
                        list.add(Integer.valueOf(this.mUtility.bytesToInt(new byte[]{(byte) aid[0], (byte) aid[1],
                                (byte) aid[2]})));
                    }
                    counter = apduExchange + 27;
                    flowCounter = counter % 128;
                }
                // Each application is selected in turn, so the last one in the list stays selected
                // afterwards. A later match overwrites an earlier one.
                for (int appId : tagApps) {
                    selectApplication(appId);
                    // The CC file ID constant is byte-reversed before conversion so that it
                    // compares against the ISO file IDs returned by the card.
                    int bytesToInt = this.mUtility.bytesToInt(this.mUtility.reverseBytes(DESFireConstants.NDEF_FID_CC));
                    int[] fileIds = getISOFileIDs();
                    byte[] fileIDs = getFileIDs();
                    // fileIds and fileIDs are indexed together, which assumes both lists come back
                    // in the same order.
                    for (int j = 0; j < fileIds.length; j++) {
                        if (bytesToInt == fileIds[j]) {
                            this.infoObj.appId = appId;
                            this.infoObj.fileid = fileIDs[j];
                            this.infoObj.isInfoValid = true;
                            break;
                        }
                    }
                }
            } catch (NxpNfcLibException e) {
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                        e.getMessage(), e);
            }
        }
        return this.infoObj;
    }

    protected Integer getUniqueAppIdForNdefAppUse() {
        List<Integer> list = new ArrayList<>();
        Random random = new Random();
        try {
            int[] appIds = getApplicationIDs();
            for (int i = 1; i < appIds.length; i++) {
                int counter = apduExchange + 13;
                flowCounter = counter % 128;
                // The application IDs are read as 3-byte groups, and each group is packed into one
                // int for the duplicate check.
                if (i % 3 == 0) {
                    int[] aid = Arrays.copyOfRange(appIds, i - 3, i);
                    list.add(Integer.valueOf(mUtility.bytesToInt(new byte[]{(byte) aid[0], (byte) aid[1],
                            (byte) aid[2]})));
                }
            }
        } catch (NxpNfcLibException e) {
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    e.getMessage(), e);
            // If the application list cannot be read, a random ID is returned without any
            // duplicate check.
            return random.nextInt(16777215);
        }
        while (true) {
            // The range is 0 to 0xFFFFFE, a 24-bit AID; 0xFFFFFF is never produced. The loop
            // retries until the value is not already in use.
            Integer nextInt = random.nextInt(16777215);
            if (!list.contains(nextInt)) {
                return nextInt;
            }
            int counter = apduExchange + 5;
            flowCounter = counter % 128;
        }
    }

    @Override
    public void formatT4T(int keyNo) {
        int counter = apduExchange + 121;
        flowCounter = counter % 128;
        // This formats using the default 24-byte 3DES key.
        formatT4T(keyNo, getmECBdesCipher().getKeyInfo(DESFireKeyUtils.KEY_3DES_DEFAULT_24), null);
        counter = flowCounter + 39;
        apduExchange = counter % 128;
        if (counter % 2 == 0) {
            int i = 69 / 0;
        }
    }

}
