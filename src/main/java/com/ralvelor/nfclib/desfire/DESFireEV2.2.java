package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;
import java.util.Arrays;

class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {

    private static char[] encryptedStringData;
    private static int obfuscationCounter;
    private static int obfuscationState;

    boolean mIsEv2Authenticated = false;
    protected int iSAI = 0;

    private byte mTranscationIdentifier[] = null;
    private int mCommandCounter = 0;
    private IKeyData macSessionKeyInfo = null;
    private byte[] mCmdIV = null;
    private byte[] mRspIV = null;

    void authenticateEV2(boolean firstAuth, int keyno, IKeyData key,
                         byte[] param) {

        String TAG = decryptString(10, '\uef6b', 69).intern();
        String separator = decryptString(3, '\ue6cd', 294).intern();
        byte[] pcdChallenge = null;
        byte[] cipherPayload = null;
        byte[] cipherResponse = null;
        byte[] decryptedResponse = null;
        byte[] respCardChallenge = null;
        byte[] rndAp = null;
        int mKeyID = keyno;
        try {

            if (firstAuth && !mIsEv2Authenticated) {
                throw new UsageException(decryptString(69, '\u1f2d', 0).intern());
            }

            respCardChallenge = param;
            if (param == null) {
                respCardChallenge = new byte[] {};
            }

            modulesObj
                    .getLogger()
                    .log(ILogger.LogLevel.DEBUG,
                            TAG,
                            new StringBuilder().append(decryptString(39, '\0', 79).intern())
                                    .append(firstAuth).append(decryptString(10, '\0', 118).intern())
                                    .append(keyno).append(decryptString(7, '\u4735', 128).intern())
                                    .append((byte) respCardChallenge.length)
                                    .append(decryptString(8, '\u662a', 135).intern())
                                    .append(mUtility.byteToHexString(respCardChallenge))
                                    .toString());

            boolean IsOriginalityCheckkey = isGivenKeyIsOriginalityKey(keyno);

            if (!IsOriginalityCheckkey && firstAuth && !mIsEv2Authenticated) {
                throw new UsageException(decryptString(64, '\u85b2', 143).intern());
            }
            sessionKey = key;
            /*
             * ---------------------------------------------------------
             * Authenticate Card
             */
            try {

                if (mSelectedApplication != 0) {
                    /*
                     * If selected app is not PICC then bit 7 of the key number
                     * may have to be set
                     */
                    if (!IsOriginalityCheckkey) {
                        if (iSAI == 1) {
                            mKeyID = (byte) (mKeyID | 0x80);
                        }
                    }
                }

                mIsEv2Authenticated = false;
                if (firstAuth) {
                    byte keyN[] = { (byte) mKeyID };

                    modulesObj
                            .getLogger()
                            .log(ILogger.LogLevel.DEBUG,
                                    TAG,
                                    new StringBuilder().append(decryptString(20, '\ufd4b', 248).intern())
                                            .append(mUtility.byteToHexString(keyN))
                                            .toString());

                    byte[] cardChallenge;
                    if (getCommandSet() == IDESFireEV1.CommandSet.ISO) {

                        byte apduAuth[] = modulesObj.getTransceive()
                                .apduExchange(
                                        commandSetISOHelper(
                                                (byte) 0x77, keyN));

                        DESFireUtil.invalidResponseISO(apduAuth);
                        cardChallenge = Arrays.copyOfRange(apduAuth, 0,
                                apduAuth.length - 2);
                    } else {

                        byte[] rawData = modulesObj
                                .getTransceive()
                                .apduExchange(
                                        mUtility.append(
                                                (byte) 0x77, keyN));

                        DESFireUtil.invalidResponse(rawData);
                        cardChallenge = Arrays.copyOfRange(rawData, 1, rawData.length);
                    }

                    modulesObj
                            .getLogger()
                            .log(ILogger.LogLevel.DEBUG,
                                    TAG,
                                    new StringBuilder()
                                            .append(decryptString(21, '\0', 268).intern())
                                            .append(mUtility.byteToHexString(cardChallenge))
                                            .toString());
                    respCardChallenge = cardChallenge;

                } else {

                    byte[] authnfvCommand = mUtility.append(
                            (byte) 0x71, new byte[][] {
                                    { (byte) mKeyID, (byte) respCardChallenge.length },
                                    respCardChallenge });
                    modulesObj
                            .getLogger()
                            .log(ILogger.LogLevel.DEBUG,
                                    TAG,
                                    new StringBuilder().append(decryptString(16, '\0', 207).intern())
                                            .append(mUtility.byteToHexString(authnfvCommand))
                                            .toString());

                    if (getCommandSet() == IDESFireEV1.CommandSet.ISO) {
                        byte apduAuth[] = modulesObj
                                .getTransceive()
                                .apduExchange(
                                        commandSetISOHelper(
                                                (byte) 0x71,
                                                CustomModules
                                                        .getUtility()
                                                        .append(new byte[][] {
                                                                { (byte) mKeyID,
                                                                        (byte) respCardChallenge.length },
                                                                respCardChallenge })));

                        DESFireUtil.invalidResponseISO(apduAuth);
                        respCardChallenge = Arrays.copyOfRange(apduAuth, 0,
                                apduAuth.length - 2);
                    } else {

                        byte[] rawData = modulesObj.getTransceive().apduExchange(
                                authnfvCommand);
                        DESFireUtil.invalidResponse(rawData);
                        respCardChallenge = Arrays.copyOfRange(rawData, 1,
                                rawData.length);
                    }

                    modulesObj
                            .getLogger()
                            .log(ILogger.LogLevel.DEBUG,
                                    TAG,
                                    new StringBuilder()
                                            .append(decryptString(25, '\u66d5', 223).intern())
                                            .append(mUtility.byteToHexString(respCardChallenge))
                                            .toString());
                }

                /*
                 * ---------------------------------------------------------
                 * Generate terminal challenge RndA
                 */
                mIV = new byte[16];
                Arrays.fill(mIV, (byte) 0);
                pcdChallenge = mCrypto.generateRandom(16);
                modulesObj
                        .getLogger()
                        .log(ILogger.LogLevel.DEBUG,
                                TAG,
                                new StringBuilder().append(decryptString(5, '\0', 289).intern())
                                        .append(pcdChallenge.length).append(separator)
                                        .append(mUtility.byteToHexString(pcdChallenge))
                                        .toString());

                /*
                 * Decrypt card challenge RndB
                 */
                byte[] randomB = super.aes(respCardChallenge,
                        DESFireConstants.CipherMode.DECRYPT);
                modulesObj
                        .getLogger()
                        .log(ILogger.LogLevel.DEBUG,
                                TAG,
                                new StringBuilder().append(decryptString(5, '\u2f6c', 297).intern())
                                        .append(randomB.length)
                                        .append(separator)
                                        .append(mUtility.byteToHexString(randomB))
                                        .toString());

                /*
                 * Rotate LeftShift RndB
                 */
                byte rotatedRandomBByteArray[] = mUtility
                        .rotateOneByteLeft(randomB);

                // rndAp ----> rndA + rndB'
                rndAp = mUtility.concat(pcdChallenge,
                        rotatedRandomBByteArray);
                Arrays.fill(mIV, (byte) 0);

                modulesObj
                        .getLogger()
                        .log(ILogger.LogLevel.DEBUG, TAG,
                                new StringBuilder().append(decryptString(10, '\0', 302).intern())
                                        .append(rndAp.length)
                                        .append(separator)
                                        .append(mUtility.byteToHexString(rndAp))
                                        .toString());

                cipherPayload = super.aes(rndAp,
                        DESFireConstants.CipherMode.ENCRYPT);
                modulesObj
                        .getLogger()
                        .log(ILogger.LogLevel.DEBUG,
                                TAG,
                                new StringBuilder().append(decryptString(13, '\0', 312).intern())
                                        .append(cipherPayload.length)
                                        .append(separator)
                                        .append(mUtility.byteToHexString(cipherPayload))
                                        .toString());

                byte[] finalData = null;
                // Communicate to the card
                switch (mCmdSet) {
                    case ISO: {
                        modulesObj
                                .getLogger()
                                .log(ILogger.LogLevel.DEBUG,
                                        TAG,
                                        decryptString(29, '\ue16e', 325).intern());
                        byte[][] encryption = {};
                        byte[] bufferRevised = mUtility.append(encryption);
                        byte[] rspApdu = modulesObj.getTransceive()
                                .apduExchange(bufferRevised);
                        DESFireUtil.invalidResponseISO(rspApdu);
                        finalData = Arrays.copyOfRange(rspApdu, 0,
                                rspApdu.length - 2);
                        break;
                    }
                    case Native: {
                        modulesObj
                                .getLogger()
                                .log(ILogger.LogLevel.DEBUG,
                                        TAG,
                                        decryptString(29, '\ue16e', 325).intern());

                        byte[] rspApdu = modulesObj.getTransceive()
                                .apduExchange(
                                        mUtility.append((byte) 0xAF,
                                                cipherPayload));
                        DESFireUtil.invalidResponse(rspApdu);
                        finalData = Arrays.copyOfRange(rspApdu, 1,
                                rspApdu.length);
                        break;
                    }
                    default:
                        throw new UsageException(
                                decryptString(19, '\u26be', 354).intern());
                }

                cipherResponse = finalData;

                /*
                 * Decrypt card response
                 */
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                        new StringBuilder().append(decryptString(5, '\u552c', 373).intern())
                                .append(finalData.length)
                                .append(separator)
                                .append(mUtility.byteToHexString(finalData))
                                .toString());

                Arrays.fill(mIV, (byte) 0);
                decryptedResponse = super.aes(cipherResponse,
                        DESFireConstants.CipherMode.DECRYPT);
                modulesObj
                        .getLogger()
                        .log(ILogger.LogLevel.DEBUG, TAG,
                                new StringBuilder().append(decryptString(10, '\0', 378).intern())
                                        .append(decryptedResponse.length)
                                        .append(separator)
                                        .append(mUtility.byteToHexString(decryptedResponse))
                                        .toString());

                /*
                 * Compare the rotated RndA returned by the card with the
                 * locally rotated RndA
                 */
                byte rotatedRandomAByteArray[] = null;
                if (firstAuth) {
                    rotatedRandomAByteArray = decryptedResponse;
                } else {
                    rotatedRandomAByteArray = Arrays.copyOfRange(decryptedResponse,
                            4, 20);

                }
                // get rndAlocal
                byte[] localRotatedRandomAByteArray = mUtility
                        .rotateOneByteLeft(pcdChallenge);
                modulesObj.getLogger()
                        .log(ILogger.LogLevel.DEBUG, TAG,
                                new StringBuilder().append(decryptString(6, '\0', 388).intern())
                                        .append(mUtility.byteToHexString(localRotatedRandomAByteArray))
                                        .toString());
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                        new StringBuilder().append(decryptString(6, '\u3f6d', 394).intern())
                                .append(mUtility.byteToHexString(rotatedRandomAByteArray))
                                .toString());
                if (!Arrays.equals(localRotatedRandomAByteArray,
                        rotatedRandomAByteArray)) {
                    modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                            decryptString(35, '\u1534', 400).intern());
                    resetAuthentication();
                    throw new SecurityException(decryptString(36, '\u9d49', 435).intern());
                } else {
                    if (!firstAuth) {
                        mTranscationIdentifier = Arrays.copyOfRange(decryptedResponse,
                                0, 4);
                        mCommandCounter = 0;

                    }
                }

