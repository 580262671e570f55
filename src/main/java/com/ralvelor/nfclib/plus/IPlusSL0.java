/*
 * Base SL0 view of a Plus card: only its type and details.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;

public interface IPlusSL0 extends IPlus {
    CardType getType();
    IPlus.CardDetails getCardDetails();
}
