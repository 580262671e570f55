package com.ralvelor.nfclib.desfire;

/** ISO SELECT by DF name (00 A4 04 00); returns the FCI. */
class MFPSelectApplicationByDFName extends MFPISOSelectCommand {
    MFPSelectApplicationByDFName(byte[] dfName) {
        super((byte) 0x04, dfName);
    }
}
