package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ISOResponseCodes;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import java.util.Arrays;

// Secure command framing, the value and session block builders, and the key change entry point.
// Members used here and declared elsewhere in the class:
//   public void write(IPlusSL3.WriteMode mode, int addr, byte[] data)
//   byte[] transceive(byte[] data)
//   private static String decodeString(int i, char c, int i1)
abstract class AbstractPlusCommand {

    private static int opTick = 1;
    private static int opTickSaved;

    IKeyData encKey = null;
    IKeyData macKey = null;

    final CustomModules customModules;
    final ICryptoGram altCipher, cmacEngine;

    private byte[] sessionBlock;
    int cmdCounter, sessionValue;
    byte[] initVector;
    boolean sessionActive;
    private IPlus.SubType subType;

    /* package */ byte[] buildSessionBlock(byte[] sessionValue, byte[] counter, boolean read) {
        System.arraycopy(initVector, 0, sessionBlock , 0, 4);
        System.arraycopy(sessionValue, 0, sessionBlock , 4, 2);
        System.arraycopy(counter, 0, sessionBlock , 6, 2);
        System.arraycopy(sessionValue, 0, sessionBlock , 8, 2);
        System.arraycopy(counter, 0, sessionBlock , 10, 2);
        System.arraycopy(sessionValue, 0, sessionBlock , 12, 2);
        System.arraycopy(counter, 0, sessionBlock , 14, 2);
        return sessionBlock;
    }

    private void sendSecureCommand(byte cmd, int addr, int numofblocks, byte[] writeData,
                                  boolean forMACGeneration) {

        final String className = decodeString(12, (char) (0), 0).intern();
        if (initVector == null) {
            throw new UsageException(decodeString(24, (char) (0), 1607).intern());
        }

        if (sessionBlock == null) {
            throw new UsageException(decodeString(24, (char) (0), 1607).intern());
        }

        byte[] finalData = null;
        /* command | CmdCtr | initVector | Address | NumOfBlocks */
        byte[] commandHeader = new byte[11];

        byte[] cmacData = null, cmac = null;

        if (writeData.length == 4) {
            // Pad a 4-byte payload to a full block.
            writeData = altCipher.addPadding(writeData, ICryptoGram.PaddingMethod.METHOD2, 0);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(13, (char) (0), 1216).intern() + writeData.length);
        }

        boolean has2ByteNumOFBlocks = false;

        if (cmd == -74 || cmd == -73 || cmd == -72 || cmd == -71) {
            final byte[] numOfBlocksByte = CustomModules.getUtility().intToBytes(numofblocks, 2);
            commandHeader[9] = numOfBlocksByte[0];
            commandHeader[10] = numOfBlocksByte[1];
            has2ByteNumOFBlocks = true;
        }

        final byte[] addrArray = CustomModules.getUtility().intToBytes(addr, 2);

