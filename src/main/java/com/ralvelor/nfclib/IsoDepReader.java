/*
 * Adapts an Android IsoDep tag to IReader. Connect, close, timeout and transceive calls go
 * straight to the tag, and each IOException becomes an unchecked NxpNfcLibException. ATQA and SAK
 * are supplied by the caller, and getProtocolDetails combines them with tag data into one cached
 * ProtocolDetails.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

public class IsoDepReader implements IReader {

    private IsoDep isoDep;
    /**
     * The -1 default is always replaced by the constructor argument.
     */
    private short sak = -1;
    private byte atqa[];
    private ProtocolDetails protocolDetails = null;

    public IsoDepReader(IsoDep isoDepTag, byte[] atqa, short sak) {
        isoDep = isoDepTag;
        this.atqa = atqa;
        this.sak = sak;
    }

    @Override
    public void connect() {
        try {
            isoDep.connect();
        } catch (IOException e) {
            // Only connect passes the IOException on as the cause.
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            isoDep.close();
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return isoDep.isConnected();
    }

    @Override
    public long getTimeout() {
        return isoDep.getTimeout();
    }

    @Override
    public void setTimeout(long timeout) {
        // The long is narrowed to int, so values above Integer.MAX_VALUE wrap.
        isoDep.setTimeout((int) timeout);
    }

    @Override
    public byte[] transceive(byte[] commandBytes) {
        try {
            return isoDep.transceive(commandBytes);
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    /**
     * @return Card details (ProtocolDetails)
     */
    @Override
    public ProtocolDetails getProtocolDetails() {
        // Built on the first call; later calls return the same object without querying the tag
        // again.
        if (null == protocolDetails) {
            protocolDetails = new ProtocolDetails();
            protocolDetails.atqa = atqa;
            protocolDetails.historicalBytes = isoDep.getHistoricalBytes();
            protocolDetails.uid = isoDep.getTag().getId();
            protocolDetails.maxTransceiveLength = isoDep.getMaxTransceiveLength();
            protocolDetails.sak = sak;
        }
        return protocolDetails;
    }
}
