/*
 * Extends the I2C card with password authentication, reusing NTag210's static routine so both
 * families send the same command.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * NTAG I2C plus 1k / 2k: NTAG I2C with password authentication.
 */
public class NTAGI2Cplus extends NTagI2C implements INTAGI2Cplus {

	private static final byte[] plus1KVersionBytes = {};
	private static final byte[] plus2KVersionBytes = {};

	static byte[] getPlus1KVersionBytes() {
		return plus1KVersionBytes;
	}

	static byte[] getPlus2KVersionBytes() {
		return plus2KVersionBytes;
	}

	NTAGI2Cplus(CustomModules module, CardType type) {
		super(module, type);
	}

	@Override
	public void authenticatePwd(byte[] password, byte[] pack) {
		// Throws UsageException unless the password has 4 bytes, and SecurityException if the
		// reply is not 2 bytes or differs from a non-null pack.
		NTag210.authenticatePwd(this, password, pack);
	}
}
