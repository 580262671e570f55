package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/** The read helpers of DESFireLightHelper, for NTAG 424 DNA files. */
class NTAG424DNAHelper extends DESFireLightHelper {
    NTAG424DNAHelper(CustomModules customModules) {
        super(customModules);
    }
}
