/*
 * Produces six-digit time-based one-time codes. A stored hex seed is decoded with a PIN through
 * Encoding and may be replaced by a seed derived from a signature. The seed then keys an HMAC-SHA1
 * over a big-endian 8-byte count of elapsed time steps. The four-argument generateOtp reads the
 * seed and step length from ManageSeed, while getOTP takes the seed directly and uses TIME_CHANGE.
 * Every missing or undecodable seed yields "".
 */
package com.cynelin.vivimass.token;

import android.content.Context;

import com.cynelin.vivimass.common.VMLog;

import java.lang.reflect.UndeclaredThrowableException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GenOtp {
	/**
	 * Only index 6 (1,000,000) is used, which caps each code at six digits.
	 */
	private static final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };
	/**
	 * Step length in seconds used by getOTP, so a code stays the same for a 30-second window.
	 */
	public static final int TIME_CHANGE = 30;
	public static String generateOtp(String signature, String walletNo, String pin, Context context){
		String seedStart =  ManageSeed.getSeedStarFromText(context);
		if (seedStart == null) return "";
		if (seedStart.length() == 0) return "";
		String seed = Encoding.decrypSeedByPin(seedStart, pin);
		if (seed == null) return "";
		if (seed.length() == 0) return "";
		if (signature != null && signature.length() > 0)
			seed = genSeedBySignature(seed, signature);				// Sinh seed tu HMAC-SHA256 lay 40 ky tu dau

		long currentTimeMillis = Calendar.getInstance(TimeZone
				.getTimeZone("GMT")).getTimeInMillis();
		long currentSecond = currentTimeMillis / 1000l;
		// The code changes only when this count changes. With a 30-second step at 1,700,000,000
		// seconds, count = 56,666,666.
		long count = currentSecond / ManageSeed.getTimeChange(context);

		// Writes count big-endian into eight bytes with the lowest byte last, e.g. count 0x0102
		// becomes 00 00 00 00 00 00 01 02.
		byte[] message = new byte[(Long.SIZE / Byte.SIZE)];
		for (int i = message.length - 1; i >= 0; i--) {
			byte b = (byte) (0xFF & count);
			message[i] = b;
			count >>= 8;
		}
		byte[] secretC = Converter.hexToByte(seed);

		byte[] hash = hmacSha(secretC, message);

		// The low four bits of the last byte choose an offset from 0 to 15. The SHA-1 result has
		// 20 bytes, so offset+3 is at most 18 and stays in range.
		int offset = hash[hash.length - 1] & 0xF;

		// Masking the top byte with 0x7F clears the sign bit, so binary is a non-negative 31-bit
		// number.
		int binary = ((hash[offset] & 0x7F) << 24)
				| ((hash[offset + 1] & 0xFF) << 16)
				| ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);

		// For example, binary 1,234,567,890 % 1,000,000 = 567,890.
		int otp = binary % DIGITS_POWER[6];

		String result = Integer.toString(otp);
		// Left-pads with zeros so every code has six characters, e.g. 4321 becomes "004321".
		while (result.length() < 6) {
			result = "0" + result;
		}
		return result;
	}
	/**
	 * Decodes the seed from ManageSeed.getSeedStart with the PIN, then computes a plain code with
	 * no signature seed and the fixed 30-second step.
	 */
	public static String generateOtp(String signature, String pin, Context context){

		String seed = getSeed(pin, context);
		return getOTP("", seed);
	} 
	/**
	 * Tao moi mot seed tu signature
	 */
	public static String genSeedBySignature(String seed, String signature){
		// The seed's bytes are the HMAC key. The 32-byte result is 64 hex characters, of which the
		// first 40 (20 bytes) are kept in uppercase.
		byte[] jby = Converter.hexToByte(seed);
		byte[] message = signature.getBytes();
		Mac hmacSha256;
		try {
			try {
				hmacSha256 = Mac.getInstance("HmacSHA256");
			} catch (NoSuchAlgorithmException nsae) {
				// Retried under an alternate algorithm name when the provider does not register
				// the first. Checked errors are rethrown as UndeclaredThrowableException, so
				// callers get an unchecked exception.
				hmacSha256 = Mac.getInstance("HMAC-SHA-256");
			}
			SecretKeySpec macKey = new SecretKeySpec(jby, "RAW");
			hmacSha256.init(macKey);
			byte[] hash = hmacSha256.doFinal(message);
			seed = Converter.byteArrayToHexString(hash);
			return seed.substring(0, 40).toUpperCase();
		} catch (GeneralSecurityException gse) {
			throw new UndeclaredThrowableException(gse);
		}
	}

	private static byte[] hmacSha(byte[] secretC, byte[] message) {
		try {

			Mac hmacSha1;
			try {
				hmacSha1 = Mac.getInstance("HmacSHA1");
			} catch (NoSuchAlgorithmException nsae) {
				hmacSha1 = Mac.getInstance("HMAC-SHA-1");
			}
			SecretKeySpec macKey = new SecretKeySpec(secretC, "RAW");
			hmacSha1.init(macKey);
			return hmacSha1.doFinal(message);
		} catch (GeneralSecurityException gse) {
			throw new UndeclaredThrowableException(gse);
		}
	}

	/**
	 * Decodes the second stored seed, using the stored key from ManageSeed.getKeyFP as its PIN.
	 * Returns "" when either value is missing or any exception occurs, and logs only whether they
	 * loaded, not their values.
	 */
	public static String getSeedFP(Context context) {
		try {
			String sKey = ManageSeed.getKeyFP(context);
			VMLog.d("tokendbg", "getSeedFP sKey loaded: "+ (sKey != null));
			String seedStart = ManageSeed.getSeedFP(context);
			VMLog.d("tokendbg", "getSeedFP seedStart loaded: "+ (seedStart != null && seedStart.length() > 0));
			if (seedStart == null || seedStart.length() <= 0 || sKey == null || sKey.length() <= 0)
				return "";
			return Encoding.decrypSeedByPin(seedStart,sKey);
		}catch (Exception e){
			VMLog.e("GetOtp","getSeedFP : e : "+e.getMessage());
		}
		return "";
	}
	/**
	 * A wrong PIN is not detected here: decoding just gives different seed bytes, and thus a
	 * different code. Returns "" when no seed is stored or an exception occurs.
	 */
	public static String getSeed(String pass, Context context){
		try {
			String seedStart = ManageSeed.getSeedStart(context);
			VMLog.d("tokendbg", "getSeed seedStart loaded: "+ (seedStart != null && seedStart.length() > 0));
			if (seedStart != null && seedStart.length() > 0)
				return Encoding.decrypSeedByPin(seedStart, pass);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Same steps as the four-argument generateOtp, but the caller supplies the decoded seed and
	 * the step is fixed at TIME_CHANGE.
	 */
	public static String getOTP(String signature, String seed){
		if (seed == null) return "";
		if (seed.length() == 0) return "";

		if (signature != null && signature.length() > 0)
			seed = genSeedBySignature(seed, signature);

		long currentTimeMillis = Calendar.getInstance(TimeZone
				.getTimeZone("GMT")).getTimeInMillis();
		long currentSecond = currentTimeMillis / 1000l;
		long count = currentSecond / TIME_CHANGE;

		byte[] message = new byte[(Long.SIZE / Byte.SIZE)];
		for (int i = message.length - 1; i >= 0; i--) {
			byte b = (byte) (0xFF & count);
			message[i] = b;
			count >>= 8;
		}
		byte[] secretC = Converter.hexToByte(seed);

		byte[] hash = hmacSha(secretC, message);

		int offset = hash[hash.length - 1] & 0xF;

		int binary = ((hash[offset] & 0x7F) << 24)
				| ((hash[offset + 1] & 0xFF) << 16)
				| ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);

		int otp = binary % DIGITS_POWER[6];

		String result = Integer.toString(otp);
		while (result.length() < 6) {
			result = "0" + result;
		}
		return result;
	}

}
