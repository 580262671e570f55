package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

/**
 * This class helps for all communication with a DESFire EV1 card.
 */
class DESFireEV1 implements IDESFireEV1 {

    /***********************************************************************************************
     *                  Variables
     ***********************************************************************************************/

    /* Internal counters shared by the parts of this class */
    private static int flowCounter;
    private static int apduExchange = 1;

    final CustomModules modulesObj;
    final IUtility mUtility;
    DESFireConstants.SELECTED_ISO_FILE_TYPE	mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.MF;
    CardType                mType = CardType.UnknownCard;

    /* Variables to store current state */
    int                    	mSelectedApplication = -1;	//Application ID for all post application commands
    AuthType                mCurrentAuth = AuthType.Native;
    boolean                 mIsAuthenticated = false;
    /**
     * Method processes Read Records command for Desfire EV1 card and returns data read from card.
     * <br><br>
     * Set the expected response length to read the data
     *
     */
    @Override
    public byte[] readRecords(int fileNo, int startingRecordNo, int numberOfRecords, int recordSize, CommunicationType commSett, int expectedDataLength){
        if((fileNo & 0x7F) > 0x1F  ){
            throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
        }
        if(startingRecordNo < 0){
            throw new UsageException(decodeString(29, '\uadba', 6703).intern());
        }
        if(numberOfRecords < 0){
            throw new UsageException(decodeString(29, '\uadba', 6703).intern());
        }
        /**
         * Format to send ReadRecord
         * Field  | Length
         * FileNo | 1 byte
         * first record no | 3 bytes
         * number of records | 3 bytes
         */

        try {
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(33, '\u5f51', 6732).intern() + fileNo + decodeString(16, '\0', 6765).intern() +
                    startingRecordNo + decodeString(14, '\u6975', 6781).intern() +
                    numberOfRecords + decodeString(13, '\0', 6795).intern() +
                    recordSize + decodeString(20, '\0', 4993).intern() +
                    commSett.name() + decodeString(12, '\0', 6808).intern() +
                    expectedDataLength);

            /* Prepare apdu command */
            DESFireCommand command = new DESFireCommand(getProperFrameCommand((byte) 0xBB),
                    CustomModules.getUtility().append(new byte[][]{
                    (new byte[]{ (byte) fileNo }),
                    mUtility.intToBytes(startingRecordNo, 3),
                    mUtility.intToBytes(numberOfRecords, 3) }),
                    getCommunicationTypeForReadDataAndRecordsCommands(commSett), getCommandSet());

            //Add check for all special case
            if((startingRecordNo == 0) && (numberOfRecords == 0)){
                command.setExpectedDataLength(expectedDataLength);
            }
            else if (numberOfRecords == 0) {
                command.setExpectedDataLength(expectedDataLength - (startingRecordNo * recordSize));
            }
            else{
                command.setExpectedDataLength(numberOfRecords*recordSize);
            }
            DESFireResponse response = new DESFireResponse(commSett,getCommandSet());
            if((startingRecordNo == 0) && (numberOfRecords == 0)){
                response.setExpectedDataLength(expectedDataLength);
                response.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
            }
            else if(numberOfRecords == 0) {
                response.setExpectedDataLength(expectedDataLength - (startingRecordNo * recordSize));
                response.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
            }
            else{
                response.setExpectedDataLength(numberOfRecords * recordSize);
            }

            transceive(command,response);
            response.invalidResponse();
            byte[] data = response.getData();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(20, '\u6652', 6820).intern() + mUtility.byteToHexString(data));

            return data;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /**
     * Returns the communication type used for the Read Data and Read Records commands.
     * @param commSett current configured comm. settings
     * @return always plain communication.
     */
    IDESFireEV1.CommunicationType getCommunicationTypeForReadDataAndRecordsCommands(IDESFireEV1.CommunicationType commSett) {
        return IDESFireEV1.CommunicationType.Plain;
    }

