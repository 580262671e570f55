package com.ralvelor.nfclib.desfire;

/** GetVersion (0x60): hardware, software and production data over three frames. */
class MFPGetVersionCommand extends MFPNativeCommand {
    MFPGetVersionCommand() {
        super(0x60, null, null, MFPCard.CommunicationMode.MAC, MFPCard.CommunicationMode.MAC, false);
    }
}
