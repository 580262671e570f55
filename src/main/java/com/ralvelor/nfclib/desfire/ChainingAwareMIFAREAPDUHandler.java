package com.ralvelor.nfclib.desfire;

/** The MIFARE Prime transceiver under the name the card classes hand their IApduHandler to. */
final class ChainingAwareMIFAREAPDUHandler {
    static final MIFAREPrimeAPDUHandler INS = MIFAREPrimeAPDUHandler.INS;

    private ChainingAwareMIFAREAPDUHandler() {
    }
}
