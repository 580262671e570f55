/*
 * Provides block-cipher encryption, decryption, padding and two MAC computations over one
 * javax.crypto Cipher, chosen at construction from the CBC or ECB mode and optionally bound to a
 * given Provider. Each operation first reinitialises that shared cipher with the caller's key, so
 * calls on one instance must not interleave across threads. The mode fixed at construction decides
 * whether an IV is passed to init. Keys arrive as IKeyData built by getKeyInfo and are cast to
 * KeyData to reach the underlying Key. Both MAC methods pad through addPadding and chain blocks by
 * hand with the injected IUtility, feeding one block at a time to doFinal, and checked JCA
 * exceptions are rethrown as the library's SecurityException carrying only the message.
 */
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.exceptions.NotSupportedException;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * {@code CryptoGramImpl}  implements {@link ICryptoGram} using which,
 * developers can perform crypto operations like encrypt, decrypt and generate
 * checksums.
 * These operations are supported in both CBC and ECB modes.
 */

class CryptoGramImpl implements ICryptoGram {

    /**
     * Null when built by the two-argument constructor, which makes getKeyInfo skip the
     * SecretKeyFactory step.
     */
    private final Provider provider;

    /**
     * Shared by every operation and re-initialised at the start of each one, so its state from a
     * previous call never carries over.
     */
    Cipher cipher = null;
    /**
     * Supplies the xor and shiftOneBitLeft helpers that both MAC methods use for chaining and
     * subkey derivation.
     */
    IUtility utility = null;
    /**
     * Checked on every init: CBC passes an IvParameterSpec, any other mode initialises with the
     * key alone.
     */
    ICrypto.CryptAlgoMode cryptMode;

    // Encoded character data used by decodeString.
    private static char[] stringData = {};

    // Key mixed into each decoded character.
    private static long stringKey = -7569533695695377442L;

    public CryptoGramImpl(ICrypto.CryptAlgoMode cryptAlgoMode, IUtility utility) {
        this.provider = null;

        this.utility = utility;
        this.cryptMode = cryptAlgoMode;

        // Only CBC and ECB pick a cipher; any other mode leaves cipher null, so the methods that
        // read the block size or call init need a CBC or ECB instance.
        switch (cryptAlgoMode) {

            case CBC:
                try {
                    // The transformation name comes from decodeString and is interned; if no
                    // installed provider offers it, construction fails with the library
                    // SecurityException instead of a checked exception.
                    this.cipher = Cipher.getInstance(decodeString(0, 20, (char) 0)
                            .intern());
                } catch (NoSuchAlgorithmException e) {
                    throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
                } catch (NoSuchPaddingException e) {
                    throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
                }
                break;

            case ECB:
                try {
                    this.cipher = Cipher.getInstance(decodeString(20, 20, (char) 0)
                            .intern());
                } catch (NoSuchAlgorithmException e) {
                    throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
                } catch (NoSuchPaddingException e) {
                    throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
                }
                break;

            default:
                break;
        }

    }

    /**
     * Same selection as the two-argument constructor, but the transformation is requested from the
     * given Provider, which is also kept for getKeyInfo.
     */
    public CryptoGramImpl(ICrypto.CryptAlgoMode cryptAlgoMode, IUtility utility,
            Provider provider) {
        this.provider = provider;

        this.utility = utility;
        this.cryptMode = cryptAlgoMode;

        switch (cryptAlgoMode) {

            case CBC:
                try {
                    this.cipher = Cipher.getInstance(decodeString(0, 20, (char) 0)
                            .intern(), provider);
                } catch (NoSuchAlgorithmException e) {
                    throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
                } catch (NoSuchPaddingException e) {
                    throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
                }
                break;

            case ECB:
                try {
                    this.cipher = Cipher.getInstance(decodeString(20, 20, (char) 0)
                            .intern(), provider);
                } catch (NoSuchAlgorithmException e) {
                    throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
                } catch (NoSuchPaddingException e) {
                    throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
                }
                break;

            default:
                break;
        }

    }

