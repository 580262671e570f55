/*
 * Adapts an INTag to ICardLite. Writes, type and reader queries go straight to the tag. read
 * returns the first len bytes of one tag read, and authenticate splits a key into PACK and
 * password and sends them to the authenticatePwd of the NTAG interface that matches the tag's
 * type. Exception and debug messages come from decodeString, which permutes its input with the
 * static decodeKey and then XOR-unmasks it. The CustomModules given to the constructor supply the
 * logger, and every call moves the static cursor/seed counter pair.
 */
package com.ralvelor.nfclib.lite;

import com.support.cipher.BitPermutation;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ntag.INTAGI2Cplus;
import com.ralvelor.nfclib.ntag.INTag;
import com.ralvelor.nfclib.ntag.INTag210;
import com.ralvelor.nfclib.ntag.INTag213215216;

import java.util.Arrays;

/**
 *<code>TagCardLite</code> card implementation on top of an <code>INTag</code>.
 */
final class TagCardLite implements ICardLite {
	/**
	 * Used both as the permutation key and as the multiplier in the XOR mask of decodeString.
	 */
	private static long decodeKey;
	// Parity counters updated on every call.
	private static int seed;
	private INTag tag = null;
	private CustomModules modules;
	private static int cursor = 1;

	static {
		initialize();
		// seed starts at 0, so next is 79 and cursor becomes 79.
		int next = TagCardLite.seed + 79;
		TagCardLite.cursor = next % 128;
		int parity = next % 2;
	}

	static void initialize() {
		TagCardLite.decodeKey = -2863105759246207198L;
	}

