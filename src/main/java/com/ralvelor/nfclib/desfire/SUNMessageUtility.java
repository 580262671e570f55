/*
 * Checks a secure dynamic messaging MAC in two ways, AES CMAC and LRP CMAC. Each verifier builds a
 * session vector from a fixed prefix, the UID and the read counter. It MACs that vector under the
 * given key to get a session key, then MACs the input data under that session key. The result is
 * cut to eight bytes by taking every second byte and compared with macValue. For empty input, the
 * AES path computes the empty-message CMAC itself with the JCE cipher. The methods share the
 * static counters below and update them as they run, and decodeString supplies log text and
 * algorithm names.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * @hide
 */
class SUNMessageUtility {

	// Bookkeeping counters: sequenceOffset stays even and sequenceCounter odd,
	// so the branches taken on the other parity (null dereference, odd steps) never run.
	private static int sequenceOffset ;
  /**
   * Shared by every method here; decodeString rewrites sequenceOffset from sequenceCounter on each
   * call.
   */
  private static int sequenceCounter = 1;
  /**
   * Read only by decodeString, together with its xorVal and offset arguments.
   */
  private static char[] encodedChars = {};
  private static long keyMask = 3848482767895336337L;	
  
	/**
	 * @hide 
	 * SUN message Utility 
	 * @param cLib
	 * @param inputData
	 * @param uid
	 * @param sdmReadCounter
	 * @param sdmMACKeyAES128
	 * @return 
	 */
	static /*hide*/
	boolean   verifySecureDynamicMessagingMacAESMode(CustomModules cLib,  byte inputData[], byte uid[], byte[] sdmReadCounter, byte[] sdmMACKeyAES128, byte macValue[]) {
	
		try {
			int entryStep = sequenceOffset + 87;
			sequenceCounter = entryStep % 128;
			// Fixed six-byte prefix of the session vector. With a 7-byte UID and a 3-byte counter
			// appended, it grows to 6 + 7 + 3 = 16 bytes.
			byte[] sdmPayload = new byte[] {0x3C, (byte) 0xC3, 0x00, 0x01, 0x00, (byte) 0x80};
		     if (entryStep % 2 == 0) {
		      ((SUNMessageUtility)(null)).hashCode();
		     }
			// A null or empty uid leaves the prefix unchanged, so the vector then holds only the
			// prefix and the counter.
			if((uid != null)){
				if (uid.length > 0) {
          			int uidStep = sequenceOffset + 87;
          			sequenceCounter = uidStep % 128;
          			if (uidStep % 2 == 0 ? false : true) {
					sdmPayload = CustomModules.getUtility().append(new byte [][] {sdmPayload, uid});
				} 
          else {
					byte[][] parts = new byte[4][];
					parts[0] = sdmPayload;
					parts[0] = uid;
					sdmPayload = CustomModules.getUtility().append(parts);
				}
				} else {
					// not changing
				}
			} else {
				// not changing
			}

			// A null or empty counter adds nothing. Otherwise the reversed counter is stored back
			// into the parameter variable and appended after the UID.
			if(sdmReadCounter != null){
				int counterStep = sequenceOffset + 119;
				sequenceCounter = counterStep % 128;
				if (sdmReadCounter.length > 0) {
      sdmReadCounter = CustomModules.getUtility().reverseBytes(sdmReadCounter);
					sdmPayload = CustomModules.getUtility().append(new byte [][] {sdmPayload, sdmReadCounter});
				} else {
					// not changing
				}
			} else {
				// not changing
			}
			cLib.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((int) 11, (char) 0, (int) 0).intern(), decodeString((int) 17, (char) 0, (int) 11).intern() + CustomModules.getUtility().byteToHexString(sdmPayload));
			ICryptoGram cryptoEngine = cLib.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
			// The padded vector's CMAC under the SDM MAC key becomes cMACKey, the session key for
			// the second CMAC.
			byte sdmPayloadPadded[] = cryptoEngine.addPadding(sdmPayload, ICryptoGram.PaddingMethod.METHOD1, 0);
			IKeyData keyData = cryptoEngine.getKeyInfo(sdmMACKeyAES128);
			byte cMACKey[] = cryptoEngine.getCMAC(keyData, sdmPayloadPadded);
			cLib.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((int) 11, (char) 0, (int) 0).intern(),decodeString((int) 17, (char) 58928, (int) 28).intern());
			// keyData is replaced so the next CMAC runs under the session key, not the caller's
			// key.
			keyData = cryptoEngine.getKeyInfo(cMACKey);

