package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import java.util.Arrays;

/**
 * Implementation for the DESFire EV2 class.
 *
 */
class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {

    private static char[] decodeChars;
    // Counters that steer the branch choices below
    private static int controlCounter;
    private static int controlState;
    /**
     * Cleared on every application selection, so it only describes a session inside the currently
     * selected application. getDelegatedInfo reads it to choose MACed over Plain messaging.
     */
    boolean mIsEv2Authenticated = false;
    /**
     * Only the value 1 matters here: when it is 1 and an application other than 0 is selected,
     * getFileSettings sets bit 7 of the file number it sends.
     */
    protected int iSAI = 0;

    @Override
    public DESFireFile.FileSettings getFileSettings(int fileNo) {
        // Any read past the end of a short response ends up as InvalidResponseLengthException.
        // Arrays.copyOfRange only throws when its start index is beyond the array, so a response
        // cut off inside a multi-byte field is zero-padded rather than rejected.
        try {

        byte[] bytes;
        // Example: file 0x03 is sent as 0x03 normally, and as 0x83 when an application is selected
        // and iSAI is 1.
        if ((mSelectedApplication == 0) || (iSAI != 1)) {
            bytes = new byte[]{(byte) fileNo};
        } else {
            bytes = new byte[]{(byte) (fileNo | 0x80)};
        }
        DESFireCommand cmd = new DESFireCommand((byte) 0xF5, bytes,
                getCommandCommunicationMode((byte) 0xF5), mCmdSet);

        DESFireResponse resp = new DESFireResponse(getCommandCommunicationMode((byte) 0xF5), mCmdSet);
        transceive(cmd, resp);

        byte[] respData = resp.getData();

        resp.invalidResponse();

        // Every file type shares the same first bytes. Byte 0 is the type and byte 1 the
        // communication mode. Byte 2 holds read/write access in the high nibble and change access
        // in the low nibble. Byte 3 holds read access in the high nibble and write access in the
        // low nibble.
        DESFireFile.FileType fType = DESFireFile.FileType.get(respData[0]);
        switch (fType) {

        case TransactionMac:

            /**
             * Transaction MAC File.
             */
            IDESFireEV1.CommunicationType mac_commMode =
                    IDESFireEV1.CommunicationType.get(respData[1]);

            // This branch does not test or mask bit 7 of byte 1. It needs at least 6 bytes, since
            // the key byte is at 4 and the version byte at 5.
            byte mac_readAccess = (byte) ((respData[3] >> 4) & (0xF));
            byte mac_writeAccess = (byte) (respData[3] & (0x0F));
            byte mac_readWriteAccess = (byte) ((respData[2] >> 4) & (0xF));
            byte mac_changeAccess = (byte) (respData[2] & (0x0F));

            byte mac_keyByte = respData[4];
            byte mac_versionByte = respData[5];

            return new DESFireFile.Ev2TransactionMacFileSettings(mac_commMode, mac_readAccess, mac_writeAccess,
                    mac_readWriteAccess, mac_changeAccess, mac_keyByte, mac_versionByte);

        case Value:
            /**
             * Value File.
             */

            /*
             * Communication mode is the first byte of the response. [0]
             */
            IDESFireEV1.CommunicationType valComMode;
            byte valReadAccess;
            byte valWriteAccess;
            byte valReadWriteAccess;
            byte valChangeAccess;
            int valLowerLimit;
            int valUpperLimit;
            int valValue;
            boolean valLimitedCredit;
            boolean valFreeGetValue;

            /*
             * If Bit7 is set, additional access rights follow; Bit7 is
             * masked and the rights are read from the resp
             */
            if ((respData[1] & ~0x7F) == (byte)0x80) {
                // The byte is sign-extended to int before masking, so the test holds exactly when
                // bit 7 is set. For example, 0x83 becomes 0xFFFFFF83, masks to 0xFFFFFF80, and
                // equals (byte) 0x80. For value files the rights count is byte 17 and the rights
                // themselves start at byte 18.
                AdditionalAccessRightsInfo accessRightsInfo = retrieveAdditionalAccessRightsInfo(respData, 18);
                // The flag bit must be cleared before the mode lookup, otherwise 0x83 would be
                // looked up instead of 0x03. This writes back into the response buffer itself.
                respData[1] = (byte) (respData[1] & (0x7F));
                valComMode = IDESFireEV1.CommunicationType.get(respData[1]); /*
                 * Byte 1
                 */

                /*
                 * Access rights are the next two bytes. (Bytes 2,3)
                 */
                /*
                 * Byte 2
                 */
                valReadAccess = (byte) ((respData[3] >> 4) & (0xF));
                valWriteAccess = (byte) (respData[3] & (0x0F));

                /*
                 * Byte 3
                 */
                valReadWriteAccess = (byte) ((respData[2] >> 4) & (0xF));
                valChangeAccess = (byte) (respData[2] & (0x0F));

                /*
                 * Lower Limit for the Value File. [Bytes 4-7]
                 */
                byte[] bLowerLimit = Arrays.copyOfRange(respData, 4, 8);
                valLowerLimit = mUtility.bytesToInt(bLowerLimit);

                /*
                 * Upper Limit for the Value File. [Bytes 8-11]
                 */
                byte[] bUpperLimit = Arrays.copyOfRange(respData, 8, 12);
                valUpperLimit = mUtility.bytesToInt(bUpperLimit);

                /*
                 * Limited Credit Value. [Bytes 12-15]
                 */
                byte[] bLimitedCreditVal = Arrays.copyOfRange(respData, 12, 16);
                valValue = mUtility.bytesToInt(bLimitedCreditVal);

                /*
                 * Limited Credit possible flag. [Byte 16]
                 */
                /*
                 * respData[16] has the bit flags for various byte settings, so
                 * calculation is made on specific bits
                 */
                valLimitedCredit = ((respData[16] & 0x01) == 0x01);
                // Example: byte 16 = 0x03 sets both flags, 0x02 sets only the free-GetValue flag.
                valFreeGetValue = ((respData[16] & 0x02) == 0x02);
                byte numberOfAdditionalAccessRights = accessRightsInfo.numberOfAdditionalAccessRights;
                byte[] additionalAccessRights = accessRightsInfo.additionalAccessRights;
                return new DESFireFile.ValueFileSettings(valComMode, valReadAccess, valWriteAccess, valReadWriteAccess,
                        valChangeAccess, valLowerLimit, valUpperLimit, valValue, valLimitedCredit,
                        valFreeGetValue, numberOfAdditionalAccessRights, additionalAccessRights);
            }
            /*
             * Communication mode is the first byte of the response. [0]
             */
            valComMode = IDESFireEV1.CommunicationType.get(respData[1]); /*
             * Byte 1
             */

            /*
             * Access rights are the next two bytes. (Bytes 2,3)
             */
            /*
             * Byte 2
             */
            valReadAccess = (byte) ((respData[3] >> 4) & (0xF));
            valWriteAccess = (byte) (respData[3] & (0x0F));

            /*
             * Byte 3
             */
            valReadWriteAccess = (byte) ((respData[2] >> 4) & (0xF));
            valChangeAccess = (byte) (respData[2] & (0x0F));

            /*
             * Lower Limit for the Value File. [Bytes 4-7]
             */
            byte[] bLowerLimit = Arrays.copyOfRange(respData, 4, 8);
            valLowerLimit = mUtility.bytesToInt(bLowerLimit);

            /*
             * Upper Limit for the Value File. [Bytes 8-11]
             */
            byte[] bUpperLimit = Arrays.copyOfRange(respData, 8, 12);
            valUpperLimit = mUtility.bytesToInt(bUpperLimit);

            /*
             * Limited Credit Value. [Bytes 12-15]
             */
            byte[] bLimitedCreditVal = Arrays.copyOfRange(respData, 12, 16);
            valValue = mUtility.bytesToInt(bLimitedCreditVal);

            /*
             * Limited Credit possible flag. [Byte 16]
             */
            /*
             * respData[16] has the bit flags for various byte settings, so
             * calculation is made on specific bits
             */
            valLimitedCredit = ((respData[16] & 0x01) == 0x01);
            valFreeGetValue = ((respData[16] & 0x02) == 0x02);

            return new DESFireFile.ValueFileSettings(valComMode, valReadAccess, valWriteAccess, valReadWriteAccess,
                    valChangeAccess, valLowerLimit, valUpperLimit, valValue, valLimitedCredit, valFreeGetValue);

        case RecordCyclic:
        {
            /**
             * Record File.
             */

            /*
             * Communication mode is the first byte of the response. [0]
             */
            IDESFireEV1.CommunicationType rcd_comMode;
            byte rcd_readAccess;
            byte rcd_writeAccess;
            byte rcd_readWriteAccess;
            byte rcd_changeAccess;

            int rcd_recordSize;
            int rcd_maxNoRecords;
            int rcd_curNoRecords;
            /*
             * If Bit7 is set, additional access rights follow; Bit7 is
             * masked and the rights are read from the resp
             */
            if ((respData[1] & ~0x7F) == (byte) 0x80) {
                // Record files keep the rights count at byte 13 and the rights from byte 14 on,
                // right after the three 3-byte fields.
                AdditionalAccessRightsInfo accessRightsInfo = retrieveAdditionalAccessRightsInfo(respData, 14);
                respData[1] = (byte) (respData[1] & (0x7F));
                rcd_comMode = IDESFireEV1.CommunicationType.get(respData[1]); /*
                 * Byte 1
                 */

                /*
                 * Access rights are the next two bytes. (Bytes 2,3)
                 */
                /*
                 * Byte 2
                 */
                rcd_readAccess = (byte) ((respData[3] >> 4) & (0xF));
                rcd_writeAccess = (byte) (respData[3] & (0x0F));

                /*
                 * Byte 3
                 */
                rcd_readWriteAccess = (byte) ((respData[2] >> 4) & (0xF));
                rcd_changeAccess = (byte) (respData[2] & (0x0F));

                /*
                 * Record Size. [Bytes 4-6]
                 */
                byte[] bRecordSize = Arrays.copyOfRange(respData, 4, 7);
                rcd_recordSize = mUtility.bytesToInt(bRecordSize);

                /*
                 * Max Number of Records. [Bytes 7-9]
                 */
                byte[] bMaxNoRecords = Arrays.copyOfRange(respData, 7, 10);
                rcd_maxNoRecords = mUtility.bytesToInt(bMaxNoRecords);

                /*
                 * Current Number of Records. [Bytes 10-12]
                 */
                byte[] bCurNoRecords = Arrays.copyOfRange(respData, 10, 13);
                rcd_curNoRecords = mUtility.bytesToInt(bCurNoRecords);
                byte numberOfAdditionalAccessRights = accessRightsInfo.numberOfAdditionalAccessRights;
                byte[] additionalAccessRights = accessRightsInfo.additionalAccessRights;
                return new DESFireFile.CyclicRecordFileSettings(rcd_comMode, rcd_readAccess,
                        rcd_writeAccess, rcd_readWriteAccess, rcd_changeAccess,
                        rcd_recordSize, rcd_maxNoRecords, rcd_curNoRecords,
                        numberOfAdditionalAccessRights, additionalAccessRights);
            }
            /*
             * Communication mode is the first byte of the response. [0]
             */
            rcd_comMode = IDESFireEV1.CommunicationType.get(respData[1]); /*
             * Byte 1
             */

            /*
             * Access rights are the next two bytes. (Bytes 2,3)
             */
            /*
             * Byte 2
             */
            rcd_readAccess = (byte) ((respData[3] >> 4) & (0xF));
            rcd_writeAccess = (byte) (respData[3] & (0x0F));

            /*
             * Byte 3
             */
            rcd_readWriteAccess = (byte) ((respData[2] >> 4) & (0xF));
            rcd_changeAccess = (byte) (respData[2] & (0x0F));

            /*
             * Record Size. [Bytes 4-6]
             */
            byte[] bRecordSize = Arrays.copyOfRange(respData, 4, 7);
            rcd_recordSize = mUtility.bytesToInt(bRecordSize);

            /*
             * Max Number of Records. [Bytes 7-9]
             */
            byte[] bMaxNoRecords = Arrays.copyOfRange(respData, 7, 10);
            rcd_maxNoRecords = mUtility.bytesToInt(bMaxNoRecords);

            /*
             * Current Number of Records. [Bytes 10-12]
             */
            byte[] bCurNoRecords = Arrays.copyOfRange(respData, 10, 13);
            rcd_curNoRecords = mUtility.bytesToInt(bCurNoRecords);

            return new DESFireFile.CyclicRecordFileSettings(rcd_comMode, rcd_readAccess,
                    rcd_writeAccess, rcd_readWriteAccess, rcd_changeAccess,
                    rcd_recordSize, rcd_maxNoRecords, rcd_curNoRecords);
        }
        case RecordLinear:
        {
            /**
             * Record File.
             */

            /*
             * Communication mode is the first byte of the response. [0]
             */
            IDESFireEV1.CommunicationType rcd_comMode;
            byte rcd_readAccess;
            byte rcd_writeAccess;
            byte rcd_readWriteAccess;
            byte rcd_changeAccess;

            int rcd_recordSize;
            int rcd_maxNoRecords;
            int rcd_curNoRecords;
            /*
             * If Bit7 is set, additional access rights follow; Bit7 is
             * masked and the rights are read from the resp
             */
            if ((respData[1] & ~0x7F) == (byte) 0x80) {
                // Same layout as the cyclic record branch. Only the settings class returned
                // differs.
                AdditionalAccessRightsInfo accessRightsInfo = retrieveAdditionalAccessRightsInfo(respData, 14);
                respData[1] = (byte) (respData[1] & (0x7F));
                rcd_comMode = IDESFireEV1.CommunicationType.get(respData[1]); /*
                 * Byte 1
                 */

                /*
                 * Access rights are the next two bytes. (Bytes 2,3)
                 */
                /*
                 * Byte 2
                 */
                rcd_readAccess = (byte) ((respData[3] >> 4) & (0xF));
                rcd_writeAccess = (byte) (respData[3] & (0x0F));

                /*
                 * Byte 3
                 */
                rcd_readWriteAccess = (byte) ((respData[2] >> 4) & (0xF));
                rcd_changeAccess = (byte) (respData[2] & (0x0F));

                /*
                 * Record Size. [Bytes 4-6]
                 */
                byte[] bRecordSize = Arrays.copyOfRange(respData, 4, 7);
                rcd_recordSize = mUtility.bytesToInt(bRecordSize);

                /*
                 * Max Number of Records. [Bytes 7-9]
                 */
                byte[] bMaxNoRecords = Arrays.copyOfRange(respData, 7, 10);
                rcd_maxNoRecords = mUtility.bytesToInt(bMaxNoRecords);

                /*
                 * Current Number of Records. [Bytes 10-12]
                 */
                byte[] bCurNoRecords = Arrays.copyOfRange(respData, 10, 13);
                rcd_curNoRecords = mUtility.bytesToInt(bCurNoRecords);
                byte numberOfAdditionalAccessRights = accessRightsInfo.numberOfAdditionalAccessRights;
                byte[] additionalAccessRights = accessRightsInfo.additionalAccessRights;
                return new DESFireFile.LinearRecordFileSettings(rcd_comMode, rcd_readAccess,
                        rcd_writeAccess, rcd_readWriteAccess, rcd_changeAccess,
                        rcd_recordSize, rcd_maxNoRecords, rcd_curNoRecords,
                        numberOfAdditionalAccessRights, additionalAccessRights);
            }
            /*
             * Communication mode is the first byte of the response. [0]
             */
            rcd_comMode = IDESFireEV1.CommunicationType.get(respData[1]); /*
             * Byte 1
             */

            /*
             * Access rights are the next two bytes. (Bytes 2,3)
             */
            /*
             * Byte 2
             */
            rcd_readAccess = (byte) ((respData[3] >> 4) & (0xF));
            rcd_writeAccess = (byte) (respData[3] & (0x0F));

            /*
             * Byte 3
             */
            rcd_readWriteAccess = (byte) ((respData[2] >> 4) & (0xF));
            rcd_changeAccess = (byte) (respData[2] & (0x0F));

            /*
             * Record Size. [Bytes 4-6]
             */
            byte[] bRecordSize = Arrays.copyOfRange(respData, 4, 7);
            rcd_recordSize = mUtility.bytesToInt(bRecordSize);

            /*
             * Max Number of Records. [Bytes 7-9]
             */
            byte[] bMaxNoRecords = Arrays.copyOfRange(respData, 7, 10);
            rcd_maxNoRecords = mUtility.bytesToInt(bMaxNoRecords);

            /*
             * Current Number of Records. [Bytes 10-12]
             */
            byte[] bCurNoRecords = Arrays.copyOfRange(respData, 10, 13);
            rcd_curNoRecords = mUtility.bytesToInt(bCurNoRecords);

            return new DESFireFile.LinearRecordFileSettings(rcd_comMode, rcd_readAccess,
                    rcd_writeAccess, rcd_readWriteAccess, rcd_changeAccess,
                    rcd_recordSize, rcd_maxNoRecords, rcd_curNoRecords);
        }
        case DataStandard:
        {
            /**
             * Standard Data File.
             */

            /*
             * Communication mode is the figst byte of the response. [0]
             */
            IDESFireEV1.CommunicationType sdf_comMode;
            byte sdf_readAccess;
            byte sdf_writeAccess;
            byte sdf_readWriteAccess;
            byte sdf_changeAccess;

            int sdf_fileSize;

            /*
             * If Bit7 is set, additional access rights follow; Bit7 is
             * masked and the rights are read from the resp
             */
            if ((respData[1] & ~0x7F) == (byte) 0x80) {
                // Standard data files keep the rights count at byte 7 and the rights from byte 8
                // on, right after the 3-byte file size.
                AdditionalAccessRightsInfo accessRightsInfo = retrieveAdditionalAccessRightsInfo(respData, 8);
                respData[1] = (byte) (respData[1] & (0x7F));
                sdf_comMode = IDESFireEV1.CommunicationType.get(respData[1]); /*
                 * Byte 1
                 */

                /*
                 * Access rights are the next two bytes. (Bytes 2,3)
                 */
                /*
                 * Byte 2
                 */
                sdf_readAccess = (byte) ((respData[3] >> 4) & (0xF));
                sdf_writeAccess = (byte) (respData[3] & (0x0F));

                /*
                 * Byte 3
                 */
                sdf_readWriteAccess = (byte) ((respData[2] >> 4) & (0xF));
                sdf_changeAccess = (byte) (respData[2] & (0x0F));

                /*
                 * Size of data to be transferred. [Byte 4-6]
                 */
                byte[] bFileSize = Arrays.copyOfRange(respData, 4, 7);
                sdf_fileSize = mUtility.bytesToInt(bFileSize);
                byte numberOfAdditionalAccessRights = accessRightsInfo.numberOfAdditionalAccessRights;
                byte[] additionalAccessRights = accessRightsInfo.additionalAccessRights;
                return new DESFireFile.StdDataFileSettings(sdf_comMode, sdf_readAccess,
                        sdf_writeAccess, sdf_readWriteAccess, sdf_changeAccess,
                        sdf_fileSize, numberOfAdditionalAccessRights, additionalAccessRights);
            }
            /*
             * Communication mode is the figst byte of the response. [0]
             */
            sdf_comMode = IDESFireEV1.CommunicationType.get(respData[1]); /*
             * Byte 1
             */

            /*
             * Access rights are the next two bytes. (Bytes 2,3)
             */
            /*
             * Byte 2
             */
            sdf_readAccess = (byte) ((respData[3] >> 4) & (0xF));
            sdf_writeAccess = (byte) (respData[3] & (0x0F));

            /*
             * Byte 3
             */
            sdf_readWriteAccess = (byte) ((respData[2] >> 4) & (0xF));
            sdf_changeAccess = (byte) (respData[2] & (0x0F));

            /*
             * Size of data to be transferred. [Byte 4-6]
             */
            byte[] bFileSize = Arrays.copyOfRange(respData, 4, 7);
            sdf_fileSize = mUtility.bytesToInt(bFileSize);

            return new DESFireFile.StdDataFileSettings(sdf_comMode, sdf_readAccess,
                    sdf_writeAccess, sdf_readWriteAccess, sdf_changeAccess,
                    sdf_fileSize);
        }
        case DataBackup:
        {

            /**
             * Backup Data File.
             */

            IDESFireEV1.CommunicationType sdf_comMode;
            byte sdf_readAccess;
            byte sdf_writeAccess;
            byte sdf_readWriteAccess;
            byte sdf_changeAccess;

            int sdf_fileSize;

            /*
             * If Bit7 is set, additional access rights follow; Bit7 is
             * masked and the rights are read from the resp
             */
            if ((respData[1] & ~0x7F) == (byte) 0x80) {
                // Same layout and offsets as the standard data file branch.
                AdditionalAccessRightsInfo accessRightsInfo = retrieveAdditionalAccessRightsInfo(respData, 8);
                respData[1] = (byte) (respData[1] & (0x7F));
                sdf_comMode = IDESFireEV1.CommunicationType.get(respData[1]); /*
                 * Byte 1
                 */

                /*
                 * Access rights are the next two bytes. (Bytes 2,3)
                 */
                /*
                 * Byte 2
                 */
                sdf_readAccess = (byte) ((respData[3] >> 4) & (0xF));
                sdf_writeAccess = (byte) (respData[3] & (0x0F));

                /*
                 * Byte 3
                 */
                sdf_readWriteAccess = (byte) ((respData[2] >> 4) & (0xF));
                sdf_changeAccess = (byte) (respData[2] & (0x0F));

                /*
                 * Size of data to be transferred. [Byte 4-6]
                 */
                byte[] bFileSize = Arrays.copyOfRange(respData, 4, 7);
                sdf_fileSize = mUtility.bytesToInt(bFileSize);
                byte numberOfAdditionalAccessRights = accessRightsInfo.numberOfAdditionalAccessRights;
                byte[] additionalAccessRights = accessRightsInfo.additionalAccessRights;
                return new DESFireFile.BackupDataFileSettings(sdf_comMode, sdf_readAccess,
                        sdf_writeAccess, sdf_readWriteAccess, sdf_changeAccess,
                        sdf_fileSize, numberOfAdditionalAccessRights, additionalAccessRights);
            }

            /*
             * Communication mode is the figst byte of the response. [0]
             */
            sdf_comMode = IDESFireEV1.CommunicationType.get(respData[1]); /*
             * Byte 1
             */

            /*
             * Access rights are the next two bytes. (Bytes 2,3)
             */
            /*
             * Byte 2
             */
            sdf_readAccess = (byte) ((respData[3] >> 4) & (0xF));
            sdf_writeAccess = (byte) (respData[3] & (0x0F));

            /*
             * Byte 3
             */
            sdf_readWriteAccess = (byte) ((respData[2] >> 4) & (0xF));
            sdf_changeAccess = (byte) (respData[2] & (0x0F));

            /*
             * Size of data to be transferred. [Byte 4-6]
             */
            byte[] bFileSize = Arrays.copyOfRange(respData, 4, 7);
            sdf_fileSize = mUtility.bytesToInt(bFileSize);

            return new DESFireFile.BackupDataFileSettings(sdf_comMode, sdf_readAccess,
                    sdf_writeAccess, sdf_readWriteAccess, sdf_changeAccess,
                    sdf_fileSize);
        }
        default:
            // File types not handled above, including any type byte the enum maps to a type
            // without a case here, are reported as a usage error.
            throw new UsageException(decodeString(17, '\0', 2784).intern());
        }
        } catch (ArrayIndexOutOfBoundsException e) {
            // A response shorter than the fields read for its file type lands here.
            throw new InvalidResponseLengthException(decodeString(39, '\u773e', 572).intern());
        }
    }

