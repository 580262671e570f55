package com.ralvelor.nfclib.interfaces;

import com.ralvelor.nfclib.ProtocolDetails;

/** The connection to one card (an android.nfc tech or any other transceiver). */
public interface IReader {
    void connect();

    void close();

    boolean isConnected();

    long getTimeout();

    void setTimeout(long timeout);

    /** The callers' int form of setTimeout(long). */
    default void setTimeout(int timeout) {
        setTimeout((long) timeout);
    }

    byte[] transceive(byte[] command);

    ProtocolDetails getProtocolDetails();
}
