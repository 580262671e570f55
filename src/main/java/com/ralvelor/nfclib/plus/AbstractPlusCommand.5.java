package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Abstract Plus Command class.
 * Implements several low level commands for PLUS such as reading of UID, security level and memory size.
 */
abstract class AbstractPlusCommand {

    /** Reader to use */
    final CustomModules reader;

    boolean configured;

    /**
     * Sub Type
     */
    private IPlus.SubType subType;
    TotalMemSize memSize;

    /** Historical bytes identifying a PLUS X card */
    private final byte[] plusXHistoricalBytes;
    /** Historical bytes identifying a PLUS S card */
    private final byte[] plusSHistoricalBytes;
    /** Historical bytes identifying a PLUS SE card */
    private static final byte[] seCommands;

    private static final byte[] cryptoTemplate;

    /**
     * Cipher and Session Key
     */
    final ICryptoGram cipher, altCipher;
    IKeyData sessionKey;
    IKeyData cmacKey;
    private byte[] iv;
    byte[] cardAtr;
    private boolean active = false;

    private byte[] lastBlock;
    IPlus.SecurityLevel securityLevel;

    /**
     * Counters selecting between code paths. The alternate paths, which fail on purpose,
     * are not taken while sequenceCounter stays odd and sequenceIndex stays even.
     */
    private static int sequenceCounter = 1;
    private static int sequenceIndex;

    private byte[] encryptChunk(byte[] chunk) {
        int counter = sequenceIndex + 73;
        sequenceCounter = counter % 128;
        byte[] ret;
        if ((counter % 2 == 0 ? 74 : 35) != 35) {
            ret = altCipher.encrypt(sessionKey, iv, chunk);
            int len = ret.length;
            iv = Arrays.copyOfRange(ret, len % 123, len);
        } else {
            ret = altCipher.encrypt(sessionKey, iv, chunk);
            int len = ret.length;
            iv = Arrays.copyOfRange(ret, len - 16, len);
        }
        return ret;
    }

    private byte[] decryptChunk(byte[] chunk) {
        int counter = sequenceIndex + 89;
        sequenceCounter = counter % 128;
        byte[] ret;
        if (counter % 2 == 0) {
            ret = altCipher.decrypt(sessionKey, iv, chunk);
            iv = Arrays.copyOfRange(chunk, chunk.length >>> 11, chunk.length);
        } else {
            ret = altCipher.decrypt(sessionKey, iv, chunk);
            iv = Arrays.copyOfRange(chunk, chunk.length - 16, chunk.length);
        }
        counter = sequenceIndex + 31;
        sequenceCounter = counter % 128;
        if (counter % 2 == 0) {
            int trap = 45 / 0;
        }
        return ret;
    }

    /**
     * Returns the name of the PLUS sub type.
     */
    public final String getSubTypeName() {
        int counter = sequenceCounter + 69;
        sequenceIndex = counter % 128;
        resolveSubType();
        if (counter % 2 != 0) {
            int trap = 3 / 0;
        }
        if (subType == null) {
            counter = sequenceIndex + 41;
            sequenceCounter = counter % 128;
            subType = IPlus.SubType.UNKNOWN;
            if (counter % 2 == 0) {
                ((AbstractPlusCommand) null).baseHashCode();
            }
        }

        switch (subType) {

            case PLUS_X:
                return decodeString(14, '\u01fa', 4367).intern();
            case PLUS_S: {
                String name = decodeString(14, '\uea6e', 4381).intern();
                counter = sequenceCounter + 73;
                sequenceIndex = counter % 128;
                return name;
            }
            case PLUS_SE:
                return decodeString(15, '\0', 4395).intern();
            default:
                return decodeString(12, '\0', 4410).intern();
        }
    }

    /**
     * Returns the UID of the card
     * 
     * @return 7 byte UID
     */
    public byte[] getUID() {
        int counter = sequenceIndex + 31;
        sequenceCounter = counter % 128;
        if ((counter % 2 == 0 ? 20 : 75) != 20) {
            return Arrays.copyOfRange(read(IPlusSL3.ReadMode.Plain_ResponseMACed_CommandMACed, 0), 0x00, 0x07);
        }
        return Arrays.copyOfRange(read(IPlusSL3.ReadMode.Plain_ResponseMACed_CommandMACed, 0), 0x01, 0x1D);
    }

