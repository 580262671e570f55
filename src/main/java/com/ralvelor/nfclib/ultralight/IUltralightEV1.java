/*
 * Adds to IUltralight the Ultralight EV1 commands: version and signature reads, ranged fast reads,
 * numbered counters with tearing checks, password setup and page and configuration locks.
 */
package com.ralvelor.nfclib.ultralight;

/** MIFARE Ultralight EV1: version, signature, counters, password protection. */
public interface IUltralightEV1 extends IUltralight {
    byte[] getVersion();

    byte[] readSignature();

    boolean doOriginalityCheck();

    byte[] fastRead(int startPage, int endPage);

    /**
     * Counters are chosen by number here, where IUltralightC has a single unnumbered counter.
     */
    int counterRead(int counterNo);

    void counterIncrement(int counterNo, int value);

    boolean checkTearingEvent(int counterNo);

    byte[] authenticatePwd(byte[] password);

    void programPwd(byte[] password);

    void programPack(byte[] pack);

    void enablePasswordProtection(boolean readAndWrite, int startPage);

    void setNegativePwdLimit(byte limit);

    boolean isBlockOfPageLocked(int pageNo);

    void lockBlockOfPage(int pageNo);

    void lockBlockingOfAllDynamicPages();

    void lockTheConfiguration();
}
