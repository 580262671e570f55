package com.ralvelor.nfclib.desfire;

/** PICC master key settings of a DESFire EV3. */
public class EV3PICCKeySettings extends EV1PICCKeySettings {
    public EV3PICCKeySettings(byte settings) {
        super(settings);
    }
}