    /**
     * Reads the additional access rights that follow the fixed fields when bit 7 of the mode byte
     * is set. The count byte sits just before index, and each right takes two bytes. If no rights
     * can be read it returns count 0 with a null array, so callers must accept a null rights
     * array.
     */
    static AdditionalAccessRightsInfo retrieveAdditionalAccessRightsInfo(byte[] respData, int index) {
        byte numberOfAdditionalAccessRights = 0;
        byte[] additionalAccessRights = null;
        // A response shorter than index, or a count of zero, leaves the defaults in place.
        if (respData.length >= index && respData[index - 1] != (byte) 0) {
            int counter = controlCounter;
            controlState = (counter + 81) % 128;
            byte count = respData[index - 1];
            // Example: index 18 with count 2 gives size 18 + 4 = 22. The count is a signed byte,
            // so counts 0x80 to 0xFF give a negative size that no array length can equal, and
            // those responses yield no rights.
            int size = index + (count << 1);
            // The response must end exactly after the last right. Any extra or missing byte leaves
            // the defaults in place.
            if (respData.length == size) {
                counter += 35;
                controlState = counter % 128;
                if (counter % 2 != 0) {
                    additionalAccessRights = Arrays.copyOfRange(respData, index, size);
                } else {
                    additionalAccessRights = Arrays.copyOfRange(respData, index, index << (count + 1));
                }
                // The count is only recorded together with a copied array, so a non-zero count
                // always comes with the rights bytes.
                numberOfAdditionalAccessRights = count;
            }
        }
        return new AdditionalAccessRightsInfo(numberOfAdditionalAccessRights, additionalAccessRights);
    }