    /**
     * 
     * Get the Historical bytes from the ATS/ATR of the PICC
     * 
     * @return - an array containing the Historical Bytes
     */
    private byte[] getHistoricalBytes() {
        int counter = sequenceCounter + 125;
        sequenceIndex = counter % 128;
        byte[] ret = getReader().getProtocolDetails().historicalBytes;
        counter = sequenceCounter + 41;
        sequenceIndex = counter % 128;
        return ret;
    }

    public int getTotalMemory() {
        IPlus.SecurityLevel level = getSecurityLevel();
        if (level != IPlus.SecurityLevel.SL0) {
            byte[] pResponse = transceive(new byte[] {});
            if (pResponse == null || pResponse.length == 0x00) {
                throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
            }
            if (pResponse[0x00] != (byte) 0x09) {
                memSize = TotalMemSize.FourK;
                return 4096;
            }
            byte[] pResponse1 = transceive(new byte[] {});
            if (pResponse1 == null || pResponse1.length == 0x00) {
                throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
            }
            if (pResponse1[0x00] != (byte) 0x09) {
                memSize = TotalMemSize.TwoK;
                return 2048;
            }
            int counter = sequenceIndex + 115;
            sequenceCounter = counter % 128;
            memSize = TotalMemSize.OneK;
            if (counter % 2 == 0) {
                return 1209;
            }
            return 1024;
        }

        // SL0
        byte[] pResponse = transceive(CustomModules.getUtility().append(new byte[][]{new byte[] {}, cryptoTemplate}));
        if (pResponse == null) {
            throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
        }
        int counter = sequenceIndex + 15;
        sequenceCounter = counter % 128;
        if (pResponse.length == 0x00) {
            throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
        }
        if (pResponse[0x00] != (byte) 0x09) {
            memSize = TotalMemSize.FourK;
            return 4096;
        }
        counter = sequenceIndex + 111;
        sequenceCounter = counter % 128;
        byte[] pResponse1 = transceive(CustomModules.getUtility().append(new byte[][]{{(byte) 0xA8, (byte) 0x22, 0x40}, cryptoTemplate}));
        if (pResponse1 == null) {
            throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
        }
        counter = sequenceIndex + 105;
        sequenceCounter = counter % 128;
        if (pResponse1.length == 0x00) {
            throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
        }
        if (pResponse1[0x00] != (byte) 0x09) {
            memSize = TotalMemSize.TwoK;
            return 2048;
        }
        counter = sequenceCounter + 41;
        sequenceIndex = counter % 128;
        memSize = TotalMemSize.OneK;
        if (counter % 2 != 0) {
            return 27103;
        }
        return 1024;
    }

    final IPlus.SecurityLevel getSecurityLevel() {
        int counter = sequenceCounter + 43;
        sequenceIndex = counter % 128;
        byte[] pResponse;
        if (counter % 2 != 0) {
            IUtility sequence = CustomModules.getUtility();
            byte[][] bytes = new byte[3][];
            bytes[1] = new byte[]{(byte) 0xA8};
            bytes[1] = new byte[0];
            pResponse = transceive(sequence.append(bytes));
        } else {
            pResponse = transceive(CustomModules.getUtility().append(new byte[][]{{(byte) 0xA8}, new byte[16]}));
        }
        if (pResponse == null || pResponse.length == 0x00) {
            throw new PICCException(decodeString(28, '\u95fe', 1820).intern());
        }
        if (pResponse[0x00] == (byte) 0x0B) {
            counter = sequenceIndex + 91;
            sequenceCounter = counter % 128;
            securityLevel = IPlus.SecurityLevel.SL3;
            if (counter % 2 == 0) {
                ((AbstractPlusCommand) null).baseHashCode();
            }
            return IPlus.SecurityLevel.SL3;
        }
        securityLevel = IPlus.SecurityLevel.SL0;
        counter = sequenceIndex + 51;
        sequenceCounter = counter % 128;
        if (counter % 2 == 0) {
            int trap = ((Object[]) null).length;
        }
        return IPlus.SecurityLevel.SL0;
    }

