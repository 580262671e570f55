package com.ralvelor.nfclib.classic;

/** MIFARE Classic EV1. */
public interface IMFClassicEV1 extends IMFClassic {
    boolean doOriginalityCheck();
}
