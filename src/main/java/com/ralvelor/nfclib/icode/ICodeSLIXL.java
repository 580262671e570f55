package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

/**
 * ICODE SLIX-L: the security commands of ICODE SLIX-S with a smaller memory (8 blocks of 4 bytes).
 */
public class ICodeSLIXL extends ICodeSecurityCommands implements IICodeSLIXL {

	ICodeSLIXL(CustomModules m) {
		super(m);
		cardType = CardType.ICodeSLIXL;
		blockSize = 4;
		numBlocks = 8;
	}
}
