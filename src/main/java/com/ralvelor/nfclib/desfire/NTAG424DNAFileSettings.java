/*
 * Holds the settings of an NTAG424 DNA data file: the communication mode and four access values
 * passed to the parent settings class, plus five secure dynamic messaging flags and nine
 * byte-array offsets, each with a getter and setter. Every getter and setter, toString and decode
 * also advance two static counters shared by all instances. The values those counters hold
 * therefore depend on the order of every earlier call, not on one object. toString joins text
 * segments produced by decode with the parent's file type, mode and access fields, the flags, and
 * hex forms of the arrays. toByteArray hands an instance to MFPChangeFileSettings to obtain its
 * encoded bytes.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * Class to hold the file settings for NTAG424DNA cards, including the
 * secure dynamic messaging (SDM) information of a file.
 */
public final class NTAG424DNAFileSettings extends MFPDESFireFile.DataFileSettings {

    /**
     * Stays false until setSDMEnabled runs, because the constructor only sets the parent's values;
     * the other four flags behave the same way.
     */
    private boolean isSDMEnabled;
    private boolean isUIDMirroringEnabled;
    private boolean isSDMReadCounterEnabled;
    private boolean isSDMReadCounterLimitEnabled;
    private boolean isSDMEncryptFileDataEnabled;
    /**
     * The arrays below are kept by reference: each setter stores the caller's array and each
     * getter returns that same array, so editing it afterwards changes these settings.
     */
    private byte[] sdmAccessRights;
    private byte[] uidOffset;
    private byte[] sdmReadCounterOffset;
    private byte[] piccDataOffset;
    private byte[] sdmMacInputOffset;
    private byte[] sdmEncryptionOffset;
    private byte[] sdmEncryptionLength;
    private byte[] sdmMacOffset;
    private byte[] sdmReadCounterLimit;

    // Counters updated on every call; their parity decides the branches taken below.
    private static int branchSeed = 1;
    /**
     * Both counters are static, so every instance and every thread updates the same pair. Each
     * update reduces modulo 128, which keeps them in 0 to 127.
     */
    private static int branchCounter = 0;
    // Encoded text and key used by decode().
    private static char[] encodedChars = {};
    /**
     * Mixed into each decoded character in decode, multiplied by the character's position.
     */
    private static long decodeKey = 4143313556799311237L;

	public final boolean isSDMEnabled() {
        // Trace from the start values (branchSeed 1, branchCounter 0): i is 0, so branchSeed
        // becomes 35 and then 67. The field read in between is returned unchanged.
        int i = branchCounter;
        int i1 = i + 35;
        branchSeed = i1 % 128;
        int i2 = i1 % 2;
        boolean enabled = this.isSDMEnabled;
        int i3 = i + 67;
        branchSeed = i3 % 128;
        int i4 = i3 % 2;
        return enabled;
    }

	public final void setSDMEnabled(boolean sdmEnabled) {
        // Because 128 is even, taking a sum modulo 128 keeps its parity, so adding the odd
        // constant 101 flips it. For example, seed 1 gives 102 % 128 = 102, which is stored in
        // branchCounter.
        int i = branchSeed + 101;
        int i1 = branchCounter = i % 128;
        int i2 = i % 2;
        this.isSDMEnabled = sdmEnabled;
        // Chains from the value just written to branchCounter rather than re-reading branchSeed:
        // 102 + 45 = 147, and 147 % 128 = 19 lands in branchSeed.
        int i3 = i1 + 45;
        branchSeed = i3 % 128;
        int i4 = i3 % 2;
    }

