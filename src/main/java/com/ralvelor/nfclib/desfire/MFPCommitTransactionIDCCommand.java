/*
 * Implements a commit-transaction card command with CLA 0x90 and INS 0xC7. A command header byte
 * of 0x01 is sent only when the constructor flag is set, which asks the card to return its
 * transaction values. handleResponse checks the ISO 7816 status and logs the data as a byte dump.
 * It rejects any non-null data whose length is not 12, then stores the data so returnResponse can
 * hand it back. Communication modes are MAC when confidential communication is requested and Plain
 * otherwise. The static counters offset and flowCounter are shared by all instances and rewritten
 * by most methods.
 */
package com.ralvelor.nfclib.desfire;

import com.support.cipher.BitPermutation;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * The Class MFPCommitTransactionIDCCommand.
 */
class MFPCommitTransactionIDCCommand extends AbstractMIFAREPrimeCommand{

	/** The boolean to return TMIDC and TMVC. */
	private final boolean returnTMCAndTMV;
	
	/**
	 * Both counters are shared across instances and kept in 0..127, because every update takes a
	 * sum modulo 128.
	 */
	private static int offset = 0;
	private static int flowCounter = 1;
	
	/** The response which is obtained from commit transaction. */
	private byte[] getCommitTransactionResponse;
	
	
	
	private static final String TAG = "";
	private final ILogger mLogger = DESFireLightContext
			.getInstance().getLogger();
	/**
	 * This single long serves as both the permutation key and the source of the keystream in
	 * decodeString.
	 */
	private static long decodeKey = -2049438536876992674L;
    /**
     * Instantiates a new MFP commit transaction idc command.
     *
     * @param retCTMAndTMV whether TMC and TMV are returned
     */
    MFPCommitTransactionIDCCommand(boolean retCTMAndTMV) {
        // The flag is fixed at construction and decides whether generateAPDU adds a header byte.
        this.returnTMCAndTMV = retCTMAndTMV;
    }
    
    @Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
    	byte P1 = (byte) 0;
		byte P2 = (byte) 0;
        byte INS = (byte) 0xC7;
        byte CLA = (byte) 0x90;
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU(CLA, INS, P1, P2);
		int counter;
		int parity;
		// When the flag is false, no header is set at all, rather than a 0x00 byte. Inside this
		// branch the ternary therefore always yields 0x01.
		if (returnTMCAndTMV) {
			counter = offset + 13;
			flowCounter = counter % 128;
			parity = counter % 2;
			 byte[] header = new byte[1];
		        header[0] = (byte) (returnTMCAndTMV == false ? 0x00 : 0x01); //if true get TMIDC and TMV
		        apdu.setCommandHeader(header);
		}
		counter = offset + 79;
		flowCounter = counter % 128;
		parity = counter % 2;
		
