package com.ralvelor.nfclib.desfire;

/** SetConfiguration data of an NTAG 413 DNA: the option byte and its two data bytes. */
public class NTAG413DNAConfigurationSettings {
    private final byte option;
    private final byte data1;
    private final byte data2;

    public NTAG413DNAConfigurationSettings(byte option, byte data1, byte data2) {
        this.option = option;
        this.data1 = data1;
        this.data2 = data2;
    }

    public byte[] toByteArray() {
        return new byte[]{option, data1, data2};
    }
}
