/*
 * Picks a card type by running each listener from a ReaderList against one tag. withModules and
 * withTag must be called first to supply the transceive modules and the tag. detect then connects
 * the reader, lets the listener classify the card, and closes the reader again. The first result
 * other than UnknownCard is returned at once, while a clone finding or a checked exception ends
 * the run. The static counters are shared by all instances and by decodeString, so every call on
 * any instance moves them.
 */
package com.ralvelor.nfclib;

import android.nfc.Tag;

import com.support.cipher.BitPermutation;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;

final class CardTypeDetector {

    private CustomModules modules;
    private Tag tag;
    /**
     * Shared step counters; each update adds a constant and takes the remainder by 128, so from
     * non-negative starts both stay in 0..127.
     */
    private static int stateIndex = 1;
    private static int stateCounter;
    /**
     * Key used by decodeString both to permute the characters and as a multiplier in its XOR step.
     */
    private static long decodeKey = 2093733878915984641L;

    /**
     * Stores the modules that detect uses to connect and close the reader; it also steps the
     * shared counters.
     */
    final CardTypeDetector withModules(CustomModules customModules) {
        int current = stateCounter + 113;
        int next = current % 128;
        stateIndex = next;
        this.modules = customModules;
        int after = next + 87;
        stateCounter = after % 128;
        if (after % 2 == 0) return this;
        // always throws a NullPointerException
        ((CardTypeDetector) null).hashCode();
        return this;
    }

    /**
     * Stores the tag that each listener receives through setTag in detect.
     */
    final CardTypeDetector withTag(Tag newTag) {
        int current = stateCounter + 111;
        stateIndex = current % 128;
        this.tag = newTag;
        if (current % 2 == 0) {
            // always throws a NullPointerException
            ((CardTypeDetector) null).hashCode();
        }

        int next = stateIndex + 81;
        stateCounter = next % 128;
        boolean flag = next % 2 == 0;
        if (flag) return this;
        // always throws an ArithmeticException
        int x = 27 / 0;
        return this;
    }

    final CardType detect(ReaderList readers) {
        // The loop walks the live list, so every readers.clear() inside it is followed straight
        // away by leaving the loop through a rethrow or a break.
        for (CardDetectionListener reader : readers.getListeners()) {
            try {
                // The reader is connected before each listener and closed after it, on the normal
                // path and in every catch, so each listener starts from a fresh connection.
                modules.getTransceive().getReader().connect();
                reader.setTag(tag);
                CardType type = reader.detectCardType(modules);
                modules.getTransceive().getReader().close();
                // UnknownCard means this listener did not recognise the card, so the next one is
                // tried.
                if (type == CardType.UnknownCard) {
                    continue;
                }

                int next = stateIndex + 31;
                stateCounter = next % 128;
                boolean flag = next % 2 == 0;
                if (!flag) {
                    // the NullPointerException is handled by the RuntimeException branch below
                    int x = ((Object[]) null).length;
                }

                // A recognised type returns with the list left intact, unlike the other exits.
                return type;
            } catch (CloneDetectedException e) {
                // A clone finding stops detection: no further listeners run and the exception
                // reaches the caller.
                modules.getTransceive().getReader().close();
                readers.clear();
                throw e;
            } catch (RuntimeException e) {
                modules.getTransceive().getReader().close();
                // The listener decides what a runtime failure means. BaseCardReader's onError
                // rethrows it as NxpNfcLibException, which ends detect without clearing the list,
                // while an onError that returns lets the loop continue.
                reader.onError(e);
            } catch (Exception ignored) {
                // A checked exception abandons the remaining listeners; after the break the method
                // still sends the analytics event and returns UnknownCard.
                modules.getTransceive().getReader().close();
                readers.clear();
                break;
            }
        }

        // Reached when no listener gave a type or after a checked exception; the list is emptied,
        // so the same ReaderList needs its listeners added again before reuse.
        readers.clear();
        AnalyticsTracker.getInstance().sendEvent(decodeString("").intern());

        CardType type = CardType.UnknownCard;
        int next = stateIndex + 117;
        stateCounter = next % 128;
        boolean flag = next % 2 != 0;
        if (flag) {
            // always throws a NullPointerException
            int x = ((Object[]) null).length;
        }

        return type;
    }

    /**
     * Turns an encoded string into text. The characters are permuted with decodeKey, and each
     * character from index 4 on is XORed with character i % 4 and with (i - 4) * decodeKey cut to
     * a char. The first four characters are then dropped from the result.
     */
    private static String decodeString(String obf) {
        char[] data = null;

        if (obf != null) {
            int count = stateCounter + 63;
            stateIndex = count % 128;
            data = obf.toCharArray();
        }

        data = BitPermutation.permute(decodeKey, data);
        int i = 4;

        int state = stateIndex + 33;
        stateCounter = state % 128;
        do {
            boolean end = i >= data.length;
            if (end) break;

            data[i] = (char) (data[i] ^ data[i % 4] ^ (i - 4) * decodeKey);
            i++;
        } while (true);

        return new String(data, 4, data.length - 4);
    }
}
