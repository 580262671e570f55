package com.ralvelor.nfclib.desfire;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import java.util.Arrays;

/**
 * DESFire EV2 layer over EV1. It tracks EV2 authentication, which ISO file level is selected, and
 * the proximity check exchange. Every ISO selection here resets or keeps the authentication state
 * by the rules below.
 */
class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {

    // Source table of the encoded strings
    private static char[] encodedChars;
    // Branch counters that steer the guarded checks below
    private static int flowCounter;
    private static final byte[] PICC_DEFAULT_DFNAME;
    private static int flowState;
    /**
     * Three bytes taken from the prepare proximity check reply.
     */
    protected byte[] optionAndPubRespTime;
    /**
     * While true, the ISO read, update and record commands below refuse to run.
     */
    boolean mIsEv2Authenticated = false;
    protected int iSAI = 0;
    private byte[] mCmdIV = null;
    //Variable to maintain the command counter
    private int mCommandCounter = 0;
    private byte[] mRspIV = null;
    private int mSelectedApplication2 = 0;
    private byte[] mTranscationIdentifier = null;
    //Whether the proximity check response carried a PPS1 byte
    protected boolean isPPS1Present = false;
    /**
     * Meaningful only when isPPS1Present is true.
     */
    protected byte pps1;
    /**
     * Cleared at the start of every proximity check, then filled round by round.
     */
    protected byte[] chalRespBuffer = null;

