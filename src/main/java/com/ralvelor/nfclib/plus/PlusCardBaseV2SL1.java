package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.interfaces.IKeyData;

/** Base of a MIFARE Plus EV2 in SL1: the SL1 (Classic) operations of PlusSL1Adapter; ISO select and auth by the card. */
abstract class PlusCardBaseV2SL1 extends PlusSL1Adapter {
    PlusCardBaseV2SL1(CustomModules modules) {
        super(modules);
    }

    PlusCardBaseV2SL1(CustomModules modules, IMFClassic delegate) {
        super(modules, delegate);
    }

    public abstract void isoExternalAuthenticate(IKeyData keyData);

    public abstract void isoSelect(byte[] data, IKeyData keyData);
}
