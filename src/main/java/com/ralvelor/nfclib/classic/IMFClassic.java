package com.ralvelor.nfclib.classic;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.interfaces.IReader;

/** MIFARE Classic 1K/4K (and MIFARE Plus in SL1, which speaks its protocol). */
public interface IMFClassic {

    /** What a MIFARE Classic card tells of itself. */
    class CardDetails {
        public String cardName;
        public byte[] uid;
        public byte[] atqa;
        public short sak;
        public int totalMemory;
        public int sectorCount;
        public int blockCount;
    }

    IReader getReader();

    CardType getType();

    CardDetails getCardDetails();

    String getDeliveryType();

    byte[] getUID();

    byte[] getATQA();

    short getSAK();

    int getMaxTransceiveLength();

    int getTotalMemory();

    int getSectorCount();

    int getBlockCount();

    int getBlockCountInSector(int sector);

    int blockToSector(int block);

    int sectorToBlock(int sector);

    void authenticateSectorWithKeyA(int sector, byte[] key);

    void authenticateSectorWithKeyB(int sector, byte[] key);

    byte[] readBlock(int block);

    void writeBlock(int block, byte[] data);

    void increment(int block, int value);

    void decrement(int block, int value);

    void transfer(int block);

    void restore(int block);

    boolean isNXP();

    boolean isFNUID(byte[] uid);

    boolean isRandomUID(byte[] uid);

    byte[] getManufacturerUID();

    byte[] getManufacturerData();

    void personalizedUid(byte option);

    void setAuthConfig(int mode, byte[] first, byte[] second, byte[] third);
}
