package com.ralvelor.nfclib.ntag;

/**
 * NTAG213F and NTAG216F.
 */
public interface INTag213F216F extends INTag213215216 {
}
