/*
 * Carries out card commands for a security-level-3 PLUS EV1 card on top of PlusCardBase: a secure
 * multi-key change, version retrieval, signature reading and an originality check, with ISO select
 * and external authentication handed to an ISOCommands helper. The public key-change methods
 * reconnect the reader, reset authentication, run the two-frame challenge exchange in
 * secureKeyChange and then reconnect again. getVersion adds a MAC only once authenticateFirst has
 * set the authenticated flag, then gathers three frames through unwrapResponse. Message text comes
 * from decodeString, which rebuilds strings from a static char table and a key loaded in the
 * static initializer.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ISOCommands;
import com.ralvelor.nfclib.ISOResponseCodes;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class provides interfaces to card specific commands.
 */
@SuppressWarnings("unused")
class PlusEV1SL3Card extends PlusCardBase implements IPlusEV1SL3 {

	/**
	 * Built from the same modules as the card, so ISO-level commands travel over the same
	 * transceive path.
	 */
	private final ISOCommands isoCommands;
	/**
	 * Set only by the authenticateFirst override; getVersion reads it to decide whether to append
	 * a MAC.
	 */
	private boolean authenticated;
	
	PlusEV1SL3Card(CustomModules customModules) {
		super(customModules);
		isoCommands = new ISOCommands(customModules);
		ev1Card = true;
	}
	

	@Override
	public void setCommandSet(CommandSet setcmdSet) {
		// Any call throws NotSupportedException, so this card keeps whatever command set it
		// already has.
		throw new NotSupportedException(
				decodeString(53, '\u2f35', 201).intern());
	}

	
	/**
	 * Rejects a null authKey or a null or empty key map before it touches the reader, then runs
	 * secureKeyChange with 0x9006 as the two-byte tag index.
	 */
	public final void keyChange9006(final IKeyData authKey, final Map<Integer, IKeyData> multiplePublicKeys) {
		if (authKey == null) {
			throw new UsageException(decodeString(50, '\ua711', 0).intern());
		}
		if (multiplePublicKeys == null || multiplePublicKeys.size() == 0) {
			throw new UsageException(decodeString(58, '\0', 50).intern());
		}
		// Closing and reconnecting before the exchange starts the key change on a fresh session,
		// and the same pair after it leaves no state from the change behind.
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
		resetAuthentication();
		secureKeyChange(authKey, multiplePublicKeys, 0x9006);
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
	}

	
	/**
	 * Single-key form: wraps targetKeyNo and newKey in a one-entry map and follows the same
	 * reconnect, reset and exchange sequence as the map overload.
	 */
	public final void keyChange9006(final IKeyData authKey, final int targetKeyNo, final IKeyData newKey) {
		if (authKey == null) {
			throw new UsageException(decodeString(50, '\ua711', 0).intern());
		}
		if (newKey == null) {
			throw new UsageException(decodeString(38, '\0', 108).intern());
		}
		// Used only as the initial capacity of the one-entry map.
		byte publicKeyCount = 1;
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
		resetAuthentication();
		final Map<Integer, IKeyData> multiplePublicKeys = new HashMap<Integer, IKeyData>(
				publicKeyCount);
		multiplePublicKeys.put(targetKeyNo, newKey);
		secureKeyChange(authKey, multiplePublicKeys, 0x9006);
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
	}

	
	/**
	 * Same checks and sequence as the 0x9006 map overload, but passes 0x9007 as the tag index.
	 */
	public final void keyChange9007(final IKeyData authKey, final Map<Integer, IKeyData> multiplePublicKeys) {
		if (authKey == null) {
			throw new UsageException(decodeString(50, '\ua711', 0).intern());
		}
		if (multiplePublicKeys == null || multiplePublicKeys.size() == 0) {
			throw new UsageException(decodeString(58, '\0', 50).intern());
		}
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
		resetAuthentication();
		secureKeyChange(authKey, multiplePublicKeys, 0x9007);
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();			
	}

	
	public final void keyChange9007(final IKeyData authKey, final int targetKeyNo, final IKeyData newKey) {
		if (authKey == null) {
			throw new UsageException(decodeString(50, '\ua711', 0).intern());
		}
		if (newKey == null) {
			throw new UsageException(decodeString(38, '\0', 108).intern());
		}
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
		resetAuthentication();
		final Map<Integer, IKeyData> multiplePublicKeys = new HashMap<Integer, IKeyData>(1);
		multiplePublicKeys.put(targetKeyNo, newKey);
		secureKeyChange(authKey, multiplePublicKeys, 0x9007);
		modules.getTransceive().getReader().close();
		modules.getTransceive().getReader().connect();
	}

	
	/**
	 * Sends a zero-length APDU and requires status 0x90 in the first response byte; a null or
	 * empty reply, or any other status, throws PICCException with the mapped status text appended.
	 */
	public final void sendEmptyCommand() {
		byte[] response = modules.getTransceive().apduExchange(new byte[]{});
		if (response == null || response.length == 0) {
			throw new PICCException(decodeString(28, '\u2d6e', 146).intern());
		}
		if (response[0] != (byte)0x90) {
			throw new PICCException(decodeString(11, '\ufeec', 174).intern() +
					nativeRespStatus.get(response[0]));
		}
	}

	
	/**
	 * Performs the same exchange and status checks as sendEmptyCommand.
	 */
	public final void sendEmptyFrame() {
		byte[] response = modules.getTransceive().apduExchange(new byte[]{});
		if (response == null || response.length == 0) {
			throw new PICCException(decodeString(28, '\u2d6e', 146).intern());
		}
		if (response[0] != (byte)0x90) {
			throw new PICCException(decodeString(11, '\ufeec', 174).intern() +
					nativeRespStatus.get(response[0]));
		}
	}

