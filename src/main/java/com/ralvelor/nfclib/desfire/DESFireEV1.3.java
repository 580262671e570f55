package com.ralvelor.nfclib.desfire;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;

class DESFireEV1 implements IDESFireEV1 {
   private static int flowCounter;
   private static int apduExchange = 1;
   IKeyData sessionKey = null;
   int mSelectedApplication = -1;
   int mCurrentKeyNo = 0;
   byte[] mIV = null;
   boolean mIsAuthenticated = false;
   final CustomModules modulesObj;
   final IUtility mUtility;
   final ICrypto mCrypto;

   void authenticateISO(int keyNo, KeyType keyType, IKeyData keyData, IDESFireEV1.AuthType authType) {
      String tag = decodeString(10, '\u0205', 78).intern();
      this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(35, '\u0000', 572).intern() + keyNo);
      byte[] randomA;
      byte[] sessionKeyBytes;
      switch(keyType) {
      case THREEDES:
      case TWO_KEY_THREEDES:
         randomA = this.mCrypto.generateRandom(8);
         sessionKeyBytes = new byte[24];
         break;
      case THREE_KEY_THREEDES: {
         randomA = this.mCrypto.generateRandom(16);
         sessionKeyBytes = new byte[24];
         int counter = apduExchange + 51;
         flowCounter = counter % 128;
         int parity = counter % 2;
         break;
      }
      case AES128: {
         randomA = this.mCrypto.generateRandom(8);
         sessionKeyBytes = new byte[16];
         int counter = apduExchange + 75;
         flowCounter = counter % 128;
         int parity = counter % 2;
         break;
      }
      default:
         throw new UsageException(decodeString(24, '\u0000', 607).intern());
      }

