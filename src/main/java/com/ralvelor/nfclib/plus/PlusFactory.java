/*
 * Creates the handler objects for Plus cards at security levels 0 and 3, in plain, EV1 and EV2
 * variants, and probes a connected card to tell which variant and level it is. getInstance returns
 * one lazily built shared factory once LicenseManager reports a valid license. Every getter
 * returns null for null CustomModules and throws NxpNfcLibException when Plus use is not allowed;
 * otherwise it wraps the modules in a new implementation. Detection either sends an APDU through
 * the CustomModules transceiver or reads version bytes through a PlusEV1SL3Card2. The static
 * counter and state fields are shared by all methods and rewritten on most calls.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;
import com.strings.cipher.StringCipher;

import java.util.Arrays;

public class PlusFactory {

	/**
	 * Key for decodeString, set by initDecodeKey in the static initializer; each decodeString call
	 * hands the cipher a clone, so decryption leaves this array as it is.
	 */
	private static int[] decodeKey;
	// Counters driving the parity checks spread through this class.
	private static int counter = 1;
	/**
	 * Built by the first getInstance call that passes the license check, then returned by every
	 * later call.
	 */
	private static PlusFactory instance;
	private static int state;

	static {
		// Runs first in class initialization so decodeKey exists before any method can decode a
		// string.
		initDecodeKey();
		instance = null;
		int i = counter + 29;
		state = i % 128;
		if (i % 2 != 0) {
			int j = 71 / 0;
		}
	}

	/**
	 * The license is checked on every call, before the cached instance is read, so an invalid
	 * license throws NxpNfcLibException even after the factory exists.
	 */
	public static PlusFactory getInstance() {
		if (!LicenseManager.isLicenseValid()) {
			throw new NxpNfcLibException(decodeString(new int[]{}, 71).intern());
		}
		PlusFactory current = PlusFactory.instance;
		if (current == null) {
			PlusFactory factory = new PlusFactory();
			PlusFactory.instance = factory;
			int i = counter + 3;
			state = i % 128;
			if (i % 2 != 0) {
				int j = 84 / 0;
			}
			return factory;
		}
		int i = state + 95;
		counter = i % 128;
		return current;
	}
 
	/**
	 * On top of the Plus permission, SL3 objects need LicenseManager.isAdvanced; a license that
	 * allows Plus but is not advanced yields null, not an exception, so callers must null-check
	 * even with non-null modules.
	 */
	public IPlusSL3 getPlusSL3(CustomModules customModules) {
		int i = counter + 81;
		state = i % 128;
		if (i % 2 != 0) {
			((PlusFactory) null).superHashCode();
		}
		// Null modules are rejected before the license is consulted, so null input gives null and
		// never a license exception.
		if (customModules == null) {
			return null;
		}

		if (!LicenseManager.isPlusAllowed()) {
			throw new NxpNfcLibException(decodeString(new int[]{}, 27).intern());
		}
		if (LicenseManager.isAdvanced()) {
			return new PlusSL3Impl(customModules);
		}
		int j = state + 95;
		counter = j % 128;
		return null;
	}

	public IPlusSL0 getPlusSL0(CustomModules customModules) {
		int i = state + 19;
		counter = i % 128;
		if (i % 2 == 0) {
			((PlusFactory) null).superHashCode();
		}
		if (customModules != null) {
			if (!LicenseManager.isPlusAllowed()) {
				throw new NxpNfcLibException(decodeString(new int[]{}, 50).intern());
			}
			return new PlusSL0Impl(customModules);
		}
		int j1 = state + 109;
		counter = j1 % 128;
		if (j1 % 2 == 0) {
			((PlusFactory) null).superHashCode();
		}
		return null;
	}

	public IPlusEV1SL3 getPlusEV1SL3(CustomModules customModules) {
		int current = counter;
		int i = current + 119;
		state = i % 128;
		if (i % 2 != 0) {
			int length = ((Object[]) null).length;
		}
		if (customModules == null) {
			current++;
			state = current % 128;
			return null;
		}
		if (!LicenseManager.isPlusAllowed()) {
			throw new NxpNfcLibException(decodeString(new int[]{}, 50).intern());
		}
		// Uses the same class that isCardPlusEV1 and getVersion create to read the card version.
		return new PlusEV1SL3Card2(customModules);
	}

	public IPlusEV1SL0 getPlusEV1SL0(CustomModules customModules) {
		int i = counter + 45;
		state = i % 128;
		if (i % 2 != 0) {
			int t = 58 / 0;
		}
		if (customModules == null) {
			return null;
		}
		if (!LicenseManager.isPlusAllowed()) {
			throw new NxpNfcLibException(decodeString(new int[]{}, 50).intern());
		}
		PlusEV1SL0Impl ev1 = new PlusEV1SL0Impl(customModules);
		int j1 = state + 39;
		counter = j1 % 128;
		if (j1 % 2 == 0) {
			int w = 10 / 0;
		}
		return ev1;
	}

	public IPlusEV2SL0 getPlusEV2SL0(CustomModules customModules) {
		int j = state + 7;
		counter = j % 128;
		if (customModules == null) {
			return null;
		}
		
		if (!LicenseManager.isPlusAllowed()) {
			throw new NxpNfcLibException(decodeString(new int[]{}, 50).intern());
		}
		PlusEV2SL0Impl ev2 = new PlusEV2SL0Impl(customModules);
		int i = state + 33;
		counter = i % 128;
		return ev2;
	}


	public IPlusEV2SL3 getPlusEV2SL3(CustomModules customModules) {
		int j = counter + 31;
		int next = j % 128;
		state = next;
		if (j % 2 != 0) {
			int length = ((Object[]) null).length;
		}
		if (customModules == null) {
			next += 3;
			counter = next % 128;
			if (next % 2 == 0) {
				int p = 61 / 0;
			}
			return null;
		}
		
		if (!LicenseManager.isPlusAllowed()) {
			throw new NxpNfcLibException(decodeString(new int[]{}, 50).intern());
		}
		return new PlusEV2SL3Card(customModules);
	}
	
	/**
	 * Sends the one-byte command 0xAA; a reply equal to the single byte 0x0B marks SL3 (see
	 * isCardPlusSL3), so that reply gives false here.
	 */
	public boolean isCardPlusSL0(CustomModules customModules) {
		int i = state + 97;
		counter = i % 128;
		try {
			byte[] VersionApdu = { (byte) 0xAA };
			byte[] version1 = customModules.getTransceive().apduExchange(VersionApdu);
			if (i % 2 != 0) {
				if (version1.length != 1) {
					return false;
				}
			} else if (version1.length != 0) {
				return false;
			}
			int j = counter + 79;
			state = j % 128;
			if (Arrays.equals(version1, new byte[] { (byte) 0x0B })) {
				return false;
			}
			int k = counter + 7;
			state = k % 128;
			return true;
		} catch (IllegalArgumentException ex2) {
			// An IllegalArgumentException whose message contains the decoded marker becomes
			// NotSupportedException; any other one is swallowed and the method returns false.
			if (ex2.getMessage().contains(decodeString(new int[]{}, 34).intern())) {
				throw new NotSupportedException(decodeString(new int[]{}, 134).intern());
			}
		}
		int j1 = state + 15;
		counter = j1 % 128;
		return false;
	}

	/**
	 * True only when the reply to 0xAA is exactly the one byte 0x0B: a reply of {0x0B} gives true,
	 * while {0x0B, 0x00} fails the length test and gives false.
	 */
	public boolean isCardPlusSL3(CustomModules customModules) {
		try {
			byte[] VersionApdu = { (byte) 0xAA };
			byte[] version1 = customModules.getTransceive().apduExchange(VersionApdu);
			if (version1.length == 1) {
				int i = state + 77;
				counter = i % 128;
				if (Arrays.equals(version1, new byte[] { (byte) 0x0B })) {
					int j = state + 113;
					counter = j % 128;
					return true;
				}
			}
			int k = state + 115;
			counter = k % 128;
			if (k % 2 == 0) {
				((PlusFactory) null).superHashCode();
			}
			return false;
		} catch (IllegalArgumentException ex2) {
			if (ex2.getMessage().contains(decodeString(new int[]{}, 34).intern())) {
				throw new NotSupportedException(decodeString(new int[]{}, 134).intern());
			}
		}
		return false;
	}

	/**
	 * isCardPlusEV1 runs first, so a card that fails the version check never receives the 0xAA
	 * exchange; both checks must pass for true.
	 */
	public boolean isCardPlusEV1SL0(CustomModules customModules) {

		if (isCardPlusEV1(customModules)) {
			int i = state + 109;
			counter = i % 128;
			boolean even = i % 2 == 0;
			boolean cardPlusSL0 = isCardPlusSL0(customModules);
			if (even) {
				((PlusFactory) null).superHashCode();
			}
			if (cardPlusSL0) {
				int j1 = counter + 113;
				state = j1 % 128;
				if (j1 % 2 != 0) {
					int u = 54 / 0;
				}
				return true;
			}
		}
		int j = counter + 77;
		state = j % 128;
		if (j % 2 != 0) {
			int g = 45 / 0;
		}
		return false;
	}

	/**
	 * Same pairing as isCardPlusEV1SL0, but with the SL3 probe after the EV1 version check.
	 */
	public boolean isCardPlusEV1SL3(CustomModules customModules) {

		if (isCardPlusEV1(customModules)) {
			int i = counter + 15;
			state = i % 128;
			if (isCardPlusSL3(customModules)) {
				int current = counter;
				state = (current + 39) % 128;
				state = (current + 67) % 128;
				return true;
			}
		}
		int j = counter + 103;
		state = j % 128;
		return false;
	}

	/**
	 * Reads the version through a fresh PlusEV1SL3Card2 and accepts only a 28-byte reply whose
	 * second byte is 0x02 and fourth byte is 0x11; a null or other-length reply gives false.
	 */
	public boolean isCardPlusEV1(CustomModules customModules) {
		PlusEV1SL3Card2 plusEV1Card = new PlusEV1SL3Card2(
				customModules);
		try 
		{
			byte[] version = plusEV1Card.getVersion(); 
			if (version != null) 
			{
				int i = state;
				counter = (i + 117) % 128;
				if (version.length == 28) 
				{
					int j = i + 115;
					counter = j % 128;
					// Depending on parity either the vendor byte or the type byte is tested first.
					boolean mismatch = j % 2 == 0 ? version[1] != 0x02 : version[0] != 0x04;
					if (!mismatch && version[1] == 0x02) {
						counter = (i + 89) % 128;
						if (version[3] == 0x11) {
							return true;
						}
					}
				}
			}
		} 
		catch (NxpNfcLibException e) {
			// A failed version read is logged at DEBUG and treated as not EV1 instead of being
			// passed on.
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(new int[]{}, 11).intern(), decodeString(new int[]{}, 22).intern());
			return false;
		}catch (IllegalArgumentException ex2){
			if (ex2.getMessage().contains(decodeString(new int[]{}, 34).intern())) {
				throw new NotSupportedException(decodeString(new int[]{}, 134).intern());
			}
			return false;
		}
		int k = counter + 93;
		state = k % 128;
		return false;
	}

	/**
	 * Returns the raw version bytes unchecked; exceptions from the read are not caught here,
	 * unlike in isCardPlusEV1.
	 */
	public byte[] getVersion(CustomModules customModules){

		PlusEV1SL3Card2 plusEV1Card = new PlusEV1SL3Card2(customModules);
		byte[] version = plusEV1Card.getVersion();
		
		int i = counter + 27;
		state = i % 128;
		if (i % 2 != 0) {
			int length = ((Object[]) null).length;
		}
		return version;
	}
	

	/**
	 * Checks version bytes the caller already holds, so no card exchange happens; null gives
	 * false, and a match needs exactly 28 bytes starting 0x04, 0x02.
	 */
	public boolean isCardPlusEV1(byte[] version) {
		int current = counter;
		int i = current + 99;
		state = i % 128;
		if (i % 2 != 0) {
			int r = 54 / 0;
		}
		if (version == null) {
			return false;
		}
		 
		if (version.length == 28 && version[0] == 0x04
				&& version[1] == 0x02 ) {
			current += 73;
			int next = current % 128;
			state = next;
			if (current % 2 != 0 ? version[5] == 0x26 : version[3] == 0x11) {
				next += 111;
				counter = next % 128;
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Besides the length and second-byte tests, a match needs first byte 0x04, third byte 0x01 or
	 * 0x02 and fourth byte 0x22; for example {0x04, x, 0x02, 0x22} passes those three tests, while
	 * a third byte of 0x03 fails.
	 */
	public boolean isCardPlusEV2(byte[] version) {
		if (version != null) {
			int i = state;
			int j = i + 117;
			counter = j % 128;
			if ((j % 2 == 0 ? version.length >= 2 : version.length >= 4) && version[0] == 0x04) {
				i += 105;
				int next = i % 128;
				counter = next;
				if ((i % 2 == 0 ? version[1] == 0x05 : version[1] == 0x02)
						&& (version[2] == 0x01 || version[2] == 0x02) && version[3] == 0x22) {
					state = (next + 91) % 128;
					next += 21;
					state = next % 128;
					return true;
				}
			}
		}
		
		return false;

	}
	
	// Decrypts an encoded string; length is the number of characters kept.
	private static String decodeString(int[] encoded, int length) {
		int i = state + 65;
		counter = i % 128;
		 
		char[] c = new char[4];
		// Each input int holds two chars, high 16 bits first, so the buffer is twice
		// encoded.length; ints are read in pairs as four-char blocks, so encoded.length must be
		// even.
		char[] buffer = new char[encoded.length << 1];

		int[] k = decodeKey.clone();
		for (int ii = 0; ii < encoded.length; ii += 2) {
			c[0] = (char) (encoded[ii] >> 16);
			c[1] = (char) encoded[ii];
			c[2] = (char) (encoded[ii + 1] >> 16);
			c[3] = (char) encoded[ii + 1];
			// The block is decrypted in place in c with the key copy k and then written at char
			// offset ii*2; for example, ints 2 and 3 fill chars 4 to 7.
			StringCipher.decryptBlock(c, k, false);
			int pos = ii << 1;
			buffer[pos] = c[0];
			buffer[pos + 1] = c[1];
			buffer[pos + 2] = c[2];
			buffer[pos + 3] = c[3];
		}
		// Only the first length chars are kept, so the result can be shorter than the decrypted
		// buffer.
		String s = new String(buffer, 0, length);
		int j = counter + 31;
		state = j % 128;
		return s;
	}

	/**
	 * Invoked only from the static initializer, which fixes decodeKey before any instance or
	 * decodeString call exists.
	 */
	static void initDecodeKey() {
		decodeKey = new int[] {};
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
