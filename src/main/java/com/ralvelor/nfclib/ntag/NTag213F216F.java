package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * NTAG213F and NTAG216F: NTAG213 / NTAG216 with field detection.
 */
public class NTag213F216F extends NTag213215216 implements INTag213F216F {
	NTag213F216F(CustomModules module, CardType type) {
		super(module, type);
	}
}
