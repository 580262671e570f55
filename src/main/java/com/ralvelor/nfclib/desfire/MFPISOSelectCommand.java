/*
 * Builds a plain ISO SELECT in which subclasses choose P1 and the name goes as command data. It
 * needs no authentication and takes a single frame. handleResponse keeps the reply data, and
 * returnResponse hands it back.
 */
package com.ralvelor.nfclib.desfire;

/** ISO 7816-4 SELECT (CLA 00, INS A4), plain; the reply data is returned. */
class MFPISOSelectCommand extends AbstractMIFAREPrimeCommand {
    private final byte p1;
    private final byte[] name;
    /**
     * Null until handleResponse runs.
     */
    private byte[] response;

    MFPISOSelectCommand(byte p1, byte[] name) {
        this.p1 = p1;
        this.name = name;
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x00, (byte) 0xA4, p1, (byte) 0x00);
        apdu.setCommandData(name);
        return apdu;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticated) {
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        // The status check comes first, so response and the finished flag are set only if the
        // check returns.
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        response = responseAPDU.getResponseData();
        // Finishes after one reply. Unlike MFPNativeCommand, no 91AF continuation frame is
        // requested.
        setExecutionOver(true);
    }

    @Override
    public Object returnResponse() {
        return response;
    }
}
