package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

//this class impl MIFARE Prime
class AESSecureMessagingTypeInitializer implements ISecureMessagingTypeInitializer {

    private static final boolean enableAuthLogs = false;

    private final ICrypto mCrypto;
    private final ICryptoGram aesCBCModeCryptoGram;
    private final ICryptoGram aesECBModeCryptoGram;

    private final IMIFAREPrimeAPDUHandler apduHandler;

    private final ILogger mLogger;

    private IKeyData authKey;
    private boolean isNonFirstAuthentication = false;
    private int keyNumber;


	private static final String TAG = AESSecureMessagingTypeInitializer.class.getSimpleName();
    private static char [] encodedChars = {};
    private static long xorKey = -8603686201217585295L;
    private static int stateA = 1;
    private static int stateB = 0;
    AESSecureMessagingTypeInitializer(CustomModules modules) {
        this.mCrypto = modules.getCrypto();

        this.aesCBCModeCryptoGram = mCrypto.getAESCrypto(ICrypto.CryptAlgoMode.CBC);
        this.aesECBModeCryptoGram = mCrypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB);

        this.mLogger = modules.getLogger();

        MIFAREPrimeAPDUHandler.INS.setAPDUHandler(modules.getTransceive());
        apduHandler = MIFAREPrimeAPDUHandler.INS;
    }

    @Override
    public void initialize(byte keyNumber, byte[] state, Object key) {

        logDebug(decryptString('\u0000', 35, 0).intern());
        logDebug(decryptString('\u24a0', 10, 35).intern()+keyNumber+ decryptString('\uf38a', 12, 45).intern()+
                CustomModules.getUtility().byteToHexString(state)+decryptString('\u807d', 13, 57).intern()+key+decryptString('\u12ad', 28, 70).intern()+
                isNonFirstAuthentication);
        this.keyNumber = keyNumber;

        // Generate Secure Messaging command part1
        CommandAPDU generateSecureMessagingPart1Command = generateSecureMessagingPart1Command(keyNumber, state, key);
        // Get the response APDU from Tag.
        ResponseAPDU generateSecureMessagingPart1RCommand = apduHandler
                .transceive(generateSecureMessagingPart1Command);
        authKey = (IKeyData) key;

        // Handle the response of part 1 and build the part 2 command
        Object[] handleSecureMessagingPart1ResponseAndGeneratePart2Command = handleSecureMessagingPart1ResponseAndGeneratePart2Command(generateSecureMessagingPart1RCommand);

        // Send the part 2 command to the Tag and get its response
        ResponseAPDU generateSecureMessagingPart2RCommand = apduHandler
                .transceive((CommandAPDU) handleSecureMessagingPart1ResponseAndGeneratePart2Command[0]);

        // Handling the response from Tag
        handleSecureMessagingPart2Response((byte[])handleSecureMessagingPart1ResponseAndGeneratePart2Command[1],(byte[])handleSecureMessagingPart1ResponseAndGeneratePart2Command[2],generateSecureMessagingPart2RCommand);
        stateB = (stateA + 125)%128;
        boolean z = (stateA + 125)%2!=0;
        if (!z)
        {
            return;
        }
        Object obj[] = null;
        int i = obj.length;
    }

    @Override
    public CommandAPDU generateSecureMessagingPart1Command(byte keyNumber,
            byte[] state, Object key) {

        byte[] keyNo = { keyNumber };
        if(state == null)
        {
            state = new byte[0];
            stateA = (stateB + 99)%128;
            boolean z = (stateB + 99)%2==0;
        }
        // generate the authentication part 1 command
        CommandAPDU capdu = null;
        if (this.isNonFirstAuthentication) {
            capdu = new CommandAPDU((byte) 0x90, (byte) 0x77,
                    (byte) 0x00, (byte) 0x00);
            capdu.setCommandData(keyNo);
        } else {
            byte [] keyHeader = {(byte) state.length};
            byte [] d1 = CustomModules.getUtility().append(
                    new byte[][] { keyNo,
                            keyHeader, state });
            capdu = new CommandAPDU((byte) 0x90, (byte) 0x71,
                    (byte) 0x00, (byte) 0x00);
            capdu.setCommandData(d1);
            stateA = (stateB + 35)%128;
            boolean z = (stateB + 35)%2==0;
        }

        return capdu;
    }

    @Override
    public Object[] handleSecureMessagingPart1ResponseAndGeneratePart2Command(
            ResponseAPDU rapduNFCLib) {
        stateB = (stateA + 11)%128;
        boolean z = (stateA + 11)%2!=0;
        verifyResponse(rapduNFCLib.getResponseCode());
        if (z)
        {
            Object obj[] = null;
            int i = obj.length;
        }

             if(rapduNFCLib.getResponseData() != null
                     && rapduNFCLib.getResponseData().length == 16)
            {
            // step3a - decrypt(encAB)
            byte[] decRandomA = aesDecrypt(rapduNFCLib.getResponseData());
            logDebug(decryptString('\uf2d2', 20, 125).intern()
                    + CustomModules.getUtility().byteToHexString(decRandomA));
            // step 3b rotated left(A1)

                byte[] rotRandomA = CustomModules.getUtility()
                        .rotateOneByteLeft(decRandomA);
                // step 4 a generate random B1
                byte[] randomB = mCrypto.generateRandom(16);
                logDebug(decryptString('\u65ad', 19, 145).intern()
                        + CustomModules.getUtility().byteToHexString(randomB));
                // step4b concatenate B1 and rotRandomA1 and encrypt
                byte[] cat_RB_RRA = CustomModules.getUtility().concat(randomB,
                        rotRandomA);
                byte[] enc_RB_RRA = aesEncrypt(cat_RB_RRA);
                logDebug(decryptString('\u0000', 19, 164).intern()
                        + CustomModules.getUtility().byteToHexString(enc_RB_RRA));

                CommandAPDU capdu = new CommandAPDU((byte) 0x90,
                        (byte) 0xAF, (byte) 0x00,
                        (byte) 0x00);
                capdu.setCommandData(enc_RB_RRA);
                //Keep them for future use
                Object[] obj = new Object[]{capdu, randomB, decRandomA};
                stateA = (stateB + 79)%128;
                boolean z1 = (stateB + 79)%2!=0;
                return obj;
            }
            throw new InvalidResponseLengthException(
                    decryptString('\u7b9a', 27, 98).intern());
    }

    @Override
    public void handleSecureMessagingPart2Response(byte[] decEBRCAResponse,
            byte[] randomB, ResponseAPDU rapduNFCLib) {

        stateB = (stateA + 27)%128;
        boolean z = (stateA + 27)%2!=0;
        verifyResponse(rapduNFCLib.getResponseCode());
        if (z) {
            int i = 32 / 0;
        }

        byte[] decRandomA = null;
        if(isNonFirstAuthentication){
            decRandomA = aesDecrypt(rapduNFCLib.getResponseData());
            logDebug(decryptString('\u5d8d', 9, 183).intern()
                    + CustomModules.getUtility().byteToHexString(decRandomA));
        }else{
            byte[] decRand = aesDecrypt(rapduNFCLib.getResponseData());
            logDebug(decryptString('\u0000', 65, 192).intern()
                    + CustomModules.getUtility().byteToHexString(decRand));


            if (decRand.length != 32)
                throw new InvalidResponseLengthException(
                        decryptString('\u7b9a', 27, 98).intern());

            // step6a - decrypt(encAA2)
            byte[] authCounter = Arrays.copyOfRange(decRand, 0, 4);
            MFPSecureMessagingManager.getIns()
                    .initiateAESSecureMessaging(keyNumber, authCounter);
            decRandomA = Arrays.copyOfRange(decRand, 4, 20);
            boolean z1 = (stateB + 9)%2==0;
            stateA = (stateB + 9)%128;
        }
        // step6b
        byte[] rotA = CustomModules.getUtility().rotateOneByteLeft(decEBRCAResponse);
        // step6c
        if (!Arrays.equals(rotA, decRandomA)) {
            throw new SecurityException(decryptString('\u0000', 39, 257).intern());
        }

        this.generateSessionKeysForSecureMessaging(decEBRCAResponse, randomB);

    }

    private static void verifyResponse(byte[] rcBytes) {
        stateB = (stateA+35)%128;
        boolean z = (stateA+35)%2!=0;
        Error.checkForISO7816Error(rcBytes);
        if(z){
            Object obj[] = null;
            int i = obj.length;
        }
        stateA = (stateB+37)%128;
        boolean z1 = (stateB+37)%2==0;
        if(z1){
            Object obj[] = null;
            int i = obj.length;
        }
    }

    @Override
    public byte[] generateSessionKeysForSecureMessaging(byte[] randomB,
            byte[] randomRB) {
        logDebug(decryptString('\u0000', 25, 296).intern());
        // A1 | [A2 ^ B1] | (B2||B3) | (A3 || A4)
        byte[] sv = CustomModules.getUtility().append(
                new byte[][] {
                        Arrays.copyOfRange(randomB, 0, 2),
                        CustomModules.getUtility().xor(
                                Arrays.copyOfRange(randomB, 2, 8),
                                Arrays.copyOfRange(randomRB, 0, 6)),
                        Arrays.copyOfRange(randomRB, 6, 16),
                        Arrays.copyOfRange(randomB, 8, 16) });

        byte[] sessionVector1 = { (byte) 0xA5, (byte) 0x5A };
        byte[] sessionVector2 = { (byte) 0x00, (byte) 0x01 };
        byte[] sessionVector3 = { (byte) 0x00, (byte) 0x80 };

        byte[] sessionVector1Input = CustomModules.getUtility().append(
                new byte[][] { sessionVector1, sessionVector2, sessionVector3,
                        sv });
        logDebug(decryptString('\u2d20', 30, 321).intern()
                + CustomModules.getUtility().byteToHexString(sessionVector1Input));

        byte[] sessionVector2Input = CustomModules.getUtility().append(
                new byte[][] { { (byte) 0x5A, (byte) 0xA5 }, sessionVector2,
                        sessionVector3, sv });
        logDebug(decryptString('\u0506', 23, 351).intern()
                + CustomModules.getUtility().byteToHexString(sessionVector2Input));


        byte cmacOutput[] = aesECBModeCryptoGram.getCMAC(authKey,
                sessionVector1Input);
        logDebug(decryptString('\udd7f', 27, 374).intern()
                + CustomModules.getUtility().byteToHexString(cmacOutput));


        byte cmacOutput2[] = aesECBModeCryptoGram.getCMAC(authKey,
                sessionVector2Input);
        logDebug(decryptString('\0', 20, 401).intern()
                + CustomModules.getUtility().byteToHexString(cmacOutput2));


        //Keep them globally for future use
        MFPSecureMessagingManager.getIns().setAESSessionKeysAndCryptoGram(
                cmacOutput, cmacOutput2, aesCBCModeCryptoGram, aesECBModeCryptoGram);
        stateA = (stateB + 85)%128;
        boolean z2 = (stateB + 85)%2!=0;
        return null;
    }


    private byte[] aesEncrypt(byte[] data) {

        stateA = (stateB + 67)%128;
        boolean z = (stateB + 67)%2!=0;
        byte [] byte0 = aes(data, true);
        stateA = (stateB + 3)%128;
        boolean z1 = (stateB + 3)%2!=0;
        return byte0;
    }

    private byte[] aesDecrypt(byte[] data) {

        stateB = (stateA + 61)%128;
        boolean z = (stateA + 61)%2!=0;

        byte byte0[] = aes(data, false);

        stateB = (stateA + 5)%128;
        boolean z1 = (stateA + 5)%2!=0;
        if(z1)
        {
            Object obj[] = null;
            int i = obj.length;
        }
        return byte0;
    }

    private byte[] aes(byte[] encInp, boolean isEnc) {

        stateB = (stateA + 123) % 128;
        boolean z = (stateA + 123) % 2 != 0;

        byte[] result;
        if (!z) {
            byte[] iv = new byte[16];
            Arrays.fill(iv, (byte) 0);

            if (isEnc) {
                result = aesCBCModeCryptoGram.encrypt(authKey, iv, encInp);
            } else {
                result = aesCBCModeCryptoGram.decrypt(authKey, iv, encInp);
            }
        } else {
            byte[] iv = new byte[74];
            Arrays.fill(iv, (byte) 0);

            if (isEnc) {
                result = aesCBCModeCryptoGram.encrypt(authKey, iv, encInp);
            } else {
                result = aesCBCModeCryptoGram.decrypt(authKey, iv, encInp);
            }
        }
        stateB = (stateA + 35) % 128;
        boolean z1 = (stateA + 35) % 2 != 0;
        return result;
    }



    AESSecureMessagingTypeInitializer setNonFirstAuthentication(boolean value)
    {
        stateB = (stateA+115)%128;
        boolean z = (stateA+115)%2==0;
        isNonFirstAuthentication = value;
        if(!z)
        {
            Object obj[] = null;
            int i = obj.length;
        }
        stateA = (stateB+35)%128;
        boolean z1 = (stateB+35)%2!=0;
        if(!z1)
        {
            Object obj[] = null;
            int i = obj.length;
        }
        return this;
    }

    private void logInfo(String logMsg)
    {
        stateA = (stateB+7)%128;
        boolean z = (stateB+7)%2!=0;
        mLogger.log(ILogger.LogLevel.INFO, decryptString('\u0715', 33, 421).intern(), logMsg);
        stateB = (stateA+3)%128;
        boolean z1 = (stateA+3)%2!=0;
    }

    private void logError(String logMsg)
    {
        stateB = (stateA+59)%128;
        boolean z = (stateA+59)%2!=0;
        mLogger.log(ILogger.LogLevel.ERROR, decryptString('\u0715', 33, 421).intern(), logMsg);
        stateA = (stateB+123)%128;
        boolean z1 = (stateB+123)%2!=0;
    }

    private void logWarning(String logMsg)
    {
        stateB = (stateA+113)%128;
        boolean z = (stateA+113)%2==0;
        if(z)
        {
            mLogger.log(ILogger.LogLevel.WARNING, decryptString('\u0715', 33, 421).intern(), logMsg);
        } else
        {
            mLogger.log(ILogger.LogLevel.WARNING, decryptString('\u0715', 53, 6702).intern(), logMsg);
        }
        stateB = (stateA+59)%128;
        boolean z1 = (stateA+59)%2!=0;
    }

    private void logDebug(String logMsg)
    {
        stateB = (stateA+111)%128;
        boolean z = (stateA+111)%2!=0;
        if(!z)
        {
            return;
        }
        Object obj[] = null;
        int i = obj.length;
    }

    private static String decryptString(char key, int len, int offset) {
        stateB = (stateA + 121) % 128;
        boolean z = (stateA + 121) % 2 != 0;
        char[] a = new char[len];
        for (int i = 0; i < len; i++) {
            stateA = (stateB + 119) % 128;
            boolean z1 = (stateB + 119) % 2 != 0;
            a[i] = (char) (encodedChars[offset + i] ^ (xorKey * i) ^ key);
        }
        return new String(a);
    }

}
