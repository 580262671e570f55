/*
 * Second-generation level-0 card that inherits everything from PlusEV1SL0Impl except getType,
 * which returns PlusEV2SL0; restore only forwards to the parent.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

final class PlusEV2SL0Impl extends PlusEV1SL0Impl implements IPlusEV2SL0 {

    PlusEV2SL0Impl(CustomModules ciClass) {
        super(ciClass);
    }

    @Override
    public final CardType getType() {
        return CardType.PlusEV2SL0;
    }

    @Override
    public final void restore(boolean restoreAll, int sector) {
        super.restore(restoreAll, sector);
    }
}
