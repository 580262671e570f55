/*
 * Unchecked exception with no added fields; each constructor forwards its message, its cause, or
 * both to RuntimeException.
 */
package com.ralvelor.nfclib.exceptions;

public class NotSupportedException extends RuntimeException {
    public NotSupportedException() {
        super();
    }

    public NotSupportedException(String message) {
        super(message);
    }

    public NotSupportedException(Throwable cause) {
        super(cause);
    }

    public NotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
