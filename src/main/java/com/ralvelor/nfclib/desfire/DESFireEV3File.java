/*
 * Models the settings of each DESFire EV3 file kind and turns them into the byte string sent when
 * creating such a file. An abstract base holds the file type, the communication setting and the
 * four access-right nibbles, and its header() packs them into the three bytes that each subclass's
 * static toByteArray puts first, followed by that kind's own fields. Standard data files also
 * carry Secure Dynamic Messaging fields, read through getters, which no code here writes. take3
 * reads 3-byte fields from a byte array by moving a shared cursor forward.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

/**
 * File settings of a DESFire EV3 application. Bytes on the wire: file option (bits 0..1 comm mode,
 * bit 6 SDM enabled), access rights RW|Change then Read|Write, then the type's own fields, values
 * LSB first. A standard data file may carry Secure Dynamic Messaging (SDM) options.
 */
public class DESFireEV3File {

    /**
     * Tag stored in every settings object; most subclasses fix it in their constructor, but data
     * and record settings take it from the caller.
     */
    public enum EV3FileType { DataStandard, DataBackup, Value, RecordLinear, RecordCyclic, TransactionMac }

    /**
     * Base of all file kinds; its fields are public and mutable, and header() reads them at call
     * time, so a change made after construction still reaches the serialized bytes.
     */
    public abstract static class EV3FileSettings {
        public EV3FileType type;
        public IDESFireEV1.CommunicationType comSettings;
        public byte readAccess;
        public byte writeAccess;
        public byte readWriteAccess;
        public byte changeAccess;

        EV3FileSettings(EV3FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                        byte readWriteAccess, byte changeAccess) {
            this.type = type;
            this.comSettings = comSettings;
            this.readAccess = readAccess;
            this.writeAccess = writeAccess;
            this.readWriteAccess = readWriteAccess;
            this.changeAccess = changeAccess;
        }

        public IDESFireEV1.CommunicationType getComSettings() {
            return comSettings;
        }

        /** File option byte and the two access-rights bytes. */
        byte[] header() {
            // The first byte comes from DESFireFile.comSettingsByte; each access-right byte joins
            // two nibbles, with only the low four bits of the left value surviving the shift and
            // the byte cast, e.g. readWriteAccess 0xE with changeAccess 0x0 gives 0xE0, and
            // readAccess 0xE with writeAccess 0x1 gives 0xE1.
            return new byte[]{DESFireFile.comSettingsByte(comSettings),
                    (byte) ((readWriteAccess << 4) | (changeAccess & 0x0F)), (byte) ((readAccess << 4) | (writeAccess & 0x0F))};
        }
    }

    /**
     * Shared by standard and backup data files; the type is passed through unchecked, so the
     * caller sets which data kind this is.
     */
    public static class EV3DataFileSettings extends EV3FileSettings {
        public int fileSize;

        EV3DataFileSettings(EV3FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                            byte readWriteAccess, byte changeAccess, int fileSize) {
            super(type, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess);
            this.fileSize = fileSize;
        }
    }

    /** Standard data file; SDM fields are filled from GetFileSettings (offsets 3 bytes, LSB first). */
    public static class StdEV3DataFileSettings extends EV3DataFileSettings {
        /**
         * No code in this file assigns the SDM fields, so unless other code sets them the flags
         * stay false and the arrays stay null, and the getters below return those defaults.
         */
        boolean sdmEnabled;
        boolean uidMirroringEnabled;
        boolean sdmReadCounterEnabled;
        boolean sdmReadCounterLimitEnabled;
        boolean sdmEncryptFileDataEnabled;
        byte sdmOptions;
        byte[] sdmAccessRights;
        byte[] uidOffset;
        byte[] sdmReadCounterOffset;
        byte[] piccDataOffset;
        byte[] sdmMacInputOffset;
        byte[] sdmEncryptionOffset;
        byte[] sdmEncryptionLength;
        byte[] sdmMacOffset;
        byte[] sdmReadCounterLimit;

        public StdEV3DataFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                                      byte readWriteAccess, byte changeAccess, int fileSize) {
            super(EV3FileType.DataStandard, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize);
        }

        public boolean isSDMEnabled() { return sdmEnabled; }
        public boolean isUIDMirroringEnabled() { return uidMirroringEnabled; }
        public boolean isSDMReadCounterEnabled() { return sdmReadCounterEnabled; }
        public boolean isSDMReadCounterLimitEnabled() { return sdmReadCounterLimitEnabled; }
        public boolean isSDMEncryptFileDataEnabled() { return sdmEncryptFileDataEnabled; }
        public byte[] getSdmAccessRights() { return sdmAccessRights; }
        public byte[] getUidOffset() { return uidOffset; }
        public byte[] getSdmReadCounterOffset() { return sdmReadCounterOffset; }
        public byte[] getPiccDataOffset() { return piccDataOffset; }
        public byte[] getSdmMacInputOffset() { return sdmMacInputOffset; }
        public byte[] getSdmEncryptionOffset() { return sdmEncryptionOffset; }
        public byte[] getSdmEncryptionLength() { return sdmEncryptionLength; }
        public byte[] getSdmMacOffset() { return sdmMacOffset; }
        public byte[] getSdmReadCounterLimit() { return sdmReadCounterLimit; }

