package com.support.cipher;

public final class CharMixer {
   
   /**
    * One mixing step: the sum of 32718 * in1[step % 4] and in2[(step + 2) % 4]
    * is reduced modulo 65535 into in1[(step + 3) % 4], and the quotient by 65535
    * of 32718 * in1[(step + 3) % 4] plus in2[(step + 2) % 4] goes to
    * in2[(step + 3) % 4].
    */
   public static void mixStep(final char[] in1, final char[] in2, final int step) {
      
      final char a = (char) ((32718 * in1[step % 4] + in2[(step + 2) % 4]) % 65535);
      in2[(step + 3) % 4] = (char) ((32718 * in1[(step + 3) % 4] + in2[(step + 2) % 4]) / 65535);
      in1[(step + 3) % 4] = a;
   }

   /** The callers' name of mixStep. */
   public static void mix(final char[] in1, final char[] in2, final int step) {
      mixStep(in1, in2, step);
   }

}
