package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.nio.ByteBuffer;

/**
 * This class provides convenient ways to generate the file settings for NTAG413DNA
 * for file type with params like communication setting and file access rights, a call 
 * to toByteArray method will return byte[] in the required format which can be sent
 * as the file settings to the card.  
 *
 */
public final class NTag413DNAFileSettings {
    // Encoded character table and key used by decodeString
    private static char[] encodedChars;
    private static long decodeKey;

    private final boolean mSDMEnable;
    private final byte mReadAccess;
    private final byte mWriteAccess;
    private final byte mReadWriteAccess;
    private final byte mChangeAccess;
    private final INTag413DNA.CommunicationMode mCommunicationMode;
    private boolean mEnableVCUIDMirroring;
    private boolean mEnableReadNfcCounter;
    private INTag413DNA.FileType mFileType;
    private byte fileSize;
    private boolean mEnablePICCDataMirroring;
    private byte mEnableSDMFileReadWithKey = (byte) 0x0F;
    private byte mEnableSDMCounterReadWithKey = (byte) 0x0E;
    private byte mUIDOffset = (byte) 0xFF;
    private byte mNfcCtrOffset = (byte) 0xFF;
    private byte mMacInputOffset = (byte) 0xFF;
    private byte mMacOffset = (byte) 0xFF;

