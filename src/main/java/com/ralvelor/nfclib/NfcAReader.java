/*
 * Adapts an Android NfcA tag to IReader. Connect, close, timeout and transceive calls go to the
 * tag, and IOExceptions are rethrown as NxpNfcLibException carrying only the message.
 * getProtocolDetails reads ATQA, SAK, UID and the transceive limit from the tag once and caches
 * them.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

public class NfcAReader implements IReader {

    private NfcA nfcA;
    private ProtocolDetails protocolDetails = null;

    public NfcAReader(NfcA nfcATag) {
        nfcA = nfcATag;
    }

    @Override
    public void connect() {
        try {
            nfcA.connect();
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            nfcA.close();
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return nfcA.isConnected();
    }

    @Override
    public long getTimeout() {
        return nfcA.getTimeout();
    }

    @Override
    public void setTimeout(long timeout) {
        // The long is narrowed to int, as in IsoDepReader.
        nfcA.setTimeout((int) timeout);
    }

    @Override
    public byte[] transceive(byte[] commandBytes) {
        try {
            return nfcA.transceive(commandBytes);
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    /**
     * @return Card details (ProtocolDetails)
     */
    @Override
    public ProtocolDetails getProtocolDetails() {
        // Filled once on the first call, then reused.
        if (null == protocolDetails) {
            protocolDetails = new ProtocolDetails();
            protocolDetails.atqa = nfcA.getAtqa();
            protocolDetails.maxTransceiveLength = nfcA.getMaxTransceiveLength();
            // Historical bytes are left null for this reader, unlike in IsoDepReader.
            protocolDetails.historicalBytes = null;
            protocolDetails.uid = nfcA.getTag().getId();
            protocolDetails.sak = nfcA.getSak();
        }
        return protocolDetails;
    }
}
