/*
 * Sets up one NTAG213/213F/215/216/216F tag object from its CardType and changes bits in that
 * tag's configuration and lock pages. The constructor fills in the per-type page addresses and
 * sizes inherited from NTag212Impl. Each configuration method follows the same pattern: read pages
 * with readConfig, change bits in a copy, and write back with writeConfig. Several of them keep
 * the cached configBytes and replace it only after the write returns, so a failed write leaves the
 * cache as it was. Tag names, error texts and log texts come from decodeString, which reads the
 * static table that the static initializer fills before any instance exists.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

/**
 * Common implementation for NTag213, NTag213F, NTag215, NTag216 and NTag216F
 * tags.
 */

public class NTag213215216 extends NTag212Impl implements INTag213215216 {
	/**
	 * Bits OR-ed into byte 1 of cfgPage by makeCardReadOnly. The constructor sets 0x0F for
	 * NTag213/213F, 0x3F for NTag216/216F and 0x00 for NTag215, which leaves that byte unchanged.
	 */
	byte dynamicLockBits = 0x0F;
	/**
	 * Page 2 as makeCardReadOnly first read it. It is not refreshed after the write, but that
	 * method only ORs bits in, so a repeated call writes the same bytes.
	 */
	private byte[] cachedConfig = null;

	/**
	 * This override and the four after it forward to the NTag212Impl implementation without
	 * change.
	 */
	@Override
	public void blockDynamicLocking(int page) {
		super.blockDynamicLocking(page);
	}

	@Override
	public void disableLockingAndConfiguration() {
		super.disableLockingAndConfiguration();
	}

	@Override
	public boolean isBlockOfPageLocked(int page) {
		return super.isBlockOfPageLocked(page);
	}

	@Override
	public boolean isPageLocked(int page) {
		return super.isPageLocked(page);
	}

	@Override
	public void lockBlockOfPage(int page) {
		super.lockBlockOfPage(page);
	}
	
	NTag213215216(CustomModules module, CardType cardType) {
		super(module);
		this.cardType = cardType;
		// NTag213 and NTag216 have no break, so after setting defaultBytes and tagName they fall
		// through and share the layout of their F variant. CardType values not listed here keep
		// whatever the superclass constructor set.
		switch (cardType) {
		case NTag213:
			defaultBytes = selectApdu;
			tagName = decodeString(21, '\0', 0).intern();
		case NTag213F:
			configStart = 0xB4;
			pageStart = 0x90;
			pageSize = 4;
			dataPageStart = 0x27;
			lastPage = 0x2C;
			lockPageCount = 2;
			lockedPageCount = 2;
			dynamicLockBits = 0x0F;
			cfgPage = 0x28;
			pwdPage = 0x2B;
			lastUserPage = 0x2C;
			accessPage = 0x29;
			// Reached either by falling through from NTag213, or directly for NTag213F when the
			// superclass already left defaultBytes non-null. In both cases defaultBytes and
			// tagName are replaced.
			if (defaultBytes != null) {
				defaultBytes = sw1Apdu;
				tagName = decodeString(13, '\ubabe', 21).intern();
			}
			break;
		case NTag215:
			configStart = 0x21C;
			pageStart = 0x1F8;
			pageSize = 4;
			dataPageStart = 0x81;
			lastPage = 0x86;
			lockPageCount = 16;
			lockedPageCount = 2;
			dynamicLockBits = 0x00;
			cfgPage = 0x82;
			pwdPage = 0x85;
			lastUserPage = 0x86;
			accessPage = 0x83;
			defaultBytes = externalAuthApdu;
			tagName = decodeString(21, '\0', 34).intern();
			break;
		case NTag216:
			defaultBytes = emptyApdu;
			tagName = decodeString(21, '\0', 55).intern();
		case NTag216F:
			configStart = 0x39C;
			pageStart = 0x378;
			pageSize = 4;
			dataPageStart = 0xE1;
			lastPage = 0xE6;
			lockPageCount = 16;
			lockedPageCount = 2;
			dynamicLockBits = 0x3F;
			cfgPage = 0xE2;
			pwdPage = 0xE5;
			lastUserPage = 0xE6;
			accessPage = 0xE3;
			// Same fall-through rule as the NTag213F branch, applied to NTag216.
			if (defaultBytes != null) {
				defaultBytes = isoResponseCodes;
				tagName = decodeString(13, '\0', 76).intern();
			}
			break;
		}
	}

	private static final byte[] selectApdu = {};

