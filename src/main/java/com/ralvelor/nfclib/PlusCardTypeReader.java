/*
 * Identifies Plus cards and their security level in two stages. First it decides whether the card
 * is one at all: the factory's EV1 test, an EV2 test on the version reply, and for cards that pass
 * neither, either the historical bytes against four signatures or, without historical bytes, a
 * probe APDU. Then one more APDU is sent, and its first reply byte (11 for SL3, 12 for SL0) is
 * mapped through PlusSecurityLevelMap and combined with the EV2/EV1 flags to pick the type.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.plus.IPlus;
import com.ralvelor.nfclib.plus.PlusFactory;

import java.util.Arrays;

final class PlusCardTypeReader extends BaseCardReader {

    private static final byte[] historicalSignatureA = new byte[]{};
    private static final byte[] historicalSignatureB = new byte[]{};
    private static final byte[] historicalSignatureC = new byte[]{};
    private static final byte[] historicalSignatureD = new byte[]{};

    @Override
    public final CardType detectCardType(CustomModules customModules) throws NxpNfcLibException {
        IsoDep isoDep = IsoDep.get(getTag());
        boolean isPlusEV1 = PlusFactory.getInstance().isCardPlusEV1(customModules);
        byte[] historical = isoDep.getHistoricalBytes();
        boolean isPlusEV2 = isPlusEV2(customModules);
        boolean validSignature;
        // If the card is neither EV1 nor EV2 and has historical bytes, only an exact match with
        // one of the four signatures lets it continue; the probe APDU is not tried.
        if (!isPlusEV1 && !isPlusEV2 && historical != null && historical.length > 0) {
            validSignature = Arrays.equals(historical, historicalSignatureB) ||
                    Arrays.equals(historical, historicalSignatureA) ||
                    Arrays.equals(historical, historicalSignatureC) ||
                    Arrays.equals(historical, historicalSignatureD);
            if (!validSignature) {
                return CardType.UnknownCard;
            }
        } else {
            // Reached when EV1 or EV2 is true, which makes the flag false while the check below
            // still passes on those flags, or when there are no historical bytes, in which case
            // isPlusResponse decides.
            validSignature = !isPlusEV1 && !isPlusEV2 && isPlusResponse(customModules);
        }

        if (isPlusEV1 || isPlusEV2 || validSignature) {
            byte[] payload = new byte[0];
            byte[] reply = customModules.getTransceive().apduExchange(payload);
            IPlus.SecurityLevel securityLevel;
            // A null or empty reply, or a first byte other than 11 or 12, leaves the level
            // UNKNOWN, which ends in UnknownCard even for an EV1 or EV2 card.
            if (reply != null && reply.length > 0) {
                if (reply[0] == 11) {
                    securityLevel = IPlus.SecurityLevel.SL3;
                } else if (reply[0] == 12) {
                    securityLevel = IPlus.SecurityLevel.SL0;
                } else {
                    securityLevel = IPlus.SecurityLevel.UNKNOWN;
                }
            } else {
                securityLevel = IPlus.SecurityLevel.UNKNOWN;
            }

            // The map turns SL0 into case 1 and SL3 into case 2, and every other level hits the
            // array default 0. EV2 is tested before EV1, so a card passing both reports EV2; for
            // example, EV1 true, EV2 false and a reply starting with 12 returns PlusEV1SL0.
            switch (PlusSecurityLevelMap.securityLevelMap[securityLevel.ordinal()]) {
                case 1:
                    if (isPlusEV2) {
                        return CardType.PlusEV2SL0;
                    }

                    if (isPlusEV1) {
                        return CardType.PlusEV1SL0;
                    }

                    return CardType.PlusSL0;
                case 2:
                    if (isPlusEV2) {
                        return CardType.PlusEV2SL3;
                    }

                    if (isPlusEV1) {
                        return CardType.PlusEV1SL3;
                    }

                    return CardType.PlusSL3;
                default:
                    return CardType.UnknownCard;
            }
        }
        return CardType.UnknownCard;
    }

    /**
     * A reply counts as a Plus answer only when it has at least two bytes and its first byte is
     * -112 (0x90), 9, 11 or 12; a one-byte reply is rejected even with those values.
     */
    private static boolean isPlusResponse(CustomModules customModules) {
        byte[] request = new byte[0];
        byte[] response = customModules.getTransceive().apduExchange(request);
        if (response != null && response.length != 0) {
            return response.length > 1 && (response[0] == -112 || response[0] == 9 || response[0] == 11 || response[0] == 12);
        } else {
            return false;
        }
    }

    private static boolean isPlusEV2(CustomModules customModules) {
        // Any failure while reading or judging the version is taken as not EV2, so detection goes
        // on with the other tests.
        try {
            PlusFactory factory = PlusFactory.getInstance();
            byte[] version = factory.getVersion(customModules);
            return factory.isCardPlusEV2(version);
        } catch (Exception e) {
            return false;
        }
    }
}
