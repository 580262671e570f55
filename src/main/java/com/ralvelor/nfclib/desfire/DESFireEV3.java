/*
 * Extends the EV2 card driver with EV3 behaviour: file commands that fetch the EV3 file settings
 * first and derive plain, MACed or enciphered transfer from the access rights; NDEF Type 4 Tag
 * formatting with a size-checked NDEF write; delete and MI-smart application commands built with a
 * cryptogram; a CMAC-based key derivation; and a three-step proximity check. Inside an
 * application, mSelectedApplication and iSAI decide whether file numbers get bit 7 (0x80) before
 * they reach the card. mIsAuthenticated and mCurrentAuth steer the mode choice in
 * getCorrectCommunicationSettingsApplied. The proximity fields are filled by prepareProximityCheck
 * and proximityCheck and consumed by verifyPC, so those calls must run in that order. Log,
 * exception and format texts are produced by decodeString from a static character table.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.ndef.INdefMessage;

import java.nio.ByteBuffer;
import java.util.Arrays;

@SuppressWarnings({"deprecation","rawtypes", "unchecked"})
class DESFireEV3 extends DESFireEV2 implements IDESFireEV3{
	private static final String TAG = "";
	// Character table that decodeString slices; the class's log, exception and format texts come
	// from it.
	private static char[] decodeTable;

	// Mixed into each character by decodeString, multiplied by the character's position within the
	// slice.
	private static long xorKey;

	static {
		// getBytes declares a checked exception that a static initialiser may not throw, so
		// sneakyThrow rethrows any failure unchecked and the JVM reports it as a class
		// initialisation failure.
		try {
			// The table holds 4052 characters, filled from a char view of the byte buffer.
			char[] cArray = new char[4052];

			ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(cArray, 0, cArray.length);

			decodeTable = cArray; xorKey = 8201581440978985247L;
		}
		catch (Throwable t) {throw sneakyThrow(t);}
	}

	// Set from the prepare response when its option byte is 0x02, and appended to both MAC inputs
	// in verifyPC while isActBitRatePresent is true.
	private byte actBitRate ;
	// True only while the no-argument formatT4T runs, so its internal size of -1 bypasses the
	// range checks of the public overloads.
	private boolean isFormatT4tInvoked = false;
	// Set by prepareProximityCheck and cleared by verifyPC while it builds the expected MAC, so a
	// value from one check is not carried into the next.
	private boolean isActBitRatePresent = false;
	// Public key text handed to originalityCheck by doAsymmetricOriginalityCheck; built once per
	// instance from the first 114 table characters.
	private final String mNxpPublicKey= decodeString(114,'\u1703',0).intern();

	DESFireEV3(CustomModules modules){
		super(modules);
		// mType is overwritten after the EV2 constructor so getType reports the EV3 type, which
		// getDeliveryType requires.
		mType = CardType.DESFireEV3;
	}

	@Override
	public String getDeliveryType() {
		// Any other card type makes this method return null.
		if(getType() == CardType.DESFireEV3) {
			String mDeliveryType ;
			// Only total memory sizes of 2560, 5120 and 8192 get a size-specific text; every other
			// size takes the default branch.
			int memory = getTotalMemory() ;
			// Byte 3 of the version data equal to 2 fills the format placeholder with a
			// one-character marker; otherwise it gets an empty string.
			boolean isMajorVersion2 = getVersion()[3] == 2;

			switch(memory) {
			case 2560:
				mDeliveryType = String.format(decodeString(10,'\u828e',114).intern(), (isMajorVersion2? decodeString(1,'\0',124).intern() : ""));
				break;
			case 5120:
				mDeliveryType= String.format(decodeString(10,'\udd66',125).intern(), (isMajorVersion2? decodeString(1,'\0',124).intern() : ""));
				break;
			case 8192:
				mDeliveryType= String.format(decodeString(10,'\u3cae',135).intern(), (isMajorVersion2? decodeString(1,'\0',124).intern() : ""));
				break;
			default:
				mDeliveryType= decodeString(7,'\0',145).intern();
				break;
			}
			return mDeliveryType ;
		}
		return null ;}

	@Override
	public void writeNDEF(INdefMessage ndefMessage) {
		if(ndefMessage==null)
			throw new UsageException(decodeString(36,'\0',152).intern());
		// Selects the NDEF application and its capability container on the way, and returns the
		// maximum NDEF size recorded there, not the card's free memory.
		final int ndefFileSize =checkIsT4TAndGetMaxNdefFileSizeFromCC();
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(71,'\0',198).intern()+ndefFileSize+decodeString(6,'\u98bb',269).intern());

		// Oversized messages are rejected before any write; for example, a 300-byte message
		// against a CC limit of 256 throws here.
		if(ndefMessage.toByteArray().length > ndefFileSize)
			throw new UsageException(decodeString(31,'\u084f',275).intern()+
					ndefMessage.toByteArray().length+decodeString(41,'\u6cd1',306).intern()+ndefFileSize
					+decodeString(6,'\u98bb',269).intern());
		// The write itself is left to the EV2 implementation.
		super.writeNDEF(ndefMessage);
	}

	// Reads the maximum NDEF file size from bytes 11 and 12 of the capability container, the bytes
	// formatT4TDESFireEV3 fills from the NDEF data file size.
	private int checkIsT4TAndGetMaxNdefFileSizeFromCC() {
		// Fails fast when isT4T reports false, before any selection command is sent.
		if(!isT4T())	throw new UsageException(decodeString(24,'\u5874',347).intern()) ;
		// When an application other than the PICC level is selected, the master file is selected
		// first so the DF-name selection starts from the root.
		boolean isApplicationSelected = mSelectedApplication != 0x000000;
		if(isApplicationSelected)
			isoSelectMasterFile();//	goes to MF.
		// P1 0x04 selects by DF name, as defined in ISO 7816-4.
		isoSelectFile(DESFireConstants.NDEF_APP_DFNAME, (byte)0x04);//	goes to NDEF App
		// The CC file ID constant is stored byte-reversed and reversed here, matching the reversal
		// used when the file was created.
		isoSelectFileEFunderDF(mUtility.reverseBytes(DESFireConstants.NDEF_FID_CC));
		// Offset 11, length 2 is the maximum-size field of the NDEF file control TLV in the
		// 15-byte CC written during formatting.
		byte[] cc = isoReadBinary(11, 2);
		// The two bytes become hex text, a two-character token is removed, and the rest is parsed
		// base 16, so the first byte is the most significant; for example, 0x10 0x00 gives 4096.
		return Integer.parseInt(CustomModules.getUtility().dumpBytes(cc).replace(decodeString(2,'\0',371).intern(), ""), 16);
	}

	@Override
	public void formatT4T() {
		// The flag must be set before the call so formatT4T(int) skips the checks that -1 would
		// fail; -1 later means "use all free memory".
		isFormatT4tInvoked =true ;
		formatT4T(-1);
		isFormatT4tInvoked =false ;
	}

	@Override
	public void formatT4T(int NDEFFileSize){
		// Range checks apply only to external callers: the size must lie between 0 and
		// getTotalMemory inclusive, measured against total, not free, memory.
		if(!isFormatT4tInvoked){
			if(NDEFFileSize < 0)
				throw new UsageException(
						decodeString(54,'\0',373).intern());
			if(NDEFFileSize > getTotalMemory())
				throw new UsageException(decodeString(72,'\0',427).intern());
		}
		// The PICC key is taken as the default 24-byte 3DES key, and no new application key is
		// passed, so both NDEF files keep free access.
		IKeyData mKeyData =  getmECBdesCipher().getKeyInfo(DESFireKeyUtils.KEY_3DES_DEFAULT_24);
		formatT4TDESFireEV3(NDEFFileSize,mKeyData, null);
	}

	// Creates the NDEF application, then its CC file (1) and NDEF file (2) in that order, writes
	// the CC and an empty message, and returns to the PICC level. A non-null toNewKeyData changes
	// application key 0 and sets one access byte of each file to 0x00 (key 0) instead of 0x0E
	// (free).
	private void formatT4TDESFireEV3(int NDEFFileSize,IKeyData currentKeyData,byte[] toNewKeyData){
		try{
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(38,'\u55e2',499).intern() + NDEFFileSize);
			// An already formatted card returns early, so its existing NDEF data is left
			// untouched.
			if(isT4T())
			{
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(31,'\u1313',537).intern());
				return ;//we are already T4T, no need to format now..
			}

			// Applications are created at PICC level, so the PICC is selected and authenticated
			// with currentKeyData before the AID is chosen.
			selectApplication(0x000000);
			authenticateHelper(0x000000,IDESFireEV1.AuthType.Native,KeyType.TWO_KEY_THREEDES,currentKeyData);
			// The chosen AID is turned into three bytes by intToBytes at the createApplication
			// call.
			int ndefAppId = getUniqueAppIdForNdefAppUse();

			// Settings: authentication required for directory and file management, an ISO file ID
			// present, and two 2K3DES application keys.
			EV3ApplicationKeySettings.Builder builder = new EV3ApplicationKeySettings.Builder();
			builder.setAuthenticationRequiredForDirectoryConfigurationData_2(true);
			builder.setAuthenticationRequiredForFileManagement_2(true);
			builder.setIsoFileIdentifierPresent_2(true);
			builder.setMaxNumberOfApplicationKeys_2(2);
			builder.setKeyTypeOfApplicationKeys_2(KeyType.TWO_KEY_THREEDES);
			// The cast makes the call below resolve to an overload taking
			// EV1ApplicationKeySettings, not this class's EV3ApplicationKeySettings override.
			EV1ApplicationKeySettings appSettingsMKChangable = (EV1ApplicationKeySettings) builder.build_2();
			createApplication(mUtility.intToBytes(ndefAppId, 3),appSettingsMKChangable, mUtility.reverseBytes(DESFireConstants.NDEF_APP_FID), DESFireConstants.NDEF_APP_DFNAME);//create NDEF application
			selectApplication(ndefAppId);

			IKeyData applicationKeyDataDES = getmECBdesCipher().getKeyInfo(DESFireKeyUtils.KEY_3DES_DEFAULT_24) ;
			authenticate(0, IDESFireEV1.AuthType.Native, KeyType.TWO_KEY_THREEDES, applicationKeyDataDES);//as NDEF AppKey is DES key with default value
			// With a new key, key 0 is changed from the default 16-byte value and the session is
			// re-established with the new key before any file is created.
			if(toNewKeyData != null){
				changeKey(0, KeyType.TWO_KEY_THREEDES, DESFireKeyUtils.KEY_3DES_DEFAULT_16, toNewKeyData, (byte)0x00);
				IKeyData toKeyData = getmECBdesCipher().getKeyInfo(toNewKeyData);
				authenticate(0, IDESFireEV1.AuthType.Native, KeyType.TWO_KEY_THREEDES, toKeyData);
				// The CC file is 15 bytes; its last access byte is 0x00 here, where the branch
				// without a new key uses 0x0E.
				createFile(0x01 ,mUtility.reverseBytes(DESFireConstants.NDEF_FID_CC),
						new DESFireEV3File.StdEV3DataFileSettings(IDESFireEV1.CommunicationType.Plain, (byte)0x0E, (byte)0x0E, (byte)0x0E, (byte)0x00, 0x0F));

				// Authenticates again with the new key after creating the CC file and before
				// writing it.
				authenticate(0, IDESFireEV1.AuthType.Native, KeyType.TWO_KEY_THREEDES, toKeyData);
			}else{
				createFile(0x01,mUtility.reverseBytes(DESFireConstants.NDEF_FID_CC),
						new DESFireEV3File.StdEV3DataFileSettings(IDESFireEV1.CommunicationType.Plain, (byte)0x0E, (byte)0x0E, (byte)0x0E, (byte)0x0E, 0x0F));//no auth required
			}
			// A negative size is only reachable from the no-argument formatT4T. It makes the data
			// file take all free memory, measured after the CC file already exists.
			NDEFFileSize = NDEFFileSize < 0 ? getFreeMemory() : NDEFFileSize;
			// The CC stores these two bytes in the reverse order of intToBytes' output (index 1,
			// then index 0).
			byte[] ndefFileSize =  mUtility.intToBytes(NDEFFileSize, 2);
			// capability container holding the NDEF file id and the NDEF file size
			byte[] ccdata = new byte[]{0x00,0x0F,0x20,0x0,0x3B,0x00,0x34,0x04,
					0x06,DESFireConstants.NDEF_FID_DATA[0],DESFireConstants.NDEF_FID_DATA[1],
					ndefFileSize[1],ndefFileSize[0],0x00,0x00};
			// Writes the 15-byte CC at offset 0 of file 1, using the Type 4 Tag layout: length
			// 0x000F, mapping version 0x20, MLe 0x003B, MLc 0x0034, then the NDEF file control TLV
			// (tag 04, length 06) with the data file ID, maximum size at bytes 11-12, and read and
			// write access 0x00.
			writeDataHelper(0x01,0,ccdata);

			// The data file mirrors the CC file's access choice and gets exactly the size recorded
			// in the CC.
			if(toNewKeyData != null)
				createFile(0x02,mUtility.reverseBytes(DESFireConstants.NDEF_FID_DATA),new DESFireEV3File.StdEV3DataFileSettings(IDESFireEV1.CommunicationType.Plain, (byte)0x0E, (byte)0x0E, (byte)0x0E, (byte)0x00, NDEFFileSize));
			else
				createFile(0x02,mUtility.reverseBytes(DESFireConstants.NDEF_FID_DATA),new DESFireEV3File.StdEV3DataFileSettings(IDESFireEV1.CommunicationType.Plain, (byte)0x0E, (byte)0x0E, (byte)0x0E, (byte)0x0E, NDEFFileSize));
			writeDataHelper(0x02,0,new byte[]{});//write ZERO-Length NDEF Message.
			// Returns to the PICC level, then sets mIsT4T so a second call takes the early return.
			selectApplication(0x000000);
			mIsT4T = true;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(), decodeString(25,'\u098a',568).intern());
		}catch (ArrayIndexOutOfBoundsException e) {
			// A response too short for the parsing code shows up as an array index error; here, as
			// in many methods of this class, it is reported as InvalidResponseLengthException.
			throw new InvalidResponseLengthException(decodeString(19,'\0',593).intern());
		}
	}

	// Reads the file settings again so the transfer mode matches the access just configured. Only
	// standard and backup data files are accepted.
	private void writeDataHelper(int fileId,int offset,byte[] data) {
		try{
			final DESFireEV3File.EV3FileSettings filesettings = getDESFireEV3FileSettings(fileId);
			if (filesettings == null)
				throw new UsageException(decodeString(29,'\u76be',612).intern());
			if (filesettings.type != DESFireEV3File.EV3FileType.DataBackup
					&& filesettings.type != DESFireEV3File.EV3FileType.DataStandard)
				throw new UsageException(decodeString(42,'\u80c9',641).intern());
			// 0x3D is the code writeData(int,int,byte[]) also uses, so the mode follows the
			// write-group rules of getCorrectCommunicationSettingsApplied.
			IDESFireEV1.CommunicationType secureType = getCorrectCommunicationSettingsApplied(filesettings, (byte)0x3D);
			// Calls this class's four-argument writeData, which adds bit 7 to the file number when
			// iSAI is 1 inside an application.
			writeData(fileId, offset, data, secureType);
		}catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19,'\0',593).intern());
		}
	}

	@Override
	public void formatT4T(int NDEFFileSize, IKeyData keyData, byte[] appKeyData) {
		// Same range checks as formatT4T(int), plus a required PICC key; appKeyData may be null,
		// which keeps the default application key and free file access.
		if(!isFormatT4tInvoked){
			if(NDEFFileSize < 0) throw new UsageException(decodeString(54,'\0',373).intern());
			if(NDEFFileSize > getTotalMemory()) throw new UsageException(decodeString(72,'\0',427).intern());
			if(keyData == null) throw new UsageException(decodeString(45,'\ua71b',683).intern());
		}
		formatT4TDESFireEV3(NDEFFileSize, keyData, appKeyData);
	}

	@Override
	public void deleteApplication(int aid, IKeyData aDesKeyData,
			KeyType AesKeyType){
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(37,'\ud2df',728).intern()+aid);
		try{
			// The integer AID becomes three bytes through intToBytes before the byte-array
			// overload validates it.
			byte[] appId = mUtility.intToBytes(aid, 3);
			deleteApplication(appId,aDesKeyData,AesKeyType);
		}catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19,'\0',593).intern());
		}
	}

	@Override
	public void deleteApplication(byte[] aid, IKeyData KeyData,
			KeyType keyType){
		try{
			ParameterValidator.validateAppIDForDeleteAppDESFireEV3(aid);
			// The MAC input starts with command code 0xDA, followed by the AID.
			byte[] commandData = mUtility.append((byte)0xDA,aid);//	Prepare command bytes
			// Padding is requested only for AES-128 keys; every other key type is passed without
			// it.
			boolean ispaddingRequired = keyType == KeyType.AES128;
			byte[] cryptoBytes = getDAMMAC(commandData, KeyData, ispaddingRequired);//	generate cryptogram
			// The data sent is the AID plus the cryptogram; 0xDA was only part of the MAC input,
			// because DESFireCommand takes the command code separately.
			commandData = mUtility.append(new byte[][]{aid,cryptoBytes});//	generate final command

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(18,'\u59f7',765).intern()+mUtility.byteToHexString(commandData));
			DESFireCommand cmd = new DESFireCommand( (byte)0xDA , commandData, getCommandCommunicationMode((byte)0xDA), getCommandSet());
			DESFireResponse response = new DESFireResponse(getCommandCommunicationMode((byte)0xDA),getCommandSet());
			transceive(cmd,response);
			response.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(41,'\0',783).intern());

		}catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19,'\0',593).intern());
		}
	}

	@Override
	public boolean doAsymmetricOriginalityCheck(byte[] opt){
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(21,'\0',824).intern());
		// The result comes from the inherited originalityCheck, using the instance's public key
		// and the caller's opt bytes.
		boolean isOriginalityCheckPassed = originalityCheck(mNxpPublicKey, opt);
		return isOriginalityCheckPassed;
	}

	@Override
	public DESFireEV3File.EV3FileSettings getDESFireEV3FileSettings(int fileId){
		try{
			// Inside an application with iSAI equal to 1, bit 7 is set; the byte cast turns, for
			// example, 1 into -127 as an int, which is still sent as 0x81. At PICC level the
			// number is sent unchanged.
			if(mSelectedApplication != 0x000000 && iSAI == 1)
				fileId = (byte) (fileId | 0x80);
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(37,'\0',845).intern()+fileId);
			DESFireCommand cmd = new DESFireCommand((byte)0xF5,new byte[]{(byte)fileId},getCommandCommunicationMode((byte)0xF5),getCommandSet());
			DESFireResponse response = new DESFireResponse(getCommandCommunicationMode((byte)0xF5), getCommandSet());
			transceive(cmd,response);
			// The data is taken before invalidResponse checks the status, then parsed into
			// EV3FileSettings by DESFireEV3FileSettingsHelper.
			byte[] fileSettings =  response.getData();
			response.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(19,'\ub581',882).intern()+CustomModules.getUtility().byteToHexString(fileSettings));
			return DESFireEV3FileSettingsHelper.parse(fileSettings);
		}catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(39,'\u09c8',901).intern());
		}
	}

	@Override
	public DESFireFile.FileSettings getFileSettings(int fileId) {
		// Always throws: on this card, file settings are read only through
		// getDESFireEV3FileSettings.
		throw new UsageException(decodeString(74,'\0',940).intern());
	}

	@Override
	public void changeFileSettings(int fileId, DESFireFile.FileSettings fileSettings) {
		// Always throws: callers must use changeDESFireEV3FileSettings instead.
		throw new UsageException(decodeString(80,'\ue7b9',1014).intern());
	}

	@Override
	public void changeDESFireEV3FileSettings(int fileId, DESFireEV3File.EV3FileSettings fileSettings) {
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(), decodeString(47,'\u21ed',1094).intern()+ fileId + decodeString(14,'\ube88',1141).intern() + fileSettings);
		ParameterValidator.validateFileNumberForDESFire(fileId) ;
		ParameterValidator.validateFileSettingsForDESFire(fileSettings) ;
		// The current settings are read first because the existing change-access right decides
		// protection: 0x0E (free) sends the command plain, any other value sends it enciphered.
		DESFireEV3File.EV3FileSettings currentFS = getDESFireEV3FileSettings(fileId);
		byte[] preparedFileSettings = DESFireEV3FileSettingsHelper.toByteArray(fileSettings) ;
		// The new settings are serialised, then turned into the bitmap form that command 0x5F
		// carries after the file number.
		byte[] fileAccessSettings = DESFireEV3FileSettingsHelper.generateFileSettingBitMapForDESFireEV3(preparedFileSettings,fileSettings);
		IDESFireEV1.CommunicationType comType = IDESFireEV1.CommunicationType.Enciphered ;
		if(currentFS.changeAccess == 0x0E){
			comType = IDESFireEV1.CommunicationType.Plain;
		}
		// The file number travels in the plain header, the bitmap is the data part protected with
		// comType, and the response is always read as plain.
		DESFireCommand cmd = new DESFireCommand( (byte)0x5F , new byte[]{(byte)fileId} ,fileAccessSettings, comType, getCommandSet());
		DESFireResponse response = new DESFireResponse( IDESFireEV1.CommunicationType.Plain, getCommandSet());
		transceive(cmd,response);
		response.invalidResponse();
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(), decodeString(35,'\ue29c',1155).intern()) ;
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(), decodeString(32,'\uf03f',1190).intern());
	}

	// Shared by both createFile overloads. commandData is the header they build: the file number,
	// optionally followed by a two-byte ISO file ID. The file type picks the creation code and the
	// settings serialiser, and header and settings are sent together in one command.
	void createFileIntern(byte[] commandData,DESFireEV3File.EV3FileSettings fileSettings) {
		byte[] fileCreationData  ;
		byte[] fileSettingsData = null;
		byte commandCode = 0x00 ;
		byte[] fileHeaderData = Arrays.copyOf(commandData, commandData.length) ;
		byte[] fileSettingsBytes = null ;

		final String TAG = decodeString(10,'\ua76e',188).intern();
		final String DATA_LOG = decodeString(15,'\ua3fb',1260).intern();
		final String FILE_LOG = decodeString(37,'\u4e49',1515).intern();
		// Command codes by type: standard 0xCD, backup 0xCB, value 0xCC, cyclic record 0xC0,
		// linear record 0xC1, transaction MAC 0xCE.
		switch(fileSettings.type)
		{
		case DataStandard :
			commandCode = (byte)0xCD;
			fileSettingsData = DESFireEV3File.StdEV3DataFileSettings.toByteArray((DESFireEV3File.StdEV3DataFileSettings) fileSettings);
			fileCreationData = mUtility.append(new byte[][]{fileHeaderData,fileSettingsData});
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,decodeString(38,'\ue235',1222).intern()+mUtility.byteToHexString(commandData)+ DATA_LOG +mUtility.byteToHexString(fileSettingsData));
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,decodeString(59,'\ub7a6',1275).intern()+
					((DESFireEV3File.EV3DataFileSettings)fileSettings).fileSize+decodeString(37,'\u9d21',1334).intern()+
					((DESFireEV3File.EV3DataFileSettings)fileSettings).changeAccess+
					decodeString(34,'\ufad4',1371).intern()+((DESFireEV3File.EV3DataFileSettings)fileSettings).readAccess
					+decodeString(38,'\0',1405).intern()+((DESFireEV3File.EV3DataFileSettings)fileSettings).readWriteAccess+decodeString(36,'\u231b',1443).intern()+
					((DESFireEV3File.EV3DataFileSettings)fileSettings).writeAccess+decodeString(36,'\u7654',1479).intern()+
					((DESFireEV3File.EV3DataFileSettings)fileSettings).comSettings.name());

			break ;

		case DataBackup :
			commandCode = (byte)0xCB;
			fileSettingsData = DESFireEV3File.BackupEV3DataFileSettings.toByteArray((DESFireEV3File.BackupEV3DataFileSettings) fileSettings);
			fileCreationData = mUtility.append(new byte[][]{fileHeaderData,fileSettingsData});
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,TAG,FILE_LOG+mUtility.byteToHexString(commandData)+ DATA_LOG + mUtility.byteToHexString(fileSettingsData));
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,decodeString(65,'\u763a',1552).intern()+
					((DESFireEV3File.EV3DataFileSettings)fileSettings).fileSize+
					decodeString(40,'\u8558',1617).intern()+
					((DESFireEV3File.EV3DataFileSettings)fileSettings).changeAccess+
					decodeString(37,'\u9bb0',1657).intern()+((DESFireEV3File.EV3DataFileSettings)fileSettings).readAccess
					+decodeString(41,'\0',1694).intern()+((DESFireEV3File.EV3DataFileSettings)fileSettings).readWriteAccess+
					decodeString(39,'\uaff8',1735).intern()+
					((DESFireEV3File.EV3DataFileSettings)fileSettings).writeAccess+
					decodeString(39,'\u9961',1774).intern()+
					((DESFireEV3File.EV3DataFileSettings)fileSettings).comSettings.name());
			break ;

		case Value :
			commandCode = (byte)0xCC;
			fileSettingsData = DESFireEV3File.ValueFileSettings.toByteArray((DESFireEV3File.ValueFileSettings) fileSettings);
			fileCreationData = mUtility.append(new byte[][]{fileHeaderData,fileSettingsData});
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,TAG,FILE_LOG + mUtility.byteToHexString(commandData)+ DATA_LOG + mUtility.byteToHexString(fileSettingsData));
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,TAG,decodeString(58,'\u30a9',1813).intern()+
					((DESFireEV3File.ValueFileSettings)fileSettings).lowerLimit+decodeString(31,'\u6340',1871).intern()+
					((DESFireEV3File.ValueFileSettings)fileSettings).upperLimit+decodeString(35,'\ue4d7',1902).intern()+
					((DESFireEV3File.ValueFileSettings)fileSettings).changeAccess+decodeString(32,'\ubebc',1937).intern()+
					((DESFireEV3File.ValueFileSettings)fileSettings).readAccess+decodeString(36,'\0',1969).intern()+
					((DESFireEV3File.ValueFileSettings)fileSettings).readWriteAccess+decodeString(34,'\ue4ad',2005).intern()+
					((DESFireEV3File.ValueFileSettings)fileSettings).writeAccess+decodeString(34,'\0',2039).intern()+
					((DESFireEV3File.ValueFileSettings)fileSettings).comSettings.name());
			break ;

		case RecordCyclic :
			commandCode = (byte)0xC0;
			fileSettingsData = DESFireEV3File.RecordFileSettings.toByteArray((DESFireEV3File.RecordFileSettings) fileSettings);
			fileCreationData = mUtility.append(new byte[][]{fileHeaderData,fileSettingsData});
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,TAG,FILE_LOG + mUtility.byteToHexString(commandData)+
					DATA_LOG + mUtility.byteToHexString(fileSettingsData));
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,TAG,decodeString(69,'\u9bc2',2073).intern()+
					((DESFireEV3File.RecordFileSettings)fileSettings).maxNumberOfRecords+decodeString(32,'\u1074',2142).intern()+
					((DESFireEV3File.RecordFileSettings)fileSettings).recordSize+
					decodeString(37,'\0',2174).intern()+
					((DESFireEV3File.RecordFileSettings)fileSettings).currentNumberOfRecords+
					decodeString(36,'\u7cb7',2211).intern()+
					((DESFireEV3File.RecordFileSettings)fileSettings).changeAccess+
					decodeString(33,'\0',2247).intern()+((DESFireEV3File.RecordFileSettings)fileSettings).readAccess+
					decodeString(37,'\u4811',2280).intern()+((DESFireEV3File.RecordFileSettings)fileSettings).readWriteAccess+
					decodeString(36,'\u4483',2317).intern()+
					((DESFireEV3File.RecordFileSettings)fileSettings).writeAccess+
					decodeString(35,'\0',2353).intern()+
					((DESFireEV3File.RecordFileSettings)fileSettings).comSettings.name());
			break ;

		case RecordLinear :
			fileSettingsData = DESFireEV3File.RecordFileSettings.toByteArray((DESFireEV3File.RecordFileSettings) fileSettings);
			fileCreationData = mUtility.append(new byte[][]{fileHeaderData,fileSettingsData});
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,TAG,FILE_LOG + mUtility.byteToHexString(commandData)+ DATA_LOG + mUtility.byteToHexString(fileSettingsData));
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,TAG,decodeString(77,'\u8f12',2388).intern()+
					((DESFireEV3File.RecordFileSettings)fileSettings).maxNumberOfRecords+
					decodeString(38,'\0',2465).intern()+
					((DESFireEV3File.RecordFileSettings)fileSettings).recordSize+
					decodeString(43,'\0',2503).intern()+
					((DESFireEV3File.RecordFileSettings)fileSettings).currentNumberOfRecords+
					decodeString(42,'\0',2546).intern()+
					((DESFireEV3File.RecordFileSettings)fileSettings).changeAccess+
					decodeString(39,'\0',2588).intern()+
					((DESFireEV3File.RecordFileSettings)fileSettings).readAccess+
					decodeString(43,'\u6e3d',2627).intern()+
					((DESFireEV3File.RecordFileSettings)fileSettings).readWriteAccess+
					decodeString(41,'\0',2670).intern()+
					((DESFireEV3File.RecordFileSettings)fileSettings).writeAccess+
					decodeString(41,'\u90cb',2711).intern()+
					((DESFireEV3File.RecordFileSettings)fileSettings).comSettings.name());
			commandCode = (byte)0xC1;
			break ;

		case TransactionMac :
			// Transaction MAC files are accepted only with write access 0x0F; any other value
			// throws before anything is sent.
			if(fileSettings.writeAccess != 0x0F)
				throw new UsageException(decodeString(63,'\0',2752).intern());
			commandCode = (byte)0xCE;

			// the first five bytes are sent in plain, the rest is sent enciphered
			fileSettingsData = DESFireEV3File.EV3TransactionMacFileSettings.toByteArray((DESFireEV3File.EV3TransactionMacFileSettings) fileSettings);
			byte[] fileTotalData = mUtility.append(new byte[][]{fileHeaderData,fileSettingsData});
			// For a one-byte header plus n settings bytes, bytes 0..4 stay plain in
			// fileCreationData and bytes 5..n go to fileSettingsBytes for enciphering.
			fileSettingsBytes = Arrays.copyOfRange(fileTotalData, 5, fileTotalData.length);
			fileCreationData = Arrays.copyOfRange(fileTotalData, 0, 5);
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,TAG,FILE_LOG + mUtility.byteToHexString(commandData)+ DATA_LOG + mUtility.byteToHexString(fileSettingsData));
			break;
		default :
			// File types without a case here are rejected with a UsageException.
			throw new UsageException(decodeString(17,'\0',2815).intern());
		}
		DESFireCommand cmd ;
		DESFireResponse response ;
		// Transaction MAC creation sends an enciphered data part and reads a plain response; the
		// other types use the mode registered for their command code.
		if(fileSettings.type == DESFireEV3File.EV3FileType.TransactionMac)	{
			cmd = new DESFireCommand(commandCode, fileCreationData, fileSettingsBytes, IDESFireEV1.CommunicationType.Enciphered ,getCommandSet());
			response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());
		}else{
			cmd = new DESFireCommand(commandCode, fileCreationData, getCommandCommunicationMode(commandCode), getCommandSet());
			response = new DESFireResponse(getCommandCommunicationMode(commandCode),getCommandSet());
		}
		transceive(cmd,response);
		response.invalidResponse();
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,TAG, decodeString(33,'\0',2832).intern());

	}

	@Override
	public byte[] getFileCounters(int fileId){
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(37,'\0',2865).intern()+fileId);
		// Starts from enciphered and drops to plain only when the SDM access rights grant free
		// access.
		IDESFireEV1.CommunicationType secmode = IDESFireEV1.CommunicationType.Enciphered;
		DESFireEV3File.EV3FileSettings fileSettings = getDESFireEV3FileSettings(fileId);
		// Only standard data files have counters here; other types throw after the settings read.
		if(fileSettings.type != DESFireEV3File.EV3FileType.DataStandard)
			throw new UsageException(decodeString(41,'\u101d',2902).intern());
		// Without SDM access rights the mode stays enciphered.
		byte[] sdmAccessRights = ((DESFireEV3File.StdEV3DataFileSettings)fileSettings).getSdmAccessRights();
		if(sdmAccessRights != null){
			// roc is the high nibble of byte 1 and mfRead the low nibble of byte 0. The & 0x0F
			// after the shift strips sign extension, so byte 0xEF yields 0x0E rather than a
			// negative value.
			byte roc =  (byte) ((sdmAccessRights[1] >> 4 ) &0X0F) ;
			byte mfRead = (byte) (sdmAccessRights[0] & 0X0F) ;
			// Either right set to 0x0E is enough for plain transfer.
			if(roc == 0x0E || mfRead == 0x0E)	secmode =  IDESFireEV1.CommunicationType.Plain ;
		}

		DESFireCommand cmd = new DESFireCommand((byte)0xF6, new byte[]{(byte)fileId}, secmode, getCommandSet());
		DESFireResponse response = new DESFireResponse(secmode,getCommandSet());
		transceive(cmd,response);
		byte[] fileCounters =  response.getData();
		response.invalidResponse();
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(23,'\u6842',2943).intern()+CustomModules.getUtility().byteToHexString(fileCounters));
		return fileCounters;
	}

	@Override
	public void createFile(int fileId,DESFireEV3File.EV3FileSettings fileSettings){
		try{
			// Files can only be created inside an application; at PICC level the call throws.
			if(mSelectedApplication == 0x000000)	throw new UsageException(decodeString(29,'\0',2966).intern());
			if(iSAI == 1){
				fileId= (byte) (fileId | 0x80);
			}
			ParameterValidator.validateNotNull(fileSettings) ;
			ParameterValidator.validateFileNumber(fileId);
			// Header of one byte: the possibly adjusted file number.
			byte[] fileSettingsData = new byte[1];
			fileSettingsData[0] = (byte)fileId ;
			createFileIntern(fileSettingsData,fileSettings);
		}catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(39,'\u09c8',901).intern());
		}
	}

	@Override
	public void createApplication(byte[] aid, EV3ApplicationKeySettings appKeySettings, byte[] isoFileID,byte[] dfname) {
		super.createApplication(aid,appKeySettings,isoFileID,dfname);
	}
	@Override
	public void createApplication(byte[] aid, EV3ApplicationKeySettings appKeySettings){
		super.createApplication(aid,appKeySettings);
	}
	@Override
	public void createMISmartApplication(byte[] aid, EV3ApplicationKeySettings appKeySettings,MISmartApplicationSettings misAppSettings,byte[] isoFileIdentifier, byte[] distributedISOFileIdentifier)
	{
		// Creation data is, in order: AID, DAM slot number, slot version, quota limit and key
		// settings; the ISO file identifiers go to the helper separately.
		createMISmartApplicationHelper(mUtility.append(new byte[][]{aid,misAppSettings.getDamSlotNo(),new byte[]{misAppSettings.getDamSlotVersion()},misAppSettings.getQuotaLimit(),appKeySettings.toByteArray()}), isoFileIdentifier, distributedISOFileIdentifier);
	}

	@Override
	public void createMISmartApplication(byte[] aid,EV3ApplicationKeySettings appKeySettings,MISmartApplicationSettings misAppSettings,byte[] isoFileIdentifier,byte[] distributedISOFileIdentifier,byte[] dfNameForcontactless,byte[] dfNameForcontact)
	{
		// The overload with DF names checks them against the key settings, then appends both names
		// after the key settings.
		ParameterValidator.validateCreateMISmartApplicationParameters(appKeySettings,dfNameForcontactless, dfNameForcontact);
		createMISmartApplicationHelper(mUtility.append(new byte[][]{aid,misAppSettings.getDamSlotNo(),new byte[]{misAppSettings.getDamSlotVersion()},misAppSettings.getQuotaLimit(),appKeySettings.toByteArray(),dfNameForcontactless,dfNameForcontact}), isoFileIdentifier, distributedISOFileIdentifier);
	}

	@Override
	public void createFile(int fileId, byte[] ISOFileID, DESFireEV3File.EV3FileSettings fileSettings){
		try{
			if(mSelectedApplication == 0x000000) throw new UsageException(decodeString(29,'\0',2966).intern());
			if(iSAI == 1) fileId= (byte) (fileId | 0x80);

			ParameterValidator.validateISOFileID(ISOFileID);
			ParameterValidator.validateNotNull(fileSettings);
			ParameterValidator.validateFileNumber(fileId);
			// The file type is also passed to two validators that run before any byte is sent.
			ParameterValidator.validateValueFileCreationWithISOFID(fileSettings.type);
			ParameterValidator.validateTMACFileCreationWithISOFID(fileSettings.type);

			// Header of three bytes: the file number, then the two ISO file ID bytes in the order
			// given.
			byte[] fileNumberAndIsoId = new byte[3];
			fileNumberAndIsoId[0] = (byte)fileId ;
			fileNumberAndIsoId[1] = ISOFileID[0];
			fileNumberAndIsoId[2] = ISOFileID[1];

			createFileIntern(fileNumberAndIsoId,fileSettings);
		}catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(39,'\u09c8',901).intern());
		}
	}

	@Override
	public void debit(int fileId, int debitValue,IDESFireEV1.CommunicationType commMode){
		// At PICC level the file number passes unchanged; inside an application it gets bit 7 when
		// iSAI is 1. Both paths end in the same super call.
		if(mSelectedApplication == 0x000000){
			super.debit(fileId, debitValue,commMode);
		}else{
			if(iSAI ==  1)
				fileId = (byte) (fileId | 0X80);
			super.debit(fileId, debitValue,commMode);
		}
	}

	@Override
	public void limitedCredit(int fileId, int value,IDESFireEV1.CommunicationType cType){
		// Bit 7 is set only inside an application and only when iSAI is 1.
		if(mSelectedApplication != 0x000000 && iSAI ==  1){
			fileId= (byte) (fileId | 0x80);
		}
		super.limitedCredit(fileId, value, cType);
	}

	@Override
	public void credit(int fileId, int creditValue){
		// The analytics event is sent before validation, so rejected calls are recorded too.
		AnalyticsTracker.getInstance().sendEvent(decodeString(63,'\u989b',2995).intern());
		try{
			ParameterValidator.validateFileNumber(fileId);
			ParameterValidator.validateNonNegative(creditValue, decodeString(43,'\0',3058).intern());
			// The settings are fetched both to confirm a value file and to choose the transfer
			// mode.
			final DESFireEV3File.EV3FileSettings fileSettings = getDESFireEV3FileSettings(fileId);
			ParameterValidator.validateNotNull(fileSettings);
			if(fileSettings.type != DESFireEV3File.EV3FileType.Value)
				throw new UsageException(decodeString(44,'\0',3101).intern());
			// 0x0C selects the group in which only a free read-write right gives plain. The call
			// goes to super directly, bypassing this class's three-argument override and its bit-7
			// handling.
			super.credit(fileId, creditValue, getCorrectCommunicationSettingsApplied(fileSettings, (byte)0x0C));
		}catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19,'\0',593).intern());
		}
	}

	@Override
	public void debit(int fileId, int debitValue){
		AnalyticsTracker.getInstance().sendEvent(decodeString(63,'\u989b',2995).intern());
		try{
			ParameterValidator.validateFileNumber(fileId);
			ParameterValidator.validateNonNegative(debitValue, decodeString(43,'\0',3058).intern());
			final DESFireEV3File.EV3FileSettings fileSettings = getDESFireEV3FileSettings(fileId);
			ParameterValidator.validateNotNull(fileSettings);
			if(fileSettings.type != DESFireEV3File.EV3FileType.Value)
				throw new UsageException(decodeString(44,'\u2a24',3145).intern());
			// 0xDC hands the decision to the DESFireUtil rules, which differ by authentication
			// state.
			super.debit(fileId, debitValue, getCorrectCommunicationSettingsApplied(fileSettings, (byte)0xDC));
		}catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19,'\0',593).intern());
		}
	}

	@Override
	public void limitedCredit(int fileId, int value){
		AnalyticsTracker.getInstance().sendEvent(decodeString(63,'\u989b',2995).intern());
		try{
			ParameterValidator.validateFileNumber(fileId);
			ParameterValidator.validateNonNegative(value, decodeString(43,'\0',3058).intern());
			final DESFireEV3File.EV3FileSettings fileSettings = getDESFireEV3FileSettings(fileId);
			ParameterValidator.validateNotNull(fileSettings);
			if(fileSettings.type != DESFireEV3File.EV3FileType.Value)
				throw new UsageException(decodeString(44,'\u2a24',3145).intern());
			// 0x1C falls into the write group of getCorrectCommunicationSettingsApplied.
			super.limitedCredit(fileId, value, getCorrectCommunicationSettingsApplied(fileSettings, (byte)0x1C));
		}catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19,'\0',593).intern());
		}
	}

	// Maps a command code and the file's access rights to a transfer mode. A right of 0x0E counts
	// as free access, and when no rule applies the file's own comSettings is returned. The rules
	// depend on mIsAuthenticated, so the same file may be plain before authentication and
	// protected after.
	IDESFireEV1.CommunicationType getCorrectCommunicationSettingsApplied(DESFireEV3File.EV3FileSettings fileSettings, byte cmdCode){
		switch(cmdCode){
		case (byte)0xB0:
		case (byte)0xB2:
		case (byte)0xBB:
		case (byte)0xBD:
			// Read codes, including 0xBD from readData: unauthenticated, one free read right
			// suffices; authenticated, both must be free. For example, readAccess 0x0E with
			// readWriteAccess 0x01 gives plain before authentication and comSettings after.
			if(!mIsAuthenticated){
				if(fileSettings.readWriteAccess == 0x0e)
					return IDESFireEV1.CommunicationType.Plain;
				if(fileSettings.readAccess == 0x0e)
					return IDESFireEV1.CommunicationType.Plain;
			}else{
				if(fileSettings.readWriteAccess == 0x0e && fileSettings.readAccess == 0x0e)
					return IDESFireEV1.CommunicationType.Plain;
			}
			return fileSettings.comSettings;
		case (byte)0xBA:
		case (byte)0xC8:
		case (byte)0xDB:
		case 0x0C:
			// These codes, 0x0C from credit among them, depend only on the read-write right.
			if(fileSettings.readWriteAccess == 0x0e)
				return IDESFireEV1.CommunicationType.Plain;
			return fileSettings.comSettings;
		case (byte)0xD6:
		case (byte)0xE2:
		case (byte)0xEB:
		case 0x1C:
		case 0x3B:
		case 0x3D:
			// Write codes, including 0x3D from writeData and 0x1C from limitedCredit:
			// authenticated, both rights must be free; unauthenticated, either free right gives
			// plain.
			if(mIsAuthenticated){
				if(fileSettings.readWriteAccess == 0x0e && fileSettings.writeAccess == 0x0e)
					return IDESFireEV1.CommunicationType.Plain;
			}else{
				if(fileSettings.readWriteAccess == 0x0e || fileSettings.writeAccess == 0x0e)
					return IDESFireEV1.CommunicationType.Plain;
			}
			return fileSettings.comSettings;
		case (byte)0xDC:
			// Debit's rules live in DESFireUtil, with one helper for each authentication state.
			if(mIsAuthenticated){
				if(DESFireUtil.isCommunicationTypePlainIfmIsAuthenticated(fileSettings))
					return IDESFireEV1.CommunicationType.Plain;
			}else{
				if(DESFireUtil.isCommunicationTypePlainIfmIsNotAuthenticated(fileSettings))
					return IDESFireEV1.CommunicationType.Plain;
			}
			return fileSettings.comSettings;
		case 0x6C:
			// Get-value, 0x6C, has its own rules because the file's free get-value flag also
			// counts.
			return getCommModeForGetValueCmd(fileSettings);
		default:
			return fileSettings.comSettings;
		}
	}

	// Chooses the mode for command 0x6C. The cast assumes a value file, which getValue checks
	// before calling.
	private IDESFireEV1.CommunicationType getCommModeForGetValueCmd(DESFireEV3File.EV3FileSettings fileSettings){
		DESFireEV3File.ValueFileSettings valueFileSettings = (DESFireEV3File.ValueFileSettings) fileSettings;
		// every access right grants free access
		boolean isFreeAccess = fileSettings.readAccess == 0x0e && fileSettings.readWriteAccess == 0x0e
				&& fileSettings.writeAccess == 0x0e;
		boolean getFreeValueEnabled = valueFileSettings.getFreeValueEnabled;
		// Authenticated with free get-value enabled: plain under Native authentication, MACed
		// under any other mCurrentAuth.
		if(mIsAuthenticated){
			if(getFreeValueEnabled){
				if(IDESFireEV1.AuthType.Native != mCurrentAuth)
					return IDESFireEV1.CommunicationType.MACed;
				return IDESFireEV1.CommunicationType.Plain;
			}
			// Otherwise a non-plain file setting wins unless every right is free; for example,
			// Enciphered settings with readAccess 0x01 return Enciphered.
			if(IDESFireEV1.CommunicationType.Plain != fileSettings.getComSettings() && !isFreeAccess)
				return fileSettings.comSettings;
			// Reached with plain settings or all-free rights: plain under Native authentication,
			// MACed otherwise.
			if(IDESFireEV1.AuthType.Native == mCurrentAuth)
				return IDESFireEV1.CommunicationType.Plain;
			return IDESFireEV1.CommunicationType.MACed;
		}
		// Unauthenticated: plain when all rights are free or free get-value is enabled, otherwise
		// comSettings.
		if(!isFreeAccess && !getFreeValueEnabled)
			return fileSettings.comSettings;
		return IDESFireEV1.CommunicationType.Plain;
	}

	@Override
	public int getValue(int fileId){
		AnalyticsTracker.getInstance().sendEvent(decodeString(65,'\u281c',3189).intern());
		try{
			final DESFireEV3File.EV3FileSettings fileSettings = getDESFireEV3FileSettings(fileId);
			ParameterValidator.validateNotNull(fileSettings);
			if(fileSettings.type != DESFireEV3File.EV3FileType.Value)
				throw new UsageException(decodeString(44,'\u2a24',3145).intern());
			IDESFireEV1.CommunicationType secureType = getCorrectCommunicationSettingsApplied(fileSettings, (byte)0x6C);
			// The derived mode is handed to the two-argument getValue, which performs the read.
			return getValue(fileId, secureType);
		}catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19,'\0',593).intern());
		}
	}

	@Override
	public IKeyData getDerivedNXPDAMKey(IKeyData masterKey, byte[] uid){
		ParameterValidator.validateUIDForNXPDAMKeyDerivation(uid);
		byte[] padding = {(byte)0x80};
		byte[] partDamEnc = {0x01};

		// Message: 0x01, the UID, 0x80, then 23 zero bytes. For a 7-byte UID that is 32 bytes, two
		// AES blocks, before addPadding with METHOD1.
		byte[] finalMessage =  mUtility.append(new byte[][]{partDamEnc,uid,padding,new byte[23]});
		finalMessage = getmCbcAESCryptogram().addPadding(finalMessage, ICryptoGram.PaddingMethod.METHOD1,0);
		// CMAC over the message under masterKey with a 16-byte zero IV; the result is wrapped as
		// the derived key.
		byte[] finalDAM= getmCbcAESCryptogram().getCMAC(masterKey,finalMessage,new byte[16]);
		return getmCbcAESCryptogram().getKeyInfo(finalDAM);
	}

	@Override
	public EV1KeySettings getKeySettings() {
		EV1KeySettings keySettings = null;
		try{
			// Command 0x45 carries no data.
			DESFireCommand cmd = new DESFireCommand((byte)0x45,getCommandCommunicationMode((byte)0x45),getCommandSet());
			DESFireResponse response = new DESFireResponse(getCommandCommunicationMode((byte)0x45),getCommandSet());
			transceive(cmd, response);
			DESFireUtil.invalidResponse(response);
			byte[] responseData = response.getData();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(22,'\0',3254).intern()+mUtility.byteToHexString(responseData));

			// At PICC level only the first response byte is used; inside an application the whole
			// response is parsed. An empty response raises the index error mapped below.
			if(mSelectedApplication == 0x000000){
				keySettings = new EV3PICCKeySettings(responseData[0]);
			}else{
				keySettings = EV3ApplicationKeySettings.createEV3ApplicationKeySettings(responseData);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19,'\0',593).intern());
		}
		return keySettings;
	}

	@Override
	public void writeData(int fileId, int offset, byte[] data){
		AnalyticsTracker.getInstance().sendEvent(decodeString(66,'\0',3276).intern());
		// Bit 7 is set before the settings lookup; getDESFireEV3FileSettings sets it again, which
		// has no effect because OR is idempotent.
		if(mSelectedApplication != 0x000000 && iSAI ==  1){
			fileId= (byte) (fileId | 0x80);
		}
		try{
			final DESFireEV3File.EV3FileSettings fileSettings = getDESFireEV3FileSettings(fileId);
			if(fileSettings == null)
				throw new UsageException(decodeString(29,'\u76be',612).intern());
			// Only backup and standard data files can be written through this path.
			if(fileSettings.type != DESFireEV3File.EV3FileType.DataBackup
					&& fileSettings.type != DESFireEV3File.EV3FileType.DataStandard)
				throw new UsageException(decodeString(42,'\u80c9',641).intern());
			// Calls the inherited four-argument writeData with the number already adjusted, not
			// this class's override.
			super.writeData(fileId, offset, data, getCorrectCommunicationSettingsApplied(fileSettings, (byte)0x3D));
		}catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19,'\0',593).intern());
		}
	}

	@Override
	public void writeData(int fileId, int offset, byte[] data, IDESFireEV1.CommunicationType commMode) {
		AnalyticsTracker.getInstance().sendEvent(decodeString(66,'\0',3276).intern());
		// At PICC level the number is passed through unchanged, and the method returns right away.
		if(mSelectedApplication == 0x000000){
			super.writeData(fileId, offset, data, commMode);
			return;
		}
		if(iSAI ==  1){
			fileId= (byte) (fileId | 0x80);
		}
		super.writeData(fileId, offset, data, commMode);
	}

	@Override
	public byte[] readData(int fileId, int offset, int noOfBytes){
		AnalyticsTracker.getInstance().sendEvent(decodeString(65,'\u9259',3342).intern());
		if(mSelectedApplication != 0x000000 && iSAI ==  1){
			fileId= (byte) (fileId | 0x80);
		}
		try{
			final DESFireEV3File.EV3FileSettings fileSettings = getDESFireEV3FileSettings(fileId);
			if(fileSettings == null)
				throw new UsageException(decodeString(29,'\u76be',612).intern());
			// Transaction MAC files are readable here in addition to the two data file types.
			if(!(fileSettings.type == DESFireEV3File.EV3FileType.DataBackup || fileSettings.type == DESFireEV3File.EV3FileType.DataStandard || fileSettings.type == DESFireEV3File.EV3FileType.TransactionMac ))
				throw new UsageException(decodeString(24,'\u32e7',3407).intern());
			IDESFireEV1.CommunicationType secureType = getCorrectCommunicationSettingsApplied(fileSettings, (byte)0xBD);

			// Transaction MAC files go through this class's five-argument readData with a file
			// size of 0; data files pass their own fileSize to super.
			if(fileSettings.type == DESFireEV3File.EV3FileType.TransactionMac){
				return readData(fileId,offset,noOfBytes,secureType,0);
			}
			// data files pass their file size
			DESFireEV3File.EV3DataFileSettings settings = (DESFireEV3File.EV3DataFileSettings)fileSettings;
			return super.readData(fileId,offset,noOfBytes,secureType,settings.fileSize);
		}catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19,'\0',593).intern());
		}
	}

	@Override
	public byte[] readData(int fileId, int offset, int noOfBytes, IDESFireEV1.CommunicationType commMode, int fileSize) {
		AnalyticsTracker.getInstance().sendEvent(decodeString(65,'\u9259',3342).intern());
		// At PICC level the number is passed through unchanged; inside an application, bit 7 is
		// added when iSAI is 1.
		if(mSelectedApplication == 0x000000){
			return super.readData(fileId, offset, noOfBytes, commMode, fileSize);
		}
		if(iSAI ==  1){
			fileId = (byte) (fileId | 0x80);
		}
		return super.readData(fileId, offset, noOfBytes, commMode, fileSize);
	}

	@Override
	public boolean verifySecureDynamicMessagingMacWithAESMode(byte[] piccEncData, byte[] np, byte[] sdmRequiredECCSignature,byte[] ecPublicKey, byte[] eSign){
		final String TAG = decodeString(10,'\ua76e',188).intern();
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,decodeString(27,'\0',3431).intern());
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,decodeString(14,'\0',3458).intern()+CustomModules.getUtility().byteToHexString(piccEncData));
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,decodeString(6,'\0',3472).intern()+CustomModules.getUtility().byteToHexString(np));
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,decodeString(10,'\uaece',3478).intern()+CustomModules.getUtility().byteToHexString(sdmRequiredECCSignature));
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,decodeString(20,'\u50cd',3488).intern()+CustomModules.getUtility().byteToHexString(eSign));
		// Only piccEncData, ecPublicKey and eSign are validated, and only after the logging above;
		// np and sdmRequiredECCSignature reach SUNMessageUtility as given.
		ParameterValidator.validateNullOrEmpty(piccEncData);
		ParameterValidator.validateNotNull(ecPublicKey);

		ParameterValidator.validateNullOrEmpty(eSign);
		// The verdict comes entirely from SUNMessageUtility and is returned after being logged.
		boolean isDataGenuine = SUNMessageUtility.verifySecureDynamicMessagingMacAESMode(modulesObj ,piccEncData,np,sdmRequiredECCSignature,ecPublicKey,eSign);
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,decodeString(34,'\0',3508).intern()+isDataGenuine);

		return isDataGenuine;
	}

	@Override
	public byte[] generateMISmartAppMAC(byte[] aid,EV3ApplicationKeySettings appKeySettings,MISmartApplicationSettings misAppSettings, byte[] KUCData, IKeyData currentMK, KeyType currentMKType, byte[] contactlessSlot, byte[] contactSlot){
		// This overload also validates the contactless and contact slots, together with the AID,
		// key settings and KUCData.
		ParameterValidator.validateGenerateMISmartAppMACWithISO(aid,appKeySettings,KUCData,contactlessSlot,contactSlot);
		// MAC input: 0xC9, AID, slot number, slot version, quota, key settings, contactless slot,
		// contact slot, KUCData; the helper computes the MAC under currentMK.
		byte[] cmdBuff = mUtility.append((byte)0xC9, new byte[][]{aid,misAppSettings.getDamSlotNo(),new byte[]{misAppSettings.getDamSlotVersion()},misAppSettings.getQuotaLimit(),appKeySettings.toByteArray(),
				contactlessSlot,contactSlot, KUCData});

		byte[] cmac = generateMISmartAppMACHelper(cmdBuff, currentMK, currentMKType);
		return cmac;
	}

	@Override
	public byte[] generateMISmartAppMAC(byte[] aid,EV3ApplicationKeySettings appKeySettings,MISmartApplicationSettings misAppSettings, byte[] KUCData, IKeyData currentMK, KeyType currentMKType){
		ParameterValidator.validateGenerateMISmartAppMAC(aid,KUCData);
		// Same layout as the slot-aware overload, minus the two slots.
		byte[] cmdBuff = mUtility.append((byte)0xC9, new byte[][]{aid,misAppSettings.getDamSlotNo(),new byte[]{misAppSettings.getDamSlotVersion()},misAppSettings.getQuotaLimit(),appKeySettings.toByteArray(),
				KUCData});
		byte[] cmac = generateMISmartAppMACHelper(cmdBuff, currentMK, currentMKType);
		return cmac ;
	}

	@Override
	public void proximityCheckEV3(IKeyData masterKeyData, int expectedSendingNumberOfChunks) {
		// The key, chunk count and authentication state are validated before anything is sent.
		ParameterValidator.validateProximityCheckParam(masterKeyData,expectedSendingNumberOfChunks,mIsAuthenticated,mCurrentAuth);
		// The order is required: prepare stores the option block and an optional PPS1 or bit-rate
		// byte, the chunk exchange fills chalRespBuffer, and verifyPC MACs both.
		prepareProximityCheck();
		proximityCheck(expectedSendingNumberOfChunks);
		verifyPC(masterKeyData);
	}

	// Sends 0xF0 and records the response's option block, plus an optional extra byte, for
	// verifyPC.
	private void prepareProximityCheck() {
		DESFireCommand cmd = new DESFireCommand((byte)0xF0 ,IDESFireEV1.CommunicationType.Plain,mCmdSet);
		DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain,mCmdSet);
		transceive(cmd,response);
		invalidPCResponse(response.getData(), (byte)0xF0, response.mSW1, response.mSW2);
		byte[] proximityCheckData = response.getData();
		// Native responses carry one leading byte before the option block, so every offset is one
		// higher than for ISO.
		switch (mCmdSet) {
		case Native :
			optionAndPubRespTime = Arrays.copyOfRange(proximityCheckData, 1, 4);
			// Option byte 0x01 with an extra byte stores it as pps1, 0x02 stores it as actBitRate,
			// and any other option stores neither.
			if(proximityCheckData.length >4 && optionAndPubRespTime[0] == 0x01){
				pps1 = proximityCheckData[4] ;
				isPPS1Present = true;
			}else if(proximityCheckData.length >4 && optionAndPubRespTime[0] == 0x02){
				actBitRate = proximityCheckData[4];
				isActBitRatePresent = true ;
			}
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(40,'\uadf2',3542).intern());
			break;
		case ISO :
			optionAndPubRespTime = Arrays.copyOfRange(proximityCheckData, 0, 3);
			if(proximityCheckData.length >3 && optionAndPubRespTime[0] == 0x01){
				pps1 = proximityCheckData[3] ;
				isPPS1Present = true;
			}else if(proximityCheckData.length >3 && optionAndPubRespTime[0] == 0x02){
				actBitRate = proximityCheckData[3];
				isActBitRatePresent = true ;
			}
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(40,'\uadf2',3542).intern());
			break;
		default :
			break;
		}
	}

	// Splits 8 random bytes over expSendNoOfChunks commands 0xF2, each with a length byte and its
	// slice. chalRespBuffer collects, per chunk, the response slice followed by the bytes sent.
	private void proximityCheck(int expSendNoOfChunks) {
		byte[] randomSource = mCrypto.generateRandom(8);

		// Each non-final chunk carries 8 / n bytes and the last carries the rest; for example, n =
		// 3 gives 2, 2 and 4 bytes.
		int index  = 8/expSendNoOfChunks;
		byte[] pcCapPayload = null;
		byte[] pcCapResponse = null;
		// Reset so data from an earlier check is not MACed again.
		chalRespBuffer = null;

		for(int chunkCount = 1 ; chunkCount <= expSendNoOfChunks ; chunkCount++){
			if (chunkCount == expSendNoOfChunks ){		// last chunk carries the remaining random bytes
				// The final length byte equals the number of bytes left, so uneven splits are
				// covered.
				pcCapPayload = mUtility.append(new byte[][]{mUtility.intToBytes(randomSource.length, 1)});
				pcCapPayload = mUtility.append(new byte[][]{pcCapPayload,randomSource});
				DESFireCommand prepareCmd = new DESFireCommand((byte)0xF2, null, pcCapPayload,IDESFireEV1.CommunicationType.Plain,mCmdSet);
				DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain,mCmdSet);
				transceive(prepareCmd,response);
				invalidPCResponse(response.getData(), (byte)0xF2, response.mSW1, response.mSW2);
				// Only as many response bytes as were sent are kept.
				pcCapResponse = Arrays.copyOfRange(response.getData(), 0, randomSource.length);
				chalRespBuffer	= mUtility.append(new byte[][]{chalRespBuffer,pcCapResponse});
				chalRespBuffer	= mUtility.append(new byte[][]{chalRespBuffer,randomSource});
				break ;
			}
			pcCapPayload = mUtility.append(new byte[][]{mUtility.intToBytes(index, 1)});
			pcCapPayload = mUtility.append(new byte[][]{pcCapPayload,Arrays.copyOfRange(randomSource, 0, index)});
			DESFireCommand cmd = new DESFireCommand((byte)0xF2, null, pcCapPayload,IDESFireEV1.CommunicationType.Plain,mCmdSet);
			DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain,mCmdSet);
			transceive(cmd,response);
			pcCapResponse = Arrays.copyOfRange(response.getData(), 0, index);
			chalRespBuffer	= mUtility.append(new byte[][]{chalRespBuffer,pcCapResponse});
			chalRespBuffer	= mUtility.append(new byte[][]{chalRespBuffer,Arrays.copyOfRange(randomSource, 0, index)});
			// In non-final chunks the response is sliced and stored before its status is checked.
			invalidPCResponse(response.getData(), (byte)0xF2, response.mSW1, response.mSW2);
			// Sent bytes are dropped, so the next chunk starts at the next random byte.
			randomSource = Arrays.copyOfRange(randomSource, index, randomSource.length);
		}
	}

	// Builds the MAC to send (prefix 0xFD) and the MAC expected back (prefix 0x90) over the same
	// option block, optional byte and chalRespBuffer. It sends the first and compares the card's
	// reply with the second.
	private void verifyPC(IKeyData masterKeyData) {
		IKeyData bkpKeyData = null;
		// Without a session, masterKeyData temporarily becomes sessionKey so generateCMACAES uses
		// it; the old value is restored after a matching reply.
		if(!mIsAuthenticated){bkpKeyData = sessionKey;sessionKey = masterKeyData;}
		byte[] dxBuffer = mUtility.append((byte)0xFD,new byte[0][]);	// to start with 0xFD we are passing no further byte arrays.
		dxBuffer = mUtility.append(new byte[][]{dxBuffer,optionAndPubRespTime});
		if(isPPS1Present){
			dxBuffer = mUtility.append(dxBuffer,pps1);
		}else if(isActBitRatePresent){
			dxBuffer = mUtility.append(dxBuffer,actBitRate);
		}
		byte[] cMACBuffer = mUtility.append(new byte[][]{dxBuffer,chalRespBuffer});
		byte[] inputBuffer = null;
		// mIV is zeroed before each CMAC, so each MAC starts from a zero IV instead of mIV's
		// previous content.
		mIV  = new byte[16];
		Arrays.fill(mIV, (byte)0x00);
		inputBuffer = super.generateCMACAES(cMACBuffer);
		for(int index = 1, sIndex =0 ; index < 16 ; index+=2, sIndex++){		// truncated value should be used.
			inputBuffer[sIndex] = inputBuffer[index];
		}
		// The odd-indexed bytes 1, 3, ..., 15 were moved to positions 0..7; keeping the first 8
		// gives c1 c3 c5 c7 c9 c11 c13 c15.
		inputBuffer = Arrays.copyOfRange(inputBuffer, 0, 8);

		//now calculating the valid PC item for comparison.
		byte[] sxBuffer = mUtility.append((byte)0x90,new byte[0][]);	// to start with 0x90 we are passing no further byte arrays.
		// The expected value uses the same inputs as the sent MAC, only with prefix 0x90.
		sxBuffer = mUtility.append(new byte[][]{sxBuffer,optionAndPubRespTime});
		if(isPPS1Present){
			sxBuffer = mUtility.append(sxBuffer,pps1);
			// The flags are cleared while the expected value is built, before the reply is even
			// checked.
			isPPS1Present = false;
		}else if(isActBitRatePresent){
			sxBuffer = mUtility.append(sxBuffer,actBitRate);
			isActBitRatePresent = false;
		}

		cMACBuffer = mUtility.append(new byte[][]{sxBuffer,chalRespBuffer});
		mIV = new byte[16];
		Arrays.fill(mIV, (byte)0x00);
		byte[] compareBuffer = super.generateCMACAES(cMACBuffer);
		for(int index = 1, sIndex =0 ; index < 16 ; index+=2, sIndex++){		// truncated value should be used.
			compareBuffer[sIndex] = compareBuffer[index];
		}
		compareBuffer = Arrays.copyOfRange(compareBuffer, 0, 8);

		DESFireCommand cmd =  new DESFireCommand((byte)0xFD, null, inputBuffer,IDESFireEV1.CommunicationType.Plain,mCmdSet);//For VerifyPC, always use Plain
		DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain,mCmdSet);
		transceive(cmd,response);
		invalidPCResponse(response.getData(), (byte)0xFD, response.mSW1, response.mSW2);

		final byte[] verifyPCResponse = response.getData();
		switch (mCmdSet) {
		case Native :{
			// Native replies have one leading byte, so bytes 1..8 are compared with the expected
			// MAC.
			byte[] responseVerification = Arrays.copyOfRange(verifyPCResponse, 1, 9);//compare with only 8 bytes.
			if(!Arrays.equals(compareBuffer, responseVerification))
				throw new PICCException(decodeString(24,'\ub44b',3582).intern());
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(32,'\u7d4f',3606).intern());
			// A matching reply puts back the session key saved before verification.
			if(bkpKeyData != null)
				sessionKey = bkpKeyData;
			break;
		}
		case ISO :{
			// ISO replies start with the MAC itself, so bytes 0..7 are compared.
			byte[] responseVerification = Arrays.copyOfRange(verifyPCResponse, 0, 8);//compare with only 8 bytes.
			if(!Arrays.equals(compareBuffer, responseVerification))
				throw new PICCException(decodeString(24,'\ub44b',3582).intern());
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10,'\ua76e',188).intern(),decodeString(32,'\u7d4f',3606).intern());
			if(bkpKeyData != null)
				sessionKey = bkpKeyData;
		}
		default:
			break;
		}
	}

	// Throws PICCException for known error codes of the proximity commands 0xF0, 0xF2 and 0xFD;
	// codes it does not recognise pass silently.
	private void invalidPCResponse(byte[] proximityCheckData, byte command, byte sw1, byte sw2) {
		// A missing response is treated as a length error, not a status error.
		if(proximityCheckData == null) throw new InvalidResponseLengthException(decodeString(26,'\ub9e2',3638).intern());
		switch (mCmdSet) {
		case Native :{
			//1. check the response status byte
			byte status = proximityCheckData[1];
			// For Native, the status is byte 1 of the data, and 0x90 returns immediately.
			if(status == (byte)0X90)
				return;
			if(command == (byte)0xF0){
				if(status == 0X0B)
					throw new PICCException(decodeString(76,'\0',3664).intern());
				if(status == 0X0C)
					throw new PICCException(decodeString(36,'\u1a62',3740).intern());
			}else if(command == (byte)0xFD){
				if(status == 0X0B)
					throw new PICCException(decodeString(18,'\u975b',3776).intern());
				if(status == 0X0C)
					throw new PICCException(decodeString(36,'\0',3947).intern());
				if(status == (byte)0xCA)
					throw new PICCException(decodeString(49,'\u8e28',3898).intern());
			}else if(command == (byte)0xF2){
				// For 0xF2, an 8-byte response skips the status mapping.
				if(proximityCheckData.length != 8){
					if(status == 0X0B)
						throw new PICCException(decodeString(18,'\u975b',3776).intern());
					if(status == 0X0C)
						throw new PICCException(decodeString(59,'\0',3794).intern());
					if(status == 0X07)
						throw new PICCException(decodeString(45,'\u57c3',3853).intern());
					if(status == (byte)0xCA)
						throw new PICCException(decodeString(49,'\u8e28',3898).intern());
				}
			}
			// A Native status that matched no case still goes on to the SW1/SW2 check below.
			break;
		}
		// ISO responses are checked through SW1/SW2 only.
		case ISO :
			break;
		default:
			// Other command sets skip every check.
			return;
		}
		//2. check the response status bytes
		if(sw1 == (byte)0X91){
			if(command == (byte)0xF0){
				if(sw2 == 0X0B)
					throw new PICCException(decodeString(76,'\0',3664).intern());
				if(sw2 == 0X0C)
					throw new PICCException(decodeString(36,'\u1a62',3740).intern());
			}else if(command == (byte)0xFD){
				if(sw2 == 0X0B)
					throw new PICCException(decodeString(18,'\u975b',3776).intern());
				if(sw2 == 0X0C)
					throw new PICCException(decodeString(36,'\0',3947).intern());
				if(sw2 == (byte)0xCA)
					throw new PICCException(decodeString(49,'\u8e28',3898).intern());
			}else if(command == (byte)0xF2){
				if(proximityCheckData.length!=8){
					if(sw2 == 0X0B)
						throw new PICCException(decodeString(18,'\u975b',3776).intern());
					if(sw2 == 0X0C)
						throw new PICCException(decodeString(59,'\0',3794).intern());
					if(sw2 == 0X07)
						throw new PICCException(decodeString(45,'\u57c3',3853).intern());
					if(sw2 == (byte)0xCA)
						throw new PICCException(decodeString(49,'\u8e28',3898).intern());
				}
			}
		}
	}

	@Override
	public void proximityCheck(IKeyData sessionKey, int noOfParts) {
		// Always throws; the proximity check on this card runs through proximityCheckEV3.
		throw new UsageException(decodeString(69,'\u2581',3983).intern());
	}

	// Returns l characters from decodeTable, starting at index o. Each is XORed with its position
	// times xorKey and with ch, then cut to its low 16 bits by the char cast.
	private static String decodeString(final int l, final char ch, final int o) {
		char decodeBuff[] = new char[l];
		for(int b =0; b < l; b++){
			decodeBuff[b] = (char) (decodeTable[o+b]^b*xorKey^ch);
		}
		return new String(decodeBuff);
	}

	// The unchecked generic cast lets a checked Throwable be thrown without a throws clause. It
	// never returns, and callers write "throw sneakyThrow(t)" so the compiler sees a throw.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)
		throws T {
		throw (T) t;
	}
	}
