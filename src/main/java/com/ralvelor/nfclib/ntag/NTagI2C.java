/*
 * Sets the page bounds and memory size of the I2C cards from the CardType passed in. One class
 * therefore serves the 1K and 2K cards and, through its NTAGI2Cplus subclass, the plus variants.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * NFC Forum Type 2 Tag NTAG I2C 1k / 2k; sector 0 is addressed (user pages 4 to 0xE1).
 */
public class NTagI2C extends AbstractNTag implements INTagI2C {

	private static final byte[] i2c1KVersionBytes = {};
	private static final byte[] i2c1KAlternateVersionBytes = {};
	private static final byte[] i2c2KVersionBytes = {};

	static byte[] getI2C1KVersionBytes() {
		return i2c1KVersionBytes;
	}

	static byte[] getI2C1KAlternateVersionBytes() {
		return i2c1KAlternateVersionBytes;
	}

	static byte[] getI2C2KVersionBytes() {
		return i2c2KVersionBytes;
	}

	NTagI2C(CustomModules module, CardType type) {
		super(module);
		this.cardType = type;
		// Both 2K types, plain and plus, get 1912 user bytes; every other type passed in gets 888.
		this.maxBytes = (type == CardType.NTagI2C2K || type == CardType.NTagI2CPlus2K) ? 1912 : 888;
		this.firstPage = 4;
		this.lastPage = 0xE1;
		this.maxPage = 0xFF;
	}
}
