package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/** The DESFire EV2 object a MIFARE Identity card works through. */
class MIFAREIdentityHelper extends DESFireEV2 {
    MIFAREIdentityHelper(CustomModules modules) {
        super(modules);
    }
}
