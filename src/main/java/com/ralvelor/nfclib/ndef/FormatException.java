package com.ralvelor.nfclib.ndef;

/** The library's unchecked form of android.nfc.FormatException: the bytes are no valid NDEF message. */
public class FormatException extends RuntimeException {
    public FormatException(String message) {
        super(message);
    }
}
