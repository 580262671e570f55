/*
 * Encrypts or decrypts data counter-style on top of the nibble evaluator, with each 16-byte block
 * processed under its own key, derived by evaluating the current counter value. doCrypt reads the
 * first array as an unsigned counter of nBits nibbles and takes the blocks from the iv argument.
 * It works out how many low nibbles change across all blocks, evaluates the unchanging leading
 * nibbles once and stores the result as a checkpoint. Each block then only evaluates its changing
 * nibbles, with whitening. Short final blocks get 0x80 padding, which decryption can strip again,
 * and every call first rewinds the updated key.
 */
package com.ralvelor.nfclib.desfire;

import com.support.cipher.CharBlockCipher;

import java.math.BigInteger;
import java.util.Arrays;

class Lrp_LRICB extends Lrp_Eval {

    /**
     * Index of the updated key, reapplied by every doCrypt call before any evaluation.
     */
    private final int encryptionKeyIndex;

    public Lrp_LRICB(byte[] key, int encryptionKeyIndex) 
    {
        super(key);        
        this.encryptionKeyIndex = encryptionKeyIndex;
        // Builds the plaintext table and sets slot 16 to updated key number encryptionKeyIndex.
        super.generateSecretPlaintexts(encryptionKeyIndex);
    }

    public byte[] doEnc(byte[] plaintext, int nBits, byte[] iv, boolean unpadding)
            throws Exception {

        return doCrypt(plaintext, nBits, iv, unpadding, true);
    }

    public byte[] doDec(byte[] cipherText, int nBits, byte[] iv, boolean unpadding)
            throws Exception {

        return doCrypt(cipherText, nBits, iv, unpadding, false);
    }

    private byte[] doCrypt(byte[] plaintext, int nBits, byte[] iv, boolean unpadding,
            boolean encryptionMode) throws Exception {

        // Checks the data argument: without unpadding it must be a non-empty multiple of 16 bytes.
        validateInput(iv, unpadding);

        // Sign 1 reads the bytes as an unsigned big-endian counter, so {0x00, 0xFF} gives 255.
        BigInteger plaintextLength = new BigInteger(1, plaintext);

        int numberOfBlocks = getNumBlocks(iv, unpadding, encryptionMode);

        int numberOfNibbles = getNumChangingNibbles(nBits, iv,
                plaintextLength, numberOfBlocks);

        byte[] cipherTextOut = new byte[numberOfBlocks << 4];

        // Restores slot 16 to the updated key, replacing the checkpoint left by an earlier call.
        rewindUpdatedKey(this.encryptionKeyIndex);

        // Evaluates the leading nBits - numberOfNibbles nibbles, which stay the same for every
        // block; with nBits 8 and 2 changing nibbles, that is the first 6 nibbles of the counter
        // bytes.
        byte[] T = doEval(plaintext, nBits - numberOfNibbles, false); 

        // From here each doEval starts from T, so a block only needs its changing nibbles.
        super.setCheckpoint(T);

        for (int i = 0; i < numberOfBlocks; i++) 
        {
            // Takes up to 16 bytes; the last block may be shorter, or empty when padding added a
            // whole block.
            byte[] M = Arrays.copyOfRange(iv, i << 4, (i << 4)
                    + Math.min(iv.length - (i << 4), 16));
            // The low numberOfNibbles nibbles of the current counter value.
            byte[] B = getReducedIV(plaintextLength, numberOfNibbles);
            // Evaluated with whitening, the result becomes this block's key.
            B = doEval(B, numberOfNibbles, true);

            M = LRP_LRICB_FinalTransformation(M, B, encryptionMode);
            System.arraycopy(M, 0, cipherTextOut, i << 4, 16);
            // The counter wraps to zero once it needs more than nBits * 4 bits: with nBits 2, 0xFF
            // + 1 = 0x100 has 9 bits and becomes 0.
            plaintextLength = plaintextLength.add(BigInteger.ONE);
            if (plaintextLength.bitLength() > (nBits << 2)) {
                plaintextLength = BigInteger.ZERO;
            }
        }

        // Padding is only stripped on decryption; on encryption LRP_LRICB_FinalTransformation adds
        // it.
        if ((!encryptionMode) && (unpadding)) {
            cipherTextOut = stripPadding(cipherTextOut);
        }
        return cipherTextOut;
    }

    private byte[] stripPadding(byte[] plaintext) {
        int numBytesToStrip = 0;
        // Counts bytes from the end up to and including the last 0x80 (-128), so ... 0x41 0x80
        // 0x00 0x00 strips 3; with no 0x80 the count reaches the full length and an empty array
        // results.
        for (int i = plaintext.length - 1; i >= 0; i--) {
            numBytesToStrip++;
            if (plaintext[i] == -128)
                break;
        }
        if (plaintext.length == numBytesToStrip) {
            plaintext = new byte[0];
        } else {
            plaintext = Arrays.copyOfRange(plaintext, 0, plaintext.length
                    - numBytesToStrip);
        }
        return plaintext;
    }

