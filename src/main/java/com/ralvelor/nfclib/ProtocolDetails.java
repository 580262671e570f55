package com.ralvelor.nfclib;

/**
 * What the reader learnt of the card at the protocol level; filled by the IReader implementations.
 */
public class ProtocolDetails {
    public byte[] uid;
    public byte[] atqa;
    public short sak;
    public byte[] historicalBytes;
    public int maxTransceiveLength;
    public byte dsfid;
    public byte nfcVResponseFlags;
}