	/**
	 * Secure key change operation at PICC Level Takes more KeyIds and
	 * KeyData-samples/objects
	 */
	private void secureKeyChange(final IKeyData authKey, 
			final Map<Integer, IKeyData> multiplePublicKeys, 
			final int previousError) {
		byte noOfKeys = (byte)multiplePublicKeys.size();
		byte keyIds[] = new byte[0];
		byte tagIndexBytes[] = new byte[3]; // command byte followed by 2 bytes of Tag Index
		// The value passed as previousError becomes the two tag-index bytes after the command
		// byte, for example 0x9006 from keyChange9006.
		byte []tagIndex = CustomModules.getUtility().intToBytes(previousError,2); 
		tagIndexBytes[1] = tagIndex[0];
		tagIndexBytes[2] = tagIndex[1];
		// Sixteen random bytes that act as KeyB and later form the first half of the second frame.
		final byte[] challengeBytes = modules.getCrypto().generateRandom(16);

		
		// First frame layout is 0x7A, two tag-index bytes, one key-count byte, then two bytes per
		// key id; with two keys that is 3 + 1 + 4 = 8 bytes.
		tagIndexBytes[0] = (byte)0x7A;
		
		// Now get KeyId from multiple Keys
		Iterator<Integer> keyIdIter = multiplePublicKeys.keySet().iterator();
        // All three loops walk the keySet of the same unmodified map, so key ids are sent,
        // decrypted and encrypted in one consistent order.
        while(keyIdIter.hasNext()) {
            final Integer keyId = keyIdIter.next();
            byte pkid[] = CustomModules.getUtility().intToBytes(keyId.intValue(), 2);
            keyIds = CustomModules.getUtility().append(keyIds, pkid);
        }		
        byte [] encIv = CustomModules.getUtility().append(tagIndexBytes,  new byte[]{ noOfKeys }, keyIds);
        byte [] response = transceive(encIv);       
        
		//validate the status code  
        if (response == null || response.length == 0) {
        	throw new PICCException(decodeString(28, '\u2d6e', 146).intern());
        } else {
        	if (response[0] != (byte)0x90) {
        		throw new PICCException(decodeString(11, '\ufeec', 174).intern() + 
        				nativeRespStatus.get(response[0]));
        	}
        }		
       
        //get keyA & keyB from card response decrypt 16 bytes using default zero IV
        if (response.length < 17) {
            throw new InvalidResponseLengthException(decodeString(77, '\u42b7', 292).intern());
        }
        // Bytes 1 through 16 of the reply, skipping the status byte.
        byte[] keyA = Arrays.copyOfRange(response,1,17);
        byte [] IV = new byte[16];
		Arrays.fill(IV, (byte) 0);

        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(11, '\0', 369).intern(),
        		CustomModules.getUtility().dumpBytes(keyA));  
	
        //decrypt it using authKey
		keyIdIter = multiplePublicKeys.keySet().iterator();		