	/**
	 * Each static getter returns the shared array itself, which is the same instance the
	 * constructor may store in defaultBytes.
	 */
	static byte[] getSelectApdu() {
		return selectApdu;
	}

	private static final byte[] externalAuthApdu = {};

	static byte[] getExternalAuthApdu() {
		return externalAuthApdu;
	}

	private static final byte[] emptyApdu = {};

	static byte[] getEmptyApdu() {
		return emptyApdu;
	}

	private static final byte[] sw1Apdu = {};

	static byte[] getSw1Apdu() {
		return sw1Apdu;
	}

	private static final byte[] sw2Apdu = {};

	static byte[] getSw2Apdu() {
		return sw2Apdu;
	}

	private static final byte[] isoResponseCodes = {};

	static byte[] getIsoResponseCodes() {
		return isoResponseCodes;
	}

	@Override
	public NTag210.CardDetails getCardDetails() {
		NTag210.CardDetails cardDetails = new NTag210.CardDetails();
		cardDetails.pageStart = pageStart;
		cardDetails.configStart = configStart;
		cardDetails.defaultBytes = defaultBytes;
		cardDetails.tagNameFromType = cardType.getTagName();
		cardDetails.tagName = tagName;
		// The page size is fixed at 4 here, whatever the pageSize field holds.
		cardDetails.pageSize = 4;
		ProtocolDetails protocolDetail = getReader().getProtocolDetails();
		// When the reader reports no protocol details, uid, atqa, sak and maxTransceiveLength keep
		// the defaults of a new CardDetails.
		if (protocolDetail != null) {
			cardDetails.uid = protocolDetail.uid;
			cardDetails.atqa = protocolDetail.atqa;
			cardDetails.sak = protocolDetail.sak;
			cardDetails.maxTransceiveLength = protocolDetail.maxTransceiveLength;
		}
		return cardDetails;
	}

	@Override
	public int counterRead() {
		// Uses the readConfig overload that takes a raw byte array and turns the returned bytes
		// into an int with the shared utility's bytesToInt.
		byte[] readConfig = readConfig(new byte[] { 0x39, 0x02 });
		int bytesToInt = CustomModules.getUtility().bytesToInt(readConfig);
		return bytesToInt;
	}

	@Override
	public void enableCounter(boolean enable) {
		// The configuration is read from accessPage once and cached. Indexing up to byte 7 assumes
		// the read covers accessPage and the page after it.
		if (configBytes == null) {
			configBytes = readConfig(accessPage);
		}
		// The change is made on a copy, so configBytes is replaced only if writeConfig returns
		// without throwing.
		byte[] localConfigBytes = Arrays.copyOfRange(configBytes, 0,
				configBytes.length);

		if (enable) {
			localConfigBytes[4] |= 0x10;
		} else {
			localConfigBytes[4] &= 0xEF;
		}
		// Only the second page (bytes 4 to 7) is written, because the counter bit 0x10 sits in
		// byte 4.
		writeConfig(accessPage + 1,
				Arrays.copyOfRange(localConfigBytes, 4, 8), true);
		configBytes = localConfigBytes;
	}

