package com.ralvelor.nfclib.ntag;

/**
 * NTAG212.
 */
public interface INTag212 extends INTag210 {
}
