/*
 * Drives an ISO 15693 vicinity tag through a reader. Each public command validates its flags with
 * ApduValidator. sendCommand then builds the request frame (flags, command code, an optional
 * manufacturer byte and UID, then parameters), sends it through the transceiver and checks and
 * strips the response flags byte. The constructor reads system info once to learn the block count
 * and block size, which the block helpers, formatT5T and the NDEF code all depend on. cardType
 * starts as UnknownCard and must be set through setmType before any type-keyed lookup. On top of
 * single-block access, formatT5T writes a Type 5 capability container (CC) with an empty NDEF TLV,
 * writeNDEF and readNDEF lay out and parse an NDEF TLV after that CC, and clear zeroes the blocks.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * ISO15693 commands and Type 5 Tag NDEF handling for ICode tags.
 */
public class ICode implements IICode {

    /**
     * Shared by every decodeString call: stringKey and stringTable are both assigned only in
     * initStrings, which the static initializer runs first.
     */
    private static long stringKey;
    private static char[] stringTable;
    /**
     * Maps the error code in the second response byte (read when the flags byte is 0x01) to the
     * message text that unwrapResponse puts in its PICCException; codes without an entry get a
     * generic message instead.
     */
    private static final Map<Byte, String> descriptions;
    /**
     * Read by getDeliveryType; types without an entry here (UnknownCard, the NTAG5 types) make
     * that method return null.
     */
    private static final EnumMap<CardType, String> deliveryNames;
    /**
     * Per-type values that getCardDetails stores as userMemory and getTotalMemory returns; both
     * unbox the lookup, so the current cardType must be one of the eight keys put below.
     */
    private static final EnumMap<CardType, Integer> memorySizes;
    /**
     * Set once in the constructor from the reader's protocol details. sendCommand copies all of it
     * into addressed frames and takes index 6 as the manufacturer byte for custom commands, the
     * same byte isNXP tests.
     */
    byte[] uid;

    /**
     * Set from bits 0 and 1 of the system-info flags byte; their only effect is to move the index
     * where the block count and block size are read.
     */
    private boolean flagOne = false;
    private boolean flagTwo = false;
    /**
     * Filled from system info in the constructor and left at 0 when the tag does not report its
     * memory size or the read fails; writeBlock rejects any data whose length differs from
     * blockSize.
     */
    int blockSize = 0;
    int numBlocks = 0;

    /**
     * First block readNDEF reads; 0 means "right after the CC", which readNDEF turns into block 1
     * or 2 depending on the block count.
     */
    private int ndefOffset = 0;

    /**
     * Supplies the transceiver, logger and utility helpers; every frame goes out through its
     * transceiver's apduExchange.
     */
    CustomModules customModules;
    /**
     * UnknownCard after construction; setmType sets the real type, which drives analytics, map
     * lookups and the reserved-last-block handling in writeNDEF and clear.
     */
    CardType cardType;

    static {
        // Must come first: the map entries below are built with decodeString, which reads the
        // table initStrings loads.
        initStrings();
        descriptions = new HashMap<Byte, String>();
        descriptions.put((byte) 0x01, decodeString(70, '\u5747', 4111).intern());
        descriptions.put((byte) 0x02, decodeString(68, '\0', 4181).intern());
        descriptions.put((byte) 0x03, decodeString(28, '\ua86c', 4249).intern());
        descriptions.put((byte) 0x0F, decodeString(14, '\ua0d6', 4277).intern());
        descriptions.put((byte) 0x10, decodeString(53, '\uac7d', 4291).intern());
        descriptions.put((byte) 0x11, decodeString(70, '\0', 4344).intern());
        descriptions.put((byte) 0x12, decodeString(64, '\u676a', 4414).intern());
        descriptions.put((byte) 0x13, decodeString(52, '\u5d0c', 4478).intern());
        descriptions.put((byte) 0x14, decodeString(48, '\ubd29', 4530).intern());
        deliveryNames = new EnumMap<CardType, String>(CardType.class);
        deliveryNames.put(CardType.ICodeSLI, decodeString(8, '\0', 4578).intern());
        deliveryNames.put(CardType.ICodeSLIL, decodeString(8, '\0', 4586).intern());
        deliveryNames.put(CardType.ICodeSLIS, decodeString(8, '\u29a1', 4594).intern());
        deliveryNames.put(CardType.ICodeSLIX, decodeString(8, '\0', 4602).intern());
        deliveryNames.put(CardType.ICodeSLIXL, decodeString(8, '\0', 4610).intern());
        deliveryNames.put(CardType.ICodeSLIXS, decodeString(8, '\0', 4618).intern());
        deliveryNames.put(CardType.ICodeSLIX2, decodeString(8, '\uf5fa', 4626).intern());
        deliveryNames.put(CardType.ICodeDNA, decodeString(9, '\0', 4634).intern());
        memorySizes = new EnumMap<CardType, Integer>(CardType.class);
        memorySizes.put(CardType.ICodeSLI, 112);
        memorySizes.put(CardType.ICodeSLIL, 32);
        memorySizes.put(CardType.ICodeSLIS, 160);
        memorySizes.put(CardType.ICodeSLIX, 112);
        memorySizes.put(CardType.ICodeSLIXL, 32);
        memorySizes.put(CardType.ICodeSLIXS, 160);
        memorySizes.put(CardType.ICodeSLIX2, 316);
        memorySizes.put(CardType.ICodeDNA, 252);
    }

