/*
 * Adds the destroy, EAS/AFI and privacy passwords, each in set, write and lock form, plus EAS
 * identifier writing, EAS alarm with option and data, and page-based inventory reads. Every
 * password and EAS-ID operation comes in two overloads, one of them taking an extra
 * blockProtectStatus byte.
 */
package com.ralvelor.nfclib.icode;

/**
 * ICodeLCommon operations.
 */
public interface IICodeLCommon extends IICodeCommon {
	byte[] easAlarm(byte flags, byte option, byte[] data);
	/**
	 * The fast and normal page-read variants share one parameter list: flags, AFI, mask length,
	 * first page, page count and a data array.
	 */
	byte[] fastInventoryPageRead(byte flags, byte afi, byte maskLength, byte firstPage, byte pageCount, byte[] data);
	byte[] inventoryPageRead(byte flags, byte afi, byte maskLength, byte firstPage, byte pageCount, byte[] data);
	byte[] writeEASId(byte[] easIdentifier);
	byte[] writeEASId(byte[] easIdentifier, byte blockProtectStatus);
	void lockPasswordDestroy();
	void lockPasswordDestroy(byte blockProtectStatus);
	void lockPasswordEASAFI();
	void lockPasswordEASAFI(byte blockProtectStatus);
	void lockPasswordPrivacy();
	void lockPasswordPrivacy(byte blockProtectStatus);
	void setPasswordDestroy(byte[] password);
	void setPasswordDestroy(byte[] password, byte blockProtectStatus);
	void setPasswordEASAFI(byte[] easAfiPassword);
	void setPasswordEASAFI(byte[] easAfiPassword, byte blockProtectStatus);
	void setPasswordPrivacy(byte[] privacyPassword);
	void setPasswordPrivacy(byte[] privacyPassword, byte blockProtectStatus);
	void writePasswordDestroy(byte[] passwordDestroy);
	void writePasswordDestroy(byte[] passwordDestroy, byte blockProtectStatus);
	void writePasswordEASAFI(byte[] passwordEASAFI);
	void writePasswordEASAFI(byte[] passwordEASAFI, byte blockProtectStatus);
	void writePasswordPrivacy(byte[] passwordPrivacy);
	void writePasswordPrivacy(byte[] passwordPrivacy, byte blockProtectStatus);
}
