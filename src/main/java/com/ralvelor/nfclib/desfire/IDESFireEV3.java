/*
 * Extends the EV2 interface with EV3 file settings and file counters, deletion of applications
 * with a key, secure dynamic messaging MAC verification, DAM key derivation, an EV3 proximity
 * check, and MIsmart calls typed on EV3 key settings. Most other members redeclare inherited
 * signatures and merge with them.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.ndef.INdefMessage;

public interface IDESFireEV3 extends IDESFireEV2 {
    String getDeliveryType();
    void writeNDEF(INdefMessage ndefMessage);
    /**
     * formatT4T(int) has the same type as the EV1 formatT4T(int keyNo), so both declarations name
     * one method. The three-argument form likewise matches the EV1 one.
     */
    void formatT4T();
    void formatT4T(int NDEFFileSize);
    void formatT4T(int NDEFFileSize, IKeyData keyData, byte[] appKeyData);
    /**
     * These two-key-argument overloads sit beside the one-argument EV1 deleteApplication.
     */
    void deleteApplication(int aid, IKeyData aDesKeyData, KeyType AesKeyType);
    void deleteApplication(byte[] aid, IKeyData KeyData, KeyType keyType);
    boolean doAsymmetricOriginalityCheck(byte[] opt);
    /**
     * Returns the EV3 settings type; getFileSettings below still returns the DESFireFile type.
     */
    DESFireEV3File.EV3FileSettings getDESFireEV3FileSettings(int fileId);
    DESFireFile.FileSettings getFileSettings(int fileId);
    void changeFileSettings(int fileId, DESFireFile.FileSettings fileSettings);
    void changeDESFireEV3FileSettings(int fileId, DESFireEV3File.EV3FileSettings fileSettings);
    byte[] getFileCounters(int fileId);
    /**
     * An overload on DESFireEV3File.EV3FileSettings, alongside the inherited
     * DESFireFile.FileSettings form.
     */
    void createFile(int fileId,DESFireEV3File.EV3FileSettings fileSettings);
    /**
     * EV3ApplicationKeySettings extends EV2ApplicationKeySettings, so an EV3 argument makes Java
     * pick this more specific overload.
     */
    void createApplication(byte[] aid, EV3ApplicationKeySettings appKeySettings, byte[] isoFileID,byte[] dfname);
    void createApplication(byte[] aid, EV3ApplicationKeySettings appKeySettings);
    void createMISmartApplication(byte[] aid, EV3ApplicationKeySettings appKeySettings,MISmartApplicationSettings misAppSettings,byte[] isoFileIdentifier, byte[] distributedISOFileIdentifier);
    void createMISmartApplication(byte[] aid,EV3ApplicationKeySettings appKeySettings,MISmartApplicationSettings misAppSettings,byte[] isoFileIdentifier,byte[] distributedISOFileIdentifier,byte[] dfNameForcontactless,byte[] dfNameForcontact);
    void createFile(int fileId, byte[] ISOFileID, DESFireEV3File.EV3FileSettings fileSettings);
    void debit(int fileId, int debitValue,IDESFireEV1.CommunicationType commMode);
    void limitedCredit(int fileId, int value,IDESFireEV1.CommunicationType cType);
    void credit(int fileId, int creditValue);
    void debit(int fileId, int debitValue);
    void limitedCredit(int fileId, int value);
    int getValue(int fileId);
    IKeyData getDerivedNXPDAMKey(IKeyData masterKey, byte[] uid);
    EV1KeySettings getKeySettings();
    void writeData(int fileId, int offset, byte[] data);
    void writeData(int fileId, int offset, byte[] data, IDESFireEV1.CommunicationType commMode);
    byte[] readData(int fileId, int offset, int noOfBytes);
    byte[] readData(int fileId, int offset, int noOfBytes, IDESFireEV1.CommunicationType commMode, int fileSize);
    /**
     * Takes the encrypted PICC data, signature and public key bytes, and returns whether
     * verification passed.
     */
    boolean verifySecureDynamicMessagingMacWithAESMode(byte[] piccEncData, byte[] np, byte[] sdmRequiredECCSignature,byte[] ecPublicKey, byte[] eSign);
    byte[] generateMISmartAppMAC(byte[] aid,EV3ApplicationKeySettings appKeySettings,MISmartApplicationSettings misAppSettings, byte[] KUCData, IKeyData currentMK, KeyType currentMKType, byte[] contactlessSlot, byte[] contactSlot);
    byte[] generateMISmartAppMAC(byte[] aid,EV3ApplicationKeySettings appKeySettings,MISmartApplicationSettings misAppSettings, byte[] KUCData, IKeyData currentMK, KeyType currentMKType);
    /**
     * A separate method from the inherited proximityCheck redeclared below.
     */
    void proximityCheckEV3(IKeyData masterKeyData, int expectedSendingNumberOfChunks);
    void proximityCheck(IKeyData sessionKey, int noOfParts);
}
