package com.ralvelor.nfclib.plus;

public interface IPlusSL3 extends IPlus {
    /** How a read is protected: command MACed or not, response MACed/encrypted/plain. */
    enum ReadMode {
        MAC, MAC_Plain, MAC_ECC, MAC_ECC_Plain, Encryption, Encryption_Plain, Encryption_ECC, Encryption_ECC_Plain,
        Plain_ResponseMACed_CommandMACed
    }

    /** How a write is protected: data plain or encrypted, response MACed or not. */
    enum WriteMode { Plain_ResponseMACed, Plain_ResponseNonMACed, Encrypted_ResponseMACed, Encrypted_ResponseNonMACed }
    IPlus.CardDetails getCardDetails();
}
