/*
 * Holds the DAM slot number, slot version and quota limit for CreateDelegatedApplication. The
 * arrays are stored and returned as given, so the caller's later changes to them show through the
 * getters.
 */
package com.ralvelor.nfclib.desfire;

/** DAM (delegated application) parameters of CreateDelegatedApplication. */
public class MISmartApplicationSettings {
    private final byte[] damSlotNo;
    private final byte damSlotVersion;
    private final byte[] quotaLimit;

    public MISmartApplicationSettings(byte[] damSlotNo, byte damSlotVersion, byte[] quotaLimit) {
        this.damSlotNo = damSlotNo;
        this.damSlotVersion = damSlotVersion;
        this.quotaLimit = quotaLimit;
    }

    public byte[] getDamSlotNo() {
        return damSlotNo;
    }

    public byte getDamSlotVersion() {
        return damSlotVersion;
    }

    public byte[] getQuotaLimit() {
        return quotaLimit;
    }
}
