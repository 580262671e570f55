/*
 * Process-wide holder of one logger, reached through getInstance. getLogger returns null until
 * setLogger is called, and each call to setLogger replaces the previous logger.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.interfaces.ILogger;

/** Holds the logger the MIFARE Prime stack writes to. */
final class DESFireLightContext {
    private static final DESFireLightContext INSTANCE = new DESFireLightContext();
    private ILogger logger;

    private DESFireLightContext() {
    }

    static DESFireLightContext getInstance() {
        return INSTANCE;
    }

    ILogger getLogger() {
        return logger;
    }

    void setLogger(ILogger logger) {
        this.logger = logger;
    }
}
