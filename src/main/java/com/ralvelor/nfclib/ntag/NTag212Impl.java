package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.util.Arrays;

/**
 * NFC Forum Type 2 Tag NTAG212, base of NTAG213/215/216: configuration pages (dynamic lock bytes, CFG0/CFG1,
 * PWD, PACK) after the user memory.
 */
public class NTag212Impl extends NTag210 implements INTag212 {
	int configStart;
	int pageStart;
	int pageSize = 4;
	/** last user data page */
	int dataPageStart;
	int lockPageCount;
	int lockedPageCount;
	/** page of the dynamic lock bytes */
	int cfgPage;
	int pwdPage;
	/** last page of the tag (PACK) */
	int lastUserPage;
	/** CFG0 page; CFG1 (ACCESS byte) follows it */
	int accessPage;
	byte[] defaultBytes;
	/** cached CFG0 + CFG1 */
	byte[] configBytes;
	/** cached dynamic lock page */
	byte[] lockPage;

	private static final byte[] versionBytes = {};
	private static final byte[] ntag213VersionBytes = {};
	private static final byte[] ntag215VersionBytes = {};
	private static final byte[] ntag216VersionBytes = {};
	private static final byte[] ntag213FVersionBytes = {};
	private static final byte[] ntag216FVersionBytes = {};
	private static final byte[] ntag216FAlternateVersionBytes = {};

	static byte[] getVersionBytes() {
		return versionBytes;
	}

	static byte[] getNTag213VersionBytes() {
		return ntag213VersionBytes;
	}

	static byte[] getNTag215VersionBytes() {
		return ntag215VersionBytes;
	}

	static byte[] getNTag216VersionBytes() {
		return ntag216VersionBytes;
	}

	static byte[] getNTag213FVersionBytes() {
		return ntag213FVersionBytes;
	}

	static byte[] getNTag216FVersionBytes() {
		return ntag216FVersionBytes;
	}

	static byte[] getNTag216FAlternateVersionBytes() {
		return ntag216FAlternateVersionBytes;
	}

	NTag212Impl(CustomModules module) {
		super(module);
		this.cardType = CardType.NTag212;
		this.maxBytes = 128;
		this.dataPageStart = 0x23;
		this.cfgPage = 0x24;
		this.accessPage = 0x25;
		this.pwdPage = 0x27;
		this.lastUserPage = 0x28;
		this.lastPage = 0x23;
		this.lockPageCount = 2;
		this.lockedPageCount = 2;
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
		maxPage = Math.max(maxPage, lastUserPage);
	}

	/** READ (0x30) of the four pages from the given one */
	byte[] readConfig(int page) {
		return transceive(new byte[] { 0x30, (byte) page });
	}

	/** sends the given read command as it is */
	byte[] readConfig(byte[] command) {
		return transceive(command);
	}

	/** WRITE (0xA2) of one page, read back and compared when verify is set */
	void writeConfig(int page, byte[] data, boolean verify) {
		if (data.length != 4) {
			throw new UsageException();
		}
		transceive(new byte[] { (byte) 0xA2, (byte) page, data[0], data[1], data[2], data[3] });
		if (verify && !Arrays.equals(data, Arrays.copyOfRange(readConfig(page), 0, 4))) {
			throw new UsageException();
		}
	}

	/** user pages covered by one dynamic lock bit */
	private int pagesPerLockBit() {
		return (cardType == CardType.NTag215 || cardType == CardType.NTag216 || cardType == CardType.NTag216F) ? 16 : 2;
	}

	private int lockBit(int page, int pagesPerBit) {
		if (page < 16 || page > dataPageStart) {
			throw new UsageException();
		}
		return (page - 16) / pagesPerBit;
	}

	/** sets the dynamic lock bit of the page's block */
	public void lockBlockOfPage(int page) {
		int bit = lockBit(page, pagesPerLockBit());
		byte[] lock = Arrays.copyOfRange(readConfig(cfgPage), 0, 4);
		lock[bit / 8] |= (byte) (1 << (bit % 8));
		writeConfig(cfgPage, lock, true);
		lockPage = null;
	}

	public boolean isBlockOfPageLocked(int page) {
		int bit = lockBit(page, pagesPerLockBit());
		byte[] lock = readConfig(cfgPage);
		return (lock[bit / 8] & (1 << (bit % 8))) != 0;
	}

	/** sets the block-locking bit (byte 2 of the dynamic lock page) that freezes the lock bits of the page */
	public void blockDynamicLocking(int page) {
		int bit = lockBit(page, 2 * pagesPerLockBit());
		byte[] lock = Arrays.copyOfRange(readConfig(cfgPage), 0, 4);
		lock[2] |= (byte) (1 << bit);
		writeConfig(cfgPage, lock, true);
		lockPage = null;
	}

	/** sets CFGLCK in the ACCESS byte: the configuration pages become read-only for good */
	public void disableLockingAndConfiguration() {
		byte[] config = readConfig(accessPage);
		byte[] access = Arrays.copyOfRange(config, 4, 8);
		access[0] |= 0x40;
		writeConfig(accessPage + 1, access, true);
		configBytes = null;
	}
}
