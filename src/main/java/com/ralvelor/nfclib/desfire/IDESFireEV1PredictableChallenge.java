package com.ralvelor.nfclib.desfire;

/** DESFire EV1 whose challenges the test host can predict. */
public interface IDESFireEV1PredictableChallenge extends IDESFireEV1 {
}
