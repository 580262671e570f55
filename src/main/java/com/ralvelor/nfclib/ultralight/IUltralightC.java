/*
 * Adds to IUltralight the Ultralight C commands: 3DES authentication and key programming, page
 * configuration access, a single counter, and block locks by page.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.interfaces.IKeyData;

/** MIFARE Ultralight C: 3DES authentication, counter, block locking. */
public interface IUltralightC extends IUltralight {
    void authenticate(IKeyData keyData);

    void program3DESkey(byte[] key);

    void configurationMemoryAccess(int page, byte access);

    int counterRead();

    void counterIncrement(int value);

    boolean isBlockOfPageLocked(int pageNo);

    void lockBlockOfPage(int pageNo);

    void lockBlockingOfAllDynamicPages();
}
