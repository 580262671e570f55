package com.ralvelor.nfclib.desfire;

/** GetCardUID (0x51): the real UID, encrypted, after authentication. */
class MFPGetCardUIDCommand extends MFPNativeCommand {
    MFPGetCardUIDCommand() {
        super(0x51, null, null, MFPCard.CommunicationMode.MAC, MFPCard.CommunicationMode.Encrypted, true);
    }
}
