/*
 * Implements LRP secure messaging for MIFARE Prime style commands and responses, built on a shared
 * session data object that holds the LRP session key, transaction identifier and command counter.
 * encipherCommunicationData pads and encrypts command data when needed, appends an 8-byte
 * truncated LRP CMAC, and then advances the command counter. decipherCommunicationData checks the
 * status word, checks the trailing MAC against the already incremented counter, and decrypts when
 * the response mode is Encrypted. Encryption and decryption share one block counter that advances
 * by the number of 16-byte blocks processed. Each command must therefore be enciphered before its
 * response is deciphered.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds per-session messaging state; the command counter lives in the shared session data, while
 * the encryption block counter is kept here.
 */
class MFPLRPSecureMessaging implements IMFPSecureMessagingType {
    private final MFPSecureSessionData mSecureSessionData;
    private final ILogger mLogger;
    private final ICryptoGram aesECBModeCryptoGram;
    /**
     * Starting value given to the LRICB cipher on each encrypt or decrypt; it is shared by
     * commands and responses and grows by the block count of every operation.
     */
    private int encryptionDecryptionCounter;

    private static final boolean enableAuthLogs = false;
    private static final String TAG = "MFPAESSecureMessaging";

    // encoded log message characters and the key used to decode them
    private static char[] encodedChars;
    private static long decodeKey;

