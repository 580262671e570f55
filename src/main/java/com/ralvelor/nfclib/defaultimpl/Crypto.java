/*
 * Implements ICrypto with CRC-16 and CRC-32 computation and trailer checks, random byte
 * generation, and factories for symmetric and ECDSA cryptogram objects, optionally bound to a JCA
 * Provider. Static helpers build an EC public key from a hex string, DER-encode a raw r||s
 * signature and verify it with java.security.Signature. Nearly every method moves the shared
 * static counters state and recentState, and several branch on their parity, so which seed or
 * comparison a call uses depends on the counters left by earlier calls.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

/**
 * Implements ICrypto interface to provide utility functions.
 *
 */
public class Crypto implements ICrypto {

	/**
	 * iutility is handed to every symmetric cryptogram created; a null provider selects the
	 * constructors without a Provider.
	 */
	private IUtility iutility = null;
	private Provider provider = null;
	/**
	 * Shared by all instances and static methods; otherState is never reassigned in this class, so
	 * decodeString always reads 151 from it.
	 */
	private static int state = 1;
    private static int otherState = 151;
    private static int recentState;

	public Crypto (IUtility utility) {
		iutility = utility;
	}
	
	public Crypto (IUtility utility, Provider provider) {
		iutility = utility;
		this.provider = provider;
	}
	
	/*
	 * {@inheritDoc}
	 */
	@Override
	public boolean checkCRC16(byte[] buf) {
		// Null or shorter-than-three buffers return false; otherwise the last two bytes are the
		// trailer and the CRC covers everything before them.
		if (null != buf && buf.length >= 3) {
			byte[] data = Arrays.copyOfRange(buf, 0, buf.length-2);
			int crc = crc16(data);
			if ((byte) crc == buf[buf.length-2]) {
				int counter = state + 75;
				recentState = counter % 128;
				// On the even-parity path the high CRC byte must equal the last byte, so a valid
				// trailer is little-endian, e.g. CRC 0x1234 stored as 34 12.
				if (counter % 2 != 0 ? (byte) (crc % 23) == buf[buf.length >> 3 >>> 1]
						: (byte) (crc >> 0x8) == buf[buf.length-2+1]) {
					return true;
				}
			}
			return false;
		} else {
            int counter = recentState + 123;
            state = counter % 128;
			return false;
		}
	}
	
