package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

/**
 * A native MIFARE Prime command wrapped in ISO 7816 (CLA 0x90, P1 = P2 = 0): a command header
 * (MACed, never encrypted) and command data (encrypted in full mode). A reply with status 91AF
 * asks for the next frame (INS 0xAF); the frames' data is collected. Access right 0xE is free
 * access: such a command needs no authentication and runs plain.
 */
class MFPNativeCommand extends AbstractMIFAREPrimeCommand {
    private final byte ins;
    private final byte[] header;
    private final byte[] data;
    private final MFPCard.CommunicationMode commandMode;
    private final MFPCard.CommunicationMode responseMode;
    private final boolean authenticationRequired;
    private boolean additionalFrame;
    byte[] response = new byte[0];

    MFPNativeCommand(int ins, byte[] header, byte[] data, MFPCard.CommunicationMode commandMode,
                     MFPCard.CommunicationMode responseMode, boolean authenticationRequired) {
        this.ins = (byte) ins;
        this.header = header;
        this.data = data;
        this.commandMode = commandMode;
        this.responseMode = responseMode;
        this.authenticationRequired = authenticationRequired;
    }

    /** Authentication is needed unless one of the given access rights is free (0xE). */
    static boolean needsAuthentication(byte... accessRights) {
        for (byte right : accessRights) {
            if (right == (byte) 0x0E) {
                return false;
            }
        }
        return true;
    }

    static byte[] lsb(int value, int length) {
        return CustomModules.getUtility().intToBytes(value, length);
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, additionalFrame ? (byte) 0xAF : ins, (byte) 0x00, (byte) 0x00);
        if (!additionalFrame) {
            apdu.setCommandHeader(header);
            apdu.setCommandData(data);
        }
        return apdu;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {
        return isAuthenticated && authenticationRequired ? commandMode : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticated) {
        return isAuthenticated && authenticationRequired ? responseMode : MFPCard.CommunicationMode.Plain;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return authenticationRequired;
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        Error.checkForISO7816Error(responseAPDU.getResponseCode());
        byte[] frame = responseAPDU.getResponseData();
        if (frame != null) {
            response = Arrays.copyOf(response, response.length + frame.length);
            System.arraycopy(frame, 0, response, response.length - frame.length, frame.length);
        }
        additionalFrame = responseAPDU.getSW2() == (byte) 0xAF;
        setExecutionOver(!additionalFrame);
    }

    @Override
    public Object returnResponse() {
        return response;
    }
}
