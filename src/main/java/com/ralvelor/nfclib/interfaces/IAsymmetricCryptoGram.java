/*
 * Declares checking a signature over data against a public key given as a String.
 */
package com.ralvelor.nfclib.interfaces;

public interface IAsymmetricCryptoGram {
    boolean verifySignature(String publicKey, byte[] signature, byte[] data);
}
