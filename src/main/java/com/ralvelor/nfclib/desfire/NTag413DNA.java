/*
 * Implements INTag413DNA as a thin front over one NTag413DNAHelper, which the constructor creates
 * and fixes to the ISO command set and the NTag413DNA card type. Most methods first check their
 * arguments here (key numbers 0 to 2, file and counter numbers 1 or 2) and then forward to the
 * helper, so a bad argument raises UsageException before the helper is called. The reader, logger
 * and crypto services all come from the shared CustomModules instance. Exception and log text is
 * produced at run time by decryptString from a character table that the static initializer loads
 * when the class is first used.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The Class NTag413DNA implements INTag413DNA for card type NTag413DNA.
 */
class NTag413DNA implements INTag413DNA {
    private static final String TAG = "";
    /**
     * Single helper that every card operation is forwarded to; it is built from the same
     * CustomModules instance this class uses for logging and crypto.
     */
    private final NTag413DNAHelper mNTag413DNAHelper;
    private final CustomModules mCustomModules;
    /**
     * Memory size returned by getTotalMemory, and by getCardDetails only when the version data
     * carries the matching storage byte.
     */
    private final static int TOTAL_MEMORY = 160;
    private final static String DELIVERY_TYPE = "";

    NTag413DNA(CustomModules customModules) {
        mCustomModules = customModules;
        mNTag413DNAHelper = new NTag413DNAHelper(mCustomModules);
        // Set before any other call, so that every command sent through the helper uses the ISO
        // command set.
        mNTag413DNAHelper.setCommandSet(IDESFireEV1.CommandSet.ISO);
        mNTag413DNAHelper.mType = CardType.NTag413DNA;
    }

    @Override
    public byte[] readSignature() {
        return mNTag413DNAHelper.readSignature();
    }

    @Override
    public void setConfiguration(NTAG413DNAConfigurationSettings settings) {
        mNTag413DNAHelper.setConfiguration(settings);
    }

    @Override
    public int getNFCCounters(int nfcCounterNo){
        // Only counters 1 and 2 are accepted; for example 0 or 3 throws before the helper is
        // reached.
        if(1!=nfcCounterNo&&2!=nfcCounterNo){
            throw new UsageException(decryptString(27, '\u668c', 0).intern());
        }
        return mNTag413DNAHelper.getNFCCounter(nfcCounterNo);
    }

    @Override
    public void changeFileSettings(int fileNo, NTag413DNAFileSettings settings) {
        // Only files 1 and 2 can be changed here; any other number is rejected before the settings
        // are examined.
        if(1!=fileNo&&2!=fileNo){
            throw new UsageException(decryptString(35, '\ud1f7', 27).intern());
        }
        if(null==settings){
            throw new UsageException(decryptString(28, '\0', 62).intern());
        }
        // Secure dynamic messaging may be enabled on file 2 only; a request to enable it on file 1
        // is refused.
        if(1==fileNo&&settings.isSecureDynamicMessagingEnable()){
            throw new UsageException(decryptString(65, '\u5ee2', 90).intern());
        }
        // The settings are serialized once, and the same bytes are logged as hex and then sent to
        // the helper.
        final byte[] subSettings = settings.toByteArray();
        addDebugLog(decryptString(20, '\ue2ed', 155).intern() + CustomModules.getUtility().byteToHexString(subSettings));
        mNTag413DNAHelper.changeFileSettings(fileNo, subSettings);
    }

    @Override
    public NTag413DNAFileSettings getFileSettings(int fileNo) {
        if(1!=fileNo&&2!=fileNo){
            throw new UsageException(decryptString(33, '\u7249', 175).intern());
        }
        return mNTag413DNAHelper.getFileSettingsForNtag413DNA(fileNo);
    }

    @Override
    public String getDeliveryType() {
        return decryptString(16, '\0', 208).intern();
    }

    @Override
    public CardType getType() {
        return CardType.NTag413DNA;
    }

    @Override
    public int getTotalMemory() {
        return TOTAL_MEMORY;
    }

    @Override
    public byte[] getUID() {
        return mNTag413DNAHelper.getUID();
    }

    @Override
    public byte[] getManufacturerUID() {
        throw new NotSupportedException(decryptString(67, '\uc9f3', 224).intern());
    }

    @Override
    public boolean isNXP() {
        return mNTag413DNAHelper.isNXP();
    }

    @Override
    public IReader getReader() {
        return mCustomModules.getTransceive().getReader();
    }

    @Override
    public byte[] getVersion() {
        return mNTag413DNAHelper.getVersion();
    }

