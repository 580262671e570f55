package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;

class DESFireEV1 implements IDESFireEV1 {

	private static int branchCounter;
	private static int apduExchange = 1;
	/**
	 * Upper bound on the bytes per frame when a long ChangeKey command is split into frames.
	 */
	int maxAPDULength = 60;
	/**
	 * Stays -1 until an application is selected. Creating an application needs 0x00, and a key
	 * change while 0x00 is selected clears the authenticated state.
	 */
	int mSelectedApplication = -1;
	IDESFireEV1.AuthType mCurrentAuth = IDESFireEV1.AuthType.Native;
	int mCurrentKeyNo = 0;
	byte[] mIV = null;
	boolean mIsAuthenticated = false;
	final CustomModules modulesObj;
	
	final IUtility mUtility;

	/**
	 * Builds the ChangeKey payload for ISO or AES sessions: the header in clear, then the
	 * encrypted key block. The CRC32 values are stored little-endian, so 0x12345678 becomes 78 56
	 * 34 12.
	 */
	byte[] getAESORISOAuthChangeKeyCipherKeyData(int cardKeyNo, byte keyNo, byte[] header, byte[] newKey, byte keyVersion, byte[] oldKey, boolean appendKeyVersion, byte command) {
		
		boolean currentKey = keyNo == mCurrentKeyNo;
		byte[] data = null;
		byte[] cipherData = null;

		// Only when the key being changed is the one this session authenticated with, and
		// cardKeyNo is 0, is the new key sent without XOR and with a single CRC.
		if (currentKey && cardKeyNo == 0) {

			// update with new key version
			if (appendKeyVersion)
				newKey = mUtility.append(newKey, keyVersion);

			int newCrc = mUtility.crc32(mUtility.append(command, 
					new byte[][] { header, newKey }));

			data = mUtility.append(new byte[][] { newKey,
					new byte[] { (byte) newCrc, (byte) (newCrc >> 8), (byte) (newCrc >> 16), (byte) (newCrc >>> 24) } });

		} else {

			// This CRC must be taken before the loops below, because they XOR newKey in place. It
			// covers the plain new key without the version byte.
			int crc = mUtility.crc32(newKey);

			// 1). XOR new key data with old key BEFORE it is encrypted
			int size = oldKey.length == 8 ? 8 : 16;

			// An 8-byte old key is repeated across the new key. With a 16-byte new key, byte 9 is
			// XORed with oldKey[1].
			if (size == 8) {
				for (int i = 0; i < newKey.length; i++)
					newKey[i] ^= oldKey[(i % 8)];
			} else {

				// A 24-byte new key with a 16-byte old key wraps around, so byte 16 is XORed with
				// oldKey[0].
				if (size == 16 && newKey.length == 24 && oldKey.length == 16) {

					for (int i = 0; i < newKey.length; i++)
						newKey[i] ^= (oldKey[(i % 16)]);

				} else {

					// Indexes oldKey directly, so oldKey must be at least as long as newKey.
					for (int i = 0; i < newKey.length; i++)
						newKey[i] ^= oldKey[i];

				}
			}

			// The first CRC covers command, header, XORed key and, for AES keys, the version byte.
			data = mUtility.append(command, new byte[][] { header, newKey });

			if (appendKeyVersion)
				data = mUtility.append(data, keyVersion);
			
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(21, '\u246f', 1267).intern() + data.length + decodeString(1, '\0', 1232).intern() + mUtility.dumpBytes(data));
			
			int newCrc = mUtility.crc32(data);

			// The version byte goes after the XORed key, ahead of both CRCs.
			if (appendKeyVersion)
				newKey = mUtility.append(newKey, keyVersion);

			data = mUtility.append(new byte[][] { newKey,
					new byte[] { (byte) newCrc, (byte) (newCrc >> 8), (byte) (newCrc >> 16), (byte) (newCrc >>> 24) } });

			data = mUtility.append(new byte[][] { data,
					{ (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >>> 24) } });

		}
		
