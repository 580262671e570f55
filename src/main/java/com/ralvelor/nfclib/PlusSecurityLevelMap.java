/*
 * Maps each IPlus.SecurityLevel ordinal to a case number: SL0 to 1, SL3 to 2, and every other
 * level to 0. A missing constant is skipped rather than failing class loading.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.plus.IPlus;

final class PlusSecurityLevelMap {

    static final int[] securityLevelMap = new int[IPlus.SecurityLevel.values().length];

    static {
        try {
            securityLevelMap[IPlus.SecurityLevel.SL0.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            securityLevelMap[IPlus.SecurityLevel.SL3.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
