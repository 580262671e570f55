package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * This is the DESFire Light card implementation, including NDEF (Type 4 Tag) formatting, reading
 * and writing. stateIndex and stateValue always stay in 0..127 because every update is taken
 * modulo 128.
 */
class DESFireLightImpl implements IDESFireLight {
    // Counters stepped on every call; their parity selects between branches.
    private static int stateIndex;
    private static long stringKey;
    // Encoded characters that decodeString reads from.
    private static char[] stringPool;
    private static final byte[] DEFAULT_DF_NAME_DFL_APP;
    private static final byte[] NDEF_APP_DFNAME;
    private static final byte[] NDEF_APP_ID;
    private static final byte[] NDEF_CC_FID;
    private static final byte[] NDEF_DATA_FID;
    private static int stateValue;
    private final byte[] KEY_AES128_DEFAULT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final CustomModules customModules;
    private final ILogger mLogger;
    private final IUtility mUtility;

    @Override
    public String getDeliveryType() {
        // Version byte 2 chooses which of the two strings is returned.
        if (getVersion()[2] == 2) {
            int i = stateValue + 111;
            stateIndex = i % 128;
            int i1 = i % 2;
            String str = decodeString(9, '\0', 4797).intern();
            int i2 = stateIndex + 97;
            stateValue = i2 % 128;
            if (i2 % 2 != 0) {
                try {
                    ((DESFireLightImpl) null).superHashCode();
                    return str;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return str;
        }
        return decodeString(9, '\0', 4806).intern();
    }

    @Override
    public CardType getType() {
        int i = stateIndex + 51;
        stateValue = i % 128;
        CardType cardType;
        if (i % 2 == 0) {
            cardType = CardType.DESFireLight;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            cardType = CardType.DESFireLight;
        }
        return cardType;
    }

    @Override
    public int getTotalMemory() {
        int value = stateValue;
        int i = value + 7;
        stateIndex = i % 128;
        int i1 = i % 2;
        int i2 = value + 13;
        stateIndex = i2 % 128;
        int i3 = i2 % 2;
        // This is a fixed value that does not depend on the card.
        return 640;
    }

    @Override
    public byte[] getUID() {
        logDebug(decodeString(16, '\0', 4815).intern());
        // The UID comes from MFPGetUID, not from getVersion.
        byte[] uID = new MFPGetUID(this.customModules).getUID();
        logDebug(new StringBuilder().append(decodeString(15, '\uea44', 4831).intern()).append(CustomModules.getUtility().dumpBytes(uID)).toString());
        int i = stateValue + 87;
        stateIndex = i % 128;
        if (i % 2 != 0) {
            try {
                ((DESFireLightImpl) null).superHashCode();
                return uID;
            } catch (Throwable e) {
                throw e;
            }
        }
        return uID;
    }

    @Override
    public byte[] getManufacturerUID() {
        int i = stateValue + 31;
        stateIndex = i % 128;
        int i1 = i % 2;
        // This returns the same bytes as getCardUID.
        byte[] bArr = getCardUID();
        int i2 = stateIndex + 13;
        stateValue = i2 % 128;
        int i3 = i2 % 2;
        return bArr;
    }

    @Override
    public boolean isNXP() {
        int i = stateIndex + 117;
        stateValue = i % 128;
        int i1 = i % 2;
        // This returns true only when the first version byte is 4.
        if (getVersion()[0] != 4) {
            int i2 = stateIndex + 49;
            stateValue = i2 % 128;
            if (i2 % 2 == 0) {
                try {
                    int length = ((Object[]) null).length;
                    return false;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return false;
        }
        return true;
    }

    private void logDebug(String str) {
        int i = stateIndex + 117;
        stateValue = i % 128;
        int i1 = i % 2;
        this.mLogger.log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), str);
        int i2 = stateValue + 85;
        stateIndex = i2 % 128;
        int i3 = i2 % 2;
    }

    private void logInfo(String str) {
        int i = stateValue + 87;
        stateIndex = i % 128;
        int i1 = i % 2;
        this.mLogger.log(ILogger.LogLevel.INFO, decodeString(16, '\ufe6f', 4542).intern(), str);
        int i2 = stateIndex + 103;
        stateValue = i2 % 128;
        int i3 = i2 % 2;
    }

    private void logError(String str) {
        ILogger.LogLevel logLevel;
        int i;
        char c;
        int i2;
        int state = stateValue + 109;
        stateIndex = state % 128;
        if (state % 2 == 0) {
            logLevel = ILogger.LogLevel.ERROR;
            i = 4542;
            c = '\ufe6f';
            i2 = 16;
        } else {
            logLevel = ILogger.LogLevel.ERROR;
            i = 22081;
            c = '\ufe6f';
            i2 = 81;
        }
        this.mLogger.log(logLevel, decodeString(i2, c, i).intern(), str);
        int i3 = stateValue + 91;
        stateIndex = i3 % 128;
        int i4 = i3 % 2;
    }

    private void logWarning(String str) {
        ILogger.LogLevel logLevel;
        int i;
        int i2;
        int state = stateValue + 1;
        stateIndex = state % 128;
        if (state % 2 != 0) {
            logLevel = ILogger.LogLevel.WARNING;
            i2 = 44;
            i = 23812;
        } else {
            logLevel = ILogger.LogLevel.WARNING;
            i2 = 16;
            i = 4542;
        }
        this.mLogger.log(logLevel, decodeString(i2, '\ufe6f', i).intern(), str);
        int i3 = stateIndex + 1;
        stateValue = i3 % 128;
        int i4 = i3 % 2;
    }

    @Override
    public boolean doOriginalityCheck() {
        int i = stateIndex + 101;
        stateValue = i % 128;
        byte[] copyOfRange;
        // Falls back to the UID bytes of the version info when the card UID is missing or empty.
        resolve: {
            if (i % 2 == 0) {
                copyOfRange = getCardUID();
                int present;
                try {
                    int length = ((Object[]) null).length;
                    present = copyOfRange != null ? 1 : 0;
                } catch (Throwable e) {
                    throw e;
                }
                if (present != 1) {
                    // Bytes 14 to 20 of the version data (7 bytes) are used as the UID when the
                    // card UID is absent.
                    copyOfRange = Arrays.copyOfRange(getVersion(), 14, 21);
                    break resolve;
                }
            } else {
                copyOfRange = getCardUID();
                if (copyOfRange == null) {
                    copyOfRange = Arrays.copyOfRange(getVersion(), 14, 21);
                    break resolve;
                }
            }
            if (copyOfRange.length == 0) {
                copyOfRange = Arrays.copyOfRange(getVersion(), 14, 21);
            }
        }
        // The signature from readSignature is checked with secp224 ECDSA over the resolved UID
        // bytes.
        boolean verifySignature = this.customModules.getCrypto().getECDSASecp224CryptoGram()
                .verifySignature(decodeString(114, '\u976f', 4846).intern(), readSignature(), copyOfRange);
        int i1 = stateValue + 61;
        stateIndex = i1 % 128;
        if (i1 % 2 != 0) {
            try {
                int length = 67 / 0;
                return verifySignature;
            } catch (Throwable e) {
                throw e;
            }
        }
        return verifySignature;
    }

    @Override
    public boolean isT4T() {
        int state = stateValue + 15;
        stateIndex = state % 128;
        int parity = state % 2;
        Throwable e;
        check: {
            int bytesToInt;
            byte[] isoReadBinary;
            try {
                byte[] c;
                if (parity == 0) {
                    isoSelectApplicationByDFName(NDEF_APP_DFNAME);
                    isoSelectApplicationOrFile(this.mUtility.reverseBytes(NDEF_CC_FID));
                    // The 4 bytes at offset 9 are the same bytes format() writes at indices 9-12
                    // of the capability container: the data file id, then the size limit.
                    c = isoReadBinary(9, 4);
                    // A null read returns false without logging. Exceptions instead fall through
                    // to the debug log below and also give false.
                    if (c == null) {
                        return false;
                    }
                } else {
                    isoSelectApplicationByDFName(NDEF_APP_DFNAME);
                    isoSelectApplicationOrFile(this.mUtility.reverseBytes(NDEF_CC_FID));
                    c = isoReadBinary(31, 3);
                    if (c == null) {
                        return false;
                    }
                }
                this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), new StringBuilder().append(decodeString(21, '\0', 4960).intern()).append(this.mUtility.byteToHexString(c)).toString());
                // Bytes 0-1 of this read are the NDEF data file id, which is reversed before
                // selecting. Bytes 2-3 are the size limit, and the stored length must respect it.
                byte[] copyOfRange2 = Arrays.copyOfRange(c, 0, 2);
                byte[] copyOfRange3 = Arrays.copyOfRange(c, 2, 4);
                bytesToInt = CustomModules.getUtility().bytesToInt(this.mUtility.reverseBytes(copyOfRange3));
                isoSelectApplicationOrFile(this.mUtility.reverseBytes(copyOfRange2));
                isoReadBinary = isoReadBinary(0, 2);
                if (isoReadBinary == null) {
                    return false;
                }
            } catch (Exception e1) {
                e = e1;
                break check;
            }
            int i2 = stateIndex + 41;
            stateValue = i2 % 128;
            int i3 = i2 % 2;
            try {
                // The stored length may not exceed the limit minus 2, because the two-byte length
                // field itself takes room in the file.
                if (i3 == 0 ? CustomModules.getUtility().bytesToInt(this.mUtility.reverseBytes(isoReadBinary)) > bytesToInt / 5
                        : CustomModules.getUtility().bytesToInt(this.mUtility.reverseBytes(isoReadBinary)) > bytesToInt - 2) {
                    throw new UsageException(decodeString(36, '\0', 4981).intern());
                }
                this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), decodeString(22, '\u510b', 5017).intern());
                return true;
            } catch (Exception e1) {
                e = e1;
            }
        }
        // Any exception from selecting, reading or the size check ends up here, so isT4T never
        // throws for those.
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), new StringBuilder().append(decodeString(17, '\0', 5039).intern()).append(e.getMessage()).toString());
        return false;
    }

    @Override
    public void formatT4T(int i) {
        int i1 = stateIndex + 33;
        stateValue = i1 % 128;
        int i2 = i1 % 2;
        format();
        int i3 = stateValue + 93;
        stateIndex = i3 % 128;
        int i4 = i3 % 2;
    }

    private void format() {
        int i = stateIndex + 59;
        stateValue = i % 128;
        int i1 = i % 2;
        // A card that already passes isT4T is left unchanged.
        if (isT4T()) {
            int i2 = stateValue + 53;
            stateIndex = i2 % 128;
            int i3 = i2 % 2;
            this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), decodeString(31, '\ud4b5', 5056).intern());
            return;
        }
        isoSelectApplicationByDFName(DEFAULT_DF_NAME_DFL_APP);
        SecretKeySpec secretKeySpec = new SecretKeySpec(this.KEY_AES128_DEFAULT, decodeString(3, '\0', 5087).intern());
        KeyData keyData = new KeyData();
        keyData.setKey(secretKeySpec);
        // Key 0 must be authenticated before the application DF name and the file settings can be
        // changed.
        authenticateEV2First(0, keyData, null);
        byte[] ndefDfName = NDEF_APP_DFNAME;
        setApplicationDFName(ndefDfName, this.mUtility.reverseBytes(NDEF_APP_ID));
        MFPDESFireFile.DataFileSettings dataFileSettings = new MFPDESFireFile.DataFileSettings(MFPCard.CommunicationMode.Plain,
                (byte) 14, (byte) 14, (byte) 14, (byte) 14);
        // Files 4 and 31 both get the same settings, with plain communication and access value 14
        // for each right.
        changeFileSettings(4, dataFileSettings);
        changeFileSettings(31, dataFileSettings);
        FileRenamingConfigurationStructure fileRenamingConfigurationStructure = new FileRenamingConfigurationStructure();
        // File numbers stay 4 and 31. Only their ISO file ids change, to the NDEF data and
        // capability container ids used by isT4T, readNDEF and writeNDEF.
        fileRenamingConfigurationStructure.setFirstFileNewNumber((byte) 4).setFirstFileOldNumber((byte) 4).setFirstFileNewID(NDEF_DATA_FID);
        fileRenamingConfigurationStructure.setSecondFileOldNumber((byte) 31).setSecondFileNewNumber((byte) 31).setSecondFileNewID(NDEF_CC_FID);
        setConfigRenameFile(fileRenamingConfigurationStructure);
        // The application is selected again by its new DF name, and key 0 is authenticated again
        // before the transaction MAC file is deleted.
        isoSelectApplicationByDFName(ndefDfName);
        authenticateEV2First(0, keyData, null);
        try {
            // A failure here is ignored, so format still goes on to write the capability
            // container.
            deleteTransactionMACFile(15);
        } catch (Exception e) {
        }
        isoSelectApplicationByDFName(NDEF_APP_DFNAME);
        isoSelectApplicationOrFile(this.mUtility.reverseBytes(NDEF_CC_FID));
        // Capability container pointing at the NDEF data file
        byte[] dataFid = NDEF_DATA_FID;
        // This is 15 bytes, and the data file id sits at indices 9-10, where isT4T reads it back.
        byte[] bArr = new byte[]{(byte) 0, (byte) 15, (byte) 32, (byte) 0, (byte) 59, (byte) 0, (byte) 52, (byte) 4, (byte) 6, dataFid[0], dataFid[1], (byte) 1, (byte) 0, (byte) 0, (byte) 0};
        isoUpdateBinary(null, 0, bArr);
        isoSelectApplicationOrFile(this.mUtility.reverseBytes(dataFid));
        // The first two bytes form the length field that readNDEF reads (3 here), followed by
        // three message bytes. A freshly formatted card therefore has a non-zero length.
        isoUpdateBinary(null, 0, new byte[]{(byte) 0, (byte) 3, (byte) -48, (byte) 0, (byte) 0});
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), decodeString(25, '\0', 5090).intern());
    }

    @Override
    public void writeNDEF(INdefMessage iNdefMessage) {
        int i = stateValue + 41;
        stateIndex = i % 128;
        int i1 = i % 2;
        // A null message is rejected before the card is touched.
        if (iNdefMessage == null) {
            throw new UsageException(decodeString(32, '\u2957', 5115).intern());
        }
        // Writing needs the capability container and data file layout that isT4T checks. Cards
        // without it are rejected, not formatted.
        if (!isT4T()) {
            throw new UsageException(decodeString(24, '\u2141', 5147).intern());
        }
        byte[] append = iNdefMessage.toByteArray();
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), new StringBuilder().append(decodeString(14, '\0', 5171).intern()).append(this.mUtility.byteToHexString(append)).toString());
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), new StringBuilder().append(decodeString(28, '\u525d', 5185).intern()).append(this.mUtility.byteToHexString(append)).toString());
        // Prefix the message with its two-byte length
        handleWriteNDEFMessage(this.mUtility.append(new byte[][]{new byte[]{(byte) (append.length >> 8), (byte) append.length}, append}));
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), decodeString(25, '\0', 5213).intern());
        int i2 = stateValue + 83;
        stateIndex = i2 % 128;
        int i3 = i2 % 2;
    }

    private void handleWriteNDEFMessage(byte[] bArr) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), decodeString(28, '\u8854', 5238).intern());
        isoSelectApplicationByDFName(NDEF_APP_DFNAME);
        isoSelectApplicationOrFile(this.mUtility.reverseBytes(NDEF_DATA_FID));
        int length = bArr.length;
        // Data of 50 bytes or fewer goes out in a single update at offset 0.
        if (length > 50) {
            // Write in chunks of 50 bytes, then the remainder
            byte[] bArr2 = new byte[50];
            int i = stateIndex + 13;
            stateValue = i % 128;
            int i1 = i % 2;
            int chunk = 0;
            while (length > 50) {
                int i3 = stateIndex + 121;
                stateValue = i3 % 128;
                if (i3 % 2 == 0) {
                    length %= 58;
                    System.arraycopy(bArr, chunk >>> 45, bArr2, 1, 41);
                    isoUpdateBinary(null, chunk % 100, bArr2);
                    chunk += 50;
                    continue;
                }
                // The offset is chunk*50. For example, 120 bytes are written as 50 at 0 and 50 at
                // 50, leaving 20 for offset 100. Exactly 100 bytes leave a 50-byte remainder at
                // offset 50.
                length -= 50;
                int offset = chunk * 50;
                System.arraycopy(bArr, offset, bArr2, 0, 50);
                isoUpdateBinary(null, offset, bArr2);
                chunk++;
            }
            byte[] rest = new byte[length];
            int i3 = chunk * 50;
            System.arraycopy(bArr, i3, rest, 0, length);
            isoUpdateBinary(null, i3, rest);
        } else {
            int i = stateIndex + 27;
            stateValue = i % 128;
            int i1 = i % 2;
            isoUpdateBinary(null, 0, bArr);
        }
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), decodeString(30, '\0', 5266).intern());
    }

    @Override
    public INdefMessage readNDEF() {
        if (!isT4T()) {
            throw new UsageException(decodeString(24, '\u2141', 5147).intern());
        }
        NdefMessageWrapper ndefMessageWrapper = null;
        isoSelectApplicationByDFName(NDEF_APP_DFNAME);
        isoSelectApplicationOrFile(this.mUtility.reverseBytes(NDEF_DATA_FID));
        byte[] isoReadBinary = isoReadBinary(0, 2);
        if (isoReadBinary != null) {
            IUtility mUtility = this.mUtility;
            int bytesToInt = mUtility.bytesToInt(mUtility.reverseBytes(isoReadBinary));
            // The NDEF file starts with a two-byte length field. A length of 0 is rejected with a
            // UsageException instead of returning null, so an empty NDEF file counts as an error
            // here.
            if (bytesToInt <= 0 || bytesToInt > 0xFFFF) {
                throw new UsageException(decodeString(34, '\0', 5296).intern());
            }
            // Reading starts at offset 2 to skip the length field. The check below needs at least
            // bytesToInt bytes back, and only that many are copied, so extra trailing bytes are
            // dropped.
            byte[] isoReadBinary2 = isoReadBinary(2, bytesToInt + 2);
            if (isoReadBinary2 != null) {
                if (isoReadBinary2.length < bytesToInt) {
                    throw new UsageException(decodeString(34, '\0', 5296).intern());
                }
                byte[] bArr = new byte[bytesToInt];
                System.arraycopy(isoReadBinary2, 0, bArr, 0, bytesToInt);
                ndefMessageWrapper = new NdefMessageWrapper(bArr);
                int i = stateIndex + 111;
                stateValue = i % 128;
                int i1 = i % 2;
            }
        }
        int i = stateValue + 93;
        stateIndex = i % 128;
        if (i % 2 == 0) {
            return ndefMessageWrapper;
        }
        try {
            int i1 = 6 / 0;
            return ndefMessageWrapper;
        } catch (Throwable e) {
            throw e;
        }
    }

    // Decodes a string of the given length from stringPool starting at the given offset.
    private static String decodeString(int i, char c, int i2) {
        int i3 = stateValue + 83;
        int i4 = stateIndex = i3 % 128;
        int i5 = i3 % 2;
        char[] cArr = new char[i];
        int index = 0;
        int i6 = i4 + 115;
        stateValue = i6 % 128;
        int i7 = i6 % 2;
        for (; index < i; index++) {
            // Each output char is the pool char XOR index*stringKey XOR c, cut to 16 bits. Offsets
            // i2 through i2+i-1 must lie inside stringPool, or the read throws
            // ArrayIndexOutOfBoundsException. A length of 0 gives an empty string.
            cArr[index] = (char) (int) (stringPool[i2 + index] ^ index * stringKey ^ c);
        }
        return new String(cArr);
    }
}
