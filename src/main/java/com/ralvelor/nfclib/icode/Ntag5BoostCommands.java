/*
 * Turns each tag command into one or more framed exchanges over the connection held by a shared
 * TagSession. Plain addressed commands are built by IcodeCommandBuilder from the command mode and
 * the session UID, and the other commands are built by IcodeApduCommands from the session itself.
 * Both builders return an ApduFrame that ApduFrame.exchange sends, and most methods hand back the
 * response data. Several getters (AFI, DSFID, EAS ID, feature flags) only decode bytes returned by
 * readConfiguration, while the two authentication methods and readBuffer add AES-ECB decryption
 * and random-challenge checks. Debug log text is built at runtime by decryptString from a static
 * table filled when the class is first loaded.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Keeps no per-call state in its fields; each command reads the UID and the connection from the
 * session when it runs, so it always uses the session's current values.
 */
abstract class Ntag5BoostCommands implements INTAG5Boost {

    /**
     * Boxed Byte values, so that Arrays.asList(validModes).contains(mode) autoboxes the primitive
     * mode and compares by value; only modes 0, 1, 2 and 3 pass the checks in authenticateTAM and
     * authenticateMAM.
     */
    private final Byte[] validModes = new Byte[]{0,1,2,3};
    final CustomModules modules;
    final TagSession session;
    final ILogger logger;
    /**
     * AES cipher in ECB mode, shared by authenticateTAM, authenticateMAM and readBuffer; ECB takes
     * no IV, which is why every decrypt call passes null as the second argument.
     */
    private final ICryptoGram cryptoGram;
    private static final String logTag = "";

    Ntag5BoostCommands(CustomModules modules) {
        // TagSession.init runs before getInstance so that the instance fetched on the next line is
        // the one set up from these modules; swapping the two calls would read the session before
        // it is initialised.
        TagSession.init(modules);
        this.session = TagSession.getInstance();
        this.logger = modules.getLogger();
        // The cipher is fetched once here and reused for every later decrypt, so the crypto module
        // must already be available when the object is built.
        this.cryptoGram = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        this.modules = modules;
    }

    /**
     * Builds an addressed read of one block, sends it, and returns the response payload unchanged;
     * the response is not checked or trimmed here.
     */
    @Override
    public byte[] readSingleBlock(byte commMode, byte blockNumber) {
        ApduFrame cf = IcodeCommandBuilder.buildWithAppendedByte(commMode, session.getUid(), blockNumber);
        return ApduFrame.exchange(session.getConnection(), cf).getData();
    }

    /**
     * Sends the block number together with the data and discards the response, so nothing the tag
     * returns reaches the caller.
     */
    @Override
    public void writeSingleBlock(byte commMode, byte blockNumber, byte[] data) {
        ApduFrame cf = IcodeCommandBuilder.buildWithFourByteTail(commMode, session.getUid(), blockNumber, data);
        ApduFrame.exchange(session.getConnection(), cf);

    }

    @Override
    public void lockBlock(byte commMode, byte blockNumber) {
        ApduFrame cf = IcodeCommandBuilder.buildWithTrailingByteAlt(commMode, session.getUid(), blockNumber);
        ApduFrame.exchange(session.getConnection(), cf);
    }

    /**
     * blockNumber is the first block and numBlocks is passed to the builder as given; how the
     * count is encoded is left to the builder.
     */
    @Override
    public byte[] readMultipleBlocks(byte commMode, byte blockNumber, byte numBlocks) {
        ApduFrame cf = IcodeCommandBuilder.buildWithTwoBytes(commMode, session.getUid(), blockNumber, numBlocks);
        return ApduFrame.exchange(session.getConnection(), cf).getData();
    }

    @Override
    public void writeAFI(byte commMode, byte afi) {
        ApduFrame cf = IcodeCommandBuilder.buildWithByteSuffix(commMode,session.getUid(),afi);
        ApduFrame.exchange(session.getConnection(),cf);
    }

    /**
     * Reads configuration block 85 with a count of 0 and returns only its first byte; an empty
     * response makes response[0] throw ArrayIndexOutOfBoundsException.
     */
    @Override
    public byte readAFI(byte commMode) {
        byte[] response = readConfiguration(commMode, (byte) 85, (byte) 0);
        return response[0];
    }

    /**
     * Takes no value beyond the mode and UID, so the frame carries only the command header and
     * address.
     */
    @Override
    public void lockAFI(byte commMode) {
        ApduFrame cf = IcodeCommandBuilder.buildRaw(commMode,session.getUid());
        ApduFrame.exchange(session.getConnection(),cf);
    }

    @Override
    public void writeDSFID(byte commMode, byte dsfid) {
        ApduFrame cf = IcodeCommandBuilder.buildWithTrailingByte(commMode,session.getUid(),dsfid);
        ApduFrame.exchange(session.getConnection(),cf);
    }

    @Override
    public void lockDSFID(byte commMode) {
        ApduFrame cf = IcodeCommandBuilder.buildPlain(commMode,session.getUid());
        ApduFrame.exchange(session.getConnection(),cf);
    }

    /**
     * Same pattern as readAFI but reads configuration block 86; only byte 0 of the returned data
     * is used.
     */
    @Override
    public byte readDSFID(byte commMode) {
        byte[] response = readConfiguration(commMode, (byte) 86, (byte) 0);
        return response[0];
    }

