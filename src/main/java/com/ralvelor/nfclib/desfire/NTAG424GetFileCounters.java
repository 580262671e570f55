package com.ralvelor.nfclib.desfire;

/** GetFileCounters (0xF6) of an SDM file: plain when SDM counter retrieval is free, else encrypted. */
class NTAG424GetFileCounters extends MFPNativeCommand {
    NTAG424GetFileCounters(int fileNumber, NTAG424DNAFileSettings settings) {
        super(0xF6, new byte[]{(byte) fileNumber}, null, MFPCard.CommunicationMode.MAC, MFPCard.CommunicationMode.Encrypted,
                needsAuthentication((byte) (settings.getSdmAccessRights()[0] & 0x0F)));
    }
}
