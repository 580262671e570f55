package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * NFC Forum Type 2 Tag NTAG210u, base of NTAG 213 TT.
 */
public class NTag210u extends AbstractNTag implements INTag210u {
	int totalMemory = 64;
	int userMemory = 48;
	int lastCCEntryBlockNumber = 4;
	/** last user page */
	int lastPageNumber = 0x0F;
	/** number of pages of the tag; the page behind the last one */
	int offsetLockBytes = 0x14;
	/** cached configuration pages */
	byte[] configCache = null;

	static int transceiveSeed = 1;
	static int utilitySeed = 0;

	private static final byte[] firstVersionBytes = {};
	private static final byte[] secondVersionBytes = {};
	private static final byte[] thirdVersionBytes = {};
	private static final byte[] fourthVersionBytes = {};

	static byte[] getFirstVersionBytes() {
		return firstVersionBytes;
	}

	static byte[] getSecondVersionBytes() {
		return secondVersionBytes;
	}

	static byte[] getThirdVersionBytes() {
		return thirdVersionBytes;
	}

	static byte[] getFourthVersionBytes() {
		return fourthVersionBytes;
	}

	NTag210u(CustomModules module) {
		super(module);
		this.cardType = CardType.NTag210u;
		this.firstPage = 4;
	}

	@Override
	public byte[] read(int page) {
		syncPageRange();
		return super.read(page);
	}

	@Override
	public void write(int page, byte[] data) {
		syncPageRange();
		super.write(page, data);
	}

	/** the page fields of the card types are set after this constructor; the page range follows them */
	private void syncPageRange() {
		maxBytes = userMemory;
		lastPage = lastPageNumber;
		maxPage = offsetLockBytes - 1;
	}

	@Override
	public void authenticatePwd(byte[] password, byte[] pack) {
		NTag210.authenticatePwd(this, password, pack);
	}

	byte[] sendCommand(byte[] command) {
		return transceive(command);
	}

	/** READ (0x30): the four pages from the given one */
	byte[] readPages(int page) {
		return transceive(new byte[] { 0x30, (byte) page });
	}

	/** WRITE (0xA2) of one page within the tag */
	void writePage(int page, byte[] data, boolean verify) {
		syncPageRange();
		super.writePage(page, data, verify);
	}

	void validatePageNumber(int page) {
		if (page < 0 || page >= offsetLockBytes) {
			throw new UsageException();
		}
	}

	/** access check of a page; the card types with password protection add theirs */
	void checkPageAccess(int page, boolean read) {
		validatePageNumber(page);
	}
}
