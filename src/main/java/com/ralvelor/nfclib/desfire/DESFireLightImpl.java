/*
 * Runs the card operations of a DESFire Light style card through a command controller. Almost
 * every public method logs its arguments, checks them with ParameterValidator, builds one command
 * object, runs it through the shared MIFAREPrimeCommandController.INS and logs the outcome.
 * Overloads form chains: a version taking only a file number reads the file settings from the
 * card, and each level passes communication mode and access bytes down to the version that builds
 * the command. The NDEF methods combine ISO select, read-binary and update-binary calls on the
 * application and files named by the NDEF_* constants. Log text is decoded at run time from a
 * static character pool filled during class initialisation, and static counters stepped modulo 128
 * select between branches by their parity.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;

/**
 * Each instance keeps the modules it was built with. The counters, the string pool and the
 * controller and handler singletons are static or process-wide, so all instances share them, and
 * the most recently constructed instance sets the logger and transceiver those singletons hold.
 */
class DESFireLightImpl implements IDESFireLight{
	// counters that drive the branch flow of the class
	private static int flowCounter;
	private static int flowIndex;
	private static long encodingSeed;
	private static final byte NXP_VENDOR_ID = 4;
	/**
	 * Taken from the static CustomModules.getUtility() rather than from the constructor argument.
	 * The NDEF methods use this field, while most logging calls fetch the same accessor again on
	 * each call.
	 */
	private final IUtility mUtility;
	// table used when decoding the class's strings
	private static char[] encodedChars;
	private static final String mPublicKey = "040E98E117AAA36457F43173DC920A8757267F44CE4EC5ADD3C54075571AEBBF7B942A9774A1D94AD02572427E5AE0A2DD36591B1FB34FCF3D";
	ICryptoGram mECBdesCipher;
	/**
	 * Source of the logger, the transceiver and the crypto provider used by doOriginalityCheck; it
	 * is also handed to the secure-messaging initializers, to MFPGetUID and to the helper.
	 */
	private final CustomModules customModules;
	/**
	 * Sixteen-byte key that format() wraps in a SecretKeySpec for its two key-0 authentications.
	 */
	private final byte[] KEY_AES128_DEFAULT = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	/**
	 * Captured once in the constructor. logDebug, logInfo, logError and logWarning write through
	 * it, while readSignature, getCardUID and the NDEF methods call customModules.getLogger() on
	 * each use.
	 */
	private final ILogger mLogger;
	private static final String TAG = "DESFireLightImpl";
	//Total user memory
	private static final int TOTAL_USER_MEMORY = 640;
	/**
	 * DF name that format() selects to reach the application before renaming it to
	 * NDEF_APP_DFNAME.
	 */
	private static final byte[] DEFAULT_DF_NAME_DFL_APP;

	/**
	 * DF name that format() gives the application and that isT4T, handleWriteNDEFMessage and
	 * readNDEF select before they touch the NDEF files.
	 */
	private static final byte[] NDEF_APP_DFNAME;
	/**
	 * ISO identifier that format() gives the application. Like the two file identifiers below, it
	 * passes through reverseBytes before it reaches a select command.
	 */
	private static final byte[] NDEF_APP_ID;
	/**
	 * Identifier of the capability-container file that isT4T reads and format() writes; format()
	 * assigns it to file number 31.
	 */
	private static final byte[] NDEF_CC_FID;
	/**
	 * Identifier of the file holding the length-prefixed NDEF message. format() assigns it to file
	 * number 4 and writes its two bytes into the capability container at offsets 9 and 10.
	 */
	private static final byte[] NDEF_DATA_FID;

	/**
	 * Decodes raw get-file-settings responses into FileSettings objects and carries out the reads
	 * for the readData overloads.
	 */
	private final DESFireLightHelper mDESFireLightHelper;

