package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public class ICodeSLIX2 extends ICodeBase implements IICodeSLIX2 {
    private static int stateA = 1;
    private static int stateB = 0;
    private static long decodeKey ;
    private static char[] decodeTable;

    // Rebuilds an encoded string from the character table.
    private static String decodeString(int length, char key, int offset)
    {
        char[] decodedChars = new char[length];
        int index = 0;
        while ((index < length ? 'X' : '1') != '1')
        {
            int next = stateA + 121;
            stateB = next % 128;
            if (next % 2 != 0)
            {
                decodedChars[index] = (char)(int)( decodeTable [offset >> index]*(index + decodeKey) / key);
                index+=25;
            }
            else
            {
                decodedChars[index] = (char)(int)(((int) decodeTable [offset + index]^index*decodeKey)^key);
                index++;
            }
        }
        String result = new String(decodedChars);
        int checker = stateA + 1;
        stateB = checker % 128;
        if ((checker % 2 != 0 ? 61 : 73) != 61) {
            return result;
        }
        try {
            int i = 51 / 0;
            return result;
        } catch (Throwable th) {
            throw th;
        }
    }
    static
    {
        try
        {
            char[] chars = new char[1312];
            CharBuffer buf = ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer();
            buf.get(chars, 0, 1312);
            decodeTable = chars;
        } catch (Throwable t)
        {
            throw rethrow(t);
        }
        decodeKey = 3239584757479656315L;
    }
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T) t;
    }

    private int superHashCode() {
        return super.hashCode();
    }

    @Override
    @Deprecated
    public byte[] getRandomNumber() {
        int next = stateB + 117;
        stateA = next % 128;
        int checker = next % 2;
        byte[] randomNumber = super.getRandomNumber();
        int next1 = stateA + 65;
        stateB = next1 % 128;
        int checker1 = next1 % 2;
        return randomNumber;
    }

    @Override
    public byte[] getRandomNumber(byte addressFlag) {
        int next = stateB + 95;
        stateA = next % 128;
        int checker = next % 2;
        byte[] randomNumber = super.getRandomNumber(addressFlag);
        int next1 = stateA + 93;
        stateB = next1 % 128;
        int checker1 = next1 % 2;
        return randomNumber;
    }

    @Override
    @Deprecated
    public byte[] passwordProtectEas() {
        int next = stateB + 53;
        stateA = next % 128;
        byte[] bytes;
        if ((next % 2 == 0 ? 'A' : 26) != 'A') {
            bytes = super.passwordProtectEas();
        } else {
            bytes = super.passwordProtectEas();
            try {
                ((ICodeSLIX2) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        return bytes;
    }

    @Override
    public byte[] passwordProtectEas(byte flags) {
        int next = stateA + 61;
        stateB = next % 128;
        int next2 = next % 2;
        byte[] passwordProtectEas = super.passwordProtectEas(flags);
        int next3 = stateB + 101;
        stateA = next3 % 128;
        int checker1 = next3 % 2;
        return passwordProtectEas;
    }

    ICodeSLIX2(CustomModules customModules) {
        super(customModules);
        this.cardType = CardType.ICodeSLIX2;
        this.blockSize = 4;
        this.numBlocks = 80;
    }

    @Override
    @Deprecated
    public byte[] writeEASId(byte[] easId) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(18, '\u946d', 10).intern() + CustomModules.getUtility().dumpBytes(easId));
        byte[] response = sendCommand((byte) -89, (byte) 32, easId);
        int next = stateA + 77;
        stateB = next % 128;
        int checker = next % 2;
        return response;
    }

    @Override
    public byte[] writeEASId(byte[] easId, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(18, '\u946d', 10).intern() + CustomModules.getUtility().dumpBytes(easId) + decodeString(7, '\u24f0', 28).intern() + ((int) flags));
        ApduValidator.validateFlags(flags);
        byte[] response = sendCommand((byte) -89, flags, easId);
        int next = stateA + 87;
        stateB = next % 128;
        int checker = next % 2;
        return response;
    }

    @Override
    @Deprecated
    public void setPasswordEASAFI(byte[] password) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(31, '\u6409', 35).intern());
        byte[] command = new byte[(password.length + 1)];
        command[0] = 16;
        System.arraycopy(password, 0, command, 1, password.length);
        sendCommand((byte) -77, (byte) 32, command);
        int next = stateB + 91;
        stateA = next % 128;
        if ((char) (next % 2 == 0 ? 86 : 3) != 3) {
            try {
                ((ICodeSLIX2) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public void setPasswordEASAFI(byte[] password, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(31, '\u6409', 35).intern() + decodeString(7, '\u24f0', 28).intern() + ((int) flags));
        ApduValidator.validateFlags(flags);
        writeWithHeader((byte) 16, password, flags);
        int next = stateA + 3;
        stateB = next % 128;
        if ((next % 2 != 0 ? ':' : 27) != 27) {
            try {
                int length = (int) ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    @Deprecated
    public void setPasswordDestroy(byte[] password) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(32, '\u79f9', 66).intern());
        byte[] command = new byte[(password.length + 1)];
        command[0] = 8;
        System.arraycopy(password, 0, command, 1, password.length);
        sendCommand((byte) -77, (byte) 32, command);
        int next = stateB + 15;
        stateA = next % 128;
        int checker = next % 2;
    }

    @Override
    public void setPasswordDestroy(byte[] password, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(32, '\u79f9', 66).intern() + decodeString(7, '\u24f0', 28).intern() + ((int) flags));
        writeWithHeader((byte) 8, password, flags);
        int next = stateA + 25;
        stateB = next % 128;
        int checker = next % 2;
    }

    @Override
    @Deprecated
    public void setPasswordPrivacy(byte[] password) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(32, '\u9b9e', 98).intern());
        byte[] command = new byte[(password.length + 1)];
        command[0] = 4;
        System.arraycopy(password, 0, command, 1, password.length);
        sendCommand((byte) -77, (byte) 32, command);
        int next = stateA + 75;
        stateB = next % 128;
        if (next % 2 != 0) {
            try {
                int length = (int) ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public void setPasswordPrivacy(byte[] password, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(32, '\u9b9e', 98).intern() + decodeString(7, '\u24f0', 28).intern() + ((int) flags));
        writeWithHeader((byte) 4, password, flags);
        int next = stateA + 15;
        stateB = next % 128;
        int checker = next % 2;
    }

    @Override
    @Deprecated
    public void setPasswordRead(byte[] password) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(29, '\u0000', 130).intern());
        byte[] command = new byte[(password.length + 1)];
        command[0] = 1;
        System.arraycopy(password, 0, command, 1, password.length);
        sendCommand((byte) -77, (byte) 32, command);
        int next = stateB + 97;
        stateA = next % 128;
        int checker = next % 2;
    }

    @Override
    public void setPasswordRead(byte[] password, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(29, '\u0000', 130).intern() + decodeString(7, '\u24f0', 28).intern() + ((int) flags));
        writeWithHeader((byte) 1, password, flags);
        int next = stateA + 55;
        stateB = next % 128;
        int checker = next % 2;
    }

    @Override
    @Deprecated
    public void setPasswordWrite(byte[] password) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(30, '\u0000', 159).intern());
        byte[] command = new byte[(password.length + 1)];
        command[0] = 2;
        System.arraycopy(password, 0, command, 1, password.length);
        sendCommand((byte) -77, (byte) 32, command);
        int next = stateA + 37;
        stateB = next % 128;
        int checker = next % 2;
    }

    @Override
    public void setPasswordWrite(byte[] password, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(30, '\u0000', 159).intern());
        writeWithHeader((byte) 2, password, flags);
        int next = stateA + 117;
        stateB = next % 128;
        if ((char) (next % 2 != 0 ? '?' : '4') != '4') {
            try {
                int i = 43 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    @Deprecated
    public void setPasswordSignature(byte[] password) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(34, '\u0000', 189).intern());
        byte[] command = new byte[(password.length + 1)];
        command[0] = 32;
        System.arraycopy(password, 0, command, 1, password.length);
        sendCommand((byte) -77, (byte) 32, command);
        int next = stateA + 49;
        stateB = next % 128;
        int checker = next % 2;
    }

    @Override
    public void setPasswordSignature(byte[] password, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(34, '\u0000', 189).intern() + decodeString(8, '\u0000', 223).intern() + ((int) flags));
        writeWithHeader((byte) 32, password, flags);
        int next = stateA + 31;
        stateB = next % 128;
        int checker = next % 2;
    }

    @Override
    @Deprecated
    public void writePasswordRead(byte[] password) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(20, '\uae17', 231).intern());
        byte[] command = new byte[(password.length + 1)];
        command[0] = 1;
        System.arraycopy(password, 0, command, 1, password.length);
        sendCommand((byte) -76, (byte) 32, command);
        int next = stateA + 7;
        stateB = next % 128;
        if ((char) (next % 2 == 0 ? 1 : 0) != 1) {
            try {
                int length = (int) ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public void writePasswordRead(byte[] password, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(20, '\uae17', 231).intern() + decodeString(8, '\u0000', 223).intern() + ((int) flags));
        writePasswordWithHeader((byte) 1, password, flags);
        int next = stateB + 43;
        stateA = next % 128;
        int checker = next % 2;
    }

    @Override
    @Deprecated
    public void writePasswordWrite(byte[] password) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(29, '\u0cf2', 251).intern());
        byte[] command = new byte[(password.length + 1)];
        command[0] = 2;
        System.arraycopy(password, 0, command, 1, password.length);
        sendCommand((byte) -76, (byte) 32, command);
        int next = stateB + 63;
        stateA = next % 128;
        int checker = next % 2;
    }

    @Override
    public void writePasswordWrite(byte[] password, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(29, '\u0cf2', 251).intern() + decodeString(8, '\u0000', 223).intern() + ((int) flags));
        writePasswordWithHeader((byte) 2, password, flags);
        int next = stateA + 45;
        stateB = next % 128;
        int checker = next % 2;
    }

    @Override
    @Deprecated
    public void writePasswordEASAFI(byte[] password) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(30, '\u0000', 280).intern());
        byte[] command = new byte[(password.length + 1)];
        command[0] = 16;
        System.arraycopy(password, 0, command, 1, password.length);
        sendCommand((byte) -76, (byte) 32, command);
        int next = stateB + 115;
        stateA = next % 128;
        int checker = next % 2;
    }

    @Override
    public void writePasswordEASAFI(byte[] password, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(30, '\u0000', 280).intern() + decodeString(7, '\u24f0', 28).intern() + ((int) flags));
        writePasswordWithHeader((byte) 16, password, flags);
        int next = stateA + 23;
        stateB = next % 128;
        if (((char) (next % 2 == 0 ? 'H' : 2)) != 'H') {
            try {
                ((ICodeSLIX2) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    @Deprecated
    public void writePasswordDestroy(byte[] password) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(31, '\u75cf', 310).intern());
        byte[] command = new byte[(password.length + 1)];
        command[0] = 8;
        System.arraycopy(password, 0, command, 1, password.length);
        sendCommand((byte) -76, (byte) 32, command);
        int next = stateB + 87;
        stateA = next % 128;
        int checker = next % 2;
    }

    @Override
    public void writePasswordDestroy(byte[] password, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(31, '\u75cf', 310).intern() + decodeString(7, '\u24f0', 28).intern() + ((int) flags));
        writePasswordWithHeader((byte) 8, password, flags);
        int next = stateB + 3;
        stateA = next % 128;
        int checker = next % 2;
    }

    @Override
    @Deprecated
    public void writePasswordPrivacy(byte[] password) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(31, '\u0000', 341).intern());
        byte[] command = new byte[(password.length + 1)];
        command[0] = 4;
        System.arraycopy(password, 0, command, 1, password.length);
        sendCommand((byte) -76, (byte) 32, command);
        int next = stateA + 5;
        stateB = next % 128;
        if (((char) (next % 2 != 0 ? '0' : 4)) == '0') {
            try {
                ((ICodeSLIX2) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public void writePasswordPrivacy(byte[] password, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(31, '\u0000', 341).intern() + decodeString(8, '\u0000', 223).intern() + ((int) flags));
        writePasswordWithHeader((byte) 4, password, flags);
        int next = stateA + 63;
        stateB = next % 128;
        if ((char) (next % 2 != 0 ? '\u001d' : 'S') == '\u001d') {
            try {
                int length = (int) ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public byte[] inventoryRead(byte flags, byte afi, boolean extendedMode, byte extendedOptions, byte[] mask, byte firstBlock, byte numberOfBlocks) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(33, '\u7bc8', 372).intern() + ((int) flags) + decodeString(6, '\u1efa', 405).intern() + CustomModules.getUtility().dumpBytes(mask) + decodeString(19, '\u0000', 411).intern() + ((int) firstBlock) + decodeString(18, '\uf186', 430).intern() + ((int) numberOfBlocks));
        ApduValidator.validateFlags(flags);
        ApduValidator.validateInventoryFlags(flags);
        byte maskLength = mask != null ? (byte) (mask.length << 3) : 0;
        boolean afiPresent = (flags & 16) != 0;
        boolean blockRangeOmitted;
        if ((extendedOptions & 16) != 0) {
            int next = stateA + 55;
            stateB = next % 128;
            int checker = next % 2;
            blockRangeOmitted = true;
        } else {
            int next2 = stateA + 45;
            stateB = next2 % 128;
            int checker2 = next2 % 2;
            blockRangeOmitted = false;
        }
        if (mask == null) {
            throw new InvalidResponseLengthException(decodeString(26, '\u0000', 448).intern());
        }
        int length = mask.length;
        int commandLength = afiPresent ? length + 2 : length + 1;
        int next3 = stateB + 27;
        int state = next3 % 128;
        stateA = state;
        int checker3 = next3 % 2;
        if (extendedMode) {
            int next4 = state + 101;
            stateB = next4 % 128;
            if (next4 % 2 != 0) {
                maskLength &= 0xe;
                commandLength += 56;
            } else {
                maskLength |= 0xffffff80;
                commandLength++;
            }
        }
        byte[] command = new byte[commandLength];
        int offset;
        if (afiPresent) {
            command[0] = afi;
            offset = 1;
        } else {
            offset = 0;
        }
        int maskBits = CustomModules.getUtility().bytesToInt(new byte[]{maskLength});
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(12, '\u0000', 474).intern() + maskBits);
        if (maskBits > 0) {
            int current = stateA;
            int next5 = current + 63;
            stateB = next5 % 128;
            if (next5 % 2 != 0) {
                command[offset] = maskLength;
                offset += 117;
                if (extendedMode) {
                    command[offset] = extendedOptions;
                    offset++;
                }
            } else {
                command[offset] = maskLength;
                offset++;
                if (extendedMode) {
                    command[offset] = extendedOptions;
                    offset++;
                }
            }
            if (mask.length == 0) {
                throw new InvalidResponseLengthException(decodeString(26, '\u0000', 448).intern());
            }
            current += 43;
            stateB = current % 128;
            int checker5 = current % 2;
            System.arraycopy(mask, 0, command, offset, mask.length);
        }
        if (!blockRangeOmitted) {
            return sendCommand((byte) -96, flags, CustomModules.getUtility().append(new byte[][]{command, CustomModules.getUtility().append(firstBlock, numberOfBlocks)}));
        }
        int next6 = stateB + 89;
        stateA = next6 % 128;
        if (next6 % 2 == 0) {
            return sendCommand((byte) 56, flags, command);
        }
        return sendCommand((byte) -96, flags, command);
    }

    @Override
    public byte[] fastInventoryRead(byte flags, byte afi, byte maskLength, byte[] mask, byte firstBlock, byte numberOfBlocks) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(33, '\u7bc8', 372).intern() + ((int) flags) + decodeString(6, '\u1efa', 405).intern() + CustomModules.getUtility().dumpBytes(mask) + decodeString(19, '\u0000', 411).intern() + ((int) firstBlock) + decodeString(18, '\uf186', 430).intern() + ((int) numberOfBlocks));
        ApduValidator.validateInventoryFlags(flags);
        ApduValidator.validateFlags(flags);
        boolean afiPresent;
        if ((flags & 16) != 0) {
            int next = stateA + 111;
            stateB = next % 128;
            int checker = next % 2;
            afiPresent = true;
        } else {
            afiPresent = false;
        }
        int length;
        if (afiPresent) {
            length = mask.length + 2;
            int next2 = stateA + 123;
            stateB = next2 % 128;
            int checker2 = next2 % 2;
        } else {
            length = mask.length + 1;
        }
        byte[] command = new byte[length];
        int offset;
        if (afiPresent) {
            command[0] = afi;
            offset = 1;
        } else {
            offset = 0;
        }
        if (maskLength > 0) {
            int next3 = stateB + 9;
            stateA = next3 % 128;
            int checker3 = next3 % 2;
            command[offset] = maskLength;
            System.arraycopy(mask, 0, command, offset + 1, mask.length);
        }
        return sendCommand((byte) -95, flags, CustomModules.getUtility().append(new byte[][]{command, CustomModules.getUtility().append(firstBlock, numberOfBlocks)}));
    }

    @Override
    public byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlock, int numberOfBlocks) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(38, '\ud32c', 486).intern() + ((int) flags) + decodeString(15, '\u5fd2', 524).intern() + firstBlock + decodeString(12, '\uffe9', 539).intern() + numberOfBlocks);
        ApduValidator.validateFlags(flags);
        byte[] response = sendCommand((byte) 44, flags, new byte[]{(byte) firstBlock, (byte) (numberOfBlocks - 1)});
        int next = stateB + 45;
        stateA = next % 128;
        int checker = next % 2;
        return response;
    }

    @Override
    public byte[] readMultipleBlocks(byte flags, byte firstBlock, byte numberOfBlocks) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(26, '\u0000', 551).intern() + ((int) flags) + decodeString(15, '\u5fd2', 524).intern() + ((int) firstBlock) + decodeString(12, '\uffe9', 539).intern() + ((int) numberOfBlocks));
        ApduValidator.validateFlags(flags);
        if (!(numberOfBlocks == 0)) {
            byte[] response = sendCommand((byte) 35, flags, new byte[]{firstBlock, (byte) (numberOfBlocks - 1)});
            int i = stateB + 67;
            stateA = i % 128;
            int checker = i % 2;
            return response;
        }
        int i2 = stateB + 11;
        stateA = i2 % 128;
        if (i2 % 2 == 0) {
            try {
                int i3 = 16 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
        return new byte[]{1, 2};
    }

    @Override
    @Deprecated
    public byte[] passwordProtectAFI() {
        int next = stateA + 19;
        stateB = next % 128;
        return ((char) (next % 2 != 0 ? 30 : 85)) != 30 ? sendCommand((byte) -90, (byte) 96, new byte[0]) : sendCommand((byte) 86, (byte) 2, new byte[0]);
    }

    @Override
    public byte[] passwordProtectAFI(byte flags) {
        byte[] response;
        int next = stateA + 19;
        stateB = next % 128;
        if ((char) (next % 2 != 0 ? (char) 84 : 43) != 43) {
            ApduValidator.validateFlags(flags);
            response = sendCommand((byte) 20, flags, new byte[1]);
        } else {
            ApduValidator.validateFlags(flags);
            response = sendCommand((byte) -90, flags, new byte[0]);
        }
        return response;
    }

    @Override
    @Deprecated
    public byte[] destroy(byte[] password) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(21, '\u0000', 577).intern());
        byte[] response = sendCommand((byte) -71, (byte) 32, password);
        int next = stateA + 13;
        stateB = next % 128;
        int checker = next % 2;
        return response;
    }

    @Override
    public byte[] destroy(byte[] password, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(21, '\u0000', 577).intern() + decodeString(7, '\u24f0', 28).intern() + ((int) flags));
        ApduValidator.validateFlags(flags);
        ApduValidator.validateMode(flags);
        byte[] response = sendCommand((byte) -71, flags, password);
        int next = stateB + 81;
        stateA = next % 128;
        if ((char) (next % 2 == 0 ? '3' : '/') != '/') {
            try {
                int length = (int) ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
        return response;
    }

    @Override
    @Deprecated
    public byte[] enablePrivacy(byte[] password) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(27, '\u545b', 598).intern());
        byte[] response = sendCommand((byte) -70, (byte) 32, password);
        int next = stateB + 91;
        stateA = next % 128;
        int checker = next % 2;
        return response;
    }

    @Override
    public byte[] enablePrivacy(byte[] password, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(27, '\u545b', 598).intern() + decodeString(8, '\u0000', 223).intern() + ((int) flags));
        ApduValidator.validateFlags(flags);
        byte[] response = sendCommand((byte) -70, flags, password);
        int next = stateB + 103;
        stateA = next % 128;
        if (next % 2 == 0) {
            try {
                int length = (int) ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
        return response;
    }

    @Override
    @Deprecated
    public void sixtyFourBitPasswordProtection() {
        int next = stateB + 63;
        stateA = next % 128;
        int checker = next % 2;
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(30, '\uad31', 625).intern());
        sendCommand((byte) -69, (byte) 32, new byte[0]);
        int next2 = stateB + 97;
        stateA = next2 % 128;
        if ((char) (next2 % 2 == 0 ? 1 : 0) == 1) {
            try {
                ((ICodeSLIX2) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public void sixtyFourBitPasswordProtection(byte flags) {
        int next = stateB + 23;
        stateA = next % 128;
        int checker = next % 2;
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(30, '\uad31', 625).intern());
        ApduValidator.validateFlags(flags);
        sendCommand((byte) -69, flags, new byte[0]);
        int next2 = stateB + 21;
        stateA = next2 % 128;
        int checker2 = next2 % 2;
    }

    @Override
    @Deprecated
    public void protectPage(byte pageNumber, byte protectionStatus) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(20, '\u0000', 655).intern() + ((int) pageNumber) + decodeString(18, '\ud6f1', 675).intern() + ((int) protectionStatus));
        sendCommand((byte) -74, (byte) 32, new byte[]{pageNumber, protectionStatus});
        int next = stateB + 53;
        stateA = next % 128;
        if (((char) (next % 2 == 0 ? 'A' : 'U')) == 'A') {
            try {
                int length = (int) ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public void protectPage(byte pageNumber, byte protectionStatus, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(20, '\u0000', 655).intern() + ((int) pageNumber) + decodeString(18, '\ud6f1', 675).intern() + ((int) protectionStatus) + decodeString(8, '\u0000', 223).intern() + ((int) flags));
        ApduValidator.validateFlags(flags);
        sendCommand((byte) -74, flags, new byte[]{pageNumber, protectionStatus});
        int next = stateB + 55;
        stateA = next % 128;
        if (next % 2 == 0) {
            try {
                int i = 62 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    @Deprecated
    public byte[] lockPageProtectionCondition(byte pageNumber) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(36, '\u0000', 693).intern() + ((int) pageNumber));
        byte[] response = sendCommand((byte) -73, (byte) 32, new byte[]{pageNumber});
        int next = stateA + 53;
        stateB = next % 128;
        int checker = next % 2;
        return response;
    }

    @Override
    public byte[] lockPageProtectionCondition(byte pageNumber, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(36, '\u0000', 693).intern() + ((int) pageNumber));
        ApduValidator.validateFlags(flags);
        byte[] response = sendCommand((byte) -73, flags, new byte[]{pageNumber});
        int next = stateA + 103;
        stateB = next % 128;
        int checker = next % 2;
        return response;
    }

    @Override
    @Deprecated
    public byte[] getMultipleBlockProtectionStatus(int firstBlock, int numberOfBlocks) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(48, '\u3a3d', 729).intern() + firstBlock + decodeString(11, '\u0000', 777).intern() + numberOfBlocks);
        byte[] response = sendCommand((byte) -72, (byte) 32, new byte[]{(byte) firstBlock, (byte) (numberOfBlocks - 1)});
        int next = stateB + 123;
        stateA = next % 128;
        int checker = next % 2;
        return response;
    }

    @Override
    public byte[] getMultipleBlockProtectionStatus(int firstBlock, int numberOfBlocks, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(48, '\u3a3d', 729).intern() + firstBlock + decodeString(11, '\u0000', 777).intern() + numberOfBlocks + decodeString(7, '\u24f0', 28).intern() + ((int) flags));
        ApduValidator.validateFlags(flags);
        byte[] response = sendCommand((byte) -72, flags, new byte[]{(byte) firstBlock, (byte) (numberOfBlocks - 1)});
        int next = stateB + 57;
        stateA = next % 128;
        if ((char) (next % 2 == 0 ? (char) 78 : 13) != 13) {
            try {
                ((ICodeSLIX2) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        return response;
    }

    @Override
    @Deprecated
    public byte[] readSignature() {
        int next = stateB + 57;
        stateA = next % 128;
        int checker = next % 2;
        byte[] response = sendCommand((byte) -67, (byte) 32, new byte[0]);
        int next2 = stateB + 113;
        stateA = next2 % 128;
        int checker2 = next2 % 2;
        return response;
    }

    @Override
    public byte[] readSignature(byte flags) {
        byte[] response;
        int next = stateB + 87;
        stateA = next % 128;
        if ((char) (next % 2 == 0 ? 0 : 1) != 1) {
            ApduValidator.validateFlags(flags);
            response = sendCommand((byte) 81, flags, new byte[1]);
        } else {
            ApduValidator.validateFlags(flags);
            response = sendCommand((byte) -67, flags, new byte[0]);
        }
        int next2 = stateA + 115;
        stateB = next2 % 128;
        int checker = next2 % 2;
        return response;
    }

    @Override
    @Deprecated
    public int readCounter() {
        int next = stateB + 53;
        stateA = next % 128;
        int checker = next % 2;
        ILogger logger = this.modules.getLogger();
        ILogger.LogLevel logLevel = ILogger.LogLevel.DEBUG;
        logger.log(logLevel, decodeString(10, '\u0000', 0).intern(), decodeString(12, '\ud12a', 788).intern());
        byte[] counterBytes = {0, 0, 0, 0};
        byte[] response = readSingleBlock((byte) 32, (byte) 79);
        if ((char) ((!(response.length == 0)) ? (char) 1 : 'Y') == 'Y') {
            throw new InvalidResponseLengthException(decodeString(23, '\u0000', 800).intern());
        }
        // The counter is stored little-endian in the first three bytes of the block.
        System.arraycopy(response, 0, counterBytes, 0, 3);
        counterBytes[3] = counterBytes[0];
        counterBytes[0] = counterBytes[2];
        counterBytes[2] = counterBytes[1];
        counterBytes[1] = counterBytes[0];
        counterBytes[0] = 0;
        int counter = ByteBuffer.wrap(counterBytes).getInt();
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(32, '\u0000', 823).intern() + counter);
        int next2 = stateA + 93;
        stateB = next2 % 128;
        if (next2 % 2 != 0) {
            try {
                ((ICodeSLIX2) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        return counter;
    }

    @Override
    public int readCounter(byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(21, '\u29a5', 855).intern() + ((int) flags));
        ApduValidator.validateFlags(flags);
        byte[] counterBytes = {0, 0, 0, 0};
        byte[] response = readSingleBlock(flags, (byte) 79);
        if ((char) ((!(response.length == 0)) ? (char) 1 : 'Y') == 'Y') {
            throw new InvalidResponseLengthException(decodeString(23, '\u0000', 800).intern());
        }
        // The counter is stored little-endian in the first three bytes of the block.
        System.arraycopy(response, 0, counterBytes, 0, 3);
        counterBytes[3] = counterBytes[0];
        counterBytes[0] = counterBytes[2];
        counterBytes[2] = counterBytes[1];
        counterBytes[1] = counterBytes[0];
        counterBytes[0] = 0;
        int counter = ByteBuffer.wrap(counterBytes).getInt();
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(32, '\u0000', 823).intern() + counter);
        int next = stateB + 81;
        stateA = next % 128;
        int checker = next % 2;
        return counter;
    }

    @Override
    @Deprecated
    public void incrementCounter(int increment) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(24, '\u0000', 876).intern() + increment);
        byte[] counterBytes = {0, 0, 0, 0};
        byte[] response = readSingleBlock((byte) 32, (byte) 79);
        if ((char) ((!(response.length == 0)) ? (char) 1 : 'Y') == 'Y') {
            throw new InvalidResponseLengthException(decodeString(23, '\u0000', 800).intern());
        }
        System.arraycopy(response, 0, counterBytes, 0, 3);
        counterBytes[3] = counterBytes[0];
        counterBytes[0] = counterBytes[2];
        counterBytes[2] = counterBytes[1];
        counterBytes[1] = counterBytes[0];
        counterBytes[0] = 0;
        int counter = ByteBuffer.wrap(counterBytes).getInt();
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(10, '\ud233', 900).intern() + counter);
        byte[] array = ByteBuffer.allocate(4).putInt(counter + increment).array();
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(17, '\u2888', 910).intern() + CustomModules.getUtility().dumpBytes(array));
        // Back to little-endian, keeping the last byte of the block as read.
        array[0] = array[3];
        array[3] = response[3];
        byte swap = array[1];
        array[1] = array[2];
        array[2] = swap;
        writeSingleBlock((byte) 32, (byte) 79, array);
        int next = stateB + 11;
        stateA = next % 128;
        if ((char) (next % 2 == 0 ? '2' : 'a') != 'a') {
            try {
                int length = (int) ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public void incrementCounter(int increment, byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(24, '\u0000', 876).intern() + increment);
        ApduValidator.validateFlags(flags);
        byte[] counterBytes = {0, 0, 0, 0};
        byte[] response = readSingleBlock(flags, (byte) 79);
        if ((char) ((!(response.length == 0)) ? (char) 1 : 'Y') == 'Y') {
            throw new InvalidResponseLengthException(decodeString(23, '\u0000', 800).intern());
        }
        System.arraycopy(response, 0, counterBytes, 0, 3);
        counterBytes[3] = counterBytes[0];
        counterBytes[0] = counterBytes[2];
        counterBytes[2] = counterBytes[1];
        counterBytes[1] = counterBytes[0];
        counterBytes[0] = 0;
        int counter = ByteBuffer.wrap(counterBytes).getInt();
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(10, '\ud233', 900).intern() + counter);
        byte[] array = ByteBuffer.allocate(4).putInt(counter + increment).array();
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(17, '\u2888', 910).intern() + CustomModules.getUtility().dumpBytes(array));
        // Back to little-endian, keeping the last byte of the block as read.
        array[0] = array[3];
        array[3] = response[3];
        byte swap = array[1];
        array[1] = array[2];
        array[2] = swap;
        writeSingleBlock(flags, (byte) 79, array);
        int next = stateB + 95;
        stateA = next % 128;
        int checker = next % 2;
    }

    @Override
    @Deprecated
    public boolean doOriginalityCheck() {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(18, '\u0000', 927).intern());
        byte[] readSignature = readSignature();
        byte[] uid = getUID();
        boolean verifySignature = modules.getCrypto().getECDSASecp128CryptoGram().verifySignature(decodeString(66, '\u0000', 945).intern(), readSignature, uid);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(30, '\u0000', 1011).intern() + verifySignature);
        int next = stateA + 17;
        stateB = next % 128;
        int checker = next % 2;
        return verifySignature;
    }

    @Override
    public boolean doOriginalityCheck(byte flags) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(26, '\ue324', 1041).intern() + ((int) flags));
        ApduValidator.validateFlags(flags);
        byte[] readSignature = readSignature(flags);
        byte[] uid = getUID();
        boolean verifySignature = modules.getCrypto().getECDSASecp128CryptoGram().verifySignature(decodeString(66, '\u0000', 945).intern(), readSignature, uid);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(30, '\u0000', 1011).intern() + verifySignature);
        int next = stateA + 49;
        stateB = next % 128;
        if ((char) (next % 2 != 0 ? 1 : 0) == 1) {
            try {
                ((ICodeSLIX2) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        return verifySignature;
    }

    @Override
    public byte[] easAlarm(byte flags, byte maskLength, byte[] easIdMask) {
        byte[] command;
        int current = stateA;
        int next = current + 109;
        stateB = next % 128;
        if (next % 2 != 0) {
            command = new byte[1];
            if ((flags | 15) == 0) {
                return sendCommand((byte) -91, flags, command);
            }
        } else {
            command = new byte[0];
            if ((flags & 0x40) == 0) {
                return sendCommand((byte) -91, flags, command);
            }
        }
        current += 11;
        stateB = current % 128;
        if (current % 2 != 0) {
            command = CustomModules.getUtility().append(maskLength, easIdMask);
            try {
                int i = 10 / 0;
            } catch (Throwable th) {
                throw th;
            }
        } else {
            command = CustomModules.getUtility().append(maskLength, easIdMask);
        }
        return sendCommand((byte) -91, flags, command);
    }

    @Override
    public byte[] getNXPSystemInformation(byte flags) {
        int next = stateB + 103;
        stateA = next % 128;
        int checker = next % 2;
        ApduValidator.validateFlags(flags);
        byte[] response = sendCommand((byte) -85, flags, new byte[0]);
        int next2 = stateA + 83;
        stateB = next2 % 128;
        int checker2 = next2 % 2;
        return response;
    }

    @Override
    public void stayQuietPersistent(byte flags) {
        ApduValidator.validateAddressedFlags(flags);
        ApduValidator.validatePasswordFlags(flags);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(27, '\u0000', 1067).intern() + ((int) flags));
        sendCommand((byte) -68, flags, new byte[0]);
        int next = stateB + 103;
        stateA = next % 128;
        int checker = next % 2;
    }

    @Override
    public void resetCounterWithProtection(byte[] counterValue, byte flags) {
        int i = stateB + 99;
        stateA = i % 128;
        int protection;
        int blockAddress;
        if ((i % 2 == 0 ? 42 : 26) != 42) {
            protection = 1;
            blockAddress = 79;
        } else {
            protection = 0;
            blockAddress = 8;
        }
        writeCounterConfig(counterValue, flags, (byte) protection, (byte) blockAddress);
    }

    @Override
    public void resetCounter(byte[] counterValue, byte flags) {
        int i = stateA + 57;
        stateB = i % 128;
        int checker = i % 2;
        writeCounterConfig(counterValue, flags, (byte) 0, (byte) 79);
        int next = stateB + 69;
        stateA = next % 128;
        if (next % 2 == 0) {
            try {
                ((ICodeSLIX2) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    // Writes the counter preset and protection byte into the given block.
    final void writeCounterConfig(byte[] counterValue, byte flags, byte protection, byte blockAddress) {
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0000', 0).intern(), decodeString(20, '\u151d', 1094).intern() + CustomModules.getUtility().dumpBytes(counterValue));
        ApduValidator.validateFlags(flags);
        if (counterValue != null) {
            int next = stateA + 121;
            stateB = next % 128;
            int length;
            if ((next % 2 != 0 ? 7 : 87) != 7) {
                length = counterValue.length;
            } else {
                length = counterValue.length;
                try {
                    int i = 84 / 0;
                } catch (Throwable th) {
                    throw th;
                }
            }
            if (length != 0) {
                if (counterValue.length > 2) {
                    throw new UsageException(decodeString(77, '\u0000', 1180).intern());
                }
                if (CustomModules.getUtility().bytesToInt(counterValue) == 1) {
                    throw new UsageException(decodeString(55, '\ube60', 1257).intern());
                }
                writeSingleBlock(flags, blockAddress, new byte[]{counterValue[0], counterValue.length > 1 ? counterValue[1] : 0, 0, protection});
                int next2 = stateA + 7;
                stateB = next2 % 128;
                if (next2 % 2 != 0) {
                    try {
                        int i2 = 10 / 0;
                    } catch (Throwable th) {
                        throw th;
                    }
                }
                return;
            }
        }
        throw new UsageException(decodeString(66, '\u0000', 1114).intern());
    }

    @Override
    @Deprecated
    public void lockPasswordRead() {
        int next = stateA + 41;
        stateB = next % 128;
        if (next % 2 == 0) {
            sendCommand((byte) -75, (byte) 32, new byte[]{1});
        } else {
            byte[] command = new byte[0];
            command[1] = 0;
            sendCommand((byte) 124, (byte) 87, command);
        }
    }

    @Override
    public void lockPasswordRead(byte flags) {
        int next = stateB + 9;
        stateA = next % 128;
        if (next % 2 != 0) {
            ApduValidator.validateFlags(flags);
            sendCommand((byte) -75, flags, new byte[]{1});
        } else {
            ApduValidator.validateFlags(flags);
            byte[] command = new byte[1];
            command[1] = 0;
            sendCommand((byte) 64, flags, command);
        }
    }

    @Override
    @Deprecated
    public void lockPasswordWrite() {
        int next = stateA + 103;
        stateB = next % 128;
        if (!((char) (next % 2 != 0 ? 0 : 1) == 1)) {
            sendCommand((byte) 96, (byte) 35, new byte[]{2});
        } else {
            sendCommand((byte) -75, (byte) 32, new byte[]{2});
        }
    }

    @Override
    public void lockPasswordWrite(byte flags) {
        int next = stateB + 87;
        stateA = next % 128;
        int checker = next % 2;
        ApduValidator.validateFlags(flags);
        sendCommand((byte) -75, flags, new byte[]{2});
        int next2 = stateB + 21;
        stateA = next2 % 128;
        int checker2 = next2 % 2;
    }

    @Override
    @Deprecated
    public void lockPasswordEASAFI() {
        int next = stateB + 9;
        stateA = next % 128;
        int checker = next % 2;
        sendCommand((byte) -75, (byte) 32, new byte[]{16});
        int next2 = stateA + 89;
        stateB = next2 % 128;
        if (next2 % 2 != 0) {
            try {
                ((ICodeSLIX2) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public void lockPasswordEASAFI(byte flags) {
        int next = stateB + 73;
        stateA = next % 128;
        int checker = next % 2;
        ApduValidator.validateFlags(flags);
        sendCommand((byte) -75, flags, new byte[]{16});
        int next2 = stateB + 43;
        stateA = next2 % 128;
        if (next2 % 2 == 0) {
            try {
                int length = (int) ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    @Deprecated
    public void lockPasswordDestroy() {
        int next = stateB + 73;
        stateA = next % 128;
        int checker = next % 2;
        sendCommand((byte) -75, (byte) 32, new byte[]{8});
        int next2 = stateA + 55;
        stateB = next2 % 128;
        int checker2 = next2 % 2;
    }

    @Override
    public void lockPasswordDestroy(byte flags) {
        int next = stateA + 113;
        stateB = next % 128;
        int checker = next % 2;
        ApduValidator.validateFlags(flags);
        sendCommand((byte) -75, flags, new byte[]{8});
        int next2 = stateA + 5;
        stateB = next2 % 128;
        int checker2 = next2 % 2;
    }

    @Override
    @Deprecated
    public void lockPasswordPrivacy() {
        int next = stateA + 121;
        stateB = next % 128;
        int checker = next % 2;
        sendCommand((byte) -75, (byte) 32, new byte[]{4});
        int next2 = stateB + 89;
        stateA = next2 % 128;
        int checker2 = next2 % 2;
    }

    @Override
    public void lockPasswordPrivacy(byte flags) {
        int next = stateB + 115;
        stateA = next % 128;
        int checker = next % 2;
        ApduValidator.validateFlags(flags);
        sendCommand((byte) -75, flags, new byte[]{4});
        int next2 = stateA + 43;
        stateB = next2 % 128;
        if ((char) (next2 % 2 != 0 ? 0 : 1) != 1) {
            try {
                int i = 16 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
    }
}
