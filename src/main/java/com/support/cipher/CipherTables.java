package com.support.cipher;

/** The tables TableBlockCipher reads: plainest form, no table (nothing is decoded). */
public final class CipherTables {
    public static final CipherTables instance = new CipherTables();

    public final int[][] sboxes = new int[4][0];

    private CipherTables() {
    }
}
