package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ISOCommands;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {
	// encoded string table and its key, read by decodeString
	private static char[] decodeChars;
	private static long decodeIndex;
	// state counters stepped on every call; their parity picks the branches below
	private static int stateIndex;
	private static int stateCounter;
	private IDESFireEV2.SubType subtype = IDESFireEV2.SubType.UNKNOWN;
	boolean mIsEv2Authenticated = false;
	protected int iSAI = 0;
	private byte[] mCmdIV = null;
	private byte[] mRspIV = null;
	private final ISOCommands iso;

	/**
	 * Builds paramInt characters from decodeChars starting at paramInt2. That range must lie
	 * within the table.
	 */
	private static String decodeString(int paramInt, char paramChar,
			int paramInt2) {
		int t241 = stateCounter + 115;
		stateIndex = t241 % 128;
		char arrayOfChar[] = new char[paramInt];
		for (int i = 0; i < paramInt; i++) {
			arrayOfChar[i] = (char) (int) (decodeChars[paramInt2 + i]
					^ i * decodeIndex ^ paramChar);
			int t242 = stateIndex + 11;
			stateCounter = t242 % 128;
		}
		return new String(arrayOfChar);
	}
	
	@Override
	public void authenticateEV2NonFirst(final int keyNo, final IKeyData keyData) {
		// A negative key number or a null key is rejected. The range error comes first, so a null
		// key is only reported for a key number in range.
		if (keyNo >= 0) {
			int t0 = stateCounter + 107;
			stateIndex = t0 % 128;
			if (t0 % 2 == 0 ? keyNo <= 35 : keyNo <= 23) {
				if (keyData == null)
					throw new UsageException(decodeString(22, '\uf0db', 4944)
							.intern());

				// true marks the non-first variant of EV2 authentication.
				authenticateEV2(true, keyNo, keyData, null);
				int t1 = stateCounter + 81;
				stateIndex = t1 % 128;
				if (t1 % 2 != 0) {
					((DESFireEV2) null).superHashCode();
				}
				return;
			}
		}
		throw new UsageException(decodeString(18, '\u2963', 4926)
				.intern());
	}

	@Override
	public void changePICCKeys(int keyNo, KeyType keyType, byte[] newKey,
			byte[] oldKey, byte version) {
		int t2 = stateIndex + 53;
		stateCounter = t2 % 128;
		// The selected application becomes -1 before the key change and stays so even if changeKey
		// throws.
		this.mSelectedApplication = -1;
		changeKey(keyNo, keyType, newKey, oldKey, version);
		int t3 = stateCounter + 101;
		stateIndex = t3 % 128;
		if (t3 % 2 != 0) {
			int zero = 91 / 0;
		}
	}

	@Override
	byte[] aes(byte[] data, DESFireConstants.CipherMode cipherMode) {
		// Encryption takes the command IV and any other mode takes the response IV, as a shared
		// reference. Without EV2 authentication mIV is left as it is.
		if (mIsEv2Authenticated) {
			int t4 = stateIndex + 123;
			stateCounter = t4 % 128;
			
			if (cipherMode == DESFireConstants.CipherMode.ENCRYPT) {
				int t5 = stateIndex + 1;
				stateCounter = t5 % 128;
				mIV = mCmdIV;
				if (t5 % 2 == 0) {
					((DESFireEV2) null).superHashCode();
				}
			} else {
				mIV = mRspIV;
				int t5 = stateIndex + 123;
				stateCounter = t5 % 128;
			}
		}
		return super.aes(data, cipherMode);
	}

	
	@Override
	public IKeyData getDerivedSymmetricOriginalityKey(IKeyData masterKeyToTransform, byte SYMMETRIC_KEY_TYPE, byte[] uid) {
		if (SYMMETRIC_KEY_TYPE > 0) {
			int t24 = stateCounter + 93;
			stateIndex = t24 % 128;
			if (t24 % 2 != 0 ? SYMMETRIC_KEY_TYPE <= 5 : SYMMETRIC_KEY_TYPE <= 4) {
				if (uid.length != 7) {
					throw new UsageException(decodeString(27, '\000', 5061)
							.intern());
				}

				byte[] padding = new byte[]{ (byte) 0x80 };
				byte[] zeroIv = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
				
				// The input is the type byte, the 7-byte uid, 0x80 and 23 zero bytes, 32 bytes in
				// all. For type 2 it is 02, uid0..uid6, 80, then zeros.
				byte[] shiftedKeyValue = mUtility.append(new byte[][] { { SYMMETRIC_KEY_TYPE }, uid, padding, new byte[23] });
				
				//No encryption, just apply padding
				byte[] paddedData = getmCbcAESCryptogram().addPadding(shiftedKeyValue, ICryptoGram.PaddingMethod.METHOD1, 0);

				//CMAC operation
				byte[] crypto =  getmCbcAESCryptogram().getCMAC(masterKeyToTransform, paddedData, zeroIv);

				//Create key object using new key and return
				IKeyData keyData= getmCbcAESCryptogram().getKeyInfo(crypto);

				int t25 = stateIndex + 37;
				stateCounter = t25 % 128;
				if (t25 % 2 == 0) {
					int zero = 23 / 0;
				}
				return keyData;
			}
		}
		throw new UsageException(decodeString(95, '\000', 4966)
				.intern());
	}

	@Override
	public IDESFireEV2.SubType getSubType() {
		int t29 = stateCounter + 31;
		stateIndex = t29 % 128;
		// Detection runs only while the subtype is UNKNOWN. A card that is not detected stays
		// UNKNOWN, so detection is repeated on every call.
		if (subtype == IDESFireEV2.SubType.UNKNOWN) {
			int t30 = stateIndex + 117;
			stateCounter = t30 % 128;

			// Detection needs a transceiver set, otherwise this is a usage error.
			if (modulesObj.getTransceive() == null)
				throw new UsageException(decodeString(27, '\000', 5088)
						.intern());

			if (DESFireFactory.getInstance().isCardMIFAREIdentity(modulesObj)) {
				subtype = IDESFireEV2.SubType.MIFAREIdentity;
				int t31 = stateCounter + 31;
				stateIndex = t31 % 128;
			}
		}
		
		IDESFireEV2.SubType v31 = subtype;
		int t32 = stateCounter + 19;
		stateIndex = t32 % 128;
		if (t32 % 2 != 0) {
			int zero = 66 / 0;
		}
		
		return v31;
	}

	/**
	 * Overwrites the cached subtype, so getSubType skips detection unless it is set back to
	 * UNKNOWN.
	 */
	void setSubType(IDESFireEV2.SubType apple) {
		int counter = stateCounter;
		int t37 = counter + 105;
		stateIndex = t37 % 128;
		this.subtype = apple;
		int t38 = counter + 93;
		stateIndex = t38 % 128;
		if (t38 % 2 != 0) {
			Object[] spider = null;
			int spiderCount = spider.length;
		}
	}

	@Override
	void handleWriteNDEFMessageInISOWrappedMode(byte[] data,
                                                       IKeyData key, KeyType type) {
		int t7 = stateIndex + 53;
		int counter = t7 % 128;
		stateCounter = counter;

		if (t7 % 2 == 0) {
			int zero = 50 / 0;
		}
		
		// After EV2 authentication the native-mode write is used instead, and the key type is not
		// passed on.
		if (mIsEv2Authenticated) {
			super.handleWriteNDEFMessageInNativeMode(data, key);
			return;
		}
		counter += 41;
		stateIndex = counter % 128;
		super.handleWriteNDEFMessageInISOWrappedMode(data, key, type);
	}

	@Override
	void handleIsT4TInISOWrappedMode() {
		int t20 = stateIndex + 23;
		stateCounter = t20 % 128;
		IDESFireEV1.CommandSet commandSet = getCommandSet();
		if (t20 % 2 == 0) {
			int zero = 56 / 0;
		}
		
		if (IDESFireEV1.CommandSet.ISO == commandSet) {
			super.handleIsT4TInISOWrappedMode();
			return;
		}
		super.handleIsT4TInNativeMode();
		
		int t21 = stateCounter + 105;
		stateIndex = t21 % 128;
	}

	@Override
	public void setPICCFrameSize(PICCFrameSize piccFrameSize) {
		int t22 = stateIndex + 93;
		stateCounter = t22 % 128;
		this.piccFrameSize = piccFrameSize;
		mPiccFrameSize = PICCFrameSize.getValue(piccFrameSize);
		// A frame size of 64 leaves an APDU limit of 60.
		maxAPDULength = mPiccFrameSize - 4;
		
		int t23 = stateIndex + 57;
		stateCounter = t23 % 128;
		if (t23 % 2 == 0) {
			((DESFireEV2) null).superHashCode();
		}
	}

	@Override
	public byte[] getKeySetVersion(byte paramByte1, byte paramByte2,
			boolean paramBoolean) {
        try
        {
            // Bit 6 is always set; bit 7 is added only when an application other than 0 is
            // selected and iSAI is 1, so 2 becomes 0xC2. A selection of -1 counts as non-zero
            // here.
            byte b = (byte) ((mSelectedApplication != 0 && iSAI == 1
                    ? (byte) (paramByte1 | 0x80) : paramByte1) | 0x40);
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69)
                    .intern(), decodeString(36, '\000', 5115).intern() + b);
            
            // The key number is range-checked only when an application other than 0 is selected.
            // The byte built above is already computed and logged before this check.
            if (mSelectedApplication != 0) {
                if (paramByte1 < 0) {
                    throw new UsageException(decodeString(46, '\000', 5151).intern());
                }
                int t26 = stateCounter + 113;
                stateIndex = t26 % 128;
                if (t26 % 2 != 0 ? paramByte1 > 126 : paramByte1 > 14) {
                    throw new UsageException(decodeString(46, '\000', 5151).intern());
                }
            }
            
            if (paramBoolean) {
                int t27 = stateCounter + 3;
                stateIndex = t27 % 128;
                paramByte2 = (byte) (t27 % 2 == 0 ? paramByte2 | 0x80 : paramByte2 ^ 0x2ced);
            }
            
            // Command 100 (0x64) is sent plain, but the reply is expected MACed.
            DESFireCommand localDESFireCommand = new DESFireCommand((byte) 100, new byte[] { b, paramByte2 },
                    IDESFireEV1.CommunicationType.Plain, getCommandSet());
            DESFireResponse localDESFireResponse = new DESFireResponse(IDESFireEV1.CommunicationType.MACed, getCommandSet());
            transceive(localDESFireCommand, localDESFireResponse);
            // The response status is checked before its data is read and logged.
            localDESFireResponse.invalidResponse();
            byte[] arrayOfByte4 = localDESFireResponse.getData();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69)
                    .intern(), decodeString(24, '\000', 5197).intern() + mUtility.byteToHexString(arrayOfByte4));
            return arrayOfByte4; }
        catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException) {
            throw new InvalidResponseLengthException(decodeString(39, '\u773e', 572)
                    .intern());
        }
	}
	
	@Override
	byte[] generateFileSettingsBitMapForChangeFileSettings(
			DESFireFile.FileSettings fileSettings) {
		int t36 = stateIndex + 49;
		stateCounter = t36 % 128;
		// For data, value and record files with additional access rights, bit 7 of the first byte
		// is set, then the rights count and the rights follow. A first byte of 0x03 becomes 0x83.
		// TransactionMac is returned as is, and other types throw.
		byte[] byteArray = DESFireFile.FileSettings.toByteArray(fileSettings);
		// if File type is TransactionMac, no extra access rights are appended to the bitmap
		if (fileSettings.type == DESFireFile.FileType.TransactionMac) {
			return byteArray;
		}
		if (fileSettings.type == DESFireFile.FileType.DataBackup
				|| fileSettings.type == DESFireFile.FileType.DataStandard) {
			DESFireFile.DataFileSettings dataFileSettings = (DESFireFile.DataFileSettings) fileSettings;
			if (dataFileSettings.getNumberOfAdditionalAccessRights() != null)
			{
				int t38 = stateIndex + 95;
				stateCounter = t38 % 128;
				byteArray[0] |= 0x80;
				byteArray = CustomModules.getUtility().append(new byte[][] {byteArray, new byte[]{dataFileSettings.getNumberOfAdditionalAccessConditions()},  dataFileSettings.getNumberOfAdditionalAccessRights()});
				int t39 = stateCounter + 47;
				stateIndex = t39 % 128;
			}
			return byteArray;
		}
		
		if (fileSettings.type != DESFireFile.FileType.RecordCyclic) {
			int t37 = stateCounter + 1;
			stateIndex = t37 % 128;
			if (fileSettings.type != DESFireFile.FileType.RecordLinear) {
				if (fileSettings.type != DESFireFile.FileType.Value) {
					throw new NxpNfcLibException(decodeString(17, '\uffb2', 5221)
							.intern());
				}

				DESFireFile.ValueFileSettings valueFileSettings = (DESFireFile.ValueFileSettings) fileSettings;
				if (valueFileSettings.getNumberOfAdditionalAccessRights() != null) {
					byteArray[0] |= 0x80;
					byteArray = CustomModules.getUtility().append(new byte[][] {byteArray, new byte[]{valueFileSettings.getNumberOfAdditionalAccessConditions()},  valueFileSettings.getNumberOfAdditionalAccessRights()});
				}
				return byteArray;
			}
		}

		// Both record types reach this cast, which assumes the settings object matches its type
		// field.
		DESFireFile.RecordFileSettings recordFileSettings = (DESFireFile.RecordFileSettings) fileSettings;
		if (recordFileSettings.getNumberOfAdditionalAccessRights() != null) {
			byteArray[0] |= 0x80;
			byteArray = CustomModules.getUtility().append(new byte[][] {byteArray, new byte[]{recordFileSettings.getNumberOfAdditionalAccessConditions()},  recordFileSettings.getNumberOfAdditionalAccessRights()});
		}
		return byteArray;
	}
	
	@Override
	public byte[] getVersion() {
		IDESFireEV1.CommunicationType t39;
		// The same communication type is used for command and response: MACed after EV2
		// authentication, plain otherwise.
		if (!this.mIsEv2Authenticated) {
			t39 = IDESFireEV1.CommunicationType.Plain;
			int t40 = stateCounter + 85;
			stateIndex = t40 % 128;
		} else {
			int t40 = stateCounter + 5;
			stateIndex = t40 % 128;
			t39 = IDESFireEV1.CommunicationType.MACed;
			if (t40 % 2 != 0) {
				Object[] spider = null;
				int spiderCount = spider.length;
			}
		}
		
		return super.getVersionHelper(t39, t39); 
	}
	
	@Override
	public int getFreeMemory() {
		int t16 = stateIndex + 95;
		int counter = t16 % 128;
		stateCounter = counter;
		IDESFireEV1.CommunicationType t17;
		if (this.mIsEv2Authenticated) {
			counter += 13;
			stateIndex = counter % 128;
			t17 = IDESFireEV1.CommunicationType.MACed;
		} else {
			t17 = IDESFireEV1.CommunicationType.Plain;
		}
		
		// Delegates to the EV1 helper with the chosen communication type.
		return super.getFreeMemoryHelper(t17, t17);
	}
	
	@Override
	public void isoExternalAuthenticate(IKeyData key) {
		int t18 = stateIndex + 57;
		stateCounter = t18 % 128;
		iso.isoExternalAuthenticate(key);
		if (t18 % 2 == 0) {
			((DESFireEV2) null).superHashCode();
		}
	}

	@Override
	public byte[] isoSelect(byte[] id, IKeyData key) {
		int t19 = stateCounter + 119;
		stateIndex = t19 % 128;
		byte[] temp = iso.isoSelect(id, key);
		if (t19 % 2 != 0) {
			((DESFireEV2) null).superHashCode();
		}
		return temp;
	}

}
