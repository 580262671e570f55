/*
 * Drives an NTAG 424 DNA tag with tag-tamper support by turning each interface call into a command
 * object for the shared MIFAREPrimeCommandController.INS. Most methods follow the same steps: log
 * the inputs, check them with ParameterValidator, build one command, run it, cast the result, and
 * log the response. Authentication state lives in the MFPSecureMessagingManager singleton, so
 * commands that follow an authenticate call run inside that session. Some operations chain others:
 * reads and writes fetch file settings first, originality checking reads the UID and the
 * signature, and the NDEF calls select the application and file before ISO binary access. All log
 * text comes from decryptString over a static character table.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Implementation for the support of APIs in
 * {@link com.ralvelor.nfclib.desfire.INTAG424DNATT} Interface.
 */

class NTAG424DNATTImpl implements INTAG424DNATT {
    /**
     * Supplies the logger, transceiver, utility and crypto helpers; every method reaches the card
     * and its helpers through this.
     */
    private final CustomModules customModules;
    /**
     * Cached from customModules so the four log helpers need not fetch it on each call.
     */
    private final ILogger mLogger;
    /**
     * Carries out the multi-step read logic for the first three readData overloads.
     */
    private final NTAG424DNATTHelper mNTAG424DNATTHelper;

    /**
     * Builds the object and changes process-wide singletons, so creating a second instance rewires
     * and resets state that any earlier instance shares.
     */
    NTAG424DNATTImpl(final CustomModules customModules) {
        // A new instance drops any session left by earlier use. Commands sent after construction
        // start unauthenticated until an authenticate method succeeds.
        if (MFPSecureMessagingManager.getIns().isAuthenticated()) {
            MFPSecureMessagingManager.getIns().resetAuthStateAndClearSecureSessionData();
        }

        this.customModules = customModules;
        mLogger = customModules.getLogger();
        // Sets the logger on the DESFireLightContext singleton as well, so code that logs through
        // that context writes to this instance's logger.
        DESFireLightContext.getInstance().setLogger(customModules.getLogger());
        // Commands sent through the controller reach the card through this handler, so it must
        // point at the current transceiver before any command runs.
        ChainingAwareMIFAREAPDUHandler.INS.setAPDUHandler(customModules.getTransceive());
        // Built last, after the APDU handler is set, since its reads go through the same channel.
        mNTAG424DNATTHelper = new NTAG424DNATTHelper(customModules);
    }


    @Override
    public IReader getReader() {
        // Returns the reader behind the transceiver; no card command is sent.
        return customModules.getTransceive().getReader();
    }

    @Override
    public void authenticateEV2First(final int key_number, final IKeyData keyData, final byte[] pcdCap2) {
        // pcdCap2 is logged in hex, and keyData is logged through its string form.
        logDebug(decryptString(57, '\ufee2', 0).intern() + key_number + decryptString(11, '\u97ea', 57).intern() + keyData + decryptString(20, '\udf18', 68).intern() + customModules.getUtility().byteToHexString(pcdCap2));
        // Validation runs before the initializer, so bad input throws before any APDU leaves the
        // device.
        ParameterValidator.validateAuthenticateEV2FirstParams(key_number, keyData, pcdCap2);
        // The initializer runs the AES handshake and leaves the session in
        // MFPSecureMessagingManager for later commands to use.
        new AESSecureMessagingTypeInitializer(customModules).initialize((byte) key_number, pcdCap2, keyData);
        logDebug(decryptString(37, '\0', 88).intern());
    }

    @Override
    public void authenticateEV2NonFirst(final int key_number, final IKeyData key) {
        logDebug(decryptString(60, '\u9939', 125).intern() + key_number + decryptString(11, '\u97ea', 57).intern() + key);
        ParameterValidator.validateAuthenticateEV2NonFirst(key_number, key);
        // In the non-first variant pcdCap2 is passed as null and the initializer is switched to
        // non-first mode, which continues the session an earlier first authentication opened.
        new AESSecureMessagingTypeInitializer(customModules).setNonFirstAuthentication(true).initialize((byte) key_number, null, key);
        logDebug(decryptString(40, '\0', 185).intern());
    }

    @Override
    public void authenticateLRPFirst(final int key_number, final byte[] keyData, final byte[] pcdCap2) {
        // In the LRP log lines the key bytes appear only as a fixed "****" mask.
        logDebug(decryptString(57, '\u3124', 225).intern() + key_number + decryptString(7, '\0', 282).intern() + "****" + decryptString(20, '\udf18', 68).intern() + customModules.getUtility().byteToHexString(pcdCap2));
        ParameterValidator.validateAuthenticateLRPFirstParams(key_number, keyData, pcdCap2);
        // Same steps as the AES variant, but the LRP initializer takes the key as raw bytes
        // instead of an IKeyData.
        new LRPSecureMessagingTypeInitializer(customModules).initialize((byte) key_number, pcdCap2, keyData);
        logDebug(decryptString(37, '\0', 289).intern());
    }

