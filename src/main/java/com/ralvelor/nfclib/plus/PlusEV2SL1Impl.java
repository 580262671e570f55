/*
 * Level-1 card that hands reader access, proximity check, ISO select and ISO external authenticate
 * to a PlusEV2SL3Impl built in each constructor. Those operations therefore run on that inner card
 * and its reader. getType returns PlusEV2SL1.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

final class PlusEV2SL1Impl extends PlusCardBaseV2SL1 implements IPlusEV2SL1 {

    /**
     * Set in both constructors from the same CustomModules, so it is non-null whenever a
     * forwarding method runs.
     */
    private PlusEV2SL3Impl delegate = null;

    public PlusEV2SL1Impl(CustomModules ciClass) {
        super(ciClass);
        delegate = new PlusEV2SL3Impl(ciClass);
    }

    public PlusEV2SL1Impl(CustomModules ciClass, IMFClassic ev1) {
        super(ciClass, ev1);
        delegate = new PlusEV2SL3Impl(ciClass);
    }

    @Override
    public final IReader getReader() {
        return delegate.getReader();
    }

    @Override
    public final CardType getType() {
        return CardType.PlusEV2SL1;
    }

    @Override
    public final void proximityCheck(IKeyData aesKey, int rndLength) {
        delegate.proximityCheck(aesKey, rndLength);

    }

    @Override
    public final void isoSelect(byte[] resultStatus, IKeyData keyData) {
        delegate.isoSelect(resultStatus, keyData);

    }

    @Override
    public final void isoExternalAuthenticate(IKeyData keyData) {
        delegate.isoExternalAuthenticate(keyData);

    }
}
