/*
 * Declares what a caller can do with one NFC tag object: read its identity, version, signature and
 * counters; select it and authenticate with a key; read and write data files, NDEF messages and
 * ISO binary data; change keys, file settings and configuration; and verify originality and secure
 * dynamic messaging MACs. getReader exposes the reader the object works through. CommunicationMode
 * gives each file mode its value in the file option byte. CardDetails gathers identification data
 * into one object.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;

public interface INTag413DNA {
    /** Communication mode of a file; getValue() is its bits in the file option byte. */
    enum CommunicationMode {
        /**
         * The values match the two low bits of a file option. Plain is 0, MACed is 1 and FULL is
         * 3. Bit value 2 has no constant here.
         */
        Plain(0x00), MACed(0x01), FULL(0x03);

        private final int value;

        CommunicationMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    enum FileType { }

    /**
     * A plain data holder with public mutable fields and no behaviour. Each field keeps its Java
     * default (null or 0) until a caller sets it.
     */
    class CardDetails {
        public String cardName;
        public String deliveryType;
        public byte[] uid;
        public byte[] atqa;
        public short sak;
        public byte[] historicalBytes;
        public int maxTranscieveLength;
        public byte vendorID;
        public byte majorVersion;
        public byte minorVersion;
        public int totalMemory;
    }
    byte[] readSignature();
    void setConfiguration(NTAG413DNAConfigurationSettings settings);
    int getNFCCounters(int nfcCounterNo);
    void changeFileSettings(int fileNo, NTag413DNAFileSettings settings);
    NTag413DNAFileSettings getFileSettings(int fileNo);
    String getDeliveryType();
    CardType getType();
    int getTotalMemory();
    byte[] getUID();
    byte[] getManufacturerUID();
    boolean isNXP();
    IReader getReader();
    byte[] getVersion();
    CardDetails getCardDetails();
    void authenticateFirst(int keyNo, IKeyData keyValue, byte[] ridBytes);
    void select(byte keyNo, boolean isIso, byte[] ridBytes);
    void authenticateNonFirst(int keyNo, IKeyData keyValue, byte[] ridBytes);
    void authenticateNonFirst(int keyNo, IKeyData keyValue);
    void writeData(int fileNo, int offset, byte[] data);
    void writeData(int fileNo, int offset, byte[] data, CommunicationMode commSetting);
    byte[] readData(int fileNo, int offset, int length);
    /**
     * Unlike the three-argument readData, this one names the communication mode and a retry count.
     */
    byte[] readData(int fileNo, int offset, int length, CommunicationMode commSetting, int retries);
    INdefMessage readNDEF();
    void writeNDEF(INdefMessage ndefMessage);
    void changeKey(int keyNo, byte[] oldKey, byte[] newKey, byte keyVersion);
    byte[] readBinary(byte[] ridBytes, int offset, int le);
    void updateBinary(byte[] ridBytes, int dataOffset, byte[] dataToWrite);
    /**
     * The only method here with a throws clause, so callers must handle or declare these three
     * exception types wherever they are checked.
     */
    boolean verifySecureDynamicMessagingMac(byte[] pICCData, byte[] infoData, byte[] mac, byte[] encryptedData, byte[] encryptedPCD) throws UsageException, PICCException, NxpNfcLibException;
    byte getKeyVersion(int keyNo);
    boolean doAsymmetricOriginalityCheck(byte[] uid);
    boolean doOriginalityCheck();
}
