package com.ralvelor.nfclib.desfire;

/** Secure messaging applied to MIFARE Prime commands and their replies. */
interface IMFPSecureMessagingType {
    MIFAREPrimeAPDU encipherCommunicationData(MIFAREPrimeAPDU apdu);

    ResponseAPDU decipherCommunicationData(MIFAREPrimeAPDU apdu, ResponseAPDU response);
}
