/*
 * Decides whether an NfcA tag is a clone by connecting, reading the tag UID and, only when the
 * first UID byte is 0x34, sending a two-byte 0x30 0x13 command and comparing the first four reply
 * bytes with cloneResp. The tag is closed before each return, and log tags come from decodeString,
 * which rebuilds characters from packed ints through TableBlockCipher using the static key.
 */
package com.ralvelor.nfclib.clonedetection;

import android.nfc.tech.NfcA;
import android.util.Log;

import com.support.cipher.TableBlockCipher;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.util.Arrays;

public class UltralightCloneDetection {
	
	/**
	 * state and otherState are shared static counters; each step adds a constant to one and stores
	 * the result mod 128 in the other, so values written stay in 0..127.
	 */
	private static int state = 1;
	private static int otherState;
	private static int[] key = new int[]{};
	
	public static boolean detectMikron(NfcA tag)
            throws CloneDetectedException {
        try {
            tag.connect();
        } catch (IOException e){
            Log.d(decodeString(new int[]{}, 15).intern(), e.getMessage());
        }
        byte[] uid = tag.getTag().getId();
        byte[] cloneResp = new byte[]{};

        // Any other first UID byte skips the command, closes the tag and returns false.
        if(uid[0] == 0x34) {
            try {
                byte[] cmd = Utilities.append((byte) 0x30, (byte) 0x13);
                byte[] sign_resp = Arrays.copyOfRange(tag.transceive(cmd), 0, 4);
                // Only a reply whose first four bytes equal cloneResp reaches the true return; any
                // difference closes the tag and returns false.
                if (!Arrays.equals(sign_resp, cloneResp)) {
                    tag.close();
                    return false;
                }
                int counter = state + 1;
                otherState = counter % 128;
                if (counter % 2 != 0){
                }
                tag.close();
                return true;
            } catch (IOException e) {
                Log.d(decodeString(new int[]{}, 15).intern(), e.getMessage(), e);
            }
            try {
                tag.close();
            } catch (IOException e){
                Log.d(decodeString(new int[]{}, 15).intern(), e.getMessage(), e);
            }
            return false;
        }
        try {
            tag.close();
        } catch (IOException e) {
            Log.d(decodeString(new int[]{}, 15).intern(), e.getMessage(), e);
            return false;
        }
        int counter = otherState + 25;
        state = counter % 128;
        return false;
    }

    private static String decodeString(int[] myInt, int t) {
        int counter = otherState + 109;
        state = counter % 128;
        if (counter % 2 != 0){
        }
        char block[] = new char[4];
        // Each int holds two chars (high 16 bits, then low 16 bits), so n ints yield 2n chars;
        // ints are consumed in pairs as one four-char cipher block, and only the first t chars are
        // returned.
        char decoded[] = new char[myInt.length << 1];
        // The cipher gets a clone so any change it makes to its key array does not reach the
        // static key.
        int[] keyCopy = key.clone();
        for(int i = 0; (i < myInt.length ? 0 : 1) != 1; i += 2) {
            block[0] = (char) (myInt[i] >> 16);
            block[1] = (char) myInt[i];
            block[2] = (char) (myInt[i + 1] >> 16);
            block[3] = (char) myInt[i + 1];

            TableBlockCipher.processBlock(block, keyCopy, false);

            decoded[i << 1] = block[0];
            decoded[(i << 1) + 1] = block[1];
            decoded[(i << 1) + 2] = block[2];
            decoded[(i << 1) + 3] = block[3];
            int loopCounter = state + 35;
            otherState = loopCounter % 128;
            if (loopCounter % 2 != 0){
            }
        }
        return new String(decoded, 0, t);
    }

}