                Arrays.fill(mIV, (byte) 0);

                // session vectors for the encryption and the MAC session keys
                byte[] sv1 = mUtility.append(
                        new byte[][] { { (byte) 0xa5, (byte) 0x5a, 0x00, 0x01, 0x00,
                                (byte) 0x80 },
                                Arrays.copyOfRange(pcdChallenge, 0, 2),
                                mUtility.xor(Arrays.copyOfRange(pcdChallenge, 2, 8),
                                        Arrays.copyOfRange(randomB, 0, 6)),
                                Arrays.copyOfRange(randomB, 6, 16),
                                Arrays.copyOfRange(pcdChallenge, 8, 16) });

                byte[] sv2 = mUtility.append(
                        new byte[][] { { 0x5a, (byte) 0xa5, 0x00, 0x01, 0x00,
                                (byte) 0x80 },
                                Arrays.copyOfRange(pcdChallenge, 0, 2),
                                mUtility.xor(Arrays.copyOfRange(pcdChallenge, 2, 8),
                                        Arrays.copyOfRange(randomB, 0, 6)),
                                Arrays.copyOfRange(randomB, 6, 16),
                                Arrays.copyOfRange(pcdChallenge, 8, 16) });

                Arrays.fill(mIV, (byte) 0);
                byte[] part1 = getmEcbAESCryptogram().getCMAC(sessionKey, sv1);