    /**
     * Encrypts input in a single doFinal call; a null iv becomes an all-zero block of the cipher's
     * block size, and in ECB mode the IV is built but never handed to init.
     */
    @Override
    public byte[] encrypt(IKeyData keyData, byte[] iv, byte[] input) {
        Key key = ((KeyData) keyData).getKey();
        byte[] rawIv;
        if (iv != null) {
            rawIv = iv;
        } else {
            iv = new byte[this.cipher.getBlockSize()];
            rawIv = iv;
        }

        IvParameterSpec ivParameterSpec = new IvParameterSpec(rawIv);
        byte[] cipherText = null;
        try {
            if (this.cryptMode == ICrypto.CryptAlgoMode.CBC) {
                this.cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
            } else {
                this.cipher.init(Cipher.ENCRYPT_MODE, key);
            }
        } catch (InvalidKeyException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
        }

        try {
            // Input of the wrong length for the transformation, or a padding failure, is rethrown
            // as the library SecurityException.
            cipherText = this.cipher.doFinal(input);
        } catch (IllegalBlockSizeException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
        }
        return cipherText;
    }

    /**
     * Mirror of encrypt in DECRYPT_MODE; the caller must supply the same key and IV used to
     * encrypt, where null on both sides means the all-zero IV.
     */
    @Override
    public byte[] decrypt(IKeyData keyData, byte[] iv, byte[] input) {

        Key key = ((KeyData) keyData).getKey();
        byte[] rawIv;
        if (iv != null) {
            rawIv = iv;
        } else {
            iv = new byte[this.cipher.getBlockSize()];
            rawIv = iv;
        }

        IvParameterSpec ivParameterSpec = new IvParameterSpec(rawIv);
        byte[] cipherText = null;
        try {
            if (this.cryptMode == ICrypto.CryptAlgoMode.CBC) {
                this.cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            } else {
                this.cipher.init(Cipher.DECRYPT_MODE, key);
            }
        } catch (InvalidKeyException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
        }
        try {
            cipherText = this.cipher.doFinal(input);
        } catch (IllegalBlockSizeException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
        }

        return cipherText;
    }

    /**
     * Computes a plain CBC-MAC: input is zero-padded to a block multiple, and each block is XORed
     * with the previous result and encrypted alone, the last output being returned; in CBC mode
     * the zero init IV keeps each doFinal equal to a bare block encryption.
     */
    @Override
    public byte[] getCMAC(IKeyData keyData, byte[] input) {

        Key key = ((KeyData) keyData).getKey();
        byte[] rawIv = new byte[this.cipher.getBlockSize()];

        IvParameterSpec ivParameterSpec = new IvParameterSpec(rawIv);
        try {
            if (this.cryptMode == ICrypto.CryptAlgoMode.CBC) {
                this.cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
            } else {
                this.cipher.init(Cipher.ENCRYPT_MODE, key);
            }
        } catch (InvalidKeyException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
        }
        int i = 0;
        byte[] Xr;

        int blockSize = this.cipher.getBlockSize();
        // Starting from a zero block makes the first XOR leave the first block unchanged, and
        // empty input skips the loop and returns this zero block.
        byte[] Yr = new byte[blockSize];
        byte[] lastVector = addPadding(input, ICryptoGram.PaddingMethod.METHOD1, 0);
        // Example with 16-byte blocks and 20 input bytes: lastVector is 32 bytes with 12 zeros
        // appended, the loop runs at i=0 and i=16, and the result is E(E(B0) xor B1).
        for (i = 0; i < lastVector.length; i += blockSize) {
            try {
                Xr = utility.xor(Yr, Arrays.copyOfRange(lastVector, i, i + blockSize));
                Yr = this.cipher.doFinal(Xr);
            } catch (IllegalBlockSizeException e) {
                throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
            } catch (BadPaddingException e) {
                throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
            }
        }
        return Yr;
    }

