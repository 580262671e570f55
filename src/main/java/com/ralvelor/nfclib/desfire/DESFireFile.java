/*
 * Models DESFire file settings as a class hierarchy and turns them into command bytes.
 * FileSettings holds the communication mode and the four access-right nibbles. Subclasses add a
 * size, value limits, record counts or TM key data. Each static toByteArray starts from
 * FileSettings.toByteArray and appends its own little-endian fields through lsb and concat. The
 * constructors that take no count or rights pass zero and null for the additional access rights.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

/**
 * File settings of a DESFire EV1/EV2 application as GetFileSettings returns them and CreateFile /
 * ChangeFileSettings take them. Access rights are nibbles: read, write, read&write, change
 * (0xE free access, 0xF never). On the wire: comm settings, then RW|Change, then Read|Write.
 */
public class DESFireFile {

    /**
     * The constants are declared in wire order, so each ordinal equals the type byte that get
     * matches.
     */
    public enum FileType {
        DataStandard, DataBackup, Value, RecordLinear, RecordCyclic, TransactionMac;

        /** The file type byte of GetFileSettings (0x00..0x05). */
        public static FileType get(byte value) {
            switch (value) {
                case 0x00: return DataStandard;
                case 0x01: return DataBackup;
                case 0x02: return Value;
                case 0x03: return RecordLinear;
                case 0x04: return RecordCyclic;
                case 0x05: return TransactionMac;
                // Any other byte returns null.
                default: return null;
            }
        }
    }

    /**
     * MACed becomes 0x01, Enciphered 0x03, and any other mode 0x00. A null mode throws a
     * NullPointerException, as any switch on a null enum does.
     */
    static byte comSettingsByte(IDESFireEV1.CommunicationType comSettings) {
        switch (comSettings) {
            case MACed: return 0x01;
            case Enciphered: return 0x03;
            default: return 0x00;
        }
    }

