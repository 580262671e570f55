package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.DESFireFile.DataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.FileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.FileType;
import com.ralvelor.nfclib.desfire.DESFireFile.RecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.ValueFileSettings;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;

/** 
 * Implements the DESFire EV1 public APIs specific to DESFire EV1 cards.
 */
class DESFireEV1 implements IDESFireEV1 {

    /**
     * Static, so its value is shared by every instance of this class.
     */
    private static int flowCounter;

    private static int apduExchange = 1;

    final CustomModules modulesObj;

    final IUtility mUtility;

	/**
	 * Reads the ISO file identifiers of the selected application and returns one int per
	 * identifier, in response order.
	 */
	@Override
	public int[] getISOFileIDs() {
		try {
            // Command 0x61 is sent with no parameters and with plain communication both ways.
            final DESFireCommand cmd = new DESFireCommand((byte) 0x61,
                    CommunicationType.Plain, getCommandSet());
            final DESFireResponse rsp = new DESFireResponse(CommunicationType.Plain, getCommandSet());
            this.transceive(cmd, rsp);
            // The status is checked before the payload is split, so an error response never
            // reaches the loop.
            rsp.invalidResponse();
            byte[] responseData = rsp.getData();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(22, '\ue2c3', 3082).intern() + mUtility.byteToHexString(responseData));
            // Each identifier takes two response bytes. A trailing odd byte is dropped: 5 bytes
            // give 2 IDs. An empty payload gives an empty array.
            int size = responseData.length/2;
            int[] fileIds = new int[size];
            for (int i = 0; i < size; i++) {
                fileIds[i] = mUtility.bytesToInt(Arrays.copyOfRange(responseData, i*2, i*2+2));
            }
            return fileIds;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
	}
	

