package com.ralvelor.nfclib.desfire;

/** GetKeyVersion (0x64) of one key; returns the version byte. */
class MFPGetKeyVersionCommand extends MFPNativeCommand {
    MFPGetKeyVersionCommand(byte keyNumber) {
        super(0x64, new byte[]{keyNumber}, null, MFPCard.CommunicationMode.MAC, MFPCard.CommunicationMode.MAC, false);
    }

    @Override
    public Object returnResponse() {
        return response[0];
    }
}