    /**
     * Pads input to a multiple of the block size after reserving length extra bytes; null or empty
     * input is returned as the same reference.
     */
    @Override
    public byte[] addPadding(byte[] input, ICryptoGram.PaddingMethod paddingMethod,
            int length) {

        int blockSize;

        byte[] newInputData;

        if (input == null) {
            return input;
        }

        if (input.length == 0) {
            return input;
        }

        blockSize = this.cipher.getBlockSize();
        // The outer modulo turns an already aligned size into zero padding, e.g. with 16-byte
        // blocks 20 bytes give (16-4)%16=12 and 32 bytes give (16-0)%16=0.
        int paddingLength = (blockSize - (((int) (input.length + length)) % blockSize))
                % blockSize;
        switch (paddingMethod) {
            case METHOD1:
                // Zero padding up to the next block boundary
                newInputData = new byte[input.length + length + paddingLength];
                System.arraycopy(input, 0, newInputData, 0, input.length);
                return newInputData;

            case METHOD2:
                // 0x80 marker followed by zeros, only when the data is not block aligned
                if (paddingLength > 0) {
                    newInputData = new byte[input.length + length + paddingLength];
                    System.arraycopy(input, 0, newInputData, 0, input.length);
                    newInputData[input.length] = (byte) 0x80;
                    return newInputData;
                }
                return input;

            // Any other padding method returns input unchanged.
            default:
                return input;
        }
    }

    /**
     * addPadding and both MAC methods size their blocks from this same cipher block size.
     */
    @Override
    public int getBlockSize() {
        int blockSize;
        blockSize = this.cipher.getBlockSize();
        return blockSize;
    }

    /**
     * Starts the chaining from an all-zero block of the cipher's block size.
     */
    @Override
    public byte[] getNISTCMAC(IKeyData keyData, byte[] input) {

        byte[] iv;

        byte[] dummyIv = new byte[cipher.getBlockSize()];
        Arrays.fill(dummyIv, (byte) 0);
        iv = getNISTCMAC(keyData, input, dummyIv);
        return iv;
    }

    /**
     * Every call throws NotSupportedException with a message produced by decodeString, whatever
     * the arguments.
     */
    @Override
    public byte[] getCMAC(IKeyData keyData, byte[] input, byte[] startingIV) {

        throw new NotSupportedException(
                decodeString(40, 63, (char) 0)
                        .intern());
    }

