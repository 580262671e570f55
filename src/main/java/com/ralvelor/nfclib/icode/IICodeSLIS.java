/*
 * Adds destroy, enable-privacy and EPC reading to the S-common operations.
 */
package com.ralvelor.nfclib.icode;

/**
 * ICodeSLIS operations.
 */
public interface IICodeSLIS extends IICodeSCommon {
	byte[] destroy();
	byte[] destroy(byte option);
	byte[] enablePrivacy();
	byte[] enablePrivacy(byte option);
	byte[] readEPC(byte option);
}
