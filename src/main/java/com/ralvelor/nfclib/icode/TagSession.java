package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IApduHandler;

/**
 * Holds the modules and the tag UID; created once by the first call to init.
 */
final class TagSession {

    private static TagSession instance;

    private final CustomModules modules;
    private final byte[] uid;

    private TagSession(CustomModules modules) {
        this.modules = modules;
        this.uid = modules.getTransceive().getReader().getProtocolDetails().uid;
    }

    static void init(CustomModules modules) {
        if (instance == null) {
            instance = new TagSession(modules);
        }
    }

    /**
     * Returns null if called before init.
     */
    static TagSession getInstance() {
        return instance;
    }

    final IApduHandler getConnection() {
        return modules.getTransceive();
    }

    final byte[] getUid() {
        return uid;
    }

    public final CustomModules getModules() {
        return this.modules;
    }
}