    private byte[] LRP_LRICB_FinalTransformation(byte[] M, byte[] B,
            boolean encryptionMode) {
        byte[] ml = new byte[16];
        // A block shorter than 16 bytes gets 0x80 right after its data, then zeros; a 16-byte
        // block is used as is.
        if (M.length < 16) {
            ml[M.length] = Byte.MIN_VALUE;
        }
        if (M.length > 0) {
            System.arraycopy(M, 0, ml, 0, M.length);
        }
        return aesOperation(B, ml, encryptionMode);
    }

    private byte[] getReducedIV(BigInteger plaintextLength, int numChanginNibbles) {
        // Keeps the low numChanginNibbles * 4 bits of the counter.
        BigInteger tmp = plaintextLength.mod(BigInteger.valueOf(2)
                .pow(numChanginNibbles << 2));

        // an odd nibble count is left-aligned in the byte array
        if ((numChanginNibbles & 0x1) == 1) {
            tmp = tmp.shiftLeft(4);
        }
        // Rounds the nibble count up to whole bytes: with 3 nibbles, counter 0x1234 gives 0x234,
        // shifted to 0x2340, so doEval reads nibbles 2, 3, 4 from {0x23, 0x40}.
        int reducedIVLength = (numChanginNibbles + 1) / 2;
        byte[] reducedIV = new byte[reducedIVLength];
        byte[] tmpByte = tmp.toByteArray();
        // toByteArray can add a leading zero sign byte, as 0xFF becomes {0x00, 0xFF}, which is
        // skipped; a shorter result is copied right-aligned, so 0x05 with 4 nibbles gives {0x00,
        // 0x05}.
        int startIndex = tmpByte.length > reducedIVLength ? 1 : 0;

        try{
            System.arraycopy(tmpByte, startIndex, reducedIV,
                                reducedIVLength - tmpByte.length + startIndex,
                                        tmpByte.length - startIndex);
                            }
                            catch(Exception ex)
                            {
                                System.out.println(decodeString("").intern());
                            }
                        return reducedIV;

           }


    private static int getNumChangingNibbles(int nBits, byte[] IV,
            BigInteger M, int numBlocks) throws Exception {
        // XOR of the first and past-the-end counter values sets every bit that changes across the
        // blocks; rounding its bit length up to nibbles gives the count, e.g. 0x0F and 0x10 give
        // 0x1F, 5 bits, 2 nibbles.
        int nibblesNeeded = (M.xor(M.add(BigInteger.valueOf(numBlocks))))
                .bitLength();
        nibblesNeeded = (nibblesNeeded + 3) / 4;
        // A count above nBits is capped at nBits.
        if (nibblesNeeded <= nBits) {
            nBits = nibblesNeeded;
        }
        return nBits;
    }

    private static int getNumBlocks(byte[] plaintext, boolean unpadding,
            boolean encryptionMode) {
        int numberOfBlocks;
        // Decryption, and encryption without padding, use ceil(length / 16), so 32 bytes give 2
        // blocks.
        if ((!unpadding) || (!encryptionMode)) {
            numberOfBlocks = (plaintext.length + 16 - 1) / 16;
        } else {
            // Encryption with padding always leaves room for the 0x80 byte: 16 bytes give 2
            // blocks, 5 bytes give 1.
            numberOfBlocks = (plaintext.length + 16) / 16;
        }
        return numberOfBlocks;
    }

    private static void validateInput(byte[] plaintext, boolean unpadding)
            throws Exception {
        // Empty data is only allowed when padding is used.
        if ((plaintext.length == 0) && (!unpadding)) {
            throw new Exception(decodeString("").intern());
        }
        if ((!unpadding) && (plaintext.length % 16 != 0)) {
            throw new Exception(decodeString("").intern());
        }
    }


    private static char decodeKeyA = 0x1c91;
          private static char decodeKeyB = 0x7f02;
          private static char decodeKeyD = 0x48d4;
          private static char decodeKeyC = 0x92ee;
          
          // Decodes an obfuscated string constant; the first decoded char holds the length.
          private static String decodeString(String decodeInput)
          {
              char[] toDecode = decodeInput == null ? null : decodeInput.toCharArray();
              char[] temp = new char[toDecode.length];
              char[] temp1 = new char[2];
              for (int index = 0; index < toDecode.length; index+=2) 
              {
                  temp1[0] = toDecode[index];
                  temp1[1] = toDecode[index+1];
                  CharBlockCipher.decipherPair(temp1, decodeKeyB, decodeKeyC,decodeKeyA,decodeKeyD);
                  temp[index] = temp1[0];
                  temp[index+1] = temp1[1];
              }
              int dec = temp[0];
              String str = new String(temp,1,dec);
              return str;
    }
 }
