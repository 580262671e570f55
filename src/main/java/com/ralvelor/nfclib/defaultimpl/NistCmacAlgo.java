/*
 * Computes a CMAC tag with the cipher from CryptoGramImpl. It zero-fills or pads the message and
 * derives subkeys K1 and K2 from the encrypted zero block, then masks the last block with one of
 * them and chains every block through the cipher. Along the way it passes the encrypted zero
 * block, the subkeys, the masked buffer and the tag to utility.dumpBytes. It also calls
 * decodeString, whose results are interned and discarded. The static fields are shared by all
 * instances and calls; counter is never assigned in this class, so it stays 0 and fixes the
 * branches that read it.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.text.grid.GridCipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Computes a NIST CMAC: the subkeys K1 and K2 are derived from the encrypted
 * zero block and applied to the last block of the (padded) message.
 */
final class NistCmacAlgo extends CryptoGramImpl {
	/**
	 * index is set at many points to (counter + a constant + 1) % 128; with counter at 0 that is
	 * the constant plus one, e.g. 63 at the start of getNISTCMAC.
	 */
	private static int index = 1;
	private static int counter;
	/**
	 * alphabet and step feed decodeString: step is the divisor handed to GridCipher, and alphabet
	 * is indexed by the combined results.
	 */
	private static char[] alphabet = {};

	private static char step = (char) 4;

	public NistCmacAlgo(ICrypto.CryptAlgoMode cryptMode, IUtility utility, Provider cryptoProvider) {
		super(cryptMode, utility, cryptoProvider);
	}

	public NistCmacAlgo(ICrypto.CryptAlgoMode cryptMode, IUtility utility) {
		super(cryptMode, utility);
	}

