package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;

class DESFireLightImpl implements IDESFireLight{
	// counters that drive the branch flow of the class
	private static int flowCounter;
	/**
	 * flowCounter and flowIndex always stay within 0..127, since every write stores a non-negative
	 * sum modulo 128; for example 120 + 9 = 129 is stored as 1. Both fields are static, so all
	 * instances share them.
	 */
	private static int flowIndex;
	private static long encodingSeed;
	private static final byte NXP_VENDOR_ID = 4;
	private final IUtility mUtility;
	// table used when decoding the class's strings
	private static char[] encodedChars;
	private static final String mPublicKey = "040E98E117AAA36457F43173DC920A8757267F44CE4EC5ADD3C54075571AEBBF7B942A9774A1D94AD02572427E5AE0A2DD36591B1FB34FCF3D";
	ICryptoGram mECBdesCipher;
	private final CustomModules customModules;
	private final byte[] KEY_AES128_DEFAULT = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	private final ILogger mLogger;
	private static final String TAG = "DESFireLightImpl";
	//Total user memory
	private static final int TOTAL_USER_MEMORY = 640;
	private static final byte[] DEFAULT_DF_NAME_DFL_APP;

	private static final byte[] NDEF_APP_DFNAME;
	private static final byte[] NDEF_APP_ID;
	private static final byte[] NDEF_CC_FID;
	private static final byte[] NDEF_DATA_FID;

	private final DESFireLightHelper mDESFireLightHelper;

