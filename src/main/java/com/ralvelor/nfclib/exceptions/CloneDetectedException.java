/*
 * Unchecked exception with no fields of its own; its four constructors pass nothing, a message, a
 * cause or both to RuntimeException.
 */
package com.ralvelor.nfclib.exceptions;

public class CloneDetectedException extends RuntimeException {
    public CloneDetectedException() {
        super();
    }

    public CloneDetectedException(String message) {
        super(message);
    }

    public CloneDetectedException(Throwable cause) {
        super(cause);
    }

    public CloneDetectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