		return apdu;
		
	}

    @Override
	public boolean isAuthenticationRequired() {
		int counter = offset + 85;
		flowCounter = counter % 128;
		int parity = counter % 2;
		counter = offset + 63;
		flowCounter = counter % 128;
		parity = counter % 2;
		if(parity == 0) {
			int fault = 59 / 0;
		}
		
        // Reports that no authentication is needed before this command runs.
        return false;
    }
    
    
    @Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(
            boolean isConfidentialCommunicationRequired) {
    	
		int parity = 0;
		int counter = flowCounter + 13;
		offset = counter % 128;
		parity = counter % 2;
		
    	boolean macRequired;
    	if(parity !=0) {
    		((MFPCommitTransactionIDCCommand) null).superHashCode();
    		macRequired = isConfidentialCommunicationRequired;
    	}else {
    		macRequired = isConfidentialCommunicationRequired;
    	}
		
     MFPCard.CommunicationMode mode;
        
        // MAC is used only for confidential communication; the else branch returns Plain
        // immediately.
        if(macRequired){
        	counter = offset + 61;
			flowCounter = counter % 128;
			parity = counter % 2;
            mode = MFPCard.CommunicationMode.MAC;
            if(parity == 0){
            	int fault = 16 / 0;
            }
        }else{
        	counter = flowCounter + 75;
			offset = counter % 128;
			parity = counter % 2;
            return MFPCard.CommunicationMode.Plain;
        }
        
        return mode;
    }
    
    @Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
            boolean isConfidentialCommunicationRequired) {
    	boolean required = false;
		int parity = 0;
		int counter = flowCounter + 51;
		offset = counter % 128;
		parity = counter % 2;
		if(parity != 0){
			int fault = 27 / 0;
		}
		required = isConfidentialCommunicationRequired;
		// The response direction follows the same rule: MAC when confidential communication is
		// required, Plain otherwise.
		if(required){
			counter = offset + 61;
			flowCounter = counter % 128;
			parity = counter % 2;
			return MFPCard.CommunicationMode.MAC;
		}
		counter = offset + 31;
		flowCounter = counter % 128;
		parity = counter % 2;
		return MFPCard.CommunicationMode.Plain;
    }

    @Override
	public void handleResponse(ResponseAPDU responseAPDU) {
		/*
        * Checking The error codes
        */
       Error.checkForISO7816Error(responseAPDU.getResponseCode());
       
       // The response data may be null; in that case the length check is skipped and null is
       // stored.
       byte[] retrievedByteArray = responseAPDU.getResponseData();
       
       logDebug(decodeString("").intern() + CustomModules.getUtility().dumpBytes(retrievedByteArray));
       
       int counter;
       if(retrievedByteArray != null){
    	   counter = offset + 23;
			flowCounter = counter % 128;
          
           // Exactly 12 bytes are accepted, so 11 or 13 bytes throw before the field is assigned
           // or setExecutionOver is called. In that case any earlier stored value is left
           // unchanged.
           if (retrievedByteArray.length != 12) {
			throw new InvalidResponseLengthException(decodeString("")
			.intern());
		}
       }
       
       // The data is kept for returnResponse, which is expected to be called after handleResponse.
       getCommitTransactionResponse = retrievedByteArray;
       
       /*
    	* Informs that current module execution is over
    	*/
       setExecutionOver(true);
       counter = flowCounter + 95;
		offset = counter % 128;
		if(counter % 2 != 0){
			int length = ((Object[]) null).length;
		}
    }

    @Override
	public Object returnResponse() {
        /*
    	* Return the response (array of 12 bytes, or null) which is
    	* obtained from handleResponse()
    	*/
		int counter = flowCounter + 111;
		offset = counter % 128;
		byte[] returnCommitTransactionResponse;
		if(counter % 2 == 0){
			returnCommitTransactionResponse = getCommitTransactionResponse;
		}else{
			returnCommitTransactionResponse = getCommitTransactionResponse;
	        int length = ((Object[]) null).length;
		}
		
        // The stored array reference is returned as it is, without a copy being made here.
        return returnCommitTransactionResponse;
    }
    
    

	/**
	 * Log debug.
	 *
	 * @param message
	 *            the message
	 */
	private void logDebug(String message) {
    	int parity = 53;
		int counter = offset + 67;
		flowCounter = counter % 128;
		parity = counter % 2;
		// Both branches log the decoded tag and the message at DEBUG level.
		if(parity == 0){
    		mLogger.log(ILogger.LogLevel.DEBUG, decodeString("").intern(),
    				message);
    		int fault = 71 / 0;
		}else{
			mLogger.log(ILogger.LogLevel.DEBUG, decodeString("").intern(),
    				message);
		}
		counter = flowCounter + 97;
		offset = counter % 128;
		parity = counter % 2;
		if(parity != 0){
			int fault = 9 / 0;
		}
		
		}
    
	/*
	 * Decodes an encoded string constant.
	 */
	private static String decodeString(String in){
        char[] charsIn = null;
        int counter = flowCounter + 65;
		offset = counter % 128;
        if(in != null){
        	counter = flowCounter + 21;
			offset = counter % 128;
        	charsIn = in.toCharArray();
        }
        
        // The input chars are first reordered under decodeKey; the first four results then act as
        // a repeating key prefix.
        char[] chars = BitPermutation.permute(decodeKey, charsIn);
        /*
         * Remove the key stream from the permuted characters.
         */
        for(int i = 4; i < chars.length; i++){
            // Each char from index 4 onward is XORed with one of the first four chars and with the
            // low 16 bits of decodeKey * (i - 4). At i = 4 the product is 0, so only chars[0]
            // applies; at i = 5 it is chars[1] together with decodeKey's low bits.
            chars[i] = (char) (chars[i]^chars[i%4]^(decodeKey*(i-4)));
        }
        // The four prefix chars are dropped, so the result has chars.length - 4 characters.
        String decoded = new String(chars, 4, chars.length - 4);
        counter = offset + 61;
		flowCounter = counter % 128;
		return decoded;
        
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