      byte[] randomB;
      switch(this.getCommandSet()) {
      case Native:
         this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(24, '\ub18a', 631).intern());
         byte[] authCommand = this.mUtility.append((byte)26, new byte[]{(byte)keyNo});
         randomB = this.sendCommandAndGenerateRandomNumberB(authCommand, authType, keyType, keyData);
         break;
      case ISO:
         this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(24, '\ub18a', 631).intern());
         randomB = this.sendCommandAndGenerateRandomNumberB(this.mUtility.append(new byte[][]{}), authType, keyType, keyData);
         break;
      default:
         throw new UsageException(decodeString(19, '\u9653', 496).intern());
      }

      byte[] rotatedB = this.mUtility.rotateOneByteLeft(randomB);
      byte[] encryptedChallenge = this.tripleDes(this.mUtility.concat(randomA, rotatedB), DESFireConstants.CipherMode.ENCRYPT);
      byte[] encryptedRotatedA;
      byte[] cardResponse;
      switch(this.getCommandSet()) {
      case Native:
         this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(24, '\u0000', 655).intern());
         cardResponse = this.modulesObj.getTransceive().apduExchange(this.mUtility.append((byte)-81, encryptedChallenge));
         DESFireUtil.invalidResponse(cardResponse);
         encryptedRotatedA = Arrays.copyOfRange(cardResponse, 1, cardResponse.length);
         this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(23, '\u50f7', 679).intern(), decodeString(30, '\u0000', 702).intern() + this.mUtility.dumpBytes(encryptedRotatedA));
         break;
      case ISO:
         this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(24, '\u0000', 655).intern());
         cardResponse = this.modulesObj.getTransceive().apduExchange(CustomModules.getUtility().append(new byte[][]{}));
         DESFireUtil.invalidResponseISO(cardResponse);
         encryptedRotatedA = Arrays.copyOfRange(cardResponse, 0, cardResponse.length - 2);
         this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(23, '\u50f7', 679).intern(), decodeString(23, '\u50f7', 679).intern() + this.mUtility.dumpBytes(encryptedRotatedA));
         break;
      default:
         throw new UsageException(decodeString(20, '\u0000', 732).intern());
      }

      byte[] decryptedA = this.tripleDes(encryptedRotatedA, DESFireConstants.CipherMode.DECRYPT);
      this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(7, '\ud52c', 752).intern(), decodeString(7, '\ud52c', 752).intern() + this.mUtility.dumpBytes(decryptedA));
      byte[] rotatedA = this.mUtility.rotateOneByteLeft(randomA);
      this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(6, '\u9901', 759).intern(), decodeString(6, '\u9901', 759).intern() + this.mUtility.dumpBytes(rotatedA));
      if (Arrays.equals(rotatedA, decryptedA)) {
         // The session key is built from alternating 4-byte parts of both random numbers
         if (keyType == KeyType.THREE_KEY_THREEDES) {
            System.arraycopy(randomA, 0, sessionKeyBytes, 0, 4);
            System.arraycopy(randomB, 0, sessionKeyBytes, 4, 4);
            System.arraycopy(randomA, 6, sessionKeyBytes, 8, 4);
            System.arraycopy(randomB, 6, sessionKeyBytes, 12, 4);
            System.arraycopy(randomA, 12, sessionKeyBytes, 16, 4);
            System.arraycopy(randomB, 12, sessionKeyBytes, 20, 4);
         } else {
            int keyVariant = keyType == KeyType.THREEDES ? 8 : 62;
            if (keyVariant != 62) {
               int counter = flowCounter + 7;
               apduExchange = counter % 128;
               int parity = counter % 2;
               System.arraycopy(randomA, 0, sessionKeyBytes, 0, 4);
               System.arraycopy(randomB, 0, sessionKeyBytes, 4, 4);
               System.arraycopy(randomA, 0, sessionKeyBytes, 8, 4);
               System.arraycopy(randomB, 0, sessionKeyBytes, 12, 4);
            } else {
               System.arraycopy(randomA, 0, sessionKeyBytes, 0, 4);
               System.arraycopy(randomB, 0, sessionKeyBytes, 4, 4);
               System.arraycopy(randomA, 4, sessionKeyBytes, 8, 4);
               System.arraycopy(randomB, 4, sessionKeyBytes, 12, 4);
            }

            System.arraycopy(Arrays.copyOfRange(sessionKeyBytes, 0, 8), 0, sessionKeyBytes, 16, 8);
         }

         this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(12, '\u0000', 780).intern());

         for(int index = 0; index < this.mIV.length; ++index) {
            this.mIV[index] = 0;
         }

         this.sessionKey = this.getmECBdesCipher().getKeyInfo(sessionKeyBytes);
         this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(27, '\u0000', 792).intern());
      } else {
         throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(15, '\u0000', 765).intern());
      }
   }

   void authenticateAES(int keyNo, KeyType keyType, IKeyData keyData, IDESFireEV1.AuthType authType) {
      String tag = decodeString(10, '\u0205', 78).intern();
      this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(35, '\u0000', 819).intern() + keyNo);
      byte[] randomA = this.mCrypto.generateRandom(16);
      this.sessionKey = keyData;
      byte[] sessionKeyBytes = new byte[16];
      byte[] randomB;
      switch(this.getCommandSet()) {
      case Native: {
         this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(24, '\u39e0', 854).intern());
         byte[] authCommand = this.mUtility.append((byte)-86, new byte[]{(byte)keyNo});
         randomB = this.sendCommandAndGenerateRandomNumberB(authCommand, authType, keyType, keyData);
         int counter = flowCounter + 15;
         apduExchange = counter % 128;
         int parity = counter % 2;
         break;
      }
      case ISO:
         this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(24, '\u39e0', 854).intern());
         randomB = this.sendCommandAndGenerateRandomNumberB(this.mUtility.append(new byte[][]{}), authType, keyType, keyData);
         break;
      default:
         throw new UsageException(decodeString(19, '\u9653', 496).intern());
      }

      byte[] rotatedB = this.mUtility.rotateOneByteLeft(randomB);
      byte[] encryptedChallenge = this.aes(this.mUtility.concat(randomA, rotatedB), DESFireConstants.CipherMode.ENCRYPT);
      byte[] encryptedRotatedA;
      byte[] cardResponse;
      switch(this.getCommandSet()) {
      case Native:
         this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(24, '\u343f', 878).intern());
         cardResponse = this.modulesObj.getTransceive().apduExchange(this.mUtility.append((byte)-81, encryptedChallenge));
         DESFireUtil.invalidResponse(cardResponse);
         encryptedRotatedA = Arrays.copyOfRange(cardResponse, 1, cardResponse.length);
         break;
      case ISO:
         this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(24, '\u343f', 878).intern());
         cardResponse = this.modulesObj.getTransceive().apduExchange(CustomModules.getUtility().append(new byte[][]{}));
         DESFireUtil.invalidResponseISO(cardResponse);
         encryptedRotatedA = Arrays.copyOfRange(cardResponse, 0, cardResponse.length - 2);
         break;
      default:
         throw new UsageException(decodeString(19, '\u9653', 496).intern());
      }

      byte[] decryptedA = this.aes(encryptedRotatedA, DESFireConstants.CipherMode.DECRYPT);
      byte[] rotatedA = this.mUtility.rotateOneByteLeft(randomA);
      int verifyCounter = flowCounter + 101;
      apduExchange = verifyCounter % 128;
      boolean matches = Arrays.equals(rotatedA, decryptedA);
      if (verifyCounter % 2 == 0) {
         ((DESFireEV1) null).superHashCode();
      }
      if (!matches) {
         this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(29, '\u0000', 902).intern());
         throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(15, '\ufaa1', 931).intern());
      }

      // The session key is built from the first and last 4 bytes of both random numbers
      System.arraycopy(randomA, 0, sessionKeyBytes, 0, 4);
      System.arraycopy(randomB, 0, sessionKeyBytes, 4, 4);
      System.arraycopy(randomA, 12, sessionKeyBytes, 8, 4);
      System.arraycopy(randomB, 12, sessionKeyBytes, 12, 4);
      this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(12, '\u0000', 780).intern());

      for(int index = 0; index < this.mIV.length; ++index) {
         this.mIV[index] = 0;
      }

      this.sessionKey = this.getmCbcAESCryptogram().getKeyInfo(sessionKeyBytes);
      this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(27, '\u0000', 946).intern());
   }

   @Override
   public void changeKeySettings(EV1KeySettings keySettings) {
      int counter = apduExchange + 105;
      flowCounter = counter % 128;
      int parity = counter % 2;
      if(keySettings == null) {
         throw new UsageException(decodeString(26, '\u0000', 973).intern());
      } else if(!this.mIsAuthenticated) {
         throw new UsageException(decodeString(49, '\u0000', 999).intern());
      } else {
         CommunicationType commType = CommunicationType.Enciphered;

         try {
            byte[] settingsBytes = keySettings.toByteArray();
            this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(33, '\ub4a2', 1048).intern() + this.mUtility.dumpBytes(keySettings.toByteArray()));
            if(settingsBytes == null) {
               throw new UsageException(decodeString(44, '\u0201', 1081).intern());
            }
            int step = flowCounter + 65;
            apduExchange = step % 128;
            int stepParity = step % 2;
            if(settingsBytes.length == 0) {
               throw new UsageException(decodeString(44, '\u0201', 1081).intern());
            }
            byte[] payload = new byte[]{settingsBytes[0]};
            DESFireCommand command = new DESFireCommand((byte)84, null, payload, commType, this.getCommandSet());
            DESFireResponse response = new DESFireResponse(CommunicationType.MACed, this.getCommandSet());
            this.transceive(command, response);
            DESFireUtil.invalidResponse(response);
            this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(31, '\ud1ae', 1125).intern());
         } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
         }
      }
   }

   @Override
   public EV1KeySettings getKeySettings() {
      EV1ApplicationKeySettings applicationSettings = null;

      try {
         DESFireCommand command = new DESFireCommand((byte)69, CommunicationType.Plain, this.getCommandSet());
         DESFireResponse response = new DESFireResponse(CommunicationType.Plain, this.getCommandSet());
         this.transceive(command, response);
         DESFireUtil.invalidResponse(response);
         byte[] data = response.getData();
         this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(22, '\u0000', 1175).intern() + this.mUtility.byteToHexString(data));
         if(this.mSelectedApplication == 0) {
            return new EV1PICCKeySettings(data[0]);
         }

         applicationSettings = EV1ApplicationKeySettings.createEV1ApplicationKeySettings(data);
      } catch (ArrayIndexOutOfBoundsException e) {
         throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
      }

      int counter = apduExchange + 69;
      flowCounter = counter % 128;
      if(counter % 2 != 0) {
         int failure = 35 / 0;
      }
      return applicationSettings;
   }

   byte[] prepareChangeKeyCommandHeaderBuffer(byte keyNumber, byte currentKeyVersion, KeyType keyType) {
      int counter = apduExchange + 107;
      flowCounter = counter % 128;
      int parity = counter % 2;
      byte[] headerBuffer = new byte[]{this.populateKeyTypeForPiccMasterKey(currentKeyVersion, keyType)};
      int step = apduExchange + 31;
      flowCounter = step % 128;
      if(step % 2 != 0) {
         ((DESFireEV1) null).superHashCode();
      }

      return headerBuffer;
   }

   byte populateKeyTypeForPiccMasterKey(byte keyNumber, KeyType keyType) {
      int exchangeCount = apduExchange;
      int counter = exchangeCount + 29;
      flowCounter = counter % 128;
      int parity = counter % 2;
      if(this.mSelectedApplication == 0) {
         exchangeCount += 103;
         flowCounter = exchangeCount % 128;
         int exchangeParity = exchangeCount % 2;
         // The PICC master key number carries the key type in its upper bits
         if(keyNumber == 0) {
            switch(keyType) {
            case THREEDES:
            case TWO_KEY_THREEDES: {
               int step = apduExchange + 67;
               flowCounter = step % 128;
               int stepParity = step % 2;
               return keyNumber;
            }
            case THREE_KEY_THREEDES:
               keyNumber |= 64;
               break;
            case AES128:
               keyNumber |= 128;
               break;
            default:
               return keyNumber;
            }
         }
      }

      return keyNumber;
   }

   private byte[] getNativeAuthChangeKeyCipherKeyData(int keyNo, byte cipherMode, byte[] data, byte[] newKeyData, byte keyVersion, byte[] oldKeyData, boolean isAuthenticationKey) {
      byte[] keyData;
      if(newKeyData.length == 8) {
         int counter = flowCounter + 37;
         apduExchange = counter % 128;
         int parity = counter % 2;
         keyData = this.mUtility.append(new byte[][]{newKeyData, newKeyData});
      } else {
         keyData = newKeyData;
      }

      byte[] plainData;
      if(cipherMode == this.mCurrentKeyNo && keyNo == 0) {
         int counter = flowCounter + 75;
         int next = counter % 128;
         apduExchange = next;
         int parity = counter % 2;
         if(isAuthenticationKey) {
            next += 47;
            flowCounter = next % 128;
            if(next % 2 != 0) {
               keyData = this.mUtility.append(newKeyData, keyVersion);
               int failure = 64 / 0;
            } else {
               keyData = this.mUtility.append(newKeyData, keyVersion);
            }
         }

         int keyDataCrc = this.mUtility.crc16(keyData);
         plainData = this.mUtility.append(new byte[][]{keyData, {(byte)keyDataCrc, (byte)(keyDataCrc >> 8)}});
      } else {
         int newKeyCrc = this.mUtility.crc16(newKeyData);
         // Another key than the authenticated one is sent XORed with its old value
         if(oldKeyData.length == 8) {
            for(int index = 0; index < newKeyData.length; ++index) {
               int counter = flowCounter + 15;
               apduExchange = counter % 128;
               int parity = counter % 2;
               newKeyData[index] ^= oldKeyData[index % 8];
            }
         } else {
            for(int index = 0; index < newKeyData.length; ++index) {
               newKeyData[index] ^= oldKeyData[index];
            }
         }

         if(isAuthenticationKey) {
            int counter = apduExchange + 3;
            flowCounter = counter % 128;
            keyData = this.mUtility.append(newKeyData, keyVersion);
            if(counter % 2 != 0) {
               ((DESFireEV1) null).superHashCode();
            }
         }

         int keyDataCrc = this.mUtility.crc16(keyData);
         byte[] keyDataWithCrc = this.mUtility.append(new byte[][]{keyData, {(byte)keyDataCrc, (byte)(keyDataCrc >> 8)}});
         plainData = this.mUtility.append(new byte[][]{keyDataWithCrc, {(byte)newKeyCrc, (byte)(newKeyCrc >> 8)}});
      }

      byte[] paddedData = this.getmECBdesCipher().addPadding(plainData, ICryptoGram.PaddingMethod.METHOD1, 0);
      this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(35, '\u1c48', 1197).intern() + paddedData.length);
      byte[] encryptedData = this.encrypt(paddedData);
      if(encryptedData != null) {
         this.modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(34, '\u4b99', 1233).intern() + encryptedData.length + decodeString(1, '\u0000', 1232).intern() + this.mUtility.dumpBytes(encryptedData));
         int counter = apduExchange + 45;
         flowCounter = counter % 128;
         int parity = counter % 2;
      }

      byte[] result = this.mUtility.append(new byte[][]{data, encryptedData});
      int counter = apduExchange + 53;
      flowCounter = counter % 128;
      int parity = counter % 2;
      return result;
   }
}