	public final boolean isUIDMirroringEnabled() {
        // Reads branchCounter but writes branchSeed first, then chains into branchCounter.
        // Accessors differ in which counter they read and write, so the call order decides both
        // values.
        int i = branchCounter + 19;
        int i1 = branchSeed = i % 128;
        int i2 = i % 2;
        boolean enabled = isUIDMirroringEnabled;
        int i3 = i1 + 33;
        branchCounter = i3 % 128;
        if (i3 % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
                return enabled;
            } catch (Throwable e) {
                throw e;
            }
        }
        return enabled;
    }

	public final void setUIDMirroringEnabled(boolean UIDMirroringEnabled) {
        int i = branchSeed + 121;
        int i1 = branchCounter = i % 128;
        int i2 = i % 2;
        isUIDMirroringEnabled = UIDMirroringEnabled;
        int i3 = i1 + 71;
        branchSeed = i3 % 128;
        if (i3 % 2 == 0) {
            try {
                int i4 = 69 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

	public final boolean isSDMReadCounterEnabled() {
        // Both updates start from the same captured branchSeed, so only the second one, seed + 65
        // modulo 128, survives in branchCounter.
        int i = branchSeed;
        int i2 = i + 115;
        branchCounter = i2 % 128;
        int i3 = i2 % 2;
        boolean enabled = isSDMReadCounterEnabled;
        int i4 = i + 65;
        branchCounter = i4 % 128;
        int i5 = i4 % 2;
        return enabled;
    }

	public final void setSDMReadCounterEnabled(boolean sdmReadCounterEnabled) {
        int i2 = branchSeed + 125;
        branchCounter = i2 % 128;
        boolean odd = i2 % 2 != 0;
        isSDMReadCounterEnabled = sdmReadCounterEnabled;
        if (odd) {
            try {
                int i3 = 79 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

	public final boolean isSDMReadCounterLimitEnabled() {
        boolean enabled;
        // Both branches below read the same field, so the returned flag does not depend on which
        // parity path runs.
        int i = branchSeed;
        int i2 = i + 41;
        branchCounter = i2 % 128;
        if (i2 % 2 != 0) {
            enabled = isSDMReadCounterLimitEnabled;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            enabled = isSDMReadCounterLimitEnabled;
        }
        int i3 = i + 11;
        branchCounter = i3 % 128;
        if (!(i3 % 2 != 0)) {
            return enabled;
        }
        try {
            int i4 = 20 / 0;
            return enabled;
        } catch (Throwable e) {
            throw e;
        }
    }

	public final void setSDMReadCounterLimitEnabled(boolean sdmReadCounterLimitEnabled) {
        int i2 = branchSeed + 37;
        branchCounter = i2 % 128;
        boolean odd = i2 % 2 != 0;
        isSDMReadCounterLimitEnabled = sdmReadCounterLimitEnabled;
        if (odd) {
            try {
                ((NTAG424DNAFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

	public final boolean isSDMEncryptFileDataEnabled() {
        boolean enabled;
        int i = branchCounter;
        int i2 = i + 37;
        branchSeed = i2 % 128;
        if (i2 % 2 == 0) {
            enabled = isSDMEncryptFileDataEnabled;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            enabled = isSDMEncryptFileDataEnabled;
        }
        int i3 = i + 121;
        branchSeed = i3 % 128;
        if (i3 % 2 != 0) {
            return enabled;
        }
        try {
            int length2 = ((Object[]) null).length;
            return enabled;
        } catch (Throwable e) {
            throw e;
        }
    }

	public final void setSDMEncryptFileDataEnabled(boolean sdmEncryptFileDataEnabled) {
        // Both counter writes derive from one captured branchSeed, so branchCounter ends at seed +
        // 123 modulo 128; the earlier write is overwritten.
        int i = branchSeed;
        int i2 = i + 87;
        branchCounter = i2 % 128;
        int i3 = i2 % 2;
        isSDMEncryptFileDataEnabled = sdmEncryptFileDataEnabled;
        int i4 = i + 123;
        branchCounter = i4 % 128;
        int i5 = i4 % 2;
    }

	public final byte[] getSdmAccessRights() {
        // Returns the stored array itself, which is null until a setter stores one. The setter
        // accepts null as well.
        int i = branchCounter;
        int i2 = i + 85;
        branchSeed = i2 % 128;
        int i3 = i2 % 2;
        byte[] value = sdmAccessRights;
        int i4 = i + 83;
        branchSeed = i4 % 128;
        int i5 = i4 % 2;
        return value;
    }

	public final void setSdmAccessRights(byte[] sdmAccessRights) {
        int i = branchCounter;
        int i2 = i + 125;
        branchSeed = i2 % 128;
        int i3 = i2 % 2;
        // Keeps the caller's reference, so a caller that later edits the array edits these
        // settings too.
        this.sdmAccessRights = sdmAccessRights;
        int i4 = i + 97;
        branchSeed = i4 % 128;
        if (i4 % 2 == 0) {
            try {
                int i5 = 75 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

	public final byte[] getUidOffset() {
        byte[] value;
        // Both branches yield the same field, so the result is independent of the counter's
        // parity.
        int i2 = branchCounter + 79;
        branchSeed = i2 % 128;
        if (i2 % 2 == 0) {
            value = uidOffset;
            try {
                int i3 = 51 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            value = uidOffset;
        }
        return value;
    }

	public final void setUidOffset(byte[] uidOffset) {
        int i = branchSeed;
        int i2 = i + 97;
        branchCounter = i2 % 128;
        int i3 = i2 % 2;
        this.uidOffset = uidOffset;
        int i4 = i + 29;
        branchCounter = i4 % 128;
        if (i4 % 2 != 0) {
            try {
                ((NTAG424DNAFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

	public final byte[] getSdmReadCounterOffset() {
        byte[] value;
        int i2 = branchSeed + 19;
        branchCounter = i2 % 128;
        if (i2 % 2 != 0) {
            value = sdmReadCounterOffset;
            try {
                int i3 = 35 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            value = sdmReadCounterOffset;
        }
        return value;
    }

	public final void setSdmReadCounterOffset(byte[] sdmReadCounterOffset) {
        // Reads branchCounter and writes branchSeed, the reverse of setUidOffset; for example,
        // counter 0 gives seed 11.
        int i2 = branchCounter + 11;
        branchSeed = i2 % 128;
        boolean even = i2 % 2 == 0;
        this.sdmReadCounterOffset = sdmReadCounterOffset;
        if (even) {
            try {
                ((NTAG424DNAFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

	public final byte[] getPiccDataOffset() {
        byte[] value;
        int i2 = branchCounter + 55;
        branchSeed = i2 % 128;
        if (i2 % 2 == 0) {
            value = piccDataOffset;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            value = piccDataOffset;
        }
        return value;
    }

	public final void setPiccDataOffset(byte[] piccDataOffset) {
        int i2 = branchCounter + 59;
        branchSeed = i2 % 128;
        boolean even = i2 % 2 == 0;
        this.piccDataOffset = piccDataOffset;
        if (even) {
            try {
                ((NTAG424DNAFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

	public final byte[] getSdmMacInputOffset() {
        byte[] value;
        int i = branchSeed;
        int i2 = i + 81;
        branchCounter = i2 % 128;
        if (i2 % 2 == 0) {
            value = sdmMacInputOffset;
        } else {
            value = sdmMacInputOffset;
            try {
                int i4 = 24 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        int i3 = i + 115;
        branchCounter = i3 % 128;
        if (i3 % 2 != 0) {
            try {
                ((NTAG424DNAFileSettings) null).superHashCode();
                return value;
            } catch (Throwable e) {
                throw e;
            }
        }
        return value;
    }

	public final void setSdmMacInputOffset(byte[] sdmMacInputOffset) {
        int i2 = branchSeed + 5;
        branchCounter = i2 % 128;
        boolean odd = i2 % 2 != 0;
        this.sdmMacInputOffset = sdmMacInputOffset;
        if (odd) {
            try {
                ((NTAG424DNAFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        // Re-reads branchSeed, which within one thread is unchanged since entry because only
        // branchCounter was written above. This overwrite of branchCounter therefore equals seed +
        // 39 modulo 128.
        int i3 = branchSeed + 39;
        branchCounter = i3 % 128;
        int i4 = i3%2;
    }

	public final byte[] getSdmEncryptionOffset() {
        byte[] value;
        int i = branchSeed;
        int i2 = i + 75;
        branchCounter = i2 % 128;
        if (i2 % 2 == 0) {
            value = sdmEncryptionOffset;
        } else {
            value = sdmEncryptionOffset;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        // Starts again from the captured seed rather than from the value written above, so
        // branchCounter ends at seed + 35 modulo 128.
        int i3 = i + 35;
        branchCounter = i3 % 128;
        int i4 = i3%2;
        return value;
    }

	public final void setSdmEncryptionOffset(byte[] sdmEncryptionOffset) {
        int i = branchSeed + 117;
        int i1 = branchCounter = i % 128;
        int i2 = i % 2;
        this.sdmEncryptionOffset = sdmEncryptionOffset;
        int i3 = i1 + 111;
        branchSeed = i3 % 128;
        int i4 = i3 % 2;
    }

	public final byte[] getSdmEncryptionLength() {
        byte[] value;
        int i2 = branchCounter + 65;
        branchSeed = i2 % 128;
        if (i2 % 2 == 0) {
            value = sdmEncryptionLength;
            try {
                ((NTAG424DNAFileSettings) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        } else {
            value = sdmEncryptionLength;
        }
        return value;
    }

	public final void setSdmEncryptionLength(byte[] sdmEncryptionLength) {
        int i2 = branchCounter + 121;
        branchSeed = i2 % 128;
        boolean even = i2 % 2 == 0;
        this.sdmEncryptionLength = sdmEncryptionLength;
        if (even) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

	public final byte[] getSdmMacOffset() {
        int i2 = branchSeed + 71;
        // Chains into branchCounter, then adds 41 to that new value and stores the sum in
        // branchSeed. For example, seed 1 gives counter 72 and then seed 113.
        int i = branchCounter = i2 % 128;
        int i3 = i2 % 2;
        byte[] value = sdmMacOffset;
        int i4 = i + 41;
        branchSeed = i4 % 128;
        int i5 = i4 % 2;
        return value;
    }

	public final void setSdmMacOffset(byte[] sdmMacOffset) {
        // With counter 0 this yields seed 23, then 23 + 89 = 112 in branchCounter.
        int i = branchCounter + 23;
        int i1 = branchSeed = i % 128;
        int i2 = i % 2;
        this.sdmMacOffset = sdmMacOffset;
        int i3 = i1 + 89;
        branchCounter = i3 % 128;
        int i4 = i3 % 2;
    }

	public final byte[] getSdmReadCounterLimit() {
        int i = branchSeed;
        int i2 = i + 55;
        branchCounter = i2 % 128;
        int i3 = i2 % 2;
        byte[] value = sdmReadCounterLimit;
        // Overwrites the counter set two lines above, again from the captured seed: seed 1 ends at
        // 102.
        int i4 = i + 101;
        branchCounter = i4 % 128;
        int i5 = i4 % 2;
        return value;
    }

	public final void setSdmReadCounterLimit(byte[] sdmReadCounterLimit) {
        int i2 = branchCounter + 47;
        branchSeed = i2 % 128;
        boolean even = i2 % 2 == 0;
        this.sdmReadCounterLimit = sdmReadCounterLimit;
        if (even) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Only the parent's fields are set here. All SDM flags start false and every array null until
     * its setter runs.
     */
    public NTAG424DNAFileSettings(MFPCard.CommunicationMode comMode, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccess) {
		super(comMode, readAccess, writeAccess, readWriteAccess, changeAccess);
	}

	@Override
	public final String toString() {
        // Each literal segment comes from decode(size, keyChar, offset), and each offset equals
        // the previous offset plus its size (0+32=32, 32+20=52, 52+13=65, up to 370+15=385). The
        // segments therefore tile one run of encodedChars without overlap, and a new segment would
        // start at 385+22=407. intern makes repeated calls share one String per segment text. The
        // arrays go through CustomModules' hex formatter, and the result ends with a closing
        // brace.
        String s = new StringBuilder().append(decode(32, '\0', 0).intern()).append(this.fileType.getFileType()).append(decode(20, '\ucf82', 32).intern()).append(this.communicationMode).append(decode(13, '\0', 52).intern()).append(this.readAccess).append(decode(14, '\u148c', 65).intern()).append(this.writeAccess).append(decode(18, '\0', 79).intern()).append(this.readWriteAccess).append(decode(15, '\uf650', 97).intern()).append(this.changeAccess).append(decode(13, '\u0d8d', 112).intern()).append(this.isSDMEnabled).append(decode(24, '\0', 125).intern()).append(this.isUIDMirroringEnabled).append(decode(26, '\0', 149).intern()).append(this.isSDMReadCounterEnabled).append(decode(31, '\u546e', 175).intern()).append(this.isSDMReadCounterLimitEnabled).append(decode(30, '\0', 206).intern()).append(this.isSDMEncryptFileDataEnabled).append(decode(18, '\0', 236).intern()).append(CustomModules.getUtility().byteToHexString(this.sdmAccessRights)).append(decode(12, '\0', 254).intern()).append(CustomModules.getUtility().byteToHexString(this.uidOffset)).append(decode(23, '\0', 266).intern()).append(CustomModules.getUtility().byteToHexString(this.sdmReadCounterOffset)).append(decode(17, '\ua2d6', 289).intern()).append(CustomModules.getUtility().byteToHexString(this.piccDataOffset)).append(decode(20, '\0', 306).intern()).append(CustomModules.getUtility().byteToHexString(this.sdmMacInputOffset)).append(decode(22, '\0', 326).intern()).append(CustomModules.getUtility().byteToHexString(this.sdmEncryptionOffset)).append(decode(22, '\0', 348).intern()).append(CustomModules.getUtility().byteToHexString(this.sdmEncryptionLength)).append(decode(15, '\uf727', 370).intern()).append(CustomModules.getUtility().byteToHexString(this.sdmMacOffset)).append(decode(22, '\u5266', 385).intern()).append(CustomModules.getUtility().byteToHexString(this.sdmReadCounterLimit)).append('}').toString();
        // The counters advance after the string is built, so building the string does not depend
        // on this update.
        int i = branchCounter + 89;
        branchSeed = i % 128;
        int i1 = i % 2;
        return s;
    }

    /**
     * Builds a string of size chars from the run of encodedChars that starts at passThrough,
     * mixing keyChar and decodeKey into each char. Each loop pass also advances both counters.
     */
    private static String decode(int size, char keyChar, int passThrough) {
        char[] out = new char[size];
        int k = 0;
        while (k < size) {
            int i = branchSeed + 57;
            int i2 = i % 128;
            branchCounter = i2;
            if (i % 2 != 0) {
                out[k] = (char) (int) ((encodedChars[passThrough * k] ^ k / decodeKey) & keyChar);
                k += 43;
            } else {
                // XOR of a char with a long yields a long, and casting to int and then char keeps
                // only the low 16 bits. Each output char thus depends on the encoded char, k *
                // decodeKey and keyChar. The product wraps on long overflow as Java defines, so
                // the output is repeatable.
                out[k] = (char) (int) (encodedChars[passThrough + k] ^ k * decodeKey ^ keyChar);
                k++;
            }
            // Continues from the i2 already stored in branchCounter, so each pass moves branchSeed
            // by 57 + 115 = 172, which is 44 modulo 128. Because 44 is even, the parity of
            // branchSeed never changes within one call on one thread, and every pass takes the
            // same branch as the first.
            i2 += 115;
            branchSeed = i2 % 128;
            int i3 = i2 % 2;
        }
        return new String(out);
    }

    /**
     * Exposes the parent's hashCode to this class; none of the SDM fields feed into it.
     */
    private int superHashCode() {
        return super.hashCode();
    }

    /** The ChangeFileSettings bytes of these settings. */
    static byte[] toByteArray(NTAG424DNAFileSettings settings) {
        // The encoding is left entirely to MFPChangeFileSettings.settingsBytes. This wrapper adds
        // no checks and touches no counters.
        return MFPChangeFileSettings.settingsBytes(settings);
    }
}
