/*
 * Drives a tag that authenticates with triple-DES, using the transceive channel, logger and crypto
 * supplied by a CustomModules instance. The constructor fixes a 48-page memory layout and gets a
 * CBC triple-DES cipher. authenticate reads the card's first challenge with an empty exchange,
 * then mutualAuthenticate answers it and checks the card's reply. Lock queries and lock writes for
 * pages 16 and up read page 40 with the 0x30 read command and test or set single bits; pages below
 * 16 go to the superclass. The key, configuration and counter methods read or write pages 41 to
 * 47, and the dynamic lock bytes last written are cached for makeCardReadOnly.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Card model for the triple-DES variant, built only through the package-private constructor, with
 * its memory geometry set in place of the superclass values.
 */
public class UltralightC extends Ultralight implements IUltralightC {
    // Counters stepped on many paths; their parity selects between alternative branches.
    private static int branchSeed = 1;

    /**
     * Paired with branchSeed: each update adds a constant to the other counter and takes the
     * result mod 128, so both stay in 0..127, starting from branchSeed = 1. Both are static, so
     * every instance and thread shares them.
     */
    private static int branchState;

    // Encoded text of all string constants, read by decodeString.
    private static char[] encodedStrings;

    /**
     * Mixed into each character's mask in decodeString together with the character index.
     */
    private static long stringKey;

    static {
        try {
            char[] cs = new char[991];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(cs, 0, 991);
            encodedStrings = cs;
            stringKey = 2991756745952411100L;
        } catch (Throwable th) {
            // rethrow lets any Throwable from the initializer escape unchanged, and its
            // RuntimeException return type allows the throw statement here.
            throw rethrow(th);
        }
    }

    /**
     * Source of the host random number for authentication and of the CBC cipher stored in
     * cbcCrypto.
     */
    private ICrypto crypto;
    /**
     * Cached copy of the bytes last written to page 40; null until a dynamic lock write or
     * makeCardReadOnly fills it, and replaced by a fresh array after each write.
     */
    private byte[] dynamicLockBytes = null;

    /**
     * CBC triple-DES cipher used for every step of mutual authentication; the IV is passed on each
     * call.
     */
    private ICryptoGram cbcCrypto;
    private CustomModules customModules;
    private int staticLockPage;

    /**
     * Package-private, so instances come from code in the same package; the null check runs only
     * after the superclass constructor has already received the argument.
     */
    UltralightC(CustomModules customModules) {
        super(customModules);

        if (customModules == null) {
            throw new NullPointerException(decodeString(12, '\u4467', 0).intern());
        }

        this.customModules = customModules;

        this.cardType = CardType.UltralightC;
        // The layout is in 4-byte pages: 48 pages in all (0..47) give totalMemory 192, and user
        // pages 4..39 are 36 pages, giving userMemory 36 * 4 = 144.
        this.pageLimit = 43;
        this.staticLockPage = 2;
        this.lastPage = 47;
        this.firstDataPage = 4;
        this.maxPage = 39;
        this.userMemory = 144;
        this.totalMemory = 192;

        // The cipher is fetched once here and reused for all authentications on this instance.
        this.crypto = this.customModules.getCrypto();
        this.cbcCrypto = this.crypto.getTripleDESCrypto(ICrypto.CryptAlgoMode.CBC);

        this.deliveryType = decodeString(7, '\0', 12).intern();
    }

