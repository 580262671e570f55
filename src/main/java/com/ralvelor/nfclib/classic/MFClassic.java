package com.ralvelor.nfclib.classic;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;
import java.util.Arrays;

/** MIFARE Classic over android.nfc.tech.MifareClassic. */
public class MFClassic implements IMFClassic {

    /** MIFARE Classic EV1 PERSONALIZE_UID_USAGE command. */
    private static final byte CMD_PERSONALIZE_UID = 0x40;

    protected final MifareClassic mifareClassic;
    private final IReader reader;

    public MFClassic(MifareClassic mifareClassic) {
        this.mifareClassic = mifareClassic;
        this.reader = new MFClassicReader(mifareClassic);
    }

    /** True when the tag offers the MifareClassic technology. */
    public static boolean isClassic(Tag tag) {
        return tag != null && MifareClassic.get(tag) != null;
    }

    public static IMFClassic get(Tag tag) {
        MifareClassic classic = tag == null ? null : MifareClassic.get(tag);
        return classic == null ? null : new MFClassic(classic);
    }

    @Override
    public IReader getReader() {
        return reader;
    }

    @Override
    public CardType getType() {
        return CardType.MIFAREClassic;
    }

    @Override
    public CardDetails getCardDetails() {
        CardDetails details = new CardDetails();
        details.cardName = getType().getTagName();
        details.uid = getUID();
        details.atqa = getATQA();
        details.sak = getSAK();
        details.totalMemory = getTotalMemory();
        details.sectorCount = getSectorCount();
        details.blockCount = getBlockCount();
        return details;
    }

    @Override
    public String getDeliveryType() {
        switch (mifareClassic.getType()) {
            case MifareClassic.TYPE_PLUS:
                return "MIFARE Plus";
            case MifareClassic.TYPE_PRO:
                return "MIFARE Pro";
            default:
                return "MIFARE Classic";
        }
    }

    @Override
    public byte[] getUID() {
        return mifareClassic.getTag().getId();
    }

    @Override
    public byte[] getATQA() {
        NfcA nfcA = NfcA.get(mifareClassic.getTag());
        return nfcA == null ? null : nfcA.getAtqa();
    }

    @Override
    public short getSAK() {
        NfcA nfcA = NfcA.get(mifareClassic.getTag());
        return nfcA == null ? -1 : nfcA.getSak();
    }

    @Override
    public int getMaxTransceiveLength() {
        return mifareClassic.getMaxTransceiveLength();
    }

    @Override
    public int getTotalMemory() {
        return mifareClassic.getSize();
    }

    @Override
    public int getSectorCount() {
        return mifareClassic.getSectorCount();
    }

    @Override
    public int getBlockCount() {
        return mifareClassic.getBlockCount();
    }

    @Override
    public int getBlockCountInSector(int sector) {
        return mifareClassic.getBlockCountInSector(sector);
    }

    @Override
    public int blockToSector(int block) {
        return mifareClassic.blockToSector(block);
    }

    @Override
    public int sectorToBlock(int sector) {
        return mifareClassic.sectorToBlock(sector);
    }

    @Override
    public void authenticateSectorWithKeyA(int sector, byte[] key) {
        try {
            if (!mifareClassic.authenticateSectorWithKeyA(sector, key)) {
                throw new NxpNfcLibException("Authentication failed!");
            }
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public void authenticateSectorWithKeyB(int sector, byte[] key) {
        try {
            if (!mifareClassic.authenticateSectorWithKeyB(sector, key)) {
                throw new NxpNfcLibException("Authentication failed!");
            }
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public byte[] readBlock(int block) {
        try {
            return mifareClassic.readBlock(block);
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public void writeBlock(int block, byte[] data) {
        try {
            mifareClassic.writeBlock(block, data);
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public void increment(int block, int value) {
        try {
            mifareClassic.increment(block, value);
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public void decrement(int block, int value) {
        try {
            mifareClassic.decrement(block, value);
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public void transfer(int block) {
        try {
            mifareClassic.transfer(block);
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public void restore(int block) {
        try {
            mifareClassic.restore(block);
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    /** NXP is manufacturer code 0x04, the first byte of a 7-byte UID. */
    @Override
    public boolean isNXP() {
        byte[] uid = getUID();
        return uid != null && uid.length == 7 && uid[0] == 0x04;
    }

    /** A fixed non-unique 4-byte ID: UID0 is xFh. */
    @Override
    public boolean isFNUID(byte[] uid) {
        return uid != null && uid.length == 4 && (uid[0] & 0x0F) == 0x0F;
    }

    /** A random 4-byte ID: UID0 is 08h. */
    @Override
    public boolean isRandomUID(byte[] uid) {
        return uid != null && uid.length == 4 && uid[0] == 0x08;
    }

    /** The UID as block 0 (the manufacturer block) holds it. */
    @Override
    public byte[] getManufacturerUID() {
        byte[] block0 = readBlock(0);
        return Arrays.copyOfRange(block0, 0, getUID().length);
    }

    /** Block 0 after the UID (and, for 4-byte UIDs, its BCC). */
    @Override
    public byte[] getManufacturerData() {
        byte[] block0 = readBlock(0);
        int uidLength = getUID().length;
        return Arrays.copyOfRange(block0, uidLength == 4 ? 5 : uidLength, block0.length);
    }

    /** Sends PERSONALIZE_UID_USAGE with the given UID option (the sector must be authenticated). */
    @Override
    public void personalizedUid(byte option) {
        byte[] response = reader.transceive(new byte[]{CMD_PERSONALIZE_UID, option});
        if (response == null || response.length == 0 || (response[0] & 0x0F) != 0x0A) {
            throw new UsageException("PERSONALIZE_UID_USAGE refused");
        }
    }

    @Override
    public void setAuthConfig(int mode, byte[] first, byte[] second, byte[] third) {
        throw new NotSupportedException(getType().getTagName());
    }
}
