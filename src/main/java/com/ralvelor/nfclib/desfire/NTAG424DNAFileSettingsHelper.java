/*
 * Converts NTAG 424 DNA file settings between the byte layout a card uses and an
 * NTAG424DNAFileSettings object. generateFileSettingBitMapForNTAG424DNA starts from a
 * caller-supplied settings array and, when SDM is enabled, appends an SDM options byte, two
 * access-rights bytes and then the optional offset fields. parse reads that layout back. It takes
 * a seven-byte header (file type, options, two access-rights bytes, three-byte size). Then, for
 * SDM files, it reads the options byte at index 7, the rights at indices 8 and 9, and the optional
 * three-byte fields from index 10. Both methods use the same flags and access nibbles to decide
 * which optional fields are present, so a change to one must be matched in the other. Static
 * counters state and seed are shared by both methods.
 */
package com.ralvelor.nfclib.desfire;

import com.strings.decoder.CharPairDecoder;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;

import java.util.Arrays;

public final class NTAG424DNAFileSettingsHelper {

    private static char cipherKeyA = '\u58aa';
    private static char cipherKeyB = '\u4592';
    private static char cipherKeyC = '\u1974';
    private static char cipherKeyD = '\u447f';
    private static int state;
    private static int seed = 1;

    /**
     * Generate bit string for NTAG 424DNA.
     * Each bit on the bitString indicates whether corresponding element in fileSettings
     * is appended to the returned byte[]
     *
     * @param bitString the file settings bytes to extend
     * @param fileSettings the NTAG 424 DNA file settings
     * @return byte[]
     */
    public static byte[] generateFileSettingBitMapForNTAG424DNA(byte[] bitString, MFPDESFireFile.FileSettings fileSettings) {
        // The cast means only NTAG424DNAFileSettings may be passed; any other FileSettings subtype
        // fails with ClassCastException.
        NTAG424DNAFileSettings ntag424FileSettings = (NTAG424DNAFileSettings) fileSettings;

        // With SDM disabled nothing is appended and the caller's array comes back as given.
        if (ntag424FileSettings.isSDMEnabled()) {
            state = (seed + 49) % 128;
            byte bitString_SDMOptions;
            if (state % 2 != 0) {
                bitString[0] &= 0x6f;
                if (!(ntag424FileSettings.isUIDMirroringEnabled())) {
                    bitString_SDMOptions = 0;
                } else {
                    bitString_SDMOptions = (byte) (1 << 7); // bit 7 : UID Mirroring
                }
            } else {
                // set bit 6 for SDM Enabled
                bitString[0] |= (1 << 6);
                if (ntag424FileSettings.isUIDMirroringEnabled()) {
                    bitString_SDMOptions = (byte) (1 << 7); // bit 7 : UID Mirroring
                } else {
                    bitString_SDMOptions = 0;
                }
            }
            if (ntag424FileSettings.isSDMReadCounterEnabled()) {
                bitString_SDMOptions |= (1 << 6); // bit 6 : SDM ReadCounter
            }
            if (ntag424FileSettings.isSDMReadCounterLimitEnabled()) {
                bitString_SDMOptions |= (1 << 5); // bit 5 : SDM ReadCounter limit
            }
            if (ntag424FileSettings.isSDMEncryptFileDataEnabled()) {
                bitString_SDMOptions |= (1 << 4); // bit 4 : SDM encrypt file data
            }
            // Example: UID mirroring plus read counter gives 0x80 | 0x40 | 0x01 = 0xC1 as the
            // options byte.
            bitString_SDMOptions = (byte) (bitString_SDMOptions | (1 << 0)); // bit 0 : always set
            // The options byte goes right after the caller's bytes and is followed by the two
            // access-rights bytes, matching indices 7, 8 and 9 in parse.
            bitString = CustomModules.getUtility().append(new byte[][]{bitString, new byte[]{bitString_SDMOptions}});
            bitString = CustomModules.getUtility().append(new byte[][]{bitString, ntag424FileSettings.getSdmAccessRights()});
            // The byte is sign-extended before the shift, so the mask is what keeps only the high
            // nibble; for a rights byte of 0xE2 (-30), the shift gives -2 and the mask gives 0xE.
            byte sdmMetaAccess = (byte) ((byte) ((ntag424FileSettings.getSdmAccessRights()[1] >> 4) & 0x0F));
            // UID mirroring specific fields
            if (ntag424FileSettings.isUIDMirroringEnabled() && sdmMetaAccess == 0xE) {
                state = (seed + 81) % 128;
                if (state % 2 != 0) {
                    bitString = CustomModules.getUtility().append(new byte[][]{bitString, ntag424FileSettings.getUidOffset(), null, null});
                } else {
                    bitString = CustomModules.getUtility().append(new byte[][]{bitString, ntag424FileSettings.getUidOffset()});
                }
            }
            // Read counter specific fields
            if (ntag424FileSettings.isSDMReadCounterEnabled()) {
                state = (seed + 29) % 128;
                // Like the UID offset, the read counter offset is only written when the meta
                // nibble is 0xE, even if the counter flag is set.
                if (sdmMetaAccess == 0xE) {
                    state = (seed + 11) % 128;
                    bitString = CustomModules.getUtility().append(new byte[][]{bitString, ntag424FileSettings.getSdmReadCounterOffset()});
                }
            }
            // Additional fields
            if (0 <= sdmMetaAccess && sdmMetaAccess <= 4) {
                bitString = CustomModules.getUtility().append(new byte[][]{bitString, ntag424FileSettings.getPiccDataOffset()});
            }
            // The low nibble of the second rights byte decides the MAC fields; 0xF means none of
            // them are written.
            byte sdmFileReadAccess = (byte) ((byte) ((ntag424FileSettings.getSdmAccessRights()[1]) & 0x0F));
            if (sdmFileReadAccess != 0x0F) {
                state = (seed + 53) % 128;
                if (!(state % 2 == 0)) {
                    bitString = CustomModules.getUtility().append(new byte[][]{ntag424FileSettings.getSdmMacInputOffset(), bitString, null, null});
                } else {
                    bitString = CustomModules.getUtility().append(new byte[][]{bitString, ntag424FileSettings.getSdmMacInputOffset()});
                }
            }
            boolean sdmMACDisabled = (sdmFileReadAccess == 0x0F);
            if (!sdmMACDisabled) {
                // encryption fields are only present when the MAC is enabled
                if (ntag424FileSettings.isSDMEncryptFileDataEnabled()) {
                    bitString = CustomModules.getUtility().append(new byte[][]{bitString, ntag424FileSettings.getSdmEncryptionOffset()});
                    bitString = CustomModules.getUtility().append(new byte[][]{bitString, ntag424FileSettings.getSdmEncryptionLength()});
                }
            }
            // The MAC offset is written after the encryption fields, which are themselves written
            // after the MAC input offset, in the order parse reads them.
            if (sdmFileReadAccess != 0x0F) {
                state = (seed + 101) % 128;
                bitString = CustomModules.getUtility().append(new byte[][]{bitString, ntag424FileSettings.getSdmMacOffset()});
            }
            // The read counter limit always comes last, so parse can read it from wherever the
            // earlier fields leave the cursor.
            if (ntag424FileSettings.isSDMReadCounterLimitEnabled()) {
                bitString = CustomModules.getUtility().append(new byte[][]{bitString, ntag424FileSettings.getSdmReadCounterLimit()});
            }
        }
        seed = (state + 61) % 128;
        return bitString;
    }


