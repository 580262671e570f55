package com.ralvelor.nfclib.desfire;

/** File number, offset and length (3 bytes each, LSB first), the header of data file commands. */
final class MFPReadDataCommandHeader {
    private MFPReadDataCommandHeader() {
    }

    static byte[] of(int fileNumber, int offset, int length) {
        byte[] header = new byte[7];
        header[0] = (byte) fileNumber;
        System.arraycopy(MFPNativeCommand.lsb(offset, 3), 0, header, 1, 3);
        System.arraycopy(MFPNativeCommand.lsb(length, 3), 0, header, 4, 3);
        return header;
    }
}
