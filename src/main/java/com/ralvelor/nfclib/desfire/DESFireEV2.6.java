package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 *
 * <p>The class <code>DESFireEV2</code> implements {@link IDESFireEV2}.<br>This class is
 * designed to provide the functions capable of being performed on NXP Desfire EV2 Cards.</p>
 */
class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {

    private static char[] encodedChars;
    // Running counters updated along the control flow; on some parities a branch
    // deliberately dereferences null and throws a NullPointerException.
    private static int branchCounter;
    private static int branchSeed;
    boolean mIsEv2Authenticated = false;
    protected int iSAI = 0;
    private int mSelectedApplication2 = 0;

    @Override
    public final void selectApplication(int appId1, int appId2) {

        if (appId1 > 0xffffff) {
            throw new UsageException(decodeString(40, '\u2ca8', 2801)
                    .intern());
        }
        int step = branchCounter + 87;
        branchSeed = step % 128;
        if (step % 2 == 0) {
            ((DESFireEV2) null).superHashCode();
        }
        if (appId2 > 0xffffff) {
            throw new UsageException(decodeString(40, '\u2ca8', 2801)
                    .intern());
        }

        try {
            DESFireCommand cmd = new DESFireCommand(
                    (byte) 0x5A, // Select Application
                    mUtility.intToBytes(appId1, 3),
                    mUtility.intToBytes(appId2, 3),
                    IDESFireEV1.CommunicationType.Plain,
                    mCmdSet);

            DESFireResponse response = new DESFireResponse(
                    IDESFireEV1.CommunicationType.Plain,
                    mCmdSet);

            // response is of 2 bytes only, just the status verification is sufficient here
            transceive(cmd, response);
            DESFireUtil.invalidResponseISO(response.getSW1SW2()); ////verifying the response status for further action

            mSelectedApplication = appId1; ////update selected applicationid
            mSelectedApplication2 = appId2;
            mIsEv2Authenticated = false;
            mIsAuthenticated = false;

            if (mSelectedApplication == 0) {
                step = branchSeed + 47;
                branchCounter = step % 128;
                if (step % 2 != 0) {
                    int length = ((Object[]) null).length;
                }
                mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.MF;
            } else {
                step = branchCounter + 7;
                branchSeed = step % 128;
                mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.DF;
            }

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(),
                    decodeString(34, '\u0000', 2841)
                            .intern());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(39, '\u773e', 572)
                    .intern());
        }
    }

    @Override
    public final boolean activateSecondaryApplication() {
        if (mSelectedApplication2 != 0) {
            int step = branchSeed + 13;
            branchCounter = step % 128;
            iSAI = 1;
            return true;
        }else {
            int step = branchCounter + 17;
            branchSeed = step % 128;
            return false;
        }
    }

    @Override
    public boolean deActivateSecondaryApplication() {
        if (mSelectedApplication2 != 0) {
            int counter = branchCounter;
            int step = counter + 111;
            branchSeed = step % 128;
            iSAI = 0;
            step = counter + 99;
            branchSeed = step % 128;
            if (step % 2 == 0) {
                ((DESFireEV2) null).superHashCode();
            }
            return true;
        }else {
            return false;
        }
    }

    @Override
    public byte[] readData(int fileId, int offset, int length) {
        int step = branchSeed + 21;
        branchCounter = step % 128;

        int cmdFileId = fileId;

        if (mSelectedApplication != 0) {
            step = branchSeed + 45;
            branchCounter = step % 128;
            if (iSAI == 1) {
                cmdFileId = (byte) (fileId | 0x80);
            }
        }

        byte[] data = super.readData(cmdFileId, offset, length);
        step = branchCounter + 91;
        branchSeed = step % 128;
        if (step % 2 == 0) {
            ((DESFireEV2) null).superHashCode();
        }
        return data;
    }

    @Override
    public byte[] readData(int fileId, int offset, int length,
                           IDESFireEV1.CommunicationType secureMessaging,
                           int maxNumOfBytesExpected) {
        int step = branchSeed + 77;
        branchCounter = step % 128;

        int cmdFileId = fileId;
        if (mSelectedApplication != 0) {
            int counter = branchCounter;
            step = counter + 91;
            branchSeed = step % 128;
            if (iSAI == 1) {
                cmdFileId = (byte) (fileId | 0x80);
                counter += 7;
                branchSeed = counter % 128;
            }
        }

        byte[] data = super.readData(cmdFileId, offset, length,
                secureMessaging,
                maxNumOfBytesExpected);
        step = branchCounter + 75;
        branchSeed = step % 128;
        if (step % 2 == 0) {
            int nullLength = ((Object[]) null).length;
        }
        return data;
    }

    @Override
    public void writeData(int fileId, int offset, byte[] data) {

        int cmdFileId = fileId;

        if (mSelectedApplication != 0) {
            int counter = branchCounter;
            int step = counter + 25;
            branchSeed = step % 128;
            if (iSAI == 1) {
                cmdFileId = (byte) (fileId | 0x80);
                counter += 21;
                branchSeed = counter % 128;
            }
        }

        super.writeData(cmdFileId, offset, data);
        int step = branchCounter + 63;
        branchSeed = step % 128;
    }

    @Override
    public void writeData(int fileId, int offset, byte[] data, IDESFireEV1.CommunicationType secureMessaging) {
        int step = branchSeed + 123;
        branchCounter = step % 128;

        int cmdFileId = fileId;

        if (mSelectedApplication != 0) {
            step = branchSeed + 27;
            branchCounter = step % 128;
            if (step % 2 != 0 ? iSAI == 0 : iSAI == 1) {
                cmdFileId = (byte) (fileId | 0x80);
            }
        }

        super.writeData(cmdFileId, offset, data, secureMessaging);
        step = branchSeed + 29;
        branchCounter = step % 128;
    }

    @Override
    public int getValue(int fileId) {

        int cmdFileId = fileId;

        if (mSelectedApplication != 0) {
            int step = branchCounter + 71;
            int seed = step % 128;
            branchSeed = seed;
            if (iSAI == 1) {
                cmdFileId = (byte) (fileId | 0x80);
                seed += 119;
                branchCounter = seed % 128;
            }
        }

        return super.getValue(cmdFileId);
    }

    @Override
    public int getValue(int fileId, IDESFireEV1.CommunicationType secureMessaging) {
        int step = branchCounter + 97;
        branchSeed = step % 128;

        if (mType == CardType.DESFireEV2) {
            step = branchSeed + 69;
            branchCounter = step % 128;
            AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\u0000', 2875).intern());
        }

        // Restrict to file id 0 to 31 only.
        int maskedFileId = fileId & 0x7f;

        try {
            if (maskedFileId > 31) {
                throw new UsageException(decodeString(63, '\u0000', 2940).intern());
            }

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(),
                    decodeString(30, '\u92ad', 3003).intern() + fileId
                    + decodeString(20, '\u206b', 3033).intern() + secureMessaging.name());

            DESFireCommand cmd = new DESFireCommand((byte) 0x6C, // Get Value
                    new byte[]{(byte) fileId},
                    IDESFireEV1.CommunicationType.Plain, getCommandSet());
            DESFireResponse response = new DESFireResponse(secureMessaging, getCommandSet());
            response.setExpectedDataLength(4); ////expected response length for further verifications

            transceive(cmd, response);
            response.invalidResponse(); ////verifying the response status

            int value = mUtility.bytesToInt(response.getData());
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(),
                    decodeString(17, '\u0000', 3053).intern() + value);

            return value;

        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\u0000', 633)
                    .intern());
        }
    }

    @Override
    public void commitTransaction() {

        if (mType == CardType.DESFireEV2) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(74, '\uf38c', 3070).intern());
        }
        try {
            DESFireCommand cmd = new DESFireCommand((byte) 0xC7, // Commit Transaction
                    mIsEv2Authenticated ? IDESFireEV1.CommunicationType.MACed : IDESFireEV1.CommunicationType.Plain,
                    getCommandSet());
            DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());
            transceive(cmd, response);
            response.invalidResponse();////verifying the response status

            modulesObj.getLogger().log(
                    ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(), decodeString(33, '\u7f12', 3144)
                            .intern());

        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\u0000', 633)
                    .intern());
        }
    }

    @Override
    public void credit(int fileId, int value) {

        int cmdFileId = fileId;
        if (mSelectedApplication != 0) {
            int step = branchCounter + 45;
            int seed = step % 128;
            branchSeed = seed;
            if (iSAI == 1) {
                seed += 69;
                branchCounter = seed % 128;
                cmdFileId = (byte) (fileId | 0x80);
            }
        }

        super.credit(cmdFileId, value);
        int step = branchCounter + 97;
        branchSeed = step % 128;
    }

    @Override
    public void credit(int fileIdPara, int value,
                       IDESFireEV1.CommunicationType secureMessaging) {
        int step = branchSeed + 41;
        branchCounter = step % 128;

        int cmdFileId = fileIdPara;
        if (mSelectedApplication != 0 && iSAI == 1) {
            cmdFileId = (byte) (fileIdPara | 0x80);
        }

        super.credit(cmdFileId, value, secureMessaging);
        step = branchSeed + 35;
        branchCounter = step % 128;
        if (step % 2 != 0) {
            int nullLength = ((Object[]) null).length;
        }
    }

    @Override
    public void debit(int fileId, int value) {
        int step = branchCounter + 21;
        branchSeed = step % 128;
        if (step % 2 == 0) {
            ((DESFireEV2) null).superHashCode();
        }
        if ((mSelectedApplication == 0)) {
            super.debit(fileId, value);
            return;
        }
        int seed = branchSeed;
        step = seed + 79;
        branchCounter = step % 128;
        int cmdFileId = fileId;
        if ((iSAI == 1)) {
            cmdFileId = (byte) (fileId | 0x80);
            seed += 51;
            branchCounter = seed % 128;
        }
        super.debit(cmdFileId, value);
    }

    @Override
    public void debit(int fileIdPara, int value,
                      IDESFireEV1.CommunicationType secureMessaging) {
        int step = branchSeed + 25;
        branchCounter = step % 128;

        int cmdFileId = fileIdPara;
        if (mSelectedApplication != 0) {
            step = branchCounter + 107;
            branchSeed = step % 128;
            if (step % 2 != 0 ? iSAI == 1 : iSAI == 0) {
                cmdFileId = (byte) (fileIdPara | 0x80);
            }
        }

        super.debit(cmdFileId, value, secureMessaging);
        step = branchCounter + 103;
        branchSeed = step % 128;
    }

    @Override
    public void limitedCredit(int fileIdPara, int value) {

        int cmdFileId = fileIdPara;

        if (mSelectedApplication != 0) {
            int step = branchCounter + 1;
            branchSeed = step % 128;
            if (iSAI == 1) {
                cmdFileId = (byte) (fileIdPara | 0x80);
            }
        }

        super.limitedCredit(cmdFileId, value);
        int step = branchCounter + 115;
        branchSeed = step % 128;
    }

    @Override
    public void limitedCredit(int fileIdPara, int value,
                              IDESFireEV1.CommunicationType secureMessaging) {
        int step = branchCounter + 25;
        branchSeed = step % 128;
        if (step % 2 == 0) {
            int nullLength = ((Object[]) null).length;
        }
        if ((mSelectedApplication == 0)) {
            super.limitedCredit(fileIdPara, value, secureMessaging);
            return;
        }
        int cmdFileId = fileIdPara;
        if ((iSAI == 1)) {
            cmdFileId = (byte) (fileIdPara | 0x80);
            step = branchSeed + 53;
            branchCounter = step % 128;
        }
        super.limitedCredit(cmdFileId, value, secureMessaging);
    }

    @Override
    public byte[] readRecords(int fileId, int recordNumber, int numRecords,
                              int recordSize, IDESFireEV1.CommunicationType secureMessaging,
                              int maxNumOfBytesExpected) {
        int step = branchSeed + 95;
        branchCounter = step % 128;

        int cmdFileId = fileId;

        if (mSelectedApplication != 0 && iSAI == 1) {
            cmdFileId = (byte) (fileId | 0x80);
            step = branchCounter + 55;
            branchSeed = step % 128;
        }

        return super.readRecords(cmdFileId, recordNumber, numRecords,
                recordSize, secureMessaging, maxNumOfBytesExpected);
    }

    /**
     *
     *  To derive Commmunication type based on Authentication.
     * @param secureMessaging Secure Messaging option.
     */
    @Override
    IDESFireEV1.CommunicationType getCommunicationTypeForReadDataAndRecordsCommands(IDESFireEV1.CommunicationType secureMessaging){
        int step = branchSeed + 95;
        branchCounter = step % 128;
        if (step % 2 != 0) {
            ((DESFireEV2) null).superHashCode();
        }
        if (!mIsEv2Authenticated) {
            return IDESFireEV1.CommunicationType.Plain;
        }
        step = branchCounter + 33;
        branchSeed = step % 128;
        if (step % 2 == 0) {
            int nullLength = ((Object[]) null).length;
        }
        return secureMessaging;
    }

    @Override
    public final byte[] readRecords(int fileId, int recordNumber, int numRecords) {
        int step = branchCounter + 21;
        branchSeed = step % 128;

        int cmdFileId = fileId;

        if (mSelectedApplication != 0) {
            step = branchCounter + 65;
            int seed = step % 128;
            branchSeed = seed;
            if (iSAI == 1) {
                seed += 3;
                int counter = seed % 128;
                branchCounter = counter;
                cmdFileId = (byte) (seed % 2 != 0 ? fileId | 0x6dbd : fileId | 0x80);
                counter += 113;
                branchSeed = counter % 128;
            }
        }

        byte[] data = super.readRecords(cmdFileId, recordNumber, numRecords);
        step = branchSeed + 17;
        branchCounter = step % 128;
        if (step % 2 != 0) {
            ((DESFireEV2) null).superHashCode();
        }
        return data;
    }

    @Override
    public void writeRecord(int fileId, int recordNumber, byte[] data,
                            IDESFireEV1.CommunicationType secureMessaging) {
        int step = branchSeed + 125;
        branchCounter = step % 128;

        int cmdFileId = fileId;

        if (mSelectedApplication != 0) {
            step = branchSeed + 81;
            branchCounter = step % 128;
            if (iSAI == 1) {
                cmdFileId = (byte) (fileId | 0x80);
            }
        }

        super.writeRecord(cmdFileId, recordNumber, data, secureMessaging);
    }

    @Override
    public final void writeRecord(int fileId, int recordNumber, byte[] data) {

        int cmdFileId = fileId;

        if (mSelectedApplication != 0) {
            int seed = branchSeed;
            int step = seed + 77;
            branchCounter = step % 128;
            if (step % 2 != 0 ? iSAI == 0 : iSAI == 1) {
                cmdFileId = (byte) (fileId | 0x80);
                seed += 29;
                branchCounter = seed % 128;
            }
        }

        super.writeRecord(cmdFileId, recordNumber, data);
    }

    @Override
    public final void clearRecordFile(int fileId) {

        int cmdFileId = fileId;

        if (mSelectedApplication != 0 && iSAI == 1) {
            int step = branchSeed + 107;
            branchCounter = step % 128;
            cmdFileId = (byte) (fileId | 0x80);
        }

        super.clearRecordFile(cmdFileId);
        int step = branchCounter + 55;
        branchSeed = step % 128;
    }

    @Override
    public void clearRecordFile(int fileId, IDESFireEV1.CommunicationType secureMessaging) {
        int step = branchSeed + 3;
        branchCounter = step % 128;
        if (step % 2 != 0) {
            ((DESFireEV2) null).superHashCode();
        }
        if ((mSelectedApplication == 0)) {
            super.clearRecordFile(fileId, secureMessaging);
            return;
        }
        int cmdFileId = fileId;
        if ((iSAI == 1)) {
            step = branchSeed + 85;
            branchCounter = step % 128;
            cmdFileId = (byte) (fileId | 0x80);
        }
        super.clearRecordFile(cmdFileId, secureMessaging);
    }

    @Override
    public byte[] commitAndGetTransactionMac() {
        DESFireCommand cmd = new DESFireCommand((byte) 0xC7, // Commit Transaction
                new byte[]{
                        1
                },
                IDESFireEV1.CommunicationType.Plain, mCmdSet);
        DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain,
                mCmdSet);
        transceive(cmd, response);
        response.invalidResponse(); ////verifying the response status
        byte[] data = response.getData();
        int step = branchSeed + 113;
        branchCounter = step % 128;
        return data;
    }
}
