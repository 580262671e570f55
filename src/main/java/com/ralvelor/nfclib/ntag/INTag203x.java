/*
 * Adds to INTag the NTag203x card details, counter read and increment, dynamic locking and block
 * locking, and calls that disable configuration or make the card read-only.
 */
package com.ralvelor.nfclib.ntag;

/**
 * NTAG203x.
 */
public interface INTag203x extends INTag {
	NTag203x.CardDetails getCardDetails();

	String getDeliveryType();

	int getTotalMemory();

	int counterRead();

	void counterIncrement(int value);

	boolean isBlockOfPageLocked(int page);

	void lockBlockOfPage(int page);

	void blockDynamicLocking(int page);

	void lockTheBlockingOfAllDynamicPages();

	void disableLockingAndConfiguration();

	void makeCardReadOnly();
}
