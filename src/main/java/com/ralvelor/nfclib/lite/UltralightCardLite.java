/*
 * Adapts an Ultralight-family card to the lite card interface. Page writes and reads go straight
 * to the wrapped card. Authentication picks a scheme by card type: an Ultralight C gets a 3DES key
 * wrapped in KeyData, and an EV1 gets a password whose reply is checked against an expected
 * acknowledgement. Most methods also advance the two static counters, so every instance shares
 * that state. Messages and the key algorithm name are built by decryptString.
 */
package com.ralvelor.nfclib.lite;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.exceptions.SecurityException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ultralight.IUltralight;
import com.ralvelor.nfclib.ultralight.IUltralightC;
import com.ralvelor.nfclib.ultralight.IUltralightEV1;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

final class UltralightCardLite implements ICardLite {

	// sequence counters driving the opaque predicates
	private static int seqNo = 1;
	/**
	 * Each update reduces the value mod 128, so both counters stay in 0..127.
	 */
	private static int seqIdx;

	private static long decryptKey;
	private static char[] decryptChars;

	private final static byte[] defaultKey;
	/**
	 * Used when no key is given to an EV1 card, together with expectedAck as the reply it must
	 * return.
	 */
	private static byte[] defaultPwd;
	private static byte[] expectedAck;

	/**
	 * Held as the base interface and cast to IUltralightC or IUltralightEV1 in authenticate
	 * according to getType.
	 */
	private IUltralight card = null;
	private CustomModules modules = null;

