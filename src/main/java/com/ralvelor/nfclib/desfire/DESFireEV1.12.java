package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.ndef.INdefMessage;
import java.util.Arrays;

class DESFireEV1 implements IDESFireEV1 {

	private static int flowCounter;

	private static int apduExchange = 1;

	private static char[] getReader;

	int maxAPDULength=60;

	private ProtocolDetails protdetObj = null;

	CardType mType = CardType.UnknownCard;
	protected boolean mIsT4T = false;

	/**
	 * Represents the Selected AID.
	 */
	int mSelectedApplication=-1;

	boolean mIsAuthenticated=false;

	final CustomModules modulesObj;

	final IUtility mUtility;

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.desfire.IDESFireEV1#formatT4T(int, com.ralvelor.nfclib.interfaces.IKeyData, byte[])
	 */
	@Override
	public void formatT4T(int ndefFileSize, IKeyData kd, byte[] secureMessagingKey) {

		byte[] capabilityFile;
		byte[] nullNDEFFile;

		// 2. Format  Capability file
		int maxNdefFileSize;

		try {
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(38, '\0', 9044).intern()+ndefFileSize);

			// A card already formatted as T4T is left untouched and nothing is created.
			if (isT4T()) {
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(31, '\0', 9082).intern());
				return;
			}

			//<----------------------------------Create NDEF App on card-------------------------------------------------------------------------------------------

			selectApplication(0);
			authenticateHelper(0, AuthType.Native, KeyType.TWO_KEY_THREEDES, kd);

			int appid = getUniqueAppIdForNdefAppUse();

			EV1ApplicationKeySettings.Builder builder = new EV1ApplicationKeySettings.Builder();
			builder.setAuthenticationRequiredForDirectoryConfigurationData(true);
			builder.setAuthenticationRequiredForFileManagement(true);
			builder.setIsoFileIdentifierPresent(true);    //is iso file ID present
			builder.setMaxNumberOfApplicationKeys(2);
			builder.setKeyTypeOfApplicationKeys(KeyType.TWO_KEY_THREEDES);    //2 key 3DES
			EV1ApplicationKeySettings appSettings = builder.build();

			createApplication(mUtility.intToBytes(appid,3), appSettings,
					mUtility.reverseBytes(DESFireConstants.NDEF_APP_FID), DESFireConstants.NDEF_APP_DFNAME);

			selectApplication(appid);
			IKeyData kdNew = getmECBdesCipher().getKeyInfo(DESFireKeyUtils.KEY_3DES_DEFAULT_24);
			// The new application's key 0 starts as the default 3DES key, so it is used for the
			// first authentication.
			authenticate(0, AuthType.Native, KeyType.TWO_KEY_THREEDES, kdNew);

			// If a secure messaging key has been provided,
			// Change the default key to the secure messaging key
			if (secureMessagingKey != null) {
				// Key 0 is the key in use. Changing it ends that authentication, so the next line
				// authenticates again with the new key.
				changeKey(0, KeyType.TWO_KEY_THREEDES, DESFireKeyUtils.KEY_3DES_DEFAULT_16, secureMessagingKey, (byte) 0x00);
				IKeyData kd16 = getmECBdesCipher().getKeyInfo(secureMessagingKey);
				authenticate(0, AuthType.Native, KeyType.TWO_KEY_THREEDES, kd16);

				// Unlike the unkeyed branch, the fifth access argument is 0x00 (key 0) rather than
				// 0x0E (free).
				createFile(1, mUtility.reverseBytes(DESFireConstants.NDEF_FID_CC),
						new DESFireFile.StdDataFileSettings(CommunicationType.Plain, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, (byte) 0x00, 15));

				authenticate(0, AuthType.Native, KeyType.TWO_KEY_THREEDES, kd16);

			} else {

				createFile(1, mUtility.reverseBytes(DESFireConstants.NDEF_FID_CC),
						new DESFireFile.StdDataFileSettings(CommunicationType.Plain, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, 15));
			}

			// a negative size means: use the free memory of the card
			if(ndefFileSize < 0) {
				maxNdefFileSize = getFreeMemory();
			} else {

				maxNdefFileSize = ndefFileSize;
			}

			byte[] fSize = mUtility.intToBytes(maxNdefFileSize,2);

			capabilityFile = new byte[] {
					0x00, 0x0F,    // CCLEN
					0x20,    // Mapping version
					0x00, 0x3B,    //MLe

					0x00, 0x34,    //MLc
					//Tlv Fields
					0x04,   //T
					0x06,   //L
					DESFireConstants.NDEF_FID_DATA[0], DESFireConstants.NDEF_FID_DATA[1],   //V
					fSize[1],fSize[0],
					(byte) 0x00,
					(byte) 0x00
			};
			writeDataHelper(1,0,capabilityFile);

