package com.cynelin.vivimass.common;

/**
 * A Runnable for timers that also has a one-shot step, runonce().
 */
public interface RunnableEx extends Runnable {
    void runonce();
}
