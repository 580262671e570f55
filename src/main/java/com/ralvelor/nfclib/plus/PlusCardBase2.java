/*
 * Adds a second layer over AbstractPlusCommand that tracks two flags. cryptoEnabled is chosen at
 * authenticateFirst and decides whether session blocks and session keys are built here or by the
 * superclass. sessionActive lasts from authenticateFirst until resetAuth and decides whether
 * commands carry a truncated MAC built from readCounter or writeCounter and transactionId. Every
 * card exchange goes through transceive, which either sends native commands unchanged or wraps
 * them in an ISO 7816 APDU and maps the status word back to a native status byte. getTotalMemory
 * and isNXP read their answers out of getVersion.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ISOCommands;
import com.ralvelor.nfclib.ISOResponseCodes;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.nio.ByteBuffer;
import java.util.Arrays;

abstract class PlusCardBase2 extends AbstractPlusCommand{
    /**
     * Character table read by decode and filled once by the static initializer.
     */
    private static char[] encodedStrings;
    /**
     * Value mixed into each decoded character by decode, multiplied by the character's index.
     */
    private static long stringKey;
    /**
     * Set by authenticateFirst from the first byte of msgOut; when true, block building and key
     * derivation here replace the superclass's.
     */
    private boolean cryptoEnabled = false;
    /**
     * True from the end of a successful authenticateFirst until resetAuth. While true, getVersion
     * and readSignature append a truncated MAC and parseResponse drops the last 8 bytes of a 0x90
     * frame.
     */
    private boolean sessionActive = false;
    /**
     * Native unless setCommandSet changes it; ISO makes transceive wrap every command in an APDU.
     */
    private IPlus.CommandSet commandSet = IPlus.CommandSet.Native;
    private final ISOCommands isoCommands;

    static {
        // Any Throwable is rethrown unchecked through sneakyThrow, so a failure here makes class
        // initialisation fail.
        try {
            char[] chars = new char[770];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 770);
            encodedStrings = chars;
            stringKey = 6141264882923331071L;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    PlusCardBase2(CustomModules customModules) {
        super(customModules);
        // Created after the superclass constructor so that it is bound to the inherited reader.
        isoCommands = new ISOCommands(reader);
    }
    
    @Override
    public void authenticateFirst(int iIndex, IKeyData keyInternal, byte[] msgOut) {
        // A null msgOut becomes an empty array, so the superclass always receives an array and
        // cryptoEnabled ends up false.
        if (msgOut == null) {
            msgOut = new byte[0];
        }
        // Only a leading 0x01 enables crypto: {0x01, 0x22} sets it, while {0x00} or {} clear it.
        if (msgOut.length > 0 && msgOut[0] == 0x01) {
            cryptoEnabled = true;
        } else {
            cryptoEnabled = false;
        }
        super.authenticateFirst(iIndex, keyInternal, msgOut);
        // Set only after the superclass call returns, so a throwing authentication leaves
        // sessionActive as it was.
        sessionActive = true;
    }
    
    @Override
    public void resetAuth() {
        super.resetAuth();
        // Once cleared, getVersion and readSignature send their plain commands without a MAC.
        sessionActive = false;
    }
    
    @Override
    final byte[] buildSessionBlock(byte[] writeData, byte[] header, boolean isPadReqd) {
        byte[] merged = new byte[16];
        // Without cryptoEnabled the superclass builds the block, always with padding off, whatever
        // isPadReqd says.
        if (cryptoEnabled == false) {
        	reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode(45, '\u5f2b', 54).intern());
        	return super.buildSessionBlock(writeData, header, false);
        } else if (isPadReqd == true)  { 
        } else { //cryptoEnabled - true and isPadReqd - false
        	// The encrypted input is 0x5A 0xA5, transactionId, header, writeData, then six zero
        	// bytes. It is passed to altCipher.encrypt under encKey with a 16-byte zero array as
        	// the second argument.
        	byte[] headerBlock = new byte[]{(byte) 0x5A, (byte) 0xA5};
        	byte[] payload = CustomModules.getUtility().append(headerBlock, transactionId,header,writeData, new byte[]{0x00,0x00,0x00,0x00,0x00,0x00});
        	reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode(39, '\uae61', 15).intern() + CustomModules.getUtility().byteToHexString(payload));
        	byte[] rawSessionBlock = altCipher.encrypt(encKey, new byte[16], payload);
        	merged=rawSessionBlock;
        }
        return merged;
    }
    
    @Override
    final byte[] buildResponseSessionBlock(byte[] inputData, byte[] header, boolean isResponseCmdConfiguredForEV) {
    	byte[] response = new byte[16];
        // Without cryptoEnabled the superclass builds the block, with its flag forced to false.
        if (cryptoEnabled == false) {
        	reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode(42, '\0', 139).intern());
        	return super.buildResponseSessionBlock(inputData, header, false);
        } 
        else if (isResponseCmdConfiguredForEV == true)  {        	
        }
        else {
        	// Same as buildSessionBlock with the marker bytes swapped to 0xA5 0x5A and inputData
        	// placed before header.
        	byte[] headerBlock = new byte[]{(byte) 0xA5, (byte) 0x5A};
        	byte[] payload = CustomModules.getUtility().append(headerBlock,transactionId,inputData,header, new byte[]{0x00,0x00,0x00,0x00,0x00,0x00});
        	reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode(40, '\u583b', 99).intern() + CustomModules.getUtility().byteToHexString(payload));
        	byte[] rawSessionBlock = altCipher.encrypt(encKey, new byte[16], payload);
        	response = rawSessionBlock;
        }
        return response;
    }
    
    /**
     * Reads three frames: 0x60 first, then two 0xAF continuation commands. Each frame's payload is
     * stripped by parseResponse and appended to the previous ones.
     */
    public byte[] getVersion() {
        byte[] response = null;
        byte[] cmdData = new byte[] { (byte) 0x60 };
        // Outside a session the one-byte command is sent as it is.
        if (!sessionActive) {
            response = parseResponse(transceive(cmdData));
            
            cmdData = new byte[] { (byte) 0xAF };
            response = concatBytes(
                    response,
                    parseResponse(transceive(cmdData)));
            response = concatBytes(
                    response,
                    parseResponse(transceive(cmdData)));
            return response;
        }
        
        byte[] variableData = null;
        // In a session the MAC input is 0x60, readCounter as 2 bytes, then transactionId; the
        // truncated MAC is appended to the one-byte command.
        variableData = CustomModules.getUtility().append(cmdData,
                CustomModules.getUtility().intToBytes(readCounter, 2),
                transactionId);
        
        byte[] tempDataResp = computeMac(variableData);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode(5, '\u44b7', 181).intern()
                + CustomModules.getUtility().dumpBytes(tempDataResp));
        cmdData = concatBytes(cmdData,
                truncateMac(tempDataResp));
        
        // readCounter advances before the frame is sent, so it stays advanced even if the exchange
        // throws.
        readCounter++;
        response = parseResponse(transceive(cmdData));
        
        // Only the first command carries a MAC; the continuation frames are plain 0xAF.
        cmdData = new byte[] { (byte) 0xAF };
        response = concatBytes(
                response,
                parseResponse(transceive(cmdData)));
        response = concatBytes(
                response,
                parseResponse(transceive(cmdData)));
        
        return response;
    }
    
    /**
     * Removes the leading native status byte. For 0xAF the rest is kept. For 0x90 in a session the
     * last 8 bytes are also dropped, so a 17-byte frame yields bytes 1..8. Any other status, a
     * null response or an empty response throws PICCException.
     */
    private byte[] parseResponse(byte[] response) {
        if (response != null && response.length != 0) {
            if (response[0] == (byte) 0xAF) {
                return Arrays.copyOfRange(response, 1,
                        response.length);
            } else if (response[0] == (byte) 0x90) {
                if (sessionActive)
                    return Arrays.copyOfRange(response, 1,
                            response.length - 8);
                else
                    return Arrays.copyOfRange(response, 1,
                            response.length);
            } else {
                // The error text adds the status name looked up by the status byte in
                // sNativeRespStatus.
                throw new PICCException(
                        decode(11, '\0', 214).intern()
                                + ISOResponseCodes.sNativeRespStatus
                                .get(response[0]));
            }
        } else {
            throw new PICCException(decode(28, '\uff09', 186).intern());
        }
    }
    
    /**
     * Derives the session keys from the authentication command and the
     * response from the PICC.
     *
     * @param cmdData - Authentication command
     * @param response - Response from PICC
     */
    @Override
    final void apduExchange(byte[] cmdData, byte[] response) {
        String TAG = this.TAG;
    	// With crypto on, encKey and macKey are both replaced by CMACs computed under the current
    	// encKey.
    	if (cryptoEnabled) {
	        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
	                decode(22, '\0', 225).intern());
	        IUtility utility = CustomModules.getUtility();
	        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
	                decode(6, '\u44c4', 247).intern() + utility.dumpBytes(cmdData));
	        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
	                decode(6, '\0', 253).intern() + utility.dumpBytes(response));
	        // First two command bytes, command bytes 2..8 XOR response bytes 0..6,
	        // response bytes 6..16 and command bytes 8..16
	        byte[] m2 = utility.append(new byte[][] {
	                {
	                    cmdData[0], cmdData[1]
	                },
	                utility.xor(Arrays.copyOfRange(cmdData, 2, 8),
	                        Arrays.copyOfRange(response, 0, 6)),
	                Arrays.copyOfRange(response, 6, 16),
	                Arrays.copyOfRange(cmdData, 8, 16) });
	        
	        byte[] m1 = utility.append(new byte[][] {});
	        
	        byte[] cryptogram = utility.append(new byte[][] {});
	        
	        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
	                decode(4, '\0', 259).intern() + utility.dumpBytes(cryptogram));
	        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
	                decode(4, '\u4cb5', 263).intern() + utility.dumpBytes(m1));
	        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
	                decode(13, '\ue4cc', 267).intern() + m1.length);
	        
	        // The old encKey is held in knew because encKey is overwritten next, and macKey must
	        // still be derived from the old key.
	        IKeyData knew = encKey;
	        encKey = cmacEngine.getKeyInfo(
	                cmacEngine.getCMAC(knew, m1));
	        macKey = cmacEngine.getKeyInfo(
	                cmacEngine.getCMAC(knew, cryptogram));
    	}
    	else {
    		// Without crypto the superclass derives the session keys.
    		reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode(26, '\ue2cf', 280).intern());
    		super.apduExchange(cmdData, response);
    	}
    }
    
    @Override
    byte[] transceive(byte[] cmdData) {
    	// The native code becomes INS under CLA 0x90 with P1 and P2 zero. For example, {0x3C,
    	// 0x00} is sent as 90 3C 00 00 01 00 00, that is Lc 1, data 00, Le 00.
    	if (commandSet == IPlus.CommandSet.ISO) {
    		// Wrap the native command in an ISO APDU
    		byte cmd=cmdData[0];
    		byte[] header = { (byte) 0x90, cmd,0x00,0x00};
    		byte[] response;
    		if(cmdData.length > 1){
    			// Lc is a single byte, so this form assumes at most 255 data bytes after the
    			// command code.
    			byte length=(byte) (cmdData.length-1);
    			byte[] data = Arrays.copyOfRange(cmdData, 1, cmdData.length);
    			byte Le = 0x00;
    			byte[] command = CustomModules.getUtility().append(header,new byte[]{length},data,new byte[]{Le});
    			response = reader.getTransceive().apduExchange(command);
        	}
    		else{
    			// A one-byte command gets no Lc, so 0x60 becomes 90 60 00 00 00.
    			byte Le = 0x00;
    			byte[] command = CustomModules.getUtility().append(header,new byte[]{Le});
    			response = reader.getTransceive().apduExchange(command);
    		}
	        // The last two response bytes are the status word; a response shorter than two bytes
	        // makes copyOfRange throw.
	        byte[] sw = Arrays.copyOfRange(response, response.length - 2, response.length);
	        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                    CustomModules.getUtility().dumpBytes(sw));
            // SW1 0x91 with SW2 0x90 or 0xAF is turned back into native layout, SW2 followed by
            // the data, so parseResponse treats both command sets alike.
            if(sw[0]==(byte)0x91){
    		    if(sw[1]== (byte)0x90){
    			    return CustomModules.getUtility().append(new byte[] {sw[1]},Arrays.copyOfRange(response, 0, response.length - 2));
	    		}
                else if(sw[1]==(byte)0xAF){
                    return CustomModules.getUtility().append(new byte[] {sw[1]},Arrays.copyOfRange(response, 0, response.length - 2));
                }
                else{
    			    // Any other SW2 under 0x91 comes back alone, and the native status checks in
    			    // the callers report it.
    			    return new byte[] {sw[1]};
    		    }
    	    }
            else{
	    	    // When SW1 is not 0x91 only SW2 is returned, so 6A 82 yields {0x82}.
	    	    return new byte[] {sw[1]};
            }
    	}
    	// In native mode the bytes go to the reader unchanged and the reply is returned as it is.
    	return reader.getTransceive().apduExchange(cmdData);
    }
    
    public void setCommandSet(IPlus.CommandSet commandSet) {
    	// Affects every later transceive call, including those already inside a session.
    	this.commandSet = commandSet;
    }
    
    public void isoSelect(byte[] id) {
    	isoCommands.isoSelect(id);
    }
    
    public void isoSelect(byte[] id, IKeyData key) {
    	isoCommands.isoSelect(id, key);
    }
    
    public void isoExternalAuthenticate(IKeyData key) {
    	isoCommands.isoExternalAuthenticate(key);
    }
   
    /**
     * Declared after the static initializer, so by textual initialisation order the table is
     * filled before this decode call runs.
     */
    private static final String TAG = decode(15, '\0', 0).intern();

	@Override
	public CardType getType() {
		return CardType.PlusEV1SL3;
	}
    
    @Override
    public boolean doOriginalityCheck() {
        // Calls authenticate with a key built by altCipher.getKeyInfo from a fixed decoded string,
        // the value 0x8000 and an empty uidData. It returns true whenever authenticate returns
        // without throwing.
        byte[] uidData = new byte[] {};
        byte[] signature = CustomModules.getUtility().stringToBytes(
        		decode(32, '\u0bd8', 306).intern()
        		);
        authenticate(true, altCipher.getKeyInfo(signature), 0x8000, uidData);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode(34, '\0', 338).intern()+true+decode(12, '\0', 372).intern()+CustomModules.getUtility().byteToHexString(null)+decode(13, '\0', 384).intern()+CustomModules.getUtility().byteToHexString(uidData));
        return true;
    }
    
    public final boolean doAsymmetricOriginalityCheck(byte[] tagUID) {
        boolean bSuccess = false;
        String sTag = TAG;
        byte[] signature = null;
        reader.getLogger().log(ILogger.LogLevel.DEBUG, sTag,
                decode(21, '\0', 397).intern());
        
        // A missing or empty UID is rejected before any card exchange.
        if (tagUID == null || tagUID.length == 0) {
            throw new UsageException(decode(21, '\u0e75', 418).intern());
        }
        
        signature = readSignature();
        reader.getLogger().log(ILogger.LogLevel.DEBUG, sTag,
                CustomModules.getUtility().dumpBytes(signature));
        String result;
        // The ECDSA secp224 check takes a fixed decoded string, the card's signature and the
        // caller's UID. A mismatch gives false and does not throw.
        if (reader.getCrypto().getECDSASecp224CryptoGram()
                .verifySignature(decode(114, '\0', 439).intern(), signature, tagUID)) {
        	bSuccess = true;
            result = decode(38, '\u6b52', 553).intern();
        } else {
            bSuccess = false;
            result = decode(24, '\u4596', 591).intern();
        }
        reader.getLogger().log(ILogger.LogLevel.DEBUG, sTag,
                decode(35, '\0', 615).intern() + result);
        return bSuccess;
    }
    
    
    /**
     * Sends 0x3C 0x00. In a session the command is first extended with a truncated MAC over the
     * command, readCounter as 2 bytes and transactionId.
     */
    public final byte[] readSignature() {
       
        byte[] command = new byte[] { (byte) 0x3C, (byte) 0x00 };
    	byte[] response;
    	if (sessionActive) {
            byte[] encCommand = CustomModules.getUtility().append(
                    command,
                    CustomModules.getUtility().intToBytes(readCounter, 2), transactionId);
            byte[] responseData = computeMac(encCommand);
            reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                    decode(5, '\u44b7', 181).intern() + CustomModules.getUtility().dumpBytes(responseData));
            command = concatBytes(command, truncateMac(responseData));
        }
        response = transceive(command);
        
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                decode(17, '\ue23f', 650).intern() + CustomModules.getUtility().byteToHexString(response));
        // Only status 0x90 is accepted, and 0xAF counts as an error here. Everything after the
        // status byte is returned, with no trailing bytes removed even in a session.
        if (response != null && response.length != 0) {
            if (response[0] == (byte) 0x90) {
                return Arrays.copyOfRange(response, 1,
                        response.length);
            } else {
                throw new PICCException(
                        decode(11, '\0', 214).intern()
                        + ISOResponseCodes.sNativeRespStatus
                        .get(response[0]));
            }
        } else {
            throw new PICCException(decode(28, '\uff09', 186).intern());
        }
    }
    
    
    @Override
    public int getTotalMemory() {
        // Byte 5 of the concatenated version data picks the size, so 0x18 gives FourK. Unknown
        // codes, or data of 5 bytes or fewer, leave the earlier totalMemSize in place.
        byte[] data = getVersion();
        if (data.length > 5) {
            if ((data[5]) == 0x10) {
                totalMemSize = TotalMemSize.TwoFiftySix;
            } else if ((data[5]) == 0x12) {
                totalMemSize = TotalMemSize.FiveTwelveByte;
            } else if ((data[5]) == 0x16) {
                totalMemSize = TotalMemSize.TwoK;
            } else if (data[5] == 0x18) {
                totalMemSize = TotalMemSize.FourK;
            } else if (data[5] == 0x1A) {
                totalMemSize = TotalMemSize.EightK;
            }
        }
        return totalMemSize.getMemorySizeInBytes();
    }
    
    @Override
    public boolean isNXP() {
        boolean isNXPcard = false;
        try {
            byte[] data = getVersion();
            // The card counts as NXP only if getVersion yields exactly 28 bytes starting with
            // 0x04.
            if ((data == null) || (data.length != 28)) {
                return isNXPcard;
            }
            
            if (data[0] != 0x04) {
                return isNXPcard;
            } else {
                isNXPcard = true;
            }
        } catch (NxpNfcLibException e) {
            // ignore it as it may not be NXP card if that fails
        }
        return isNXPcard;
    }
    
    /**
     * Commits the reader ID to the given block.
     * 
     * @param block the block
     * @param commitReaderID the commit reader id
     */
    public void commitReaderID(int block, byte[] commitReaderID) {
        // The reader ID must be exactly 16 bytes; a null or empty one gets its own message.
        if (commitReaderID == null || commitReaderID.length == 0) {
            throw new UsageException(decode(24, '\uf893', 667).intern());
        }
        if (commitReaderID.length != 16) {
            throw new UsageException(decode(27, '\0', 691).intern());
        }
        
        // The MAC input is 0xC8, writeCounter as 2 bytes, transactionId, block as 2 bytes and the
        // reader ID. The frame sent carries only 0xC8, block, reader ID and the truncated MAC.
        byte[] ID = CustomModules.getUtility().intToBytes(writeCounter, 2);
        byte[] blockNo = CustomModules.getUtility().intToBytes(block, 2);
        
        byte[] temp = computeMac(CustomModules.getUtility().append(
                (byte) 0xC8, ID, transactionId, blockNo, commitReaderID));
        
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode(22, '\0', 718).intern() + writeCounter);
        byte[] cmdData = CustomModules.getUtility().append(new byte[] { (byte) 0xC8 },
        		CustomModules.getUtility().intToBytes(block, 2), commitReaderID,
                truncateMac(temp));
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decode(16, '\0', 740).intern() + CustomModules.getUtility().byteToHexString(cmdData));
        
        byte[] response = transceive(cmdData);
        reader.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                decode(14, '\u64a3', 756).intern() + CustomModules.getUtility().byteToHexString(response));
        
        // Advanced after the exchange but before the status check, so an error status still
        // consumes a counter value; a throwing transceive does not.
        writeCounter++;
        if (response != null && response.length != 0) {
            if (response[0] == (byte) 0x90) {
                return;
            } else {
                throw new PICCException(
                        decode(11, '\0', 214).intern()
                                + ISOResponseCodes.sNativeRespStatus
                                .get(response[0]));
            }
        } else {
            throw new PICCException(decode(28, '\uff09', 186).intern());
        }
    }

    // Decodes an obfuscated string from the shared character table
    private static String decode(int length, char key, int offset) {
        // Reads table entries offset to offset+length-1. Each output char is the entry XOR (index
        // * stringKey) XOR key, narrowed to 16 bits, so index 0 depends only on the key char.
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (int) (encodedStrings[offset + index] ^ index * stringKey ^ key);
        }
        return new String(chars);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
