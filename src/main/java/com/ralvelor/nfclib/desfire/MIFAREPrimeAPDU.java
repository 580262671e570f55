/*
 * Holds one MIFARE Prime command as separate parts so that secure messaging can read and replace
 * the header and data before framing. getBytes then joins them into a short APDU.
 * MIFAREPrimeCommandController sets both communication modes on every APDU it sends, choosing them
 * from the authentication state.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

/**
 * A MIFARE Prime command: CLA INS P1 P2, a command header (sent plain, MACed) and command data
 * (encrypted in full mode), Le. Secure messaging rewrites the data; the modes tell it how.
 */
class MIFAREPrimeAPDU {
    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;
    private final byte le;
    private byte[] commandHeader;
    private byte[] commandData;
    /**
     * Both modes start as Plain until a setter replaces them.
     */
    private MFPCard.CommunicationMode commandCommunicationMode = MFPCard.CommunicationMode.Plain;
    private MFPCard.CommunicationMode responseCommunicationMode = MFPCard.CommunicationMode.Plain;

    MIFAREPrimeAPDU(byte cla, byte ins, byte p1, byte p2) {
        this(cla, ins, p1, p2, (byte) 0x00);
    }

    MIFAREPrimeAPDU(byte cla, byte ins, byte p1, byte p2, byte le) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.le = le;
    }

    byte getIns() {
        return ins;
    }

    byte[] getCommandHeader() {
        return commandHeader;
    }

    void setCommandHeader(byte[] commandHeader) {
        this.commandHeader = commandHeader;
    }

    byte[] getCommandData() {
        return commandData;
    }

    MIFAREPrimeAPDU setCommandData(byte[] commandData) {
        this.commandData = commandData;
        return this;
    }

    MFPCard.CommunicationMode getCommandCommunicationMode() {
        return commandCommunicationMode;
    }

    void setCommandCommunicationMode(MFPCard.CommunicationMode mode) {
        commandCommunicationMode = mode;
    }

    MFPCard.CommunicationMode getResponseCommunicationMode() {
        return responseCommunicationMode;
    }

    void setResponseCommunicationMode(MFPCard.CommunicationMode mode) {
        responseCommunicationMode = mode;
    }

    /** The APDU as sent: header and data become the Lc data field. */
    byte[] getBytes() {
        // A null header counts as empty, and null data adds nothing, so a command with neither is
        // framed without an Lc byte.
        byte[] body = commandHeader == null ? new byte[0] : commandHeader;
        if (commandData != null) {
            body = Arrays.copyOf(body, body.length + commandData.length);
            System.arraycopy(commandData, 0, body, body.length - commandData.length, commandData.length);
        }
        // The length is 4 header bytes, plus an Lc byte and the body only when the body is
        // non-empty, plus one Le byte. Example: a 2-byte header and 3-byte data give 4 + 1 + 5 + 1
        // = 11 bytes; no header and no data give 5.
        byte[] out = new byte[4 + (body.length > 0 ? 1 + body.length : 0) + 1];
        out[0] = cla;
        out[1] = ins;
        out[2] = p1;
        out[3] = p2;
        if (body.length > 0) {
            // Lc is cast to a byte, so only the low 8 bits of the body length are written.
            out[4] = (byte) body.length;
            System.arraycopy(body, 0, out, 5, body.length);
        }
        // Le is always the last byte: 0x00 unless the five-argument constructor set another value.
        out[out.length - 1] = le;
        return out;
    }
}
