/*
 * Adds EV1 features to the SL3 card: native or ISO command set, ISO select and external
 * authentication, first authentication with extra data bytes, version and signature reads,
 * reader-ID commit, and an asymmetric originality check.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IKeyData;

public interface IPlusEV1SL3 extends IPlusSL3 {
    void setCommandSet(CommandSet setcmdSet);
    void isoExternalAuthenticate(IKeyData authKey);
    void isoSelect(byte[] dataBytes);
    void isoSelect(byte[] dataBytes, IKeyData authKey);
    void authenticateFirst(int secKeyNoOrKeyNo, IKeyData authKey, byte[] dataBytes);
    byte[] getVersion();
    IPlus.CardDetails getCardDetails();
    void commitReaderID(int key, byte[] signature);
    byte[] readSignature();
    boolean doAsymmetricOriginalityCheck(byte[] signature);
}
