/*
 * Detects ICODE card types by handing the modules to the ICodeFactory singleton and returning
 * whatever type it reports.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.icode.ICodeFactory;

final class ICodeCardTypeReader extends BaseCardReader {

    @Override
    public final CardType detectCardType(CustomModules customModules) throws NxpNfcLibException {
        return ICodeFactory.getInstance().getICodeType(customModules);
    }
}
