package com.ralvelor.nfclib.exceptions;

/** The library's own error: what a card operation or the licence gate throws. */
public class NxpNfcLibException extends RuntimeException {
    public NxpNfcLibException() {
        super();
    }

    public NxpNfcLibException(String message) {
        super(message);
    }

    public NxpNfcLibException(Throwable cause) {
        super(cause);
    }

    public NxpNfcLibException(String message, Throwable cause) {
        super(message, cause);
    }

    public NxpNfcLibException(Throwable cause, String message) {
        super(message, cause);
    }
}
