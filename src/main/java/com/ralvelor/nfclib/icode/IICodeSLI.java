/*
 * Adds ranged reads to the base ICode operations: inventory reads with a mask and start address,
 * multiple-block reads, and block security status over an address range.
 */
package com.ralvelor.nfclib.icode;

/**
 * ICodeSLI operations.
 */
public interface IICodeSLI extends IICode {
	byte[] fastInventoryRead(byte option, byte afi, byte maskLen, byte[] mask, byte startAddr, byte number);
	byte[] getMultipleBlockSecurityStatus(byte option, int addr, int blockCnt);
	byte[] inventoryRead(byte option, byte afi, byte maskLen, byte[] mask, byte startAddr, byte number);
	byte[] readMultipleBlocks(byte flags, byte firstBlock, byte blockCount);
}
