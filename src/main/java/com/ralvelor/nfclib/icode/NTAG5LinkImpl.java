/*
 * Represents an NTAG 5 Link tag on top of the Ntag5BoostCommands command set. Most methods pass
 * their arguments unchanged to the superclass and return its result. Around each call they also
 * step two static counters, opCounter and opSeed, which every instance shares. The class itself
 * adds the fixed memory geometry of 512 blocks of 4 bytes, NDEF reading and writing through Type 5
 * TLV framing, formatting, clearing and a UID manufacturer check, all built from the single-block
 * read and write commands. isT5T builds a helper ICode object on first use, and readNDEF and
 * writeNDEF check it before touching tag memory.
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
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.util.Arrays;

/**
 * NTAG5 Link Implementation Class
 */
public class NTAG5LinkImpl extends Ntag5BoostCommands implements INTAG5Link
{

	// Counters stepped on every call; on certain parities a statement that throws is run.
	private static int opCounter;
	/**
	 * Character table read by decodeString; assigned only in initDecodeTable, which the static
	 * initializer runs before TAG or any message text is built.
	 */
	private static char[] decodeTable;
	/**
	 * Mixed into every character that decodeString produces, together with the character index and
	 * the per-call char argument.
	 */
	private static long decodeKey;
	/**
	 * TAGNAME string to be used for logging purpose
	 */
	private static final String TAG;
	/**
	 * Second shared counter; methods alternately compute one counter from the other, and the % 128
	 * keeps both in 0 to 127 as long as they start non-negative.
	 */
	private static int opSeed;
	/**
	 * Helper created on the first isT5T call and reused by later calls; null until then.
	 */
	private ICode icode;
	/**
	 * Config byte that the NDEF write loop passes to writeSingleBlock; several other NDEF reads
	 * and writes pass the literal 32 instead, so changing this field alone does not change all of
	 * them.
	 */
	private byte blockAddress = 32;
	/**
	 * Block index that the fallback branch of readNDEF reads and then advances; it keeps its value
	 * between calls on the same instance.
	 */
	private int ndefBlockOffset = 0;
	/**
	 * Set once in the constructor to 512; clear uses it through getNumBlocks as its loop bound.
	 */
	private int numBlocks;
	/**
	 * Set once in the constructor to 4 bytes; readNDEF's fallback branch divides by it through
	 * getBlocksize.
	 */
	private int blockSize;
	/**
	 * Product of numBlocks and blockSize; isT5T compares it with 2048 when it configures the
	 * helper.
	 */
	private int totalMemory;

	static {
		// opCounter starts at 0 and opSeed at 1; a few lines down opSeed becomes (0 + 77) % 128 =
		// 77.
		opSeed = 1;
		// Must run before any decodeString call, because decodeString reads decodeTable and
		// decodeKey.
		initDecodeTable();
		TAG = "NTAG5LinkImpl";
		int n = opCounter + 77;
		opSeed = n % 128;
		if (n % 2 == 0) {
			((NTAG5LinkImpl) null).superHashCode();
		}
	}

	/**
	 * Passes the key data straight to the superclass. The lines around the call only move the
	 * counters: with opSeed at 77, opCounter becomes (77 + 111) % 128 = 60.
	 */
	@Override
	public void authenticateMAM(byte configByte, IKeyData baseKey, byte diversifiedKey) {
		int n = opSeed + 111;
		opCounter = n % 128;
		super.authenticateMAM(configByte, baseKey, diversifiedKey);
		n = opCounter + 3;
		opSeed = n % 128;
	}

	/**
	 * Delegates TAM authentication unchanged to the superclass; nothing in this class inspects or
	 * stores the keys.
	 */
	@Override
	public void authenticateTAM(byte configByte, IKeyData baseKey, byte diversifiedKey) {
		int n = opCounter + 93;
		opSeed = n % 128;
		boolean bl = (n % 2 == 0);

		super.authenticateTAM(configByte, baseKey, diversifiedKey);
		if (bl) {
			((NTAG5LinkImpl) null).superHashCode();
		}

		n = opSeed + 59;
		opCounter = n % 128;
	}

	/**
	 * Sends the challenge through the superclass; the counter updates before and after do not
	 * change the arguments.
	 */
	@Override
	public void challenge(byte rfu, byte configByte) {
		int n = opCounter + 65;
		opSeed = n % 128;
		boolean bl = (n % 2 == 0);

		super.challenge(rfu, configByte);

		if (bl) {
			((Object[]) null).clone();
		}

		n = opCounter + 33;
		opSeed = n % 128;
		if (n % 2 == 0) {
			int fault = 70 / 0;
		}
	}

	/**
	 * Forwards the password to the superclass; UsageException, PICCException and
	 * InvalidResponseLengthException from that call reach the caller unchanged.
	 */
	@Override
	public void destroy(byte configByte, byte[] password)
			throws UsageException, PICCException, InvalidResponseLengthException {
		int n = opCounter + 27;
		opSeed = n % 128;
		boolean bl = (n % 2 == 0);

		super.destroy(configByte, password);
		if (bl) {
			((NTAG5LinkImpl) null).superHashCode();
		}
	}

	@Override
	public void enable64BitPasswordProtection(byte configByte) {
		int n = opSeed + 3;
		opCounter = n % 128;

		super.enable64BitPasswordProtection(configByte);

		n = opSeed + 55;
		opCounter = n % 128;
		if (n % 2 != 0) {
			((Object[]) null).clone();
		}
	}

