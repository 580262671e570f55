/*
 * Declares the card type and details of a Plus EV1 card in SL0.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;

public interface IPlusEV1SL0 extends IPlusSL0 {
    CardType getType();
    IPlus.CardDetails getCardDetails();
}
