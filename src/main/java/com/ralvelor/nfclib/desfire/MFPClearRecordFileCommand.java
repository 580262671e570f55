package com.ralvelor.nfclib.desfire;

import com.support.cipher.CharBlockCipher;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * The Class MFPClearRecordFileCommand.
 */
class MFPClearRecordFileCommand extends AbstractMIFAREPrimeCommand {

	/** The Constant TAG. */
	private static final String TAG = "";
	private static char charKeyA = 58848;
	private static char charKeyB = 54210;
	private static char charKeyC = 20835;
	private static char charKeyD = 13178;
	private static int offset;
	/** The file number. */
	private final int fileNumber;
	
	/** The log. */
	private final ILogger mLogger;

    private final byte readAccess;

    private final byte writeAccess;
    private final byte readWriteAccess;
	
	
	private static int flowCounter = 1;
	/** The commMode. */
	private final MFPCard.CommunicationMode commMode;

	/** The response data. */
	private byte[] responseData = null;

	/**
	 * Instantiates a new MFP clear record file command.
	 *
	 * @param fileNo the file no
	 * @param coMode the co mode
	 * @param r the read Access
	 * @param rW the readWrite Access
	 * @param w the write Access
	 */
	MFPClearRecordFileCommand(int fileNo, MFPCard.CommunicationMode coMode,  byte r ,  byte rW , byte w) {
		fileNumber = fileNo;
		commMode = coMode;
		readAccess = r;
		readWriteAccess = rW;
		writeAccess = w;
		mLogger = DESFireLightContext.getInstance().getLogger();
	}
	
	
	 /**
 	 * Generate APDU.
 	 *
 	 * @param apduFormat the apdu format
 	 * @return the MIFARE Prime apdu
 	 */
 	@Override
	    public  MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
	    	byte P1 = (byte) 0;
			byte P2 = (byte) 0;
			byte INS = (byte) 0xEB;
			byte CLA = (byte) 0x90;
			MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU(CLA, INS,P1, P2);
	    	int counter = offset + 7;
			flowCounter = counter % 128;
			int parity = counter % 2;
			if(parity == 0){
				((MFPClearRecordFileCommand) null).superHashCode();
			}
			
			apdu.setCommandHeader(new byte[]{(byte) fileNumber});
			return apdu;
			
	    }


	 /**
 	 * Handle response.
 	 *
 	 * @param responseAPDU the response apdu
 	 */
	    @Override
	    public void handleResponse(ResponseAPDU responseAPDU) {

	        logDebug(decodeString("").intern() + responseAPDU);

	        Error.checkForISO7816Error(responseAPDU.getResponseCode());
	        
	        this.responseData = responseAPDU.getResponseData();
	        
	        setExecutionOver(true);
	        int counter = offset + 25;
			flowCounter = counter % 128;
			int parity = counter % 2;
			if(parity != 0){
				return;
			}
			int length = ((Object[]) null).length;
	    }

	 /**
 	 * Checks if is authentication required.
 	 *
 	 * @return true, if is authentication required
 	 */
	    @Override
	    public boolean isAuthenticationRequired() {
			int counter = offset + 43;
			flowCounter = counter % 128;
			int parity = counter % 2;
	    	
	        if(parity != 0 ? readWriteAccess == 14 : readWriteAccess == 25){
	        
				counter = offset + 99;
				flowCounter = counter % 128;
				parity = counter % 2;	        	
	        	if(readAccess != 14 || writeAccess != 14){
	        		return false;
	        	}
	        	
	        }
	  
	        
	        return true;
	    }

	 /**
 	 * Gets the command communication mode.
 	 *
 	 * @return the command communication mode
 	 */
	    @Override
	    public MFPCard.CommunicationMode getCommandCommunicationMode(
	            boolean isConfidentialCommunicationRequired) {
	    	MFPCard.CommunicationMode mode1;
	    	int counter = flowCounter;
			counter += 29;
			offset = counter % 128;
			int parity = counter % 2;
	        if(parity == 0){
	        	if(!isAuthenticationRequired()){
		            return MFPCard.CommunicationMode.Plain;	
		        }
	        }else{
	        	isAuthenticationRequired();
	        	int fault = 55 / 0;
	        }
	        counter = offset + 113;
	        flowCounter = counter % 128;
	        parity = counter % 2;
	        mode1 = commMode;
	        if(parity == 0){
	        	int fault = 31 / 0;
	        }
	        return mode1;
	    }	    
	
	 /**
 	 * Gets the response communication mode.
 	 *
 	 * @return the response communication mode
 	 */
	    @Override
	    public MFPCard.CommunicationMode getResponseCommunicationMode(
	            boolean isConfidentialCommunicationRequired) {
			if(isAuthenticationRequired()){
				int counter = offset + 9;
		    	flowCounter = counter % 128;
		    	int parity = counter % 2;
				counter = flowCounter + 3;
	        	offset = counter % 128;
	        	parity = counter % 2;
	            return commMode;
	        }
			
			int counter = offset + 113;
	    	flowCounter = counter % 128;
	    	int parity = counter % 2;
			
			if(parity == 0){
	    		int length = ((Object[]) null).length;
	    	}
			
	        return MFPCard.CommunicationMode.Plain;
	    	
	    }

	 /**
 	 * Return response.
 	 *
 	 * @return the object
 	 */
	    @Override
	    public Object returnResponse() {
			byte[] messag;
			int counter = offset + 51;
			flowCounter = counter % 128;
			
			if (counter % 2 == 0) {
				messag = responseData;
				((MFPClearRecordFileCommand) null).superHashCode();
			}else {
				messag = responseData;
			}
			
			counter = offset + 47;
			flowCounter = counter % 128;
			return messag;
	        }
	    
	    /**
	     * Log debug.
	     *
	     * @param message the message
	     */
	    private void logDebug(String message) {
	    	int counter = flowCounter + 27;
			offset = counter % 128;
			int wt = counter % 2;
	        mLogger.log(ILogger.LogLevel.DEBUG, decodeString("")
												.intern(), message);
	        counter = offset + 57;
			flowCounter = counter % 128;
			wt = counter % 2;
			
	        if (wt == 0) {
	            int length = ((Object[]) null).length;
	        }
	    }

	    /*
	     * Decodes an encoded string constant; the first decoded char holds the length.
	     */
	    private static String decodeString(String in) {
			char[] charsIn = null;
			if (in != null) {
				int counter = offset + 31;
				flowCounter = counter % 128;
				charsIn = in.toCharArray();
			}
			char[] chars = new char[charsIn.length];
			char[] block = new char[2];
			for (int i = 0; i < charsIn.length; i += 2) {
				int counter = flowCounter + 125;
				offset = counter % 128;
				block[0] = charsIn[i];
				block[1] = charsIn[i + 1];
				CharBlockCipher.process(block, charKeyD, charKeyC, charKeyB,
						charKeyA);
				chars[i] = block[0];
				chars[i + 1] = block[1];
			}
			return new String(chars, 1, (int) chars[0]);
	    }

	    private int superHashCode() {
	        return super.hashCode();
	    }
}
