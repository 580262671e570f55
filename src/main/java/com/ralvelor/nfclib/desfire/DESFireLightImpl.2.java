package com.ralvelor.nfclib.desfire;
import com.ralvelor.nfclib.CustomModules;

/**
 * Each operation logs, validates its arguments, sends one command through
 * MIFAREPrimeCommandController.INS and logs the result. Overloads that take only a file number
 * first read the file settings from the card, which costs an extra command exchange.
 */
class DESFireLightImpl implements IDESFireLight {

	/**
	 * These fields are static, so every instance shares them. Each method adds a fixed step to one
	 * field and stores the sum mod 128 in the other. Both start at 0 and stay in 0..127 while they
	 * are only set here.
	 */
	private static int flowState;
	private static int flowKey;
	/**
	 * Decodes the raw settings bytes and carries out the data reads for readData.
	 */
	private final DESFireLightHelper mDESFireLightHelper;

    @Override
    public byte getKeyVersion(int keyNumber) {
        // Log
        logDebug(decryptString(40, '\u0b6d', 1616).intern() + keyNumber);

        // The cast keeps only the low 8 bits, so 257 arrives as 1 and 200 as -56. Validation sees
        // the narrowed value, not the caller's int.
        byte byteKeyNumber = (byte) keyNumber;

        // Parameter validation
        ParameterValidator.validateGetKeyVersionKeyNumber(byteKeyNumber);

        // Command execution
        byte keyVersion = (Byte) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetKeyVersionCommand(byteKeyNumber));

        // Log
        logDebug(decryptString(25, '\u88d2', 1656).intern() + keyVersion);

