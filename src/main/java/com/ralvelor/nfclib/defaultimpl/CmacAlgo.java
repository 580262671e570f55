/*
 * Computes a CMAC tag with the block cipher inherited from CipherCryptoGram. It pads the message
 * and derives subkeys K1 and K2 by encrypting a zero block and shifting. It then masks the last
 * block with one of them and chains every block through the cipher. The inherited cipher is
 * initialised again on every call to getCMAC, so each call reconfigures that shared cipher.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Computes a CMAC over the data, which is padded to at least 32 bytes.
 */

final class CmacAlgo extends CipherCryptoGram{

	CmacAlgo(ICrypto.CryptAlgoMode cryptMode, IUtility utility) {
		super(cryptMode, utility);
	}

	/**
	 * Both constructors only pass their arguments to CipherCryptoGram; this one also hands over a
	 * specific crypto provider.
	 */
	CmacAlgo(ICrypto.CryptAlgoMode cryptMode, IUtility utility,
			Provider cryptoProvider) {
		super(cryptMode, utility, cryptoProvider);
	}

	@Override
	public final byte[] getCMAC(IKeyData keyInfo, byte[] data, byte[] iv) {
		// The key must be a KeyData, since any other IKeyData implementation fails with
		// ClassCastException here.
		Key key = ((KeyData)keyInfo).getKey();
		byte[] encDataComplete;
		byte[] temp;
		// A null iv means chaining starts from an all-zero block of the cipher's block size.
		if(iv == null){
			iv = new byte[cipher.getBlockSize()];
			Arrays.fill(iv, (byte)0x00);
		}

		// A message under 32 bytes asks addPadding for 32 - data.length extra bytes, so 20 bytes
		// ask for 12; a longer message asks for none.
		if (data.length < 32) {
			encDataComplete =  addPadding(data, ICryptoGram.PaddingMethod.METHOD1,32 - data.length);
		} else {
			encDataComplete = addPadding(data, ICryptoGram.PaddingMethod.METHOD1, 0);
		}

		byte[] k1 = new byte[cipher.getBlockSize()];
        byte[] k2 = new byte[cipher.getBlockSize()];


		try {
			if (mode == ICrypto.CryptAlgoMode.ECB) {
				cipher.init(Cipher.ENCRYPT_MODE, key);
			} else {
				// Every non-ECB mode gets a zero IV, and because doFinal resets the cipher to this
				// initialised state, each single-block doFinal below acts as one plain block
				// encryption.
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
			}
			byte[] L = null;
			int blockSize = cipher.getBlockSize();


			// L is the encryption of the zero block; K1 is L shifted left one bit, with its last
			// byte XORed by 0x87 for 16-byte blocks or 0x1B otherwise when L's top bit was set.
			L = cipher.doFinal(new byte[blockSize]);

			System.arraycopy(utility.shiftOneBitLeft(L), 0, k1, 0, blockSize);
            if (0 != (L[0] & 0x80)) {
                if (blockSize == 16) {
                    k1[blockSize - 1] ^= 0x87;     // 16-byte block
                } else {
                    k1[blockSize - 1] ^= 0x1B;     // other block size
                }
            }

            // Only a message of at least 32 bytes that fills whole blocks counts as complete and
            // has its last block masked with K1; every other message gets the 0x80 marker and K2.
            if (data.length >= 32 && data.length % blockSize == 0) {
                byte[] tempBucket = Arrays.copyOfRange(encDataComplete, encDataComplete.length - blockSize, encDataComplete.length);

                byte[] End = this.utility.xor(tempBucket, k1);

                System.arraycopy(End, 0, encDataComplete, encDataComplete.length - blockSize, blockSize);
            } else {
                // The 0x80 byte marks where the message ends inside the padded buffer.
                encDataComplete[data.length] = (byte) 0x80;

                // K2 is derived from K1 in the same way K1 was derived from L.
                System.arraycopy(utility.shiftOneBitLeft(k1), 0, k2, 0, blockSize);

                if (0 != (k1[0] & 0x80)) {
                    if (blockSize == 16) {
                        k2[blockSize - 1] ^= 0x87;     // 16-byte block
                    } else {
                        k2[blockSize - 1] ^= 0x1B;     // other block size
                    }
                }

                byte[] tempBucket = Arrays.copyOfRange(encDataComplete, encDataComplete.length - blockSize, encDataComplete.length);

                byte[] End = utility.xor(tempBucket, k2);

                System.arraycopy(End, 0, encDataComplete, encDataComplete.length - blockSize, blockSize);
            }

			// CBC chaining by hand: each block is XORed with the previous output, starting from
			// iv, and encrypted, and the output for the final block is the tag, one full block
			// long.
			for (int i = 0; i < encDataComplete.length; i+= blockSize) {
				temp = Arrays.copyOfRange(encDataComplete, i, i + blockSize);
				temp = utility.xor(iv, temp);
				iv = cipher.doFinal(temp);
			}
			return iv;
		}catch(IllegalBlockSizeException e){
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		} catch (InvalidKeyException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
		}

	}

}
