package com.ralvelor.nfclib.plus;

/** MIFARE Plus card: security levels, sub types, command sets and card details. */
public interface IPlus {
    enum SecurityLevel { SL0, SL3, UNKNOWN }

    enum SubType { PLUS_S, PLUS_SE, PLUS_X, UNKNOWN }

    enum CommandSet { Native, ISO }

    /** What getCardDetails() reports about the card. */
    class CardDetails {
        public String cardName;
        public String deliveryType;
        public byte[] uid;
        public byte[] atqa;
        public short sak;
        public byte[] historicalBytes;
        public int maxTranscieveLength;
        public byte vendorID;
        public int totalMemory;
        public String securityLevel;
    }
}
