package com.ralvelor.nfclib.desfire;

/** PICC master key settings byte (bits 0..3), as GetKeySettings returns it at PICC level. */
public class EV1PICCKeySettings extends EV1KeySettings {
    private final byte settings;

    public EV1PICCKeySettings(byte settings) {
        this.settings = settings;
    }

    public boolean isPiccMasterKeyChangeable() {
        return (settings & 0x01) != 0;
    }

    @Override
    public byte[] toByteArray() {
        return new byte[]{settings};
    }
}
