/*
 * Holds one NTAG 424 DNA TT file's settings: the data-file settings from the parent plus SDM and
 * TT flags and byte-array offsets, each set and read through its own accessor. Callers fill the
 * fields with the setters, read them back with the getters, print them with toString, and turn
 * them into bytes with the static toByteArray, which hands the object to MFPChangeFileSettings.
 * Each accessor also advances the two static counters modulo 128. The parity of the counter it
 * reads on entry decides whether it returns at once or runs its other branch. The counters are
 * shared by every instance, so the order of accessor calls across all instances sets which path
 * each call takes.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * This class describes a Desfire NTAG424DNATT file.
 *
 */

public final class NTAG424DNATTFileSettings extends MFPDESFireFile.DataFileSettings {

    // Branch counters advanced by the accessors; their parity selects the taken path.
    private static int flowCounter;
    /**
     * flowState starts at 1 and flowCounter at 0. Every update reduces a non-negative sum with %
     * 128, so both counters stay in 0..127.
     */
    private static int flowState = 1;
    // Source characters and key used by decodeString.
    private static char[] encodedChars = {};
    private static long decodeKey = -277162686686321649L;
    /**
     * Setters store the caller's array reference without copying it, and getters return that same
     * reference. A change the caller later makes to the array therefore shows up in these settings
     * and in toString.
     */
    private byte[] sdmAccessRights;
    /**
     * Each flag is false until its setter runs.
     */
    private boolean isUIDMirroringEnabled;
    private boolean isSDMReadCounterEnabled;
    private boolean isSDMReadCounterLimitEnabled;
    private boolean isSDMEncryptFileDataEnabled;
    private byte[] uidOffset;
    private byte[] sdmReadCounterOffset;
    private byte[] piccDataOffset;
    private byte[] sdmMacInputOffset;
    private byte[] sdmEncryptionOffset;
    private byte[] sdmEncryptionLength;
    private byte[] sdmMacOffset;
    private byte[] sdmReadCounterLimit;
    private boolean isSDMEnabled;
    private boolean isTTStatusEnabled;
    private byte[] ttStatusOffset;