    @Override
    public void authenticate(IKeyData iKeyData) {
        int i = branchSeed + 91;
        branchState = i % 128;
        int i1 = i % 2;
        byte[] exchangeEmptyApdu = exchangeEmptyApdu();
        // The first byte of the reply must be 0xAF (175), the status that another frame follows;
        // any other value stops authentication before anything is sent.
        if ((exchangeEmptyApdu[0] & 255) != 175) {
            throw new SecurityException(decodeString(30, '\0', 19).intern());
        }
        // Bytes 1..8 are the card's 8-byte encrypted challenge; Arrays.copyOfRange pads with zeros
        // if the reply is shorter than 9 bytes.
        byte[] copyOfRange = Arrays.copyOfRange(exchangeEmptyApdu, 1, 9);
        mutualAuthenticate(iKeyData, copyOfRange);
        int i2 = branchState + 81;
        branchSeed = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * Second half of the handshake: recovers the card random, proves knowledge of the key by
     * sending the host random with the card random rotated, then checks that the card returns the
     * host random rotated. Every failure throws SecurityException.
     */
    private void mutualAuthenticate(IKeyData iKeyData, byte[] bArr) {
        byte[] decrypt;

        // This tag string is the second logger argument for every log call in the class.
        String str = decodeString(12, '\0', 49).intern();
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, str,
                decodeString(37, '\0', 61).intern() + CustomModules.getUtility().dumpBytes(bArr));
        // Host random, 8 bytes; it ends up both in the sent frame and, rotated, in the expected
        // reply.
        byte[] generateRandom = this.crypto.generateRandom(8);
        // The first block is decrypted with an all-zero IV, giving the card's plain random.
        byte[] decrypt2 = this.cbcCrypto.decrypt(iKeyData, new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0}, bArr);
        // Rotating left by one byte moves the first byte to the end: b0 b1 ... b7 becomes b1 ...
        // b7 b0.
        byte[] rotateOneByteLeft = {decrypt2[1], decrypt2[2], decrypt2[3], decrypt2[4], decrypt2[5], decrypt2[6], decrypt2[7], decrypt2[0]};
        // With an 8-byte host random the plaintext is 16 bytes: host random first, rotated card
        // random second.
        byte[] authData = new byte[(generateRandom.length + 8)];
        System.arraycopy(generateRandom, 0, authData, 0, generateRandom.length);
        System.arraycopy(rotateOneByteLeft, 0, authData, generateRandom.length, 8);
        // The card's encrypted challenge serves as IV, so the CBC chain continues from the block
        // the card sent.
        byte[] encrypt = this.cbcCrypto.encrypt(iKeyData, bArr, authData);
        // The last ciphertext block is kept as the IV for decrypting the card's reply, continuing
        // the same chain.
        byte[] copyOfRange = Arrays.copyOfRange(encrypt, encrypt.length - 8, encrypt.length);
        // A 0xAF byte (-81 as a signed byte) is put in front, so a 16-byte ciphertext goes out as
        // a 17-byte frame.
        byte[] bArr2 = new byte[(encrypt.length + 1)];
        bArr2[0] = (byte) -81;
        System.arraycopy(encrypt, 0, bArr2, 1, encrypt.length);
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, str,
                decodeString(32, '\ufe52', 98).intern() + CustomModules.getUtility().dumpBytes(bArr2)
                        + decodeString(10, '\0', 130).intern() + bArr2.length);
        byte[] apduExchange = this.customModules.getTransceive().apduExchange(bArr2);
        // A missing reply and a reply whose first byte is not 0 both end in the same
        // SecurityException message.
        if (apduExchange == null) {
            this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, str, decodeString(16, '\u064d', 140).intern());
            throw new SecurityException(decodeString(22, '\u6ce3', 156).intern());
        }
        if ((apduExchange[0] & 255) != 0) {
            this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, str, decodeString(33, '\0', 178).intern());
            throw new SecurityException(decodeString(22, '\u6ce3', 156).intern());
        }
        if ((apduExchange[0] & 255) == 0) {
            int i2 = branchState + 95;
            branchSeed = i2 % 128;
            if (i2 % 2 == 0) {
                decrypt = this.cbcCrypto.decrypt(iKeyData, copyOfRange, Arrays.copyOfRange(apduExchange, 0, 95));
            } else {
                decrypt = this.cbcCrypto.decrypt(iKeyData, copyOfRange, Arrays.copyOfRange(apduExchange, 1, 9));
            }
            // The expected value is the host random rotated left one byte; the loop compares it
            // byte by byte over the decrypted length and throws on the first mismatch, so reaching
            // the log below means the card proved the same key.
            byte[] rotateOneByteLeft2 = CustomModules.getUtility().rotateOneByteLeft(generateRandom);
            int i3 = 0;
            while (i3 < decrypt.length) {
                if (rotateOneByteLeft2[i3] != decrypt[i3]) {
                    this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, str, decodeString(33, '\0', 178).intern());
                    throw new SecurityException(decodeString(22, '\u6ce3', 156).intern());
                }
                i3++;
                int i5 = branchSeed + 75;
                branchState = i5 % 128;
                int i6 = i5 % 2;
            }
            this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, str, decodeString(32, '\u4117', 211).intern());
            int i4 = branchState + 93;
            branchSeed = i4 % 128;
            int i7 = i4 % 2;
        }
    }

    /**
     * Sends a zero-length frame and returns the raw reply without checking it; authenticate
     * inspects the status byte.
     */
    private byte[] exchangeEmptyApdu() {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(18, '\0', 243).intern());
        byte[] apduExchange = this.customModules.getTransceive().apduExchange(new byte[0]);
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(36, '\0', 261).intern() + CustomModules.getUtility().dumpBytes(apduExchange));
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(47, '\0', 297).intern() + CustomModules.getUtility().dumpBytes(apduExchange));
        int i2 = branchSeed + 79;
        branchState = i2 % 128;
        int i3 = i2 % 2;
        return apduExchange;
    }

    @Override
    public boolean isPageLocked(int i) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(33, '\0', 344).intern() + i);
        // Pages below 2 are rejected here in addition to whatever isInvalidPage rejects; pages
        // 2..15 use the superclass check.
        if (isInvalidPage(i) || i < 2) {
            throw new UsageException(decodeString(19, '\udaf9', 377).intern());
        }
        if (i < 16) {
            return super.isPageLocked(i);
        }
        if (i > 47) {
            throw new UsageException(decodeString(19, '\udaf9', 377).intern());
        }
        // Command 0x30 (48) with address 40 reads from the dynamic lock page; only the first 4
        // bytes are kept.
        byte[] copyOfRange = Arrays.copyOfRange(this.customModules.getTransceive()
                .apduExchange(CustomModules.getUtility().append((byte) 48, (byte) 40)), 0, 4);
        if (i >= 16 && i < 20) {
            if ((copyOfRange[0] & 2) != 0) {
                int i1 = branchState + 83;
                branchSeed = i1 % 128;
                int i2 = i1 % 2;
                return true;
            }
            return false;
        }
        if (i >= 20 && i < 24) {
            return (copyOfRange[0] & 4) != 0;
        }
        if (i >= 24 && i < 28) {
            int i1 = branchState + 77;
            branchSeed = i1 % 128;
            int i2 = i1 % 2;
            return (copyOfRange[0] & 8) != 0;
        }
        if (i >= 28 && i < 32) {
            int i1 = branchState + 65;
            branchSeed = i1 % 128;
            return i1 % 2 == 0 ? (copyOfRange[0] & 0x59) != 0 : (copyOfRange[0] & 32) != 0;
        }
        if (i >= 32 && i < 36) {
            if ((copyOfRange[0] & 64) != 0) {
                int i1 = branchSeed + 15;
                branchState = i1 % 128;
                int i2 = i1 % 2;
                return true;
            }
            return false;
        }
        if (i >= 36 && i < 40) {
            return (copyOfRange[0] & 128) != 0;
        }
        if (i == 41) {
            return (copyOfRange[1] & 16) != 0;
        }
        if (i == 42) {
            if ((copyOfRange[1] & 32) != 0) {
                return true;
            }
            int i1 = branchSeed + 83;
            branchState = i1 % 128;
            int i2 = i1 % 2;
            return false;
        }
        if (i == 43) {
            return (copyOfRange[1] & 64) != 0;
        }
        // Pages 40 and 44..47 have no earlier match and reach this test of bit 0x80 of byte 1.
        if ((copyOfRange[1] & 128) != 0) {
            int i1 = branchSeed + 55;
            branchState = i1 % 128;
            return i1 % 2 == 0;
        }
        return false;
    }

    @Override
    public void lockPage(int i) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(29, '\0', 396).intern() + i);
        if (!isInvalidPage(i)) {
            int i4 = branchState + 5;
            int i5 = i4 % 128;
            branchSeed = i5;
            if (i4 % 2 == 0 ? i >= 3 : i >= 2) {
                if (i < 16) {
                    i5 += 27;
                    branchState = i5 % 128;
                    int i6 = i5 % 2;
                    super.lockPage(i);
                    return;
                }
                if (i > 47) {
                    throw new UsageException(decodeString(19, '\udaf9', 377).intern());
                }
                // The full read reply is kept here; only its first 4 bytes are written, but the
                // whole array becomes the cache.
                byte[] copyOfRange2 = this.customModules.getTransceive()
                        .apduExchange(CustomModules.getUtility().append((byte) 48, (byte) 40));
                setBits:
                {
                    if (i >= 16 && i < 20) {
                        // Example: page 18 falls in 16-19, so bit 0x02 of byte 0 is set; page 30
                        // would set 0x20 of byte 0.
                        copyOfRange2[0] |= 2;
                    } else {
                        if (i >= 20) {
                            int state = branchState;
                            int i6 = state + 31;
                            branchSeed = i6 % 128;
                            int i7 = i6 % 2;
                            if (i < 24) {
                                state += 39;
                                branchSeed = state % 128;
                                if (state % 2 == 0) {
                                    copyOfRange2[0] ^= 4;
                                    break setBits;
                                }
                                copyOfRange2[0] |= 4;
                                break setBits;
                            }
                        }
                        if (i >= 24) {
                            int i6 = branchState + 85;
                            branchSeed = i6 % 128;
                            int i7 = i6 % 2;
                            if (i < 28) {
                                copyOfRange2[0] |= 8;
                                break setBits;
                            }
                        }
                        if (i >= 28 && i < 32) {
                            copyOfRange2[0] |= 32;
                        } else if (i >= 32 && i < 36) {
                            int i6 = branchSeed + 7;
                            branchState = i6 % 128;
                            int i7 = i6 % 2;
                            copyOfRange2[0] |= 64;
                        } else if (i >= 36 && i < 40) {
                            copyOfRange2[0] |= 128;
                        } else if (i == 41) {
                            copyOfRange2[1] |= 16;
                        } else if (i == 42) {
                            int i6 = branchSeed + 57;
                            branchState = i6 % 128;
                            int i7 = i6 % 2;
                            copyOfRange2[1] |= 32;
                        } else if (i == 43) {
                            copyOfRange2[1] |= 64;
                        } else {
                            // Pages 40 and 44..47 reach this branch and set bit 0x80 of byte 1.
                            copyOfRange2[1] |= 128;
                        }
                    }
                }
                // Bits are only ORed into the read value, so locks already set on the card are
                // never cleared by this write.
                updatePage(40, Arrays.copyOfRange(copyOfRange2, 0, 4));
                this.dynamicLockBytes = copyOfRange2;
                int i6 = branchSeed + 25;
                branchState = i6 % 128;
                if (i6 % 2 != 0) {
                    try {
                        ((UltralightC) null).superHashCode();
                        return;
                    } catch (Throwable e) {
                        throw e;
                    }
                }
                return;
            }
        }
        throw new UsageException(decodeString(19, '\udaf9', 377).intern());
    }

    @Override
    public boolean isBlockOfPageLocked(int i) {

        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(43, '\u46e6', 425).intern() + i);
        if (isInvalidPage(i) || i < 2) {
            throw new UsageException(decodeString(19, '\udaf9', 377).intern());
        }
        if (i < 16) {
            return super.isPageLocked(i);
        }
        if (i > 47) {
            throw new UsageException(decodeString(19, '\udaf9', 377).intern());
        }
        byte[] copyOfRange = Arrays.copyOfRange(this.customModules.getTransceive()
                .apduExchange(CustomModules.getUtility().append((byte) 48, (byte) 40)), 0, 3);

        if (i >= 16) {
            int i1 = branchState + 115;
            int i2 = i1 % 128;
            branchSeed = i2;
            int i3 = i1 % 2;
            if (i < 28) {
                i2 += 37;
                branchState = i2 % 128;
                return i2 % 2 != 0 ? (copyOfRange[1] & 0) != 0 : (copyOfRange[0] & 1) != 0;
            }
        }
        if (i >= 28 && i < 40) {
            return (copyOfRange[0] & 16) != 0;
        }
        if (i == 41) {
            if ((copyOfRange[1] & 1) != 0) {
                int i1 = branchState + 111;
                branchSeed = i1 % 128;
                int i2 = i1 % 2;
                return true;
            }
            int i1 = branchSeed + 89;
            branchState = i1 % 128;
            if (i1 % 2 != 0) {
                try {
                    int length = ((Object[]) null).length;
                    return false;
                } catch (Throwable e) {
                    throw e;
                }
            }
            return false;
        }
        if (i == 42) {
            return (copyOfRange[1] & 2) != 0;
        }
        if (i == 43) {
            int i4 = branchState + 45;
            branchSeed = i4 % 128;
            return i4 % 2 == 0 ? (copyOfRange[1] | 5) != 0 : (copyOfRange[1] & 4) != 0;
        }
        if ((copyOfRange[1] & 8) != 0) {
            int i5 = branchState + 3;
            branchSeed = i5 % 128;
            return i5 % 2 != 0;
        }
        return false;
    }

    @Override
    public void lockBlockOfPage(int i) {

        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(33, '\ua3e2', 468).intern() + i);
        if (isInvalidPage(i) || i < 2) {
            throw new UsageException(decodeString(19, '\udaf9', 377).intern());
        }
        if (i >= 16) {
            if (i > 47) {
                throw new UsageException(decodeString(19, '\udaf9', 377).intern());
            }
            // Only 3 bytes are copied, so the later Arrays.copyOfRange(copyOfRange, 0, 4) pads a
            // zero fourth byte before the page is written.
            byte[] copyOfRange = Arrays.copyOfRange(this.customModules.getTransceive()
                    .apduExchange(CustomModules.getUtility().append((byte) 48, (byte) 40)), 0, 3);
            if (i >= 16 && i < 28) {
                // Example: page 20 lies in 16-27, so bit 0x01 of byte 0 is set.
                copyOfRange[0] = (byte) (copyOfRange[0] | 1);
            } else {
                if (i >= 28) {
                    int i1 = branchSeed + 63;
                    branchState = i1 % 128;
                    if (i1 % 2 != 0 ? i < 102 : i < 40) {
                        copyOfRange[0] = (byte) (copyOfRange[0] | 16);
                        updatePage(40, Arrays.copyOfRange(copyOfRange, 0, 4));
                        this.dynamicLockBytes = copyOfRange;
                        return;
                    }
                }
                if (i == 41) {
                    copyOfRange[1] = (byte) (copyOfRange[1] | 1);
                } else if (i == 42) {
                    int i2 = branchState + 91;
                    int i1 = i2 % 128;
                    branchSeed = i1;
                    if (i2 % 2 == 0) {
                        copyOfRange[1] = (byte) (copyOfRange[1] ^ 4);
                    } else {
                        copyOfRange[1] = (byte) (copyOfRange[1] | 2);
                    }
                    i1 += 17;
                    branchState = i1 % 128;
                    int i3 = i1 % 2;
                } else if (i != 43) {
                    // Pages 40 and 44..47 set bit 0x08 of byte 1.
                    copyOfRange[1] = (byte) (copyOfRange[1] | 8);
                } else {
                    int i2 = branchSeed + 121;
                    int i3 = branchState = i2 % 128;
                    int i4 = i2 % 2;
                    copyOfRange[1] = (byte) (copyOfRange[1] | 4);
                    int i1 = i3 + 103;
                    branchSeed = i1 % 128;
                    int i5 = i1 % 2;
                }
            }
            updatePage(40, Arrays.copyOfRange(copyOfRange, 0, 4));
            this.dynamicLockBytes = copyOfRange;
            return;
        }
        super.lockPage(i);
    }

    @Override
    public void program3DESkey(byte[] bArr) {
        String str = decodeString(12, '\0', 49).intern();
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, str, decodeString(32, '\uad59', 501).intern());
        if (bArr.length != 16) {
            throw new UsageException(decodeString(33, '\0', 533).intern());
        }
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, str, decodeString(20, '\0', 566).intern());
        int i2 = branchState + 63;
        branchSeed = i2 % 128;
        int i1 = i2 % 2;
        byte[] keyPart1 = new byte[4];
        byte[] keyPart2 = new byte[4];
        byte[] keyPart3 = new byte[4];
        byte[] keyPart4 = new byte[4];
        // Example with key bytes 00..0F: page 44 gets 07 06 05 04, page 45 gets 03 02 01 00, page
        // 46 gets 0F 0E 0D 0C and page 47 gets 0B 0A 09 08.
        keyPart1[0] = bArr[7];
        keyPart1[1] = bArr[6];
        keyPart1[2] = bArr[5];
        keyPart1[3] = bArr[4];
        keyPart2[0] = bArr[3];
        keyPart2[1] = bArr[2];
        keyPart2[2] = bArr[1];
        keyPart2[3] = bArr[0];
        keyPart3[0] = bArr[15];
        keyPart3[1] = bArr[14];
        keyPart3[2] = bArr[13];
        keyPart3[3] = bArr[12];
        keyPart4[0] = bArr[11];
        keyPart4[1] = bArr[10];
        keyPart4[2] = bArr[9];
        keyPart4[3] = bArr[8];
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, str, decodeString(23, '\u354f', 610).intern());
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, str, decodeString(23, '\u6154', 633).intern());
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, str, decodeString(23, '\u40ff', 656).intern());
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, str, decodeString(23, '\u8957', 679).intern());
        // The four pages are written in order 44, 45, 46, 47, one writePage call each.
        writePage(44, keyPart1);
        writePage(45, keyPart2);
        writePage(46, keyPart3);
        writePage(47, keyPart4);
        int i3 = branchState + 111;
        branchSeed = i3 % 128;
        int i4 = i3 % 2;
    }

    @Override
    public void configurationMemoryAccess(int i, byte b) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(41, '\0', 702).intern() + i + decodeString(6, '\0', 743).intern() + b);

        // The cast keeps only the low 8 bits of i, so 300 is written as 44 (300 - 256).
        byte[] bArr = new byte[]{(byte) i, (byte) 0, (byte) 0, (byte) 0};
        byte[] bArr2 = new byte[]{b, (byte) 0, (byte) 0, (byte) 0};
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(30, '\0', 749).intern() + CustomModules.getUtility().dumpBytesAscii(bArr));
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(30, '\u5ac7', 779).intern() + CustomModules.getUtility().dumpBytesAscii(bArr2));
        writePage(42, bArr);
        writePage(43, bArr2);
        int i2 = branchSeed + 59;
        branchState = i2 % 128;
        if (i2 % 2 == 0) {
            return;
        }
        try {
            ((UltralightC) null).superHashCode();
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public int counterRead() {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(20, '\ufa88', 809).intern());
        byte[] copyOfRange = Arrays.copyOfRange(this.customModules.getTransceive()
                .apduExchange(CustomModules.getUtility().append((byte) 48, (byte) 41)), 0, 4);
        // The bytes are rearranged to big-endian for ByteBuffer: a reply starting 05 01 becomes 00
        // 00 01 05, which is 261.
        copyOfRange[2] = copyOfRange[1];
        copyOfRange[3] = copyOfRange[0];
        copyOfRange[0] = (byte) 0;
        copyOfRange[1] = (byte) 0;
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(20, '\u3c70', 829).intern() + CustomModules.getUtility().dumpBytes(copyOfRange));
        int i = ByteBuffer.wrap(copyOfRange).getInt();
        int i2 = branchState + 49;
        branchSeed = i2 % 128;
        int i3 = i2 % 2;
        return i;
    }

    @Override
    public void counterIncrement(int i) {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(42, '\0', 849).intern() + i);

        if (i >= 0) {
            int i2 = branchState + 119;
            branchSeed = i2 % 128;
            int i3 = i2 % 2;
            if (i < 15) {
                // putInt gives big-endian bytes, which are swapped to low byte first: 3 becomes 00
                // 00 00 03, then 03 00 00 00.
                byte[] array = ByteBuffer.allocate(4).putInt(i).array();
                array[0] = array[3];
                array[1] = array[2];
                array[2] = (byte) 0;
                array[3] = (byte) 0;
                // Sent as command 0xA2 (-94 as a signed byte) with address 41 and the 4 value
                // bytes.
                this.customModules.getTransceive()
                        .apduExchange(CustomModules.getUtility().append((byte) -94, (byte) 41, new byte[][]{array}));
                int i4 = branchSeed + 45;
                branchState = i4 % 128;
                int i5 = i4 % 2;
                return;
            }
        }
        throw new UsageException(decodeString(33, '\0', 891).intern());
    }

    @Override
    public void makeCardReadOnly() {
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(23, '\0', 924).intern());
        if (staticLockBytes == null) {
            int i2 = branchState + 89;
            branchSeed = i2 % 128;
            if (i2 % 2 == 0) {
                staticLockBytes = readPage(2);
            } else {
                staticLockBytes = readPage(2);
            }
        }
        byte[] copyOfRange = Arrays.copyOfRange(staticLockBytes, 0, staticLockBytes.length);
        // Bytes 0 and 1 of page 2 keep their values; bits are only ORed in, so no lock is cleared.
        copyOfRange[2] = (byte) (copyOfRange[2] | 248);
        copyOfRange[3] = (byte) (copyOfRange[3] | 255);
        updatePage(2, Arrays.copyOfRange(copyOfRange, 0, 4));
        staticLockBytes = copyOfRange;
        if (this.dynamicLockBytes == null) {
            int i2 = branchState + 31;
            branchSeed = i2 % 128;
            if (i2 % 2 != 0) {
                this.dynamicLockBytes = readPage(40);
            } else {
                this.dynamicLockBytes = readPage(79);
            }
            int i3 = branchState + 25;
            branchSeed = i3 % 128;
            int i4 = i3 % 2;
        }
        byte[] bArr = this.dynamicLockBytes;
        byte[] copyOfRange2 = Arrays.copyOfRange(bArr, 0, bArr.length);
        // 0xEE is bits 0x02, 0x04, 0x08, 0x20, 0x40 and 0x80, the per-page bits lockPage uses for
        // pages 16..39. 0xF0 in byte 1 covers pages 41, 42, 43 and the rest. The block-lock bits
        // 0x01 and 0x10 of byte 0 and 0x01..0x08 of byte 1 are left as they were.
        copyOfRange2[0] = (byte) (copyOfRange2[0] | 238);
        copyOfRange2[1] = (byte) (copyOfRange2[1] | 240);
        updatePage(40, Arrays.copyOfRange(copyOfRange2, 0, 4));
        this.dynamicLockBytes = copyOfRange2;
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(22, '\0', 947).intern());
        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 49).intern(),
                decodeString(22, '\0', 969).intern());
        int i3 = branchState + 125;
        branchSeed = i3 % 128;
        int i4 = i3 % 2;
    }

    @Override
    public void disableLockingAndConfiguration() {
        int i2 = branchState + 103;
        branchSeed = i2 % 128;
        if (i2 % 2 == 0) {
            lockBlockingOfAllStaticPagesAndCCPage();
            lockBlockingOfAllDynamicPages();
            try {
                ((UltralightC) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        } else {
            lockBlockingOfAllStaticPagesAndCCPage();
            lockBlockingOfAllDynamicPages();
        }

        int i3 = branchState + 11;
        branchSeed = i3 % 128;
        if (i3 % 2 != 0) {
            return;
        }
        try {
            int length = ((Object[]) null).length;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public void lockBlockingOfAllDynamicPages() {
        int i = branchState + 115;
        branchSeed = i % 128;
        byte[] bArr;
        if (i % 2 != 0) {
            bArr = readPage(40);
            byte[] copyOfRange = Arrays.copyOfRange(bArr, 0, bArr.length);
            copyOfRange[0] = (byte) (copyOfRange[0] | 0x11);
            copyOfRange[1] = (byte) (copyOfRange[1] | 0xf);
            updatePage(40, Arrays.copyOfRange(copyOfRange, 0, 4));
            return;
        }
        bArr = readPage(87);
        byte[] copyOfRange2 = Arrays.copyOfRange(bArr, 0, bArr.length);
        copyOfRange2[0] = (byte) (copyOfRange2[0] | 3);
        copyOfRange2[1] = (byte) (copyOfRange2[1] ^ 108);
        updatePage(119, Arrays.copyOfRange(copyOfRange2, 0, 3));
    }

    // Decodes length chars of the string table from offset, using the table key and the given char key.
    private static String decodeString(int length, char key, int offset) {
        int i = branchState + 81;
        branchSeed = i % 128;
        int i1 = i % 2;
        char[] cArr = new char[length];
        for (int i2 = 0; i2 < length; i2++) {
            int i3 = branchState + 95;
            branchSeed = i3 % 128;
            int i4 = i3 % 2;
            // The long product of index and table key is XORed with the stored char and the char
            // key, and the cast keeps the low 16 bits. A char key of 0 leaves only the index-based
            // mask.
            cArr[i2] = (char) (int) (encodedStrings[offset + i2] ^ i2 * stringKey ^ key);
        }
        return new String(cArr);
    }

    // Throws any Throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        // The unchecked cast to T makes the compiler treat a checked Throwable as undeclared, so
        // it is thrown unchanged without wrapping.
        throw (T) th;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
