package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;

class DESFireEV1 implements IDESFireEV1 {
	private static int flowCounter;
	private static int flowIndex = 1;
	// Encoded string table and key used by decodeString
	private static char[] encodedChars;
	private static long keyMultiplier;
	private ICryptoGram mCBCdesCipher;
	private ICryptoGram mCbcAESCryptogram;
	private ICryptoGram mECBdesCipher;
	ICryptoGram mEcbAESCryptogram;
	IKeyData sessionKey = null;
	IDESFireEV1.AuthType mCurrentAuth = IDESFireEV1.AuthType.Native;
	byte[] mIV = null;
	boolean mIsAuthenticated = false;
	final CustomModules modulesObj;
	final IUtility mUtility;

	/**
	 * Exchanges an authentication command and returns the card's challenge after one cipher pass.
	 * Returns null when the auth type or command set matches no case.
	 */
	public byte[] sendCommandAndGenerateRandomNumberB(final byte[] aCmdBuff,
			final AuthType aAuthType, final KeyType aKeyType,
			final IKeyData aSessionKey) {
		final String Send = DESFireEV1.decodeString(10, '\u0205', 78).intern();
		final String textAdd = DESFireEV1.decodeString(19, '\uc549', 461).intern();
		final String textAdd2 = DESFireEV1.decodeString(16, '\0', 480).intern();
		byte[] rndChallenge_enc = null;
		byte[] randResponse = null;
		switch (aAuthType) {
		case Native:
			switch (getCommandSet()) {
			case Native: {
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd + mUtility.byteToHexString(aCmdBuff));
				final byte[] response = modulesObj.getTransceive().apduExchange(
						aCmdBuff);
				DESFireUtil.invalidResponse(response);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd2 + mUtility.byteToHexString(response));
				// Native framing puts the status byte first, so it is dropped. A 9-byte reply
				// gives an 8-byte challenge.
				rndChallenge_enc = Arrays.copyOfRange(response, 1, response.length);
				// The IV restarts at zeros, 8 bytes for the DES-based block size.
				mIV = new byte[8];
				// The session key is set before the cipher call that follows.
				sessionKey = aSessionKey;
				// Only Native auth runs this pass in ENCRYPT mode. The ISO and AES paths decrypt.
				randResponse = tripleDesNative(rndChallenge_enc,
						DESFireConstants.CipherMode.ENCRYPT);
				break;
			}
			case ISO: {
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd + mUtility.byteToHexString(aCmdBuff));
				final byte[] response = modulesObj.getTransceive().apduExchange(
						aCmdBuff);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd2 + mUtility.byteToHexString(response));
				// On the ISO path the reply is logged before it is checked, unlike the Native
				// path.
				DESFireUtil.invalidResponseISO(response);
				// ISO framing ends with two status bytes, so they are dropped. A 10-byte reply
				// gives an 8-byte challenge.
				rndChallenge_enc = Arrays.copyOfRange(response, 0, response.length - 2);
				mIV = new byte[8];
				sessionKey = aSessionKey;
				randResponse = tripleDesNative(rndChallenge_enc,
						DESFireConstants.CipherMode.ENCRYPT);
				break;
			}
			default:
				break;
			}
			break;

		case ISO:
			switch (getCommandSet()) {
			case Native: {
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd + mUtility.byteToHexString(aCmdBuff));
				final byte[] response = modulesObj.getTransceive().apduExchange(
						aCmdBuff);
				DESFireUtil.invalidResponse(response);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd2 + mUtility.byteToHexString(response));
				rndChallenge_enc = Arrays.copyOfRange(response, 1, response.length);
				mIV = new byte[8];
				sessionKey = aSessionKey;
				randResponse = tripleDes(rndChallenge_enc,
						DESFireConstants.CipherMode.DECRYPT);
				break;
			}
			case ISO: {
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd + mUtility.byteToHexString(aCmdBuff));
				final byte[] response = modulesObj.getTransceive().apduExchange(
						aCmdBuff);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd2 + mUtility.byteToHexString(response));
				DESFireUtil.invalidResponseISO(response);
				rndChallenge_enc = Arrays.copyOfRange(response, 0, response.length - 2);
				mIV = new byte[8];
				sessionKey = aSessionKey;
				randResponse = tripleDes(rndChallenge_enc,
						DESFireConstants.CipherMode.DECRYPT);
				break;
			}
			default:
				break;
			}
			break;

		case AES:
			switch (getCommandSet()) {
			case Native: {
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd + mUtility.byteToHexString(aCmdBuff));
				final byte[] response = modulesObj.getTransceive().apduExchange(
						aCmdBuff);
				DESFireUtil.invalidResponse(response);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd2 + mUtility.byteToHexString(response));
				rndChallenge_enc = Arrays.copyOfRange(response, 1, response.length);
				// AES uses a 16-byte block, so the zero IV is 16 bytes here.
				mIV = new byte[16];
				sessionKey = aSessionKey;
				randResponse = aes(rndChallenge_enc,
						DESFireConstants.CipherMode.DECRYPT);
				break;
			}
			case ISO: {
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd + mUtility.byteToHexString(aCmdBuff));
				final byte[] response = modulesObj.getTransceive().apduExchange(
						aCmdBuff);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd2 + mUtility.byteToHexString(response));
				DESFireUtil.invalidResponseISO(response);
				rndChallenge_enc = Arrays.copyOfRange(response, 0, response.length - 2);
				mIV = new byte[16];
				sessionKey = aSessionKey;
				randResponse = aes(rndChallenge_enc,
						DESFireConstants.CipherMode.DECRYPT);
				break;
			}
			default:
				break;
			}
			break;

		default:
			break;
		}
		return randResponse;
	}

	/**
	 * Each cipher getter builds its instance on the first call and reuses it afterwards.
	 */
	protected ICryptoGram getmEcbAESCryptogram() {
		if (null == mEcbAESCryptogram) {
			mEcbAESCryptogram = modulesObj.getCrypto().getAESCrypto(
					ICrypto.CryptAlgoMode.ECB);
		}
		return mEcbAESCryptogram;
	}

	protected ICryptoGram getmCbcAESCryptogram() {
		if (null == mCbcAESCryptogram) {
			mCbcAESCryptogram = modulesObj.getCrypto().getAESCrypto(
					ICrypto.CryptAlgoMode.CBC);
		}
		return mCbcAESCryptogram;
	}

	protected ICryptoGram getmECBdesCipher() {
		if (null == mECBdesCipher) {
			mECBdesCipher = modulesObj.getCrypto().getTripleDESCrypto(
					ICrypto.CryptAlgoMode.ECB);
		}
		return mECBdesCipher;
	}

	protected ICryptoGram getmCBCdesCipher() {
		if (null == mCBCdesCipher) {
			mCBCdesCipher = modulesObj.getCrypto().getTripleDESCrypto(
					ICrypto.CryptAlgoMode.CBC);
		}
		return mCBCdesCipher;
	}

	/**
	 * Picks the communication mode for reading a value file. A settings object that is not
	 * ValueFileSettings fails the cast with ClassCastException.
	 */
	private CommunicationType getCommModeForGetValueCmd(
			final DESFireFile.FileSettings aFileSettings) {
		boolean creditEnabled = false;
		boolean condition4Validated = false;
		final DESFireFile.ValueFileSettings valueSettings = (DESFireFile.ValueFileSettings) aFileSettings;

		// read access uses key 0xE
		boolean condition1 = false;
		if (0xe == aFileSettings.readAccess) {
			condition1 = true;
		}

		// read/write access uses key 0xE
		boolean condition2 = false;
		if (0xe == aFileSettings.readWriteAccess) {
			condition2 = true;
		}

		// write access uses key 0xE as well as read and read/write access
		if (0xe == aFileSettings.writeAccess) {
			if (condition1 && condition2) {
				condition4Validated = true;
			}
		}

		creditEnabled = valueSettings.getFreeValueEnabled;

		// Perform these steps only if authentication done
		if (mIsAuthenticated) {
			if (!creditEnabled) {
				// comm mode is plain or all access rights use key 0xE
				if (CommunicationType.Plain == aFileSettings.getComSettings()
						|| condition4Validated) {
					if (AuthType.Native == mCurrentAuth) {
						return CommunicationType.Plain;
					} else {
						return CommunicationType.MACed;
					}
				}
			}

			else {
				if (AuthType.Native == mCurrentAuth) {
					return CommunicationType.Plain;
				} else {
					return CommunicationType.MACed;
				}
			}
		}

		// else for non-authenticated case
		else {
			// Without authentication, free value or all-0xE access forces Plain.
			if (condition4Validated || creditEnabled) {
				// return plain from here
				return CommunicationType.Plain;
			} else {
				return aFileSettings.comSettings;
			}
		}

		// Reached when authenticated, free value is off, and the file is neither plain nor
		// all-0xE.
		return aFileSettings.comSettings;
	}

	/**
	 * Reads sth chars from encodedChars starting at sthelse. A range past the end of the table
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static String decodeString(final int sth,
			final char anotherone, final int sthelse) {
		final char[] decodedChars = new char[sth];
		int i = 0;
		while (i < sth) {
			decodedChars[i] = (char) (DESFireEV1.encodedChars[sthelse + i]
					^ i * DESFireEV1.keyMultiplier ^ anotherone);
			i++;
		}
		return new String(decodedChars);
	}

	/**
	 * The unchecked cast lets a checked Throwable be thrown without declaring it. This method
	 * never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(
			final Throwable sth) throws T {
		throw (T) sth;
	}

	static class NativeNdefInfo {
		int appId;
		int fileid;
		/**
		 * Stays false until the info is filled in.
		 */
		boolean isInfoValid = false;
	}

	private int superHashCode() {
		return super.hashCode();
	}

}