    @Override
    public byte[] getSystemInfo(byte commMode) {
        ApduFrame cf = IcodeCommandBuilder.buildPlainAlt(commMode,session.getUid());
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    /**
     * The start block and count travel as a byte pair; the returned bytes are the raw per-block
     * status as sent by the tag.
     */
    @Override
    public byte[] getMultipleBlockSecurityStatus(byte commMode, byte startingBlock, byte numBlocks) throws PICCException, InvalidResponseLengthException {
        ApduFrame cf = IcodeCommandBuilder.buildWithBytePair(commMode,session.getUid(),startingBlock,numBlocks);
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    @Override
    public byte[] fastReadMultiBlocks(byte commMode, byte startingBlock, byte numBlocks) {
        ApduFrame cf = IcodeCommandBuilder.buildWithBytePairChecked(commMode,session.getUid(),startingBlock,numBlocks);
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    /**
     * Takes the block number as an array, so callers choose how many address bytes to send; no
     * length check is made here.
     */
    @Override
    public byte[] getSystemInfoExtended(byte commMode, byte[] blockNr) {
        ApduFrame cf = IcodeCommandBuilder.buildWithLeadingArray(commMode,session.getUid(),blockNr);
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    /**
     * Both the start block and the count are arrays and are passed together to a builder that
     * checks them, so a bad pair is rejected before any exchange.
     */
    @Override
    public byte[] getExtendedMultipleBlockSecurityStatus(byte commMode, byte[] startingBlockNummber, byte[] numBlocks) throws PICCException, InvalidResponseLengthException, UsageException {
        ApduFrame cf = IcodeCommandBuilder.buildWithCheckedParts(commMode,session.getUid(),startingBlockNummber,numBlocks);
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    @Override
    public byte[] fastReadMultiBlockExtended(byte commMode, byte[] startingBlock, byte[] numBlocks) {
        ApduFrame cf = IcodeCommandBuilder.buildWithTwoArraysAlt(commMode,session.getUid(),startingBlock,numBlocks);
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    /**
     * setEAS, resetEAS and lockEAS each send a command built only from the session and mode; their
     * responses are discarded.
     */
    @Override
    public void setEAS(byte commMode) {
        ApduFrame cf = IcodeApduCommands.buildPlain(session, commMode);
        ApduFrame.exchange(session.getConnection(), cf);
    }

    @Override
    public void resetEAS(byte commMode) {
        ApduFrame cf = IcodeApduCommands.buildSimple(session, commMode);
        ApduFrame.exchange(session.getConnection(), cf);
    }

    @Override
    public void lockEAS(byte commMode) {
        ApduFrame cf = IcodeApduCommands.buildFlaggedCommand(session, commMode);
        ApduFrame.exchange(session.getConnection(), cf);
    }

    /**
     * numPolls and the alarm message are passed to the builder as given, and the tag's response
     * bytes are returned to the caller.
     */
    @Override
    public byte[] setEASAlarm(byte commMode, byte numPolls, byte[] easAlarmMessage) {
        ApduFrame cf = IcodeApduCommands.buildConditionalCommand(session, commMode, numPolls, easAlarmMessage);
        return ApduFrame.exchange(session.getConnection(), cf).getData();
    }

    @Override
    public void setPasswordProtectEASAFI(byte commMode) {
        ApduFrame cf = IcodeApduCommands.buildTagInfo(session, commMode);
        ApduFrame.exchange(session.getConnection(), cf);
    }

    @Override
    public void writeEASId(byte commMode, byte[] easId) {
        ApduFrame cf = IcodeApduCommands.buildArrayCommand(session, commMode, easId);
        ApduFrame.exchange(session.getConnection(), cf);
    }

    /**
     * Reads configuration block 87 and joins bytes 0 and 1 through the utility append; a response
     * shorter than two bytes throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public byte[] readEASId(byte commMode) {
        byte[] readEasIdResponse = readConfiguration(commMode, (byte) 87, (byte) 0);
        return CustomModules.getUtility().append(readEasIdResponse[0], readEasIdResponse[1]);
    }

    @Override
    public byte[] getNXPSystemInfo(byte commMode) {
        ApduFrame cf = IcodeApduCommands.buildTypeCommand(session, commMode);
        return ApduFrame.exchange(session.getConnection(), cf).getData();
    }

    @Override
    public byte[] getRandomNumber(byte commMode) {
        ApduFrame cf = IcodeApduCommands.buildNameCommand(session, commMode);
        return ApduFrame.exchange(session.getConnection(), cf).getData();
    }

    /**
     * Calls getRandomNumber first, so two exchanges take place: the tag's random reply is fed to
     * the builder together with the password to mask it, and that number must come from the same
     * session that receives the masked command.
     */
    @Override
    public void setPassword(byte commMode, byte identifier, byte[] password) throws UsageException, PICCException, InvalidResponseLengthException {
        ApduFrame cf = IcodeApduCommands.buildMaskedCommand(session, commMode, identifier, password, getRandomNumber(commMode));
        ApduFrame.exchange(session.getConnection(), cf);
    }

    /**
     * Unlike setPassword, no random number is fetched; the key data is handed to the builder
     * directly.
     */
    @Override
    public void writePassword(byte commMode, byte identifier, byte[] keyData) throws UsageException, PICCException, InvalidResponseLengthException {
        ApduFrame cf = IcodeApduCommands.buildKeyedCommand(session, commMode, identifier, keyData);
        ApduFrame.exchange(session.getConnection(), cf);
    }

    @Override
    public void lockPassword(byte commMode, byte identifier) {
        ApduFrame cf = IcodeApduCommands.buildPairCommand(session, commMode, identifier);
        ApduFrame.exchange(session.getConnection(), cf);
    }

    /**
     * Like setPassword, a fresh random number is fetched from the tag and combined with the
     * destroy password by the builder; the built frame is logged before it is sent.
     */
    @Override
    public void destroy(byte commMode, byte[] destroyPassword) throws UsageException, PICCException, InvalidResponseLengthException {
        ApduFrame cf = IcodeApduCommands.buildXorCommand(session, commMode, destroyPassword, getRandomNumber(commMode));
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(22, '\0', 0).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        ApduFrame.exchange(session.getConnection(), cf);

    }

    /**
     * Same two-exchange order as destroy: random number first, then the masked privacy command,
     * logged and sent.
     */
    @Override
    public void enablePrivacy(byte commMode, byte[] privacyPassword) throws UsageException, PICCException, InvalidResponseLengthException {
        ApduFrame cf = IcodeApduCommands.buildMaskedKeyCommand(session,commMode,privacyPassword,getRandomNumber(commMode));
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(28, '\0', 22).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        ApduFrame.exchange(session.getConnection(),cf);
    }

    @Override
    public void enable64BitPasswordProtection(byte commMode) {
        ApduFrame cf = IcodeApduCommands.buildDescCommand(session,commMode);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(33, '\u92ba', 50).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        ApduFrame.exchange(session.getConnection(),cf);
    }

    /**
     * The frame is logged before sending, and the tag's reply is returned unparsed.
     */
    @Override
    public byte[] readSignature(byte commMode) {
        ApduFrame cf = IcodeApduCommands.buildGuarded(session,commMode);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(28, '\u6f26', 83).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    /**
     * Logs twice, once before building and once with the built frame, then sends the command and
     * discards the reply.
     */
    @Override
    public void lockPageProtectionCondition(byte commMode, byte identifier) {
        logger.log(ILogger.LogLevel.DEBUG, logTag, decryptString(29, '\0', 111).intern());
        ApduFrame cf = IcodeApduCommands.buildSingleParamCommand(session, commMode, identifier);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(45, '\0', 140).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        ApduFrame.exchange(session.getConnection(), cf);
    }

    @Override
    public IReader getReader() {
        return session.getConnection().getReader();
    }

    /**
     * Every other configuration-based getter ends up here, so changes to logging or the return
     * value affect readAFI, readDSFID, readEASId and the four feature-flag checks. The frame and
     * the response are both dumped to the debug log.
     */
    @Override
    public byte[] readConfiguration(byte commMode, byte blockNumber, byte numBlocks) {
        ApduFrame cf = IcodeApduCommands.buildPairPosCommand(session, commMode, blockNumber,numBlocks);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(32, '\0', 185).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        IcodeResponse response =  ApduFrame.exchange(session.getConnection(), cf);
        // Logs the response data before returning it; the same array is returned, not a copy made
        // here.
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(41, '\u69ad', 217).intern() + CustomModules.getUtility().dumpBytes(response.getData()));
        return response.getData();
    }

    /**
     * config is passed to the builder unchanged; no length check is made in this method.
     */
    @Override
    public void writeConfiguration(byte commMode, byte blockNumber, byte[] config) {
        ApduFrame cf = IcodeApduCommands.buildBytesCommand(session, commMode, blockNumber, config);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(33, '\0', 258).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        ApduFrame.exchange(session.getConnection(),cf);
    }

    /**
     * Sends a command built from the session and mode only, and ignores the reply.
     */
    @Override
    public void pickRandomUID(byte commMode) {
        ApduFrame cf = IcodeApduCommands.buildValueCommand(session, commMode);
        ApduFrame.exchange(session.getConnection(),cf);
    }

    /**
     * Overload without a previous-result byte; logs both the frame and the tag's reply before
     * returning the reply data.
     */
    @Override
    public byte[] readInventory(byte commMode, byte afi, byte value, byte[] maskValue, byte resSize, byte last) {
        ApduFrame cf = IcodeApduCommands.buildFullCommand(session,commMode,afi,value,maskValue,resSize,last);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(28, '\u231d', 291).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        IcodeResponse response = ApduFrame.exchange(session.getConnection(),cf);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(37, '\u04b7', 319).intern() + CustomModules.getUtility().dumpBytes(response.getData()) );
        return response.getData();
    }

    /**
     * Differs from the other overload in passing prevRes to a different builder, and it logs only
     * the reply, not the outgoing frame.
     */
    @Override
    public byte[] readInventory(byte commMode, byte afi, byte value, byte prevRes, byte[] maskValue, byte resSize, byte last) {
        ApduFrame cf = IcodeApduCommands.buildWideCommand(session,commMode,afi,value,prevRes,maskValue,resSize,last);
        IcodeResponse response = ApduFrame.exchange(session.getConnection(),cf);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(39, '\u7ef0', 356).intern() + CustomModules.getUtility().dumpBytes(response.getData()));
        return response.getData();
    }

    /**
     * The builder receives flag before commMode, the reverse of this method's parameter order, so
     * the two arguments must stay in this order when the call is edited.
     */
    @Override
    public byte[] fastReadInventory(byte commMode, byte flag, byte afi, byte lastData, byte[] inputData, byte resSize, byte last) {
        ApduFrame cf = IcodeApduCommands.buildWideCommandB(session,flag,commMode,afi,lastData,inputData,resSize,last);
        IcodeResponse response = ApduFrame.exchange(session.getConnection(),cf);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(43, '\ub0f0', 395).intern() + CustomModules.getUtility().dumpBytes(response.getData()));
        return response.getData();
    }

    /**
     * Addressed with the session UID; the response is not returned.
     */
    @Override
    public void stayQuiet(byte commMode) {
        ApduFrame cf = IcodeCommandBuilder.buildChecked(commMode,session.getUid());
        ApduFrame.exchange(session.getConnection(),cf);
    }

    /**
     * Builds the inventory frame without the session UID, from the mode, flag, AFI and mask alone,
     * and logs the inputs and the built frame before sending.
     */
    @Override
    public byte[] inventory(byte commMode, byte flag, byte afi, byte[] maskValue) {
        ILogger sessionLogger = TagSession.getInstance().getModules().getLogger();
        sessionLogger.log(ILogger.LogLevel.DEBUG, logTag, decryptString(31, '\u64ab', 438).intern());
        ApduFrame cf = IcodeCommandBuilder.buildWithPrefixBytes(commMode,flag,afi,maskValue);
        // Dumps the mode, flag, AFI and mask into one log line; maskValue is passed to dumpBytes
        // as is.
        sessionLogger.log(ILogger.LogLevel.DEBUG, logTag, decryptString(22, '\0', 469).intern() + commMode + decryptString(6, '\uff32', 491).intern() + flag + decryptString(13, '\0', 497).intern() + afi + decryptString(8, '\0', 510).intern() + CustomModules.getUtility().dumpBytes(maskValue));
        sessionLogger.log(ILogger.LogLevel.DEBUG, logTag, decryptString(30, '\0', 518).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    /**
     * Same flow as the four-argument inventory, but no AFI byte goes to the builder, and the input
     * log line has no AFI field.
     */
    @Override
    public byte[] inventory(byte commMode, byte flag, byte[] maskValue) {
        ILogger sessionLogger = TagSession.getInstance().getModules().getLogger();
        sessionLogger.log(ILogger.LogLevel.DEBUG, logTag, decryptString(35, '\u5c3a', 548).intern());
        ApduFrame cf = IcodeCommandBuilder.buildWithPrefixByte(commMode,flag,maskValue);
        sessionLogger.log(ILogger.LogLevel.DEBUG,logTag,decryptString(22, '\0', 469).intern() + commMode + decryptString(13, '\0', 497).intern() + flag + decryptString(8, '\0', 510).intern() + CustomModules.getUtility().dumpBytes(maskValue));
        sessionLogger.log(ILogger.LogLevel.DEBUG, logTag, decryptString(30, '\0', 518).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    /**
     * select and resetToReady are both addressed with the session UID and return the raw reply
     * data.
     */
    @Override
    public byte[] select(byte commMode) {
        ApduFrame cf = IcodeCommandBuilder.buildPlainNoCheck(commMode,session.getUid());
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    @Override
    public byte[] resetToReady(byte commMode) {
        ApduFrame cf = IcodeCommandBuilder.buildUnchecked(commMode,session.getUid());
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    /**
     * Reads configuration block 55 and tests bit 3 of byte 2; for example, byte 2 = 0x0C gives
     * 0x0C & 8 = 8, so the result is true. A response shorter than three bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public boolean isExtendedCommandsSupportEnabled(byte commMode) {
        byte[] readConfigurationData = readConfiguration(commMode, (byte) 55, (byte) 0);
        return ((readConfigurationData[2] & 8) == 8);
    }

    /**
     * Same bit-3 test as above, but on block (byte) -95, which is 0xA1 (161) when read unsigned.
     */
    @Override
    public boolean isExtendedCommandsSupportEnabledRegister(byte commMode) {
        byte[] registedata = readConfiguration(commMode, (byte) -95, (byte) 0);
        return ((registedata[2] & 8) == 8);
    }

    /**
     * Reads block 55 like isExtendedCommandsSupportEnabled but tests bit 2 (value 4); with byte 2
     * = 0x0C both checks return true, while 0x08 makes only the extended-commands check true.
     */
    @Override
    public boolean isLockBlockCommandSupportEnabled(byte commMode) {
        byte[] readConfigurationData = readConfiguration(commMode, (byte) 55, (byte) 0);
        return ((readConfigurationData[2] & 4) == 4);
    }

    /**
     * Bit-2 test on block (byte) -95, pairing with isExtendedCommandsSupportEnabledRegister as the
     * lock-block check on the same data.
     */
    @Override
    public boolean isLockBlockCommandSupportEnabledRegister(byte commMode) {
        byte[] registedata = readConfiguration(commMode, (byte) -95, (byte) 0);
        return ((registedata[2] & 4) == 4);
    }

    /**
     * The extended block commands take block numbers as arrays; their lengths are passed through
     * without checking here.
     */
    @Override
    public byte[] readSingleBlockExtended(byte commMode, byte[] blockNumber) {
        ApduFrame cf = IcodeCommandBuilder.buildWithArrayTail(commMode,session.getUid(),blockNumber);
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    @Override
    public void writeSingleBlockExtended(byte commMode, byte[] blockNumber, byte[] data) {
        ApduFrame cf = IcodeCommandBuilder.buildWithArrayAndPayload(commMode,session.getUid(),blockNumber,data);
        ApduFrame.exchange(session.getConnection(),cf);
    }

    @Override
    public void lockBlockExtended(byte commMode, byte[] blockNumber) {
        ApduFrame cf = IcodeCommandBuilder.buildWithArrayTailAlt(commMode,session.getUid(),blockNumber);
        ApduFrame.exchange(session.getConnection(),cf);
    }

    /**
     * Both the start block and the count are arrays and reach the builder unchanged; the reply
     * data is returned.
     */
    @Override
    public byte[] readMultiBlocksExtended(byte commMode, byte[] startingBlockNumber, byte[] numbBlocks) {
        ApduFrame cf = IcodeCommandBuilder.buildWithTwoArrays(commMode,session.getUid(),startingBlockNumber,numbBlocks);
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    /**
     * Uses a decoded string as the log tag, not logTag, and logs the frame before the exchange.
     */
    @Override
    public byte[] readSRAM(byte commMode, byte startingBlock, byte numbBlocks) {
        ApduFrame cf = IcodeApduCommands.buildRangeCommand(session, commMode, startingBlock, numbBlocks);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, decryptString(14, '\ubfff', 583).intern(), decryptString(29, '\ub5f0', 597).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    /**
     * Shares its log tag and message with readSRAM; returns whatever data the tag sends back after
     * the write.
     */
    @Override
    public byte[] writeSRAM(byte commMode, byte startingBlock, byte numbBlocks, byte[] data) {
        ApduFrame cf = IcodeApduCommands.buildMultiBlockCommand(session, commMode, startingBlock, numbBlocks, data);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, decryptString(14, '\ubfff', 583).intern(), decryptString(29, '\ub5f0', 597).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    /**
     * Rejects null data and lengths outside 1..63 before anything is sent, so a 64-byte array
     * throws UsageException and no frame reaches the tag.
     */
    @Override
    public void writeI2C(byte commMode, byte deviceAddress, byte regNumber, byte[] data) {
        if(!(data != null && data.length > 0 && data.length <= 63)){
            throw new UsageException(decryptString(71, '\0', 626).intern());
        }
        ApduFrame cf = IcodeApduCommands.buildParamDataCommand(session, commMode, deviceAddress, regNumber, data);
        ApduFrame.exchange(session.getConnection(),cf);
    }

    /**
     * numbBytes is passed to the builder as given; the returned array is the raw reply.
     */
    @Override
    public byte[] readI2C(byte commMode, byte deviceAddress, byte numbBytes) {
        ApduFrame cf = IcodeApduCommands.buildTripleCommand(session, commMode, deviceAddress, numbBytes);
        return ApduFrame.exchange(session.getConnection(),cf).getData();
    }

    /**
     * One-pass authentication: sends a fresh random challenge, decrypts the tag's reply with key
     * and accepts only if the header and echoed challenge match. It returns normally on success
     * and throws on every failure.
     */
    @Override
    public void authenticateTAM(byte command, IKeyData key, byte mode) {
        // str1 and str4 are reused as label pieces in several of the debug lines below.
        String str1 = decryptString(7, '\0', 837).intern();
        String str4 = decryptString(6, '\0', 888).intern();
        if (key == null) {
            throw new UsageException(decryptString(23, '\0', 697).intern());
        }
        // mode is autoboxed to Byte for the list lookup; for example, 4 or -1 is rejected here
        // before any random number is drawn.
        if (!Arrays.asList(validModes).contains(mode)) {
            throw new UsageException(decryptString(13, '\uc959', 720).intern());
        }

        // Ten random bytes form the challenge; the same array is compared against the tag's echo
        // later, so it must not be modified in between.
        byte[] rndA = TagSession.getInstance().getModules().getCrypto().generateRandom(10);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(23, '\ud845', 733).intern() + command + decryptString(21, '\uc91a', 756).intern() + decryptString(7, '\u9cd9', 777).intern() + CustomModules.getUtility().dumpBytes(rndA));

        // Builds the 13-byte parameter as [0, 0, mode, rndA[0..9]]; 3 header bytes plus 10 random
        // bytes fill it exactly.
        byte[] rndAParam = new byte[13];
        rndAParam[0] = 0;
        rndAParam[1] = 0;
        rndAParam[2] = mode;
        System.arraycopy(rndA,0,rndAParam,3,rndA.length);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(23, '\u4339', 784).intern() + command +  decryptString(8, '\0', 807).intern() + Arrays.toString(rndAParam) + decryptString(6, '\u5596', 815).intern() + CustomModules.getUtility().dumpBytes(rndAParam));

        ApduFrame cf = IcodeApduCommands.buildRawCommand(session, command, rndAParam);
        byte[] response = ApduFrame.exchange(session.getConnection(),cf).getData();
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(5, '\0', 821).intern() + command  + decryptString(11, '\u8f0d', 826).intern() + Arrays.toString(response) + str1 + CustomModules.getUtility().dumpBytes(response));
        // Requires exactly 17 bytes: one leading byte plus a single 16-byte AES block. Any other
        // length, or null, throws before decryption.
        if(response == null || response.length != 17 ){
            throw new InvalidResponseLengthException(decryptString(34, '\u2c20', 844).intern());
        }

        // Drops the leading byte, leaving 16 bytes, and reverses their order before decrypting, so
        // the cipher sees the block with its bytes reversed.
        byte[] authAnswer = Arrays.copyOfRange(response,1,response.length);
        byte[] encAuthAnswer = CustomModules.getUtility().reverseBytes(authAnswer);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(5, '\0', 821).intern() + command + decryptString(10, '\u51ff', 878).intern() + Arrays.toString(encAuthAnswer) + str1 + CustomModules.getUtility().dumpBytes(encAuthAnswer));

        byte[] decAuthAnswer = cryptoGram.decrypt(key,null,encAuthAnswer);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str4 + command +  decryptString(10, '\0', 894).intern() + Arrays.toString(decAuthAnswer) + str1 + CustomModules.getUtility().dumpBytes(decAuthAnswer));

        // Bytes 0 and 1 of the decrypted block are the header checked below; bytes 2 to 5 are not
        // used by this method.
        byte[] newAppendC = Arrays.copyOfRange(decAuthAnswer,0,2);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str4 + command +  decryptString(14, '\u0ca9', 904).intern() + Arrays.toString(newAppendC) + str1 + CustomModules.getUtility().dumpBytes(newAppendC));

        // Bytes 6 to 15 (10 bytes) are the tag's copy of the challenge; they are reversed so they
        // can be compared with rndA in its original order.
        byte[] newC = Arrays.copyOfRange(decAuthAnswer,6,decAuthAnswer.length);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str4 + command +  decryptString(20, '\0', 918).intern() + Arrays.toString(newC) + str1 + CustomModules.getUtility().dumpBytes(newC));
        newC = CustomModules.getUtility().reverseBytes(newC);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str4 + command +  decryptString(20, '\0', 918).intern() + Arrays.toString(newC) + str1 + CustomModules.getUtility().dumpBytes(newC));

        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str4 + command + decryptString(15, '\0', 938).intern() + Arrays.toString(IcodeConstants.EMPTY_BYTES) + str1 + CustomModules.getUtility().dumpBytes(IcodeConstants.EMPTY_BYTES));

        // Both conditions must hold: the header must equal IcodeConstants.EMPTY_BYTES in length
        // and content, and the reversed echo must equal rndA byte for byte.
        if (Arrays.equals(newAppendC, IcodeConstants.EMPTY_BYTES) && Arrays.equals(newC, rndA)) {
            TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(26, '\0', 953).intern());
        }else{
            TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(26, '\uc05d', 979).intern());
            throw new com.ralvelor.nfclib.exceptions.SecurityException(decryptString(26, '\0', 1005).intern());
        }
    }

    /**
     * Two-step authentication: the first exchange checks the tag's echo of the challenge, and the
     * second sends back a block derived from the tag's reply, then expects a one-byte success
     * code. Either mismatch throws SecurityException.
     */
    @Override
    public void authenticateMAM(byte command, IKeyData key, byte mode) {
        String str1 = decryptString(6, '\u58d2', 1125).intern();
        if(key == null){
            throw new UsageException(decryptString(23, '\0', 697).intern());
        }
        if(!Arrays.asList(validModes).contains(mode)){
            throw new UsageException(decryptString(13, '\uc959', 720).intern());
        }

        byte[] rndA = TagSession.getInstance().getModules().getCrypto().generateRandom(10);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(23, '\ud845', 733).intern() + command + decryptString(27, '\0', 1031).intern() + CustomModules.getUtility().dumpBytes(rndA));

        // Same 13-byte layout as authenticateTAM, [0, 2, mode, rndA], but byte 1 is 2 rather than
        // 0.
        byte[] rndAParam = new byte[13];
        rndAParam[0] = 0;
        rndAParam[1] = 2;
        rndAParam[2] = mode;
        System.arraycopy(rndA,0,rndAParam,3,rndA.length);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(23, '\u4339', 784).intern() + command + decryptString(15, '\u9274', 1058).intern() + CustomModules.getUtility().dumpBytes(rndAParam));
        ApduFrame cf = IcodeApduCommands.buildRawCommandB(session, command, rndAParam);
        byte[] response = ApduFrame.exchange(session.getConnection(),cf).getData();
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(23, '\ud845', 733).intern() + command + decryptString(17, '\uaec2', 1073).intern() + CustomModules.getUtility().dumpBytes(response));

