package com.ralvelor.nfclib.desfire;

/**
 * One MIFARE Prime command for MIFAREPrimeCommandController: it builds its APDU, names the
 * secure-messaging modes, and takes the reply until it marks its execution over.
 */
abstract class AbstractMIFAREPrimeCommand {
    private boolean executionOver;

    abstract MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format);

    abstract MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated);

    abstract MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticated);

    abstract boolean isAuthenticationRequired();

    abstract void handleResponse(ResponseAPDU response);

    abstract Object returnResponse();

    void setExecutionOver(boolean executionOver) {
        this.executionOver = executionOver;
    }

    boolean isExecutionOver() {
        return executionOver;
    }
}