        // Without MAC generation the payload is sent as it is.
        byte[] encrData = writeData;
        if (forMACGeneration && writeData != null) {
            sessionBlock = buildSessionBlock(
                    CustomModules.getUtility().intToBytes(sessionValue, 2),
                    CustomModules.getUtility().intToBytes(cmdCounter, 2),
                    false);

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(10, (char) (0), 1631).intern() + CustomModules.getUtility().byteToHexString(sessionBlock));
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(21, '\ua174', 1641).intern() +
                    writeData.length);

            encrData = altCipher.encrypt(encKey, sessionBlock, writeData);

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(25, '\u8d57', 1662).intern() + CustomModules.getUtility().byteToHexString(encrData));
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(11, (char) (0), 1687).intern() + CustomModules.getUtility().byteToHexString(encrData));
        }

        Arrays.fill(sessionBlock, (byte) 0);


        commandHeader[0] = cmd;
        final byte[] cmdCntArray = CustomModules.getUtility().intToBytes(cmdCounter, 2);
        commandHeader[1] = cmdCntArray[0];
        commandHeader[2] = cmdCntArray[1];

        commandHeader[3] = initVector[0];
        commandHeader[4] = initVector[1];
        commandHeader[5] = initVector[2];
        commandHeader[6] = initVector[3];

        commandHeader[7] = addrArray[0];
        commandHeader[8] = addrArray[1];

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(17, (char) (0), 1698).intern() + CustomModules.getUtility().byteToHexString(commandHeader));

        if (has2ByteNumOFBlocks) {
            cmacData = Arrays.copyOf(commandHeader, 11);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(15, (char) (0), 1715).intern() + CustomModules.getUtility().byteToHexString(cmacData));
        } else {
            cmacData = Arrays.copyOf(commandHeader, 9);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(15, (char) (0), 1715).intern() + CustomModules.getUtility().byteToHexString(cmacData));
        }

        cmacData = CustomModules.getUtility().append(cmacData, encrData);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(19, (char) (0), 1730).intern() + CustomModules.getUtility().byteToHexString(cmacData));

        if (encrData != null) {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(16, '\u7158', 1749).intern() + CustomModules.getUtility().byteToHexString(cmacData) +
                    decodeString(10, (char) (19824), 1765).intern() + (cmacData.length));

            final byte[] macBuf = cmacEngine.getCMAC(macKey, cmacData);
            cmac = truncateCmac(macBuf);

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(13, '\ufde2', 1775).intern() + CustomModules.getUtility().byteToHexString(cmac));
        }

        if (cmd == -74 || cmd == -73) {
            final byte[] numOfBlocksByte = CustomModules.getUtility().intToBytes(numofblocks, 2);

            if (encrData != null) {
                finalData = new byte[encrData.length + 5];
                finalData[0] = cmd;
                finalData[1] = addrArray[0];
                finalData[2] = addrArray[1];
                finalData[3] = numOfBlocksByte[0];
                finalData[4] = numOfBlocksByte[1];
                System.arraycopy(encrData, 0, finalData, 5, encrData.length);
            } else {
                finalData = null;
            }

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(15, (char) (0), 1788).intern() +
                    CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(finalData, cmac)));

            finalData = transceive(CustomModules.getUtility().append(finalData, cmac));

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(17, (char) (0), 1803).intern() + CustomModules.getUtility().byteToHexString(finalData));

            if (finalData != null && finalData.length != 0) {
                if (finalData[0] != (byte) 0x90) {
                    throw new PICCException(decodeString(11, (char) (19241), 1848).intern() + ISOResponseCodes.sNativeRespStatus.get(finalData[0]));
                }
            } else {
                throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
            }
        } else if (cmd == -72 || cmd == -71) {

            byte[] noOfBlocks = CustomModules.getUtility().intToBytes(numofblocks, 2);

            if (encrData != null) {
                finalData = new byte[encrData.length + 5];
                finalData[0] = cmd;
                finalData[1] = addrArray[0];
                finalData[2] = addrArray[1];
                finalData[3] = noOfBlocks[0];
                finalData[4] = noOfBlocks[1];

                // Copy the payload.
                System.arraycopy(encrData, 0, finalData, 5, encrData.length);
            } else {
                finalData = null;
            }

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(15, (char) (0), 1788).intern() +
                    CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(finalData, cmac)));

            finalData = transceive(CustomModules.getUtility().append(finalData, cmac));

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(17, (char) (0), 1803).intern() + CustomModules.getUtility().byteToHexString(finalData));

            if (finalData != null && finalData.length != 0) {
                if (finalData[0] != (byte) 0x90) {
                    throw new PICCException(decodeString(11, (char) (19241), 1848).intern() + ISOResponseCodes.sNativeRespStatus.get(finalData[0]));
                }
            } else {
                throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
            }
        } else {
            if (encrData != null) {
                finalData = new byte[encrData.length + 3];
                finalData[0] = cmd;
                finalData[1] = addrArray[0];
                finalData[2] = addrArray[1];

                // Copy the payload.
                System.arraycopy(encrData, 0, finalData, 3, encrData.length);
            } else {
                finalData = null;
            }

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(15, (char) (0), 1788).intern() +
                    CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(finalData, cmac)));

            finalData = transceive(CustomModules.getUtility().append(finalData, cmac));

            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(17, (char) (0), 1803).intern() + CustomModules.getUtility().byteToHexString(finalData));

            if (finalData != null && finalData.length != 0) {
                if (finalData[0] != (byte) 0x90) {
                    throw new PICCException(decodeString(11, (char) (19241), 1848).intern() + ISOResponseCodes.sNativeRespStatus.get(finalData[0]));
                }
            } else {
                throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
            }
        }

        /* Increase Cmd Counter*/
        cmdCounter++;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(22, (char) (0), 1859).intern() + cmdCounter);

        if (finalData.length != 1) {
            commandHeader[0] = finalData[0];
            commandHeader[1] = (byte) (cmdCounter);
            commandHeader[2] = (byte) (cmdCounter >> 8);

            commandHeader[3] = initVector[0];
            commandHeader[4] = initVector[1];
            commandHeader[5] = initVector[2];
            commandHeader[6] = initVector[3];
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(21, (char) (0), 1881).intern() + CustomModules.getUtility().byteToHexString(commandHeader));

            Arrays.fill(sessionBlock, (byte) 0);
            cmac = cmacEngine.getCMAC(macKey, commandHeader);
            cmac = truncateCmac(cmac);
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(35, (char) (0), 1902).intern() +
                    CustomModules.getUtility().byteToHexString(CustomModules.getUtility().append(finalData[0], cmac)));

            /* The response CMAC is computed and logged, but not verified. */
            return;
        } else {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, className, decodeString(14, (char) (0), 1937).intern() + finalData[0]);
        }
    }

    public void writeValue(IPlusSL3.WriteMode mode, int blockNumber, int value, byte address) {
        if (sessionActive) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\u0b44', 1951).intern());
        } else if (subType == IPlus.SubType.PLUS_X) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(62, '\u7cab', 2015).intern());
        } else if (subType == IPlus.SubType.PLUS_S) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(62, (char) (0), 2077).intern());
        } else {
            AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\u5e22', 2139).intern());
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) (0), 0).intern(),
                decodeString(27, (char) (0), 2203).intern() + mode
                        + decodeString(11, (char) (0), 463).intern() + blockNumber
                        + decodeString(9, '\u0f1d', 2230).intern() + value
                        + decodeString(12, '\uba4f', 2239).intern() + address);

        if (mode == null) {
            throw new UsageException(decodeString(31, '\u9697', 903).intern());
        }

        byte[] valueBlock = new byte[16];
        write(mode, blockNumber, buildValueBlock(CustomModules.getUtility().intToBytes(value, 4), address, valueBlock));
    }

    public void writeValue(IPlusSL3.WriteMode mode, int blockNumber, ValueBlockInfo info) {
        if (sessionActive) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\u0b44', 1951).intern());
        } else if (subType == IPlus.SubType.PLUS_X) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(62, '\u7cab', 2015).intern());
        } else if (subType == IPlus.SubType.PLUS_S) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(62, (char) (0), 2077).intern());
        } else {
            AnalyticsTracker.getInstance().sendEvent(decodeString(64, '\u5e22', 2139).intern());
        }

        if (mode == null) {
            throw new UsageException(decodeString(32, (char) (0), 2251).intern());
        }

        if (info == null) {
            throw new UsageException(decodeString(49, '\ubc82', 2283).intern());
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) (0), 0).intern(),
                decodeString(22, '\udbd3', 2332).intern() + mode
                        + decodeString(11, (char) (0), 463).intern() + blockNumber
                        + decodeString(9, '\u0f1d', 2230).intern() + info.getDataValue()
                        + decodeString(12, '\uba4f', 2239).intern() + info.getAddressByte());

        byte[] valueBlock = new byte[16];
        write(mode, blockNumber, buildValueBlock(CustomModules.getUtility().intToBytes(info.getDataValue(), 4), info.getAddressByte(), valueBlock));
    }

    /**
     * Fills {@code block} with the value block layout: value, inverted value, value,
     * then address, inverted address, address, inverted address.
     */
    private byte[] buildValueBlock(byte[] value, int address, byte[] block) {
        if (value.length != 4) {
            throw new UsageException(decodeString(43, (char) (0), 2354).intern());
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) (0), 0).intern(),
                decodeString(27, (char) (0), 2397).intern()
                        + CustomModules.getUtility().byteToHexString(value) + decodeString(10, '\uc096', 2424).intern()
                        + address + decodeString(7, '\u8e39', 2434).intern()
                        + CustomModules.getUtility().byteToHexString(block));

        block[0] = value[0];
        block[1] = value[1];
        block[2] = value[2];
        block[3] = value[3];
        block[4] = (byte) ~block[0];
        block[5] = (byte) ~block[1];
        block[6] = (byte) ~block[2];
        block[7] = (byte) ~block[3];
        block[8] = block[0];
        block[9] = block[1];
        block[10] = block[2];
        block[11] = block[3];
        block[12] = (byte) address;
        block[13] = (byte) ~address;
        block[14] = block[12];
        block[15] = block[13];

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, (char) (0), 0).intern(),
                decodeString(28, (char) (0), 2441).intern() + CustomModules.getUtility().byteToHexString(block));
        return block;
    }

    /**
     * Returns the truncated CMAC built from the argument ({@code cmac}) by copying every second byte.
     * The argument is modified in place.
     *
     * @param cmac the byte array to be truncated
     * @return the truncated {@code cmac} byte array, that now contains only the odd-indexed entries
     */
    static byte[] truncateCmac(byte[] cmac) {
        for (int i = 1, j = 0; i < 16; i += 2, j++) {
            cmac[j] = cmac[i];
        }
        return Arrays.copyOfRange(cmac, 0, 8);
    }

    public void changeKey(boolean isKeyEncrypted, int keyNumber, byte[] keyValue) {
        if (keyNumber < 0) {
            throw new UsageException(decodeString(49, (char) (0), 934).intern());
        }

        if (keyValue == null || keyValue.length == 0) {
            throw new UsageException(decodeString(38, (char) (0), 2469).intern());
        }

        byte command = -96;
        if (isKeyEncrypted) {
            command = -95;
        }

        sendSecureCommand(command, keyNumber, keyNumber, keyValue, true);
    }

}
