package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * Runs a MIFARE Prime command: builds its APDU, applies the current secure messaging, sends it
 * through MIFAREPrimeAPDUHandler and hands the deciphered reply back, until the command is over.
 */
enum MIFAREPrimeCommandController {
    INS;

    Object executeCommand(AbstractMIFAREPrimeCommand command) {
        MFPSecureMessagingManager manager = MFPSecureMessagingManager.getIns();
        do {
            boolean authenticated = manager.isAuthenticated();
            if (command.isAuthenticationRequired() && !authenticated) {
                throw new UsageException("Authentication required");
            }
            MIFAREPrimeAPDU apdu = command.generateAPDU(MFPCard.APDUFormat.ISO);
            apdu.setCommandCommunicationMode(command.getCommandCommunicationMode(authenticated));
            apdu.setResponseCommunicationMode(command.getResponseCommunicationMode(authenticated));
            IMFPSecureMessagingType messaging = manager.getSecureMessagingType();
            MIFAREPrimeAPDU secured = messaging.encipherCommunicationData(apdu);
            ResponseAPDU response = MIFAREPrimeAPDUHandler.INS.transceive(new RawCommandAPDU(secured.getBytes()));
            command.handleResponse(messaging.decipherCommunicationData(secured, response));
        } while (!command.isExecutionOver());
        return command.returnResponse();
    }

    /** A command whose bytes are already framed. */
    private static final class RawCommandAPDU extends CommandAPDU {
        private final byte[] bytes;

        RawCommandAPDU(byte[] bytes) {
            super(bytes[0], bytes[1], bytes[2], bytes[3]);
            this.bytes = bytes;
        }

        @Override
        byte[] getBytes() {
            return bytes;
        }
    }
}
