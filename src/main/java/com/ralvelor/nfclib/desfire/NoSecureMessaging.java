/*
 * Passes every command to the card and every reply back untouched: each method returns its own
 * argument.
 */
package com.ralvelor.nfclib.desfire;

/** Before authentication: commands and replies pass unchanged. */
class NoSecureMessaging implements IMFPSecureMessagingType {
    @Override
    public MIFAREPrimeAPDU encipherCommunicationData(MIFAREPrimeAPDU apdu) {
        return apdu;
    }

    @Override
    public ResponseAPDU decipherCommunicationData(MIFAREPrimeAPDU apdu, ResponseAPDU response) {
        return response;
    }
}