    ICode(CustomModules customModules) {
        String tag = decodeString(5, '\0', 0).intern();
        this.customModules = customModules;
        uid = customModules.getTransceive().getReader().getProtocolDetails().uid;
        try {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(20, '\0', 5).intern());
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(26, '\u4837', 25).intern());
            try {
                // Flags 0x02 leave the address bit 0x20 clear, so sendCommand adds no UID to this
                // Get System Info frame; the response comes back with its flags byte already
                // removed by unwrapResponse.
                byte[] systemInfo = fetchSystemInfo((byte) 0x02);
                getReader().close();
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(16, '\u344f', 51).intern() + CustomModules.getUtility().dumpBytes(systemInfo));
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, CustomModules.getUtility().dumpHex(systemInfo, decodeString(29, '\0', 1912).intern(), decodeString(1, '\0', 130).intern()));
                if (systemInfo != null) {
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, CustomModules.getUtility().dumpHex(new byte[]{systemInfo[0]}, decodeString(15, '\ueca5', 1941).intern(), decodeString(1, '\0', 130).intern()));
                    flagOne = (systemInfo[0] & 0x01) != 0;
                    flagTwo = (systemInfo[0] & 0x02) != 0;
                    // info flags, UID (8), DSFID and AFI if flagged, then blocks - 1 and block size - 1
                    if ((systemInfo[0] & 0x04) != 0) {
                        // Example: with info flags 0x0F both optional bytes are present, so
                        // sizeIndex = 9 + 1 + 1 = 11. If byte 11 is 0x1B and byte 12 is 0x03,
                        // numBlocks = 28 and blockSize = 4. The 0x1F mask keeps only the low five
                        // bits of the size byte.
                        int sizeIndex = 9 + (flagOne ? 1 : 0) + (flagTwo ? 1 : 0);
                        numBlocks = (systemInfo[sizeIndex] & 0xFF) + 1;
                        blockSize = (systemInfo[sizeIndex + 1] & 0x1F) + 1;
                    }
                }
            } catch (RuntimeException e) {
                // A failure here is only logged. The object is still built, with numBlocks and
                // blockSize left at 0, so later block writes and the NDEF length checks work from
                // zeros.
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(12, '\0', 67).intern() + e.getMessage(), e);
            }
        } catch (NxpNfcLibException e) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(31, '\uddf1', 79).intern() + e.getMessage(), e);
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, CustomModules.getUtility().dumpHex(uid, decodeString(20, '\0', 110).intern(), decodeString(1, '\0', 130).intern()));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, CustomModules.getUtility().dumpHex((byte) -1, decodeString(22, '\u9487', 131).intern()));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(25, '\0', 153).intern() + numBlocks);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(25, '\u2960', 178).intern() + blockSize);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(29, '\0', 203).intern() + flagOne);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(29, '\u9697', 232).intern() + flagTwo);
        // Set last, so type-dependent methods need a later setmType call before they find a mapped
        // type.
        cardType = CardType.UnknownCard;
    }

    @Override
    public IReader getReader() {
        return customModules.getTransceive().getReader();
    }

    /**
     * Gets all required details about this card.
     */
    @Override
    public CardDetails getCardDetails() {
        CardDetails details = new CardDetails();
        details.deliveryType = getDeliveryType();
        details.cardName = cardType.getTagName();

        // Unboxes the map value, so this needs cardType to be one of the mapped ICode types, not
        // the UnknownCard the constructor leaves.
        details.userMemory = memorySizes.get(getType()).intValue();
        // Flag 0x20 selects addressed mode, so sendCommand puts the UID into this request.
        details.cardSystemInfo = getSystemInfo((byte) 0x0020); // addressed mode

        details.vendorID = 0x04;
        details.cardType = getType();
        final ProtocolDetails pd = getReader().getProtocolDetails();

        // When the reader has no protocol details, uid, the transceive length, dsfid and response
        // flags keep their CardDetails defaults.
        if (pd != null) {
            details.uid = pd.uid;
            details.maxTranscieveLength = pd.maxTransceiveLength;
            details.dsfid = pd.dsfid;
            details.nfcVResponseFlags = pd.nfcVResponseFlags;
        }

        return details;
    }


    /**
     * Builds the frame [flags][cmd][manufacturer byte for custom commands][UID when
     * addressed][params], sends it, and unwraps the reply (error check, flags byte removed),
     * except for Stay Quiet. Example: flags 0x22, cmd 0x20 and params {05} with an 8-byte uid give
     * 11 bytes: 22 20 uid(8) 05. For custom cmd 0xA2 with flags 0x02 the frame is 02 A2 uid[6].
     */
    final byte[] sendCommand(byte cmd, byte extraFlags, byte[] params)
    {
        String tag = decodeString(5, '\0', 0).intern();
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(30, '\u668c', 261).intern() + String.format(decodeString(4, '\0', 291).intern(), cmd) + decodeString(10, '\0', 295).intern() + String.format(decodeString(4, '\0', 291).intern(), extraFlags) + decodeString(9, '\u06e2', 305).intern() + CustomModules.getUtility().dumpBytes(params));

        // custom commands (0xA0..0xDF) carry the IC manufacturer code after the command byte
        boolean customCommand = (0xFF & cmd) >= 0xA0 && (0xFF & cmd) < 0xE0;
        // Here flags is the write position for the next field: 2 after flags and command, 3 when
        // the manufacturer byte follows. It grows by uid.length below so params land after the
        // UID.
        int flags = 2 + (customCommand ? 1 : 0);
        byte[] cmdBuffer;

        // Bit 0x20 is treated as the address flag only when the inventory bit 0x04 is clear; in
        // inventory frames the same bit has another meaning and no UID is added.
        boolean needUID = (extraFlags & 0x4) == 0 && (extraFlags & 0x20) != 0;
        if (needUID)
            cmdBuffer = new byte[params.length + uid.length + flags];
        else
            cmdBuffer = new byte[params.length + flags];

        cmdBuffer[0] = extraFlags;
        cmdBuffer[1] = cmd;

        if (flags == 3) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(44, '\u79bf', 314).intern() + CustomModules.getUtility().dumpHex(uid, "", ""));
            // Index 6 of uid is sent as the manufacturer code, matching the byte isNXP compares
            // with 0x04.
            cmdBuffer[2] = uid[6];
        }

        if (needUID)
        {
            System.arraycopy(uid, 0, cmdBuffer, flags, uid.length);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(30, '\ua90b', 358).intern() + CustomModules.getUtility().dumpHex(uid, "", ""));
            flags += uid.length;
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(24, '\0', 388).intern() + params.length);
        if (params.length > 0)
            System.arraycopy(params, 0, cmdBuffer, flags, params.length);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, CustomModules.getUtility().dumpHex(cmdBuffer, decodeString(14, '\0', 412).intern(), decodeString(1, '\0', 130).intern()));
        byte[] ret = transceive(cmdBuffer);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, CustomModules.getUtility().dumpHex(ret, decodeString(14, '\u59b0', 426).intern(), decodeString(1, '\0', 130).intern()));
        // Stay Quiet (0x02) is returned unchecked because the tag sends no reply to it;
        // unwrapResponse would throw on a null result.
        if (cmd == (byte) 0x02)
            return ret;
        return unwrapResponse(ret);
    }

    @Override
    public byte[] transceive(byte[] commandAndData) {
        return customModules.getTransceive().apduExchange(commandAndData);
    }

    @Override
    public byte[] inventory(byte flags, byte afi, byte maskLen, byte[] maskData) {
        return sendRequest(flags, afi, maskLen, maskData);
    }

    /**
     * Builds the Inventory (0x01) payload: [AFI when flag 0x10 is set][mask length][mask bytes],
     * then sends it with the caller's flags. Example: flags 0x36, afi 0x00, maskLen 0 and an empty
     * mask give data {00, 00}.
     */
    private byte[] sendRequest(byte flags, byte afi, byte maskLen, byte[] maskData)
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(17, '\0', 440).intern() + flags + decodeString(7, '\ufde0', 457).intern() + afi + decodeString(13, '\u5366', 464).intern() + maskLen + decodeString(7, '\0', 477).intern() + CustomModules.getUtility().dumpBytes(maskData));
        byte[] data;
        int index = 0;

        ApduValidator.validateInventoryFlags(flags);
        ApduValidator.validateFlags(flags);
        boolean afiFlag = (flags & 0x10) != 0;
        data = (!afiFlag) ? new byte[maskData.length + 1]
                : new byte[maskData.length + 2];
        if (afiFlag) {
            data[0] = afi;
            index++;
        }
        // With maskLen 0 the mask-length slot stays 0 and no mask bytes are copied, so the tag
        // sees an empty mask.
        if (maskLen > 0) {
            data[index] = maskLen;
            System.arraycopy(maskData, 0, data, index + 1, maskData.length);
        }

        return sendCommand((byte) 0x01, flags, data);
    }

    /**
     * Turns a raw reply into its payload. A null reply throws InvalidResponseLengthException, and
     * a flags byte equal to exactly 0x01 throws PICCException. Otherwise the flags byte is
     * dropped. Example: 00 E1 40 0E 00 becomes E1 40 0E 00.
     */
    private byte[] unwrapResponse(byte[] response) {
        if (response == null) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(16, '\0', 484).intern());
            throw new InvalidResponseLengthException(decodeString(46, '\0', 500).intern());
        }
        if (response[0] == 0x01) {
            if (descriptions.containsKey(response[1])) {
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(10, '\0', 546).intern() + descriptions.get(response[1]));
                throw new PICCException(decodeString(10, '\0', 546).intern() + descriptions.get(response[1]));
            }
            throw new PICCException(decodeString(31, '\0', 556).intern());
        }
        // A reply of just the flags byte is returned as is, so callers get [00] rather than an
        // empty array for commands with no data.
        if (response.length <= 1)
            return response;
        byte[] result = Arrays.copyOfRange(response, 1, response.length);
        return result;
    }

    @Override
    public void stayQuiet(byte flags) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(17, '\uc12f', 587).intern() + flags);
        // Stay Quiet only makes sense for one addressed tag, so the flags are checked for the
        // address bit and a valid mode before sending.
        ApduValidator.validateAddressedFlags(flags);
        ApduValidator.validateMode(flags);
        sendCommand((byte) 0x02, flags, new byte[0]);
    }

    /**
     * Read Single Block (0x20) with a one-byte block number; the result is the block bytes without
     * the response flags byte.
     */
    final byte[] sendSimpleCommand(byte flags, byte block)
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(23, '\u7315', 604).intern() + flags + decodeString(11, '\0', 627).intern() + block);
        return sendCommand((byte) 0x20, flags, new byte[] { (byte) (block) });
    }

    @Override
    public byte[] readSingleBlock(byte flags, byte block) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(24, '\u6d3c', 638).intern() + flags + decodeString(12, '\0', 662).intern() + block);
        // Sends one analytics event for each of the eight mapped ICode types; other types,
        // UnknownCard included, send none.
        if (cardType == CardType.ICodeSLI) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\0', 674).intern());
        } else if (cardType == CardType.ICodeSLIL) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\ue36d', 738).intern());
        } else if (cardType == CardType.ICodeSLIS) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\ud75a', 803).intern());
        } else if (cardType == CardType.ICodeSLIX) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\u3cb1', 868).intern());
        } else if (cardType == CardType.ICodeSLIX2) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\0', 933).intern());
        } else if (cardType == CardType.ICodeSLIXL) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\u55d4', 999).intern());
        } else if (cardType == CardType.ICodeSLIXS) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\0', 1065).intern());
        } else if (cardType == CardType.ICodeDNA) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\ue3af', 1131).intern());
        }

        // Validation happens after the analytics event, so an event is sent even when the flags
        // are then rejected.
        ApduValidator.validateFlags(flags);
        byte[] output = sendSimpleCommand(flags, block);

        return output;
    }

    /**
     * Write Single Block (0x21) with payload [block][data]. The payload is sized from blockSize,
     * so shorter data is zero-padded up to blockSize and data longer than blockSize makes the
     * array copy throw.
     */
    final void writeBlockData(byte flags, byte block, byte[] data)
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(24, '\0', 1195).intern() + flags + decodeString(10, '\u3b61', 1219).intern() + block + decodeString(6, '\uc49b', 1229).intern() + CustomModules.getUtility().dumpBytes(data));
        byte[] rawData = new byte[blockSize + 1];
        rawData[0] = block;
        System.arraycopy(data, 0, rawData, 1, data.length);
        sendCommand((byte) 0x21, flags, rawData);
    }

    @Override
    public void writeSingleBlock(byte flags, byte block, byte[] data) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(24, '\0', 1195).intern() + flags + decodeString(10, '\u3b61', 1219).intern() + block + decodeString(6, '\uc49b', 1229).intern() + CustomModules.getUtility().dumpBytes(data));
        if (cardType == CardType.ICodeSLI) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\0', 1235).intern());
        } else if (cardType == CardType.ICodeSLIL) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\u67a0', 1300).intern());
        } else if (cardType == CardType.ICodeSLIS) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\u45c6', 1366).intern());
        } else if (cardType == CardType.ICodeSLIX) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\0', 1432).intern());
        } else if (cardType == CardType.ICodeSLIX2) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(67, '\0', 1498).intern());
        } else if (cardType == CardType.ICodeSLIXL) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(67, '\0', 1565).intern());
        } else if (cardType == CardType.ICodeSLIXS) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(67, '\0', 1632).intern());
        } else if (cardType == CardType.ICodeDNA) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\u3884', 1699).intern());
        }

        ApduValidator.validateFlags(flags);
        writeBlockData(flags, block, data);
    }

    @Override
    public byte[] lockBlock(byte flags, byte block) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(17, '\0', 1764).intern() + flags + decodeString(10, '\u3b61', 1219).intern() + block);
        ApduValidator.validateFlags(flags);
        return sendCommand((byte) 0x22, flags, new byte[]{block});
    }

    @Override
    public void select(byte flags) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(14, '\u8d4d', 1781).intern() + flags);
        ApduValidator.validateAddressedFlags(flags);
        ApduValidator.validateMode(flags);
        sendCommand((byte) 0x25, flags, new byte[0]);
    }

    @Override
    public void resetToReady(byte flags) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(20, '\0', 1795).intern() + flags);
        ApduValidator.validateFlags(flags);
        sendCommand((byte) 0x26, flags, new byte[0]);
    }

    @Override
    public void writeAFI(byte flags, byte afi) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(16, '\u2892', 1815).intern() + flags + decodeString(5, '\0', 1831).intern() + afi);
        ApduValidator.validateFlags(flags);
        sendCommand((byte) 0x27, flags, new byte[] { afi });
    }

    @Override
    public void lockAFI(byte flags) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(15, '\0', 1836).intern() + flags);
        ApduValidator.validateFlags(flags);
        sendCommand((byte) 0x28, flags, new byte[0]);
    }

    @Override
    public void writeDSFID(byte flags, byte dsfid) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(18, '\ua473', 1851).intern() + flags + decodeString(7, '\uc2d9', 1869).intern() + dsfid);
        ApduValidator.validateFlags(flags);
        sendCommand((byte) 0x29, flags, new byte[] { dsfid });
    }

    @Override
    public void lockDSFID(byte flags) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(17, '\0', 1876).intern() + flags);
        ApduValidator.validateFlags(flags);
        sendCommand((byte) 0x2A, flags, new byte[0]);
    }

    /**
     * Get System Info (0x2B), the same path the constructor uses; the bytes returned start with
     * the info flags byte, not the response flags.
     */
    @Override
    public byte[] getSystemInfo(byte flags) {
        return fetchSystemInfo(flags);
    }

    private byte[] fetchSystemInfo(byte flags)
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(19, '\0', 1893).intern() + flags);
        ApduValidator.validateFlags(flags);
        return sendCommand((byte) 0x2B, flags, new byte[0]);
    }

    @Override
    public int getBlocksize() {
        return blockSize;
    }

    @Override
    public int getNumBlocks() {
        return numBlocks;
    }


    /**
     * 0xA2 to 0xA5 fall in the custom range, so these EAS frames also carry the manufacturer byte
     * from uid[6].
     */
    @Override
    public void setEAS(byte flags) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(14, '\ua1c0', 1956).intern() + flags);
        ApduValidator.validateFlags(flags);
        sendCommand((byte) 0xA2, flags, new byte[0]);
    }

    /**
     * The deprecated no-argument EAS forms always send addressed flags 0x20 and skip
     * ApduValidator.
     */
    @Override
    @Deprecated
    public void resetEAS() {
        sendCommand((byte) 0xA3, (byte) 0x20, new byte[0]);
    }

    @Override
    public void resetEAS(byte flags) {
        ApduValidator.validateFlags(flags);
        sendCommand((byte) 0xA3, flags, new byte[0]);
    }

    @Override
    @Deprecated
    public void lockEAS() {
        sendCommand((byte) 0xA4, (byte) 0x20, new byte[0]);
    }

    @Override
    public void lockEAS(byte flags) {
        ApduValidator.validateFlags(flags);
        sendCommand((byte) 0xA4, flags, new byte[0]);
    }

    @Override
    @Deprecated
    public byte[] easAlarm() {
        return sendCommand((byte) 0xA5, (byte) 0x20, new byte[0]);
    }

    @Override
    public byte[] easAlarm(byte flags) {
        ApduValidator.validateFlags(flags);
        return sendCommand((byte) 0xA5, flags, new byte[0]);
    }

    /**
     * Internal addressed read used by the NDEF code; negative block numbers are rejected before
     * any frame is sent.
     */
    private byte[] readBlock(int block) {
        if (block < 0) {
            throw new UsageException(decodeString(52, '\0', 1970).intern());
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(14, '\u624a', 2022).intern() + block);
        return sendSimpleCommand((byte) 0x20, (byte) (block));
    }

    /**
     * Internal addressed write: data must be non-null, exactly blockSize bytes and at a
     * non-negative block, so it fails on tags whose system info gave blockSize 0 or a size other
     * than 4 when given the 4-byte chunks of formatT5T and writeNDEF.
     */
    private void writeBlock(int block, byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (data.length != blockSize) {
            throw new UsageException(decodeString(59, '\u4e2b', 2036).intern() + blockSize);
        }
        if (block < 0) {
            throw new UsageException(decodeString(52, '\0', 1970).intern());
        }

        writeBlockData((byte) 0x20, (byte) block, data);
    }

    @Override
    public byte[] getUID() {
        return uid;
    }

    /**
     * True only when uid byte 6 is 0x04, the same byte sendCommand sends as manufacturer code.
     */
    @Override
    public boolean isNXP() {
        if (getUID()[6] == 0x04)
            return true;
        return false;
    }

    /**
     * Sets the type that analytics, getCardDetails, getTotalMemory, getDeliveryType and the
     * reserved-last-block logic read.
     */
    public void setmType(CardType type) {
        cardType = type;
    }


    /**
     * Writes a fresh CC, then an empty NDEF TLV (03 00) followed by the terminator FE, then a
     * zeroed block. Tags with up to 255 blocks use a one-block CC with the size byte in byte 2.
     * Larger tags use an E2 CC whose size sits in the next block, so the TLV starts one block
     * later.
     */
    @Override
    public void formatT5T() {
        String tag = decodeString(5, '\0', 0).intern();

        checkResponseFlags();
        // The CC size is in 8-byte units, and with 4-byte blocks that is numBlocks / 2. Example:
        // 28 blocks give 14 (0x0E), that is 112 bytes.
        int countBlocks = getNumBlocks() / 2;

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(13, '\uff76', 2095).intern() + getNumBlocks());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(10, '\0', 2108).intern() + countBlocks);

        if (getNumBlocks() <= 0xFF) {
            byte[] cc = new byte[]{(byte) 0xE1, 0x40, (byte) countBlocks, 0x00};
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(16, '\0', 2131).intern() + CustomModules.getUtility().byteToHexString(cc));
            writeBlock(0x00, cc);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(16, '\0', 2147).intern() + CustomModules.getUtility().byteToHexString(new byte[]{}));

            // 03 00 is an NDEF TLV of length 0 and FE ends the TLV area, so readNDEF sees no
            // message until writeNDEF replaces it.
            byte[] b1 = new byte[]{0x03, 0x00, (byte) 0xFE, 0x00};
            byte[] b2 = new byte[]{0x00, 0x00, 0x00, 0x00};
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(17, '\u648c', 2195).intern() + CustomModules.getUtility().byteToHexString(b1));
            writeBlock(0x01, b1);

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(16, '\u6189', 2163).intern() + CustomModules.getUtility().byteToHexString(b2));
            writeBlock(0x02, b2);
        } else {
            // Example: 512 blocks give countBlocks 256. Its two bytes go into bytes 2 and 3 of
            // block 1 in reversed order, the order writeNDEF reads back through cc2[3] and cc2[2].
            byte[] sz = CustomModules.getUtility().intToBytes(countBlocks, 2);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(13, '\uc157', 2118).intern() + countBlocks);

            byte[] cc = new byte[]{(byte) 0xE2, 0x40, 0x00, 0x00};
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(16, '\0', 2131).intern() + CustomModules.getUtility().byteToHexString(cc));
            writeBlock(0x00, cc);
            byte[] b1 = new byte[]{0x00, 0x00, sz[1], sz[0]};
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(16, '\0', 2147).intern() + CustomModules.getUtility().byteToHexString(b1));
            writeBlock(0x01, b1);

            byte[] b2 = new byte[]{0x03, 0x00, (byte) 0xFE, 0x00};
            byte[] b3 = new byte[]{0x00, 0x00, 0x00, 0x00};

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(16, '\u6189', 2163).intern() + CustomModules.getUtility().byteToHexString(b2));
            writeBlock(0x02, b2);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(16, '\ufb55', 2179).intern() + CustomModules.getUtility().byteToHexString(b3));
            writeBlock(0x03, b3);
        }
    }


    /**
     * Reads block 0 and accepts it as a CC only when at least 4 bytes come back and the first is
     * E1 or E2, the two values formatT5T writes; clear erases that byte, so a cleared tag reports
     * false.
     */
    @Override
    public boolean isT5T() {
        byte[] data = sendSimpleCommand((byte) 0x20, (byte) 0x00);

        if ((data == null) || data.length <= 3 || (data[0] != (byte) 0xE1 && data[0] != (byte) 0xE2)) {
            return false;
        }

        return true;
    }

    /**
     * Needs a formatted tag with writable CC bits. It computes the usable bytes from the CC, wraps
     * the message in an 03 TLV with an FE terminator when room allows, and writes it in 4-byte
     * chunks starting right after the CC.
     */
    @Override
    public void writeNDEF(INdefMessage message) {
        String tag = decodeString(5, '\0', 0).intern();

        if (cardType == CardType.ICodeSLI) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\ud812', 2212).intern());
        } else if (cardType == CardType.ICodeSLIL) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\uc8aa', 2276).intern());
        } else if (cardType == CardType.ICodeSLIS) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\ue50d', 2341).intern());
        } else if (cardType == CardType.ICodeSLIX) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\u7dcc', 2406).intern());
        } else if (cardType == CardType.ICodeSLIX2) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\0', 2471).intern());
        } else if (cardType == CardType.ICodeSLIXL) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\u715a', 2537).intern());
        } else if (cardType == CardType.ICodeSLIXS) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\u838b', 2603).intern());
        } else if (cardType == CardType.ICodeDNA) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\0', 2669).intern());
        }

        if (message == null) {
            throw new UsageException(decodeString(30, '\ucc8c', 2733).intern());
        }

        if (!isT5T()) {
            throw new UsageException(decodeString(25, '\0', 2763).intern());
        }

        // Aborts with UsageException when the low two CC access bits of byte 1 are non-zero,
        // before any block is written.
        checkResponseFlags();
        int storage, block = 2, max_size = getNumBlocks();
        byte[] ndefBytes = message.toByteArray();
        byte[] preData;
        byte[] finalData;


        byte[] cc = sendSimpleCommand((byte) 0x20, (byte) 0x00);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(16, '\0', 2788).intern() + CustomModules.getUtility().dumpBytes(cc));

        // Capacity comes from the CC. Large tags keep a two-byte size in bytes 2 and 3 of block 1,
        // and others keep a single byte at byte 2 of block 0.
        if (max_size > 0xFF) {
            byte[] cc2 = sendSimpleCommand((byte) 0x20, (byte) 0x01);
            storage = CustomModules.getUtility().bytesToInt(new byte[]{cc2[3], cc2[2]});
        } else {
            byte[] cc1 = sendSimpleCommand((byte) 0x20, (byte) 0x00);
            storage = CustomModules.getUtility().bytesToInt(new byte[]{cc1[2]});
        }

        // Shifting by 3 converts 8-byte units to bytes: 0x0E becomes 112.
        storage <<= 3;

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(10, '\0', 2804).intern() + storage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(18, '\0', 2814).intern() + getNumBlocks());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(11, '\0', 2832).intern() + getType().getTagName());
        // For these types the last block is excluded from the usable area, taking 4 bytes off
        // storage and one block off max_size.
        if (getType() == CardType.ICodeSLIX2 || (getType() == CardType.ICodeDNA)) {
            --max_size; // last block is reserved
            storage -= 4;
        }
        else if   (  (getType() == CardType.NTAG5Boost)
                  || (getType() == CardType.NTAG5Switch)
                  || (getType() == CardType.NTAG5Link)
        )
        {
            --max_size; // last block is reserved
            storage -= 4;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(58, '\0', 2843).intern() + max_size);

        // Takes off the CC and TLV-header overhead by size class. Example: a 28-block tag keeps
        // 112 - 6 = 106 bytes, so a 107-byte message is refused below.
        if (max_size > 0xFF)
            storage -= 12;
        else if (max_size > 63)
            storage -= 8;
        else
            storage -= 6;

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(10, '\0', 2804).intern() + storage + decodeString(17, '\0', 2901).intern() + ndefBytes.length);

        if (storage < ndefBytes.length)
        {
            throw new UsageException(decodeString(23, '\0', 2918).intern() + ndefBytes.length + decodeString(43, '\u8ec2', 2941).intern() + storage);
        }

        byte[] header;
        // Lengths of 255 or more use the three-byte form 03 FF hi lo. Shorter ones use 03 len.
        // Example: 20 bytes give header 03 14.
        if (ndefBytes.length >= 0xFF) {
            header = CustomModules.getUtility().append(new byte[][]{{0x03, (byte) 0xFF}, CustomModules.getUtility().reverseBytes(CustomModules.getUtility().intToBytes(message.toByteArray().length, 2))});
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(11, '\0', 2984).intern() + CustomModules.getUtility().dumpBytes(header));
        } else {
            header = new byte[]{0x03, (byte) ndefBytes.length};
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(14, '\0', 2995).intern() + CustomModules.getUtility().dumpBytes(header));
        }

        preData = CustomModules.getUtility().append(new byte[][]{header, ndefBytes});

        // The FE terminator is appended only when the message is shorter than the whole tag memory
        // (numBlocks * 4 bytes).
        if (ndefBytes.length < (getNumBlocks() << 2)) {
            finalData = CustomModules.getUtility().append(preData, (byte) 0xFE);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(9, '\u5186', 3009).intern() + CustomModules.getUtility().dumpBytes(finalData));
        } else {
            finalData = preData; // no terminator TLV
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(9, '\u5186', 3009).intern() + CustomModules.getUtility().dumpBytes(finalData));

        // The TLV goes right after the CC: block 1 after a one-block CC, and block 2 when max_size
        // is above 255.
        if (max_size <= 0xFF) block--;

        // Each pass writes the next 4 bytes. Example: 03 14, 20 message bytes and FE make 23
        // bytes, so blocks 1 to 5 get 20 bytes here.
        for (int i = finalData.length / 4; i > 0; i--) {
            byte[] temp = Arrays.copyOfRange(finalData, (finalData.length / 4 - i) << 2, (finalData.length / 4 - i + 1) << 2);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(21, '\0', 3018).intern() + CustomModules.getUtility().dumpBytes(temp) + decodeString(11, '\0', 3039).intern() + block);
            writeBlock(block++, temp);
        }

        // The leftover bytes are padded to 4 with zeros by copyOfRange. In the example, the last 3
        // bytes go to block 6 as xx xx FE 00.
        if ((finalData.length % 4) > 0) {
            byte[] temp = Arrays.copyOfRange(finalData, finalData.length - (finalData.length % 4), finalData.length);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(11, '\0', 3050).intern() + CustomModules.getUtility().dumpBytes(temp) + decodeString(11, '\0', 3039).intern() + block);
            writeBlock(block, Arrays.copyOfRange(temp, 0, 4));
        }

    }

    /**
     * Checks that block 0 is a readable CC, finds the NDEF TLV after it, then reads whole blocks
     * covering header plus message and cuts the message out. Block handling assumes 4-byte blocks.
     */
    @Override
    public final INdefMessage readNDEF() {
        String tag = decodeString(5, '\0', 0).intern();
        if (cardType == CardType.ICodeSLI) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(63, '\uffd3', 3061).intern());
        } else if (cardType == CardType.ICodeSLIL) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\uc8a0', 3124).intern());
        } else if (cardType == CardType.ICodeSLIS) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\u90d6', 3188).intern());
        } else if (cardType == CardType.ICodeSLIX) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\0', 3252).intern());
        } else if (cardType == CardType.ICodeSLIX2) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\u6787', 3316).intern());
        } else if (cardType == CardType.ICodeSLIXL) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\0', 3381).intern());
        } else if (cardType == CardType.ICodeSLIXS) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\0', 3446).intern());
        } else if (cardType == CardType.ICodeDNA) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(63, '\ucc95', 3511).intern());
        }

        if (!isT5T()) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(48, '\u98ba', 3574).intern());
            throw new UsageException(decodeString(25, '\0', 2763).intern());
        }

        byte[] ccBytes = sendSimpleCommand((byte) 0x20, (byte) 0x00);
        // Bits 2 and 3 of CC byte 1 must be zero; otherwise reading is refused.
        if ((ccBytes[1] & 0x0C) != 0) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(49, '\0', 4015).intern() + (ccBytes[1] & 0x0C));
            throw new UsageException(decodeString(47, '\0', 4064).intern());
        }

        // With ndefOffset still 0, the TLV is looked for right after the CC, at block 2 on tags
        // with more than 255 blocks and at block 1 otherwise.
        int offset = ndefOffset;
        byte[] block;
        if (offset != 0) {
            block = readBlock(offset);
        } else {
            // the CC takes two blocks on tags with more than 255 blocks, one otherwise
            if (getNumBlocks() > 0xFF)
                block = readBlock(ndefOffset + 2);
            else
                block = readBlock(ndefOffset + 1);
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(15, '\0', 3622).intern() + CustomModules.getUtility().dumpBytes(block));

        int ndefLen;
        // Example: a block of 03 14 D1 01 gives ndefLen 20. With 03 FF 01 2C the length comes from
        // bytes 2 and 3, giving 300.
        if ((block[0] == 0x03) && (block[1] != 0x00)) {
            if (block[1] == (byte) 0xFF) {
                ndefLen = CustomModules.getUtility().bytesToInt(new byte[]{block[3], block[2]});
            } else {
                ndefLen = CustomModules.getUtility().bytesToInt(new byte[]{block[1]});
            }
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(33, '\u9ac8', 3637).intern() + ndefLen);
        } else {
            // Any other first block, including the empty TLV 03 00 that formatT5T writes, ends
            // here with ndefLen 0 after re-reading block ndefOffset.
            int currentOffset = ndefOffset;
            block = readBlock(currentOffset);
            // a byte never equals 253, so this branch is not taken
            if (block[1] == 253) {
                if (block[1] == 0) {
                    customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(22, '\0', 3735).intern());
                    throw new UsageException(decodeString(15, '\ue4e5', 3757).intern());
                }
                int tlvLen;
                if (block[1] == 255) {
                    tlvLen = CustomModules.getUtility().bytesToInt(new byte[]{block[3], block[2]});
                } else {
                    tlvLen = CustomModules.getUtility().bytesToInt(new byte[]{block[1]});
                }
                ndefOffset = (tlvLen % getBlocksize() == 0) ? currentOffset + (tlvLen / getBlocksize()) : currentOffset + (tlvLen / getBlocksize()) + 1;
                readNDEF();
            }
            ndefLen = 0;
        }

        int headerLen;
        // The header length follows the length form, the same 255 threshold writeNDEF uses: 2
        // bytes for 03 len, 4 bytes for 03 FF hi lo.
        if (ndefLen >= 0xFF) {
            headerLen = 4;
        } else {
            headerLen = 2;
        }

        byte[] finalBytes = null;

        // Starts at the same block the TLV header was found in, so the header bytes are read again
        // and cut off at the end.
        int readIndex = ndefOffset;
        if (readIndex == 0) {
            if (getNumBlocks() > 0xFF)
                readIndex = ndefOffset + 2;
            else
                readIndex = ndefOffset + 1;
        }

        int totalLen = ndefLen + headerLen;
        int capacity = getNumBlocks() * getBlocksize();
        // The TLV must end inside numBlocks * blockSize. Example: starting at block 1 with 4-byte
        // blocks and totalLen 22 needs 26 of 112 bytes. The check is skipped when system info gave
        // no size.
        if (capacity > 0 && (long) readIndex * getBlocksize() + totalLen > capacity) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, "NDEF length exceeds tag memory: " + ndefLen);
            throw new UsageException("NDEF length exceeds tag memory: " + ndefLen);
        }
        // totalLen / 4 whole blocks are read, and one more for any remainder. With totalLen 22
        // that is blocks 1 to 5 plus block 6, 24 bytes in all.
        int max_index = totalLen / 4;

        for (int i = 1; i <= max_index; i++) {
            byte[] temp = readBlock(readIndex);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(9, '\0', 3670).intern() + CustomModules.getUtility().dumpBytes(temp) + decodeString(11, '\0', 3039).intern() + readIndex);
            finalBytes = CustomModules.getUtility().append(new byte[][]{finalBytes, temp});
            readIndex++;
        }

        if (totalLen % 4 > 0) {
            byte[] temp = readBlock(readIndex);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(25, '\u1062', 3679).intern() + CustomModules.getUtility().dumpBytes(temp) + decodeString(10, '\ub6d6', 3704).intern() + readIndex);
            finalBytes = CustomModules.getUtility().append(new byte[][]{finalBytes, temp});
        }

        // Drops the header and any padding past totalLen. In the example bytes 2 to 21 remain,
        // which is the 20-byte message.
        byte[] message = Arrays.copyOfRange(finalBytes, headerLen, totalLen);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(21, '\uea46', 3714).intern() + CustomModules.getUtility().dumpBytes(message));
        return new NdefMessageWrapper(message);
    }

    /**
     * Writes four zero bytes to every block from 0 up, the CC included, with raw addressed Write
     * Single Block frames that skip writeBlock's length check. On SLIX2 and DNA the last block is
     * left untouched.
     */
    @Override
    public void clear() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(42, '\ua0f0', 3772).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(50, '\0', 3814).intern());

        int lastBlock = 0;
        // Reserving one block for these two types matches the reduction writeNDEF applies to them.
        boolean reserve = (cardType == CardType.ICodeSLIX2) || (cardType == CardType.ICodeDNA) ? true : false;
        if (reserve) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(42, '\ua0f0', 3772).intern());
            lastBlock = 1;
        }

        for (int i = 0; i < (getNumBlocks() - lastBlock); i++) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(25, '\0', 3864).intern() + i + decodeString(28, '\ua7fd', 3889).intern() + getNumBlocks());
            sendCommand((byte) 0x21, (byte) 0x20, new byte[]{(byte) i, 0, 0, 0, 0});
        }
    }

    /**
     * Returns null for types that deliveryNames does not map.
     */
    @Override
    public String getDeliveryType()
    {
        return deliveryNames.get(getType());
    }

    @Override
    public CardType getType()
    {
        return cardType;
    }

    /**
     * Returns the same uid array reference as getUID.
     */
    @Override
    public byte[] getManufacturerUID() {
        return uid;
    }

    /**
     * Reads block 0 and rejects the tag for writing when the low two bits of CC byte 1 are set;
     * formatT5T and writeNDEF call this before writing.
     */
    private void checkResponseFlags() {
        byte[] responseFlag = sendSimpleCommand((byte) 0x20, (byte) 0x00);
        if ((responseFlag[1] & 0x03) != 0) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\0', 0).intern(), decodeString(50, '\0', 3917).intern() + (responseFlag[1] & 0x03));
            throw new UsageException(decodeString(48, '\u09c6', 3967).intern());
        }
    }

    /**
     * Same lookup and precondition as userMemory in getCardDetails: the current cardType must be a
     * mapped ICode type.
     */
    @Override
    public int getTotalMemory() {
        return memorySizes.get(getType()).intValue();
    }

    // Decodes a string from the encoded string table.
    private static String decodeString(int length, char key, int offset) {
        // Each output char is the table char at offset + i XORed with i * stringKey and with key;
        // the long result is cut to 16 bits by the char cast. offset + length must stay within the
        // 4643-char table, and callers intern the result.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (stringTable[offset + i] ^ i * stringKey ^ key);
        }
        return new String(chars);
    }

    /**
     * Loads the 4643-char table and the key that decodeString needs. If anything throws,
     * sneakyThrow passes the same throwable on without wrapping it.
     */
    static void initStrings() {
        try {
            char[] table = new char[4643];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 4643);
            stringTable = table;
            stringKey = -2733176126692975570L;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any throwable without declaring it: the cast to T is erased at run time, so checked
     * exceptions pass through; the RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
