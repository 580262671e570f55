/*
 * Converts between the byte form of EV3 file settings and DESFireEV3File settings objects. parse
 * switches on the file type byte, decodes the shared option and access-right bytes once, then
 * reads the type-specific fields little-endian. toByteArray rebuilds ChangeFileSettings data from
 * a settings object, adding the SDM block for a standard file with SDM enabled. The SDM offsets
 * are read and written in one fixed order, so the two methods only mirror each other while that
 * order matches in both.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

/** Parses DESFire EV3 GetFileSettings replies and serialises settings for ChangeFileSettings. */
final class DESFireEV3FileSettingsHelper {

    private DESFireEV3FileSettingsHelper() {
    }

    /**
     * Reads length bytes starting at from as a little-endian value, last byte first into the high
     * end. For example, bytes 0x20 0x01 0x00 give 0x0120 = 288. With length 4 and a top byte of
     * 0x80 or more, the result is a negative int.
     */
    private static int lsbInt(byte[] data, int from, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[from + i] & 0xFF);
        }
        return value;
    }

    /**
     * data: file type, file option, access rights (2), then per type: size (3); lower, upper,
     * limited credit value (4 each) and flags; record size, max and current records (3 each);
     * TM key option and version. A standard file with option bit 6 set carries SDM options,
     * SDM access rights (2) and the 3-byte offsets its options and rights call for.
     */
    static DESFireEV3File.EV3FileSettings parse(byte[] data) {
        IDESFireEV1.CommunicationType com = IDESFireEV1.CommunicationType.get(data[1]);
        // data[3] holds read in its high nibble and write in its low nibble; data[2] holds
        // read&write and change. With data[2]=0x30 and data[3]=0x12 this gives read 1, write 2,
        // read&write 3, change 0.
        byte read = (byte) ((data[3] >> 4) & 0xF);
        byte write = (byte) (data[3] & 0xF);
        byte readWrite = (byte) ((data[2] >> 4) & 0xF);
        byte change = (byte) (data[2] & 0xF);
        switch (data[0]) {
            case 0x00: {
                DESFireEV3File.StdEV3DataFileSettings s = new DESFireEV3File.StdEV3DataFileSettings(com, read, write,
                        readWrite, change, lsbInt(data, 4, 3));
                // Bit 6 of the file option byte marks SDM. The SDM options follow the 3-byte size
                // at index 7, and the two SDM access-right bytes follow at 8 and 9.
                if ((data[1] & 0x40) != 0) {
                    s.sdmEnabled = true;
                    s.sdmOptions = data[7];
                    s.uidMirroringEnabled = (data[7] & 0x80) != 0;
                    s.sdmReadCounterEnabled = (data[7] & 0x40) != 0;
                    s.sdmReadCounterLimitEnabled = (data[7] & 0x20) != 0;
                    s.sdmEncryptFileDataEnabled = (data[7] & 0x10) != 0;
                    s.sdmAccessRights = Arrays.copyOfRange(data, 8, 10);
                    int metaRead = (data[9] >> 4) & 0xF;
                    int fileRead = data[9] & 0xF;
                    // Read position for the offsets, starting at index 10 after the SDM access
                    // rights; the array form lets every take3 call share one index.
                    int[] pos = {10};
                    // These reads must keep this order, the same order toByteArray writes.
                    // Example: data[9]=0xE0 with UID mirroring on and no counter or encryption
                    // puts the UID offset at 10, the MAC input offset at 13 and the MAC offset at
                    // 16.
                    if (metaRead == 0xE && s.uidMirroringEnabled) {
                        s.uidOffset = DESFireEV3File.take3(data, pos);
                    }
                    if (metaRead == 0xE && s.sdmReadCounterEnabled) {
                        s.sdmReadCounterOffset = DESFireEV3File.take3(data, pos);
                    }
                    if (metaRead <= 0x4) {
                        s.piccDataOffset = DESFireEV3File.take3(data, pos);
                    }
                    if (fileRead != 0xF) {
                        s.sdmMacInputOffset = DESFireEV3File.take3(data, pos);
                        if (s.sdmEncryptFileDataEnabled) {
                            s.sdmEncryptionOffset = DESFireEV3File.take3(data, pos);
                            s.sdmEncryptionLength = DESFireEV3File.take3(data, pos);
                        }
                        s.sdmMacOffset = DESFireEV3File.take3(data, pos);
                    }
                    if (s.sdmReadCounterLimitEnabled) {
                        s.sdmReadCounterLimit = DESFireEV3File.take3(data, pos);
                    }
                }
                return s;
            }
            case 0x01:
                return new DESFireEV3File.BackupEV3DataFileSettings(com, read, write, readWrite, change, lsbInt(data, 4, 3));
            case 0x02:
                return new DESFireEV3File.ValueFileSettings(com, read, write, readWrite, change, lsbInt(data, 4, 4),
                        lsbInt(data, 8, 4), lsbInt(data, 12, 4), (data[16] & 0x01) != 0, (data[16] & 0x02) != 0);
            case 0x03:
            case 0x04:
                return new DESFireEV3File.RecordFileSettings(data[0] == 0x03 ? DESFireEV3File.EV3FileType.RecordLinear
                        : DESFireEV3File.EV3FileType.RecordCyclic, com, read, write, readWrite, change,
                        lsbInt(data, 4, 3), lsbInt(data, 7, 3), lsbInt(data, 10, 3));
            case 0x05:
                return new DESFireEV3File.EV3TransactionMacFileSettings(com, read, write, readWrite, change, data[4], data[5]);
            default:
                // Type bytes other than 0x00 to 0x05 give null, so callers must handle it.
                return null;
        }
    }

    /** ChangeFileSettings data: file option and access rights, then the SDM part of a standard file. */
    static byte[] toByteArray(DESFireEV3File.EV3FileSettings settings) {
        byte[] out = settings.header();
        if (settings instanceof DESFireEV3File.StdEV3DataFileSettings && ((DESFireEV3File.StdEV3DataFileSettings) settings).sdmEnabled) {
            DESFireEV3File.StdEV3DataFileSettings s = (DESFireEV3File.StdEV3DataFileSettings) settings;
            // Sets the SDM bit in the first header byte, the same bit parse tests in data[1].
            out[0] |= 0x40;
            // The four flags rebuild the high nibble and override any such bits stored in
            // sdmOptions; only its low nibble is kept.
            byte options = (byte) ((s.sdmOptions & 0x0F) | (s.uidMirroringEnabled ? 0x80 : 0)
                    | (s.sdmReadCounterEnabled ? 0x40 : 0) | (s.sdmReadCounterLimitEnabled ? 0x20 : 0)
                    | (s.sdmEncryptFileDataEnabled ? 0x10 : 0));
            // sdmAccessRights must be non-null, because concat reads the length of each part.
            out = DESFireFile.concat(out, new byte[]{options}, s.sdmAccessRights);
            for (byte[] part : new byte[][]{s.uidOffset, s.sdmReadCounterOffset, s.piccDataOffset, s.sdmMacInputOffset,
                    s.sdmEncryptionOffset, s.sdmEncryptionLength, s.sdmMacOffset, s.sdmReadCounterLimit}) {
                // Offsets left null are skipped, so which offsets are sent depends only on which
                // fields are set, not on the access rights.
                if (part != null) {
                    out = DESFireFile.concat(out, part);
                }
            }
        }
        return out;
    }

    /** The settings carry no additional access rights, so the prepared bytes go as they are. */
    static byte[] generateFileSettingBitMapForDESFireEV3(byte[] prepared, DESFireEV3File.EV3FileSettings settings) {
        return prepared;
    }
}
