package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * A helper Utility class to prepare input data to be sent during SetConfiguration command.
 */
@SuppressWarnings("PMD.AvoidUsingShortType")
public final class MFPSetConfigDataHelper {

    /**
     * SetConfiguration option values
     */
    private final static byte OPTION_0	= (byte) 0x00;
    final static byte OPTION_2	= (byte) 0x02;
    final static byte OPTION_3	= (byte) 0x03;
    final static byte OPTION_1	= (byte) 0x01;
    final static byte OPTION_6	= (byte) 0x06;
    private final static byte OPTION_11	= (byte) 0x0B;
    private final static byte OPTION_4	= (byte) 0x04;
    private final static byte OPTION_5	= (byte) 0x05;
    private final static byte OPTION_7	= (byte) 0x07;
    private final static byte OPTION_9	= (byte) 0x09;
    private final static byte OPTION_8	= (byte) 0x08;
    private final static byte OPTION_10	= (byte) 0x0A;

    // Source table and key for the encoded strings of this class
    private static char[] encodedChars = {};
    private static long decodeKey = -833506519015999702L;

    /**
     * This helper method creates a configuration data buffer which is used as a input for SetConfiguration command.
     * <p>
     * Renames the first and, if given, the second file, optionally assigning new 2 byte file IDs.
     * @see MFPCard#setConfiguration(byte[])
     * @see FileRenamingConfigurationStructure
     *
     * @param configStructure FileRenamingConfigurationStructure object containing file numbers and respective 2B File ID if required.
     * @return byte[] buffer
     */
    public static byte[] generateSetConfigDataForRenameFile(FileRenamingConfigurationStructure configStructure) {

        //Check for non-null of mandatory params
        ParameterValidator.validateFileRenamingConfiguration(configStructure);

        boolean isSecondFileExist = false;
        boolean isFileIDSet = false;
        if (configStructure.getSecondFileNewNumber() != -1) {
            isSecondFileExist = true;
        }
        if (configStructure.getFirstFileNewID() != null ||
                configStructure.getSecondFileNewID() != null) {
            isFileIDSet = true;
        }

        int byteArraySize = 2; // 2 because old file number + new file number
        byte options = 0;

        if (isFileIDSet) {
            byteArraySize += 2; //add 2 to accommodate 2 byte fileId
            options += 0x01;
        }
        if (isSecondFileExist) {
            options += 0x02;
            byteArraySize += 2;
            if (isFileIDSet) {
                byteArraySize += 2; //add 2 to accommodate 2 byte fileId
            }
        }
        System.out.println(decodeString(13, '\u3708', 0).intern() + byteArraySize);
        byte[] configData = new byte[byteArraySize + 2]; //+2 accommodates 1B cmd header and 1B option
        configData[0] = (byte) 0x08; // cmd header for file renaming config
        int count = 0;
        configData[++count] = options;
        configData[++count] = configStructure.getFirstFileOldNumber();
        configData[++count] = configStructure.getFirstFileNewNumber();
        if (isFileIDSet) {
            byte[] fileID = CustomModules.getUtility().reverseBytes(configStructure.getFirstFileNewID());
            System.arraycopy(fileID, 0, configData, ++count, 2);
            count += 1; // points to the last byte of the fileId
        }
        if (isSecondFileExist) {
            configData[++count] = configStructure.getSecondFileOldNumber();
            configData[++count] = configStructure.getSecondFileNewNumber();
            if (isFileIDSet) {
                byte[] fileID = CustomModules.getUtility().reverseBytes(configStructure.getSecondFileNewID());
                System.arraycopy(fileID, 0, configData, ++count, 2);
            }
        }
        return configData;
    }


    /**
     * This helper method creates a configuration data buffer which is used as a input for SetConfiguration command.
     * <p>
     * Sets the lower limit, upper limit, value and access options of a value file.
     * @see MFPCard#setConfiguration(byte[])
     * @see ValueFileConfigurationStructure
     *
     * @param configStructure ValueFileConfigurationStructure object containing file numbers, upper & lower limits and limited credit enable/disable.
     * @return byte[] buffer
     */
    public static byte[] generateSetConfigDataForValueFile(ValueFileConfigurationStructure configStructure) {
        //Check for non-null of mandatory params
        ParameterValidator.validateSetValueConfigParams(configStructure);

        byte fileNumber = (byte) configStructure.getFileNumber();
        byte[] lowerLimit = CustomModules.getUtility().intToBytes(configStructure.getLowerLimit(), 4);
        byte[] upperLimit = CustomModules.getUtility().intToBytes(configStructure.getUpperLimit(), 4);
        byte[] value = CustomModules.getUtility().intToBytes(configStructure.getValue(), 4);
        boolean freeAccessToGetValue = configStructure.isSetFreeAccessToGetValueCommand();
        boolean enableLimitedCredit = configStructure.isEnableLimitedCreditCommand();
        byte option = 0;

        if (!freeAccessToGetValue) {
            if (!enableLimitedCredit) {
                option = OPTION_0;
            } else {
                option = OPTION_1;
            }
        } else if (!enableLimitedCredit) {
            option = OPTION_2;
        } else {
            option = OPTION_3;
        }

        byte[] configData = new byte[15];

        configData[0] = (byte) 0x09; // cmd header for value file config
        configData[1] = fileNumber;
        System.arraycopy(lowerLimit, 0, configData, 2, 4);
        System.arraycopy(upperLimit, 0, configData, 6, 4);
        System.arraycopy(value, 0, configData, 10, 4);
        configData[14] = option;
        return configData;
    }

