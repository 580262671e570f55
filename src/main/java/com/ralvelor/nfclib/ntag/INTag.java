/*
 * Declares the page-level operations shared by the Type 2 tag cards: page reads and writes, the
 * user page range, static locking and block locking, OTP writes, NDEF read and write, and Type 2
 * formatting.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;

/**
 * Common operations of the NFC Forum Type 2 NTAG family.
 */
public interface INTag {
	CardType getType();

	IReader getReader();

	byte[] getUID();

	byte[] getManufacturerUID();

	boolean isNXP();

	byte[] read(int page);

	void write(int page, byte[] data);

	int getFirstUserpage();

	int getLastUserPage();

	void lockPage(int page);

	boolean isPageLocked(int page);

	void blockStaticLocking(int page);

	void lockTheBlockingOfAllStaticPagesAndCCPage();

	void writeOTPBytes(byte[] otpBytes);

	INdefMessage readNDEF();

	void writeNDEF(INdefMessage ndefMessage);

	void clear();

	boolean isT2T();

	void formatT2T();

	void formatT2T(int format, byte progmnt, byte time);
}
