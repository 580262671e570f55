/*
 * Drives an Ultralight-family tag through the transceiver in the CustomModules it is given,
 * sending single-byte READ (0x30) and WRITE (0xA2) commands through apduExchange. The public read,
 * write and NDEF methods send an analytics event picked by cardType, then fall through to the
 * package-level readPage and writePage, which check the page against pageLimit or the
 * minPage..maxPage window first. Lock operations read page 2, OR bits into bytes 2 and 3, write it
 * back with writeAndVerifyPage and cache the result in configPages, which isPageLocked also fills
 * and reuses. The memory sizes used for NDEF work come from getMemorySize(cardType). Every log,
 * exception and event text is built at call time by decodeString.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * This is a class for Ultralight tags.
 *
 */
public class Ultralight implements IUltralight {

	CustomModules modules = null;

	/**
	 * Cached response of the READ of page 2, whose bytes 2 and 3 are the lock bytes; it is filled
	 * on first need and replaced after each lock write, so later lock checks send no command.
	 */
	byte[] configPages = null;

	CardType cardType = CardType.UnknownCard;
	String deliveryType = "";

	int pageLimit = 0xf; // Highest readable page

	int minPage = 2; // Min Read Write pages
	int maxPage = 15; // Max Read Write pages
	int firstDataPage = 4; // First user data page
	int lastPage = 15; // Last page to clear

	int userMemory = 48;
	byte[] staticLockBytes = null; // static lock bytes (page 2) as last read
	int totalMemory = 64;

	Ultralight(CustomModules customModules) {
		if ((customModules == null)) {
			// A null module set is refused at once, because every method here reaches the logger,
			// utility and transceiver through it.
			throw new NullPointerException(decodeString(22, '\ucfce', 0x00).intern());
		} else {
			modules = customModules;
			// The limits are assigned again here, with the same values as the field initialisers,
			// before cardType is fixed to Ultralight.
			pageLimit = 15; // Highest readable page
			minPage = 2; // Min Read Write pages
			maxPage = 15; // Max Read Write pages
			firstDataPage = 4; // First user data page
			lastPage = 15; // Last page to clear
			userMemory = 48;
			totalMemory = 64;
			cardType = CardType.Ultralight;
			deliveryType = decodeString(9, '\u787b', 0x16).intern();
		}

	}

	@Override
	public IReader getReader() {
		return modules.getTransceive().getReader();
	}

	@Override
	public boolean isNXP() {

		byte[] bytResult = null;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(5, '\0', 0x29).intern());

		bytResult = readPage(0);
		if (bytResult == null)
			return false;

