package com.ralvelor.nfclib.desfire;

/** CommitReaderID (0xC8): the reader ID MACed; returns the encrypted previous reader ID. */
class MFPCommitReaderIdCommand extends MFPNativeCommand {
    MFPCommitReaderIdCommand(byte[] readerId) {
        super(0xC8, null, readerId, MFPCard.CommunicationMode.MAC, MFPCard.CommunicationMode.Encrypted, true);
    }
}