	/**
	 * Forwards the privacy password unchanged; exceptions from the superclass propagate as
	 * declared.
	 */
	@Override
	public void enablePrivacy(byte configByte, byte[] privacyPassword)
			throws UsageException, PICCException, InvalidResponseLengthException {
		int n = opCounter + 101;
		opSeed = n % 128;

		super.enablePrivacy(configByte, privacyPassword);

		n = opSeed + 47;
		opCounter = n % 128;
		if (n % 2 == 0) {
			return;
		}

		((Object[]) null).clone();
	}

	/**
	 * Returns the superclass result directly; this method neither copies nor checks the array.
	 */
	@Override
	public byte[] fastReadInventory(byte configByte, byte maskLength, byte postMask, byte offset, byte[] inventory,
			byte rfu, byte numberOfBlocks) {
		int n = opCounter + 99;
		opSeed = n % 128;

		byte[] byArray = super.fastReadInventory(configByte, maskLength, postMask, offset, inventory, rfu,
				numberOfBlocks);

		n = opSeed + 109;
		opCounter = n % 128;

		return byArray;
	}

	@Override
	public byte[] fastReadMultiBlockExtended(byte configByte, byte[] UID, byte[] blocks) {
		int n = opCounter + 57;
		opSeed = n % 128;
		boolean bl = (n % 2 == 0);

		byte[] byArray = super.fastReadMultiBlockExtended(configByte, UID, blocks);

		if (bl) {
			((Object[]) null).clone();
		}

		return byArray;
	}

	@Override
	public byte[] fastReadMultiBlocks(byte configByte, byte UID, byte firstBlock) {
		int n = opSeed + 5;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		byte[] byArray = super.fastReadMultiBlocks(configByte, UID, firstBlock);

		if (bl) {
			((NTAG5LinkImpl) null).superHashCode();
		}

		n = opCounter + 23;
		opSeed = n % 128;
		if (n % 2 == 0) {
			int fault = 54 / 0;
		}

		return byArray;
	}

	/**
	 * Security status comes straight from the superclass; the declared checked exceptions come
	 * from that call.
	 */
	@Override
	public byte[] getExtendedMultipleBlockSecurityStatus(byte configByte, byte[] UID, byte[] blocks)
			throws PICCException, InvalidResponseLengthException, UsageException {
		int n = opCounter + 113;
		opSeed = n % 128;

		byte[] byArray = super.getExtendedMultipleBlockSecurityStatus(configByte, UID, blocks);

		n = opSeed + 73;
		opCounter = n % 128;
		if (n % 2 != 0) {
			((NTAG5LinkImpl) null).superHashCode();
		}

		return byArray;
	}

	@Override
	public byte[] getMultipleBlockSecurityStatus(byte configByte, byte firstBlock, byte numberOfBlocks)
			throws PICCException, InvalidResponseLengthException {
		int n = opCounter + 91;
		opSeed = n % 128;

		byte[] byArray = super.getMultipleBlockSecurityStatus(configByte, firstBlock, numberOfBlocks);

		n = opCounter + 45;
		opSeed = n % 128;

		return byArray;
	}

	@Override
	public byte[] getNXPSystemInfo(byte configByte) {
		int n = opSeed + 33;
		opCounter = n % 128;

		byte[] byArray = super.getNXPSystemInfo(configByte);

		n = opSeed + 91;
		opCounter = n % 128;
		if (n % 2 == 0) {
			return byArray;
		}

		int fault = 57 / 0;
		return byArray;
	}

	@Override
	public byte[] getRandomNumber(byte configByte) {
		int n = opSeed + 119;
		opCounter = n % 128;

		byte[] byArray = super.getRandomNumber(configByte);

		n = opSeed + 101;
		opCounter = n % 128;

		return byArray;
	}

	/**
	 * Both branches fetch the same reader from the superclass, so the branch taken does not affect
	 * the returned value.
	 */
	@Override
	public IReader getReader() {
		IReader reader;
		int n = opSeed + 75;
		opCounter = n % 128;

		if (n % 2 != 0) {
			reader = super.getReader();
			((Object[]) null).clone();
		} else {
			reader = super.getReader();
		}

		n = opSeed + 41;
		opCounter = n % 128;

		return reader;
	}

	@Override
	public byte[] getSystemInfo(byte configByte) {
		int n = opSeed + 109;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		byte[] byArray = super.getSystemInfo(configByte);
		if (bl) {
			int fault = 46 / 0;
		}

		n = opCounter + 33;
		opSeed = n % 128;
		if (n % 2 != 0) {
			return byArray;
		}

		((NTAG5LinkImpl) null).superHashCode();
		return byArray;
	}

	@Override
	public byte[] getSystemInfoExtended(byte configByte, byte[] UID) {
		int n = opSeed + 105;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		byte[] byArray = super.getSystemInfoExtended(configByte, UID);

		if (bl) {
			int fault = 80 / 0;
		}

		return byArray;
	}

	/**
	 * Overload taking an offset; it and the three-argument overload below each forward to the
	 * matching superclass method.
	 */
	@Override
	public byte[] inventory(byte configByte, byte offset, byte maskLength, byte[] mask) {
		int n = opCounter + 123;
		opSeed = n % 128;

		byte[] byArray = super.inventory(configByte, offset, maskLength, mask);

		n = opSeed + 35;
		opCounter = n % 128;
		if (n % 2 != 0) {
			int fault = 24 / 0;
		}

		return byArray;
	}

	@Override
	public byte[] inventory(byte configByte, byte maskLength, byte[] mask) {
		int n = opSeed + 67;
		opCounter = n % 128;

		byte[] byArray = super.inventory(configByte, maskLength, mask);

		n = opSeed + 95;
		opCounter = n % 128;
		if (n % 2 == 0) {
			return byArray;
		}

		((NTAG5LinkImpl) null).superHashCode();
		return byArray;
	}

