/*
 * Builds a command from a class byte, an instruction byte and optional data, and sends it through
 * an IApduHandler. exchange parses the reply against the frame that produced it, and passes the
 * reply's extra value to IcodeResponse.throwForStatus when the reply carries no payload.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.interfaces.IApduHandler;

final class ApduFrame {

    private byte cls;
    private byte ins;
    private byte[] data;

    ApduFrame() {
    }

    public static IcodeResponse exchange(IApduHandler handler, ApduFrame frame) {
        IcodeResponse resp = IcodeResponse.parse(handler.apduExchange(frame.toBytes()), frame);
        if (!resp.hasPayload()) {
            IcodeResponse.throwForStatus(resp.getExtra());
        }
        return resp;
    }

    ApduFrame(byte cls, byte ins, byte[] data) {
        this.cls = cls;
        this.ins = ins;
        this.data = data;
    }

    final byte[] toBytes() {
        // Null and empty data both give a bare two-byte header; three data bytes give a five-byte
        // array.
        byte[] bArr = new byte[((this.data == null || this.data.length == 0) ? 0 : this.data.length) + 2];
        bArr[0] = this.cls;
        bArr[1] = this.ins;
        if (!(this.data == null || this.data.length == 0)) {
            System.arraycopy(this.data, 0, bArr, 2, this.data.length);
        }
        return bArr;
    }
}
