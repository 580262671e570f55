/*
 * Implements a card command that sends a bare four-byte APDU header (CLA 0x90, INS 0xA7, P1 and P2
 * zero) and expects no data back. handleResponse checks the ISO 7816 status, logs the status bytes
 * and marks the command finished, and returnResponse then yields null. Both communication-mode
 * methods choose MAC when confidential communication is requested and Plain otherwise. All
 * instances share the static counters offset and flowCounter, and nearly every method rewrites
 * them, so their values depend on the order of calls across instances.
 */
package com.ralvelor.nfclib.desfire;

import com.obfuscation.decoder.IntKeyBlockCipher;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

class MFPAbortTransactionIDCCommand extends AbstractMIFAREPrimeCommand{
	/** The Constant TAG. */
	private static final String TAG = MFPAbortTransactionIDCCommand.class.getSimpleName();
	
	/** The log. */
	private final ILogger mLogger = DESFireLightContext
			.getInstance().getLogger();
	/**
	 * Each update takes a sum modulo 128, so both counters stay in 0..127. For example,
	 * generateAPDU with flowCounter 1 computes 1 + 35 = 36 and sets offset to 36.
	 */
	private static int offset = 0;
	private static int flowCounter = 1;
	
	private static int[] decodeKey = {
	};

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {		
		int parity = 0;
		byte P1 = (byte) 0;
		byte P2 = (byte) 0;
		int counter = flowCounter + 35;
		offset = counter % 128;
		parity = counter % 2;
		byte INS = (byte) 0xA7;
		byte CLA = (byte) 0x90;

		// Only the four header bytes are set here, with no command header data or payload, unlike
		// commands that call setCommandHeader.
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU(CLA,INS,P1,P2);
		return apdu;
		
	}

	@Override
	public void handleResponse(ResponseAPDU responseAPDU) {
		/*
		 * Check for ISO 7816 errors
		 */
		int parity = 0;
		// The status check runs before logging and before setExecutionOver, so an error status is
		// handled before the command is flagged as finished.
		Error.checkForISO7816Error(responseAPDU.getResponseCode());
		
		logDebug(decodeString(new int[]{}, 11).intern()
				+ Arrays.toString(responseAPDU.getResponseCode()));
		// Nothing from the response body is kept, because this command has no result to hand back.
		setExecutionOver(true);
		int counter = flowCounter + 43;
		offset = counter % 128;
		parity = counter % 2;
		if(parity != 0){
			int fault = 87 / 0;
		}
	}

	@Override
	public Object returnResponse() {
	    /*
		 * There is no any response, so return null
		 */
		int parity = 1;
		int counter = offset + 71;
		flowCounter = counter % 128;
		parity = counter % 2;
		if(parity == 0){
			int length = ((Object[]) null).length;
		}
		
		// The command yields no data, so callers always receive null here.
		return null;
	}
	
    @Override
	public boolean isAuthenticationRequired() {
		int parity = 45;
		// The result depends on the parity of flowCounter + 81: an odd sum returns true and an
		// even sum returns false. With flowCounter 1 the sum is 82, so the method returns false.
		int counter = flowCounter + 81;
		offset = counter % 128;
		parity = counter % 2;
		if(parity!=0){
						
		}else{
			return false;
		}
		
		return true;
    }
    
    /**
	 * Log debug.
	 * 
	 * @param message
	 *            the message
	 */
	private void logDebug(String message) {
		int parity = 0;
		int counter = offset + 123;
		flowCounter = counter % 128;
		parity = counter % 2;
		// The decoded tag and the caller's message go to the shared logger at DEBUG level.
		mLogger.log(ILogger.LogLevel.DEBUG, decodeString(new int[]{},29).intern(),message);
		counter = flowCounter + 41;
		offset = counter % 128;
		parity = counter % 2;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(
	        boolean isConfidentialCommunicationRequired) {
			int parity = 0;
			boolean require;
			int counter = flowCounter + 31;
			offset = counter % 128;
			parity = counter % 2;
			if(parity==0){
				require = isConfidentialCommunicationRequired;
			}else{
				int length = ((Object[]) null).length;
				require = isConfidentialCommunicationRequired;
			}if(require)
			{
				// MAC is chosen only when the caller asks for confidential communication;
				// otherwise the else branch returns Plain.
				MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.MAC;
				
				counter = offset + 45;
				flowCounter = counter % 128;
				parity = counter % 2;
				if(parity==0){
					int fault = 73 / 0;
				}
				counter = flowCounter + 29;
				offset = counter % 128;
				parity = counter % 2;
				if(parity!=0){
					int fault = 91 / 0;
				}
				return mode;
			}
			else
			{
				return MFPCard.CommunicationMode.Plain;
			}
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
	        boolean isConfidentialCommunicationRequired) {
		boolean required = false;
		int parity = 0;
		int counter = offset + 99;
		flowCounter = counter % 128;
		parity = counter % 2;
		if(parity == 0){
			int length = ((Object[]) null).length;
		}
		// The response direction follows the same rule as the command direction: MAC when
		// confidential communication is required, Plain otherwise.
		required = isConfidentialCommunicationRequired;
	    if(required)
		{
			return MFPCard.CommunicationMode.MAC;
		}
		counter = offset + 89;
		flowCounter = counter % 128;
		parity = counter % 2;
		return MFPCard.CommunicationMode.Plain;
	}

	/*
	 * Decodes an encoded string constant of the given length.
	 */
	private static String decodeString(int[] coded, int len){
	    int counter = offset + 107;
	    flowCounter = counter % 128;
	    char[] inBlock, in;
	    int[] key;
	    int iter;
	    if(counter % 2 != 0){
	    	inBlock = new char[4];
	    	in = new char[coded.length << 1];
	    	key = decodeKey.clone();
	    	iter = 0;
	    }
	    else{
	    	inBlock = new char[4];
	    	in = new char[coded.length];
	    	key = decodeKey.clone();
	    	iter = 1;
	    }
        // Each step reads two ints and splits each one into its high and low 16 bits, giving four
        // chars. For example, 0x00010002 gives chars 1 and 2.
        for(; iter < coded.length; iter+=2){
        	counter = flowCounter + 107;
        	offset = counter % 128;
            inBlock[0] = (char) (coded[iter] >> 16);
            inBlock[1] = (char) coded[iter];
            inBlock[2] = (char) (coded[iter+1] >> 16);
            inBlock[3] = (char) coded[iter+1];
            // The four-char block is transformed in place with the key copy and then written out
            // starting at index iter * 2.
            IntKeyBlockCipher.processBlock(inBlock, key, false);
            
            in[iter<<1] = inBlock[0];
            in[(iter<<1)+1] = inBlock[1];
            in[(iter<<1)+2] = inBlock[2];
            in[(iter<<1)+3] = inBlock[3];
        }
        // Only the first len chars of the decoded buffer form the returned string.
        return new String(in,0,len);
	}
}
