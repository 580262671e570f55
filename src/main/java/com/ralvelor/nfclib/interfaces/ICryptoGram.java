/*
 * Declares a block cipher: encrypt and decrypt with an IKeyData key and IV, CMAC and NIST CMAC
 * each with an optional starting IV, padding by one of two methods, and turning raw key bytes into
 * IKeyData.
 */
package com.ralvelor.nfclib.interfaces;

public interface ICryptoGram {
    enum PaddingMethod {
        METHOD1, METHOD2
    }

    byte[] encrypt(IKeyData keyData, byte[] iv, byte[] input);

    byte[] decrypt(IKeyData keyData, byte[] iv, byte[] input);

    byte[] getCMAC(IKeyData keyData, byte[] input);

    byte[] getCMAC(IKeyData keyData, byte[] input, byte[] startingIV);

    byte[] getNISTCMAC(IKeyData keyData, byte[] input);

    byte[] getNISTCMAC(IKeyData keyData, byte[] input, byte[] startingIV);

    byte[] addPadding(byte[] input, PaddingMethod paddingMethod, int blockSize);

    int getBlockSize();

    IKeyData getKeyInfo(byte[] key);
}
