/*
 * Shared command building for the ICode tag variants. Each validating method checks its flag byte
 * with ApduValidator, then passes a command code, that flag byte and a payload to sendCommand,
 * which is inherited from ICode. The deprecated overloads skip the validation and always send the
 * fixed flag 32. The two write helpers put one header byte in front of the caller's data before
 * sending.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;

/**
 * Provides implementation of ICode features shared by multiple ICode
 * components.
 */
abstract class ICodeBase extends ICode implements IICodeCommon {

    /** the custom modules of this card */
    final CustomModules modules;

    /**
     * Puts the same CustomModules into both the inherited customModules field and modules, so
     * subclasses reach one object through either name.
     */
    ICodeBase(final CustomModules reader) {
        super(reader);
        this.customModules = reader;
        this.modules = reader;
    }

    /**
     * The payload is one byte longer than data, with the header first: header 16 and data
     * {A,B,C,D} give {16,A,B,C,D}, sent with command -77. Password flags are checked before the
     * general flags, and a null data throws before anything is sent.
     */
    final void writeWithHeader(byte header, final byte[] data, final byte protect) {
        ApduValidator.validatePasswordFlags(protect);
        ApduValidator.validateFlags(protect);
        byte[] buff = new byte[data.length + 1];
        buff[0] = header;
        System.arraycopy(data, 0, buff, 1, data.length);
        this.sendCommand((byte) -77, protect, buff);
    }

    /**
     * Builds the same header-first layout as writeWithHeader, but sends it with command -76.
     */
    final void writePasswordWithHeader(byte header, final byte[] data, final byte protect) {
        ApduValidator.validatePasswordFlags(protect);
        ApduValidator.validateFlags(protect);
        byte[] buff = new byte[data.length + 1];
        buff[0] = header;
        System.arraycopy(data, 0, buff, 1, data.length);
        this.sendCommand((byte) -76, protect, buff);
    }

    @Override
    @Deprecated
    public byte[] getRandomNumber() {
        // Uses the same command -78 as the overload below, but with the fixed flag 32 and no flag
        // validation.
        return this.sendCommand((byte) -78,
                (byte) 32, new byte[0]);
    }

    @Override
    public byte[] getRandomNumber(final byte protect) {
        ApduValidator.validateFlags(protect);
        return this.sendCommand((byte) -78,
                protect, new byte[0]);
    }

    @Override
    @Deprecated
    public byte[] passwordProtectEas() {
        // Sends command -90 with an empty payload and the fixed flag 32, and does not validate the
        // flag.
        return this.sendCommand((byte) -90, (byte) 32,
                new byte[0]);
    }

    @Override
    public byte[] passwordProtectEas(final byte protect) {
        ApduValidator.validateFlags(protect);
        return this.sendCommand((byte) -90, protect, new byte[0]);
    }
}