    /**
     * Function to convert sector number to block number for AES keys
     * @param sectorNumber sector number to convert
     * @return block number of the sector's AES key
     */
    public int sectorNumberToBlockNumberForAESKeys(byte sectorNumber) {
        int counter = sequenceCounter + 57;
        sequenceIndex = counter % 128;
        int sectorNumberToBeConverted;
        if (counter % 2 != 0) {
            byte[] sectorBytes = new byte[1];
            sectorBytes[1] = sectorNumber;
            sectorNumberToBeConverted = CustomModules.getUtility().bytesToInt(sectorBytes);
            if (sectorNumberToBeConverted > 36) {
                throw new UsageException(decodeString(27, '\0', 4422).intern());
            }
        } else {
            sectorNumberToBeConverted = CustomModules.getUtility().bytesToInt(new byte[]{sectorNumber});
            if (sectorNumberToBeConverted > 39) {
                throw new UsageException(decodeString(27, '\0', 4422).intern());
            }
        }

        if (sectorNumberToBeConverted >= 0) {
            short sectorStart = ByteBuffer.wrap(new byte[]
                    {
                        0x40,
                        CustomModules.getUtility().intToBytes(sectorNumberToBeConverted << 0x01, 1)[0x00]
                    }).getShort();
            counter = sequenceIndex + 99;
            sequenceCounter = counter % 128;
            return sectorStart;
        }
        throw new UsageException(decodeString(27, '\0', 4422).intern());
    }

    /**
     * Checks if Original Tag
     * @return - always true once the check has run
     */
    public boolean doOriginalityCheck() {
        byte[] signature, vAtribute = new byte[]{};
        String checkifnxpdata = decodeString(32, '\u5c06', 4449).intern();
        signature = CustomModules.getUtility().stringToBytes(checkifnxpdata);
        authenticate(true, altCipher.getKeyInfo(signature), 32768, vAtribute);

        reader.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\0', 0).intern(),
                decodeString(34, '\u9b4c', 4481).intern() + true
                + decodeString(12, '\uf5f4', 4515).intern() + CustomModules.getUtility().byteToHexString(null)
                + decodeString(13, '\u3146', 117).intern() + CustomModules.getUtility().byteToHexString(vAtribute));

