package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.ndef.INdefMessage;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Sub class of DESFireEV2 class which handles NTAG 413 DNA specific operations.
 */
class NTag413DNAHelper extends DESFireEV2 {
private static final String NTag413DNA = "";
private static final String EVENT_STR_TOKEN = "";
private static final String TAG = "";
private static final String ACTION_UPDATE_BINARY = "Update Binary";
private static final String ACTION_READ_BINARY = "Read Binary";
private static final String ACTION_NDEF_WRITE = "NDEF Write";
private static final String ACTION_NDEF_READ = "NDEF Read";
private static final String CATEGORY_TAG_OPERATION = "Tag Operation";
private static final byte CMD_GET_NFCCounter = (byte)0xF6;
private static final byte CMD_GET_FILE_SETTINGS = (byte)0xF5;

	/** Encoded string table, decoded entry by entry with decodeString(). */
	private static char[] encodedChars;
	private static long charKey;

	static {
		try {
			char[] cs = new char[1321];
			ByteBuffer.wrap(""
					.getBytes("ISO-8859-1")).asCharBuffer().get(cs, 0, 1321);
			encodedChars = cs;
			charKey = 7859560157798863433L;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	NTag413DNAHelper(CustomModules libModules) {
		super(libModules);
		//Set the defaultFrame as 128 bytes.
		setPICCFrameSize(PICCFrameSize.PICC_FRAME_SIZE_128);
	}//end of constructor

	/**
	 * Sends the given configuration settings to the tag.
	 * 
	 * @throws UsageException in case null settings are passed or the application is not authenticated.
	 */
	void setConfiguration(NTAG413DNAConfigurationSettings settings) {

		if(settings == null){
			throw new UsageException(decodeString(28, '\udc91', 0).intern());
		}
		
		if(!mIsAuthenticated){
			throw new UsageException(decodeString(48, '\ue184', 28).intern());
		}
			
		byte[] buffer = settings.toByteArray();
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\u2633', 76).intern(), decodeString(33, '\u4ad6', 92).intern() + CustomModules.getUtility().dumpBytes(buffer));
		if (buffer == null) {
			throw new UsageException(decodeString(65, '\0', 125).intern());
		}
		
		byte[] params = new byte[2];
		params[0] = buffer[1];
		params[1] = buffer[2];

		DESFireCommand command = new DESFireCommand((byte) 0x5C,  new byte[] { buffer[0] }, params, IDESFireEV1.CommunicationType.Enciphered, IDESFireEV1.CommandSet.ISO);   
		DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Enciphered, IDESFireEV1.CommandSet.ISO);
		transceive(command, response);  
		response.invalidResponse();
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\u2633', 76).intern(), decodeString(36, '\u2e75', 190).intern());
	}

	
	/**
	 * Get NFC Counter of the given file.
	 * @return the NFC counter value
	 */
	int getNFCCounter(int fileNumber){
		
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\u2633', 76).intern(), decodeString(27, '\0', 226).intern() + fileNumber);
		
		DESFireCommand command = new DESFireCommand(CMD_GET_NFCCounter,  new byte[]{ }, new byte[]{(byte)(fileNumber &0xFF)}, 
				(mIsAuthenticated)?IDESFireEV1.CommunicationType.MACed:IDESFireEV1.CommunicationType.Plain, IDESFireEV1.CommandSet.ISO); 
		DESFireResponse response = new DESFireResponse((mIsAuthenticated)?IDESFireEV1.CommunicationType.MACed:IDESFireEV1.CommunicationType.Plain,
				IDESFireEV1.CommandSet.ISO);
		    transceive(command, response);  
		    response.invalidResponse();
		    modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\u2633', 76).intern(), decodeString(29, '\0', 253).intern());
			
			return ((mIsAuthenticated)?
					CustomModules.getUtility().bytesToInt(decrypt(response.getData())):
					CustomModules.getUtility().bytesToInt(response.getData()));
	}	
	

	@Override
	byte getProperFrameCommand(byte sw2) {
		byte frameCmd = 0;
		switch(sw2){
    	case (byte)0xBD:
    		frameCmd = (byte)0xAD;
    		break;
    	case (byte)0x3D:
    		frameCmd = (byte)0x8D;
    		break;
    	default:
    		frameCmd = super.getProperFrameCommand(sw2);
		}
		return frameCmd;
	}
	
	@Override
	public void writeData(int fileNo, int offset, byte[] data) {
		if (fileNo != 1 && fileNo != 2) {
			throw new UsageException(decodeString(53, '\u4270', 282).intern());
		}

		if (data == null) {
			throw new UsageException(decodeString(24, '\ubd35', 335).intern());
		}
		
		if(fileNo == 1 && data.length > 32){
			throw new UsageException(decodeString(46, '\0', 359).intern());
		}
		
		if(fileNo == 2 && data.length > 128){
			throw new UsageException(decodeString(47, '\0', 405).intern());
		}
		
		NTag413DNAFileSettings settings = getFileSettingsForNtag413DNA(fileNo);
		writeData(fileNo, offset, data, settings.getCommunicationMode());
	}//end of writeData() method

	
	
	/** Write data specific to NTAG413_DNA.
	 
	 * @param fileNo     	 File Number(1 or 2).
	 * @param offset     	offset at which the data needs to be written.
	 * @param data      	data to be written.
	 * @param mode     	 	Communication mode for the page.
	 */
	public void writeData(int fileNo, int offset, byte[] data, INTag413DNA.CommunicationMode mode) {

		if (fileNo != 1 && fileNo != 2) {
			throw new UsageException(decodeString(53, '\u4270', 282).intern());
		}

		if (data == null) {
			throw new UsageException(decodeString(24, '\ubd35', 335).intern());
		}
		
		if(fileNo == 1 && data.length > 32){
			throw new UsageException(decodeString(46, '\0', 359).intern());
		}
		
		if(fileNo == 2 && data.length > 128){
			throw new UsageException(decodeString(47, '\0', 405).intern());
		}

		addDebugLog(decodeString(28, '\0', 452).intern() + mode);
		AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\u3793', 480).intern());
		byte[] cluster = new byte[47];
		int size = data.length;
		int k = 0;
		while (size > 47) {
			size = (size - 47);
			System.arraycopy(data, k * 47, cluster, 0, 47);
			super.writeData(fileNo, offset + (k * 47), cluster, getCommsType(mode));
			k++;
		}
		byte[] cluster1 = new byte[size];
		System.arraycopy(data, k * 47, cluster1, 0, size);
		super.writeData(fileNo, offset + (k * 47), cluster1, getCommsType(mode));
	}//end of writeData() method
	
	
	/**
	 * Helper method to get DESFire CommunicationType
	 * @param mode Communication mode for file
	 * @return communication type
	 */
	private IDESFireEV1.CommunicationType getCommsType(INTag413DNA.CommunicationMode mode){
		IDESFireEV1.CommunicationType cType = null;
		switch(mode){
		case Plain:
			cType = IDESFireEV1.CommunicationType.Plain;
			break;
		case MACed:
			cType = IDESFireEV1.CommunicationType.MACed;
			break;
		case FULL:
			cType = IDESFireEV1.CommunicationType.Enciphered;
			break;
		default:
			cType = IDESFireEV1.CommunicationType.Plain;
		}
		return cType;
	}
	
	
	/**
	 * This method is used to read data from a standard File present in NTAG413DNA tag.
	 * 
	 * @param fileNo        File Number to read data
	 * @param offset        offset at which the data needs to be read.
	 * @param numBytesToRead number of bytes to read from the file.
	 * @return byte[] containing the data read from the file.
	 * 
	 */
	@Override
	public byte[] readData(int fileNo, int offset, int numBytesToRead) {
		NTag413DNAFileSettings settings = getFileSettingsForNtag413DNA(fileNo);
		return readData(fileNo, offset, numBytesToRead, settings.getCommunicationMode(), settings.getFileSize());
	}//end of readData() method
	

	/**
	 * This method is used to read data from a standard File specific to
	 * NTAG413DNA.
	 * 
	 * @param offset           offset at which the data needs to be read.
	 * @param length           number of bytes to be read.
	 * @param mode             Communication mode For the page.
	 * @return The stream of bytes.
	 */
	public byte[] readData(int fileNo, int offset, int length, INTag413DNA.CommunicationMode mode, int fileSize) {
		AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\u32ec', 546).intern());
		addDebugLog(decodeString(28, '\0', 452).intern() + mode);		
		return super.readData(fileNo, offset, length, getCommsType(mode), fileSize);
	}

	
	/**
	 * API used to read NDEF data from NTAG413DNA tag.
	 * 
	 * @return NDEF Tag data
	 */
	@Override
	public INdefMessage readNDEF() {
		AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\u33cc', 611).intern());	
		return super.readNDEF();
	}//end of readNDEF()
	
	
	/**
	 * API used to write NDEF message to NTAG413DNA tag.
	 * 
	 * @param ndefMessage NDEF data to be formatted and written to NDEF File.
	 */
	@Override
	public void writeNDEF(INdefMessage ndefMessage) {
		AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\0', 676).intern());		
		
		if(ndefMessage == null){
			throw new UsageException(decodeString(31, '\0', 742).intern());
		}
		
		byte[] ndefMsgByte = ndefMessage.toByteArray(); 
		if(ndefMsgByte == null || ndefMsgByte.length<=0 || ndefMsgByte.length > 126){
			throw new UsageException(decodeString(27, '\u4d55', 773).intern());
		}		
		
		super.writeNDEFMessage(ndefMessage,null,null);
	}
	
	
	/** Used to change the file settings.
	 * @param fileNo		File Number for which file permission needs to be changed.
	 * @param settings      Settings to be programmed.
	 */
	void changeFileSettings(int fileNo, byte[] settings) {

		NTag413DNAFileSettings fileSettings = getFileSettingsForNtag413DNA(fileNo);
		if(fileSettings == null){
			addDebugLog(decodeString(36, '\u4698', 800).intern() + fileNo);
			throw new UsageException(decodeString(29, '\0', 836).intern());
		}
		
		if (fileSettings.getChangeAccess() == 0x0F) {
			addDebugLog(decodeString(35, '\0', 865).intern() + fileNo);
			throw new UsageException(decodeString(45, '\uaaa1', 900).intern() + fileNo);
		}
		
		if(fileSettings.getChangeAccess() != 0x0E && !mIsEv2Authenticated){
			addDebugLog(decodeString(27, '\0', 945).intern() + CustomModules.getUtility().dumpBytes(new byte[]{(byte)fileSettings.getChangeAccess()}) + decodeString(41, '\0', 972).intern() + fileNo);
			throw new UsageException(decodeString(27, '\0', 945).intern() + CustomModules.getUtility().dumpBytes(new byte[]{(byte)fileSettings.getChangeAccess()}) + decodeString(41, '\0', 972).intern() + fileNo);
		}
		
		addDebugLog(decodeString(40, '\0', 1013).intern() + fileNo + decodeString(16, '\u5f4b', 1053).intern() + mUtility.dumpBytes(settings));
		
		DESFireCommand command = new DESFireCommand((byte) 0x5F, new byte[] { (byte)fileNo }, settings, 
				(mIsEv2Authenticated)?IDESFireEV1.CommunicationType.Enciphered:IDESFireEV1.CommunicationType.Plain, IDESFireEV1.CommandSet.ISO);
		DESFireResponse response = new DESFireResponse((mIsEv2Authenticated)?IDESFireEV1.CommunicationType.Enciphered:IDESFireEV1.CommunicationType.Plain, IDESFireEV1.CommandSet.ISO);
		transceive(command, response);
		response.invalidResponse();
		addDebugLog(decodeString(35, '\0', 1069).intern());
	}

	
	/** Used to get File settings of NTAG413DNA.
	 * @param fileNo File number for which file settings needs to be read.
	 * @return NTag413DNAFileSettings with file setting information.
	 */
	NTag413DNAFileSettings getFileSettingsForNtag413DNA(int fileNo) {
		addDebugLog(decodeString(37, '\0', 1104).intern() + fileNo);

		DESFireCommand command = new DESFireCommand(CMD_GET_FILE_SETTINGS, null, new byte[]{(byte)fileNo}, 
				(mIsAuthenticated)?IDESFireEV1.CommunicationType.MACed:IDESFireEV1.CommunicationType.Plain, IDESFireEV1.CommandSet.ISO);
		DESFireResponse response = new DESFireResponse((mIsAuthenticated)?IDESFireEV1.CommunicationType.MACed:IDESFireEV1.CommunicationType.Plain, IDESFireEV1.CommandSet.ISO);
		transceive(command, response);
		response.invalidResponse();
		
		byte[] RespData = response.getData();
		addDebugLog(decodeString(23, '\0', 1141).intern() + CustomModules.getUtility().byteToHexString(RespData));
		
		NTag413DNAFileSettingHelper fSettings = new NTag413DNAFileSettingHelper(RespData);
		return fSettings.create();
	}//end of getFileSettingsForNtag413DNA() method

	
	private void addDebugLog(String debugMsg){
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\u2633', 76).intern(), debugMsg);
	}
	
	/** 
	 * API used to update Binary.
	 * @param bFileId	   File number to which update binary needs to be called.
	 * @param byOffset	   Offset information; not used by this implementation.
	 * @param bcArbitData  Data to be updated.
	 */
	public void updateBinary(byte[] bFileId, int byOffset, byte[] bcArbitData){
		
		if (bFileId.length != 2 || bcArbitData == null || bcArbitData.length <= 0 || bcArbitData.length > 128) {
			throw new UsageException(decodeString(21, '\ua079', 1164).intern());
		}
		
		AnalyticsTracker.getInstance().sendEvent(decodeString(69, '\u1392', 1185).intern());
		int k = 0;
		int l = 0;
		int maxChunkSize = 54;
		
		// Writes full chunks first; l ends up at the start of the remaining bytes
		while (k < (bcArbitData.length / 55)) {
			int start = k * maxChunkSize;
			l = start + maxChunkSize;
			 super.isoUpdateBinary(bFileId, start, Arrays.copyOfRange(bcArbitData, start, l));
			 k++;
		}
		
		super.isoUpdateBinary(bFileId, l, 
		Arrays.copyOfRange(bcArbitData, l, bcArbitData.length));
	}
	
	/**
	 * API used for Read Binary.
	 * @param bFileId      file number for performing read binary
	 * @param byOffset    offset value from where data needs to be read
	 * @param byLen       number of bytes to read(Maximum 0x80 bytes)
	 * @return            response data
	 */
	public byte[] readBinary(byte[] bFileId, int byOffset, int byLen) {

		if (bFileId.length != 2 || byLen <= 0 || 
				byLen > 128 || 
				byOffset > 127) {
			throw new UsageException(decodeString(21, '\ua079', 1164).intern());
		}
		AnalyticsTracker.getInstance().sendEvent(decodeString(67, '\0', 1254).intern());
		return super.isoReadBinary(bFileId, byOffset, byLen);
	}
	
	/**
	 * API used for Select File.
	 * @param bFileType    file type
	 * @param bRequireMac  swich for mac calculation
	 * @param bcFileId     file id
	 */
	public void select(byte bFileType, boolean bRequireMac, byte[] bcFileId) {
		super.isoSelectFile(false, bFileType, bRequireMac, bcFileId);
		updateSelectedFileTypeAndAuthStatus(bFileType);	
	}
	
	
	/**
	 * <p>This method shall verify the Secure Dynamic Messaging (SDM) MAC calculation in AES mode.</p>
	 * This method shall verify the AES MAC for a given UID, ReadCtr, MACInputOffset and MAC.
	 * @param uid  Unique Identifier of the tag.
	 * @param readCtr  Nfc read counter of the tag.
	 * @param macInputOffset  Mac Input offset.
	 * @param encFileData	Encrypted File Data.
	 * @param mac			Encrypted MAC of UID, ReadCtr, macInputOffset, encFileData calculated in AES mode.
	 * @return  true if verification successful.
	 */	
	boolean verifySecureDynamicMessagingMac(byte[] uid, byte[] readCtr,byte[] macInputOffset, byte[] encFileData, byte[] mac){
		return SUNMessageUtility.verifySecureDynamicMessagingMacAESMode(modulesObj, uid, readCtr,macInputOffset,encFileData,mac);
	}

	/** Decodes one entry of the encoded string table. */
	private static String decodeString(int length, char key, int offset) {
		char[] cs = new char[length];
		for (int i = 0; i < length; i++) {
			cs[i] = (char) (encodedChars[offset + i] ^ i * charKey ^ key);
		}
		return new String(cs);
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}//end of NTag413DNAHelper class
