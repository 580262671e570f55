/*
 * Classifies DESFire-family and related cards from the bytes of a GetVersion reply. The reader
 * first asks in the default command set and, on a length or PICC error, switches to the ISO
 * command set and asks again. A reply of at least 28 bytes that starts with 4 is then sorted by
 * bytes 1 to 3. Replies that fit no branch, and missing or empty replies, fall back to the
 * factory's MIFARE Identity check, while short replies or ones not starting with 4 give
 * UnknownCard.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.desfire.IDESFireEV1;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;

final class DesFireCardTypeReader extends BaseCardReader {

    @Override
    public final CardType detectCardType(CustomModules customModules) throws NxpNfcLibException {
        DESFireFactory factory = DESFireFactory.getInstance();
        IDESFireEV1 desFire = factory.getDESFire(customModules);
        byte[] response = null;

        try {
            response = desFire.getVersion();
        } catch (InvalidResponseLengthException | PICCException ex) {
            desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
            try {
                // An InvalidResponseLengthException on the retry leaves response null, which leads
                // to the MIFARE Identity check; a PICCException from the retry is not caught here.
                response = desFire.getVersion();
            } catch (InvalidResponseLengthException ignored) {
            }
        }

        if (response != null && response.length != 0) {
            // A reply of one or two bytes triggers one more request in ISO mode, and that new
            // reply must still pass the length and first-byte test below.
            if (response.length < 3) {
                desFire.setCommandSet(IDESFireEV1.CommandSet.ISO);
                response = desFire.getVersion();
            }

            if (response.length >= 28 && response[0] == 4) {
                // Byte 1 equal to 8 wins before any other byte is looked at.
                if (response[1] == 8) {
                    return CardType.DESFireLight;
                }

                // Byte 1 equal to 4 selects the NTAG checks. Byte 3 of 16 gives NTag413DNA first.
                // Otherwise byte 2 of 2 or -126 (0x82 as a signed byte) gives NTAG424DNA, and 8 or
                // -120 (0x88) gives NTAG424DNATagTamper. For example, 4, 4, 2, 48 returns
                // NTAG424DNA.
                if (response[1] == 4) {
                    if (response[3] == 16) {
                        return CardType.NTag413DNA;
                    }

                    if (response[2] == 2 || response[2] == -126) {
                        return CardType.NTAG424DNA;
                    }

                    if (response[2] == 8 || response[2] == -120) {
                        return CardType.NTAG424DNATagTamper;
                    }
                }

                // If nothing above matched, byte 3 picks the branch; for cases 18, 34 and 51, a
                // failed test breaks out to the Identity check.
                switch (response[3]) {
                    case 1:
                        // Byte 3 of 1 returns DESFireEV1 only when byte 1 is 1 or -127 (0x81);
                        // otherwise it returns UnknownCard without the Identity check.
                        return response[1] != -127 && response[1] != 1 ? CardType.UnknownCard : CardType.DESFireEV1;
                    case 18:
                    case 34:
                        // The same byte 1 values mean DESFireEV2 here, and only otherwise is the
                        // factory's EV3 test tried.
                        if (response[1] == 1 || response[1] == -127) {
                            return CardType.DESFireEV2;
                        }
                        if (factory.isCardDESFireEV3(response)) {
                            return CardType.DESFireEV3;
                        }
                        break;
                    case 51:
                        if (factory.isCardDESFireEV3(response)) {
                            return CardType.DESFireEV3;
                        }
                        break;
                    default:
                        break;
                }

                return DESFireFactory.getInstance().isCardMIFAREIdentity(customModules) ? CardType.MIFAREIdentity : CardType.UnknownCard;
            }

            return CardType.UnknownCard;
        } else {
            return DESFireFactory.getInstance().isCardMIFAREIdentity(customModules) ? CardType.MIFAREIdentity : CardType.UnknownCard;
        }
    }
}