		// Only the first byte of the page 0 response is tested; it must equal 0x04 for a true
		// result, and a null response gives false rather than an exception.
		return bytResult[0] == (byte) 0x04 ? true : false;
	}

	@Override
	public byte[] getUID() {
		IReader reader = getReader();
		return reader.getProtocolDetails().uid;

	}

	final byte[] readPage(int pageNo) {

		byte[] response = null;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(28, '\u0333', 0x2e).intern() + pageNo);

		if (isBeyondPageLimit(pageNo)) {
			throw new UsageException(decodeString(19, '\0', 0x4a).intern());
		}

		// The READ command is two bytes: 0x30 followed by the page number, which was checked
		// against 0..pageLimit just above.
		byte[] cmdBuffer = modules.getUtility().append((byte) 0x30, (byte) pageNo);

		response = modules.getTransceive().apduExchange(cmdBuffer);

		return response;
	}

	@Override
	public byte[] read(int pageNo) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(28, '\u0333', 0x2e).intern() + pageNo);

		// Card types other than the four listed send no analytics event, but the read still
		// happens.
		if (cardType == CardType.Ultralight) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(63, '\u6d99', 0x5d).intern());
		} else if (cardType == CardType.UltralightC) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\u75ae', 0x9c).intern());
		} else if ((cardType == CardType.UltralightEV1_11) || (cardType == CardType.UltralightEV1_21)) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(67, '\u5664', 0xdd).intern());
		}

		return readPage(pageNo);
	}

	final void writePage(int pageNo, byte[] pageData) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(30, '\0', 0x120).intern() + pageNo + decodeString(4, '\0', 0x13e).intern()
						+ modules.getUtility().dumpBytes(pageData));
		if (isOutOfRange(pageNo)) {
			throw new UsageException(decodeString(19, '\0', 0x4a).intern());
		}

		// A WRITE always carries exactly one four-byte page; any other length is refused before
		// anything is sent, and the tag's reply is not examined.
		if ((pageData.length != 4)) {
			throw new UsageException(decodeString(20, '\u37c0', 0x142).intern());
		}

		byte[] cmdBuffer;

		cmdBuffer = modules.getUtility().append((byte) 0xa2, (byte) pageNo, pageData);

		modules.getTransceive().apduExchange(cmdBuffer);

	}

	@Override
	public void write(int pageNo, byte[] pageData) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(30, '\0', 0x120).intern() + pageNo + decodeString(4, '\0', 0x13e).intern()
						+ modules.getUtility().dumpBytes(pageData));
		if (cardType == CardType.Ultralight) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\0', 0x156).intern());
		} else if (cardType == CardType.UltralightC) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\0', 0x196).intern());
		} else if ((cardType == CardType.UltralightEV1_11) || (cardType == CardType.UltralightEV1_21)) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(68, '\uf0fd', 0x1d8).intern());
		}

		writePage(pageNo, pageData);
	}

	@Override
	public boolean isPageLocked(int pageNo) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(37, '\0', 0x21c).intern() + pageNo);

		// Pages 0 to 2 have no lock bit and are refused, as is anything outside minPage..maxPage.
		if (isOutOfRange(pageNo) || pageNo < 3)
			throw new UsageException(decodeString(19, '\0', 0x4a).intern());

		if (configPages == null) {
			byte[] cmdBuffer = modules.getUtility().append((byte) 0x30, (byte) 0x02);
			configPages = Arrays.copyOfRange(modules.getTransceive().apduExchange(cmdBuffer), 0, 4);
		}

		byte[] lockBytes = configPages;

		// Pages 3 to 7 use lock byte 2 and pages 8 to 15 use lock byte 3, one bit per page: page 5
		// tests 0x20 of byte 2, page 10 tests 1 << 2 = 0x04 of byte 3.
		byte[] lockStatusDetails = (pageNo < 8) ? new byte[] { lockBytes[2] } : new byte[] { lockBytes[3] };
		boolean ret = false;
		if (pageNo < 8)
			ret = (lockStatusDetails[0] & (1 << pageNo)) == 0 ? false : true;
		else
			ret = (lockStatusDetails[0] & (1 << (pageNo - 8))) == 0 ? false : true;

		return ret;
	}

	/*
	 * Steps involved in lock a page 1.Read Page 2 2.Enable lock bit depending on the page 3.Write page 2 back and
	 * verify it
	 */
	@Override
	public void lockPage(int pageNo) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(32, '\0', 0x241).intern() + pageNo);

		if (isOutOfRange(pageNo) || pageNo < 3)
			throw new UsageException(decodeString(19, '\0', 0x4a).intern());

		// Page 2 is read fresh here rather than from configPages, so the OR below starts from the
		// tag's current lock bits.
		byte[] cmdBuffer = modules.getUtility().append((byte) 0x30, (byte) 0x02);
		byte[] response = Arrays.copyOfRange(modules.getTransceive().apduExchange(cmdBuffer), 0, 4);

		// Example: page 12 sets bit 4 (0x10) of byte 3, while page 6 sets bit 6 (0x40) of byte 2.
		if (pageNo > 7)
			response[3] |= (byte) (1 << (pageNo - 8));
		else
			response[2] |= (byte) (1 << pageNo);

		writeAndVerifyPage(2, response);
		// The cache is updated only after the write has been read back and matched, so a failed
		// verify leaves the old configPages in place.
		configPages = response;

	}

	@Override
	public void blockStaticLocking(int blockNo) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(40, '\uf4ae', 0x261).intern() + blockNo);

		// Only pages 3 to 15 are covered by the three block-locking bits, so other numbers are
		// refused with a UsageException.
		if ((blockNo > 15) || (blockNo < 3))
			throw new UsageException(decodeString(120, '\u8414', 0x289).intern());
		if (configPages == null)
			configPages = readPage(2);

		// A copy is edited so the cached array stays as it was if writeAndVerifyPage throws.
		byte[] lockBytes = Arrays.copyOfRange(configPages, 0, configPages.length);

		// Block-locking bits in lock byte 0: page 3, pages 4-9, pages 10-15
		if (blockNo != 3)
			if ((blockNo > 3) && (blockNo <= 9))
				lockBytes[2] |= 2;
			else {
				lockBytes[2] |= 4;

			}
		else {
			lockBytes[2] |= 1;
		}

		writeAndVerifyPage(2, Arrays.copyOfRange(lockBytes, 0, 4));
		configPages = lockBytes;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(33, '\ub37b', 0x301).intern());

	}

	@Override
	public byte[] readAll() {

		if (cardType == CardType.Ultralight) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(63, '\ua928', 0x322).intern());
		} else if (cardType == CardType.UltralightC) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\0', 0x361).intern());
		} else if (cardType == CardType.UltralightEV1_11) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(67, '\0', 0x3a2).intern());
		} else if (cardType == CardType.UltralightEV1_21) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(67, '\0', 0x3a2).intern());
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(13, '\u1e2b', 0x3e5).intern());
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(25, '\u2710', 0x7b8).intern() + 0);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(24, '\0', 0x7d1).intern() + pageLimit);

		// readPages(0, 15) sends three READs at pages 0, 4 and 8 for the 15 / 4 = 3 full groups,
		// and a fourth at page 12 for the remainder of 3, then joins the four responses.
		return readPages(0, pageLimit);
	}

	@Override
	public void format() {
		clear();
	}

	@Override
	public void clear() {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(14, '\0', 0x3f2).intern());

		byte[] clearData = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

		// Clearing runs from the first data page (4) to lastPage (15) inclusive, with four zero
		// bytes per page.
		int page_no = getFirstPage();

		while (true) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
					decodeString(27, '\0', 0x805).intern() + lastPage);
			if (page_no > lastPage)
				break;

			// Locked pages are skipped
			if (!isPageLocked(page_no))
				writePage((byte) page_no, clearData);
			page_no++;
		}
	}

	@Override
	public void formatT2T() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(10, '\0', 0x400).intern());
		int staticLockByte = 0x00;
		int captLvlMemoryControl = 0x00;
		int dynamicLock = 0x00;

		// A tag whose page 3 already starts with 0xE1 is left untouched, so calling this twice
		// never rewrites it.
		if (isT2T())
			return;

		int memSize = getMemorySize(cardType);

		verifyConfig();

		// The third byte is the data size in units of eight bytes: an Ultralight's 48 bytes give
		// 48 / 8 = 6. The access byte is zero because the three flags above are all zero.
		byte[] config = new byte[] { (byte) 0xe1, (byte) 0x10, (byte) (modules.getUtility().intToBytes(memSize / 8, 1)[0]),
				(byte) (staticLockByte | captLvlMemoryControl | dynamicLock) };

		writePage(3, config);
		// Page 4 gets an empty NDEF TLV (type 0x03, length 0) followed by the 0xFE terminator, and
		// page 5 is zeroed.
		writePage(4, new byte[] { 0x03, 0x00, (byte) 0xFE, 0x00 });
		writePage(5, new byte[] { 0x00, 0x00, 0x00, 0x00 });
	}

	@Override
	public void formatT2T(int memSize, byte staticLockByte, byte captLvlMemoryControl) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(27, '\u6885', 0x40a).intern() + memSize + decodeString(15, '\u02bb', 0x425).intern()
						+ staticLockByte + decodeString(16, '\u1733', 0x434).intern() + captLvlMemoryControl);

		verifyConfig();

		// Capability container: NDEF magic number, version 1.0, data area size, access conditions
		byte[] config = new byte[] { (byte) 0xe1, (byte) 0x10, (byte) (modules.getUtility().intToBytes(memSize / 8, 1)[0]),
				(byte) (staticLockByte | captLvlMemoryControl) };

		writePage(3, config);
		writePage(4, new byte[] { 0x03, 0x00, (byte) 0xFE, 0x00 });
		writePage(5, new byte[] { 0x00, 0x00, 0x00, 0x00 });

	}

	private void verifyConfig() {
		// Formatting and NDEF writes are refused when any of the low four bits of byte 3 of page 3
		// is set.
		if ((readPage(3)[3] & 0x0f) != 0)
			throw new UsageException(decodeString(48, '\u00b6', 0x473).intern());
	}

	@Override
	public void writeOTPBytes(byte[] otpBytes) {
		// The four bytes go to page 3 through writePage, so they are subject to the same range and
		// length checks as any other write.
		if ((otpBytes.length != 4))
			throw new UsageException(decodeString(29, '\uafb9', 0x4a3).intern());
		writePage(3, otpBytes);
	}

	@Override
	public boolean isT2T() {
		byte[] bytResult = null;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(6, '\0', 0x4c0).intern());

		bytResult = readPage(3);
		if (bytResult == null)
			return false;
		// A response of four bytes or fewer counts as not formatted, and so does any first byte
		// other than 0xE1.
		if (!(bytResult.length > 0x04))
			return false;

		return bytResult[0] != (byte) 0xe1 ? false : true;
	}

	@Override
	public int getTotalMemory() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(16, '\u74be', 0x4c6).intern());
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(19, '\0', 0x4d6).intern() + totalMemory);
		return totalMemory;
	}

	@Override
	public int getUserMemory() {

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(24, '\0', 0x4e9).intern());
		return userMemory;
	}

	@Override
	public void writeNDEF(INdefMessage NdefMessage) {

		if (cardType == CardType.Ultralight) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\uc3b9', 0x501).intern());
		} else if (cardType == CardType.UltralightC) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(67, '\uadca', 0x542).intern());
		} else if (cardType == CardType.UltralightEV1_11) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(69, '\0', 0x585).intern());
		} else if (cardType == CardType.UltralightEV1_21) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(69, '\0', 0x585).intern());
		}

		byte[] ndefMessage, ndefRecord;
		// A card type missing from getMemorySize gives 0 here, so any non-empty message is refused
		// by the size check below.
		int memSize = getMemorySize(cardType);

		if (NdefMessage == null) {
			throw new UsageException(decodeString(36, '\ue0c1', 0x5ca).intern());
		}

		else if (NdefMessage.toByteArray().length > memSize) {
			throw new UsageException(decodeString(53, '\ucb35', 0x5ee).intern());
		}

		verifyConfig();

		if (!isT2T()) {
			throw new UsageException(decodeString(26, '\u1567', 0x623).intern());
		}

		byte[] configBytes = read(3);
		// The size byte of the capability container is in units of eight bytes, so a value of 6
		// allows 48 bytes of message.
		int ndefMsgLength = modules.getUtility().bytesToInt(new byte[] { configBytes[2] });

		ndefMsgLength = ndefMsgLength * 8;
		if (NdefMessage.toByteArray().length > (ndefMsgLength)) {
			throw new UsageException(decodeString(58, '\ufe47', 0x63d).intern());
		}
		ndefMessage = NdefMessage.toByteArray();

		// The TLV header is type 0x03 and a single length byte, so only the one-byte length form
		// is written.
		ndefRecord = modules.getUtility().append(
				new byte[] { 0x3, modules.getUtility().intToBytes(ndefMessage.length, 1)[0] }, ndefMessage);

		memSize = getMemorySize(cardType);
		// The 0xFE terminator is added only while the record is still shorter than the memory
		// size; a record exactly filling memory is written without it.
		if (ndefRecord.length < memSize) {
			// Append the terminator TLV
			ndefRecord = modules.getUtility().append(ndefRecord, new byte[] { (byte) 0xFE });
		}

		if ((ndefRecord.length) > memSize) {
			throw new UsageException(decodeString(36, '\uc039', 0x691).intern() + memSize
					+ decodeString(6, '\ubeef', 0x6b5).intern());
		}

		// write complete four bytes except the last chunk not being modulo 4
		byte[] temp;
		int blockCount = 0x00;
		// Example: a 20-byte message gives a 22-byte record plus terminator = 23 bytes; 23 / 4 = 5
		// full pages go to pages 4 to 8, and the last 3 bytes go to page 9.
		for (int blockLoc = 0x00; blockCount < (int) (ndefRecord.length / 4); blockLoc = blockLoc + 4) {
			temp = Arrays.copyOfRange(ndefRecord, blockLoc, blockLoc + 4);
			writePage(blockCount + firstDataPage, temp);
			blockCount += 1;

		}

		// write remaining bytes, padded with zeros to a full page
		if ((ndefRecord.length % 4) > 0) {

			temp = Arrays.copyOfRange(ndefRecord, ndefRecord.length - (ndefRecord.length % 4), ndefRecord.length);

			writePage(blockCount + firstDataPage, Arrays.copyOfRange(temp, 0, 4));

		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(26, '\u6239', 0x677).intern());

	}

	/*
	 * Reads the NDEF TLV starting at the first data page, four pages per read command.
	 */
	@Override
	public INdefMessage readNDEF() {

		if (cardType == CardType.Ultralight) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\u6bf1', 0x6bb).intern());
		} else if (cardType == CardType.UltralightC) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\uecc9', 0x6fb).intern());
		} else if ((cardType == CardType.UltralightEV1_11) || (cardType == CardType.UltralightEV1_21)) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(68, '\0', 0x73d).intern());
		}

		int index = 0;
		byte[] readPage;
		int ndefmsgLength;
		byte[] readbuf = null, noTLVNdefMessage;
		int totalBytestobeRead = 0;

		// read the first data page, containing the TLV type.
		readPage = readPage(firstDataPage);

		// The first data page must open with an NDEF TLV (type 0x03); any other type byte is
		// refused rather than searched past.
		if (!(readPage[0] == 0x3))
			throw new UsageException(decodeString(55, '\u392e', 0x781).intern());
		else
			index = 1;

		// get the length of NdefMessage to be read not including Terminator
		// TLV.
		ndefmsgLength = modules.getUtility().bytesToInt(new byte[] { readPage[index] });

		totalBytestobeRead = ndefmsgLength;

		// Type and length bytes precede the message.

		totalBytestobeRead = totalBytestobeRead + 2;

		// Each READ returns four pages, so pages step by four. Example: a length of 20 gives 22
		// bytes; 22 / 16 = 1 full read of pages 4 to 7, then the remainder 6 needs a read of page
		// 8, and bytes 2 to 22 become the 20-byte message.
		for (int blocks = 0x0; blocks < (int) (totalBytestobeRead / 0x10); blocks++) {

			readbuf = modules.getUtility().append(readbuf, readPage(getFirstPage() + (blocks << 2)));
		}

		// When the total is an exact multiple of 16, no extra read is needed and the message is
		// cut straight from the full reads.
		if (!(totalBytestobeRead % 0x10 > 0x0))
			noTLVNdefMessage = Arrays.copyOfRange(readbuf, 0x02, totalBytestobeRead);

		else {

			// Read the remaining partial block

			readPage = readPage((getFirstPage() + (int) ((int) (totalBytestobeRead / 0x10) << 2)));

			readbuf = modules.getUtility().append(readbuf, readPage);

			noTLVNdefMessage = Arrays.copyOfRange(readbuf, 0x02, totalBytestobeRead);
		}

		return new NdefMessageWrapper(noTLVNdefMessage);

	}

	@Override
	public CardDetails getCardDetails() {
		CardDetails cardDetails = new CardDetails();
		// freeMemory is the fixed userMemory value, not a count of unused bytes on the tag.
		cardDetails.cardName = cardType.getTagName();
		IReader reader = getReader();
		reader.getProtocolDetails();
		cardDetails.deliveryType = getDeliveryType();
		cardDetails.totalMemory = getTotalMemory();
		cardDetails.freeMemory = getUserMemory();

		return cardDetails;
	}

	private int getFirstPage() {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(28, '\u1033', 0x7e9).intern() + firstDataPage);
		return firstDataPage;
	}

	final boolean isBeyondPageLimit(int pageNo) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(44, '\0', 0x820).intern() + pageNo);
		// Used by readPage: any page from 0 up to pageLimit may be read, including the UID and
		// lock pages.
		if (!modules.getUtility().checkRange(0, pageLimit, pageNo))
			return true;
		else
			return false;
	}

	/** The subclasses' names of isBeyondPageLimit, isOutOfRange and writePage. */
	final boolean isInvalidPage(int pageNo) {
		return isBeyondPageLimit(pageNo);
	}

	final boolean isPageOutOfRange(int pageNo) {
		return isOutOfRange(pageNo);
	}

	final void updatePage(int pageNo, byte[] pageData) {
		writePage(pageNo, pageData);
	}

	final boolean isOutOfRange(int pageNo) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(44, '\u01d0', 0x84c).intern() + pageNo);
		// Used by writePage and the lock methods: only pages minPage..maxPage, which are 2 to 15
		// here, pass.
		if (!modules.getUtility().checkRange(minPage, maxPage, pageNo))
			return true;
		else
			return false;
	}

	private void checkPageRange(int pageNo) {
		// The same window as isOutOfRange, but tested inclusively inline and reported with a
		// message that lists the page bounds, formatted in Locale.ENGLISH so the numbers appear
		// the same in any default locale.
		if (!(pageNo >= minPage && pageNo <= maxPage)) {
			throw new UsageException(String.format(Locale.ENGLISH, decodeString(101, '\0', 0x878).intern(), minPage, maxPage,
					firstDataPage, lastPage));
		}
	}

	// Writes a page and reads it back to verify it
	final void writeAndVerifyPage(int pageNum, byte[] pageData) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(27, '\0', 0x8dd).intern() + pageNum + decodeString(6, '\0', 0x8f8).intern()
						+ modules.getUtility().dumpBytes(pageData));
		checkPageRange(pageNum);
		if ((pageData.length != 4)) {
			throw new UsageException(decodeString(29, '\uafb9', 0x4a3).intern());
		}

		byte[] response = null;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(33, '\u7531', 0x8fe).intern() + modules.getUtility().dumpBytes(pageData));
		byte[] cmdBuffer = modules.getUtility().append((byte) 0xa2, (byte) pageNum, pageData);
		// The WRITE reply is ignored; the check relies only on reading the page back below.
		modules.getTransceive().apduExchange(cmdBuffer);

		cmdBuffer = modules.getUtility().append((byte) 0x30, (byte) pageNum);
		// The READ returns more than one page, so only its first four bytes, the page just
		// written, are compared with pageData.
		response = Arrays.copyOfRange(modules.getTransceive().apduExchange(cmdBuffer), 0, 4);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(35, '\u3714', 0x91f).intern() + modules.getUtility().dumpBytes(response));
		if (!Arrays.equals(pageData, response))
			throw new NxpNfcLibException(decodeString(38, '\0', 0x942).intern());
		else
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
					decodeString(22, '\0', 0x968).intern());
	}

	// Reads numberOfBytes bytes, four pages per read command
	private byte[] readPages(int startPageNo, int numberOfBytes) {

		byte[] returnBytes = null;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, //
				decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(28, '\u72f6', 0x97e).intern() + startPageNo + decodeString(9, '\0', 0x99a).intern() + numberOfBytes);
		int i;
		// numberOfBytes / 4 sets how many READs run, each starting four pages after the last, plus
		// one more when there is a remainder.
		for (i = 0; i < (numberOfBytes / 4); i++) {
			returnBytes = modules.getUtility().append(returnBytes, read((i << 2) + startPageNo));
		}

		if ((numberOfBytes % 4) > 0) {
			returnBytes = modules.getUtility().append(returnBytes, read((i << 2) + startPageNo));
		}

		modules.getLogger().log(ILogger.LogLevel.DEBUG, //
				decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(17, '\0', 0x9a3).intern() + modules.getUtility().dumpBytes(returnBytes));
		return returnBytes;

	}

	@Override
	public void lockBlockingOfAllStaticPagesAndCCPage() {
		byte[] bytArray;
		// This reads page 2 directly and leaves configPages unchanged after the write.
		bytArray = readPage(0x2);
		bytArray = Arrays.copyOfRange(bytArray, 0, bytArray.length);
		// Setting 0x07 turns on the three block-locking bits of lock byte 0 at once, covering page
		// 3, pages 4 to 9 and pages 10 to 15.
		bytArray[0x2] = (byte) (bytArray[0x2] | (byte) 0x7);
		writeAndVerifyPage(0x2, Arrays.copyOfRange(bytArray, 0x0, 0x4));
	}

	@Override
	public void makeCardReadOnly() {
		byte[] lockBytes;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(23, '\ueed2', 0x9b4).intern());
		if (configPages == null)
			configPages = readPage(2);

		lockBytes = Arrays.copyOfRange(configPages, 0, configPages.length);
		// 0xF8 sets bits 3 to 7 of byte 2, locking pages 3 to 7, and 0xFF locks pages 8 to 15 in
		// byte 3; the block-locking bits 0 to 2 are left as they were.
		lockBytes[2] = (byte) (lockBytes[2] | (byte) 0xf8);
		lockBytes[3] = (byte) (lockBytes[3] | (byte) 0xff);
		writeAndVerifyPage(2, Arrays.copyOfRange(lockBytes, 0, 4));
		configPages = lockBytes;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(30, '\u2b9b', 0x9cb).intern());

	}

	@Override
	public void disableLockingAndConfiguration() {

		lockBlockingOfAllStaticPagesAndCCPage();

	}

	@Override
	public String getDeliveryType() {
		return deliveryType;
	}

	@Override
	public CardType getType() {

		return cardType;
	}

	@Override
	public byte[] getManufacturerUID() {

		byte[] opData;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(19, '\ub5d1', 0x9e9).intern());
		opData = readPage(0);
		// Bytes 0 to 2 and 4 to 7 of the page 0 response form a seven-byte result; a null or short
		// response is logged and returned as it came.
		if (opData != null && opData.length > (0x8)) {
			// UID bytes 0-2 and 4-7, skipping the check byte
			opData = modules.getUtility().append(Arrays.copyOfRange(opData, 0, 3), Arrays.copyOfRange(opData, 4, 8));
			return opData;
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u2d1f', 0x1f).intern(),
				decodeString(28, '\0', 0x9fc).intern() + modules.getUtility().dumpBytes(opData));
		return opData;
	}

	private static int getMemorySize(CardType card) {

		// Sizes are the NDEF data area in bytes per card type; any type not listed gives 0.
		if (card == CardType.Ultralight) {
			return 48;
		} else if (card == CardType.UltralightC) {
			return 144;
		} else if (card == CardType.UltralightEV1_11) {
			return 48;
		} else if (card == CardType.UltralightEV1_21) {
			return 128;
		} else if (card == CardType.UltralightNano_40) {
			return 40;
		} else if (card == CardType.UltralightNano_48) {
			return 48;
		}
		return 0;
	}

	private static char[] decodeTable;
	private static long decodeKey;

	private static String decodeString(int n, char ch, int index) {
		char[] letters = new char[n];
		for (int i = 0; i < letters.length; i++) {
			// Each output char is the table char at index + i, XORed with i times decodeKey and
			// with ch, so the same table yields different texts for different index and ch values.
			letters[i] = (char) (decodeTable[i + index] ^ i * decodeKey ^ ch);
		}

		String ret = new String(letters);
		return ret;

	}

	static {
		// The table and key are set once, at class load, before any decodeString call can run.
		initDecodeTable();
	}

	static void initDecodeTable() {
		try {

			String letters = "";
			char[] temp = new char[2584];
			byte[] letterBytes = letters.getBytes("ISO-8859-1");
			ByteBuffer.wrap(letterBytes).asCharBuffer().get(temp, 0, temp.length);
			decodeTable = temp;
			decodeKey = -4150357757134631956L;
		} catch (Throwable e) {
			// Any failure while building the table is rethrown as it is, so class loading fails
			// with the original exception.
			throw rethrow(e);
		}
	}

	// Rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so a checked exception passes through without
		// being declared; the RuntimeException return type only lets callers write throw
		// rethrow(e).
		throw (T) thrown;
	}
}
