/*
 * Declares CRC-16 and CRC-32 computing and checking, random bytes, AES and triple-DES cryptograms
 * in CBC or ECB mode, and two ECDSA signature verifiers.
 */
package com.ralvelor.nfclib.interfaces;

public interface ICrypto {
    enum CryptAlgoMode {
        CBC, ECB
    }

    boolean checkCRC16(byte[] data);

    boolean checkCRC32(byte[] data);

    int crc16(byte[] data);

    int crc32(byte[] data);

    byte[] generateRandom(int numOfBytes);

    ICryptoGram getAESCrypto(CryptAlgoMode mode);

    ICryptoGram getTripleDESCrypto(CryptAlgoMode mode);

    IAsymmetricCryptoGram getECDSASecp224CryptoGram();

    IAsymmetricCryptoGram getECDSASecp128CryptoGram();
}
