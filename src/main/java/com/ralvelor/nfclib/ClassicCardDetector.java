/*
 * Works out whether a detected tag is a MIFARE Classic or a Classic EV1 card. It returns
 * UnknownCard when the tag lacks Classic or NfcA support or when a clone check flags it.
 * detectCardType screens the tag through MFClassic.isClassic and NfcA. detectMifareClassic then
 * connects, authenticates sector 0 with defaultKey, reads block 0 and the UID, runs the clone
 * checks and closes the reader. A card that is not flagged goes on to isClassicEv1, which opens
 * its own connection through MFClassicEV1 and decides by total memory size. The static initializer
 * sets decodeKey before any string is decoded.
 */
package com.ralvelor.nfclib;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.classic.MFClassicEV1;
import com.ralvelor.nfclib.clonedetection.ClassicCloneDetection;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

/**
 * Class to detect Mifare classic 1K/4K chips
 *
 */
final class ClassicCardDetector extends BaseCardReader {

    /**
     * XOR term that decodeString mixes into every output character; it is set once, through
     * initDecodeKey, in the static initializer.
     */
    private static long decodeKey;
    /**
     * Six bytes of 0xFF, tried as key A and then key B for sector 0, and used as key A in both EV1
     * checks.
     */
    private static byte[] defaultKey;

    static {
        initDecodeKey();
        defaultKey = new byte[]{-1, -1, -1, -1, -1, -1};
    }

    /**
     * Checks whether the card provides MFC interface and
     * returns its type.
     */
    @Override
    public final CardType detectCardType(CustomModules module)
            throws NxpNfcLibException{
        // getTag() is the tag held by the base reader; a tag that is not Classic ends here before
        // any connection is opened.
        if( !MFClassic.isClassic(getTag()))
            return CardType.UnknownCard;

        NfcA nfca = NfcA.get(getTag());
        if(nfca == null)
        {
            return CardType.UnknownCard;
        }

        CardType cardType = detectMifareClassic(nfca, getTag());
        return cardType;
    }

    /**
     * Any failure to connect, authenticate or read is only logged and leaves clone false, so such
     * a card still reaches the EV1 test. The CloneDetectedException it raises is caught inside
     * this method, so callers only see UnknownCard.
     */
    private static CardType detectMifareClassic(NfcA nfca, Tag tag)
            throws CloneDetectedException {

        IMFClassic mifareClassic = MFClassic.get(tag);

        boolean clone = false;
        final String TAG = decodeString("").intern();
        byte[] cardData = null;

        try {
            mifareClassic.getReader().connect();

            try {
                // If key A authentication throws, key B is tried with the same bytes; a failure
                // there drops to the outer catch and skips both reads.
                mifareClassic.authenticateSectorWithKeyA(0, defaultKey);
            } catch(Exception e) {
                mifareClassic.authenticateSectorWithKeyB(0, defaultKey);
            }

            cardData = mifareClassic.readBlock(0);
            byte[] uid = mifareClassic.getUID();
            NxpLogUtils.d(decodeString("").intern(), Utilities.dumpBytes(uid));
            // Only seven-byte UIDs go through the UID check; UIDs of any other length are never
            // flagged at this step.
            if(uid.length != 7) {
                clone = false;
            } else {

                if (ClassicCloneDetection.checkNxpCard(uid)){

                    try{
                        mifareClassic.getReader().close();
                    } catch (Exception e) {
                        NxpLogUtils.d(TAG, e.getMessage(),e);
                    }

                    clone = true;
                }else {
                    clone = false;
                }
            }

            // The block 0 check runs whatever the UID result was, so it can set clone after a
            // passing UID check but never clears it.
            if (ClassicCloneDetection.detectCloneCard(cardData)) {
                try {
                    mifareClassic.getReader().close();
                } catch (Exception e) {
                    NxpLogUtils.d(TAG, e.getMessage(), e);
                }
                clone = true;
            }

            try {
                mifareClassic.getReader().close();
            } catch (Exception e) {
                NxpLogUtils.d(TAG, e.getMessage(), e);
            }

        } catch (Exception e) {
            // The error path closes the reader too, logging its own failure, before the EV1 test
            // opens another connection.
            try{
                mifareClassic.getReader().close();
            } catch(Exception ie) {
                NxpLogUtils.d(TAG, ie.getMessage(),ie);
            }
            NxpLogUtils.d(TAG, e.getMessage(),e);
        }

        // A detected clone is reported to analytics and yields an unknown card type
        try {
            if (clone) {
            	AnalyticsTracker.getInstance()
            	.sendEvent(decodeString("").intern());
                // The catch just below takes this exception, so its only effect is the early
                // UnknownCard return after the analytics event has been sent.
                throw new com.ralvelor.nfclib.exceptions.CloneDetectedException(
                                (decodeString("").intern()));
            }
        } catch (CloneDetectedException e) {
            return CardType.UnknownCard;
        }
        if(!isClassicEv1(nfca,tag)) {
            return CardType.MIFAREClassic;
        } else {
           return CardType.MIFAREClassicEV1;
        }
    }

