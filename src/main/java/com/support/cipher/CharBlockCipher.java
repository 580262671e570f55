package com.support.cipher;

public final class CharBlockCipher {
   
   /**
    * Runs 16 rounds over block[0] and block[1]; the block is changed in place.
    */
   public static void encrypt(final char[] block, final char i1,
         final char i2, final char i3, final char i4) {
      
      char delta = 0xe370, n = 16;
      // TEA (Tiny Encryption Algorithm) design (Wheeler & Needham) 
      while (n > 0) {
         block[1] -= (block[0] + delta) ^
         ((block[0] << 4) + i3) ^ ((block[0] >>> 5) + i4);
         block[0] -= ((block[1] + delta) ^ 
         ((block[1] << 4) + i1) ^ ((block[1] >>> 5) + i2));
         
         delta -= 40503; // 0x9e37
         --n;
      }
   }

   /** The callers' names of encrypt. */
   public static void decrypt(final char[] block, final char i1, final char i2, final char i3, final char i4) {
      encrypt(block, i1, i2, i3, i4);
   }

   public static void decryptBlock(final char[] block, final char i1, final char i2, final char i3, final char i4) {
      encrypt(block, i1, i2, i3, i4);
   }

   public static void decipherPair(final char[] block, final char i1, final char i2, final char i3, final char i4) {
      encrypt(block, i1, i2, i3, i4);
   }

   public static void process(final char[] block, final char i1, final char i2, final char i3, final char i4) {
      encrypt(block, i1, i2, i3, i4);
   }

}
