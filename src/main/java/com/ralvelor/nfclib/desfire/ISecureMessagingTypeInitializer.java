package com.ralvelor.nfclib.desfire;

/** The two-part authentication that sets up AES or LRP secure messaging. */
interface ISecureMessagingTypeInitializer {
    void initialize(byte keyNumber, byte[] state, Object key);

    CommandAPDU generateSecureMessagingPart1Command(byte keyNumber, byte[] state, Object key);

    Object[] handleSecureMessagingPart1ResponseAndGeneratePart2Command(ResponseAPDU response);

    void handleSecureMessagingPart2Response(byte[] first, byte[] second, ResponseAPDU response);

    byte[] generateSessionKeysForSecureMessaging(byte[] first, byte[] second);
}
