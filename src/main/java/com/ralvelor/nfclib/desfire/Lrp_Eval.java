/*
 * Evaluates a keyed chain of block-cipher calls over a sequence of 4-bit nibbles. From the master
 * key it derives sixteen secret plaintexts, one per nibble value, and an updated key kept in the
 * extra last slot of the same table. generateSecretPlaintexts must run before rewindUpdatedKey,
 * setCheckpoint or doEval, since they all use that table. doEval starts from the last slot and,
 * for each nibble, encrypts the matching plaintext under the running value, so setCheckpoint can
 * replace the chain's starting key. Every step goes through aesOperation and one shared Cipher,
 * which getPRG uses to turn a key into a fixed-pattern block.
 */
package com.ralvelor.nfclib.desfire;

import com.support.cipher.CharBlockCipher;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class Lrp_Eval {


    /**
     * Bits consumed per evaluation step; 4 makes each step read one nibble and sizes the table to
     * 2^4 + 1 = 17 entries.
     */
    private final int blockBits;
    /**
     * One instance reused by every aesOperation call, reinitialised with the key and direction
     * each time.
     */
    private Cipher cipher;
    private byte[] key;
    /**
     * Indices 0 to 15 hold the plaintext for nibble values 0 to 15; index 16 holds doEval's
     * starting key, set by generateUpdatedKey or setCheckpoint.
     */
    private byte[][] secretPlaintexts;


    CustomModules modulesObj;

    private final static String TAG = "";


    public Lrp_Eval(byte[] key) {
                this.blockBits = 4;
                setKey(key);
                try {
                    this.cipher = Cipher
                            .getInstance(decodeString("").intern());

                } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                    modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString("").intern(), e.getMessage());
                }
            }


    public void setKey(byte[] key)
            { 
        // Keeps a private copy, so later changes to the caller's array do not alter the derived
        // values.
        byte[] bArrayTempval = (byte[])key.clone();
        this.key = bArrayTempval; 
    }


    public void generateSecretPlaintexts(int StateB) {

        // The plaintext chain is seeded with the master key's 0x55 block, while generateUpdatedKey
        // starts its chain from the 0xAA block.
        byte[] PRGForUpdatedKey = getPRG(this.key, 0);
        this.secretPlaintexts = new byte[(int) (Math.pow(2, this.blockBits) + 1)][];
        // Runs 16 times and leaves the last slot free; each round stores the 0xAA output as
        // plaintext i and uses the 0x55 output as the next chain key.
        for (int arrayIndex = 0; arrayIndex < this.secretPlaintexts.length - 1;  arrayIndex++) {

            this.secretPlaintexts[arrayIndex] = getPRG(PRGForUpdatedKey, 1);
            PRGForUpdatedKey = getPRG(PRGForUpdatedKey, 0);

        }
        // Fills slot 16 last; until this runs, doEval has no starting key.
        this.generateUpdatedKey(StateB);

    }


    /**
     * Rebuilds the updated key from the master key, which discards any checkpoint stored in slot
     * 16.
     */
    void rewindUpdatedKey(int rewindStep) 
    { 
        generateUpdatedKey(rewindStep);    
    }


    public void setCheckpoint(byte[] val) 
    {  
        byte[] bArrayTempval = val; 
        // The copy keeps the stored checkpoint independent of the caller's array.
        byte[] bArrayTempval2 = bArrayTempval.clone();
        val = bArrayTempval2;

        // Replaces the updated key as doEval's starting value until rewindUpdatedKey restores it.
        this.secretPlaintexts[(int) Math.pow(2, this.blockBits)] = val;
    }


    private void generateUpdatedKey(int stateb) 
    {

        byte[] updatedKey = getPRG(this.key, 1);

        // Runs stateb + 1 rounds, so stateb is a zero-based index: stateb 0 stores the 0xAA output
        // of the first chain key, stateb 2 that of the third; only the last round's value
        // survives.
        for (int arrayIndex = 0; arrayIndex <= stateb; arrayIndex++) 
        {

            this.secretPlaintexts[(int) Math.pow(2, this.blockBits)] = getPRG(updatedKey, 1);
            updatedKey = getPRG(updatedKey, 0);           
        }   
    }


    private byte[] getPRG(byte[] key, int decisionBit) {

        byte[] prgByte = new byte[16];
        // Decision bit 0 selects a block of 0x55 bytes; any other value selects 0xAA.
        if (decisionBit == 0) {
            Arrays.fill(prgByte, (byte) 0x55);
        } else {
            Arrays.fill(prgByte, (byte) 0xAA);
        }
        return aesOperation(key, prgByte, true);
    }


    protected byte[] aesOperation(byte[] key, byte[] data, boolean mode) {
        byte[] encData = null;
        SecretKeySpec skeySpec = new SecretKeySpec(key, decodeString("").intern());
        try {
            // mode true encrypts and false decrypts.
            if (mode)
                this.cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            else
                this.cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        } catch (InvalidKeyException e) {
            modulesObj.getLogger().log(ILogger.LogLevel.ERROR, decodeString("").intern(), e.getMessage());
        }
        try {
            // If the cipher rejects the data, encData keeps its initial null and that is returned.
            encData = this.cipher.doFinal(data);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            modulesObj.getLogger().log(ILogger.LogLevel.ERROR, decodeString("").intern(), e.getMessage());
        }
        return encData;
    }


    byte[] doEval(byte[] nibbles, int numberOfNibbles, boolean withenningOutput) {

        // Starts from slot 16, which holds either the updated key or a checkpoint.
        byte[] currentValue = (byte[]) this.secretPlaintexts[(this.secretPlaintexts.length - 1)]
                .clone();
        // nibbleIndex counts bits, one nibble per step
        for (int nibbleIndex = 0; nibbleIndex < (numberOfNibbles << 2); nibbleIndex += this.blockBits) {
            // Each nibble picks one of the 16 plaintexts, which is encrypted under the running
            // value to give the next one; bytes {0x3A} with two nibbles encrypt plaintext 3, then
            // plaintext 10.
            int x = getNibbleValue(nibbles, nibbleIndex);
            currentValue = aesOperation(currentValue, this.secretPlaintexts[x], true);
        }
        // Whitening encrypts a zero block under the final chain value.
        if (withenningOutput) {
            currentValue = withenOutput(currentValue);
        }
        return currentValue;
    }


    private byte[] withenOutput(byte[] S) 
    {
        byte[] encData;       
        encData = aesOperation(S, new byte[16], true);
        return encData;
    }


    private int getNibbleValue(byte[] nibbles, int nibbleIndex)
    {

        int nibbleValue = 0;
        // nibbleIndex is a bit position that advances by 4, so nibbleOffset is 0 for the high
        // nibble and 4 for the low one.
        int byteIndex = nibbleIndex / 8;
        int nibbleOffset = nibbleIndex % 8;
        // Masks the chosen nibble and shifts it down: for byte 0x3A, offset 0 gives 0x30 >> 4 = 3
        // and offset 4 gives 0x0A >> 0 = 10; the int mask also drops the sign bits of a negative
        // byte.
        int tempnibbleValue = ((nibbles[byteIndex]) & (0xF0>>nibbleOffset))>>(4-nibbleOffset); 
        nibbleValue |= (tempnibbleValue);

        return nibbleValue;
    }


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

    private static char decodeKeyA = 0xff3b;
    private static char decodeKeyB = 0xbbe0;
    private static char decodeKeyD = 0xa16c;
    private static char decodeKeyC = 0xbfc1;
}