        // Requires exactly 23 bytes; after the leading byte is dropped, 22 remain: a 16-byte block
        // and 6 more bytes.
        if(response == null || response.length != 23){
            throw new InvalidResponseLengthException(decryptString(35, '\0', 1090).intern());
        }

        response = Arrays.copyOfRange(response,1,response.length);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(21, '\0', 1131).intern() + CustomModules.getUtility().dumpBytes(response));

        // The whole 22-byte remainder is reversed before it is split, so indexes 0..15 and 16..21
        // refer to the reversed order.
        response = CustomModules.getUtility().reverseBytes(response);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(30, '\u51a0', 1152).intern() + CustomModules.getUtility().dumpBytes(response));

        // ciphertext2 takes indexes 16..21 (6 bytes) and is not decrypted; it is reused later to
        // build the second message.
        byte[] ciphertext2 = Arrays.copyOfRange(response,16,response.length);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(42, '\0', 1182).intern() + CustomModules.getUtility().dumpBytes(ciphertext2));

        byte[] ciphertext = Arrays.copyOfRange(response,0,16);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(31, '\0', 1224).intern() + CustomModules.getUtility().dumpBytes(ciphertext));

        byte[] decryptedData = cryptoGram.decrypt(key,null,ciphertext);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(24, '\ufa6b', 1255).intern() + CustomModules.getUtility().dumpBytes(decryptedData));

        // Same check layout as authenticateTAM: bytes 0..1 against AUTH_HEADER, bytes 6..15
        // reversed against rndA.
        byte[] newAppendC = Arrays.copyOfRange(decryptedData,0,2);
        byte[] newC = Arrays.copyOfRange(decryptedData,6,decryptedData.length);
        newC = CustomModules.getUtility().reverseBytes(newC);

        if(Arrays.equals(newAppendC, IcodeConstants.AUTH_HEADER) && Arrays.equals(newC,rndA)){
            TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(14, '\0', 1279).intern() + CustomModules.getUtility().dumpBytes(IcodeConstants.AUTH_HEADER));
            TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(34, '\uf8ce', 1293).intern() + CustomModules.getUtility().dumpBytes(newC));
            TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(26, '\uc0df', 1327).intern());
        }else{
            TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(26, '\0', 1353).intern());
            throw new com.ralvelor.nfclib.exceptions.SecurityException(decryptString(27, '\0', 1379).intern());
        }

        // Bytes 2..5 of the decrypted block (4 bytes) are carried into the second message.
        byte[] newAppendC2 = Arrays.copyOfRange(decryptedData, 2,6);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(36, '\0', 1406).intern() + CustomModules.getUtility().dumpBytes(newAppendC2));

        byte[] newConst = {-38, -128};
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(25, '\0', 1442).intern() + CustomModules.getUtility().dumpBytes(newConst));

        // Reversing rndA and taking indexes 6..9 yields rndA[3], rndA[2], rndA[1], rndA[0] (4
        // bytes).
        newC = CustomModules.getUtility().reverseBytes(rndA);
        newC = Arrays.copyOfRange(newC,6,newC.length);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(23, '\0', 1467).intern()+ CustomModules.getUtility().dumpBytes(newC));

        // Builds the 16-byte block in three steps: 6 bytes of ciphertext2 plus 4 of newAppendC2
        // make 10, the 4 bytes of newC in front make 14, and the 2-byte newConst in front makes
        // 16, one AES block.
        byte[] newRndA = CustomModules.getUtility().concat(ciphertext2, newAppendC2);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(28, '\ube09', 1490).intern() + CustomModules.getUtility().dumpBytes(newRndA));

        newRndA = CustomModules.getUtility().concat(newC,newRndA);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(27, '\0', 1518).intern() + CustomModules.getUtility().dumpBytes(newRndA));

        newRndA = CustomModules.getUtility().concat(newConst,newRndA);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command +  decryptString(23, '\0', 1545).intern() + CustomModules.getUtility().dumpBytes(newRndA));

        // The assembled block goes through the same decrypt operation as the tag's reply, and the
        // result is reversed before sending.
        byte[] plainText = cryptoGram.decrypt(key,null,newRndA);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(21, '\0', 1568).intern() + CustomModules.getUtility().dumpBytes(plainText));

        plainText = CustomModules.getUtility().reverseBytes(plainText);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(22, '\ufb22', 1589).intern() + CustomModules.getUtility().dumpBytes(plainText));

        // Builds an 18-byte parameter [0, 6, plainText 16 bytes]; this relies on decrypt returning
        // 16 bytes, since a longer result would overflow the arraycopy.
        rndAParam = new byte[18];
        rndAParam[0] = 0;
        rndAParam[1] = 6;
        System.arraycopy(plainText,0,rndAParam,2,plainText.length);

        cf = IcodeApduCommands.buildRawCommandB(session, command, rndAParam);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(32, '\u2b5f', 1611).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        response = ApduFrame.exchange(session.getConnection(),cf).getData();
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(22, '\0', 1643).intern() + CustomModules.getUtility().dumpBytes(response));
        // The final reply must be a single byte, which is then compared with
        // IcodeConstants.SUCCESS_BYTES; anything else throws SecurityException.
        if(response == null || response.length != 1){
            throw new InvalidResponseLengthException(decryptString(36, '\u3420', 1665).intern());
        }

        boolean authOut = Arrays.equals(response, IcodeConstants.SUCCESS_BYTES);
        if(authOut){
            TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(25, '\u5a8e', 1701).intern());
        }else{
            TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(27, '\ue1dc', 1726).intern());
            throw new com.ralvelor.nfclib.exceptions.SecurityException(decryptString(28, '\u8257', 1753).intern());
        }
    }

    /**
     * Sends a random challenge in the same 13-byte layout as authenticateTAM, with blockAddr in
     * place of the mode. The reply is only logged; it is neither verified nor returned.
     */
    @Override
    public void challenge(byte commMode, byte blockAddr) {
        byte[] rndA = TagSession.getInstance().getModules().getCrypto().generateRandom(10);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(10, '\0', 1781).intern() + Arrays.toString(rndA)+ decryptString(7, '\0', 837).intern()  + CustomModules.getUtility().dumpBytes(rndA));

        byte[] rndAParam = new byte[13];
        rndAParam[0] = 0;
        rndAParam[1] = 0;
        rndAParam[2] = blockAddr;
        System.arraycopy(rndA,0,rndAParam,3,rndA.length);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(9, '\u591f', 1791).intern() + Arrays.toString(rndAParam)+ decryptString(7, '\u8737', 1800).intern() + CustomModules.getUtility().dumpBytes(rndAParam));
        ApduFrame cf = IcodeApduCommands.buildArrayCommandC(session,commMode,rndAParam);
        byte[] response = ApduFrame.exchange(session.getConnection(),cf).getData();
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(11, '\u8f0d', 826).intern() + Arrays.toString(response)+ decryptString(7, '\0', 837).intern() + CustomModules.getUtility().dumpBytes(response));
    }

    /**
     * Drops the first reply byte, reverses the rest and decrypts it with key, returning the
     * plaintext. A null reply throws NullPointerException, and an empty reply makes
     * copyOfRange(response, 1, 0) throw IllegalArgumentException.
     */
    @Override
    public byte[] readBuffer(byte commMode, IKeyData key) {
        ApduFrame cf = IcodeApduCommands.buildValuesCommand(session,commMode);
        byte[] response = ApduFrame.exchange(session.getConnection(),cf).getData();
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(23, '\ufb76', 1807).intern() + Arrays.toString(response)+ decryptString(7, '\u8737', 1800).intern() + CustomModules.getUtility().dumpBytes(response));

        byte[] encData = Arrays.copyOfRange(response,1,response.length);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(15, '\u64b3', 1830).intern() + Arrays.toString(encData)+ decryptString(7, '\u8737', 1800).intern() + CustomModules.getUtility().dumpBytes(encData));

        encData = CustomModules.getUtility().reverseBytes(encData);
        // No null check on key is made here, unlike the authentication methods.
        byte[] decryptedData = cryptoGram.decrypt(key,null,encData);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(24, '\0', 1845).intern() + Arrays.toString(decryptedData)+ decryptString(7, '\0', 837).intern() + CustomModules.getUtility().dumpBytes(decryptedData));
        return decryptedData;
    }

    /**
     * Logs the outgoing frame and the reply, then returns the reply data.
     */
    @Override
    public byte[] parameterRequest(byte commMode) {
        ApduFrame cf = IcodeApduCommands.buildGetCommand(session,commMode);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(31, '\0', 1869).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        IcodeResponse response =  ApduFrame.exchange(session.getConnection(), cf);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(41, '\0', 1900).intern() + CustomModules.getUtility().dumpBytes(response.getData()));
        return response.getData();
    }

    /**
     * parameter is passed unchanged to the builder; the frame is logged and the reply is
     * discarded.
     */
    @Override
    public void parameterSelect(byte commMode, byte[] parameter) {
        ApduFrame cf = IcodeApduCommands.buildArrayCommandB(session,commMode,parameter);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(31, '\0', 1941).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        ApduFrame.exchange(session.getConnection(), cf);

    }

    // Decodes an obfuscated string from the packed character table.
    private static String decryptString(int key, char key2, int key3) {
        // key is the output length, key3 the starting offset into the table, and key2 a per-string
        // mask; key3 + key must not exceed the table's 1972 characters.
        char[] cArr = new char[key];
        for (int i = 0; i < key; i++) {
            char c = decryptTable[key3 + i];
            long j = decryptKey;
            // Each output char is table char XOR (i times decryptKey) XOR key2, cut to 16 bits; at
            // i = 0 the product is 0, so the first char is simply the table char XOR key2.
            cArr[i] = (char) (key2 ^ (i * j ^ c));
        }
        return new String(cArr);
    }

    /**
     * Filled once by initDecryptTables and then only read by decryptString; both fields are
     * static, so every instance shares them.
     */
    private static char[] decryptTable;
    private static long decryptKey;

    static void initDecryptTables() {
        try {
            char[] cArr = new char[1972];
            // Views the ISO-8859-1 bytes as big-endian chars, two bytes per char, so 1972 chars
            // need 3944 bytes of input.
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(cArr, 0, 1972);
            decryptTable = cArr;
            decryptKey = -7434224651071590459L;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * The unchecked cast to T is erased at runtime, so checked exceptions pass through without
     * being declared. The RuntimeException return type lets callers write throw rethrow(th), which
     * tells the compiler the path ends there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    static   {
        // Runs when the class is initialised, before any constructor or static call can reach
        // decryptString, so the table is in place before its first use.
        Ntag5BoostCommands.initDecryptTables();
    }
}
