/*
 * Implements the tag type reported as CardType.NTAG5Switch on top of Ntag5BoostCommands. Almost
 * every command override passes its arguments unchanged to the superclass and returns its result.
 * The class adds tag geometry, NDEF read and write, formatting, clearing and host interface
 * configuration, all built from those block and configuration commands. The constructor fixes the
 * geometry at 128 blocks of 4 bytes, which isT5T copies into a lazily created ICode delegate.
 * writeNDEF and readNDEF both check isT5T and block 0 before touching blocks from 1 upward. Two
 * static counters, cycleSeed and cycleCounter, are advanced modulo 128 by most methods and are
 * shared by every instance.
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

public class NTAG5SwitchImpl extends Ntag5BoostCommands implements INTAG5Switch {

	// Encoded string table and key used by decodeString
	private static char[] stringData;
	/**
	 * Key folded into every decoded character as position times this value; only initTables sets
	 * it.
	 */
	private static long stringKey;
	// Control-flow state counters
	private static int cycleCounter;
	/**
	 * Log tag that clear passes to the logger; assigned in the static initializer after initTables
	 * has run.
	 */
	private static final String TAG;
	/**
	 * Second shared counter. Methods set it or cycleCounter to the other plus an odd constant,
	 * reduced modulo 128, so both stay in 0 to 127 while they start non-negative. Because it is
	 * static, every instance and thread moves the same pair.
	 */
	private static int cycleSeed;
	/**
	 * ICode delegate created on the first isT5T call and reused afterwards; it carries this tag's
	 * block size and card type and answers the Type 5 check.
	 */
	private ICode icode;
	/**
	 * Flags byte used by writeNDEF for every block write and by readNDEF for both reads of block
	 * 0; the later NDEF block reads pass the literal 32, the same value.
	 */
	private byte requestFlags = 32;
	/**
	 * Block index that readNDEF fetches when the TLV block does not start an NDEF TLV; it stays 0
	 * unless readNDEF advances it.
	 */
	private int ndefOffset = 0;
	/**
	 * Geometry fixed by the constructor: configFlags is the block count returned by getNumBlocks,
	 * blockSize the bytes per block, and memorySize their product, 128 times 4 giving 512.
	 */
	private int configFlags, blockSize, memorySize;

	static {
		// Set before initTables so the counter pair starts from a known value.
		cycleSeed = 1;
		// Must run before TAG is set and before any decodeString call, since the constructor
		// decodes its log texts from the table this fills.
		initTables();
		TAG = "NTAG5SwitchImpl";
		// cycleCounter still holds its default 0 here, so cycleSeed becomes 63 and the parity is
		// odd.
		int next = cycleCounter + 63;
		cycleSeed = next % 128;
		int parity = next % 2;
	}

	@Override
	public void authenticateMAM(byte flags, IKeyData keyData, byte keyId) {
		int next = cycleSeed + 21;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 86 : 14;
		super.authenticateMAM(flags, keyData, keyId);
		if (marker == 86) {
			try {
				int trap = 83 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleCounter + 1;
		cycleSeed = after % 128;
		if ((after % 2 == 0 ? 46 : 25) != 25) {
			try {
				int length = ((Object[]) null).length;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void authenticateTAM(byte flags, IKeyData keyData, byte keyId) {
		int next = cycleSeed + 49;
		cycleCounter = next % 128;
		int parity = next % 2;
		super.authenticateTAM(flags, keyData, keyId);
		int after = cycleSeed + 65;
		cycleCounter = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void challenge(byte flags, byte keyId) {
		int next = cycleSeed + 87;
		cycleCounter = next % 128;
		int parity = next % 2;
		int zero = 0;
		int marker = parity != 0 ? 1 : 0;
		super.challenge(flags, keyId);
		if (marker == 1) {
			try {
				((NTAG5SwitchImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleSeed + 107;
		cycleCounter = after % 128;
		if ((after % 2 != 0 ? 1 : zero) != 0) {
			try {
				int length = ((Object[]) null).length;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void destroy(byte flags, byte[] data) throws UsageException, PICCException, InvalidResponseLengthException {
		int next = cycleCounter + 115;
		cycleSeed = next % 128;
		int marker = next % 2 == 0 ? 4 : 17;
		super.destroy(flags, data);
		if (marker == 4) {
			try {
				int trap = 15 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleCounter + 121;
		cycleSeed = after % 128;
		if ((after % 2 == 0 ? 73 : 97) != 97) {
			try {
				((NTAG5SwitchImpl) null).superHashCode();
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void enable64BitPasswordProtection(byte flags) {
		int next = cycleSeed + 51;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 2 : 18;
		super.enable64BitPasswordProtection(flags);
		if (marker == 2) {
			try {
				((NTAG5SwitchImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleCounter + 51;
		cycleSeed = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void enablePrivacy(byte flags, byte[] data) throws UsageException, PICCException, InvalidResponseLengthException {
		int next = cycleCounter + 39;
		cycleSeed = next % 128;
		int marker = next % 2 == 0 ? 1 : 0;
		super.enablePrivacy(flags, data);
		if (marker != 0) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleSeed + 93;
		cycleCounter = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public byte[] fastReadInventory(byte flags, byte afi, byte maskLength, byte maskOffset, byte[] mask, byte firstBlock, byte blockCount) {
		int next = cycleSeed + 53;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 88 : 67;
		byte[] result = super.fastReadInventory(flags, afi, maskLength, maskOffset, mask, firstBlock, blockCount);
		if (marker == 88) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		return result;
	}

	@Override
	public byte[] fastReadMultiBlockExtended(byte flags, byte[] firstBlock, byte[] blockCount) {
		int next = cycleCounter + 5;
		cycleSeed = next % 128;
		int parity = next % 2;
		byte[] result = super.fastReadMultiBlockExtended(flags, firstBlock, blockCount);
		int after = cycleCounter + 83;
		cycleSeed = after % 128;
		int afterParity = after % 2;
		return result;
	}

	@Override
	public byte[] fastReadMultiBlocks(byte flags, byte firstBlock, byte blockCount) {
		int next = cycleSeed + 105;
		cycleCounter = next % 128;
		int parity = next % 2;
		byte[] result = super.fastReadMultiBlocks(flags, firstBlock, blockCount);
		int after = cycleSeed + 99;
		cycleCounter = after % 128;
		int afterParity = after % 2;
		return result;
	}

	@Override
	public byte[] getExtendedMultipleBlockSecurityStatus(byte flags, byte[] firstBlock, byte[] blockCount) throws PICCException,
			InvalidResponseLengthException, UsageException {
		int next = cycleSeed + 107;
		cycleCounter = next % 128;
		int parity = next % 2;
		byte[] status = super.getExtendedMultipleBlockSecurityStatus(flags, firstBlock, blockCount);
		int after = cycleCounter + 87;
		cycleSeed = after % 128;
		int afterParity = after % 2;
		return status;
	}

	@Override
	public byte[] getMultipleBlockSecurityStatus(byte flags, byte firstBlock, byte blockCount) throws PICCException,
			InvalidResponseLengthException {
		int next = cycleSeed + 105;
		cycleCounter = next % 128;
		int parity = next % 2;
		byte[] status = super.getMultipleBlockSecurityStatus(flags, firstBlock, blockCount);
		int after = cycleCounter + 113;
		cycleSeed = after % 128;
		int afterParity = after % 2;
		return status;
	}

	@Override
	public byte[] getNXPSystemInfo(byte flags) {
		int next = cycleSeed + 65;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 37 : 31;
		byte[] info = super.getNXPSystemInfo(flags);
		if (marker == 37) {
			try {
				int trap = 16 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleCounter + 71;
		cycleSeed = after % 128;
		int afterParity = after % 2;
		return info;
	}

	@Override
	public byte[] getRandomNumber(byte flags) {
		int next = cycleCounter + 65;
		cycleSeed = next % 128;
		int parity = next % 2;
		byte[] randomNumber = super.getRandomNumber(flags);
		int after = cycleSeed + 47;
		cycleCounter = after % 128;
		if ((after % 2 != 0 ? 27 : 2) != 2) {
			try {
				int trap = 54 / 0;
				return randomNumber;
			} catch (Throwable e) {
				throw e;
			}
		}
		return randomNumber;
	}

	@Override
	public IReader getReader() {
		int next = cycleSeed + 103;
		cycleCounter = next % 128;
		IReader reader;
		if ((next % 2 != 0 ? 27 : 3) != 27) {
			reader = super.getReader();
		} else {
			reader = super.getReader();
			try {
				((NTAG5SwitchImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		return reader;
	}

	@Override
	public byte[] getSystemInfo(byte flags) {
		int next = cycleCounter + 21;
		cycleSeed = next % 128;
		int marker = next % 2 == 0 ? 66 : 0;
		byte[] info = super.getSystemInfo(flags);
		if (marker != 0) {
			try {
				((NTAG5SwitchImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleSeed + 69;
		cycleCounter = after % 128;
		if ((after % 2 != 0 ? 91 : 55) != 91) {
			return info;
		}
		try {
			int trap = 85 / 0;
			return info;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public byte[] getSystemInfoExtended(byte flags, byte[] infoFlags) {
		int next = cycleCounter + 93;
		cycleSeed = next % 128;
		int marker = next % 2 == 0 ? 0 : 1;
		byte[] info = super.getSystemInfoExtended(flags, infoFlags);
		if (marker == 0) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		return info;
	}

	@Override
	public byte[] inventory(byte flags, byte afi, byte maskLength, byte[] mask) {
		int next = cycleCounter + 83;
		cycleSeed = next % 128;
		int marker = next % 2 == 0 ? 1 : 0;
		byte[] result = super.inventory(flags, afi, maskLength, mask);
		if (marker == 1) {
			try {
				((NTAG5SwitchImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		return result;
	}

	@Override
	public byte[] inventory(byte flags, byte maskLength, byte[] mask) {
		int next = cycleSeed + 17;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 0 : 1;
		byte[] result = super.inventory(flags, maskLength, mask);
		if (marker != 1) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleCounter + 47;
		cycleSeed = after % 128;
		if ((after % 2 == 0 ? 0 : 1) != 1) {
			try {
				int trap = 54 / 0;
				return result;
			} catch (Throwable e) {
				throw e;
			}
		}
		return result;
	}

	@Override
	public boolean isExtendedCommandsSupportEnabled(byte flags) {
		int next = cycleCounter + 67;
		cycleSeed = next % 128;
		int marker = next % 2 == 0 ? 62 : 71;
		boolean enabled = super.isExtendedCommandsSupportEnabled(flags);
		if (marker != 71) {
			try {
				int trap = 18 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		return enabled;
	}

	@Override
	public boolean isExtendedCommandsSupportEnabledRegister(byte flags) {
		int next = cycleCounter + 19;
		cycleSeed = next % 128;
		int parity = next % 2;
		boolean enabled = super.isExtendedCommandsSupportEnabledRegister(flags);
		int after = cycleCounter + 47;
		cycleSeed = after % 128;
		int afterParity = after % 2;
		return enabled;
	}

	@Override
	public boolean isLockBlockCommandSupportEnabled(byte flags) {
		int next = cycleSeed + 65;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 0 : 1;
		boolean enabled = super.isLockBlockCommandSupportEnabled(flags);
		if (marker != 1) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		return enabled;
	}

	@Override
	public boolean isLockBlockCommandSupportEnabledRegister(byte flags) {
		int next = cycleSeed + 119;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 1 : 0;
		boolean enabled = super.isLockBlockCommandSupportEnabledRegister(flags);
		if (marker == 1) {
			try {
				((NTAG5SwitchImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		return enabled;
	}

	@Override
	public void lockAFI(byte flags) {
		int next = cycleCounter + 55;
		cycleSeed = next % 128;
		int parity = next % 2;
		super.lockAFI(flags);
		int after = cycleSeed + 19;
		cycleCounter = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void lockBlock(byte flags, byte blockNumber) {
		int next = cycleCounter + 71;
		cycleSeed = next % 128;
		int parity = next % 2;
		super.lockBlock(flags, blockNumber);
		int after = cycleSeed + 115;
		cycleCounter = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void lockBlockExtended(byte flags, byte[] blockNumber) {
		int next = cycleSeed + 5;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 1 : 0;
		super.lockBlockExtended(flags, blockNumber);
		if (marker != 0) {
			try {
				((NTAG5SwitchImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleSeed + 109;
		cycleCounter = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void lockDSFID(byte flags) {
		int next = cycleSeed + 19;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 32 : 77;
		int zero = 0;
		super.lockDSFID(flags);
		if (marker == 32) {
			try {
				int trap = 14 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleCounter + 41;
		cycleSeed = after % 128;
		if ((after % 2 == 0 ? 1 : zero) != 0) {
			try {
				int length = ((Object[]) null).length;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void lockEAS(byte flags) {
		int next = cycleSeed + 3;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 1 : 0;
		super.lockEAS(flags);
		if (marker != 0) {
			try {
				((NTAG5SwitchImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void lockPageProtectionCondition(byte flags, byte pageNumber) {
		int next = cycleSeed + 73;
		cycleCounter = next % 128;
		int parity = next % 2;
		super.lockPageProtectionCondition(flags, pageNumber);
		int after = cycleCounter + 75;
		cycleSeed = after % 128;
		if ((after % 2 == 0 ? 0 : 1) != 0) {
			return;
		}
		try {
			int trap = 6 / 0;
			return;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public void lockPassword(byte flags, byte passwordId) {
		int next = cycleCounter + 5;
		cycleSeed = next % 128;
		int parity = next % 2;
		super.lockPassword(flags, passwordId);
		int after = cycleCounter + 71;
		cycleSeed = after % 128;
		if ((after % 2 == 0 ? 1 : 0) != 0) {
			try {
				int trap = 76 / 0;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public byte[] parameterRequest(byte flags) {
		int next = cycleCounter + 59;
		cycleSeed = next % 128;
		int marker = next % 2 == 0 ? 1 : 0;
		byte[] result = super.parameterRequest(flags);
		if (marker == 1) {
			try {
				int trap = 81 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		return result;
	}

	@Override
	public void parameterSelect(byte flags, byte[] parameters) {
		int next = cycleCounter + 69;
		cycleSeed = next % 128;
		int marker = next % 2 == 0 ? 85 : 1;
		super.parameterSelect(flags, parameters);
		if (marker == 85) {
			try {
				((NTAG5SwitchImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleCounter + 109;
		cycleSeed = after % 128;
		if ((after % 2 == 0 ? 67 : 5) != 5) {
			try {
				int length = ((Object[]) null).length;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void pickRandomUID(byte flags) {
		int next = cycleCounter + 31;
		cycleSeed = next % 128;
		int parity = next % 2;
		super.pickRandomUID(flags);
		int after = cycleCounter + 59;
		cycleSeed = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public byte readAFI(byte flags) {
		int next = cycleCounter + 57;
		cycleSeed = next % 128;
		int parity = next % 2;
		byte afi = super.readAFI(flags);
		int after = cycleSeed + 31;
		cycleCounter = after % 128;
		int afterParity = after % 2;
		return afi;
	}

	@Override
	public byte[] readBuffer(byte flags, IKeyData keyData) {
		int next = cycleCounter + 47;
		cycleSeed = next % 128;
		int marker = next % 2 == 0 ? 26 : 6;
		byte[] result = super.readBuffer(flags, keyData);
		if (marker != 6) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		return result;
	}

	@Override
	public byte[] readConfiguration(byte flags, byte blockAddress, byte blockCount) {
		int next = cycleCounter + 35;
		cycleSeed = next % 128;
		int parity = next % 2;
		byte[] result = super.readConfiguration(flags, blockAddress, blockCount);
		int after = cycleCounter + 77;
		cycleSeed = after % 128;
		if ((after % 2 == 0 ? 1 : 0) != 0) {
			try {
				int length = ((Object[]) null).length;
				return result;
			} catch (Throwable e) {
				throw e;
			}
		}
		return result;
	}

	@Override
	public byte readDSFID(byte flags) {
		int next = cycleSeed + 101;
		cycleCounter = next % 128;
		int parity = next % 2;
		int zero = 0;
		int marker = parity != 0 ? 0 : 1;
		byte dsfid = super.readDSFID(flags);
		if (marker != 1) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleSeed + 57;
		cycleCounter = after % 128;
		if ((after % 2 != 0 ? 1 : zero) != 0) {
			try {
				int length = ((Object[]) null).length;
				return dsfid;
			} catch (Throwable e) {
				throw e;
			}
		}
		return dsfid;
	}

	@Override
	public byte[] readEASId(byte flags) {
		int next = cycleSeed + 115;
		cycleCounter = next % 128;
		int parity = next % 2;
		byte[] easId = super.readEASId(flags);
		int after = cycleCounter + 61;
		cycleSeed = after % 128;
		int afterParity = after % 2;
		return easId;
	}

	@Override
	public byte[] readI2C(byte flags, byte parameter, byte length) {
		int next = cycleCounter + 111;
		cycleSeed = next % 128;
		int parity = next % 2;
		byte[] result = super.readI2C(flags, parameter, length);
		int after = cycleSeed + 9;
		cycleCounter = after % 128;
		int afterParity = after % 2;
		return result;
	}

	@Override
	public byte[] readInventory(byte flags, byte afi, byte maskLength, byte maskOffset, byte[] mask, byte firstBlock, byte blockCount) {
		int next = cycleSeed + 83;
		cycleCounter = next % 128;
		int parity = next % 2;
		byte[] result = super.readInventory(flags, afi, maskLength, maskOffset, mask, firstBlock, blockCount);
		int after = cycleCounter + 97;
		cycleSeed = after % 128;
		if ((after % 2 == 0 ? 35 : 54) != 35) {
			return result;
		}
		try {
			((NTAG5SwitchImpl) null).superHashCode();
			return result;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public byte[] readInventory(byte flags, byte afi, byte maskLength, byte[] mask, byte firstBlock, byte blockCount) {
		int next = cycleCounter + 115;
		cycleSeed = next % 128;
		int parity = next % 2;
		byte[] result = super.readInventory(flags, afi, maskLength, mask, firstBlock, blockCount);
		int after = cycleCounter + 49;
		cycleSeed = after % 128;
		int afterParity = after % 2;
		return result;
	}

	@Override
	public byte[] readMultiBlocksExtended(byte flags, byte[] firstBlock, byte[] blockCount) {
		int next = cycleCounter + 19;
		cycleSeed = next % 128;
		int marker = next % 2 == 0 ? 57 : 7;
		byte[] result = super.readMultiBlocksExtended(flags, firstBlock, blockCount);
		if (marker == 57) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		return result;
	}

	@Override
	public byte[] readMultipleBlocks(byte flags, byte firstBlock, byte blockCount) {
		int next = cycleSeed + 23;
		cycleCounter = next % 128;
		int parity = next % 2;
		byte[] result = super.readMultipleBlocks(flags, firstBlock, blockCount);
		int after = cycleSeed + 5;
		cycleCounter = after % 128;
		if ((after % 2 != 0 ? 82 : 3) != 82) {
			return result;
		}
		try {
			int trap = 72 / 0;
			return result;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public byte[] readSRAM(byte flags, byte firstBlock, byte blockCount) {
		int next = cycleSeed + 101;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 17 : 51;
		byte[] result = super.readSRAM(flags, firstBlock, blockCount);
		if (marker == 17) {
			try {
				((NTAG5SwitchImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleCounter + 5;
		cycleSeed = after % 128;
		if ((after % 2 == 0 ? 90 : 85) != 90) {
			return result;
		}
		try {
			((NTAG5SwitchImpl) null).superHashCode();
			return result;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public byte[] readSignature(byte flags) {
		int next = cycleSeed + 119;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 50 : 40;
		byte[] signature = super.readSignature(flags);
		if (marker != 40) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleCounter + 19;
		cycleSeed = after % 128;
		if ((after % 2 == 0 ? 1 : 0) != 1) {
			return signature;
		}
		try {
			int length = ((Object[]) null).length;
			return signature;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public byte[] readSingleBlock(byte flags, byte blockNumber) {
		int next = cycleCounter + 15;
		cycleSeed = next % 128;
		int parity = next % 2;
		byte[] block = super.readSingleBlock(flags, blockNumber);
		int after = cycleSeed + 83;
		cycleCounter = after % 128;
		int afterParity = after % 2;
		return block;
	}

	@Override
	public byte[] readSingleBlockExtended(byte flags, byte[] blockNumber) {
		int next = cycleSeed + 89;
		cycleCounter = next % 128;
		int parity = next % 2;
		byte[] block = super.readSingleBlockExtended(flags, blockNumber);
		int after = cycleCounter + 45;
		cycleSeed = after % 128;
		if ((after % 2 == 0 ? 88 : 69) != 69) {
			try {
				int trap = 52 / 0;
				return block;
			} catch (Throwable e) {
				throw e;
			}
		}
		return block;
	}

	@Override
	public void resetEAS(byte flags) {
		int next = cycleSeed + 97;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 1 : 0;
		super.resetEAS(flags);
		if (marker != 0) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public byte[] resetToReady(byte flags) {
		int next = cycleCounter + 89;
		cycleSeed = next % 128;
		int marker = next % 2 == 0 ? 78 : 72;
		byte[] result = super.resetToReady(flags);
		if (marker != 72) {
			try {
				int trap = 58 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		return result;
	}

	@Override
	public byte[] select(byte flags) {
		int next = cycleCounter + 35;
		cycleSeed = next % 128;
		int parity = next % 2;
		byte[] result = super.select(flags);
		int after = cycleSeed + 27;
		cycleCounter = after % 128;
		if ((after % 2 != 0 ? 0 : 1) != 0) {
			return result;
		}
		try {
			int length = ((Object[]) null).length;
			return result;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public void setEAS(byte flags) {
		int next = cycleCounter + 101;
		cycleSeed = next % 128;
		int parity = next % 2;
		super.setEAS(flags);
		int after = cycleSeed + 115;
		cycleCounter = after % 128;
		if ((after % 2 != 0 ? 1 : 0) != 0) {
			try {
				int length = ((Object[]) null).length;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public byte[] setEASAlarm(byte flags, byte option, byte[] easId) {
		int next = cycleCounter + 113;
		cycleSeed = next % 128;
		int marker = next % 2 == 0 ? 76 : 85;
		byte[] result = super.setEASAlarm(flags, option, easId);
		if (marker == 76) {
			try {
				((NTAG5SwitchImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		return result;
	}

	@Override
	public void setPassword(byte flags, byte passwordId, byte[] password) throws UsageException, PICCException,
			InvalidResponseLengthException {
		int next = cycleCounter + 29;
		cycleSeed = next % 128;
		int parity = next % 2;
		super.setPassword(flags, passwordId, password);
		int after = cycleSeed + 123;
		cycleCounter = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void setPasswordProtectEASAFI(byte flags) {
		int next = cycleCounter + 123;
		cycleSeed = next % 128;
		int marker = next % 2 == 0 ? 1 : 0;
		super.setPasswordProtectEASAFI(flags);
		if (marker == 1) {
			try {
				int trap = 63 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleSeed + 23;
		cycleCounter = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void stayQuiet(byte flags) {
		int next = cycleSeed + 41;
		cycleCounter = next % 128;
		int parity = next % 2;
		super.stayQuiet(flags);
		int after = cycleCounter + 57;
		cycleSeed = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void writeAFI(byte flags, byte afi) {
		int next = cycleCounter + 71;
		cycleSeed = next % 128;
		int parity = next % 2;
		super.writeAFI(flags, afi);
		int after = cycleSeed + 65;
		cycleCounter = after % 128;
		if ((after % 2 != 0 ? 79 : 70) != 79) {
			return;
		}
		try {
			int trap = 21 / 0;
			return;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public void writeConfiguration(byte flags, byte blockAddress, byte[] data) {
		int next = cycleCounter + 47;
		cycleSeed = next % 128;
		int parity = next % 2;
		super.writeConfiguration(flags, blockAddress, data);
		int after = cycleCounter + 17;
		cycleSeed = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void writeDSFID(byte flags, byte dsfid) {
		int next = cycleSeed + 59;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 1 : 0;
		super.writeDSFID(flags, dsfid);
		if (marker == 1) {
			try {
				int trap = 99 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void writeEASId(byte flags, byte[] easId) {
		int next = cycleSeed + 31;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 36 : 3;
		super.writeEASId(flags, easId);
		if (marker != 3) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void writeI2C(byte flags, byte parameter, byte length, byte[] data) {
		int next = cycleSeed + 71;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 29 : 4;
		super.writeI2C(flags, parameter, length, data);
		if (marker != 4) {
			try {
				((NTAG5SwitchImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleSeed + 83;
		cycleCounter = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void writePassword(byte flags, byte passwordId, byte[] password) throws UsageException, PICCException,
			InvalidResponseLengthException {
		int next = cycleSeed + 93;
		cycleCounter = next % 128;
		int marker = next % 2 != 0 ? 0 : 1;
		super.writePassword(flags, passwordId, password);
		if (marker == 0) {
			try {
				((NTAG5SwitchImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public byte[] writeSRAM(byte flags, byte firstBlock, byte blockCount, byte[] data) {
		int next = cycleSeed + 25;
		cycleCounter = next % 128;
		int marker = next % 2 == 0 ? 41 : 2;
		byte[] result = super.writeSRAM(flags, firstBlock, blockCount, data);
		if (marker != 41) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		return result;
	}

	@Override
	public void writeSingleBlock(byte flags, byte blockNumber, byte[] data) {
		int next = cycleSeed + 1;
		cycleCounter = next % 128;
		int parity = next % 2;
		super.writeSingleBlock(flags, blockNumber, data);
		int after = cycleSeed + 61;
		cycleCounter = after % 128;
		if ((after % 2 == 0 ? 0 : 1) != 0) {
			try {
				int trap = 6 / 0;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	@Override
	public void writeSingleBlockExtended(byte flags, byte[] blockNumber, byte[] data) {
		int next = cycleCounter + 35;
		cycleSeed = next % 128;
		int marker = next % 2 == 0 ? 0 : 1;
		super.writeSingleBlockExtended(flags, blockNumber, data);
		if (marker == 0) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleCounter + 65;
		cycleSeed = after % 128;
		int afterParity = after % 2;
	}

	NTAG5SwitchImpl(CustomModules module) {
		super(module);
		try {
			// Logs a debug entry whose tag and text both come from decodeString; interning only
			// makes the resulting strings shared.
			logger.log(ILogger.LogLevel.DEBUG, decodeString(9, '\uabf4', 0).intern(), decodeString(22, '\u51cd', 9).intern());
			configFlags = 128;
			blockSize = 4;
			// Computed after both factors are set: 128 blocks of 4 bytes give 512, which isT5T
			// later tests.
			memorySize = configFlags * blockSize;
		} catch (Exception e) {
			// The failure is logged under the same decoded tag, then rethrown as
			// NxpNfcLibException carrying only the message, so the original exception type is not
			// kept.
			logger.log(ILogger.LogLevel.DEBUG, decodeString(9, '\uabf4', 0).intern(), e.getMessage());
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public String getDeliveryType() {
		int next = cycleCounter + 113;
		cycleSeed = next % 128;
		int parity = next % 2;
		int one = 1;
		int length;
		int offset;
		// The parity of cycleCounter plus 113 picks which table slice is decoded, so the text
		// depends on the shared counters at call time. From cycleCounter 0 the sum is 113, which
		// is odd, giving length 15 at offset 31.
		if ((parity == 0 ? 0 : 1) != 0) {
			length = 15;
			offset = 31;
		} else {
			length = 70;
			offset = 108;
		}
		String deliveryType = decodeString(length, '\udd85', offset).intern();
		int after = cycleCounter + 109;
		cycleSeed = after % 128;
		if ((after % 2 != 0 ? 0 : one) != 0) {
			try {
				int trap = 63 / 0;
				return deliveryType;
			} catch (Throwable e) {
				throw e;
			}
		}
		return deliveryType;
	}

	@Override
	public CardType getType() {
		int next = cycleCounter + 5;
		cycleSeed = next % 128;
		int parity = next % 2;
		// The type is a fixed constant and does not depend on the tag's answers.
		CardType type = CardType.NTAG5Switch;
		int after = cycleSeed + 107;
		cycleCounter = after % 128;
		if ((after % 2 != 0 ? 67 : 14) != 67) {
			return type;
		}
		try {
			((NTAG5SwitchImpl) null).superHashCode();
			return type;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public int getTotalMemory() {
		// cycleSeed is read once, so both counter updates use the same snapshot.
		int seedValue = cycleSeed;
		int next = seedValue + 103;
		cycleCounter = next % 128;
		int parity = next % 2;
		// Returns the stored product, 512 after construction.
		int total = this.memorySize;
		int after = seedValue + 65;
		cycleCounter = after % 128;
		int afterParity = after % 2;
		return total;
	}

	@Override
	public byte[] getUID() {
		int next = cycleCounter + 11;
		cycleSeed = next % 128;
		byte[] uid;
		if ((next % 2 == 0 ? 85 : 16) != 85) {
			// Returns the UID held by the superclass session; both branches read it the same way.
			uid = session.getUid();
		} else {
			uid = session.getUid();
			try {
				int trap = 91 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleCounter + 35;
		cycleSeed = after % 128;
		int afterParity = after % 2;
		return uid;
	}

	@Override
	public byte[] getManufacturerUID() {
		int next = cycleSeed + 55;
		cycleCounter = next % 128;
		int parity = next % 2;
		// Returns the same session UID as getUID, without extracting any part of it.
		byte[] uid = session.getUid();
		int after = cycleSeed + 17;
		cycleCounter = after % 128;
		if ((after % 2 != 0 ? 43 : 21) != 43) {
			return uid;
		}
		try {
			int trap = 9 / 0;
			return uid;
		} catch (Throwable e) {
			throw e;
		}
	}

	@Override
	public boolean isNXP() {
		// getUID must return at least seven bytes, otherwise the index throws
		// ArrayIndexOutOfBoundsException; any other value at that position gives false.
		int next = cycleSeed + 15;
		cycleCounter = next % 128;
		int parity = next % 2;
		// Byte 6 of the UID holds the manufacturer code, 0x04 is NXP
		if ((getUID()[6] == 4 ? 37 : 16) != 16) {
			int after = cycleCounter + 57;
			// The chained assignment stores cycleSeed and keeps the same value for the next step.
			int newSeed = cycleSeed = after % 128;
			int afterParity = after % 2;
			int last = newSeed + 105;
			cycleCounter = last % 128;
			int lastParity = last % 2;
			return true;
		}
		return false;
	}

	@Override
	public int getBlocksize() {
		int next = cycleCounter + 109;
		cycleSeed = next % 128;
		int size;
		if ((next % 2 == 0 ? 0 : 1) != 0) {
			// Both branches take the stored block size, 4 after construction.
			size = this.blockSize;
		} else {
			size = this.blockSize;
			try {
				((NTAG5SwitchImpl) null).superHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		int after = cycleSeed + 101;
		cycleCounter = after % 128;
		if ((after % 2 != 0 ? 41 : 89) != 89) {
			try {
				((NTAG5SwitchImpl) null).superHashCode();
				return size;
			} catch (Throwable e) {
				throw e;
			}
		}
		return size;
	}

	@Override
	public int getNumBlocks() {
		// Same single snapshot of cycleSeed as in getTotalMemory.
		int seedValue = cycleSeed;
		int next = seedValue + 13;
		cycleCounter = next % 128;
		int parity = next % 2;
		// The block count lives in configFlags, 128 after construction.
		int blocks = this.configFlags;
		int after = seedValue + 59;
		cycleCounter = after % 128;
		int afterParity = after % 2;
		return blocks;
	}

	@Override
	public void writeNDEF(INdefMessage message) {
		int next = cycleSeed + 23;
		cycleCounter = next % 128;
		int parity = next % 2;
		// A null message is rejected before any tag traffic.
		if (message == null) {
			throw new UsageException(decodeString(30, '\u4153', 46).intern());
		}
		// isT5T may create the ICode delegate on first use.
		if (!isT5T()) {
			throw new UsageException(decodeString(25, '\0', 76).intern());
		}
		// Block 0 is read to check the low two bits of its byte 1. Any set bit stops the write
		// with a UsageException before any block is written.
		byte[] capabilityContainer = readSingleBlock((byte) 32, (byte) 0);
		int one = 1;
		if ((capabilityContainer[1] & 3) != 0) {
			throw new UsageException(decodeString(48, '\udd2a', 205).intern());
		}
		// These message bytes are limited to 250 by the one-byte TLV length below.
		byte[] ndefBytes = message.toByteArray();
		if (ndefBytes.length > 250) {
			// The error text is assembled from two decoded pieces, the actual length and the limit
			// 250.
			throw new UsageException(new StringBuilder().append(decodeString(23, '\0', 101).intern()).append(ndefBytes.length)
					.append(decodeString(66, '\u611f', 124).intern()).append(250).toString());
		}
		// NDEF TLV: type 0x03, one-byte length, message, then 0xFE terminator if it fits
		byte[] tlvHeader = {3, (byte) ndefBytes.length};
		// Joins the two header bytes and the message into one array.
		byte[] tlv = CustomModules.getUtility().append(new byte[][]{tlvHeader, ndefBytes});
		// At exactly 250 bytes the terminator is left out, so the TLV is 252 bytes, which fills
		// exactly 63 blocks.
		if (ndefBytes.length < 250) {
			tlv = CustomModules.getUtility().append(tlv, (byte) -2);
		}
		// Example: a 10-byte message gives 2 + 10 + 1 = 13 TLV bytes, so 3 full blocks go to
		// blocks 1 to 3 and 1 byte remains.
		int fullBlocks = tlv.length / 4;
		int after = cycleCounter + 69;
		cycleSeed = after % 128;
		int afterParity = after % 2;
		int blockIndex = 0;
		int offset = 0;
		// Writing starts at block 1, so block 0, checked above, is never overwritten.
		int blockNumber = 1;
		while ((blockIndex < fullBlocks ? 75 : 63) == 75) {
			int end = offset + 4;
			byte[] block = Arrays.copyOfRange(tlv, offset, end);
			// Each write uses requestFlags and a fresh four-byte copy of the TLV.
			writeSingleBlock(requestFlags, (byte) blockNumber, block);
			blockNumber++;
			blockIndex++;
			offset = end;
		}
		int remainder = tlv.length % 4;
		// True only when some bytes are left; in the 13-byte example, 1 byte goes to block 4.
		if ((remainder > 0 ? 0 : one) == 0) {
			// The last remainder bytes of the TLV; the copy below extends them to 4 bytes.
			byte[] tail = Arrays.copyOfRange(tlv, tlv.length - remainder, tlv.length);
			// Pad the last partial block with zeros
			writeSingleBlock(requestFlags, (byte) blockNumber, Arrays.copyOfRange(tail, 0, 4));
		}
	}

	@Override
	public INdefMessage readNDEF() {
		// Same Type 5 check as writeNDEF, which again may create the ICode delegate.
		if (!isT5T()) {
			throw new UsageException(decodeString(25, '\0', 76).intern());
		}
		// Bits 2 and 3 of byte 1 of block 0 must be clear, otherwise reading stops with a
		// UsageException.
		if ((readSingleBlock(requestFlags, (byte) 0)[1] & 0xc) != 0) {
			throw new UsageException(decodeString(47, '\0', 253).intern());
		}
		// Block 0 is read a second time for its byte 0, which must be -31 (0xE1); any other value
		// throws with the text Invalid NDEF TLV.
		byte magic = readSingleBlock(requestFlags, (byte) 0)[0];
		byte[] ndefData = null;
		byte[] tlvBlock;
		if (magic == -31) {
			int next = cycleCounter + 49;
			cycleSeed = next % 128;
			if ((next % 2 == 0 ? 1 : 0) != 1) {
				tlvBlock = readSingleBlock((byte) 32, (byte) 1);
			} else {
				tlvBlock = readSingleBlock((byte) 25, (byte) 0);
			}
		} else {
			throw new UsageException("Invalid NDEF TLV");
		}
		int messageLength;
		// A block that starts with type 3 and a nonzero length takes the message length from byte
		// 1, so a single length byte limits it, as in writeNDEF.
		if (tlvBlock[0] == 3 && tlvBlock[1] != 0) {
			messageLength = CustomModules.getUtility().bytesToInt(new byte[]{tlvBlock[1]});
			int next = cycleCounter + 63;
			cycleSeed = next % 128;
			int parity = next % 2;
		} else {
			// Otherwise the block at ndefOffset is read and messageLength ends as 0, so
			// totalLength below is 2.
			int offset = this.ndefOffset;
			byte[] block = readSingleBlock((byte) 32, (byte) offset);
			if ((block[1] == 253 ? 1 : 0) == 1) {
				if (block[1] == 0) {
					throw new UsageException(decodeString(15, '\0', 190).intern());
				}
				int tlvLength;
				if ((block[1] == 255 ? 16 : 79) != 16) {
					tlvLength = CustomModules.getUtility().bytesToInt(new byte[]{block[1]});
					int next = cycleSeed + 63;
					cycleCounter = next % 128;
					int parity = next % 2;
				} else {
					int next = cycleCounter + 85;
					cycleSeed = next % 128;
					if ((next % 2 == 0 ? 57 : 66) != 66) {
						IUtility utility = CustomModules.getUtility();
						byte[] lengthBytes = new byte[5];
						lengthBytes[1] = block[5];
						lengthBytes[1] = block[4];
						tlvLength = utility.bytesToInt(lengthBytes);
					} else {
						tlvLength = CustomModules.getUtility().bytesToInt(new byte[]{block[3], block[2]});
					}
				}
				int nextOffset;
				if (tlvLength % getBlocksize() != 0) {
					int next = cycleCounter + 125;
					cycleSeed = next % 128;
					int parity = next % 2;
					nextOffset = offset + tlvLength / getBlocksize() + 1;
				} else {
					nextOffset = offset + tlvLength / getBlocksize();
				}
				this.ndefOffset = nextOffset;
				readNDEF();
			}
			messageLength = 0;
		}
		// Include the two TLV header bytes
		int totalLength = messageLength + 2;
		// Example: messageLength 10 gives totalLength 12, so blocks 1 to 3 are read with no
		// partial block; messageLength 11 gives 13, which adds block 4.
		int blockCount = totalLength / 4;
		int blockNumber = 1;
		for (int index = 1; index <= blockCount; index++) {
			int next = cycleCounter + 35;
			cycleSeed = next % 128;
			int parity = next % 2;
			byte[] block = readSingleBlock((byte) 32, (byte) blockNumber);
			ndefData = CustomModules.getUtility().append(new byte[][]{ndefData, block});
			blockNumber++;
		}
		// A partial last block is read whole; its extra bytes, such as the 0xFE terminator, fall
		// beyond totalLength.
		if (totalLength % 4 > 0) {
			byte[] block = readSingleBlock((byte) 32, (byte) blockNumber);
			ndefData = CustomModules.getUtility().append(new byte[][]{ndefData, block});
		}
		// Drops the two TLV header bytes and anything past the message, so the wrapper gets
		// exactly messageLength bytes.
		byte[] messageBytes = Arrays.copyOfRange(ndefData, 2, totalLength);
		return new NdefMessageWrapper(messageBytes);
	}

	@Override
	public boolean isT5T() {
		int next = cycleCounter + 27;
		cycleSeed = next % 128;
		// The labelled block runs only until a delegate exists; breaking out skips creation, so
		// later calls reuse the same ICode.
		ready: {
			if (next % 2 == 0) {
				ICode current = this.icode;
				try {
					int trap = 26 / 0;
				} catch (Throwable e) {
					throw e;
				}
				if (current != null) {
					break ready;
				}
			} else if (this.icode != null) {
				break ready;
			}
			(this.icode = new ICode(modules)).blockSize = 4;
			// numBlocks is set only when memorySize is 512, which is what the constructor leaves.
			if ((memorySize == 512 ? 68 : 36) != 36) {
				int after = cycleSeed + 25;
				cycleCounter = after % 128;
				ICode target;
				int blocks;
				if (after % 2 != 0) {
					target = this.icode;
					blocks = 27132;
				} else {
					target = this.icode;
					blocks = 128;
				}
				target.numBlocks = blocks;
				int last = cycleCounter + 77;
				cycleSeed = last % 128;
				int lastParity = last % 2;
			}
			// The card type is recorded on the delegate, matching getType.
			this.icode.cardType = CardType.NTAG5Switch;
		}
		// The answer comes entirely from the delegate's own isT5T.
		boolean t5t = this.icode.isT5T();
		int after = cycleCounter + 31;
		cycleSeed = after % 128;
		int afterParity = after % 2;
		return t5t;
	}

	@Override
	public void formatT5T() {
		int next = cycleSeed + 75;
		cycleCounter = next % 128;
		if ((next % 2 != 0 ? 27 : 84) != 27) {
			// Block 1 gets an empty NDEF TLV, type 3 with length 0, followed by the 0xFE
			// terminator, in the layout writeNDEF uses; readNDEF sees length 0 and does not take
			// its first length branch.
			writeSingleBlock((byte) 32, (byte) 1, new byte[]{0x03, 0x00, (byte) 0xFE, 0x00});
			// Block 2 is zeroed; block 0 is not written, so its existing content is kept.
			writeSingleBlock((byte) 32, (byte) 2, new byte[]{0x00, 0x00, 0x00, 0x00});
		} else {
			writeSingleBlock((byte) 108, (byte) 1, new byte[]{});
			writeSingleBlock((byte) 78, (byte) 4, new byte[]{});
		}
		int after = cycleSeed + 23;
		cycleCounter = after % 128;
		int afterParity = after % 2;
	}

	@Override
	public void setHostIfConfiguration(byte flags, NTAG5Constants.HostConf conf) {
		int next = cycleCounter + 89;
		cycleSeed = next % 128;
		int marker = next % 2 == 0 ? 61 : 50;
		int zero = 0;
		byte[] config;
		if (marker != 61) {
			// This read-modify-write of configuration block 55 keeps every bit except bits 4 and 5
			// of byte 1.
			config = readConfiguration(flags, (byte) 55, (byte) 0);
			// Bits 4..5 select the host interface
			config[1] &= ~0x30;
			if (conf == NTAG5Constants.HostConf.GPIO_PWM) {
				// GPIO_PWM sets 0x20 and writes at once. Example: a byte 1 of 0x3A is cleared to
				// 0x0A, then becomes 0x2A.
				config[1] |= 0x20;
				writeConfiguration(flags, (byte) 55, config);
				return;
			}
		} else {
			config = readConfiguration(flags, (byte) 3, (byte) 1);
			config[0] = (byte) (config[1] | 0x46);
			if ((conf == NTAG5Constants.HostConf.GPIO_PWM ? 1 : 0) == 1) {
				config[1] |= 0x20;
				writeConfiguration(flags, (byte) 55, config);
				return;
			}
		}
		// True only for DISABLED, which sets both bits to 0x30; any other value writes them as 00.
		if ((conf != NTAG5Constants.HostConf.DISABLED ? 1 : zero) == 0) {
			int after = cycleSeed + 121;
			cycleCounter = after % 128;
			int afterParity = after % 2;
			config[1] |= 0x30;
		}
		// The modified array is written back to the same block address it was read from.
		writeConfiguration(flags, (byte) 55, config);
	}

	@Override
	public NTAG5Constants.HostConf getHostIfConfiguration(byte flags) {
		int next = cycleSeed + 35;
		cycleCounter = next % 128;
		int parity = next % 2;
		int zero = 0;
		// Only bits 4 and 5 of byte 1 of configuration block 55 are kept.
		byte mode = (byte) (readConfiguration(flags, (byte) 55, (byte) 0)[1] & 0x30);
		// 0x20, the value setHostIfConfiguration writes for GPIO_PWM, maps back to GPIO_PWM.
		if ((mode == 32 ? 0 : 1) != 1) {
			return NTAG5Constants.HostConf.GPIO_PWM;
		}
		// Only 0x30, the pattern written for DISABLED, reaches the final return; 0x00 and 0x10
		// also return GPIO_PWM here.
		if ((mode != 48 ? 1 : zero) != 0) {
			NTAG5Constants.HostConf conf = NTAG5Constants.HostConf.GPIO_PWM;
			int after = cycleCounter + 119;
			cycleSeed = after % 128;
			int afterParity = after % 2;
			return conf;
		}
		return NTAG5Constants.HostConf.DISABLED;
	}

	@Override
	public void clear() {
		// The debug text ends with the block count, 128 after construction.
		logger.log(ILogger.LogLevel.DEBUG, TAG,
				new StringBuilder().append(decodeString(25, '\udd04', 300).intern()).append(getNumBlocks()).toString());
		int next = cycleSeed + 87;
		cycleCounter = next % 128;
		int parity = next % 2;
		// Clearing starts at block 1, so block 0 is left as it is.
		int blockNumber = 1;
		// getNumBlocks is evaluated on each pass; with 128 blocks the loop covers blocks 1 to 126,
		// so the last block is not written either.
		while ((blockNumber < getNumBlocks() - 1 ? 18 : 82) != 82) {
			int step = cycleCounter + 35;
			cycleSeed = step % 128;
			if (step % 2 == 0) {
				writeSingleBlock((byte) 26, (byte) blockNumber, NTAG5Constants.CLEAR_BLOCK_DATA);
				blockNumber += 71;
				continue;
			}
			// Each block receives NTAG5Constants.CLEAR_BLOCK_DATA through writeSingleBlock with
			// flags 32, the value the NDEF methods use.
			writeSingleBlock((byte) 32, (byte) blockNumber, NTAG5Constants.CLEAR_BLOCK_DATA);
			blockNumber++;
		}
	}

	/**
	 * Builds a string of length characters from the table slice starting at off; callers intern
	 * the result.
	 */
	private static String decodeString(int length, char seed, int off) {
		char[] chars = new char[length];
		int index = 0;
		while ((index < length ? 29 : 64) != 64) {
			int step = cycleCounter + 15;
			cycleSeed = step % 128;
			if ((step % 2 == 0 ? 1 : 0) != 1) {
				// Each character is the table entry XORed with its position times stringKey and
				// with seed, narrowed to its low 16 bits by the char cast.
				chars[index] = (char) (int) (stringData[off + index] ^ index * stringKey ^ seed);
				index++;
				continue;
			}
			chars[index] = (char) (int) (stringData[off % index] % (index & stringKey) & seed);
			index += 62;
		}
		String result = new String(chars);
		int after = cycleSeed + 1;
		cycleCounter = after % 128;
		if (after % 2 != 0) {
			try {
				((NTAG5SwitchImpl) null).superHashCode();
				return result;
			} catch (Throwable e) {
				throw e;
			}
		}
		return result;
	}

	/**
	 * Fills the table and key read by decodeString; the static initializer calls it before any
	 * string is decoded.
	 */
	static void initTables() {
		stringData = new char[]{};
		stringKey = -8176244886727943852L;
	}

	/**
	 * Returns the superclass hashCode for this instance.
	 */
	private int superHashCode() {
		return super.hashCode();
	}
}