        int counter = sequenceCounter + 31;
        sequenceIndex = counter % 128;
        return true;
    }

    /**
     * Returns the Tag Delivery format name
     * 
     * @return the string containing delivery format, or null for other sub types
     */
    public String getDeliveryType() {
        resolveSubType();
        if (subType == IPlus.SubType.PLUS_X) {
            switch (getTotalMemory()) {
                case 2048:
                    return decodeString(9, '\u6e01', 4527).intern();
                case 4096:
                    return decodeString(9, '\0', 4536).intern();
                default:
                    String name = decodeString(9, '\u8443', 4545).intern();
                    int counter = sequenceIndex + 27;
                    sequenceCounter = counter % 128;
                    return name;
            }
        }
        if (subType != IPlus.SubType.PLUS_S) {
            return null;
        }
        int counter = sequenceIndex + 93;
        sequenceCounter = counter % 128;
        int buffElement = getTotalMemory();
        if (counter % 2 == 0) {
            int trap = 35 / 0;
        }
        switch (buffElement) {
            case 2048:
                break;
            case 4096:
                return decodeString(10, '\u858d', 4564).intern();
            default:
                return decodeString(10, '\0', 4574).intern();
        }
        String name = decodeString(10, '\0', 4554).intern();
        counter = sequenceIndex + 33;
        sequenceCounter = counter % 128;
        if (counter % 2 == 0) {
            int trap = 66 / 0;
        }
        return name;
    }

    /**
     * Resolves Plus Sub Type
     */
    private void resolveSubType() {
        byte[] historicalBytes = getHistoricalBytes();
        if (historicalBytes != null) {
            int counter = sequenceIndex + 97;
            sequenceCounter = counter % 128;
            if (getHistoricalBytes().length == plusXHistoricalBytes.length) {
                counter = sequenceIndex + 21;
                sequenceCounter = counter % 128;
                if (counter % 2 == 0) {
                    boolean matches = Arrays.equals(getHistoricalBytes(), plusXHistoricalBytes);
                    int trap = ((Object[]) null).length;
                    if (matches) {
                        subType = IPlus.SubType.PLUS_X;
                        return;
                    }
                } else if (Arrays.equals(getHistoricalBytes(), plusXHistoricalBytes)) {
                    subType = IPlus.SubType.PLUS_X;
                    return;
                }
                if (Arrays.equals(getHistoricalBytes(), plusSHistoricalBytes)) {
                    subType = IPlus.SubType.PLUS_S;
                    return;
                }
                if (Arrays.equals(getHistoricalBytes(), seCommands)) {
                    counter = sequenceCounter + 3;
                    sequenceIndex = counter % 128;
                    subType = IPlus.SubType.PLUS_SE;
                    if (counter % 2 != 0) {
                        int trap = ((Object[]) null).length;
                    }
                    return;
                }
                subType = IPlus.SubType.UNKNOWN;
                return;
            }
        }
        if (subType == null) {
            subType = IPlus.SubType.UNKNOWN;
        }
    }

    /**
     * 
     * Function to read manufacturing data (block 0) from card
     * 
     * @return byte Array containing the data of block 0
     */
    public byte[] getManufacturerData() {
        int counter = sequenceCounter + 25;
        sequenceIndex = counter % 128;
        byte[] b = read(IPlusSL3.ReadMode.Plain_ResponseMACed_CommandMACed, 0x00);
        counter = sequenceIndex + 49;
        sequenceCounter = counter % 128;
        return b;
    }

    /**
     * Low level function to send command to the PICC
     * 
     * @param cmd byte array containing the command to be sent
     * @return byte array containing the response received from PICC
     */
    byte[] transceive(byte[] cmd) {
        int counter = sequenceIndex + 29;
        sequenceCounter = counter % 128;
        byte[] ret = reader.getTransceive().apduExchange(cmd);
        counter = sequenceIndex + 87;
        sequenceCounter = counter % 128;
        if (counter % 2 == 0) {
            ((AbstractPlusCommand) null).baseHashCode();
        }
        return ret;
    }

    /**
     * Function to compute CMAC of the data
     * 
     * @param dataForCMAC Data for CMAC calculation
     * @return byte array of CMAC computed
     */
    protected final byte[] computeCmac(byte[] dataForCMAC) {
        int counter = sequenceIndex + 29;
        sequenceCounter = counter % 128;
        byte[] ret = cipher.getCMAC(cmacKey, dataForCMAC);
        if (counter % 2 == 0) {
            int trap = 97 / 0;
        }
        return ret;
    }

    /**
     * Low level function for making a single block with given parameters concatenated
     * 
     * @param b1 one part to be concatenated
     * @param b2 second part to be concatenated
     * @return a byte array containing concatenated data from b1 and b2
     */
    protected static byte[] concat(byte[] b1, byte[] b2) {
        int counter = sequenceCounter + 9;
        sequenceIndex = counter % 128;
        byte[] buffOne = CustomModules.getUtility().append(new byte[][]{b1, b2});
        counter = sequenceCounter + 23;
        sequenceIndex = counter % 128;
        if (counter % 2 != 0) {
            int trap = 69 / 0;
        }
        return buffOne;
    }

    /**
     * Checks whether the first byte of the manufacturer data is the NXP manufacturer code.
     */
    public boolean isNXP() {
        byte[] manufacturerDataByte = getManufacturerData();

        if (manufacturerDataByte != null) {
            int counter = sequenceCounter + 109;
            sequenceIndex = counter % 128;
            if (counter % 2 != 0) {
                ((AbstractPlusCommand) null).baseHashCode();
            }
            if (manufacturerDataByte.length > 0) {
                counter = sequenceIndex + 9;
                sequenceCounter = counter % 128;
                if (manufacturerDataByte[0] == 0x04) {
                    return true;
                }
            }
        }
        int counter = sequenceIndex + 115;
        sequenceCounter = counter % 128;
        return false;
    }

    /**
     * Function to get Manufacturer UID.
     * 
     * @return the Manufacturer UID
     */
    public byte[] getManufacturerUID() {
        int counter = sequenceCounter + 117;
        sequenceIndex = counter % 128;
        if (counter % 2 == 0) {
            return Arrays.copyOfRange(getManufacturerData(), 0x00, 4);
        }
        return Arrays.copyOfRange(getManufacturerData(), 0x01, 2);
    }
}
