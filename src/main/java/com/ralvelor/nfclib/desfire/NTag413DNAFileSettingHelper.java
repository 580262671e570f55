package com.ralvelor.nfclib.desfire;

/**
 * Builds NTag413DNAFileSettings from a GetFileSettings reply: file type, file option (bit 6 SDM,
 * bits 0..1 comm mode), access rights RW|Change and Read|Write, file size (3 bytes, LSB first),
 * then with SDM: SDM options (bit 7 UID mirror, bit 6 read counter), SDM access rights
 * (byte 0: counter-read key; byte 1: meta-read key | file-read key) and the one-byte offsets
 * of UID, counter, MAC input and MAC (each 3 bytes on the wire, LSB first).
 */
class NTag413DNAFileSettingHelper {
    private final byte[] data;

    NTag413DNAFileSettingHelper(byte[] data) {
        this.data = data;
    }

    NTag413DNAFileSettings create() {
        INTag413DNA.CommunicationMode mode;
        switch (data[1] & 0x03) {
            case 1: mode = INTag413DNA.CommunicationMode.MACed; break;
            case 3: mode = INTag413DNA.CommunicationMode.FULL; break;
            default: mode = INTag413DNA.CommunicationMode.Plain;
        }
        boolean sdm = (data[1] & 0x40) != 0;
        NTag413DNAFileSettings settings = NTag413DNAFileSettings.getInstance(sdm, (byte) ((data[3] >> 4) & 0x0F),
                (byte) (data[3] & 0x0F), (byte) ((data[2] >> 4) & 0x0F), (byte) (data[2] & 0x0F), mode);
        settings.setFileSize(data[4]);
        if (sdm && data.length > 9) {
            boolean uid = (data[7] & 0x80) != 0;
            boolean counter = (data[7] & 0x40) != 0;
            settings.enableVCUIDMirroring(uid);
            settings.enableReadNfcCounter(counter);
            settings.enableSDMCounterReadWithKey((byte) (data[8] & 0x0F));
            settings.enableSDMFileReadWithKey((byte) (data[9] & 0x0F));
            int metaRead = (data[9] >> 4) & 0x0F;
            settings.enablePICCDataMirroring(metaRead != 0x0F);
            int pos = 10;
            if (uid) {
                settings.setUIDOffset(data[pos]);
                pos += 3;
            }
            if (counter) {
                settings.setNfcCtrOffset(data[pos]);
                pos += 3;
            }
            if ((data[9] & 0x0F) != 0x0F && data.length >= pos + 6) {
                settings.setMacInputOffset(data[pos]);
                settings.setMacOffset(data[pos + 3]);
            }
        }
        return settings;
    }
}
