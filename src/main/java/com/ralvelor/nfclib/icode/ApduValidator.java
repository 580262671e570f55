/*
 * Tests single bits of a request flag byte and checks that an address is eight bytes, throwing
 * UsageException with a message from decodeString when a check fails. Each method moves one of two
 * shared static counters on by a constant modulo 128 and reads the other, so every call changes
 * the state the next call sees. The parity of a counter picks which test or return path is taken.
 * The validate methods combine the single-bit checks, while buildAddress hands back the caller's
 * array.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * Checks request flag bits and argument shapes; a failed check throws a UsageException.
 */
final class ApduValidator {

    /**
     * Every write is taken modulo 128 from non-negative sums, so both counters stay in 0..127;
     * they are shared by all methods and never reset.
     */
    private static int sequence = 1;
    private static int namedIndices = 0;

    /**
     * Character table that decodeString indexes from a message's data offset; multiplier is mixed
     * into each character by its position.
     */
    private static char[] encoded = {};
    private static long multiplier = -6949197058208747151L;

    /**
     * Returns data itself when checkFlags accepts reqFlags and data holds exactly 8 bytes, and can
     * return an empty array when checkFlags rejects. Flags are judged before data is looked at, so
     * null data throws only when the flags pass.
     */
    static byte[] buildAddress(byte reqFlags, byte[] data) {
        // From the starting counters, sequence 1 gives i = 70, so namedIndices becomes 70 and the
        // even path is taken.
        int i = sequence + 69;
        namedIndices = i % 128;
        boolean odd = i % 2 != 0;
        boolean flagsSet = checkFlags(reqFlags);
        if (odd) {
            try {
                int unused = 84 / 0;
            } catch (Throwable t) {
                throw t;
            }
        }
        if (!flagsSet) {
            byte[] empty = new byte[0];
            int next = sequence + 33;
            namedIndices = next % 128;
            if (next % 2 == 0) {
                return empty;
            }
            try {
                int length = ((Object[]) null).length;
                return empty;
            } catch (Throwable t) {
                throw t;
            }
        }
        if (data == null || data.length != 8) {
            // intern makes repeated failures of this check share one String instance.
            throw new UsageException(decodeString(20, '\ua490', 0).intern());
        }
        return data;
    }

    private static boolean checkFlags(byte b) {
        // Accepts only when checkBit4 rejects b and the second test passes; with namedIndices at
        // 70, i = 119 and sequence becomes 119 before checkBit4 runs.
        int i = namedIndices + 49;
        sequence = i % 128;
        if (!checkBit4(b)) {
            int next = sequence + 97;
            int state = next % 128;
            namedIndices = state;
            // On the even path this tests bit 0x20.
            boolean set = next % 2 != 0 ? (b | 0x2f) == 110 : (b & 0x20) == 32;
            if (set) {
                state += 59;
                sequence = state % 128;
                if (state % 2 == 0) {
                    try {
                        int length = ((Object[]) null).length;
                        return true;
                    } catch (Throwable t) {
                        throw t;
                    }
                }
                return true;
            }
        }
        return false;
    }

    private static boolean checkBit4(byte b) {
        int base = sequence;
        int next = base + 35;
        namedIndices = next % 128;
        // On the even path the test is bit 0x04; on the odd path b ^ 3 == 2 holds only for b == 1.
        if (next % 2 == 0 ? (b & 4) == 4 : (b ^ 3) == 2) {
            namedIndices = (base + 49) % 128;
            return true;
        }
        return false;
    }

    static boolean checkBit20(byte b) {
        // With bit 0x20 clear this never returns true; with it set the result is true only when
        // sequence is odd, because sequence + 95 is then even.
        if ((b & 0x20) != 32) {
            int next = namedIndices + 51;
            sequence = next % 128;
            if (next % 2 != 0) {
                return false;
            }
            try {
                int length = ((Object[]) null).length;
                return false;
            } catch (Throwable t) {
                throw t;
            }
        }
        int next = sequence + 95;
        namedIndices = next % 128;
        return next % 2 == 0;
    }

    static boolean checkBit10(byte b) {
        int i = namedIndices + 49;
        int state = i % 128;
        sequence = state;
        // The odd path accepts when bit 0x10 is set.
        if (i % 2 == 0 ? (b | 0x34) != 96 : (b & 0x10) != 16) {
            return false;
        }
        state += 43;
        namedIndices = state % 128;
        return true;
    }

