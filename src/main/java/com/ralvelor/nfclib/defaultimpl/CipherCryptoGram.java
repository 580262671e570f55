/*
 * Wraps one javax.crypto Cipher, picked by block-cipher mode at construction, to encrypt and
 * decrypt with an optional IV, pad data to whole blocks and compute a CMAC-style tag. getKeyInfo
 * turns raw key bytes into a KeyData, and each crypto method casts its IKeyData back to KeyData to
 * reach the Key. All methods share the one Cipher, and each crypto operation re-inits it before
 * use. getCMAC builds on addPadding and the IUtility shift and xor helpers, and checked crypto
 * exceptions surface as the library's SecurityException.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.guard.strings.CharPairDecoder;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CipherCryptoGram implements ICryptoGram {
	/**
	 * Its fixed transformation sets the block size used for default IVs, padding and the CMAC.
	 */
	Cipher cipher = null;
	IUtility utility = null;
	ICrypto.CryptAlgoMode mode = null;
	/**
	 * Null unless the three-argument constructor ran; getKeyInfo uses a SecretKeyFactory only when
	 * it is set.
	 */
	private Provider provider = null;

	CipherCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility) {
		this.utility = utility;
		this.mode = mode;

		try {
			// The transformation name is a decoded prefix, the mode's enum name, then a decoded
			// suffix; a failed lookup is rethrown as SecurityException carrying only the message.
			cipher = Cipher.getInstance(decodeString("").intern()
					+ mode.toString() + decodeString("").intern());
		}

		catch (NoSuchAlgorithmException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		catch (NoSuchPaddingException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}
	}

	CipherCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility, Provider provider) {
		this.utility = utility;
		this.mode = mode;
		this.provider = provider;

		try {
			// Same transformation as the other constructor, but looked up only in the given
			// provider.
			cipher = Cipher.getInstance(decodeString("").intern()
					+ mode.toString() + decodeString("").intern(),
					provider);
		}

		catch (NoSuchAlgorithmException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		catch (NoSuchPaddingException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}
	}

	@Override
	public byte[] encrypt(IKeyData keyData, byte[] ivBytes, byte[] message) {
		byte[] ciphertext = null;

		Key key = ((KeyData) keyData).getKey();

		try {
			if (ivBytes == null) {
				// A null IV becomes an all-zero block of the cipher's block size, as new Java
				// arrays are zero-filled.
				ivBytes = new byte[cipher.getBlockSize()];
			}

			// ECB takes no IV, so it is initialized with the key alone; every other mode gets the
			// IV.
			if (mode == ICrypto.CryptAlgoMode.ECB) {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			}
			else {
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(
						ivBytes));
			}

			// The whole message goes through one doFinal, so any padding the transformation does
			// not add must be applied beforehand, for example with addPadding.
			ciphertext = cipher.doFinal(message);
		}

		catch (InvalidKeyException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		catch (InvalidAlgorithmParameterException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		catch (IllegalBlockSizeException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		catch (BadPaddingException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		return ciphertext;
	}

	@Override
	public byte[] decrypt(IKeyData keyData, byte[] ivBytes, byte[] cipherText) {
		Key key = ((KeyData) keyData).getKey();

		byte[] message = null;

		try {
			if (ivBytes == null) {
				ivBytes = new byte[cipher.getBlockSize()];
			}
			// Only CBC gets the IV here; every other mode is initialized with the key alone.
			if (mode == ICrypto.CryptAlgoMode.CBC) {

				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(
						ivBytes));
			}

			else {
				cipher.init(Cipher.DECRYPT_MODE, key);
			}
			message = cipher.doFinal(cipherText);
		}

		catch (InvalidKeyException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		catch (InvalidAlgorithmParameterException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		catch (IllegalBlockSizeException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		catch (BadPaddingException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		return message;

	}

	@Override
	public byte[] addPadding(byte[] data, PaddingMethod method, int crc_size) {
		if (data != null && data.length != 0) {
			int block_size = cipher.getBlockSize();
			// Bytes needed so data plus crc_size fills whole blocks; the outer % makes an exact
			// fit give 0, not a full block. Example: 20 bytes, crc_size 0, block 16 gives (16 - 4)
			// % 16 = 12, a 32-byte result.
			int padSize = (block_size - ((data.length + crc_size) % block_size))
					% block_size;
			switch (method) {
			case METHOD1:
				// Data is copied to the front; the crc_size room and the pad stay zero.
				byte[] padData = new byte[data.length + crc_size + padSize];
				System.arraycopy(data, 0, padData, 0, data.length);
				return padData;

			case METHOD2:
				if (padSize > 0) {
					padData = new byte[data.length + crc_size + padSize];
					System.arraycopy(data, 0, padData, 0, data.length);
					// The 0x80 marker sits right after the data, ahead of the crc_size room.
					padData[data.length] = (byte) 0x80;
					return padData;
				}
				// With no pad needed, the input array itself comes back, with no crc_size room
				// added.
				return data;
			}
		}
		// Null or empty input, or any other method, returns data untouched.
		return data;
	}

	@Override
	public byte[] getCMAC(IKeyData keyData, byte[] message, byte[] ivBytes) {
		byte[] digest = null;
		// ksubkey receives K1 and kzerosubkey receives K2 below.
		byte[] ksubkey = new byte[cipher.getBlockSize()];
		byte[] kzerosubkey = new byte[cipher.getBlockSize()];

		Key key = ((KeyData) keyData).getKey();

		if (ivBytes == null) {
			ivBytes = new byte[cipher.getBlockSize()];
			Arrays.fill(ivBytes, (byte) 0x00);
		}

		// Zero-pads the message to whole blocks; the 0x80 marker is set later, only for a partial
		// last block.
		byte[] paddeddata = addPadding(message, PaddingMethod.METHOD1, 0);
		try {
			if (mode == ICrypto.CryptAlgoMode.ECB) {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			}
			else {
				// doFinal resets the cipher to this zero-IV state, so each single-block doFinal
				// below is one plain block encryption of its input.
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(
						new byte[cipher.getBlockSize()]));
			}
			int block_size = cipher.getBlockSize();
			byte[] zeroBlockArray = new byte[block_size];
			digest = cipher.doFinal(zeroBlockArray); // This gives Cipherblock
														// on the zeroPadded
														// input (0000....)

			System.arraycopy(utility.shiftOneBitLeft(digest), 0, ksubkey, 0, block_size); // This
																					// is
																					// K1

			if ((digest[0] & (1 << 7)) != 0) {

				int xorConst = 0x1B;
				if (block_size == 16) { /* 0x87 for 16-byte blocks & 0x1B otherwise */
					xorConst = 0x87;
				}
				ksubkey[block_size - 1] ^= xorConst; /*
										 * XOR the last byte with 0x87 for
										 * 16-byte blocks & with 0x1B otherwise.
										 */
			}

			/*
			 * K2 is K1 shifted left, XOR'd with the constant when the MSB of
			 * K1 is set
			 */
			if ((message.length % block_size) != 0) {
				// Example with block 16: a 20-byte message gives 32 padded bytes, 0x80 at index 20
				// and a last block masked with K2; a 32-byte message keeps its length and its last
				// block is masked with K1.
				paddeddata[message.length] = (byte) 0x80; // padding of 80 when
															// the length doesn't
															// exactly match the
															// blockSize
				System.arraycopy(utility.shiftOneBitLeft(ksubkey), 0,
						kzerosubkey, 0, block_size);// This is k2

				if ((ksubkey[0] & (1 << 7)) != 0) {
					int xorConst = 0x1B;
					if (block_size == 16) { /* 0x87 for 16-byte blocks & 0x1B otherwise */
						xorConst = 0x87;
					}
					kzerosubkey[block_size - 1] ^= xorConst; /*
												 * XOR the last byte with 0x87
												 * for 16-byte blocks & with
												 * 0x1B otherwise for k2.
												 */
				}

				// Only the last block is masked, in place in paddeddata.
				System.arraycopy(
						utility.xor(
							Arrays.copyOfRange(paddeddata, paddeddata.length
							    - block_size, paddeddata.length), kzerosubkey), 0,
						paddeddata, paddeddata.length - block_size, block_size);
			}
			else {
				System.arraycopy(
          utility.xor(
							Arrays.copyOfRange(paddeddata, paddeddata.length
							    - block_size, paddeddata.length), ksubkey), 0,
						paddeddata, paddeddata.length - block_size, block_size);
			}

			// each block is chained with the previous result
			int numBlocks = 0;
			// ivBytes starts as the given or zero start vector; each pass XORs it with the next
			// block and encrypts, so it ends as the last block's ciphertext, returned as the tag.
			while (numBlocks < paddeddata.length) {
				ivBytes = cipher.doFinal(utility.xor(ivBytes, Arrays
				    .copyOfRange(paddeddata, numBlocks,
				            numBlocks + (block_size))));
				numBlocks += block_size;
			}
		}

		catch (IllegalBlockSizeException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		catch (BadPaddingException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		catch (InvalidKeyException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		catch (InvalidAlgorithmParameterException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}
		return ivBytes;
	}

	@Override
	public int getBlockSize() {

		return cipher.getBlockSize();
	}

	@Override
	public byte[] getNISTCMAC(IKeyData keyData, byte[] message) {
		// Not implemented.
		return null;
	}

	@Override
	public byte[] getCMAC(IKeyData keyData, byte[] message) {
		// Passes a 16-byte zero start vector whatever the cipher's block size.
		return getCMAC(keyData, message, new byte[16]);
	}

	@Override
	public byte[] getNISTCMAC(IKeyData keyData, byte[] message, byte[] startVector) {
		// Not implemented.
		return null;
	}

	@Override
	public IKeyData getKeyInfo(byte[] key) {
		// The raw bytes are wrapped under a decoded algorithm name; with no provider this spec
		// itself is the key.
		Key secretKey = new SecretKeySpec(key, 0, key.length, decodeString("").intern());

		if (provider != null) {
			try {
				// The spec is regenerated through the provider's factory; a failure is only logged
				// at INFO and the plain spec is kept.
				secretKey = SecretKeyFactory.getInstance(decodeString("").intern(), provider).generateSecret((KeySpec) secretKey);
			}

			catch (NoSuchAlgorithmException e) {
				Logger.getLogger(decodeString("").intern()).log(Level.INFO, decodeString("").intern(), e);

			}

			catch (InvalidKeySpecException e) {
				Logger.getLogger(decodeString("").intern()).log(Level.INFO, decodeString("").intern(), e);

			}

		}
		KeyData keyData = new KeyData();
		keyData.setKey(secretKey);
		return keyData;
	}

	/**
	 * These four constants go with every pair to CharPairDecoder.decodePair.
	 */
	private static char keyA = '\ud2ba';
	private static char keyB = '\u9fcb';
	private static char keyC = '\u9df8';
	private static char keyD = '\u8ad6';

	private static String decodeString(final String str) {
		char[] encoded = str.toCharArray();
		char[] decoded = new char[encoded.length];
		char[] pair = new char[2];
		// characters are decoded two at a time
		for (int i = 0; i < encoded.length; i += 2) {
			pair[0] = encoded[i];
			// Each step reads index i+1, so the input length must be even.
			pair[1] = encoded[i + 1];
			CharPairDecoder.decodePair(pair, keyA, keyB, keyC, keyD);
			decoded[i] = pair[0];
			decoded[i + 1] = pair[1];
		}
		// the first decoded char holds the length of the result
		return new String(decoded, 1, decoded[0]);
	}

}
