/*
 * Holds one secure session's state. The key number and TI are fixed at construction. The command
 * counter starts at 0 and only grows. The ENC and MAC key data are built by the given ICryptoGram.
 * For LRP there is also a session master key. The three-argument constructor fills that key, while
 * the two-argument one leaves it null until setSecureSessionMasterKeyLRP is called.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;

/** State of one EV2/LRP secure session: key number, TI, command counter and session keys. */
class MFPSecureSessionData {
    private final int keyNumber;
    private final byte[] transactionIdentifier;
    /**
     * An int with no bound check, so it would wrap after 2^31-1 increments.
     */
    private int commandCounter;
    private IKeyData sessionENCKeyData;
    private IKeyData sessionMACKeyData;
    private byte[] secureSessionMasterKeyLRP;

    MFPSecureSessionData(int keyNumber, byte[] transactionIdentifier) {
        this.keyNumber = keyNumber;
        // The TI array is kept by reference. getTransactionIdentifier returns that same array.
        this.transactionIdentifier = transactionIdentifier;
    }

    MFPSecureSessionData(int keyNumber, byte[] transactionIdentifier, byte[] secureSessionMasterKeyLRP) {
        this(keyNumber, transactionIdentifier);
        this.secureSessionMasterKeyLRP = secureSessionMasterKeyLRP;
    }

    int getKeyNumber() {
        return keyNumber;
    }

    byte[] getTransactionIdentifier() {
        return transactionIdentifier;
    }

    int getCommandCounter() {
        return commandCounter;
    }

    void incrementCommandCounter() {
        commandCounter++;
    }

    /**
     * Both key objects are replaced together. Until this is called, both getters return null.
     */
    void setSecureSessionKeys(ICryptoGram crypto, byte[] sessionKeyEnc, byte[] sessionKeyMac) {
        sessionENCKeyData = crypto.getKeyInfo(sessionKeyEnc);
        sessionMACKeyData = crypto.getKeyInfo(sessionKeyMac);
    }

    IKeyData getSessionENCKeyData() {
        return sessionENCKeyData;
    }

    IKeyData getSessionMACKeyData() {
        return sessionMACKeyData;
    }

    byte[] getSecureSessionMasterKeyLRP() {
        return secureSessionMasterKeyLRP;
    }

    void setSecureSessionMasterKeyLRP(byte[] key) {
        secureSessionMasterKeyLRP = key;
    }
}