    static {
        try {
            char[] chars = new char[690];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 690);
            encodedChars = chars;
            decodeKey = 6609158932094279971L;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The logger comes from the DESFireLightContext singleton, and the block counter starts at 0
     * unless initializeEncryptionDecryptionCounterBy resets it.
     */
    MFPLRPSecureMessaging(MFPSecureSessionData secureSessionData, ICryptoGram symmetricCryptogram) {
        this.mSecureSessionData = secureSessionData;
        this.aesECBModeCryptoGram = symmetricCryptogram;
        this.mLogger = DESFireLightContext.getInstance().getLogger();
        this.encryptionDecryptionCounter = 0;
    }

	@Override
	public MIFAREPrimeAPDU encipherCommunicationData(
			MIFAREPrimeAPDU commandAPDUContext) {
		logDebug(decodeString(32, '\u8d26', 0).intern());
		logDebug(decodeString(13, '\ufe63', 32).intern()+mSecureSessionData );


        // A null command returns null before the counter increment, so the session counter is left
        // untouched.
        if (commandAPDUContext == null) {
            logDebug(decodeString(24, '\0', 45).intern());
            return null;
        }


        logDebug(decodeString(26, '\uc617', 69).intern() + mSecureSessionData.getCommandCounter() +
                decodeString(31, '\0', 95).intern() + commandAPDUContext.getCommandCommunicationMode());

        switch (commandAPDUContext.getCommandCommunicationMode()) {
            case Encrypted: {
                byte[] commandData;
                if (commandAPDUContext.getCommandData() != null) {
                    logDebug(decodeString(17, '\0', 126).intern() + CustomModules.getUtility()
                            .byteToHexString(commandAPDUContext.getCommandData()));
                    // Unaligned data is padded with METHOD2 and last argument 0; aligned data also
                    // goes through addPadding, but with 1 as the last argument.
                    if (commandAPDUContext.getCommandData().length % aesECBModeCryptoGram.getBlockSize() != 0) {
                        commandData = aesECBModeCryptoGram.addPadding(commandAPDUContext.getCommandData(), ICryptoGram.PaddingMethod.METHOD2, 0);
                    } else {
                        commandData = commandAPDUContext.getCommandData();
                        commandData = aesECBModeCryptoGram.addPadding(commandData, ICryptoGram.PaddingMethod.METHOD2, 1);
                    }

                    logDebug(decodeString(19, '\0', 143).intern() + CustomModules.getUtility().byteToHexString(commandData));
                    // Encryption advances the shared block counter, for example by 2 for 32 padded
                    // bytes.
                    commandData = lrpEncrypt(commandData);
                    logDebug(decodeString(22, '\0', 162).intern() + CustomModules.getUtility().byteToHexString(commandData));
                    commandAPDUContext.setCommandData(commandData);
                } else {
                    logDebug(decodeString(28, '\0', 184).intern());
                }
            }
            // encrypted data is MACed as well

            case MAC: {
                logDebug(decodeString(17, '\0', 212).intern());
                //create COMMAND input data C-MAC = Lrp_CMAC SesAutht ( Ins || CmdCtr || TI || CmdHeader || CmdData)
                byte[] command = new byte[]{
                        commandAPDUContext.getIns()};
                // The MAC uses the counter value from before this call's increment, as two bytes.
                byte[] cmdCtr = CustomModules.getUtility()
                        .intToBytes(mSecureSessionData.getCommandCounter(), 2);
                // Command data here is the ciphertext when the mode is Encrypted, so the MAC
                // covers the encrypted bytes.
                byte[] commandMACInputBytes = CustomModules.getUtility().append(command, cmdCtr,
                        mSecureSessionData.getTransactionIdentifier(),
                        commandAPDUContext.getCommandHeader(),
                        commandAPDUContext.getCommandData());
                logDebug(decodeString(13, '\ud8c8', 229).intern() + CustomModules.getUtility()
                        .byteToHexString(commandMACInputBytes));
                final byte[] commandMac = calculateTruncatedMAC(commandMACInputBytes);
                logDebug(decodeString(27, '\uc30b', 242).intern() + CustomModules.getUtility().byteToHexString(commandMac));
                // The 8 MAC bytes go after the data, and that result replaces the APDU's command
                // data.
                final byte[] commandDataWithMAC = CustomModules.getUtility()
                        .append(commandAPDUContext.getCommandData(), commandMac);
                commandAPDUContext.setCommandData(commandDataWithMAC);
            }
            break;

            // Plain mode leaves the data unchanged, but the command counter below still advances.
            default:
                break;
        }

        // The counter is incremented after MACing, so the response MAC in
        // decipherCommunicationData is checked against the new value.
        mSecureSessionData.incrementCommandCounter();

		return commandAPDUContext;
	}

	@Override
	public ResponseAPDU decipherCommunicationData(
			MIFAREPrimeAPDU commandAPDUContext,
			ResponseAPDU responseAPDUContext) {
		logDebug(decodeString(32, '\u01ec', 269).intern());
		logDebug(decodeString(13, '\ufe63', 32).intern() + mSecureSessionData);

        if (commandAPDUContext == null) {
            logDebug(decodeString(47, '\0', 301).intern());
            return null;
        }

        if (responseAPDUContext == null) {
            logDebug(decodeString(47, '\0', 301).intern());
            return null;
        }

        // The status bytes are checked by Error.checkForISO7816Error before any MAC work is done.
        verifyResponse(responseAPDUContext.getResponseCode());

        logDebug(decodeString(24, '\0', 348).intern()+ commandAPDUContext.getResponseCommunicationMode());

        switch (commandAPDUContext.getResponseCommunicationMode()) {
            case Encrypted:
            case MAC: {
                final byte[] responseData = responseAPDUContext.getResponseData();

                // A response needs at least the 8-byte MAC; shorter or null data fails at once.
                if (responseData == null || responseData.length < 8) {
                    throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(46, '\u6e7b', 372).intern());
                }

                // Only SW2 starts the response MAC input, with no SW1.
                final byte[] SW1SW2CMDCTR = new byte[]{
                        responseAPDUContext.getSW2()};

                // The last 8 bytes are the received truncated MAC; for a 20-byte response that is
                // bytes 12 to 19.
                final byte[] ccmd = Arrays.copyOfRange(responseData, responseData.length - 8, responseData.length);
                logDebug(decodeString(13, '\uf908', 418).intern() + CustomModules.getUtility().byteToHexString(ccmd));

                // actualData stays null when the response holds nothing but the MAC.
                byte[] actualData = null;
                if(responseData.length > 8){
                    actualData = Arrays.copyOfRange(responseData, 0, responseData.length-8);
                }

                logDebug(decodeString(14, '\uea23', 431).intern()+ CustomModules.getUtility().byteToHexString(actualData));
                // This reads the counter after encipherCommunicationData incremented it, so the
                // two calls must run in that order.
                final byte[] cmdCtr = CustomModules.getUtility().intToBytes(mSecureSessionData.getCommandCounter(), 2);

                byte[] input = CustomModules.getUtility().append(SW1SW2CMDCTR, cmdCtr,
                        mSecureSessionData.getTransactionIdentifier(), actualData);
                logDebug(decodeString(13, '\ud8c8', 229).intern()+CustomModules.getUtility().byteToHexString(input));
                final byte[] calculatedCmacBytes = calculateTruncatedMAC(input);

                logDebug(decodeString(14, '\0', 445).intern() + CustomModules.getUtility().byteToHexString(calculatedCmacBytes));

                // A mismatch throws SecurityException, so no unverified data is returned.
                if (!Arrays.equals(calculatedCmacBytes, ccmd)) {
                    throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(29, '\0', 459).intern());
                }else{
                    // A MAC-only response is rebuilt with null data, keeping SW1 and SW2.
                    if(responseData.length == 8){
                        return new ResponseAPDU(null, responseAPDUContext.getSW1(), responseAPDUContext.getSW2());
                    }
                    final byte[] responseDataBytes = Arrays.copyOfRange(responseData, 0, responseData.length -8);
                    logDebug(decodeString(21, '\0', 488).intern()+CustomModules.getUtility().byteToHexString(responseDataBytes));
                    if(commandAPDUContext.getResponseCommunicationMode() == MFPCard.CommunicationMode.Encrypted){
                        logDebug(decodeString(27, '\u37b5', 509).intern());

                        // Decryption also advances the shared block counter by the number of full
                        // 16-byte blocks.
                        byte[] decrypted = lrpDecrypt(responseDataBytes);
                        logDebug(decodeString(26, '\ue4ca', 536).intern()+CustomModules.getUtility().byteToHexString(decrypted));

                        responseAPDUContext = new ResponseAPDU(decrypted, responseAPDUContext.getSW1(), responseAPDUContext.getSW2());
                    }else{
                        logDebug(decodeString(31, '\0', 562).intern());
                        responseAPDUContext = new ResponseAPDU(responseDataBytes, responseAPDUContext.getSW1(), responseAPDUContext.getSW2());
                    }
                }

                return responseAPDUContext;
            }

            // Other modes return the response unchanged, with no MAC check.
            default:
                break;

        }
        return responseAPDUContext;
    }

    private byte[] doMAC(byte[] input){
        // A new Lrp_CMAC is built on every call from the LRP session key with argument 0, so it
        // keeps no state between calls.
        final Lrp_CMAC mac = new Lrp_CMAC(mSecureSessionData.getSecureSessionMasterKeyLRP(),0);
        return mac.doMac(input);
    }

    private byte[] calculateTruncatedMAC(byte[] input){
        // The full MAC must be at least 16 bytes, because bytes up to index 15 are read.
        byte[] calculateMac = doMAC(input);
        byte[] truncatedMAC = new byte[8];
        int j = 1;
        // keep the odd-indexed bytes of the MAC
        for (int i = 0; i < 8; i++) {
            // Bytes 1, 3, ..., 15 move into slots 0 to 7 in place; since j = 2i + 1 is always
            // ahead of i, no source byte is overwritten before it is read.
            calculateMac[i]=calculateMac[j];
            j= j+2;
        }
        System.arraycopy(calculateMac, 0, truncatedMAC, 0, 8);
        return truncatedMAC;
    }

    private byte[] lrpEncrypt(byte[] data) {
        return lrpOperation(data,true);
    }

    private byte[] lrpDecrypt(byte[] data){
        return lrpOperation(data,false);
    }

    private byte[] lrpOperation(byte[] input,boolean encOperation){
        byte[] encryptionDecryptionCounterBytes = getEncryptionDecryptionCounterBytes();
        logDebug(decodeString(30, '\0', 593).intern()+CustomModules.getUtility().byteToHexString(encryptionDecryptionCounterBytes));
        // The LRICB cipher uses the same LRP session key as the MAC, but with argument 1.
        final Lrp_LRICB lrpLRICB = new Lrp_LRICB(mSecureSessionData.getSecureSessionMasterKeyLRP(),1);
        try {
            // Integer division counts only whole 16-byte blocks; for example, 40 bytes count as 2.
            int noBlocks = input.length/16;
            logDebug(decodeString(43, '\u8460', 623).intern()+noBlocks);
            // The counter advances before the cipher runs, so it stays advanced even if the
            // operation throws.
            encryptionDecryptionCounter += noBlocks;
            if(!encOperation) {
                return lrpLRICB.doDec(encryptionDecryptionCounterBytes, 8, input, false);
            }else {
                return lrpLRICB.doEnc(encryptionDecryptionCounterBytes,8,input,false);
            }
        }catch (Exception e){
            logDebug(decodeString(24, '\u17e2', 666).intern()+ e.getMessage());
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e);
        }
    }

    private byte[] getEncryptionDecryptionCounterBytes(){
        // The counter is turned into 4 bytes with intToBytes and then reversed, and these bytes
        // are taken before the counter changes.
        return CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(encryptionDecryptionCounter,4));
    }

    /**
     * Sets the block counter, for example to resume after blocks already processed, and returns
     * this so calls can be chained.
     */
    MFPLRPSecureMessaging initializeEncryptionDecryptionCounterBy(int noOfBlocks) {
        this.encryptionDecryptionCounter = noOfBlocks;
        return this;
    }

    private static void verifyResponse(byte[] responseCode) {
        Error.checkForISO7816Error(responseCode);
    }

    // decodes a log message from the encoded character table
    private static String decodeString(int length, char key, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each character is the table entry at offset + i, XORed with i times the long key and
            // with the per-call char key, then cut to 16 bits.
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(chars);
    }

    private void logDebug(final String comment) {
    }

    /**
     * The unchecked generic cast lets the static initializer rethrow any Throwable, checked ones
     * included, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
