package com.ralvelor.nfclib.desfire;

/** ISO SELECT (00 A4 00 00) of the PICC level, file ID 3F00. */
class MFPSelectPICCCommand extends MFPISOSelectCommand {
    MFPSelectPICCCommand() {
        super((byte) 0x00, new byte[]{0x3F, 0x00});
    }
}
