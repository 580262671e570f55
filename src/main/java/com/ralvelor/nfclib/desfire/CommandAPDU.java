package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

/** A command APDU: CLA INS P1 P2, then Lc and data when there is data, then Le = 00. */
class CommandAPDU {
    private final byte[] header;
    private byte[] data;

    CommandAPDU(byte cla, byte ins, byte p1, byte p2) {
        header = new byte[]{cla, ins, p1, p2};
    }

    void setCommandData(byte[] data) {
        this.data = data;
    }

    byte[] getBytes() {
        int dataLength = data == null ? 0 : data.length;
        byte[] out = Arrays.copyOf(header, 4 + (dataLength > 0 ? 1 + dataLength : 0) + 1);
        if (dataLength > 0) {
            out[4] = (byte) dataLength;
            System.arraycopy(data, 0, out, 5, dataLength);
        }
        return out;
    }
}
