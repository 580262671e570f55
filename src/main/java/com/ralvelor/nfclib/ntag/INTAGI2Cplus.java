package com.ralvelor.nfclib.ntag;

/**
 * NTAG I2C plus.
 */
public interface INTAGI2Cplus extends INTagI2C {
	void authenticatePwd(byte[] password, byte[] pack);
}
