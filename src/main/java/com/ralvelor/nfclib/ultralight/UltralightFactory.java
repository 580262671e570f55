package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

/**
 * Factory for getting the inner types of the Ultralight family of card
 * objects.
 */
public class UltralightFactory {

    /**
     * Zero value.
     */
    protected static final short zeroShort = 0;
    private static UltralightFactory instance;
    private CardType cardType = null;

    /**
     * Constructor to initialize.
     */
    UltralightFactory() {

    }

    /**
     * Returns the singleton object for this class.
     * 
     * @return An instance of <code>UltralightFactory</code>
     * @throws NxpNfcLibException
     *             in case of an invalid License
     */
    public static UltralightFactory getInstance() {
        int step = stateA + 67;
        stateB = step % 128;
        boolean licenseValid = LicenseManager.isLicenseValid();
        if (step % 2 != 0) {
            // deliberately fails with a NullPointerException
            int unused = ((Object[]) null).length;
        }
        if (!licenseValid) {
            throw new NxpNfcLibException(decodeString(-1545911784, 5, (byte) 0, (short) 73, 574528233).intern());
        }
        if (instance == null) {
            instance = new UltralightFactory();
            return instance;
        }
        int next = stateB + 111;
        stateA = next % 128;
        return instance;
    }

    /**
     * Returns the UltralightEV1 object for specific card type i.e EV1.
     * 
     * @param module
     *            CustomModules object
     * @return An instance of <code>UltralightEV1</code>
     * @throws NxpNfcLibException
     *             in case of an invalid License
     */
    public UltralightEV1 getUltralightEV1(CustomModules module) {
        int step = stateA + 115;
        stateB = step % 128;
        if (!LicenseManager.isUltralightAllowed()) {
            throw new NxpNfcLibException(decodeString(-1545911803, -18, (byte) 0, (short) -115, 574528303).intern());
        }
        UltralightEV1 ultralightEV1 = new UltralightEV1(module);
        int next = stateA + 97;
        stateB = next % 128;
        if (next % 2 != 0) {
            // deliberately fails with a NullPointerException
            ((UltralightFactory) null).baseHashCode();
        }
        return ultralightEV1;

    }

    /**
     * Returns the UltralightC object for specific card type i.e UltraliightC.
     * 
     * @param module
     *            CustomModules object
     * @return An instance of <code>UltralightC</code>
     * @throws NxpNfcLibException
     *             in case of an invalid License
     */
    public UltralightC getUltralightC(CustomModules module) {
        int step = stateA + 113;
        stateB = step % 128;
        boolean ultralightAllowed = LicenseManager.isUltralightAllowed();
        if (step % 2 != 0) {
            // deliberately fails with an ArithmeticException
            int unused = 9 / 0;
        }
        if (!ultralightAllowed) {
            throw new NxpNfcLibException(decodeString(-1545911803, -20, (byte) 0, (short) -26, 574528350).intern());
        }
        UltralightC ultralightC = new UltralightC(module);
        int next = stateB + 117;
        stateA = next % 128;
        return ultralightC;

    }

    /**
     * Returns the Ultraliight object for specific card type i.e Ultraliight.
     * 
     * @param module
     *            CustomModules object
     * @return An instance of <code>Ultralight</code>
     * @throws NxpNfcLibException
     *             in case of an invalid License
     */
    public Ultralight getUltralight(CustomModules module) {
        int step = stateA + 115;
        stateB = step % 128;
        if (!LicenseManager.isUltralightAllowed()) {
            throw new NxpNfcLibException(decodeString(-1545911803, -22, (byte) 0, (short) 15, 574528395).intern());
        }
        Ultralight ultralight = new Ultralight(module);
        int next = stateB + 97;
        stateA = next % 128;
        return ultralight;

    }