    @Override
    public CardDetails getCardDetails() {
        // Version data is fetched before the CardDetails object is filled, and it may be null.
        byte[] version = getVersion();
        CardDetails cardDetails = new CardDetails();
        cardDetails.cardName = getType().toString();
        cardDetails.deliveryType = getDeliveryType();
        final IReader reader = this.getReader();
        // Protocol fields are copied only when both the reader and its protocol details exist;
        // otherwise they keep whatever CardDetails starts with.
        if (null != reader) {
            final ProtocolDetails protocolDetails = reader.getProtocolDetails();
            if (null != protocolDetails) {
                cardDetails.uid = protocolDetails.uid;
                cardDetails.atqa = protocolDetails.atqa;
                cardDetails.historicalBytes = protocolDetails.historicalBytes;
                cardDetails.sak = protocolDetails.sak;
                cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
            }
        }
        if (null != version) {
            // Reads indexes 0, 3, 4 and 5, so non-null version data must hold at least six bytes.
            cardDetails.vendorID = version[0];
            cardDetails.majorVersion = version[3];
            cardDetails.minorVersion = version[4];
            // For example, version[5] equal to 0x0F sets totalMemory to 160; any other value
            // leaves it unset by this method.
            if (version[5] == 0x0F)
                cardDetails.totalMemory = TOTAL_MEMORY;
        }
        return cardDetails;
    }

    @Override
    public void authenticateFirst(int keyNo, IKeyData keyValue, byte[] ridBytes) {
        if (null == keyValue) {
            throw new UsageException(decryptString(18, '\0', 291).intern());
        }
        // Valid key numbers are 0, 1 and 2; the null key check runs first, so a null key with a
        // bad number reports the null key.
        if (!(keyNo >= 0 && keyNo <= 2)) {
            throw new UsageException(decryptString(56, '\0', 309).intern());
        }
        // ridBytes are passed to the helper unchecked.
        mNTag413DNAHelper.authenticateEV2First(keyNo, keyValue, ridBytes);
    }

    @Override
    public void select(byte keyNo, boolean isIso, byte[] ridBytes) {
        mNTag413DNAHelper.select(keyNo, false, ridBytes);
    }

    @Override
    @Deprecated
    public void authenticateNonFirst(int keyNo, IKeyData keyValue, byte[] ridBytes) {
        // This overload discards ridBytes and applies the same checks as the two-argument form.
        authenticateNonFirst(keyNo, keyValue);
    }

    @Override
    public void authenticateNonFirst(int keyNo, IKeyData keyValue) {
        if (null == keyValue) {
            throw new UsageException(decryptString(18, '\0', 291).intern());
        }
        if (!(keyNo >= 0 && keyNo <= 2)) {
            throw new UsageException(decryptString(56, '\0', 309).intern());
        }
        mNTag413DNAHelper.authenticateEV2NonFirst(keyNo, keyValue);
    }