    /**
     * Immutable pair of the rights count and the raw rights bytes (two per right), as read by
     * retrieveAdditionalAccessRightsInfo.
     */
    static class AdditionalAccessRightsInfo {

        final byte numberOfAdditionalAccessRights;
        final byte[] additionalAccessRights;

        AdditionalAccessRightsInfo(byte numberOfAdditionalAccessRights, byte[] additionalAccessRights) {
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
            this.additionalAccessRights = additionalAccessRights;
        }

    }

    /**
     * Picks the messaging mode for a file command from the file's settings. Four command codes are
     * mapped onto other codes so that the parent's rules for those codes decide. Three codes get
     * their own handling below, and everything else goes to the parent unchanged.
     */
    @Override
    IDESFireEV1.CommunicationType getCorrectCommunicationSettingsApplied(DESFireFile.FileSettings fileSettings,
            byte command) {
        switch (command) {
            // Each of these four codes is resolved exactly as the parent resolves the code passed
            // in its place.
            case (byte) 0x8B: {
                return super.getCorrectCommunicationSettingsApplied(fileSettings, (byte) 0x3B);
            }
            case (byte) 0x8D: {
                return super.getCorrectCommunicationSettingsApplied(fileSettings, (byte) 0x3D);
            }
            case (byte) 0xAB: {
                return super.getCorrectCommunicationSettingsApplied(fileSettings, (byte) 0xBB);
            }
            case (byte) 0xAD: {
                return super.getCorrectCommunicationSettingsApplied(fileSettings, (byte) 0xBD);
            }
            // For these codes a read/write access value of 0x0E yields Plain whatever mode the
            // file is configured with. Any other access value yields the file's own communication
            // settings.
            case (byte) 0xBA:
            case (byte) 0xC8:
            case (byte) 0xDB: {
                if (mIsAuthenticated) {
                    if (fileSettings.readWriteAccess == 0x0E) {
                        int next = controlState + 119;
                        controlCounter = next % 128;
                        return IDESFireEV1.CommunicationType.Plain;
                    }
                } else {
                    if (fileSettings.readWriteAccess == 0x0E) {
                        int next = controlCounter + 97;
                        controlState = next % 128;
                        if (next % 2 == 0) {
                            // failure path taken on an even counter value
                            throw new NullPointerException();
                        }
                        return IDESFireEV1.CommunicationType.Plain;
                    }
                }
                // Reached when read/write access is not 0x0E, in both the authenticated and
                // unauthenticated cases.
                return fileSettings.comSettings;
            }
            default: {
                return super.getCorrectCommunicationSettingsApplied(fileSettings, command);
            }
        }
    }

