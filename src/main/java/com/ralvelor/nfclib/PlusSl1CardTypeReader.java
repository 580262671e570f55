/*
 * Detects a Plus card in SL1. A SAK of 18 or 8 gives PlusSL1, and APDU exchanges then refine it:
 * when the last reply has bytes 1 and 2 equal to 4 and 2, byte 4 of 17 gives EV1 and 34 gives EV2.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.utils.Utilities;

final class PlusSl1CardTypeReader extends BaseCardReader {

    @Override
    public final CardType detectCardType(CustomModules customModules) throws NxpNfcLibException {
        CardType type = CardType.UnknownCard;

        try {
            NfcA nfcA = NfcA.get(getTag());
            short sak = nfcA.getSak();
            if (sak == 18 || sak == 8) {
                type = CardType.PlusSL1;
            }

            byte[] response = customModules.getTransceive().apduExchange(Utilities.append(new byte[][]{}));
            // The first exchange's reply is sent back to the card unchanged as the next command.
            customModules.getTransceive().apduExchange(response);

            byte[] versionCommand = new byte[]{};
            response = customModules.getTransceive().apduExchange(versionCommand);

            if (response[1] == 4 && response[2] == 2) {
                if (response[4] == 17) {
                    type = CardType.PlusEV1SL1;
                } else if (response[4] == 34) {
                    type = CardType.PlusEV2SL1;
                }
            }
        } catch (Exception ignored) {
            type = CardType.UnknownCard;
        }

        return type;
    }
}
