package com.ralvelor.nfclib.interfaces;

/** Sends a command APDU to the card and hands back its response. */
public interface IApduHandler {
    byte[] apduExchange(byte[] command);

    IReader getReader();
}
