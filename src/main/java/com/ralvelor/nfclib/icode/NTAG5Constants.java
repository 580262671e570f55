package com.ralvelor.nfclib.icode;

/**
 * Constants of the NTAG 5 family.
 */
public final class NTAG5Constants {
	/** data written to a block (4 bytes) to clear it */
	static final byte[] CLEAR_BLOCK_DATA = { 0x00, 0x00, 0x00, 0x00 };

	private NTAG5Constants() {
	}

	/** host interface configuration of NTAG 5 switch */
	public enum HostConf {
		DISABLED, GPIO_PWM
	}
}