	static {
		flowIndex = 1;
		// Fills stringPool and stringKey, which every decodeString and decryptString call reads,
		// so the pool is ready before any instance method builds a log line. If it throws, class
		// initialisation fails and the class cannot be used afterwards.
		apduExchange();
		DEFAULT_DF_NAME_DFL_APP = new byte[] { (byte) 0xA0, 0x00, 0x00, 0x03, (byte) 0x96, 0x56, 0x43, 0x41,
				0x03, (byte) 0xF0, 0x15, 0x40, 0x00, 0x00, 0x00, 0x0B };
		NDEF_APP_DFNAME = new byte[] { (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01 };
		NDEF_APP_ID = new byte[] { (byte) 0xE1, 0x10 };
		NDEF_CC_FID = new byte[] { (byte) 0xE1, 0x03 };
		NDEF_DATA_FID = new byte[] { (byte) 0xE1, 0x04 };
		int i = flowCounter + 87;
		flowIndex = i % 128;
		int i1 = i % 2;
	}

	/**
	 * Resets the authentication state and secure-session data held by the
	 * MFPSecureMessagingManager singleton, so a new instance starts unauthenticated. It also
	 * points the shared DESFireLightContext logger and ChainingAwareMIFAREAPDUHandler.INS at this
	 * instance's logger and transceiver.
	 */
	DESFireLightImpl(CustomModules customModules){
		this.customModules = customModules;
		mLogger = customModules.getLogger();
		MFPSecureMessagingManager.getIns().resetAuthStateAndClearSecureSessionData();
		DESFireLightContext.getInstance().setLogger(customModules.getLogger());
		ChainingAwareMIFAREAPDUHandler.INS.setAPDUHandler(customModules.getTransceive());
		mDESFireLightHelper = new DESFireLightHelper(customModules);
		mUtility = CustomModules.getUtility();
	}

	/**
	 * Returns the reader behind the transceiver of customModules; no card command is sent.
	 */
	@Override
	public IReader getReader() {
		// Counter steps such as this one add a constant and store the sum modulo 128 in a static
		// field. Only the parity of the sum is read. Example: flowIndex 120 plus 9 gives 129,
		// which stores 1 and is odd.
		int i = flowIndex + 9;
		flowCounter = i % 128;
		int i1 = i % 2;
		IReader reader = customModules.getTransceive().getReader();
		int i2 = flowCounter + 15;
		flowIndex = i2 % 128;
		if ((i2 % 2 == 0 ? 28 : 22) != 22) {
			try {
				((DESFireLightImpl) null).parentHashCode();
				return reader;
			} catch (Throwable e) {
				throw e;
			}
		}
		return reader;
	}

	/**
	 * The validator checks the key number, the key data and the PCD capabilities.
	 * AESSecureMessagingTypeInitializer then runs the first authentication with these values.
	 */
	@Override
	public void authenticateEV2First(int KeyNo, IKeyData keyData, byte[] pdCap2) {
		// pdCap2 is logged in hex and the key data through its own toString; the key number is
		// logged as the int the caller passed.
		logDebug(decryptString(57, '\uccd4', 0).intern() + KeyNo + decryptString(11, '\0', 57).intern() + keyData + decryptString(20, '\0', 68).intern() + CustomModules.getUtility().byteToHexString(pdCap2));
		ParameterValidator.validateAuthenticateEV2FirstParams(KeyNo, keyData, pdCap2);
		// The int key number is narrowed to a byte only here, after validation. pdCap2 goes to the
		// initializer unchanged, and format() passes null for it.
		new AESSecureMessagingTypeInitializer(this.customModules).initialize((byte) KeyNo, pdCap2, keyData);
		logDebug(decryptString(37, '\ufecf', 88).intern());
		int i1 = flowCounter + 13;
		flowIndex = i1 % 128;
		if ((i1 % 2 == 0 ? 62 : 65) != 65) {
			try {
				((DESFireLightImpl) null).parentHashCode();
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	/**
	 * Uses the same initializer as authenticateEV2First, with setNonFirstAuthentication(true) and
	 * null in place of PCD capabilities, so the validator does not see a capabilities argument.
	 */
	@Override
	public void authenticateEV2NonFirst(int KeyNo, IKeyData keyData) {
		logDebug(decryptString(60, '\ud662', 125).intern() + KeyNo + decryptString(11, '\0', 57).intern() + keyData);
		ParameterValidator.validateAuthenticateEV2NonFirst(KeyNo, keyData);
		new AESSecureMessagingTypeInitializer(this.customModules).setNonFirstAuthentication(true).initialize((byte) KeyNo, null, keyData);
		logDebug(decryptString(40, '\ua530', 185).intern());
		int i1 = flowCounter + 41;
		flowIndex = i1 % 128;
		if ((i1 % 2 != 0 ? 1 : 0) != 0) {
			return;
		}
		try {
			((DESFireLightImpl) null).parentHashCode();
			return;
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * LRP counterpart of authenticateEV2First. The key arrives as raw bytes instead of IKeyData
	 * and goes to LRPSecureMessagingTypeInitializer.
	 */
	@Override
	public void authenticateLRPFirst(int keyNo, byte[] key, byte[] pdCap2){
		// The key appears as four asterisks in the log line, while the key number and pdCap2 are
		// written in full.
		logDebug(decryptString(57, '\0', 225).intern() + keyNo + decryptString(7, '\ude44', 282).intern() + "****" + decryptString(20, '\0', 68).intern() + CustomModules.getUtility().byteToHexString(pdCap2));
		ParameterValidator.validateAuthenticateLRPFirstParams(keyNo, key, pdCap2);
		new LRPSecureMessagingTypeInitializer(this.customModules).initialize((byte) keyNo, pdCap2, key);
		logDebug(decryptString(37, '\udd51', 289).intern());
		int i1 = flowIndex + 35;
		flowCounter = i1 % 128;
		int i2 = i1 % 2;
	}

	/**
	 * Validated like the first LRP variant but without pdCap2, then initialised with
	 * setNonFirstAuthentication(true) and null capabilities.
	 */
	@Override
	public void authenticateLRPNonFirst(int keyNo, byte[] key){
		logDebug(decryptString(60, '\u6a72', 326).intern() + keyNo + decryptString(7, '\ude44', 282).intern() + "****");
		ParameterValidator.validateAuthenticateLRPNonFirstParams(keyNo, key);
		new LRPSecureMessagingTypeInitializer(this.customModules).setNonFirstAuthentication(true).initialize((byte) keyNo, null, key);
		logDebug(decryptString(40, '\0', 386).intern());
		int i1 = flowIndex + 79;
		flowCounter = i1 % 128;
		int i2 = i1 % 2;
	}

	/**
	 * Sends the get-version command and returns the raw response bytes. getDeliveryType reads byte
	 * 2, isNXP reads byte 0, and readSignature and doOriginalityCheck use bytes 14 to 20.
	 */
	@Override
	public byte[] getVersion() {
		logDebug(decryptString(21, '\0', 426).intern());
		byte result[] = (byte[])MIFAREPrimeCommandController.INS.executeCommand(new MFPGetVersionCommand());
		logDebug(decryptString(37, '\u0465', 447).intern() + CustomModules.getUtility().byteToHexString(result));
		int i = flowCounter + 29;
		flowIndex = i % 128;
		if ((i % 2 == 0 ? 1 : 0) != 1) {
			return result;
		}
		try {
			((DESFireLightImpl) null).parentHashCode();
			return result;
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * MFPSetConfigDataHelper builds an array whose first byte is the configuration option and
	 * whose remaining bytes, if any, are the data sent with it. The other set-configuration
	 * methods below split their arrays the same way.
	 */
	@Override
	public void setPICCConfiguration(boolean enableRandomID, MFPCard.RandomIDType randomIDType){
		logDebug(decryptString(50, '\0', 484).intern() + enableRandomID + decryptString(16, '\uc068', 534).intern() + randomIDType + decryptString(1, '\0', 550).intern());
		// Only a null random-ID type is rejected here; enableRandomID is passed to the helper as
		// given.
		ParameterValidator.validateRandomIDTypeForNull(randomIDType);
		byte[] tmpSetConfigData = MFPSetConfigDataHelper.generatePICCConfiguration(enableRandomID, randomIDType);
		logDebug(decryptString(35, '\ud5f5', 551).intern() + CustomModules.getUtility().byteToHexString(tmpSetConfigData));
		ParameterValidator.validateSetConfigDataGeneration(tmpSetConfigData, decryptString(25, '\0', 586).intern());
		// Example: a generated array {0x05, 0x01, 0x02} gives configByte 0x05 and data {0x01,
		// 0x02}, while a one-byte array {0x05} sends the option with null data.
		byte configByte = tmpSetConfigData[0];
		byte[] previousConfigData;
		if (tmpSetConfigData.length <= 1) {
			previousConfigData = null;
		} else {
			int i = flowCounter + 117;
			flowIndex = i % 128;
			int i1 = i % 2;
			previousConfigData = Arrays.copyOfRange(tmpSetConfigData, 1,
					tmpSetConfigData.length);
			int i2 = flowCounter + 55;
			flowIndex = i2 % 128;
			int i3 = i2 % 2;
		}
		MIFAREPrimeCommandController.INS
				.executeCommand(new MFPSetConfigurationCommand(configByte, previousConfigData));
		logDebug(decryptString(34, '\u78ac', 611).intern());
		int i = flowIndex + 73;
		flowCounter = i % 128;
		int i1 = i % 2;
	}

	/**
	 * A null or empty ATS and one the ATS validator rejects stop the call before the single
	 * set-user-ATS command is built.
	 */
	@Override
	public void setUserATS(byte[] ats){
		logDebug(decryptString(20, '\u8ce1', 645).intern());
		logDebug(decryptString(39, '\u589a', 665).intern() + CustomModules.getUtility().byteToHexString(ats));
		ParameterValidator.validateNullOrEmpty(ats);
		ParameterValidator.validateforvalidATS(ats);
		MIFAREPrimeCommandController.INS.executeCommand(new MFPSetUserATSCommand(ats));
		int i = flowIndex + 107;
		flowCounter = i % 128;
		int i1 = i % 2;
	}

	/**
	 * Sends the user SAK and its copy without checks in this class; each is logged as a one-byte
	 * hex string.
	 */
	@Override
	public void setUserSAK(byte userSAK, byte userSAKcopy){
		logDebug(decryptString(22, '\u6781', 704).intern());
		logDebug(decryptString(31, '\0', 726).intern() + CustomModules.getUtility().byteToHexString(new byte[] {userSAK}) + decryptString(10, '\0', 757).intern() + CustomModules.getUtility().byteToHexString(new byte[] {userSAKcopy}));
		MIFAREPrimeCommandController.INS.executeCommand(new MFPSetUserSAKCommand(userSAK, userSAKcopy));
		int i = flowIndex + 39;
		flowCounter = i % 128;
		if ((i % 2 == 0 ? 1 : 0) != 1) {
			try {
				int length = ((Object[]) null).length;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	/**
	 * Builds the secure-messaging configuration from mandateMAC and sends it with the same split
	 * into option byte and trailing data as setPICCConfiguration.
	 */
	@Override
	public void setSecureMessagingConfig(boolean mandateMAC) {
		logDebug(decryptString(56, '\0', 767).intern() + mandateMAC);
		byte[] tmpSetConfigData = MFPSetConfigDataHelper.generateSecureMessagingConfig(mandateMAC);
		logDebug(decryptString(32, '\uf207', 823).intern() + CustomModules.getUtility().byteToHexString(tmpSetConfigData));
		ParameterValidator.validateSetConfigDataGeneration(tmpSetConfigData, decryptString(25, '\0', 586).intern());
		byte configByte = tmpSetConfigData[0];
		byte[] previousConfigData = null;
		if (tmpSetConfigData.length > 1) {
			int i = flowCounter + 101;
			flowIndex = i % 128;
			if (i % 2 == 0) {}
			previousConfigData = Arrays.copyOfRange(tmpSetConfigData, 1,
					tmpSetConfigData.length);
		}
		MIFAREPrimeCommandController.INS
				.executeCommand(new MFPSetConfigurationCommand(configByte, previousConfigData));
		logDebug(decryptString(38, '\u2744', 855).intern());
		int i = flowIndex + 51;
		flowCounter = i % 128;
		int i1 = i % 2;
	}

	/**
	 * capabilityData must pass the PD-capability length rule before the helper combines it with
	 * the enable flag into configuration bytes.
	 */
	@Override
	public void setCapabilityData(boolean enable, byte[] capabilityData) {
		logDebug(decryptString(44, '\0', 893).intern() + enable + decryptString(12, '\0', 937).intern() + CustomModules.getUtility().byteToHexString(capabilityData));
		ParameterValidator.validatePDCap2DataLength(capabilityData);
		byte[] tmpSetConfigData = MFPSetConfigDataHelper.generateCapabilityDataConfig(enable, capabilityData);
		byte configByte = tmpSetConfigData[0];
		byte[] previousConfigData = null;
		if (tmpSetConfigData.length > 1) {
			int i = flowCounter + 107;
			flowIndex = i % 128;
			previousConfigData = (i % 2 == 0 ? 0 : 1) != 0
					? Arrays.copyOfRange(tmpSetConfigData, 1, tmpSetConfigData.length)
					: Arrays.copyOfRange(tmpSetConfigData, 0, tmpSetConfigData.length);
			int i1 = flowIndex + 73;
			flowCounter = i1 % 128;
			int i2 = i1 % 2;
		}
		MIFAREPrimeCommandController.INS
				.executeCommand(new MFPSetConfigurationCommand(configByte, previousConfigData));
		logDebug(decryptString(30, '\0', 949).intern());
	}

	/**
	 * Gives the application a new DF name and ISO identifier. format() calls it with
	 * NDEF_APP_DFNAME and the reversed NDEF_APP_ID, then selects the application by the new name.
	 */
	@Override
	public void setApplicationDFName(byte[] dfName, byte[] fileId){
		logDebug(decryptString(52, '\u5faa', 979).intern());
		ParameterValidator.validateSetConfigDFNameAndISOFileID(dfName,fileId);
		logDebug(decryptString(29, '\0', 1031).intern() + CustomModules.getUtility().dumpBytes(dfName) + CustomModules.getUtility().dumpBytes(fileId));
		MIFAREPrimeCommandController.INS.executeCommand(new DESFireLightSetDFNameConfigurationCommand(dfName,fileId));
		logDebug(decryptString(28, '\u5624', 1060).intern());
		int i = flowCounter + 9;
		flowIndex = i % 128;
		if ((i % 2 != 0 ? 1 : 0) != 0) {
			return;
		}
		try {
			((DESFireLightImpl) null).parentHashCode();
			return;
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Sets the configuration required for File Renaming
	 *
	 * @param structure structure which contains the information for setting file renaming configuration
	 *
	 */
	@Override
	public void setConfigRenameFile(FileRenamingConfigurationStructure structure) {
		logDebug(decryptString(31, '\u0cb2', 1088).intern());
		ParameterValidator.validateFileRenamingConfigurationStructure(structure);
		// The structure names two files, each with an old number, a new number and a new ISO
		// identifier; format() keeps both numbers and changes only the identifiers.
		byte[] tmpSetConfigData = MFPSetConfigDataHelper.generateSetConfigDataForRenameFile(structure);
		logDebug(decryptString(28, '\0', 1119).intern() + CustomModules.getUtility().byteToHexString(tmpSetConfigData));
		ParameterValidator.validateSetConfigDataGeneration(tmpSetConfigData, decryptString(25, '\0', 586).intern());
		byte configByte = tmpSetConfigData[0];
		byte[] previousConfigData = null;
		if (tmpSetConfigData.length > 1) {
			int i = flowCounter + 111;
			flowIndex = i % 128;
			int i1 = i % 2;
			previousConfigData = Arrays.copyOfRange(tmpSetConfigData, 1,
					tmpSetConfigData.length);
		} else {
			int i = flowIndex + 107;
			flowCounter = i % 128;
			int i1 = i % 2;
		}
		MIFAREPrimeCommandController.INS
				.executeCommand(new MFPSetConfigurationCommand(configByte, previousConfigData));
	}

	/**
	 * sets the Value File configuration
	 *
	 * @param configurationStructure structure which contains the information for setting Value file configuration
	 *
	 */
	@Override
	public void setValueFileConfiguration(ValueFileConfigurationStructure configurationStructure) {
		// The helper encodes the value-file options from the structure into the option byte and
		// its data, which are split and sent as in the other configuration methods.
		byte[] tmpSetConfigData = MFPSetConfigDataHelper.generateSetConfigDataForValueFile(configurationStructure);
		ParameterValidator.validateValueFileConfigurationStructure(configurationStructure);
		logDebug(decryptString(27, '\ub1f8', 1147).intern() + CustomModules.getUtility().byteToHexString(tmpSetConfigData));
		ParameterValidator.validateSetConfigDataGeneration(tmpSetConfigData, decryptString(25, '\0', 586).intern());
		byte configByte = tmpSetConfigData[0];
		byte[] previousConfigData = null;
		if (tmpSetConfigData.length > 1) {
			int i = flowIndex + 49;
			flowCounter = i % 128;
			if (i % 2 != 0) {}
			previousConfigData = Arrays.copyOfRange(tmpSetConfigData, 1,
					tmpSetConfigData.length);
		} else {
			int i = flowIndex + 119;
			flowCounter = i % 128;
			int i1 = i % 2;
		}
		MIFAREPrimeCommandController.INS
				.executeCommand(new MFPSetConfigurationCommand(configByte, previousConfigData));
		logDebug(decryptString(42, '\u383c', 1174).intern());
	}

	/**
	 * enable, attemptCount and failCounterRatio are validated together before the helper encodes
	 * them, so an out-of-range argument fails before any card command.
	 */
	@Override
	public void setFailedAuthenticationCounterConfiguration(boolean enable, int attemptCount, int failCounterRatio){
		logDebug(decryptString(88, '\u4237', 1216).intern() + enable + decryptString(15, '\uc60b', 1304).intern() + attemptCount + decryptString(19, '\ubbd8', 1319).intern() + failCounterRatio + decryptString(1, '\0', 550).intern());
		ParameterValidator.validateSetFailedAuthenticationParams(enable, attemptCount, failCounterRatio);
		byte[] tmpSetConfigData = MFPSetConfigDataHelper.generateFailedAuthenticationCounterConfig(enable, attemptCount, failCounterRatio);
		ParameterValidator.validateSetConfigDataGeneration(tmpSetConfigData, decryptString(25, '\0', 586).intern());
		byte configByte = tmpSetConfigData[0];
		byte[] previousConfigData = null;
		if (tmpSetConfigData.length > 1) {
			int i2 = flowCounter + 85;
			flowIndex = i2 % 128;
			previousConfigData = (i2 % 2 == 0 ? 85 : 41) != 85
					? Arrays.copyOfRange(tmpSetConfigData, 1, tmpSetConfigData.length)
					: Arrays.copyOfRange(tmpSetConfigData, 0, tmpSetConfigData.length);
			int i3 = flowIndex + 115;
			flowCounter = i3 % 128;
			int i4 = i3 % 2;
		}
		MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(configByte, previousConfigData));
		logDebug(decryptString(61, '\0', 1338).intern());
		int i2 = flowCounter + 81;
		flowIndex = i2 % 128;
		int i3 = i2 % 2;
	}

	/**
	 * Sets the hardware configuration.
	 *
	 * @param hwOptions
	 *            hardware option to set
	 *
	 */
	@Override
	public void setHardwareConfiguration(MFPCard.HardwareOption hwOptions){
		logDebug(decryptString(61, '\0', 1399).intern() + hwOptions + decryptString(1, '\0', 550).intern());
		ParameterValidator.validateHardwareOptionForNull(hwOptions);
		// The helper turns the enum value into the option byte and its data; only a null option is
		// rejected beforehand.
		byte[] tmpSetConfigData = MFPSetConfigDataHelper.generateHardwareConfigData(hwOptions);
		byte configByte = tmpSetConfigData[0];
		byte[] previousConfigData = null;
		if (tmpSetConfigData.length > 1) {
			int i = flowIndex + 121;
			flowCounter = i % 128;
			if (i % 2 != 0) {}
			previousConfigData = Arrays.copyOfRange(tmpSetConfigData, 1,
					tmpSetConfigData.length);
		}
		MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(configByte, previousConfigData));
		logDebug(decryptString(40, '\u17b1', 1460).intern());
		int i = flowIndex + 97;
		flowCounter = i % 128;
		if ((i % 2 != 0 ? 57 : 43) != 43) {
			try {
				((DESFireLightImpl) null).parentHashCode();
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	/**
	 * Both keys must be non-empty and pass the key-length check. The command receives the old key
	 * as well as the new key and its version byte.
	 */
	@Override
	public void changeKey(int keyNo, byte[] oldKey, byte[] newKey, byte newKeyVersion){
		logDebug(decryptString(22, '\0', 1500).intern());
		ParameterValidator.validateNullOrEmpty(oldKey);
		ParameterValidator.validateNullOrEmpty(newKey);
		ParameterValidator.validateKeyLength(oldKey);
		ParameterValidator.validateKeyLength(newKey);
		// Both keys appear as asterisks in the log; only the key number and the version byte are
		// shown.
		logDebug(decryptString(36, '\u8df4', 1522).intern() + keyNo + decryptString(12, '\u42a6', 1558).intern() + "****" + decryptString(8, '\0', 1570).intern() + "****" + decryptString(16, '\u7337', 1578).intern() + CustomModules.getUtility().dumpBytes(new byte[] { newKeyVersion }));
		MIFAREPrimeCommandController.INS.executeCommand(new MFPChangeKeyCommand(keyNo, oldKey, newKey, newKeyVersion));
		logDebug(decryptString(22, '\0', 1594).intern());
		int i1 = flowIndex + 73;
		flowCounter = i1 % 128;
		if ((i1 % 2 != 0 ? 1 : 0) != 1) {
			return;
		}
		try {
			((DESFireLightImpl) null).parentHashCode();
			return;
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Second pair of counters, used by the methods from getKeyVersion through readRecords; each
	 * step reads one of the two and writes the other.
	 */
	private static int flowState;
	private static int flowKey;

    @Override
    public byte getKeyVersion(int keyNumber) {
        // Log
        logDebug(decryptString(40, '\u0b6d', 1616).intern() + keyNumber);

        // The narrowing happens before validation, so the validator sees the wrapped byte: 257
        // becomes 1 and 255 becomes -1. The controller's result is then unboxed as Byte, and any
        // other result type throws ClassCastException.
        byte byteKeyNumber = (byte) keyNumber;

        // Parameter validation
        ParameterValidator.validateGetKeyVersionKeyNumber(byteKeyNumber);

        // Command execution
        byte keyVersion = (Byte) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetKeyVersionCommand(byteKeyNumber));

        // Log
        logDebug(decryptString(25, '\u88d2', 1656).intern() + keyVersion);

        // Control-flow state update
        int state = flowKey + 15;
        flowState = state % 128;
        int parity = state % 2;
        return (keyVersion);
    }

    /**
     * Reads the file's current settings from the card first, which costs one extra round trip with
     * its own log lines. MFPChangeFileSettings then receives both the old and the new settings.
     * format() calls this for files 4 and 31.
     */
    @Override
    public void changeFileSettings(int fileNumber, MFPDESFireFile.FileSettings fileSettings) {
        // Log
        logDebug(decryptString(47, '\0', 1681).intern() + fileNumber + decryptString(14, '\ufa49', 1728).intern() + fileSettings);

        // Validation
        ParameterValidator.validateFileNumber(fileNumber);

        // Get old file settings
        MFPDESFireFile.FileSettings oldFileSettings = getFileSettings(fileNumber);

        // Command execution
        MIFAREPrimeCommandController.INS.executeCommand(new MFPChangeFileSettings(fileNumber, fileSettings, oldFileSettings));

        // Log
        logDebug(decryptString(32, '\uee99', 1742).intern());

        // Control-flow state update; odd state traps
        int state = flowKey + 9;
        flowState = state % 128;
        if (state % 2 != 0) {
            int trap = 48 / 0;
        }
    }

    /**
     * The helper decodes the raw response into a FileSettings subtype. Every overload below that
     * receives only a file number calls this method, so each such call sends one more command
     * before the real one.
     */
    @Override
    public MFPDESFireFile.FileSettings getFileSettings(int fileNumber) {
        // Log
        logDebug(decryptString(44, '\0', 1774).intern() + fileNumber);

        // Validation
        ParameterValidator.validateFileNumber(fileNumber);

        // Command execution
        byte[] bytes = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetFileSettings(fileNumber));

        // Log
        logDebug(decryptString(19, '\ua00b', 1818).intern() + CustomModules.getUtility().byteToHexString(bytes));

        // decode the bytes and get file settings
        logDebug(decryptString(29, '\u191c', 1837).intern());

        // Prepare File setting and return to calling method
        MFPDESFireFile.FileSettings fileSettings = mDESFireLightHelper.getFileSettings(bytes);

        // Control-flow state update
        int state = flowState + 19;
        flowKey = state % 128;
        int parity = state % 2;
        return fileSettings;
    }

    /**
     * Returns the file numbers the card reports as raw bytes: one command, no validation.
     */
    @Override
    public byte[] getFileIDs() {
        // Log
        logDebug(decryptString(20, '\0', 1866).intern());

        // Command execution
        final byte[] fileIDs = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetFileIDCommand());

        // Log
        logDebug(decryptString(21, '\u3d03', 1886).intern() + CustomModules.getUtility().dumpBytes(fileIDs));

        // Control-flow state update
        int state = flowKey + 107;
        flowState = state % 128;
        int parity = state % 2;
        return (fileIDs);
    }

    /**
     * Same shape as getFileIDs, but for the ISO file identifiers of the selected application.
     */
    @Override
    public byte[] getISOFileIDs() {
        // Log
        logDebug(decryptString(20, '\0', 1907).intern());

        // Command execution
        final byte[] fileIDs = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetISOFileIDCommand());

        // Log
        logDebug(decryptString(24, '\u27c0', 1927).intern() + CustomModules.getUtility().dumpBytes(fileIDs));

        // Control-flow state update
        int state = flowState + 87;
        flowKey = state % 128;
        int parity = state % 2;
        return (fileIDs);
    }

    /**
     * validateCreateTMACParams checks all three arguments before the second log line calls
     * fileSettings.toString() and dumps the key bytes.
     */
    @Override
    public void createTransactionMACFile(int fileNumber, MFPDESFireFile.TransactionMACFileSettings fileSettings, byte[] transactionMACKey) {
        // Log
        logDebug(decryptString(51, '\u5f03', 1951).intern() + fileNumber + decryptString(1, '\0', 550).intern());

        // Validation
        ParameterValidator.validateCreateTMACParams(fileNumber, fileSettings, transactionMACKey);

        // Log
        logDebug(decryptString(43, '\uddfc', 2002).intern() + fileNumber + decryptString(17, '\ud823', 2045).intern() + fileSettings.toString() + decryptString(12, '\0', 2062).intern() + CustomModules.getUtility().dumpBytes(transactionMACKey) + decryptString(4, '\ufffa', 2074).intern());

        // Command execution
        MIFAREPrimeCommandController.INS.executeCommand(new MFPCreateTransactionMacFileCommand(fileNumber, fileSettings, transactionMACKey));

        // Log
        logDebug(decryptString(57, '\ud3ad', 2078).intern() + fileNumber + decryptString(1, '\0', 550).intern());

        // Control-flow state update; even state traps
        int state = flowKey + 33;
        flowState = state % 128;
        if (state % 2 == 0) {
            int trap = 29 / 0;
        }
    }

    /**
     * Returns the response bytes of the delete command. format() calls this for file 15 and
     * ignores any exception it throws.
     */
    @Override
    public byte[] deleteTransactionMACFile(int fileNumber) {
        // Log
        logDebug(decryptString(43, '\udb84', 2135).intern() + fileNumber + decryptString(4, '\ufffa', 2074).intern());

        // Validation
        ParameterValidator.validateFileNumber(fileNumber);

        // Command execution
        byte[] responseBytes = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPDeleteTransactionMacFileCommand(fileNumber));

        // Log
        logDebug(decryptString(56, '\0', 2178).intern() + fileNumber + decryptString(12, '\0', 2234).intern() + CustomModules.getUtility().dumpBytes(responseBytes) + decryptString(1, '\0', 550).intern());

        // Control-flow state update
        int state = flowKey + 47;
        flowState = state % 128;
        int parity = state % 2;
        return responseBytes;
    }

    /**
     * Fetches the settings from the card, checks offset and length against them, and lets the
     * helper perform the read using those same settings.
     */
    @Override
    public byte[] readData(int fileNumber, int offset, int length) {
        // Log
        logDebug(decryptString(34, '\ue651', 2246).intern() + fileNumber + decryptString(9, '\0', 2280).intern() + offset + decryptString(9, '\ua3ed', 2289).intern() + length);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);

        // Get File Settings
        MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Validations
        ParameterValidator.validateReadDataParamsWithFileSettings((byte) fileNumber, offset, length, fileSettings);

        // Call Command
        final byte[] readBytes = mDESFireLightHelper.readDataHelper(fileNumber, length, offset, fileSettings);

        // Log
        logDebug(decryptString(21, '\0', 2298).intern() + CustomModules.getUtility().dumpBytes(readBytes));

        // Control-flow state update; odd state traps
        int state = flowKey + 33;
        flowState = state % 128;
        if (state % 2 != 0) {
            int trap = ((Object[]) null).length;
        }

        // return
        return readBytes;
    }

    /**
     * Uses the caller's settings and skips the settings round trip. There is no validateFileNumber
     * call here, so the file number is checked only as the byte handed to
     * validateReadDataParamsWithFileSettings; for example, 300 arrives there as 44.
     */
    @Override
    public byte[] readData(int fileNumber, int offset, int length,
                           MFPDESFireFile.FileSettings fileSettings) {
        // Log
        logDebug(decryptString(51, '\0', 2319).intern() + fileNumber + decryptString(9, '\0', 2280).intern() + offset + decryptString(9, '\ua3ed', 2289).intern() + length);

        // Validations
        ParameterValidator.validateReadDataParamsWithFileSettings((byte) fileNumber, offset, length, fileSettings);

        // Call Command
        final byte[] readBytes = mDESFireLightHelper.readDataHelper(fileNumber, length, offset, fileSettings);

        // Log
        logDebug(decryptString(21, '\0', 2298).intern() + CustomModules.getUtility().dumpBytes(readBytes));

        // Control-flow state update; odd state traps
        int state = flowKey + 117;
        flowState = state % 128;
        if (state % 2 != 0) {
            int trap = ((Object[]) null).length;
        }

        // return
        return readBytes;
    }

    /**
     * Still reads the file settings from the card, but only to check offset and length and to
     * learn the file size. The read itself uses the caller's commMode and access bytes, not the
     * ones in the settings.
     */
    @Override
    public byte[] readData(int fileNumber, int offset, int length,
                           MFPCard.CommunicationMode commMode, byte readAccess, byte readWriteAccess) {
        // Log
        logDebug(decryptString(51, '\0', 2370).intern() + fileNumber + decryptString(9, '\0', 2280).intern() + offset + decryptString(9, '\ua3ed', 2289).intern() + length + decryptString(11, '\0', 2421).intern() + commMode + decryptString(13, '\u40c3', 2432).intern() + readAccess + decryptString(18, '\u3899', 2445).intern() + readWriteAccess);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);

        // Get File Settings
        MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Validations
        ParameterValidator.validateReadDataParamsWithFileSettings((byte) fileNumber, offset, length, fileSettings);

        // The file size from the settings goes to the helper together with the caller's
        // communication mode and rights.
        int fileSize = ParameterValidator.readDataGetFileSize(fileSettings);
        // Call Command
        final byte[] readBytes = mDESFireLightHelper.readDataWithCommModeAndAccessRightsHelper(fileNumber, length, offset, commMode, readAccess, readWriteAccess, fileSize);

        // Log
        logDebug(decryptString(21, '\0', 2298).intern() + CustomModules.getUtility().dumpBytes(readBytes));

        // Control-flow state update
        int state = flowKey + 29;
        flowState = state % 128;
        int parity = state % 2;

        // return
        return readBytes;

    }

    /**
     * Top of a three-step chain. This overload validates and fetches the settings, the settings
     * overload takes communication mode, write access and read-write access from them, and the
     * last overload sends MFPWriteDataCommand.
     */
    @Override
    public void writeData(int fileNumber, int offset, byte[] buffer) {
        // Log
        logDebug(decryptString(28, '\0', 2463).intern() + fileNumber + decryptString(8, '\0', 2491).intern() + offset + decryptString(6, '\0', 2499).intern() + CustomModules.getUtility().dumpBytes(buffer));

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());
        ParameterValidator.validateNullOrEmpty(buffer);

        // Get file settings
        MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Write command execution
        writeData(fileNumber, offset, buffer, fileSettings);

        // Control-flow state update
        int state = flowState + 121;
        flowKey = state % 128;
        int parity = state % 2;
    }

    /**
     * validateNotNull and validateDataFileType run on the given settings before their
     * communication mode and access bytes are read.
     */
    @Override
    public void writeData(int fileNumber, int offset, byte[] buffer, MFPDESFireFile.FileSettings fileSettings) {
        // Log
        logDebug(decryptString(28, '\0', 2463).intern() + fileNumber + decryptString(8, '\0', 2491).intern() + offset + decryptString(6, '\0', 2499).intern() + CustomModules.getUtility().dumpBytes(buffer) + decryptString(16, '\0', 2511).intern() + fileSettings);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());
        ParameterValidator.validateNullOrEmpty(buffer);
        ParameterValidator.validateNotNull(fileSettings);
        ParameterValidator.validateDataFileType(fileSettings);

        // Write command execution
        writeData(fileNumber, offset, buffer, fileSettings.getCommunicationMode(), fileSettings.getWriteAccess(), fileSettings.getReadWriteAccess());

        // Control-flow state update
        int state = flowState + 69;
        flowKey = state % 128;
        int parity = state % 2;
    }

    /**
     * The only writeData overload that sends a command. Offset, buffer and mode are checked again
     * here because callers may enter at this level directly.
     */
    @Override
    public void writeData(int fileNumber, int offset, byte[] buffer,
                          MFPCard.CommunicationMode commMode, byte writeAccess,
                          byte readWriteAccess) {
        // Log
        logDebug(decryptString(32, '\uc5e4', 2527).intern() + fileNumber + decryptString(8, '\0', 2491).intern() + offset + decryptString(6, '\0', 2499).intern() + CustomModules.getUtility().byteToHexString(buffer));

        // Parameter validation
        ParameterValidator.validateFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());
        ParameterValidator.validateNullOrEmpty(buffer);
        ParameterValidator.validateCommunicationMode(commMode);

        // Command execution
        MIFAREPrimeCommandController.INS.executeCommand(new MFPWriteDataCommand(fileNumber, offset, buffer, commMode, writeAccess, readWriteAccess));

        // Log
        logDebug(decryptString(23, '\ub74d', 2559).intern());

        // Control-flow state update
        int state = flowState + 47;
        flowKey = state % 128;
        int parity = state % 2;
    }


    /**
     * The cast to ValueFileSettings relies on validateValueFile having accepted these settings.
     * The controller's result is unboxed as Integer.
     */
    @Override
    public int getValue(int fileNumber) {
        // Log
        logDebug(decryptString(40, '\0', 2582).intern() + fileNumber);

        // Validation
        ParameterValidator.validateFileNumber(fileNumber);

        // Get file settings
        final MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Validate value file
        ParameterValidator.validateValueFile(fileNumber, fileSettings);

        // Get Value Command
        final int response = (Integer) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetValueCommand((byte) fileNumber, (MFPDESFireFile.ValueFileSettings) fileSettings));

        // Log
        logDebug(decryptString(21, '\ue0d7', 2622).intern() + response);

        // Control-flow state update; even state traps
        int state = flowState + 111;
        flowKey = state % 128;
        if (state % 2 == 0) {
            int trap = ((Object[]) null).length;
        }
        return (response);
    }

    /**
     * The amount must be non-negative; the command class decides the direction, so credit, debit
     * and limitedCredit all take a non-negative amount.
     */
    @Override
    public void credit(int fileNumber, int amount) {
        // Log
        logDebug(decryptString(37, '\uafd8', 2643).intern() + fileNumber + decryptString(7, '\0', 2680).intern() + amount);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(amount, decryptString(43, '\0', 2687).intern());

        // Fetch File Settings
        final MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Validations on File Settings
        ParameterValidator.validateValueFile(fileNumber, fileSettings);

        // Command Execution
        MIFAREPrimeCommandController.INS.executeCommand(new DESFireLightCreditOperationCommand((byte) fileNumber, amount, fileSettings));

        // Log
        logDebug(decryptString(24, '\u53d8', 2730).intern());

        // Control-flow state update; even state traps
        int state = flowState + 85;
        flowKey = state % 128;
        if (state % 2 == 0) {
            int trap = 33 / 0;
        }
    }

    /**
     * Same checks as credit; only the command class differs.
     */
    @Override
    public void debit(int fileNumber, int amount) {
        // Log
        logDebug(decryptString(36, '\u40c7', 2754).intern() + fileNumber + decryptString(7, '\0', 2680).intern() + amount);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(amount, decryptString(43, '\0', 2687).intern());

        // Fetch File Settings
        final MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Validations on File Settings
        ParameterValidator.validateValueFile(fileNumber, fileSettings);

        // Command Execution
        MIFAREPrimeCommandController.INS.executeCommand(new DESFireLightDebitOperationCommand((byte) fileNumber, amount, fileSettings));

        // Log
        logDebug(decryptString(23, '\ud59b', 2790).intern());

        // Control-flow state update
        int state = flowState + 3;
        flowKey = state % 128;
        int parity = state % 2;
    }

    /**
     * Besides the value-file check, limited credit must be enabled in the value settings, and this
     * is checked before the command is built.
     */
    @Override
    public void limitedCredit(int fileNumber, int amount) {
        // Log
        logDebug(decryptString(45, '\0', 2813).intern() + fileNumber + decryptString(7, '\0', 2680).intern() + amount);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(amount, decryptString(43, '\0', 2687).intern());

        // Fetch File Settings
        final MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Validations on File Settings
        ParameterValidator.validateValueFile(fileNumber, fileSettings);
        ParameterValidator.validateLimitedCreditValueEnabled((MFPDESFireFile.ValueFileSettings) fileSettings);

        // Log
        logDebug(decryptString(31, '\0', 2858).intern() + ((MFPDESFireFile.ValueFileSettings) fileSettings).isLimitedCreditValueEnabled());

        // Command Execution
        MIFAREPrimeCommandController.INS.executeCommand(new DESFireLightLimitedCreditOperationCommand((byte) fileNumber, amount, (MFPDESFireFile.ValueFileSettings) fileSettings));

        // Log
        logDebug(decryptString(35, '\uda7d', 2889).intern());

        // Control-flow state update
        int state = flowState + 33;
        flowKey = state % 128;
        int parity = state % 2;
    }

    /**
     * Checks offsetRecord and length as non-negative, fetches the settings and delegates. Each
     * level of the chain repeats these checks.
     */
    @Override
    public byte[] readRecords(int fileNumber, int offsetRecord, int length) {
        // Log
        logDebug(decryptString(57, '\0', 2924).intern() + fileNumber + decryptString(15, '\0', 2981).intern() + offsetRecord + decryptString(14, '\ub72a', 2996).intern() + length);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offsetRecord, decryptString(13, '\0', 3010).intern());
        ParameterValidator.validateNonNegative(length, decryptString(12, '\u4c80', 3023).intern());

        // Fetch File Settings
        final MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Read Records
        byte[] responseBytes = readRecords(fileNumber, offsetRecord, length, fileSettings);

        // Control-flow state update
        int state = flowKey + 15;
        flowState = state % 128;
        int parity = state % 2;

        // return
        return responseBytes;
    }

    /**
     * validateFileSettingsForRecordFile guards the settings before read access and read-write
     * access are taken from them.
     */
    @Override
    public byte[] readRecords(int fileNumber, int offsetRecord, int length,
                              MFPDESFireFile.FileSettings fileSettings) {
        // Log
        logDebug(decryptString(36, '\u5306', 3035).intern() + fileNumber + decryptString(15, '\0', 2981).intern() + offsetRecord + decryptString(14, '\ub72a', 2996).intern() + length + decryptString(15, '\ua9b5', 3071).intern() + fileSettings);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offsetRecord, decryptString(13, '\0', 3010).intern());
        ParameterValidator.validateNonNegative(length, decryptString(12, '\u4c80', 3023).intern());
        ParameterValidator.validateFileSettingsForRecordFile(fileSettings);

        // Read Records
        byte[] responseBytes = readRecords(fileNumber, offsetRecord, length, fileSettings.getCommunicationMode(), fileSettings.getReadAccess(), fileSettings.getReadWriteAccess());

        // Control-flow state update
        int state = flowKey + 93;
        flowState = state % 128;
        int parity = state % 2;

        // return
        return responseBytes;
    }

    /**
     * The record offset and count go to MFPReadRecordCommand as given, and the response bytes are
     * returned unchanged.
     */
    @Override
    public byte[] readRecords(int fileNumber, int offsetRecord, int length,
                              MFPCard.CommunicationMode commMode, byte readAccess,
                              byte readWriteAccess) {
        // Log
        logDebug(decryptString(36, '\u5306', 3035).intern() + fileNumber + decryptString(15, '\0', 2981).intern() + offsetRecord + decryptString(14, '\ub72a', 2996).intern() + length + decryptString(20, '\0', 3086).intern() + commMode + decryptString(14, '\0', 3106).intern() + readAccess + decryptString(19, '\u8bf9', 3120).intern() + readWriteAccess);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offsetRecord, decryptString(13, '\0', 3010).intern());
        ParameterValidator.validateNonNegative(length, decryptString(12, '\u4c80', 3023).intern());
        ParameterValidator.validateCommunicationMode(commMode);
        ParameterValidator.validateAccessRights(decryptString(13, '\0', 3139).intern() + readAccess, readWriteAccess);

        // Read Records command execution
        byte[] responseBytes = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadRecordCommand(fileNumber, offsetRecord, length, commMode, readAccess, readWriteAccess));

        // Log
        logDebug(decryptString(22, '\0', 3152).intern() + CustomModules.getUtility().byteToHexString(responseBytes));

        // Control-flow state update
        int state = flowState + 49;
        flowKey = state % 128;
        int parity = state % 2;

        // return
        return responseBytes;
    }

	// Counters stepped after each command; their parity selects the guard branches below.
	private static int stateIndex;
	private static int readerState;

	/**
	 * Like writeData, this fetches the settings from the card and goes down the chain to the
	 * overload that builds MFPWriteRecordCommand.
	 */
	@Override
	public void writeRecord(int fileNo, int offset, byte[] data) {
		logDebug(decryptString(58, '\u5b73', 3174).intern()+fileNo+		decryptString(17, '\uc6c1', 3232).intern()+offset+decryptString(7, '\0', 3249).intern()+CustomModules.getUtility().byteToHexString(data));

		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());

		ParameterValidator.validateNullOrEmpty(data);

		MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
		writeRecord(fileNo, offset, data, fileSettings);

		int sum = readerState + 117;
		stateIndex = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (oddSum) {
			((DESFireLightImpl) null).superHashCode();
		}

	}

