/*
 * Unchecked exception that only forwards an optional message and cause to RuntimeException through
 * four constructors.
 */
package com.ralvelor.nfclib.exceptions;

public class PICCException extends RuntimeException {
    public PICCException() {
        super();
    }

    public PICCException(String message) {
        super(message);
    }

    public PICCException(Throwable cause) {
        super(cause);
    }

    public PICCException(String message, Throwable cause) {
        super(message, cause);
    }
}
