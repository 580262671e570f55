package com.support.cipher;

public final class BitPermutation {

	/**
	 * Creates a permutation of the given chars, with the given mask.
	 * @param mask The mask
	 * @param chars The chars to be permutated.
	 * @return A permutation of the given array.
	 */
	public static char[] permute(final long mask, final char[] chars) {
		final char[] result = new char[chars.length];

		int i1 = 4, i2 = 0;
		for (int i = 0; i < chars.length; i++) {
			if (((mask >>> i) & 1) == 1 && i2 < 4 || i1 >= result.length) {
				result[i2] = chars[i];
				i2++;
			} else {
				result[i1] = chars[i];
				i1++;
			}
		}

		return result;
	}
}