    @Override
    public void authenticateLRPNonFirst(final int key_number, final byte[] key) {
        logDebug(decryptString(60, '\0', 326).intern() + key_number + decryptString(7, '\0', 282).intern() + "****");
        ParameterValidator.validateAuthenticateLRPNonFirstParams(key_number, key);
        // Non-first LRP authentication also passes a null pcdCap2 and depends on an earlier first
        // authentication.
        new LRPSecureMessagingTypeInitializer(customModules).setNonFirstAuthentication(true).initialize((byte) key_number, null, key);
        logDebug(decryptString(40, '\0', 386).intern());
    }

    @Override
    public byte[] getVersion() {
        logDebug(decryptString(21, '\0', 426).intern());
        // The controller returns Object, so the raw version bytes are cast here; isNXP,
        // readSignature and doOriginalityCheck all call this method and each call sends a new
        // command.
        byte[] response = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetVersionCommand());
        logDebug(decryptString(37, '\0', 447).intern() + customModules.getUtility().byteToHexString(response));
        return response;
    }

    @Override
    public void setPICCConfiguration(boolean randomIPatchSupport) {
        logDebug( decryptString(49, '\u219b', 484).intern() + randomIPatchSupport);

        // Option byte 0x00 with a single data byte: 0x02 when randomIPatchSupport is true, 0x00
        // otherwise.
        final byte[] configData = randomIPatchSupport ? new byte[]{(byte) 0x02} : new byte[]{(byte) 0x00};
        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand((byte) 0x00, configData));

        logDebug(decryptString(34, '\u7cad', 533).intern());
    }

    @Override
    public void setTagTamperConfiguration(boolean bEnable, byte tagTamperConfig) {
        logDebug( decryptString(59, '\u3c6a', 567).intern() + bEnable + decryptString(21, '\0', 626).intern() + tagTamperConfig);

        // The helper's result holds the SetConfiguration option in byte 0 and the option data
        // after it; the other configuration methods split their results the same way.
        byte[] tagTamperConfigData = MFPSetConfigDataHelper.generateTagTamperConfigData(bEnable, tagTamperConfig);
        byte tagTamperOption = tagTamperConfigData[0];

        // For a one-byte result, e.g. {option}, the data part is null rather than an empty array.
        byte[] tagTamperConfigVal = tagTamperConfigData.length > 1 ? Arrays.copyOfRange(tagTamperConfigData, 1, tagTamperConfigData.length) : null;

        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(tagTamperOption, tagTamperConfigVal));

        logDebug(decryptString(39, '\u0e03', 647).intern());
    }

    @Override
    public void setSecureMessagingConfig(boolean fullyEnciphered) {
        logDebug( decryptString(56, '\0', 686).intern() + fullyEnciphered);

        // Unlike the tag-tamper and PICC setters, this result is logged in full and checked before
        // it is split.
        final byte[] configData = MFPSetConfigDataHelper.generateSecureMessagingConfig(fullyEnciphered);
        logDebug( decryptString(32, '\u92ed', 742).intern() + customModules.getUtility().byteToHexString(configData));

        // The check on the generated bytes comes before configData[0] is read below.
        ParameterValidator.validateSetConfigDataGeneration(configData, decryptString(25, '\0', 774).intern());

        // Same split as the other setters: a three-byte result {o, a, b} sends option o with data
        // {a, b}.
        final byte sendOption = configData[0];
        final byte[] configVal = configData.length > 1 ? Arrays.copyOfRange(configData, 1, configData.length) : null;
        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(sendOption, configVal));

        logDebug(decryptString(38, '\0', 799).intern());
    }

    @Override
    public void setCapabilityData(boolean bEnable, byte[] lenCapData) {
        // The capability bytes are checked before they are logged or used.
        ParameterValidator.validatePDCap2DataLength(lenCapData);
        logDebug( decryptString(44, '\0', 837).intern() + bEnable + decryptString(12, '\0', 881).intern() + customModules.getUtility().byteToHexString(lenCapData));

        // Split below the same way, with an if/else instead of a ternary.
        final byte[] configData = MFPSetConfigDataHelper.generateCapabilityDataConfig(bEnable, lenCapData);
        final byte sendOption = configData[0];
        final byte[] configVal;
        if (configData.length > 1) {
            configVal = Arrays.copyOfRange(configData, 1, configData.length);
        } else {
            configVal = null;
        }

        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(sendOption, configVal));

        logDebug(decryptString(30, '\0', 893).intern());
    }

    @Override
    public void setFailedAuthenticationCounterConfiguration(boolean bEnable, int maxFailedAuthAtte, int maxGoodAuthAtte) {

        logDebug( decryptString(88, '\0', 923).intern() +  bEnable + decryptString(15, '\ucd38', 1011).intern() + maxFailedAuthAtte + decryptString(19, '\u9e93', 1026).intern() + maxGoodAuthAtte + decryptString(1, '\0', 1045).intern());

        // Both counter limits go into the helper; the bytes it generates are checked before they
        // are split and sent.
        final byte[] failedAuthAttrVal = MFPSetConfigDataHelper.generateFailedAuthenticationCounterConfig(bEnable,  maxFailedAuthAtte, maxGoodAuthAtte);
        ParameterValidator.validateSetConfigDataGeneration(failedAuthAttrVal, decryptString(25, '\0', 774).intern());

        final byte sendOption = failedAuthAttrVal[0];
        final byte[] configVal = failedAuthAttrVal.length > 1 ? Arrays.copyOfRange(failedAuthAttrVal, 1, failedAuthAttrVal.length) : null;
        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(sendOption, configVal));

        logDebug(decryptString(61, '\0', 1046).intern());
    }

    @Override
    public void setHardwareConfiguration(final MFPCard.HardwareOption hardwareOption) {
        // Null is rejected first, because the log line below calls toString on the option.
        ParameterValidator.validateHardwareOptionForNull(hardwareOption);
        logDebug( decryptString(61, '\0', 1107).intern()+ hardwareOption.toString() + decryptString(1, '\0', 1045).intern());

        // The option travels inside a generated byte array and is split into option and data like
        // the other setters.
        final byte[] hardWareConfigVal = MFPSetConfigDataHelper.generateHardwareConfigData(hardwareOption);

        final byte sendOption = hardWareConfigVal[0];
        final byte[] configVal;
        if (hardWareConfigVal.length > 1) {
            configVal = Arrays.copyOfRange(hardWareConfigVal, 1, hardWareConfigVal.length);
        } else {
            configVal = null;
        }

        MIFAREPrimeCommandController.INS.executeCommand(new MFPSetConfigurationCommand(sendOption, configVal));
        logDebug(decryptString(40, '\ucd0f', 1168).intern());
    }

    @Override
    public void changeKey(final int targetKeyNo, final byte[] oldKey, final byte[] newKey, final byte newKeyVersion) {
        // Both keys must be non-empty and of a valid length before anything is logged or sent.
        ParameterValidator.validateNullOrEmpty(oldKey);
        ParameterValidator.validateNullOrEmpty(newKey);
        ParameterValidator.validateKeyLength(oldKey);
        ParameterValidator.validateKeyLength(newKey);

        // Old and new keys are masked as "****" in the log; only the target key number and version
        // byte are shown.
        logDebug( decryptString(36, '\u9839', 1208).intern() + targetKeyNo + decryptString(12, '\0', 1244).intern() + "****" + decryptString(8, '\0', 1256).intern()
                + "****" + decryptString(16, '\ucdbc', 1264).intern() + customModules.getUtility().dumpBytes(new byte[]{newKeyVersion}));

        // The command gets the old key as well as the new one, along with the version byte.
        MIFAREPrimeCommandController.INS.executeCommand(new MFPChangeKeyCommand(targetKeyNo, oldKey, newKey, newKeyVersion));
        logDebug(decryptString(22, '\u719e', 1280).intern());
    }

    @Override
    public byte getKeyVersion(int keyNumber) {
        logDebug( decryptString(40, '\0', 1302).intern() + keyNumber);
        // The controller result is cast to byte here, so the command must return a byte.
        byte response = (byte) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetKeyVersionCommand((byte) keyNumber));
        logDebug(decryptString(25, '\0', 1342).intern() + response);
        return response;
    }

    @Override
    public void changeFileSettings(int fileNo, final NTAG424DNATTFileSettings fileSettings) {
        logDebug( decryptString(47, '\uacb4', 1367).intern() + fileNo + decryptString(14, '\ud9d7', 1414).intern() + fileSettings);

        // This uses validateNTAG424DNAFileNumber, a separate check from the
        // validateNTAG424TTDNAFileNumber used by the read and write paths, followed by the
        // settings and SDM checks.
        ParameterValidator.validateNTAG424DNAFileNumber(fileNo);
        ParameterValidator.validateNTAG424DNATTFileSettings(fileSettings);
        ParameterValidator.validateNTAG424DNASDMOptions(fileNo, fileSettings.isSDMEnabled());

        // The current settings are read from the card first, costing one extra command, because
        // the change command is built from both the new and the current settings.
        final NTAG424DNATTFileSettings  currentfileSettings = getFileSettings(fileNo);

        // Its failures reach the caller as thrown exceptions.
        MIFAREPrimeCommandController.INS.executeCommand(new MFPChangeFileSettings(fileNo, fileSettings, currentfileSettings));
        logDebug( decryptString(32, '\u3bbe', 1428).intern());
    }

    @Override
    public NTAG424DNATTFileSettings getFileSettings(int fileNo) {
        logDebug( decryptString(44, '\0', 1460).intern() + fileNo);
        // The file number is checked before any APDU is sent.
        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);

        // Raw settings bytes come back from the card and are logged in hex before parsing.
        final byte[] response = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetFileSettings(fileNo));
        logDebug( decryptString(19, '\u53e7', 1504).intern() + customModules.getUtility().byteToHexString(response));
        logDebug( decryptString(29, '\0', 1523).intern());

        // Parsing is left to NTAG424DNATTFileSettingsHelper, so any format problem is raised
        // there.
        NTAG424DNATTFileSettings fileSettings = NTAG424DNATTFileSettingsHelper.parse(response);

        return fileSettings;
    }

    @Override
    public byte[] readData(int fileNo, int offset, int length) {
        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);
        // Offset and length may be zero but not negative.
        ParameterValidator.validateNonNegative(offset, decryptString(7, '\ue956', 1552).intern());
        ParameterValidator.validateNonNegative(length, decryptString(7, '\ubbb0', 1559).intern());

        logDebug( decryptString(34, '\0', 1566).intern() + fileNo + decryptString(9, '\0', 1600).intern() + offset + decryptString(9, '\u1ece', 1609).intern() + length);

        // The settings are fetched from the card so the helper can use the file's current
        // configuration; the next overload lets the caller supply them and skip this round trip.
        NTAG424DNATTFileSettings fileSettings = getFileSettings(fileNo);
        // The helper takes length before offset, which is the reverse of this method's parameter
        // order.
        byte[] response = mNTAG424DNATTHelper.readDataHelper(fileNo, length, offset, fileSettings);
        logDebug( decryptString(21, '\uef88', 1618).intern() + customModules.getUtility().dumpBytes(response));
        return response;
    }

    @Override
    public byte[] readData(int fileNo, int offset, int length, NTAG424DNATTFileSettings fileSettings) {
        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);
        ParameterValidator.validateNonNegative(offset, decryptString(7, '\ue956', 1552).intern());
        ParameterValidator.validateNonNegative(length, decryptString(7, '\ubbb0', 1559).intern());
        ParameterValidator.validateNTAG424DNATTFileSettings(fileSettings);

        logDebug( decryptString(34, '\0', 1566).intern() + fileNo + decryptString(9, '\0', 1600).intern() + offset + decryptString(9, '\u1ece', 1609).intern() + length);

        // The supplied settings are used as given, so they must match the card or the helper will
        // act on stale configuration.
        byte[] response =  mNTAG424DNATTHelper.readDataHelper(fileNo, length, offset, fileSettings);

        logDebug( decryptString(21, '\uef88', 1618).intern() + customModules.getUtility().dumpBytes(response));

        return response;
    }

    @Override
    public byte[] readData(int fileNo, int offset, int length, MFPCard.CommunicationMode commMode, byte readAccess, byte writeAccess) {

        // commMode must be non-null, but the access bytes are passed on without checks.
        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);
        ParameterValidator.validateNonNegative(offset, decryptString(7, '\ue956', 1552).intern());
        ParameterValidator.validateNonNegative(length, decryptString(7, '\ubbb0', 1559).intern());
        ParameterValidator.validateNotNull(commMode);

        logDebug( decryptString(51, '\ubf55', 1639).intern() + fileNo + decryptString(9, '\0', 1600).intern() + offset + decryptString(9, '\u1ece', 1609).intern() + length + decryptString(11, '\0', 1690).intern() + commMode + decryptString(13, '\uc404', 1701).intern() +
                readAccess + decryptString(18, '\0', 1714).intern() + writeAccess );

        // The settings are still read here, but only to check the file type and get the file size;
        // the caller's commMode and access bytes drive the read.
        NTAG424DNATTFileSettings fileSettings = getFileSettings(fileNo);
        ParameterValidator.validateNTAG424DNATTFileSettings(fileSettings);
        ParameterValidator.validateNullOrEmpty(NTAG424DNATTFileSettings.toByteArray(fileSettings));
        ParameterValidator.validateDataFileType(fileSettings);

        // The file size from the settings lets the helper check the requested range without asking
        // the card again.
        final int fileSize = ParameterValidator.readDataGetFileSize(fileSettings);

        // The same length-before-offset order as readDataHelper.
        byte[] response = mNTAG424DNATTHelper.readDataWithCommModeAndAccessRightsHelper(fileNo, length, offset, commMode, readAccess, writeAccess, fileSize);

        logDebug( decryptString(21, '\uef88', 1618).intern() + customModules.getUtility().dumpBytes(response));
        return response;
    }

    @Override
    public void writeData(int fileNo, int offset, byte[] data) {
        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);
        ParameterValidator.validateNonNegative(offset, decryptString(7, '\ue956', 1552).intern());
        ParameterValidator.validateNullOrEmpty(data);

        logDebug( decryptString(32, '\0', 1732).intern() + fileNo + decryptString(8, '\0', 1764).intern() + offset + decryptString(6, '\ue2b2', 1772).intern() + customModules.getUtility().dumpBytes(data));
        // The file's own settings are fetched so the caller does not have to pass a communication
        // mode or access rights.
        NTAG424DNATTFileSettings fileSettings = getFileSettings(fileNo);

        ParameterValidator.validateNTAG424DNATTFileSettings(fileSettings);
        ParameterValidator.validateNullOrEmpty(NTAG424DNATTFileSettings.toByteArray(fileSettings));
        ParameterValidator.validateDataFileType(fileSettings);

        // Delegates to the six-argument overload, which logs its own lines and sends the write, so
        // one call writes two sets of log entries.
        writeData(fileNo, offset, data, fileSettings.getCommunicationMode(), fileSettings.getWriteAccess(), fileSettings.getReadWriteAccess());

        logDebug( decryptString(27, '\0', 1778).intern());
    }

    @Override
    public void writeData(int fileNo, int offset, byte[] data, NTAG424DNATTFileSettings fileSettings) {
        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);
        ParameterValidator.validateNullOrEmpty(data);
        ParameterValidator.validateNonNegative(offset, decryptString(7, '\ue956', 1552).intern());
        ParameterValidator.validateNTAG424DNATTFileSettings(fileSettings);

        logDebug( decryptString(28, '\0', 1805).intern() + fileNo + decryptString(8, '\0', 1764).intern() + offset + decryptString(6, '\ue2b2', 1772).intern() + customModules.getUtility().dumpBytes(data));

        // Like the first overload, but with settings from the caller and no card round trip.
        writeData(fileNo, offset, data, fileSettings.getCommunicationMode(), fileSettings.getWriteAccess(), fileSettings.getReadWriteAccess());

        logDebug( decryptString(27, '\0', 1778).intern());
    }

    @Override
    public void writeData(int fileNo, int offset, byte[] data, MFPCard.CommunicationMode commMode, byte readAccess, byte writeAccess) {
        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);
        ParameterValidator.validateNonNegative(offset, decryptString(7, '\ue956', 1552).intern());
        ParameterValidator.validateNullOrEmpty(data);
        ParameterValidator.validateCommunicationMode(commMode);

        logDebug( decryptString(32, '\0', 1732).intern() + fileNo + decryptString(8, '\0', 1764).intern() + offset + decryptString(6, '\ue2b2', 1772).intern() + customModules.getUtility().dumpBytes(data));

        // Every writeData overload ends here; this is the only one that sends an APDU.
        MIFAREPrimeCommandController.INS.executeCommand(new MFPWriteDataCommand(fileNo, offset, data, commMode, readAccess, writeAccess));
        logDebug( decryptString(23, '\0', 1833).intern());
    }

    @Override
    public void isoSelectPICC() {
        // Sends an ISO select of the PICC level without logging or checks.
        MIFAREPrimeCommandController.INS.executeCommand(new MFPSelectPICCCommand());
    }

    @Override
    public byte[] isoSelectApplicationByDFName(final byte[] dfName) {
        logDebug(decryptString(40, '\0', 1856).intern());
        // The name is checked before it is logged.
        ParameterValidator.validateFileDFName(dfName);
        logDebug(decryptString(53, '\u6c49', 1896).intern() + customModules.getUtility().byteToHexString(dfName));

        // The select response is returned unchanged to the caller.
        final byte[] response = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPSelectApplicationByDFName(dfName));
        logDebug(decryptString(37, '\ub073', 1949).intern() + customModules.getUtility().dumpBytes(response));

        return response;
    }

    @Override
    public byte[] isoSelectApplicationByFileID(final byte[] fileId) {
        logDebug(decryptString(40, '\ub6b2', 1986).intern());
        // The file identifier is checked before it is logged and sent.
        ParameterValidator.validateFileIdentifier(fileId);
        logDebug(decryptString(61, '\u96cb', 2026).intern() + customModules.getUtility().byteToHexString(fileId));

        final byte[] response = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPSelectApplicationOrFileCommand(fileId));
        logDebug(decryptString(37, '\ube08', 2087).intern() + customModules.getUtility().byteToHexString(response));
        return response;
    }

    @Override
    public byte[] isoReadBinary(int offset, int length) {
        logDebug(decryptString(34, '\u5266', 2124).intern() + offset + decryptString(13, '\0', 2158).intern() + length);
        // A null fileId means the command reads the file already selected, as readNDEF does after
        // its two selects.
        return (isoReadBinary(null, offset, length));
    }

    @Override
    public byte[] isoReadBinary(final byte[] fileId, final int offset, final int length) {
        logDebug(decryptString(27, '\u331c', 2171).intern());
        ParameterValidator.validateNonNegative(offset, decryptString(7, '\ue956', 1552).intern());
        ParameterValidator.validateNonNegative(length, decryptString(12, '\ua58f', 2198).intern());

        logDebug(decryptString(34, '\0', 2210).intern() + customModules.getUtility().byteToHexString(fileId) + decryptString(8, '\ud1fc', 2244).intern() + offset + decryptString(14, '\0', 2252).intern() + length);
        // Offset and length are passed to the command unchanged; this method splits nothing into
        // chunks.
        final byte[] response = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadBinaryCommand(fileId, offset, length));
        logDebug(decryptString(24, '\u0350', 2266).intern() + customModules.getUtility().byteToHexString(response));
        return response;
    }

    @Override
    public void isoUpdateBinary(final byte[] fileId, final int offset, final byte[] data) {
        logDebug(decryptString(29, '\0', 2290).intern());

        // This 424 DNA check covers offset and data only; fileId is not checked and may be null,
        // as writeNDEF passes it.
        ParameterValidator.validateUpdateBinaryParamsFor424DNA(offset, data);

        logDebug(decryptString(36, '\u0691', 2319).intern() + customModules.getUtility().byteToHexString(fileId) + decryptString(8, '\ud1fc', 2244).intern() + offset + decryptString(7, '\ue8cb', 2355).intern() + customModules.getUtility().byteToHexString(data));
        MIFAREPrimeCommandController.INS.executeCommand(new MFPUpdateBinaryCommand(fileId, offset, data));
    }

    @Override
    public byte[] readSignature() {
        logDebug(decryptString(32, '\uc6df', 2362).intern());

        // The session state is read before getVersion runs, so the check below uses the state from
        // before this call.
        boolean isAuth = MFPSecureMessagingManager.getIns().isAuthenticated();
        // Characters 28 to 41 of the version's hex string, 14 characters in all; a hex string
        // shorter than 42 characters makes substring throw.
        String ver = customModules.getUtility().byteToHexString(getVersion()).substring(28, 42);
        logDebug(decryptString(6, '\0', 2394).intern() + ver + decryptString(11, '\0', 2400).intern() + isAuth);
        // Authentication is needed only when that slice equals one fixed table string; for any
        // other version the signature is read without a check.
        if (ver.equals(decryptString(14, '\u5223', 2411).intern()))
        {
            // The UsageException is thrown before any signature command is sent.
            if (!isAuth)
                throw new com.ralvelor.nfclib.exceptions.UsageException(decryptString(91, '\u610e', 2425).intern());
        }

        byte[] response = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPReadSignatureCommand());
        logDebug(decryptString(26, '\ufc9d', 2516).intern() + customModules.getUtility().dumpBytes(response));
        logDebug(decryptString(19, '\0', 2542).intern() + response.length);
        return response;
    }

    @Override
    public byte[] getFileCounters(int fileNo) {
        logDebug(decryptString(29, '\uda95', 2561).intern());

        ParameterValidator.validateNTAG424TTDNAFileNumber(fileNo);

        NTAG424DNATTFileSettings fileSettings = getFileSettings(fileNo);

        // Null settings or settings with SDM off are rejected at once, which also keeps the
        // validator from receiving null.
        if (fileSettings == null || !fileSettings.isSDMEnabled()) {
            throw new com.ralvelor.nfclib.exceptions.UsageException(decryptString(39, '\u1cbe', 2590).intern());
        }

        ParameterValidator.validateNTAG424DNATTFileSettings(fileSettings);

        // The file settings go into the command along with the file number.
        byte[] response = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new NTAG424DNATTGetFileCounters(fileNo, fileSettings));

        logDebug(decryptString(24, '\u8deb', 2629).intern() + customModules.getUtility().dumpBytes(response));

        return response;
    }

    @Override
    public boolean verifySecureDynamicMessagingMacWithAESMode(byte[] sdmMacKey, byte[] swapUID_SDMReadCtr, byte[] encryptPICCData, byte[] SDMMac, byte[] metaReadSpecificEncodedSDMInputData) {
        logDebug(decryptString(26, '\0', 2653).intern());

        logDebug(decryptString(14, '\0', 2679).intern() + "****");
        logDebug(decryptString(6, '\u0a62', 2693).intern() + customModules.getUtility().byteToHexString(swapUID_SDMReadCtr));
        logDebug(decryptString(10, '\0', 2699).intern() + customModules.getUtility().byteToHexString(encryptPICCData));
        logDebug(decryptString(20, '\u250c', 2709).intern() + customModules.getUtility().byteToHexString(metaReadSpecificEncodedSDMInputData));

        // Null is allowed for this input and for encryptPICCData; only a non-null empty array is
        // rejected.
        if (swapUID_SDMReadCtr != null && swapUID_SDMReadCtr.length == 0) {
            throw new com.ralvelor.nfclib.exceptions.UsageException(decryptString(23, '\0', 2729).intern());
        }
        if (encryptPICCData != null && encryptPICCData.length == 0) {
            throw new com.ralvelor.nfclib.exceptions.UsageException(decryptString(33, '\0', 2752).intern());
        }
        // In AES mode only a null MAC is rejected and sdmMacKey is not checked here; the LRP
        // method rejects an empty MAC and a null or empty key as well.
        if (SDMMac == null) {
            throw new com.ralvelor.nfclib.exceptions.UsageException(decryptString(34, '\0', 2785).intern());
        }
        if (metaReadSpecificEncodedSDMInputData == null || metaReadSpecificEncodedSDMInputData.length == 0) {
            throw new com.ralvelor.nfclib.exceptions.UsageException(decryptString(30, '\0', 2819).intern());
        }

        // No card command is sent: the MAC is checked on the device by SUNMessageUtility.
        boolean response = SUNMessageUtility.verifySecureDynamicMessagingMacAESMode(customModules, sdmMacKey, swapUID_SDMReadCtr, encryptPICCData, SDMMac, metaReadSpecificEncodedSDMInputData);

        return response;
    }

    @Override
    public boolean verifySecureDynamicMessagingMacWithLRPMode(byte[] sdmMacKey, byte[] swapUID_SDMReadCtr, byte[] encryptPICCData, byte[] SDMMac, byte[] metaReadSpecificEncodedSDMInputData) {
        // The LRP method does not log, and checks the key first, so a bad key throws before the
        // other inputs are looked at.
        if (sdmMacKey == null || sdmMacKey.length == 0) {
            throw new com.ralvelor.nfclib.exceptions.UsageException(decryptString(32, '\0', 2849).intern());
        }
        if (swapUID_SDMReadCtr != null && swapUID_SDMReadCtr.length == 0) {
            throw new com.ralvelor.nfclib.exceptions.UsageException(decryptString(23, '\0', 2729).intern());
        }
        if (encryptPICCData != null && encryptPICCData.length == 0) {
            throw new com.ralvelor.nfclib.exceptions.UsageException(decryptString(33, '\0', 2752).intern());
        }
        // Stricter than the AES method: here an empty MAC array is rejected too.
        if (SDMMac == null || SDMMac.length == 0) {
            throw new com.ralvelor.nfclib.exceptions.UsageException(decryptString(34, '\0', 2785).intern());
        }
        if (metaReadSpecificEncodedSDMInputData == null || metaReadSpecificEncodedSDMInputData.length == 0) {
            throw new com.ralvelor.nfclib.exceptions.UsageException(decryptString(30, '\0', 2819).intern());
        }
        return   SUNMessageUtility.verifySecureDynamicMessagingMacLRPMode(customModules, sdmMacKey, swapUID_SDMReadCtr, encryptPICCData, SDMMac, metaReadSpecificEncodedSDMInputData);
    }

    @Override
    public TagTamper getTTStatus() {

        logDebug(decryptString(25, '\0', 2881).intern());
        // The result is cast to TagTamper, and both its status fields are logged.
        TagTamper tagTamperStatus = (TagTamper) MIFAREPrimeCommandController.INS.executeCommand(new NTAG424DNAGetTTStatusCommand());
        logDebug(decryptString(42, '\u9cef', 2906).intern() + tagTamperStatus.getPermanentStatus());
        logDebug(decryptString(40, '\u5e60', 2948).intern() + tagTamperStatus.getCurrentStatus());
        return tagTamperStatus;
    }

    @Override
    public byte[] getCardUID() {
        logDebug(decryptString(24, '\u867c', 2988).intern());

        byte[] response = (byte[]) MIFAREPrimeCommandController.INS.executeCommand(new MFPGetCardUIDCommand());

        logDebug(decryptString(19, '\u1c2b', 3012).intern() + customModules.getUtility().dumpBytes(response));
        return response;
    }

    @Override
    public String getDeliveryType() {
        // A fixed table string; no card access.
        return decryptString(10, '\0', 3031).intern();
    }

    @Override
    public CardType getType() {
        CardType response = CardType.NTAG424DNATagTamper;
        return response;
    }

    @Override
    public int getTotalMemory() {
        // A fixed byte count from TOTAL_USER_MEMORY, not read from the card.
        return TOTAL_USER_MEMORY;
    }

    @Override
    public byte[] getUID() {
        logDebug(decryptString(19, '\0', 3041).intern());
        // The UID comes from MFPGetUID, built with customModules, not from the controller command
        // that getCardUID uses.
        MFPGetUID getUid = new MFPGetUID(customModules);
        byte[] response = getUid.getUID();
        logDebug(decryptString(15, '\0', 3060).intern() + customModules.getUtility().dumpBytes(response));
        return response;
    }

    @Override
    public byte[] getManufacturerUID() {
        // The same as getCardUID: one command per call.
        return getCardUID();
    }

    @Override
    public boolean isNXP() {
        byte[] version = getVersion();
        // Byte 0 of the version response is compared with NXP_VENDOR_ID.
        if (version[0] == NXP_VENDOR_ID) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loggers for different levels
     */

    private void logDebug(final String message) {
        // All four log helpers use the same tag string from the table and differ only in level.
        mLogger.log(ILogger.LogLevel.DEBUG, decryptString(14, '\uf8e7', 3075).intern(), message);
    }

    private void logInfo(final String message) {
        mLogger.log(ILogger.LogLevel.INFO, decryptString(14, '\uf8e7', 3075).intern(), message);
    }

    private void logError(final String message) {
        mLogger.log(ILogger.LogLevel.ERROR, decryptString(14, '\uf8e7', 3075).intern(), message);
    }

    private void logWarning(final String message) {
        mLogger.log(ILogger.LogLevel.WARNING, decryptString(14, '\uf8e7', 3075).intern(), message);
    }

    @Override
    public boolean doOriginalityCheck() {
        //Get UID of the card
        byte[] uid;
        // The check reads the UID, reads the signature and verifies it on the device.
        logDebug(decryptString(31, '\0', 3089).intern());
        uid = getCardUID();
        // A null or empty UID falls back to the version bytes instead.
        if (uid == null || uid.length == 0) {
            // Bytes 14 to 20 of the version response, seven bytes, are used in place of the UID.
            uid = Arrays.copyOfRange(getVersion(), 14, 21);
        }
        // The key argument is a 114-character table string. Because readSignature may throw
        // UsageException for one version when the session is unauthenticated, this method can
        // throw instead of returning false.
        boolean bVerified = customModules.getCrypto().getECDSASecp224CryptoGram().verifySignature(decryptString(114, '\u82de', 3120).intern(), readSignature(), uid);
        logDebug(decryptString(28, '\u41f0', 3234).intern() + bVerified);
        return bVerified;
    }

    @Override
    public void writeNDEF(final INdefMessage ndefMsg) {
        logDebug(decryptString(16, '\0', 3262).intern());
        // Both selects run before ndefMsg is checked, so a null message still sends two select
        // commands before it fails.
        isoSelectApplicationByDFName(appDFName);
        isoSelectApplicationByFileID(ndefFileId);
        // Checked here so toByteArray below is not called on null.
        ParameterValidator.validateNotNull(ndefMsg);
        byte[] NdefMessageArr = ndefMsg.toByteArray();
        byte[] ndefData = new byte[2];
        // The length prefix is two bytes, high byte first; a 300-byte message gives 0x01 0x2C.
        // Only the low 16 bits are kept, so a length of 65536 or more is written wrapped.
        ndefData[0] = (byte) (NdefMessageArr.length >> 8);
        ndefData[1] = (byte) NdefMessageArr.length;

        byte[] fileContent = customModules.getUtility().append(ndefData, NdefMessageArr);
        // Prefix and message go in one update at offset 0 of the file the two selects just chose.
        isoUpdateBinary(null, 0x00, fileContent);
        logDebug(decryptString(21, '\ufe09', 3278).intern());
    }

    @Override
    public INdefMessage readNDEF() {
        logDebug(decryptString(15, '\u96ea', 3299).intern());
        isoSelectApplicationByDFName(appDFName);
        isoSelectApplicationByFileID(ndefFileId);
        int fully_read_size = 0;
        int numberOfBytesToRead = 2;
        // The first two bytes of the file hold the message length that writeNDEF stores.
        final byte[] ndefLengthBytes = isoReadBinary(fully_read_size, numberOfBytesToRead);
        // A null or empty length read ends the call with null and no further commands.
        if (ndefLengthBytes == null || ndefLengthBytes.length == 0) {
            logDebug(decryptString(22, '\0', 3331).intern());
            return null;
        }
        // The bytes are reversed before bytesToInt, so they must be in the order that method
        // expects to give the high-byte-first length written by writeNDEF.
        final byte[] reversedLengthBytes = customModules.getUtility().reverseBytes(ndefLengthBytes);
        final int bytesToCopy = customModules.getUtility().bytesToInt(reversedLengthBytes);
        fully_read_size += 2;
        numberOfBytesToRead = bytesToCopy;
        // Reads exactly the stated length starting after the two-byte prefix, at offset 2.
        final byte[] ndefBytes = isoReadBinary(fully_read_size, numberOfBytesToRead);

        logDebug(decryptString(17, '\0', 3314).intern() + customModules.getUtility().byteToHexString(ndefBytes));
        // The raw bytes are wrapped as they are; any check on their content is left to
        // NdefMessageWrapper.
        return new NdefMessageWrapper(ndefBytes);
    }
    private static final String TAG = "";
    /**
     * DF name used to select the NDEF application.
     */
    private final byte[] appDFName = {};
    /**
     * stores the data access file id where ndef is located.
     */
    private final byte[] ndefFileId = {4, -31};
    /**
     * Compared with byte 0 of the GetVersion response in isNXP.
     */
    private static final byte NXP_VENDOR_ID = 0x04;
    /**
     * Returned by getTotalMemory as the tag's user memory in bytes.
     */
    private static final int TOTAL_USER_MEMORY = 416;
    private static final String mPublicKey = "";
    /**
     * Filled once by the static block and read on every decryptString call; its length sets the
     * highest offset plus length that decryptString can use.
     */
    private static char[] encodedChars;
    /**
     * Multiplied by each character's index in decryptString, so a different value changes every
     * character after the first.
     */
    private static long decodeKey;
    static {
        // Runs once at class load, before any decryptString call, since field initializers and log
        // calls need the table.
        try {
            char[] chars = new char[3353];
            // asCharBuffer reads the bytes in big-endian pairs, two bytes per table char, and get
            // throws if fewer than 3353 chars are there.
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 3353);
            encodedChars = chars;
            // Set after the table is filled; both values stay fixed for the life of the class.
            decodeKey = -2261079437859812418L;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes a string of the given length from the packed character table,
     * starting at the given offset and masked with the given key.
     */
    private static String decryptString(int length, char key, int offset) {
        // The result has exactly length characters; offset plus length must not exceed 3353 or the
        // loop throws.
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // Each output char is the table char XOR index times decodeKey XOR key, cut to 16 bits
            // by the cast. At index 0 the product is 0, so the first char is table[offset] XOR
            // key, and with key '\0' it equals table[offset].
            chars[index] = (char) (encodedChars[offset + index] ^ index * decodeKey ^ key);
        }
        // Each call returns a new String; callers call intern on it so repeated calls give the
        // same pooled instance.
        return new String(chars);
    }
}