        /** CreateStdDataFile data: file option, access rights, 3-byte file size. */
        public static byte[] toByteArray(StdEV3DataFileSettings settings) {
            // Only header and size are written, so the result is always 6 bytes, 3 from header()
            // and 3 from the size; the SDM fields of the object are not part of it.
            return DESFireFile.concat(settings.header(), DESFireFile.lsb(settings.fileSize, 3));
        }
    }

    public static class BackupEV3DataFileSettings extends EV3DataFileSettings {
        public BackupEV3DataFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                                         byte readWriteAccess, byte changeAccess, int fileSize) {
            super(EV3FileType.DataBackup, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize);
        }

        public static byte[] toByteArray(BackupEV3DataFileSettings settings) {
            // Same 6-byte layout as a standard data file, since a backup file has no extra fields.
            return DESFireFile.concat(settings.header(), DESFireFile.lsb(settings.fileSize, 3));
        }
    }

    public static class ValueFileSettings extends EV3FileSettings {
        public int lowerLimit;
        public int upperLimit;
        public int limitedCreditValue;
        public boolean limitedCreditEnabled;
        public boolean getFreeValueEnabled;

        public ValueFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                                 byte readWriteAccess, byte changeAccess, int lowerLimit, int upperLimit,
                                 int limitedCreditValue, boolean limitedCreditEnabled, boolean getFreeValueEnabled) {
            super(EV3FileType.Value, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess);
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.limitedCreditValue = limitedCreditValue;
            this.limitedCreditEnabled = limitedCreditEnabled;
            this.getFreeValueEnabled = getFreeValueEnabled;
        }

        public static byte[] toByteArray(ValueFileSettings settings) {
            // Gives 3 + 4 + 4 + 4 + 1 = 16 bytes; the last byte puts limited credit in bit 0 and
            // free GetValue in bit 1, so both enabled gives 0x03 and neither gives 0x00.
            return DESFireFile.concat(settings.header(), DESFireFile.lsb(settings.lowerLimit, 4),
                    DESFireFile.lsb(settings.upperLimit, 4), DESFireFile.lsb(settings.limitedCreditValue, 4),
                    new byte[]{(byte) ((settings.limitedCreditEnabled ? 0x01 : 0) | (settings.getFreeValueEnabled ? 0x02 : 0))});
        }
    }

    public static class RecordFileSettings extends EV3FileSettings {
        public int recordSize;
        public int maxNumberOfRecords;
        public int currentNumberOfRecords;

        /**
         * The type argument is stored without a check, so any EV3FileType is accepted, not only
         * the two record kinds.
         */
        public RecordFileSettings(EV3FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess,
                                  byte writeAccess, byte readWriteAccess, byte changeAccess, int recordSize,
                                  int maxNumberOfRecords, int currentNumberOfRecords) {
            super(type, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess);
            this.recordSize = recordSize;
            this.maxNumberOfRecords = maxNumberOfRecords;
            this.currentNumberOfRecords = currentNumberOfRecords;
        }

        /**
         * Writes record size and maximum record count, 3 bytes each, for 9 bytes in all;
         * currentNumberOfRecords is left out of the output.
         */
        public static byte[] toByteArray(RecordFileSettings settings) {
            return DESFireFile.concat(settings.header(), DESFireFile.lsb(settings.recordSize, 3),
                    DESFireFile.lsb(settings.maxNumberOfRecords, 3));
        }
    }

    /** Transaction MAC file: access rights, TM key option and key version. */
    public static class EV3TransactionMacFileSettings extends EV3FileSettings {
        public byte keyOption;
        public byte keyVersion;

        public EV3TransactionMacFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                                             byte readWriteAccess, byte changeAccess, byte keyOption, byte keyVersion) {
            super(EV3FileType.TransactionMac, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess);
            this.keyOption = keyOption;
            this.keyVersion = keyVersion;
        }

        public static byte[] toByteArray(EV3TransactionMacFileSettings settings) {
            // Header followed by the key option and key version bytes as given, 5 bytes in all.
            return DESFireFile.concat(settings.header(), new byte[]{settings.keyOption, settings.keyVersion});
        }
    }

    /**
     * pos is a one-element array that works as a cursor shared between calls, so a run of calls
     * reads consecutive 3-byte fields; copyOfRange pads with zero bytes past the end of data and
     * throws once pos[0] is beyond the array length.
     */
    static byte[] take3(byte[] data, int[] pos) {
        byte[] out = Arrays.copyOfRange(data, pos[0], pos[0] + 3);
        pos[0] += 3;
        return out;
    }
}
