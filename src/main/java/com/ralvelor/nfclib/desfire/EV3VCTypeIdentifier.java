package com.ralvelor.nfclib.desfire;

/** Virtual card type identifier byte sent with SetConfiguration option 0x05. */
public class EV3VCTypeIdentifier {
    private final byte value;

    public EV3VCTypeIdentifier(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
