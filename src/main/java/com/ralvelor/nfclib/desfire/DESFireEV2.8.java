package com.ralvelor.nfclib.desfire;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import java.util.Arrays;

/**
 * DESFire EV2 tag implementation.
 */
class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {

    private static char[] charTable;

    // State of the inserted control-flow checks; odd or even values select the faulting paths.
    private static int flowSeed;
    private static int flowState;

    protected byte[] optionAndPubRespTime;

    boolean mIsEv2Authenticated = false;

    private byte[] mMacBuffer = null;
    private byte[] mTranscationIdentifier = null;
    private int mCommandCounter = 0;

    protected byte pps1;

    private IKeyData macSessionKeyInfo = null;

    protected boolean isPPS1Present = false;

    protected byte[] chalRespBuffer = null;

    /**
     * Verifies the proximity check. Two MACs are built over the same fields, one with prefix 0xFD
     * and one with prefix 0x90. The first is sent with command 0xFD, and the second must match the
     * card's reply or a PICCException is thrown.
     */
    private void verifyPC(IKeyData oldKey) {
        IKeyData macKey = null;
        // When not authenticated, oldKey serves as the MAC key for this check. The current
        // sessionKey is held in macKey and put back only after the reply matches.
        if (!mIsAuthenticated) {
            int counter = flowSeed + 75;
            flowState = counter % 128;
            macKey = sessionKey;
            sessionKey = oldKey;
        }
        // Proximity-check MAC input is 0xFD, then optionAndPubRespTime, then pps1 only when
        // isPPS1Present is set, then chalRespBuffer. The order must match what the card computes,
        // or the comparison below fails.
        byte[] bytesToCalculate = mUtility.append(new byte[][]{mUtility.append((byte) 0xFD, new byte[0][]), optionAndPubRespTime});
        if (isPPS1Present) {
            bytesToCalculate = mUtility.append(bytesToCalculate, pps1);
        }

        bytesToCalculate = mUtility.append(new byte[][]{bytesToCalculate, chalRespBuffer});

        // The IV is reset to all zeros before each CMAC, so the two MACs do not chain from earlier
        // traffic.
        mIV = new byte[16];
        Arrays.fill(mIV, (byte) 0);

        byte[] CMAC = super.generateCMACAES(bytesToCalculate);

        {
            // Keeps the odd-indexed bytes of the 16-byte CMAC: c1, c3, ..., c15 move to positions
            // 0..7. Only those first 8 bytes are then used.
            int i;
            int j = 0;
            for (i = 1; i <= 15; i = i + 2) {
                CMAC[j] = CMAC[i];
                j += 1;
                int counter = flowSeed + 55;
                flowState = counter % 128;
            }
        }

        byte[] encSessionKey = Arrays.copyOfRange(CMAC, 0, 8);

        bytesToCalculate = mUtility.append(new byte[][]{mUtility.append((byte) 0x90, new byte[0][]), optionAndPubRespTime});
        // isPPS1Present is cleared only after its second use, because both MAC inputs need pps1.
        if (isPPS1Present) {
            bytesToCalculate = mUtility.append(bytesToCalculate, pps1);
            isPPS1Present = false;
        }

        bytesToCalculate = mUtility.append(new byte[][]{bytesToCalculate, chalRespBuffer});

        mIV = new byte[16];
        Arrays.fill(mIV, (byte) 0);

        CMAC = super.generateCMACAES(bytesToCalculate);

        {
            int i;
            int j = 0;
            for (i = 1; i <= 15; ) {
                CMAC[j] = CMAC[i];
                i = i + 2;
                j += 1;
            }
        }

        byte[] encSesAuthMacKey = Arrays.copyOfRange(CMAC, 0, 8);

        DESFireCommand cmd = new DESFireCommand((byte) 0xFD, null, encSessionKey, IDESFireEV1.CommunicationType.Plain, mCmdSet);
        DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, mCmdSet);
        transceive(cmd, response);

        invalidPCResponse(response.getData(), (byte) 0xFD, response.mSW1, response.mSW2);

        byte[] responseArray = null;

