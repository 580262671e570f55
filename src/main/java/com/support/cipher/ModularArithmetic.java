package com.support.cipher;

public final class ModularArithmetic {
	
	/**
	 * A/B = (Y*B + R)/B = Y where R is the remainder.
	 */
 public static int divide(final int a, final int b) {
		return a / b;
	}
	
	/**
	 * A%B = ((Y*B) + R)%B = R where R is the remainder.
	 * @return R = A - (A/B)*B
	 */
	public static int remainder(final int a, final int b) {
		return a % b;
	}
	
	/**
	 * Previous position in a cycle of length p; position 0 wraps to p - 1.
	 */
	public static int cyclicPrevious(final int k, final int p) {
		
		final int g = (k + p - 1) % p;
		
		return g;
	}
	
	/**
	 * Multiplies the first value with the third, then adds the second.
	 */
	public static int multiplyAdd(final int a, final int extra, final int b) {
		
		final int g = (a * b) + extra;
		
		return g;
	}

	/** The callers' names: row/rowOf = divide, column/columnOf = remainder, shift/advance = cyclicPrevious,
	 * index/indexOf/combine(row, column, width) = row * width + column. */
	public static int row(final int a, final int b) {
		return divide(a, b);
	}

	public static int rowOf(final int a, final int b) {
		return divide(a, b);
	}

	public static int column(final int a, final int b) {
		return remainder(a, b);
	}

	public static int columnOf(final int a, final int b) {
		return remainder(a, b);
	}

	public static int shift(final int k, final int p) {
		return cyclicPrevious(k, p);
	}

	public static int advance(final int k, final int p) {
		return cyclicPrevious(k, p);
	}

	public static int index(final int row, final int column, final int width) {
		return multiplyAdd(row, column, width);
	}

	public static int indexOf(final int row, final int column, final int width) {
		return multiplyAdd(row, column, width);
	}

	public static int combine(final int row, final int column, final int width) {
		return multiplyAdd(row, column, width);
	}
}
