package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

@SuppressWarnings("unused")
class NTAG424DNAImpl implements INTAG424DNA
{
    private static int flowState = 0;
    private static int flowStep = 1;

    private final byte[] appDFName = new byte[0];
    private final byte[] ndefFileId = new byte[] {(byte) 0x04, (byte) 0xE1};
    private final CustomModules customModules;
    private final ILogger mLogger;
    private final NTAG424DNAHelper mNTAG424DNAHelper;

    private static final byte NXP_VENDOR_ID = (byte) 0x04;

    private static final String TAG = "";
    private static final int TOTAL_USER_MEMORY = 416;
    private static final String mPublicKey = "";


    NTAG424DNAImpl(final CustomModules customModules)
    {
        if (MFPSecureMessagingManager.getIns().isAuthenticated())
        {
            MFPSecureMessagingManager.getIns().resetAuthStateAndClearSecureSessionData();
        }
        this.customModules = customModules;
        mLogger = customModules.getLogger();
        DESFireLightContext.getInstance().setLogger(customModules.getLogger());
        ChainingAwareMIFAREAPDUHandler.INS.setAPDUHandler(customModules.getTransceive());
        mNTAG424DNAHelper = new NTAG424DNAHelper(customModules);

    }

    @Override
    public IReader getReader()
    {
        flowStep = (flowState + 97) % 128;
        IReader reader = customModules.getTransceive().getReader();
        final int step = flowState + 69;
        flowStep = step % 128;
        if (step % 2 == 0)
        {
            throw new NullPointerException();
        }
        return reader;
    }


    /* decodes an obfuscated string from the encoded character table */
    @SuppressWarnings("SameParameterValue")
    private static String decodeString(int length, char seed, int index)
    {
        final int next = (flowStep + 49) % 128;
        flowState = next;
        char[] chars = new char[length];
        flowStep = (next + 25) % 128;

        for (int i = 0; i < length; ++i)
        {
            chars[i] = (char) ((int) (encodedChars[index + i] ^ (long) i * decodeSeed ^ (long) seed));
        }

        return new String(chars).intern();
    }

    private static long decodeSeed = -4816027232090488133L;

    static
    {
        String encoded = "";
        char[] encodedCharArray = new char[2944];
        ByteBuffer buffer = ByteBuffer.wrap(encoded.getBytes(Charset.forName("ISO-8859-1")));
        CharBuffer charBuffer = buffer.asCharBuffer();
        charBuffer.get(encodedCharArray, 0, encodedCharArray.length);

        encodedChars = encodedCharArray;

    }

    private static char[] encodedChars;

    @Override
    public void authenticateEV2First(final int keyNo, IKeyData KeyDataObject, final byte[] PCDCapabilities)
    {
        logDebug(decodeString(57, '\u62ee', 0) + keyNo + decodeString(11, '\uea3d', 57) + KeyDataObject + decodeString(20, '\u506e', 68) + CustomModules.getUtility().byteToHexString(PCDCapabilities));
        ParameterValidator.validateAuthenticateEV2FirstParams(keyNo, KeyDataObject, PCDCapabilities);
        final AESSecureMessagingTypeInitializer authInit = new AESSecureMessagingTypeInitializer(customModules);
        authInit.initialize((byte) keyNo, PCDCapabilities, KeyDataObject);
        logDebug(decodeString(37, '\u0000', 88));
        flowState = (flowStep + 93) % 128;

    }

    @Override
    public void authenticateEV2NonFirst(final int keyNo, IKeyData keyDataObject)
    {
        logDebug(decodeString(60, '\uc3c2', 125) + keyNo + decodeString(11, '\uea3d', 57) + keyDataObject);
        ParameterValidator.validateAuthenticateEV2NonFirst(keyNo, keyDataObject);
        final AESSecureMessagingTypeInitializer authInit = new AESSecureMessagingTypeInitializer(customModules);
        authInit.setNonFirstAuthentication(true).initialize((byte) keyNo, null, keyDataObject);
        logDebug(decodeString(40, '\u0000', 185));
        flowState = (flowStep + 71) % 128;
    }

