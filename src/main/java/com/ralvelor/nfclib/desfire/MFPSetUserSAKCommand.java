package com.ralvelor.nfclib.desfire;

/** SetConfiguration option 0x03: the user-defined SAK bytes. */
class MFPSetUserSAKCommand extends MFPNativeCommand {
    MFPSetUserSAKCommand(byte sak1, byte sak2) {
        super(0x5C, new byte[]{0x03}, new byte[]{sak1, sak2}, MFPCard.CommunicationMode.Encrypted, MFPCard.CommunicationMode.MAC, true);
    }
}