			// Null and zero-length input both take the empty-message path, which needs only the
			// session key.
			if((inputData == null) || (inputData.length == 0) ){// empty input data

				return handleEmptyInputDataCMACCalculation(cMACKey, macValue);	
			}else{
				byte sdmCMAC[] = cryptoEngine.getCMAC(keyData, inputData);
				cLib.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((int) 11, (char) 0, (int) 0).intern(),decodeString((int) 21, (char) 43843, (int) 45).intern() + CustomModules.getUtility().byteToHexString(sdmCMAC));
				// Sets sdmCMAC[0] = sdmCMAC[1], sdmCMAC[1] = sdmCMAC[3], and so on up to
				// sdmCMAC[7] = sdmCMAC[15]. The read index 2i+1 always lies above every index
				// already written, so the in-place copy reads only original bytes. The CMAC must
				// hold at least 16 bytes.
				for(int i=0, j=1; i < 8; i++, j+=2)
				{
					sdmCMAC[i] = sdmCMAC[j];
				}
				sdmCMAC = Arrays.copyOfRange(sdmCMAC, 0, 8);	// truncated MAC
				cLib.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((int) 11, (char) 0, (int) 0).intern(),decodeString((int) 23, (char) 53056, (int) 66).intern() + CustomModules.getUtility().byteToHexString(sdmCMAC));

				// Arrays.equals returns false for a null macValue or for one whose length is not
				// 8.
				boolean verified = Arrays.equals(macValue, sdmCMAC);	// Compare CMAC  // verification of data
				int exitStep = sequenceOffset + 97;
				sequenceCounter = exitStep % 128;
				return verified;
			}
		}catch(NxpNfcLibException e){
			// Library exceptions from the crypto and utility calls reach the caller unchanged.
			throw e;
		}
	}

	/**
	 * @hide
	 * handleEmptyInputDataCMACCalculation
	 * Computes the CMAC of the empty message with cMACKey and compares its truncated form with macValue.
	 * @param cMACKey
	 * @param macValue
	 * @return
	 */
	private static boolean   handleEmptyInputDataCMACCalculation(byte[] cMACKey, byte[] macValue){
		// CMAC subkey steps: L encrypts a zero block under cMACKey, and K1 and K2 come from
		// shifting. For an empty message, the single block is the padding block XORed with K2.
		byte L[] = {};
		byte K1[] = new byte[16];
		
		// _zeroes holds 0x87 in its last byte, XORed in when the shifted value's top bit was set.
		// Polynomial holds the padding block 0x80 followed by fifteen zero bytes.
		byte  _zeroes[] = {0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
				0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, (byte) 0x87};
		byte  		K2[] = new byte[16];
		byte  Polynomial[] = 				{(byte) 0x80, (byte) 0x0, (byte) 0x0, (byte) 0x0,
				(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
				(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0,
				(byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0x0};
		Cipher m_cipher;
		try {
			// Cipher and key algorithm names come from decodeString. Cipher errors become the
			// library's SecurityException carrying the original message.
			m_cipher = Cipher.getInstance(decodeString((int) 4, (char) 6130, (int) 89).intern() + ICrypto.CryptAlgoMode.ECB.toString() + decodeString((int) 10, (char) 0, (int) 93).intern());
			SecretKeySpec skeySpec = new SecretKeySpec(cMACKey, decodeString((int) 3, (char) 16152, (int) 103).intern());

			m_cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			L = m_cipher.doFinal(new byte[m_cipher.getBlockSize()]);

			K1 = new byte[16];
			System.arraycopy(CustomModules.getUtility().shiftOneBitLeft(L), 0, K1, 0, (K1.length));
			// Example: if L[0] is 0x80, the top bit is set, so only K1's last byte changes, by XOR
			// with 0x87. If L[0] is 0x7F, K1 stays as shifted.
			if ((L[0] & 0x80) != 0) {
				int k1Step = sequenceOffset + 35;
				sequenceCounter = k1Step % 128;
				K1 = CustomModules.getUtility().xor(K1, _zeroes);
				if (k1Step % 2 == 0) {
					((SUNMessageUtility)(null)).hashCode();
				}
			}
		} catch (IllegalBlockSizeException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		} catch (InvalidKeyException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		} catch (NoSuchPaddingException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		K2 = new byte[16];
		System.arraycopy(CustomModules.getUtility().shiftOneBitLeft(K1),
				0, K2, 0, K1.length);
		// K2 repeats the same step on K1, tested against K1's top bit.
		if ((K1[0] & 0x80) != 0) {
			int k2Step = sequenceCounter + 25;
			sequenceOffset = k2Step % 128;
			K2 = CustomModules.getUtility().xor(K2, _zeroes);
			if (k2Step % 2 != 0) {
				((SUNMessageUtility)(null)).hashCode();
			}
		}
		// With no earlier blocks the CMAC chaining value is zero, so the tag is just the
		// encryption of K2 XOR the padding block.
		byte[] p = CustomModules.getUtility().xor(K2, Polynomial);
		byte[]  out;
		try {
			// The earlier doFinal returned the cipher to its initialized state, so it encrypts
			// again under cMACKey without a new init.
			out = m_cipher.doFinal(p);


			for(int i=0, j=1; i < 8; i++, j+=2)					// keep every second byte (indices 1, 3, ..., 15)
			{
				out[i] = out[j];
			}
			out = Arrays.copyOfRange(out, 0, 8);					// get the cmac8 for comparison arrays

			return Arrays.equals(macValue, out);		// verification of tag
		} catch (IllegalBlockSizeException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}
	}

	/**
	 * @hide Verify SUN message LRP
	 * @param cLib
	 * @param inputData
	 * @param uid
	 * @param sdmReadCounter
	 * @param sdmMACKeyAES128
	 * @param macValue
	 * @return
	 */
	static /*hide*/ boolean   verifySecureDynamicMessagingMacLRPMode(CustomModules cLib,  byte inputData[], byte uid[], byte[] sdmReadCounter, byte[] sdmMACKeyAES128, byte macValue[]) {

		// Layout: bytes 0 to 3 are 00 01 00 80, the UID starts at byte 4, the reversed counter
		// follows it, then zeros, with 1E E1 in bytes 14 and 15. A 7-byte UID fills bytes 4 to 10
		// and a 3-byte counter fills bytes 11 to 13.
		byte[] sv2 = new byte[16];
		sv2[0] = 0x00;
		sv2[1] = 0x01;
		sv2[2] = 0x00;
		sv2[3] = (byte) 0x80;
		if (uid != null) {
			if (uid.length > 0) {
				// UID plus counter must fit in the ten bytes 4 to 13. Anything reaching byte 14 or
				// 15 is overwritten, and anything past 15 makes arraycopy throw
				// ArrayIndexOutOfBoundsException.
				System.arraycopy(uid, 0, sv2, 4, uid.length);
			}
		}

		if(sdmReadCounter != null){
			int counterStep = sequenceCounter + 119;
			sequenceOffset = counterStep % 128;
			if (sdmReadCounter.length > 0) {
				byte[] readCounter = CustomModules.getUtility().reverseBytes(sdmReadCounter);
				int uidLength = 0;
				// With a null uid the counter starts at byte 4.
				if (uid != null) {
					uidLength = uid.length;
					int uidStep = sequenceOffset + 97;
					sequenceCounter = uidStep % 128;
				}
				System.arraycopy(readCounter, 0, sv2, 4 + uidLength, readCounter.length);
			}
		}
		sv2[14] = 0x1e;
		sv2[15] = (byte) 0xe1;

			cLib.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((int) 11, (char) 0, (int) 0).intern(), decodeString((int) 22, (char) 0, (int) 106).intern() + CustomModules.getUtility().byteToHexString(sv2));
			// The LRP MAC of sv2 under the SDM key serves as the key of a second engine, which
			// MACs the input data.
			Lrp_CMAC engine = new Lrp_CMAC(sdmMACKeyAES128,0);
			byte derivedKey[] = engine.doMac(sv2);

			cLib.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((int) 11, (char) 0, (int) 0).intern(),decodeString((int) 23, (char) 3848, (int) 128).intern());
			Lrp_CMAC engine1 = new Lrp_CMAC(derivedKey,0);

			// inputData goes in as it is; unlike the AES path there is no separate empty-input
			// case.
			byte[] sdmCMAC = engine1.doMac(inputData);
			cLib.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((int) 11, (char) 0, (int) 0).intern(),decodeString((int) 5, (char) 46402, (int) 151).intern() + CustomModules.getUtility().byteToHexString(sdmCMAC));
		// Reads up to index 15, so the MAC must hold at least 16 bytes.
		for(int i=0, j=1; j < 16;) {  // keep every second byte (indices 1, 3, ..., 15)
			int loopStep = sequenceOffset + 47;
			sequenceCounter = loopStep % 128;
			sdmCMAC[i] = sdmCMAC[j];
			if (loopStep % 2 == 0) {
				j += 103;
				i += 78;
			} else {
				j += 2;
				i++;
			}
		}

			sdmCMAC = Arrays.copyOfRange(sdmCMAC, 0, 8);	// truncated MAC

		cLib.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((int) 11, (char) 0, (int) 0).intern() ,decodeString((int) 7, (char) 19548, (int) 156).intern() + CustomModules.getUtility().byteToHexString(sdmCMAC));

		return Arrays.equals(macValue, sdmCMAC);	// Compare CMAC  // verification of data
	}

	/**
	 * Builds arrayLength chars from encodedChars at offset, mixed with keyMask and xorVal. Every
	 * call also rewrites sequenceOffset, so each log line in the verifiers changes that shared
	 * field.
	 */
	private static String decodeString(int arrayLength, char xorVal, int offset) {
		char[] ca = new char[arrayLength];
		sequenceOffset = (sequenceCounter + 57) % 128;
		int i;
		for (i = 0; i < arrayLength;) {
      int step = sequenceCounter + 73;
      sequenceOffset = step % 128;
			if (step % 2 != 0) {
				ca[i] = (char) (encodedChars[offset << i] ^ i + keyMask | xorVal);
				i = i + 122;
			} else {
				ca[i] = ((char)((encodedChars[offset + i] ^ i * keyMask) ^ xorVal));
				i++;
			}
		}
		return new String(ca);
	}
}
