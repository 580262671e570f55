/*
 * Protects a hex seed by adding the SHA-256 digest of a PIN to it byte by byte, and recovers it by
 * subtracting the same digest. It also gives the lowercase hex MD5 of a password. Byte addition
 * and subtraction both wrap modulo 256, so decoding with the same PIN returns the seed as
 * uppercase hex.
 */
package com.cynelin.vivimass.token;

import com.cynelin.vivimass.common.VMLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encoding
{
	public static String encrypSeedByPin(String seed, String pin) {
		byte[] seedByte = Converter.hexToByte(seed);
		MessageDigest messageDigest =null;
		try {

			messageDigest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			VMLog.e("Encoding","encrypSeedByPin : e : "+e.getMessage());
		}
		messageDigest.update(pin.getBytes());
		byte[] pinByte =  messageDigest.digest();
		// Seed byte i is paired with digest byte i, and the digest has 32 bytes, so the seed is
		// expected to be at most 64 hex characters. For example, seed byte 0xF0 plus digest byte
		// 0x20 wraps to 0x10, and subtracting 0x20 on decode gives 0xF0 again.
		for (int i =0 ; i< seedByte.length ; i++){

			seedByte[i] = (byte) (seedByte[i] + pinByte[i]);
		}
		String encry = Converter.byteArrayToHexString(seedByte);
		VMLog.e("Encoding","encrypSeedByPin : encoded length : "+encry.length());
		return encry;
	}

	public static String decrypSeedByPin(String seedEncryp, String pin)
	{
		String seed = "";
		// Null or empty input returns "" instead of throwing, and callers treat "" as no seed.
		if (seedEncryp == null || pin== null || seedEncryp.length() ==0 || pin.length() ==0) return seed;


		byte[] seedByte = Converter.hexToByte(seedEncryp);
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.update(pin.getBytes());
			byte[] pinByte =  messageDigest.digest();
			for (int i =0 ; i< seedByte.length ; i++)
				seedByte[i] = (byte) (seedByte[i] - pinByte[i]);
			seed = Converter.byteArrayToHexString(seedByte).toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return seed;
	}

	public static String toMD5(String pass)
	{
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			byte[] array = md.digest(pass.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing with 0x100 always yields three hex digits, so substring(1,3) keeps a
				// zero-padded pair: 0x0A becomes "10a" and then "0a".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
		}
		return null;
	}
}
