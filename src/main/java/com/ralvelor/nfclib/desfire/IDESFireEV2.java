/*
 * Extends the EV1 interface with EV2 features: key sets and their versions, EV2 authentication,
 * delegated application info, MIsmart applications and their MACs, virtual card selection,
 * secondary applications, transaction MAC commits, originality and proximity checks, and frame
 * size. Many EV1 methods are redeclared with identical parameter types. Those merge with the
 * inherited method, so an implementation writes each one once. The overloads taking
 * EV2ApplicationKeySettings are new methods next to the EV1 ones.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;

public interface IDESFireEV2 extends IDESFireEV1 {
    /**
     * Value returned by getSubType.
     */
    enum SubType { UNKNOWN, MIFAREIdentity }

    /** GetDelegateInfo reply: DAM slot version, quota limit, free blocks, AID. */
    class DelegatedInfo {
        /**
         * All fields are final and set only through the constructor.
         */
        public final byte damSlotVersion;
        public final short quotaLimit;
        /**
         * The quota and free block counts are signed shorts.
         */
        public final short freeBlocks;
        public final int aid;

        public DelegatedInfo(byte damSlotVersion, short quotaLimit, short freeBlocks, int aid) {
            this.damSlotVersion = damSlotVersion;
            this.quotaLimit = quotaLimit;
            this.freeBlocks = freeBlocks;
            this.aid = aid;
        }
    }
    /**
     * Same parameter types as the EV1 authenticate, so this is the same method.
     */
    void authenticate(int keyNo, IDESFireEV1.AuthType authType, KeyType keyType, IKeyData input);
    EV1KeySettings getKeySettings();
    byte getKeyVersionFor(int keynumber);
    /**
     * Identifies a key by key-set number and position within the set, both as bytes.
     */
    byte getKeyVersionFromKeySet(byte keySetNumber, byte keyNumberInKeySet);
    byte[] getAllKeySetVersion();
    void changeMISMARTKey(int keyNo, KeyType keyType, byte[] oldKey, byte[] newKey, byte keyVersion);
    void changeVCKey(int keyNo, byte[] oldKey, byte[] newKey, byte keyVersion);
    byte[] selectVirtualCard(byte[] uidOrRNDI, IKeyData diversifiedMasterKeyRec, IKeyData vcKeyRec);
    void changeKey(int keyNo, KeyType keyType, byte[] oldKey, byte[] newKey, byte keyVersion);
    void ev2ChangeKey(int currentKeyNo, int newkeyNo, KeyType keyType, byte[] currKeyData, byte[] newKeyData, byte newKeyVerNo);
    /**
     * The key-set methods take a key-set index or key number as a byte.
     */
    void initializeKeySet(byte keySetIndex, KeyType keySetKeyType);
    void finalizeKeySet(byte keyNumber, byte versionKey);
    void rollKeySet(byte keyNumber);
    void createApplication(byte[] applicationId, EV2ApplicationKeySettings ev2ApplicationKeySettings);
    void createApplication(byte[] applicationId, EV2ApplicationKeySettings ev2ApplicationKeySettings, byte[] isoFileID, byte[] dfName);
    void createMISmartApplication(byte[] applicationID, EV2ApplicationKeySettings keySettings, MISmartApplicationSettings miSettings, byte[] proxRFAuthKey, byte[] vicinity15693AuthKey);
    void createMISmartApplication(byte[] applicationID, EV2ApplicationKeySettings keySettings, MISmartApplicationSettings miSettings, byte[] iSO14443AuthKey, byte[] iSO15693AuthKey, byte[] iSOFileID, byte[] iSOFileName);
    /**
     * The second overload adds the ISO file ID and DF name.
     */
    byte[] generateMISmartAppMAC(byte[] optionReturnCode, EV2ApplicationKeySettings keySettings, MISmartApplicationSettings miSettings, byte[] sessionKey, IKeyData miFareApplicationDiversificationKey, KeyType androidEnumCipherType);
    byte[] generateMISmartAppMAC(byte[] optionReturnCode, EV2ApplicationKeySettings keySettings, MISmartApplicationSettings miSettings, byte[] sessionKey, IKeyData miFareApplicationDiversificationKey, KeyType androidEnumCipherType, byte[] iSOFileId, byte[] dfName);
    void createFile(int fileNo, DESFireFile.FileSettings fileSettings);
    void createFile(int fileNo, byte[] iSOFileID, DESFireFile.FileSettings fileSettings);
    DESFireFile.FileSettings getFileSettings(int fileNo);
    /**
     * infoMask is passed as a short and the reply comes back as a DelegatedInfo.
     */
    IDESFireEV2.DelegatedInfo getDelegatedInfo(short infoMask);
    void selectApplication(int appNumber);
    void selectApplication(byte[] appNumber);
    /**
     * Takes two application IDs in a single select.
     */
    void selectApplication(int appId1, int appId2);
    /**
     * The activate and deactivate calls report their result as a boolean.
     */
    boolean activateSecondaryApplication();
    boolean deActivateSecondaryApplication();
    byte[] readData(int fileId, int offset, int length);
    byte[] readData(int fileId, int offset, int length, IDESFireEV1.CommunicationType secureMessaging, int maxNumOfBytesExpected);
    void writeData(int fileId, int offset, byte[] data);
    void writeData(int fileId, int offset, byte[] data, IDESFireEV1.CommunicationType secureMessaging);
    int getValue(int fileId);
    int getValue(int fileId, IDESFireEV1.CommunicationType secureMessaging);
    void commitTransaction();
    void credit(int fileId, int value);
    void credit(int fileIdPara, int value, IDESFireEV1.CommunicationType secureMessaging);
    void debit(int fileId, int value);
    void debit(int fileIdPara, int value, IDESFireEV1.CommunicationType secureMessaging);
    void limitedCredit(int fileIdPara, int value);
    void limitedCredit(int fileIdPara, int value, IDESFireEV1.CommunicationType secureMessaging);
    byte[] readRecords(int fileId, int recordNumber, int numRecords, int recordSize, IDESFireEV1.CommunicationType secureMessaging, int maxNumOfBytesExpected);
    byte[] readRecords(int fileId, int recordNumber, int numRecords);
    void writeRecord(int fileId, int recordNumber, byte[] data, IDESFireEV1.CommunicationType secureMessaging);
    void writeRecord(int fileId, int recordNumber, byte[] data);
    void clearRecordFile(int fileId);
    void clearRecordFile(int fileId, IDESFireEV1.CommunicationType secureMessaging);
    /**
     * Unlike commitTransaction, this returns bytes; commitReaderId takes a reader ID and also
     * returns bytes.
     */
    byte[] commitAndGetTransactionMac();
    byte[] commitReaderId(byte[] readerID);
    void isoSelectFileEFunderDF(byte fileIdentifier[]);
    void isoSelectMasterFile();
    /**
     * The parameter types match the EV1 isoSelectFile (boolean, byte, boolean, byte[]), so this is
     * the same method; only the parameter names differ.
     */
    byte[] isoSelectFile(boolean en7816_4, byte fileOption, boolean returnFileCtrlInfo, byte fileIdentifier[]);
    void isoSelectFile(byte[] fileIdentifier, byte selCtrl);
    byte[] isoReadBinary(int offset, int length);
    byte[] isoReadBinary(byte[] fileID, int offset, int length);
    void isoUpdateBinary(byte[] fileID, int offset, byte[] data);
    /**
     * The types (byte, byte, int) match the EV1 isoReadRecords, so this is the same method, even
     * though the EV1 parameter names are recordNo and recordOffset.
     */
    byte[] isoReadRecords(byte fileID, byte recordNo, int noOfRecords);
    void isoAppendRecord(byte fileID, byte recordNo, byte[] data);
    boolean doAsymmetricOriginalityCheck(byte[] signatureVerifKey);
    void proximityCheck(IKeyData key, int dummyBytes);
    byte[] readSignature();
    byte[] generateEncryptedMISmartAppDefaultKey(IKeyData destKeyInfo, KeyType destKeyType, byte[] destKey, byte destKeyVersion);
    /**
     * The first form takes raw key bytes. Of the two NonFirst forms, one adds TLV data.
     */
    void authenticateEV2First(int keyNo, IKeyData pKeyInfo, byte[] keyBytes);
    void authenticateEV2NonFirst(int keyNo, IKeyData pKeyInfo, byte[] tlvData);
    void authenticateEV2NonFirst( int keyNo, IKeyData keyData);
    /**
     * Note the argument order: newKey comes before oldKey, the reverse of changeKey.
     */
    void changePICCKeys(int keyNo, KeyType keyType, byte[] newKey, byte[] oldKey, byte version);
    IKeyData getDerivedSymmetricOriginalityKey(IKeyData masterKeyToTransform, byte SYMMETRIC_KEY_TYPE, byte[] uid);
    IDESFireEV2.SubType getSubType();
    void setPICCFrameSize(PICCFrameSize piccFrameSize);
    /**
     * The parameters are the two bytes and the flag exactly as named in the signature.
     */
    byte[] getKeySetVersion(byte paramByte1, byte paramByte2, boolean paramBoolean);
    byte[] getVersion();
    int getFreeMemory();
    void isoExternalAuthenticate(IKeyData key);
    byte[] isoSelect(byte[] id, IKeyData key);
}