			if (secureMessagingKey != null) {
				createFile(2, mUtility.reverseBytes(DESFireConstants.NDEF_FID_DATA),
						new DESFireFile.StdDataFileSettings(CommunicationType.Plain, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, (byte) 0x00, maxNdefFileSize));
			} else {

				createFile(2, mUtility.reverseBytes(DESFireConstants.NDEF_FID_DATA),
						new DESFireFile.StdDataFileSettings(CommunicationType.Plain, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, maxNdefFileSize));
			}

			// NLEN 0x0003 is followed by one empty NDEF record (0xD0 sets MB, ME and SR with TNF
			// empty). This makes the fresh card read as holding an empty message.
			nullNDEFFile = new byte[] {0x00, 0x03, (byte) 0xD0, 0x00, 0x00};
			writeDataHelper(2,0,nullNDEFFile);
			selectApplication(0);
			mIsT4T = true;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(25, '\u8ba1', 9113).intern());

			//----------------------------------------------------------------------------------------------------------------------------------------------------------------->

		} catch (ArrayIndexOutOfBoundsException e) {
			// A response shorter than expected shows up as an index error while parsing. It is
			// reported as a length error instead.
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}

	}

	/**
	 * handleWriteNDEFMessageInNativeMode: switches to the NDEF application
	 * (selectApplication on the PICC level if needed, then on the NDEF application),
	 * authenticates if a key is given, then writes the data to the NDEF file.
	 * 
	 * @param data
	 * @param kd
	 */
	void handleWriteNDEFMessageInNativeMode(byte[] data, IKeyData kd) {
		// shift to NDEF application
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(40, '\0', 9287).intern());
		if (mSelectedApplication != 0) {
			selectApplication(0);    //Goes to select state
		}

		NativeNdefInfo n = getNativeNdefAppInfo();
		selectApplication(n.appId);

		if (kd != null) {
			authenticateHelper(0x00,AuthType.Native, KeyType.TWO_KEY_THREEDES, kd);
		}

		// File 2 is the NDEF data file that formatT4T creates. Writing always starts at offset 0.
		writeDataHelper(2,0, data);

		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(42, '\u0aa5', 9327).intern());
	}



	void handleWriteNDEFMessageInISOWrappedMode(byte data[], IKeyData kd, KeyType keyType) {

		//1. first goto MASTER select state.

		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(44, '\ua901', 9138).intern());
		if (mSelectedApplication != 0) {
			isoSelectMasterFile();
		}

		// 2. Select the NDEF application by its DF name, then its capability container file.
		isoSelectFile(DESFireConstants.NDEF_APP_DFNAME, (byte) 0x04);

		isoSelectFileEFunderDF(mUtility.reverseBytes(DESFireConstants.NDEF_FID_CC));

		//now go to the file containing NDEF - from CC.
		byte[] b=isoReadBinary(9,2);

		//an error condition has occured. simply, cc read has not been done.
		if (b == null) {
			throw new UsageException(decodeString(36, '\udcd9', 9205).intern());
		}
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(23, '\u4099', 9182).intern() + mUtility.byteToHexString(b));


		isoSelectFileEFunderDF(mUtility.reverseBytes(b));


		//----------------------------------------------------------------------------------------------------------if reqd authenticate
		if(kd!=null){
			isoAuthenticateHelper(0x00,keyType, kd);
		}
		//----------------------------------------------------------------------------------------------------------

		// Do update Binary on the retrieved file Id.
		int count=0;
		int datalength=data.length;
		int fragblockSize=55;

		if(datalength>fragblockSize){
			byte[] longRTD=new byte[fragblockSize];

			//data excess..length will have to split up and sent in chunks of fragblockSize.
			while(datalength>fragblockSize){
				datalength=datalength-fragblockSize;

				// Example for 120 bytes: chunks of 55 go to offsets 0 and 55, leaving 10 bytes.
				// For 110 bytes the loop runs once, so the last write is a full 55-byte chunk and
				// never an empty one.
				System.arraycopy(data, count*fragblockSize, longRTD, 0, fragblockSize);
				isoUpdateBinary(null,count*fragblockSize,longRTD);
				count++;
			}
			//All done . last chunk remains after while..
			byte[] finrtd=new byte[datalength];

			System.arraycopy(data, count*fragblockSize, finrtd, 0, datalength);
			// The tail is written at count*55, straight after the last full chunk. Here datalength
			// holds only the remaining byte count.
			isoUpdateBinary(null,count*fragblockSize,finrtd);

		}else{
			//One go. No problems.
			isoUpdateBinary(null, 0, data);
		}


		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(46, '\0', 9241).intern());

	}

	/**
	 * Write NDEF to the card
	 *
	 * @param msg
	 *            The NDEF message to be written to the card
	 */
	void writeNDEFMessage(INdefMessage msg,
						  IKeyData kd, KeyType keyType) {
		if (msg == null)
			throw new UsageException(decodeString(32, '\0', 9369).intern());

		// Works only on T4T formatted cards; check the card if this is not known yet.
		if (!mIsT4T) {

			// The call is made for its side effect on mIsT4T. Its return value is not used.
			isT4T();

			if (!mIsT4T) {
				throw new UsageException(decodeString(24, '\0', 9401).intern());
			}
		}

		byte[] data = msg.toByteArray();
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(14, '\0', 9425).intern() + mUtility.byteToHexString(data));
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(35, '\0', 9439).intern() + mUtility.byteToHexString(data));

		// This is the two-byte big-endian NLEN prefix, kept only to the low 16 bits. For example,
		// 300 bytes gives 0x01, 0x2C.
		final byte NLEN[] = {(byte) (data.length >> 8), (byte) data.length};
		data = mUtility.append(new byte[][]{NLEN, data});

		if (getCommandSet() == CommandSet.ISO) {
			handleWriteNDEFMessageInISOWrappedMode(data, kd, keyType);
		} else {
			handleWriteNDEFMessageInNativeMode(data, kd);
		}

		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(32, '\ue859', 9474).intern());
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.desfire.IDESFireEV1#writeNDEF(com.ralvelor.nfclib.ndef.INdefMessage)
	 */
	@Override
	public void writeNDEF(INdefMessage msg) {

		if (mType == CardType.DESFireEV1)
		{
			AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\ud1cd', 9506).intern());
		}
		else if (mType == CardType.DESFireEV2)
		{
			AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\u8ef3', 9572).intern());
		}

		// This always authenticates with the 24-byte default 3DES key data.
		IKeyData kd = getmECBdesCipher().getKeyInfo(DESFireKeyUtils.KEY_3DES_DEFAULT_24);
		writeNDEFMessage(msg, kd, KeyType.TWO_KEY_THREEDES);
	};

	@Override
	public byte[] getUID()
	{
		// The protocol details are fetched once and cached. If the reader returns null, the fetch
		// is retried on the next call and the UID is null.
		if (protdetObj == null ) {

			protdetObj = getReader().getProtocolDetails();
		}
		return (protdetObj == null) ? null : protdetObj.uid;

	}

	@Override
	public byte[] getManufacturerUID()
	{
		return getCardUIDImpl();
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.desfire.IDESFireEV1#isNXP()
	 */
	@Override
	public boolean isNXP() {
		if (protdetObj == null) {
			protdetObj = getReader().getProtocolDetails();
		}

		// A first UID byte of 0x04 is the ISO/IEC 7816-6 manufacturer code registered to NXP. This
		// path has no null check on protdetObj.
		return(protdetObj.uid[0]==(byte)0x04)?true:false;
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.desfire.IDESFireEV1#setConfigurationByte(com.ralvelor.nfclib.desfire.EV1PICCConfigurationSettings)
	 */
	@Override
	public void setConfigurationByte(EV1PICCConfigurationSettings settings) {
		try {
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(33, '\0', 9638).intern()
					+ CustomModules.getUtility().dumpBytes(settings.toByteArray()));
			// Authentication is required, but it is checked only after the settings have been
			// logged.
			if(!mIsAuthenticated)
				throw new UsageException(decodeString(48, '\0', 9671).intern());

			DESFireCommand command = null;
			byte[] configData = settings.toByteArray();
			configData=addDelegatedApplicationMacForDesFireEV2(settings, configData);
			// Check if reserved Bytes has to be updated
			if ((configData[0] & 0xFF) == 0x02) {
				command = new DESFireCommand((byte) 0x5C, new byte[] { configData[0] }, Arrays
						.copyOfRange(configData, 1, configData.length), CommunicationType.Enciphered, getCommandSet());
				// Update the Reserved Bytes
				command.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
			} else {
				command = new DESFireCommand((byte) 0x5C, new byte[] { configData[0] }, Arrays
						.copyOfRange(configData, 1, configData.length), CommunicationType.Enciphered, getCommandSet());
			}

			DESFireResponse result = new DESFireResponse(CommunicationType.MACed, getCommandSet());
			transceive(command, result);
			result.invalidResponse();


			if (settings instanceof EV2PICCConfigurationSettings && (settings.userDefinedATS != null)) {

				// When EV2 settings carry a user ATS whose second byte is 0x77, the APDU limit is
				// raised from 60 to 124.
				if(settings.userDefinedATS[1]==(byte)0x77)
				maxAPDULength=124;
			}
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(36, '\0', 9719).intern());
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	/**
	 * At this level the data is returned unchanged.
	 */
	byte[] addDelegatedApplicationMacForDesFireEV2(EV1PICCConfigurationSettings settings,
												   byte[] configData) {
		return configData;
	}
}
