/*
 * Narrows an Ultralight EV1 to a Nano variant by its GET_VERSION answer. After the UltralightEV1
 * constructor has run, the constructor compares that answer by content with the four stored
 * answers and sets cardType to the 40 or 48 byte Nano on a match. With no match, cardType keeps
 * whatever the superclass left in it.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

/** MIFARE Ultralight Nano (40 and 48 byte variants), an Ultralight EV1 of smaller memory. */
public class UltralightNano extends UltralightEV1 {

    /* The GET_VERSION answers of the four Nano variants (emptied in this tree, like versionV11/V21). */
    private static final byte[] versionNano40_17pf = new byte[]{};
    private static final byte[] versionNano40_50pf = new byte[]{};
    private static final byte[] versionNano48_17pf = new byte[]{};
    private static final byte[] versionNano48_50pf = new byte[]{};

    UltralightNano(CustomModules modules) {
        super(modules);
        byte[] version = getVersion();
        if (Arrays.equals(version, versionNano40_17pf) || Arrays.equals(version, versionNano40_50pf)) {
            cardType = CardType.UltralightNano_40;
        } else if (Arrays.equals(version, versionNano48_17pf) || Arrays.equals(version, versionNano48_50pf)) {
            cardType = CardType.UltralightNano_48;
        }
    }

    /**
     * Hands out the stored array itself, not a copy, so writing into it changes what the
     * constructor compares against.
     */
    public static byte[] getUltralightNanoVersion_40_17pf() {
        return versionNano40_17pf;
    }

    public static byte[] getUltralightNanoVersion_40_50pf() {
        return versionNano40_50pf;
    }

    public static byte[] getUltralightNanoVersion_48_17pf() {
        return versionNano48_17pf;
    }

    public static byte[] getUltralightNanoVersion_48_50pf() {
        return versionNano48_50pf;
    }
}