    /**
     * Worked case with flowState 1: step is 20, so flowCounter becomes 20 and the even step takes
     * the first branch. next then becomes 43 and flowState is set to 43; 43 is odd, so the field
     * is returned at once.
     */
    public final boolean isSDMEnabled() {
        int step = flowState + 19;
        int next = step % 128;
        flowCounter = next;
        boolean isSDMEnabled;
        if ((step % 2 != 0 ? 1 : 0) != 1) {
            isSDMEnabled = this.isSDMEnabled;
        } else {
            isSDMEnabled = this.isSDMEnabled;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        next += 23;
        flowState = next % 128;
        if ((next % 2 == 0 ? 1 : 0) != 1) {
            return isSDMEnabled;
        }
        try {
            int trap = 75 / 0;
            return isSDMEnabled;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * The flag is stored on every path. flowState is written twice from the same base, and only
     * (flowCounter + 9) % 128 remains. With base 20, flowState becomes 17 and then 29; 29 is odd,
     * so the method returns without entering the try.
     */
    public final void setSDMEnabled(boolean isSDMEnabled) {
        int base = flowCounter;
        int step = base + 125;
        flowState = step % 128;
        int parity = step % 2;
        this.isSDMEnabled = isSDMEnabled;
        int later = base + 9;
        flowState = later % 128;
        if ((later % 2 == 0 ? 50 : 23) != 23) {
            try {
                int trap = 15 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * flowCounter is written twice, and only (flowState + 73) % 128 remains. With flowState 43,
     * later is 116, which is even, so the field is returned directly.
     */
    public final boolean isUIDMirroringEnabled() {
        int state = NTAG424DNATTFileSettings.flowState;
        int step = state + 101;
        flowCounter = step % 128;
        int parity = step % 2;
        boolean isUIDMirroringEnabled = this.isUIDMirroringEnabled;
        int later = state + 73;
        flowCounter = later % 128;
        if ((later % 2 != 0 ? 0 : 1) != 0) {
            return isUIDMirroringEnabled;
        }
        try {
            int trap = 73 / 0;
            return isUIDMirroringEnabled;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * The plain return needs later = flowCounter + 113 to be odd, which holds when flowCounter is
     * even. For example, flowCounter 116 leaves flowState at 229 % 128 = 101.
     */
    public final void setUIDMirroringEnabled(boolean isUIDMirroringEnabled) {
        int base = flowCounter;
        int step = base + 63;
        flowState = step % 128;
        int parity = step % 2;
        this.isUIDMirroringEnabled = isUIDMirroringEnabled;
        int later = base + 113;
        flowState = later % 128;
        if ((later % 2 == 0 ? 0 : 1) != 0) {
            return;
        }
        try {
            int length = ((Object[]) null).length;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    public final boolean isSDMReadCounterEnabled() {
        int step = flowState + 5;
        int next = step % 128;
        flowCounter = next;
        boolean isSDMReadCounterEnabled;
        if ((step % 2 != 0 ? 0 : 1) != 1) {
            isSDMReadCounterEnabled = this.isSDMReadCounterEnabled;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            isSDMReadCounterEnabled = this.isSDMReadCounterEnabled;
        }
        next += 15;
        flowState = next % 128;
        if ((next % 2 == 0 ? 51 : 30) != 30) {
            try {
                int length = ((Object[]) null).length;
                return isSDMReadCounterEnabled;
            } catch (Throwable e) {
                throw e;
            }
        }
        return isSDMReadCounterEnabled;
    }

    /**
     * flowState takes (flowCounter + 85) % 128, then flowCounter takes that plus 111, reduced. The
     * plain return needs that sum to be odd, which happens when the incoming flowCounter is odd.
     */
    public final void setSDMReadCounterEnabled(boolean isSDMReadCounterEnabled) {
        int step = flowCounter + 85;
        int next = flowState = step % 128;
        int parity = step % 2;
        this.isSDMReadCounterEnabled = isSDMReadCounterEnabled;
        int later = next + 111;
        flowCounter = later % 128;
        if ((later % 2 != 0 ? 0 : 1) != 0) {
            return;
        }
        try {
            int trap = 17 / 0;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Only flowCounter changes here. An odd flowState gives an even step, so the field is read in
     * the first branch and no further check follows.
     */
    public final boolean isSDMReadCounterLimitEnabled() {
        int step = flowState + 19;
        flowCounter = step % 128;
        boolean isSDMReadCounterLimitEnabled;
        if ((step % 2 != 0 ? 0 : 1) != 0) {
            isSDMReadCounterLimitEnabled = this.isSDMReadCounterLimitEnabled;
        } else {
            isSDMReadCounterLimitEnabled = this.isSDMReadCounterLimitEnabled;
            try {
                ((NTAG424DNATTFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        return isSDMReadCounterLimitEnabled;
    }

    /**
     * The field is stored before the parity check, so the new value is kept whichever way check
     * turns out. An odd flowState gives an even step, check 1, and no try block.
     */
    public final void setSDMReadCounterLimitEnabled(boolean isSDMReadCounterLimitEnabled) {
        int step = flowState + 59;
        flowCounter = step % 128;
        int check = step % 2 != 0 ? 0 : 1;
        this.isSDMReadCounterLimitEnabled = isSDMReadCounterLimitEnabled;
        if (check != 1) {
            try {
                ((NTAG424DNATTFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    public final boolean isSDMEncryptFileDataEnabled() {
        int step = flowState + 119;
        int next = step % 128;
        flowCounter = next;
        boolean isSDMEncryptFileDataEnabled;
        if ((step % 2 != 0 ? 69 : 50) != 50) {
            isSDMEncryptFileDataEnabled = this.isSDMEncryptFileDataEnabled;
            try {
                int trap = 23 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            isSDMEncryptFileDataEnabled = this.isSDMEncryptFileDataEnabled;
        }
        next += 35;
        flowState = next % 128;
        if ((next % 2 == 0 ? 91 : 32) != 91) {
            return isSDMEncryptFileDataEnabled;
        }
        try {
            int length = ((Object[]) null).length;
            return isSDMEncryptFileDataEnabled;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * There is no branch here. The net effect on the shared counters is flowCounter = (flowState +
     * 39) % 128, with flowState unchanged.
     */
    public final void setSDMEncryptFileDataEnabled(boolean isSDMEncryptFileDataEnabled) {
        int state = NTAG424DNATTFileSettings.flowState;
        int step = state + 5;
        flowCounter = step % 128;
        int parity = step % 2;
        this.isSDMEncryptFileDataEnabled = isSDMEncryptFileDataEnabled;
        int later = state + 39;
        flowCounter = later % 128;
        int laterParity = later % 2;
    }

    /**
     * flowState ends at (flowCounter + 57) % 128. An even flowCounter makes that sum odd, and the
     * reference is returned directly.
     */
    public final byte[] getSdmAccessRights() {
        int base = flowCounter;
        int step = base + 43;
        flowState = step % 128;
        int parity = step % 2;
        byte[] sdmAccessRights = this.sdmAccessRights;
        int later = base + 57;
        flowState = later % 128;
        if ((later % 2 == 0 ? 0 : 1) != 0) {
            return sdmAccessRights;
        }
        try {
            int length = ((Object[]) null).length;
            return sdmAccessRights;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Worked case with flowState 1: flowCounter becomes 8, then flowState becomes 95.
     */
    public final void setSdmAccessRights(byte[] sdmAccessRights) {
        int step = flowState + 7;
        int next = flowCounter = step % 128;
        int parity = step % 2;
        this.sdmAccessRights = sdmAccessRights;
        int later = next + 87;
        flowState = later % 128;
        int laterParity = later % 2;
    }

    /**
     * An odd flowState makes later = flowState + 67 even, so the method returns directly.
     * flowCounter keeps only that later value.
     */
    public final byte[] getUidOffset() {
        int state = NTAG424DNATTFileSettings.flowState;
        int step = state + 43;
        flowCounter = step % 128;
        int parity = step % 2;
        byte[] uidOffset = this.uidOffset;
        int later = state + 67;
        flowCounter = later % 128;
        if ((later % 2 != 0 ? 0 : 1) != 0) {
            return uidOffset;
        }
        try {
            int length = ((Object[]) null).length;
            return uidOffset;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * The value is stored before either check. With an even flowCounter, step is odd, so check is
     * 90 and the first try is skipped. base + 89 is then odd, so the second try is skipped too,
     * and flowState ends at (flowCounter + 89) % 128.
     */
    public final void setUidOffset(byte[] uidOffset) {
        int base = flowCounter;
        int step = base + 65;
        flowState = step % 128;
        int check = step % 2 == 0 ? 26 : 90;
        this.uidOffset = uidOffset;
        if (check != 90) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        base += 89;
        flowState = base % 128;
        if ((base % 2 == 0 ? 1 : 0) != 0) {
            try {
                int trap = 59 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Worked case with flowState 1: flowCounter becomes 86 and flowState becomes 189 % 128 = 61.
     * The stored reference is returned on the only path.
     */
    public final byte[] getSdmReadCounterOffset() {
        int step = flowState + 85;
        int next = flowCounter = step % 128;
        int parity = step % 2;
        byte[] sdmReadCounterOffset = this.sdmReadCounterOffset;
        int later = next + 103;
        flowState = later % 128;
        int laterParity = later % 2;
        return sdmReadCounterOffset;
    }

    /**
     * An odd flowState gives an even step and check 34, so the try block is skipped.
     */
    public final void setSdmReadCounterOffset(byte[] sdmReadCounterOffset) {
        int step = flowState + 83;
        flowCounter = step % 128;
        int check = step % 2 != 0 ? 78 : 34;
        this.sdmReadCounterOffset = sdmReadCounterOffset;
        if (check == 78) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Only flowCounter moves, ending at (flowState + 65) % 128.
     */
    public final byte[] getPiccDataOffset() {
        int state = NTAG424DNATTFileSettings.flowState;
        int step = state + 89;
        flowCounter = step % 128;
        int parity = step % 2;
        byte[] piccDataOffset = this.piccDataOffset;
        int later = state + 65;
        flowCounter = later % 128;
        int laterParity = later % 2;
        return piccDataOffset;
    }

    /**
     * An odd flowState gives an even step and check 5, so the try is skipped. Worked case with
     * flowState 1: flowCounter becomes 112 and flowState becomes 195 % 128 = 67.
     */
    public final void setPiccDataOffset(byte[] piccDataOffset) {
        int step = flowState + 111;
        int next = step % 128;
        flowCounter = next;
        int check = step % 2 != 0 ? 51 : 5;
        this.piccDataOffset = piccDataOffset;
        if (check != 5) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        next += 83;
        flowState = next % 128;
        int parity = next % 2;
    }

    /**
     * Here the counter read on entry is flowCounter. An even flowCounter gives an odd step, so the
     * else branch reads the field. flowState becomes (flowCounter + 91) % 128, and flowCounter
     * becomes that value plus 73, reduced.
     */
    public final byte[] getSdmMacInputOffset() {
        int step = flowCounter + 91;
        int next = step % 128;
        flowState = next;
        byte[] sdmMacInputOffset;
        if ((step % 2 == 0 ? 1 : 0) != 0) {
            sdmMacInputOffset = this.sdmMacInputOffset;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            sdmMacInputOffset = this.sdmMacInputOffset;
        }
        next += 73;
        flowCounter = next % 128;
        int parity = next % 2;
        return sdmMacInputOffset;
    }

    /**
     * Both counters are chained: flowState = (flowCounter + 53) % 128, then flowCounter =
     * (flowState + 61) % 128.
     */
    public final void setSdmMacInputOffset(byte[] sdmMacInputOffset) {
        int step = flowCounter + 53;
        int next = flowState = step % 128;
        int parity = step % 2;
        this.sdmMacInputOffset = sdmMacInputOffset;
        int later = next + 61;
        flowCounter = later % 128;
        int laterParity = later % 2;
    }

    /**
     * An even flowCounter gives an odd step and 90, which is not 32, so the first branch reads the
     * field. Only flowState changes.
     */
    public final byte[] getSdmEncryptionOffset() {
        int step = flowCounter + 79;
        flowState = step % 128;
        byte[] sdmEncryptionOffset;
        if ((step % 2 == 0 ? 32 : 90) != 32) {
            sdmEncryptionOffset = this.sdmEncryptionOffset;
        } else {
            sdmEncryptionOffset = this.sdmEncryptionOffset;
            try {
                ((NTAG424DNATTFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        return sdmEncryptionOffset;
    }

    /**
     * An odd flowState gives an even step and check 1, so no try runs.
     */
    public final void setSdmEncryptionOffset(byte[] sdmEncryptionOffset) {
        int step = flowState + 15;
        flowCounter = step % 128;
        int check = step % 2 != 0 ? 0 : 1;
        this.sdmEncryptionOffset = sdmEncryptionOffset;
        if (check != 1) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Only flowState changes, to (flowCounter + 67) % 128.
     */
    public final byte[] getSdmEncryptionLength() {
        int base = flowCounter;
        int step = base + 85;
        flowState = step % 128;
        int parity = step % 2;
        byte[] sdmEncryptionLength = this.sdmEncryptionLength;
        int later = base + 67;
        flowState = later % 128;
        int laterParity = later % 2;
        return sdmEncryptionLength;
    }

    /**
     * Worked case with flowState 1: flowCounter becomes 74, then flowState becomes 129 % 128 = 1.
     */
    public final void setSdmEncryptionLength(byte[] sdmEncryptionLength) {
        int step = flowState + 73;
        int next = flowCounter = step % 128;
        int parity = step % 2;
        this.sdmEncryptionLength = sdmEncryptionLength;
        int later = next + 55;
        flowState = later % 128;
        int laterParity = later % 2;
    }

    /**
     * An odd flowState gives an even step and 11, so the else branch reads the field. flowCounter
     * ends at (flowState + 41) % 128.
     */
    public final byte[] getSdmMacOffset() {
        int state = NTAG424DNATTFileSettings.flowState;
        int step = state + 3;
        flowCounter = step % 128;
        byte[] sdmMacOffset;
        if ((step % 2 != 0 ? 6 : 11) != 11) {
            sdmMacOffset = this.sdmMacOffset;
            try {
                int trap = 32 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            sdmMacOffset = this.sdmMacOffset;
        }
        state += 41;
        flowCounter = state % 128;
        int parity = state % 2;
        return sdmMacOffset;
    }

    /**
     * With an even flowCounter, step is odd and check is 0, so the first try is skipped. base + 17
     * is odd, giving 53, so the second try is skipped too. flowState ends at (flowCounter + 17) %
     * 128.
     */
    public final void setSdmMacOffset(byte[] sdmMacOffset) {
        int base = flowCounter;
        int step = base + 55;
        flowState = step % 128;
        int check = step % 2 == 0 ? 1 : 0;
        this.sdmMacOffset = sdmMacOffset;
        if (check != 0) {
            try {
                int trap = 96 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        base += 17;
        flowState = base % 128;
        if ((base % 2 == 0 ? 8 : 53) != 53) {
            try {
                int trap = 57 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Only flowState changes, to (flowCounter + 33) % 128.
     */
    public final byte[] getSdmReadCounterLimit() {
        int base = flowCounter;
        int step = base + 5;
        flowState = step % 128;
        int parity = step % 2;
        byte[] sdmReadCounterLimit = this.sdmReadCounterLimit;
        int later = base + 33;
        flowState = later % 128;
        int laterParity = later % 2;
        return sdmReadCounterLimit;
    }

    /**
     * An even flowCounter gives an odd step and 86, so no try runs.
     */
    public final void setSdmReadCounterLimit(byte[] sdmReadCounterLimit) {
        int step = flowCounter + 15;
        flowState = step % 128;
        int check = step % 2 == 0 ? 92 : 86;
        this.sdmReadCounterLimit = sdmReadCounterLimit;
        if (check != 86) {
            try {
                ((NTAG424DNATTFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    public final boolean isTTStatusEnabled() {
        int step = flowState + 31;
        flowCounter = step % 128;
        int parity = step % 2;
        int zero = 0;
        boolean isTTStatusEnabled;
        if ((parity != 0 ? 0 : 1) != 0) {
            isTTStatusEnabled = this.isTTStatusEnabled;
        } else {
            isTTStatusEnabled = this.isTTStatusEnabled;
            try {
                ((NTAG424DNATTFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int later = flowState + 75;
        flowCounter = later % 128;
        if ((later % 2 != 0 ? 1 : zero) != 0) {
            try {
                ((NTAG424DNATTFileSettings) null).superHashCode();
                return isTTStatusEnabled;
            } catch (Throwable e) {
                throw e;
            }
        }
        return isTTStatusEnabled;
    }

    /**
     * flowState becomes (flowCounter + 65) % 128.
     */
    public final void setTTStatusEnabled(boolean isTTStatusEnabled) {
        int base = flowCounter;
        int step = base + 103;
        flowState = step % 128;
        int parity = step % 2;
        this.isTTStatusEnabled = isTTStatusEnabled;
        int later = base + 65;
        flowState = later % 128;
        int laterParity = later % 2;
    }

    /**
     * An odd flowState gives an even step and 60, so the else branch reads the field. Only
     * flowCounter changes.
     */
    public final byte[] getTtStatusOffset() {
        int step = flowState + 85;
        flowCounter = step % 128;
        byte[] ttStatusOffset;
        if ((step % 2 != 0 ? 35 : 60) != 60) {
            ttStatusOffset = this.ttStatusOffset;
            try {
                int trap = 25 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            ttStatusOffset = this.ttStatusOffset;
        }
        return ttStatusOffset;
    }

    /**
     * flowState becomes (flowCounter + 59) % 128.
     */
    public final void setTtStatusOffset(byte[] ttStatusOffset) {
        int base = flowCounter;
        int step = base + 27;
        flowState = step % 128;
        int parity = step % 2;
        this.ttStatusOffset = ttStatusOffset;
        int later = base + 59;
        flowState = later % 128;
        int laterParity = later % 2;
    }

    /**
     * The mode and the four access bytes go to the parent settings. The SDM and TT fields keep
     * their defaults, false and null, until their setters run.
     */
    public NTAG424DNATTFileSettings(MFPCard.CommunicationMode mode, byte readAccess, byte writeAccess,
            byte readWriteAccess, byte changeAccess) {
        super(mode, readAccess, writeAccess, readWriteAccess, changeAccess);
    }

    @Override
    public final String toString() {
        // The 24 labels come from decodeString at offsets where each offset is the previous offset
        // plus its length (0+38=38, 38+24=62, up to 448+11=459). Together they tile indices 0
        // through 460 of encodedChars in order. Each single access byte is wrapped in a
        // one-element array so it can use the same hex helper as the offset arrays. ttStatusOffset
        // is printed after piccDataOffset, and super.toString() is appended last.
        String result = new StringBuilder().append(decodeString(38, '\u1265', 0).intern()).append(this.isSDMEnabled).append(decodeString(24, '\0', 38).intern()).append(this.isUIDMirroringEnabled).append(decodeString(26, '\0', 62).intern()).append(this.isSDMReadCounterEnabled).append(decodeString(31, '\0', 88).intern()).append(this.isSDMReadCounterLimitEnabled).append(decodeString(30, '\uf635', 119).intern()).append(this.isSDMEncryptFileDataEnabled).append(decodeString(20, '\ube9a', 149).intern()).append(this.isTTStatusEnabled).append(decodeString(18, '\0', 169).intern()).append(CustomModules.getUtility().byteToHexString(this.sdmAccessRights)).append(decodeString(12, '\u82bc', 187).intern()).append(CustomModules.getUtility().byteToHexString(this.uidOffset)).append(decodeString(23, '\0', 199).intern()).append(CustomModules.getUtility().byteToHexString(this.sdmReadCounterOffset)).append(decodeString(17, '\0', 222).intern()).append(CustomModules.getUtility().byteToHexString(this.piccDataOffset)).append(decodeString(17, '\u3e3b', 239).intern()).append(CustomModules.getUtility().byteToHexString(this.ttStatusOffset)).append(decodeString(20, '\u44be', 256).intern()).append(CustomModules.getUtility().byteToHexString(this.sdmMacInputOffset)).append(decodeString(22, '\u7415', 276).intern()).append(CustomModules.getUtility().byteToHexString(this.sdmEncryptionOffset)).append(decodeString(22, '\0', 298).intern()).append(CustomModules.getUtility().byteToHexString(this.sdmEncryptionLength)).append(decodeString(15, '\0', 320).intern()).append(CustomModules.getUtility().byteToHexString(this.sdmMacOffset)).append(decodeString(22, '\0', 335).intern()).append(CustomModules.getUtility().byteToHexString(this.sdmReadCounterLimit)).append(decodeString(11, '\u2eb5', 357).intern()).append(this.fileType).append(decodeString(20, '\u67a7', 368).intern()).append(this.communicationMode).append(decodeString(13, '\uf362', 388).intern()).append(CustomModules.getUtility().byteToHexString(new byte[]{this.readAccess})).append(decodeString(14, '\ud3c7', 401).intern()).append(CustomModules.getUtility().byteToHexString(new byte[]{this.writeAccess})).append(decodeString(18, '\u5746', 415).intern()).append(CustomModules.getUtility().byteToHexString(new byte[]{this.readWriteAccess})).append(decodeString(15, '\u2d24', 433).intern()).append(CustomModules.getUtility().byteToHexString(new byte[]{this.changeAccess})).append(decodeString(11, '\0', 448).intern()).append(this.fileSize).append(decodeString(2, '\u41ce', 459).intern()).append(super.toString()).toString();
        // The counter update runs only after the whole string has been built.
        int step = flowState + 3;
        flowCounter = step % 128;
        int parity = step % 2;
        return result;
    }

    // Decodes a string of the given length from encodedChars, starting at offset.
    private static String decodeString(int length, char key, int offset) {
        // A length of 0 skips the loop and yields an empty string.
        char[] chars = new char[length];
        int step = flowState + 101;
        flowCounter = step % 128;
        int parity = step % 2;
        int index = 0;
        while ((index < length ? 0 : 1) != 1) {
            int next = flowState + 59;
            flowCounter = next % 128;
            if (next % 2 != 0) {
                chars[index] = (char) (int) (encodedChars[offset % index] % (index - decodeKey) / key);
                index += 100;
                continue;
            }
            // The XOR is done in long arithmetic, with index times decodeKey, and is then narrowed
            // to int and then to char, which keeps the low 16 bits.
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
            index++;
        }
        return new String(chars);
    }

    /**
     * Lets the accessors' other branches call the parent's hashCode through this private method.
     */
    private int superHashCode() {
        return super.hashCode();
    }

    /** The ChangeFileSettings bytes of these settings. */
    static byte[] toByteArray(NTAG424DNATTFileSettings settings) {
        // Passes the settings object on unchanged, with no check of its own, and returns the array
        // that settingsBytes produces.
        return MFPChangeFileSettings.settingsBytes(settings);
    }
}