	/**
	 * Requires record-file settings and passes their write access, not read access, together with
	 * read-write access.
	 */
	@Override
	public void writeRecord(int fileNo, int offset, byte[] data,
			MFPDESFireFile.FileSettings fileSettings) {
		logDebug(decryptString(56, '\u01d5', 3256).intern()+fileNo+
				decryptString(17, '\uc6c1', 3232).intern()+offset+decryptString(7, '\0', 3249).intern()+
						CustomModules.getUtility().byteToHexString(data)+decryptString(16, '\0', 3312).intern()+fileSettings);

		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());

		ParameterValidator.validateNullOrEmpty(data);

		ParameterValidator.validateFileSettingsForRecordFile(fileSettings);

		writeRecord(fileNo, offset, data, fileSettings.getCommunicationMode(),
				fileSettings.getWriteAccess(), fileSettings.getReadWriteAccess());

		int sum = stateIndex + 25;
		readerState = sum % 128;
		boolean evenSum = sum % 2 == 0;
		if (evenSum) {
			int quotient = 85 / 0;
		}

	}

	/**
	 * The only writeRecord overload that sends a command; it validates commMode and both access
	 * bytes before doing so.
	 */
	@Override
	public void writeRecord(int fileNo, int offset, byte[] data,
			MFPCard.CommunicationMode commMode, byte writeAccess, byte readWriteAccess) {
		logDebug(decryptString(37, '\0', 3328).intern()+fileNo+
				decryptString(17, '\uc6c1', 3232).intern()+offset+decryptString(7, '\0', 3249).intern()+
						CustomModules.getUtility().byteToHexString(data)+decryptString(20, '\u2891', 3365).intern()+
							commMode+decryptString(14, '\u517f', 3385).intern()+writeAccess+decryptString(18, '\u3899', 2445).intern()+readWriteAccess);

		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());

		ParameterValidator.validateNullOrEmpty(data);

		ParameterValidator.validateCommunicationMode(commMode);

		ParameterValidator.validateAccessRights(decryptString(13, '\0', 3399).intern(), writeAccess,
				readWriteAccess);

		MFPWriteRecordCommand writeRecordCommand = new MFPWriteRecordCommand(
				fileNo, offset, data, commMode, writeAccess, readWriteAccess);
		MIFAREPrimeCommandController.INS.executeCommand(writeRecordCommand);

		logDebug(decryptString(24, '\0', 3412).intern());

		int sum = stateIndex + 97;
		readerState = sum % 128;
		boolean evenSum = sum % 2 == 0;
		if (evenSum) {
			int length = ((Object[]) null).length;
		}

	}

	/**
	 * Like writeRecord, but an existing record is named by recordNo, which must be non-negative,
	 * and offset applies within that record.
	 */
	@Override
	public void updateRecord(int fileNo, int recordNo, int offset, byte[] data) {
		logDebug(decryptString(36, '\u5c15', 3436).intern()+fileNo+		decryptString(17, '\u63e6', 3472).intern()+recordNo+decryptString(10, '\0', 3489).intern()+offset+
					decryptString(8, '\u2a90', 3499).intern()+CustomModules.getUtility().byteToHexString(data));

		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateNonNegative(recordNo, decryptString(13, '\0', 3507).intern());
		ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());
		ParameterValidator.validateNullOrEmpty(data);

		MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNo);

		updateRecord(fileNo, recordNo, offset, data, fileSettings);

		int sum = stateIndex + 67;
		readerState = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (!oddSum) {
			((DESFireLightImpl) null).superHashCode();
		}

	}

	/**
	 * Passes the communication mode, write access and read-write access from the record-file
	 * settings to the overload below.
	 */
	@Override
	public void updateRecord(int fileNo, int recordNo, int offset,
			byte[] data, MFPDESFireFile.FileSettings fileSettings) {
		logDebug(decryptString(56, '\u9448', 3520).intern()+fileNo+
				decryptString(17, '\u63e6', 3472).intern()+recordNo+decryptString(10, '\0', 3489).intern()+offset+
							decryptString(8, '\u2a90', 3499).intern()+CustomModules.getUtility().byteToHexString(data)+
							decryptString(15, '\u1bb5', 3576).intern()+fileSettings);

		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateNonNegative(recordNo, decryptString(13, '\0', 3507).intern());
		ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());
		ParameterValidator.validateNullOrEmpty(data);

		ParameterValidator.validateFileSettingsForRecordFile(fileSettings);

		updateRecord(fileNo, recordNo, offset, data,
				fileSettings.getCommunicationMode(),
				fileSettings.getWriteAccess(),
				fileSettings.getReadWriteAccess());

		int sum = stateIndex + 125;
		readerState = sum % 128;
		boolean evenSum = sum % 2 == 0;

	}

	/**
	 * Builds MFPUpdateRecordCommand with record number, offset and data after the same checks as
	 * writeRecord plus the recordNo check.
	 */
	@Override
	public void updateRecord(int fileNo, int recordNo, int offset,
			byte[] data, MFPCard.CommunicationMode commMode, byte writeAccess,
			byte readWriteAccess) {
		logDebug(decryptString(56, '\u9448', 3520).intern()+fileNo+
				decryptString(17, '\u63e6', 3472).intern()+recordNo+decryptString(10, '\0', 3489).intern()+offset+
							decryptString(8, '\u2a90', 3499).intern()+CustomModules.getUtility().byteToHexString(data)+
							decryptString(21, '\0', 3591).intern()+commMode+decryptString(15, '\u9ab0', 3612).intern()+
							writeAccess+decryptString(17, '\0', 3627).intern()+readWriteAccess);

		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateNonNegative(recordNo, decryptString(13, '\0', 3507).intern());
		ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());
		ParameterValidator.validateNullOrEmpty(data);

		ParameterValidator.validateCommunicationMode(commMode);

		ParameterValidator.validateAccessRights(decryptString(24, '\ub969', 3644).intern(), writeAccess,
				readWriteAccess);

		MFPUpdateRecordCommand updateRecordCommand = new MFPUpdateRecordCommand(
				fileNo, recordNo, offset, data, commMode, writeAccess,
				readWriteAccess);
		MIFAREPrimeCommandController.INS.executeCommand(updateRecordCommand);

		logDebug(decryptString(26, '\u30eb', 3668).intern());

		int sum = readerState + 101;
		stateIndex = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (oddSum) {
			int length = ((Object[]) null).length;
		}

	}

	/**
	 * Fetches the settings from the card and delegates; this method has no other checks.
	 */
	@Override
	public void clearRecordFile(int fileNo) {
		logDebug(decryptString(40, '\u926b', 3694).intern()+fileNo);

		ParameterValidator.validateFileNumber(fileNo);

		MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
		clearRecordFile(fileNo, fileSettings);

		int sum = stateIndex + 75;
		readerState = sum % 128;
		boolean evenSum = sum % 2 == 0;
		if (evenSum) {
			((DESFireLightImpl) null).superHashCode();
		}

	}

	/**
	 * All three access bytes are taken from the settings, because clearing is validated against
	 * read, write and read-write access.
	 */
	@Override
	public void clearRecordFile(int fileNo, MFPDESFireFile.FileSettings fileSettings) {
		logDebug(decryptString(59, '\u624c', 3734).intern()+fileNo+
				decryptString(14, '\ue607', 3793).intern()+fileSettings);

		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateFileSettingsForRecordFile(fileSettings);

		clearRecordFile(fileNo, fileSettings.getCommunicationMode(),
				fileSettings.getReadAccess(), fileSettings.getWriteAccess(),
				fileSettings.getReadWriteAccess());

		int sum = stateIndex + 19;
		readerState = sum % 128;
		boolean evenSum = sum % 2 == 0;

	}

	@Override
	public void clearRecordFile(int fileNo, MFPCard.CommunicationMode commMode,
			byte readAccess, byte writeAccess, byte readWriteAccess) {
		logDebug(decryptString(57, '\0', 3807).intern()+fileNo+
				decryptString(20, '\ud28e', 3864).intern()+commMode+decryptString(18, '\u3899', 2445).intern()+
						readWriteAccess+decryptString(13, '\u7592', 3884).intern()+readAccess+decryptString(15, '\0', 3897).intern()+writeAccess);

		ParameterValidator.validateFileNumber(fileNo);

		ParameterValidator.validateCommunicationMode(commMode);

		ParameterValidator.validateAccessRights(decryptString(12, '\0', 3912).intern(), readAccess, writeAccess,
				readWriteAccess);

		// The command constructor takes readWriteAccess before writeAccess, which is not the order
		// of this method's parameters.
		MFPClearRecordFileCommand clearRecordFileCommand = new MFPClearRecordFileCommand(
				fileNo, commMode, readAccess, readWriteAccess, writeAccess);
		MIFAREPrimeCommandController.INS.executeCommand(clearRecordFileCommand);

		logDebug(decryptString(30, '\uf064', 3924).intern());

		int sum = readerState + 35;
		stateIndex = sum % 128;
		boolean evenSum = sum % 2 == 0;

	}

	/**
	 * replyExpected is passed to the command, and the controller's response array is returned as
	 * received.
	 */
	@Override
	public byte[] commitTransaction(boolean replyExpected) {
		logDebug(decryptString(33, '\0', 3954).intern()+replyExpected);

		MFPCommitTransactionIDCCommand commitCommand = new MFPCommitTransactionIDCCommand(
				replyExpected);
		byte[] response = (byte[]) MIFAREPrimeCommandController.INS
				.executeCommand(commitCommand);
		logDebug(decryptString(22, '\u81fa', 3987).intern());

		int sum = readerState + 79;
		stateIndex = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (oddSum) {
			((DESFireLightImpl) null).superHashCode();
		}

		return response;
	}

	/**
	 * Sends the abort command with no arguments and returns nothing.
	 */
	@Override
	public void abortTransaction() {
		logDebug(decryptString(27, '\0', 4009).intern());

		MFPAbortTransactionIDCCommand abortCommand = new MFPAbortTransactionIDCCommand();
		MIFAREPrimeCommandController.INS.executeCommand(abortCommand);

		logDebug(decryptString(20, '\0', 4036).intern());

		int sum = readerState + 95;
		stateIndex = sum % 128;
		boolean evenSum = sum % 2 == 0;

	}

	/**
	 * cmdData is validated, sent, and the card's response is returned; both are logged in hex.
	 */
	@Override
	public byte[] commitReaderId(byte[] cmdData) {
		logDebug(decryptString(26, '\u1679', 4056).intern());
		logDebug(decryptString(51, '\0', 4082).intern()+
				CustomModules.getUtility().byteToHexString(cmdData));
		ParameterValidator.validateCommitReaderIDParameter(cmdData);
		MFPCommitReaderIdCommand commitReaderIdCommand = new MFPCommitReaderIdCommand(
				cmdData);
		byte[] response = (byte[]) MIFAREPrimeCommandController.INS
				.executeCommand(commitReaderIdCommand);
		logDebug(decryptString(42, '\0', 4133).intern()+
				CustomModules.getUtility().byteToHexString(response));

		int sum = readerState + 89;
		stateIndex = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (oddSum) {
			((DESFireLightImpl) null).superHashCode();
		}

		return response;
	}

	/**
	 * Selects at the card level without logging and ignores any response.
	 */
	@Override
	public void isoSelectPICC() {
		MFPSelectPICCCommand command = new MFPSelectPICCCommand();
		MIFAREPrimeCommandController.INS.executeCommand(command);

		int sum = readerState + 73;
		stateIndex = sum % 128;
		boolean evenSum = sum % 2 == 0;

	}

	/**
	 * Only this select validates its argument; isoSelectApplicationOrFile accepts any bytes.
	 */
	@Override
	public byte[] isoSelectApplicationByDFName(byte[] appId) {
		ParameterValidator.validateFileDFName(appId);
		logDebug(decryptString(53, '\u90bd', 4175).intern()+CustomModules.getUtility().byteToHexString(appId));
		MFPSelectApplicationByDFName cmd = new MFPSelectApplicationByDFName(
				appId);
		byte[] response = (byte[]) MIFAREPrimeCommandController.INS
				.executeCommand(cmd);
		logDebug(decryptString(37, '\ua34b', 4228).intern()+CustomModules.getUtility().dumpBytes(response));

		int sum = readerState + 73;
		stateIndex = sum % 128;
		boolean evenSum = sum % 2 == 0;

		return response;
	}

	/**
	 * Used with DF names and with two-byte file identifiers; callers in this class pass
	 * identifiers already byte-reversed.
	 */
	@Override
	public byte[] isoSelectApplicationOrFile(byte[] dfNameOrFID) {
		logDebug(decryptString(59, '\u0d6e', 4265).intern()+CustomModules.getUtility().byteToHexString(dfNameOrFID));
		MFPSelectApplicationOrFileCommand cmd = new MFPSelectApplicationOrFileCommand(
				dfNameOrFID);
		byte[] response = (byte[]) MIFAREPrimeCommandController.INS
				.executeCommand(cmd);
		logDebug(decryptString(35, '\ud2a2', 4324).intern()+CustomModules.getUtility().byteToHexString(response));

		int sum = readerState + 19;
		stateIndex = sum % 128;
		boolean evenSum = sum % 2 == 0;

		return response;
	}

	/**
	 * Passes a null file ID. isT4T and readNDEF call this right after selecting the file with
	 * isoSelectApplicationOrFile.
	 */
	@Override
	public byte[] isoReadBinary(int offset, int length) {
		logDebug(decryptString(34, '\u6ff2', 4359).intern()+offset+decryptString(13, '\0', 4393).intern()+length);

		byte[] response = isoReadBinary(null, offset, length);

		int sum = readerState + 81;
		stateIndex = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (oddSum) {
			int arrayLength = ((Object[]) null).length;
		}

		return response;
	}

	/**
	 * Only offset and length are checked, and fileId may be null.
	 */
	@Override
	public byte[] isoReadBinary(byte[] fileId, int offset, int length) {
		logDebug(decryptString(34, '\0', 4406).intern()+CustomModules.getUtility().dumpBytes(fileId)+
				decryptString(9, '\uc722', 4440).intern()+offset+decryptString(13, '\uf821', 4449).intern()+length);

		ParameterValidator.validateNonNegative(offset, decryptString(7, '\0', 4462).intern());

		ParameterValidator.validateNonNegative(length, decryptString(12, '\0', 4469).intern());

		MFPReadBinaryCommand cmd = new MFPReadBinaryCommand(fileId, offset,
				length);
		byte[] response = (byte[]) MIFAREPrimeCommandController.INS
				.executeCommand(cmd);
		logDebug(decryptString(25, '\ud0c7', 4481).intern()+CustomModules.getUtility().byteToHexString(response));

		int sum = stateIndex + 123;
		readerState = sum % 128;
		boolean evenSum = sum % 2 == 0;
		if (evenSum) {
			int quotient = 33 / 0;
		}

		return response;
	}

	/**
	 * Requires a non-negative offset and non-empty data; any response is discarded.
	 */
	@Override
	public void isoUpdateBinary(byte[] fileId, int offset, byte[] data) {
		logDebug(decryptString(36, '\u9b29', 4506).intern()+CustomModules.getUtility().dumpBytes(fileId)+
				decryptString(9, '\uc722', 4440).intern()+offset+decryptString(6, '\0', 2499).intern()+
					CustomModules.getUtility().byteToHexString(data));

		ParameterValidator.validateNonNegative(offset, decryptString(7, '\0', 4462).intern());

		ParameterValidator.validateNullOrEmpty(data);

		MFPUpdateBinaryCommand cmd = new MFPUpdateBinaryCommand(fileId, offset,
				data);
		MIFAREPrimeCommandController.INS.executeCommand(cmd);

		int sum = readerState + 3;
		stateIndex = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (oddSum) {
			((DESFireLightImpl) null).superHashCode();
		}

	}

	/**
	 * Reads the card's signature. For one version value it requires an authenticated session, and
	 * it always sends a get-version command first.
	 */
	@Override
	public byte[] readSignature() {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decryptString(16, '\ufe6f', 4542).intern(),
				decryptString(32, '\0', 4558).intern());
		boolean authenticated = MFPSecureMessagingManager.getIns()
				.isAuthenticated();
		// Adds a card command and its log lines before the signature read.
		byte[] versionBytes = getVersion();
		// If byteToHexString writes two characters per byte with no separator, characters 28 to 41
		// cover version bytes 14 to 20, the same seven bytes doOriginalityCheck falls back to.
		String versionString = CustomModules.getUtility().byteToHexString(
				versionBytes).substring(28, 42);
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decryptString(16, '\ufe6f', 4542).intern(),
				decryptString(6, '\u3f68', 4590).intern()
						+ versionString + decryptString(11, '\u29a8', 4596).intern()
						+ authenticated);

		// When the version text matches this decoded value and no session is authenticated,
		// UsageException is thrown before any read-signature command is sent.
		if (versionString.equals(decryptString(14, '\0', 4607).intern())) {
			int sum = stateIndex + 63;
			readerState = sum % 128;
			boolean evenSum = sum % 2 == 0;
			if (!authenticated)
				throw new UsageException(decryptString(91, '\u37c5', 4621).intern());
		}

		MFPReadSignatureCommand readSignatureCommand = new MFPReadSignatureCommand();
		byte[] ecSignature = (byte[]) MIFAREPrimeCommandController.INS
				.executeCommand(readSignatureCommand);
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decryptString(16, '\ufe6f', 4542).intern(),
				decryptString(26, '\ufd94', 4712).intern()
						+ CustomModules.getUtility().dumpBytes(ecSignature));

		customModules.getLogger().log(ILogger.LogLevel.DEBUG,
				decryptString(16, '\ufe6f', 4542).intern(),
				decryptString(19, '\0', 4738).intern() + ecSignature.length);

		int sum = readerState + 115;
		stateIndex = sum % 128;
		boolean oddSum = sum % 2 != 0;
		if (oddSum) {
			int quotient = 41 / 0;
		}

		return ecSignature;
	}

	/**
	 * Returns the response of the get-card-UID command; getManufacturerUID and doOriginalityCheck
	 * use this method.
	 */
	@Override
	public byte[] getCardUID() {
		logDebug(decryptString(21, '\u6399', 4757).intern());
		MFPGetCardUIDCommand getCardUIDCmd = new MFPGetCardUIDCommand();
		byte[] cardUID = (byte[]) MIFAREPrimeCommandController.INS
				.executeCommand(getCardUIDCmd);
		customModules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decryptString(16, '\ufe6f', 4542).intern(),
				decryptString(19, '\u6c70', 4778).intern() + CustomModules.getUtility().dumpBytes(cardUID));

		int sum = readerState + 123;
		stateIndex = sum % 128;
		boolean evenSum = sum % 2 == 0;

		return cardUID;
	}
    /**
     * Key XORed into each decoded character after being multiplied by the character's index;
     * apduExchange sets it once.
     */
    private static long stringKey;
    // Encoded characters that decodeString reads from.
    private static char[] stringPool;
    private static int stateValue;

    /**
     * Picks one of two decoded strings from version byte 2: the value 2 selects the first and any
     * other value the second.
     */
    @Override
    public String getDeliveryType() {
        if (getVersion()[2] == 2) {
            int i = stateValue + 111;
            stateIndex = i % 128;
            int i1 = i % 2;
            String str = decodeString(9, '\0', 4797).intern();
            int i2 = stateIndex + 97;
            stateValue = i2 % 128;
            if (i2 % 2 != 0) {
                try {
                    ((DESFireLightImpl) null).superHashCode();
                    return str;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return str;
        }
        return decodeString(9, '\0', 4806).intern();
    }

    /**
     * Both branches assign CardType.DESFireLight, and no card command is sent.
     */
    @Override
    public CardType getType() {
        int i = stateIndex + 51;
        stateValue = i % 128;
        CardType cardType;
        if (i % 2 == 0) {
            cardType = CardType.DESFireLight;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            cardType = CardType.DESFireLight;
        }
        return cardType;
    }

    /**
     * Returns TOTAL_USER_MEMORY (640) without asking the card.
     */
    @Override
    public int getTotalMemory() {
        int value = stateValue;
        int i = value + 7;
        stateIndex = i % 128;
        int i1 = i % 2;
        int i2 = value + 13;
        stateIndex = i2 % 128;
        int i3 = i2 % 2;
        return TOTAL_USER_MEMORY;
    }

    /**
     * Uses a new MFPGetUID built on the same modules, unlike getManufacturerUID, which sends the
     * get-card-UID command.
     */
    @Override
    public byte[] getUID() {
        logDebug(decodeString(16, '\0', 4815).intern());
        byte[] uID = new MFPGetUID(this.customModules).getUID();
        logDebug(new StringBuilder().append(decodeString(15, '\uea44', 4831).intern()).append(CustomModules.getUtility().dumpBytes(uID)).toString());
        int i = stateValue + 87;
        stateIndex = i % 128;
        if (i % 2 != 0) {
            try {
                ((DESFireLightImpl) null).superHashCode();
                return uID;
            } catch (Throwable e) {
                throw e;
            }
        }
        return uID;
    }

    /**
     * Returns the same bytes as getCardUID.
     */
    @Override
    public byte[] getManufacturerUID() {
        int i = stateValue + 31;
        stateIndex = i % 128;
        int i1 = i % 2;
        byte[] bArr = getCardUID();
        int i2 = stateIndex + 13;
        stateValue = i2 % 128;
        int i3 = i2 % 2;
        return bArr;
    }

    /**
     * Reads the version and returns true only when byte 0 is 4.
     */
    @Override
    public boolean isNXP() {
        int i = stateIndex + 117;
        stateValue = i % 128;
        int i1 = i % 2;
        if (getVersion()[0] != 4) {
            int i2 = stateIndex + 49;
            stateValue = i2 % 128;
            if (i2 % 2 == 0) {
                try {
                    int length = ((Object[]) null).length;
                    return false;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Every debug line goes out under the tag decoded from length 16 and offset 4542, the same tag
     * that readSignature and the NDEF methods pass directly.
     */
    private void logDebug(String str) {
        int i = stateIndex + 117;
        stateValue = i % 128;
        int i1 = i % 2;
        this.mLogger.log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), str);
        int i2 = stateValue + 85;
        stateIndex = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * INFO-level counterpart of logDebug, with the same tag.
     */
    private void logInfo(String str) {
        int i = stateValue + 87;
        stateIndex = i % 128;
        int i1 = i % 2;
        this.mLogger.log(ILogger.LogLevel.INFO, decodeString(16, '\ufe6f', 4542).intern(), str);
        int i2 = stateIndex + 103;
        stateValue = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * ERROR-level counterpart of logDebug; the counter parity picks the length and offset of the
     * tag to decode.
     */
    private void logError(String str) {
        ILogger.LogLevel logLevel;
        int i;
        char c;
        int i2;
        int state = stateValue + 109;
        stateIndex = state % 128;
        if (state % 2 == 0) {
            logLevel = ILogger.LogLevel.ERROR;
            i = 4542;
            c = '\ufe6f';
            i2 = 16;
        } else {
            logLevel = ILogger.LogLevel.ERROR;
            i = 22081;
            c = '\ufe6f';
            i2 = 81;
        }
        this.mLogger.log(logLevel, decodeString(i2, c, i).intern(), str);
        int i3 = stateValue + 91;
        stateIndex = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * WARNING-level counterpart; as in logError, the counter parity picks the tag's length and
     * offset.
     */
    private void logWarning(String str) {
        ILogger.LogLevel logLevel;
        int i;
        int i2;
        int state = stateValue + 1;
        stateIndex = state % 128;
        if (state % 2 != 0) {
            logLevel = ILogger.LogLevel.WARNING;
            i2 = 44;
            i = 23812;
        } else {
            logLevel = ILogger.LogLevel.WARNING;
            i2 = 16;
            i = 4542;
        }
        this.mLogger.log(logLevel, decodeString(i2, '\ufe6f', i).intern(), str);
        int i3 = stateIndex + 1;
        stateValue = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Verifies the card signature over the card UID with an ECDSA secp224 verifier from the crypto
     * module. If the UID response is null or empty, version bytes 14 to 20 are used instead.
     */
    @Override
    public boolean doOriginalityCheck() {
        int i = stateIndex + 101;
        stateValue = i % 128;
        byte[] copyOfRange;
        // Falls back to the UID bytes of the version info when the card UID is missing or empty.
        resolve: {
            if (i % 2 == 0) {
                copyOfRange = getCardUID();
                int present;
                try {
                    int length = ((Object[]) null).length;
                    present = copyOfRange != null ? 1 : 0;
                } catch (Throwable e) {
                    throw e;
                }
                if (present != 1) {
                    copyOfRange = Arrays.copyOfRange(getVersion(), 14, 21);
                    break resolve;
                }
            } else {
                copyOfRange = getCardUID();
                if (copyOfRange == null) {
                    copyOfRange = Arrays.copyOfRange(getVersion(), 14, 21);
                    break resolve;
                }
            }
            // An empty UID array counts as missing as well, so it triggers the same seven-byte
            // version fallback.
            if (copyOfRange.length == 0) {
                copyOfRange = Arrays.copyOfRange(getVersion(), 14, 21);
            }
        }
        // The public key is a 114-character decoded string. readSignature runs only after the UID
        // bytes are settled, so its own getVersion call and authentication check come after any
        // fallback read.
        boolean verifySignature = this.customModules.getCrypto().getECDSASecp224CryptoGram()
                .verifySignature(decodeString(114, '\u976f', 4846).intern(), readSignature(), copyOfRange);
        int i1 = stateValue + 61;
        stateIndex = i1 % 128;
        if (i1 % 2 != 0) {
            try {
                int length = 67 / 0;
                return verifySignature;
            } catch (Throwable e) {
                throw e;
            }
        }
        return verifySignature;
    }

    /**
     * Treats the card as a Type 4 Tag when the NDEF application and capability file can be
     * selected and read, and the stored message length fits the limit from the capability bytes.
     * Exceptions turn into false.
     */
    @Override
    public boolean isT4T() {
        int state = stateValue + 15;
        stateIndex = state % 128;
        int parity = state % 2;
        Throwable e;
        check: {
            int bytesToInt;
            byte[] isoReadBinary;
            try {
                byte[] c;
                if (parity == 0) {
                    // Both branches select the NDEF application and the capability file the same
                    // way and differ only in the offset and count of the capability read.
                    isoSelectApplicationByDFName(NDEF_APP_DFNAME);
                    isoSelectApplicationOrFile(this.mUtility.reverseBytes(NDEF_CC_FID));
                    c = isoReadBinary(9, 4);
                    if (c == null) {
                        return false;
                    }
                } else {
                    isoSelectApplicationByDFName(NDEF_APP_DFNAME);
                    isoSelectApplicationOrFile(this.mUtility.reverseBytes(NDEF_CC_FID));
                    c = isoReadBinary(31, 3);
                    if (c == null) {
                        return false;
                    }
                }
                this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), new StringBuilder().append(decodeString(21, '\0', 4960).intern()).append(this.mUtility.byteToHexString(c)).toString());
                // The first two bytes read are a file ID and the next two a size. With the
                // container written by format(), offset 9 holds the data-file ID bytes followed by
                // 1 and 0.
                byte[] copyOfRange2 = Arrays.copyOfRange(c, 0, 2);
                byte[] copyOfRange3 = Arrays.copyOfRange(c, 2, 4);
                bytesToInt = CustomModules.getUtility().bytesToInt(this.mUtility.reverseBytes(copyOfRange3));
                // The file ID is reversed before the select, the same way NDEF_CC_FID and
                // NDEF_DATA_FID are reversed elsewhere.
                isoSelectApplicationOrFile(this.mUtility.reverseBytes(copyOfRange2));
                // Reads the two-byte message length at the start of the data file.
                isoReadBinary = isoReadBinary(0, 2);
                if (isoReadBinary == null) {
                    return false;
                }
            } catch (Exception e1) {
                e = e1;
                break check;
            }
            int i2 = stateIndex + 41;
            stateValue = i2 % 128;
            int i3 = i2 % 2;
            try {
                if (i3 == 0 ? CustomModules.getUtility().bytesToInt(this.mUtility.reverseBytes(isoReadBinary)) > bytesToInt / 5
                        : CustomModules.getUtility().bytesToInt(this.mUtility.reverseBytes(isoReadBinary)) > bytesToInt - 2) {
                    // A stored length above the limit throws UsageException, which the catch below
                    // turns into a false result.
                    throw new UsageException(decodeString(36, '\0', 4981).intern());
                }
                this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), decodeString(22, '\u510b', 5017).intern());
                return true;
            } catch (Exception e1) {
                e = e1;
            }
        }
        // Exceptions from any select, read or check end here: the message is logged at debug level
        // and false is returned, so these failures never leave isT4T as exceptions.
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), new StringBuilder().append(decodeString(17, '\0', 5039).intern()).append(e.getMessage()).toString());
        return false;
    }

    /**
     * Delegates to format().
     */
    @Override
    public void formatT4T(int i) {
        int i1 = stateIndex + 33;
        stateValue = i1 % 128;
        int i2 = i1 % 2;
        format();
        int i3 = stateValue + 93;
        stateIndex = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Converts the card's application into an NDEF application. It renames the application and two
     * files, resets the transaction-MAC file, then writes a capability container and an NDEF file
     * holding a short message.
     */
    private void format() {
        int i = stateIndex + 59;
        stateValue = i % 128;
        int i1 = i % 2;
        // A card that already passes isT4T is left unchanged, so a repeated call only repeats the
        // isT4T reads.
        if (isT4T()) {
            int i2 = stateValue + 53;
            stateIndex = i2 % 128;
            int i3 = i2 % 2;
            this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), decodeString(31, '\ud4b5', 5056).intern());
            return;
        }
        // Starts from the application as shipped, found by its default DF name, and authenticates
        // with key 0, the default key and no PCD capabilities.
        isoSelectApplicationByDFName(DEFAULT_DF_NAME_DFL_APP);
        SecretKeySpec secretKeySpec = new SecretKeySpec(this.KEY_AES128_DEFAULT, decodeString(3, '\0', 5087).intern());
        KeyData keyData = new KeyData();
        keyData.setKey(secretKeySpec);
        authenticateEV2First(0, keyData, null);
        byte[] ndefDfName = NDEF_APP_DFNAME;
        // After this the application answers only to NDEF_APP_DFNAME, which the select further
        // down relies on.
        setApplicationDFName(ndefDfName, this.mUtility.reverseBytes(NDEF_APP_ID));
        MFPDESFireFile.DataFileSettings dataFileSettings = new MFPDESFireFile.DataFileSettings(MFPCard.CommunicationMode.Plain,
                (byte) 14, (byte) 14, (byte) 14, (byte) 14);
        // Files 4 and 31 both get plain communication mode and the value 14 in all four access
        // positions of the settings constructor.
        changeFileSettings(4, dataFileSettings);
        changeFileSettings(31, dataFileSettings);
        FileRenamingConfigurationStructure fileRenamingConfigurationStructure = new FileRenamingConfigurationStructure();
        // The numbers stay 4 and 31; only the ISO identifiers change, to NDEF_DATA_FID and
        // NDEF_CC_FID, which isT4T, handleWriteNDEFMessage and readNDEF select.
        fileRenamingConfigurationStructure.setFirstFileNewNumber((byte) 4).setFirstFileOldNumber((byte) 4).setFirstFileNewID(NDEF_DATA_FID);
        fileRenamingConfigurationStructure.setSecondFileOldNumber((byte) 31).setSecondFileNewNumber((byte) 31).setSecondFileNewID(NDEF_CC_FID);
        setConfigRenameFile(fileRenamingConfigurationStructure);
        // The renamed application is selected by its new name and authenticated again with the
        // same key data before the file changes continue.
        isoSelectApplicationByDFName(ndefDfName);
        authenticateEV2First(0, keyData, null);
        try {
            // Any exception is swallowed, so a card without file 15 still finishes formatting.
            deleteTransactionMACFile(15);
        } catch (Exception e) {
        }
        isoSelectApplicationByDFName(NDEF_APP_DFNAME);
        isoSelectApplicationOrFile(this.mUtility.reverseBytes(NDEF_CC_FID));
        // Capability container pointing at the NDEF data file
        byte[] dataFid = NDEF_DATA_FID;
        // isT4T reads four bytes from offset 9 of this array: the two data-file ID bytes at
        // offsets 9 and 10, then 1 and 0 at offsets 11 and 12.
        byte[] bArr = new byte[]{(byte) 0, (byte) 15, (byte) 32, (byte) 0, (byte) 59, (byte) 0, (byte) 52, (byte) 4, (byte) 6, dataFid[0], dataFid[1], (byte) 1, (byte) 0, (byte) 0, (byte) 0};
        isoUpdateBinary(null, 0, bArr);
        isoSelectApplicationOrFile(this.mUtility.reverseBytes(dataFid));
        // Initial content of the data file: a two-byte length of 3, high byte first as writeNDEF
        // writes it, followed by three message bytes.
        isoUpdateBinary(null, 0, new byte[]{(byte) 0, (byte) 3, (byte) -48, (byte) 0, (byte) 0});
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), decodeString(25, '\0', 5090).intern());
    }

    @Override
    public void writeNDEF(INdefMessage iNdefMessage) {
        int i = stateValue + 41;
        stateIndex = i % 128;
        int i1 = i % 2;
        // A null message is rejected before any card command.
        if (iNdefMessage == null) {
            throw new UsageException(decodeString(32, '\u2957', 5115).intern());
        }
        // The card must already pass isT4T; an unformatted card gets UsageException and is not
        // formatted here.
        if (!isT4T()) {
            throw new UsageException(decodeString(24, '\u2141', 5147).intern());
        }
        // Example: a 300-byte message gets the prefix 0x01, 0x2C (300 >> 8 = 1, 300 & 0xFF = 44),
        // giving 302 bytes to write. Only the low 16 bits of the length are stored.
        byte[] append = iNdefMessage.toByteArray();
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), new StringBuilder().append(decodeString(14, '\0', 5171).intern()).append(this.mUtility.byteToHexString(append)).toString());
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), new StringBuilder().append(decodeString(28, '\u525d', 5185).intern()).append(this.mUtility.byteToHexString(append)).toString());
        // Prefix the message with its two-byte length
        handleWriteNDEFMessage(this.mUtility.append(new byte[][]{new byte[]{(byte) (append.length >> 8), (byte) append.length}, append}));
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), decodeString(25, '\0', 5213).intern());
        int i2 = stateValue + 83;
        stateIndex = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * Writes the already prefixed message into the NDEF data file, starting at offset 0.
     */
    private void handleWriteNDEFMessage(byte[] bArr) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), decodeString(28, '\u8854', 5238).intern());
        isoSelectApplicationByDFName(NDEF_APP_DFNAME);
        isoSelectApplicationOrFile(this.mUtility.reverseBytes(NDEF_DATA_FID));
        int length = bArr.length;
        // Example on the path that copies full 50-byte blocks: 120 bytes go out as bytes 0..49 at
        // offset 0 and 50..99 at offset 50, leaving length 20 and chunk 2. The last 20 bytes are
        // then written at offset 100.
        if (length > 50) {
            // Write in chunks of 50 bytes, then the remainder
            byte[] bArr2 = new byte[50];
            int i = stateIndex + 13;
            stateValue = i % 128;
            int i1 = i % 2;
            int chunk = 0;
            while (length > 50) {
                int i3 = stateIndex + 121;
                stateValue = i3 % 128;
                if (i3 % 2 == 0) {
                    length %= 58;
                    System.arraycopy(bArr, chunk >>> 45, bArr2, 1, 41);
                    isoUpdateBinary(null, chunk % 100, bArr2);
                    chunk += 50;
                    continue;
                }
                length -= 50;
                int offset = chunk * 50;
                System.arraycopy(bArr, offset, bArr2, 0, 50);
                isoUpdateBinary(null, offset, bArr2);
                chunk++;
            }
            // The loop stops once length is 50 or less, so this remainder holds 1 to 50 bytes.
            byte[] rest = new byte[length];
            int i3 = chunk * 50;
            System.arraycopy(bArr, i3, rest, 0, length);
            isoUpdateBinary(null, i3, rest);
        } else {
            int i = stateIndex + 27;
            stateValue = i % 128;
            int i1 = i % 2;
            // Messages of 50 bytes or fewer go out in one update at offset 0.
            isoUpdateBinary(null, 0, bArr);
        }
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(16, '\ufe6f', 4542).intern(), decodeString(30, '\0', 5266).intern());
    }

    @Override
    public INdefMessage readNDEF() {
        // Like writeNDEF, this requires a card that passes isT4T.
        if (!isT4T()) {
            throw new UsageException(decodeString(24, '\u2141', 5147).intern());
        }
        NdefMessageWrapper ndefMessageWrapper = null;
        isoSelectApplicationByDFName(NDEF_APP_DFNAME);
        isoSelectApplicationOrFile(this.mUtility.reverseBytes(NDEF_DATA_FID));
        // The first two bytes of the data file hold the message length.
        byte[] isoReadBinary = isoReadBinary(0, 2);
        if (isoReadBinary != null) {
            IUtility mUtility = this.mUtility;
            int bytesToInt = mUtility.bytesToInt(mUtility.reverseBytes(isoReadBinary));
            // A length of zero or below, or above 0xFFFF, is rejected as UsageException.
            if (bytesToInt <= 0 || bytesToInt > 0xFFFF) {
                throw new UsageException(decodeString(34, '\0', 5296).intern());
            }
            // Requests length + 2 bytes from offset 2, requires at least length bytes back and
            // wraps only the first length bytes. If either read returns null, the wrapper stays
            // null and null is returned.
            byte[] isoReadBinary2 = isoReadBinary(2, bytesToInt + 2);
            if (isoReadBinary2 != null) {
                if (isoReadBinary2.length < bytesToInt) {
                    throw new UsageException(decodeString(34, '\0', 5296).intern());
                }
                byte[] bArr = new byte[bytesToInt];
                System.arraycopy(isoReadBinary2, 0, bArr, 0, bytesToInt);
                ndefMessageWrapper = new NdefMessageWrapper(bArr);
                int i = stateIndex + 111;
                stateValue = i % 128;
                int i1 = i % 2;
            }
        }
        int i = stateValue + 93;
        stateIndex = i % 128;
        if (i % 2 == 0) {
            return ndefMessageWrapper;
        }
        try {
            int i1 = 6 / 0;
            return ndefMessageWrapper;
        } catch (Throwable e) {
            throw e;
        }
    }

    // Decodes a string of the given length from stringPool starting at the given offset.
    private static String decodeString(int i, char c, int i2) {
        int i3 = stateValue + 83;
        int i4 = stateIndex = i3 % 128;
        int i5 = i3 % 2;
        char[] cArr = new char[i];
        int index = 0;
        int i6 = i4 + 115;
        stateValue = i6 % 128;
        int i7 = i6 % 2;
        for (; index < i; index++) {
            cArr[index] = (char) (int) (stringPool[i2 + index] ^ index * stringKey ^ c);
        }
        return new String(cArr);
    }
    private static long BuildConfig;
    private static char[] apduExchange;

    // Decodes the packed string table into the char array and sets its key.
    static void apduExchange() {
        try {
            char[] chars = new char[5330];
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 5330);
            DESFireLightImpl.stringPool = chars;
            DESFireLightImpl.stringKey = 1311161831441797536L;
        }
        catch(Throwable thrown) {
            throw DESFireLightImpl.rethrow$(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T)thrown;
    }

    // other names the class's parts use for decodeString and super$hashCode
    private static String decryptString(int length, char key, int offset) { return decodeString(length, key, offset); }
    private int superHashCode() { return super$hashCode(); }
    private int parentHashCode() { return super$hashCode(); }

    /**
     * Calls Object's hashCode and bypasses any override in this class; superHashCode and
     * parentHashCode both lead here.
     */
    private int super$hashCode() {
        return super.hashCode();
    }
}
