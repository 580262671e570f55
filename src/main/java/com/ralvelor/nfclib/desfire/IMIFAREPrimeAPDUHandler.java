/*
 * A package-private single-method interface that sends a command APDU and returns the
 * ResponseAPDU; a lambda can implement it.
 */
package com.ralvelor.nfclib.desfire;

interface IMIFAREPrimeAPDUHandler {
    ResponseAPDU transceive(CommandAPDU apdu);
}
