package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/** The UID the reader saw at anticollision. */
class MFPGetUID {
    private final CustomModules modules;

    MFPGetUID(CustomModules modules) {
        this.modules = modules;
    }

    byte[] getUID() {
        return modules.getTransceive().getReader().getProtocolDetails().uid;
    }
}