    /**
    * Gets the file settings object for a file.
    * Please remember that File setting object can have differnt derived classes based on the file type.
    */
    @Override
    public FileSettings getFileSettings(final int fileNumber) {
        // The same tag is reused for every log line in this method.
        final String tag = decodeString(10, '\u0205', 78).intern();
        
        try {
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(37, '\u29eb', 3104).intern() + fileNumber);

            /* Get the 1st byte as fileId and convert it into the APDU. */
           
            final DESFireCommand cmd = new DESFireCommand((byte) 0xF5, new byte[] {(byte) fileNumber}, CommunicationType.Plain, getCommandSet());
            final DESFireResponse rsp = new DESFireResponse(CommunicationType.Plain, getCommandSet());
            transceive(cmd, rsp);
            final byte[] data = rsp.getData();
            rsp.invalidResponse();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(24, '\ubbd1', 3141).intern() + mUtility.byteToHexString(data));
            // Layout used below: data[0] is the file type, data[1] the communication setting, and
            // data[2..3] the access rights as four nibbles. Type-specific fields start at offset
            // 4. An empty payload fails here with a length error.
            switch (FileType.get(data[0])) {
            case DataStandard: {
                // The & 0xF masks are needed because bytes are signed. For 0xE0, the shift alone
                // gives -2, and the mask turns it into 0xE. So data[3] = 0xE0 and data[2] = 0x12
                // give nibble arguments 0xE, 0x0, 0x1, 0x2, in that order.
                final DESFireFile.StdDataFileSettings local = new DESFireFile.StdDataFileSettings(CommunicationType.get(data[1]),
                        (byte) ((data[3] >> 4) & 0xF), (byte) (data[3] & 0xF), (byte) ((data[2] >> 4) & 0xF), (byte) (data[2] & 0xF), mUtility.bytesToInt(Arrays.copyOfRange(data, 4, 7)));
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(43, '\0', 3165).intern() + local.fileSize
                        + decodeString(21, '\0', 3208).intern() + local.changeAccess
                        + decodeString(18, '\ubc18', 3229).intern() + local.readAccess
                        + decodeString(22, '\0', 3247).intern() + local.readWriteAccess
                        + decodeString(20, '\u84b2', 3269).intern() + local.writeAccess
                        + decodeString(20, '\u6364', 3289).intern() + local.comSettings.name());
                return local;
            }
            case DataBackup: {
                final DESFireFile.BackupDataFileSettings local = new DESFireFile.BackupDataFileSettings(CommunicationType.get(data[1]),
                        (byte) ((data[3] >> 4) & 0xF), (byte) (data[3] & 0xF), (byte) ((data[2] >> 4) & 0xF), (byte) (data[2] & 0xF), mUtility.bytesToInt(Arrays.copyOfRange(data, 4, 7)));
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(48, '\u2cfb', 3309).intern() + local.fileSize
                        + decodeString(22, '\0', 3357).intern() + local.changeAccess
                        + decodeString(19, '\0', 3379).intern() + local.readAccess
                        + decodeString(23, '\u2792', 3398).intern() + local.readWriteAccess
                        + decodeString(21, '\0', 3421).intern() + local.writeAccess
                        + decodeString(21, '\0', 3442).intern() + local.comSettings.name());
                return local;
            }
            case Value: {
                // Value files carry three 4-byte integers at offsets 4, 8 and 12, then a flag byte
                // at offset 16. The direct data[16] read makes any payload shorter than 17 bytes a
                // length error.
                final ValueFileSettings local = new ValueFileSettings(CommunicationType.get(data[1]),
                        (byte) ((data[3] >> 4) & 0xF), (byte) (data[3] & 0xF), (byte) ((data[2] >> 4) & 0xF), (byte) (data[2] & 0xF), mUtility.bytesToInt(Arrays.copyOfRange(data, 4,  8)),
                        mUtility.bytesToInt(Arrays.copyOfRange(data, 8,  12)), mUtility.bytesToInt(Arrays.copyOfRange(data, 12,  16)),
                        (data[16] & (byte) 0x01) == (byte) 0x01, (data[16] & (byte) 0x02) == (byte) 0x02);
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(45, '\0', 3463).intern() + local.lowerLimit
                        + decodeString(18, '\0', 3508).intern() + local.upperLimit
                        + decodeString(22, '\u6a96', 3526).intern() + local.changeAccess
                        + decodeString(19, '\ub722', 3548).intern() + local.readAccess
                        + decodeString(23, '\u15d0', 3567).intern() + local.readWriteAccess
                        + decodeString(21, '\u6522', 3590).intern() + local.writeAccess
                        + decodeString(21, '\0', 3611).intern() + local.comSettings.name());
                return local;
            }
            case RecordCyclic: {
                // Record files carry three 3-byte integers at offsets 4, 7 and 10. Their log lines
                // print them as maximum records, record size and current records.
                final DESFireFile.CyclicRecordFileSettings local = new DESFireFile.CyclicRecordFileSettings(CommunicationType.get(data[1]),
                        (byte) ((data[3] >> 4) & 0xF), (byte) (data[3] & 0xF), (byte) ((data[2] >> 4) & 0xF), (byte) (data[2] & 0xF), mUtility.bytesToInt(Arrays.copyOfRange(data, 4, 7)), mUtility.bytesToInt(Arrays.copyOfRange(data, 7, 10)), mUtility.bytesToInt(Arrays.copyOfRange(data, 10, 13)));
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(55, '\u615c', 3632).intern() + local.maxNumberOfRecords
                        + decodeString(18, '\0', 3687).intern() + local.recordSize
                        + decodeString(23, '\u8336', 3705).intern() + local.currentNumberOfRecords
                        + decodeString(21, '\0', 3728).intern() + local.changeAccess
                        + decodeString(19, '\0', 3749).intern() + local.readAccess
                        + decodeString(23, '\0', 3768).intern() + local.readWriteAccess
                        + decodeString(21, '\u0978', 3791).intern() + local.writeAccess
                        + decodeString(21, '\0', 3812).intern() + local.comSettings.name());
                return local;
            }
            case RecordLinear: {
                // Linear and cyclic record files share this byte layout and differ only in the
                // settings class built.
                final DESFireFile.LinearRecordFileSettings local = new DESFireFile.LinearRecordFileSettings(CommunicationType.get(data[1]),
                        (byte) ((data[3] >> 4) & 0xF), (byte) (data[3] & 0xF), (byte) ((data[2] >> 4) & 0xF), (byte) (data[2] & 0xF), mUtility.bytesToInt(Arrays.copyOfRange(data, 4, 7)), mUtility.bytesToInt(Arrays.copyOfRange(data, 7, 10)), mUtility.bytesToInt(Arrays.copyOfRange(data, 10, 13)));
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(55, '\0', 3833).intern() + local.maxNumberOfRecords
                        + decodeString(18, '\u52da', 3888).intern() + local.recordSize
                        + decodeString(23, '\u5467', 3906).intern() + local.currentNumberOfRecords
                        + decodeString(22, '\u1eb0', 3929).intern() + local.changeAccess
                        + decodeString(19, '\u1249', 3951).intern() + local.readAccess
                        + decodeString(23, '\u7fc6', 3970).intern() + local.readWriteAccess
                        + decodeString(21, '\0', 3993).intern() + local.writeAccess
                        + decodeString(21, '\u4f79', 4014).intern() + local.comSettings.name());
                return local;
            }
            default:
                // Reached for any file type that none of the cases above handles.
                throw new UsageException(decodeString(24, '\ud621', 4035).intern());
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    @Override
    public void changeFileSettings(final int fileNumber, final FileSettings settings) {
        try {
            // The card's current change access, not the one in the new settings, decides how the
            // new settings are protected in transit.
            final FileSettings existingSetting = getFileSettings(fileNumber);
            if(existingSetting == null){
                throw new UsageException(decodeString(29, '\u78e6', 4059).intern());
            } 

            // Only the serialized settings form the payload. The file number travels in its own
            // array below.
            byte[] tx = generateFileSettingsBitMapForChangeFileSettings(settings);

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(40, '\0', 4088).intern() + fileNumber + decodeString(16, '\u6467', 4128).intern() + mUtility.dumpBytes(tx));

            // Free change access (0x0E) is sent in plain, otherwise enciphered
            final CommunicationType comType = (existingSetting.changeAccess == (byte) 0x0E) ? CommunicationType.Plain : CommunicationType.Enciphered;
            DESFireCommand cmd = new DESFireCommand((byte) 0x5F, new byte[] {
                (byte) fileNumber}, tx, comType, getCommandSet());
            // The response is always read in plain mode, whichever mode the command used.
            DESFireResponse rsp = new DESFireResponse(CommunicationType.Plain, getCommandSet());
            this.transceive(cmd, rsp);
            rsp.invalidResponse();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(35, '\0', 4144).intern());
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /**
     * Serializes the given settings for the change file settings command.
     */
    byte[] generateFileSettingsBitMapForChangeFileSettings(final FileSettings settings) {
        return FileSettings.toByteArray(settings);
    }

    /**
     * Builds and sends a create-file command. The command code comes from settings.type, and the
     * payload is data followed by the serialized settings. The concrete settings class must match
     * settings.type, or the casts below throw ClassCastException.
     */
    void createFileIntern(byte data[], FileSettings settings) {
        byte[] tx;
        int tempCmd;
        final String tag = decodeString(10, '\u0205', 78).intern();
        final String dataLabel = decodeString(37, '\0', 4179).intern();
        final String txLabel = decodeString(15, '\u875f', 4216).intern();

        // Works on a private copy, so the caller's array is never the one passed to append. A null
        // data array fails here, before anything is sent.
        data = Arrays.copyOf(data, data.length);

        switch (settings.type) {
        case DataStandard: {
            // Each file type has its own command code: 0xCD standard, 0xCB backup, 0xCC value,
            // 0xC0 cyclic record and 0xC1 linear record.
            tempCmd = 0xCD;
            // Standard and backup files share the DataFileSettings serialization. Only the command
            // byte differs.
            tx = mUtility.append(data, DataFileSettings.toByteArray((DataFileSettings) settings));
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, dataLabel + mUtility.byteToHexString(data) + txLabel + mUtility.byteToHexString(DataFileSettings.toByteArray((DataFileSettings) settings)));
            final DataFileSettings local = (DataFileSettings) settings;
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(43, '\0', 3165).intern() + local.fileSize
                    + decodeString(21, '\0', 3208).intern() + local.changeAccess
                    + decodeString(18, '\ubc18', 3229).intern() + local.readAccess
                    + decodeString(22, '\0', 3247).intern() + local.readWriteAccess
                    + decodeString(20, '\u84b2', 3269).intern() + local.writeAccess
                    + decodeString(20, '\u6364', 3289).intern() + local.comSettings.name());
            break;
        }
        case DataBackup: {
            tempCmd = 0xCB;
            tx = mUtility.append(data, DataFileSettings.toByteArray((DataFileSettings) settings));
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, dataLabel + mUtility.byteToHexString(data) + txLabel + mUtility.byteToHexString(DataFileSettings.toByteArray((DataFileSettings) settings)));
            final DataFileSettings local = (DataFileSettings) settings;
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(44, '\0', 4231).intern() + local.fileSize
                    + decodeString(22, '\0', 3357).intern() + local.changeAccess
                    + decodeString(19, '\0', 3379).intern() + local.readAccess
                    + decodeString(23, '\u2792', 3398).intern() + local.readWriteAccess
                    + decodeString(21, '\0', 3421).intern() + local.writeAccess
                    + decodeString(21, '\0', 3442).intern() + local.comSettings.name());
            break;
        }
        case Value: {
            tempCmd = 0xCC;
            tx = mUtility.append(data, ValueFileSettings.toByteArray((ValueFileSettings) settings));
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, dataLabel + mUtility.byteToHexString(data) + txLabel + mUtility.byteToHexString(ValueFileSettings.toByteArray((ValueFileSettings) settings)));
            final ValueFileSettings local = (ValueFileSettings) settings;
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(45, '\0', 3463).intern() + local.lowerLimit
                    + decodeString(18, '\0', 3508).intern() + local.upperLimit
                    + decodeString(22, '\u6a96', 3526).intern() + local.changeAccess
                    + decodeString(19, '\ub722', 3548).intern() + local.readAccess
                    + decodeString(23, '\u15d0', 3567).intern() + local.readWriteAccess
                    + decodeString(21, '\u6522', 3590).intern() + local.writeAccess
                    + decodeString(21, '\0', 3611).intern() + local.comSettings.name());
            break;
        }
        case RecordCyclic: {
            tempCmd = 0xC0;
            // Cyclic and linear record files share the RecordFileSettings serialization. Only the
            // command byte differs.
            tx = mUtility.append(data, RecordFileSettings.toByteArray((RecordFileSettings) settings));
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, dataLabel + mUtility.byteToHexString(data) + txLabel
                    + mUtility.byteToHexString(RecordFileSettings.toByteArray((RecordFileSettings) settings)));
            final RecordFileSettings local = (RecordFileSettings) settings;
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(55, '\u615c', 3632).intern() + local.maxNumberOfRecords
                    + decodeString(18, '\0', 3687).intern() + local.recordSize
                    + decodeString(23, '\u8336', 3705).intern() + local.currentNumberOfRecords
                    + decodeString(22, '\u0956', 4275).intern() + local.changeAccess
                    + decodeString(19, '\0', 3749).intern() + local.readAccess
                    + decodeString(23, '\0', 3768).intern() + local.readWriteAccess
                    + decodeString(22, '\u14d7', 4297).intern() + local.writeAccess
                    + decodeString(21, '\0', 3812).intern() + local.comSettings.name());
            break;
        }

        case RecordLinear: {
            tempCmd = 0xC1;
            tx = mUtility.append(data, RecordFileSettings.toByteArray((RecordFileSettings) settings));
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, dataLabel + mUtility.byteToHexString((data)) + txLabel
                    + mUtility.byteToHexString(RecordFileSettings.toByteArray((RecordFileSettings) settings)));
            final RecordFileSettings local = (RecordFileSettings) settings;
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(57, '\ue6d9', 4319).intern() + local.maxNumberOfRecords
                    + decodeString(18, '\u52da', 3888).intern() + local.recordSize
                    + decodeString(23, '\u5467', 3906).intern() + local.currentNumberOfRecords
                    + decodeString(22, '\u1eb0', 3929).intern() + local.changeAccess
                    + decodeString(19, '\u1249', 3951).intern() + local.readAccess
                    + decodeString(23, '\u7fc6', 3970).intern() + local.readWriteAccess
                    + decodeString(21, '\0', 3993).intern() + local.writeAccess
                    + decodeString(21, '\u4f79', 4014).intern() + local.comSettings.name());
            break;
        }
        default:
            // Reached for any type without a create command above, before anything is sent to the
            // card.
            throw new UsageException(decodeString(17, '\0', 4376).intern());
        }

        // The communication mode is looked up from the command code, and the response below uses
        // the same mode, so both sides of the exchange agree.
        final DESFireCommand cmd = new DESFireCommand((byte) tempCmd, tx, getCommandCommunicationMode((byte) tempCmd), getCommandSet());
        final DESFireResponse rsp = new DESFireResponse(getCommandCommunicationMode((byte) tempCmd), getCommandSet());
        transceive(cmd, rsp);
        // A card error surfaces here, after the exchange, so a file that is rejected is never
        // logged as created.
        rsp.invalidResponse();
        modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(33, '\u36e5', 4393).intern());
    }
}