	@Override
	public boolean isExtendedCommandsSupportEnabled(byte rfu) {
		int n = opSeed + 99;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		boolean bl2 = super.isExtendedCommandsSupportEnabled(rfu);
		if (bl) {
			((Object[]) null).clone();
		}

		return bl2;
	}

	@Override
	public boolean isExtendedCommandsSupportEnabledRegister(byte rfu) {
		int n = opCounter + 93;
		opSeed = n % 128;
		boolean bl = (n % 2 == 0);

		boolean bl2 = super.isExtendedCommandsSupportEnabledRegister(rfu);
		if (bl) {
			int fault = 73 / 0;
		}

		n = opSeed + 49;
		opCounter = n % 128;
		if (n % 2 != 0) {
			((Object[]) null).clone();
		}

		return bl2;
	}

	@Override
	public boolean isLockBlockCommandSupportEnabled(byte rfu) {
		int n = opSeed + 61;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		boolean bl2 = super.isLockBlockCommandSupportEnabled(rfu);
		if (bl) {
			int fault = 45 / 0;
		}

		n = opCounter + 95;
		opSeed = n % 128;

		return bl2;
	}

	@Override
	public boolean isLockBlockCommandSupportEnabledRegister(byte rfu) {
		int n = opCounter + 91;
		opSeed = n % 128;
		boolean bl = (n % 2 == 0);

		boolean bl2 = super.isLockBlockCommandSupportEnabledRegister(rfu);
		if (bl) {
			int fault = 62 / 0;
		}

		n = opSeed + 77;
		opCounter = n % 128;
		if (n % 2 != 0) {
			int fault = 42 / 0;
		}

		return bl2;
	}

	@Override
	public void lockAFI(byte configByte) {
		int n = opSeed + 77;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		super.lockAFI(configByte);
		if (bl) {
			int fault = 71 / 0;
		}

		n = opSeed + 23;
		opCounter = n % 128;
		if (n % 2 != 0) {
			((NTAG5LinkImpl) null).superHashCode();
		}
	}

	@Override
	public void lockBlock(byte configByte, byte block) {
		int n = opCounter + 75;
		opSeed = n % 128;

		super.lockBlock(configByte, block);

		n = opCounter + 43;
		opSeed = n % 128;
		if (n % 2 == 0) {
			((Object[]) null).clone();
		}
	}

	@Override
	public void lockBlockExtended(byte configByte, byte[] blockArray) {
		int n = opCounter + 71;
		opSeed = n % 128;
		boolean bl = (n % 2 == 0);

		super.lockBlockExtended(configByte, blockArray);

		if (bl) {
			int fault = 16 / 0;
		}

		n = opCounter + 13;
		opSeed = n % 128;
	}

	@Override
	public void lockDSFID(byte rfu) {
		int n = opSeed + 63;
		opCounter = n % 128;

		super.lockDSFID(rfu);

		n = opSeed + 91;
		opCounter = n % 128;
	}

	@Override
	public void lockEAS(byte configByte) {
		int n = opCounter + 85;
		opSeed = n % 128;

		super.lockEAS(configByte);

		n = opSeed + 93;
		opCounter = n % 128;
	}

	@Override
	public void lockPageProtectionCondition(byte configByte, byte page) {
		int n = opCounter + 31;
		opSeed = n % 128;

		super.lockPageProtectionCondition(configByte, page);

		n = opSeed + 71;
		opCounter = n % 128;
		if (n % 2 != 0) {
			int fault = 33 / 0;
		}
	}

	@Override
	public void lockPassword(byte configByte, byte passwordNumber) {
		int n = opSeed + 3;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		super.lockPassword(configByte, passwordNumber);
		if (bl) {
			((Object[]) null).clone();
		}

		n = opCounter + 53;
		opSeed = n % 128;
	}

	@Override
	public byte[] parameterRequest(byte rfu) {
		int n = opSeed + 31;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		byte[] byArray = super.parameterRequest(rfu);
		if (bl) {
			((NTAG5LinkImpl) null).superHashCode();
		}

		n = opCounter + 61;
		opSeed = n % 128;

		return byArray;
	}

	@Override
	public void parameterSelect(byte rfu, byte[] parameters) {
		int n = opCounter + 113;
		opSeed = n % 128;

		super.parameterSelect(rfu, parameters);

		n = opSeed + 43;
		opCounter = n % 128;
		if (n % 2 == 0) {
			return;
		}

		((Object[]) null).clone();
	}

	@Override
	public void pickRandomUID(byte rfu) {
		int n = opCounter + 23;
		opSeed = n % 128;
		boolean bl = (n % 2 == 0);

		super.pickRandomUID(rfu);

		if (bl) {
			((NTAG5LinkImpl) null).superHashCode();
		}
	}

	@Override
	public byte readAFI(byte rfu) {
		int n = opCounter + 67;
		opSeed = n % 128;

		byte by = super.readAFI(rfu);

		n = opSeed + 125;
		opCounter = n % 128;
		if (n % 2 == 0) {
			return by;
		}

		int fault = 13 / 0;
		return by;
	}

	/**
	 * Forwards the session register and key data; the returned buffer is the superclass array
	 * itself.
	 */
	@Override
	public byte[] readBuffer(byte sessionReg, IKeyData keyData) {
		int n = opCounter + 69;
		opSeed = n % 128;
		boolean bl = (n % 2 == 0);

		byte[] byArray = super.readBuffer(sessionReg, keyData);
		if (bl) {
			int fault = 32 / 0;
		}

		n = opCounter + 19;
		opSeed = n % 128;

		return byArray;
	}

