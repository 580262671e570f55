/*
 * Combines the ranged reads also declared for SLI with AFI password protection and EAS/AFI
 * password set, write and lock, on top of the common random-number and EAS operations. Here
 * readMultipleBlocks takes a start page, an int block count and a data-rate mode instead of flags.
 */
package com.ralvelor.nfclib.icode;

/**
 * ICodeSLIX operations.
 */
public interface IICodeSLIX extends IICodeCommon {
	byte[] fastInventoryRead(byte option, byte afi, byte maskLen, byte[] mask, byte startAddr, byte number);
	byte[] getMultipleBlockSecurityStatus(byte option, int addr, int blockCnt);
	byte[] inventoryRead(byte option, byte afi, byte maskLen, byte[] mask, byte startAddr, byte number);
	byte[] passwordProtectAFI();
	byte[] passwordProtectAFI(byte flags);
	byte[] readMultipleBlocks(byte startPageNo, int numberOfBlocks, int dataRatesMode);
	void lockPasswordEASAFI();
	void lockPasswordEASAFI(byte blockProtectStatus);
	void setPasswordEASAFI(byte[] easAfiPassword);
	void setPasswordEASAFI(byte[] easAfiPassword, byte blockProtectStatus);
	void writePasswordEASAFI(byte[] passwordEASAFI);
	void writePasswordEASAFI(byte[] passwordEASAFI, byte blockProtectStatus);
}
