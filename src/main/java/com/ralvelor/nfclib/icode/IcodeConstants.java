package com.ralvelor.nfclib.icode;

interface IcodeConstants {
    public static final byte[] EMPTY_BYTES = {};
    public static final byte[] TAG_BYTES_A = {-38, -125};
    public static final byte[] TAG_BYTES_B = {-89};
}
