package com.ralvelor.nfclib.desfire;

/** Helpers of the MIFARE Prime stack. */
final class MFPCardHelper {
    private MFPCardHelper() {
    }

    /** Bits 0..1 of a file option byte: 0 or 2 plain, 1 MACed, 3 encrypted. */
    static MFPCard.CommunicationMode getCommunicationModeForFile(byte fileOption) {
        switch (fileOption & 0x03) {
            case 1: return MFPCard.CommunicationMode.MAC;
            case 3: return MFPCard.CommunicationMode.Encrypted;
            default: return MFPCard.CommunicationMode.Plain;
        }
    }
}