    /**
     * This api should be used to send reader ID to PICC.
     * 
     * @param readerID
     * @return optional commited transaction MAC reader ID(TMRI if avaiable)
     */
    @Override
    public final byte[] commitReaderId(byte[] readerID) {
        // (byte) -56 is command byte 0xC8. The reader ID goes out MACed, but the reply is parsed
        // as plain.
        DESFireCommand command = new DESFireCommand((byte) -56, null, readerID,
                IDESFireEV1.CommunicationType.MACed, mCmdSet);
        DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, mCmdSet);
        transceive(command, response);
        // Rejects an error status before the data is handed back to the caller.
        response.invalidResponse();
        byte[] data = response.getData();
        int step = flowCounter + 65;
        flowState = step % 128;
        if (step % 2 != 0) {
            return data;
        }
        int trap = 30 / 0;
        return data;
    }

    /**
     * Sends an ISO 7816-4 command to select an application
     * in the PICC using its DF name.
     * 
     * @param isoApplicationID byte identifying application ID
     */
    public final byte[] isoSelectDFByName(byte[] isoApplicationID) {
        Object obj_ret = null;
        try {
            // Selection by DF name is only allowed in the ISO command set, and the check runs
            // before anything is sent.
            if (mCmdSet != IDESFireEV1.CommandSet.ISO) {
                throw new UsageException(decodeString(34, '\0', 944).intern());
            }
            // aid is null or the length of the aid is greater than 16 bytes
            if (null == isoApplicationID) {
                throw new UsageException(decodeString(39, '\u3ee3', 3177).intern());
            } else if (isoApplicationID.length > 16) {
                throw new UsageException(decodeString(36, '\u9538', 3216).intern());
            }
            // Prepare Commands
            final int P1 = 0x04;
            final int P2 = 0x00;
            // header[0] stays 0 as the class byte. 0xA4 is SELECT with P1 = 0x04 (by DF name) and
            // P2 = 0x00, and header[4] is Lc.
            byte[] header = new byte[5];
            header[1] = (byte) 0xA4;
            header[2] = (byte) P1;
            header[3] = (byte) P2;
            header[4] = (byte) isoApplicationID.length;

            // header + AID + 00
            byte[] command = mUtility.append(new byte[][] {header, isoApplicationID,
                    new byte[] { 0x00 }});

            byte[] response = modulesObj.getTransceive().apduExchange(command);
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, 
                    decodeString(10, '\uef6b', 69).intern(), mUtility.byteToHexString(response));

            // The status is validated first, so a failed select leaves the authentication state
            // untouched.
            DESFireUtil.invalidResponseISO(response);

            // Selecting another application ends any session, so all authentication flags are
            // cleared.
            if (response.length >= 2) { //minimum 2 bytes (the status word)
                mIsEv2Authenticated = false;

                // Initially set to default auth type
                mCurrentAuth = IDESFireEV1.AuthType.Native;
                // Reset authentication status after selecting new application
                mIsAuthenticated = false;

                //PICC default DF name is given,modifying Selected IsoFile Type as Master File.
                if(Arrays.equals(isoApplicationID,PICC_DEFAULT_DFNAME)) {
                    mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.MF;
                } else {
                    mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.DF;
                    int step = flowCounter + 63;
                    flowState = step % 128;
                }
                // Strips the two status bytes; a bare 2-byte reply returns an empty array.
                obj_ret = Arrays.copyOfRange(response, 0, response.length - 2);
            } else {
                // With fewer than two bytes, nothing is returned and the application is marked
                // unselected (-1).
                mSelectedApplication = -1;
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(),
                        decodeString(34, '\0', 3252).intern());
                int step = flowState + 35;
                flowCounter = step % 128;
                if (step % 2 != 0) {
                    int trap = ((Object[]) null).length;
                }
            }
        } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            throw new InvalidResponseLengthException(decodeString(39, '\u773e', 572).intern());
        }
        return (byte[]) obj_ret;
    }

    /*
     *Execute ISO Select of specified File only, for elementary
     *File under Current Df.
     */
    @Override
    public void isoSelectFileEFunderDF(byte fileIdentifier[]) {
        int step = flowState + 93;
        flowCounter = step % 128;
        super.isoSelectFileEFunderDF(fileIdentifier);
        // Selecting an EF under the current DF leaves authentication as it was.
        mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.EF;
        if (step % 2 != 0) {
            int trap = 53 / 0;
        }
    }

    /*
     *ISO Select Master File
     */
    @Override
    public void isoSelectMasterFile() {
        int step = flowState + 95;
        flowCounter = step % 128;
        super.isoSelectMasterFile();
        // Selecting the master file drops any EV2 session and returns to the native auth type.
        mIsEv2Authenticated = false;
        // Initially set to default auth type
        mCurrentAuth = IDESFireEV1.AuthType.Native;
        mIsAuthenticated = step % 2 != 0;
        mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.MF;
        int nextStep = flowCounter + 33;
        flowState = nextStep % 128;
        if (nextStep % 2 == 0) {
            int trap = 4 / 0;
        }
    }

    /*
     * Execute ISO select file command. On successful completion this function
     * returns FCI record to the caller.
     */
    @Override
    public byte[] isoSelectFile(boolean en7816_4, byte fileOption,
            boolean returnFileCtrlInfo, byte fileIdentifier[]) {
        int step = flowState + 51;
        flowCounter = step % 128;
        byte[] data = null;
        data = super.isoSelectFile(en7816_4, fileOption, returnFileCtrlInfo,
                fileIdentifier);
        if (step % 2 != 0) {
            int trap = 8 / 0;
        }

        // With no data returned, the file type and authentication state stay as they were.
        if (null == data) {
            // no response data, thus retaining the current session
            return data;
        }
        updateSelectedFileTypeAndAuthStatus(fileOption);
        int nextStep = flowState + 37;
        flowCounter = nextStep % 128;

        return data;
    }

    /*
     * Execute ISO select file command with the given selection control.
     */
    @Override
    public void isoSelectFile(byte[] fileIdentifier, byte selCtrl) {
        int step = flowState + 115;
        flowCounter = step % 128;
        super.isoSelectFile(fileIdentifier, selCtrl);
        updateSelectedFileTypeAndAuthStatus(selCtrl);
        int nextStep = flowState + 61;
        flowCounter = nextStep % 128;
        if (nextStep % 2 != 0) {
            ((DESFireEV2) null).superHashCode();
        }
    }

    /**
     * Moves the selected level down one step, MF to DF and DF to EF; EF stays EF. Then it decides
     * whether authentication survives. selCtrl 0x02 always keeps it, and selCtrl 0 keeps it when
     * the new level is EF. Every other case clears it.
     */
    @Override
    void updateSelectedFileTypeAndAuthStatus(byte selCtrl) {
        int step = flowState + 21;
        flowCounter = step % 128;
        // Update File type
        if (step % 2 != 0) {
            int fileTypeOrdinal = mSelectedIsoFileType.ordinal();
            int trap = 92 / 0;
        }
        switch (mSelectedIsoFileType) {
        case MF:
            mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.DF;
            break;
        case DF:
            mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.EF;
            break;
        default:
            break;
        }

        // Reset authentication status
        if (selCtrl != 0x02) {
            int nextStep = flowState + 75;
            flowCounter = nextStep % 128;
            {
                // This test uses the level after it has been advanced above.
                boolean flag = (selCtrl == 0);
                if (true == flag && mSelectedIsoFileType == DESFireConstants.SELECTED_ISO_FILE_TYPE.EF) {
                    // When selecting EF, dont reset auth
                } else {
                    mIsEv2Authenticated = false;
                    // Initially set to default auth type
                    mCurrentAuth = IDESFireEV1.AuthType.Native;
                    // Reset authentication status
                    mIsAuthenticated = false;
                }
            }

        }
    }

    /*
     * Helper function to read from a binary file using ISO specific APDU
     */
    @Override
    public byte[] isoReadBinary(int offset, int length) {
        int step = flowState + 83;
        flowCounter = step % 128;
        if (step % 2 != 0) {
            ((DESFireEV2) null).superHashCode();
        }
        // ISO file access is refused during an EV2 session. The check runs before super, so no
        // APDU is sent.
        if (this.mIsEv2Authenticated) {
            throw new UsageException(decodeString(60, '\u7919', 3286).intern());
        }
        byte[] data = super.isoReadBinary(offset, length);
        int nextStep = flowState + 59;
        flowCounter = nextStep % 128;
        return data;
    }

    /*
     * Helper function to read from a binary file using ISO specific APDU
     */
    @Override
    public byte[] isoReadBinary(byte[] fileID, int offset, int length) {
        int step = flowCounter + 43;
        flowState = step % 128;
        if (step % 2 == 0) {
            int trap = 73 / 0;
        }
        if (this.mIsEv2Authenticated) {
            throw new UsageException(decodeString(60, '\u7919', 3286).intern());
        }
        byte[] data = super.isoReadBinary(fileID, offset, length);
        int nextStep = flowState + 111;
        flowCounter = nextStep % 128;
        if (nextStep % 2 != 0) {
            int trap = 62 / 0;
        }
        return data;
    }

    /*
     * Helper function to write a binary file using ISO specific APDU.
     * 'fileID' determines the file and 'offset' the offset in
     * this file to the valid data.
     */
    @Override
    public void isoUpdateBinary(byte[] fileID, int offset, byte[] data) {
        int step = flowState + 61;
        flowCounter = step % 128;
        if (step % 2 != 0) {
            int trap = 81 / 0;
        }
        if (this.mIsEv2Authenticated) {
            throw new UsageException(decodeString(60, '\u7919', 3286).intern());
        }
        super.isoUpdateBinary(fileID, offset, data);
        int nextStep = flowCounter + 95;
        flowState = nextStep % 128;
    }

    /*
     * Helper function to read records using ISO specific APDU.
     */
    @Override
    public byte[] isoReadRecords(byte fileID, byte recordNo, int noOfRecords) {
        int step = flowState + 109;
        flowCounter = step % 128;
        if (this.mIsEv2Authenticated) {
            throw new UsageException(decodeString(60, '\u7919', 3286).intern());
        }
        byte[] data = super.isoReadRecords(fileID, recordNo, noOfRecords);
        int nextStep = flowState + 117;
        flowCounter = nextStep % 128;
        return data;
    }

    /*
     * Helper function to append to a record under a record file using ISO specific APDU.
     */

    @Override
    public void isoAppendRecord(byte fileID, byte recordNo, byte[] data) {
        int step = flowState + 37;
        flowCounter = step % 128;
        if (this.mIsEv2Authenticated) {
            throw new UsageException(decodeString(60, '\u7919', 3286).intern());
        }
        super.isoAppendRecord(fileID, recordNo, data);
        int nextStep = flowState + 13;
        flowCounter = nextStep % 128;
        if (nextStep % 2 != 0) {
            int trap = 67 / 0;
        }
    }

    /*
     * Resets the current authentication state
     */

    void resetAuthentication() {
        // Returns everything to the state before any authentication: no application selected, key
        // 0, no IVs, counter 0, no transaction identifier. The command set also goes back to
        // Native, so ISO-only calls need the ISO command set restored first.
        int step = flowCounter + 17;
        flowState = step % 128;
        mSelectedApplication = 0;
        mSelectedApplication2 = 0;
        // Reset current authentication flags
        iSAI = 0;
        mCurrentAuth = IDESFireEV1.AuthType.Native;
        mCurrentKeyNo = 0;
        mIV = null;
        mIsAuthenticated = false;
        mCmdSet = IDESFireEV1.CommandSet.Native;
        mIsEv2Authenticated = false;
        mCommandCounter = 0;
        mTranscationIdentifier = null;
        mCmdIV = null;
        mRspIV = null;
        int nextStep = flowState + 107;
        flowCounter = nextStep % 128;
        if (nextStep % 2 != 0) {
            int trap = 2 / 0;
        }
    }

    /*
     * This is public API for asymmetric originality check
     */
    @Override
    public boolean doAsymmetricOriginalityCheck(byte[] signatureVerifKey) {
        int step = flowCounter + 3;
        flowState = step % 128;
        modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(),
                decodeString(21, '\0', 3346).intern());
        // The first argument is passed through to the verifier as the card UID.
        boolean verificationStatus = originalityCheck(decodeString(114, '\u3863', 3367).intern(), signatureVerifKey);
        int nextStep = flowState + 15;
        flowCounter = nextStep % 128;
        return verificationStatus;
    }

    /*
     * This is common API for orginality check to perform originality check
     * based on given signature and verification key.
     */
    boolean originalityCheck(String cardUID, byte[] signatureVerifKey) {
        // Reads the signature from the card on every call and verifies it with ECDSA on secp224;
        // the outcome is logged.
        int step = flowCounter + 85;
        flowState = step % 128;
        boolean verificationStatus = true;
        String status = null;

        if (step % 2 == 0) {
            byte[] signatureVerifArr = readSignature();
            if (!modulesObj.getCrypto().getECDSASecp224CryptoGram()
                    .verifySignature(cardUID, signatureVerifArr, signatureVerifKey)) {
                status = decodeString(54, '\ub36d', 3528).intern();
            } else {
                status = decodeString(47, '\0', 3481).intern();
            }
        } else {
            byte[] signatureVerifArr = readSignature();
            if (!modulesObj.getCrypto().getECDSASecp224CryptoGram()
                    .verifySignature(cardUID, signatureVerifArr, signatureVerifKey)) {
                verificationStatus = false;
                status = decodeString(54, '\ub36d', 3528).intern();
            } else {
                status = decodeString(47, '\0', 3481).intern();
            }
        }
        modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,
                decodeString(10, '\uef6b', 69).intern(), decodeString(27, '\0', 3582).intern() + status);
        int nextStep = flowState + 71;
        flowCounter = nextStep % 128;
        if (nextStep % 2 != 0) {
            ((DESFireEV2) null).superHashCode();
        }
        return verificationStatus;
    }

    /**
     * Runs a proximity check with 1 to 8 dummy rounds; zero, negative or more than 8 throws before
     * any exchange. A null key is accepted only when a session is authenticated with a type other
     * than Native or ISO. Native or ISO sessions always need a key.
     */
    @Override
    public void proximityCheck(IKeyData key, int dummyBytes) {
        if (dummyBytes > 0) {
            int counter = flowCounter;
            int step = counter + 73;
            flowState = step % 128;
            if (dummyBytes <= 8) {
                // Without a key, an existing authentication is the only thing the check can rely
                // on, so an unauthenticated call stops here.
                if (key == null) {
                    counter += 109;
                    flowState = counter % 128;
                    if (counter % 2 == 0) {
                        int trap = ((Object[]) null).length;
                    }
                    if (!this.mIsAuthenticated) {
                        throw new UsageException(decodeString(140, '\u7714', 3675).intern());
                    }
                }
                if (this.mCurrentAuth != IDESFireEV1.AuthType.Native) {
                    int authStep = flowState + 93;
                    flowCounter = authStep % 128;
                    if (authStep % 2 != 0) {
                        int trap = ((Object[]) null).length;
                    }
                    if (this.mCurrentAuth != IDESFireEV1.AuthType.ISO) {
                        this.prepareProximityCheck();
                        this.proximityCheck(dummyBytes);
                        this.verifyPC(key);
                        return;
                    }
                }
                if (key == null) {
                    throw new UsageException(decodeString(89, '\0', 3815).intern());
                }
                this.prepareProximityCheck();
                this.proximityCheck(dummyBytes);
                this.verifyPC(key);
                return;
            }
        }
        throw new UsageException(decodeString(66, '\0', 3609).intern());
    }
    
    /**
     * Starts the proximity check with command 0xF0 and takes the option and published response
     * time bytes from the reply. PPS1 is taken too when the reply carries it.
     */
    private void prepareProximityCheck() {
        DESFireCommand commandObj = new DESFireCommand((byte) 0xF0, IDESFireEV1.CommunicationType.Plain,
                mCmdSet);
        DESFireResponse responseObj = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, mCmdSet);
        transceive(commandObj, responseObj);
        invalidPCResponse(responseObj.getData(), (byte)0xF0, responseObj.mSW1, responseObj.mSW2);
        byte[] response = responseObj.getData();
        switch(mCmdSet) {
        case Native:
            optionAndPubRespTime = Arrays.copyOfRange(response, 1, 4);	
            if(response.length > 4) {
                int counter = flowCounter;
                int step = counter + 27;
                flowState = step % 128;
                if (step % 2 != 0) {
                    pps1 = response[5];
                    isPPS1Present = true;
                } else {
                    pps1 = response[4];
                    isPPS1Present = false;
                }
                counter += 119;
                flowState = counter % 128;
            }
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,
                    decodeString(10, '\uef6b', 69).intern(), decodeString(40, '\u5049', 3904).intern());
            // falls through
        case ISO:
            // Keeps the first three reply bytes; a fourth byte, when present, is PPS1. A reply
            // shorter than three bytes is padded with zeros by copyOfRange rather than rejected
            // here.
            optionAndPubRespTime = Arrays.copyOfRange(response, 0, 3);
            if(response.length > 3) {
                pps1 = response[3];
                isPPS1Present = true;
            }
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, 
                    decodeString(10, '\uef6b', 69).intern(), decodeString(40, '\u5049', 3904).intern());
            break;
        default:
            break;
        }
    }
    
    /**
     * Sends the random challenge in dummyBytes rounds of command 0xF2 and builds chalRespBuffer
     * from what each round sends and receives. With 8 random bytes and dummyBytes = 3, the rounds
     * carry 2, 2 and then the remaining 4 bytes. Integer division leaves the remainder to the last
     * round.
     */
    private void proximityCheck(int dummyBytes) {
        int step = flowCounter + 113;
        flowState = step % 128;
        byte[] randomNum;
        int bytesHandled;
        int counter;
        byte[] data, header = null;
        DESFireResponse responseObj = null;
        DESFireCommand commandObj = null;
        if (step % 2 != 0) {
            randomNum = mCrypto.generateRandom(8);
            bytesHandled = 8 / dummyBytes;
            chalRespBuffer = null;
            counter = 1;
        } else {
            randomNum = mCrypto.generateRandom(88);
            bytesHandled = 54 << dummyBytes;
            chalRespBuffer = null;
            counter = 0;
        }
            
        while (counter <= dummyBytes) {
            int loopStep = flowState + 79;
            flowCounter = loopStep % 128;
            if (loopStep % 2 != 0) {
                ((DESFireEV2) null).superHashCode();
            }
            // The final round sends whatever is left, so every random byte is sent exactly once,
            // even when 8 does not divide evenly.
            if (counter == dummyBytes) {
                // Last round sends all remaining random bytes
                header = mUtility.append(new byte[][] {mUtility.intToBytes(randomNum.length, 1)});
                data = mUtility.append(new byte[][] {header, randomNum});
                commandObj = new DESFireCommand((byte) 0xF2, null, data, IDESFireEV1.CommunicationType.Plain,
                        mCmdSet);
                responseObj = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, mCmdSet);
                transceive(commandObj, responseObj);
                invalidPCResponse(responseObj.getData(), (byte)0xF2, responseObj.mSW1, responseObj.mSW2);
                chalRespBuffer = mUtility.append(new byte[][] {chalRespBuffer,
                        Arrays.copyOfRange(responseObj.getData(), 0, randomNum.length)});
                chalRespBuffer = mUtility.append(new byte[][] {chalRespBuffer, randomNum});
                return;
            }
            header = mUtility.append(new byte[][] {mUtility.intToBytes(bytesHandled, 1)});
            data = mUtility.append(new byte[][] {header, Arrays.copyOfRange(randomNum, 0, bytesHandled)});
            commandObj = new DESFireCommand((byte) 0xF2, null, data, IDESFireEV1.CommunicationType.Plain,
                    mCmdSet);
            responseObj = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, mCmdSet);
            transceive(commandObj, responseObj);
            // In each round the card's reply bytes go into the buffer first and the sent random
            // bytes second. Later verification depends on this order.
            chalRespBuffer = mUtility.append(new byte[][] {chalRespBuffer,
                    Arrays.copyOfRange(responseObj.getData(), 0, bytesHandled)});
            chalRespBuffer = mUtility.append(new byte[][] {chalRespBuffer,
                    Arrays.copyOfRange(randomNum, 0, bytesHandled)});
            invalidPCResponse(responseObj.getData(), (byte)0xF2, responseObj.mSW1, responseObj.mSW2);
            // Drops the bytes just sent so the next round starts at the first unsent random byte.
            randomNum = Arrays.copyOfRange(randomNum, bytesHandled, randomNum.length);
            counter++;
        }
    }

}
