/*
 * Adds the card-level queries and NDEF handling that IICode also declares to the NTAG 5 commands:
 * type, UIDs, block size and count, total memory, clear, and T5T formatting.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.ndef.INdefMessage;

/**
 * NTAG5Link operations.
 */
public interface INTAG5Link extends INTAG5Boost {
	CardType getType();
	INdefMessage readNDEF();
	String getDeliveryType();
	boolean isNXP();
	boolean isT5T();
	byte[] getManufacturerUID();
	byte[] getUID();
	int getBlocksize();
	int getNumBlocks();
	int getTotalMemory();
	void clear();
	void formatT5T();
	void writeNDEF(INdefMessage ndef);
}