	static {
		initDecryptKeys();
		// the 3DES transport key an Ultralight C is delivered with
		defaultKey = new byte[] { (byte) 0x16, (byte) 0x7C, (byte) 0x0E, (byte) 0x08,
				(byte) 0x3C, (byte) 0x65, (byte) 0x1B, (byte) 0x48, (byte) 0x58, (byte) 0x10,
				(byte) 0x1A, (byte) 0x46, (byte) 0x0D, (byte) 0x6F, (byte) 0x16, (byte) 0x30 };
		defaultPwd = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF };
		expectedAck = new byte[] { (byte) 0x00, (byte) 0x00 };
		int i = seqNo + 65;
		seqIdx = i % 128;
	}

	UltralightCardLite(IUltralight card, CustomModules modules) {
		this.card = card;
		this.modules = modules;
	}

	@Override
	public final void write(int page, byte[] data) {
		int i = seqIdx + 85;
		seqNo = i % 128;
		if (i % 2 == 0) {
			// always throws a NullPointerException
			int length = ((Object[]) null).length;
		}
		// Null data is rejected before the card is touched.
		if (data == null) {
			throw new UsageException(
					decryptString(24, '\0', 0).intern());
		}
		card.write(page, data);
		int i1 = seqIdx + 43;
		seqNo = i1 % 128;
	}

	@Override
	public final byte[] read(int page, int numPages) {
		int i = seqIdx + 113;
		seqNo = i % 128;
		// numPages is used as a byte count: the result is the first numPages bytes of the single
		// card.read(page) reply, so 4 yields 4 bytes. If that reply is shorter, Arrays.copyOfRange
		// pads the result with zeros.
		if ((i % 2 == 0 ? numPages > 74 : numPages > 16) || numPages == 0) {
			throw new UsageException(
					decryptString(75, '\uccca', 24).intern());
		}
		byte[] b = Arrays
				.copyOfRange(card.read(page), 0, numPages);
		int i1 = seqIdx + 9;
		seqNo = i1 % 128;
		if (i1 % 2 == 0) {
			// always throws an ArithmeticException
			int i2 = 3 / 0;
		}
		return b;
	}

	@Override
	public final void authenticate(int keyNo, byte[] key) {

		if (card.getType() == CardType.UltralightC) {
			int i = seqNo + 53;
			seqIdx = i % 128;
			if (i % 2 != 0) {
				// always throws a NullPointerException
				((UltralightCardLite) null).superHashCode();
			}
			// With no key, the transport key is used; a supplied key must meet the length check,
			// and the whole array becomes the key material.
			if (key == null) {
				key = defaultKey;
			} else {
				int i1 = seqIdx + 1;
				seqNo = i1 % 128;
				if (i1 % 2 == 0 ? key.length < 111 : key.length < 16)
					throw new UsageException(
							decryptString(30, '\ub05d', 99).intern());
			}
			KeyData k = new KeyData();
			k.setKey(new SecretKeySpec(
					key,
					decryptString(6, '\0', 129).intern()));
			((IUltralightC) card).authenticate(k);
			return;
		}

		// Cards of any other type fall through without authenticating and without an error.
		if ((card.getType() == CardType.UltralightEV1_11)
				|| (card.getType() == CardType.UltralightEV1_21)) {

			byte pack[] = null;
			if (key != null) {
				// The EV1 key carries the expected PACK in its first two bytes and the password
				// after them. For example, AA BB 11 22 33 44 gives PACK AA BB and password 11 22
				// 33 44.
				if (key.length < 6)
					throw new UsageException(
							decryptString(88, '\0', 135).intern());

				pack = Arrays.copyOfRange(key, 0, 2);
				modules.getLogger().log(
						ILogger.LogLevel.DEBUG,
						decryptString(14, '\0',
								223).intern(),
						decryptString(31, '\0',
								237).intern()
								+ CustomModules.getUtility().dumpBytes(pack)
										);

				key = Arrays.copyOfRange(key, 2, key.length);
				// the password bytes themselves are not written to the log
				modules.getLogger().log(
						ILogger.LogLevel.DEBUG,
						decryptString(14, '\0',
								223).intern(),
						decryptString(35, '\0',
								268).intern()
										);
			} else {
				pack = expectedAck;
				key = defaultPwd;
			}

			// The card's reply must equal pack byte for byte; any difference, including a null
			// reply, raises SecurityException.
			if (Arrays.equals(
					((IUltralightEV1) card).authenticatePwd(key), pack)) {
				int i = seqIdx + 69;
				seqNo = i % 128;
				modules.getLogger()
						.log(ILogger.LogLevel.DEBUG, decryptString(
								14, '\0', 223).intern(),
								decryptString(36, '\0',
										303).intern());
			} else {
				throw new SecurityException();
			}
			int i = seqIdx + 65;
			seqNo = i % 128;
		}
	}

	@Override
	public final CardType getCardType() {
		int i = seqNo + 15;
		seqIdx = i % 128;
		CardType type = card.getType();
		int i1 = seqIdx + 79;
		seqNo = i1 % 128;
		return type;
	}

	@Override
	public final IReader getReader() {
		int i = seqNo + 23;
		seqIdx = i % 128;
		IReader iReader = card.getReader();
		int i1 = seqIdx + 65;
		seqNo = i1 % 128;
		if (i1 % 2 == 0) {
			// always throws a NullPointerException
			((UltralightCardLite) null).superHashCode();
		}
		return iReader;
	}

	/**
	 * Each output char is the table char at offset+i XOR (decryptKey*i) XOR seed, so the mask
	 * changes with position. offset+length must stay within decryptChars.
	 */
	private static String decryptString(int length, char seed, int offset) {
		char[] c = new char[length];
		for (int i1 = 0; i1 < length; ++i1) {
			c[i1] = (char) (decryptChars[offset + i1]
					^ (decryptKey * i1) ^ seed);
			int i2 = seqNo + 81;
			seqIdx = i2 % 128;
		}

		String string = new String(c);
		int i3 = seqNo + 125;
		seqIdx = i3 % 128;
		if (i3 % 2 != 0) {
			// always throws a NullPointerException
			int length2 = ((Object[]) null).length;
		}
		return string;
	}

	static void initDecryptKeys() {
		decryptChars = new char[] {};
		decryptKey = 434670925664543743L;
	}

	/**
	 * Returns Object's identity hash, bypassing any override.
	 */
	private int superHashCode() {
		return super.hashCode();
	}
}
