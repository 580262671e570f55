package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * Builds ICODE command frames.
 *
 * Each build*() method validates its arguments, assembles the payload and
 * tags the resulting frame with its command code.
 */
final class IcodeCommandBuilder {

    // ---- Command code 0x01: count + data, optionally preceded by one more byte ----

    /**
     * Build a frame with a leading byte and a count byte followed by the data.
     *
     * @param flags  request flags; both bits 0x04 and 0x10 must be set
     * @param prefix first byte of the payload
     * @param count  second byte of the payload, must be positive
     * @param data   data (must be non-null and non-empty)
     * @return frame tagged with command code 0x01
     * @throws UsageException if the arguments or flags are invalid
     */
    static ApduFrame buildWithPrefixBytes(byte flags, byte prefix, byte count, byte[] data) {
        int next = rotateB + 89;
        rotateA = next % 128;
        checkArguments(flags, count, data);
        boolean bothSet = hasEitherFlag(flags);
        if (next % 2 != 0) {
            int fail = 36 / 0;
        }
        if (!bothSet) {
            throw new UsageException(lic(37, '\0', 332).intern());
        }
        byte[] wrappedData = new byte[data.length + 2];
        wrappedData[0] = prefix;
        wrappedData[1] = count;
        System.arraycopy(data, 0, wrappedData, 2, data.length);
        ApduFrame frame = new ApduFrame(flags, (byte) 1, wrappedData);
        int after = rotateA + 101;
        rotateB = after % 128;
        return frame;
    }

    /**
     * Build a frame with a count byte followed by the data.
     *
     * @param flags request flags; bit 0x04 must be set
     * @param count first byte of the payload, must be positive
     * @param data  data (must be non-null and non-empty)
     * @return frame tagged with command code 0x01
     * @throws UsageException if the arguments or flags are invalid
     */
    static ApduFrame buildWithPrefixByte(byte flags, byte count, byte[] data) {
        checkArguments(flags, count, data);
        byte[] wrappedData = new byte[data.length + 1];
        wrappedData[0] = count;
        System.arraycopy(data, 0, wrappedData, 1, data.length);
        ApduFrame frame = new ApduFrame(flags, (byte) 1, wrappedData);
        int next = rotateB + 77;
        rotateA = next % 128;
        return frame;
    }