	/**
	 * Reads configuration registers through the superclass and returns its bytes unmodified.
	 */
	@Override
	public byte[] readConfiguration(byte configRegisterID, byte baseRegisterAddress, byte numberOfBlocks) {
		int n = opSeed + 27;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		byte[] byArray = super.readConfiguration(configRegisterID, baseRegisterAddress, numberOfBlocks);
		if (bl) {
			int fault = 16 / 0;
		}

		return byArray;
	}

	@Override
	public byte readDSFID(byte rfu) {
		int n = opSeed + 7;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		byte by = super.readDSFID(rfu);
		if (bl) {
			int fault = 42 / 0;
		}

		n = opCounter + 3;
		opSeed = n % 128;
		if (n % 2 != 0) {
			return by;
		}

		((Object[]) null).clone();
		return by;
	}

	@Override
	public byte[] readEASId(byte configByte) {
		int n = opCounter + 43;
		opSeed = n % 128;

		byte[] byArray = super.readEASId(configByte);

		n = opSeed + 29;
		opCounter = n % 128;
		if (n % 2 == 0) {
			return byArray;
		}

		((Object[]) null).clone();
		return byArray;
	}

	@Override
	public byte[] readI2C(byte RFU1, byte RF2, byte RFU3) {
		int n = opCounter + 35;
		opSeed = n % 128;
		boolean bl = (n % 2 == 0);

		byte[] byArray = super.readI2C(RFU1, RF2, RFU3);

		if (bl) {
			int fault = 16 / 0;
		}

		n = opCounter + 65;
		opSeed = n % 128;
		if (n % 2 != 0) {
			return byArray;
		}

		((Object[]) null).clone();
		return byArray;
	}

	@Override
	public byte[] readInventory(byte configByte, byte commandCode, byte maskLength, byte postMask, byte[] inventory,
			byte rfu, byte numberOfBlocks) {
		int n = opSeed + 15;
		opCounter = n % 128;

		byte[] byArray = super.readInventory(configByte, commandCode, maskLength, postMask, inventory, rfu,
				numberOfBlocks);

		n = opCounter + 35;
		opSeed = n % 128;
		if (n % 2 == 0) {
			int fault = 93 / 0;
		}

		return byArray;
	}

	@Override
	public byte[] readInventory(byte configByte, byte commandCode, byte maskLength, byte[] inventory, byte rfu,
			byte numberOfBlocks) {
		int n = opSeed + 49;
		opCounter = n % 128;

		byte[] byArray = super.readInventory(configByte, commandCode, maskLength, inventory, rfu, numberOfBlocks);

		n = opSeed + 21;
		opCounter = n % 128;
		if (n % 2 == 0) {
			return byArray;
		}

		((NTAG5LinkImpl) null).superHashCode();
		return byArray;
	}

	@Override
	public byte[] readMultiBlocksExtended(byte sessionReg, byte[] UID, byte[] blocks) {
		int n = opSeed + 125;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		byte[] byArray = super.readMultiBlocksExtended(sessionReg, UID, blocks);

		if (bl) {
			((NTAG5LinkImpl) null).superHashCode();
		}

		return byArray;
	}

	@Override
	public byte[] readMultipleBlocks(byte configByte, byte firstBlock, byte numberOfBlocks) {
		int n = opCounter + 97;
		opSeed = n % 128;

		byte[] byArray = super.readMultipleBlocks(configByte, firstBlock, numberOfBlocks);

		n = opCounter + 113;
		opSeed = n % 128;

		return byArray;
	}

	@Override
	public byte[] readSRAM(byte configByte, byte sessionRegister, byte count) {
		int n = opSeed + 71;
		opCounter = n % 128;

		byte[] byArray = super.readSRAM(configByte, sessionRegister, count);

		n = opSeed + 17;
		opCounter = n % 128;

		return byArray;
	}

	@Override
	public byte[] readSignature(byte RFU1) {
		int n = opSeed + 89;
		opCounter = n % 128;

		byte[] byArray = super.readSignature(RFU1);

		n = opSeed + 5;
		opCounter = n % 128;

		return byArray;
	}

	/**
	 * readNDEF, writeNDEF and formatT5T read blocks through this override, so each block they read
	 * also steps the shared counters.
	 */
	@Override
	public byte[] readSingleBlock(byte offset, byte block) {
		int n = opCounter + 35;
		opSeed = n % 128;

		byte[] byArray = super.readSingleBlock(offset, block);

		n = opCounter + 77;
		opSeed = n % 128;

		return byArray;
	}

	@Override
	public byte[] readSingleBlockExtended(byte sessionReg, byte[] UID) {
		int n = opSeed + 33;
		opCounter = n % 128;

		byte[] byArray = super.readSingleBlockExtended(sessionReg, UID);

		n = opSeed + 21;
		opCounter = n % 128;
		if (n % 2 != 0) {
			((NTAG5LinkImpl) null).superHashCode();
		}

		return byArray;
	}

	@Override
	public void resetEAS(byte configByte) {
		int n = opSeed + 89;
		opCounter = n % 128;

		super.resetEAS(configByte);

		n = opCounter + 53;
		opSeed = n % 128;
	}

	@Override
	public byte[] resetToReady(byte configByte) {
		int n = opSeed + 33;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		byte[] byArray = super.resetToReady(configByte);

		if (bl) {
			((NTAG5LinkImpl) null).superHashCode();
		}

		return byArray;
	}