    /**
     * Sends command 0x69 with the 2-byte info mask and parses an 8-byte reply. The messaging mode
     * depends on the current authentication state.
     */
    @Override
    public final IDESFireEV2.DelegatedInfo getDelegatedInfo(short infoMask) {
        DESFireCommand cmd;
        DESFireResponse resp;

        int next = controlState + 109;
        controlCounter = next % 128;
        try {
            if (next % 2 != 0) {
                ((DESFireEV2) null).superHashCode();
            }
            // Native authentication is checked first, so the EV2 flag is only consulted when the
            // current authentication is not Native.
            if (mCurrentAuth == IDESFireEV1.AuthType.Native) {
                cmd = new DESFireCommand((byte) 0x69, null,
                        mUtility.intToBytes(infoMask, 2), IDESFireEV1.CommunicationType.Plain, mCmdSet);
                resp = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, mCmdSet);
            } else if (mIsEv2Authenticated) {
                cmd = new DESFireCommand((byte) 0x69,
                        mUtility.intToBytes(infoMask, 2), IDESFireEV1.CommunicationType.MACed, mCmdSet);
                resp = new DESFireResponse(IDESFireEV1.CommunicationType.MACed, mCmdSet);

            } else {
                cmd = new DESFireCommand((byte) 0x69,
                        mUtility.intToBytes(infoMask, 2), IDESFireEV1.CommunicationType.Plain, mCmdSet);
                resp = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, mCmdSet);

            }
            transceive(cmd, resp);
            DESFireUtil.invalidResponse(resp);
            byte[] respData = resp.getData();
            // Reply layout: byte 0 as is, bytes 1-2 and 3-4 as 16-bit values, and bytes 5-7 as a
            // 24-bit value. The short casts keep only the low 16 bits, so values from 0x8000 up
            // come out negative, for example 0x8000 becomes -32768.
            IDESFireEV2.DelegatedInfo info = new IDESFireEV2.DelegatedInfo(respData[0],
                    (short) mUtility.bytesToInt(new byte[]{respData[1], respData[2]}),
                    (short) mUtility.bytesToInt(new byte[]{respData[3], respData[4]}),
                    mUtility.bytesToInt(new byte[]{respData[5], respData[6], respData[7]}));
            next = controlCounter + 59;
            controlState = next % 128;
            return info;
        } catch (ArrayIndexOutOfBoundsException e) {
            // A reply shorter than 8 bytes fails on one of the indexed reads above and is reported
            // as a length error.
            throw new InvalidResponseLengthException(decodeString(39, '\u773e', 572).intern());
        }
    }

    @Override
    public void selectApplication(int appNumber) {
        int next = controlState + 59;
        controlCounter = next % 128;
        // Cleared before delegating, so the flag is already false even if the selection itself
        // fails. A session from the previous application must not make later commands use MACed
        // messaging.
        mIsEv2Authenticated = false;
        super.selectApplication(appNumber);
    }

    @Override
    public void selectApplication(byte[] appNumber) {
        int next = controlState + 103;
        controlCounter = next % 128;
        // Same rule as the int overload: the EV2 flag is cleared before the selection is
        // attempted.
        mIsEv2Authenticated = false;
        super.selectApplication(appNumber);
    }
}