		// Pads to the cipher block size of the authenticated mode, AES or DES.
		if (mCurrentAuth == AuthType.AES) 
			data = getmEcbAESCryptogram().addPadding(data, ICryptoGram.PaddingMethod.METHOD1, 0);
		else
			data = getmECBdesCipher().addPadding(data, ICryptoGram.PaddingMethod.METHOD1, 0);

		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(17, '\0', 1288).intern() + data.length + decodeString(1, '\0', 1232).intern() + mUtility.dumpBytes(data));
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(24, '\0', 1305).intern() + mUtility.dumpBytes(mIV));
		
		cipherData = encrypt(data);
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(23, '\0', 1329).intern() + header.length + decodeString(1, '\0', 1232).intern() + mUtility.dumpBytes(header));
		// The header stays readable and only the key block is encrypted.
		byte[] sendBuffer = mUtility.append(new byte[][] { header, cipherData });
		return sendBuffer;
		
	}

	DESFireResponse changeKeyCommandTransfer(byte[] sendBuffer) {
		// Always sends command 0xC4 in Plain mode, because the payload is already encrypted.
		DESFireCommand cmd = new DESFireCommand((byte) 0xC4, sendBuffer, CommunicationType.Plain, getCommandSet());
		DESFireResponse response = new DESFireResponse(CommunicationType.Plain, getCommandSet());

		// Sends frames of at most maxAPDULength bytes until the whole command has gone out.
		while (cmd.hasAdditionalFrame()) {
			response.addFrame(modulesObj.getTransceive().apduExchange(cmd.getFrameDESFireEV1(maxAPDULength)));
		}

		// Collects any further response frames before the IV is updated.
		while (response.hasAdditionalFrame()) {
			response.addFrame(modulesObj.getTransceive().apduExchange(response.additionalFrame()));
		}

		// Native sessions keep their IV unchanged.
		if (mCurrentAuth != AuthType.Native) {
			
			if ((mCurrentAuth == AuthType.AES)) {
					
				if (response.mData.length >= 8) {
					
					// The new IV is the CMAC over the response data without its last 8 bytes,
					// followed by SW2.
					mIV = this.generateCMACAES(
							mUtility.append(Arrays.copyOfRange(response.mData, 0, response.mData.length - 8), response.mSW2));
				} else {
					// too short to carry a CMAC: only the status is checked
					DESFireUtil.invalidResponse(response);
					return response;
				}
			} else {
				
				// ISO sessions take the returned data itself as the next IV.
				mIV = response.getData();
			}
		}

		DESFireUtil.invalidResponse(response);
		return response;
	}

	/**
	 * Function to check Validity of the key as per respective key type
	 * @param keyType is EnumType of Key
	 * @param key is Key Buffer 
	 */
	void isValidKeyForGivenType(KeyType keyType, byte[] key) {
		
		// Key types not listed below pass without any check.
		if(keyType == KeyType.AES128) {
			
			if(key.length != 16 ) {
				throw new UsageException(decodeString(50, '\u6311', 1352).intern());
			}
			return;
		} 
		
		if (keyType == KeyType.THREEDES) {
			// the first and second eight bytes must be the same
			if(key.length != 16 ) {
				throw new UsageException(decodeString(50, '\u6311', 1352).intern());
			}
			byte[] firstKey = Arrays.copyOfRange(key, 0, 8);
			byte[] secondKey = Arrays.copyOfRange(key, 8, 16);
			if (!Arrays.equals(firstKey, secondKey)) {
				throw new UsageException(decodeString(149, '\ub6f4', 1402).intern());
			}
			return;
			
		} else if (keyType == KeyType.TWO_KEY_THREEDES) {
			// the first and second eight bytes must differ
			if(key.length != 16 ) {
				throw new UsageException(decodeString(50, '\u6311', 1352).intern());
			}
			byte[] firstKey = Arrays.copyOfRange(key, 0, 8);
			byte[] secondKey = Arrays.copyOfRange(key, 8, 16);
			if (Arrays.equals(firstKey, secondKey)) {
				throw new UsageException(decodeString(166, '\0', 1551).intern());
			}
			return;
			
		} else if(keyType == KeyType.THREE_KEY_THREEDES) {
			if(key.length != 24 ) {
				throw new UsageException(decodeString(50, '\ua66f', 1717).intern());
			}
			return;
			
		}
	}
	
	/**
	 * Both keys are copied so the in-place XOR never changes the caller's arrays.
	 */
	DESFireResponse changeKeyHelper(int cardKeyNo, int keyNo, byte[] oldKey, byte[] newKey, byte keyVersion,
			KeyType keyType, byte changeKeyCmd) {

		// 1 Backup old and new keys since both can be modified
		
		oldKey = Arrays.copyOfRange(oldKey, 0, oldKey.length);
		newKey = Arrays.copyOfRange(newKey, 0, newKey.length);

		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(38, '\u9538', 1767).intern() + cardKeyNo
				+ decodeString(8, '\ucb04', 1805).intern() + keyNo + decodeString(15, '\0', 1813).intern() + keyVersion + decodeString(8, '\0', 1828).intern() + keyType.name());

		// 2 prepare header
		byte[] header = prepareChangeKeyCommandHeaderBuffer((byte) cardKeyNo, (byte) keyNo, keyType);

		byte[] sendBuffer = null;

		switch (mCurrentAuth) {

		case Native:

			// the key version is appended to the key data only for AES keys
			boolean appendKeyVersion = keyType == KeyType.AES128 ? true : false;

			// The native path does not receive changeKeyCmd.
			sendBuffer = getNativeAuthChangeKeyCipherKeyData(cardKeyNo, (byte) keyNo, header, newKey, keyVersion, oldKey,
					appendKeyVersion);

			break;

		case ISO: 
		case AES:

			// the key version is appended to the key data only for AES keys
			appendKeyVersion = keyType == KeyType.AES128 ? true : false;
			sendBuffer = getAESORISOAuthChangeKeyCipherKeyData(cardKeyNo, (byte) keyNo, header, newKey, keyVersion, oldKey,
					appendKeyVersion, changeKeyCmd);
			break;
			
		default:
				break;
		}

		DESFireResponse response = changeKeyCommandTransfer(sendBuffer);
		DESFireUtil.invalidResponse(response);
		// After a key change at level 0x00, the session must authenticate again.
		if (mSelectedApplication == 0x00) {
			mIsAuthenticated = false;
		}

		return response;
	}

	@Override
	public void changeKey(int keyno, KeyType keyType, byte[] oldKey, byte[] newKey, byte keyVersion) {
		// Requires an authenticated session. Key changes always target cardKeyNo 0 with command
		// 0xC4.
		if(!mIsAuthenticated) 
			throw new UsageException(decodeString(44, '\0', 1836).intern());
		
		try {
			changeKeyHelper(0, keyno, oldKey, newKey, keyVersion, keyType,
					(byte) 0xC4).invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(24, '\0', 1880).intern());
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}
	
	@Override
	public byte getKeyVersionFor(int keyno) {
		try {

			byte keyVersion;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(36, '\0', 1904).intern() + keyno);

			// The 0..0x0E range is checked only outside level 0x00. At that level any keyno is
			// cast to one byte.
			if(mSelectedApplication != 0) {
				
				if(keyno<0 || keyno > 0x0E)
					throw new UsageException(decodeString(46, '\u0aa9', 1940).intern());
			}

			DESFireCommand command = new DESFireCommand((byte) 0x64, new byte[] { (byte) keyno }, CommunicationType.Plain,
					getCommandSet());
			DESFireResponse response = new DESFireResponse(CommunicationType.Plain, getCommandSet());
			transceive(command, response);

			DESFireUtil.invalidResponse(response);
			byte[] data = response.getData();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(24, '\uca6c', 1986).intern() + mUtility.byteToHexString(data));
			// An empty response throws here and becomes InvalidResponseLengthException.
			keyVersion = data[0];

			return keyVersion;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public void createApplication(byte[] applicationId, EV1ApplicationKeySettings settings, byte[] isoFileId,
			byte[] isoDfName) {
		
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), 
			decodeString(29, '\0', 2010).intern() + mUtility.byteToHexString(settings.toByteArray()));
		
		// Checks run in this order, so a null AID is reported before the selection state is
		// checked.
		if (applicationId == null) {
			throw new UsageException(decodeString(40, '\u5284', 2039).intern());
		} else if (applicationId.length != 3) {
			throw new UsageException(decodeString(38, '\0', 2079).intern());
		} else if (mSelectedApplication != 0x00) {
			throw new UsageException(
					decodeString(64, '\u1a15', 2117).intern());
		} else if (null == isoFileId) {
			throw new UsageException(
					decodeString(39, '\0', 2181).intern());
		} else if (isoFileId.length != 2) {
			throw new UsageException(
					decodeString(44, '\u1ed1', 2220).intern());
		} else if (isoDfName != null && isoDfName.length > 16) {
			throw new UsageException(decodeString(53, '\0', 2264).intern());
		}

		// Sent order: AID (3 bytes), key settings, ISO file ID (2 bytes), DF name.
		createApplication(
				mUtility.append(new byte[][] { applicationId, settings.toByteArray(), isoFileId, isoDfName }));
	}

	@Override
	public void createApplication(byte[] applicationId, EV1ApplicationKeySettings settings) {
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
				decodeString(29, '\0', 2010).intern() + mUtility.byteToHexString(settings.toByteArray()));
		if (applicationId == null) {
			throw new UsageException(decodeString(41, '\0', 2317).intern());
		} else if (applicationId.length != 3) {
			throw new UsageException(decodeString(38, '\0', 2079).intern());
		} else if (mSelectedApplication != 0x00) {
			throw new UsageException(
					decodeString(64, '\u1a15', 2117).intern());
		}

		createApplication(mUtility.append(new byte[][] { applicationId, settings.toByteArray() }));
	}

	/**
	 * Command 0xCA takes its communication mode from the mode table, and the response is parsed as
	 * MACed.
	 */
	private void createApplication(byte[] data) {
		
		try {
			DESFireCommand command = new DESFireCommand((byte) 0xCA, data,
					getCommandCommunicationMode((byte) 0xCA), getCommandSet());
			DESFireResponse response = new DESFireResponse(CommunicationType.MACed, getCommandSet());
			this.transceive(command, response);

			response.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(35, '\u2e50', 2358).intern());
			
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public void deleteApplication(int appId) {

		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(37, '\ud008', 2393).intern() + appId);
		try {
			// The application number is converted to the 3-byte AID form.
			deleteApplication(mUtility.intToBytes(appId, 3));
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}


}
