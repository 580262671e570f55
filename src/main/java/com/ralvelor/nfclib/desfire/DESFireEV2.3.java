package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import java.util.Arrays;

class DESFireEV2 extends DESFireEV1 implements IDESFireEV2{
	
	private static char[] decodeChars;
	private static long lastExchangeTime;
	private static int flowCounter, flowState;

	boolean mIsEv2Authenticated = false;
	protected int iSAI = 0;
	private byte[] mTranscationIdentifier = null;
	private int mCommandCounter = 0;
	/**
	 * Command initialization vector
	 */
	private byte[] mCmdIV = null;
	/**
	 * Response initialization vector
	 */
	private byte[] mRspIV = null;
	private boolean ev2ChangeKey = false;		

	/**
	 * Returns the key set versions of the selected application.
	 */
	@Override
	public byte[] getAllKeySetVersion() {		
		int fc = (((flowCounter + 113) * 1) % 128);
		flowState = fc;
		byte[] keyVersions = null;
		final DESFireCommand cmd;
		DESFireResponse rsp;
				
		try {
			if (mSelectedApplication == 0) {
				throw new UsageException(decodeString(54, '\ue66c', 786).intern());
			}
			
			cmd = new DESFireCommand((byte) 0x64, new byte[] {},
					IDESFireEV1.CommunicationType.Plain, getCommandSet());

			rsp = new DESFireResponse(IDESFireEV1.CommunicationType.MACed, getCommandSet());
			transceive(cmd, rsp);
			rsp.invalidResponse();
			keyVersions =  rsp.getData();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(),
			decodeString(27, '\u9cd5', 840).intern() + mUtility.byteToHexString(keyVersions));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(39, '\u773e', 572).intern());
		}
		fc = (((flowState + 53) * 1) % 128);
		flowCounter = fc;
		if (fc % 2 == 0) {
			
			return keyVersions;
		}else{
			try{
				int dummy =0;
				dummy = 36/dummy;
				return keyVersions;
			}catch(Throwable T){
				throw T;
			}
		}
	}
	
	
	/*
	 * Changes one of the MISMART keys.
	 */

	@Override
	public void changeMISMARTKey(int keyNo, KeyType keyType, byte[] oldKey, byte[] newKey, byte keyVersion) {
		if (keyNo != 0x10) {
			int fc = (((flowCounter + 119) * 1) % 128);
			flowState = fc;
			if ((fc % 2 != 0 ? keyNo != 0x11 : keyNo != 0x45) && keyNo != 0x12) { 
				throw new UsageException(decodeString(41, '\0', 867).intern());
			}
		}
		changePICCKeys(keyNo, keyType, oldKey, newKey, keyVersion);
		int fc = (((flowCounter + 123) * 1) % 128);
		flowState = fc;
	}
	
	/*
	 * Changes one of the Virtual Card keys.
	 */
    @Override
	public void changeVCKey(int keyNo, byte[] oldKey, byte[] newKey, byte keyVersion) {
    	if (keyNo != 0x20 && keyNo != 0x21) {
    		int fc = (((flowCounter + 7) * 1) % 128);
    		flowState = fc;
    		if ((fc % 2 != 0 ? keyNo != 0x22 : keyNo != 0x51) && keyNo != 0x23) { 
    			throw new UsageException(decodeString(36, '\0', 908).intern());
    		}
		}
	
		changePICCKeys(keyNo, KeyType.AES128, oldKey, newKey, keyVersion);
    	int fc = (((flowCounter + 49) * 1) % 128);
		flowState = fc;
		if (fc % 2 == 0) {
			((DESFireEV2) null).superHashCode();
		}
	}
	
	/*
	 * Selects a Virtual Card (ISO command set only).
	 */	
	@Override
	public byte[] selectVirtualCard(byte[] uidOrRNDI, IKeyData diversifiedMasterKeyRec, IKeyData vcKeyRec) {
		/*
		 * Structure of the ISO SELECT command:
		 * CLA  INS  P1   P2   Lc                 Data-In     Le
		 * 0x00 0xA4 0x04 0x00 length of Data-In  uidOrRNDI   0x00
		 */
		int fc = (((flowCounter + 89) * 1) % 128);
		flowState = fc; 
		String TAG;
		if (fc % 2 == 0) {
			TAG = decodeString(64, '\uef6b', 86).intern();
		} else {
			TAG = decodeString(10, '\uef6b', 69).intern();
		}
		if (getCommandSet() != IDESFireEV1.CommandSet.ISO) {
			throw new UsageException(decodeString(34, '\0', 944).intern());
		}
		byte[] temp = null;
		if (uidOrRNDI == null || uidOrRNDI.length == 0) {
			throw new UsageException(decodeString(24, '\0', 978).intern());
		}
		if (diversifiedMasterKeyRec == null) {
			throw new UsageException(decodeString(31, '\0', 1002).intern());
		}
		if (vcKeyRec == null) {
			throw new UsageException(decodeString(31, '\u7da6', 1033).intern());
		}

		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(40, '\u445e', 1064).intern() +mUtility.byteToHexString(uidOrRNDI));

		byte INS = (byte) 0xA4;
		temp = new byte[1]; // CLA 0x00

		byte[] frame = CustomModules.getUtility().append(temp, INS);
		frame = CustomModules.getUtility().append(frame,(byte) 0x04);
		frame = CustomModules.getUtility().append(frame, (byte) 0x00);
		frame = CustomModules.getUtility().append(frame,(byte)uidOrRNDI.length);
		frame = CustomModules.getUtility().append(new byte[][] { frame, uidOrRNDI });
		frame = CustomModules.getUtility().append(frame, (byte) 0x00);
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(7, '\0', 1104).intern() + mUtility.byteToHexString(frame));
		byte[] txtemp = modulesObj.getTransceive().apduExchange(frame);
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,  TAG, decodeString(7, '\0', 1111).intern() + mUtility.byteToHexString(txtemp));
		DESFireUtil.invalidResponseISO(txtemp);
		
		if (txtemp.length == 2) {
			fc = (((flowState + 39) * 1) % 128);
			flowCounter = fc;
			return new byte[0];
		}
		temp  = Arrays.copyOfRange(txtemp, 0, txtemp.length-2);
		if (temp.length == 36 && temp[0] == (byte) 0x6F) {
			int fc1 = (((flowCounter + 3) * 1) % 128);
			flowState = fc1;
			if (temp[1] == (byte) 0x22 && temp[2] == (byte) 0x85) {	
				fc1 = (((flowCounter + 53) * 1) % 128);
				flowState = fc1;
				if (temp[3] == 0x20) { //tag 0x20                                
					byte[] rndB = null;
					byte encryptedMsg[] = null;
					byte[] decryptedData = null;
					fc1 = (((flowCounter + 105) * 1) % 128);
					flowState = fc1;
					byte[] mac = null;
					byte[] veryfiedMac = null;
					rndB = Arrays.copyOfRange(temp, 4, 4 + 16);
					encryptedMsg = Arrays.copyOfRange(temp,  4+16, temp.length);
						
					byte[] sessionIV = new byte[16]; // zero IV
					
					decryptedData  = getmCbcAESCryptogram().decrypt(diversifiedMasterKeyRec, sessionIV, encryptedMsg);
					decryptedData  = removeZeroPadding(CustomModules.getUtility().xor(decryptedData, rndB)); //zero padding
					temp = decryptedData;

					byte[] mac2 = CustomModules.getUtility().append(new byte[][] { rndB, decryptedData });

					mac = getmEcbAESCryptogram().getCMAC(vcKeyRec, mac2);

					for (int i = 1, j = 0; i < 16; i+=2, j++) {                    //Keep the bytes at odd indices of the MAC
						mac[j] = mac[i];
					}
					veryfiedMac = Arrays.copyOfRange(mac, 0, 8);

					byte[] selectFrame = new byte[8 + 5];
					selectFrame[0] = (byte) 0x00;
					selectFrame[1] = (byte) 0x82;
					selectFrame[2] = (byte) 0x00;
					selectFrame[3] = (byte) 0x00;
					selectFrame[4] = (byte) veryfiedMac.length;
					System.arraycopy(veryfiedMac, 0, selectFrame, 5, veryfiedMac.length); 
					
					modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, mUtility.byteToHexString(selectFrame));
					
					
					byte[] vcRsp = modulesObj.getTransceive().apduExchange(selectFrame);
					
					modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, mUtility.byteToHexString(vcRsp));
					
					DESFireUtil.invalidResponseISO(vcRsp);
				}
			}
		}
		return temp;
	}
	
	/*
	 * Changes a key with the ChangeKey command (0xC4).
	 */	
	@Override	
	public void changeKey(int keyNo, KeyType keyType, byte[] oldKey, byte[] newKey, byte keyVersion) {			
		try {
			ev2ChangeKey = false;
			DESFireResponse rsp = changeKeyHelper(0, keyNo, oldKey, newKey, keyVersion, keyType, (byte) 0xC4);
			rsp.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(), decodeString(24, '\0', 1118).intern());
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(39, '\u773e', 572).intern());
		}
		int fc = (((flowCounter + 25) * 1) % 128);
		flowState = fc;
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(), decodeString(25, '\0', 1142).intern());
		fc = (((flowState + 19) * 1) % 128);
		flowCounter = fc;
	}

	@Override
	byte[] getAESORISOAuthChangeKeyCipherKeyData(int currentKeyNo, byte keyNo, byte[] keyData,
			byte[] currentKeyData, byte keyNoWithChangeKeyBitSet, byte[] diversifyData, boolean lenNewOnly, byte lenNewOnlyVal) {		
		int fc = (((flowState +83) * 1) % 128);
		flowCounter = fc;
		byte[] encrypted = null;
		String TAG = decodeString(10, '\uef6b', 69).intern();
		if (mIsEv2Authenticated) {

			byte[] buffer = null;
			if (ev2ChangeKey) {
				// CmdIV and RespIV calculations with a zero IV

				byte[] data = mUtility.append(new byte[][] {});

				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(36, '\u790f', 1167).intern()
						+ mUtility.byteToHexString(data));
				Arrays.fill(mIV, (byte) 0x00);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
						decodeString(22, '\0', 1203).intern() + mUtility.byteToHexString(mIV));
				mCmdIV = mEcbAESCryptogram.encrypt(sessionKey, null, data);

				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
						decodeString(40, '\u8fea', 1225).intern() + mUtility.byteToHexString(mCmdIV));

				byte[] dataReq = mUtility.append(new byte[][] {});

				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
						decodeString(37, '\udc95', 1265).intern() + mUtility.byteToHexString(dataReq));

				Arrays.fill(mIV, (byte) 0x00);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
						decodeString(22, '\0', 1203).intern() + mUtility.byteToHexString(mIV));
				mRspIV = mEcbAESCryptogram.encrypt(sessionKey, null, dataReq);

				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
						decodeString(41, '\uc21b', 1302).intern() + mUtility.byteToHexString(mRspIV));
			}
							
				if ((keyNo == mCurrentKeyNo) && (currentKeyNo == 0)) {
					
					if (lenNewOnly) {
						buffer = mUtility.append(currentKeyData, keyNoWithChangeKeyBitSet);
					}else{
						buffer = currentKeyData;
					}
					//addPadding always added to the data and then encrypted
					byte[] buffers = addPadding(buffer);
					modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
							decodeString(34, '\0', 1343).intern()
									+ mUtility.byteToHexString(buffers));

					encrypted = encrypt(buffers);

					modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
							decodeString(38, '\u9264', 1377).intern()
									+ mUtility.byteToHexString(encrypted));

					if (ev2ChangeKey) {
						fc = (((flowState + 87) * 1) % 128);
						flowCounter = fc;
						buffer = mUtility.append(new byte[][] { { (byte) 0xC6 }, mUtility.intToBytes(mCommandCounter, 2),
								mTranscationIdentifier, keyData, encrypted });
					} else {
						buffer = mUtility.append(new byte[][] { { (byte) 0xC4 }, mUtility.intToBytes(mCommandCounter, 2),
								mTranscationIdentifier, keyData, encrypted });
					}
							
				}	else {
				
					// CRC over the key data before it is combined with the diversification data
					int crc = mUtility.crc32(currentKeyData);
					byte[] CRC = { (byte) crc,
							(byte) (crc >> 8),
							(byte) (crc >> 16),
							(byte) (crc >>> 24) };

					if (diversifyData.length == 8) {
						fc = (((flowCounter + 65) * 1) % 128);
						flowState = fc;
						for (int i = 0; i < currentKeyData.length; i++) {
							currentKeyData[i] = (byte) (currentKeyData[i] ^ diversifyData[i % 8]);
						}
					} else {
						boolean tmp = (currentKeyData.length == 0x18);
						if (tmp != true) {
							fc = (((flowCounter + 101) * 1) % 128);
							flowState = fc;
							for (int i = 0; i < currentKeyData.length; i++) {
								fc = (((flowCounter + 101) * 1) % 128);
								flowState = fc;
								currentKeyData[i] = (byte) (currentKeyData[i] ^ diversifyData[i]);
							}
						} else {
							for (int i = 0; i < currentKeyData.length; i++) {
								currentKeyData[i] = (byte) (currentKeyData[i] ^ diversifyData[i % 16]);
							}
						}
					}

					byte[] newKeyData = currentKeyData;
					if(lenNewOnly){	
						newKeyData = mUtility.append(currentKeyData, keyNoWithChangeKeyBitSet);
					}
					byte[] buffers = addPadding(mUtility.append(new byte[][] { newKeyData, CRC }));

					modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
							decodeString(34, '\0', 1343).intern() + mUtility.byteToHexString(buffers));

					encrypted = encrypt(buffers);

					modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
							decodeString(38, '\u9264', 1377).intern() + mUtility.byteToHexString(encrypted));

					if (ev2ChangeKey) {
						buffer = mUtility.append(new byte[][] { { (byte) 0xC6 }, mUtility.intToBytes(mCommandCounter, 2),
								mTranscationIdentifier, keyData, encrypted });
						
						modulesObj.getLogger().log(
								ILogger.LogLevel.DEBUG,
								TAG,
								decodeString(91, '\u0d3a', 1415).intern()
										);
						modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
								decodeString(45, '\0', 1506).intern() + mUtility.byteToHexString(buffer));

					} else {
						buffer = mUtility.append(new byte[][] { { (byte) 0xC4 }, mUtility.intToBytes(mCommandCounter, 2),
								mTranscationIdentifier, keyData, encrypted });
					}			

				}

			byte[] mac = calculateMac(buffer);
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
					decodeString(31, '\u9670', 1551).intern() + mUtility.byteToHexString(mac));
			byte[] result = mUtility.append(new byte[][] { keyData, mUtility.concat(encrypted, mac) });

			fc = (((flowCounter + 115) * 1) % 128);
			flowState = fc;

			return result;
		} else {
			// Not EV2 authenticated: use the EV1 computation
			return super.getAESORISOAuthChangeKeyCipherKeyData(currentKeyNo,
					keyNo, keyData, currentKeyData, keyNoWithChangeKeyBitSet,
					diversifyData, lenNewOnly, lenNewOnlyVal);
		}

	}

	@Override
	byte[] prepareChangeKeyCommandHeaderBuffer(byte keyWithCurrKey, byte keyNo, KeyType keyType) {
		keyNo = populateKeyTypeForPiccMasterKey(keyNo, keyType);
		byte[] buffer = null;
		if (ev2ChangeKey) {
			buffer = new byte[] { keyWithCurrKey, keyNo };
			int fc = (((flowCounter + 61) * 1) % 128);
			flowState = fc;
			if (fc % 2 == 0) {
				int length = ((Object[]) null).length;
			}
			return buffer;
		}
		int fc = (((flowCounter + 105) * 1) % 128);
		flowState = fc;
		if (fc % 2 == 0) {
			buffer = new byte[(1)];
			buffer[1] = keyNo;
			return buffer;
		}
		return new byte[] { keyNo };
	}

	@Override
	DESFireResponse changeKeyCommandTransfer(byte[] keyCmdHeaderbuffer) {
		final DESFireCommand cmd;
		DESFireResponse rsp;
		
		byte command = (byte) 0xC4;
		if (ev2ChangeKey)
			command = (byte) 0xC6;
		cmd = new DESFireCommand(command,
				keyCmdHeaderbuffer,
				IDESFireEV1.CommunicationType.Plain, getCommandSet());

		rsp = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());

		while (cmd.hasAdditionalFrame()) {
			rsp.addFrame(modulesObj.getTransceive().apduExchange(cmd.getFrameDESFireEV2(maxAPDULength)));
		}
		
		while (rsp.hasAdditionalFrame()) {
			rsp.addFrame(modulesObj.getTransceive().apduExchange(rsp.additionalFrame()));
		}

		rsp.invalidResponse();

		if (mIsEv2Authenticated) {

			if ((rsp.mData != null)) {

			byte[] data = null;

			data = mUtility.append(new byte[][] {  });

			mCommandCounter++;

			Arrays.fill(mIV, (byte) 0x00);
			mCmdIV = super.aes(data, DESFireConstants.CipherMode.ENCRYPT);

			data = mUtility.append(new byte[][] {  });

			Arrays.fill(mIV, (byte) 0x00);
			mRspIV = super.aes(data, DESFireConstants.CipherMode.ENCRYPT);
		}
		}

		return rsp;
	}

	@Override
	public void ev2ChangeKey(int currentKeyNo, int newkeyNo, KeyType keyType, byte[] currKeyData, byte[] newKeyData, byte newKeyVerNo){
		int fc = (((flowCounter + 77) * 1) % 128);
		flowState = fc;
		try {
			ev2ChangeKey = true;
			final DESFireResponse rsp =
					changeKeyHelper(currentKeyNo, newkeyNo, currKeyData, newKeyData, newKeyVerNo, keyType, (byte) 0xC6);
			rsp.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(), decodeString(28, '\0', 1582).intern());
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(39, '\u773e', 572).intern());
		}
		fc = (((flowState + 7) * 1) % 128);
		flowCounter = fc;
	}

	@Override
	public void initializeKeySet(byte keySetIndex, KeyType keySetKeyType){

		try {
			if (mSelectedApplication != 0 && iSAI == 1) {
				flowState = (((flowCounter + 67) * 1) % 128);
			    keySetIndex = (byte) (keySetIndex | 0x80);
				flowState = (((flowCounter + 17) * 1) % 128);
			}
			byte keyTypeBit;

			switch (keySetKeyType) {
			case AES128:
				keyTypeBit = (2);
				break;
			case THREE_KEY_THREEDES:
				keyTypeBit = (1);
				break;
			default:
				keyTypeBit = 0;
				break;
			}

			final DESFireCommand cmd;

			cmd = new DESFireCommand((byte) 0x56, null,
					new byte[] {(byte) keySetIndex , (byte) keyTypeBit },
					IDESFireEV1.CommunicationType.MACed, mCmdSet);

			if (mCurrentAuth == IDESFireEV1.AuthType.Native) {
				int fc = (((flowCounter + 9) * 1) % 128);
				flowState = fc;
				if (fc % 2 != 0) {
					cmd.mIsMacDataIncomplete = true;
				} else{
					cmd.mIsMacDataIncomplete = false;
				}
			}

			final DESFireResponse rsp = new DESFireResponse(IDESFireEV1.CommunicationType.MACed, mCmdSet);

			transceive(cmd, rsp);
			DESFireUtil.invalidResponse(rsp);

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(), decodeString(32, '\uba35', 1610).intern());

		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(39, '\u773e', 572).intern());
		}
		int fc = (((flowCounter + 95) * 1) % 128);
		flowState = fc;
		if (fc % 2 == 0) {
			try{
				int dummy = 4;
				dummy = dummy/0;
			}catch(Throwable T){
				throw T;
			}
		}

	}
}
