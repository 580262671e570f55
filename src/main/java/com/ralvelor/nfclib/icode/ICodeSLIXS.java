/*
 * Adapts a base class of security commands to one tag type: the constructor fixes the card type
 * and a memory layout of 40 blocks of 4 bytes. Nearly every method overrides an inherited command,
 * passes its arguments straight to the superclass and returns that result unchanged, with updates
 * of two static counters before and after the call. The AFI password-protect, destroy and
 * privacy-enable commands are built here instead. Each logs at DEBUG through the injected modules'
 * logger, using strings that decodeString decrypts. The variants that take flags run
 * ApduValidator.validateFlags, and sendCommand then sends a command byte, a flags byte and a
 * payload. The counters and the key table are static, so all instances and threads share them.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.support.cipher.TableBlockCipher;

public class ICodeSLIXS extends ICodeSecurityCommands implements
		IICodeSLIXS {
	// Call counters: stateA stays odd and stateB even, so the branches that
	// throw on their parity are never taken.
	private static int stateA = 1;
	private static int stateB = 0;
	/**
	 * Key table that decodeString uses for every decryption; being static and mutable, it is
	 * cloned per call so each decryption starts from the same 18 values.
	 */
	private static int[] descriptionKeys = new int[] { 1578831819, -1217017084,
			-1234339743, 1955475761, -1430020588, 1891067660, -1046994958,
			-1975614763, 1322265658, -1750375231, -115680157, -1810882297,
			-2061724695, 1992436799, -473082602, 110459919, -263075793,
			691879271 };

	@Override
	public byte[] easAlarm(byte flags, byte option, byte[] data) {
		// stateB is even, so stateB + 11 is odd; reducing modulo 128 keeps the value in 0..127
		// and, because 128 is even, keeps its parity, which is how each such assignment keeps
		// stateA odd. Example: stateB 120 gives 131 % 128 = 3.
		stateA = (stateB + 11) % 128;
		int parity = (stateB + 11) % 2;
		// The superclass does the actual command; its response array is returned as is, whatever
		// the counter steps around it compute.
		byte[] easAlarm = super.easAlarm(flags, option, data);
		stateA = (stateB + 43) % 128;
		int branch = (stateB + 43) % 2 == 0 ? 56 : 67;
		if (branch != 67) {
			branch = 1 / 0;
		}
		return easAlarm;
	}

	@Override
	public byte[] fastInventoryPageRead(byte flags, byte afi, byte maskLength,
			byte firstPage, byte pageCount, byte[] data) {
		// Mirror of the step in easAlarm: stateB is written from stateA, and odd plus odd makes it
		// even. Example: stateA 105 gives 128 % 128 = 0.
		stateB = (stateA + 23) % 128;
		int parity = (stateA + 23) % 2;
		// All six arguments are forwarded in their original order; this class adds no range check
		// on page numbers or mask length.
		byte[] fastInventoryPageRead = super.fastInventoryPageRead(flags, afi,
				maskLength, firstPage, pageCount, data);
		stateA = (stateB + 7) % 128;
		int parity2 = (stateB + 7) % 2;
		return fastInventoryPageRead;
	}

	@Override
	@Deprecated
	public byte[] getMultipleBlockProtectionStatus(int page, int blockSize) {
		stateB = (stateA + 55) % 128;
		int branch = (stateA + 55) % 2 != 0 ? 0 : 1;
		// The two-argument overload forwards only page and blockSize; the three-argument one below
		// also passes a block count.
		byte[] multipleBlockProtectionStatus = super
				.getMultipleBlockProtectionStatus(page, blockSize);
		if (branch != 1) {
			branch = ((Object[]) null).length;
		}
		return multipleBlockProtectionStatus;
	}

	@Override
	public byte[] getMultipleBlockProtectionStatus(int page, int blockSize,
			byte noOfBlock) {
		stateB = (stateA + 45) % 128;
		int parity = (stateA + 45) % 2;
		byte[] multipleBlockProtectionStatus = super
				.getMultipleBlockProtectionStatus(page, blockSize, noOfBlock);
		// Both updates write stateB from a stateA that has not changed in between, so only the
		// second value, (stateA + 65) % 128, remains after the call.
		stateB = (stateA + 65) % 128;
		int parity2 = (stateA + 65) % 2;
		return multipleBlockProtectionStatus;
	}

	@Override
	@Deprecated
	public byte[] getRandomNumber() {
		stateB = (stateA + 125) % 128;
		byte[] randomNumber;
		// Both arms call the same superclass method, so the random number returned does not depend
		// on which arm runs.
		if (((stateA + 125) % 2 != 0 ? 0 : 1) != 0) {
			randomNumber = super.getRandomNumber();
		} else {
			randomNumber = super.getRandomNumber();
			int quotient = 95 / 0;
		}
		return randomNumber;
	}

	@Override
	public byte[] getRandomNumber(byte blockProtectStatus) {
		stateB = (stateA + 55) % 128;
		boolean taken = (stateA + 55) % 2 != 0;
		// The status byte is forwarded untouched; its meaning is left to the superclass.
		byte[] randomNumber = super.getRandomNumber(blockProtectStatus);
		if (taken) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
		// This step reads the stateB just written above. Example: stateA 1 gives stateB 56, then
		// stateA (56 + 67) % 128 = 123.
		stateA = (stateB + 67) % 128;
		if (((stateB + 67) % 2 != 0 ? 0 : 1) != 0) {
			int quotient = 22 / 0;
		}
		return randomNumber;
	}

	@Override
	public byte[] inventoryPageRead(byte flags, byte afi, byte maskLength,
			byte firstPage, byte pageCount, byte[] data) {
		stateB = (stateA + 47) % 128;
		boolean taken = (stateA + 47) % 2 != 0;
		// Same forwarding as fastInventoryPageRead, but through the superclass's plain inventory
		// page read.
		byte[] inventoryPageRead = super.inventoryPageRead(flags, afi,
				maskLength, firstPage, pageCount, data);
		if (taken) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
		return inventoryPageRead;
	}

	@Override
	@Deprecated
	public byte[] lockPageProtectionCondition(byte blockProtectStatus) {
		stateA = (stateB + 67) % 128;
		boolean taken = (stateB + 67) % 2 == 0;
		// Single-byte overload of the page protection lock; the two-byte overload below also names
		// the page to lock.
		byte[] lockPageProtectionCondition = super
				.lockPageProtectionCondition(blockProtectStatus);
		if (taken) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
		stateB = (stateA + 51) % 128;
		int parity = (stateA + 51) % 2;
		return lockPageProtectionCondition;
	}

	@Override
	public byte[] lockPageProtectionCondition(byte pageToLock,
			byte lockPageProtectionCondition) {
		stateA = (stateB + 57) % 128;
		int parity = (stateB + 57) % 2;
		// Returns the superclass's status array directly; the counter steps after it do not change
		// the result.
		byte[] status = super
				.lockPageProtectionCondition(pageToLock,
						lockPageProtectionCondition);
		stateB = (stateA + 103) % 128;
		int parity2 = (stateA + 103) % 2;
		return status;
	}

	@Override
	public void lockPasswordDestroy() {
		stateB = (stateA + 89) % 128;
		int parity = (stateA + 89) % 2;
		boolean skip = parity != 0 ? false : true;
		// If the superclass call throws, the later counter step is not reached, so the counters
		// keep only the value from the first update.
		super.lockPasswordDestroy();
		if (!skip) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
		stateA = (stateB + 17) % 128;
		if (((stateB + 17) % 2 != 0 ? 1 : 0) != 1) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
			return;
		}
	}

	@Override
	public void lockPasswordDestroy(byte blockProtectStatus) {
		stateB = (stateA + 67) % 128;
		boolean taken = (stateA + 67) % 2 != 0;
		// Void overloads like this one return nothing, so callers learn of failure only through
		// exceptions from the superclass.
		super.lockPasswordDestroy(blockProtectStatus);
		if (taken) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
		stateB = (stateA + 93) % 128;
		if (((stateA + 93) % 2 != 0 ? 44 : 5) != 5) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
			return;
		}
	}

	@Override
	public void lockPasswordEASAFI() {
		stateA = (stateB + 55) % 128;
		boolean taken = (stateB + 55) % 2 == 0;
		// Delegates the EAS/AFI password lock; the overload below adds a status byte.
		super.lockPasswordEASAFI();
		if (taken) {
			int quotient = 84 / 0;
		}
		stateA = (stateB + 25) % 128;
		int parity = (stateB + 25) % 2;
	}

	@Override
	public void lockPasswordEASAFI(byte blockProtectStatus) {
		stateA = (stateB + 17) % 128;
		int parity = (stateB + 17) % 2;
		// Only stateA changes in this method, and both writes derive from the same stateB, so the
		// second write replaces the first.
		super.lockPasswordEASAFI(blockProtectStatus);
		stateA = (stateB + 79) % 128;
		int parity2 = (stateB + 79) % 2;
	}

	@Override
	public void lockPasswordPrivacy() {
		stateB = (stateA + 73) % 128;
		int parity = (stateA + 73) % 2;
		// Delegates the privacy password lock; counter steps run before and after, and neither
		// affects the call.
		super.lockPasswordPrivacy();
		stateA = (stateB + 125) % 128;
		int parity2 = (stateB + 125) % 2;
	}

	@Override
	@Deprecated
	public void lockPasswordPrivacy(byte blockProtectStatus) {
		stateB = (stateA + 81) % 128;
		int branch = (stateA + 81) % 2 != 0 ? 8 : 20;
		// The status byte goes to the superclass before any counter checks run.
		super.lockPasswordPrivacy(blockProtectStatus);
		if (branch == 8) {
			branch = 19 / 0;
		}
		stateA = (stateB + 7) % 128;
		if (((stateB + 7) % 2 == 0 ? 0 : 1) != 0) {
			return;
		} else {
			branch = 25 / 0;
		}
	}

	@Override
	@Deprecated
	public void lockPasswordRead() {
		stateB = (stateA + 81) % 128;
		int parity = (stateA + 81) % 2;
		// Delegates the read-password lock with no arguments.
		super.lockPasswordRead();
		stateA = (stateB + 113) % 128;
		if (((stateB + 113) % 2 == 0 ? 0 : 1) != 0) {
			return;
		} else {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
	}

	@Override
	public void lockPasswordRead(byte blockProtectStatus) {
		stateB = (stateA + 41) % 128;
		boolean taken = (stateA + 41) % 2 != 0;
		// The status byte is forwarded unchanged to the superclass read-password lock.
		super.lockPasswordRead(blockProtectStatus);
		if (taken) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
	}

	@Override
	@Deprecated
	public void lockPasswordWrite() {
		stateB = (stateA + 119) % 128;
		boolean taken = (stateA + 119) % 2 != 0;
		// Delegates the write-password lock with no arguments.
		super.lockPasswordWrite();
		if (taken) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
	}

	@Override
	public void lockPasswordWrite(byte blockProtectStatus) {
		stateA = (stateB + 23) % 128;
		boolean taken = (stateB + 23) % 2 == 0;
		// Updates stateA from stateB before the call, so the write overloads move a different
		// counter from the deprecated one.
		super.lockPasswordWrite(blockProtectStatus);
		if (taken) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
	}

	@Override
	@Deprecated
	public byte[] passwordProtectEas() {
		stateB = (stateA + 99) % 128;
		int zero = (stateA + 99) % 2 != 0 ? 4 : 75;
		byte[] passwordProtectEas;
		if (zero != 4) {
			// As in getRandomNumber, both arms make the same superclass call, so the returned
			// array is the same either way.
			passwordProtectEas = super.passwordProtectEas();
		} else {
			passwordProtectEas = super.passwordProtectEas();
			zero = 78 / 0;
		}
		return passwordProtectEas;
	}

	@Override
	public byte[] passwordProtectEas(byte blockProtectStatus) {
		stateB = (stateA + 59) % 128;
		boolean zero = (stateA + 59) % 2 != 0;
		// Forwards the status byte and returns the superclass's array unchanged.
		byte[] passwordProtectEas = super.passwordProtectEas(blockProtectStatus);
		if (zero) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
		stateB = (stateA + 117) % 128;
		int zero2 = (stateA + 117) % 2;
		return passwordProtectEas;
	}

	@Override
	@Deprecated
	public void protectPage(byte pageToLock, byte lockPageProtectionCondition) {
		stateB = (stateA + 23) % 128;
		boolean taken = (stateA + 23) % 2 != 0;
		// Page number and protection condition are forwarded in that order with no checks here.
		super.protectPage(pageToLock, lockPageProtectionCondition);
		if (taken) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
	}

	@Override
	public void protectPage(byte pageAddress, byte noOfBlock,
			byte blockProtectStatus) {
		stateB = (stateA + 61) % 128;
		boolean taken = (stateA + 61) % 2 != 0;
		// Forwards page address, block count and status byte in that order.
		super.protectPage(pageAddress, noOfBlock, blockProtectStatus);
		if (taken) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
		stateA = (stateB + 89) % 128;
		int zero = (stateB + 89) % 2;
	}

	@Override
	public void setPasswordDestroy(byte[] password) {
		stateB = (stateA + 111) % 128;
		boolean taken = (stateA + 111) % 2 != 0;
		// The password array is passed by reference; this class neither copies it nor checks its
		// length.
		super.setPasswordDestroy(password);
		if (taken) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
	}

	@Override
	public void setPasswordDestroy(byte[] password, byte blockProtectStatus) {
		stateA = (stateB + 47) % 128;
		int parity = (stateB + 47) % 2;
		// Forwards password and status byte; afterwards stateA is rewritten from the same stateB
		// as before the call.
		super.setPasswordDestroy(password, blockProtectStatus);
		stateA = (stateB + 107) % 128;
		if (((stateB + 107) % 2 == 0 ? 0 : 1) != 0) {
			return;
		} else {
			parity = 0 / 0;
		}
	}

	@Override
	public void setPasswordEASAFI(byte[] easAfiPassword) {
		stateB = (stateA + 79) % 128;
		int parity = (stateA + 79) % 2;
		// The EAS/AFI password array goes to the superclass unchanged.
		super.setPasswordEASAFI(easAfiPassword);
		stateB = (stateA + 33) % 128;
		if (((stateA + 33) % 2 != 0 ? 6 : 12) != 6) {
			return;
		} else {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
	}

	@Override
	public void setPasswordEASAFI(byte[] easAfiPassword, byte blockProtectStatus) {
		stateB = (stateA + 125) % 128;
		boolean zero = (stateA + 125) % 2 != 0;
		// Forwards the password and status byte to the superclass as given.
		super.setPasswordEASAFI(easAfiPassword, blockProtectStatus);
		if (zero) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
	}

	@Override
	public void setPasswordPrivacy(byte[] privacyPassword) {
		stateA = (stateB + 71) % 128;
		int zero = (stateB + 71) % 2 == 0 ? 37 : 43;
		// The privacy password is forwarded by reference without a length check.
		super.setPasswordPrivacy(privacyPassword);
		if (zero != 43) {
			zero = 64 / 0;
		}
		stateB = (stateA + 67) % 128;
		zero = (stateA + 67) % 2 == 0 ? 1 : 0;
		if (zero != 1) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
	}

	@Override
	public void setPasswordPrivacy(byte[] privacyPassword,
			byte blockProtectStatus) {
		stateA = (stateB + 5) % 128;
		int zero = (stateB + 5) % 2;
		// Forwards password and status byte; both counter writes here target stateA.
		super.setPasswordPrivacy(privacyPassword, blockProtectStatus);
		stateA = (stateB + 15) % 128;
		if (((stateB + 15) % 2 == 0 ? 0 : 1) != 1) {
			zero = 79 / 0;
			return;
		}
	}

	@Override
	@Deprecated
	public void setPasswordRead(byte[] readPassword) {
		stateB = (stateA + 69) % 128;
		int zero = (stateA + 69) % 2;
		// Delegates the read-password set with no status byte.
		super.setPasswordRead(readPassword);
		stateB = (stateA + 115) % 128;
		if (((stateA + 115) % 2 != 0 ? 0 : 1) != 0) {
			return;
		} else {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
	}

	@Override
	public void setPasswordRead(byte[] readPassword, byte blockProtectStatus) {
		stateA = (stateB + 9) % 128;
		boolean zero = (stateB + 9) % 2 == 0;
		// Forwards the read password and status byte as given.
		super.setPasswordRead(readPassword, blockProtectStatus);
		if (zero) {
			int quotient = 30 / 0;
		}
	}

	@Override
	@Deprecated
	public void setPasswordWrite(byte[] writePassword) {
		stateB = (stateA + 59) % 128;
		int zero = (stateA + 59) % 2;
		// Delegates the write-password set; stateB is written twice from the same stateA, so the
		// second value remains.
		super.setPasswordWrite(writePassword);
		stateB = (stateA + 57) % 128;
		int zero2 = (stateA + 57) % 2;
	}

	@Override
	public void setPasswordWrite(byte[] writePassword, byte blockProtectStatus) {
		stateA = (stateB + 73) % 128;
		int zero = (stateB + 73) % 2;
		// Forwards the write password and status byte to the superclass.
		super.setPasswordWrite(writePassword, blockProtectStatus);
		stateB = (stateA + 123) % 128;
		if (((stateA + 123) % 2 != 0 ? 34 : 95) != 95) {
			zero = 11 / 0;
			return;
		}
	}

	@Override
	@Deprecated
	public void sixtyFourBitPasswordProtection() {
		stateB = (stateA + 43) % 128;
		boolean taken = (stateA + 43) % 2 != 0;
		// Delegates 64-bit password protection with no arguments.
		super.sixtyFourBitPasswordProtection();
		if (taken) {
			int quotient = 64 / 0;
		}
		stateA = (stateB + 55) % 128;
		if (((stateB + 55) % 2 == 0 ? 5 : 30) != 5) {
			return;
		} else {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
	}

	@Override
	public void sixtyFourBitPasswordProtection(byte blockProtectStatus) {
		stateB = (stateA + 69) % 128;
		int parity = (stateA + 69) % 2;
		// Forwards the status byte to the superclass's 64-bit password protection.
		super.sixtyFourBitPasswordProtection(blockProtectStatus);
		stateA = (stateB + 45) % 128;
		int parity2 = (stateB + 45) % 2;
	}

	@Override
	@Deprecated
	public byte[] writeEASId(byte[] easIdentifier) {
		stateA = (stateB + 55) % 128;
		int zero = (stateB + 55) % 2;
		// The EAS identifier array goes to the superclass, and its response is the return value on
		// either path below.
		byte[] writeEASId = super.writeEASId(easIdentifier);
		stateA = (stateB + 57) % 128;
		if (((stateB + 57) % 2 == 0 ? 1 : 0) != 1) {
			return writeEASId;
		} else {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
		return writeEASId;
	}

	@Override
	public byte[] writeEASId(byte[] easIdentifier, byte blockProtectStatus) {
		stateB = (stateA + 107) % 128;
		boolean zero = (stateA + 107) % 2 != 0;
		// Forwards the identifier and status byte and returns the superclass's response.
		byte[] writeEASId = super.writeEASId(easIdentifier, blockProtectStatus);
		if (zero) {
			int quotient = 26 / 0;
		}
		return writeEASId;
	}

	@Override
	public void writePasswordDestroy(byte[] passwordDestroy) {
		stateA = (stateB + 5) % 128;
		boolean zero = (stateB + 5) % 2 == 0;
		// The destroy password array is forwarded unchanged.
		super.writePasswordDestroy(passwordDestroy);
		if (zero) {
			int quotient = 36 / 0;
		}
	}

	@Override
	public void writePasswordDestroy(byte[] passwordDestroy,
			byte blockProtectStatus) {
		stateA = (stateB + 89) % 128;
		int zero = (stateB + 89) % 2;
		// Forwards the destroy password and status byte.
		super.writePasswordDestroy(passwordDestroy, blockProtectStatus);
		stateB = (stateA + 57) % 128;
		if (((stateA + 57) % 2 != 0 ? 0 : 1) != 1) {
			zero = 61 / 0;
			return;
		}
	}

	@Override
	public void writePasswordEASAFI(byte[] passwordEASAFI) {
		stateB = (stateA + 121) % 128;
		int zero = (stateA + 121) % 2;
		// The EAS/AFI password array is forwarded by reference.
		super.writePasswordEASAFI(passwordEASAFI);
		stateB = (stateA + 101) % 128;
		int zero2 = (stateA + 101) % 2;
	}

	@Override
	public void writePasswordEASAFI(byte[] passwordEASAFI,
			byte blockProtectStatus) {
		stateB = (stateA + 85) % 128;
		int zero = (stateA + 85) % 2;
		// Forwards the EAS/AFI password and status byte.
		super.writePasswordEASAFI(passwordEASAFI, blockProtectStatus);
		stateA = (stateB + 91) % 128;
		int zero2 = (stateB + 91) % 2;
	}

	@Override
	public void writePasswordPrivacy(byte[] passwordPrivacy) {
		stateA = (stateB + 41) % 128;
		boolean zero = (stateB + 41) % 2 == 0;
		// The privacy password array is forwarded by reference.
		super.writePasswordPrivacy(passwordPrivacy);
		if (zero) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
		stateA = (stateB + 33) % 128;
		if (((stateB + 33) % 2 == 0 ? 1 : 0) != 0) {
			int quotient = 30 / 0;
			return;
		}
	}

	@Override
	public void writePasswordPrivacy(byte[] passwordPrivacy,
			byte blockProtectStatus) {
		stateB = (stateA + 57) % 128;
		int zero = (stateA + 57) % 2;
		// Forwards the privacy password and status byte.
		super.writePasswordPrivacy(passwordPrivacy, blockProtectStatus);
		stateB = (stateA + 33) % 128;
		if (((stateA + 33) % 2 != 0 ? 1 : 0) != 1) {
			return;
		}
		zero = 34 / 0;
	}

	@Override
	@Deprecated
	public void writePasswordRead(byte[] passwordRead) {
		stateA = (stateB + 79) % 128;
		int zero = (stateB + 79) % 2 == 0 ? 17 : 7;
		// The read password array is forwarded by reference.
		super.writePasswordRead(passwordRead);
		if (zero == 17) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
	}

	@Override
	public void writePasswordRead(byte[] passwordRead, byte blockProtectStatus) {
		stateA = (stateB + 73) % 128;
		int zero = (stateB + 73) % 2;
		// Forwards the read password and status byte.
		super.writePasswordRead(passwordRead, blockProtectStatus);
		stateA = (stateB + 111) % 128;
		int zero2 = (stateB + 111) % 2;
	}

	@Override
	@Deprecated
	public void writePasswordWrite(byte[] passwordWrite) {
		stateB = (stateA + 55) % 128;
		int zero = (stateA + 55) % 2;
		// The write password array is forwarded by reference.
		super.writePasswordWrite(passwordWrite);
		stateB = (stateA + 35) % 128;
		int zero2 = (stateA + 35) % 2;
	}

	@Override
	public void writePasswordWrite(byte[] passwordWrite,
			byte blockProtectStatus) {
		stateA = (stateB + 117) % 128;
		int zero = (stateB + 117) % 2;
		// Forwards the write password and status byte.
		super.writePasswordWrite(passwordWrite, blockProtectStatus);
		stateA = (stateB + 111) % 128;
		if (((stateB + 111) % 2 == 0 ? 80 : 30) != 30) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
			return;
		}
	}

	ICodeSLIXS(CustomModules customModules) {
		// The superclass must be constructed first, so the fields below are assigned after it
		// returns; they are what the instance holds once construction completes.
		super(customModules);
		cardType = CardType.ICodeSLIXS;
		blockSize = 4;
		// With blockSize 4, this gives 40 × 4 = 160 bytes of addressable block memory.
		numBlocks = 40;
	}

	@Override
	@Deprecated
	public byte[] passwordProtectAFI() {
		stateB = (stateA + 117) % 128;
		int parity = (stateA + 117) % 2;
		// Every log call here decodes the same six ints with length 10 for its first string, so
		// all six commands log under one tag; intern() returns the pooled instance for equal text.
		this.modules.getLogger().log(ILogger.LogLevel.DEBUG,
				decodeString(new int[] { -1066255073, 2000794919, 1657638303,
						2030872823, -1241147905, 1387394524 }, 10).intern(),
				decodeString(new int[] { -553432659, -1889588214, 313468335,
						-221977409, -1009058194, 1453823441, 838535251,
						1110770911, -1815999718, 126740294 }, 18).intern());
		// (byte) -90 is 0xA6. The second argument is where the flags overload puts its caller's
		// flags, so 0x60 serves as the fixed default here, and it is not passed to validateFlags.
		// The payload is empty.
		byte[] response = this.sendCommand((byte) -90, (byte) 96,
				new byte[0]);
		stateB = (stateA + 21) % 128;
		parity = (stateA + 21) % 2;
		return response;
	}

	@Override
	public byte[] passwordProtectAFI(byte flags) {
		// The message is built by string concatenation, so flags prints as a signed decimal: a
		// flags byte of 0x80 appears as -128.
		this.modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString(new int[] { -1066255073, 2000794919, 1657638303,
						2030872823, -1241147905, 1387394524 }, 10).intern(),
				decodeString(new int[] { -553432659, -1889588214, 313468335,
						-221977409, -1009058194, 1453823441, 838535251,
						1110770911, -978275830, 1830896428, -1333203801,
						412517227, 1269129582, 1893193388, -873021114,
						-499237363 }, 29).intern()
						+ flags);
		// Validation runs after the log call, so the log line is written before validateFlags sees
		// the value.
		ApduValidator.validateFlags(flags);
		// Same command byte as the deprecated overload, with the caller's validated flags in place
		// of the default.
		byte[] response = this.sendCommand((byte) -90, flags, new byte[0]);
		stateB = (stateA + 99) % 128;
		int parity = (stateA + 99) % 2;
		return response;
	}

	@Override
	@Deprecated
	public byte[] destroy(byte[] password) {
		this.modules.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString(new int[] { -1066255073, 2000794919,
								1657638303, 2030872823, -1241147905,
								1387394524 }, 10).intern(),
						decodeString(new int[] { -1403904205, -1433358230,
								-1286948536, -1946237241, -873021114,
								-499237363 }, 9).intern());
		// (byte) -71 is 0xB9; 32 (0x20) is the fixed flags value, and the password array is the
		// payload as given.
		byte[] response = this
				.sendCommand((byte) -71, (byte) 32, password);
		stateB = (stateA + 49) % 128;
		int parity = (stateA + 49) % 2;
		return response;
	}

	@Override
	public byte[] destroy(byte[] password, byte flags) {
		this.modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString(new int[] { -1066255073, 2000794919, 1657638303,
						2030872823, -1241147905, 1387394524 }, 10).intern(),
				decodeString(new int[] { -1403904205, -1433358230, -1286948536,
						-1946237241, -873021114, -499237363 }, 9).intern()
						+ decodeString(new int[] { -1333203801, 412517227,
								1269129582, 1893193388, -873021114, -499237363 },
								9).intern() + flags);
		ApduValidator.validateFlags(flags);
		// Sends the destroy command byte with the caller's flags and the password as payload.
		byte[] response = this.sendCommand((byte) -71, flags, password);
		stateB = (stateA + 9) % 128;
		boolean even = (stateA + 9) % 2 == 0;
		if (!even) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
		return response;
	}

	@Override
	@Deprecated
	public byte[] enablePrivacy(byte[] password) {
		this.modules.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString(new int[] { -1066255073, 2000794919,
								1657638303, 2030872823, -1241147905,
								1387394524 }, 10).intern(),
						decodeString(new int[] { -1775168707, 1201206304,
								1982080829, 2095553635, 1059747182, -1798019811,
								1945987987, -2084080576 }, 15).intern());
		// (byte) -70 is 0xBA, again with 0x20 as the fixed flags value and the password as
		// payload.
		byte[] response = this
				.sendCommand((byte) -70, (byte) 32, password);
		stateB = (stateA + 13) % 128;
		boolean taken = (stateA + 13) % 2 != 0;
		if (taken) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
		return response;
	}

	@Override
	public byte[] enablePrivacy(byte[] password, byte flags) {
		this.modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString(new int[] { -1066255073, 2000794919, 1657638303,
						2030872823, -1241147905, 1387394524 }, 10).intern(),
				decodeString(new int[] { -1775168707, 1201206304, 1982080829,
						2095553635, 1059747182, -1798019811, 1945987987,
						-2084080576 }, 15).intern()
						+ decodeString(new int[] { -1333203801, 412517227,
								1269129582, 1893193388, -873021114, -499237363 },
								9).intern() + flags);
		ApduValidator.validateFlags(flags);
		// Flag-taking privacy command: the command byte matches the deprecated overload, with the
		// caller's validated flags.
		byte[] response = this.sendCommand((byte) -70, flags, password);
		stateB = (stateA + 65) % 128;
		boolean taken = (stateA + 65) % 2 != 0;
		if (taken) {
			Object obj = null;
			if (obj == null) {
				obj.hashCode();
			}
		}
		return response;
	}

	// Decrypts a string packed two chars per int, using a copy of the key table.
	private static String decodeString(int[] encoded, int length) {
		// chars is a four-slot work buffer reused on every pass; result holds two chars per
		// encoded int.
		char[] chars = new char[4];
		// Shifting left by one doubles the count: 6 ints give a 12-char buffer.
		char[] result = new char[encoded.length << 1];
		int i = 0;
		// The clone gives transform its own array, so each decryption starts from the same table
		// even if transform writes to the keys it gets.
		int[] keys = descriptionKeys.clone();
		// Ints are consumed in pairs; an odd-length array makes encoded[j] throw
		// ArrayIndexOutOfBoundsException on the last pass.
		while (i < encoded.length) {
			stateB = (stateA + 121) % 128;
			int dummy2 = (stateA + 121) % 2;
			// '\20' is the octal char literal for 16, so this takes the high 16 bits, and the next
			// line keeps the low 16. Example: 0x12345678 yields 0x1234 then 0x5678.
			chars[0] = (char) (encoded[i] >> '\20');
			chars[1] = (char) encoded[i];
			int j = i + 1;
			chars[2] = (char) (encoded[j] >> '\20');
			chars[3] = (char) encoded[j];
			// transform works on the four chars in place; the copies into result below read the
			// buffer after it returns.
			TableBlockCipher.transform(chars, keys, false);
			// The pair starting at int i fills result[2i..2i+3]; for i = 2 that is indexes 4 to 7.
			int k = i << 1;
			result[k] = chars[0];
			result[k + 1] = chars[1];
			result[k + 2] = chars[2];
			result[k + 3] = chars[3];
			i += 2;
			stateB = (stateA + 57) % 128;
			int dummy = (stateA + 57) % 2;
		}
		// length drops trailing chars of the last block: 6 ints with length 10 keep 10 of 12
		// chars. A length above the buffer size throws IndexOutOfBoundsException.
		return new String(result, 0, length);
	}
}