        responseArray = response.getData();
        switch (mCmdSet) {
            case ISO:
                break;
            case Native:
                // In the Native set, byte 0 of the reply is the status byte, so the 8 MAC bytes
                // are at 1..8.
                if (Arrays.equals(encSesAuthMacKey, Arrays.copyOfRange(responseArray, 1, 9))) {
                    modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, (char) 61291, 69).intern(), decodeString(32, (char) 0, 3968).intern());
                    if (macKey != null) {
                        sessionKey = macKey;
                    }
                } else {
                    throw new PICCException(decodeString(24, (char) 0, 3944).intern());
                }
                break;
            default:
                return;
        }
        if (Arrays.equals(encSesAuthMacKey, Arrays.copyOfRange(responseArray, 0, 8))) {
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, (char) 61291, 69).intern(), decodeString(32, (char) 0, 3968).intern());
            if (macKey != null) {
                int counter = flowSeed + 49;
                flowState = counter % 128;
                sessionKey = macKey;
                if (counter % 2 == 0) {
                    int fault = 1 / 0;
                }
            }
        } else {
            throw new PICCException(decodeString(24, (char) 0, 3944).intern());
        }
    }

    /**
     * Maps the card's status for commands 0xF0, 0xF2 and 0xFD to specific exceptions. Codes not
     * listed here fall through without an error. A null reply always throws
     * InvalidResponseLengthException.
     */
    private void invalidPCResponse(byte[] data, byte CommandIdentifier, byte _sw1, byte _sw2) {
        int counter = flowSeed + 53;
        flowState = counter % 128;
        if (counter % 2 == 0) {
            int fault = ((Object[]) null).length;
        }

        if (null == data) {
            throw new InvalidResponseLengthException(decodeString(26, (char) 0, 4000).intern());
        }

        switch (mCmdSet) {
            case ISO:
                break;
            case Native: {
                // Native replies carry the status in data[1], so a reply shorter than 2 bytes
                // throws ArrayIndexOutOfBoundsException here. A value of 0x90 ends the check as
                // success.
                byte sw1Status = (byte) data[1];
                if ((byte) 0x90 == sw1Status) {
                    counter = flowSeed + 5;
                    flowState = counter % 128;
                    return;
                }
                if (CommandIdentifier == (byte) 0xF0) {
                    if (0x0B == sw1Status) {
                        throw new PICCException(decodeString(76, (char) 0, 4026).intern());
                    } else if (0x0C == sw1Status) {
                        throw new PICCException(decodeString(36, (char) 0, 4102).intern());
                    }
                } else if (CommandIdentifier == (byte) 0xF2) {
                    counter = flowState + 21;
                    flowSeed = counter % 128;
                    // For 0xF2, an 8-byte reply is accepted without looking at the status code.
                    if (data.length != 8) {
                        if (0x0B == sw1Status) {
                            throw new PICCException(decodeString(18, (char) 56820, 4138).intern());
                        } else if (0x0C == sw1Status) {
                            throw new PICCException(decodeString(59, (char) 0, 4156).intern());
                        } else if (0x07 == sw1Status) {
                            throw new PICCException(decodeString(45, (char) 0, 4215).intern());
                        }
                    }
                } else if (CommandIdentifier == (byte) 0xFD) {
                    if (0x0B == sw1Status) {
                        throw new PICCException(decodeString(18, (char) 56820, 4138).intern());
                    } else if (0x0C == sw1Status) {
                        throw new PICCException(decodeString(36, (char) 0, 4260).intern());
                    }
                }
                break;
            }
            default:
                counter = flowSeed + 123;
                flowState = counter % 128;
                return;
        }

        byte sw1 = (byte) _sw1;
        byte sw2 = (byte) _sw2;

        // Status words with SW1 = 0x91 carry the error code in SW2, using the same codes as the
        // Native status byte.
        if ((byte) 0x91 == sw1) {
            int base = flowState;
            counter = base + 111;
            flowSeed = counter % 128;
            if (CommandIdentifier == (byte) 0xF0) {
                if (0x0B == sw2) {
                    throw new PICCException(decodeString(76, (char) 0, 4026).intern());
                } else if (0x0C == sw2) {
                    throw new PICCException(decodeString(36, (char) 0, 4102).intern());
                }
            } else if (CommandIdentifier == (byte) 0xF2) {
                base += 111;
                flowSeed = base % 128;
                boolean evenCounter = base % 2 == 0;
                if (evenCounter ? data.length != 8 : data.length != 102) {
                    if (0x0B == sw2) {
                        throw new PICCException(decodeString(18, (char) 56820, 4138).intern());
                    } else if (0x0C == sw2) {
                        throw new PICCException(decodeString(59, (char) 0, 4156).intern());
                    } else if (0x07 == sw2) {
                        throw new PICCException(decodeString(45, (char) 0, 4215).intern());
                    }
                }
            } else if (CommandIdentifier == (byte) 0xFD) {
                if (0x0B == sw2) {
                    throw new PICCException(decodeString(18, (char) 56820, 4138).intern());
                } else if (0x0C == sw2) {
                    throw new PICCException(decodeString(36, (char) 0, 4260).intern());
                }
            }
        }
        counter = flowSeed + 123;
        flowState = counter % 128;
    }

    /**
     * Reads the card's originality signature with command 0x3C and argument 0x00. The result is
     * always exactly 56 bytes (4 + 52).
     */
    @Override
    public byte[] readSignature() {
        DESFireCommand cmd = null;
        DESFireResponse response = null;
        byte[] signatureData = new byte[0];

        int counter = flowState + 21;
        flowSeed = counter % 128;
        try {
            boolean ev2Authenticated = mIsEv2Authenticated;
            if (counter % 2 != 0) {
                ((DESFireEV2) null).superHashCode();
            }
            // EV2 sessions get a MACed exchange and unauthenticated sessions get Plain. One auth
            // status upgrades it to Enciphered.
            IDESFireEV1.CommunicationType comType = ev2Authenticated ? IDESFireEV1.CommunicationType.MACed : IDESFireEV1.CommunicationType.Plain;
            if (getAuthStatus() == decodeString(3, (char) 0, 4296).intern()) {
                comType = IDESFireEV1.CommunicationType.Enciphered;
            }
            cmd = new DESFireCommand((byte) 0x3C, new byte[]{(byte) 0x00}, comType, mCmdSet);

            response = new DESFireResponse(comType, mCmdSet);

            // Under a non-EV2 authentication, the MAC of the command bytes becomes the IV before
            // sending, so the reply can be checked or decrypted in the same chain.
            if (mIsAuthenticated && !mIsEv2Authenticated) {
                counter = flowState + 111;
                flowSeed = counter % 128;
                if (counter % 2 != 0 ? getAuthStatus() == decodeString(2, (char) 0, 30723).intern()
                        : getAuthStatus() == decodeString(3, (char) 0, 4296).intern()) {
                    mIV = calculateMac(new byte[]{0x3C, 0x00});
                }
            }
            transceive(cmd, response);
            response.invalidResponse();

            boolean checkAuthStatus;
            if (mIsAuthenticated) {
                checkAuthStatus = true;
            } else {
                counter = flowSeed + 103;
                flowState = counter % 128;
                boolean ev2 = mIsEv2Authenticated;
                if (counter % 2 == 0) {
                    int fault = ((Object[]) null).length;
                }
                checkAuthStatus = ev2;
            }

            // The reply is decrypted only for an authenticated session whose auth status does not
            // match the string checked above. Otherwise the bytes are used as received.
            if (!checkAuthStatus || getAuthStatus() == decodeString(3, (char) 0, 4296).intern()) {
                signatureData = response.getData();
            } else {
                counter = flowState + 43;
                flowSeed = counter % 128;
                signatureData = decrypt(response.getData());
                counter = flowState + 47;
                flowSeed = counter % 128;
            }

            // Example: a 60-byte reply is cut to its first 56 bytes, and a 50-byte reply throws.
            if (signatureData.length < 4 + 52) {
                throw new InvalidResponseLengthException(decodeString(25, (char) 0, 4299).intern());
            }
            if (signatureData.length > 4 + 52) {
                counter = flowSeed + 73;
                flowState = counter % 128;
                signatureData = Arrays.copyOfRange(signatureData, 0, 4 + 52);
            }

            return signatureData;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(39, (char) 30526, 572).intern());
        }
    }

    @Override
    byte getProperFrameCommand(byte command) {
        if (PICCFrameSize.PICC_FRAME_SIZE_64 == piccFrameSize) {
            return super.getProperFrameCommand(command);
        } else {
            switch (command) {
                case (byte) 0x3B: {
                    int counter = flowState + 69;
                    flowSeed = counter % 128;
                    if (counter % 2 != 0) {
                        int fault = 83 / 0;
                    }
                    command = (byte) 0x8B;
                    break;
                }
                case (byte) 0xBB:
                    command = (byte) 0xAB;
                    break;
                case (byte) 0xBD:
                    command = (byte) 0xAD;
                    break;
                case (byte) 0xDB:
                    command = (byte) 0xBA;
                    break;
                case (byte) 0x3D:
                    command = (byte) 0x8D;
                    break;
                default: {
                    int counter = flowState + 23;
                    flowSeed = counter % 128;
                    if (counter % 2 != 0) {
                        int fault = 50 / 0;
                    }
                    break;
                }
            }

            return command;
        }
    }

    /**
     * Under EV2 the MAC is the odd-indexed half of the full CMAC, 8 bytes. Under legacy AES it is
     * the first 8 bytes. Under other auth types the full value is returned.
     */
    private byte[] calculateMac(byte[] macBytes) {
        byte[] macData = null;
        byte[] computedMAC;
        if (mIsEv2Authenticated) {
            computedMAC = calculateCompleteMac(macBytes);
            int counter = flowSeed + 117;
            flowState = counter % 128;

            for (int j = 0, i = 1; i <= 15; ) {
                counter = flowState + 89;
                flowSeed = counter % 128;
                computedMAC[j] = computedMAC[i];
                if (counter % 2 != 0) {
                    i += 84;
                    j += 32;
                } else {
                    j += 1;
                    i = i + 2;
                }
            }
            macData = Arrays.copyOfRange(computedMAC, 0, 8);
            return macData;
        } else {
            computedMAC = calculateCompleteMac(macBytes);
            return (mCurrentAuth == IDESFireEV1.AuthType.AES) ? Arrays.copyOfRange(computedMAC, 0, 8) : computedMAC;
        }
    }

    /**
     * Under EV2 AES the CMAC uses macSessionKeyInfo and no carried IV. Under legacy AES it uses
     * sessionKey chained through mIV. An auth type not listed leaves the result null.
     */
    private byte[] calculateCompleteMac(byte[] macBytes) {
        byte[] computedMAC = null;
        switch (mCurrentAuth) {
            case ISO:
                computedMAC = generateCMACISO(macBytes);
                break;
            case AES:
                if (mIsEv2Authenticated) {
                    int counter = flowSeed + 125;
                    flowState = counter % 128;
                    if (counter % 2 == 0) {
                        mIV = new byte[115];
                        Arrays.fill(mIV, (byte) 1);
                    } else {
                        mIV = new byte[16];
                        Arrays.fill(mIV, (byte) (0));
                    }

                    computedMAC = getmEcbAESCryptogram().getCMAC(macSessionKeyInfo, macBytes);
                }
                else {
                    computedMAC = getmEcbAESCryptogram().getCMAC(sessionKey, macBytes, mIV);
                }
                break;
            case Native: {
                computedMAC = generateCMACNative(macBytes);
                int counter = flowSeed + 119;
                flowState = counter % 128;
                break;
            }
        }
        int counter = flowState + 59;
        flowSeed = counter % 128;
        if (counter % 2 != 0) {
            ((DESFireEV2) null).superHashCode();
        }
        return computedMAC;
    }

    @Override
    final byte[] calcMAC(DESFireCommand command) {
        byte[] macData = null;
        int counter = flowSeed + 113;
        flowState = counter % 128;
        byte[] data = command.mData;
        if (counter % 2 == 0) {
            ((DESFireEV2) null).superHashCode();
        }

        if ((mCurrentAuth == IDESFireEV1.AuthType.AES) && mIsEv2Authenticated) {
            if (IDESFireEV1.CommandSet.Native == command.mCmdSet) {
                // A pending mMacBuffer is put ahead of the data once and then cleared, so it is
                // covered by only one MAC.
                if (mMacBuffer != null) {
                    counter = flowState + 53;
                    flowSeed = counter % 128;
                    command.mData = mUtility.append(new byte[][]{mMacBuffer, command.mData});
                    mMacBuffer = null;
                }
                byte[] dataToCalculate;
                // A one-byte header with no data has nothing after the counter and identifier.
                if(command.mHeader.length ==1 && command.mData == null){
                    dataToCalculate = mUtility.append(command.getCommand(), new byte[][]{mUtility.intToBytes(mCommandCounter, 2), mTranscationIdentifier});
                }else {
                    // In the Native set, header byte 0 is the command itself, which is already
                    // first in the input, so it is skipped.
                    dataToCalculate = mUtility.append(command.getCommand(), new byte[][]{mUtility.intToBytes(mCommandCounter, 2),
                            mTranscationIdentifier, Arrays.copyOfRange(command.mHeader, 1, command.mHeader.length), command.mData});
                }

                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, (char) 61291, 69).intern(), decodeString(22, (char) 61476, 4324).intern() + dataToCalculate.length + decodeString(10, (char) 0, 4346).intern() + mUtility.dumpBytes(dataToCalculate));

                macData = calculateMac(dataToCalculate);

                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, (char) 61291, 69).intern(), decodeString(27, (char) 59821, 4356).intern() + dataToCalculate.length + decodeString(10, (char) 0, 4346).intern() + mUtility.dumpBytes(dataToCalculate));

                counter = flowSeed + 35;
                flowState = counter % 128;
            } else if (command.mHeader.length > 5 && command.mCmdSet == IDESFireEV1.CommandSet.ISO) {
                // ISO headers start with 5 APDU bytes that are not part of the MAC input. Only the
                // bytes after them are added.
                byte[] dataToCalculate = mUtility.append(command.getCommand(), new byte[][]{mUtility.intToBytes(mCommandCounter, 2),
                        mTranscationIdentifier, Arrays.copyOfRange(command.mHeader, 5, command.mHeader.length), command.mData});

                macData = calculateMac(dataToCalculate);

            } else if (command.mHeader.length <= 5 && command.mCmdSet == IDESFireEV1.CommandSet.ISO) {
                byte[] dataToCalculate = mUtility.append(command.getCommand(), new byte[][]{mUtility.intToBytes(mCommandCounter, 2),
                        mTranscationIdentifier, command.mData});
                macData = calculateMac(dataToCalculate);
            }
            // The prepended mMacBuffer bytes affect only the MAC, because the caller's data is put
            // back here.
            command.mData = data;
            return macData;
        }
        macData = super.calcMAC(command);
        counter = flowState + 47;
        flowSeed = counter % 128;
        return macData;
    }

    @Override
    final boolean checkMAC(DESFireResponse response) {
        int counter = flowState + 15;
        flowSeed = counter % 128;
        if (response == null) {
            return false;
        }
        byte[] mac;

        if ((mCurrentAuth == IDESFireEV1.AuthType.AES)) {
            if (response.mData == null || response.mData.length < 8) {
                return false;
            }
            if (mIsEv2Authenticated) {
                counter = flowSeed + 119;
                flowState = counter % 128;
                // Under EV2 the last 8 bytes are the MAC. For a 24-byte reply, bytes 16..23 are
                // the MAC and bytes 0..15 the payload.
                mac = Arrays.copyOfRange(response.mData, (response.mData.length - 8), (response.mData.length));

                // The response MAC input is SW2, then the 2-byte counter, then
                // mTranscationIdentifier, then the payload without the MAC. This mirrors the
                // command layout.
                byte[] dataToCalculate = mUtility.append(response.mSW2, new byte[][]{mUtility.intToBytes(mCommandCounter, 2),
                        mTranscationIdentifier, Arrays.copyOfRange(response.mData, 0, (response.mData.length - 8))});

                byte[] calculatedMac = calculateMac(dataToCalculate);

                if (!Arrays.equals(calculatedMac, mac)) {
                    return false;
                }
                counter = flowState + 27;
                flowSeed = counter % 128;
                if (counter % 2 == 0) {
                    response.mData = Arrays.copyOfRange(response.mData, 0, (response.mData.length - calculatedMac.length)); // Removes the MAC bytes from the data.
                } else {
                    response.mData = Arrays.copyOfRange(response.mData, 0, (response.mData.length >>> calculatedMac.length));
                }
                return true;
            }
        }
        return super.checkMAC(response);
    }

}
