/*
 * Models a file's settings as an abstract base holding the file type, the communication mode and
 * four access-right nibbles, with one subclass per file type adding its own fields. Commands read
 * these getters. MFPChangeFileSettings packs the rights into two bytes. The read, write and value
 * commands test the rights for free access (0xE) to decide whether authentication and secure
 * messaging apply. FileType.get maps a received type byte back to its constant.
 */
package com.ralvelor.nfclib.desfire;

/**
 * File settings of the MIFARE Prime cards (DESFire Light, NTAG 424 DNA) as GetFileSettings
 * returns them: file type, communication mode, access rights read/write/read&write/change.
 */
public class MFPDESFireFile {

    public enum FileType {
        DATA_FILE((byte) 0x00), VALUE_FILE((byte) 0x02), RECORD_FILE((byte) 0x04), TRANSACTION_MAC_FILE((byte) 0x05);

        private final byte fileType;

        FileType(byte fileType) {
            this.fileType = fileType;
        }

        public byte getFileType() {
            return fileType;
        }

        /** The file type byte (standard data 0x00, value 0x02, cyclic record 0x04, TM 0x05). */
        public static FileType get(byte value) {
            // A linear search over the constants. An unlisted byte such as 0x01 returns null, so
            // callers must check the result before using it.
            for (FileType type : values()) {
                if (type.fileType == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Each access field is used only by its low nibble. settingsBytes shifts the read and
     * read&write fields left by four and casts to a byte, and it masks the write and change fields
     * with 0x0F. A value of 0xE marks free access for needsAuthentication.
     */
    public abstract static class FileSettings {
        protected FileType fileType;
        protected MFPCard.CommunicationMode communicationMode;
        protected byte readAccess;
        protected byte writeAccess;
        protected byte readWriteAccess;
        protected byte changeAccess;

        /**
         * Package-private, so only subclasses inside this package can create settings.
         */
        FileSettings(FileType fileType, MFPCard.CommunicationMode communicationMode, byte readAccess, byte writeAccess,
                     byte readWriteAccess, byte changeAccess) {
            this.fileType = fileType;
            this.communicationMode = communicationMode;
            this.readAccess = readAccess;
            this.writeAccess = writeAccess;
            this.readWriteAccess = readWriteAccess;
            this.changeAccess = changeAccess;
        }

        public FileType getFileType() {
            return fileType;
        }

        public MFPCard.CommunicationMode getCommunicationMode() {
            return communicationMode;
        }

        public byte getReadAccess() {
            return readAccess;
        }

        public byte getWriteAccess() {
            return writeAccess;
        }

        public byte getReadWriteAccess() {
            return readWriteAccess;
        }

        public byte getChangeAccess() {
            return changeAccess;
        }
    }

    public static class DataFileSettings extends FileSettings {
        /**
         * The constructor does not set this. It stays 0 until setFileSize is called.
         */
        protected int fileSize;

        public DataFileSettings(MFPCard.CommunicationMode communicationMode, byte readAccess, byte writeAccess,
                                byte readWriteAccess, byte changeAccess) {
            super(FileType.DATA_FILE, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
        }

        public int getFileSize() {
            return fileSize;
        }

        public void setFileSize(int fileSize) {
            this.fileSize = fileSize;
        }
    }

    /**
     * Stores the limits and flags for a value file. Besides the inherited getters, this class
     * exposes only isLimitedCreditValueEnabled.
     */
    public static class ValueFileSettings extends FileSettings {
        protected int lowerLimit;
        protected int upperLimit;
        protected int limitedCreditValue;
        protected boolean limitedCreditValueEnabled;
        protected boolean getValueEnabled;

        public ValueFileSettings(MFPCard.CommunicationMode communicationMode, byte readAccess, byte writeAccess,
                                 byte readWriteAccess, byte changeAccess, int lowerLimit, int upperLimit,
                                 int limitedCreditValue, boolean limitedCreditValueEnabled, boolean getValueEnabled) {
            super(FileType.VALUE_FILE, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.limitedCreditValue = limitedCreditValue;
            this.limitedCreditValueEnabled = limitedCreditValueEnabled;
            this.getValueEnabled = getValueEnabled;
        }

        public boolean isLimitedCreditValueEnabled() {
            return limitedCreditValueEnabled;
        }
    }

    /**
     * The record counts and size start at 0 and are filled only through the setters.
     */
    public static class RecordFileSettings extends FileSettings {
        protected int recordSize;
        protected int maxNumberOfRecords;
        protected int currentNumberOfRecords;

        public RecordFileSettings(MFPCard.CommunicationMode communicationMode, byte readAccess, byte writeAccess,
                                  byte readWriteAccess, byte changeAccess) {
            super(FileType.RECORD_FILE, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
        }

        public void setRecordSize(int recordSize) {
            this.recordSize = recordSize;
        }

        public void setMaxNumberOfRecords(int maxNumberOfRecords) {
            this.maxNumberOfRecords = maxNumberOfRecords;
        }

        public void setCurrentNumberOfRecords(int currentNumberOfRecords) {
            this.currentNumberOfRecords = currentNumberOfRecords;
        }
    }

    /** Transaction MAC file: file option bits 5 (TMC limit) and 4 (exclude unauthenticated ops), TM key, TMC limit. */
    public static class TransactionMACFileSettings extends FileSettings {
        /**
         * Matches file option bit 5, according to the class comment.
         */
        protected boolean isTMCLimitConfigEnabled;
        /**
         * Matches file option bit 4.
         */
        protected boolean isExcludeUnAuthenticatedOpEnabled;
        protected byte[] tmcLimit;
        /**
         * Stays Unknown until setKeyType is called. MFPCreateTransactionMacFileCommand writes key
         * type 0x02 itself and does not read this field.
         */
        protected MFPCard.KeyType keyType = MFPCard.KeyType.Unknown;
        /**
         * Defaults to 0 until setTmKeyVersion is called. The create command appends it after the
         * key.
         */
        protected byte mTmKeyVersion;

        public TransactionMACFileSettings(MFPCard.CommunicationMode communicationMode, boolean isTMCLimitConfigEnabled,
                                          boolean isExcludeUnAuthenticatedOpEnabled, byte readAccess, byte writeAccess,
                                          byte readWriteAccess, byte changeAccess, byte[] tmcLimit) {
            super(FileType.TRANSACTION_MAC_FILE, communicationMode, readAccess, writeAccess, readWriteAccess, changeAccess);
            this.isTMCLimitConfigEnabled = isTMCLimitConfigEnabled;
            this.isExcludeUnAuthenticatedOpEnabled = isExcludeUnAuthenticatedOpEnabled;
            // Stored by reference, so getTMCLimit returns the caller's own array and later changes
            // to it show through.
            this.tmcLimit = tmcLimit;
        }

        public byte[] getTMCLimit() {
            return tmcLimit;
        }

        public void setKeyType(MFPCard.KeyType keyType) {
            this.keyType = keyType;
        }

        public void setTmKeyVersion(byte tmKeyVersion) {
            this.mTmKeyVersion = tmKeyVersion;
        }
    }
}
