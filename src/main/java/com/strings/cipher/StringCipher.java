package com.strings.cipher;

/** String-decoder helper: plainest form, leaves the block it is given as it is (nothing is decoded). */
public final class StringCipher {
    private StringCipher() {
    }

    public static void decryptBlock(char[] block, int[] key, boolean reverse) {
    }
}
