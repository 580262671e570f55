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

abstract class Ntag5BoostCommands implements INTAG5Boost {

    private final Byte[] validModes = new Byte[]{0,1,2,3};
    final CustomModules modules;
    final TagSession session;
    final ILogger logger;
    private final ICryptoGram cryptoGram;
    private static final String logTag = "";

    Ntag5BoostCommands(CustomModules modules) {
        TagSession.init(modules);
        this.session = TagSession.getInstance();
        this.logger = modules.getLogger();
        this.cryptoGram = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        this.modules = modules;
    }

    @Override
    public byte[] readSingleBlock(byte commMode, byte blockNumber) {
        IcodeCommand cf = Iso15693Commands.buildRead(commMode, session.getUid(), blockNumber);
        return IcodeCommand.transceive(session.getConnection(), cf).getData();
    }

    @Override
    public void writeSingleBlock(byte commMode, byte blockNumber, byte[] data) {
        IcodeCommand cf = Iso15693Commands.buildWrite(commMode, session.getUid(), blockNumber, data);
        IcodeCommand.transceive(session.getConnection(), cf);

    }

    @Override
    public void lockBlock(byte commMode, byte blockNumber) {
        IcodeCommand cf = Iso15693Commands.buildLockBlock(commMode, session.getUid(), blockNumber);
        IcodeCommand.transceive(session.getConnection(), cf);
    }

    @Override
    public byte[] readMultipleBlocks(byte commMode, byte blockNumber, byte numBlocks) {
        IcodeCommand cf = Iso15693Commands.buildReadMultiple(commMode, session.getUid(), blockNumber, numBlocks);
        return IcodeCommand.transceive(session.getConnection(), cf).getData();
    }

    @Override
    public void writeAFI(byte commMode, byte afi) {
        IcodeCommand cf = Iso15693Commands.buildWithTrailingByte(commMode,session.getUid(),afi);
        IcodeCommand.transceive(session.getConnection(),cf);
    }

    @Override
    public byte readAFI(byte commMode) {
        byte[] response = readConfiguration(commMode, (byte) 85, (byte) 0);
        return response[0];
    }

    @Override
    public void lockAFI(byte commMode) {
        IcodeCommand cf = Iso15693Commands.buildLockAfi(commMode,session.getUid());
        IcodeCommand.transceive(session.getConnection(),cf);
    }

    @Override
    public void writeDSFID(byte commMode, byte dsfid) {
        IcodeCommand cf = Iso15693Commands.buildWriteDsfid(commMode,session.getUid(),dsfid);
        IcodeCommand.transceive(session.getConnection(),cf);
    }

    @Override
    public void lockDSFID(byte commMode) {
        IcodeCommand cf = Iso15693Commands.buildLockDsfid(commMode,session.getUid());
        IcodeCommand.transceive(session.getConnection(),cf);
    }

    @Override
    public byte readDSFID(byte commMode) {
        byte[] response = readConfiguration(commMode, (byte) 86, (byte) 0);
        return response[0];
    }

