/*
 * Answers the library's feature and license questions from static state. Each allowed-check
 * (license valid, Plus, DESFire EV1/EV2, NTAG, Ultralight, Classic) gets its result only from
 * whether the NxpNfcLib singleton reports a registered activity. So registration must happen
 * before any of them can return true. isAdvanced returns a static flag, and getLibraryVersion
 * reads an attribute from the manifest beside a given class, building resource names with
 * decodeString from the table and offset that initialize sets. Each public method also moves the
 * shared seed and step counters, which are kept in 0..127.
 */
package com.ralvelor.nfclib.license;

import com.ralvelor.nfclib.NxpNfcLib;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.Manifest;

public final class LicenseManager {
	/**
	 * Chooses the char-array branch of decodeString, which runs only while initialized is false.
	 */
	private static boolean useChars;
	/**
	 * Set to true by initialize and never cleared in this class, so decodeString takes its byte
	 * branch after class loading.
	 */
	private static boolean initialized;
	/**
	 * Lookup alphabet: decodeString indexes it with each shifted source code unit.
	 */
	private static char[] table;
	/**
	 * Amount that decodeString subtracts from every table entry it looks up.
	 */
	private static int offset;

	/**
	 * Value that isAdvanced returns; no code here assigns it after the initializer.
	 */
	private static boolean advanced = true;

	// Parity counters updated on every call.
	private static int seed = 1;
	/**
	 * Partner of seed: methods alternately set one to the other plus a constant, modulo 128.
	 */
	private static int step;

	static {
		// Runs at class load, so the decoding state is ready before any static method can call
		// decodeString.
		initialize();
		// seed starts at 1, so next is 100 and step becomes 100.
		int next = LicenseManager.seed + 99;
		LicenseManager.step = next % 128;
		int parity = next % 2;
	}

	static void initialize() {
		LicenseManager.table = new char[]{  };
		LicenseManager.useChars = true;
		LicenseManager.offset = 87;
		LicenseManager.initialized = true;
	}

	/**
	 * Decodes an encoded string through the lookup table, reading the source in reverse order.
	 */
	private static String decodeString(int[] codes, int value, String charsStr, String base64Str) {
		try {
			int next = LicenseManager.step + 101;
			LicenseManager.seed = next % 128;
			if (next % 2 == 0) {
				try {
					int length = ((Object[]) null).length;
				} catch (Throwable e) {
					throw e;
				}
			}
			// ISO-8859-1 gives one byte per char, so the length is kept, but Java bytes are
			// signed, so chars 128..255 become negative before value is added.
			byte[] b = base64Str != null ? base64Str.getBytes("ISO-8859-1") : null;
			char[] chars = charsStr != null ? charsStr.toCharArray() : null;
			char[] alphabet = LicenseManager.table;
			int shift = LicenseManager.offset;

			String s;

			if (LicenseManager.initialized) {
				// A null base64Str leaves b null, so this throws NullPointerException, which the
				// outer catch passes on unchanged.
				int len = b.length;
				char[] plain = new char[len];
				for (int i = 0; i < len; ++i) {
					// Output position i reads source position len-1-i, so the result comes out
					// reversed; for example, source byte 3 with value 127 reads table[130].
					plain[i] = (char) (alphabet[b[len - 1 - i] + value] - shift);
				}
				s = new String(plain);
			} else if (LicenseManager.useChars) {
				next = LicenseManager.seed + 65;
				LicenseManager.step = next % 128;
				int parity = next % 2;
				int len = chars.length;
				char[] plain = new char[len];
				for (int i = 0; i < len; ++i) {
					// Unlike the byte branch, this branch subtracts value from the source code
					// unit instead of adding it.
					plain[i] = (char) (alphabet[chars[len - 1 - i] - value] - shift);
				}
				s = new String(plain);
			} else {
				int len = codes.length;
				char[] plain = new char[len];
				for (int i = 0; i < len; ++i) {
					plain[i] = (char) (alphabet[codes[len - 1 - i] - value] - shift);
				}
				s = new String(plain);
			}

			return s;
		} catch (Throwable thrown) {
			// Lets checked exceptions such as UnsupportedEncodingException from getBytes leave
			// without a throws clause.
			throw LicenseManager.<RuntimeException>rethrow(thrown);
		}
	}

	private LicenseManager() {
	}

	/**
	 * Returns true exactly when step is even: with step 100, next is 223, which is odd, and seed
	 * becomes 95.
	 */
	public static synchronized boolean incrementCounter() {
		final int next = LicenseManager.step + 123;
		LicenseManager.seed = next % 128;
		return next % 2 != 0;
	}

	/**
	 * The only value this method returns is null.
	 */
	public static synchronized String getLicenseFile() {
		int next = LicenseManager.seed + 9;
		final int current = LicenseManager.step = next % 128;
		int parity = next % 2;
		next = current + 117;
		LicenseManager.seed = next % 128;
		if (next % 2 != 0) {
			return null;
		}
		try {
			int zero = 70 / 0;
			return null;
		} catch (Throwable e) {
			throw e;
		}
	}

	public static boolean isLicenseValid() {
		int next = LicenseManager.seed + 15;
		LicenseManager.step = next % 128;
		int parity = next % 2;
		// The result depends only on activity registration; the counter updates around it don't
		// change it.
		final boolean activityRegistered = NxpNfcLib.getInstance().isActivityRegistered();
		next = LicenseManager.seed + 87;
		LicenseManager.step = next % 128;
		parity = next % 2;

		return activityRegistered;
	}