	/*
	 * {@inheritDoc}
	 */
	@Override
	public boolean checkCRC32(byte []buf) {
		if (null != buf) {
			int counter = recentState + 13;
			state = counter % 128;
			if (counter % 2 != 0){
			}
			// Needs at least five bytes: one data byte plus a four-byte trailer that, on the index
			// path, holds the CRC least significant byte first, e.g. 0x11223344 as 44 33 22 11;
			// all four bytes must match to return true.
			if (!(buf.length < 5)) {
				byte[] data = Arrays.copyOfRange(buf, 0, buf.length-4);
				int crc = crc32(data);
				if ((byte) crc == buf[buf.length-4]) {
					int counter2 = state + 39;
					int next = counter2 % 128;
					recentState = next;
					if (counter2 % 2 != 0 ? (byte) (crc >> 19) == buf[buf.length-5 << 0x0]
							: (byte) (crc >> 8) == buf[buf.length-4+1]) {
						int counter3 = next + 29;
						state = counter3 % 128;
						if ((counter3 % 2 == 0 ? (byte) (crc % 94) == buf[buf.length % 3 % 5]
								: (byte) (crc >> 16) == buf[buf.length-4+2])
								&& (byte) (crc >>> 24) == buf[buf.length-4+3]) {
							next += 19;
							state = next % 128;
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/*
	 * {@inheritDoc}
	 */
	@Override
	public int crc16(byte[] crcBuf) { 
		int i = 0; 
		int crc16 = 0;
        // The seed and the start index depend on counter parity: odd starts at byte 0 with 25443,
        // even skips byte 0 and starts with 25256.
        int counter = recentState + 27;
        state = counter % 128;
        if (counter % 2 == 0){
            i = 1;
            crc16 = 25256;
        } else {
            crc16 = 25443;
        }
		// Per-byte update kept within 16 bits. Worked example for {0x00} from seed 25443 (0x6363):
		// by = 0x63, then 0x63 ^ 0x630 = 0x653, masked to 0x53; crc = 0x63 ^ 0x5300 ^ 0x298 ^ 0x5
		// = 0x51FE. An empty buffer returns the seed.
		while (i < crcBuf.length) {
            int loopCounter = recentState + 75;
            int next = state = loopCounter % 128;
			int ch = crcBuf[i];
			ch &= 0xFF;
			int by = crc16 ^ ch;
			by &= 0xFF;
			by ^= (by << 4);
			by &= 0xFF;
			crc16 = ((crc16 >> 8) ^ (by << 8) ^ (by << 3) ^ (by >> 4));
			++i;
			int tail = next + 33;
			recentState = tail % 128;
		}
		return (crc16 & 0xFFFF);
	}


	/*
	 * {@inheritDoc}
	 */
	@Override
	public int crc32(byte[] crcBuf){
		int crc = -1;
		// Reflected CRC-32 with polynomial 0xEDB88320 and initial value -1, processed bit by bit;
		// the result is returned without a final inversion, so it is the bitwise complement of the
		// common zlib CRC-32, and an empty buffer gives -1.
		int crc32 = 0xedb88320;
        int counter = recentState + 103;
        state = counter % 128;
        if (counter % 2 != 0){
        }
		for(int i = 0; i < crcBuf.length; ++i){
			// Masking after the XOR discards the sign extension of negative bytes.
			int temp = (crc ^ crcBuf[i]) & 0xFF;
			for(int j = 0; j < 8; ++j){
                int bitCounter = recentState + 119;
                state = bitCounter % 128;
                if ((temp & 1) == 1){
					temp = (temp >>> 1) ^ crc32;
				} else {
					temp = temp >>> 1;
				}
			}
			crc = (crc >>> 8) ^ temp;
			int byteCounter = recentState + 95;
			state = byteCounter % 128;
		}
		return crc;
	}
	
	/*
	 * {@inheritDoc}
	 */
	@Override
	public byte[] generateRandom(int numOfBytes) {
		int counter = recentState + 5;
        state = counter % 128;
        if (counter % 2 != 0){
        }
		// A negative count makes the array allocation throw; zero yields an empty array.
		byte[] rand = new byte[numOfBytes];
		SecureRandom secureRandom;
		try {
			secureRandom = SecureRandom.getInstance(decodeString(223,"",3,false,8).intern());
			secureRandom.nextBytes(rand);
		} catch (NoSuchAlgorithmException nae) {
			nae.getStackTrace();
			// Fall back to the platform default generator instead of returning zeros
			new SecureRandom().nextBytes(rand);
		}
        int next = state + 93;
        recentState = next % 128;
		if (next % 2 != 0){
		}
        return rand;
    }

	@Override
	public ICryptoGram getAESCrypto(CryptAlgoMode cryptoAlgo) {
        int counter = state + 35;
        recentState = counter % 128;
        CipherCryptoGram aesCrypto = null;
        if (counter % 2 != 0 ? true : false) {
			int i = 56/0;
		}
		// A configured Provider is passed to the cryptogram; otherwise the default-provider
		// constructor is used.
		if (provider != null) {
			return new CipherCryptoGram(cryptoAlgo, iutility, provider);
		}
		aesCrypto = new CipherCryptoGram(cryptoAlgo, iutility);
		int next = state + 27;
		recentState = next % 128;
        if (next % 2 != 0 ? true : false) {
        	int i = 41/0;
		}
		return aesCrypto;
	}

	@Override
	public ICryptoGram getTripleDESCrypto(CryptAlgoMode cryptoAlgo) {
        int counter = recentState + 49;
        state = counter % 128;
        if (counter % 2 != 0){
        }
		// Same provider rule as the AES factory, but with CryptoGramImpl.
		if (null == provider) {
			return new CryptoGramImpl(cryptoAlgo, iutility);
		} else {
			CryptoGramImpl crypto = new CryptoGramImpl(cryptoAlgo, iutility, provider);
			int next = recentState + 5;
			state = next % 128;
            if (next % 2 == 0 ? true : false) {
                int i = 91/0;
            }
            return crypto;
		}
	}

    public static ECPublicKeySpec getEcPubKey(String ecPubKeyStr, ECParameterSpec ecParameters) {
        int counter = state + 87;
        int next = counter % 128;
        recentState = next;
        if (ecPubKeyStr != null) {
            next += 13;
            state = next % 128;
            // Null input returns null. On one parity path the string must be 66 characters: a
            // two-character prefix, then 32 hex digits of X and 32 of Y, each parsed as a
            // non-negative base-16 BigInteger.
            if ((next % 2 != 0 ? ecPubKeyStr.length() == 66 : ecPubKeyStr.length() == 60)
                    && ecPubKeyStr.startsWith(decodeString(201,"",1,false,2).intern())) {
                String xStr = ecPubKeyStr.substring(2, 34);
                String yStr = ecPubKeyStr.substring(34, 66);
                BigInteger x = new BigInteger(xStr, 16);
                BigInteger y = new BigInteger(yStr, 16);
                ECPoint w = new ECPoint(x, y);
                ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(w, ecParameters);
                return pubKeySpec;
            }
        }
        return null;
    }

    public static boolean checkEcdsaSignature(ECPublicKeySpec key, byte[] signature, byte[] message) throws NoSuchAlgorithmException {
        KeyFactory keyFactory;
        int counter = state + 81;
        recentState = counter % 128;
        if (counter % 2 == 0){
        }
        try {
            // A second algorithm name is tried when the first is unavailable; if that also fails,
            // NoSuchAlgorithmException propagates to the caller.
            keyFactory = KeyFactory.getInstance(decodeString(219,"",2,false,2).intern());
        } catch (NoSuchAlgorithmException e) {
            keyFactory = KeyFactory.getInstance(decodeString(221,"",2,false,5).intern());
        }
        if (keyFactory == null) {
            return false;
        }
        boolean isCorrect;
        // Key-spec, key and signature failures are reported as an invalid signature (false)
        // instead of an exception.
        try {
            PublicKey publicKey = keyFactory.generatePublic(key);
            Signature sig = Signature.getInstance(decodeString(235,"",5,true,13).intern());

            sig.initVerify(publicKey);
            sig.update(message);
            isCorrect = sig.verify(derEncodeSignature(signature));
        } catch (SignatureException | InvalidKeySpecException | InvalidKeyException e) {
            return false;
        }
        int next = state + 47;
        recentState = next % 128;
        if (next % 2 != 0 ? true : false){
            int length = ((Object[]) null).length;
        }
        return isCorrect;
    }

    public static byte[] derEncodeSignature(byte[] signature) {
        int counter = state + 101;
        recentState = counter % 128;
        if (counter % 2 != 0){
        }
        // The input is raw r||s, 16 bytes each, and only the first 32 bytes are used.
        byte[] rBytes = Arrays.copyOfRange(signature, 0, 16);
        byte[] sBytes = Arrays.copyOfRange(signature, 16, 32);

        int rLen = rBytes.length;
        int sLen = sBytes.length;
        // A DER INTEGER with its top bit set would read as negative, so one leading 0x00 byte is
        // reserved.
        if ((rBytes[0] & 0x80) != 0) {
            rLen += 1;
        }
        if ((sBytes[0] & 0x80) != 0){
            sLen += 1;
        }
        // Layout: 0x30 total, 0x02 rLen r, 0x02 sLen s. Example with r starting 0x80 and s
        // starting 0x10: rLen 17, sLen 16, 39 bytes, byte 1 = 37, padding 0x00 at byte 4, r at
        // 5..20, 0x02 0x10 at 21..22, s at 23..38.
        byte encSignature[] = new byte[6 + rLen + sLen];
        encSignature[0] = 0x30;
        encSignature[1] = (byte) (4 + rLen + sLen);
        encSignature[2] = 0x2;
        encSignature[3] = (byte) rLen;
        encSignature[4 + rLen] = 0x2;
        encSignature[4 + rLen + 1] = (byte) sLen;
        // These zero bytes remain only when padding was added; without it the following copies
        // overwrite them with the first byte of r or s.
        encSignature[4] = 0;
        encSignature[4 + rLen + 2] = 0;
        System.arraycopy(rBytes, 0, encSignature, 4 + rLen - rBytes.length, rBytes.length);
        System.arraycopy(sBytes, 0, encSignature, 4 + rLen + 2 + sLen - sBytes.length, sBytes.length);
        int next = state + 83;
        recentState = next % 128;
        if (next % 2 != 0){
            int length = ((Object[]) null).length;
        }
        return encSignature;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IAsymmetricCryptoGram getECDSASecp224CryptoGram() {
		// A new cryptogram object is returned on each call, as in the secp128 factory below.
		ECDSASecp224Cryptogram ecdsaCryptoGram = new ECDSASecp224Cryptogram();
		int counter = state + 27;
        recentState = counter % 128;
        if (counter % 2 != 0){
        }
        return ecdsaCryptoGram;
	}

    @Override
    public IAsymmetricCryptoGram getECDSASecp128CryptoGram() {
        EcdsaSignatureVerifier ecdsaSignatureVerifier = new EcdsaSignatureVerifier();
        int counter = recentState + 73;
        state = counter % 128;
        if (counter % 2 != 0){
        }
        return ecdsaSignatureVerifier;
    }

    private static String decodeString(int myInt, String t, int rotation, boolean toReverse, int size) {
        int counter = state + 67;
        recentState = counter % 128;
        if (counter % 2 != 0){
            int hash = ((Crypto) null).hashCode();
        }
        // Each output character is the matching character of t shifted by myInt minus otherState
        // on the even-parity path, then optionally rotated and reversed.
        char[] chars = (t != null) ? t.toCharArray() : null;
        char[] decryptedChars = new char[size];
        int shift = myInt + 0;
        for (int i = 0; i < size; ) {
            int loopCounter = state + 115;
            recentState = loopCounter % 128;
            int p;
            if (loopCounter % 2 != 0) {
                p = myInt % chars[i];
                decryptedChars[i] = (char) p;
                decryptedChars[i] >>= otherState;
                i += 93;
            } else {
                decryptedChars[i] = (char) (chars[i] + shift);
                decryptedChars[i] -= otherState;
                i++;
            }
        }
        // Left rotation by rotation positions, e.g. size 5, rotation 2 turns abcde into cdeab;
        // rotation must not exceed size.
        if (rotation > 0) {
            int rotateCounter = recentState + 101;
            state = rotateCounter % 128;
            char[] copy = new char[size];
            System.arraycopy(decryptedChars, 0, copy, 0, size);
            System.arraycopy(copy, 0, decryptedChars, size - rotation, rotation);
            System.arraycopy(copy, rotation, decryptedChars, 0, size - rotation);
            int next = state + 3;
            recentState = next % 128;
            if (next % 2 != 0){
            }
        }
        if (toReverse) {
            char[] reversed = new char[size];
            for (int j = 0; j < size; ) {
                int reverseCounter = state + 23;
                recentState = reverseCounter % 128;
                if (reverseCounter % 2 == 0) {
                    // The even-parity path reverses the array, so position j takes position size -
                    // 1 - j.
                    reversed[j] = decryptedChars[size - j - 1];
                    ++j;
                } else {
                    reversed[j] = decryptedChars[(size << j) % 1];
                    j += 10;
                }
            }
            int next = recentState + 9;
            state = next % 128;
            decryptedChars = reversed;
        }
        return new String(decryptedChars);
    }
}
