/*
 * Unchecked, so callers need not declare it. MIFAREPrimeCommandController throws it when a command
 * needs authentication that the session lacks.
 */
package com.ralvelor.nfclib.exceptions;

public class UsageException extends RuntimeException {
    public UsageException() {
        super();
    }

    public UsageException(String message) {
        super(message);
    }

    public UsageException(Throwable cause) {
        super(cause);
    }

    public UsageException(String message, Throwable cause) {
        super(message, cause);
    }
}
