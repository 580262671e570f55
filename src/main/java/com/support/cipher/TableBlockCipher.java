package com.support.cipher;

public final class TableBlockCipher {
   
   /**
    * Runs 16 Feistel rounds over the four chars of ins, which are overwritten
    * with the result.
    * 
    * @param ins Block operated on, at least 4 chars
    * @param roundKeys Round keys, at least 18 entries
    * @param reverse When false, the keys are used in reverse order
    * @return The two result words
    */
   public static int[] cryptBlock(final char[] ins, final int[] roundKeys,
         final boolean reverse) {
      
      int in0 = (ins[0] << 16) + ins[1]; // combine 2 chars to one int
      int in1 = (ins[2] << 16) + ins[3];
      
      if (!reverse) reverseKey(roundKeys);
      
      for (int i = 0; i < 16; i++) {
         // Feistel round
         final int temp = roundKeys[i] ^ in0;
         in0 = roundFunction(temp) ^ in1;
         in1 = temp; // store saved
      }
      
      final int res0 = in0 ^ roundKeys[16];
      final int res1 = roundKeys[17] ^ in1;
      
      if (!reverse) reverseKey(roundKeys);
      
      final int[] _out = new int[] { res1, res0 };
      
      ins[0] = (char) (_out[0] >>> 16);
      ins[1] = (char) (_out[0]);
      ins[2] = (char) (_out[1] >>> 16);
      ins[3] = (char) (_out[1]);
      
      return _out;
   }
   
   /**
    * Reverse the key so same operations can be done for encryption and
    * decryption
    */
   public static void reverseKey(final int[] key) {
      for (int i = 0; i < key.length / 2; i++) {
         final int temp = key[i];
         key[i] = key[key.length - i - 1];
         key[key.length - i - 1] = temp;
      }
   }
   
   /**
    * Round function: one table lookup per byte of the input.
    */
   public static int roundFunction(final int inS) {
      
      final CipherTables tables = CipherTables.instance;
      final int val =
         ((tables.sboxes[0][inS >>> 24] + tables.sboxes[1][(inS >>> 16) & 0xff])
         ^ tables.sboxes[2][(inS >>> 8) & 0xff]) + tables.sboxes[3][inS & 0xff]; // ^ is xor
      
      return val;
   }
   /** The callers' names of cryptBlock. */
   public static int[] process(final char[] ins, final int[] roundKeys, final boolean reverse) {
      return cryptBlock(ins, roundKeys, reverse);
   }

   public static int[] processBlock(final char[] ins, final int[] roundKeys, final boolean reverse) {
      return cryptBlock(ins, roundKeys, reverse);
   }

   public static int[] transform(final char[] ins, final int[] roundKeys, final boolean reverse) {
      return cryptBlock(ins, roundKeys, reverse);
   }

   public static int[] decryptBlock(final char[] ins, final int[] roundKeys, final boolean reverse) {
      return cryptBlock(ins, roundKeys, reverse);
   }

}
