package com.ralvelor.nfclib.lite;

import com.support.cipher.ModularArithmetic;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.icode.IICode;
import com.ralvelor.nfclib.icode.IICodeDNA;
import com.ralvelor.nfclib.icode.IICodeSLIS;
import com.ralvelor.nfclib.icode.IICodeSLIX2;
import com.ralvelor.nfclib.icode.IICodeSLIXS;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * Exposes an ICODE tag through the {@link ICardLite} interface.
 */
final class ICodeLiteCard implements ICardLite {

    private static char cipherKey;
    private static char[] alphabet;
    private static int blockSize;
    private static final byte[] zeroKey;
    private static final byte[] emptyBytes;

    private IICode code = null;

    static {
        initCipher();
        blockSize = 4;
        zeroKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        emptyBytes = new byte[]{};
    }

    ICodeLiteCard(IICode raw) {
        this.code = raw;
        blockSize = raw.getBlocksize();
    }

    @Override
    public final void write(int blockNumber, byte[] data) {
        if (data == null) {
            throw new UsageException(decode((byte) 101, 24, "").intern());
        }
        if (data.length != blockSize) {
            throw new UsageException(decode((byte) 22, 45, "").intern() + blockSize
                    + decode((byte) 50, 23, "").intern());
        }
        code.writeSingleBlock((byte) 0x00, (byte) blockNumber, data);
    }

    @Override
    public final byte[] read(int blockNumber, int numOfBytes) {
        if (numOfBytes > 4 || numOfBytes == 0) {
            throw new UsageException(decode((byte) 97, 69, "").intern());
        }
        byte[] temp = code.readSingleBlock((byte) 0x00, (byte) blockNumber);
        return (Arrays.copyOfRange(temp, 0, numOfBytes));
    }

    @Override
    public final void authenticate(int keyNumber, byte[] key) {
        if (this.code.getType() == CardType.ICodeDNA) {
            byte[] passWd = null;
            byte authenticity = 0x00;
            if (key != null) {
                if (key.length < 17) {
                    throw new UsageException(decode((byte) 77, 89, "").intern());
                }
                // first byte selects the key, the rest is the key itself
                authenticity = key[0];
                passWd = Arrays.copyOfRange(key, 1, key.length);
            } else {
                passWd = zeroKey;
            }
            KeyData kData = new KeyData();
            kData.setKey(new SecretKeySpec(passWd, decode((byte) 20, 3, "").intern()));
            ((IICodeDNA) this.code).authenticateMAM((byte) 0x20, kData, authenticity);
        } else if (this.code.getType() == CardType.ICodeSLIX2) {
            if (key != null) {
                if (key.length != 4) {
                    throw new UsageException(decode((byte) 49, 34, "").intern());
                }
            } else {
                key = emptyBytes;
            }
            switch (keyNumber) {
            case 0x00:
                byte[] rNum = ((IICodeSLIX2) this.code).getRandomNumber();
                byte[] temp = CustomModules.getUtility().append(rNum, rNum);
                temp = CustomModules.getUtility().xor(temp, key);
                ((IICodeSLIX2) this.code).setPasswordRead(temp);
                break;
            case 0x01:
                rNum = ((IICodeSLIX2) this.code).getRandomNumber();
                temp = CustomModules.getUtility().append(rNum, rNum);
                temp = CustomModules.getUtility().xor(temp, key);
                ((IICodeSLIX2) this.code).setPasswordWrite(temp);
                break;
            default:
                throw new UsageException(decode((byte) 14, 93, "").intern());
            }
        }
        else if(this.code.getType() == CardType.ICodeSLIXS) {
            if (key != null) {
                if (key.length != 4) {
                    throw new UsageException(decode((byte) 49, 34, "").intern());
                }
            } else {
                key = emptyBytes;
            }

            switch (keyNumber) {
            case 0x00:
                byte[] rNum = ((IICodeSLIXS) this.code).getRandomNumber();
                byte[] temp = CustomModules.getUtility().append(rNum, rNum);
                temp = CustomModules.getUtility().xor(temp, key);
                ((IICodeSLIXS) this.code).setPasswordRead(temp);
                break;
            case 0x01:
                rNum = ((IICodeSLIXS) this.code).getRandomNumber();
                temp = CustomModules.getUtility().append(rNum, rNum);
                temp = CustomModules.getUtility().xor(temp, key);
                ((IICodeSLIXS) this.code).setPasswordWrite(temp);
                break;
            default:
                throw new UsageException(decode((byte) 14, 93, "").intern());
            }
        }
        else if (this.code.getType() == CardType.ICodeSLIS) {
            if (key != null) {
                if (key.length != 4) {
                    throw new UsageException(decode((byte) 49, 34, "").intern());
                }
            } else {
                key = emptyBytes;
            }
            switch (keyNumber) {
            case 0x00:
                byte[] rNum = ((IICodeSLIS) this.code).getRandomNumber();
                byte[] temp = CustomModules.getUtility().append(rNum, rNum);
                temp = CustomModules.getUtility().xor(temp, key);
                ((IICodeSLIS) this.code).setPasswordRead(temp);
                break;
            case 0x01:
                rNum = ((IICodeSLIS) this.code).getRandomNumber();
                temp = CustomModules.getUtility().append(rNum, rNum);
                temp = CustomModules.getUtility().xor(temp, key);
                ((IICodeSLIS) this.code).setPasswordWrite(temp);
                break;
            default:
                // other key numbers are ignored for SLIS
                break;
            }
        }
    }

    @Override
    public final CardType getCardType() {
        return this.code.getType();
    }

    @Override
    public final IReader getReader() {
        return this.code.getReader();
    }

    // Decodes an obfuscated string by processing its characters in pairs.
    private static String decode(byte offset, int length, String data) {
        char[] chars = null;
        if (data != null) {
            chars = data.toCharArray();
        }
        char[] table = alphabet;
        char key = cipherKey;
        char[] result = new char[length];
        if (length % 2 != 0) {
            length--;
            result[length] = (char) (chars[length] - offset);
        }
        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                char first = chars[i];
                char second = chars[i + 1];
                if (first == second) {
                    result[i] = (char) (first - offset);
                    result[i + 1] = (char) (second - offset);
                    continue;
                }
                int firstRow = ModularArithmetic.row(first, key);
                int firstColumn = ModularArithmetic.column(first, key);
                int secondRow = ModularArithmetic.row(second, key);
                int secondColumn = ModularArithmetic.column(second, key);
                if (firstColumn == secondColumn) {
                    int shiftedFirstRow = ModularArithmetic.shift(firstRow, key);
                    int shiftedSecondRow = ModularArithmetic.shift(secondRow, key);
                    result[i] = table[ModularArithmetic.index(shiftedFirstRow, firstColumn, key)];
                    result[i + 1] = table[ModularArithmetic.index(shiftedSecondRow, secondColumn, key)];
                } else if (firstRow == secondRow) {
                    int shiftedFirstColumn = ModularArithmetic.shift(firstColumn, key);
                    int shiftedSecondColumn = ModularArithmetic.shift(secondColumn, key);
                    result[i] = table[ModularArithmetic.index(firstRow, shiftedFirstColumn, key)];
                    result[i + 1] = table[ModularArithmetic.index(secondRow, shiftedSecondColumn, key)];
                } else {
                    result[i] = table[ModularArithmetic.index(firstRow, secondColumn, key)];
                    result[i + 1] = table[ModularArithmetic.index(secondRow, firstColumn, key)];
                }
            }
        }
        return new String(result);
    }

    static void initCipher() {
        alphabet = new char[]{};
        cipherKey = '\u0007';
    }
}
