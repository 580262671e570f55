package com.ralvelor.nfclib.icode;

/**
 * ICodeSLIXL operations.
 */
public interface IICodeSLIXL extends IICodeSCommon {

}