    @Override
    public byte[] getSystemInfo(byte commMode) {
        IcodeCommand cf = Iso15693Commands.buildSystemInfo(commMode,session.getUid());
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public byte[] getMultipleBlockSecurityStatus(byte commMode, byte startingBlock, byte numBlocks) throws PICCException, InvalidResponseLengthException {
        IcodeCommand cf = Iso15693Commands.buildWithBytePair(commMode,session.getUid(),startingBlock,numBlocks);
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public byte[] fastReadMultiBlocks(byte commMode, byte startingBlock, byte numBlocks) {
        IcodeCommand cf = Iso15693Commands.buildFastReadMulti(commMode,session.getUid(),startingBlock,numBlocks);
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public byte[] getSystemInfoExtended(byte commMode, byte[] blockNr) {
        IcodeCommand cf = Iso15693Commands.buildSystemInfoExtended(commMode,session.getUid(),blockNr);
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public byte[] getExtendedMultipleBlockSecurityStatus(byte commMode, byte[] startingBlockNummber, byte[] numBlocks) throws PICCException, InvalidResponseLengthException, UsageException {
        IcodeCommand cf = Iso15693Commands.buildExtendedSecurityStatus(commMode,session.getUid(),startingBlockNummber,numBlocks);
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public byte[] fastReadMultiBlockExtended(byte commMode, byte[] startingBlock, byte[] numBlocks) {
        IcodeCommand cf = Iso15693Commands.buildWithCheckedPartsAlt(commMode,session.getUid(),startingBlock,numBlocks);
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public void setEAS(byte commMode) {
        IcodeCommand cf = NxpCustomCommands.buildSetEas(session, commMode);
        IcodeCommand.transceive(session.getConnection(), cf);
    }

    @Override
    public void resetEAS(byte commMode) {
        IcodeCommand cf = NxpCustomCommands.buildResetEas(session, commMode);
        IcodeCommand.transceive(session.getConnection(), cf);
    }

    @Override
    public void lockEAS(byte commMode) {
        IcodeCommand cf = NxpCustomCommands.buildFlaggedCommand(session, commMode);
        IcodeCommand.transceive(session.getConnection(), cf);
    }

    @Override
    public byte[] setEASAlarm(byte commMode, byte numPolls, byte[] easAlarmMessage) {
        IcodeCommand cf = NxpCustomCommands.buildEasAlarm(session, commMode, numPolls, easAlarmMessage);
        return IcodeCommand.transceive(session.getConnection(), cf).getData();
    }

    @Override
    public void setPasswordProtectEASAFI(byte commMode) {
        IcodeCommand cf = NxpCustomCommands.buildPasswordProtectEasAfi(session, commMode);
        IcodeCommand.transceive(session.getConnection(), cf);
    }

    @Override
    public void writeEASId(byte commMode, byte[] easId) {
        IcodeCommand cf = NxpCustomCommands.buildWriteEasId(session, commMode, easId);
        IcodeCommand.transceive(session.getConnection(), cf);
    }

    @Override
    public byte[] readEASId(byte commMode) {
        byte[] readEasIdResponse = readConfiguration(commMode, (byte) 87, (byte) 0);
        return CustomModules.getUtility().append(readEasIdResponse[0], readEasIdResponse[1]);
    }

    @Override
    public byte[] getNXPSystemInfo(byte commMode) {
        IcodeCommand cf = NxpCustomCommands.buildNxpSystemInfo(session, commMode);
        return IcodeCommand.transceive(session.getConnection(), cf).getData();
    }

    @Override
    public byte[] getRandomNumber(byte commMode) {
        IcodeCommand cf = NxpCustomCommands.buildGetRandom(session, commMode);
        return IcodeCommand.transceive(session.getConnection(), cf).getData();
    }

    @Override
    public void setPassword(byte commMode, byte identifier, byte[] password) throws UsageException, PICCException, InvalidResponseLengthException {
        IcodeCommand cf = NxpCustomCommands.buildSetPassword(session, commMode, identifier, password, getRandomNumber(commMode));
        IcodeCommand.transceive(session.getConnection(), cf);
    }

    @Override
    public void writePassword(byte commMode, byte identifier, byte[] keyData) throws UsageException, PICCException, InvalidResponseLengthException {
        IcodeCommand cf = NxpCustomCommands.buildKeyedCommand(session, commMode, identifier, keyData);
        IcodeCommand.transceive(session.getConnection(), cf);
    }

    @Override
    public void lockPassword(byte commMode, byte identifier) {
        IcodeCommand cf = NxpCustomCommands.buildPairCommand(session, commMode, identifier);
        IcodeCommand.transceive(session.getConnection(), cf);
    }

    @Override
    public void destroy(byte commMode, byte[] destroyPassword) throws UsageException, PICCException, InvalidResponseLengthException {
        IcodeCommand cf = NxpCustomCommands.buildDestroy(session, commMode, destroyPassword, getRandomNumber(commMode));
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(22, '\0', 0).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        IcodeCommand.transceive(session.getConnection(), cf);

    }

    @Override
    public void enablePrivacy(byte commMode, byte[] privacyPassword) throws UsageException, PICCException, InvalidResponseLengthException {
        IcodeCommand cf = NxpCustomCommands.buildMaskedKeyCommand(session,commMode,privacyPassword,getRandomNumber(commMode));
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(28, '\0', 22).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        IcodeCommand.transceive(session.getConnection(),cf);
    }

    @Override
    public void enable64BitPasswordProtection(byte commMode) {
        IcodeCommand cf = NxpCustomCommands.buildEnable64Bit(session,commMode);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(33, '\u92ba', 50).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        IcodeCommand.transceive(session.getConnection(),cf);
    }

    @Override
    public byte[] readSignature(byte commMode) {
        IcodeCommand cf = NxpCustomCommands.buildReadSignature(session,commMode);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(28, '\u6f26', 83).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public void lockPageProtectionCondition(byte commMode, byte identifier) {
        logger.log(ILogger.LogLevel.DEBUG, logTag, decryptString(29, '\0', 111).intern());
        IcodeCommand cf = NxpCustomCommands.buildLockPageProtection(session, commMode, identifier);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(45, '\0', 140).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        IcodeCommand.transceive(session.getConnection(), cf);
    }

    @Override
    public IReader getReader() {
        return session.getConnection().getReader();
    }

    @Override
    public byte[] readConfiguration(byte commMode, byte blockNumber, byte numBlocks) {
        IcodeCommand cf = NxpCustomCommands.buildReadConfig(session, commMode, blockNumber,numBlocks);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(32, '\0', 185).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        IcodeResponse response =  IcodeCommand.transceive(session.getConnection(), cf);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(41, '\u69ad', 217).intern() + CustomModules.getUtility().dumpBytes(response.getData()));
        return response.getData();
    }

    @Override
    public void writeConfiguration(byte commMode, byte blockNumber, byte[] config) {
        IcodeCommand cf = NxpCustomCommands.buildWriteConfig(session, commMode, blockNumber, config);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(33, '\0', 258).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        IcodeCommand.transceive(session.getConnection(),cf);
    }

    @Override
    public void pickRandomUID(byte commMode) {
        IcodeCommand cf = NxpCustomCommands.buildPickRandomUid(session, commMode);
        IcodeCommand.transceive(session.getConnection(),cf);
    }

    @Override
    public byte[] readInventory(byte commMode, byte afi, byte value, byte[] maskValue, byte resSize, byte last) {
        IcodeCommand cf = NxpCustomCommands.buildInventory(session,commMode,afi,value,maskValue,resSize,last);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(28, '\u231d', 291).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        IcodeResponse response = IcodeCommand.transceive(session.getConnection(),cf);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(37, '\u04b7', 319).intern() + CustomModules.getUtility().dumpBytes(response.getData()) );
        return response.getData();
    }

    @Override
    public byte[] readInventory(byte commMode, byte afi, byte value, byte prevRes, byte[] maskValue, byte resSize, byte last) {
        IcodeCommand cf = NxpCustomCommands.buildInventoryExt(session,commMode,afi,value,prevRes,maskValue,resSize,last);
        IcodeResponse response = IcodeCommand.transceive(session.getConnection(),cf);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(39, '\u7ef0', 356).intern() + CustomModules.getUtility().dumpBytes(response.getData()));
        return response.getData();
    }

    @Override
    public byte[] fastReadInventory(byte commMode, byte flag, byte afi, byte lastData, byte[] inputData, byte resSize, byte last) {
        IcodeCommand cf = NxpCustomCommands.buildFastInventory(session,flag,commMode,afi,lastData,inputData,resSize,last);
        IcodeResponse response = IcodeCommand.transceive(session.getConnection(),cf);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(43, '\ub0f0', 395).intern() + CustomModules.getUtility().dumpBytes(response.getData()));
        return response.getData();
    }

    @Override
    public void stayQuiet(byte commMode) {
        IcodeCommand cf = Iso15693Commands.buildChecked(commMode,session.getUid());
        IcodeCommand.transceive(session.getConnection(),cf);
    }

    @Override
    public byte[] inventory(byte commMode, byte flag, byte afi, byte[] maskValue) {
        ILogger sessionLogger = TagSession.getInstance().getModules().getLogger();
        sessionLogger.log(ILogger.LogLevel.DEBUG, logTag, decryptString(31, '\u64ab', 438).intern());
        IcodeCommand cf = Iso15693Commands.buildInventory(commMode,flag,afi,maskValue);
        sessionLogger.log(ILogger.LogLevel.DEBUG, logTag, decryptString(22, '\0', 469).intern() + commMode + decryptString(6, '\uff32', 491).intern() + flag + decryptString(13, '\0', 497).intern() + afi + decryptString(8, '\0', 510).intern() + CustomModules.getUtility().dumpBytes(maskValue));
        sessionLogger.log(ILogger.LogLevel.DEBUG, logTag, decryptString(30, '\0', 518).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public byte[] inventory(byte commMode, byte flag, byte[] maskValue) {
        ILogger sessionLogger = TagSession.getInstance().getModules().getLogger();
        sessionLogger.log(ILogger.LogLevel.DEBUG, logTag, decryptString(35, '\u5c3a', 548).intern());
        IcodeCommand cf = Iso15693Commands.buildInventoryShort(commMode,flag,maskValue);
        sessionLogger.log(ILogger.LogLevel.DEBUG,logTag,decryptString(22, '\0', 469).intern() + commMode + decryptString(13, '\0', 497).intern() + flag + decryptString(8, '\0', 510).intern() + CustomModules.getUtility().dumpBytes(maskValue));
        sessionLogger.log(ILogger.LogLevel.DEBUG, logTag, decryptString(30, '\0', 518).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public byte[] select(byte commMode) {
        IcodeCommand cf = Iso15693Commands.buildSelect(commMode,session.getUid());
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public byte[] resetToReady(byte commMode) {
        IcodeCommand cf = Iso15693Commands.buildResetToReady(commMode,session.getUid());
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public boolean isExtendedCommandsSupportEnabled(byte commMode) {
        byte[] readConfigurationData = readConfiguration(commMode, (byte) 55, (byte) 0);
        return ((readConfigurationData[2] & 8) == 8);
    }

    @Override
    public boolean isExtendedCommandsSupportEnabledRegister(byte commMode) {
        byte[] registedata = readConfiguration(commMode, (byte) -95, (byte) 0);
        return ((registedata[2] & 8) == 8);
    }

    @Override
    public boolean isLockBlockCommandSupportEnabled(byte commMode) {
        byte[] readConfigurationData = readConfiguration(commMode, (byte) 55, (byte) 0);
        return ((readConfigurationData[2] & 4) == 4);
    }

    @Override
    public boolean isLockBlockCommandSupportEnabledRegister(byte commMode) {
        byte[] registedata = readConfiguration(commMode, (byte) -95, (byte) 0);
        return ((registedata[2] & 4) == 4);
    }

    @Override
    public byte[] readSingleBlockExtended(byte commMode, byte[] blockNumber) {
        IcodeCommand cf = Iso15693Commands.buildReadSingleExtended(commMode,session.getUid(),blockNumber);
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public void writeSingleBlockExtended(byte commMode, byte[] blockNumber, byte[] data) {
        IcodeCommand cf = Iso15693Commands.buildWriteSingleExtended(commMode,session.getUid(),blockNumber,data);
        IcodeCommand.transceive(session.getConnection(),cf);
    }

    @Override
    public void lockBlockExtended(byte commMode, byte[] blockNumber) {
        IcodeCommand cf = Iso15693Commands.buildLockBlockExtended(commMode,session.getUid(),blockNumber);
        IcodeCommand.transceive(session.getConnection(),cf);
    }

    @Override
    public byte[] readMultiBlocksExtended(byte commMode, byte[] startingBlockNumber, byte[] numbBlocks) {
        IcodeCommand cf = Iso15693Commands.buildReadMultiExtended(commMode,session.getUid(),startingBlockNumber,numbBlocks);
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public byte[] readSRAM(byte commMode, byte startingBlock, byte numbBlocks) {
        IcodeCommand cf = NxpCustomCommands.buildReadSram(session, commMode, startingBlock, numbBlocks);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, decryptString(14, '\ubfff', 583).intern(), decryptString(29, '\ub5f0', 597).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public byte[] writeSRAM(byte commMode, byte startingBlock, byte numbBlocks, byte[] data) {
        IcodeCommand cf = NxpCustomCommands.buildWriteSram(session, commMode, startingBlock, numbBlocks, data);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, decryptString(14, '\ubfff', 583).intern(), decryptString(29, '\ub5f0', 597).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public void writeI2C(byte commMode, byte deviceAddress, byte regNumber, byte[] data) {
        if(!(data != null && data.length > 0 && data.length <= 63)){
            throw new UsageException(decryptString(71, '\0', 626).intern());
        }
        IcodeCommand cf = NxpCustomCommands.buildWriteI2c(session, commMode, deviceAddress, regNumber, data);
        IcodeCommand.transceive(session.getConnection(),cf);
    }

    @Override
    public byte[] readI2C(byte commMode, byte deviceAddress, byte numbBytes) {
        IcodeCommand cf = NxpCustomCommands.buildReadI2c(session, commMode, deviceAddress, numbBytes);
        return IcodeCommand.transceive(session.getConnection(),cf).getData();
    }

    @Override
    public void authenticateTAM(byte command, IKeyData key, byte mode) {
        String str1 = decryptString(7, '\0', 837).intern();
        String str4 = decryptString(6, '\0', 888).intern();
        if (key == null) {
            throw new UsageException(decryptString(23, '\0', 697).intern());
        }
        if (!Arrays.asList(validModes).contains(mode)) {
            throw new UsageException(decryptString(13, '\uc959', 720).intern());
        }

        byte[] rndA = TagSession.getInstance().getModules().getCrypto().generateRandom(10);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(23, '\ud845', 733).intern() + command + decryptString(21, '\uc91a', 756).intern() + decryptString(7, '\u9cd9', 777).intern() + CustomModules.getUtility().dumpBytes(rndA));

        byte[] rndAParam = new byte[13];
        rndAParam[0] = 0;
        rndAParam[1] = 0;
        rndAParam[2] = mode;
        System.arraycopy(rndA,0,rndAParam,3,rndA.length);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(23, '\u4339', 784).intern() + command +  decryptString(8, '\0', 807).intern() + Arrays.toString(rndAParam) + decryptString(6, '\u5596', 815).intern() + CustomModules.getUtility().dumpBytes(rndAParam));

        IcodeCommand cf = NxpCustomCommands.buildAuthTam(session, command, rndAParam);
        byte[] response = IcodeCommand.transceive(session.getConnection(),cf).getData();
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(5, '\0', 821).intern() + command  + decryptString(11, '\u8f0d', 826).intern() + Arrays.toString(response) + str1 + CustomModules.getUtility().dumpBytes(response));
        if(response == null || response.length != 17 ){
            throw new InvalidResponseLengthException(decryptString(34, '\u2c20', 844).intern());
        }

        byte[] authAnswer = Arrays.copyOfRange(response,1,response.length);
        byte[] encAuthAnswer = CustomModules.getUtility().reverseBytes(authAnswer);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(5, '\0', 821).intern() + command + decryptString(10, '\u51ff', 878).intern() + Arrays.toString(encAuthAnswer) + str1 + CustomModules.getUtility().dumpBytes(encAuthAnswer));

        byte[] decAuthAnswer = cryptoGram.decrypt(key,null,encAuthAnswer);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str4 + command +  decryptString(10, '\0', 894).intern() + Arrays.toString(decAuthAnswer) + str1 + CustomModules.getUtility().dumpBytes(decAuthAnswer));

        byte[] newAppendC = Arrays.copyOfRange(decAuthAnswer,0,2);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str4 + command +  decryptString(14, '\u0ca9', 904).intern() + Arrays.toString(newAppendC) + str1 + CustomModules.getUtility().dumpBytes(newAppendC));

        byte[] newC = Arrays.copyOfRange(decAuthAnswer,6,decAuthAnswer.length);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str4 + command +  decryptString(20, '\0', 918).intern() + Arrays.toString(newC) + str1 + CustomModules.getUtility().dumpBytes(newC));
        newC = CustomModules.getUtility().reverseBytes(newC);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str4 + command +  decryptString(20, '\0', 918).intern() + Arrays.toString(newC) + str1 + CustomModules.getUtility().dumpBytes(newC));

        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str4 + command + decryptString(15, '\0', 938).intern() + Arrays.toString(IcodeConstants.EMPTY_BYTES) + str1 + CustomModules.getUtility().dumpBytes(IcodeConstants.EMPTY_BYTES));

        if (Arrays.equals(newAppendC, IcodeConstants.EMPTY_BYTES) && Arrays.equals(newC, rndA)) {
            TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(26, '\0', 953).intern());
        }else{
            TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(26, '\uc05d', 979).intern());
            throw new com.ralvelor.nfclib.exceptions.SecurityException(decryptString(26, '\0', 1005).intern());
        }
    }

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

        byte[] rndAParam = new byte[13];
        rndAParam[0] = 0;
        rndAParam[1] = 2;
        rndAParam[2] = mode;
        System.arraycopy(rndA,0,rndAParam,3,rndA.length);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(23, '\u4339', 784).intern() + command + decryptString(15, '\u9274', 1058).intern() + CustomModules.getUtility().dumpBytes(rndAParam));
        IcodeCommand cf = NxpCustomCommands.buildAuthMam(session, command, rndAParam);
        byte[] response = IcodeCommand.transceive(session.getConnection(),cf).getData();
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(23, '\ud845', 733).intern() + command + decryptString(17, '\uaec2', 1073).intern() + CustomModules.getUtility().dumpBytes(response));

