/*
 * Adds random-number retrieval and EAS password protection, each with and without an explicit
 * argument.
 */
package com.ralvelor.nfclib.icode;

/**
 * ICodeCommon operations.
 */
public interface IICodeCommon extends IICode {
	byte[] getRandomNumber();
	byte[] getRandomNumber(byte flags);
	byte[] passwordProtectEas();
	byte[] passwordProtectEas(byte blockProtectStatus);
}
