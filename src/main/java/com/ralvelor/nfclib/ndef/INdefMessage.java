package com.ralvelor.nfclib.ndef;

/** An NDEF message as the cards read and write it. */
public interface INdefMessage {
    byte[] toByteArray();
}