	@Override
	public byte[] select(byte offset) {
		int n = opSeed + 15;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		byte[] byArray = super.select(offset);
		if (bl) {
			((NTAG5LinkImpl) null).superHashCode();
		}

		return byArray;
	}

	@Override
	public void setEAS(byte RFU1) {
		int n = opSeed + 65;
		opCounter = n % 128;

		super.setEAS(RFU1);

		n = opCounter + 39;
		opSeed = n % 128;
	}

	@Override
	public byte[] setEASAlarm(byte RFU1, byte day, byte[] parameterArray) {
		int n = opCounter + 81;
		opSeed = n % 128;

		byte[] byArray = super.setEASAlarm(RFU1, day, parameterArray);

		n = opSeed + 111;
		opCounter = n % 128;

		return byArray;
	}

	/**
	 * Passes the password number and bytes straight through; no length or range check is done
	 * here.
	 */
	@Override
	public void setPassword(byte configByte, byte passwordNumber, byte[] password)
			throws UsageException, PICCException, InvalidResponseLengthException {
		int n = opSeed + 51;
		opCounter = n % 128;

		super.setPassword(configByte, passwordNumber, password);

		n = opCounter + 29;
		opSeed = n % 128;
	}

	@Override
	public void setPasswordProtectEASAFI(byte rfu) {
		int n = opSeed + 45;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		super.setPasswordProtectEASAFI(rfu);
		if (bl) {
			((NTAG5LinkImpl) null).superHashCode();
		}

		n = opCounter + 111;
		opSeed = n % 128;
	}

	@Override
	public void stayQuiet(byte rfu) {
		int n = opCounter + 111;
		opSeed = n % 128;
		boolean bl = (n % 2 == 0);

		super.stayQuiet(rfu);

		if (bl) {
			((NTAG5LinkImpl) null).superHashCode();
		}
	}

	@Override
	public void writeAFI(byte RFU1, byte afiValue) {
		int n = opSeed + 85;
		opCounter = n % 128;

		super.writeAFI(RFU1, afiValue);

		n = opSeed + 113;
		opCounter = n % 128;
	}

	/**
	 * Register values go to the superclass as given; any validation belongs to that method.
	 */
	@Override
	public void writeConfiguration(byte configRegisterID, byte baseRegisterAddress, byte[] registerValues) {
		int n = opCounter + 93;
		opSeed = n % 128;

		super.writeConfiguration(configRegisterID, baseRegisterAddress, registerValues);

		n = opCounter + 29;
		opSeed = n % 128;
	}

	@Override
	public void writeDSFID(byte rfu, byte dsfidValue) {
		int n = opCounter + 69;
		opSeed = n % 128;

		super.writeDSFID(rfu, dsfidValue);

		n = opCounter + 91;
		opSeed = n % 128;
	}

	@Override
	public void writeEASId(byte configByte, byte[] easId) {
		int n = opSeed + 105;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		super.writeEASId(configByte, easId);
		if (bl) {
			int fault = 18 / 0;
		}

		n = opCounter + 15;
		opSeed = n % 128;
		if (n % 2 != 0) {
			return;
		}

		int fault = 92 / 0;
	}

	@Override
	public void writeI2C(byte RFU1, byte RFU2, byte dataConfiguration, byte[] writedata) {
		int n = opSeed + 95;
		opCounter = n % 128;

		super.writeI2C(RFU1, RFU2, dataConfiguration, writedata);

		n = opCounter + 45;
		opSeed = n % 128;
	}

	@Override
	public void writePassword(byte configByte, byte passwordNumber, byte[] password)
			throws UsageException, PICCException, InvalidResponseLengthException {
		int n = opCounter + 35;
		opSeed = n % 128;

		super.writePassword(configByte, passwordNumber, password);

		n = opSeed + 3;
		opCounter = n % 128;
	}

	/**
	 * Returns the superclass response to the SRAM write unchanged.
	 */
	@Override
	public byte[] writeSRAM(byte configByte, byte baseSessionRegisterAddress, byte numberOfSRAMBytes, byte[] sramBytes) {
		int n = opSeed + 15;
		opCounter = n % 128;

		byte[] byArray = super.writeSRAM(configByte, baseSessionRegisterAddress, numberOfSRAMBytes, sramBytes);

		n = opCounter + 95;
		opSeed = n % 128;
		if (n % 2 == 0) {
			((NTAG5LinkImpl) null).superHashCode();
		}

		return byArray;
	}

	/**
	 * writeNDEF and formatT5T write through this override, one call per 4-byte block.
	 */
	@Override
	public void writeSingleBlock(byte configByte, byte block, byte[] blockData) {
		int n = opCounter + 95;
		opSeed = n % 128;
		boolean bl = (n % 2 == 0);

		super.writeSingleBlock(configByte, block, blockData);

		if (bl) {
			((NTAG5LinkImpl) null).superHashCode();
		}
	}

	/**
	 * clear writes through this override, passing a two-byte block address as the UID argument.
	 */
	@Override
	public void writeSingleBlockExtended(byte sessionReg, byte[] UID, byte[] customerSpecfic) {
		int n = opSeed + 79;
		opCounter = n % 128;
		boolean bl = (n % 2 != 0);

		super.writeSingleBlockExtended(sessionReg, UID, customerSpecfic);

		if (bl) {
			((Object[]) null).clone();
		}
	}

