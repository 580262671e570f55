/*
 * Gives an NTAG 5 boost tag, modelled as 512 blocks of 4 bytes, NDEF write, read, format and clear
 * operations built on single-block ISO/IEC 15693 commands, and forwards every other tag command
 * unchanged to Ntag5BoostCommands. writeNDEF, readNDEF and formatT5T each begin by reading block
 * 0, the Capability Container (CC), whose magic byte decides where the NDEF TLV starts: block 1
 * after 0xE1, block 2 after 0xE2. writeNDEF and readNDEF first call isT5T, which lazily builds one
 * ICode helper on the same modules and hands the format check to it. Log texts and some exception
 * messages are rebuilt by decodeString from a static char table filled when the class loads.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

/**
 * Implementation class for all NTAG5Boost operations.
 */
public class NTAG5BoostImpl extends Ntag5BoostCommands implements INTAG5Boost {

	/**
	 * Request flags byte passed to every block command this class issues; in ISO/IEC 15693 request
	 * flags, 0x20 is the Address flag.
	 */
	private byte requestFlags = 0x20;	
	/**
	 * Block scanned by the TLV-skipping branch of readNDEF; it starts at 0 and only that branch
	 * changes it, so its value carries over between readNDEF calls on the same instance.
	 */
	private int blockOffset = 0;
	/**
	 * Geometry set once by the constructor and not changed afterwards; isT5T compares totalMemory
	 * with 2048 when configuring its ICode helper.
	 */
	private int numBlocks, blockSize, totalMemory;
	/**
	 * Null until the first isT5T call, then reused for every later check.
	 */
	private ICode icode;
	private static final String TAG = NTAG5BoostImpl.class.getSimpleName();