    /**
     * Validate arguments for the count-prefixed frames.
     *
     * @param flags request flags; bit 0x04 must be set
     * @param count count byte (must be positive)
     * @param data  data (must be non-null and non-empty)
     * @throws UsageException if any validation fails
     */
    private static void checkArguments(byte flags, byte count, byte[] data) {
        int next = rotateB + 97;
        rotateA = next % 128;
        if (count <= 0) {
            throw new UsageException(lic(50, '\u510b', 369).intern());
        }
        if (data == null || data.length == 0) {
            throw new UsageException(lic(37, '\0', 419).intern());
        }
        if (!isFlag4Set(flags)) {
            throw new UsageException(lic(43, '\u73b7', 456).intern());
        }
        int after = rotateA + 3;
        rotateB = after % 128;
        if (after % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    // ---- Command code 0x02 ----

    /**
     * Build a frame holding only the addressing body.
     *
     * Flag 0x10 must be clear and flag 0x20 must be set.
     *
     * @param flags request flags
     * @param uid   addressing bytes
     * @return frame tagged with command code 0x02
     * @throws UsageException if the flag checks fail
     */
    static ApduFrame buildChecked(byte flags, byte[] uid) {
        int next = rotateA + 123;
        rotateB = next % 128;
        boolean flag16 = isFlag16Set(flags);
        if (next % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        if (flag16) {
            throw new UsageException(lic(40, '\0', 251).intern());
        }
        if (!isFlag20Set(flags)) {
            throw new UsageException(lic(41, '\0', 291).intern());
        }
        byte[] assembled = CustomModules.getUtility().append(new byte[][]{ApduValidator.buildAddress(flags, uid)});
        ApduFrame frame = new ApduFrame(flags, (byte) 2, assembled);
        int after = rotateA + 27;
        rotateB = after % 128;
        return frame;
    }

    // ---- Body-only frames ----

    /**
     * Build a frame holding only the addressing body.
     *
     * @param flags request flags
     * @param uid   addressing bytes
     * @return frame tagged with command code 0x28
     */
    static ApduFrame buildRaw(byte flags, byte[] uid) {
        byte[] body = ApduValidator.buildAddress(flags, uid);
        ApduFrame frame = new ApduFrame(flags, (byte) 40, body);
        int next = rotateB + 97;
        rotateA = next % 128;
        if (next % 2 != 0) {
            ((IcodeCommandBuilder) null).superHashCode();
        }
        return frame;
    }

    /**
     * Build a frame holding only the addressing body.
     *
     * @param flags request flags
     * @param uid   addressing bytes
     * @return frame tagged with command code 0x26
     */
    static ApduFrame buildUnchecked(byte flags, byte[] uid) {
        byte[] assembled = CustomModules.getUtility().append(new byte[][]{ApduValidator.buildAddress(flags, uid)});
        ApduFrame frame = new ApduFrame(flags, (byte) 38, assembled);
        int next = rotateB + 109;
        rotateA = next % 128;
        return frame;
    }

    /**
     * Build a frame holding only the addressing body.
     *
     * @param flags request flags
     * @param uid   addressing bytes
     * @return frame tagged with command code 0x2A
     */
    static ApduFrame buildPlain(byte flags, byte[] uid) {
        byte[] cmd = ApduValidator.buildAddress(flags, uid);
        ApduFrame frame = new ApduFrame(flags, (byte) 42, cmd);
        int next = rotateA + 115;
        rotateB = next % 128;
        if (next % 2 == 0) {
            int fail = 1 / 0;
        }
        return frame;
    }

    /**
     * Build a frame holding only the addressing body.
     *
     * @param flags request flags
     * @param uid   addressing bytes
     * @return frame tagged with command code 0x2B
     */
    static ApduFrame buildPlainAlt(byte flags, byte[] uid) {
        byte[] cmd = ApduValidator.buildAddress(flags, uid);
        ApduFrame frame = new ApduFrame(flags, (byte) 43, cmd);
        int next = rotateB + 93;
        rotateA = next % 128;
        if (next % 2 != 0) {
            int fail = 78 / 0;
        }
        return frame;
    }

    /**
     * Build a frame carrying the given data as is.
     *
     * Flag 0x10 must be clear and flag 0x20 must be set.
     *
     * @param flags request flags
     * @param data  payload, used directly
     * @return frame tagged with command code 0x25
     * @throws UsageException if the flag checks fail
     */
    static ApduFrame buildPlainNoCheck(byte flags, byte[] data) {
        int next = rotateB + 53;
        rotateA = next % 128;
        if (isFlag16Set(flags)) {
            throw new UsageException(lic(40, '\0', 251).intern());
        }
        if (!isFlag20Set(flags)) {
            throw new UsageException(lic(41, '\0', 291).intern());
        }
        ApduFrame frame = new ApduFrame(flags, (byte) 37, data);
        int after = rotateB + 43;
        rotateA = after % 128;
        return frame;
    }

    // ---- Body followed by single bytes ----

    /**
     * @return frame tagged with command code 0x20: body + value
     */
    static ApduFrame buildWithAppendedByte(byte flags, byte[] uid, byte value) {
        byte[] assembled = CustomModules.getUtility().append(ApduValidator.buildAddress(flags, uid), value);
        ApduFrame frame = new ApduFrame(flags, (byte) 32, assembled);
        int next = rotateA + 99;
        rotateB = next % 128;
        return frame;
    }

    /**
     * @return frame tagged with command code 0x22: body + value
     */
    static ApduFrame buildWithTrailingByteAlt(byte flags, byte[] uid, byte value) {
        byte[] cmd = ApduValidator.buildAddress(flags, uid);
        byte[] assembled = CustomModules.getUtility().append(new byte[][]{cmd, {value}});
        ApduFrame frame = new ApduFrame(flags, (byte) 34, assembled);
        int next = rotateA + 31;
        rotateB = next % 128;
        return frame;
    }

    /**
     * @return frame tagged with command code 0x27: body + value
     */
    static ApduFrame buildWithByteSuffix(byte flags, byte[] uid, byte value) {
        byte[] cmd = ApduValidator.buildAddress(flags, uid);
        byte[] assembled = CustomModules.getUtility().append(new byte[][]{cmd, {value}});
        ApduFrame frame = new ApduFrame(flags, (byte) 39, assembled);
        int next = rotateA + 37;
        rotateB = next % 128;
        return frame;
    }

    /**
     * @return frame tagged with command code 0x29: body + value
     */
    static ApduFrame buildWithTrailingByte(byte flags, byte[] uid, byte value) {
        byte[] cmd = ApduValidator.buildAddress(flags, uid);
        byte[] assembled = CustomModules.getUtility().append(new byte[][]{cmd, {value}});
        ApduFrame frame = new ApduFrame(flags, (byte) 41, assembled);
        int next = rotateA + 71;
        rotateB = next % 128;
        return frame;
    }

    /**
     * Build a frame with the body, a value and a 4-byte tail.
     *
     * @param flags request flags
     * @param uid   addressing bytes
     * @param value byte placed after the body
     * @param tail  tail bytes (must be non-null, exactly 4 bytes)
     * @return frame tagged with command code 0x21
     * @throws UsageException if tail is null or not 4 bytes
     */
    static ApduFrame buildWithFourByteTail(byte flags, byte[] uid, byte value, byte[] tail) {
        int next = rotateB + 121;
        rotateA = next % 128;
        if (tail == null || tail.length != 4) {
            throw new UsageException(lic(30, '\ua7aa', 0).intern());
        }
        byte[] cmd = ApduValidator.buildAddress(flags, uid);
        byte[] assembled = CustomModules.getUtility().append(new byte[][]{cmd, {value}, tail});
        ApduFrame frame = new ApduFrame(flags, (byte) 33, assembled);
        int after = rotateA + 103;
        rotateB = after % 128;
        return frame;
    }

    /**
     * @return frame tagged with command code 0x23: body + first + second
     */
    static ApduFrame buildWithTwoBytes(byte flags, byte[] uid, byte first, byte second) {
        byte[] cmd = ApduValidator.buildAddress(flags, uid);
        byte[] assembled = CustomModules.getUtility().append(new byte[][]{cmd, {first}, {second}});
        ApduFrame frame = new ApduFrame(flags, (byte) 35, assembled);
        int next = rotateA + 105;
        rotateB = next % 128;
        if (next % 2 == 0) {
            int fail = 21 / 0;
        }
        return frame;
    }

    /**
     * @return frame tagged with command code 0x2C: body + first + second
     */
    static ApduFrame buildWithBytePair(byte flags, byte[] uid, byte first, byte second) {
        byte[] assembled = CustomModules.getUtility().append(new byte[][]{ApduValidator.buildAddress(flags, uid), {first, second}});
        ApduFrame frame = new ApduFrame(flags, (byte) 44, assembled);
        int next = rotateB + 111;
        rotateA = next % 128;
        if (next % 2 != 0) {
            ((IcodeCommandBuilder) null).superHashCode();
        }
        return frame;
    }

    /**
     * Build a frame with the body followed by a byte and a count.
     *
     * @throws UsageException if count <= 0
     * @return frame tagged with command code 0x2D
     */
    static ApduFrame buildWithBytePairChecked(byte flags, byte[] uid, byte first, byte count) {
        int next = rotateB + 119;
        rotateA = next % 128;
        if (next % 2 != 0) {
            int fail = 96 / 0;
        }
        if (count <= 0) {
            throw new UsageException(lic(42, '\0', 86).intern());
        }
        byte[] assembled = CustomModules.getUtility().append(new byte[][]{ApduValidator.buildAddress(flags, uid), {first, count}});
        ApduFrame frame = new ApduFrame(flags, (byte) 45, assembled);
        int after = rotateA + 5;
        rotateB = after % 128;
        if (after % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return frame;
    }

    // ---- Body combined with byte arrays ----

    /**
     * @return frame tagged with command code 0x3B: prefix + body
     */
    static ApduFrame buildWithLeadingArray(byte flags, byte[] uid, byte[] prefix) {
        byte[] assembled = CustomModules.getUtility().append(new byte[][]{prefix, ApduValidator.buildAddress(flags, uid)});
        ApduFrame frame = new ApduFrame(flags, (byte) 59, assembled);
        int next = rotateB + 113;
        rotateA = next % 128;
        if (next % 2 != 0) {
            int fail = 21 / 0;
        }
        return frame;
    }

    /**
     * Build a frame with the body followed by a 2-byte tail.
     *
     * @throws UsageException if tail is null or not 2 bytes
     * @return frame tagged with command code 0x30
     */
    static ApduFrame buildWithArrayTail(byte flags, byte[] uid, byte[] tail) {
        if (tail != null) {
            int next = rotateA + 119;
            rotateB = next % 128;
            if (tail.length == 2) {
                byte[] assembled = CustomModules.getUtility().append(new byte[][]{ApduValidator.buildAddress(flags, uid), tail});
                ApduFrame frame = new ApduFrame(flags, (byte) 48, assembled);
                int after = rotateA + 67;
                rotateB = after % 128;
                if (after % 2 == 0) {
                    int fail = 52 / 0;
                }
                return frame;
            }
        }
        throw new UsageException(lic(29, '\u6a8a', 128).intern());
    }

    /**
     * Build a frame with the body followed by a 2-byte tail.
     *
     * @throws UsageException if tail is null or not 2 bytes
     * @return frame tagged with command code 0x32
     */
    static ApduFrame buildWithArrayTailAlt(byte flags, byte[] uid, byte[] tail) {
        int next = rotateB + 41;
        int counter = next % 128;
        rotateA = counter;
        if (tail != null) {
            counter += 121;
            rotateB = counter % 128;
            if (tail.length == 2) {
                byte[] assembled = CustomModules.getUtility().append(new byte[][]{ApduValidator.buildAddress(flags, uid), tail});
                ApduFrame frame = new ApduFrame(flags, (byte) 50, assembled);
                int after = rotateB + 61;
                rotateA = after % 128;
                return frame;
            }
        }
        throw new UsageException(lic(30, '\uaafe', 221).intern());
    }

    /**
     * Build a frame with the body, a 2-byte array and a non-empty payload.
     *
     * @throws UsageException if first is not 2 bytes or payload is null or empty
     * @return frame tagged with command code 0x31
     */
    static ApduFrame buildWithArrayAndPayload(byte flags, byte[] uid, byte[] first, byte[] payload) {
        int next = rotateB + 25;
        int counter = next % 128;
        rotateA = counter;
        if (first == null || first.length != 2) {
            throw new UsageException(lic(30, '\uaafe', 221).intern());
        }
        if (payload != null) {
            int check = counter + 21;
            rotateB = check % 128;
            int length = payload.length;
            if (check % 2 == 0) {
                int fail = ((Object[]) null).length;
            }
            if (length != 0) {
                byte[] assembled = CustomModules.getUtility().append(new byte[][]{ApduValidator.buildAddress(flags, uid), first, payload});
                return new ApduFrame(flags, (byte) 49, assembled);
            }
        }
        throw new UsageException(lic(31, '\ue766', 190).intern());
    }

    /**
     * Build a frame with the body followed by two arrays.
     *
     * @throws UsageException if either array is null or has the wrong length
     * @return frame tagged with command code 0x33
     */
    static ApduFrame buildWithTwoArrays(byte flags, byte[] uid, byte[] first, byte[] second) {
        if (first != null) {
            int next = rotateA + 53;
            int counter = next % 128;
            rotateB = counter;
            boolean firstValid = next % 2 != 0 ? first.length == 2 : first.length == 3;
            if (firstValid) {
                if (second != null) {
                    counter += 61;
                    rotateA = counter % 128;
                    if (second.length == 2) {
                        byte[] assembled = CustomModules.getUtility().append(new byte[][]{ApduValidator.buildAddress(flags, uid), first, second});
                        return new ApduFrame(flags, (byte) 51, assembled);
                    }
                }
                throw new UsageException(lic(31, '\ue766', 190).intern());
            }
        }
        throw new UsageException(lic(33, '\0', 157).intern());
    }

    /**
     * Build a frame with the body followed by two 2-byte arrays.
     *
     * @throws UsageException if either array is null or not 2 bytes
     * @return frame tagged with command code 0x3D
     */
    static ApduFrame buildWithTwoArraysAlt(byte flags, byte[] uid, byte[] first, byte[] second) {
        int counter = rotateB;
        int next = counter + 3;
        rotateA = next % 128;
        if (first != null) {
            counter += 37;
            rotateA = counter % 128;
            if (first.length == 2) {
                if (second == null || second.length != 2) {
                    throw new UsageException(lic(31, '\ue766', 190).intern());
                }
                byte[] assembled = CustomModules.getUtility().append(new byte[][]{ApduValidator.buildAddress(flags, uid), first, second});
                return new ApduFrame(flags, (byte) 61, assembled);
            }
        }
        throw new UsageException(lic(33, '\0', 157).intern());
    }

    /**
     * Build a frame from the data as is, followed by two 2-byte arrays.
     *
     * @throws UsageException if either array is null or not 2 bytes
     * @return frame tagged with command code 0x3C
     */
    static ApduFrame buildWithCheckedParts(byte flags, byte[] data, byte[] first, byte[] second) {
        int counter = rotateB;
        int next = counter + 39;
        rotateA = next % 128;
        if (next % 2 != 0) {
            int fail = 70 / 0;
        }
        if (first != null && second != null) {
            int check = counter + 85;
            rotateA = check % 128;
            if (first.length == 2 && second.length == 2) {
                byte[] assembled = CustomModules.getUtility().append(new byte[][]{data, first, second});
                ApduFrame frame = new ApduFrame(flags, (byte) 60, assembled);
                int after = rotateA + 113;
                rotateB = after % 128;
                if (after % 2 == 0) {
                    int fail = 85 / 0;
                }
                return frame;
            }
        }
        throw new UsageException(lic(56, '\u1de5', 30).intern());
    }

    // ---- Flag helpers ----

    private static boolean isFlag4Set(byte flags) {
        int next = rotateA + 27;
        int counter = next % 128;
        rotateB = counter;
        if ((flags & 0x04) != 0x04) {
            return false;
        }
        counter += 91;
        rotateA = counter % 128;
        return true;
    }

    private static boolean isFlag16Set(byte flags) {
        int counter = rotateB;
        int next = counter + 99;
        rotateA = next % 128;
        boolean set = false;
        if ((flags & 0x10) == 0x10) {
            counter += 109;
            rotateA = counter % 128;
            if (counter % 2 == 0) {
                set = true;
            }
        }
        return set;
    }

    private static boolean isFlag20Set(byte flags) {
        int next = rotateB + 93;
        int counter = next % 128;
        rotateA = counter;
        if ((flags & 0x20) == 0x20) {
            return true;
        }
        counter += 39;
        rotateB = counter % 128;
        if (counter % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return false;
    }

    // True only when both bits 0x04 and 0x10 are set.
    private static boolean hasEitherFlag(byte flags) {
        int next = rotateA + 63;
        int counter = next % 128;
        rotateB = counter;
        if ((flags & 0x14) == 0x14) {
            counter += 29;
            int updated = counter % 128;
            rotateA = updated;
            int check = updated + 25;
            rotateB = check % 128;
            if (check % 2 == 0) {
                ((IcodeCommandBuilder) null).superHashCode();
            }
            return true;
        }
        return false;
    }

    static boolean isFlagValid(byte flags) {
        if (!isFlag4Set(flags) && (flags & 0x40) == 0x40) {
            int next = rotateA + 59;
            rotateB = next % 128;
            return true;
        }
        int next = rotateA + 87;
        rotateB = next % 128;
        return false;
    }

    // ---- Rolling counters stepped by every method; on some values the guarded statements throw at runtime ----
    private static int rotateA = 0;
    private static int rotateB = 1;
    private static char[] encodedChars = {};
    private static long decryptKey = 9139370104412159797L;

    // Decodes an encoded message from encodedChars.
    private static String lic(int length, char key, int offset) {
        int next = rotateA + 85;
        rotateB = next % 128;
        char[] arrayOfChar = new char[length];
        int index = next % 2 == 0 ? 1 : 0;
        while (index < length) {
            int step = rotateB + 45;
            rotateA = step % 128;
            if (step % 2 != 0) {
                arrayOfChar[index] = (char) (int) ((encodedChars[offset % index] + index / decryptKey) / key);
                index += 80;
                continue;
            }
            arrayOfChar[index] = (char) (int) (encodedChars[offset + index] ^ index * decryptKey ^ key);
            index++;
        }
        String result = new String(arrayOfChar);
        int after = rotateA + 71;
        rotateB = after % 128;
        return result;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