	@Override
	public void enableMirroring(NTag210.MirrorType mirrorType, int pageOffset,
			byte byteOffset) {
		// Only byte positions 0 to 3 inside a page are accepted.
		if (byteOffset > 3 || byteOffset < 0) {
			throw new UsageException(decodeString(56, '\0', 89).intern());
		}

		if (configBytes == null) {
			configBytes = readConfig(accessPage);
		}
		byte[] localConfigBytes = Arrays.copyOfRange(configBytes, 0,
				configBytes.length);

		// The count is the mirror length plus the starting byte offset. For example,
		// NFC_CNT_ASCII_MIRROR with byteOffset 3 gives 9 bytes, which rounds up to 3 pages.
		// UID_ASCII_MIRROR with byteOffset 2 gives 16 bytes, which is exactly 4 pages.
		int mirrorByteCount;
		switch (mirrorType) {
		case UID_ASCII_MIRROR:
			mirrorByteCount = 14 + byteOffset;
			break;
		case NFC_CNT_ASCII_MIRROR:
			mirrorByteCount = 6 + byteOffset;
			break;
		case UID_NFC_CNT_ASCII_MIRROR:
			mirrorByteCount = 21 + byteOffset;
			break;
		case NO_ASCII_MIRROR:
			mirrorByteCount = 0;
			break;
		default:
			// Mirror types not listed here return without reading or writing anything more.
			return;
		}
		if (mirrorByteCount != 0) {
			int extraPageCount = (mirrorByteCount % 4 > 0) ? 1 : 0;
			int pageCount = (mirrorByteCount / 4) + extraPageCount;
			// The mirror must start at page 3 or later and end by lastPage. For NTag213 (lastPage
			// 0x2C = 44) with 3 pages, the largest allowed offset is 41, and that limit is
			// appended to the error text.
			if (pageOffset < 3 || (pageOffset + pageCount) > lastPage) {
				throw new UsageException(decodeString(66, '\u445B', 145).intern()
						+ (lastPage - pageCount));
			} else {
				// Masking with 0x04 keeps only the modulation bit that enableModulation controls.
				// It clears the old mirror type (bits 7 to 6) and byte offset (bits 5 to 4) before
				// the new values are OR-ed in.
				localConfigBytes[0] &= 0x04;
				localConfigBytes[0] |= (byte) (NTag210.MirrorType.mirrorBits(mirrorType) << 6);
				localConfigBytes[0] |= byteOffset << 4;
				localConfigBytes[2] = (byte) pageOffset;
			}
		} else {
			// Turning mirroring off clears the same bits and sets the mirror page byte to zero.
			localConfigBytes[0] &= 0x04;
			localConfigBytes[2] = 0;
		}
		writeConfig(accessPage, Arrays.copyOfRange(localConfigBytes, 0, 4), true);
		configBytes = localConfigBytes;
	}

	@Override
	public void enableModulation(boolean enable) {
		if (configBytes == null) {
			configBytes = readConfig(accessPage);
		}
		byte[] localConfigBytes = Arrays.copyOfRange(configBytes, 0,
				configBytes.length);

		if (enable) {
			localConfigBytes[0] |= 0x04;

		} else {
			localConfigBytes[0] &= 0xFB;
		}
		// Only the first page (bytes 0 to 3) is written, because bit 0x04 sits in byte 0.
		writeConfig(accessPage, Arrays.copyOfRange(localConfigBytes, 0, 4), true);
		configBytes = localConfigBytes;
	}

	@Override
	public void enableCounterPwdProtection(boolean enable) {
		if (configBytes == null) {
			configBytes = readConfig(accessPage);
		}
		byte[] localConfigBytes = Arrays.copyOfRange(configBytes, 0,
				configBytes.length);
		if (enable) {
			localConfigBytes[4] |= 0x08;
		} else {
			localConfigBytes[4] &= 0xF7;
		}
		// Bit 0x08 of byte 4 lives in the second page, so only that page is written.
		writeConfig(accessPage + 1,
				Arrays.copyOfRange(localConfigBytes, 4, 8), true);
		configBytes = localConfigBytes;
	}

