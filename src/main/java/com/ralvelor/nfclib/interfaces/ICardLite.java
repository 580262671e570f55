package com.ralvelor.nfclib.interfaces;

import com.ralvelor.nfclib.CardType;

/** Uniform block/page access to a card, whatever its family. */
public interface ICardLite {
    CardType getCardType();

    IReader getReader();

    byte[] read(int address, int length);

    void write(int address, byte[] data);

    void authenticate(int address, byte[] key);
}