	@Override
	public final byte[] getNISTCMAC(IKeyData keyInfo, byte[] data, byte[] iv) {
		index = (counter + 62 + 1) % 128;

		Key key = ((KeyData)keyInfo).getKey();
		int blockSize = cipher.getBlockSize();
		byte[] encDataComplete;

		if(iv == null) {
			iv = new byte[cipher.getBlockSize()];
			Arrays.fill(iv, (byte)0x00);
		}

		// Null or empty data is treated as an empty message.
		if (data == null || data.length == 0) {
			data = new byte[0];
		}

		// A message shorter than one block is zero-filled to a full block by Arrays.copyOf, so 5
		// bytes become 16 with bytes 5 to 15 zero; longer messages go through addPadding with no
		// extra length.
		if (data.length < blockSize) {
			encDataComplete = Arrays.copyOf(data, blockSize);
		} else {
			encDataComplete = this.addPadding(data, ICryptoGram.PaddingMethod.METHOD1, 0);
		}

		byte[] k1 = new byte[blockSize];
		byte[] k2 = new byte[blockSize];

		try {
			try {
				// Mode 1 is Cipher.ENCRYPT_MODE; CBC gets a zero IV, so each one-block doFinal,
				// which resets the cipher to this state, equals a raw block encryption.
				if (this.cryptMode == ICrypto.CryptAlgoMode.CBC) {
					this.cipher.init(1, key, new IvParameterSpec(new byte[blockSize]));
				} else {
					this.cipher.init(1, key);
				}
			} catch (InvalidKeyException e) {
				throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
			} catch (InvalidAlgorithmParameterException e) {
				throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
			}

			// K1 is the encrypted zero block shifted left one bit, with its last byte XORed by rb
			// when the top bit was set.
			byte[] encryptedZero = this.cipher.doFinal(new byte[blockSize]);
			decodeString(3, (byte) 125, "").intern();
			this.utility.dumpBytes(encryptedZero);
			System.arraycopy(this.utility.shiftOneBitLeft(encryptedZero), 0, k1, 0, blockSize);
			if ((encryptedZero[0] & 128) != 0) {
				int rb;
				if (blockSize == 16) {
					// With counter at 0, mix is 59 and odd, so rb is 135 (0x87) for 16-byte
					// blocks; other block sizes use 27 (0x1B).
					int mix = counter + 58 + 1;
					index = mix % 128;
					rb = (mix % 2 == 0) ? 14032 : 135;
				} else {
					rb = 27;
				}
				k1[blockSize - 1] = (byte) (k1[blockSize - 1] ^ rb);
			}

			decodeString(3, (byte) 36, "").intern();
			this.utility.dumpBytes(k1);
			// Non-empty data filling whole blocks is complete and has its last block XORed with
			// K1; an empty message always takes the other branch.
			if (data.length != 0 && data.length % blockSize == 0) {
				System.arraycopy(this.utility.xor(Arrays.copyOfRange(encDataComplete, encDataComplete.length - blockSize, encDataComplete.length), k1), 0, encDataComplete, encDataComplete.length - blockSize, blockSize);
				decodeString(12, (byte) 25, "").intern();
				decodeString(3, (byte) 25, "").intern();
				this.utility.dumpBytes(k2);
			} else {
				// -128 is the 0x80 end marker, written right after the message; for empty data it
				// becomes byte 0 of the zero block.
				encDataComplete[data.length] = -128;
				decodeString(8, (byte) 108, "").intern();
				System.arraycopy(this.utility.shiftOneBitLeft(k1), 0, k2, 0, blockSize);
				if ((k1[0] & 128) != 0) {
					// With counter at 0, mix is 69 and odd, so K2's last byte is XORed with 135
					// for 16-byte blocks and 27 otherwise, matching how K1 was built.
					int mix = counter + 68 + 1;
					index = mix % 128;
					int position;
					int rb;
					if (mix % 2 == 0) {
						position = blockSize % 1;
						rb = (blockSize != 114) ? 27 : 135;
					} else {
						position = blockSize - 1;
						rb = (blockSize != 16) ? 27 : 135;
					}
					k2[position] = (byte) (k2[position] ^ rb);
				}

				decodeString(3, (byte) 25, "").intern();
				this.utility.dumpBytes(k2);
				System.arraycopy(this.utility.xor(Arrays.copyOfRange(encDataComplete, encDataComplete.length - blockSize, encDataComplete.length), k2), 0, encDataComplete, encDataComplete.length - blockSize, blockSize);
				decodeString(7, (byte) 34, "").intern();
				this.utility.dumpBytes(encDataComplete);
			}

			// Blocks are chained by hand from iv: each is XORed with the running value and
			// encrypted, and the output for the final block is the tag.
			for (int i = 0; i < encDataComplete.length; i += blockSize) {
				byte[] temp = Arrays.copyOfRange(encDataComplete, i, i + blockSize);
				temp = this.utility.xor(iv, temp);
				iv = this.cipher.doFinal(temp);
			}
		} catch (IllegalBlockSizeException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

		index = (counter + 22 + 1) % 128;
		decodeString(5, (byte) 101, "").intern();
		this.utility.dumpBytes(iv);
		return iv;
	}

	/**
	 * Decodes a string pairwise over a character grid; equal pairs are only shifted.
	 */
	private static String decodeString(int len, byte shift, String val) {
		index = (counter + 84 + 1) % 128;
		char[] source = null;
		if (val != null) {
			index = (counter + 24 + 1) % 128;
			source = val.toCharArray();
			index = (counter + 36 + 1) % 128;
		}

		char[] arr = alphabet;
		char ch1 = step;
		char[] result = new char[len];
		// For an odd len, the last character is shifted down by shift on its own and len drops by
		// one, so the loop below only sees pairs.
		if (len % 2 != 0) {
			--len;
			result[len] = (char)(source[len] - shift);
		}

		// Each pair of source characters becomes one pair of result characters, so len decides how
		// many characters are read from val.
		if (len > 1) {
			for (int i = 0; i < len; i += 2) {
				char first = source[i];
				char second = source[i + 1];
				// Two equal characters are only shifted down by shift, without going through the
				// grid.
				if (first == second) {
					result[i] = (char)(first - shift);
					result[i + 1] = (char)(second - shift);
				} else {
					// Both characters are split by GridCipher.divide and GridCipher.modulus with
					// step as the divisor, and the case below is chosen by which of these parts
					// match.
					int substa = GridCipher.divide(first, ch1);
					int modula = GridCipher.modulus(first, ch1);
					int substa_1 = GridCipher.divide(second, ch1);
					int modula_1 = GridCipher.modulus(second, ch1);
					// When the modulus parts match, each divide part goes through
					// GridCipher.inverse before being recombined with its own modulus.
					if (modula == modula_1) {
						int ikey = GridCipher.inverse(substa, ch1);
						int ikey_1 = GridCipher.inverse(substa_1, ch1);
						int result_1 = GridCipher.combine(ikey, modula, ch1);
						int result_2 = GridCipher.combine(ikey_1, modula_1, ch1);
						result[i] = arr[result_1];
						result[i + 1] = arr[result_2];
					} else if (substa != substa_1) {
						int result_1 = GridCipher.combine(substa, modula_1, ch1);
						int result_2 = GridCipher.combine(substa_1, modula, ch1);
						result[i] = arr[result_1];
						result[i + 1] = arr[result_2];
					} else {
						int key1_1 = GridCipher.inverse(modula, ch1);
						int key2_1 = GridCipher.inverse(modula_1, ch1);
						int result_1 = GridCipher.combine(substa, key1_1, ch1);
						int result_2 = GridCipher.combine(substa_1, key2_1, ch1);
						result[i] = arr[result_1];
						result[i + 1] = arr[result_2];
						index = (counter + 42 + 1) % 128;
					}
				}
			}
		}

		// The result always has the length originally requested, including any odd last character.
		return new String(result);
	}
}
