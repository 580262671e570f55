/*
 * Declares page-oriented access to an Ultralight card: single-page and whole-card reads, page
 * writes, and page locking and block locking. It also covers OTP writes, read-only and
 * configuration locks, formatting and clearing, Type 2 tag checks, and NDEF read and write through
 * INdefMessage. getCardDetails bundles name, delivery type and memory figures; delivery type and
 * total memory also have their own getters.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;

/** MIFARE Ultralight: 4-byte pages, lock bits, OTP, NDEF (Type 2 Tag). */
public interface IUltralight {

    /** What an Ultralight card tells of itself. */
    class CardDetails {
        public String cardName;
        public String deliveryType;
        public int totalMemory;
        public int freeMemory;
    }

    IReader getReader();

    CardType getType();

    CardDetails getCardDetails();

    String getDeliveryType();

    boolean isNXP();

    byte[] getUID();

    byte[] getManufacturerUID();

    byte[] read(int pageNo);

    byte[] readAll();

    void write(int pageNo, byte[] pageData);

    boolean isPageLocked(int pageNo);

    void lockPage(int pageNo);

    void blockStaticLocking(int blockNo);

    void lockBlockingOfAllStaticPagesAndCCPage();

    void makeCardReadOnly();

    void disableLockingAndConfiguration();

    void format();

    void clear();

    void formatT2T();

    /**
     * Unlike the no-argument form, this takes the memory size, static lock byte and capability
     * byte explicitly.
     */
    void formatT2T(int memSize, byte staticLockByte, byte capabilityByte);

    boolean isT2T();

    void writeOTPBytes(byte[] otpBytes);

    int getTotalMemory();

    int getUserMemory();

    void writeNDEF(INdefMessage message);

    INdefMessage readNDEF();
}
