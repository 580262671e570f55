/*
 * Declares the NTAG 5 command set as one flat interface that does not extend IICode. It covers ISO
 * 15693 inventory, state and block commands, their extended forms, and custom commands for
 * configuration, SRAM, I2C, passwords, EAS, privacy and key-based authentication. Every method
 * except getReader takes the request flags byte first.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * NTAG5Boost operations.
 */
public interface INTAG5Boost {
	IReader getReader();
	boolean isExtendedCommandsSupportEnabled(byte flags);
	boolean isExtendedCommandsSupportEnabledRegister(byte flags);
	boolean isLockBlockCommandSupportEnabled(byte flags);
	boolean isLockBlockCommandSupportEnabledRegister(byte flags);
	byte readAFI(byte flags);
	byte readDSFID(byte flags);
	/**
	 * These inventory reads take a mask value byte besides the mask length and mask; the second
	 * readInventory overload omits that byte.
	 */
	byte[] fastReadInventory(byte flags, byte afi, byte maskLength, byte maskValue, byte[] mask, byte firstBlock, byte blockCount);
	/**
	 * Extended reads, writes and locks pass block numbers and counts as byte arrays, so addresses
	 * wider than one byte can be given; the caller builds the bytes.
	 */
	byte[] fastReadMultiBlockExtended(byte flags, byte[] firstBlock, byte[] blockCount);
	byte[] fastReadMultiBlocks(byte flags, byte firstBlock, byte blockCount);
	byte[] getExtendedMultipleBlockSecurityStatus(byte flags, byte[] firstBlock, byte[] blockCount);
	byte[] getMultipleBlockSecurityStatus(byte flags, byte firstBlock, byte blockCount);
	byte[] getNXPSystemInfo(byte flags);
	byte[] getRandomNumber(byte flags);
	byte[] getSystemInfo(byte flags);
	byte[] getSystemInfoExtended(byte flags, byte[] infoParameters);
	/**
	 * The second inventory overload drops the AFI argument.
	 */
	byte[] inventory(byte flags, byte afi, byte maskLength, byte[] mask);
	byte[] inventory(byte flags, byte maskLength, byte[] mask);
	byte[] parameterRequest(byte flags);
	byte[] readBuffer(byte flags, IKeyData keyData);
	byte[] readConfiguration(byte flags, byte blockAddress, byte blockCount);
	byte[] readEASId(byte flags);
	/**
	 * I2C transfers take an address byte and a length byte, and writeI2C also takes the data to
	 * send.
	 */
	byte[] readI2C(byte flags, byte address, byte length);
	byte[] readInventory(byte flags, byte afi, byte maskLength, byte maskValue, byte[] mask, byte firstBlock, byte blockCount);
	byte[] readInventory(byte flags, byte afi, byte maskLength, byte[] mask, byte firstBlock, byte blockCount);
	byte[] readMultiBlocksExtended(byte flags, byte[] firstBlock, byte[] blockCount);
	byte[] readMultipleBlocks(byte flags, byte firstBlock, byte blockCount);
	/**
	 * SRAM access is by block address and block count, and writeSRAM also takes the data.
	 */
	byte[] readSRAM(byte flags, byte blockAddress, byte blockCount);
	byte[] readSignature(byte flags);
	byte[] readSingleBlock(byte flags, byte blockNumber);
	byte[] readSingleBlockExtended(byte flags, byte[] blockNumber);
	/**
	 * Unlike the IICode methods of the same name, resetToReady and select return the reply bytes
	 * here.
	 */
	byte[] resetToReady(byte flags);
	byte[] select(byte flags);
	byte[] setEASAlarm(byte flags, byte option, byte[] data);
	byte[] writeSRAM(byte flags, byte blockAddress, byte blockCount, byte[] data);
	void authenticateMAM(byte flags, IKeyData keyData, byte keyNumber);
	void authenticateTAM(byte flags, IKeyData keyData, byte keyNumber);
	void challenge(byte flags, byte keyNumber);
	void destroy(byte flags, byte[] password);
	void enable64BitPasswordProtection(byte flags);
	void enablePrivacy(byte flags, byte[] password);
	void lockAFI(byte flags);
	void lockBlock(byte flags, byte blockNumber);
	void lockBlockExtended(byte flags, byte[] blockNumber);
	void lockDSFID(byte flags);
	void lockEAS(byte flags);
	void lockPageProtectionCondition(byte flags, byte pageAddress);
	/**
	 * Password methods choose the password by a passwordId byte instead of having one method per
	 * password as the ICode interfaces do.
	 */
	void lockPassword(byte flags, byte passwordId);
	void parameterSelect(byte flags, byte[] parameters);
	void pickRandomUID(byte flags);
	void resetEAS(byte flags);
	void setEAS(byte flags);
	void setPassword(byte flags, byte passwordId, byte[] password);
	void setPasswordProtectEASAFI(byte flags);
	void stayQuiet(byte flags);
	void writeAFI(byte flags, byte afi);
	void writeConfiguration(byte flags, byte blockAddress, byte[] data);
	void writeDSFID(byte flags, byte dsfid);
	void writeEASId(byte flags, byte[] easId);
	void writeI2C(byte flags, byte address, byte length, byte[] data);
	void writePassword(byte flags, byte passwordId, byte[] password);
	void writeSingleBlock(byte flags, byte blockNumber, byte[] data);
	void writeSingleBlockExtended(byte flags, byte[] blockNumber, byte[] data);
}
