package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Helper for reading file settings and file data of DESFire Light cards.
 */
class DESFireLightHelper {
    // Character table the log messages are decoded from.
    private static char[] encodedChars;
    private static long decodeKey;

    static {
        loadEncodedChars();
    }

    private static final String TAG = DESFireLightHelper.class.getSimpleName();

    // Largest chunk read in a single command with and without authentication.
    private final int MAX_READ_LENGTH_WITH_AUTH = 0xEF;
    private final int MAX_READ_LENGTH_WITHOUT_AUTH = 0xF7;
    private final CustomModules customModules;

    DESFireLightHelper(CustomModules customModules) {
        this.customModules = customModules;
    }

    /**
     * Get the file setting for the selected file.
     *
     * @param settings the file settings got from card
     * @return the file configuration settings, or null for an unknown file type
     */
    public MFPDESFireFile.FileSettings getFileSettings(byte[] settings) {
        MFPDESFireFile.FileType fType = MFPDESFireFile.FileType.get(settings[0]);
        switch (fType) {
            case DATA_FILE: {
                MFPDESFireFile.FileSettings fileSetting = new MFPDESFireFile.DataFileSettings(MFPCardHelper.getCommunicationModeForFile(settings[1]),
                        (byte) ((settings[3] >> 4) & 0x0F), (byte) (settings[3] & 0x0F),
                        (byte) ((settings[2] >> 4) & 0x0F), (byte) (settings[2] & 0x0F));
                ((MFPDESFireFile.DataFileSettings) fileSetting).setFileSize(CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(settings, 4, 7)));
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, (decode(53, '\uc895', 0).intern() + ((MFPDESFireFile.DataFileSettings) fileSetting).fileSize
                        + decode(34, '\0', 53).intern() + fileSetting.changeAccess
                        + decode(31, '\0', 87).intern() + fileSetting.readAccess
                        + decode(35, '\0', 118).intern() + fileSetting.readWriteAccess
                        + decode(33, '\0', 153).intern() + fileSetting.writeAccess
                        + decode(39, '\0', 186).intern() + MFPCardHelper.getCommunicationModeForFile(settings[1])));
                return fileSetting;
            }
            case VALUE_FILE: {
                MFPDESFireFile.FileSettings fileSetting = new MFPDESFireFile.ValueFileSettings(MFPCardHelper.getCommunicationModeForFile(settings[1]),
                        (byte) ((settings[3] >> 4) & 0x0F), (byte) (settings[3] & 0x0F),
                        (byte) ((settings[2] >> 4) & 0x0F), (byte) (settings[2] & 0x0F),
                        CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(settings, 4, 8)),
                        CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(settings, 8, 12)),
                        CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(settings, 12, 16)),
                        (settings[16] & 0x1) == 0x1, (settings[16] & 0x2) == 0x2);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, (decode(58, '\0', 225).intern() + ((MFPDESFireFile.ValueFileSettings) fileSetting).lowerLimit
                        + decode(31, '\u624f', 283).intern() + ((MFPDESFireFile.ValueFileSettings) fileSetting).upperLimit
                        + decode(35, '\0', 314).intern() + fileSetting.changeAccess
                        + decode(32, '\0', 349).intern() + fileSetting.readAccess
                        + decode(36, '\ue185', 381).intern() + fileSetting.readWriteAccess
                        + decode(34, '\ua014', 417).intern() + fileSetting.writeAccess
                        + decode(34, '\0', 451).intern() + ((MFPDESFireFile.ValueFileSettings) fileSetting).limitedCreditValue
                        + decode(45, '\u6e9d', 485).intern() + ((MFPDESFireFile.ValueFileSettings) fileSetting).limitedCreditValueEnabled
                        + decode(37, '\0', 530).intern() + ((MFPDESFireFile.ValueFileSettings) fileSetting).getValueEnabled
                        + decode(40, '\u4efb', 567).intern() + MFPCardHelper.getCommunicationModeForFile(settings[1])));
                return fileSetting;
            }
            case RECORD_FILE: {
                MFPDESFireFile.FileSettings fileSetting = new MFPDESFireFile.RecordFileSettings(MFPCardHelper.getCommunicationModeForFile(settings[1]),
                        (byte) ((settings[3] >> 4) & 0x0F), (byte) (settings[3] & 0x0F),
                        (byte) ((settings[2] >> 4) & 0x0F), (byte) (settings[2] & 0x0F));
                ((MFPDESFireFile.RecordFileSettings) fileSetting).setRecordSize(CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(settings, 4, 7)));
                ((MFPDESFireFile.RecordFileSettings) fileSetting).setMaxNumberOfRecords(CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(settings, 7, 10)));
                ((MFPDESFireFile.RecordFileSettings) fileSetting).setCurrentNumberOfRecords(CustomModules.getUtility().bytesToInt(Arrays.copyOfRange(settings, 10, 13)));
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, (decode(63, '\u3ea2', 607).intern() + ((MFPDESFireFile.RecordFileSettings) fileSetting).maxNumberOfRecords
                        + decode(32, '\u8db6', 670).intern() + ((MFPDESFireFile.RecordFileSettings) fileSetting).recordSize
                        + decode(43, '\ue936', 702).intern() + ((MFPDESFireFile.RecordFileSettings) fileSetting).currentNumberOfRecords
                        + decode(35, '\u634a', 745).intern() + fileSetting.changeAccess
                        + decode(33, '\0', 780).intern() + fileSetting.readAccess
                        + decode(37, '\0', 813).intern() + fileSetting.readWriteAccess
                        + decode(35, '\0', 850).intern() + fileSetting.writeAccess));
                return fileSetting;
            }
            case TRANSACTION_MAC_FILE: {
                MFPDESFireFile.FileSettings fileSetting = new MFPDESFireFile.TransactionMACFileSettings(MFPCardHelper.getCommunicationModeForFile(settings[1]),
                        (((settings[1] & 0x20) >> 5) == 1), (((settings[1] & 0x10) >> 4) == 1), (byte) ((settings[3] >> 4) & 0x0F), (byte) (settings[3] & 0x0F),
                        (byte) ((settings[2] >> 4) & 0x0F), (byte) (settings[2] & 0x0F), Arrays.copyOfRange(settings, 6, settings.length));
                ((MFPDESFireFile.TransactionMACFileSettings) fileSetting).setKeyType(settings[4] == 0x02 ? MFPCard.KeyType.AES : MFPCard.KeyType.Unknown);
                ((MFPDESFireFile.TransactionMACFileSettings) fileSetting).setTmKeyVersion(settings[5]);
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                        decode(78, '\u67f0', 885).intern() + fileSetting.changeAccess
                                + decode(41, '\uaa9e', 963).intern() + fileSetting.readAccess
                                + decode(45, '\0', 1004).intern() + fileSetting.readWriteAccess
                                + decode(43, '\0', 1049).intern() + fileSetting.writeAccess
                                + decode(37, '\ucf89', 1092).intern() + ((MFPDESFireFile.TransactionMACFileSettings) fileSetting).keyType
                                + decode(43, '\udcba', 1129).intern() + ((MFPDESFireFile.TransactionMACFileSettings) fileSetting).mTmKeyVersion
                                + decode(52, '\0', 1172).intern() + ((MFPDESFireFile.TransactionMACFileSettings) fileSetting).isTMCLimitConfigEnabled
                                + decode(64, '\u2b07', 1224).intern() + ((MFPDESFireFile.TransactionMACFileSettings) fileSetting).isExcludeUnAuthenticatedOpEnabled
                                + decode(39, '\0', 1288).intern() + CustomModules.getUtility().byteToHexString(((MFPDESFireFile.TransactionMACFileSettings) fileSetting).getTMCLimit()));
                return fileSetting;
            }
            default:
                return null;
        }
    }

    /**
     * Reads the data from a standard/backup file.
     * This function Determines whether the card is authenticated and
     * the length of the data to be read.
     * If the card is not authenticated and length greater than 247 then the data is read in
     * two chunks, the first one with length 247, and appended.
     * If the card is authenticated and length greater than 239 then the data is read in
     * two chunks, the first one with length 239, and appended.
     * If length is 0 (And the card is not authenticated) then 247 and 8 bytes are read
     * and appended.
     * If length is 0 (And the card is authenticated) then 239 and 16 bytes are read
     * and appended.
     * Note: the second chunk is read from offset + 239 (authenticated)
     * or offset + 247 (not authenticated).
     *
     * @param fileNo   the file number
     * @param length   Pass the length of the data that we need to read from card.
     *                 If length = 0 then read the entire data based on offset value.
     * @param offset   the offset from where we read the data
     * @param settings the file settings
     * @return the data read from file
     */
    public byte[] readDataHelper(final int fileNo, final int length, final int offset, final MFPDESFireFile.FileSettings settings) {
        byte[] data;
        byte[] resp = null;
        boolean authenticated = MFPSecureMessagingManager.getIns().isAuthenticated();

        if (authenticated &&
                (length > MAX_READ_LENGTH_WITH_AUTH || length == 0)) {
            for (int i = 0, len = MAX_READ_LENGTH_WITH_AUTH, start = offset;
                 i < 2; i++,
                         len = (length == 0 ? 0x10 : length - MAX_READ_LENGTH_WITH_AUTH),
                         start = offset + MAX_READ_LENGTH_WITH_AUTH) {
                data = (byte[]) MIFAREPrimeCommandController.INS
                        .executeCommand(new MFPReadDataCommand((byte) fileNo,
                                start, len, settings));
                resp = CustomModules.getUtility().append(resp, data);
            }
        } else if (!authenticated &&
                (length > MAX_READ_LENGTH_WITHOUT_AUTH || length == 0)) {
            for (int i = 0, len = MAX_READ_LENGTH_WITHOUT_AUTH, start = offset;
                 i < 2; i++,
                         len = (length == 0 ? 0x08 : length - MAX_READ_LENGTH_WITHOUT_AUTH),
                         start = offset + MAX_READ_LENGTH_WITHOUT_AUTH) {
                data = (byte[]) MIFAREPrimeCommandController
                        .INS.executeCommand(new MFPReadDataCommand((byte) fileNo,
                                start, len, settings));
                resp = CustomModules.getUtility().append(resp, data);
            }
        } else {
            resp = (byte[]) MIFAREPrimeCommandController.INS
                    .executeCommand(new MFPReadDataCommand((byte) fileNo, offset, length,
                            settings));
        }
        return resp;
    }

    /**
     * Reads the data from a standard/backup file.
     * This function Determines whether the card is authenticated and
     * the length of the data to be read.
     * If the card is not authenticated and length greater than 247 then the data is read in
     * two chunks, the first one with length 247, and appended.
     * If the card is authenticated and length greater than 239 then the data is read in
     * two chunks, the first one with length 239, and appended.
     * If length is 0 (And the card is not authenticated) then 247 and 8 bytes are read
     * and appended.
     * If length is 0 (And the card is authenticated) then 239 and 16 bytes are read
     * and appended.
     * Note: the second chunk is read from offset + 239 (authenticated)
     * or offset + 247 (not authenticated).
     *
     * @param fileNo                the file number to read the data from
     * @param length                Pass the length of the data that we need to read from card.
     *                              If length = 0 then read the entire data based on offset value.
     * @param offset                the offset from where we read the data
     * @param communicationMode     the communication mode to read the data with
     * @param accessRightKey        the key number to read the data with
     * @param accessrightKeyVersion the version of the key to read the data with
     * @param commandOption         the command option passed to the read command
     * @return the data read from standard file
     */
    public byte[] readDataWithCommModeAndAccessRightsHelper(final int fileNo,
                                                            final int length,
                                                            final int offset,
                                                            final MFPCard.CommunicationMode communicationMode,
                                                            final byte accessRightKey,
                                                            final byte accessrightKeyVersion,
                                                            final int commandOption) {
        byte[] data;
        byte[] resp = null;
        boolean authenticated = MFPSecureMessagingManager.getIns().isAuthenticated();

        if (authenticated &&
                (length > MAX_READ_LENGTH_WITH_AUTH || length == 0)) {
            for (int i = 0, len = MAX_READ_LENGTH_WITH_AUTH, start = offset;
                 i < 2; i++,
                         len = (length == 0 ? 0x10 : length - MAX_READ_LENGTH_WITH_AUTH),
                         start = offset + MAX_READ_LENGTH_WITH_AUTH) {
                data = (byte[]) MIFAREPrimeCommandController
                        .INS.executeCommand(new MFPReadDataCommand((byte) fileNo,
                                start, len, communicationMode, accessRightKey, accessrightKeyVersion, commandOption));
                resp = CustomModules.getUtility().append(resp, data);
            }
        } else if (!authenticated &&
                (length > MAX_READ_LENGTH_WITHOUT_AUTH || length == 0)) {
            for (int i = 0, len = MAX_READ_LENGTH_WITHOUT_AUTH, start = offset;
                 i < 2; i++,
                         len = (length == 0 ? 0x08 : length - MAX_READ_LENGTH_WITHOUT_AUTH),
                         start = offset + MAX_READ_LENGTH_WITHOUT_AUTH) {
                data = (byte[]) MIFAREPrimeCommandController
                        .INS.executeCommand(new MFPReadDataCommand((byte) fileNo,
                                start, len, communicationMode, accessRightKey, accessrightKeyVersion, commandOption));
                resp = CustomModules.getUtility().append(resp, data);
            }
        } else {
            resp = (byte[]) MIFAREPrimeCommandController.INS
                    .executeCommand(new MFPReadDataCommand((byte) fileNo, offset, length, communicationMode, accessRightKey, accessrightKeyVersion, commandOption));
        }
        return resp;
    }

    /**
     * Decodes a string of the given length from the character table, starting at the given index.
     */
    private static String decode(int length, char mask, int start) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (encodedChars[start + i] ^ i * decodeKey ^ mask);
        }
        return new String(chars);
    }

    static void loadEncodedChars() {
        try {
            char[] chars = new char[1327];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 1327);
            encodedChars = chars;
            decodeKey = 5105201040390913648L;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
