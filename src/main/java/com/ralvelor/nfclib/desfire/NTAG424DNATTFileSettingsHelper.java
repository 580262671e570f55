/*
 * Decodes a GetFileSettings reply byte by byte and returns null for anything but a data file. The
 * fixed part gives the file option, access rights and a 3-byte size. When SDM is on and options
 * follow, each optional 3-byte offset is read only if its option bit and the SDM access rights
 * call for it, and one shared position moves past it.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

/**
 * Parses a GetFileSettings reply of an NTAG 424 DNA TT data file: as NTAG 424 DNA, plus SDM
 * option bit 3 (tag-tamper status mirroring) and its 3-byte offset after the PICC data offset.
 */
final class NTAG424DNATTFileSettingsHelper {
    private NTAG424DNATTFileSettingsHelper() {
    }

    private static int lsb3(byte[] data, int from) {
        // Little-endian 24-bit value: bytes 0x10 0x00 0x01 give 0x010010 = 65552.
        return (data[from] & 0xFF) | (data[from + 1] & 0xFF) << 8 | (data[from + 2] & 0xFF) << 16;
    }

    static NTAG424DNATTFileSettings parse(byte[] value) {
        if (MFPDESFireFile.FileType.get(value[0]) != MFPDESFireFile.FileType.DATA_FILE) {
            return null;
        }
        NTAG424DNATTFileSettings s = new NTAG424DNATTFileSettings(MFPCardHelper.getCommunicationModeForFile(value[1]),
                (byte) ((value[3] >> 4) & 0x0F), (byte) (value[3] & 0x0F), (byte) ((value[2] >> 4) & 0x0F),
                (byte) (value[2] & 0x0F));
        s.setFileSize(lsb3(value, 4));
        boolean sdm = (value[1] & 0x40) != 0;
        s.setSDMEnabled(sdm);
        // A reply of seven bytes or fewer has no SDM option byte, so only the fixed fields are
        // set.
        if (!sdm || value.length <= 7) {
            return s;
        }
        byte options = value[7];
        s.setUIDMirroringEnabled((options & 0x80) != 0);
        s.setSDMReadCounterEnabled((options & 0x40) != 0);
        s.setSDMReadCounterLimitEnabled((options & 0x20) != 0);
        s.setSDMEncryptFileDataEnabled((options & 0x10) != 0);
        s.setTTStatusEnabled((options & 0x08) != 0);
        byte[] rights = Arrays.copyOfRange(value, 8, 10);
        s.setSdmAccessRights(rights);
        int metaRead = (rights[1] >> 4) & 0x0F;
        int fileRead = rights[1] & 0x0F;
        // pos walks the optional offsets, and each pos += 3 consumes the next three bytes. The
        // order of the checks below must therefore match the order of fields in the reply.
        int pos = 10;
        if ((options & 0x80) != 0 && metaRead == 0x0E) {
            s.setUidOffset(Arrays.copyOfRange(value, pos, pos += 3));
        }
        if ((options & 0x40) != 0 && metaRead == 0x0E) {
            s.setSdmReadCounterOffset(Arrays.copyOfRange(value, pos, pos += 3));
        }
        // The PICC data offset is present only when the meta-read key nibble is 0x0 to 0x4.
        if (metaRead <= 0x04) {
            s.setPiccDataOffset(Arrays.copyOfRange(value, pos, pos += 3));
        }
        if ((options & 0x08) != 0 && metaRead != 0x0F) {
            s.setTtStatusOffset(Arrays.copyOfRange(value, pos, pos += 3));
        }
        if (fileRead != 0x0F) {
            s.setSdmMacInputOffset(Arrays.copyOfRange(value, pos, pos += 3));
            if ((options & 0x10) != 0) {
                s.setSdmEncryptionOffset(Arrays.copyOfRange(value, pos, pos += 3));
                s.setSdmEncryptionLength(Arrays.copyOfRange(value, pos, pos += 3));
            }
            s.setSdmMacOffset(Arrays.copyOfRange(value, pos, pos += 3));
        }
        if ((options & 0x20) != 0) {
            // This is the last field, so it reads pos + 3 without moving pos.
            s.setSdmReadCounterLimit(Arrays.copyOfRange(value, pos, pos + 3));
        }
        return s;
    }
}