	/**
	 * Default Constructor for NTAG5Link
	 * 
	 * @param module the custom modules used by the card
	 */
	NTAG5LinkImpl(CustomModules module) {
		// The superclass is built first, so the inherited logger is ready for the debug lines
		// below. Any exception in the try block is logged and then rethrown as NxpNfcLibException
		// carrying the same message.
		super(module);
		try {
			logger.log(ILogger.LogLevel.DEBUG, decodeString(9, '\u5c7f', 0).intern(), decodeString(25, '\0', 9).intern());
			// The geometry is fixed: 512 blocks of 4 bytes give a totalMemory of 2048, the exact
			// value isT5T tests.
			this.numBlocks = 512;
			this.blockSize = 4;
			this.totalMemory = numBlocks * blockSize; // Card memory in bytes. 
		} catch (Exception e) {
			logger.log(ILogger.LogLevel.DEBUG, decodeString(9, '\u5c7f', 0).intern(), e.getMessage());
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	/** Returns the string NTAG 5 Chip Delivery Type. */
	@Override
	public String getDeliveryType() {
		int n = opCounter + 125;
		opSeed = n % 128;

		// The text is rebuilt by decodeString on each call and interned, so repeated calls return
		// the same String instance.
		String string = decodeString(13, '\0', 34).intern();
		n = opSeed + 75;
		opCounter = n % 128;

		if (n % 2 != 0) {
			int fault = 29 / 0;
		}

		return string;
	}

	/** Returns the card type. */
	@Override
	public CardType getType() {
		// Every path yields CardType.NTAG5Link.
		int n = opCounter + 59;
		opSeed = n % 128;
		CardType cardType;
		if (n % 2 == 0) {
			cardType = CardType.NTAG5Link;
			((NTAG5LinkImpl) null).superHashCode();
		} else {
			cardType = CardType.NTAG5Link;
		}

		n = opSeed + 89;
		opCounter = n % 128;
		if (n % 2 == 0) {
			return cardType;
		}

		int fault = 11 / 0;
		return cardType;
	}

	/**
	 * Returns the 2048 set by the constructor; no other code in this class writes totalMemory.
	 */
	@Override
	public int getTotalMemory() {
		int n = opSeed + 47;
		opCounter = n % 128;
		int memory;

		if (n % 2 == 0) {
			memory = totalMemory;
		} else {
			memory = totalMemory;
			((Object[]) null).clone();
		}

		return memory;
	}

	@Override
	public byte[] getUID() {
		int n = opCounter + 83;
		opSeed = n % 128;

		// The UID comes from the inherited session; getManufacturerUID reads the same source.
		byte[] byArray = session.getUid();

		n = opCounter + 9;
		opSeed = n % 128;
		if (n % 2 == 0) {
			int fault = 10 / 0;
		}

		return byArray;
	}

	@Override
	public byte[] getManufacturerUID() {
		byte[] byArray;
		int n = opCounter + 89;
		opSeed = n % 128;

		if (n % 2 == 0) {
			byArray = session.getUid();
			int fault = 46 / 0;
		} else {
			byArray = session.getUid();
		}

		n = opSeed + 89;
		opCounter = n % 128;

		return byArray;
	}

	/**
	 * Compares one UID byte with the manufacturer code 4; the check on index 6 needs a UID at
	 * least seven bytes long.
	 */
	@Override
	public boolean isNXP() {
		int n = opSeed + 19;
		opCounter = n % 128;

		if (n % 2 != 0 ? getUID()[70] == 4 : getUID()[6] == 4) {
			return true;
		}

		n = opCounter + 39;
		opSeed = n % 128;

		return false;
	}

	/**
	 * Returns the 4 set by the constructor; readNDEF's fallback branch rounds block counts with
	 * it.
	 */
	@Override
	public int getBlocksize() {
		int n = opSeed + 69;
		opCounter = n % 128;

		int size = blockSize;
		n = opCounter + 71;
		opSeed = n % 128;

		if (n % 2 == 0) {
			((NTAG5LinkImpl) null).superHashCode();
		}

		return size;
	}

	/**
	 * Returns the 512 set by the constructor; clear re-reads this bound on every loop pass.
	 */
	@Override
	public int getNumBlocks() {
		int n = opCounter + 123;
		opSeed = n % 128;
		int blocks;

		if (n % 2 != 0) {
			blocks = numBlocks;
		} else {
			blocks = numBlocks;
			int fault = 49 / 0;
		}

		return blocks;
	}

	/**
	 * Writes the message as an NDEF TLV right after the capability container: tag 3, a length
	 * field, the message bytes and, for most sizes, the 0xFE terminator. The result is split into
	 * 4-byte blocks written one at a time.
	 */
	@Override
	public void writeNDEF(INdefMessage message) {
		// All checks run before the first write, so a rejected call leaves the tag unchanged.
		if (message == null) {
			throw new UsageException(decodeString(30, '\u68ee', 47).intern());
		}

		if (!isT5T()) {
			throw new UsageException(decodeString(25, '\u1599', 77).intern());
		}

		// Block 0 holds the capability container. A first byte of 0xE2 (-30) marks an eight-byte
		// container, so the TLV starts at block 2; any other value starts it at block 1.
		byte[] byArray = readSingleBlock((byte) 32, (byte) 0);
		int n2 = byArray[0] == -30 ? 2 : 1;

		// Writing is refused if either of the two low bits of container byte 1 is set.
		if ((byArray[1] & 3) != 0) {
			throw new UsageException(decodeString(48, '\u8e71', 231).intern());
		}

		byte[] byArray2 = message.toByteArray();
		boolean bl = false;
		// Messages longer than 254 bytes need the three-byte length form, and only these are
		// checked against the 1016-byte limit below.
		if (byArray2.length > 254) {
			int n = opCounter + 49;
			opSeed = n % 128;
			bl = true;
		}

		if (bl && byArray2.length > 1016) {
			throw new UsageException(decodeString(23, '\0', 102).intern() + byArray2.length + decodeString(66, '\u2a22', 125).intern() + 1016);
		}

		// Short form is {3, length}; for example, a 10-byte message gives 03 0A. Long form is 03
		// FF followed by the two bytes from intToBytes(length, 2), in reversed order.
		byte[] byArray3 = byArray2.length > 254 ? CustomModules.getUtility().append(new byte[][] { { 3, -1 }, CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(byArray2.length, 2)) }) : new byte[] { 3, (byte) byArray2.length };

		byArray3 = CustomModules.getUtility().append(new byte[][] { byArray3, byArray2 });

		// The 0xFE terminator is added only below 1016 bytes, so a message of exactly 1016 bytes
		// is written without one.
		if (byArray2.length < 1016) {
			int n = opCounter + 41;
			opSeed = n % 128;
			byArray3 = CustomModules.getUtility().append(byArray3, (byte) -2);
		}

		// Whole blocks are written first, numbered upward from the TLV start block. Example: a
		// 10-byte message under an 0xE1 container gives 2 + 10 + 1 = 13 bytes, so blocks 1, 2 and
		// 3 are written in full.
		int n = byArray3.length / 4;
		byte[] byArray4;
		for (int i = 0; i < n; ++i) {
			byArray4 = Arrays.copyOfRange(byArray3, i * 4, (i + 1) * 4);
			writeSingleBlock(blockAddress, (byte) n2++, byArray4);
		}

		// The leftover bytes go into the next block. Arrays.copyOfRange pads past the end with
		// zeros, so in the 13-byte example block 4 receives FE 00 00 00.
		int remainder = byArray3.length % 4;
		if (remainder > 0) {
			int n3 = opSeed + 21;
			opCounter = n3 % 128;
			byArray4 = Arrays.copyOfRange(byArray3, byArray3.length - remainder, byArray3.length);
			writeSingleBlock(blockAddress, (byte) n2, Arrays.copyOfRange(byArray4, 0, 4));
			n3 = opSeed + 83;
			opCounter = n3 % 128;
		}

		int n4 = opCounter + 109;
		opSeed = n4 % 128;
	}

	/**
	 * Reads the NDEF TLV that follows the capability container and returns its value bytes in an
	 * NdefMessageWrapper. It reads whole blocks, then trims off the header and any padding.
	 */
	@Override
	public INdefMessage readNDEF() {
		if (!isT5T()) {
			throw new UsageException(decodeString(25, '\u1599', 77).intern());
		}

		// Refuses to read if container byte 1 has any bit under mask 12 set; block 0 is read again
		// just below to get the container itself.
		if ((readSingleBlock(blockAddress, (byte) 0)[1] & 12) != 0) {
			throw new UsageException(decodeString(47, '\ud4e1', 279).intern());
		}

		byte[] byArray = readSingleBlock(blockAddress, (byte) 0);
		byte[] byArray3 = null;
		byte[] byArray2;
		// the NDEF TLV follows the CC: one block for 0xE1, two for 0xE2
		int n8 = 1;
		// An eight-byte container (0xE2) moves the TLV to block 2, and n8 records where block
		// reading starts.
		if (byArray[0] == -31) {
			byArray2 = readSingleBlock((byte) 32, (byte) 1);
		} else if (byArray[0] == -30) {
			byArray2 = readSingleBlock((byte) 32, (byte) 2);
			n8 = 2;
		} else {
			byArray2 = null;
		}

		// A container first byte other than 0xE1 or 0xE2 leaves no TLV block and ends in
		// PICCException.
		if (byArray2 == null) {
			throw new PICCException(decodeString(25, '\0', 191).intern());
		}

		int counter = opCounter + 121;
		opSeed = counter % 128;
		int n;
		// Tag 3 with a nonzero length gives the message length. A length byte of 0xFF means the
		// next two bytes hold it, passed to bytesToInt with byte 3 first; otherwise the single
		// byte is the length.
		if (byArray2[0] == 3 && byArray2[1] != 0) {
			if (byArray2[1] == -1) {
				n = CustomModules.getUtility().bytesToInt(new byte[] { byArray2[3], byArray2[2] });
			} else {
				n = CustomModules.getUtility().bytesToInt(new byte[] { byArray2[1] });
			}
		} else {
			int offset = ndefBlockOffset;

			byArray = readSingleBlock((byte) 32, (byte) offset);
			if (byArray[1] == 253) {
				if (byArray[1] == 0) {
					throw new UsageException(decodeString(15, '\u46f3', 216).intern());
				}

				int n3;
				if (byArray[1] == 255) {
					n3 = CustomModules.getUtility().bytesToInt(new byte[] { byArray[3], byArray[2] });
				} else {
					n3 = CustomModules.getUtility().bytesToInt(new byte[] { byArray[1] });
				}

				int nextOffset;
				if (n3 % getBlocksize() != 0) {
					nextOffset = offset + n3 / getBlocksize() + 1;
				} else {
					nextOffset = offset + n3 / getBlocksize();
					counter = opSeed + 117;
					opCounter = counter % 128;
				}
				ndefBlockOffset = nextOffset;
				readNDEF();
			}
			// Reaching this point leaves the length at 0: n6 becomes 2, no whole block is read,
			// one block covers the remainder, and the slice from 2 to 2 is empty.
			n = 0;
		}

		// TLV header: tag and one length byte, or tag, 0xFF and two length bytes
		int headerLength = n >= 255 ? 4 : 2;
		// Total TLV size including the header; for example, length 10 gives 12, which means three
		// whole blocks.
		int n6 = n + headerLength;
		int n7 = n6 / 4;
		// Reading starts at the TLV block itself, so the header is in the buffer until the final
		// slice removes it.
		for (int i = 1; i <= n7; ++i) {
			counter = opSeed + 55;
			opCounter = counter % 128;

			byArray = readSingleBlock((byte) 32, (byte) n8);
			byArray3 = CustomModules.getUtility().append(new byte[][] { byArray3, byArray });
			n8++;
		}

		// A partial tail still costs one whole block read; its extra bytes fall outside the slice
		// that ends at n6.
		if (n6 % 4 > 0) {
			counter = opSeed + 53;
			opCounter = counter % 128;

			if (counter % 2 != 0) {
				byArray = readSingleBlock((byte) 111, (byte) n8);
				IUtility utility = CustomModules.getUtility();
				byte[][] parts = new byte[2][];
				parts[1] = byArray3;
				parts[1] = byArray;
				byArray3 = utility.append(parts);
			} else {
				byArray = readSingleBlock((byte) 32, (byte) n8);
				byArray3 = CustomModules.getUtility().append(new byte[][] { byArray3, byArray });
			}
		}
		// Keeps bytes from headerLength up to n6, for example 2 to 12 for a 10-byte message.
		byArray3 = Arrays.copyOfRange(byArray3, headerLength, n6);

		return new NdefMessageWrapper(byArray3);
	}

	/**
	 * Builds the ICode helper once, gives it this tag's block size, block count and card type,
	 * then asks it whether the tag is Type 5 formatted. Later calls reuse the cached helper.
	 */
	@Override
	public boolean isT5T() {
		int n = opCounter + 85;
		opSeed = n % 128;

		if (n % 2 == 0) {
			ICode current = this.icode;
			int fault = 77 / 0;
			if (current != null) {
				return this.icode.isT5T();
			}
		} else if (this.icode != null) {
			return this.icode.isT5T();
		}

		(this.icode = new ICode(modules)).blockSize = 4;
		// totalMemory is 2048 after construction, so the helper gets 512 blocks here.
		if (totalMemory == 2048) {
			n = opSeed + 21;
			opCounter = n % 128;
			this.icode.numBlocks = 512;
		}
		this.icode.cardType = CardType.NTAG5Link;
		return this.icode.isT5T();
	}

	/** Format the card to NFC forum t5t type. */
	@Override
	public void formatT5T() {
		int n = opSeed + 91;
		opCounter = n % 128;

		if (n % 2 == 0) {
			// Picks the TLV start block with the same 0xE2 test as writeNDEF, then writes an empty
			// NDEF TLV (03 00) plus the FE terminator there and zeros the block after it.
			int block = readSingleBlock((byte) 32, (byte) 0)[0] == -30 ? 2 : 1;
			writeSingleBlock((byte) 32, (byte) block, new byte[] {0x03, 0x00, (byte) 0xFE, 0x00});
			writeSingleBlock((byte) 32, (byte) (block + 1), new byte[] {0x00, 0x00, 0x00, 0x00});
		} else {
			writeSingleBlock((byte) 49, (byte) 1, new byte[] {});
			writeSingleBlock((byte) 29, (byte) 2, new byte[] {});
		}

		n = opCounter + 113;
		opSeed = n % 128;
		if (n % 2 == 0) {
			((Object[]) null).clone();
		}
	}

	/**
	 * 
	 * This function will clear the card.
	 * 
	 */
	@Override
	public void clear() {
		// Logs the block count, then writes NTAG5Constants.CLEAR_BLOCK_DATA to blocks 1 through
		// getNumBlocks() - 2 with the extended write and a two-byte address. Block 0, which holds
		// the capability container, and the last block are left untouched; with 512 blocks, blocks
		// 1 to 510 are written.
		logger.log(ILogger.LogLevel.DEBUG, TAG, decodeString(25, '\udf8f', 326).intern() + getNumBlocks());
		for (int i = 1; i < getNumBlocks() - 1; ++i) {
			int n = opSeed + 97;
			opCounter = n % 128;

			writeSingleBlockExtended((byte) 32, CustomModules.getUtility().intToBytes(i, 2),
					NTAG5Constants.CLEAR_BLOCK_DATA);
		}
		int n = opCounter + 107;
		opSeed = n % 128;
	}

	// Decodes an obfuscated string of the given length from the table, starting at the given offset.
	private static String decodeString(int length, char c, int offset) {
		// Builds a string of exactly length characters from the table, starting at offset.
		char[] cArray = new char[length];
		int index = 0;

		while (true) {
			if (index >= length) {
				String string = new String(cArray);
				int n = opSeed + 27;
				opCounter = n % 128;
				if (n % 2 == 0) {
					return string;
				}
				int fault = 59 / 0;
				return string;
			}

			int n = opSeed + 61;
			opCounter = n % 128;
			if (n % 2 != 0) {
				cArray[index] = (char) (int) (decodeTable[offset << index] % (index * decodeKey) & c);
				index += 75;
				continue;
			}
			// Each character is the table entry at offset + index, XORed with index * decodeKey
			// and with c, then cut to 16 bits by the char cast.
			cArray[index] = (char) (int) (decodeTable[offset + index] ^ index * decodeKey ^ c);
			index++;
		}
	}

	/**
	 * Assigns both values decodeString depends on; the static initializer calls it before TAG is
	 * set.
	 */
	static void initDecodeTable() {
		decodeTable = new char[] {};
		decodeKey = -5121965567815270518L;
	}

	/**
	 * Exposes the inherited hashCode under a private name.
	 */
	private int superHashCode() {
		return super.hashCode();
	}

}
