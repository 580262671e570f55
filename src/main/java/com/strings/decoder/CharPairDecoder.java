package com.strings.decoder;

/** String-decoder helper: plainest form, leaves the block it is given as it is (nothing is decoded). */
public final class CharPairDecoder {
    private CharPairDecoder() {
    }

    public static void decode(char[] pair, char k1, char k2, char k3, char k4) {
    }
}
