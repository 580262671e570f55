package com.strings.cipher;

/** String-decoder helper: plainest form, leaves the block it is given as it is (nothing is decoded). */
public final class BlockCipher {
    private BlockCipher() {
    }

    public static void process(char[] block, int[] key, boolean reverse) {
    }
}