    @Override
    public void authenticateLRPFirst(final int keyNo, final byte[] SV1LRP, final byte[] PCDCapabilities)
    {
        logDebug(decodeString(57, '\u0000', 225) + keyNo + decodeString(7, '\u0000', 282) + "***" + decodeString(20, '\u506e', 68) + CustomModules.getUtility().byteToHexString(PCDCapabilities));
        ParameterValidator.validateAuthenticateLRPFirstParams(keyNo, SV1LRP, PCDCapabilities);
        final LRPSecureMessagingTypeInitializer authInit = new LRPSecureMessagingTypeInitializer(customModules);
        authInit.initialize((byte) keyNo, PCDCapabilities, SV1LRP);
        logDebug(decodeString(37, '\u0657', 289));
        flowState = (flowStep + 65) % 128;
    }

    @Override
    public void authenticateLRPNonFirst(final int keyNo, final byte[] lrpKeyData)
    {
        logDebug(decodeString(60, '\u0000', 326) + keyNo + decodeString(7, '\u0000', 282) + "***");
        ParameterValidator.validateAuthenticateLRPNonFirstParams(keyNo, lrpKeyData);
        final LRPSecureMessagingTypeInitializer authInit = new LRPSecureMessagingTypeInitializer(customModules);
        authInit.setNonFirstAuthentication(true).initialize((byte) keyNo, null, lrpKeyData);
        logDebug(decodeString(40, '\u0000', 386));
        final int step = flowState + 1;
        flowStep = step % 128;
        if (step % 2 == 0)
        {
            throw new NullPointerException();
        }
    }