	private static String decodeString(final String string) {
		int next = TagCardLite.cursor + 63;
		TagCardLite.seed = next % 128;
		int parity = next % 2;
		final char[] permString = BitPermutation.permute(TagCardLite.decodeKey, string != null ? string.toCharArray() : null);

		// The first four chars are the key stream for the rest.
		for (int i = 4; i < permString.length; ++i) {
			// From index 4 on, each char is XORed with char i%4 and with (i-4)*decodeKey; the
			// compound assignment keeps only the low 16 bits. For example, i=5 uses permString[1]
			// and 1*decodeKey.
			permString[i] ^=
				(permString[i % 4]) ^ (((long)(i - 4)) * TagCardLite.decodeKey);
		}
		// Drops the four key chars, so the permuted text must have at least four chars, or the
		// negative count makes the String constructor throw IndexOutOfBoundsException.
		final String decodeString = new String(permString, 4, permString.length - 4);

		next = TagCardLite.seed + 87;
		TagCardLite.cursor = next % 128;
		if (next % 2 == 0) {
			try {
				((TagCardLite) null).baseHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}
		return decodeString;
	}

	/**
	 * TagCardLite constructor.
	 *
	 * @param tag <code>INTag</code>
	 * @param modules <code>CustomModules</code>
	 */
	TagCardLite(final INTag tag, final CustomModules modules) {
		this.tag = tag;
		this.modules = modules;
	}

	/**
	 * Used with defaultPack when authenticate receives a null key.
	 */
	private final static byte[] defaultPassword = { (byte) 0xFF, (byte) 0xFF,
		(byte) 0xFF, (byte) 0xFF };

	private final static byte[] defaultPack = { (byte) 0x00, (byte) 0x00 };

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.interfaces.ICardLite#write(int, byte[])
	 */
	@Override
	public final void write(final int blockNo, final byte[] data) {
		int next = TagCardLite.cursor + 9;
		TagCardLite.seed = next % 128;
		int parity = next % 2;

		// Forwards without checking blockNo or the data length; the tag enforces its own limits.
		this.tag.write(blockNo, data);
		next = TagCardLite.seed + 61;
		TagCardLite.cursor = next % 128;
		parity = next % 2;
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.interfaces.ICardLite#read(int, int)
	 */
	@Override
	public final byte[] read(final int blockNo, final int len) {
		int current = TagCardLite.cursor;
		int next = current + 11;
		TagCardLite.seed = next % 128;
		int parity = next % 2;
		// Only len 1..4 returns data: 0 or anything above 4 throws UsageException, and a negative
		// len makes copyOfRange throw IllegalArgumentException.
		if (len <= 4) {
			current += 35;
			TagCardLite.seed = current % 128;
			if (current % 2 != 0) {
				try {
					int length = ((Object[]) null).length;
				} catch (Throwable e) {
					throw e;
				}
			}
			if (len != 0) {
				// Keeps bytes 0..len-1 of a single tag read, so len 4 from a 16-byte read keeps
				// bytes 0..3; copyOfRange pads with zeros if the read is shorter.
				final byte[] readData = Arrays.copyOfRange(this.tag.read(blockNo), 0, len);
				next = TagCardLite.cursor + 57;
				TagCardLite.seed = next % 128;
				parity = next % 2;
				return readData;
			}
		}
		throw new UsageException(TagCardLite.decodeString("").intern());
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.interfaces.ICardLite#authenticate(int, byte[])
	 */
	@Override
	public final void authenticate(final int blockNo, final byte[] key) {
		int next = TagCardLite.cursor + 45;
		TagCardLite.seed = next % 128;
		if (next % 2 != 0) {
			try {
				((TagCardLite) null).baseHashCode();
			} catch (Throwable e) {
				throw e;
			}
		}

		final byte[] pack;
		final byte[] password;
		if (key == null) {
			pack = TagCardLite.defaultPack;
			password = TagCardLite.defaultPassword;
		} else {
			// The key must be at least six bytes long: an 8-byte key gives PACK from bytes 0-1 and
			// a 6-byte password from bytes 2-7.
			if (key.length < 6) {
				throw new UsageException(TagCardLite.decodeString("").intern());
			}
			// The key holds the 2-byte PACK followed by the password.
			pack = Arrays.copyOfRange(key, 0, 2);
			// The logger comes from the modules given to the constructor and is needed only when a
			// key is supplied.
			this.modules.getLogger().log(ILogger.LogLevel.DEBUG, TagCardLite.decodeString("").intern(), TagCardLite.decodeString("")
					.intern() + CustomModules.getUtility().dumpBytes(pack));
			password = Arrays.copyOfRange(key, 2, key.length);
			this.modules.getLogger().log(ILogger.LogLevel.DEBUG, TagCardLite.decodeString("").intern(), TagCardLite.decodeString("")
					.intern() + CustomModules.getUtility().dumpBytes(password));
		}

		// NTag210 is tested first; the later checks route the I2C types to INTAGI2Cplus and
		// NTag213/215/216 to INTag213215216.
		if (this.tag.getType() == CardType.NTag210) {
			next = TagCardLite.cursor + 47;
			TagCardLite.seed = next % 128;
			((INTag210) this.tag).authenticatePwd(password, pack);
			if (next % 2 != 0) {
				try {
					((TagCardLite) null).baseHashCode();
				} catch (Throwable e) {
					throw e;
				}
			}
			return;
		}
		// NTagI2C1K skips this block and reaches the INTAGI2Cplus call at the end.
		if (this.tag.getType() != CardType.NTagI2C1K) {
			next = TagCardLite.cursor + 51;
			TagCardLite.seed = next % 128;
			final CardType type = this.tag.getType();
			if (next % 2 != 0) {
				try {
					int length = ((Object[]) null).length;
				} catch (Throwable e) {
					throw e;
				}
			}
			if (type == CardType.NTagI2C2K) {
				((INTAGI2Cplus) this.tag).authenticatePwd(password, pack);
				return;
			}
			// NTagI2CPlus1K also skips ahead to the final INTAGI2Cplus call.
			if (this.tag.getType() != CardType.NTagI2CPlus1K) {
				next = TagCardLite.seed + 71;
				TagCardLite.cursor = next % 128;
				final CardType plusType = this.tag.getType();
				if (next % 2 == 0) {
					try {
						int length = ((Object[]) null).length;
					} catch (Throwable e) {
						throw e;
					}
				}
				if (plusType == CardType.NTagI2CPlus2K) {
					((INTAGI2Cplus) this.tag).authenticatePwd(password, pack);
					return;
				}
				if (this.tag.getType() != CardType.NTag213
						&& this.tag.getType() != CardType.NTag215
						&& this.tag.getType() != CardType.NTag216) {
					// Any other type is authenticated only if the tag implements INTag210;
					// otherwise the method returns without sending a password.
					if (this.tag instanceof INTag210) {
						((INTag210) this.tag).authenticatePwd(password, pack);
					}
					return;
				}
				((INTag213215216) this.tag).authenticatePwd(password, pack);
				return;
			}
		}
		((INTAGI2Cplus) this.tag).authenticatePwd(password, pack);
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.interfaces.ICardLite#getCardType()
	 */
	@Override
	public final CardType getCardType() {
		int next = TagCardLite.seed + 69;
		TagCardLite.cursor = next % 128;
		int parity = next % 2;
		// Gives the wrapped tag's own type.
		final CardType type = this.tag.getType();
		next = TagCardLite.cursor + 101;
		TagCardLite.seed = next % 128;
		parity = next % 2;
		return type;
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.interfaces.ICardLite#getReader()
	 */
	@Override
	public final IReader getReader() {
		int next = TagCardLite.seed + 29;
		TagCardLite.cursor = next % 128;
		// Returns the wrapped tag's reader.
		final IReader reader = this.tag.getReader();
		if (next % 2 == 0) {
			try {
				int zero = 21 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}

		next = TagCardLite.seed + 49;
		TagCardLite.cursor = next % 128;
		if (next % 2 == 0) {
			try {
				int zero = 33 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		return reader;
	}

	private int baseHashCode() {
		return super.hashCode();
	}

}