	NTAG5BoostImpl(CustomModules module) {
		super(module);
		// Any exception during set-up is logged and rethrown as NxpNfcLibException carrying only
		// the original message, not the original exception.
		try {
			logger.log(ILogger.LogLevel.DEBUG, decodeString(9, '\0', 0).intern(), decodeString(22, '\u87ef', 9).intern());
			numBlocks = 512;
			blockSize = 4;
			// 512 blocks × 4 bytes = 2048 bytes.
			totalMemory = numBlocks * blockSize;
		} catch (Exception e) {
			logger.log(ILogger.LogLevel.DEBUG, decodeString(9, '\0', 0).intern(), e.getMessage());
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	/**
	 * Get the block size
	 * 
	 * @return int
	 */
	public int getBlocksize() {
		return blockSize;
	}

	/**
	 * Get the number of blocks
	 * 
	 * @return int
	 */
	public int getNumBlocks() {
		return numBlocks;
	}

	/**
	 * Write an NDEF message to the NTAG5Boost user memory, starting at block 1 (block 2 after an 8-byte 0xE2 CC).
	 * 
	 * @param ndef the message to write
	 * @throws PICCException, UsageException
	 */
	public void writeNDEF(INdefMessage ndef) {
		// Null messages and tags that isT5T rejects fail with UsageException before the CC is
		// read.
		if (ndef == null)
			throw new UsageException(decodeString(30, '\0', 31).intern());
		if (!isT5T())
			throw new UsageException(decodeString(25, '\ufb77', 61).intern());

		byte[] cc = readSingleBlock((byte) requestFlags, (byte) 0);
		// Bits 0–1 of CC byte 1 hold the T5T write-access condition; any value other than 0 stops
		// the write before any block is changed.
		int access = (cc[1] & 0x03);
		if (access != 0)
			throw new UsageException(decodeString(48, '\uba7d', 190).intern());
		
		byte messageType = (byte) 0x03;
		byte[] ndefMessage = ndef.toByteArray();
		// Caps the payload at 1016 bytes; with the 4-byte long-form header the TLV then takes 1020
		// bytes.
		if (ndefMessage.length > 0xFE && ndefMessage.length > 1016) {
			throw new UsageException(new StringBuilder().append(decodeString(23, '\u1c6d', 86).intern()).append(ndefMessage.length).append(decodeString(66, '\0', 109).intern()).append(1016).toString());
		}
		byte[] messageTypeLength = null;
		// Lengths of 255 or more use the long TLV form: type 0x03, marker 0xFF, then two length
		// bytes in the reverse of intToBytes order. Shorter lengths fit in one byte, e.g. a
		// 10-byte message gets the header {0x03, 0x0A}.
		if (ndefMessage.length > 0xFE) {
			messageTypeLength = CustomModules.getUtility().append(new byte[][]{new byte[]{
						messageType, (byte) 0xFF
					},
					CustomModules.getUtility().reverseBytes(
							CustomModules.getUtility().intToBytes(ndefMessage.length, 2))});
		} else {
			messageTypeLength = new byte[]{
					messageType,
					((byte) ndefMessage.length)
			};
		}
			byte[] ndefFullMessage = CustomModules.getUtility().append(new byte[][]{messageTypeLength, ndefMessage});
		// terminator TLV only when the message leaves room for it
		if (ndefMessage.length < 1016) {
				ndefFullMessage = CustomModules.getUtility().append(ndefFullMessage, (byte) 0xFE);
		}
			// Example: a 10-byte message becomes 2 + 10 + 1 = 13 bytes, so three full blocks are
			// written here and one byte is left over.
			int writeTimes = ndefFullMessage.length / 4;

		byte[] dataToWriteInPICC;
		// The first TLV block follows the CC, so it depends on block 0's magic byte.
		byte block = (byte) (cc[0] == (byte) 0xE2 ? 2 : 1);
		int startIndex = 0;
			// Each pass writes the next 4-byte slice to the next block, moving the source index
			// and the block number together.
			for (int i = 0; i < writeTimes; i++, startIndex += 4, block++) {
				int endIndex = startIndex + 4;
			dataToWriteInPICC = Arrays.copyOfRange(ndefFullMessage, startIndex,
					endIndex);
				writeSingleBlock((byte) requestFlags, block, dataToWriteInPICC);

		}
			// The 1 to 3 leftover bytes go to the block after the last full one.
			// Arrays.copyOfRange pads the slice with zeros to 4 bytes, so in the 13-byte example
			// after an 0xE1 CC, block 4 receives 0xFE, 0, 0, 0.
			int writeRemainingTimes = ndefFullMessage.length % 4;
		if (writeRemainingTimes > 0) {
				dataToWriteInPICC = Arrays.copyOfRange(ndefFullMessage,
						ndefFullMessage.length - writeRemainingTimes,
						ndefFullMessage.length);
				writeSingleBlock((byte) requestFlags, block,
						Arrays.copyOfRange(dataToWriteInPICC, 0,
								4));

			}

		}

	/**
	 * Read the NTAG5Boost {@link INdefMessage} from the PICC memory.
	 * 
	 * @return NDEFMessage
	 * @throws PICCException, UsageException
	 */
	public INdefMessage readNDEF() {
		if (!isT5T())
			throw new UsageException(decodeString(25, '\ufb77', 61).intern());
		byte[] cc = readSingleBlock((byte) requestFlags, (byte) 0);
		// Bits 2–3 of CC byte 1 hold the read-access condition; only 0 lets the read go on.
		int access = cc[1] & 0x0C;
		if (access != 0)
			throw new UsageException(decodeString(47, '\0', 238).intern());
		cc = readSingleBlock(requestFlags, (byte) 0);
		
		byte[] msgLengthInfo = null;
		// Reads the block right after the CC, where the TLV header is expected. Any other magic
		// byte leaves msgLengthInfo null and ends in the exception below.
		if (cc[0] == (byte) 0xE1) {
			msgLengthInfo = (byte[]) readSingleBlock((byte) requestFlags, (byte) 1);
		} else if (cc[0] == (byte) 0xE2) {
			msgLengthInfo = (byte[])readSingleBlock((byte) requestFlags, (byte) 2);
		}
		if (msgLengthInfo == null || msgLengthInfo.length < 4) {
			throw new UsageException("Invalid NDEF TLV");
		}
		int ndefMessageLength = 0;

		// A TLV of type 0x03 with a non-zero length byte is taken as the NDEF message. A length
		// byte of 0xFF means the real length is in bytes 2–3, passed here in swapped order to
		// mirror the reversal in writeNDEF.
		if ((msgLengthInfo[0] == 0x03)
				&& (msgLengthInfo[1] != 0)) {
			if (msgLengthInfo[1] == (byte) 0xFF) {
				ndefMessageLength = CustomModules.getUtility().bytesToInt(new byte[]{
						 msgLengthInfo[3],msgLengthInfo[2]
						});
			} else {
				ndefMessageLength = CustomModules.getUtility().bytesToInt(new byte[]{msgLengthInfo[1]});
			}

		} else {
			// Otherwise the block at blockOffset is read to look for a TLV to skip.
			int block = blockOffset;
			byte[] temp = readSingleBlock((byte) requestFlags,
					(byte) block);
			if (temp[1] == 0xFD) {
				if (temp[1] == 0) {
					throw new UsageException(decodeString(15, '\0', 175).intern());
				}
				if (temp[1] == 0xFF) {
					ndefMessageLength = CustomModules.getUtility().bytesToInt(new byte[]{
							temp[3],temp[2]
							});
				} else {
					ndefMessageLength = CustomModules.getUtility().bytesToInt(new byte[]{
							temp[1]
							});
				}

				// Rounds the skipped length up to whole blocks, e.g. length 10 with 4-byte blocks
				// gives 10 % 4 = 2, so nextBlock = block + 3.
				int nextBlock = (ndefMessageLength % getBlocksize()) != 0 ? block
								+ (ndefMessageLength / getBlocksize() + 1)
								: block + (ndefMessageLength / getBlocksize());

				blockOffset = nextBlock;

				readNDEF();
			}
			// When this branch completes it leaves the length at zero, so the code below reads
			// only the block holding the 2-byte header and returns a wrapper over zero bytes.
			ndefMessageLength = 0;
		}

		// Uses the same 1016-byte limit that writeNDEF enforces.
		if (ndefMessageLength < 0 || ndefMessageLength > 1016) {
			throw new UsageException("Invalid NDEF message length: " + ndefMessageLength);
		}

		// TLV header: type and length bytes
		int headerLength;
		// Matches the writer, whose long form is used for lengths above 0xFE: 4 header bytes
		// instead of 2.
		if (ndefMessageLength >= 0xFF)
			headerLength = 4;
		else {
			headerLength = 2;
		}
		// Example: a 10-byte message gives 10 + 2 = 12 bytes, read as exactly three blocks
		// starting after the CC, with no partial block.
		int messageLengthTemp = ndefMessageLength + headerLength;
		byte[] datReadFromPICC = null;
		// the NDEF TLV follows the CC: one block for 0xE1, two for 0xE2
		int block = cc[0] == (byte) 0xE2 ? 2 : 1;
		int readTimes = messageLengthTemp / 4;
		for (int j = 1; j <= readTimes; block++, j++) {
			byte[] tempo = readSingleBlock((byte) requestFlags,
					(byte) block);
			// Blocks are joined in address order, so the header bytes come first in the buffer.
			datReadFromPICC = CustomModules.getUtility().append(new byte[][]{datReadFromPICC, tempo});
		}
		// A partial final block is read in full; its surplus bytes are cut off by the copy below.
		if (messageLengthTemp % 4 > 0) { 
			byte[] tempo = readSingleBlock((byte) requestFlags,
					(byte) block);
			datReadFromPICC = CustomModules.getUtility().append(new byte[][]{datReadFromPICC, tempo});
		}
		// Keeps only the message bytes, e.g. indices 2 to 11 of the 12-byte buffer in the 10-byte
		// case.
		datReadFromPICC = Arrays.copyOfRange(datReadFromPICC,
				headerLength,
				messageLengthTemp);
		
		return new NdefMessageWrapper(datReadFromPICC);
	}

	/**
	 * Check whether the NTAG5Boost is T5T formatted.
	 * 
	 */

	public boolean isT5T() {

		// Configures the helper with this tag's geometry: 4-byte blocks, 512 blocks when
		// totalMemory is 2048 (the constructor's value), and card type NTAG5Boost.
		if (icode == null) {
			/*
			 * create ICODE instance.
			 */
			icode = new ICode(modules);
			/* assign number of pages */
			icode.blockSize = 4;
			if (totalMemory == 2048) {
				icode.numBlocks = 512;
			}
			icode.cardType = CardType.NTAG5Boost;
		}
		// The answer comes entirely from ICode.isT5T; this class only prepares the helper's
		// fields.
		return icode.isT5T();
	}

	/**
	 * Format the NTAG5Boost by writing an empty NDEF TLV to block 1 (block 2 after an 8-byte 0xE2 CC) and clearing
	 * the block after it.
	 */

	public void formatT5T() {
		// An empty NDEF TLV (type 0x03, length 0), then the 0xFE terminator TLV, then one zero
		// byte to fill the 4-byte block.
		byte[] useSet = new byte[] { 0x03, 0x00, (byte) 0xFE, 0x00 };
		// Reads the CC magic byte to pick the first TLV block, as writeNDEF and readNDEF do.
		byte block = (byte) (readSingleBlock((byte) requestFlags, (byte) 0)[0] == (byte) 0xE2 ? 2 : 1);
		writeSingleBlock((byte) requestFlags, block, useSet);
		// Zeroes the block after the empty TLV; blocks further on keep their previous contents.
		writeSingleBlock((byte) requestFlags, (byte) (block + 1), new byte[] { 0x00, 0x00, 0x00, 0x00 });
	}

	public String getDeliveryType() {
		// Returns a fixed 14-character string rebuilt by decodeString.
		return decodeString(14, '\0', 285).intern();
	}

	public CardType getType() {
		return CardType.NTAG5Boost;
	}

	public int getTotalMemory() {
		return totalMemory;
	}

	public byte[] getUID() {
		return session.getUid();
	}

	public byte[] getManufacturerUID() {
		// Returns the same session UID as getUID, not a separately read value.
		return session.getUid();
	}

	/**
	 * Check whether the chip is from NXP or not.
	 * 
	 * @return true if NXP Chip, false otherwise
	 */
	public boolean isNXP() {

		// Compares UID byte 6 with 0x04, the ISO/IEC 15693 manufacturer code for NXP. A UID
		// shorter than seven bytes makes this index throw ArrayIndexOutOfBoundsException.
		if ((getUID()[(6 & 0xff)] == (0x04 & 0xff))) {
			return true;
		}

		return false;
	}

	/**
	 * Clear the NTAG5Boost user blocks. After clearing, NTAG5Boost needs to be
	 * reformatted and NDEF has to be written again.
	 * 
	 */
	public void clear() {
		logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString(25, '\0', 299).intern() + getNumBlocks());
		int totalNoOfBlocks = getNumBlocks();
		// Writes CLEAR_BLOCK_DATA to blocks 1 through numBlocks − 2, i.e. 1 to 510 for 512 blocks,
		// so block 0 (the CC) and the last block are never written. The extended command takes a
		// two-byte block number from intToBytes, which lets it address blocks past 255.
		for (int i = 1; i < totalNoOfBlocks - 1; i++){
			writeSingleBlockExtended( (byte) requestFlags,
					CustomModules.getUtility().intToBytes(i, 2) , NTAG5Constants.CLEAR_BLOCK_DATA);
		}
	}

	/**
	 * This override and every one after it up to writeSingleBlockExtended forwards its arguments
	 * unchanged to Ntag5BoostCommands and returns its result, if any.
	 */
	@Override
	public void authenticateMAM(byte flags, IKeyData keyData, byte keyNumber) {
		super.authenticateMAM(flags, keyData, keyNumber);
	}

	@Override
	public void authenticateTAM(byte flags, IKeyData keyData, byte keyNumber) {
		super.authenticateTAM(flags, keyData, keyNumber);
	}

	@Override
	public void challenge(byte flags, byte keyNumber) {
		super.challenge(flags, keyNumber);
	}

	@Override
	public void destroy(byte flags, byte[] password) throws UsageException, PICCException, InvalidResponseLengthException {
		super.destroy(flags, password);
	}

	@Override
	public void enable64BitPasswordProtection(byte flags) {
		super.enable64BitPasswordProtection(flags);
	}

	@Override
	public void enablePrivacy(byte flags, byte[] password) throws UsageException, PICCException, InvalidResponseLengthException {
		super.enablePrivacy(flags, password);
	}

	@Override
	public byte[] fastReadInventory(byte flags, byte afi, byte maskLength, byte maskValue, byte[] mask, byte firstBlock,
			byte blockCount) {
		return super.fastReadInventory(flags, afi, maskLength, maskValue, mask, firstBlock, blockCount);
	}

	@Override
	public byte[] fastReadMultiBlockExtended(byte flags, byte[] firstBlock, byte[] blockCount) {
		return super.fastReadMultiBlockExtended(flags, firstBlock, blockCount);
	}

	@Override
	public byte[] fastReadMultiBlocks(byte flags, byte firstBlock, byte blockCount) {
		return super.fastReadMultiBlocks(flags, firstBlock, blockCount);
	}

	@Override
	public byte[] getExtendedMultipleBlockSecurityStatus(byte flags, byte[] firstBlock, byte[] blockCount)
			throws PICCException, InvalidResponseLengthException, UsageException {
		return super.getExtendedMultipleBlockSecurityStatus(flags, firstBlock, blockCount);
	}

	@Override
	public byte[] getMultipleBlockSecurityStatus(byte flags, byte firstBlock, byte blockCount)
			throws PICCException, InvalidResponseLengthException {
		return super.getMultipleBlockSecurityStatus(flags, firstBlock, blockCount);
	}

	@Override
	public byte[] getNXPSystemInfo(byte flags) {
		return super.getNXPSystemInfo(flags);
	}

	@Override
	public byte[] getRandomNumber(byte flags) {
		return super.getRandomNumber(flags);
	}

	@Override
	public IReader getReader() {
		return super.getReader();
	}

	@Override
	public byte[] getSystemInfo(byte flags) {
		return super.getSystemInfo(flags);
	}

	@Override
	public byte[] getSystemInfoExtended(byte flags, byte[] infoParameters) {
		return super.getSystemInfoExtended(flags, infoParameters);
	}

	@Override
	public byte[] inventory(byte flags, byte afi, byte maskLength, byte[] mask) {
		return super.inventory(flags, afi, maskLength, mask);
	}

	@Override
	public byte[] inventory(byte flags, byte maskLength, byte[] mask) {
		return super.inventory(flags, maskLength, mask);
	}

	@Override
	public boolean isExtendedCommandsSupportEnabled(byte flags) {
		return super.isExtendedCommandsSupportEnabled(flags);
	}

	@Override
	public boolean isExtendedCommandsSupportEnabledRegister(byte flags) {
		return super.isExtendedCommandsSupportEnabledRegister(flags);
	}

	@Override
	public boolean isLockBlockCommandSupportEnabled(byte flags) {
		return super.isLockBlockCommandSupportEnabled(flags);
	}

	@Override
	public boolean isLockBlockCommandSupportEnabledRegister(byte flags) {
		return super.isLockBlockCommandSupportEnabledRegister(flags);
	}

	@Override
	public void lockAFI(byte flags) {
		super.lockAFI(flags);
	}

	@Override
	public void lockBlock(byte flags, byte blockNumber) {
		super.lockBlock(flags, blockNumber);
	}

	@Override
	public void lockBlockExtended(byte flags, byte[] blockNumber) {
		super.lockBlockExtended(flags, blockNumber);
	}

	@Override
	public void lockDSFID(byte flags) {
		super.lockDSFID(flags);
	}

	@Override
	public void lockEAS(byte flags) {
		super.lockEAS(flags);
	}

	@Override
	public void lockPageProtectionCondition(byte flags, byte pageAddress) {
		super.lockPageProtectionCondition(flags, pageAddress);
	}

	@Override
	public void lockPassword(byte flags, byte passwordId) {
		super.lockPassword(flags, passwordId);
	}

	@Override
	public byte[] parameterRequest(byte flags) {
		return super.parameterRequest(flags);
	}

	@Override
	public void parameterSelect(byte flags, byte[] parameters) {
		super.parameterSelect(flags, parameters);
	}

	@Override
	public void pickRandomUID(byte flags) {
		super.pickRandomUID(flags);
	}

	@Override
	public byte readAFI(byte flags) {
		return super.readAFI(flags);
	}

	@Override
	public byte[] readBuffer(byte flags, IKeyData keyData) {
		return super.readBuffer(flags, keyData);
	}

	@Override
	public byte[] readConfiguration(byte flags, byte blockAddress, byte blockCount) {
		return super.readConfiguration(flags, blockAddress, blockCount);
	}

	@Override
	public byte readDSFID(byte flags) {
		return super.readDSFID(flags);
	}

	@Override
	public byte[] readEASId(byte flags) {
		return super.readEASId(flags);
	}

	@Override
	public byte[] readI2C(byte flags, byte address, byte length) {
		return super.readI2C(flags, address, length);
	}

	@Override
	public byte[] readInventory(byte flags, byte afi, byte maskLength, byte maskValue, byte[] mask, byte firstBlock,
			byte blockCount) {
		return super.readInventory(flags, afi, maskLength, maskValue, mask, firstBlock, blockCount);
	}

	@Override
	public byte[] readInventory(byte flags, byte afi, byte maskLength, byte[] mask, byte firstBlock, byte blockCount) {
		return super.readInventory(flags, afi, maskLength, mask, firstBlock, blockCount);
	}

	@Override
	public byte[] readMultiBlocksExtended(byte flags, byte[] firstBlock, byte[] blockCount) {
		return super.readMultiBlocksExtended(flags, firstBlock, blockCount);
	}

	@Override
	public byte[] readMultipleBlocks(byte flags, byte firstBlock, byte blockCount) {
		return super.readMultipleBlocks(flags, firstBlock, blockCount);
	}

	@Override
	public byte[] readSRAM(byte flags, byte blockAddress, byte blockCount) {
		return super.readSRAM(flags, blockAddress, blockCount);
	}

	@Override
	public byte[] readSignature(byte flags) {
		return super.readSignature(flags);
	}

	@Override
	public byte[] readSingleBlock(byte flags, byte blockNumber) {
		return super.readSingleBlock(flags, blockNumber);
	}

	@Override
	public byte[] readSingleBlockExtended(byte flags, byte[] blockNumber) {
		return super.readSingleBlockExtended(flags, blockNumber);
	}

	@Override
	public void resetEAS(byte flags) {
		super.resetEAS(flags);
	}

	@Override
	public byte[] resetToReady(byte flags) {
		return super.resetToReady(flags);
	}

	@Override
	public byte[] select(byte flags) {
		return super.select(flags);
	}

	@Override
	public void setEAS(byte flags) {
		super.setEAS(flags);
	}

	@Override
	public byte[] setEASAlarm(byte flags, byte option, byte[] data) {
		return super.setEASAlarm(flags, option, data);
	}

	@Override
	public void setPassword(byte flags, byte passwordId, byte[] password) throws UsageException, PICCException,
			InvalidResponseLengthException {
		super.setPassword(flags, passwordId, password);
	}

	@Override
	public void setPasswordProtectEASAFI(byte flags) {
		super.setPasswordProtectEASAFI(flags);
	}

	@Override
	public void stayQuiet(byte flags) {
		super.stayQuiet(flags);
	}

	@Override
	public void writeAFI(byte flags, byte afi) {
		super.writeAFI(flags, afi);
	}

	@Override
	public void writeConfiguration(byte flags, byte blockAddress, byte[] data) {
		super.writeConfiguration(flags, blockAddress, data);
	}

	@Override
	public void writeDSFID(byte flags, byte dsfid) {
		super.writeDSFID(flags, dsfid);
	}

	@Override
	public void writeEASId(byte flags, byte[] easId) {
		super.writeEASId(flags, easId);
	}

	@Override
	public void writeI2C(byte flags, byte address, byte length, byte[] data) {
		super.writeI2C(flags, address, length, data);
	}

	@Override
	public void writePassword(byte flags, byte passwordId, byte[] password) throws UsageException, PICCException,
			InvalidResponseLengthException {
		super.writePassword(flags, passwordId, password);
	}

	@Override
	public byte[] writeSRAM(byte flags, byte blockAddress, byte blockCount, byte[] data) {
		return super.writeSRAM(flags, blockAddress, blockCount, data);
	}

	@Override
	public void writeSingleBlock(byte flags, byte blockNumber, byte[] data) {
		super.writeSingleBlock(flags, blockNumber, data);
	}

	@Override
	public void writeSingleBlockExtended(byte flags, byte[] blockNumber, byte[] data) {
		super.writeSingleBlockExtended(flags, blockNumber, data);
	}

	/* XOR key used to decode the string table */
	private static long xorKey;

	/* encoded string table */
	private static char[] charTable;

	static {
		// Fills charTable and xorKey once at class load, before any constructor or decodeString
		// call can use them.
		initCharTable();
	}

	/* decodes a string from the table by its length, XOR char and start index */
	private static String decodeString(int cap, char xorChar, int startInd) {
		// Rebuilds cap characters from charTable starting at startInd. Each character is XORed
		// with the low 16 bits of xorKey × index and with xorChar; at index 0 the product is 0, so
		// only xorChar applies. startInd + cap must stay within the table, or
		// ArrayIndexOutOfBoundsException is thrown.
		char[] buffer = new char[cap];
		for (int index = 0; index < cap; index++) {
			buffer[index] = (char) (charTable[startInd + index]
					^ (xorKey * index) ^ xorChar);
		}
		String res = new String(buffer);

		return res;
	}

	static void initCharTable() {
		char[] val = { 



		};
		// Installs the table and the multiplier that decodeString XORs against; it runs from the
		// static initializer, so both are set before first use.
		charTable = val;
		xorKey = -2743101552557872810L;
	}
}
