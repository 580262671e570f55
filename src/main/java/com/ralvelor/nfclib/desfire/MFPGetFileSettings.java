package com.ralvelor.nfclib.desfire;

/** GetFileSettings (0xF5) of one file; returns the raw settings. */
class MFPGetFileSettings extends MFPNativeCommand {
    MFPGetFileSettings(int fileNumber) {
        super(0xF5, new byte[]{(byte) fileNumber}, null, MFPCard.CommunicationMode.MAC, MFPCard.CommunicationMode.MAC, false);
    }
}
