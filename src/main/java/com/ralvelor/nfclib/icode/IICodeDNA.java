/*
 * Extends the SLIX2 operations with key-based commands: mutual and tag authentication, destroy,
 * enable-privacy and buffer reading take IKeyData and a key number, and challenge takes a key
 * number. It also adds configuration-block access, extended and NXP system information, counter
 * protection, and AFI and EAS protection.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.interfaces.IKeyData;

/**
 * ICodeDNA operations.
 */
public interface IICodeDNA extends IICodeSLIX2 {
	byte[] getExtendedSystemInformation(byte mode, byte[] params);
	byte[] getNXPSystemInformation();
	byte[] protectAfi();
	byte[] protectAfi(byte mode);
	byte[] readBuffer(byte mode, IKeyData keyData, byte keyNumber);
	byte[] readConfigurationBlock(byte mode, byte segmentNumber, byte blockNumber);
	void authenticateMAM(byte flags, IKeyData keyData, byte keyNumber);
	void authenticateTAM(byte flags, IKeyData keyData, byte keyNumber);
	void challenge(byte flags, byte keyNumber);
	void destroy(byte mode, IKeyData keyData, byte keyNumber);
	void disableCounterProtection();
	void enableCounterProtection();
	void enablePrivacy(byte mode, IKeyData keyData, byte keyNumber);
	void pickRandomID(byte mode);
	void protectEAS();
	void protectEAS(byte mode);
	void writeConfigurationBlock(byte mode, byte segmentNumber, byte[] configData);
}
