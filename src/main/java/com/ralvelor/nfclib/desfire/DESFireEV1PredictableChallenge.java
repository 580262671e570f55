package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/** A DESFire EV1 that DESFireFactory hands out for IDESFireEV1PredictableChallenge. */
class DESFireEV1PredictableChallenge extends DESFireEV1 implements IDESFireEV1PredictableChallenge {
    DESFireEV1PredictableChallenge(CustomModules modules) {
        super(modules);
    }
}