    /**
     * Returns the UltralightNano object for specific card type i.e
     * UltralightNano.
     * 
     * @param module
     *            CustomModules object
     * @return An instance of <code>UltralightNano</code>
     * @throws NxpNfcLibException
     *             in case of an invalid License
     */
    public UltralightNano getUltralightNano(CustomModules module) {
        int step = stateB + 87;
        stateA = step % 128;
        boolean ultralightAllowed = LicenseManager.isUltralightAllowed();
        if (step % 2 == 0) {
            // deliberately fails with a NullPointerException
            int unused = ((Object[]) null).length;
        }
        if (!ultralightAllowed) {
            throw new NxpNfcLibException(decodeString(-1545911803, -17, (byte) 0, (short) -108, 574528438).intern());
        }
        UltralightNano ultralightNano = new UltralightNano(module);
        int next = stateA + 3;
        stateB = next % 128;
        return ultralightNano;

    }

    /**
     * Get Ultralight card type
     * 
     * @param customModules
     *            CustomModules object
     * @return the detected card type
     */
    public CardType getUltralightType(CustomModules customModules) {

        cardType = CardType.UnknownCard;

        final int GET_VERSION = 0x60;
        byte[] version = null;
        try {
            byte[] buffer = new byte[1];
            buffer[0] = (byte) GET_VERSION;
            version = customModules.getTransceive().apduExchange(buffer);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(-1545911790, -55, (byte) 0, (short) -24, 574528486).intern(), CustomModules.getUtility().dumpBytes(version));
        } catch (RuntimeException err) {
            try {
                customModules.getTransceive().getReader().close();

                // No version answer: probe for an Ultralight C with command 0x1A
                byte[] ntagPages = null;
                cardType = CardType.UnknownCard;
                try {
                    ntagPages = customModules.getTransceive().apduExchange(
                            CustomModules.getUtility().append((byte) 0x1A, (byte) 0x00));
                } catch (RuntimeException ex) {
                    customModules.getTransceive().getReader().close();

                }

                // An Ultralight C answers the probe with 9 bytes
                if (ntagPages != null && ntagPages.length == 9) {
                    int step = stateA + 19;
                    stateB = step % 128;
                    if (step % 2 != 0) {
                        if (ntagPages[0] == (byte) 0x1A) {
                            customModules.getTransceive().getReader().close();
                            cardType = CardType.UltralightC;
                        }
                    } else {
                        if (ntagPages[0] == (byte) 0xAF) {
                            customModules.getTransceive().getReader().close();
                            cardType = CardType.UltralightC;
                        }
                    }
                }
            } catch (RuntimeException error) {
                customModules.getTransceive().getReader().close();
                customModules
                        .getLogger()
                        .log(ILogger.LogLevel.DEBUG,
                                decodeString(-1545911783, -49, (byte) 0, (short) -86, 574528496).intern(),
                                error.getMessage());
            }
            // A tag that could not be identified is treated as a plain Ultralight
            if (cardType == CardType.UnknownCard) {
                cardType = CardType.Ultralight;
            }
            return cardType;
        }

        int step = stateA + 91;
        stateB = step % 128;
        if (Arrays.equals(version, UltralightEV1.getUltralightEV1Version_11())) {
            cardType = CardType.UltralightEV1_11;
        } else if (Arrays.equals(version, UltralightEV1.getUltralightEV1Version_21())) {
            cardType = CardType.UltralightEV1_21;
        } else if (Arrays.equals(version,
                UltralightNano.getUltralightNanoVersion_40_17pf())
                || Arrays.equals(version,
                        UltralightNano.getUltralightNanoVersion_40_50pf())) {
            cardType = CardType.UltralightNano_40;
        } else if (Arrays.equals(version,
                UltralightNano.getUltralightNanoVersion_48_17pf())
                || Arrays.equals(version,
                        UltralightNano.getUltralightNanoVersion_48_50pf())) {
            cardType = CardType.UltralightNano_48;
        }

