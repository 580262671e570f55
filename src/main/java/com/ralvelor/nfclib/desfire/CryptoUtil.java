package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

final class CryptoUtil {
    private CryptoUtil() {
    }

    /** Strips ISO/IEC 9797-1 method 2 padding (0x80 then zero bytes); unpadded data is returned as is. */
    static byte[] removeMethod2Padding(byte[] data) {
        int i = data.length - 1;
        while (i >= 0 && data[i] == 0x00) {
            i--;
        }
        return i >= 0 && data[i] == (byte) 0x80 ? Arrays.copyOf(data, i) : data;
    }
}
