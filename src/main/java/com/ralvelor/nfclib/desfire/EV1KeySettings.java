package com.ralvelor.nfclib.desfire;

/** Key settings of the PICC or of an application, as sent with ChangeKeySettings. */
public abstract class EV1KeySettings {
    public abstract byte[] toByteArray();
}