    @Override
    public final void writeData(int fileNo, int offset, byte[] data) {
        // Logs a fixed debug line, then hands the write to the helper with no argument checks
        // here; the other read/write overloads follow the same pattern.
        this.mCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(10, '\udc18', 365).intern(), decryptString(26, '\uef46', 375).intern());
        mNTag413DNAHelper.writeData(fileNo, offset, data);
    }

    @Override
    public void writeData(int fileNo, int offset, byte[] data, CommunicationMode commSetting) {
        this.mCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(10, '\udc18', 365).intern(), decryptString(26, '\uef46', 375).intern());
        mNTag413DNAHelper.writeData(fileNo, offset, data, commSetting);
    }

    @Override
    public final byte[] readData(int fileNo, int offset, int length) {
        this.mCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(10, '\udc18', 365).intern(), decryptString(25, '\u088d', 401).intern());
        return mNTag413DNAHelper.readData(fileNo, offset, length);
    }

    @Override
    public byte[] readData(int fileNo, int offset, int length, CommunicationMode commSetting, int retries) {
        this.mCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(10, '\udc18', 365).intern(), decryptString(25, '\u088d', 401).intern());
        return mNTag413DNAHelper.readData(fileNo, offset, length, commSetting, retries);
    }

    @Override
    public INdefMessage readNDEF() {
        return mNTag413DNAHelper.readNDEF();
    }

    @Override
    public void writeNDEF(INdefMessage ndefMessage) {
        this.mCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(10, '\udc18', 365).intern(), decryptString(9, '\u43ba', 426).intern());
        mNTag413DNAHelper.writeNDEF(ndefMessage);
    }

    @Override
    public void changeKey(int keyNo, byte[] oldKey, byte[] newKey, byte keyVersion) {
        if (!(keyNo >= 0 && keyNo <= 2)) {
            throw new UsageException(decryptString(61, '\ucb51', 435).intern());
        }
        // The key type is always AES128, and the old and new key arrays are passed on without
        // length checks.
        mNTag413DNAHelper.changeKey(keyNo, KeyType.AES128, oldKey, newKey, keyVersion);
    }

    /**
     * Uses the same log tag as logDebug and the read/write log lines, so all debug output from
     * this class shares one tag.
     */
    private void addDebugLog(String format) {
        this.mCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(10, '\udc18', 365).intern(), format);
    }

    @Override
    public byte[] readBinary(byte[] ridBytes, int offset, int le) {
        return mNTag413DNAHelper.readBinary(ridBytes, offset, le);
    }

    @Override
    public void updateBinary(byte[] ridBytes, int dataOffset, byte[] dataToWrite) {
        mNTag413DNAHelper.updateBinary(ridBytes, dataOffset, dataToWrite);
    }

    @Override
    public boolean verifySecureDynamicMessagingMac(byte[] pICCData, byte[] infoData, byte[] mac, byte[] encryptedData, byte[] encryptedPCD) throws UsageException, PICCException, NxpNfcLibException {
        // A null infoData or mac is accepted, but an empty array is rejected.
        if (null != infoData && infoData.length == 0) {
            throw new UsageException(decryptString(23, '\0', 496).intern());
        }
        if (null != mac && mac.length == 0) {
            throw new UsageException(decryptString(33, '\u8925', 519).intern());
        }
        if (null == encryptedData) {
            throw new UsageException(decryptString(34, '\0', 552).intern());
        }
        // The helper verifies only when encryptedPCD is non-null and non-empty; otherwise the
        // method falls through to the exception below.
        if (null != encryptedPCD && 0 != encryptedPCD.length) {
            return mNTag413DNAHelper.verifySecureDynamicMessagingMac(pICCData, infoData, mac, encryptedData, encryptedPCD);
        }
        // The rejected value is appended with Arrays.toString, giving "null" for a null array and
        // "[]" for an empty one.
        throw new UsageException(new StringBuilder().append(decryptString(18, '\u5f67', 586).intern()).append(Arrays.toString(encryptedPCD)).toString());
    }

    @Override
    public byte getKeyVersion(int keyNo) {
        // Same 0 to 2 range as authentication; the number is narrowed to a byte only after this
        // check.
        if(keyNo<0||keyNo>2){
            throw new UsageException(decryptString(50, '\uaf15', 604).intern());
        }
        return mNTag413DNAHelper.getKeyVersionFor((byte) keyNo);
    }

    @Override
    public boolean doAsymmetricOriginalityCheck(byte[] uid) {
        logDebug(decryptString(33, '\u4abe', 654).intern() + CustomModules.getUtility().byteToHexString(uid));
        // A null or empty UID is logged and then rejected before the card's signature is read.
        if (uid==null||uid.length == 0) {
            logDebug(decryptString(15, '\0', 687).intern());
            throw new UsageException(decryptString(21, '\0', 702).intern());
        }
        // The signature is read from the card; a null or empty result skips verification and
        // yields false.
        byte[] signature = readSignature();
        if (null != signature && signature.length != 0) {
            // Verifies the signature over the UID with the secp224 ECDSA verifier and a fixed key
            // string, and logs the outcome before returning it.
            boolean originalityValid = mCustomModules.getCrypto().getECDSASecp224CryptoGram().verifySignature(decryptString(114, '\0', 744).intern(), signature, uid);
            logDebug(decryptString(36, '\0', 858).intern() + originalityValid);
            return originalityValid;
        }
        logDebug(decryptString(21, '\u3e8f', 723).intern());
        return false;
    }

    @Override
    public boolean doOriginalityCheck() {
        byte[] uid = getUID();
        if (null == uid || uid.length == 0) {
            // When no UID is available, bytes 14 to 20 of the version data (seven bytes) are used
            // as the UID instead.
            uid = Arrays.copyOfRange(getVersion(), 14, 21);
        }
        // Passes readSignature's result straight to the verifier, without the null or empty check
        // used in doAsymmetricOriginalityCheck.
        return mCustomModules.getCrypto().getECDSASecp224CryptoGram()
                .verifySignature(decryptString(114, '\0', 744).intern(), readSignature(), uid);
    }

    private void logDebug(String message) {
        mCustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(10, '\udc18', 365).intern(), message);
    }

    private final static String mPublicKey = "";

    private static char[] decodeChars;
    private static long decodeKey;
    static {
        try {
            // The table holds 894 chars, so every decryptString call needs offset plus len no
            // greater than 894.
            char[] content = new char[894];
            ByteBuffer.wrap("".getBytes("")).asCharBuffer().get(content, 0, 894);
            decodeChars = content;
            decodeKey = 5991466256626281642L;
        } catch (Throwable t) {
            // Any failure while loading the table propagates out of class initialization
            // unchanged, so the class cannot be used afterwards.
            throw rethrow(t);
        }
    }

    /**
     * Decodes a string of the given length from the encoded character table.
     */
    private static String decryptString(int len, char casp, int offset){
        char[] chars = new char[len];
        for (int index = 0; index < len; index++) {
            // Each output char is the table char at offset plus index, XORed with index times
            // decodeKey and with casp, then cut to 16 bits; for example, len 10 and offset 365
            // read entries 365 to 374.
            chars[index] = (char) (decodeChars[offset + index] ^ index * decodeKey ^ casp);
        }
        return new String(chars);
    }

    /**
     * Rethrows the given throwable without wrapping it, even if it is a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape without wrapping, and the
        // RuntimeException return type lets callers write throw rethrow(t) so the compiler sees
        // the branch end.
        throw (T) thrown;
    }
}
