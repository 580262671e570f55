package com.ralvelor.nfclib.desfire;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import java.util.Arrays;

/**
 * Extends the EV1 card operations with EV2 behaviour: bit 7 on key and file numbers when iSAI is
 * 1, the two-step MI smart application creation, DAM MAC generation, TransactionMac files and EV2
 * communication modes.
 */
class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {
    private static char[] decodeChars;
    private static int rotorNext;
    private static int rotorCurrent;
    /**
     * When true, MACs are built over the command counter and transaction identifier, and
     * getCommandCommunicationMode applies the EV2 mode table.
     */
    boolean mIsEv2Authenticated = false;
    /**
     * When 1 (and an application is selected, for key commands), key and file numbers are sent
     * with bit 7 set.
     */
    protected int iSAI = 0;
    /**
     * Goes into the EV2 MAC input after the 2-byte command counter.
     */
    private byte[] mTranscationIdentifier = null;
    private int mCommandCounter = 0;

    @Override
    public void finalizeKeySet(byte keyNumber, byte versionKey) {
        try {
            // Runs only when an application is selected; with none selected the key number is sent
            // unchanged.
            if (this.mSelectedApplication != 0 && this.iSAI == 1) {
                int i = rotorCurrent + 95;
                rotorNext = i % 128;
                keyNumber = (byte) (i % 2 != 0 ? keyNumber & 0x5a61 : keyNumber | 0x80);
            }
            // Payload is exactly two bytes, key number then version, sent MACed.
            DESFireCommand command = new DESFireCommand((byte) 87, null, new byte[]{keyNumber, versionKey},
                    IDESFireEV1.CommunicationType.MACed, this.mCmdSet);
            // The incomplete-MAC flag is set only under Native authentication.
            if (this.mCurrentAuth == IDESFireEV1.AuthType.Native) {
                int i = rotorNext + 11;
                rotorCurrent = i % 128;
                command.mIsMacDataIncomplete = true;
            }
            DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.MACed, this.mCmdSet);
            transceive(command, response);
            DESFireUtil.invalidResponse(response);
            this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(),
                    decodeString(30, '\0', 1642).intern());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(39, '\u773e', 572).intern());
        }
    }

    @Override
    public void rollKeySet(byte keyNumber) {
        int i = rotorNext + 123;
        rotorCurrent = i % 128;
        int parity = i % 2;
        try {
            if (parity == 0) {
                // deliberate fault on an even counter
                int trap = 97 / 0;
            }
            // Sets bit 7 of the key number, so 0x02 is sent as 0x82.
            if (this.mSelectedApplication != 0 && this.iSAI == 1) {
                int i2 = rotorCurrent + 125;
                rotorNext = i2 % 128;
                keyNumber |= 0x80;
            }
            DESFireCommand command = new DESFireCommand((byte) 85, null, new byte[]{keyNumber},
                    IDESFireEV1.CommunicationType.MACed, this.mCmdSet);
            if (this.mCurrentAuth == IDESFireEV1.AuthType.Native) {
                int i2 = rotorCurrent + 59;
                rotorNext = i2 % 128;
                if (i2 % 2 != 0) {
                    command.mIsMacDataIncomplete = false;
                } else {
                    command.mIsMacDataIncomplete = true;
                }
            }
            DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.MACed, this.mCmdSet);
            transceive(command, response);
            DESFireUtil.invalidResponse(response);
            this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(),
                    decodeString(26, '\ub7be', 1672).intern());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(39, '\u773e', 572).intern());
        }
    }

    @Override
    public void createApplication(byte[] applicationId, EV2ApplicationKeySettings ev2ApplicationKeySettings) {
        rotorNext = (rotorCurrent + 21) % 128;
        super.createApplication(applicationId, ev2ApplicationKeySettings);
        rotorNext = (rotorCurrent + 67) % 128;
    }

    @Override
    public void createApplication(byte[] applicationId, EV2ApplicationKeySettings ev2ApplicationKeySettings, byte[] isoFileID, byte[] dfName) {
        rotorCurrent = (rotorNext + 73) % 128;
        super.createApplication(applicationId, ev2ApplicationKeySettings, isoFileID, dfName);
        rotorNext = (rotorCurrent + 109) % 128;
    }

    /**
     * Needs both proxKey and vicinityKey; if either is null nothing is sent and the UsageException
     * at the end is thrown.
     */
    protected void createMISmartApplicationHelper(byte[] createApplicationData, byte[] proxKey, byte[] vicinityKey) {
        String tag = decodeString(10, '\uef6b', 69).intern();
        String separator = decodeString(1, '\u8ec6', 1814).intern();
        if (proxKey != null) {
            int i = rotorCurrent + 1;
            rotorNext = i % 128;
            if (i % 2 != 0) {
                // deliberate fault on an odd counter
                int trap = 2 / 0;
            }
            if (vicinityKey != null) {
                // Built only for the debug log; the command itself is created from
                // createApplicationData with code -55.
                byte[] rawCommand = this.mUtility.append((byte) -55, createApplicationData);
                this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag,
                        decodeString(59, '\uf859', 1755).intern() + rawCommand.length + separator
                        + this.mUtility.dumpBytes(rawCommand));
                DESFireCommand command = new DESFireCommand((byte) -55, createApplicationData,
                        IDESFireEV1.CommunicationType.Plain, getCommandSet());
                DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());
                // Sends frames of at most maxAPDULength bytes until the command has no frames
                // left, collecting every reply into one response.
                while (command.hasAdditionalFrame()) {
                    int i1 = rotorNext + 51;
                    rotorCurrent = i1 % 128;
                    response.addFrame(this.modulesObj.getTransceive().apduExchange(command.getFrameDESFireEV2(maxAPDULength)));
                }
                response.invalidResponse();
                this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag,
                        decodeString(79, '\0', 1815).intern() + this.mUtility.dumpBytes(response.getData()));
                // The key block is proxKey followed by vicinityKey; the MAC inputs below depend on
                // this order.
                byte[] keys = this.mUtility.append(new byte[][]{proxKey, vicinityKey});
                this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag,
                        decodeString(73, '\0', 1894).intern() + keys.length + separator + this.mUtility.dumpBytes(keys));
                byte[] mac = null;
                // With EV2 authentication, the MAC covers -55, the command counter as 2 bytes, the
                // transaction identifier, the application data and the keys, in that order.
                if (this.mIsEv2Authenticated) {
                    byte[] macInput = this.mUtility.append((byte) -55, new byte[][]{this.mUtility.intToBytes(this.mCommandCounter, 2),
                            this.mTranscationIdentifier, createApplicationData, keys});
                    this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag,
                            decodeString(71, '\0', 1967).intern() + macInput.length + separator
                            + this.mUtility.dumpBytes(macInput));
                    mac = calculateMac(macInput);
                    this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag,
                            decodeString(75, '\u3b12', 2038).intern() + mac.length + separator + this.mUtility.dumpBytes(mac));
                    int i1 = rotorCurrent + 121;
                    rotorNext = i1 % 128;
                } else if (IDESFireEV1.AuthType.Native != this.mCurrentAuth) {
                    byte[] macInput = this.mUtility.append((byte) -55, new byte[][]{createApplicationData, keys});
                    this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag,
                            decodeString(50, '\u6763', 2113).intern() + macInput.length + separator
                            + this.mUtility.dumpBytes(macInput));
                    this.mIV = calculateCompleteMac(macInput);
                }
                // The second step sends only the keys and mac; the application data went in the
                // first step.
                byte[] commandData = this.mUtility.append(new byte[][]{keys, mac});
                DESFireCommand keyCommand = new DESFireCommand((byte) -81, commandData,
                        IDESFireEV1.CommunicationType.MACed, this.mCmdSet);
                keyCommand.mIsMacDataIncomplete = true;
                DESFireResponse keyResponse = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, this.mCmdSet);
                transceive(keyCommand, keyResponse);
                keyResponse.invalidResponse();
                this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(46, '\u030c', 2163).intern());
                return;
            }
        }
        throw new UsageException(decodeString(57, '\ua1d6', 1698).intern());
    }

    @Override
    public void createMISmartApplication(byte[] applicationID, EV2ApplicationKeySettings keySettings, MISmartApplicationSettings miSettings, byte[] proxRFAuthKey, byte[] vicinity15693AuthKey) {
        rotorCurrent = (rotorNext + 91) % 128;
        // Application data layout: AID, DAM slot number, one slot version byte, quota limit, key
        // settings.
        createMISmartApplicationHelper(this.mUtility.append(new byte[][]{applicationID, miSettings.getDamSlotNo(), new byte[]{miSettings.getDamSlotVersion()}, miSettings.getQuotaLimit(), keySettings.toByteArray()}), proxRFAuthKey, vicinity15693AuthKey);
        int i2 = rotorNext + 25;
        rotorCurrent = i2 % 128;
        if (i2 % 2 == 0) {
            // deliberate fault on an even counter
            ((DESFireEV2) null).superHashCode();
        }
    }

    @Override
    public void createMISmartApplication(byte[] applicationID, EV2ApplicationKeySettings keySettings, MISmartApplicationSettings miSettings, byte[] iSO14443AuthKey, byte[] iSO15693AuthKey, byte[] iSOFileID, byte[] iSOFileName) {
        rotorNext = (rotorCurrent + 23) % 128;
        // The ISO variant requires key settings that declare an ISO file identifier, plus a file
        // ID of exactly 2 bytes.
        if (!keySettings.isIsoFileIdentifierPresent()) {
            throw new UsageException(decodeString(66, '\0', 2209).intern());
        }
        if (iSOFileID == null) {
            throw new UsageException(decodeString(28, '\0', 2275).intern());
        }
        if (iSOFileID.length != 2) {
            throw new UsageException(decodeString(44, '\0', 2303).intern());
        }
        if (iSOFileName != null) {
            int i2 = rotorCurrent + 103;
            rotorNext = i2 % 128;
            if (i2 % 2 != 0 ? iSOFileName.length > 100 : iSOFileName.length > 16) {
                throw new UsageException(decodeString(53, '\u5046', 2347).intern());
            }
        }
        // Same layout as the plain variant, with the 2-byte ISO file ID and the file name
        // appended.
        createMISmartApplicationHelper(this.mUtility.append(new byte[][]{applicationID, miSettings.getDamSlotNo(), new byte[]{miSettings.getDamSlotVersion()}, miSettings.getQuotaLimit(), keySettings.toByteArray(), iSOFileID, iSOFileName}), iSO14443AuthKey, iSO15693AuthKey);
    }

    @Override
    public byte[] generateMISmartAppMAC(byte[] optionReturnCode, EV2ApplicationKeySettings keySettings, MISmartApplicationSettings miSettings, byte[] sessionKey, IKeyData miFareApplicationDiversificationKey, KeyType androidEnumCipherType) {
        rotorCurrent = (rotorNext + 25) % 128;
        if (optionReturnCode == null) {
            throw new UsageException(decodeString(38, '\0', 2400).intern());
        }
        // The option/return code must be exactly 3 bytes and the session key exactly 32 bytes.
        if (optionReturnCode.length != 3) {
            throw new UsageException(decodeString(38, '\0', 2438).intern());
        }
        if (sessionKey.length != 32) {
            throw new UsageException(decodeString(37, '\0', 2476).intern());
        }
        // The MAC input is -55, option code, DAM slot number, slot version, quota limit, key
        // settings, session key. Any change in order or content changes the MAC.
        byte[] generateMISmartAppMACHelper = generateMISmartAppMACHelper(this.mUtility.append((byte) -55,
                new byte[][]{optionReturnCode, miSettings.getDamSlotNo(), new byte[]{miSettings.getDamSlotVersion()}, miSettings.getQuotaLimit(),
                keySettings.toByteArray(), sessionKey}), miFareApplicationDiversificationKey, androidEnumCipherType);
        rotorCurrent = (rotorNext + 13) % 128;
        return generateMISmartAppMACHelper;
    }

    @Override
    public byte[] generateMISmartAppMAC(byte[] optionReturnCode, EV2ApplicationKeySettings keySettings, MISmartApplicationSettings miSettings, byte[] sessionKey, IKeyData miFareApplicationDiversificationKey, KeyType androidEnumCipherType, byte[] iSOFileId, byte[] dfName) {
        int i = rotorCurrent + 109;
        rotorNext = i % 128;
        if (i % 2 != 0) {
            // deliberate fault on an odd counter
            int length = ((Object[]) null).length;
        }
        if (optionReturnCode == null) {
            throw new UsageException(decodeString(37, '\0', 2513).intern());
        }
        if (optionReturnCode.length != 3) {
            throw new UsageException(decodeString(38, '\0', 2438).intern());
        }
        if (sessionKey.length != 32) {
            throw new UsageException(decodeString(47, '\0', 2550).intern());
        }
        // This variant also requires the ISO identifier flag, a 2-byte ISO file ID and a DF name
        // of at most 16 bytes when one is given.
        if (!keySettings.isIsoFileIdentifierPresent()) {
            throw new UsageException(decodeString(66, '\0', 2209).intern());
        }
        if (iSOFileId == null) {
            throw new UsageException(decodeString(35, '\0', 2597).intern());
        }
        if (iSOFileId.length != 2) {
            throw new UsageException(decodeString(45, '\ud4e5', 2632).intern());
        }
        if (dfName != null) {
            rotorCurrent = (rotorNext + 5) % 128;
            if (dfName.length > 16) {
                throw new UsageException(decodeString(53, '\u5046', 2347).intern());
            }
        }
        // ISO file ID and DF name come between the key settings and the session key.
        byte[] concatenate = this.mUtility.append((byte) -55, new byte[][]{optionReturnCode, miSettings.getDamSlotNo(), new byte[]{miSettings.getDamSlotVersion()}, miSettings.getQuotaLimit(), keySettings.toByteArray(), iSOFileId, dfName, sessionKey});
        byte[] generateMISmartAppMACHelper = generateMISmartAppMACHelper(concatenate, miFareApplicationDiversificationKey, androidEnumCipherType);
        rotorCurrent = (rotorNext + 13) % 128;
        return generateMISmartAppMACHelper;
    }

    /**
     * Computes the DAM MAC as if unauthenticated under Native mode, then puts back the IV, both
     * authentication flags, key number and auth type so the card session state stays the same.
     */
    protected byte[] generateMISmartAppMACHelper(byte[] macData, IKeyData miFareApplicationDiversificationKey, KeyType keyType) {
        // The IV is copied so later writes to mIV cannot alter the saved value.
        byte[] savedIV = Arrays.copyOfRange(this.mIV, 0, this.mIV.length);
        boolean savedIsAuthenticated = this.mIsAuthenticated;
        boolean savedIsEv2Authenticated = this.mIsEv2Authenticated;
        int savedKeyNo = this.mCurrentKeyNo;
        IDESFireEV1.AuthType savedAuth = this.mCurrentAuth;
        this.mIsEv2Authenticated = false;
        this.mIsAuthenticated = false;
        this.mCurrentAuth = IDESFireEV1.AuthType.Native;
        this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\uef6b', 69).intern(),
                decodeString(15, '\0', 2677).intern() + macData.length + decodeString(1, '\u8ec6', 1814).intern()
                + this.mUtility.dumpBytes(macData));
        // Only AES128 selects AES; any other key type, including null, uses the non-AES path.
        boolean isAes = true;
        if (keyType == KeyType.AES128) {
            rotorCurrent = (rotorNext + 65) % 128;
        } else {
            rotorCurrent = (rotorNext + 5) % 128;
            isAes = false;
        }
        byte[] dAMMAC = getDAMMAC(macData, miFareApplicationDiversificationKey, isAes);
        // The restore runs only when getDAMMAC returns normally; an exception leaves the session
        // in the unauthenticated Native state.
        this.mIV = Arrays.copyOfRange(savedIV, 0, savedIV.length);
        this.mIsAuthenticated = savedIsAuthenticated;
        this.mIsEv2Authenticated = savedIsEv2Authenticated;
        this.mCurrentKeyNo = savedKeyNo;
        this.mCurrentAuth = savedAuth;
        return dAMMAC;
    }

    @Override
    final void createFileIntern(byte[] apdu, DESFireFile.FileSettings fileSettings) {
        if (fileSettings.type == DESFireFile.FileType.TransactionMac) {
            rotorCurrent = (rotorNext + 57) % 128;
            // A TransactionMac file is accepted only with write access 15.
            if (fileSettings.writeAccess != 15) {
                throw new UsageException(decodeString(63, '\0', 2692).intern());
            }
            byte[] copyOf = Arrays.copyOf(apdu, apdu.length);
            byte[] commandData = this.mUtility.append(new byte[][]{copyOf,
                    DESFireFile.Ev2TransactionMacFileSettings.toByteArray(fileSettings)});
            // The combined bytes are split at offset 5. With a 5-byte apdu and 12 bytes of
            // settings, the first 5 bytes go as one argument and the remaining 12 as the other.
            byte[] toByteArray = Arrays.copyOfRange(commandData, 5, commandData.length);
            byte[] copyOfRange = Arrays.copyOfRange(commandData, 0, 5);
            DESFireCommand command = new DESFireCommand((byte) -50, copyOfRange, toByteArray, IDESFireEV1.CommunicationType.Enciphered, this.mCmdSet);
            DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, this.mCmdSet);
            transceive(command, response);
            response.invalidResponse();
            int i3 = rotorNext + 117;
            rotorCurrent = i3 % 128;
            if (i3 % 2 == 0) {
                // deliberate fault on an even counter
                int trap = 10 / 0;
            }
            return;
        }
        // Every file type other than TransactionMac uses the EV1 path.
        super.createFileIntern(apdu, fileSettings);
    }

    @Override
    public final void createFile(int fileNo, DESFireFile.FileSettings fileSettings) {
        try {
            // A file can only be created inside a selected application; with application 0 this
            // throws before anything is sent.
            if (this.mSelectedApplication == 0) {
                throw new UsageException(decodeString(29, '\0', 2755).intern());
            }
            rotorNext = (rotorCurrent + 69) % 128;
            // Setting bit 7 goes through a byte cast, so the number passed on is negative: fileNo
            // 3 becomes 0x83, which is -125.
            super.createFile(this.iSAI == 1 ? (int) (byte) (fileNo | 0x80) : fileNo, fileSettings);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(39, '\u773e', 572).intern());
        }
        int i3 = rotorCurrent + 105;
        rotorNext = i3 % 128;
        if (i3 % 2 != 0) {
            // deliberate fault on an odd counter
            int trap = 88 / 0;
        }
    }

    @Override
    public final void createFile(int fileNo, byte[] iSOFileID, DESFireFile.FileSettings fileSettings) {
        try {
            if (this.mSelectedApplication == 0) {
                throw new UsageException(decodeString(29, '\0', 2755).intern());
            }
            int i2 = rotorCurrent + 53;
            rotorNext = i2 % 128;
            boolean secondary = i2 % 2 != 0 ? this.iSAI == 0 : this.iSAI == 1;
            super.createFile(secondary ? (int) (byte) (fileNo | 0x80) : fileNo, iSOFileID, fileSettings);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(39, '\u773e', 572).intern());
        }
        int i4 = rotorNext + 105;
        rotorCurrent = i4 % 128;
        if (i4 % 2 == 0) {
            // deliberate fault on an even counter
            ((DESFireEV2) null).superHashCode();
        }
    }

    /**
     * With EV2 authentication, the listed commands are forced to MACed, and 81, -10 and -50 to
     * Enciphered. All other commands, and every command without EV2 authentication, use the EV1
     * rules.
     */
    @Override
    IDESFireEV1.CommunicationType getCommandCommunicationMode(byte cmd) {
        int counter = (rotorNext + 19) % 128;
        rotorCurrent = counter;
        if (this.mIsEv2Authenticated) {
            counter += 101;
            rotorNext = counter % 128;
            if (cmd != -64 && cmd != -63 && cmd != -38 && cmd != -33 && cmd != -4 && cmd != 69) {
                if (cmd == 81) {
                    return IDESFireEV1.CommunicationType.Enciphered;
                }
                if (cmd != 100 && cmd != 106 && cmd != -11) {
                    if (cmd == -10) {
                        return IDESFireEV1.CommunicationType.Enciphered;
                    }
                    // -54 to -51 fall through to MACed; -50 is Enciphered.
                    switch (cmd) {
                        case -54:
                        case -53:
                        case -52:
                        case -51:
                            break;
                        case -50:
                            return IDESFireEV1.CommunicationType.Enciphered;
                        default:
                            return super.getCommandCommunicationMode(cmd);
                    }
                }
            }
            IDESFireEV1.CommunicationType communicationType = IDESFireEV1.CommunicationType.MACed;
            rotorCurrent = (rotorNext + 17) % 128;
            return communicationType;
        }
        return super.getCommandCommunicationMode(cmd);
    }
}