                Arrays.fill(mIV, (byte) 0);
                byte[] part2 = getmEcbAESCryptogram().getCMAC(sessionKey, sv2);

                macSessionKeyInfo = getmEcbAESCryptogram().getKeyInfo(part2);
                sessionKey = getmEcbAESCryptogram().getKeyInfo(part1);

                if (!firstAuth) {

                    byte[] cmdIvInput = mUtility.append(new byte[][] {});
                    Arrays.fill(mIV, (byte) 0);
                    mCmdIV = getmEcbAESCryptogram().encrypt(
                            sessionKey,
                            null,
                            cmdIvInput);

                    modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                            new StringBuilder().append(decryptString(11, '\0', 518).intern())
                                    .append(mUtility.byteToHexString(mCmdIV))
                                    .toString());

                    byte[] rspIvInput = mUtility.append(new byte[][] {});
                    Arrays.fill(mIV, (byte) 0);
                    mRspIV = getmEcbAESCryptogram().encrypt(
                            sessionKey,
                            null,
                            rspIvInput);
                    modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                            new StringBuilder().append(decryptString(12, '\ufac8', 529).intern())
                                    .append(mUtility.byteToHexString(mRspIV))
                                    .toString());
                }
                Arrays.fill(mIV, (byte) 0);
                if (!IsOriginalityCheckkey) {
                    mIsAuthenticated = true;
                    mIsEv2Authenticated = true;

                    mCurrentKeyNo = mKeyID;

                    mCurrentAuth = IDESFireEV1.AuthType.AES;
                    modulesObj
                            .getLogger()
                            .log(ILogger.LogLevel.DEBUG, TAG,
                                    decryptString(31, '\ud43a', 541).intern());

                    LicenseManager.incrementCounter(); // increment usage counter
                    return;
                }

                // an originality key check does not leave the card authenticated
                resetAuthentication();

                modulesObj
                        .getLogger()
                        .log(ILogger.LogLevel.DEBUG, TAG,
                                decryptString(31, '\ud43a', 541).intern());
            } catch (ArrayIndexOutOfBoundsException ex) {
                throw new InvalidResponseLengthException(decryptString(39, '\u773e', 572).intern());
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decryptString(39, '\u773e', 572).intern());
        }
    }

    private byte[] commandSetISOHelper(byte cmd, byte params[]) {

        byte[] cBuff;

        byte[] APDU_TEST = { (byte) 0x90, // cla
                (byte) cmd, // ins
                (byte) 0, // p1
                (byte) 0 // p2
        };

        cBuff = Arrays.copyOf(APDU_TEST, 4);

        byte[] revisedApdu = mUtility.append(cBuff, (byte) params.length);

        revisedApdu = mUtility.append(new byte[][] { revisedApdu, params });
        revisedApdu = mUtility.append(new byte[][] { revisedApdu, { 0 } });

        return (revisedApdu);
    }

    /**
     * Reads the key settings of the PICC or of the selected application.
     *
     * @return {@link EV1KeySettings} object.
     */
    @Override
    public EV1KeySettings getKeySettings() {
        EV1KeySettings settings = null;
        try {

            byte[] data = null;
            DESFireCommand command = new DESFireCommand((byte) 0x45,
                    getCommandCommunicationMode((byte) 0x45), getCommandSet());
            DESFireResponse response = new DESFireResponse(
                    getCommandCommunicationMode((byte) 0x45), getCommandSet());
            transceive(command, response);
            DESFireUtil.invalidResponse(response);
            data = response.getData();

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(10, '\uef6b', 69).intern(),
                    new StringBuilder().append(decryptString(22, '\0', 611).intern())
                            .append(mUtility.byteToHexString(data))
                            .toString());

            if (mSelectedApplication == 0) {
                settings = new EV1PICCKeySettings(data[0]);
            } else {
                settings = EV2ApplicationKeySettings
                        .createEV2ApplicationKeySettings(data);
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decryptString(19, '\0', 633).intern());
        }
        return settings;
    }

    @Override
    public final byte getKeyVersionFor(int keynumber) {
        int keyno = keynumber;
        if (mSelectedApplication != 0 && iSAI == 1) {
            keyno = (byte) (keyno | 0x80);
        }

        return super.getKeyVersionFor(keyno);
    }

    @Override
    public byte getKeyVersionFromKeySet(byte keySetNumber, byte keyNumberInKeySet) {
        keyNumberInKeySet = (byte) (keyNumberInKeySet & (byte) 0x7F);
        byte[] data = null;
        try {
            byte[] rawData;
            if (mSelectedApplication == 0) {
                byte mRawData[] = new byte[1];
                mRawData[0] = 0;
                rawData = mRawData;
            } else {
                if (keySetNumber < 0 || keySetNumber > 0x0E) {
                    throw new UsageException(
                            decryptString(56, '\u8d39', 652).intern());
                }

                if (iSAI == 1) {
                    keySetNumber = (byte) (keySetNumber | 0x80);
                }

                keySetNumber |= 0x40;
                rawData = new byte[2];
                rawData[0] = keySetNumber;
                rawData[1] = keyNumberInKeySet;
            }

            modulesObj
                    .getLogger()
                    .log(ILogger.LogLevel.DEBUG,
                            decryptString(10, '\uef6b', 69).intern(),
                            new StringBuilder().append(decryptString(47, '\uf23a', 708).intern())
                                    .append(keySetNumber).toString());
            DESFireCommand command = new DESFireCommand((byte) 0x64,
                    rawData, IDESFireEV1.CommunicationType.Plain, getCommandSet());
            DESFireResponse response = new DESFireResponse(
                    IDESFireEV1.CommunicationType.MACed, getCommandSet());
            transceive(command, response);
            response.invalidResponse();

            data = response.getData();

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(10, '\uef6b', 69).intern(),
                    new StringBuilder().append(decryptString(31, '\0', 755).intern())
                            .append(mUtility.byteToHexString(data))
                            .toString());

            return data[0];
        } catch (ArrayIndexOutOfBoundsException e) {

            throw new InvalidResponseLengthException(decryptString(39, '\u773e', 572).intern());
        }

    }

}
