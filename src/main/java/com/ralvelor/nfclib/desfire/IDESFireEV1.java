/*
 * Declares the DESFire EV1 operations an implementation provides: command set and authentication,
 * key settings and keys, applications, files, data, value and record access, commit and abort, ISO
 * 7816 selects and reads, Type 4 Tag formatting and NDEF, and card information. Many methods come
 * in pairs where the shorter form omits the communication mode or ISO identifiers. The nested
 * enums and CardDetails are the value types these calls take or return.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IReader;
import java.util.ArrayList;
import com.ralvelor.nfclib.desfire.DESFireFile.FileSettings;
import com.ralvelor.nfclib.ndef.INdefMessage;

public interface IDESFireEV1 {
    /** Authentication schemes: native DES, ISO 3DES/3K3DES, AES. */
    enum AuthType { Native, ISO, AES }

    /** Native DESFire frames or ISO 7816 wrapped frames. */
    enum CommandSet { Native, ISO }

    /** File communication settings (bits 0..1 of the comm-settings byte). */
    enum CommunicationType {
        /**
         * The declaration order gives ordinals 0, 1 and 2.
         */
        Plain, MACed, Enciphered;

        /** 0 and 2 are plain, 1 MACed, 3 fully enciphered. */
        public static CommunicationType get(byte value) {
            // Only bits 0..1 are used, so high bits never change the result. For example, 0x31 &
            // 0x03 = 1 gives MACed, and (byte) 0xFF becomes -1, whose & 0x03 is 3, giving
            // Enciphered.
            switch (value & 0x03) {
                case 1: return MACed;
                case 3: return Enciphered;
                default: return Plain;
            }
        }
    }

    /** What getCardDetails() reports about the card. */
    class CardDetails {
        /**
         * All fields are public and mutable, and an implementation fills them in getCardDetails.
         */
        public String cardName;
        public String deliveryType;
        public byte[] uid;
        public byte[] atqa;
        /**
         * SAK is held in a short rather than a byte.
         */
        public short sak;
        public byte[] historicalBytes;
        public int maxTranscieveLength;
        public byte vendorID;
        public byte majorVersion;
        public byte minorVersion;
        public int totalMemory;
        public int freeMemory;
    }
    void setCommandSet(CommandSet cmdSet);
    String getDeliveryType();
    CardDetails getCardDetails();
    /**
     * The key material comes as IKeyData, with authType and keyType selecting the scheme.
     */
    void authenticate(int keyNo, AuthType authType, KeyType keyType, IKeyData keyData);
    IReader getReader();
    void changeKeySettings(EV1KeySettings keySettings);
    EV1KeySettings getKeySettings();
    /**
     * Takes the old key bytes before the new ones.
     */
    void changeKey(int keyno, KeyType keyType, byte[] oldKey, byte[] newKey, byte keyVersion);
    byte getKeyVersionFor(int keyno);
    /**
     * The overload without isoFileId and isoDfName creates the application without ISO
     * identifiers.
     */
    void createApplication(byte[] applicationId, EV1ApplicationKeySettings settings, byte[] isoFileId, byte[] isoDfName);
    void createApplication(byte[] applicationId, EV1ApplicationKeySettings settings);
    void deleteApplication(int appId);
    void deleteApplication(byte[] appId);
    int[] getApplicationIDs();
    ArrayList<DirectoryFileNameInfo> getDFName();
    void selectApplication(int applicationID);
    void selectApplication(byte[] applicationID);
    void format();
    byte[] getVersion();
    int getFreeMemory();
    byte[] getFileIDs();
    int[] getISOFileIDs();
    /**
     * FileSettings from DESFireFile is used for reading, changing and creating files.
     */
    FileSettings getFileSettings( int fileNumber);
    void changeFileSettings( int fileNumber, FileSettings settings);
    void createFile(int fileNo, DESFireFile.FileSettings fileSettings);
    void createFile(int fileNo, byte[] isoFileId, DESFireFile.FileSettings fileSettings);
    void deleteFile(int fileNo);
    byte[] readData(int fileNo, int offset, int length);
    /**
     * The long form takes the communication mode and file size explicitly; the short form above
     * omits them.
     */
    byte[] readData(int fileNo, int offset, int length, CommunicationType commMode, int fileSize);
    void writeData(int fileNo, int offset, byte[] data, CommunicationType commMode);
    void writeData(int fileNo, int offset, byte[] data);
    int getValue(int fileNo);
    int getValue(int fileNo, CommunicationType comType);
    void credit(int fileNo, int value);
    void credit(int fileNo, int value, CommunicationType comType);
    void debit(int fileNo, int value, CommunicationType comType);
    void debit(int fileNo, int value);
    void limitedCredit(int fileNo, int value, CommunicationType comType);
    void limitedCredit(int fileNo, int value);
    void writeRecord(int fileNo, int offset, byte[] recordData, CommunicationType comType);
    void writeRecord(int fileNo, int offset, byte[] recordData);
    /**
     * The long form takes the record size, communication mode and expected data length.
     */
    byte[] readRecords(int fileNo, int startingRecordNo, int numberOfRecords, int recordSize, CommunicationType commSett, int expectedDataLength);
    byte[] readRecords(int fileNumber, int startingRecordNumber, int numberOfRecords);
    void clearRecordFile(int fileNumber);
    void clearRecordFile(int fileNumber, CommunicationType commSett);
    /**
     * commitTransaction and abortTransaction take no arguments and return nothing.
     */
    void commitTransaction();
    void abortTransaction();
    void isoSelectFileEFunderDF(byte[] mFileId);
    void isoSelectMasterFile();
    void isoSelectFile(byte[] fileId, byte selectMode);
    /**
     * Unlike the void overload above, this one returns bytes and has a requestFCI flag.
     */
    byte[] isoSelectFile(boolean PICC, byte selMode, boolean requestFCI, byte[] fileId);
    byte[] isoReadBinary(int offset, int readLength);
    byte[] isoReadBinary(byte[] fileId, int offset, int readLength);
    void isoUpdateBinary(byte[] fileId, int offset, byte[] data);
    byte[] isoReadRecords(byte recordNo, byte recordOffset, int recordCount);
    void isoAppendRecord(byte fileId, byte offset, byte[] data);
    void isoAuthenticate(int keyNo, KeyType keyType, IKeyData key);
    void formatT4T(int keyNo);
    void formatT4T(int ndefFileSize, IKeyData kd, byte[] secureMessagingKey);
    void writeNDEF(INdefMessage msg);
    byte[] getUID();
    byte[] getManufacturerUID();
    boolean isNXP();
    /**
     * toByteArray of the settings is package-private, so an implementation in this package can
     * encode them.
     */
    void setConfigurationByte(EV1PICCConfigurationSettings settings);
    boolean isT4T();
    INdefMessage readNDEF();
    CommandSet getCommandSet();
    String getAuthStatus();
    CardType getType();
    int getTotalMemory();
    byte[] getKeyVersion(int keyNum);
}
