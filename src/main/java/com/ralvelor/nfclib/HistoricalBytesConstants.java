package com.ralvelor.nfclib;

final class HistoricalBytesConstants {
    static final byte[] emptyBytes01 = new byte[]{};
    static final byte[] emptyBytes02 = new byte[]{};
    static final byte[] emptyBytes03 = new byte[]{};
    static final byte[] emptyBytes04 = new byte[]{};
    static final byte[] emptyBytes05 = new byte[]{};
    static final byte[] emptyBytes06 = new byte[]{};
    static final byte[] emptyBytes07 = new byte[]{};
    static final byte[] emptyBytes08 = new byte[]{};
    static final byte[] emptyBytes09 = new byte[]{};
    static final byte[] emptyBytes10 = new byte[]{};
    static final byte[] emptyBytes11 = new byte[]{};
    static final byte[] emptyBytes12 = new byte[]{};
    static final byte[] emptyBytes13 = new byte[]{};
    static final byte[] emptyBytes14 = new byte[]{};
    static final byte[] emptyBytes15 = new byte[]{};
    static final byte[] emptyBytes16 = new byte[]{};
    static final byte[] emptyBytes17 = new byte[]{};
    static final byte[] emptyBytes18 = new byte[]{};
}
