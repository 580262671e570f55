package com.ralvelor.nfclib.desfire;

/** Frame size the PICC accepts. */
public enum PICCFrameSize {
    PICC_FRAME_SIZE_64, PICC_FRAME_SIZE_128;

    public static int getValue(PICCFrameSize size) {
        return size == PICC_FRAME_SIZE_128 ? 128 : 64;
    }
}
