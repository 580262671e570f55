/*
 * Declares a Plus card in SL1 by joining IPlus and IMFClassicEV1. It covers sector and block
 * geometry with conversions between them, and sector authentication with key A or B. It also
 * covers block read and write, value increment, decrement, transfer and restore, raw transceive
 * with its length limit, and identity queries such as UID, ATQA, SAK and manufacturer data.
 * getCardDetails here returns IMFClassic.CardDetails, while the SL0 and SL3 interfaces return
 * IPlus.CardDetails. Originality is offered both as a key-based check and as a raw data read.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

public interface IPlusSL1 extends IPlus, IMFClassicEV1 {
    boolean isFNUID( byte[] uId);
    boolean isRandomUID( byte[] uId);
    int getSectorCount();
    int getBlockCount();
    int getBlockCountInSector( int sector);
    int blockToSector( int blockNo);
    int sectorToBlock( int sector);
    void authenticateSectorWithKeyA( int sector, byte[] key);
    void authenticateSectorWithKeyB( int sector, byte[] key);
    byte[] readBlock( int blockNumber);
    void writeBlock( int blockNumber, byte[] data);
    void increment( int blockNumber, int value);
    void decrement( int blockNumber, int value);
    void transfer( int blockNumber);
    void restore( int blockNumber);
    byte[] transceive( byte[] command);
    int getMaxTransceiveLength();
    void setAuthConfig( int mode, byte[] firstValue, byte[] secondValue, byte[] thirdValue);
    void personalizedUid( byte option);
    byte[] getUID();
    byte[] getManufacturerUID();
    boolean isNXP();
    byte[] getATQA();
    short getSAK();
    byte[] getManufacturerData();
    IMFClassic.CardDetails getCardDetails();
    IReader getReader();
    String getDeliveryType();
    CardType getType();
    int getTotalMemory();
    IPlus.SubType getPlusType();
    boolean doOriginalityCheck(IKeyData keySet);
    byte[] readOriginalityData();
}
