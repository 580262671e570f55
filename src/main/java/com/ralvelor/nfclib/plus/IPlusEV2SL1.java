/*
 * Adds to the IMFClassicEV1-compatible SL1 card a proximity check with an AES key and random
 * length, plus ISO select and external authentication.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

public interface IPlusEV2SL1 extends IPlusSL1 {
    IReader getReader();
    CardType getType();
    void proximityCheck(IKeyData aesKey, int rndLength);
    void isoSelect(byte[] resultStatus, IKeyData keyData);
    void isoExternalAuthenticate(IKeyData keyData);
}