	static {
		flowIndex = 1;
		initEncodedChars();
		// The DF name is 16 bytes, the longest DF name ISO 7816-4 allows.
		DEFAULT_DF_NAME_DFL_APP = new byte[] { (byte) 0xA0, 0x00, 0x00, 0x03, (byte) 0x96, 0x56, 0x43, 0x41,
				0x03, (byte) 0xF0, 0x15, 0x40, 0x00, 0x00, 0x00, 0x0B };
		NDEF_APP_DFNAME = new byte[] { (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01 };
		// Each of these file and application identifiers is two bytes, read as written, high byte
		// first.
		NDEF_APP_ID = new byte[] { (byte) 0xE1, 0x10 };
		NDEF_CC_FID = new byte[] { (byte) 0xE1, 0x03 };
		NDEF_DATA_FID = new byte[] { (byte) 0xE1, 0x04 };
		int i = flowCounter + 87;
		flowIndex = i % 128;
		int i1 = i % 2;
	}

	/**
	 * Construction resets the secure messaging state before anything else runs, so no session data
	 * from an earlier authentication carries into this instance.
	 */
	DESFireLightImpl(CustomModules customModules){
		this.customModules = customModules;
		mLogger = customModules.getLogger();
		MFPSecureMessagingManager.getIns().resetAuthStateAndClearSecureSessionData();
		DESFireLightContext.getInstance().setLogger(customModules.getLogger());
		// INS is a static handler, so creating another instance rebinds the transceive for every
		// user of that handler.
		ChainingAwareMIFAREAPDUHandler.INS.setAPDUHandler(customModules.getTransceive());
		mDESFireLightHelper = new DESFireLightHelper(customModules);
		// The utility comes from the static CustomModules accessor, not from the instance passed
		// in.
		mUtility = CustomModules.getUtility();
	}

	@Override
	public IReader getReader() {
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

	@Override
	public void authenticateEV2First(int KeyNo, IKeyData keyData, byte[] pdCap2) {
		// pdCap2 is printed in hex, and keyData through its string form.
		logDebug(decryptString(57, '\uccd4', 0).intern() + KeyNo + decryptString(11, '\0', 57).intern() + keyData + decryptString(20, '\0', 68).intern() + CustomModules.getUtility().byteToHexString(pdCap2));
		ParameterValidator.validateAuthenticateEV2FirstParams(KeyNo, keyData, pdCap2);
		// A cast to byte keeps only the low 8 bits of KeyNo, so 256 would be sent as 0.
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

	@Override
	public void authenticateEV2NonFirst(int KeyNo, IKeyData keyData) {
		logDebug(decryptString(60, '\ud662', 125).intern() + KeyNo + decryptString(11, '\0', 57).intern() + keyData);
		ParameterValidator.validateAuthenticateEV2NonFirst(KeyNo, keyData);
		// A non-first authentication passes null in place of pdCap2, because no capability bytes
		// are sent on that path.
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

	@Override
	public void authenticateLRPFirst(int keyNo, byte[] key, byte[] pdCap2){
		// The key bytes are masked as "****" so the raw key never reaches the log. Only pdCap2 is
		// printed in hex.
		logDebug(decryptString(57, '\0', 225).intern() + keyNo + decryptString(7, '\ude44', 282).intern() + "****" + decryptString(20, '\0', 68).intern() + CustomModules.getUtility().byteToHexString(pdCap2));
		ParameterValidator.validateAuthenticateLRPFirstParams(keyNo, key, pdCap2);
		// Validation runs first, so the initializer only gets parameters that passed the LRP
		// checks.
		new LRPSecureMessagingTypeInitializer(this.customModules).initialize((byte) keyNo, pdCap2, key);
		logDebug(decryptString(37, '\udd51', 289).intern());
		int i1 = flowIndex + 35;
		flowCounter = i1 % 128;
		int i2 = i1 % 2;
	}

	@Override
	public void authenticateLRPNonFirst(int keyNo, byte[] key){
		// The key is masked in this log line too.
		logDebug(decryptString(60, '\u6a72', 326).intern() + keyNo + decryptString(7, '\ude44', 282).intern() + "****");
		ParameterValidator.validateAuthenticateLRPNonFirstParams(keyNo, key);
		new LRPSecureMessagingTypeInitializer(this.customModules).setNonFirstAuthentication(true).initialize((byte) keyNo, null, key);
		logDebug(decryptString(40, '\0', 386).intern());
		int i1 = flowIndex + 79;
		flowCounter = i1 % 128;
		int i2 = i1 % 2;
	}

	@Override
	public byte[] getVersion() {
		logDebug(decryptString(21, '\0', 426).intern());
		// The command controller returns an Object, which is cast to the version bytes and then
		// logged in hex.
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

	@Override
	public void setPICCConfiguration(boolean enableRandomID, MFPCard.RandomIDType randomIDType){
		logDebug(decryptString(50, '\0', 484).intern() + enableRandomID + decryptString(16, '\uc068', 534).intern() + randomIDType + decryptString(1, '\0', 550).intern());
		ParameterValidator.validateRandomIDTypeForNull(randomIDType);
		byte[] tmpSetConfigData = MFPSetConfigDataHelper.generatePICCConfiguration(enableRandomID, randomIDType);
		logDebug(decryptString(35, '\ud5f5', 551).intern() + CustomModules.getUtility().byteToHexString(tmpSetConfigData));
		// The generated data is validated before element 0 is read.
		ParameterValidator.validateSetConfigDataGeneration(tmpSetConfigData, decryptString(25, '\0', 586).intern());
		// Byte 0 of the generated data is the configuration option byte, and the remaining bytes
		// are its data. For example, {0x00, 0x02} gives option 0x00 with data {0x02}.
		byte configByte = tmpSetConfigData[0];
		byte[] previousConfigData;
		// A one-byte result sends null as the data, not an empty array.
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

	@Override
	public void setUserATS(byte[] ats){
		logDebug(decryptString(20, '\u8ce1', 645).intern());
		logDebug(decryptString(39, '\u589a', 665).intern() + CustomModules.getUtility().byteToHexString(ats));
		// The null or empty check runs before the ATS format check, so the format check never sees
		// a null or empty array.
		ParameterValidator.validateNullOrEmpty(ats);
		ParameterValidator.validateforvalidATS(ats);
		MIFAREPrimeCommandController.INS.executeCommand(new MFPSetUserATSCommand(ats));
		int i = flowIndex + 107;
		flowCounter = i % 128;
		int i1 = i % 2;
	}

	@Override
	public void setUserSAK(byte userSAK, byte userSAKcopy){
		logDebug(decryptString(22, '\u6781', 704).intern());
		// Each SAK byte is wrapped in a one-byte array so it can be printed in hex.
		logDebug(decryptString(31, '\0', 726).intern() + CustomModules.getUtility().byteToHexString(new byte[] {userSAK}) + decryptString(10, '\0', 757).intern() + CustomModules.getUtility().byteToHexString(new byte[] {userSAKcopy}));
		// Neither SAK byte is checked here. Both go to the command as given.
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

	@Override
	public void setSecureMessagingConfig(boolean mandateMAC) {
		logDebug(decryptString(56, '\0', 767).intern() + mandateMAC);
		byte[] tmpSetConfigData = MFPSetConfigDataHelper.generateSecureMessagingConfig(mandateMAC);
		logDebug(decryptString(32, '\uf207', 823).intern() + CustomModules.getUtility().byteToHexString(tmpSetConfigData));
		// The same validation label is used in every set-configuration method.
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

	@Override
	public void setCapabilityData(boolean enable, byte[] capabilityData) {
		logDebug(decryptString(44, '\0', 893).intern() + enable + decryptString(12, '\0', 937).intern() + CustomModules.getUtility().byteToHexString(capabilityData));
		ParameterValidator.validatePDCap2DataLength(capabilityData);
		byte[] tmpSetConfigData = MFPSetConfigDataHelper.generateCapabilityDataConfig(enable, capabilityData);
		// No generation check runs before this read. An empty array from the generator would make
		// element 0 throw ArrayIndexOutOfBoundsException.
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

	@Override
	public void setApplicationDFName(byte[] dfName, byte[] fileId){
		logDebug(decryptString(52, '\u5faa', 979).intern());
		ParameterValidator.validateSetConfigDFNameAndISOFileID(dfName,fileId);
		// The name and file ID are dumped one after the other with no separator between them.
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
		// The structure is validated before it is turned into configuration bytes.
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

	@Override
	public void setFailedAuthenticationCounterConfiguration(boolean enable, int attemptCount, int failCounterRatio){
		logDebug(decryptString(88, '\u4237', 1216).intern() + enable + decryptString(15, '\uc60b', 1304).intern() + attemptCount + decryptString(19, '\ubbd8', 1319).intern() + failCounterRatio + decryptString(1, '\0', 550).intern());
		ParameterValidator.validateSetFailedAuthenticationParams(enable, attemptCount, failCounterRatio);
		byte[] tmpSetConfigData = MFPSetConfigDataHelper.generateFailedAuthenticationCounterConfig(enable, attemptCount, failCounterRatio);
		ParameterValidator.validateSetConfigDataGeneration(tmpSetConfigData, decryptString(25, '\0', 586).intern());
		// The option byte is always taken from index 0, whatever the length of the generated data.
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
		// Only a null check runs before generation. As in setCapabilityData, no generation check
		// runs before element 0 is read.
		ParameterValidator.validateHardwareOptionForNull(hwOptions);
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

	@Override
	public void changeKey(int keyNo, byte[] oldKey, byte[] newKey, byte newKeyVersion){
		logDebug(decryptString(22, '\0', 1500).intern());
		ParameterValidator.validateNullOrEmpty(oldKey);
		ParameterValidator.validateNullOrEmpty(newKey);
		ParameterValidator.validateKeyLength(oldKey);
		ParameterValidator.validateKeyLength(newKey);
		// Both keys are masked in the log. Only keyNo and the one-byte new key version are
		// printed.
		logDebug(decryptString(36, '\u8df4', 1522).intern() + keyNo + decryptString(12, '\u42a6', 1558).intern() + "****" + decryptString(8, '\0', 1570).intern() + "****" + decryptString(16, '\u7337', 1578).intern() + CustomModules.getUtility().dumpBytes(new byte[] { newKeyVersion }));
		// The old key is passed along with the new one, and both go to the command unchanged.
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
}