    /**
     * Any exception inside the main try is caught and logged, including the CloneDetectedException
     * thrown for a flagged 4K block 0, so the method then returns false.
     */
    private static boolean isClassicEv1(NfcA nfca,Tag tag) throws CloneDetectedException {
        final String TAG = decodeString("").intern();
        boolean isClassicEv1 = false;
        IMFClassicEV1 mifareClassicEv1 = null;

        mifareClassicEv1 = MFClassicEV1.getClassicEV1(tag);

        if(null != mifareClassicEv1) {
            try{
                int totalMemory = 1024;

                ((MFClassicEV1) mifareClassicEv1).getReader().connect();
                totalMemory = mifareClassicEv1.getTotalMemory();
                // 1K cards are judged by the originality check after key A authentication; 4K
                // cards are judged by a type byte in block 0; any other size leaves the result
                // false.
                if(totalMemory == 1024)
                {
                    mifareClassicEv1.authenticateSectorWithKeyA(0,defaultKey);
                    if(mifareClassicEv1.doOriginalityCheck())
                    {
                        NxpLogUtils.d(TAG,
                                decodeString("").intern());
                        isClassicEv1 = true;
                    }
                }
                else if(totalMemory == 4096)
                {
                    // The type byte in block 0 sits at offset 8 for 4-byte UIDs, at offset 10 otherwise
                    boolean cardWith7ByteUid = nfca.getTag().getId().length != 4;

                    ((MFClassicEV1) mifareClassicEv1).authenticateSectorWithKeyA(0, defaultKey);
                    byte[] cardData = mifareClassicEv1.readBlock(0);
                    if(ClassicCloneDetection.detectCloneCard(cardData)){
                        com.ralvelor.nfclib.exceptions.CloneDetectedException cde =
                                new com.ralvelor.nfclib.exceptions.CloneDetectedException(
                                        (decodeString("").intern()));
                        throw  cde;
                    }

                    int typeByte = 0;
                    // A null block, or one shorter than 16 bytes, leaves typeByte at zero, so the
                    // card is not counted as EV1.
                    if((null != cardData) && (cardData.length >= 16)) {

                        if(true != cardWith7ByteUid)
                        {
                            typeByte = cardData[8] & 0xFF;
                        }
                        else
                        {
                            typeByte = cardData[10] & 0xFF;
                        }

                        // For example, a seven-byte-UID card whose block 0 byte at index 10 reads
                        // 0xE5 counts as EV1, and 0xE3 at that index does too.
                        if((typeByte == 0xE3) || (typeByte == 0xE5) ) {
                            NxpLogUtils.d(TAG,
                                    decodeString("").intern());
                            isClassicEv1 = true;
                        }
                    }
                }
            }
            catch(Exception e)
            {
                NxpLogUtils.d(TAG, e.getMessage(),e);
            }
        }
        else
        {
            //Inform to user that tag is null
            NxpLogUtils.d(TAG, decodeString("").intern());
        }


        try{
            // The close runs whether or not the checks succeeded, and is skipped when the handle
            // is null or no longer connected.
            if((mifareClassicEv1 != null) && (true == mifareClassicEv1.getReader().isConnected()))
            {
                mifareClassicEv1.getReader().close();
            }
        }
        catch(Exception ie) {
            NxpLogUtils.d(TAG, ie.getMessage(),ie);
        }

        return isClassicEv1;
    }

    /**
     * Decodes a string whose first char is the mask for the remaining chars.
     */
    private static String decodeString(String val) {
        // Output char i-1 is input char i XORed with i times the first char and with decodeKey,
        // then cut to 16 bits by the char cast. For example, with mask 3 the second output char is
        // key[2] ^ 6 ^ decodeKey.
        char[] key = val != null ? val.toCharArray(): null;
        char mask = key[0];
        char[] in_len = new char[key.length - 1];

        for (int i = 1; i < key.length; i++) {
            in_len[i - 1] = (char)(key[i] ^ (i * mask) ^ decodeKey);
        }

        return new String(in_len);
    }

    /**
     * decodeString reads decodeKey, so this must run before any decode; the static initializer
     * calls it first.
     */
    static void initDecodeKey() {
        decodeKey = 7271325688702849010L;
    }


}
