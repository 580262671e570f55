/*
 * Extends INTag with password authentication taking a password and PACK.
 */
package com.ralvelor.nfclib.ntag;

/**
 * NTAG210.
 */
public interface INTag210 extends INTag {
	void authenticatePwd(byte[] password, byte[] pack);
}
