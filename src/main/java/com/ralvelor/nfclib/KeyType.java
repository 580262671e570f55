package com.ralvelor.nfclib;

public enum KeyType {
    UNKNOWN, AES128, THREEDES, TWO_KEY_THREEDES, THREE_KEY_THREEDES
}
