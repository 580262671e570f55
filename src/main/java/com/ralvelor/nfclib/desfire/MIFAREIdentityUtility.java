package com.ralvelor.nfclib.desfire;

/** Reads the FCI that a MIFARE Identity application returns on selection. */
final class MIFAREIdentityUtility {
    private static final MIFAREIdentityUtility INSTANCE = new MIFAREIdentityUtility();

    private MIFAREIdentityUtility() {
    }

    static MIFAREIdentityUtility getInstance() {
        return INSTANCE;
    }

    IdentityFCIInfoForC1Type getFCIInfoObjectForC1Type(byte[] fci) {
        return new IdentityFCIInfoForC1Type(fci);
    }
}
