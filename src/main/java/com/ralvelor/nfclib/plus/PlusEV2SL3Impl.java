/*
 * Second-generation level-3 card built on PlusEV1SL3Card that starts unconfigured; restore only
 * forwards to the parent.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;

final class PlusEV2SL3Impl extends PlusEV1SL3Card implements IPlusEV2SL3 {

    PlusEV2SL3Impl(CustomModules ciClass) {
        super(ciClass);
        this.configured = false;
    }

    @Override
    public final void restore(boolean restoreAll, int sector) {
        super.restore(restoreAll, sector);
    }
}