	public static boolean isPlusAllowed() {
		int next = LicenseManager.seed + 67;
		LicenseManager.step = next % 128;
		int parity = next % 2;
		// Same answer as isLicenseValid; the Plus feature needs nothing beyond a registered
		// activity.
		final boolean activityRegistered = NxpNfcLib.getInstance().isActivityRegistered();
		next = LicenseManager.step + 105;
		LicenseManager.seed = next % 128;
		if (next % 2 != 0) {
			return activityRegistered;
		}
		try {
			((LicenseManager) null).baseHashCode();
			return activityRegistered;
		} catch (Throwable e) {
			throw e;
		}
	}

	public static boolean isDESFireEV1Allowed() {
		int next = LicenseManager.step + 37;
		LicenseManager.seed = next % 128;
		int parity = next % 2;
		final boolean activityRegistered = NxpNfcLib.getInstance().isActivityRegistered();
		next = LicenseManager.seed + 11;
		LicenseManager.step = next % 128;
		parity = next % 2;

		return activityRegistered;
	}

	public static boolean isDESFireEV2Allowed() {
		final int next = LicenseManager.step + 63;
		LicenseManager.seed = next % 128;
		final boolean activityRegistered = NxpNfcLib.getInstance().isActivityRegistered();
		if (next % 2 == 0) {
			try {
				int zero = 1 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}

		return activityRegistered;
	}

	public static boolean isNtagAllowed() {
		int next = LicenseManager.seed + 101;
		LicenseManager.step = next % 128;
		int parity = next % 2;
		final boolean activityRegistered = NxpNfcLib.getInstance().isActivityRegistered();
		next = LicenseManager.step + 55;
		LicenseManager.seed = next % 128;
		parity = next % 2;

		return activityRegistered;
	}

	public static boolean isUltralightAllowed() {
		int next = LicenseManager.seed + 67;
		LicenseManager.step = next % 128;
		final boolean activityRegistered = NxpNfcLib.getInstance().isActivityRegistered();
		if (next % 2 != 0) {
			try {
				int zero = 43 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
		next = LicenseManager.step + 49;
		LicenseManager.seed = next % 128;
		int parity = next % 2;

		return activityRegistered;
	}

	public static boolean isClassicAllowed() {
		final int next = LicenseManager.seed + 47;
		LicenseManager.step = next % 128;
		final boolean activityRegistered = NxpNfcLib.getInstance().isActivityRegistered();
		if (next % 2 != 0) {
			try {
				int zero = 12 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}

		return activityRegistered;
	}

	public static String getLibraryVersion(Class cls) {
		// Looks up a resource named after the class's simple name plus a decoded suffix, relative
		// to the class, and works with its URL as text.
		final String url = cls.getResource(cls.getSimpleName() + decodeString(null, 127, null, "").intern()).toString();
		// If the URL lacks the expected decoded prefix, no manifest is read.
		if (!url.startsWith(decodeString(null, 127, null, "").intern())) {
			final int next = LicenseManager.step + 69;
			LicenseManager.seed = next % 128;
			if (next % 2 != 0) {
				return null;
			}
			try {
				int length = ((Object[]) null).length;
				return null;
			} catch (Throwable e) {
				throw e;
			}
		}
		final StringBuilder sb = new StringBuilder();
		// Keeps the URL up to and including the last decoded separator; if the separator is
		// absent, lastIndexOf gives -1, so the +1 yields 0 and the prefix is empty.
		sb.append(url.substring(0, (url.lastIndexOf(decodeString(null, 127, null, "").intern())) + 1));
		sb.append(decodeString(null, 127, null, "").intern());

		final String value;
		try {
			// Opens the built URL, parses it as a manifest and reads one named main attribute,
			// which is null when the attribute is absent.
			value = new Manifest(new URL(sb.toString()).openStream()).getMainAttributes()
					.getValue(decodeString(null, 127, null, "").intern());
		} catch (MalformedURLException e) {
			// Malformed URLs and I/O failures print their stack trace and give null, the same
			// result as a wrong prefix.
			e.printStackTrace();

			return null;
		} catch (IOException e) {
			e.printStackTrace();

			return null;
		}
		final int next = LicenseManager.seed + 75;
		LicenseManager.step = next % 128;
		if (next % 2 != 0) {
			try {
				int zero = 59 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}

		return value;
	}

	public static boolean isAdvanced() {
		final int next = LicenseManager.seed + 123;
		int current = next % 128;
		LicenseManager.step = current;
		// The flag is read before the counters move, so only advanced decides the result.
		final boolean result = LicenseManager.advanced;
		if (next % 2 != 0) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		current += 49;
		LicenseManager.seed = current % 128;
		int parity = current % 2;
		return result;
	}

	public static void forceLicenseCheck() {
		// Performs no check of its own; it only moves the counters.
		final int next = LicenseManager.step + 79;
		LicenseManager.seed = next % 128;
		if (next % 2 == 0) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable is thrown as it is; the
		// RuntimeException return type lets callers write throw rethrow(x).
		throw (T) thrown;
	}

	private int baseHashCode() {
		return super.hashCode();
	}
}