        // Control-flow state update
        int state = flowKey + 15;
        // For example, flowKey 120 gives 120 + 15 = 135, which is stored as 7.
        flowState = state % 128;
        int parity = state % 2;
        return (keyVersion);
    }

    /**
     * The current settings are read first because the change command is built from both the new
     * and the old settings. If that read fails, no change is sent.
     */
    @Override
    public void changeFileSettings(int fileNumber, MFPDESFireFile.FileSettings fileSettings) {
        // Log
        logDebug(decryptString(47, '\0', 1681).intern() + fileNumber + decryptString(14, '\ufa49', 1728).intern() + fileSettings);

        // Validation
        ParameterValidator.validateFileNumber(fileNumber);

        // Get old file settings
        MFPDESFireFile.FileSettings oldFileSettings = getFileSettings(fileNumber);

        // Command execution
        MIFAREPrimeCommandController.INS.executeCommand(new MFPChangeFileSettings(fileNumber, fileSettings, oldFileSettings));

        // Log
        logDebug(decryptString(32, '\uee99', 1742).intern());

        // Control-flow state update; odd state traps
        int state = flowKey + 9;
        // flowState is stored before the check, so it advances even when the method then throws.
        flowState = state % 128;
        // The sum is odd whenever flowKey is even. The division then throws ArithmeticException
        // after the settings change has already gone to the card.
        if (state % 2 != 0) {
            int trap = 48 / 0;
        }
    }

    /**
     * Most other methods call this. It rewrites flowKey from flowState, so a caller that reads
     * flowKey afterwards sees the value set here.
     */
    @Override
    public MFPDESFireFile.FileSettings getFileSettings(int fileNumber) {
        // Log
        logDebug(decryptString(44, '\0', 1774).intern() + fileNumber);

        // Validation
        ParameterValidator.validateFileNumber(fileNumber);

        // Command execution
        byte[] bytes = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetFileSettings(fileNumber));

        // Log
        logDebug(decryptString(19, '\ua00b', 1818).intern() + CustomModules.getUtility().byteToHexString(bytes));

        // decode the bytes and get file settings
        logDebug(decryptString(29, '\u191c', 1837).intern());

        // Prepare File setting and return to calling method
        MFPDESFireFile.FileSettings fileSettings = mDESFireLightHelper.getFileSettings(bytes);

        // Control-flow state update
        int state = flowState + 19;
        // For example, flowState 110 gives 110 + 19 = 129, which is stored as 1.
        flowKey = state % 128;
        int parity = state % 2;
        return fileSettings;
    }

    @Override
    public byte[] getFileIDs() {
        // Log
        logDebug(decryptString(20, '\0', 1866).intern());

        // Command execution
        final byte[] fileIDs = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetFileIDCommand());

        // Log
        logDebug(decryptString(21, '\u3d03', 1886).intern() + CustomModules.getUtility().dumpBytes(fileIDs));

        // Control-flow state update
        int state = flowKey + 107;
        // For example, flowKey 30 gives 137, which is stored as 9.
        flowState = state % 128;
        int parity = state % 2;
        return (fileIDs);
    }

    @Override
    public byte[] getISOFileIDs() {
        // Log
        logDebug(decryptString(20, '\0', 1907).intern());

        // Command execution
        final byte[] fileIDs = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetISOFileIDCommand());

        // Log
        logDebug(decryptString(24, '\u27c0', 1927).intern() + CustomModules.getUtility().dumpBytes(fileIDs));

        // Control-flow state update
        int state = flowState + 87;
        flowKey = state % 128;
        int parity = state % 2;
        return (fileIDs);
    }

    @Override
    public void createTransactionMACFile(int fileNumber, MFPDESFireFile.TransactionMACFileSettings fileSettings, byte[] transactionMACKey) {
        // Log
        logDebug(decryptString(51, '\u5f03', 1951).intern() + fileNumber + decryptString(1, '\0', 550).intern());

        // Validation
        ParameterValidator.validateCreateTMACParams(fileNumber, fileSettings, transactionMACKey);

        // Log
        logDebug(decryptString(43, '\uddfc', 2002).intern() + fileNumber + decryptString(17, '\ud823', 2045).intern() + fileSettings.toString() + decryptString(12, '\0', 2062).intern() + CustomModules.getUtility().dumpBytes(transactionMACKey) + decryptString(4, '\ufffa', 2074).intern());

        // Command execution
        MIFAREPrimeCommandController.INS.executeCommand(new MFPCreateTransactionMacFileCommand(fileNumber, fileSettings, transactionMACKey));

        // Log
        logDebug(decryptString(57, '\ud3ad', 2078).intern() + fileNumber + decryptString(1, '\0', 550).intern());

        // Control-flow state update; even state traps
        int state = flowKey + 33;
        // The TMAC file is already created when this runs. If flowKey is odd, the sum is even and
        // the division throws ArithmeticException.
        flowState = state % 128;
        if (state % 2 == 0) {
            int trap = 29 / 0;
        }
    }

    @Override
    public byte[] deleteTransactionMACFile(int fileNumber) {
        // Log
        logDebug(decryptString(43, '\udb84', 2135).intern() + fileNumber + decryptString(4, '\ufffa', 2074).intern());

        // Validation
        ParameterValidator.validateFileNumber(fileNumber);

        // Command execution
        byte[] responseBytes = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPDeleteTransactionMacFileCommand(fileNumber));

        // Log
        logDebug(decryptString(56, '\0', 2178).intern() + fileNumber + decryptString(12, '\0', 2234).intern() + CustomModules.getUtility().dumpBytes(responseBytes) + decryptString(1, '\0', 550).intern());

        // Control-flow state update
        int state = flowKey + 47;
        flowState = state % 128;
        int parity = state % 2;
        return responseBytes;
    }

    /**
     * The settings are read from the card, and offset and length are checked against them before
     * the helper reads.
     */
    @Override
    public byte[] readData(int fileNumber, int offset, int length) {
        // Log
        logDebug(decryptString(34, '\ue651', 2246).intern() + fileNumber + decryptString(9, '\0', 2280).intern() + offset + decryptString(9, '\ua3ed', 2289).intern() + length);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);

        // Get File Settings
        MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Validations
        ParameterValidator.validateReadDataParamsWithFileSettings((byte) fileNumber, offset, length, fileSettings);

        // Call Command
        final byte[] readBytes = mDESFireLightHelper.readDataHelper(fileNumber, length, offset, fileSettings);

        // Log
        logDebug(decryptString(21, '\0', 2298).intern() + CustomModules.getUtility().dumpBytes(readBytes));

        // Control-flow state update; odd state traps
        int state = flowKey + 33;
        // This runs after getFileSettings has changed flowKey. When the sum is odd,
        // NullPointerException is thrown and the bytes already read are not returned.
        flowState = state % 128;
        if (state % 2 != 0) {
            int trap = ((Object[]) null).length;
        }

        // return
        return readBytes;
    }

    /**
     * This overload uses the caller's settings as given and skips the settings read. The file
     * number is checked only after narrowing to a byte, so 257 is validated as 1.
     */
    @Override
    public byte[] readData(int fileNumber, int offset, int length,
                           MFPDESFireFile.FileSettings fileSettings) {
        // Log
        logDebug(decryptString(51, '\0', 2319).intern() + fileNumber + decryptString(9, '\0', 2280).intern() + offset + decryptString(9, '\ua3ed', 2289).intern() + length);

        // Validations
        ParameterValidator.validateReadDataParamsWithFileSettings((byte) fileNumber, offset, length, fileSettings);

        // Call Command
        final byte[] readBytes = mDESFireLightHelper.readDataHelper(fileNumber, length, offset, fileSettings);

        // Log
        logDebug(decryptString(21, '\0', 2298).intern() + CustomModules.getUtility().dumpBytes(readBytes));

        // Control-flow state update; odd state traps
        int state = flowKey + 117;
        flowState = state % 128;
        if (state % 2 != 0) {
            int trap = ((Object[]) null).length;
        }

        // return
        return readBytes;
    }

    /**
     * The settings are still read from the card for the size check. The card's communication mode
     * and access bytes are replaced by the ones passed in.
     */
    @Override
    public byte[] readData(int fileNumber, int offset, int length,
                           MFPCard.CommunicationMode commMode, byte readAccess, byte readWriteAccess) {
        // Log
        logDebug(decryptString(51, '\0', 2370).intern() + fileNumber + decryptString(9, '\0', 2280).intern() + offset + decryptString(9, '\ua3ed', 2289).intern() + length + decryptString(11, '\0', 2421).intern() + commMode + decryptString(13, '\u40c3', 2432).intern() + readAccess + decryptString(18, '\u3899', 2445).intern() + readWriteAccess);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);

        // Get File Settings
        MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Validations
        ParameterValidator.validateReadDataParamsWithFileSettings((byte) fileNumber, offset, length, fileSettings);

        // The file size comes from the fetched settings and is passed to the helper alongside the
        // caller's access values.
        int fileSize = ParameterValidator.readDataGetFileSize(fileSettings);
        // Call Command
        final byte[] readBytes = mDESFireLightHelper.readDataWithCommModeAndAccessRightsHelper(fileNumber, length, offset, commMode, readAccess, readWriteAccess, fileSize);

        // Log
        logDebug(decryptString(21, '\0', 2298).intern() + CustomModules.getUtility().dumpBytes(readBytes));

        // Control-flow state update
        int state = flowKey + 29;
        flowState = state % 128;
        int parity = state % 2;

        // return
        return readBytes;

    }

    /**
     * Validation happens here and again in the overload called below. The settings read here
     * supply the mode and access bytes for the actual write.
     */
    @Override
    public void writeData(int fileNumber, int offset, byte[] buffer) {
        // Log
        logDebug(decryptString(28, '\0', 2463).intern() + fileNumber + decryptString(8, '\0', 2491).intern() + offset + decryptString(6, '\0', 2499).intern() + CustomModules.getUtility().dumpBytes(buffer));

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        // An offset of 0 is accepted.
        ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());
        ParameterValidator.validateNullOrEmpty(buffer);

        // Get file settings
        MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Write command execution
        writeData(fileNumber, offset, buffer, fileSettings);

        // Control-flow state update
        int state = flowState + 121;
        flowKey = state % 128;
        int parity = state % 2;
    }

    @Override
    public void writeData(int fileNumber, int offset, byte[] buffer, MFPDESFireFile.FileSettings fileSettings) {
        // Log
        logDebug(decryptString(28, '\0', 2463).intern() + fileNumber + decryptString(8, '\0', 2491).intern() + offset + decryptString(6, '\0', 2499).intern() + CustomModules.getUtility().dumpBytes(buffer) + decryptString(16, '\0', 2511).intern() + fileSettings);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());
        ParameterValidator.validateNullOrEmpty(buffer);
        ParameterValidator.validateNotNull(fileSettings);
        // This check runs before the settings getters are used. Both validations run before any
        // command is sent.
        ParameterValidator.validateDataFileType(fileSettings);

        // Write command execution
        writeData(fileNumber, offset, buffer, fileSettings.getCommunicationMode(), fileSettings.getWriteAccess(), fileSettings.getReadWriteAccess());

        // Control-flow state update
        int state = flowState + 69;
        flowKey = state % 128;
        int parity = state % 2;
    }

    /**
     * This overload sends one write with the mode and access bytes exactly as given, with no
     * settings read from the card.
     */
    @Override
    public void writeData(int fileNumber, int offset, byte[] buffer,
                          MFPCard.CommunicationMode commMode, byte writeAccess,
                          byte readWriteAccess) {
        // Log
        logDebug(decryptString(32, '\uc5e4', 2527).intern() + fileNumber + decryptString(8, '\0', 2491).intern() + offset + decryptString(6, '\0', 2499).intern() + CustomModules.getUtility().byteToHexString(buffer));

        // Parameter validation
        ParameterValidator.validateFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offset, decryptString(6, '\u8b9f', 2505).intern());
        ParameterValidator.validateNullOrEmpty(buffer);
        // The mode is checked, but the two access bytes are passed to the command unchecked.
        ParameterValidator.validateCommunicationMode(commMode);

        // Command execution
        MIFAREPrimeCommandController.INS.executeCommand(new MFPWriteDataCommand(fileNumber, offset, buffer, commMode, writeAccess, readWriteAccess));

        // Log
        logDebug(decryptString(23, '\ub74d', 2559).intern());

        // Control-flow state update
        int state = flowState + 47;
        flowKey = state % 128;
        int parity = state % 2;
    }


    /**
     * The cast below relies on validateValueFile. If it accepts settings that are not
     * ValueFileSettings, the cast throws ClassCastException.
     */
    @Override
    public int getValue(int fileNumber) {
        // Log
        logDebug(decryptString(40, '\0', 2582).intern() + fileNumber);

        // Validation
        ParameterValidator.validateFileNumber(fileNumber);

        // Get file settings
        final MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Validate value file
        ParameterValidator.validateValueFile(fileNumber, fileSettings);

        // Get Value Command
        final int response = (Integer) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetValueCommand((byte) fileNumber, (MFPDESFireFile.ValueFileSettings) fileSettings));

        // Log
        logDebug(decryptString(21, '\ue0d7', 2622).intern() + response);

        // Control-flow state update; even state traps
        int state = flowState + 111;
        flowKey = state % 128;
        // When the sum is even, NullPointerException is thrown and the value already read from the
        // card is lost.
        if (state % 2 == 0) {
            int trap = ((Object[]) null).length;
        }
        return (response);
    }

    @Override
    public void credit(int fileNumber, int amount) {
        // Log
        logDebug(decryptString(37, '\uafd8', 2643).intern() + fileNumber + decryptString(7, '\0', 2680).intern() + amount);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        // A negative amount is rejected before any card exchange, including the settings read.
        ParameterValidator.validateNonNegative(amount, decryptString(43, '\0', 2687).intern());

        // Fetch File Settings
        final MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Validations on File Settings
        ParameterValidator.validateValueFile(fileNumber, fileSettings);

        // Command Execution
        MIFAREPrimeCommandController.INS.executeCommand(new DESFireLightCreditOperationCommand((byte) fileNumber, amount, fileSettings));

        // Log
        logDebug(decryptString(24, '\u53d8', 2730).intern());

        // Control-flow state update; even state traps
        int state = flowState + 85;
        flowKey = state % 128;
        // If flowState is odd, the sum is even and the division throws after the credit has been
        // sent.
        if (state % 2 == 0) {
            int trap = 33 / 0;
        }
    }

    @Override
    public void debit(int fileNumber, int amount) {
        // Log
        logDebug(decryptString(36, '\u40c7', 2754).intern() + fileNumber + decryptString(7, '\0', 2680).intern() + amount);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(amount, decryptString(43, '\0', 2687).intern());

        // Fetch File Settings
        final MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Validations on File Settings
        ParameterValidator.validateValueFile(fileNumber, fileSettings);

        // Command Execution
        MIFAREPrimeCommandController.INS.executeCommand(new DESFireLightDebitOperationCommand((byte) fileNumber, amount, fileSettings));

        // Log
        logDebug(decryptString(23, '\ud59b', 2790).intern());

        // Control-flow state update
        int state = flowState + 3;
        flowKey = state % 128;
        int parity = state % 2;
    }

    /**
     * The file must be a value file with limited credit enabled in the settings read from the
     * card. Both checks run before the command is sent.
     */
    @Override
    public void limitedCredit(int fileNumber, int amount) {
        // Log
        logDebug(decryptString(45, '\0', 2813).intern() + fileNumber + decryptString(7, '\0', 2680).intern() + amount);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(amount, decryptString(43, '\0', 2687).intern());

        // Fetch File Settings
        final MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Validations on File Settings
        ParameterValidator.validateValueFile(fileNumber, fileSettings);
        // The same settings object is cast three times below. The logged flag is the one the
        // command receives.
        ParameterValidator.validateLimitedCreditValueEnabled((MFPDESFireFile.ValueFileSettings) fileSettings);

        // Log
        logDebug(decryptString(31, '\0', 2858).intern() + ((MFPDESFireFile.ValueFileSettings) fileSettings).isLimitedCreditValueEnabled());

        // Command Execution
        MIFAREPrimeCommandController.INS.executeCommand(new DESFireLightLimitedCreditOperationCommand((byte) fileNumber, amount, (MFPDESFireFile.ValueFileSettings) fileSettings));

        // Log
        logDebug(decryptString(35, '\uda7d', 2889).intern());

        // Control-flow state update
        int state = flowState + 33;
        flowKey = state % 128;
        int parity = state % 2;
    }

    @Override
    public byte[] readRecords(int fileNumber, int offsetRecord, int length) {
        // Log
        logDebug(decryptString(57, '\0', 2924).intern() + fileNumber + decryptString(15, '\0', 2981).intern() + offsetRecord + decryptString(14, '\ub72a', 2996).intern() + length);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        // Both values are checked here and again in the overloads called below, so a bad value
        // fails before the settings read.
        ParameterValidator.validateNonNegative(offsetRecord, decryptString(13, '\0', 3010).intern());
        ParameterValidator.validateNonNegative(length, decryptString(12, '\u4c80', 3023).intern());

        // Fetch File Settings
        final MFPDESFireFile.FileSettings fileSettings = getFileSettings(fileNumber);

        // Read Records
        byte[] responseBytes = readRecords(fileNumber, offsetRecord, length, fileSettings);

        // Control-flow state update
        int state = flowKey + 15;
        flowState = state % 128;
        int parity = state % 2;

        // return
        return responseBytes;
    }

    @Override
    public byte[] readRecords(int fileNumber, int offsetRecord, int length,
                              MFPDESFireFile.FileSettings fileSettings) {
        // Log
        logDebug(decryptString(36, '\u5306', 3035).intern() + fileNumber + decryptString(15, '\0', 2981).intern() + offsetRecord + decryptString(14, '\ub72a', 2996).intern() + length + decryptString(15, '\ua9b5', 3071).intern() + fileSettings);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offsetRecord, decryptString(13, '\0', 3010).intern());
        ParameterValidator.validateNonNegative(length, decryptString(12, '\u4c80', 3023).intern());
        // These settings come from the caller or from the card. They must describe a record file
        // before their mode and access bytes are used.
        ParameterValidator.validateFileSettingsForRecordFile(fileSettings);

        // Read Records
        byte[] responseBytes = readRecords(fileNumber, offsetRecord, length, fileSettings.getCommunicationMode(), fileSettings.getReadAccess(), fileSettings.getReadWriteAccess());

        // Control-flow state update
        int state = flowKey + 93;
        flowState = state % 128;
        int parity = state % 2;

        // return
        return responseBytes;
    }

    @Override
    public byte[] readRecords(int fileNumber, int offsetRecord, int length,
                              MFPCard.CommunicationMode commMode, byte readAccess,
                              byte readWriteAccess) {
        // Log
        logDebug(decryptString(36, '\u5306', 3035).intern() + fileNumber + decryptString(15, '\0', 2981).intern() + offsetRecord + decryptString(14, '\ub72a', 2996).intern() + length + decryptString(20, '\0', 3086).intern() + commMode + decryptString(14, '\0', 3106).intern() + readAccess + decryptString(19, '\u8bf9', 3120).intern() + readWriteAccess);

        // Validations
        ParameterValidator.validateFileNumber(fileNumber);
        ParameterValidator.validateNonNegative(offsetRecord, decryptString(13, '\0', 3010).intern());
        ParameterValidator.validateNonNegative(length, decryptString(12, '\u4c80', 3023).intern());
        ParameterValidator.validateCommunicationMode(commMode);
        // Concatenation turns readAccess into decimal text after the label, so 0x0E becomes "14"
        // and a high byte shows as negative. readWriteAccess is passed as a byte.
        ParameterValidator.validateAccessRights(decryptString(13, '\0', 3139).intern() + readAccess, readWriteAccess);

        // Read Records command execution
        byte[] responseBytes = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadRecordCommand(fileNumber, offsetRecord, length, commMode, readAccess, readWriteAccess));

        // Log
        logDebug(decryptString(22, '\0', 3152).intern() + CustomModules.getUtility().byteToHexString(responseBytes));

        // Control-flow state update
        int state = flowState + 49;
        // For example, flowState 100 gives 149, which is stored as 21.
        flowKey = state % 128;
        int parity = state % 2;

        // return
        return responseBytes;
    }

}