    /**
     * This helper method creates a configuration data buffer which is used as a input for SetConfiguration command.
     * <p>
     * @see MFPCard#setConfiguration(byte[])
     *
     * @param enable : true - enable, false - disable random ID
     * @param randomIdType : {@link MFPCard.RandomIDType#ISOCompliantRandomID} or {@link MFPCard.RandomIDType#LegacyRandomID}
     *                        This parameter is considered only when enable parameter is true.
     * @return byte[] buffer
     * @throws UsageException when enable is true and randomIdType is null.
     */
    public static byte[] generatePICCConfiguration(boolean enable, MFPCard.RandomIDType randomIdType) {
        if (enable == true && randomIdType == null) {
            throw new UsageException(decodeString(34, '\0', 13).intern());
        }
        byte enableByte = 0;
        if (enable == true) {
            switch (randomIdType) {
                case LegacyRandomID:
                    enableByte = 0x22;
                    break;
                case ISOCompliantRandomID:
                    enableByte = 0x02;
                    break;
                default:
                    enableByte = 0x00;
                    break;
            }
        }
        final byte[] configData = new byte[] {0x00, enableByte};
        return configData;
    }

    /**
     * This helper method creates a configuration data buffer which is used as a input for SetConfiguration command.
     * <p>
     * @see MFPCard#setConfiguration(byte[])
     *
     * @param enable : true - enable, false - disable Secure Messaging
     * @return byte[] buffer
     */
    public static byte[] generateSecureMessagingConfig(boolean enable) {
        byte[] data;
        if (enable) {
            data = new byte[]{(byte) 0x00, (byte) 0x04};
        } else {
            data = new byte[]{(byte) 0x00, (byte) 0x00};
        }
        return CustomModules.getUtility().append((byte) 0x04, data);
    }

    /**
     * This helper method creates a configuration data buffer which is used as a input for SetConfiguration command.
     * <p>
     * Use this command to configure how many times an invalid authentication is allowed and what to do in case of allowed number of trials is reached.
     * 
     * @param invalidateCardOnMaxAuthCount : true sets option 0x01, false sets option 0x00.
     * @param maxKeyChangeRetryCount :Number of failure authentication accepted
     * @param maxRetryCountTimer  :  Time period between reset trials count to 0
     * @return byte[] buffer
     */
    public static byte[] generateFailedAuthenticationCounterConfig(boolean invalidateCardOnMaxAuthCount, int maxKeyChangeRetryCount, int maxRetryCountTimer ) {

        ParameterValidator.validateSetFailedAuthenticationParams(invalidateCardOnMaxAuthCount, maxKeyChangeRetryCount, maxRetryCountTimer);
        byte[] maxKeyChangeRetryCountArray = CustomModules.getUtility().intToBytes(maxKeyChangeRetryCount, 2);
        byte[] maxRetryCountTimerArray = CustomModules.getUtility().intToBytes(maxRetryCountTimer, 2);

        byte option = 0;
        if (invalidateCardOnMaxAuthCount) {
            option = 1;
        }

        byte[] configData = new byte[6];

        configData[0] = (byte)0x0A; // cmd header for failed authentication
        configData[1] = option;
        System.arraycopy(maxKeyChangeRetryCountArray, 0, configData, 2, 2);
        System.arraycopy(maxRetryCountTimerArray, 0, configData, 4, 2);
        return configData;
    }

    /**
     * This helper method creates a configuration data buffer which is used as a input for SetConfiguration command.
     * <p>
     * Use this command to access different Hardware options of the MIFARE Prime Card.
     *
     * @see MFPCard#setConfiguration(byte[])
     * @see MFPCard.HardwareOption
     *
     * @param hardwareOption  : {@link MFPCard.HardwareOption}
     * @return byte[] buffer
     */
    public static byte[] generateHardwareConfigData(MFPCard.HardwareOption hardwareOption) {

        int value = 0;
        switch (hardwareOption) {
            case StrongBackModulation:
                value = 1;
                break;
            default:
                break;
        }
        byte[] configData = new byte[]{ OPTION_11, (byte)value};
        return configData;
    }

    /**
     * This helper method creates a capability data buffer which is used as a input for SetConfiguration command.
     * <p>
     * @param setLongCardID : true - set long cardID
     * @param atqaATSData : The first 2 bytes of this buffer are placed at the end of the capability data.
     * @return byte[] buffer
     */
    public static byte[] generateCapabilityDataConfig(boolean setLongCardID, byte[] atqaATSData) {
        byte[] configData = new byte[11];
        configData[0] = 5;

        if (setLongCardID) {
            configData[5] = (byte)0x02;
        }
        configData[9] = atqaATSData[0];
        configData[10] = atqaATSData[1];

        return configData;
    }

    /**
     * This helper method creates a tag tamper configuration data buffer which is used as a input for SetConfiguration command.
     * <p>
     * @param isDefaultState : true sets the flag byte to 0x01.
     * @param tamperStatusState : Tag tamper status state byte.
     * @return byte[] buffer
     */
    public static byte[] generateTagTamperConfigData(boolean isDefaultState, byte tamperStatusState) {

        byte[] configData = new byte[3];
        configData[0] = 0x7;
        if (isDefaultState) {
            configData[1] = (byte)0x1;
        }
        configData[2] = tamperStatusState;
        return configData;
    }

    private static String decodeString(int length, char key, int offset) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
        }
        return new String(chars);
    }
}