    static boolean checkBit40(byte b) {
        // Returns true only with bit 0x40 set; both outcomes move sequence on from namedIndices,
        // by 113 or by 3.
        if ((b & 0x40) == 64) {
            int i = namedIndices + 113;
            sequence = i % 128;
            if (i % 2 != 0) {
                return true;
            }
            try {
                int unused = 31 / 0;
                return true;
            } catch (Throwable t) {
                throw t;
            }
        }
        int i = namedIndices + 3;
        sequence = i % 128;
        return false;
    }

    private static boolean checkBit2(byte b) {
        int i = sequence + 59;
        int state = i % 128;
        namedIndices = state;
        // The even path tests bit 0x02; the odd path accepts only b in 0..3, since any other bit
        // would survive the OR.
        if (i % 2 == 0 ? (b & 2) == 2 : (b | 3) == 3) {
            return true;
        }
        state += 53;
        sequence = state % 128;
        return false;
    }

    static void validateFlags(byte b) {
        // Passes when either checkBit20 or checkBit2 accepts b; checkBit2 runs only after
        // checkBit20 rejects, so the counters advance differently depending on bit 0x20.
        if (!checkBit20(b)) {
            int i = sequence + 55;
            namedIndices = i % 128;
            if (!checkBit2(b)) {
                throw new UsageException(decodeString(46, '\0', 20).intern());
            }
        }
        int i = sequence + 29;
        namedIndices = i % 128;
    }

    static void validateInventoryFlags(byte b) {
        int i = namedIndices + 97;
        sequence = i % 128;
        // Rejects any b that checkBit4 does not accept.
        if (!checkBit4(b)) {
            throw new UsageException(decodeString(46, '\0', 66).intern());
        }
        int next = sequence + 29;
        namedIndices = next % 128;
        if (next % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable t) {
                throw t;
            }
        }
    }

    static void validateAddressedFlags(byte b) {
        int i = sequence + 99;
        namedIndices = i % 128;
        // Rejects any b that checkBit20 does not accept; that result also depends on the parity of
        // sequence, not on b alone.
        if (!checkBit20(b)) {
            throw new UsageException(decodeString(44, '\ud5db', 112).intern());
        }
        int next = sequence + 45;
        namedIndices = next % 128;
        if (next % 2 != 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable t) {
                throw t;
            }
        }
    }

    static void validatePasswordFlags(byte b) {
        int i = sequence + 43;
        namedIndices = i % 128;
        boolean odd = i % 2 != 0;
        boolean checkBit10 = checkBit10(b);
        if (odd) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable t) {
                throw t;
            }
        }
        // The sense is inverted here: the check throws when checkBit10 accepts b.
        if (checkBit10) {
            throw new UsageException(decodeString(43, '\u8168', 156).intern());
        }
        int next = sequence + 73;
        namedIndices = next % 128;
        if (next % 2 != 0) {
            try {
                int unused = 23 / 0;
            } catch (Throwable t) {
                throw t;
            }
        }
    }

    static void validateMode(byte b) {
        int i = namedIndices + 23;
        sequence = i % 128;
        boolean checkBit10 = checkBit10(b);
        if (i % 2 == 0) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable t) {
                throw t;
            }
        }
        // Throws only when checkBit10 and checkBit20 both reject; short-circuiting means
        // checkBit20 and its counter update run only when checkBit10 has rejected.
        if (!checkBit10 && !checkBit20(b)) {
            throw new UsageException(decodeString(66, '\udd88', 199).intern());
        }
        int next = namedIndices + 107;
        sequence = next % 128;
        if (next % 2 != 0) {
            return;
        }
        try {
            int unused = 93 / 0;
        } catch (Throwable t) {
            throw t;
        }
    }

    // Decodes an entry of the encoded message table.
    private static String decodeString(int length, char keyOffset, int dataOffset) {
        int i = namedIndices + 39;
        sequence = i % 128;
        char[] chars = new char[length];
        int pos = 0;
        while (pos < length) {
            int next = sequence + 59;
            namedIndices = next % 128;
            if (next % 2 != 0) {
                chars[pos] = (char) (encoded[dataOffset >>> pos] / (pos / multiplier) ^ keyOffset);
                pos += 77;
                continue;
            }
            // Each character is the table entry at dataOffset + pos XORed with pos * multiplier
            // and keyOffset, cut to its low 16 bits by the char cast.
            chars[pos] = (char) (encoded[dataOffset + pos] ^ pos * multiplier ^ keyOffset);
            pos++;
        }
        String str = new String(chars);
        int next = sequence + 115;
        namedIndices = next % 128;
        return str;
    }
}