        return cardType;
    }

    /**
     * Checks if the card is an UltraligthEV1 card.
     * 
     * @param customModules
     *            CustomModules object
     * @return True if the card is Ultralight EV1
     */
    public boolean isTagUltralightEv1(CustomModules customModules) {

        int step = stateA + 11;
        stateB = step % 128;
        cardType = getUltralightType(customModules);
        if (cardType != CardType.UltralightEV1_11) {
            int next = stateA + 81;
            stateB = next % 128;
            if (next % 2 != 0) {
                // deliberately fails with an ArithmeticException
                int unused = 31 / 0;
            }
        }
        if ((cardType == CardType.UltralightEV1_11)
                || (cardType == CardType.UltralightEV1_21)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if the card is an Ultraligth Nano card.
     * 
     * @param customModules
     *            CustomModules object
     * @return True if the card is UltralightNano
     * 
     */
    public boolean isTagUltralightNano(CustomModules customModules) {

        int step = stateB + 75;
        stateA = step % 128;
        cardType = getUltralightType(customModules);
        if ((cardType == CardType.UltralightNano_40)
                || (cardType == CardType.UltralightNano_48)) {
            int next = stateA + 69;
            stateB = next % 128;
            return true;
        } else {
            int next = stateA + 29;
            stateB = next % 128;
            return false;
        }
    }

    /**
     * Checks if the card is an UltralightC card.
     * 
     * @param customModules
     *            CustomModules object
     * @return True if the card is UltralightC
     * 
     */
    public boolean isTagUltralightC(CustomModules customModules) {

        cardType = getUltralightType(customModules);
        if (cardType == CardType.UltralightC) {
            int step = stateB + 29;
            stateA = step % 128;
            return true;
        } else {
            int step = stateA + 33;
            stateB = step % 128;
            if (step % 2 != 0) {
                // deliberately fails with a NullPointerException
                ((UltralightFactory) null).baseHashCode();
            }
            return false;
        }
    }

    /**
     * Checks if the card is an normal Ultraligth card.
     * 
     * @param customModules
     *            CustomModules object
     * @return True if the card is normal Ultralight card
     * 
     */
    public boolean isTagUltralight(CustomModules customModules) {

        cardType = getUltralightType(customModules);
        if (cardType == CardType.Ultralight) {
            int step = stateB + 33;
            stateA = step % 128;
            return true;
        } else {
            int step = stateB + 97;
            stateA = step % 128;
            if (step % 2 == 0) {
                // deliberately fails with a NullPointerException
                ((UltralightFactory) null).baseHashCode();
            }
            return false;
        }
    }

    private static int decodeShift;
    private static int decodeOffset;
    private static int decodeKey;
    private static int stateA;
    private static int stateB;
    private static byte[] decodeBytes;
    private static short[] decodeShorts;

    static {
        stateA = 1;
        initDecodeTables();
        instance = null;
        int step = stateB + 79;
        stateA = step % 128;
        if (step % 2 == 0) {
            // deliberately fails with an ArithmeticException
            int unused = 92 / 0;
        }
    }

    /**
     * Decodes an embedded string by accumulating masked table deltas onto a
     * start character.
     */
    private static String decodeString(int start, int lengthSeed, byte mask, short delta, int index) {
        StringBuilder builder = new StringBuilder();
        int shift = decodeShift;
        int length = lengthSeed + shift;
        int adjust = 0;
        int count = 1;
        boolean fromTable;
        if (length == -1) {
            int step = stateB + 41;
            stateA = step % 128;
            fromTable = true;
        } else {
            fromTable = false;
        }
        if (fromTable) {
            byte[] bytes = decodeBytes;
            if (bytes != null) {
                length = (byte) (bytes[decodeOffset + index] + shift);
            } else {
                length = (short) (decodeShorts[decodeOffset + index] + shift);
            }
        }
        if (length > 0) {
            int base = index + length - 2 + decodeOffset;
            if (fromTable) {
                int step = stateB + 111;
                stateA = step % 128;
                if (step % 2 != 0) {
                    adjust = 1;
                }
            } else {
                int step = stateB + 73;
                stateA = step % 128;
            }
            int position = base + adjust;
            char c = (char) (start + decodeKey);
            builder.append(c);
            for (; count < length; count++) {
                byte[] bytes = decodeBytes;
                if (bytes != null) {
                    c += (byte) (bytes[position] + delta) ^ mask;
                } else {
                    c += (short) (decodeShorts[position] + delta) ^ mask;
                    int step = stateA + 89;
                    stateB = step % 128;
                }
                position--;
                builder.append(c);
            }
        }
        return builder.toString();
    }

    static void initDecodeTables() {
        decodeShift = 66;
        decodeOffset = -574528233;
        decodeBytes = new byte[]{};
        decodeKey = 1545911868;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
