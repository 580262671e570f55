package com.ralvelor.nfclib.icode;

/**
 * Checks ISO 15693 request flags.
 */
final class FlagChecker {
	/** ISO 15693 request flag 7: option flag */
	private static final int OPTION_FLAG = 0x40;

	private FlagChecker() {
	}

	static boolean isOptionSet(byte flags) {
		return (flags & OPTION_FLAG) != 0;
	}
}
