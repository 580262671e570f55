package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import java.util.Arrays;

// Part of the DESFireEV2 class: EV2 command encryption, MAC handling,
// response decryption and EV2 authentication helpers.
class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {
    private static char[] stringChars;
    private static long stringKey;
    private static int controlFlowIndex;
    private static int controlFlowSeed;

    boolean mIsEv2Authenticated = false;
    private byte[] mTranscationIdentifier = null;
    private int mCommandCounter = 0;
    private IKeyData macSessionKeyInfo =null;
    private byte[] mCmdIV = null;
    private byte[] mRspIV = null;

    @Override
    void encrypt(DESFireCommand command) {
        if(command.mCmdSet == IDESFireEV1.CommandSet.ISO)
        {
            if( ((command.mHeader[0])&0xff)!=0x90)
            {
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,decodeString(10, '\uef6b', 69).intern(),decodeString(43, '\u14b3', 4383).intern());
                return;
            }
        }

        switch (mCurrentAuth) {
            case AES:
                if(!mIsEv2Authenticated)
                {
                    break;
                }
                else
                {
                    // EV2 Authentication with CBC  mode
                    if (command.mData != null && command.mData.length % getmEcbAESCryptogram().getBlockSize() == 0) {
                        command.mData = getmEcbAESCryptogram().addPadding(command.mData, ICryptoGram.PaddingMethod.METHOD2, 1);
                    } else {
                        command.mData = getmEcbAESCryptogram().addPadding(command.mData, ICryptoGram.PaddingMethod.METHOD2, 0);
                    }
                    if (command.mData != null) {
                        if(84 == command.getCommand()) {
                            calculateCmdAndRespIvForChangeKeySettings();
                        }
                        modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(),decodeString(34, '\u7a37',4426).intern() + mUtility.byteToHexString(command.mData));
                        command.mData = encrypt(command.mData);
                        modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(),decodeString(38, '\uf519',4460).intern() + mUtility.byteToHexString(command.mData));
                    }
                    command.mMAC = calcMAC(command);
                }
                return;
        }

        super.encrypt(command);
    }

    private void calculateCmdAndRespIvForChangeKeySettings() {
        String logTag = decodeString(10, '\uef6b', 69).intern();
        byte[] cmdData = mUtility.append(new byte[][]{});
        modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, logTag,decodeString(41, '\0',4498).intern() + mUtility.byteToHexString(cmdData));
        Arrays.fill(mIV, (byte) 0);
        modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, logTag,decodeString(27, '\ue9ee',4539).intern() + mUtility.byteToHexString(mIV));
        mCmdIV = mEcbAESCryptogram.encrypt(sessionKey, null, cmdData);
        modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, logTag,decodeString(45, '\0',4566).intern() + mUtility.byteToHexString(mCmdIV));
        byte[] respCounterData = mUtility.append(new byte[][]{});
        modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, logTag,decodeString(42, '\u8ef0',4611).intern() + mUtility.byteToHexString(respCounterData));
        Arrays.fill(mIV, (byte) 0);
        modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, logTag,decodeString(27, '\ue9ee',4539).intern() + mUtility.byteToHexString(mIV));
        mRspIV = mEcbAESCryptogram.encrypt(sessionKey, null, respCounterData);
        modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, logTag,decodeString(46, '\0',4653).intern() + mUtility.byteToHexString(mRspIV));
    }

    @Override
    byte[] addDelegatedApplicationMacForDesFireEV2(EV1PICCConfigurationSettings configSettings,byte[] data) {
        if(configSettings instanceof EV2PICCConfigurationSettings)
        {
            EV2PICCConfigurationSettings ev2Settings = (EV2PICCConfigurationSettings)configSettings;

            if (ev2Settings.option == 6
                    && ev2Settings.oldIsoDFNameForDamApplication != null && ev2Settings.newIsoDFNameForDamApplication != null){

                // old and new DF names, each preceded by its length and zero-padded to 16 bytes
                byte[] byteSn = CustomModules.getUtility().intToBytes(ev2Settings.oldIsoDFNameForDamApplication.length,1);
                byte[] byteSn1 = new byte[16];
                System.arraycopy(ev2Settings.oldIsoDFNameForDamApplication, 0, byteSn1, 0, ev2Settings.oldIsoDFNameForDamApplication.length);

                byte[] byteSn2 = CustomModules.getUtility().append(new byte[][]{byteSn,byteSn1});

                byte[] newByteSn = CustomModules.getUtility().intToBytes(ev2Settings.newIsoDFNameForDamApplication.length,1);
                byte[] newByteSn1 = new byte[16];
                System.arraycopy(ev2Settings.newIsoDFNameForDamApplication, 0, newByteSn1, 0, ev2Settings.newIsoDFNameForDamApplication.length);

                byte[] newByteSn2 = CustomModules.getUtility().append(new byte[][]{byteSn2,newByteSn,newByteSn1});

                IKeyData keyInfo =  ev2Settings.piccDamMacKey;

                byte[] d = getDAMMAC(newByteSn2,keyInfo, ev2Settings.keyType == KeyType.AES128);
                System.arraycopy(d, 0, data, 18, 8);
            }
        }
        return  data;
    }


    @Override
    final void transceive(DESFireCommand command, DESFireResponse response) {
        final String FUNC = decodeString(10, '\uef6b', 69).intern();
        switch (command.mComType) {
            case Plain:
                if (!DESFireUtil.checkCommand(command) && this.mIsAuthenticated)
                    if (mCurrentAuth != IDESFireEV1.AuthType.Native
                            && mIsEv2Authenticated != true) {
                        calcMAC(command);
                    }
                break;
            case Enciphered:
                encrypt(command);
                break;
            case MACed:
                if (command.mIsMacDataIncomplete) {
                    break;
                }
                command.mMAC = calcMAC(command);
                break;
            default:
                break;
        }

        while (command.hasAdditionalFrame()) {
            byte[] frame_bytes = command.getFrameDESFireEV2(maxAPDULength);
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, FUNC, decodeString(19, '\ub6a1',4699).intern() + mUtility.byteToHexString(frame_bytes));
            byte[] result_bytes = modulesObj.getTransceive().apduExchange(frame_bytes);

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,FUNC, decodeString(16, '\u4345',4718).intern() + mUtility.byteToHexString(result_bytes));
            response.addFrame(result_bytes);
        }

        /* keep the additional-frame response as is if response data is null or zero length */
        if(response.hasAdditionalFrame() && ((response.mData == null) || (response.mData.length == 0)))return;

        while (response.hasAdditionalFrame()) {
            byte[] frame = response.additionalFrame();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,FUNC, decodeString(33, '\0',4734).intern() + mUtility.byteToHexString(frame));
            byte[] more_frames = modulesObj.getTransceive().apduExchange(frame);
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,FUNC, decodeString(28, '\ud4cc',4767).intern() + mUtility.byteToHexString(more_frames));
            response.addFrame(more_frames);
        }

        if (mIsEv2Authenticated) {
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,FUNC, decodeString(41, '\uc881',4795).intern() + mCommandCounter);
            mCommandCounter++;
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,FUNC, decodeString(40, '\ua1d5',4836).intern() + mCommandCounter);

            byte[] cmdData = mUtility.append(new byte[][]{});
            Arrays.fill(mIV, (byte) 0);
            mCmdIV = super.aes(cmdData, DESFireConstants.CipherMode.ENCRYPT);

            // EV2 protocol calculates the command and response IVs for every command
            byte[] respCounterData = mUtility.append(new byte[][]{});
            Arrays.fill(mIV, (byte) 0);
            mRspIV = super.aes(respCounterData, DESFireConstants.CipherMode.ENCRYPT);
        }


        if(response.mData==null)
        {
            return;
        }

        if(response.mData.length==0)
        {
            return;
        }

        switch (response.mComType) {
            case Enciphered:
                if(mIsEv2Authenticated)
                {
                    if (!checkMAC(response)) {
                        throw new SecurityException(decodeString(11, '\0',4876).intern());
                    }
                    response.mData = decrypt(response.mData);

                    // remove the padding, which starts with 0x80
                    int length = response.mData.length;
                    if (length != 0) {
                        do {
                            length--;
                        } while (response.mData[length - 1] != (byte) 0x80);
                        length--;
                    }
                    byte[] receivedData = Arrays.copyOfRange(response.mData, 0, length);
                    response.mData = Arrays.copyOfRange(response.mData, 0, length);

                    if (response.mExpectedDataLength != -1) {
                        response.mData = Arrays.copyOfRange(receivedData, 0, response.mExpectedDataLength);
                    }
                    return;
                }
                else {

                    response.mData = decrypt(response.mData);
                    int length = response.mData.length;
                    if (length != 0) {
                        do {
                            if (length <= 2)
                                break;
                            length--;
                        } while (response.mData[length - 1] == 0);
                    }
                    response.mData = Arrays.copyOfRange(response.mData, 0, length);
                    if (mCurrentAuth == IDESFireEV1.AuthType.Native) {
                        if (!mUtility.checkCRC16(response.mData)) {
                            throw new SecurityException(decodeString(16, '\u04f4',4887).intern());
                        }
                        response.mData = Arrays.copyOfRange(response.mData, 0, length - 2);
                    } else {
                        if (CustomModules.getUtility().checkCRC32(CustomModules.getUtility().append(new byte[][]{Arrays.copyOfRange(response.mData, 0, response.mData.length - 4), new byte[]{response.mSW2},
                                Arrays.copyOfRange(response.mData, response.mData.length - 4, response.mData.length)}))) {

                            response.mData = Arrays.copyOfRange(response.mData, 0, length - 4);
                        } else {
                            if (response.mExpectedDataLength != -1) {
                                response.mData = Arrays.copyOfRange(response.mData, 0, response.mExpectedDataLength);
                            }
                        }
                    }
                }
                break;
            case MACed:
                if (response.mData.length == response.mExpectedDataLength - 8
                        || response.mData.length == response.mExpectedDataLength - 4
                        || mCmdSet != IDESFireEV1.CommandSet.ISO || ((response.mSW1 & 0xff) == 0x91)) {
                    if (!checkMAC(response)) {
                        throw new SecurityException(decodeString(11, '\0',4876).intern());
                    }
                }
                break;
            case Plain:
                if (!DESFireUtil.checkCommand(command) && mCurrentAuth != IDESFireEV1.AuthType.Native
                        && this.mIsAuthenticated && mIsEv2Authenticated != true) {
                    if (checkMAC(response) != true) {
                        throw new SecurityException(decodeString(11, '\0',4876).intern());
                    }
                }
                break;
            default:
                break;
        }
    }


    private byte[] addPadding(byte[] data) {

        if (data == null) {
            return null;
        }
        if (data.length == 0) {
            return data;
        }

        int pad = (mCurrentAuth == IDESFireEV1.AuthType.AES) ? (16 - data.length % 16) % 16 : (8 - data.length % 8) % 8;
        if (pad > 0) {
            byte[] dataTmp = new byte[data.length + pad];
            System.arraycopy(data, 0, dataTmp, 0, data.length);

            if (mIsEv2Authenticated == true) {
                dataTmp[data.length] = (byte) 0x80;
            }
            data = dataTmp;
        } else {
            if (mIsEv2Authenticated == true) {
                byte[] dataTmp = new byte[data.length + (16)];
                System.arraycopy(data, 0, dataTmp, 0, data.length);
                dataTmp[data.length] = (byte) 0x80;
                data = dataTmp;
            }
        }
        return data;
    }

    protected byte[] getDAMMAC(byte[] cmdData, IKeyData macSessionKeyInfo, boolean computeAESCMAC) {
        mIV = (computeAESCMAC) ? new byte[16] : new byte[8];
        Arrays.fill(mIV, (byte) 0);

        IKeyData old = sessionKey;
        IKeyData olddes = this.macSessionKeyInfo;
        this.macSessionKeyInfo = macSessionKeyInfo;
        this.sessionKey = macSessionKeyInfo;

        byte[] mac = (computeAESCMAC) ? (getmEcbAESCryptogram().getCMAC(sessionKey, cmdData)) : generateCMACISO(cmdData);

        if (computeAESCMAC) {
            // keep the odd-indexed bytes of the AES CMAC
            int i = 0;
            int j = 0;
            for (i = 1; i < 16; i++) {
                mac[j] = mac[i];
                j++;
                i++;
            }
        }

        byte[] macBytes = Arrays.copyOfRange(mac, 0, 8);
        this.sessionKey = old;
        this.macSessionKeyInfo = olddes;
        return macBytes;
    }

    @Override
    public byte[] generateEncryptedMISmartAppDefaultKey(IKeyData destKeyInfo, KeyType destKeyType, byte[] destKey, byte destKeyVersion) {
        byte[] data = mUtility.append(destKey,destKeyVersion);
        byte[] randomKey = mCrypto.generateRandom(7);
        byte[] zeroBytes = new byte[32];
        Arrays.fill(zeroBytes, (byte) 0);
        byte[] cmdData = mUtility.append(new byte[][]{randomKey, data});
        System.arraycopy(cmdData, 0, zeroBytes, 0, cmdData.length);

        // save the current authentication state so it can be restored afterwards
        byte[] iv = new byte[0];
        IDESFireEV1.AuthType old_mCurrentAuth = IDESFireEV1.AuthType.Native;
        IKeyData oldSessionKey = null;
        IKeyData olddes;
        boolean old_mIsAuthenticated;
        boolean old_mIsEv2Authenticated;
        int old_mCurrentKeyNo;
        if (this.mIsAuthenticated || mIsEv2Authenticated) {
            iv = Arrays.copyOfRange(mIV, 0, mIV.length);
            oldSessionKey = this.sessionKey;
            old_mIsAuthenticated = this.mIsAuthenticated;
            old_mIsEv2Authenticated = mIsEv2Authenticated;
            old_mCurrentKeyNo = mCurrentKeyNo;
            old_mCurrentAuth = mCurrentAuth;
            olddes = macSessionKeyInfo;
        } else {
            olddes = null;
            old_mIsAuthenticated = false;
            old_mIsEv2Authenticated = false;
            old_mCurrentKeyNo = -1;
        }

        byte[] destKeyTobeEncrypted = zeroBytes;
        mIV = destKeyType == KeyType.AES128?new byte[16]:new byte[8];

        Arrays.fill(mIV, (byte) 0);

        this.sessionKey = destKeyInfo;

        modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(),decodeString(23, '\uafac',4903).intern() +destKeyTobeEncrypted.length + decodeString(1, '\u8ec6',1814).intern() + mUtility.dumpBytes(destKeyTobeEncrypted));

        switch (mCurrentAuth) {
            case AES:
                destKeyTobeEncrypted = super.aes(destKeyTobeEncrypted,
                        DESFireConstants.CipherMode.ENCRYPT);
                break;
            case Native:
                destKeyTobeEncrypted = super.tripleDesNative(destKeyTobeEncrypted,
                        DESFireConstants.CipherMode.ENCRYPT);
                break;
            case ISO:
                destKeyTobeEncrypted = super.tripleDes(destKeyTobeEncrypted,
                        DESFireConstants.CipherMode.ENCRYPT);
                break;
            default:
                break;
        }
        if (this.mIsAuthenticated == true || mIsEv2Authenticated == true) {
            mIV = Arrays.copyOfRange(iv, 0,iv.length);
            this.sessionKey = oldSessionKey;
            this.mIsAuthenticated = old_mIsAuthenticated;
            this.mCurrentKeyNo = old_mCurrentKeyNo;
            this.mCurrentAuth = old_mCurrentAuth;
            this.mIsEv2Authenticated = old_mIsEv2Authenticated;
            this.macSessionKeyInfo = olddes;
        }
        return destKeyTobeEncrypted;
    }

    @Override
    public void authenticateEV2First(int keyNo, IKeyData pKeyInfo, byte[] keyBytes) {
        authenticateEV2(true, keyNo, pKeyInfo, keyBytes);
    }

    /**
     * @param keyNo
     * @deprecated the additional data parameter is not used. Please follow {@link #authenticateEV2NonFirst(int, IKeyData)} method
     */
    @Override
    @Deprecated
    public void authenticateEV2NonFirst(int keyNo, IKeyData pKeyInfo, byte[] tlvData) {
        authenticateEV2NonFirst(keyNo, pKeyInfo);
    }
}
