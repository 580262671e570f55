/*
 * Unchecked exception that adds no state. It offers the four RuntimeException constructors: none,
 * message, cause, and message with cause.
 */
package com.ralvelor.nfclib.exceptions;

public class InvalidResponseLengthException extends RuntimeException {
    public InvalidResponseLengthException() {
        super();
    }

    public InvalidResponseLengthException(String message) {
        super(message);
    }

    public InvalidResponseLengthException(Throwable cause) {
        super(cause);
    }

    public InvalidResponseLengthException(String message, Throwable cause) {
        super(message, cause);
    }
}
