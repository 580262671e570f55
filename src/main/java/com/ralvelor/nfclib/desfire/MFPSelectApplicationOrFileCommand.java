package com.ralvelor.nfclib.desfire;

/** ISO SELECT by file ID (00 A4 00 00); returns the FCI. */
class MFPSelectApplicationOrFileCommand extends MFPISOSelectCommand {
    MFPSelectApplicationOrFileCommand(byte[] fileId) {
        super((byte) 0x00, fileId);
    }
}
