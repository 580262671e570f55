package com.ralvelor.nfclib.desfire;

/** SetConfiguration option 0x02: the user-defined ATS. */
class MFPSetUserATSCommand extends MFPNativeCommand {
    MFPSetUserATSCommand(byte[] ats) {
        super(0x5C, new byte[]{0x02}, ats, MFPCard.CommunicationMode.Encrypted, MFPCard.CommunicationMode.MAC, true);
    }
}
