/*
 * Implements the MIFARE Ultralight EV1 card operations on top of the base Ultralight class. It
 * sends raw command byte arrays through the transceiver in CustomModules and logs each call
 * through its logger. The constructor asks the card for its version, matches it against two stored
 * responses and fixes the page geometry (configuration, lock, password and PACK pages) that later
 * methods index by. Lock and configuration changes read a page, change bits in a copy, write the
 * copy back and cache it in lockBytes, configBytes or the inherited staticLockBytes for later
 * calls. Log and error texts come from decode(), which needs initStrings() to have filled its
 * table in the static initializer.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger.LogLevel;
import com.ralvelor.nfclib.license.LicenseManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This class holds the Ultralight EV1 information. It provides the operations
 * that are specific to the MIFARE Ultralight EV1 cards.
 */
public class UltralightEV1 extends Ultralight implements IUltralightEV1 {

    /* Encoded character table and key used by decode(). */
    private static char[] encryptedChars;
    private static long stringKey;

    /**
     * Page holding the dynamic lock bytes; only the constructor's EV1_21 branch sets it (to 36),
     * so it stays 0 on EV1_11 cards.
     */
    private int dynamicLockPage = 0;
    /**
     * Cache of the four bytes of page 36, filled by lockPage, lockBlockOfPage and
     * makeCardReadOnly; null until one of them runs.
     */
    private byte[] lockBytes = null;
    /**
     * Cache of both configuration pages as one array: indices 0-3 are configPage and 4-7 are
     * configPage + 1. enablePasswordProtection and setNegativePwdLimit share it, reading the card
     * once and reusing it afterwards.
     */
    private byte[] configBytes = null;
    /**
     * First configuration page: 16 on EV1_11 and 37 on EV1_21; the second one is configPage + 1.
     */
    private int configPage;
    private CustomModules values;

    /**
     * Version responses the constructor compares against to tell the two card sizes apart;
     * getTotalMemory and getUserMemory compare only with versionV11.
     */
    private static final byte[] versionV11;
    private static final byte[] versionV21;

    static {
        // initStrings must run before any decode() call, so it comes first in the static
        // initializer.
        initStrings();
        versionV11 = new byte[] {};
        versionV21 = new byte[] {};
    }

    UltralightEV1(CustomModules values) {
        // Java requires super(values) first, so the null check below only runs after the parent
        // constructor has received the argument.
        super(values);

        if (values == null) {
            throw new UsageException(decode(22, '\ufac3', 0).intern());
        }

        // The field must be set before getVersion, which logs and transmits through it; the reader
        // is closed afterwards if still connected.
        this.values = values;
        byte[] version = getVersion();
        if (super.getReader().isConnected()) {
            super.getReader().close();
        }

        // Geometry of the smaller card: pages 0-19, user data 4-15, configuration 16-17, password
        // 18 and PACK 19; totalMemory 80 is 20 pages of 4 bytes.
        if (Arrays.equals(version, versionV11)) {
            cardType = CardType.UltralightEV1_11;
            pageLimit = 19;
            minPage = 2;
            maxPage = 19;
            firstDataPage = 4;
            lastPage = 15;
            configPage = 16;
            totalMemory = 80;
            // Byte 3 of the version response selects between two delivery type texts.
            if (version[3] == 1) {
                deliveryType = decode(7, '\u2fd8', 22).intern();
            } else {
                deliveryType = decode(8, '\0', 29).intern();
            }
        } else if (Arrays.equals(version, versionV21)) {
            cardType = CardType.UltralightEV1_21;
            pageLimit = 40;
            minPage = 2;
            maxPage = 40;
            firstDataPage = 4;
            lastPage = 35;
            configPage = 37;
            dynamicLockPage = 36;
            totalMemory = 164;
            if (version[3] == 1) {
                deliveryType = decode(7, '\u9bac', 37).intern();
            } else {
                deliveryType = decode(8, '\0', 44).intern();
            }
        } else {
            // Construction fails for any card whose version matches neither stored response.
            throw new NxpNfcLibException(decode(31, '\u5996', 52).intern());
        }
    }

