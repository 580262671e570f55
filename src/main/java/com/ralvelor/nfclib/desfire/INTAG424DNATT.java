/*
 * Declares NTAG 424 DNA TT operations: EV2 and LRP authentication, PICC, tamper, secure messaging,
 * capability, failed-auth and hardware configuration, key changes, file settings, data and ISO
 * binary access, signature and originality, SDM MAC verification, tamper status, and NDEF. The
 * interface is standalone and reuses MFPCard types for hardware options and communication modes.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;

public interface INTAG424DNATT {
    /** Tag tamper status from GetTTStatus: permanent and current status bytes. */
    class TagTamper {
        /**
         * Both status bytes are final and exposed as raw bytes.
         */
        private final byte permanentStatus;
        private final byte currentStatus;

        public TagTamper(byte permanentStatus, byte currentStatus) {
            this.permanentStatus = permanentStatus;
            this.currentStatus = currentStatus;
        }

        public byte getPermanentStatus() {
            return permanentStatus;
        }

        public byte getCurrentStatus() {
            return currentStatus;
        }
    }
    IReader getReader();
    /**
     * The EV2 forms take IKeyData, while the LRP forms take raw key bytes; both First forms take
     * pcdCap2.
     */
    void authenticateEV2First( int key_number, IKeyData keyData, byte[] pcdCap2);
    void authenticateEV2NonFirst( int key_number, IKeyData key);
    void authenticateLRPFirst( int key_number, byte[] keyData, byte[] pcdCap2);
    void authenticateLRPNonFirst( int key_number, byte[] key);
    byte[] getVersion();
    void setPICCConfiguration(boolean randomIPatchSupport);
    void setTagTamperConfiguration(boolean bEnable, byte tagTamperConfig);
    void setSecureMessagingConfig(boolean fullyEnciphered);
    void setCapabilityData(boolean bEnable, byte[] lenCapData);
    /**
     * The maximum failed and good authentication attempts are passed as ints.
     */
    void setFailedAuthenticationCounterConfiguration(boolean bEnable, int maxFailedAuthAtte, int maxGoodAuthAtte);
    void setHardwareConfiguration( MFPCard.HardwareOption hardwareOption);
    void changeKey( int targetKeyNo, byte[] oldKey, byte[] newKey, byte newKeyVersion);
    byte getKeyVersion(int keyNumber);
    void changeFileSettings(int fileNo, NTAG424DNATTFileSettings fileSettings);
    NTAG424DNATTFileSettings getFileSettings(int fileNo);
    /**
     * There are three forms: no settings, supplied NTAG424DNATTFileSettings, or an explicit
     * communication mode with access bytes. writeData mirrors the same three forms.
     */
    byte[] readData(int fileNo, int offset, int length);
    byte[] readData(int fileNo, int offset, int length, NTAG424DNATTFileSettings fileSettings);
    byte[] readData(int fileNo, int offset, int length, MFPCard.CommunicationMode commMode, byte readAccess, byte writeAccess);
    void writeData(int fileNo, int offset, byte[] data);
    void writeData(int fileNo, int offset, byte[] data, NTAG424DNATTFileSettings fileSettings);
    void writeData(int fileNo, int offset, byte[] data, MFPCard.CommunicationMode commMode, byte readAccess, byte writeAccess);
    void isoSelectPICC();
    byte[] isoSelectApplicationByDFName( byte[] dfName);
    byte[] isoSelectApplicationByFileID( byte[] fileId);
    byte[] isoReadBinary(int offset, int length);
    byte[] isoReadBinary( byte[] fileId, int offset, int length);
    void isoUpdateBinary( byte[] fileId, int offset, byte[] data);
    byte[] readSignature();
    byte[] getFileCounters(int fileNo);
    /**
     * The AES and LRP verifiers take the same five byte-array inputs.
     */
    boolean verifySecureDynamicMessagingMacWithAESMode(byte[] sdmMacKey, byte[] swapUID_SDMReadCtr, byte[] encryptPICCData, byte[] SDMMac, byte[] metaReadSpecificEncodedSDMInputData);
    boolean verifySecureDynamicMessagingMacWithLRPMode(byte[] sdmMacKey, byte[] swapUID_SDMReadCtr, byte[] encryptPICCData, byte[] SDMMac, byte[] metaReadSpecificEncodedSDMInputData);
    TagTamper getTTStatus();
    /**
     * Declared separately from getUID and getManufacturerUID below.
     */
    byte[] getCardUID();
    String getDeliveryType();
    CardType getType();
    int getTotalMemory();
    byte[] getUID();
    byte[] getManufacturerUID();
    boolean isNXP();
    boolean doOriginalityCheck();
    void writeNDEF( INdefMessage ndefMsg);
    INdefMessage readNDEF();
}
