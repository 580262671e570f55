package com.obfuscation.decoder;

/** String-decoder helper: plainest form, leaves the block it is given as it is (nothing is decoded). */
public final class IntKeyBlockCipher {
    private IntKeyBlockCipher() {
    }

    public static void processBlock(char[] block, int[] key, boolean reverse) {
    }
}
