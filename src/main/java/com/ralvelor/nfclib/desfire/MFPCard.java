package com.ralvelor.nfclib.desfire;

/** Enumerations shared by the MIFARE Prime (DESFire Light, NTAG 424 DNA) command stack. */
public final class MFPCard {
    private MFPCard() {
    }

    /** APDU framing of the generated commands: native commands wrapped in ISO 7816 (CLA 0x90). */
    public enum APDUFormat { ISO }

    public enum AuthState { NoAuth, AESAuthMode, LRPAuthMode, Unknown }

    /** Secure messaging of a command or response: plain, MACed, encrypted and MACed. */
    public enum CommunicationMode { Plain, MAC, Encrypted, Unknown }

    public enum HardwareOption { StrongBackModulation }

    public enum KeyType { AES, Unknown }

    public enum RandomIDType { ISOCompliantRandomID, LegacyRandomID }
}