    static {
        try {
            char[] chars = new char[590];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 590);
            encodedChars = chars;
            decodeKey = 6804767411170811831L;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private NTag413DNAFileSettings(boolean sdmEnable, byte readAccess, byte writeAccess, byte readWriteAccess, byte changeAccess
            , INTag413DNA.CommunicationMode communicationMode) {
        this.mSDMEnable = sdmEnable;
        this.mReadAccess = readAccess;
        this.mWriteAccess = writeAccess;
        this.mReadWriteAccess = readWriteAccess;
        this.mChangeAccess = changeAccess;
        this.mCommunicationMode = communicationMode;

    }

    public static NTag413DNAFileSettings getInstance(boolean sdmEnable, byte readAccess, byte writeAccess,
                                                     byte readWriteAccess, byte changeAccess, INTag413DNA.CommunicationMode communicationMode) {
        validateAccessValues(readAccess);
        validateAccessValues(writeAccess);
        validateAccessValues(readWriteAccess);
        validateAccessValues(changeAccess);
        checkForNull(communicationMode);

        return new NTag413DNAFileSettings(sdmEnable, readAccess, writeAccess, readWriteAccess, changeAccess,
                communicationMode);
    }

    private static void checkForNull(INTag413DNA.CommunicationMode communicationMode) {
        if (communicationMode == null) {
            throw new UsageException(decodeString(53, '\0', 0).intern());
        }
    }

    private static void validateAccessValues(byte accessValue) {
        // allowed values 0x00 to 0x02, 0x0E and 0x0F
        if (accessValue != (byte) 0x00 && accessValue != (byte) 0x01 && accessValue != (byte) 0x02
                && accessValue != (byte) 0x0E && accessValue != (byte) 0x0F) {
            throw new UsageException(decodeString(31, '\ue178', 53).intern());
        }
    }

    public final boolean isSecureDynamicMessagingEnable() {
        return mSDMEnable;
    }

    /**
     * @return the mCommunicationMode
     */
    public final INTag413DNA.CommunicationMode getCommunicationMode() {
        return mCommunicationMode;
    }

    /**
     * @return the mReadAccess
     */
    public final byte getReadAccess() {
        return mReadAccess;
    }

    /**
     * @return the mWriteAccess
     */
    public final byte getWriteAccess() {
        return mWriteAccess;
    }

    /**
     * @return the mReadWriteAccess
     */
    public final byte getReadWriteAccess() {
        return mReadWriteAccess;
    }

    /**
     * @return the mChangeAccess
     */
    public final byte getChangeAccess() {
        return mChangeAccess;
    }

    /**
     * Enable VC UID Mirroring
     *
     * @param mEnableVCUIDMirroring the mEnableVCUIDMirroring to set
     */
    public final void enableVCUIDMirroring(boolean mEnableVCUIDMirroring) {
        this.mEnableVCUIDMirroring = mEnableVCUIDMirroring;
    }

    /**
     * Enable NFC Read counter
     *
     * @param mEnableReadNfcCounter the mEnableReadNfcCounter to set
     */
    public final void enableReadNfcCounter(boolean mEnableReadNfcCounter) {
        this.mEnableReadNfcCounter = mEnableReadNfcCounter;
    }

    /**
     * Enable PICC Data Mirroring
     *
     * @param mEnablePICCDataMirroring the mEnablePICCDataMirroring to set
     */
    public final void enablePICCDataMirroring(boolean mEnablePICCDataMirroring) {
        this.mEnablePICCDataMirroring = mEnablePICCDataMirroring;
    }

    /**
     * Set the value for enable SDM File Read With Key
     *
     * @param mEnableSDMFileReadWithKey the new value to set
     */
    public final void enableSDMFileReadWithKey(byte mEnableSDMFileReadWithKey) {
        this.mEnableSDMFileReadWithKey = mEnableSDMFileReadWithKey;
    }

    /**
     * Set the value for enable SDM Counter Read With Key
     *
     * @param mEnableSDMCounterReadWithKey the new value to set
     */
    public final void enableSDMCounterReadWithKey(byte mEnableSDMCounterReadWithKey) {
        this.mEnableSDMCounterReadWithKey = mEnableSDMCounterReadWithKey;
    }

    /**
     * This method returns byte array for the file settings
     *
     * @return byte[] will have the file settings in bytes
     */

    public final byte[] toByteArray() {
        byte[] accessRightsArray = generateAccessRightsBitMap();
        if (isSecureDynamicMessagingEnable()) {
            return generateBitMapForChangeFileSettings(accessRightsArray);
        } else {
            return new byte[]{(byte) mCommunicationMode.getValue(), accessRightsArray[0], accessRightsArray[1]};
        }
    }

    private byte[] generateBitMapForChangeFileSettings(byte[] accessRightsArray) {
        // File options byte
        byte[] fileOptionsSettingsByte = new byte[]{(byte) (0x40 | (byte) mCommunicationMode.getValue()), accessRightsArray[0], accessRightsArray[1]};
        //  SDMOptions byte
        byte sdmOptionsByte = generateSDMOptionsBitMap();
        byte[] secureByte = CustomModules.getUtility().append(fileOptionsSettingsByte, sdmOptionsByte);
        byte[] sdmAccessRightsBytes = generateSDMAccessRightsBitMap();
        byte[] sdmFileOption = CustomModules.getUtility().append(new byte[][]{secureByte, sdmAccessRightsBytes});
        byte[] uidBytes = generateUIDOffsetBytes();
        if (uidBytes != null) {

            sdmFileOption = CustomModules.getUtility().append(new byte[][]{sdmFileOption, uidBytes});
        }

        byte[] nfcCounterXBytes = generateNfcCtrOffsetBytes();
        if (nfcCounterXBytes != null) {
           
            sdmFileOption = CustomModules.getUtility().append(new byte[][]{sdmFileOption, nfcCounterXBytes});
            
        }
        if (getEnableSDMFileReadWithKey() != (byte) 0x0F) {
        	
            byte[] macInputOffsetBytes = generateMacInputOffset();
            sdmFileOption = CustomModules.getUtility().append(new byte[][]{sdmFileOption, macInputOffsetBytes});
            byte[] macOffsetBytes = generateMacOffset();
            
            sdmFileOption = CustomModules.getUtility().append(new byte[][]{sdmFileOption, macOffsetBytes});
          
        }
        return sdmFileOption;
    }

    private byte[] generateMacOffset() {
        byte[] macOffsetBytes;

        macOffsetBytes = CustomModules.getUtility().intToBytes(getMacOffset(), 3);
        return macOffsetBytes;
    }

    private byte[] generateMacInputOffset() {
        byte[] macInputOffsetBytes;

        macInputOffsetBytes = CustomModules.getUtility().intToBytes(getMacInputOffset(), 3);
        return macInputOffsetBytes;
    }

    /**
     * This method generates 3 bytes for nfc counter based on the input provided
     *
     * @return byte array in case input was provided, null otherwise
     */
    private byte[] generateNfcCtrOffsetBytes() {
        if (!isEnableReadNfcCounter() || (isPICCDataMirroringEnable() ? 16 : 9) != 16) {
            return null;
        } else {
            return CustomModules.getUtility().intToBytes(getNfcCtrOffset(), 3);
        }
    }

    /**
     * This method generates 3 bytes for UID based on the input provided
     *
     * @return byte array in case true was provided, null otherwise
     */
    private byte[] generateUIDOffsetBytes() {
        if (!isEnableVCUIDMirroring() || ((isPICCDataMirroringEnable() ? 37 : 14) != 37)) {
            return null;
        } else {
            return CustomModules.getUtility().intToBytes(getUIDOffset(), 3);
        }
    }

    /**
     * This method generates SDM Access Rights bit map
     *
     * @return the two SDM access rights bytes
     */
    private byte[] generateSDMAccessRightsBitMap() {

        byte enableSDMFileReadWithKey = getEnableSDMFileReadWithKey();
        if (enableSDMFileReadWithKey != (byte) 0x00 && enableSDMFileReadWithKey != (byte) 0x01 && enableSDMFileReadWithKey != (byte) 0x02 && enableSDMFileReadWithKey != (byte) 0x0F) {
            throw new UsageException(decodeString(82, '\ub244', 84).intern());
        }
        byte enableSDMCounterReadWithKey = getEnableSDMCounterReadWithKey();
        if (enableSDMCounterReadWithKey != 0 && enableSDMCounterReadWithKey != 1 && enableSDMCounterReadWithKey != 2 && (enableSDMCounterReadWithKey != 15) && (enableSDMCounterReadWithKey != 14)) {
            throw new UsageException(decodeString(88, '\u34d2', 166).intern());
        }

        //Generation of bit array
        byte secondByte = (byte) (enableSDMCounterReadWithKey | 0xF0);
        byte firstByte = (byte) (enableSDMFileReadWithKey | (byte) ((mEnablePICCDataMirroring ? 14 : 15) << 4));
        return new byte[]{secondByte, firstByte};
    }

    /**
     * This method generates SDM options Bitmap
     *
     * @return the SDM options byte
     */
    private byte generateSDMOptionsBitMap() {
        byte optionBitMap = 0x01;
        if (mEnableReadNfcCounter) {
            optionBitMap = 0x41;
        }
        return (!isEnableVCUIDMirroring() ? 17 : 58) != 17 ? ((byte) (optionBitMap | 0x80)) : optionBitMap;
    }

    /**
     * This method generates the bit map for access rights bytes based on the user provided input
     *
     * @return the two access rights bytes
     */
    private byte[] generateAccessRightsBitMap() {
        byte thirdByte = (byte) ((byte) (getReadWriteAccess() << (byte) 0x04 & 0xF0) | (byte) (getChangeAccess() & 0x0F));
        byte fourthByte = (byte) ((byte) (getReadAccess() << (byte) 0x04 & 0xF0) | (byte) (getWriteAccess() & 0x0F));
        return new byte[]{thirdByte, fourthByte};
    }

    public final byte getMacOffset() {
        return mMacOffset;
    }

    public final void setMacOffset(byte macOffset) {
        this.mMacOffset = macOffset;
    }

    public final byte getMacInputOffset() {
        return mMacInputOffset;
    }

    public final void setMacInputOffset(byte macInputOffset) {
        this.mMacInputOffset = macInputOffset;
    }

    public final byte getNfcCtrOffset() {
        return mNfcCtrOffset;
    }

    public final void setNfcCtrOffset(byte nfcCtrOffset) {
        this.mNfcCtrOffset = nfcCtrOffset;
    }

    public final byte getUIDOffset() {
        return mUIDOffset;
    }

    public final void setUIDOffset(byte uidOffset) {
        this.mUIDOffset = uidOffset;
    }

    /**
     * @return the mEnableSDMCounterReadWithKey
     */
    public final byte getEnableSDMCounterReadWithKey() {
        return mEnableSDMCounterReadWithKey;
    }

    /**
     * @return the mEnableSDMFileReadWithKey
     */
    public final byte getEnableSDMFileReadWithKey() {
        return mEnableSDMFileReadWithKey;
    }

    public final boolean isPICCDataMirroringEnable() {
        return mEnablePICCDataMirroring;
    }

    public final boolean isEnableReadNfcCounter() {
        return mEnableReadNfcCounter;
    }

    public final boolean isEnableVCUIDMirroring() {
        return mEnableVCUIDMirroring;
    }

    /**
     * @return the fileSize
     */
    public final byte getFileSize() {
        return fileSize;
    }

    /**
     * @param fileSize the fileSize to set
     */
    public final void setFileSize(byte fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Returns the file type
     *
     * @return the file type
     */
    public final INTag413DNA.FileType getFileType() {
        return mFileType;
    }

    /**
     * Sets the file type
     *
     * @param fileType the file type to set
     */
    
    public final void setFileType(INTag413DNA.FileType fileType) {
        this.mFileType = fileType;
    }

    @Override
    public final String toString() {
        return new StringBuilder().append(decodeString(34, '\u77b2', 254).intern()).append(mSDMEnable)
                .append(decodeString(14, '\u34ae', 288).intern()).append(mReadAccess)
                .append(decodeString(15, '\0', 302).intern()).append(mWriteAccess)
                .append(decodeString(19, '\0', 317).intern()).append(mReadWriteAccess)
                .append(decodeString(16, '\0', 336).intern()).append(mChangeAccess)
                .append(decodeString(21, '\0', 352).intern()).append(mCommunicationMode)
                .append(decodeString(12, '\0', 373).intern()).append(mFileType)
                .append(decodeString(24, '\u8ed0', 385).intern()).append(mEnableVCUIDMirroring)
                .append(decodeString(24, '\0', 409).intern()).append(mEnableReadNfcCounter)
                .append(decodeString(27, '\0', 433).intern()).append(mEnablePICCDataMirroring)
                .append(decodeString(28, '\u87a9', 460).intern()).append(mEnableSDMFileReadWithKey)
                .append(decodeString(31, '\0', 488).intern()).append(mEnableSDMCounterReadWithKey)
                .append(decodeString(13, '\0', 519).intern()).append(mUIDOffset)
                .append(decodeString(16, '\u9c84', 532).intern()).append(mNfcCtrOffset)
                .append(decodeString(18, '\ud13b', 548).intern()).append(mMacInputOffset)
                .append(decodeString(13, '\u4622', 566).intern()).append(mMacOffset)
                .append(decodeString(11, '\ua456', 579).intern()).append(fileSize).append('}').toString();
    }

    // Decodes a string of the given length from the encoded character table
    private static String decodeString(int length, char mask, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * decodeKey ^ mask);
        }
        return new String(chars);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
