package com.ralvelor.nfclib.ntag;

/**
 * NTAG I2C.
 */
public interface INTagI2C extends INTag {
}