        if(response == null || response.length != 23){
            throw new InvalidResponseLengthException(decryptString(35, '\0', 1090).intern());
        }

        response = Arrays.copyOfRange(response,1,response.length);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(21, '\0', 1131).intern() + CustomModules.getUtility().dumpBytes(response));

        response = CustomModules.getUtility().reverseBytes(response);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(30, '\u51a0', 1152).intern() + CustomModules.getUtility().dumpBytes(response));

        byte[] ciphertext2 = Arrays.copyOfRange(response,16,response.length);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(42, '\0', 1182).intern() + CustomModules.getUtility().dumpBytes(ciphertext2));

        byte[] ciphertext = Arrays.copyOfRange(response,0,16);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(31, '\0', 1224).intern() + CustomModules.getUtility().dumpBytes(ciphertext));

        byte[] decryptedData = cryptoGram.decrypt(key,null,ciphertext);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(24, '\ufa6b', 1255).intern() + CustomModules.getUtility().dumpBytes(decryptedData));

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

        byte[] newAppendC2 = Arrays.copyOfRange(decryptedData, 2,6);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(36, '\0', 1406).intern() + CustomModules.getUtility().dumpBytes(newAppendC2));

        byte[] newConst = {-38, -128};
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(25, '\0', 1442).intern() + CustomModules.getUtility().dumpBytes(newConst));

        newC = CustomModules.getUtility().reverseBytes(rndA);
        newC = Arrays.copyOfRange(newC,6,newC.length);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(23, '\0', 1467).intern()+ CustomModules.getUtility().dumpBytes(newC));

        byte[] newRndA = CustomModules.getUtility().concat(ciphertext2, newAppendC2);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(28, '\ube09', 1490).intern() + CustomModules.getUtility().dumpBytes(newRndA));

        newRndA = CustomModules.getUtility().concat(newC,newRndA);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(27, '\0', 1518).intern() + CustomModules.getUtility().dumpBytes(newRndA));

        newRndA = CustomModules.getUtility().concat(newConst,newRndA);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command +  decryptString(23, '\0', 1545).intern() + CustomModules.getUtility().dumpBytes(newRndA));

        byte[] plainText = cryptoGram.decrypt(key,null,newRndA);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(21, '\0', 1568).intern() + CustomModules.getUtility().dumpBytes(plainText));

        plainText = CustomModules.getUtility().reverseBytes(plainText);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(22, '\ufb22', 1589).intern() + CustomModules.getUtility().dumpBytes(plainText));

        rndAParam = new byte[18];
        rndAParam[0] = 0;
        rndAParam[1] = 6;
        System.arraycopy(plainText,0,rndAParam,2,plainText.length);

        cf = NxpCustomCommands.buildAuthMam(session, command, rndAParam);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(32, '\u2b5f', 1611).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        response = IcodeCommand.transceive(session.getConnection(),cf).getData();
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, str1 + command + decryptString(22, '\0', 1643).intern() + CustomModules.getUtility().dumpBytes(response));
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
        IcodeCommand cf = NxpCustomCommands.buildArrayCommandC(session,commMode,rndAParam);
        byte[] response = IcodeCommand.transceive(session.getConnection(),cf).getData();
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(11, '\u8f0d', 826).intern() + Arrays.toString(response)+ decryptString(7, '\0', 837).intern() + CustomModules.getUtility().dumpBytes(response));
    }

    @Override
    public byte[] readBuffer(byte commMode, IKeyData key) {
        IcodeCommand cf = NxpCustomCommands.buildReadBuffer(session,commMode);
        byte[] response = IcodeCommand.transceive(session.getConnection(),cf).getData();
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(23, '\ufb76', 1807).intern() + Arrays.toString(response)+ decryptString(7, '\u8737', 1800).intern() + CustomModules.getUtility().dumpBytes(response));

        byte[] encData = Arrays.copyOfRange(response,1,response.length);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(15, '\u64b3', 1830).intern() + Arrays.toString(encData)+ decryptString(7, '\u8737', 1800).intern() + CustomModules.getUtility().dumpBytes(encData));

        encData = CustomModules.getUtility().reverseBytes(encData);
        byte[] decryptedData = cryptoGram.decrypt(key,null,encData);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(24, '\0', 1845).intern() + Arrays.toString(decryptedData)+ decryptString(7, '\0', 837).intern() + CustomModules.getUtility().dumpBytes(decryptedData));
        return decryptedData;
    }

    @Override
    public byte[] parameterRequest(byte commMode) {
        IcodeCommand cf = NxpCustomCommands.buildParameterRequest(session,commMode);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(31, '\0', 1869).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        IcodeResponse response =  IcodeCommand.transceive(session.getConnection(), cf);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(41, '\0', 1900).intern() + CustomModules.getUtility().dumpBytes(response.getData()));
        return response.getData();
    }

    @Override
    public void parameterSelect(byte commMode, byte[] parameter) {
        IcodeCommand cf = NxpCustomCommands.buildParameterSelect(session,commMode,parameter);
        TagSession.getInstance().getModules().getLogger().log(ILogger.LogLevel.DEBUG, logTag, decryptString(31, '\0', 1941).intern() + CustomModules.getUtility().dumpBytes(cf.toBytes()));
        IcodeCommand.transceive(session.getConnection(), cf);

    }

    // Decodes an obfuscated string from the packed character table.
    private static String decryptString(int key, char key2, int key3) {
        char[] cArr = new char[key];
        for (int i = 0; i < key; i++) {
            char c = decryptTable[key3 + i];
            long j = decryptKey;
            cArr[i] = (char) (key2 ^ (i * j ^ c));
        }
        return new String(cArr);
    }

    private static char[] decryptTable;
    private static long decryptKey;

    static void initDecryptTables() {
        try {
            char[] cArr = new char[1972];
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(cArr, 0, 1972);
            decryptTable = cArr;
            decryptKey = -7434224651071590459L;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    static   {
        Ntag5BoostCommands.initDecryptTables();
    }
}