    /**
     * Method processes Read Records command for Desfire EV1 card and returns data read from card.
     *
     */
    @Override
    public byte[] readRecords(int fileNumber, int startingRecordNumber, int numberOfRecords){
        DESFireFile.RecordFileSettings fileSett;
        if (mType == CardType.DESFireEV1) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(68, '\0', 6840).intern());
        } else if (mType == CardType.DESFireEV2) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(68, '\u49fe', 6908).intern());
        }
        try {
            // Get file settings
            DESFireFile.FileSettings curFileSett = getFileSettings(fileNumber);

            if(curFileSett == null){
                throw new UsageException(decodeString(29, '\u78e6', 4059).intern());
            }

            if(curFileSett.type != DESFireFile.FileType.RecordCyclic &&
                    curFileSett.type != DESFireFile.FileType.RecordLinear   ){
                throw new UsageException(decodeString(45, '\uda09', 6976).intern());
            }

            fileSett = (DESFireFile.RecordFileSettings) curFileSett;

            IDESFireEV1.CommunicationType	commSett = getCorrectCommunicationSettingsApplied(curFileSett, (byte)0xBB);
            return readRecords(fileNumber,startingRecordNumber,numberOfRecords, fileSett.recordSize,commSett, fileSett.currentNumberOfRecords * fileSett.recordSize);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /**
     * Method processes Clear Record File command for Desfire EV1 card
     *
     */
    @Override
    public void clearRecordFile(int fileNumber){

        try {
            // Get file settings
            DESFireFile.FileSettings curFileSett = getFileSettings(fileNumber);

            if(curFileSett == null){
                throw new UsageException(decodeString(29, '\u78e6', 4059).intern());
            }

            if(curFileSett.type != DESFireFile.FileType.RecordCyclic &&
                    curFileSett.type != DESFireFile.FileType.RecordLinear   ){
                throw new UsageException(decodeString(45, '\0', 6658).intern());
            }

            IDESFireEV1.CommunicationType	commSett = getCorrectCommunicationSettingsApplied(curFileSett, (byte)0xEB);
            clearRecordFile(fileNumber, commSett);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /**
     * Method processes Clear Record File command for Desfire EV1 card with the given communication type
     *
     */
    @Override
    public void clearRecordFile(int fileNumber, CommunicationType commSett){
        try {
            if((fileNumber & 0x7F) > 0x1F){
                throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
            }

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(37, '\0', 7021).intern() + fileNumber +
                    decodeString(20, '\0', 4993).intern() + commSett.name());

            DESFireCommand command = new DESFireCommand((byte) 0xEB, new byte[]{ (byte) fileNumber },
                    getCommunicationTypeForReadDataAndRecordsCommands(commSett), getCommandSet());

            DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());

            transceive(command, response);
            response.invalidResponse();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(31, '\u1efc', 7058).intern());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /*******************************	Transaction Management	*************************************/

    /**
     * Method processes CommitTransaction command for Desfire EV1 card
     *
     */
    @Override
    public void commitTransaction(){

        if(this.mType == CardType.DESFireEV1) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(74, '\0', 7089).intern());
        }

        try {
            DESFireCommand command = new DESFireCommand((byte)0xC7,
                    IDESFireEV1.CommunicationType.Plain, getCommandSet());

            DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain,getCommandSet());

            transceive(command,response);
            response.invalidResponse();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(33, '\0', 7163).intern());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /**
     * Method processes AbortTransaction command for Desfire EV1 card
     *
     */
    @Override
    public void abortTransaction(){
        try {
            DESFireCommand command = new DESFireCommand((byte) 0xA7,
                    IDESFireEV1.CommunicationType.Plain, getCommandSet());

            DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());

            transceive(command, response);
            response.invalidResponse();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(32, '\0', 7196).intern());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /**********************************File handling : Start***********************************/

    /** This command enables to select an Elementary File directly by providing the FID.
     *
     */
    @Override
    public void isoSelectFileEFunderDF(byte[] mFileId)
    {
        final String TAG = decodeString(10, '\u0205', 78).intern();

        try {
            if(getCommandSet() != IDESFireEV1.CommandSet.ISO){
                throw new UsageException(decodeString(34, '\0', 7228).intern());
            }

            if(mFileId == null){
                throw new UsageException(decodeString(36, '\u73f6', 7262).intern());
            }

			/*
			INS = A4
			P1 = Select Mode = 00
			P2 = 0C
			Lc = Length of file ID
			Data = File ID (byte order reversed)
			 */

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(43, '\0', 7298).intern()
                    + mUtility.byteToHexString(mFileId));
            byte[] command = new byte[5];
            command[1] = (byte) 0xA4;
            command[3] = (byte) 0x0C;

            if(mFileId.length != 0){
                command[4] = (byte) mFileId.length;
            }
            byte[] sendBuffer = mUtility.append(new byte[][] { command, mUtility.reverseBytes(mFileId) });

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,TAG,decodeString(17, '\ud1cb', 7341).intern() + mUtility.byteToHexString(mUtility.reverseBytes(mFileId)));
            /*finally sending the command to the card*/

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, mUtility.byteToHexString(sendBuffer));

            byte[] response = modulesObj.getTransceive().apduExchange(sendBuffer);
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, mUtility.byteToHexString(response));
            DESFireUtil.invalidResponseISO(response);

            mSelectedApplication = -1;
            mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.EF;

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(38, '\uafac', 7358).intern());

        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }
    /**
     * This command enables to select the Master File.
     *
     */
    @Override
    public void isoSelectMasterFile()
    {
        final String TAG = decodeString(10, '\u0205', 78).intern();

        try {
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(44, '\0', 7396).intern()
                    + mUtility.byteToHexString(new byte[] {}));
            /*
			 * Finally sending the command to the card
			 */
            byte[] response = modulesObj.getTransceive().apduExchange(new byte[] {});

            DESFireUtil.invalidResponseISO(response);
            mSelectedApplication = 0;
            mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.MF;
            mCurrentAuth = AuthType.Native;
            mIsAuthenticated = false;

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(35, '\ue902', 7440).intern());

        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /**
     * This command enables to select any file
     *
     */
    @Override
    public void isoSelectFile(byte[] fileId, byte selectMode){
        final String TAG = decodeString(10, '\u0205', 78).intern();

        /* input precondition check */
        try {
            if (getCommandSet() != IDESFireEV1.CommandSet.ISO) {
                throw new UsageException(decodeString(34, '\0', 7228).intern());
            }

            if (fileId == null) {
                throw new UsageException(decodeString(32, '\u4b7a', 7475).intern());
            }

			/*
			INS = A4
			P1 = Select Mode
			P2 = 0C
			Lc = Length of file ID
			Data = File ID (byte order reversed unless select mode is 04)
			 */
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(33, '\0', 7507).intern()
                    + mUtility.byteToHexString(fileId)+ decodeString(19, '\0', 7540).intern()
                    + selectMode);
            byte[] command = new byte[] {0x00, (byte) 0xA4, selectMode, 0x0C, (byte) fileId.length};

            byte[] selFileId = fileId;
            if(selectMode != 0x04) {
                selFileId = mUtility.reverseBytes(fileId);
            }

            byte[] sendBuffer = mUtility.append(new byte[][] { command, selFileId });
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                    decodeString(17, '\ud1cb', 7341).intern() + mUtility.byteToHexString(mUtility.reverseBytes(fileId)));
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, mUtility.byteToHexString(sendBuffer));

            byte[] response = modulesObj.getTransceive().apduExchange(sendBuffer);
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, mUtility.byteToHexString(response));
            DESFireUtil.invalidResponseISO(response);
            if (response.length >= 2) {
                updateSelectedFileTypeAndAuthStatus(selectMode);
            }

            mSelectedApplication = -1;
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(29, '\u466f', 7559).intern());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

}
