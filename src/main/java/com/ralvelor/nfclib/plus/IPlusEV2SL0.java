/*
 * Adds to the EV1 SL0 card a restore that takes a restore-all flag and a sector.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;

public interface IPlusEV2SL0 extends IPlusEV1SL0 {
    CardType getType();
    void restore(boolean restoreAll, int sector);
}
