package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

/**
 * CMAC (NIST SP 800-38B) with the LRP evaluation (Lrp_Eval, whitened, 32 nibbles) as the block
 * cipher, as the LRP secure messaging and SUN MACs use it: K0 = E(0^16), subkeys by doubling in
 * GF(2^128), 10* padding with K2 for a partial last block.
 */
class Lrp_CMAC {
    private static final int BLOCK = 16;
    private final Lrp_Eval lrp;

    Lrp_CMAC(byte[] key, int updatedKeyIndex) {
        lrp = new Lrp_Eval(key);
        lrp.generateSecretPlaintexts(updatedKeyIndex);
    }

    private byte[] encrypt(byte[] block) {
        return lrp.doEval(block, 2 * BLOCK, true);
    }

    private static byte[] dbl(byte[] in) {
        byte[] out = new byte[BLOCK];
        for (int i = 0; i < BLOCK; i++) {
            out[i] = (byte) ((in[i] << 1) | (i + 1 < BLOCK ? (in[i + 1] & 0xFF) >>> 7 : 0));
        }
        if ((in[0] & 0x80) != 0) {
            out[BLOCK - 1] ^= (byte) 0x87;
        }
        return out;
    }

    byte[] doMac(byte[] message) {
        byte[] k1 = dbl(encrypt(new byte[BLOCK]));
        byte[] k2 = dbl(k1);
        int blocks = Math.max(1, (message.length + BLOCK - 1) / BLOCK);
        boolean complete = message.length > 0 && message.length % BLOCK == 0;
        byte[] last = new byte[BLOCK];
        int lastStart = (blocks - 1) * BLOCK;
        int lastLength = message.length - lastStart;
        System.arraycopy(message, lastStart, last, 0, lastLength);
        if (!complete) {
            last[lastLength] = (byte) 0x80;
        }
        byte[] subkey = complete ? k1 : k2;
        for (int i = 0; i < BLOCK; i++) {
            last[i] ^= subkey[i];
        }
        byte[] state = new byte[BLOCK];
        for (int b = 0; b < blocks - 1; b++) {
            for (int i = 0; i < BLOCK; i++) {
                state[i] ^= message[b * BLOCK + i];
            }
            state = encrypt(state);
        }
        for (int i = 0; i < BLOCK; i++) {
            state[i] ^= last[i];
        }
        return Arrays.copyOf(encrypt(state), BLOCK);
    }
}
