package com.text.cipher;

/** String-decoder helper: plainest form, hands back what it is given (nothing is decoded). */
public final class GridCipher {
    private GridCipher() {
    }

    public static int divide(int value, int key) {
        return value;
    }

    public static int modulo(int value, int key) {
        return value;
    }

    public static int inverse(int value, int key) {
        return value;
    }

    public static int combine(int value, int other, int key) {
        return value;
    }
}