		while(keyIdIter.hasNext()) {
			final Integer keyId = keyIdIter.next();
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(11, '\0', 369).intern(),
					CustomModules.getUtility().dumpBytes(keyA));
			keyA = crypto.decrypt(multiplePublicKeys.get(keyId), 
					IV,
					keyA);
		}
		
		keyA = crypto.decrypt(authKey,
				IV,
				keyA);        
		
        //Rotate Left by one byte, and append KeyB (challengeBytes) to it
        //The resultant bytes are to be encrypted again using default Zero IV         
        byte[] rotatedB = CustomModules.getUtility().rotateOneByteLeft(keyA);

		// Sets the IV back to all zeros so the encryption pass starts from the same zero IV as the
		// decryption pass.
		Arrays.fill(IV, (byte) 0);
        // The challenge comes first and the rotated KeyA second, giving 32 bytes for two 16-byte
        // inputs.
        byte[] finalEncData = CustomModules.getUtility().concat(challengeBytes, rotatedB);
        // Encrypts with authKey first, then adds one more layer for each target key in map order.
        finalEncData = crypto.encrypt(authKey,
        		IV, 
                finalEncData);

		//loop again to encrypt		
		keyIdIter = multiplePublicKeys.keySet().iterator();
		while((keyIdIter.hasNext() == true)) {
			final Integer keyId = keyIdIter.next();
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(11, '\0', 369).intern(),
					CustomModules.getUtility().dumpBytes(finalEncData));
			finalEncData = crypto.encrypt(multiplePublicKeys.get(keyId),
	        		IV, 
	                finalEncData);
		}        
        
        // Second frame is command byte 0x72 followed by the layered ciphertext.
        byte []encResponse = transceive(CustomModules.getUtility().append((byte)0x72,finalEncData));
        
        //validate the status code  
        if (encResponse[0] != (byte)0x90) {
        	throw new PICCException(decodeString(11, '\ufeec', 174).intern() + 
        			nativeRespStatus.get(encResponse[0]));
        }
	}

	@Override
	public void isoExternalAuthenticate(IKeyData authKey) {
		isoCommands.isoExternalAuthenticate(authKey);
	}	


	@Override
	public void isoSelect(byte[] dataBytes) {
				isoCommands.isoSelect(dataBytes);
	}


	@Override
	public void isoSelect(byte[] dataBytes, IKeyData authKey) {
				isoCommands.isoSelect(dataBytes, authKey);
	}

	@Override
	public void authenticateFirst(int secKeyNoOrKeyNo, IKeyData authKey,
			 byte[] dataBytes) {
		super.authenticateFirst(secKeyNoOrKeyNo, authKey, dataBytes);
		// Reached only if the base authentication returns without throwing, so a failed attempt
		// leaves the flag unchanged.
		authenticated = true;
	}


	@Override
	public byte[] getVersion() {
		// GetVersion is the single command byte 0x60, with a MAC over that byte appended once the
		// card has authenticated.
		byte[] command = new byte[] {(byte) 0x60 };
		if (authenticated) {
						command = appendBytes(command,
					computeMac(command));
		}
		byte encResponse[] = transceive(command);
		if (encResponse == null || encResponse.length == 0) {
			throw new PICCException(decodeString(28, '\u2d6e', 146).intern());
		} else {
						
			//validate the status code  
            byte[] response1 = unwrapResponse(encResponse);
            
            // Each empty frame asks for the next part of the version data, and every reply passes
            // through the same status checks.
            byte[] cmd2= new byte[]{};
            byte[] encResponse2 = transceive(cmd2);
            byte[] response2 = unwrapResponse(encResponse2);
            
            byte[] cmd3= new byte[]{};
            byte[] encResponse3 = transceive(cmd3);
            byte[] response3 = unwrapResponse(encResponse3);
            
            // Joins the parts in the order they arrived: first, second, then third frame.
            byte versionInfo[] = appendBytes(response1, response2);
			versionInfo = appendBytes(
					versionInfo,
					response3);
            
			return versionInfo;

		}
	}

	/**
	 * Status 0xAF, meaning more frames follow, drops only the status byte; 0x90 drops the status
	 * byte and the trailing 8 bytes; any other status throws. Example: a 16-byte 0x90 reply yields
	 * bytes 1 to 7.
	 */
	private static byte[] unwrapResponse(byte[] response) // removing last 8 bytes which is cmac
    {
	    byte [] returnResponse = null;
	    if (response[0] != (byte)0xAF)
	    {
	        if (response[0] != (byte)0x90)
	        {
	            throw new PICCException(decodeString(11, '\ufeec', 174).intern() +
	                    ISOResponseCodes.sNativeRespStatus.get(response[0]));
	        }
	        else
	        {
	            returnResponse  = Arrays.copyOfRange(response,1,response.length - 8);
	        }
	    }
	    else
	    {
	        returnResponse = Arrays.copyOfRange(response,1,response.length);
	    }
	    return returnResponse;
    }

	@Override
	public IPlus.CardDetails getCardDetails() {
		CardDetails cardDetails = new CardDetails();
		// The vendor id is fixed at 4, and protocol fields are copied only when the reader
		// supplies ProtocolDetails.
		cardDetails.vendorID = 4;
		cardDetails.deliveryType = getDeliveryType();
		cardDetails.cardName = getCardName();
		ProtocolDetails protocolDetails = getReader().getProtocolDetails();
		if (protocolDetails != null) {			
			cardDetails.uid = protocolDetails.uid;
			cardDetails.atqa = protocolDetails.atqa;
			cardDetails.sak = protocolDetails.sak;
			cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
			cardDetails.historicalBytes = protocolDetails.historicalBytes;
		}

		// Sizes other than FourK and TwoK leave totalMemory at its default.
		if(totalMemSize == TotalMemSize.FourK) {
			cardDetails.totalMemory = 4096;
		} else if (totalMemSize == TotalMemSize.TwoK) {			
			cardDetails.totalMemory = 2048;
		}
		
		cardDetails.securityLevel = decodeString(16, '\0', 185).intern();
		return cardDetails;
	}

	@Override
	public void commitReaderID(int key, byte[] signature) {
		// Committing a reader ID always throws NotSupportedException for this card.
		throw new NotSupportedException(
				decodeString(38, '\u9a62', 254).intern());
	}
	@Override
	public final byte[] readSignature() { 
		// Sends a zero-length frame and returns the whole reply, status byte included, after
		// checking for status 0x90.
		byte[] signatureResponse = transceive(new byte[]{});
		if (signatureResponse == null || signatureResponse.length == 0) {
			throw new PICCException(decodeString(28, '\u2d6e', 146).intern());
		}

		if (signatureResponse[0] != (byte)0x90) {
			throw new PICCException(decodeString(11, '\ufeec', 174).intern() +
					ISOResponseCodes.sNativeRespStatus.get(signatureResponse[0]));
		}

		baseModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(11, '\0', 369).intern(),
				decodeString(12, '\0', 636).intern() + CustomModules.getUtility().byteToHexString(signatureResponse));
		return signatureResponse ;
	}
	@Override
	public final boolean doAsymmetricOriginalityCheck(byte[] signature) {
		boolean originalityCheck = true;
		if (signature == null || signature.length == 0) {
			throw new UsageException(decodeString(24, '\0', 380).intern());
		}
		
		baseModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(11, '\0', 369).intern(),
				decodeString(21, '\u076e', 404).intern());
		byte[] cardSignature = readSignature();
		boolean sigCheckResult = baseModules.getCrypto().getECDSASecp224CryptoGram().verifySignature(
				decodeString(114, '\0', 425).intern(), cardSignature, signature);
		String msg;
		if (sigCheckResult) {
			msg = decodeString(38, '\0', 539).intern();
		} else {
			originalityCheck = false;
			msg = decodeString(24, '\uf1dc', 577).intern();
		}
		baseModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(11, '\0', 369).intern(),
				decodeString(35, '\0', 601).intern() + msg);
		return originalityCheck;
	}
	private static char[] table;
	private static long key;

	static {
		// Fills 648 chars from the ISO-8859-1 bytes of the literal read as a char buffer; any
		// failure is rethrown unchecked, which fails class initialization.
		try {
			char[] chars = new char[648];
			ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 648);
			table = chars;
			key = 5487305959735077401L;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Character i is table[d2 + i] XOR (i * key) XOR c2, cut to 16 bits, so d2 + size must not
	 * exceed 648. For example, size 11 at d2 369 reads entries 369 to 379, and at i = 0 the result
	 * is table[369] ^ c2.
	 */
	private static String decodeString(final int size,
			final char c2, final int d2) 
	{
		char[] buf = new char[size];
		for (int i = 0; i < size; i++) {
			buf[i] = (char) (table[d2 + i] ^ i * key ^ c2);
		}

		return new String(buf);
	}	

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked Throwable leave without being declared, and the
		// RuntimeException return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

}