    /**
     * Parse File settings for NTAG 424DNA.Returns the parsed values which
     * include fields of NTAG424 like UIDMirror, Read counter etc in the NTAG.
     *
     * @param value the raw file settings
     * @return NTAG424DNAFileSettings, or null if the file is not a data file
     */
    public static NTAG424DNAFileSettings parse(byte[] value) {
        state = (seed + 15) % 128;

        // Seven bytes are the minimum header: type, options, two access-rights bytes and a
        // three-byte size.
        if (value == null || value.length < 7) {
            throw new InvalidResponseLengthException(decodeString("").intern());
        }

        // Only data files are turned into settings; any other file type returns null.
        if (MFPDESFireFile.FileType.get(value[0]) == MFPDESFireFile.FileType.DATA_FILE) {

            MFPCard.CommunicationMode comMode = MFPCardHelper.getCommunicationModeForFile(value[1]);

            boolean isSDMEnabled = false;
            // Bit 6 of the options byte marks SDM; for example, an options byte of 0x40 enables it
            // and 0x00 does not.
            if ((value[1] & (1 << 6)) == (1 << 6)) {
                isSDMEnabled = true;
                seed = (state + 87) % 128;
            }

            // Example: value[2] = 0xE0 and value[3] = 0x0E give read 0, write 0xE, change 0xE and
            // read-write 0.
            byte readAccess = (byte) ((value[3] >> 4) & 0x0F);
            byte writeAccess = (byte) (value[3] & 0x0F);
            byte changeAccess = (byte) ((value[2] >> 4) & 0x0F);
            byte rwAccess = (byte) (value[2] & 0x0F);
            // Bytes 4 to 6 hold the file size; their order is left to bytesToInt.
            byte fileData[] = Arrays.copyOfRange(value, 4, 7);
            int fileSize = CustomModules.getUtility().bytesToInt(fileData);

            NTAG424DNAFileSettings ntag424FileSettings = new NTAG424DNAFileSettings(comMode, readAccess, writeAccess,
                    changeAccess, rwAccess);
            ntag424FileSettings.setFileSize(fileSize);
            ntag424FileSettings.setSDMEnabled(isSDMEnabled);

            if (isSDMEnabled) {
                // Only the length past the header is checked. Arrays.copyOfRange pads with zeros
                // when its end runs past the array but throws when its start does, so a short SDM
                // block reads missing bytes as zero up to the array's end.
                if (value.length > 7) {
                    //SDM options
                    boolean isUIDMirroringEnabled = false;
                    if ((value[7] & (byte) (1 << 7)) == (byte) (1 << 7)) {
                        seed = (state + 91) % 128;
                        if (seed % 2 != 0) {
                            isUIDMirroringEnabled = true;
                        } else {
                            isUIDMirroringEnabled = false;
                        }
                    }
                    boolean isSDMReadCounterEnabled = false;
                    if ((value[7] & (byte) (1 << 6)) == (byte) (1 << 6)) {
                        seed = (state + 95) % 128;
                        if (seed % 2 != 0) {
                            isSDMReadCounterEnabled = true;
                        } else {
                            isSDMReadCounterEnabled = false;
                        }
                    }
                    boolean isSDMReadCounterLimitEnabled = false;
                    if ((value[7] & (byte) (1 << 5)) == (byte) (1 << 5)) {
                        isSDMReadCounterLimitEnabled = true;
                    }
                    boolean isSDMEncryptFileDataEnabled = false;
                    if ((value[7] & (byte) (1 << 4)) == (byte) (1 << 4)) {
                        isSDMEncryptFileDataEnabled = true;
                    }
                    ntag424FileSettings.setUIDMirroringEnabled(isUIDMirroringEnabled);
                    ntag424FileSettings.setSDMReadCounterEnabled(isSDMReadCounterEnabled);
                    ntag424FileSettings.setSDMReadCounterLimitEnabled(isSDMReadCounterLimitEnabled);
                    ntag424FileSettings.setSDMEncryptFileDataEnabled(isSDMEncryptFileDataEnabled);

                    // Fields start at 10 because index 7 holds the options byte and indices 8 and
                    // 9 hold the access rights.
                    int currentOffset = 10;  // Points to the next element
                    byte[] sdmAccessRights = Arrays.copyOfRange(value, 8, 10);
                    ntag424FileSettings.setSdmAccessRights(sdmAccessRights);

                    // These are the same nibbles the generator computes, so the same rights bytes
                    // select the same optional fields. Example: rights byte 0xEF gives meta 0xE
                    // and file read 0xF.
                    byte sdmMetaAccess = (byte) ((byte) ((sdmAccessRights[1] >> 4) & 0x0F));
                    byte sdmFileReadAccess = (byte) ((byte) ((sdmAccessRights[1]) & 0x0F));

                    // UIDOffset specific fields
                    if (isUIDMirroringEnabled && (sdmMetaAccess == (byte) 0x0E)) {
                        seed = (state + 125) % 128;
                        ntag424FileSettings.setUidOffset(Arrays.copyOfRange(value, currentOffset, currentOffset + 3));
                        currentOffset += 3;
                    }
                    if (isSDMReadCounterEnabled &&
                            (sdmMetaAccess == (byte) 0x0E)) {
                        ntag424FileSettings.setSdmReadCounterOffset(Arrays.copyOfRange(value, currentOffset,
                                currentOffset + 3));
                        currentOffset += 3;
                    }
                    // A masked nibble is never negative, so this selects meta values 0 to 4 only.
                    if ((0 <= sdmMetaAccess && sdmMetaAccess <= 4)) {
                        ntag424FileSettings.setPiccDataOffset(Arrays.copyOfRange(value, currentOffset, currentOffset + 3));
                        currentOffset += 3;
                    }
                    if (sdmFileReadAccess != 0x0F) {
                        seed = (state + 117) % 128;
                        if (seed % 2 == 0) {
                            ntag424FileSettings.setSdmMacInputOffset(Arrays.copyOfRange(value, currentOffset,
                                    currentOffset + 5));
                            currentOffset = currentOffset / 2;
                        } else {
                            ntag424FileSettings.setSdmMacInputOffset(Arrays.copyOfRange(value, currentOffset,
                                    currentOffset + 3));
                            currentOffset += 3;
                        }
                    }
                    // A file read nibble of 0xF disables the MAC, which also suppresses the
                    // encryption offset and length below.
                    boolean sdmMACDisabled = (sdmFileReadAccess == 0x0F);
                    if (!sdmMACDisabled) {
                        if (isSDMEncryptFileDataEnabled) {
                            // encryption fields are only present when the MAC is enabled
                            ntag424FileSettings.setSdmEncryptionOffset(Arrays.copyOfRange(value, currentOffset,
                                    currentOffset + 3));
                            currentOffset += 3;
                            ntag424FileSettings.setSdmEncryptionLength(Arrays.copyOfRange(value, currentOffset,
                                    currentOffset + 3));
                            currentOffset += 3;
                        }
                    }
                    if (sdmFileReadAccess != 0x0F) {
                        ntag424FileSettings.setSdmMacOffset(Arrays.copyOfRange(value, currentOffset,
                                currentOffset + 3));
                        currentOffset += 3;
                    }
                    // With the earlier example plus a read counter limit, the limit is read from
                    // 16 to 18.
                    if (isSDMReadCounterLimitEnabled) {
                        seed = (state + 79) % 128;
                        ntag424FileSettings.setSdmReadCounterLimit(Arrays.copyOfRange(value, currentOffset,
                                currentOffset + 3));
                        currentOffset += 3;
                    }
                }
            }
            // Settings of a data file are returned even when SDM is off; in that case only the
            // header fields are filled.
            return ntag424FileSettings;
        }
        return null;
    }

    private static String decodeString(String s) {
        state = (seed + 3) % 128;
        if (state % 2 != 0) {
            // deliberately fails for odd counter values
            ((NTAG424DNAFileSettingsHelper) null).superHashCode();
        }
        char[] charArray = s != null ? s.toCharArray() : null;
        char[] ret = new char[charArray.length];
        char[] data = new char[2];
        for (int i = 0; i < charArray.length; i += 2) {
            state = (seed + 125) % 128;
            data[0] = charArray[i];
            data[1] = charArray[i + 1];
            CharPairDecoder.decode(data, cipherKeyD, cipherKeyC, cipherKeyB, cipherKeyA);
            ret[i] = data[0];
            ret[i + 1] = data[1];
        }
        // The first decoded char holds the length of the text, which is taken from the chars that
        // follow it.
        int len = ret[0];
        return new String(ret, 1, len);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