    /**
     * Pages below 16 are answered by the parent class. For 16-35 it sends 0x30 with page 36 and
     * keeps the first four bytes. Each bit of byte 0 covers two pages from 16 upward, and bits 0-1
     * of byte 1 cover 32-33 and 34-35. Example: page 27 falls in 26-27, so bit 0x20 of byte 0 is
     * tested. Pages below 2, above 35 or rejected by isInvalidPage raise UsageException.
     */
    @Override
    public boolean isPageLocked(final int page) {
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(34, '\ufb42', 97).intern() + page);
        if (isInvalidPage(page) || (page < 2)) {
            throw new UsageException(decode(19, '\ubf00', 131).intern());
        }

        if (page < 16) {
            return super.isPageLocked(page);
        } else if (page <= 35) {
            byte[] response = values.getTransceive().apduExchange(
                    CustomModules.getUtility().append((byte) 0x30, (byte) 36));
            byte[] bytes = Arrays.copyOfRange(response, 0, 4);

            if ((page >= 16) && (page < 18)) {
                return (bytes[0] & 1) != 0;
            } else if ((page >= 18) && (page < 20)) {
                return (bytes[0] & 2) != 0;
            } else if ((page >= 20) && (page < 22)) {
                return (bytes[0] & 4) != 0;
            } else if ((page >= 22) && (page < 24)) {
                return (bytes[0] & 8) != 0;
            } else if ((page >= 24) && (page < 26)) {
                return (bytes[0] & 0x10) != 0;
            } else if ((page >= 26) && (page < 28)) {
                return (bytes[0] & 0x20) != 0;
            } else if ((page >= 28) && (page < 30)) {
                return (bytes[0] & 0x40) != 0;
            } else if ((page >= 30) && (page < 32)) {
                return (bytes[0] & 0x80) != 0;
            } else if ((page >= 32) && (page < 34)) {
                return (bytes[1] & 1) != 0;
            } else {
                return (bytes[1] & 2) != 0;
            }
        } else {
            throw new UsageException(decode(19, '\ubf00', 131).intern());
        }
    }

    /**
     * Uses the same page-to-bit mapping as isPageLocked, but sets the bit in a copy of page 36,
     * writes it back and keeps the result in lockBytes. Example: page 33 sets bit 0x01 of byte 1.
     * Pages 16-35 are refused on EV1_11 cards before any command is sent, and pages below 16 go to
     * the parent lockPage.
     */
    @Override
    public void lockPage(final int page) {
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(30, '\0', 150).intern() + page);
        if (isInvalidPage(page) || (page < 2)) {
            throw new UsageException(decode(19, '\ubf00', 131).intern());
        }

        if (page < 16) {
            super.lockPage(page);
        } else if (page <= 35) {
            if (cardType == CardType.UltralightEV1_11) {
                throw new UsageException(decode(60, '\ud5b7', 180).intern());
            }
            byte[] response = values.getTransceive().apduExchange(
                    CustomModules.getUtility().append((byte) 0x30, (byte) 36));
            byte[] bytes = Arrays.copyOfRange(response, 0, 4);

            if ((page >= 16) && (page < 18)) {
                bytes[0] |= 1;
            } else if ((page >= 18) && (page < 20)) {
                bytes[0] |= 2;
            } else if ((page >= 20) && (page < 22)) {
                bytes[0] |= 4;
            } else if ((page >= 22) && (page < 24)) {
                bytes[0] |= 8;
            } else if ((page >= 24) && (page < 26)) {
                bytes[0] |= 0x10;
            } else if ((page >= 26) && (page < 28)) {
                bytes[0] |= 0x20;
            } else if ((page >= 28) && (page < 30)) {
                bytes[0] |= 0x40;
            } else if ((page >= 30) && (page < 32)) {
                bytes[0] |= 0x80;
            } else if ((page >= 32) && (page < 34)) {
                bytes[1] |= 1;
            } else {
                bytes[1] |= 2;
            }
            // Bits are only ORed in, so a lock bit that is already set stays set in the written
            // page.
            writePage(36,
                    Arrays.copyOfRange(bytes, 0, 4));
            lockBytes = bytes;
        } else {
            throw new UsageException(decode(19, '\ubf00', 131).intern());
        }
    }

    /**
     * Checks the block-locking bits in byte 2 of page 36, with one bit for each group of four
     * pages: 16-19 is 0x01, 20-23 is 0x02, and so on up to 32-35 at 0x10. Example: page 22 is in
     * 20-23 and tests 0x02. Below 16 it falls back to the parent's per-page check.
     */
    @Override
    public boolean isBlockOfPageLocked(final int page) {
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(36, '\0', 240).intern() + page);
        if (isInvalidPage(page) || (page < 2)) {
            throw new UsageException(decode(19, '\ubf00', 131).intern());
        }

        if (page < 16) {
            return super.isPageLocked(page);
        } else if (page <= 35) {
            byte[] response = values.getTransceive().apduExchange(
                    CustomModules.getUtility().append((byte) 0x30, (byte) 36));
            byte[] bytes = Arrays.copyOfRange(response, 0, 4);
            if ((page >= 16) && (page < 20)) {
                return (bytes[2] & 1) != 0;
            } else if ((page >= 20) && (page < 24)) {
                return (bytes[2] & 2) != 0;
            } else if ((page >= 24) && (page < 28)) {
                return (bytes[2] & 4) != 0;
            } else if ((page >= 28) && (page < 32)) {
                return (bytes[2] & 8) != 0;
            } else {
                return (bytes[2] & 0x10) != 0;
            }
        } else {
            throw new UsageException(decode(19, '\ubf00', 131).intern());
        }
    }

    /**
     * Sets the byte 2 block-locking bit for the page's group of four, using the same grouping as
     * isBlockOfPageLocked, then writes page 36 and caches it in lockBytes. Pages below 16 are
     * locked one at a time through the parent lockPage.
     */
    @Override
    public void lockBlockOfPage(final int page) {
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(31, '\0', 276).intern() + page);
        if (isInvalidPage(page) || (page < 2)) {
            throw new UsageException(decode(19, '\ubf00', 131).intern());
        }

        if (page < 16) {
            super.lockPage(page);
            return;
        }
        if (page > 35) {
            throw new UsageException(decode(19, '\ubf00', 131).intern());
        }
        byte[] response = values.getTransceive().apduExchange(
                CustomModules.getUtility().append((byte) 0x30, (byte) 36));
        byte[] bytes = Arrays.copyOfRange(response, 0, 4);

        if ((page >= 16) && (page < 20)) {
            bytes[2] |= 0x01;
        } else if ((page >= 20) && (page < 24)) {
            bytes[2] |= 0x02;
        } else if ((page >= 24) && (page < 28)) {
            bytes[2] |= 0x04;
        } else if ((page >= 28) && (page < 32)) {
            bytes[2] |= 0x08;
        } else {
            bytes[2] |= 0x10;
        }
        writePage(36, Arrays.copyOfRange(bytes, 0, 4));
        lockBytes = bytes;
    }

    @Override
    public int counterRead(final int c) {
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(33, '\udd75', 307).intern() + c);
        if (c < 0 || c >= 3) {
            throw new UsageException(decode(23, '\0', 340).intern());
        } else {
            final byte[] apdu = new byte[] {
                    (byte) 0x39, (byte) c };
            byte[] response = values.getTransceive().apduExchange(apdu);

            // Only an empty response is caught here, and it raises InvalidResponseLengthException.
            if (response.length == 0) {
                throw new InvalidResponseLengthException(
                        decode(23, '\0', 363).intern());
            }

            // The moves below turn [r0, r1, r2, 0] into [0, r2, r1, r0] for the big-endian getInt.
            // Example: the response 05 01 00 becomes 00 00 01 05, which is 261.
            byte[] bytes = new byte[4];
            System.arraycopy(response, 0, bytes, 0, 3);

            bytes[3] = bytes[0];
            bytes[0] = bytes[2];
            bytes[2] = bytes[1];
            bytes[1] = bytes[0];
            bytes[0] = 0x00;

            final ByteBuffer wrapped = ByteBuffer.wrap(bytes);
            int counterVal = wrapped.getInt();
            values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                    decode(32, '\0', 386).intern() + counterVal);
            return counterVal;
        }
    }

    /**
     * Adds value to counter c with command 0xA5; c must be 0-2 and value must be positive.
     */
    @Override
    public void counterIncrement(final int c, final int value) {
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(38, '\u30a0', 418).intern() + c + decode(7, '\0', 456).intern()
                        + value);
        if (c < 0 || c >= 3) {
            throw new UsageException(decode(23, '\0', 340).intern());
        } else if (value <= 0) {
            throw new UsageException(
                    decode(40, '\ufa70', 463).intern());
        } else {
            byte[] bytes;
            // putInt gives the big-endian [b3, b2, b1, b0], and the moves reorder it to [b0, b1,
            // b2, 0], low byte first. Example: 261 (0x105) is sent as 05 01 00 00. The top byte is
            // dropped, so only the low 24 bits of value reach the card.
            bytes = ByteBuffer.allocate(4).putInt(value).array();
            bytes[0] = bytes[3];
            bytes[3] = 0x00;
            byte b = bytes[1];
            bytes[1] = bytes[2];
            bytes[2] = b;
            values.getTransceive().apduExchange(
                    CustomModules.getUtility().append((byte) 0xA5, (byte) c, bytes));
        }
    }

    @Override
    public boolean checkTearingEvent(int p) {
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(40, '\uee6c', 503).intern() + p);
        if (p < 0 || p >= 3) {
            throw new UsageException(decode(23, '\0', 340).intern());
        }
        // Sends 0x3E with counter index p and returns false only when the first response byte is
        // 0xBD; any other first byte returns true.
        final byte[] apdu = CustomModules.getUtility().append((byte) 0x3E, (byte) p);
        final byte[] responseBytes = values.getTransceive().apduExchange(apdu);
        if (responseBytes[0] == (byte) 0xBD) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Authenticates with a 4 byte password.
     * 
     * @param pwd - 4 bytes password
     * @return the response of the card, or null if the operation failed
     */
    @Override
    public byte[] authenticatePwd(byte[] pwd) {
        // Every exception below, including the UsageException for a wrong length and any failure
        // of the exchange, is caught, logged at ERROR and turned into a null return.
        byte[] response = null;
        try {
            values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                    decode(38, '\u7dd6', 543).intern());

            if (pwd.length != 4) {
                throw new UsageException(decode(34, '\0', 581).intern());
            }

            response = values.getTransceive().apduExchange(
                    CustomModules.getUtility().append((byte) 0x1B, pwd));

            values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                    decode(32, '\0', 615).intern() + CustomModules.getUtility().dumpBytes(response));

            // The license counter is incremented only after an exchange that returned without
            // throwing.
            LicenseManager.incrementCounter();
            return response;
        } catch (Exception ex) {
            values.getLogger().log(LogLevel.ERROR, decode(14, '\0', 83).intern(), ex.getMessage());
        }
        return null;
    }

    /**
     * API to program password on the card in the password page. Length of the
     * password must be 4 bytes
     * 
     * @param pwd - 4 bytes password
     */
    @Override
    public void programPwd(byte[] pwd) {
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(23, '\0', 647).intern());
        if (pwd.length != 4) {
            throw new UsageException(decode(34, '\0', 581).intern());
        }
        // The password is written with 0xA2 straight to the password page: dynamicLockPage + 3
        // (39) on EV1_21, or 18 on EV1_11. Any other card type sends nothing.
        switch (cardType) {
        case UltralightEV1_21:
            values.getTransceive().apduExchange(
                    CustomModules.getUtility().append((byte) 0xA2, (byte) (dynamicLockPage
                            + 3), pwd));
            break;
        case UltralightEV1_11:
            values.getTransceive().apduExchange(
                    CustomModules.getUtility().append((byte) 0xA2, (byte) 18, pwd));
            break;
        default:
            break;
        }
    }

    /**
     * API to program PACK(Password Acknowledge, 2 byte) on the card in the
     * PACK page. Length of the pack must be 2 bytes.
     * 
     * @param pack - 2 byte pack
     */
    @Override
    public void programPack(byte[] pack) {
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(24, '\0', 670).intern() + CustomModules.getUtility().dumpBytes(pack));
        if (pack.length != 2) {
            throw new UsageException(decode(39, '\0', 694).intern());
        }
        // The two PACK bytes fill bytes 0-1 of a zeroed four-byte page, so bytes 2-3 are written
        // as zero. It goes to page 40 on EV1_21 and to page 19 on EV1_11.
        byte[] pack4Bytes = new byte[4];
        System.arraycopy(pack, 0, pack4Bytes, 0, pack.length);
        switch (cardType) {
        case UltralightEV1_21:
            values.getTransceive().apduExchange(
                    CustomModules.getUtility().append((byte) 0xA2, (byte) 40, pack4Bytes));
            break;
        case UltralightEV1_11:
            values.getTransceive().apduExchange(
                    CustomModules.getUtility().append((byte) 0xA2, (byte) 19, pack4Bytes));
            break;
        default:
            break;
        }
    }

    /**
     * API to enable/disable password protection on the card. The forpw value
     * is written to byte 3 of the first configuration page.
     * 
     * @param enable - true or false value
     * @param forpw - value from 0 to 255
     */
    @Override
    public void enablePasswordProtection(boolean enable, int forpw) {
        // forpw goes to byte 3 of configPage, then bit 7 of the first byte of configPage + 1 is
        // set or cleared. The two pages are written separately, so if the second write throws, the
        // first stays changed while configBytes keeps the old values.
        if (forpw < 0 || forpw > 255) {
            throw new UsageException(decode(67, '\0', 733).intern());
        }
        // The cache is read from the card only once; index 4 of the result is used, so the read is
        // expected to cover both configuration pages.
        if (configBytes == null) {
            configBytes = readPage(configPage);
        }
        byte[] configBytes_new = Arrays.copyOfRange(configBytes, 0, configBytes.length);
        configBytes_new[3] = (byte) forpw;
        writePage((byte) configPage, Arrays.copyOfRange(configBytes_new, 0, 4));

        if (enable) {
            configBytes_new[4] |= 0x80;
        } else {
            // Example: a first byte of 0x85 becomes 0x05 when disabling and stays 0x85 when
            // enabling.
            configBytes_new[4] &= 0x7F;
        }
        writePage((byte) (configPage + 1), Arrays.copyOfRange(configBytes_new, 4, 8));
        configBytes = configBytes_new;
    }

    /**
     * Reads the signature of the tag.
     * 
     * @return the signature of the tag
     */
    @Override
    public byte[] readSignature() {
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(14, '\0', 800).intern());
        byte response[] = null;
        // Sends 0x3C with address 0 and returns the card's raw response unchanged.
        response = values.getTransceive().apduExchange(
                CustomModules.getUtility().append((byte) 0x3C, (byte) 0x00));
        return response;
    }

    /**
     * Gets the version of the tag.
     * 
     * @return Version of the Tag
     */
    @Override
    public byte[] getVersion() {
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(11, '\0', 814).intern());
        // The constructor calls this before closing the reader and compares the result with
        // versionV11 and versionV21.
        byte[] response = values.getTransceive().apduExchange(
                new byte[] { (byte) 0x60 });
        return response;
    }

    /**
     * Execute the FAST READ command to receive the content of the requested
     * pages.
     * 
     * @param firstpage Index of the first page
     * @param lastpage Index of the last page
     * @return Page content
     */
    @Override
    public byte[] fastRead(final int firstpage, final int lastpage) {
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(30, '\0', 825).intern() + firstpage + decode(9, '\u805e', 855).intern()
                        + lastpage);
        // Each bound is checked separately with isPageOutOfRange, and both are cast to a byte in
        // the 0x3A command; the raw response is returned.
        if (isPageOutOfRange(firstpage) || isPageOutOfRange(lastpage)) {
            throw new UsageException(decode(19, '\ubf00', 131).intern());
        } else {
            return values.getTransceive().apduExchange(
                    new byte[] { (byte) 0x3A, (byte) firstpage,
                            (byte) lastpage });
        }
    }

    /**
     * Reads the signature of the tag and verifies it against the UID.
     * 
     * @return true if the signature is valid, false otherwise
     */
    @Override
    public boolean doOriginalityCheck() {
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(21, '\u697a', 864).intern());
        String eMessage;
        boolean retValue;
        try {
            // The signature and UID go, with a decoded string argument, to the verifier from
            // getECDSASecp128CryptoGram. An NxpNfcLibException from any of these steps yields
            // false, and other exceptions are not caught here.
            byte[] response = readSignature();
            byte[] uid = getUID();
            retValue = values.getCrypto().getECDSASecp128CryptoGram()
                    .verifySignature(decode(66, '\ubdca', 885).intern(), response, uid);
            if (retValue) {
                eMessage = decode(38, '\0', 951).intern();
            } else {
                eMessage = decode(24, '\u1191', 989).intern();
            }
        } catch (NxpNfcLibException e) {
            eMessage = decode(43, '\uc101', 1013).intern();
            retValue = false;
        }
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(35, '\0', 1056).intern() + eMessage);
        return retValue;
    }

    /**
     * Gets the total memory of the card, based on its version.
     * 
     * @return total memory on ultralight card
     */
    @Override
    public int getTotalMemory() {
        int memory;
        // Asks the card for its version again instead of using cardType. Only an exact match with
        // versionV11 gives 80 bytes (20 pages); anything else gives 164 (41 pages).
        byte[] uidResponse = values.getTransceive().apduExchange(
                new byte[] { (byte) 0x60 });
        if (Arrays.equals(uidResponse, versionV11)) {
            memory = 80;
        } else {
            memory = 164;
        }
        return memory;
    }

    /**
     * Gets the user memory of the card, based on its version.
     * 
     * @return user memory
     */
    @Override
    public int getUserMemory() {
        int memory;
        // 48 is user pages 4-15 times 4 bytes and 128 is pages 4-35 times 4; as in getTotalMemory,
        // any version other than versionV11 counts as the larger card.
        byte[] uidResponse = values.getTransceive().apduExchange(
                new byte[] { (byte) 0x60 });
        if (Arrays.equals(uidResponse, versionV11)) {
            memory = 48;
        } else {
            memory = 128;
        }
        return memory;
    }

    /**
     * Set the Ultralight EV1 card to read only state: sets the lock bits of
     * page 2 and, on EV1_21 cards, the dynamic lock bits.
     */
    @Override
    public void makeCardReadOnly() {
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(23, '\ua8c5', 1091).intern());
        // staticLockBytes is the parent's cache of page 2, read from the card only while it is
        // null.
        if (staticLockBytes == null) {
            staticLockBytes = readPage(0x02);
        }
        byte[] initial_content = Arrays.copyOfRange(staticLockBytes, 0,
                staticLockBytes.length);
        // ORing 0xf8 into byte 2 and 0xff into byte 3 sets those lock bits while keeping bits 0-2
        // of byte 2 as they were.
        initial_content[2] |= 0xf8;
        initial_content[3] |= 0xff;
        writePage((byte) 2,
                Arrays.copyOfRange(initial_content, 0, 4));
        staticLockBytes = initial_content;

        // Dynamic locks: all of byte 0 and bits 0-1 of byte 1, which by lockPage's mapping cover
        // pages 16-35. A failed write is logged at DEBUG and swallowed, leaving lockBytes
        // unchanged, while the page 2 write above stays in effect.
        if (cardType == CardType.UltralightEV1_21) {
            if (lockBytes == null) {
                lockBytes = readPage(dynamicLockPage);
            }
            byte[] lockBytes_new = Arrays.copyOfRange(lockBytes, 0, lockBytes.length);
            lockBytes_new[0] |= (byte) 0xFF;
            lockBytes_new[1] |= (byte) 0x03;

            try {
                writePage((byte) dynamicLockPage,
                        Arrays.copyOfRange(lockBytes_new, 0, 4));
                lockBytes = lockBytes_new;
            } catch (NxpNfcLibException ex) {
                values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(), ex.getMessage(),
                        ex);
            }
        }
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(22, '\0', 1114).intern());
        values.getLogger().log(LogLevel.DEBUG, decode(14, '\0', 83).intern(),
                decode(22, '\0', 1136).intern());
    }

    /**
     * @return the version response expected from an Ultralight EV1_11 card
     */
    public static byte[] getUltralightEV1Version_11() {
        // Returns the stored array itself rather than a copy, so a caller that changes it changes
        // what the constructor and the memory methods compare against.
        return versionV11;
    }

    /**
     * @return the version response expected from an Ultralight EV1_21 card
     */
    public static byte[] getUltralightEV1Version_21() {
        return versionV21;
    }

    /**
     * Blocks further changes of the static and dynamic lock bits and locks the
     * configuration.
     */
    @Override
    public void disableLockingAndConfiguration() {
        // Runs in this order: the inherited static and CC page blocking, then the dynamic
        // block-locking bits, then the configuration lock bit.
        lockBlockingOfAllStaticPagesAndCCPage();
        lockBlockingOfAllDynamicPages();
        lockTheConfiguration();
    }

    /**
     * On EV1_21 cards, sets the block-locking bits of the dynamic lock page.
     */
    @Override
    public void lockBlockingOfAllDynamicPages() {
        // Sets 0x1F in byte 2, the five block-locking bits that cover pages 16-35 in groups of
        // four. It reads page 36 from the card and does not update lockBytes. Nothing is sent on
        // EV1_11.
        if (cardType == CardType.UltralightEV1_21) {
            byte[] byteStart, byteEnd;

            byteStart = readPage(dynamicLockPage);
            byteEnd = Arrays.copyOfRange(byteStart, 0, byteStart.length);
            byteEnd[2] |= 0x1F;
            writePage((byte) (dynamicLockPage), Arrays.copyOfRange(
                    byteEnd, 0, 4));
        }
    }

    /**
     * The API sets this bit of the configuration page, so that the configuration
     * cannot be modified in future
     */
    @Override
    public void lockTheConfiguration() {
        byte[] byteStart, byteEnd;
        // Sets bit 0x40 in the first byte of configPage + 1, the same byte whose bit 7
        // enablePasswordProtection and bits 0-2 setNegativePwdLimit change. The page is read from
        // the card and configBytes is not updated.
        byteStart = readPage(configPage + 1);
        byteEnd = Arrays.copyOfRange(byteStart, 0, byteStart.length);
        byteEnd[0] |= 0x40;
        writePage((byte) (configPage + 1), Arrays.copyOfRange(
                byteEnd, 0, 4));
    }

    /**
     * Sets the negative password limit (0 to 7) in the configuration.
     */
    @Override
    public void setNegativePwdLimit(byte limit) {
        // The limit fills the three low bits of that byte, hence the range 0-7.
        if ((limit < 0) || (limit > 7)) {
            throw new UsageException(decode(56, '\u9691', 1158).intern());
        }

        if (configBytes == null) {
            configBytes = readPage(configPage);
        }
        byte[] configBytes_new = Arrays.copyOfRange(configBytes, 0, configBytes.length);

        // Bits 3-7 are kept and bits 0-2 are replaced. Example: 0x85 with limit 2 gives 0x82. Only
        // configPage + 1 is written.
        configBytes_new[4] = (byte) ((configBytes_new[4] & 0xF8) | limit);

        writePage((byte) (configPage + 1), Arrays.copyOfRange((configBytes_new), 4, 8));

        configBytes = configBytes_new;
    }

    /* Decodes a string from the encoded character table. */
    private static String decode(int length, char key, int offset) {
        // Each output char is table[offset + i] XOR (i * stringKey) XOR key, cut to 16 bits by the
        // char cast. offset + length must stay within the 1214-char table: the highest call,
        // decode(56, ..., 1158), ends at index 1213.
        char[] cs = new char[length];
        for (int i = 0; i < length; i++) {
            cs[i] = (char) (int) (encryptedChars[offset + i] ^ i * stringKey ^ key);
        }
        return new String(cs);
    }

    /**
     * Fills the table with 1214 chars taken two bytes at a time, big-endian as ByteBuffer's
     * default, from the ISO-8859-1 bytes of the source string, then sets the XOR key. Any
     * Throwable is rethrown unchecked.
     */
    static void initStrings() {
        try {
            char[] cs = new char[1214];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(cs, 0, 1214);
            encryptedChars = cs;
            stringKey = -4083251622778518643L;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /* Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked Throwable leave without a throws clause. The
        // method never returns; its RuntimeException return type only lets callers write throw
        // rethrow(x) so the compiler sees that branch end.
        throw (T) thrown;
    }
}
