/*
 * Holds the two status bytes of an ISO response, with equality and hashing on both bytes so it can
 * act as a map key.
 */
package com.ralvelor.nfclib;

public class ISORespStatusType {

	private final byte sw1;
	private final byte sw2;

	public ISORespStatusType(byte sw1, byte sw2) {
		this.sw1 = sw1;
		this.sw2 = sw2;
	}

	@Override
	public boolean equals(Object o) {
		if(o == null) return false;
		ISORespStatusType other = (ISORespStatusType) o;
		return (this.sw1 == other.getSW1() && this.sw2 == other.getSW2());
	}
	
	@Override
	public int hashCode() {
		// sw1 is sign-extended when shifted, so 0x90,0x00 hashes to 0xFFFF9000. Equal byte pairs
		// still give equal hashes.
		return ((sw1 << 8) | (sw2 & 0xff));
	}
	
	public byte getSW1() {
		return sw1;
	}

	public byte getSW2() {
		return sw2;
	}
	
}