    /**
     * Computes CMAC for the cipher's block size: subkeys K1 and K2 are derived from E(K, 0), and
     * the last block is masked with K1 if input is block aligned, or with K2 after 0x80 padding
     * otherwise. The blocks are then CBC-chained from startingIV, and the last output is returned
     * whole; a null startingIV means a zero block.
     */
    @Override
    public byte[] getNISTCMAC(IKeyData keyData, byte[] input, byte[] startingIV) {

        KeyData myKeyData = (KeyData) keyData;
        Key key = myKeyData.getKey();
        int blockSize = this.cipher.getBlockSize();
        int i;
        byte[] L;
        byte[] Xr;
        byte[] K1 = new byte[blockSize];
        byte[] K2 = new byte[blockSize];
        byte[] iv = startingIV;
        byte[] lastVector;
        if (iv == null) {
            iv = new byte[this.cipher.getBlockSize()];
            Arrays.fill(iv, (byte) 0);
        }

        // Zero padding leaves the tail bytes zero, so only the 0x80 marker has to be written below
        // for unaligned input.
        lastVector = addPadding(input, ICryptoGram.PaddingMethod.METHOD1, 0);
        try {
            if (this.cryptMode == ICrypto.CryptAlgoMode.CBC) {
                // The init IV is zero regardless of startingIV, so each doFinal is a raw block
                // encryption and chaining from startingIV happens in the loop below.
                this.cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[blockSize]));
            } else {
                this.cipher.init(Cipher.ENCRYPT_MODE, key);
            }
        } catch (InvalidKeyException e2) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e2.getMessage());
        } catch (InvalidAlgorithmParameterException e2) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e2.getMessage());
        }

        try {
            // Subkey derivation: L = E(K, 0), K1 = L << 1, K2 = K1 << 1
            L = this.cipher.doFinal(new byte[blockSize]);
            System.arraycopy(utility.shiftOneBitLeft(L), 0, K1, 0, blockSize);
            // The top bit of L before the shift decides whether the reduction constant is folded
            // into the last byte: 0x87 for 16-byte blocks, 0x1b otherwise.
            if ((L[0] & 0x80) != 0) {
                K1[blockSize - 1] = (byte) (K1[blockSize - 1] ^ ((blockSize == 16) ?
                        (byte) 0x87 :
                        (byte) 0x1b));
            }

            // Example with 16-byte blocks: 32 input bytes leave lastVector at 32 bytes and XOR
            // bytes 16 to 31 with K1, while 20 input bytes give 32 bytes with 0x80 at index 20 and
            // bytes 16 to 31 XORed with K2.
            if (input.length % blockSize == 0) {
                System.arraycopy(utility.xor(
                        Arrays.copyOfRange(lastVector, lastVector.length - blockSize,
                                lastVector.length), K1), 0, lastVector,
                        lastVector.length - blockSize, blockSize);
            } else {
                lastVector[input.length] = (byte) 0x80;
                // K2 is derived from K1 the same way as K1 from L, and only when the last block
                // needs padding.
                System.arraycopy(utility.shiftOneBitLeft(K1), 0, K2, 0, blockSize);
                if ((K1[0] & 0x80) != 0) {
                    K2[blockSize - 1] = (byte) (K2[blockSize - 1] ^ ((blockSize == 16) ?
                            (byte) 0x87 :
                            (byte) 0x1b));
                }
                System.arraycopy(
                        utility.xor(Arrays.copyOfRange(lastVector,
                                lastVector.length - blockSize, lastVector.length), K2),
                        0, lastVector, lastVector.length - blockSize, blockSize);
            }

            // iv holds the running chain value, so after the last block it is the MAC.
            for (i = 0; i < lastVector.length; i += blockSize) {

                Xr = utility.xor(iv, Arrays.copyOfRange(lastVector, i, i + blockSize));
                iv = this.cipher.doFinal(Xr);
            }
        } catch (IllegalBlockSizeException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
        }
        return iv;
    }

    /**
     * Wraps raw key bytes into KeyData; SecretKeySpec throws IllegalArgumentException on null or
     * empty input, and the key length is only checked when a later init uses it.
     */
    @Override
    public IKeyData getKeyInfo(byte[] input) {

        SecretKey secretKey = new SecretKeySpec(input,
                decodeString(103, 6, (char) 0).intern());

        if (provider != null) {
            try {
                SecretKeyFactory factory = null;
                factory = SecretKeyFactory.getInstance(
                        decodeString(103, 6, (char) 0)
                                .intern(), provider);
                // Passing the spec through the provider's factory yields that provider's key
                // object; on failure the plain SecretKeySpec built above is kept.
                secretKey = factory.generateSecret((KeySpec) secretKey);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {

                // The failure is only logged at INFO, with logger name and message from
                // decodeString, and the method still returns the plain key.
                Logger.getLogger(
                        decodeString(109, 23,
                                (char) 0)
                                .intern())
                        .log(Level.INFO,
                                decodeString(132, 5, '\ue982')
                                        .intern(), e);
            }
        }
        KeyData keyData = new KeyData();
        keyData.setKey(secretKey);
        return keyData;
    }

    /**
     * Builds a string of length chars from stringData starting at offset, each char XORed with i
     * times stringKey and with key, the cast keeping only the low 16 bits; offset plus length must
     * stay inside stringData or the array read throws.
     */
    private static String decodeString(int offset, int length, char key) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (stringData[offset + i] ^ i * stringKey ^ key);
        }
        return new String(chars);
    }
}