	@Override
	public void makeCardReadOnly() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(4, '\u0354', 211).intern(),
				decodeString(23, '\0', 215).intern());

		// Page 2 is read once per object. Bits are then ORed into bytes 2 and 3 of a copy, with
		// byte 3 becoming 0xFF, and the page is written back.
		if (cachedConfig == null) {
			cachedConfig = readConfig(2);
		}
		byte[] readModeConfig = cachedConfig;
		readModeConfig = Arrays.copyOfRange(readModeConfig, 0, readModeConfig.length);
		readModeConfig[2] |= 0xF0;
		readModeConfig[3] |= 0xFF;
		writeConfig(2, Arrays.copyOfRange(readModeConfig, 0, 4), true);

		/* Dynamic lock bytes on the configuration page */
		if (lockPage == null)
			lockPage = readConfig(cfgPage);
		// Uses the inherited lockPage cache for cfgPage, reading it only when it is null. Byte 0
		// is set to 0xFF, and byte 1 gets this type's dynamicLockBits.
		byte[] lockBytes = Arrays.copyOfRange(lockPage, 0, lockPage.length);
		lockBytes[0] = (byte) 0xFF;
		lockBytes[1] |= dynamicLockBits;
		writeConfig(cfgPage, Arrays.copyOfRange(lockBytes, 0, 4), true);

		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(4, '\u0354', 211).intern(),
				decodeString(21, '\0', 238).intern());
		modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(4, '\u0354', 211).intern(),
				decodeString(22, '\u96cf', 259).intern());
	}

	/**
	 * Sets the dynamic lock bits in byte 2 of the configuration page
	 * according to the card type.
	 */
	@Override
	public void lockTheBlockingOfAllDynamicPages() {
		// Unlike makeCardReadOnly, this method always reads cfgPage fresh and does not touch the
		// lockPage cache.
		byte[] tmpBytes = readConfig(cfgPage);
		tmpBytes = Arrays.copyOfRange(tmpBytes, 0, tmpBytes.length);
		// NTag213F and NTag216F match no branch, so their page is written back with its bits
		// unchanged.
		if (this.cardType == CardType.NTag213) {
			tmpBytes[2] |= 0x3F;
		} else if (this.cardType == CardType.NTag215) {
			tmpBytes[2] |= 0x0F;
		} else if (this.cardType == CardType.NTag216) {
			tmpBytes[2] |= 0x7F;
		}
		writeConfig(cfgPage, Arrays.copyOfRange(tmpBytes, 0, 4), true);
	}

	/**
	 * Set NFC memory protection bit and NFC password verification for
	 * Read/Write access bit
	 *
	 * @param pageNo
	 *            value written to byte 3 of the access page
	 * @param isWriteAccss
	 *            <code>true</code> sets the "PROT" bit, <code>false</code>
	 *            clears it
	 */
	@Override
	public void setMemProtectionAndPwdVerificationForReadWriteAccess(byte pageNo,
			boolean isWriteAccss) {
		byte[] tmpBytes = readConfig(accessPage);
		tmpBytes = Arrays.copyOfRange(tmpBytes, 0, tmpBytes.length);
		if (isWriteAccss) {
			// Byte 3 receives pageNo whichever branch runs. Both pages are then written, with the
			// first page before the second.
			tmpBytes[3] = pageNo;
			tmpBytes[4] |= 0x80;
		} else {
			tmpBytes[3] = pageNo;
			tmpBytes[4] &= 0x7F;
		}
		writeConfig(accessPage, Arrays.copyOfRange(tmpBytes, 0, 4), true);
		writeConfig(accessPage + 1,
				Arrays.copyOfRange(tmpBytes, 4, 8), true);
	}

	/**
	 * Set the start page address for password authentication bit
	 *
	 * @param pageNo
	 *            Page from where password authentication will be required
	 */
	@Override
	public void setStartPageAddressForPwdAuth(byte pageNo) {
		// pageNo is read as unsigned, so 1 to 254 is accepted. For example, (byte) 0x80 counts as
		// 128 and is accepted, while 0 and (byte) 0xFF (255) throw.
		if ((pageNo & 0xFF) > 0 && (pageNo & 0xFF) < 255) {
			byte[] tmpBytes = readConfig(accessPage);
			tmpBytes = Arrays.copyOfRange(tmpBytes, 0, tmpBytes.length);
			tmpBytes[3] = pageNo;
			writeConfig(accessPage, Arrays.copyOfRange(tmpBytes, 0, 4), true);
		} else {
			throw new UsageException(decodeString(36, '\0', 281).intern());

		}
	}

	/**
	 * Set NFC password protection for Read/Write access bit
	 *
	 * @param isEnable
	 *            <code>true</code> sets the "PROT" bit, <code>false</code>
	 *            clears it
	 */
	@Override
	public void setPwdProtectionForReadWriteAccess(boolean isEnable) {
		byte[] tmpBytes = readConfig(accessPage);
		tmpBytes = Arrays.copyOfRange(tmpBytes, 0, tmpBytes.length);
		if (isEnable) {
			tmpBytes[4] |= 0x80;
		} else {
			tmpBytes[4] &= 0x7F;
		}
		// Only the second page is written, because the PROT bit 0x80 is in byte 4.
		writeConfig(accessPage + 1,
				Arrays.copyOfRange(tmpBytes, 4, 8), true);
	}

	private static char[] decodeKeys;
	private static long decodeKey;

	/* Decodes n characters of the encoded string table starting at p */
	private static String decodeString(final int n, final char c, int p) {
		// Each output char is table entry p+i XORed with (i * decodeKey) XOR c, kept to its low 16
		// bits. The call reads entries p to p+n-1, so the table must already be set.
		final char[] ca = new char[n];
		int i = 0;
		while (i < n) {
			ca[i] = (char) (decodeKeys[p + i] ^ ((long) i * decodeKey ^ c));
			i++;
		}
		return new String(ca);
	}

	/**
	 * Fills decodeKeys and decodeKey. The static block below calls it when the class is
	 * initialised, before any constructor or static decodeString call can run.
	 */
	static void initDecodeTables() {
		decodeKeys = new char[] { 
				};
		decodeKey = -4388628255469984485L;
	}

	static {
		initDecodeTables();
	}
}
