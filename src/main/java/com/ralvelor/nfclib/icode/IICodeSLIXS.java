/*
 * Adds password-taking destroy and enable-privacy, each optionally with flags, and AFI password
 * protection to the S-common operations.
 */
package com.ralvelor.nfclib.icode;

/**
 * ICodeSLIXS operations.
 */
public interface IICodeSLIXS extends IICodeSCommon {
	byte[] destroy(byte[] password);
	byte[] destroy(byte[] password, byte flags);
	byte[] enablePrivacy(byte[] password);
	byte[] enablePrivacy(byte[] password, byte flags);
	byte[] passwordProtectAFI();
	byte[] passwordProtectAFI(byte flags);
}
