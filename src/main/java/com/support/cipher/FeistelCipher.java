/*
 * Transforms a pair of 32-bit words over roundCount Feistel rounds. It uses caller-supplied keys
 * and four 256-entry S-boxes and writes the two result words to out.
 */
package com.support.cipher;

public class FeistelCipher {

	public static void crypt(final int in0, final int in1, final boolean reverse,
			final int roundCount, final int[] key, final int[][] sbox,
			final int[] out) {

		int in00 = in0;
		int in11 = in1;
		// When reverse is false, the key array is reversed in place for the rounds and reversed
		// back afterwards.
		if (!reverse) {
			reverseKey(key);
		}

		for (int i = 0; i < roundCount; i++) {
			// key needs at least roundCount entries. Its last two entries whiten the final words.
			final int temp = in00 ^ key[i];
			in00 = ((sbox[0][temp >>> 24] + sbox[1][(temp >>> 16) & 0xff])
					^ sbox[2][(temp >>> 8) & 0xff])
					+ sbox[3][temp & 0xff]; // ^ is xor

			in00 ^= in11;
			in11 = temp; // store saved
		}

		final int res0 = in00 ^ key[key.length - 2];
		final int res1 = in11 ^ key[key.length - 1];
		if (!reverse) {
			reverseKey(key);
		}

		out[0] = res1; // swap the 2 ints again to get result in correct order
		out[1] = res0;
	}

	private static void reverseKey(int[] key) {
		for (int i = 0; i < key.length / 2; i++) {
			final int temp = key[i];
			key[i] = key[key.length - i - 1];
			key[key.length - i - 1] = temp;
		}
	}

}
