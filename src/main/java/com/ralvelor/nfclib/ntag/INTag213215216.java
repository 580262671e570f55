/*
 * Adds to INTag212 the card details, typed as NTag210.CardDetails, plus counter reading and
 * dynamic locking. It also adds configuration setters for counter enabling and its password
 * protection, ASCII mirroring, modulation, and the password-protected start page and access mode.
 */
package com.ralvelor.nfclib.ntag;

/**
 * NTAG213, NTAG215 and NTAG216.
 */
public interface INTag213215216 extends INTag212 {
	NTag210.CardDetails getCardDetails();

	int counterRead();

	boolean isBlockOfPageLocked(int page);

	void lockBlockOfPage(int page);

	void blockDynamicLocking(int page);

	void lockTheBlockingOfAllDynamicPages();

	void disableLockingAndConfiguration();

	void makeCardReadOnly();

	void enableCounter(boolean enable);

	void enableCounterPwdProtection(boolean enable);

	void enableMirroring(NTag210.MirrorType mirrorType, int pageOffset, byte byteOffset);

	void enableModulation(boolean enable);

	void setMemProtectionAndPwdVerificationForReadWriteAccess(byte pageNo, boolean isWriteAccess);

	void setPwdProtectionForReadWriteAccess(boolean isEnable);

	void setStartPageAddressForPwdAuth(byte pageNo);
}
