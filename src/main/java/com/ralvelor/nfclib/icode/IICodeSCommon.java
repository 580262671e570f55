/*
 * Adds read and write passwords in set, write and lock form, 64-bit password protection, page
 * protection and its lock, and multiple-block protection status on top of the L-common operations.
 */
package com.ralvelor.nfclib.icode;

/**
 * ICodeSCommon operations.
 */
public interface IICodeSCommon extends IICodeLCommon {
	/**
	 * Protection status is requested by page and block size, optionally with a block count given
	 * as a byte.
	 */
	byte[] getMultipleBlockProtectionStatus(int page, int blockSize);
	byte[] getMultipleBlockProtectionStatus(int page, int blockSize, byte noOfBlock);
	byte[] lockPageProtectionCondition(byte blockProtectStatus);
	byte[] lockPageProtectionCondition(byte flags, byte pageAddress);
	void lockPasswordRead();
	void lockPasswordRead(byte blockProtectStatus);
	void lockPasswordWrite();
	void lockPasswordWrite(byte blockProtectStatus);
	void protectPage(byte pageToLock, byte lockPageProtectionCondition);
	void protectPage(byte pageAddress, byte noOfBlock, byte blockProtectStatus);
	void setPasswordRead(byte[] readPassword);
	void setPasswordRead(byte[] readPassword, byte blockProtectStatus);
	void setPasswordWrite(byte[] writePassword);
	void setPasswordWrite(byte[] writePassword, byte blockProtectStatus);
	void sixtyFourBitPasswordProtection();
	void sixtyFourBitPasswordProtection(byte blockProtectStatus);
	void writePasswordRead(byte[] passwordRead);
	void writePasswordRead(byte[] passwordRead, byte blockProtectStatus);
	void writePasswordWrite(byte[] passwordWrite);
	void writePasswordWrite(byte[] passwordWrite, byte blockProtectStatus);
}
