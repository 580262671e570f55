/*
 * Adds destroy and enable-privacy, each with or without an option byte.
 */
package com.ralvelor.nfclib.icode;

/**
 * ICodeSLIL operations.
 */
public interface IICodeSLIL extends IICodeLCommon {
	byte[] destroy();
	byte[] destroy(byte option);
	byte[] enablePrivacy();
	byte[] enablePrivacy(byte option);
}
