package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/** The read helpers of DESFireLightHelper, for NTAG 424 DNA TT files. */
class NTAG424DNATTHelper extends DESFireLightHelper {
    NTAG424DNATTHelper(CustomModules customModules) {
        super(customModules);
    }
}