    /**
     * Writes the low length bytes of value in little-endian order, so lsb(0x012345, 3) gives 45 23
     * 01. Higher bytes are dropped, so a value above the range of length bytes wraps without
     * error.
     */
    static byte[] lsb(int value, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (value >> (8 * i));
        }
        return out;
    }

    /**
     * Joins the parts in order, copying the growing array once per part. Zero parts give an empty
     * array, and a null part throws.
     */
    static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            int len = out.length;
            out = Arrays.copyOf(out, len + part.length);
            System.arraycopy(part, 0, out, len, part.length);
        }
        return out;
    }

    /**
     * The four access fields are meant to hold single nibbles, 0x0 to 0xF, because toByteArray
     * packs two of them into each byte.
     */
    public abstract static class FileSettings {
        public FileType type;
        public IDESFireEV1.CommunicationType comSettings;
        public byte readAccess;
        public byte writeAccess;
        public byte readWriteAccess;
        public byte changeAccess;

        /**
         * Stores the values as given, with no range check on the nibbles.
         */
        FileSettings(FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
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

        /** Comm settings and the two access-right bytes, as ChangeFileSettings sends them. */
        public static byte[] toByteArray(FileSettings settings) {
            // Byte 0 is the comm byte, byte 1 is read&write over change, and byte 2 is read over
            // write. Read 1, write 2, read&write 3 and change 0 give 0x30 0x12, the bytes the EV3
            // parse reads back. The high nibbles are not masked, so a field above 0xF loses bits
            // to the byte cast.
            return new byte[]{comSettingsByte(settings.comSettings),
                    (byte) ((settings.readWriteAccess << 4) | (settings.changeAccess & 0x0F)),
                    (byte) ((settings.readAccess << 4) | (settings.writeAccess & 0x0F))};
        }
    }

    /** Settings that may carry EV2 additional access rights: their count and the rights bytes. */
    abstract static class AdditionalRightsSettings extends FileSettings {
        private final byte numberOfAdditionalAccessConditions;
        private final byte[] additionalAccessRights;

        AdditionalRightsSettings(FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess,
                                 byte writeAccess, byte readWriteAccess, byte changeAccess,
                                 byte numberOfAdditionalAccessConditions, byte[] additionalAccessRights) {
            super(type, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess);
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.additionalAccessRights = additionalAccessRights;
        }

        public byte getNumberOfAdditionalAccessConditions() {
            return numberOfAdditionalAccessConditions;
        }

        /**
         * Returns the stored array itself, not a copy. It is null when the settings were built
         * through a constructor without rights.
         */
        public byte[] getNumberOfAdditionalAccessRights() {
            return additionalAccessRights;
        }
    }

    /**
     * The constructor is package-private, so code outside the package builds data files through
     * the standard and backup subclasses.
     */
    public static class DataFileSettings extends AdditionalRightsSettings {
        /**
         * Must fit in 3 bytes, because toByteArray writes only the low 24 bits.
         */
        public int fileSize;

        DataFileSettings(FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                         byte readWriteAccess, byte changeAccess, int fileSize, byte count, byte[] rights) {
            super(type, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, count, rights);
            this.fileSize = fileSize;
        }

        /** Comm settings, access rights, 3-byte file size (LSB first). */
        public static byte[] toByteArray(DataFileSettings settings) {
            // Output is 3 header bytes plus 3 size bytes, 6 in all.
            return concat(FileSettings.toByteArray(settings), lsb(settings.fileSize, 3));
        }
    }

    public static class StdDataFileSettings extends DataFileSettings {
        public StdDataFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                                   byte readWriteAccess, byte changeAccess, int fileSize) {
            // Delegates with no additional access rights: count 0 and rights null.
            this(comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize, (byte) 0, null);
        }

        public StdDataFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                                   byte readWriteAccess, byte changeAccess, int fileSize, byte count, byte[] rights) {
            super(FileType.DataStandard, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize, count, rights);
        }
    }

    public static class BackupDataFileSettings extends DataFileSettings {
        public BackupDataFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                                      byte readWriteAccess, byte changeAccess, int fileSize) {
            this(comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize, (byte) 0, null);
        }

        public BackupDataFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                                      byte readWriteAccess, byte changeAccess, int fileSize, byte count, byte[] rights) {
            super(FileType.DataBackup, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, fileSize, count, rights);
        }
    }

    /**
     * The limits and the limited credit value are written as 32-bit little-endian values, so
     * negative ints keep their two's-complement bytes.
     */
    public static class ValueFileSettings extends AdditionalRightsSettings {
        public int lowerLimit;
        public int upperLimit;
        public int limitedCreditValue;
        public boolean limitedCreditEnabled;
        public boolean getFreeValueEnabled;

        public ValueFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                                 byte readWriteAccess, byte changeAccess, int lowerLimit, int upperLimit,
                                 int limitedCreditValue, boolean limitedCreditEnabled, boolean getFreeValueEnabled) {
            this(comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, lowerLimit, upperLimit,
                    limitedCreditValue, limitedCreditEnabled, getFreeValueEnabled, (byte) 0, null);
        }

        public ValueFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                                 byte readWriteAccess, byte changeAccess, int lowerLimit, int upperLimit,
                                 int limitedCreditValue, boolean limitedCreditEnabled, boolean getFreeValueEnabled,
                                 byte count, byte[] rights) {
            super(FileType.Value, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, count, rights);
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.limitedCreditValue = limitedCreditValue;
            this.limitedCreditEnabled = limitedCreditEnabled;
            this.getFreeValueEnabled = getFreeValueEnabled;
        }

        /** Comm settings, access rights, lower, upper limit and value (4 bytes each), flag byte. */
        public static byte[] toByteArray(ValueFileSettings settings) {
            // The flag byte uses bit 0 for limitedCreditEnabled and bit 1 for getFreeValueEnabled,
            // so both set gives 0x03. Output is 3+4+4+4+1 = 16 bytes.
            return concat(FileSettings.toByteArray(settings), lsb(settings.lowerLimit, 4), lsb(settings.upperLimit, 4),
                    lsb(settings.limitedCreditValue, 4),
                    new byte[]{(byte) ((settings.limitedCreditEnabled ? 0x01 : 0) | (settings.getFreeValueEnabled ? 0x02 : 0))});
        }
    }

    /**
     * The constructor is package-private, so code outside the package builds record files through
     * the linear and cyclic subclasses.
     */
    public static class RecordFileSettings extends AdditionalRightsSettings {
        public int recordSize;
        public int maxNumberOfRecords;
        public int currentNumberOfRecords;

        RecordFileSettings(FileType type, IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                           byte readWriteAccess, byte changeAccess, int recordSize, int maxNumberOfRecords,
                           int currentNumberOfRecords, byte count, byte[] rights) {
            super(type, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, count, rights);
            this.recordSize = recordSize;
            this.maxNumberOfRecords = maxNumberOfRecords;
            this.currentNumberOfRecords = currentNumberOfRecords;
        }

        /** Comm settings, access rights, record size and max number of records (3 bytes each). */
        public static byte[] toByteArray(RecordFileSettings settings) {
            // currentNumberOfRecords is not written, so the output is 3+3+3 = 9 bytes.
            return concat(FileSettings.toByteArray(settings), lsb(settings.recordSize, 3), lsb(settings.maxNumberOfRecords, 3));
        }
    }

    /**
     * Linear and cyclic settings differ only in the FileType they pass up; toByteArray gives the
     * same bytes for both.
     */
    public static class LinearRecordFileSettings extends RecordFileSettings {
        public LinearRecordFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                                        byte readWriteAccess, byte changeAccess, int recordSize, int maxNumberOfRecords,
                                        int currentNumberOfRecords) {
            this(comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, recordSize, maxNumberOfRecords,
                    currentNumberOfRecords, (byte) 0, null);
        }

        public LinearRecordFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                                        byte readWriteAccess, byte changeAccess, int recordSize, int maxNumberOfRecords,
                                        int currentNumberOfRecords, byte count, byte[] rights) {
            super(FileType.RecordLinear, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, recordSize,
                    maxNumberOfRecords, currentNumberOfRecords, count, rights);
        }
    }

    public static class CyclicRecordFileSettings extends RecordFileSettings {
        public CyclicRecordFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                                        byte readWriteAccess, byte changeAccess, int recordSize, int maxNumberOfRecords,
                                        int currentNumberOfRecords) {
            this(comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, recordSize, maxNumberOfRecords,
                    currentNumberOfRecords, (byte) 0, null);
        }

        public CyclicRecordFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                                        byte readWriteAccess, byte changeAccess, int recordSize, int maxNumberOfRecords,
                                        int currentNumberOfRecords, byte count, byte[] rights) {
            super(FileType.RecordCyclic, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess, recordSize,
                    maxNumberOfRecords, currentNumberOfRecords, count, rights);
        }
    }

    /** Transaction MAC file: the access rights plus the TM key option byte and key version. */
    public static class Ev2TransactionMacFileSettings extends FileSettings {
        public byte keyOption;
        public byte keyVersion;

        public Ev2TransactionMacFileSettings(IDESFireEV1.CommunicationType comSettings, byte readAccess, byte writeAccess,
                                             byte readWriteAccess, byte changeAccess, byte keyOption, byte keyVersion) {
            super(FileType.TransactionMac, comSettings, readAccess, writeAccess, readWriteAccess, changeAccess);
            this.keyOption = keyOption;
            this.keyVersion = keyVersion;
        }

        /**
         * Accepts the base type but casts it, so any other settings object throws
         * ClassCastException. Output is the 3 header bytes, then key option and key version.
         */
        public static byte[] toByteArray(FileSettings settings) {
            Ev2TransactionMacFileSettings tm = (Ev2TransactionMacFileSettings) settings;
            return concat(FileSettings.toByteArray(settings), new byte[]{tm.keyOption, tm.keyVersion});
        }
    }
}