    @Override
    public byte[] getVersion()
    {
        logDebug(decodeString(21, '\u0000', 426));
        final byte[] v = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetVersionCommand());
        logDebug(decodeString(37, '\u8216', 447) + CustomModules.getUtility().byteToHexString(v));
        flowState = (flowStep + 45) % 128;
        int i = flowState % 2;
        return v;
    }

    @Override
    public void setPICCConfiguration(boolean PICCConfiguration)
    {
        logDebug(decodeString(49, '\ud971', 484) + PICCConfiguration);
        final byte[] configData;
        if (PICCConfiguration)
        {
            configData = new byte[]{(byte) 0x02};
            flowStep = (flowState + 65) % 128;
            int i = flowStep % 2;
        } else
        {
            configData = new byte[]{(byte) 0x00};
        }

        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand((byte) 0, configData));
        logDebug(decodeString(34, '\u8cee', 533));
        flowState = (flowStep + 69) % 128;
    }

    @Override
    public void setSecureMessagingConfig(final boolean SecureMessagingConfig)
    {
        logDebug(decodeString(56, '\u3220', 567) + SecureMessagingConfig);
        final byte[] setConfigData = MFPSetConfigDataHelper.generateSecureMessagingConfig(SecureMessagingConfig);
        logDebug(decodeString(32, '\u0000', 623) + CustomModules.getUtility().byteToHexString(setConfigData));
        ParameterValidator.validateSetConfigDataGeneration(setConfigData, decodeString(25, '\u5a74', 655));
        byte[] data = null;
        final byte optionNumber = setConfigData[0];
        if (setConfigData.length > 1)
        {
            flowStep = (flowState + 81) % 128;
            data = Arrays.copyOfRange(setConfigData, 1, setConfigData.length);
            flowStep = (flowState + 93) % 128;
        }

        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(optionNumber, data));
        logDebug(decodeString(38, '\u0000', 680));
    }

    @Override
    public void setCapabilityData(boolean virtualCardSupport, byte[] pdcap2_1)
    {
        ParameterValidator.validatePDCap2DataLength(pdcap2_1);
        logDebug(decodeString(44, '\u0000', 718) + virtualCardSupport + decodeString(12, '\u4a31', 762) + CustomModules.getUtility().byteToHexString(pdcap2_1));
        final byte[] config = MFPSetConfigDataHelper.generateCapabilityDataConfig(virtualCardSupport, pdcap2_1);
        final byte optionNumber = config[0];
        final byte[] data;
        if ((config.length > 1 ? 91 : 34) != 34)
        {
            flowState = (flowStep + 125) % 128;
            data = Arrays.copyOfRange(config, 1, config.length);
            flowState = (flowStep + 55) % 128;
        } else
        {
            data = null;
        }

        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(optionNumber, data));
        logDebug(decodeString(30, '\u8750', 774));
    }

    @Override
    public void setFailedAuthenticationCounterConfiguration(boolean enableCounter, int maxNoOfAttempt, int valueLimit)
    {
        logDebug(decodeString(88, '\u0000', 804) + enableCounter + decodeString(15, '\u0b00', 892) + maxNoOfAttempt + decodeString(19, '\u0000', 907) + valueLimit + decodeString(1, '\u0000', 926));
        final byte[] config = MFPSetConfigDataHelper.generateFailedAuthenticationCounterConfig(enableCounter, maxNoOfAttempt, valueLimit);
        ParameterValidator.validateSetConfigDataGeneration(config, decodeString(25, '\u5a74', 655));
        final byte optionNumber = config[0];
        final byte[] data;
        if ((config.length > 1 ? 21 : 33) != 33)
        {
            final int step = flowState + 11;
            flowStep = step % 128;
            data = (step % 2 == 0 ? Arrays.copyOfRange(config, 0, config.length) : Arrays.copyOfRange(config, 1, config.length));
        } else
        {
            data = null;
        }

        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(optionNumber, data));
        logDebug(decodeString(61, '\u0000', 927));
        flowStep = (flowState + 73) % 128;
    }

    @Override
    public void setHardwareConfiguration(final MFPCard.HardwareOption hwOption)
    {
        ParameterValidator.validateHardwareOptionForNull(hwOption);
        logDebug(decodeString(61, '\u0bb1', 988) + hwOption.toString() + decodeString(1, '\u0000', 926));
        final byte[] setConfigData = MFPSetConfigDataHelper.generateHardwareConfigData(hwOption);
        final byte optionNumber = setConfigData[0];
        final byte[] data;
        final int step;
        if (setConfigData.length > 1)
        {
            flowStep = (flowState + 75) % 128;
            data = Arrays.copyOfRange(setConfigData, 1, setConfigData.length);
            step = flowState + 97;
        } else
        {
            data = null;
            step = flowState + 87;
        }

        flowStep = step % 128;
        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(optionNumber, data));
        logDebug(decodeString(40, '\u0000', 1049));
    }

    @Override
    public void changeKey(final int keyNumber, byte[] newKey, byte[] oldKey, final byte newKeyVersion)
    {
        ParameterValidator.validateNullOrEmpty(newKey);
        ParameterValidator.validateNullOrEmpty(oldKey);
        ParameterValidator.validateKeyLength(newKey);
        ParameterValidator.validateKeyLength(oldKey);
        logDebug(decodeString(36, '\u0000', 1089) + keyNumber + decodeString(12, '\ub975', 1125) + "***" + decodeString(8, '\u7362', 1137) + "***" + decodeString(16, '\u0000', 1145) + CustomModules.getUtility().dumpBytes(new byte[]{newKeyVersion}));
        MIFAREPrimeCommandController.INS.executeCommand(new MFPChangeKeyCommand(keyNumber, newKey, oldKey, newKeyVersion));
        logDebug(decodeString(22, '\u0000', 1161));
        final int step = flowState + 17;
        flowStep = step % 128;
        if ((step % 2 == 0 ? 1 : 0) == 1)
        {
            throw new ArithmeticException("/ by zero");
        }

    }

    @Override
    public byte getKeyVersion(final int keyNumber)
    {
        logDebug(decodeString(40, '\u0000', 1183) + keyNumber);
        final byte keyVersion = ((Byte) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetKeyVersionCommand((byte) keyNumber))).byteValue();
        logDebug(decodeString(25, '\ua387', 1223) + keyVersion);
        final int step = flowState + 105;
        flowStep = step % 128;
        if ((step % 2 == 0 ? 93 : 75) != 75)
        {
            throw new NullPointerException();
        }

        return keyVersion;
    }

    @Override
    public void changeFileSettings(int fileNumber, NTAG424DNAFileSettings settings)
    {
        logDebug(decodeString(47, '\u61d6', 1248) + fileNumber + decodeString(14, '\u0000', 1295) + settings);
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        ParameterValidator.validateFileSettings(settings);
        ParameterValidator.validateNTAG424DNASDMOptions(fileNumber, settings.isSDMEnabled());
        final NTAG424DNAFileSettings currentfileSettings = getFileSettings(fileNumber);
        MIFAREPrimeCommandController.INS.executeCommand(new MFPChangeFileSettings(fileNumber, settings, currentfileSettings));
        logDebug(decodeString(32, '\u0000', 1309));
        flowStep = (flowState + 57) % 128;
    }

    @Override
    public NTAG424DNAFileSettings getFileSettings(final int fileNumber)
    {
        logDebug(decodeString(44, '\u0000', 1341) + fileNumber);
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        byte[] fileSettings = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetFileSettings(fileNumber));
        logDebug(decodeString(19, '\u0000', 1385) + CustomModules.getUtility().byteToHexString(fileSettings));
        logDebug(decodeString(29, '\u0000', 1404));
        final NTAG424DNAFileSettings ntagfileSettings = NTAG424DNAFileSettingsHelper.parse(fileSettings);
        final int step = flowState + 35;
        flowStep = step % 128;
        if ((step % 2 == 0 ? 89 : 21) != 89)
        {
            return ntagfileSettings;
        } else
        {
            throw new ArithmeticException("/ by zero");
        }
    }

    @Override
    public byte[] readData(final int fileNumber, final int offset, final int length)
    {
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offset, decodeString(7, '\u4074', 1433));
        ParameterValidator.validateNonNegative(length, decodeString(7, '\u0000', 1440));
        logDebug(decodeString(34, '\ua0d8', 1447) + fileNumber + decodeString(9, '\ubb7f', 1481) + offset + decodeString(9, '\u61c3', 1490) + length);
        final NTAG424DNAFileSettings fileSettings = getFileSettings(fileNumber);
        final byte[] response = mNTAG424DNAHelper.readDataHelper(fileNumber, length, offset, fileSettings);
        logDebug(decodeString(21, '\u0000', 1499) + CustomModules.getUtility().dumpBytes(response));
        final int step = flowState + 65;
        flowStep = step % 128;
        if ((step % 2 == 0 ? 79 : 65) == 79)
        {
            throw new NullPointerException();
        }

        return response;
    }

    @Override
    public byte[] readData(final int fileNumber, final int offset, final int length, final NTAG424DNAFileSettings fileSettings)
    {
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offset, decodeString(7, '\u4074', 1433));
        ParameterValidator.validateNonNegative(length, decodeString(7, '\u0000', 1440));
        ParameterValidator.validateFileSettings(fileSettings);
        logDebug(decodeString(34, '\ua0d8', 1447) + fileNumber + decodeString(9, '\ubb7f', 1481) + offset + decodeString(9, '\u61c3', 1490) + length);
        final byte[] response = mNTAG424DNAHelper.readDataHelper(fileNumber, length, offset, fileSettings);
        logDebug(decodeString(21, '\u0000', 1499) + CustomModules.getUtility().dumpBytes(response));
        final int step = flowStep + 91;
        flowState = step % 128;
        if ((step % 2 != 0 ? 15 : 49) != 49)
        {
            throw new NullPointerException();
        } else
        {
            return response;
        }
    }

    @Override
    public byte[] readData(final int fileNumber, final int offset, final int length, final MFPCard.CommunicationMode commMode,
                           final byte readAccess, final byte readWriteAccess)
    {
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offset, decodeString(7, '\u4074', 1433));
        ParameterValidator.validateNonNegative(length, decodeString(7, '\u0000', 1440));
        ParameterValidator.validateNotNull(commMode);
        logDebug(decodeString(51, '\u18ec', 1520) + fileNumber + decodeString(9, '\ubb7f', 1481) + offset + decodeString(9, '\u61c3', 1490) + length + decodeString(11, '\u0000', 1571) + commMode + decodeString(13, '\u0000', 1582) + readAccess + decodeString(18, '\u0000', 1595) + readWriteAccess);
        final NTAG424DNAFileSettings fileSettings = getFileSettings(fileNumber);

        if (fileSettings == null)
        {
            throw new UsageException(decodeString(37, '\u1537', 1613));
        }

        ParameterValidator.validateNullOrEmpty(NTAG424DNAFileSettings.toByteArray(fileSettings));
        ParameterValidator.validateDataFileType(fileSettings);
        final int fileSize = ParameterValidator.readDataGetFileSize(fileSettings);
        byte[] response = mNTAG424DNAHelper.readDataWithCommModeAndAccessRightsHelper(fileNumber, length, offset, commMode, readAccess, readWriteAccess, fileSize);
        logDebug(decodeString(21, '\u0000', 1499) + CustomModules.getUtility().dumpBytes(response));
        flowState = (flowStep + 27) % 128;
        return response;
    }

    @Override
    public void writeData(final int fileNumber, final int offset, final byte[] writeData)
    {
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offset, decodeString(7, '\u4074', 1433));
        ParameterValidator.validateNullOrEmpty(writeData);
        logDebug(decodeString(32, '\u0000', 1650) + fileNumber + decodeString(8, '\u2cc9', 1682) + offset + decodeString(6, '\u9527', 1690) + CustomModules.getUtility().dumpBytes(writeData));
        writeData(fileNumber, offset, writeData, getFileSettings(fileNumber));
        flowStep = (flowState + 123) % 128;
    }

    @Override
    public void writeData(final int fileNumber, final int offset, final byte[] writeData, final NTAG424DNAFileSettings fileSettings)
    {
        flowStep = (flowState + 23) % 128;
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        ParameterValidator.validateNullOrEmpty(writeData);
        ParameterValidator.validateNonNegative(offset, decodeString(7, '\u4074', 1433));
        if (fileSettings == null)
        {
            throw new UsageException(decodeString(35, '\u697f', 1696));
        }
        ParameterValidator.validateNullOrEmpty(NTAG424DNAFileSettings.toByteArray(fileSettings));
        ParameterValidator.validateDataFileType(fileSettings);
        logDebug(decodeString(28, '\u7196', 1731) + fileNumber + decodeString(8, '\u2cc9', 1682) + offset + decodeString(6, '\u9527', 1690) + CustomModules.getUtility().dumpBytes(writeData));
        writeData(fileNumber, offset, writeData, fileSettings.getCommunicationMode(), fileSettings.getWriteAccess(),
                fileSettings.getReadWriteAccess());
        flowStep = (flowState + 115) % 128;

    }

    @Override
    public void writeData(final int fileNumber, final int offset, final byte[] writeData, final MFPCard.CommunicationMode commMode,
                          final byte writeAccess, final byte readWriteAccess)
    {
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offset, decodeString(7, '\u4074', 1433));
        ParameterValidator.validateNullOrEmpty(writeData);
        ParameterValidator.validateCommunicationMode(commMode);
        logDebug(decodeString(32, '\u0000', 1650) + fileNumber + decodeString(8, '\u2cc9', 1682) + offset + decodeString(6, '\u9527', 1690) + CustomModules.getUtility().dumpBytes(writeData));
        MIFAREPrimeCommandController.INS.executeCommand(new MFPWriteDataCommand(fileNumber, offset, writeData, commMode,
                writeAccess, readWriteAccess));
        logDebug(decodeString(23, '\ubbe8', 1759));
        flowStep = (flowState + 23) % 128;
    }

    @Override
    public void isoSelectPICC()
    {
        MIFAREPrimeCommandController.INS.executeCommand(new MFPSelectPICCCommand());
        flowStep = (flowState + 45) % 128;
    }

    @Override
    public byte[] isoSelectApplicationByDFName(byte[] fileIdentifier)
    {
        ParameterValidator.validateFileDFName(fileIdentifier);
        logDebug(decodeString(53, '\u0000', 1782) + CustomModules.getUtility().byteToHexString(fileIdentifier));
        byte[] versionInfo = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPSelectApplicationByDFName(fileIdentifier));
        logDebug(decodeString(37, '\u0000', 1835) + CustomModules.getUtility().dumpBytes(versionInfo));
        flowStep = (flowState + 93) % 128;
        return versionInfo;
    }

    @Override
    public byte[] isoSelectApplicationByFileID(final byte[] fileIdentifier)
    {
        ParameterValidator.validateFileIdentifier(fileIdentifier);
        logDebug(decodeString(61, '\u0000', 1872) + CustomModules.getUtility().byteToHexString(fileIdentifier));
        final byte[] versionInfo = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPSelectApplicationOrFileCommand(fileIdentifier));
        logDebug(decodeString(37, '\u30c2', 1933) + CustomModules.getUtility().byteToHexString(versionInfo));
        flowState = (flowStep + 103) % 128;
        int i3 = flowState % 2;
        return versionInfo;
    }

    @Override
    public byte[] isoReadBinary(final int offset, final int numberOfBytesToBeRead)
    {
        logDebug(decodeString(34, '\u0000', 1970) + offset + decodeString(13, '\uf4c0', 2004) + numberOfBytesToBeRead);
        byte[] fileData = isoReadBinary(null, offset, numberOfBytesToBeRead);
        flowStep = (flowState + 107) % 128;
        return fileData;
    }

    @Override
    public byte[] isoReadBinary(final byte[] fileIdentifier, final int offset, final int numberOfBytesToBeRead)
    {
        logDebug(decodeString(34, '\u0000', 2017) + CustomModules.getUtility().byteToHexString(fileIdentifier) + decodeString(8, '\u0000', 2051) + offset + decodeString(14, '\u0d34', 2059) + numberOfBytesToBeRead);
        ParameterValidator.validateNonNegative(offset, decodeString(7, '\u4074', 1433));
        ParameterValidator.validateNonNegative(numberOfBytesToBeRead, decodeString(12, '\u0000', 2073));
        final byte[] response = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadBinaryCommand(fileIdentifier, offset, numberOfBytesToBeRead));
        logDebug(decodeString(24, '\u7228', 2085) + CustomModules.getUtility().byteToHexString(response));
        final int step = flowState + 77;
        flowStep = step % 128;
        if ((step % 2 == 0 ? 9 : 88) != 88)
        {
            throw new NullPointerException();
        }

        return response;
    }

    @Override
    public void isoUpdateBinary(final byte[] fileIdentifier, final int offset, final byte[] dataToBeWritten)
    {
        ParameterValidator.validateUpdateBinaryParamsFor424DNA(offset, dataToBeWritten);
        logDebug(decodeString(36, '\u6f26', 2109) + CustomModules.getUtility().byteToHexString(fileIdentifier) + decodeString(8, '\u0000', 2051) + offset + decodeString(7, '\u4b56', 2145) + CustomModules.getUtility().byteToHexString(dataToBeWritten));
        MIFAREPrimeCommandController.INS.executeCommand(new MFPUpdateBinaryCommand(fileIdentifier, offset, dataToBeWritten));
        final int step = flowStep + 1;
        flowState = step % 128;
        if (step % 2 != 0)
        {
            throw new NullPointerException();
        }
    }

    @Override
    public byte[] readSignature()
    {
        logDebug(decodeString(32, '\ue252', 2152));
        final boolean isAuthenticated = MFPSecureMessagingManager.getIns().isAuthenticated();
        final String versionUidHex = CustomModules.getUtility().byteToHexString(getVersion()).substring(28, 42);
        logDebug(decodeString(6, '\u7a9d', 2184) + versionUidHex + decodeString(11, '\u0000', 2190) + isAuthenticated);

        if (versionUidHex.equals(decodeString(14, '\u156b', 2201)))
        {
            final int step = flowStep + 1;
            flowState = step % 128;
            if (step % 2 != 0)
            {
                throw new NullPointerException();
            }
            if (!isAuthenticated)
            {
                throw new UsageException(decodeString(91, '\udee2', 2215));
            }
        }
        final byte[] signature = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadSignatureCommand());
        logDebug(decodeString(26, '\u0000', 2306) + CustomModules.getUtility().dumpBytes(signature));
        logDebug(decodeString(19, '\ub869', 2332) + signature.length);
        flowStep = (flowState + 121) % 128;
        return signature;
    }

    @Override
    public byte[] getFileCounters(final int fileNumber)
    {
        flowState = (flowStep + 55) % 128;
        int i1 = flowState % 2;

        logDebug(decodeString(29, '\u0000', 2351));
        ParameterValidator.validateNTAG424DNAFileNumber(fileNumber);
        NTAG424DNAFileSettings fileSettings = getFileSettings(fileNumber);

        if ((fileSettings == null ? 1 : 0) != 0 || !fileSettings.isSDMEnabled())
        {
            throw new UsageException(decodeString(39, '\u87a9', 2380));
        }
        byte[] fileCounters = (byte[]) (MIFAREPrimeCommandController.INS.executeCommand(new NTAG424GetFileCounters(fileNumber, fileSettings)));
        logDebug(decodeString(24, '\u0000', 2419) + CustomModules.getUtility().dumpBytes(fileCounters));
        final int step = flowState + 67;
        flowStep = step % 128;
        if ((step % 2 != 0 ? 1 : 0) == 0)
        {
            throw new NullPointerException();
        }

        return fileCounters;
    }

    @Override
    public boolean verifySecureDynamicMessagingMacWithAESMode(final byte[] sdmMetaReadKey, final byte[] sdmMacKey,
                                                              final byte[] SDMUID, final byte[] SDMReadCtr,
                                                              final byte[] MACString)
    {
        logDebug(decodeString(26, '\uc706', 2443));
        logDebug(decodeString(14, '\u0000', 2469) + "***");
        logDebug(decodeString(6, '\u3f7d', 2483) + "***");
        logDebug(decodeString(10, '\u010c', 2489) + CustomModules.getUtility().byteToHexString(SDMUID));
        logDebug(decodeString(20, '\u9f1a', 2499) + CustomModules.getUtility().byteToHexString(MACString));
        ParameterValidator.validateNullOrEmpty(sdmMetaReadKey);
        ParameterValidator.validateNotNull(SDMReadCtr);
        ParameterValidator.validateNullOrEmpty(MACString);
        final boolean result = SUNMessageUtility.verifySecureDynamicMessagingMacAESMode(customModules, sdmMetaReadKey, sdmMacKey, SDMUID, SDMReadCtr, MACString);
        logDebug(decodeString(34, '\u0000', 2519) + result);
        flowState = (flowStep + 113) % 128;
        int i1 = flowState % 2;
        return result;
    }

    @Override
    public boolean verifySecureDynamicMessagingMacWithLRPMode(final byte[] sdmMetaReadKey, final byte[] sdmMacKey,
                                                              final byte[] SDMUID, final byte[] SDMReadCtr,
                                                              final byte[] MACString)
    {
        logDebug(decodeString(26, '\ud1e6', 2553));
        logDebug(decodeString(14, '\u0000', 2469) + "***");
        logDebug(decodeString(6, '\u3f7d', 2483) + "***");
        logDebug(decodeString(10, '\u010c', 2489) + CustomModules.getUtility().byteToHexString(SDMUID));
        logDebug(decodeString(20, '\u9f1a', 2499) + CustomModules.getUtility().byteToHexString(MACString));
        ParameterValidator.validateNullOrEmpty(sdmMetaReadKey);
        ParameterValidator.validateNullOrEmpty(SDMReadCtr);
        ParameterValidator.validateNullOrEmpty(MACString);
        final boolean result = SUNMessageUtility.verifySecureDynamicMessagingMacLRPMode(customModules, sdmMetaReadKey, sdmMacKey, SDMUID, SDMReadCtr, MACString);
        logDebug(decodeString(34, '\u0000', 2519) + result);
        flowState = (flowStep + 47) % 128;
        int i1 = flowState % 2;
        return result;
    }

    @Override
    public byte[] getCardUID()
    {
        logDebug(decodeString(24, '\u0000', 2579));
        final byte[] cardUID = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetCardUIDCommand());
        logDebug(decodeString(19, '\u0000', 2603) + CustomModules.getUtility().dumpBytes(cardUID));
        flowState = (flowStep + 37) % 128;
        if ((flowState % 2 != 0 ? 1 : 0) != 0)
        {
            throw new NullPointerException();
        }
        return cardUID;
    }

    @Override
    public String getDeliveryType()
    {
        flowStep = (flowState + 55) % 128;
        final String deliveryType = decodeString(10, '\u0000', 2622);
        flowState = (flowStep + 65) % 128;
        return deliveryType;
    }

    @Override
    public CardType getType()
    {
        flowState = (flowStep + 45) % 128;
        if ((flowState % 2 != 0 ? 27 : 98) != 98)
        {
            throw new NullPointerException();
        } else
        {
            return CardType.NTAG424DNA;
        }
    }

    @Override
    public int getTotalMemory()
    {
        final int state = flowState;
        flowStep = (state + 57) % 128;
        final int totalMemory = (state + 57) % 2 == 0 ? 7685 : 416;
        flowStep = (state + 27) % 128;
        return totalMemory;
    }


    @Override
    public byte[] getUID()
    {
        logDebug(decodeString(19, '\ua29c', 2632));
        byte[] currentUID = new MFPGetUID(customModules).getUID();
        logDebug(decodeString(15, '\uc936', 2651) + CustomModules.getUtility().dumpBytes(currentUID));
        flowStep = (flowState + 113) % 128;
        return currentUID;
    }


    @Override
    public byte[] getManufacturerUID()
    {
        final int step = flowStep + 1;
        flowState = step % 128;
        final byte[] cardUID = getCardUID();
        if (step % 2 != 0)
        {
            throw new ArithmeticException("/ by zero");
        }
        return cardUID;
    }


    @Override
    public boolean isNXP()
    {
        flowStep = (flowState + 27) % 128;
        if ((getVersion()[0] == NXP_VENDOR_ID ? 45 : 74) != 74)
        {
            flowState = (flowStep + 113) % 128;
            return true;
        }

        return false;
    }

    private void logDebug(final String message)
    {
        flowStep = (flowState + 13) % 128;
        mLogger.log(ILogger.LogLevel.DEBUG, decodeString(14, '\u0000', 2666), message);
        flowState = (flowStep + 105) % 128;
    }

    private void logInfo(final String message)
    {
        flowStep = (flowState + 57) % 128;
        mLogger.log(ILogger.LogLevel.INFO, decodeString(14, '\u0000', 2666), message);
        final int step = flowStep + 35;
        flowState = step % 128;
        if (step % 2 != 0)
        {
            throw new NullPointerException();
        }
    }

    private void logError(final String message)
    {
        flowStep = (flowState + 117) % 128;
        mLogger.log(ILogger.LogLevel.ERROR, decodeString(14, '\u0000', 2666), message);
        final int step = flowStep + 37;
        flowState = step % 128;
        if ((step % 2 != 0 ? 94 : 80) != 80)
        {
            throw new NullPointerException();
        }
    }

    private void logWarning(final String message)
    {
        final int step = flowStep + 19;
        flowState = step % 128;
        mLogger.log(ILogger.LogLevel.WARNING,
                step % 2 != 0 ? decodeString(22, '\0', 28963)
                        : decodeString(14, '\0', 2666), message);
        final int next = flowStep + 55;
        flowState = next % 128;
        if (next % 2 != 0)
        {
            throw new ArithmeticException("/ by zero");
        }

    }

    @Override
    public boolean doOriginalityCheck()
    {
        logDebug(decodeString(31, '\0', 2680));

        byte[] originalityUID = getCardUID();
        if (originalityUID != null)
        {
            final int step = flowState + 1;
            flowStep = step % 128;
            if (step % 2 == 0)
            {
                throw new NullPointerException();
            }
        }
        if (originalityUID == null || originalityUID.length == 0)
        {
            originalityUID = Arrays.copyOfRange(getVersion(), 14, 21);
        }
        final boolean result = customModules.getCrypto().getECDSASecp224CryptoGram()
                .verifySignature(decodeString(114, '\0', 2711), readSignature(), originalityUID);
        logDebug(decodeString(28, '\u6925', 2825) + result);
        flowState = (flowStep + 125) % 128;
        return result;
    }

    @Override
    public void writeNDEF(final INdefMessage ndefMessage)
    {
        flowStep = (flowState + 121) % 128;
        logDebug(decodeString(16, '\u29e7', 2853));
        isoSelectApplicationByDFName(appDFName);
        isoSelectApplicationByFileID(ndefFileId);
        ParameterValidator.validateNotNull(ndefMessage);
        final byte[] ndefData = ndefMessage.toByteArray();
        final byte[] ndefLength = new byte[]{(byte) (ndefData.length >> 8), (byte) ndefData.length};
        isoUpdateBinary(null, 0, CustomModules.getUtility().append(new byte[][]{ndefLength, ndefData}));
        logDebug(decodeString(21, '\u9463', 2869));
        final int step = flowState + 31;
        flowStep = step % 128;
        if (step % 2 == 0)
        {
            throw new ArithmeticException("/ by zero");
        }

    }

    @Override
    public INdefMessage readNDEF()
    {
        logDebug(decodeString(15, '\uc4d8', 2890));
        isoSelectApplicationByDFName(appDFName);
        isoSelectApplicationByFileID(ndefFileId);
        final byte[] ndefLengthInfo = isoReadBinary(0, 2);
        if (ndefLengthInfo != null)
        {
            final int step = flowStep + 107;
            flowState = step % 128;
            if (step % 2 != 0)
            {
                throw new NullPointerException();
            }
            if (ndefLengthInfo.length != 0)
            {
                final byte[] reverseNDEFLen = CustomModules.getUtility().reverseBytes(ndefLengthInfo);
                final int ndefLen = CustomModules.getUtility().bytesToInt(reverseNDEFLen);
                byte[] ndefData = isoReadBinary(2, ndefLen);
                logDebug(decodeString(17, '\u0000', 2905) + CustomModules.getUtility().byteToHexString(ndefData));
                return new NdefMessageWrapper(ndefData);
            }
        }

        logDebug(decodeString(22, '\u0000', 2922));
        flowStep = (flowState + 5) % 128;
        return null;
    }

}
