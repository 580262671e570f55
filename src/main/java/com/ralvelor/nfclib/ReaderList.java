/*
 * Holds detection listeners in insertion order; getListeners hands out the live list itself, so
 * clearing it also empties what a caller is iterating.
 */
package com.ralvelor.nfclib;

import java.util.ArrayList;

final class ReaderList {

    private ArrayList<CardDetectionListener> listeners = new ArrayList<>();

    final void addListener(CardDetectionListener listener) {
        listeners.add(listener);
    }

    final void clear() {
        listeners.clear();
    }

    final ArrayList<CardDetectionListener> getListeners() {
        return listeners;
    }
}
