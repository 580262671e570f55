/*
 * Screens a tag for being a clone and never names a card type. detectCardType returns UnknownCard
 * unless checkTag reports a match, in which case it throws CloneDetectedException, which
 * CardTypeDetector passes on after clearing its listener list. checkTag looks at the first byte of
 * the tag ID, and only when it has the accepted value does it send a two-byte NfcA command and
 * compare the start of the reply with a reference array. The static counters are shared with
 * decodeString and choose branches by their parity.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.support.cipher.BitPermutation;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.util.Arrays;

final class CloneCheckReader extends BaseCardReader {

    private static int stateIndex;
    /**
     * Key for decodeString's permutation and XOR step, separate from CardTypeDetector's key.
     */
    private static long decodeKey = 849401669548654970L;
    private static int nextState = 1;

    @Override
    public final CardType detectCardType(CustomModules customModules) throws NxpNfcLibException {
        int state = stateIndex + 1;
        nextState = state % 128;
        // Both branches call checkTag; the parity of stateIndex + 1 decides which of them runs.
        boolean shouldCheckFirst = state % 2 == 0;
        boolean isClone;
        if (!shouldCheckFirst) {
            isClone = checkTag();
        } else {
            isClone = checkTag();
            // always throws a NullPointerException
            ((CloneCheckReader) null).hashCode();
        }
        // Only a clone match leads to an exception, and its message comes from decodeString.
        if (isClone) {
            throw new CloneDetectedException(decodeString("").intern());
        }
        // Both parity branches return UnknownCard, so this reader never selects a type and the
        // detector moves on to the next listener.
        CardType result = CardType.UnknownCard;
        int next = nextState + 37;
        stateIndex = next % 128;
        if (next % 2 == 0) {
            return result;
        }
        return result;
    }

    private boolean checkTag() {
        int localState = stateIndex + 71;
        nextState = localState % 128;
        // The parity chooses which first ID byte is accepted: 52 when localState is odd, 114 when
        // it is even. Any other value closes NfcA and reports no clone without talking to the
        // card.
        boolean shouldUseHistorical = localState % 2 == 0;
        NfcA nfcA;
        byte[] history = new byte[0];
        if (!shouldUseHistorical) {
            nfcA = NfcA.get(getTag());
            byte[] bytes = getTag().getId();
            if (bytes[0] != 52) {
                try {
                    nfcA.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        } else {
            nfcA = NfcA.get(getTag());
            byte[] bytes = getTag().getId();
            if (bytes[0] != 114) {
                try {
                    nfcA.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }
        int next = stateIndex + 57;
        nextState = next % 128;
        try {
            // The command is the bytes 48 and 19 joined by Utilities.append.
            byte[] appended = Utilities.append((byte) 48, (byte) 19);
            byte[] response = nfcA.transceive(appended);
            // copyOfRange yields exactly four bytes and pads with zeros when the reply is shorter,
            // so only the first four reply bytes decide the match.
            response = Arrays.copyOfRange(response, 0, 4);
            // A match counts as a clone; either way NfcA is closed before returning.
            if (Arrays.equals(response, history)) {
                nfcA.close();
                return true;
            }
            nfcA.close();
            return false;
        } catch (IOException e) {
            // A failed exchange counts as no clone: the error is printed, NfcA is closed, and
            // false is returned on both parity branches.
            e.printStackTrace();
            try {
                nfcA.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            int after = stateIndex + 33;
            nextState = after % 128;
            if (after % 2 != 0) {
                return false;
            }
            return false;
        }
    }

    /**
     * When the parity of nextState + 105 sends a step to the XOR rule, it works like
     * CardTypeDetector's decoder: permute with decodeKey, XOR each character from index 4 with
     * character idx % 4 and with (idx - 4) * decodeKey, then drop the first four. Each call also
     * moves both static counters.
     */
    private static String decodeString(String obfuscated) {
        int indicator = nextState + 93;
        stateIndex = indicator % 128;
        char[] data;
        if (obfuscated == null) {
            data = null;
        } else {
            stateIndex = (nextState + 61) % 128;
            data = obfuscated.toCharArray();
        }
        data = BitPermutation.permute(decodeKey, data);
        int idx = 4;
        while (idx < data.length) {
            int marker = nextState + 105;
            stateIndex = marker % 128;
            if (marker % 2 != 0) {
                data[idx] = (char) ((data[idx] | data[idx << 5]) & (idx - 3 | decodeKey));
                idx += 39;
            } else {
                data[idx] = (char) (data[idx] ^ data[idx % 4] ^ (idx - 4) * decodeKey);
                idx++;
            }
        }
        return new String(data, 4, data.length - 4);
    }
}
