/*
 * Declares a levelled logger in which each entry carries a level and a tag string. It logs text
 * messages with an optional Throwable, and byte arrays shown as hex, ASCII or binary. Each level
 * can be enabled, disabled and queried on its own.
 */
package com.ralvelor.nfclib.interfaces;

public interface ILogger {
    enum LogLevel {
        DEBUG, INFO, WARNING, ERROR
    }

    void log(LogLevel level, String tag, String message);

    void log(LogLevel level, String tag, String message, Throwable throwable);

    void logHexValue(LogLevel level, String tag, byte[] value);

    void logAsciiValue(LogLevel level, String tag, byte[] value);

    void logBinaryValue(LogLevel level, String tag, byte[] value);

    void enableLogging(LogLevel level);

    void disableLogging(LogLevel level);

    boolean isLoggingEnabled(LogLevel level);
}
